/*
 * Holder for a disclosable settings row. It finds the title and divider views and registers itself
 * as the row's click listener. A tap reports the stored setting position to the listener if one is
 * set.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class DisclosableHolder extends AbstractSettingHolder implements View.OnClickListener {

    public TextView titleView;
    public View divider;

    public DisclosableHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title_view);
        divider = itemView.findViewById(R.id.setting_item_divider);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SettingItemSelectedListener listener = getListener();
        if(listener != null)
            listener.onItemSelected(getSettingPosition());
    }
}
