/*
 * Shows the advanced-settings help overlay, and a tap anywhere on its main layout sends
 * HELP_DISMISSED to the host. Once the activity exists, it asks the host for the current Trainer.
 * The real-calibration label is shown only when that trainer supports auto calibration; it is
 * hidden when there is no host, no trainer, or no such support.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Trainer;

public class HelpAdvancedSettingsFragment extends Fragment {

    private SettingsController controller;
    private View helpRealCalibrationLabel;

    public static HelpAdvancedSettingsFragment newInstance() {
        return new HelpAdvancedSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.controller = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_help_advanced_settings, container, false);
        View mainView = v.findViewById(R.id.help_main_layout);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controller != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        });
        // May be absent from the layout, which is why onActivityCreated checks it for null before
        // changing visibility.
        helpRealCalibrationLabel = v.findViewById(R.id.help_real_calibration_label);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach has set controller and onCreateView has looked up the label, so both
        // are ready here.
        Trainer trainer = controller != null ? controller.getTrainer() : null;
        if (trainer != null && trainer.supportsAutoCalibration()) {
            if (helpRealCalibrationLabel != null) {
                helpRealCalibrationLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (helpRealCalibrationLabel != null) {
                helpRealCalibrationLabel.setVisibility(View.GONE);
            }
        }
    }

}
