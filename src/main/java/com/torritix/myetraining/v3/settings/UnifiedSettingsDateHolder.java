/*
 * Holds a date cell with title and value views found once in the constructor.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsDateHolder extends UnifiedSettingsHolder {

	TextView titleView;
	TextView valueView;

	static UnifiedSettingsDateHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_date_cell, parent, false);
		return new UnifiedSettingsDateHolder(root);
	}

	public UnifiedSettingsDateHolder(View root) {
		super(root);
		titleView = root.findViewById(R.id.title_view);
		valueView = root.findViewById(R.id.value_view);
	}

	/**
	 * Sets only the title, if the layout has one; valueView is not filled from the model here.
	 */
	@Override
	void bind(UnifiedSettings model) {
		if (titleView != null) {
			titleView.setText(model.title);
		}
	}


}
