/*
 * Shows challenge totals and a chart from the statistics held by the hosting ProfileController,
 * plus a progress indicator the caller can toggle. onCreateView looks up the views, and onStart
 * wires the back button, fills the numbers and shows progress while the controller reports that
 * statistics are still loading. refresh can be called again later, once the view exists, to redraw
 * with new data.
 */
package com.torritix.myetraining.v2.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.v3.gui.ChallengeChartView;

public class ChallengeStatsFragment extends Fragment implements View.OnClickListener {

    private View backButton, progress;
    private TextView totalNumberView, wonNumberView, lostNumberView, rejectedNumberView;
    private ChallengeChartView challengeChart;
    private ProfileController container;

    public static ChallengeStatsFragment newInstance() {
        return new ChallengeStatsFragment();
    }

    /**
     * Touches the views found in onCreateView, so it must only run after the view exists. With no
     * controller or null statistics, the previous text is left as it is.
     */
    public void refresh() {
        if (container != null) {
            ChallengeStatistics challengeStatistics = container.getChallengeStatistics();
            if (challengeStatistics != null) {
                int lost = challengeStatistics.getLost();
                int won = challengeStatistics.getWon();
                int refused = challengeStatistics.getRefused();
                // The total is the sum of the three counts: for example, 5 won, 3 lost and 2
                // refused gives 10. Joining with "" turns each int into a String, because
                // setText(int) would treat the number as a string resource id.
                totalNumberView.setText("" + (lost + won + refused));
                wonNumberView.setText("" + won);
                lostNumberView.setText("" + lost);
                rejectedNumberView.setText("" + refused);
                // The chart gets the same statistics object as the numbers.
                challengeChart.setData(challengeStatistics);
            }
        }
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an Activity that implements ProfileController becomes the controller; otherwise
        // refresh and back do nothing.
        if (activity instanceof ProfileController) {
            container = (ProfileController) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_challenge_stats, container, false);

        backButton = v.findViewById(R.id.back_button);
        progress = v.findViewById(R.id.progress);
        totalNumberView = v.findViewById(R.id.total_number_view);
        wonNumberView = v.findViewById(R.id.won_number_view);
        rejectedNumberView = v.findViewById(R.id.rejected_number_view);
        lostNumberView = v.findViewById(R.id.lost_number_view);
        challengeChart = v.findViewById(R.id.challenge_chart);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);

        // The numbers are filled before progress is checked, so cached statistics are visible even
        // while loading continues.
        refresh();
        if (container != null && container.isLoadingChallengeStatistics()) {
            showProgress();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.BACK);
                    container.handleEvent(e);
                }
                break;
        }
    }
}
