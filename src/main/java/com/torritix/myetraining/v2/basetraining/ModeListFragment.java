/*
 * Lets the user pick power, level or program mode, or go back, and reports the choice to the host
 * controller. onCreateView finds the four buttons and hides the power button for trainers of type
 * 1. onStart makes this fragment their click listener. onClick turns the tapped button into a
 * MODE_SELECTED event with TRAINING_TYPE 0, 1 or 2, or into a BACK event, and hands it to the
 * host.
 */
package com.torritix.myetraining.v2.basetraining;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class ModeListFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity acting as controller; null when the host does not implement
     * BaseTrainingController, in which case no events are sent.
     */
    private BaseTrainingController container;
    private View powerModeButton;
    private View levelModeButton;
    private View programModeButton;
    private View backButton;

    public ModeListFragment() {
    }

    public static ModeListFragment newInstance() {return new ModeListFragment();}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseTrainingController) {
            this.container = (BaseTrainingController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_fragment_mode_list, container, false);

        this.powerModeButton = rootView.findViewById(R.id.power_mode_button);
        this.levelModeButton = rootView.findViewById(R.id.level_mode_button);
        this.programModeButton = rootView.findViewById(R.id.program_mode_button);
        this.backButton = rootView.findViewById(R.id.back_button);
        // trainers of type 1 don't offer the power mode
        if (this.container != null && this.container.getTrainer() != null &&
                this.container.getTrainer().getType() == 1) {
            this.powerModeButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listeners are attached on every start. Repeated starts simply set the same listener
        // again.
        this.powerModeButton.setOnClickListener(this);
        this.levelModeButton.setOnClickListener(this);
        this.programModeButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null for any view id not listed below, so such clicks send nothing.
        Bundle e = null;
        switch (view.getId()) {
            case R.id.power_mode_button:
                e = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
                // For example, a tap on the power button sends event id 0 (MODE_SELECTED) with
                // TRAINING_TYPE 0.
                e.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 0);
                break;

            case R.id.level_mode_button:
                e = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
                e.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 1);
                break;

            case R.id.program_mode_button:
                e = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
                e.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 2);
                break;

            case R.id.back_button:
                // BACK carries only the event id and no training type.
                e = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                break;
        }

        if (this.container != null && e != null) {
            this.container.handleEvent(e);
        }
    }
}
