/*
 * Holder for a section header row. It keeps the title view and, unlike the clickable rows, sets no
 * click listener.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class HeaderHolder extends AbstractSettingHolder {

    public TextView titleView;

    public HeaderHolder(View itemView) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.setting_item_title_view);
    }
}
