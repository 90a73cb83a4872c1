/*
 * Help overlay for base training. Tapping its main layout sends HELP_DISMISSED to the host
 * controller. The settings label text is chosen from the controller's training type. On landscape
 * tablets, the level settings indicator is shifted by the right margin given to newInstance. If
 * the host does not implement BaseTrainingController, the controller stays null, taps do nothing
 * and the label keeps its layout text.
 */
package com.torritix.myetraining.v2.basetraining;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpBaseTrainingFragment extends Fragment {

    /**
     * Argument key for the right margin applied on landscape tablets.
     */
    private static final String ARG_TABLET_TRAINER_SETTINGS_BUTTON_RIGHT_MARGIN = "tsbrm";

    private BaseTrainingController controller;

    public HelpBaseTrainingFragment() {
    }

    public static HelpBaseTrainingFragment newInstance() {
        // Stores a right margin of 0.
        return newInstance(0);
    }

    public static HelpBaseTrainingFragment newInstance(int trainerSettingsButtonTabletRightMargin) {
        Bundle args = new Bundle();
        args.putInt(ARG_TABLET_TRAINER_SETTINGS_BUTTON_RIGHT_MARGIN, trainerSettingsButtonTabletRightMargin);
        HelpBaseTrainingFragment fragment = new HelpBaseTrainingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity serves as the controller only if it implements the interface;
        // otherwise the field stays null.
        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_fragment_help_base_training, container, false);

        rootView.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    Bundle e = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_DISMISSED);
                    controller.handleEvent(e);
                }
            }
        });

        TextView tvSettingsLabel = (TextView) rootView.findViewById(R.id.help_settings_label);
        if (this.controller != null) {
            // Only types 0 and 2 change the label. Any other type, such as 1 for level mode, keeps
            // the layout's text.
            switch (controller.getTrainingType()) {
                case 0: // power mode
                    tvSettingsLabel.setText(R.string.help_training_7);
                    break;
                case 2: // program mode
                    tvSettingsLabel.setText(R.string.help_training_9);
                    break;
            }
        }

        if (getResources().getBoolean(R.bool.isTablet) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Read from the arguments, so a fragment created with newInstance() gets 0 here.
            int trainerSettingsRightMargin = getArguments().getInt(ARG_TABLET_TRAINER_SETTINGS_BUTTON_RIGHT_MARGIN);
            View layer = rootView.findViewById(R.id.help_level_settings_indicator);
            // Assumes the indicator's parent is a RelativeLayout. Only the right margin is
            // replaced; the other three margins are kept.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layer.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, trainerSettingsRightMargin, lp.bottomMargin);
            layer.setLayoutParams(lp);
        }

        return rootView;
    }
}
