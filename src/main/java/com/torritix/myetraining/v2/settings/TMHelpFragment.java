/*
 * Shows a help page whose three buttons become events for the host SettingsController: back and
 * cancel both send BACK, and confirm sends TRAINER_WIZARD_WELL_DONE.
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

public class TMHelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Null when the host activity does not implement SettingsController; clicks then send nothing.
     */
    private SettingsController container;
    private View backButton;
    private View nextButton;
    private View cancelButton;

    public static TMHelpFragment newInstance() {
        return new TMHelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_tm_help, container, false);
        backButton = view.findViewById(R.id.back_button);
        nextButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set without null checks, so the layout must provide back_button,
        // cancel_button and confirm_button.
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Back and cancel are handled the same way, so the host cannot tell them apart from the
        // event.
        if (id == R.id.back_button || id == R.id.cancel_button) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                container.handleEvent(event);
            }
        } else if (id == R.id.confirm_button) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_WELL_DONE);
                container.handleEvent(event);
            }
        }
    }
}
