/*
 * Shows sample-collection progress on a circular percentage view, with a back button that sends
 * BACK to the hosting RealMapCalibrationController. The host pushes progress through
 * updateProgress, which animates from the view's current value to the new fraction. It does
 * nothing until the fragment is added and its view is inflated.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v3.gui.PercentCircularProgressView;

public class RealMapCalibrationRWFragment extends Fragment implements View.OnClickListener {

    private RealMapCalibrationController controller;

    private View backButton;
    private PercentCircularProgressView progressView;

    public RealMapCalibrationRWFragment() {
    }

    public static RealMapCalibrationRWFragment newInstance() {
        Bundle args = new Bundle();
        RealMapCalibrationRWFragment fragment = new RealMapCalibrationRWFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target is currentSample divided by maxSamples, so 30 of 120 gives 0.25. A maxSamples of
     * zero or less gives 0, which avoids a division by zero.
     */
    public void updateProgress(int currentSample, int maxSamples) {

        if (!isAdded()) {
            return;
        }

        final float max;

        if (maxSamples > 0) {
            max = (float) currentSample / (float) maxSamples;
        }
        else {
            max = 0.0f;
        }

        // Starting from the view's current value makes consecutive updates continue smoothly
        // instead of jumping back to zero.
        final float oldValue = progressView.getProgress();

        try {

            // ObjectAnimator drives the view's "progress" property over 250 ms. An exception from
            // building or starting it is only printed, and the progress stays where it was.
            ObjectAnimator animation = ObjectAnimator.ofFloat(progressView, "progress", oldValue, max);
            animation.setDuration(250);
            animation.start();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.v3_fragment_real_map_calibration_rw, container, false);

        backButton = result.findViewById(R.id.back_button);
        progressView = result.findViewById(R.id.progress);

        return result;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached in onStart, after onCreateView has bound the button.
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_button: {
                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
                break;
            }

        }

    }

}
