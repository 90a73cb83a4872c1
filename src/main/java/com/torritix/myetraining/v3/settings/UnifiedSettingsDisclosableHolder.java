/*
 * Holds a disclosable cell that shows only the entry's title and ignores the item and type fields.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsDisclosableHolder extends UnifiedSettingsHolder {

	TextView titleView;

	/**
	 * Inflates without attaching to the parent; the RecyclerView attaches the returned holder's
	 * view itself.
	 */
	static UnifiedSettingsDisclosableHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_disclosable_cell, parent, false);
		return new UnifiedSettingsDisclosableHolder(root);
	}

	public UnifiedSettingsDisclosableHolder(View root) {
		super(root);
		titleView = root.findViewById(R.id.title_view);
	}

	@Override
	void bind(UnifiedSettings model) {
		if (titleView != null) {
			titleView.setText(model.title);
		}
	}

}
