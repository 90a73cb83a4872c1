/*
 * Holds a small-button settings row: create inflates the small button cell layout against the
 * parent without attaching it, and bind writes the setting's title into the title view.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsSmallButtonHolder
        extends UnifiedSettingsHolder {

    static UnifiedSettingsSmallButtonHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_small_button_cell, parent, false);
        return new UnifiedSettingsSmallButtonHolder(itemView);
    }

    TextView titleView;

    public UnifiedSettingsSmallButtonHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
    }

    @Override
    void bind(UnifiedSettings setting) {
        // The title view may be null when the layout lacks that id, so it is checked first.
        if (titleView != null) {
            titleView.setText(setting.title);
        }
    }
}
