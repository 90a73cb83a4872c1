/*
 * Holder for a settings row with a switch. It finds the switch, title and divider views but
 * registers no listeners, so the binding code wires the toggles.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class SwitchSettingHolder extends AbstractSettingHolder {

    public Switch aSwitch;
    public TextView titleView;
    public View divider;

    public SwitchSettingHolder(View itemView) {
        super(itemView);
        this.aSwitch = itemView.findViewById(R.id.switch_view);
        this.titleView = itemView.findViewById(R.id.setting_item_title_view);
        this.divider = itemView.findViewById(R.id.setting_item_divider);
    }
}
