/*
 * Shows a challenge notification as a platform Fragment. A tap on its main layout asks the host
 * activity to go to received challenges. The host is looked up through the Callbacks interface at
 * tap time, not kept from attach, so the tap does nothing if the activity is missing or does not
 * implement Callbacks.
 */
package com.torritix.myetraining.v3.challenge;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritix.myetraining.R;

public class ChallengeNotificationFragment extends Fragment implements View.OnClickListener {

    private View mainLayout;

    public static ChallengeNotificationFragment newInstance() {
        return new ChallengeNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_fragment_challenge_notification, container, false);

        mainLayout = rootView.findViewById(R.id.challenge_notification_main_layout);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is set in onStart, after onCreateView has stored mainLayout.
        mainLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.challenge_notification_main_layout:
                onNotificationTapped();
                break;
        }
    }

    private void onNotificationTapped() {
        Callbacks callbacks = null;
        Activity activity = getActivity();
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        }

        if (callbacks != null) {
            callbacks.onGoToReceivedChallengesSelected();
        }
    }

    public interface Callbacks {
        void onGoToReceivedChallengesSelected();
    }
}
