/*
 * Holds a profile settings row: create inflates the profile cell layout against the parent without
 * attaching it, and the constructor finds the name and image views.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsProfileHolder
        extends UnifiedSettingsHolder {

    static UnifiedSettingsProfileHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_profile_cell, parent, false);
        return new UnifiedSettingsProfileHolder(itemView);
    }

    TextView nameView;
    ImageView imageView;

    public UnifiedSettingsProfileHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name_view);
        imageView = itemView.findViewById(R.id.image_view);
    }

    @Override
    void bind(UnifiedSettings setting) {

    }
}
