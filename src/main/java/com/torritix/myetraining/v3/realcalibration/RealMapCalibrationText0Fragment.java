/*
 * First text screen of the real-map calibration flow. Next sends the TEXT_1 event and back sends
 * BACK to the hosting RealMapCalibrationController. The controller is taken from the attached
 * context only when it implements that interface, and without it both buttons do nothing.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class RealMapCalibrationText0Fragment extends Fragment implements View.OnClickListener {

    private RealMapCalibrationController controller;
    
    private View nextButton;
    private View backButton;
    
    public RealMapCalibrationText0Fragment() {
    }
    
    public static RealMapCalibrationText0Fragment newInstance() {
        Bundle args = new Bundle();
        RealMapCalibrationText0Fragment fragment = new RealMapCalibrationText0Fragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }
    
    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View result = inflater.inflate(R.layout.v3_fragment_real_map_calibration_text_0, container, false);

        nextButton = result.findViewById(R.id.next_button);
        backButton = result.findViewById(R.id.back_button);
        
        return result;
        
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, so both buttons are already bound by onCreateView.
        // Until then, clicks cannot reach onClick.
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // The fragment only reports the click. The controller's handleEvent decides which
            // screen follows.
            case R.id.next_button: {

                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.TEXT_1);
                    controller.handleEvent(bundle);
                }

                break;

            }

            // Back reports BACK and leaves the navigation to the controller.
            case R.id.back_button:
                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
                break;

        }

    }

}
