/*
 * Holder for a delete row that looks up its divider, cancel and delete button views. It registers
 * no click handling, so the binding code attaches listeners to the buttons.
 */
package com.torritix.myetraining.v2.settings.holders;

import android.view.View;

import com.torritix.myetraining.R;

public class DeleteSettingHolder extends AbstractSettingHolder {

    public View divider;
    public View cancelButton;
    public View deleteButton;

    public DeleteSettingHolder(View itemView) {
        super(itemView);
        divider = itemView.findViewById(R.id.setting_item_divider);
        cancelButton = itemView.findViewById(R.id.cancel_button);
        deleteButton = itemView.findViewById(R.id.delete_button);
    }
}
