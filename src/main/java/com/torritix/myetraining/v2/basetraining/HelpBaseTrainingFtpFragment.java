/*
 * Help overlay with a fixed layout and no per-mode changes. Tapping its main layout sends
 * HELP_DISMISSED to the host, but only when the host implements BaseTrainingController.
 */
package com.torritix.myetraining.v2.basetraining;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpBaseTrainingFtpFragment extends Fragment {

    private BaseTrainingController controller;

    public HelpBaseTrainingFtpFragment() {
    }

    public static HelpBaseTrainingFtpFragment newInstance() {
        Bundle args = new Bundle();
        // An empty arguments bundle is attached, so getArguments returns a bundle rather than
        // null.
        HelpBaseTrainingFtpFragment fragment = new HelpBaseTrainingFtpFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a BaseTrainingController, the controller stays null and taps on the
        // overlay send nothing.
        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_help_base_training_ftp, container, false);

        rootView.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh event bundle on each tap, carrying only the HELP_DISMISSED id.
                if (controller != null) {
                    Bundle e = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_DISMISSED);
                    controller.handleEvent(e);
                }
            }
        });

        return rootView;
    }

}
