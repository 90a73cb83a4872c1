/*
 * Help overlay for the challenge list, built like the filter help. It inflates its own layout, and
 * a tap on the main layout sends HELP_DISMISSED to the controller captured in onAttach. When the
 * host is not a ChallengeController, the controller stays null and taps are ignored.
 */
package com.torritix.myetraining.v3.challenge;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpChallengeListFragment extends Fragment {

    private ChallengeController controller;

    public static HelpChallengeListFragment newInstance() {

        // An empty arguments Bundle; no values are passed in.
        Bundle args = new Bundle();

        HelpChallengeListFragment fragment = new HelpChallengeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChallengeController) {
            controller = (ChallengeController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_help_challenge_list, container, false);
        rootView.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        });
        return rootView;
    }
}
