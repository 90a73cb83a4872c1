/*
 * Holds a switch settings row: create inflates the switch cell layout against the parent without
 * attaching it, and bind writes the setting's title when the title view exists.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsSwitchHolder
        extends UnifiedSettingsHolder {

    static UnifiedSettingsSwitchHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_switch_cell, parent, false);
        return new UnifiedSettingsSwitchHolder(itemView);
    }

    TextView titleView;
    /**
     * Typed as CompoundButton, so the layout can use a Switch, CheckBox or any other subclass
     * under switch_view.
     */
    CompoundButton switchView;

    public UnifiedSettingsSwitchHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        switchView = itemView.findViewById(R.id.switch_view);
    }

    @Override
    void bind(UnifiedSettings setting) {
        if (titleView != null) {
            titleView.setText(setting.title);
        }
    }
}
