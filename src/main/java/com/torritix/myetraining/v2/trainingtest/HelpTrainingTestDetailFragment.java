/*
 * Detailed help screen for the training test that closes when tapped. On attach, the host activity
 * is cast to TrainingTestController. Tapping the main layout or the scroll view's child sends it a
 * HELP_DISMISSED event built with Events.make.
 */
package com.torritix.myetraining.v2.trainingtest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

/**
 * Fragment for detailed help of the training test
 */
public class HelpTrainingTestDetailFragment extends Fragment {

    private TrainingTestController controller;

    public static HelpTrainingTestDetailFragment newInstance() {
        return new HelpTrainingTestDetailFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is unchecked, so attaching to an activity that does not implement
        // TrainingTestController throws ClassCastException.
        this.controller = (TrainingTestController) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_help_training_test_detail, container, false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controller != null) {
                    Bundle event = TrainingTestController.Events.make(TrainingTestController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        };
        View base = view.findViewById(R.id.help_main_layout);
        // Both the outer layout and the scrolled content get the same listener, so taps on the
        // content dismiss the help just as taps around it do.
        base.setOnClickListener(listener);
        base = view.findViewById(R.id.help_scrollview_child);
        base.setOnClickListener(listener);
        return view;
    }


}
