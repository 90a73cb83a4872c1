/*
 * Holder for header rows: it inflates the header cell and shows only the row's title.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsHeaderHolder extends UnifiedSettingsHolder {
    TextView titleView;

    static UnifiedSettingsHeaderHolder create(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.v3_tile_unified_settings_header_cell, parent, false);
        return new UnifiedSettingsHeaderHolder(v);
    }

    public UnifiedSettingsHeaderHolder(View viewToBind) {
        super(viewToBind);

        titleView = viewToBind.findViewById(R.id.title_view);
    }

    @Override
    void bind(UnifiedSettings settings) {
        // When the layout has no title_view, titleView is null and the header stays blank.
        if(titleView != null) {
            titleView.setText(settings.title);
        }
    }
}
