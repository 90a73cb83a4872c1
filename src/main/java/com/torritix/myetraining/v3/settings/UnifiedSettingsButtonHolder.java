/*
 * Holds a button cell: create inflates the layout, the constructor finds the title and button
 * views, and bind sets only the title from the model.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsButtonHolder extends UnifiedSettingsHolder {

	TextView titleView;
	/**
	 * bind leaves this view untouched; it is only exposed at package level.
	 */
	View buttonView;

	static UnifiedSettingsButtonHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_button_cell, parent, false);
		return new UnifiedSettingsButtonHolder(root);
	}

	public UnifiedSettingsButtonHolder(View root) {
		super(root);
		titleView = root.findViewById(R.id.title_view);
		buttonView = root.findViewById(R.id.button_view);
	}

	@Override
	void bind(UnifiedSettings model) {
		if (titleView != null) {
			titleView.setText(model.title);
		}
	}

}
