/*
 * Holds a spinner settings row: create inflates the spinner cell layout against the parent without
 * attaching it, and the constructor finds the title, value, plus, minus and info views. bind
 * writes the setting's title when the title view exists.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsSpinnerHolder
        extends UnifiedSettingsHolder {

    static UnifiedSettingsSpinnerHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_spinner_cell, parent, false);
        return new UnifiedSettingsSpinnerHolder(itemView);
    }

    TextView titleView;
    TextView valueView;
    View plusButton;
    View minusButton;
    View infoButton;

    public UnifiedSettingsSpinnerHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        valueView = itemView.findViewById(R.id.value_view);
        // findViewById returns null for any of these ids the layout does not contain, so code
        // using them must check first.
        plusButton = itemView.findViewById(R.id.plus_button);
        minusButton = itemView.findViewById(R.id.minus_button);
        infoButton = itemView.findViewById(R.id.info_button);
    }

    @Override
    void bind(UnifiedSettings setting) {
        if (titleView != null) {
            titleView.setText(setting.title);
        }
    }
}
