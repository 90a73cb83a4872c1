/*
 * Holds a picklist settings row: create inflates the picklist cell layout against the parent
 * without attaching it, the constructor finds the title and value views, and bind shows the
 * setting's title.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsPicklistHolder
        extends UnifiedSettingsHolder {

    static UnifiedSettingsPicklistHolder create(ViewGroup parent) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.v3_tile_unified_settings_picklist_cell, parent, false);
        return new UnifiedSettingsPicklistHolder(itemView);
    }

    TextView titleView, valueView;

    public UnifiedSettingsPicklistHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        valueView = itemView.findViewById(R.id.value_view);
    }

    @Override
    void bind(UnifiedSettings setting) {
        // findViewById yields null when the layout lacks the id, so the title is only set when the
        // view was found.
        if (titleView != null) {
            titleView.setText(setting.title);
        }
    }
}
