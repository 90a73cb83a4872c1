/*
 * Holds a trainer settings row: create inflates the trainer cell layout against the parent without
 * attaching it, and the constructor finds the trainer name and image, the protocol container and
 * image, and the change-configuration button with its subtitle.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsTrainerHolder
        extends UnifiedSettingsHolder {

    /**
     * Declared to return the base UnifiedSettingsHolder, so callers get no access to the
     * trainer-specific fields without a cast.
     */
    static UnifiedSettingsHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_trainer_cell, parent, false);
        return new UnifiedSettingsTrainerHolder(itemView);
    }

    TextView nameView;
    ImageView imageView;
    View protocolContainer;
    ImageView protocolView;
    View configureButton;
    TextView configureSubtitleView;

    public UnifiedSettingsTrainerHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.trainer_name_view);
        imageView = itemView.findViewById(R.id.trainer_image);
        // The protocol image sits inside protocolContainer, so hiding the container also hides the
        // image.
        protocolContainer = itemView.findViewById(R.id.protocol_container);
        protocolView = itemView.findViewById(R.id.protocol_image);
        configureButton = itemView.findViewById(R.id.change_configuration_button);
        configureSubtitleView = itemView.findViewById(R.id.change_configuration_subtitle_label);
    }

    @Override
    void bind(UnifiedSettings setting) {

    }
}
