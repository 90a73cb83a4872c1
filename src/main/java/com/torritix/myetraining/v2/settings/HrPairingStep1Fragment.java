/*
 * Shows the first heart-rate step of the trainer wizard, with back, configure and skip buttons,
 * and turns each into events for the host SettingsController. Configure moves to the second
 * heart-rate step. Skip first sends a heart-rate device reset and then jumps to the last wizard
 * step, in that order.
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

public class HrPairingStep1Fragment extends Fragment implements View.OnClickListener {

    // Widgets
    private View backButton;
    private View configureButton;
    private View skipButton;

    // Controller
    private SettingsController container;

    public static HrPairingStep1Fragment newInstance() {
        return new HrPairingStep1Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.container = (SettingsController) context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_button:
                if (container != null) {
                    // Back tells the host the heart-rate step was canceled, then runs the
                    // activity's back handling. The back press happens even when no controller is
                    // attached.
                    Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_HR_CANCELED);
                    container.handleEvent(event);
                }
                getActivity().onBackPressed();
                break;

            case R.id.configure_button:
                if (container != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_HR_STEP_2);
                    container.handleEvent(event);
                }
                break;

            case R.id.skip_button:
                if (container != null) {
                    // The reset event reaches the host before the last-step event, because both
                    // are sent in this order within the same click.
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_RESET);
                    container.handleEvent(event);
                    event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_LAST_STEP);
                    container.handleEvent(event);
                }
                break;

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_hr_pairing_step1, container, false);
        backButton = root.findViewById(R.id.back_button);
        configureButton = root.findViewById(R.id.configure_button);
        skipButton = root.findViewById(R.id.skip_button);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set in onStart, once onCreateView has found the three buttons.
        backButton.setOnClickListener(this);
        configureButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }
}
