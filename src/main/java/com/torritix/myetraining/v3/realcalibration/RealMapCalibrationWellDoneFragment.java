/*
 * Shows the final "well done" page of the real-map calibration wizard with next and back buttons.
 * The host activity, when it implements RealMapCalibrationController, is captured in onAttach.
 * Next sends WIZARD_END and back sends BACK to it; without such a host, taps do nothing.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class RealMapCalibrationWellDoneFragment extends Fragment implements View.OnClickListener {

    private RealMapCalibrationController controller;

    private View nextButton, backButton;

    public static RealMapCalibrationWellDoneFragment newInstance() {

        Bundle args = new Bundle();

        RealMapCalibrationWellDoneFragment fragment = new RealMapCalibrationWellDoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a host implementing the controller, the field stays null and both buttons do
        // nothing.
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_real_map_calibration_well_done, container, false);

        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached in onStart, after onCreateView has set the view fields.
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons and tells them apart by view id.
        switch (v.getId()) {
            case R.id.next_button:
                if (controller != null) {
                    Bundle args = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.WIZARD_END);
                    controller.handleEvent(args);
                }
                break;

            case R.id.back_button:
                if (controller != null) {
                    controller.handleEvent(RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK));
                }
                break;
        }
    }
}
