/*
 * Holder for an action row. It finds the title view and makes the whole row clickable, passing
 * each tap to the listener with the stored setting position.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class ActionHolder extends AbstractSettingHolder implements View.OnClickListener {

    public TextView titleView;

    public ActionHolder(View itemView) {
        super(itemView);
        titleView =  itemView.findViewById(R.id.setting_item_title_view);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SettingItemSelectedListener listener = getListener();
        // With no listener set, the tap is ignored.
        if(listener != null)
            listener.onItemSelected(getSettingPosition());
    }
}
