/*
 * Turns its three buttons into events for the host SettingsController. The QR code, trainer-list
 * and cancel buttons send TRAINER_READ_QR_CODE, TRAINER_WIZARD_TRAINER_STEP_1 and
 * TRAINER_WIZARD_TRAINER_STEP_1_CANCELED. Views are looked up in onCreateView and wired in
 * onStart.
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

public class TrainerPairingStep0Fragment extends Fragment implements View.OnClickListener {

    /**
     * Set only when the host activity implements SettingsController; otherwise every click is
     * ignored.
     */
    private SettingsController controller;
    private View qrCodeButton;
    private View trainerListButton;
    private View cancelButton;

    public static TrainerPairingStep0Fragment newInstance() {
        return new TrainerPairingStep0Fragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            controller = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_trainer_pairing_step_0, container, false);
        qrCodeButton = view.findViewById(R.id.qr_code_button);
        trainerListButton = view.findViewById(R.id.trainer_list_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each button is optional: a layout without one of these IDs leaves that field null, and
        // that button is simply not wired.
        if (qrCodeButton != null) {
            qrCodeButton.setOnClickListener(this);
        }
        if (trainerListButton != null) {
            trainerListButton.setOnClickListener(this);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each branch builds a fresh event Bundle with no extras, so the event code alone
        // identifies which button was pressed.
        if (id == R.id.qr_code_button) {
            if (controller != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_READ_QR_CODE);
                controller.handleEvent(event);
            }
        } else if (id == R.id.trainer_list_button) {
            if (controller != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1);
                controller.handleEvent(event);
            }
        } else if (id == R.id.cancel_button) {
            if (controller != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1_CANCELED);
                controller.handleEvent(event);
            }
        }
    }
}
