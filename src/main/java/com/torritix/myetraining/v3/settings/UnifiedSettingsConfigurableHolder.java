/*
 * Holds a configurable cell whose title, value and info button views are found once in the
 * constructor.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsConfigurableHolder extends UnifiedSettingsHolder {

	TextView titleView;
	TextView valueView;
	View infoButton;

	static UnifiedSettingsConfigurableHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_configurable_cell, parent, false);
		return new UnifiedSettingsConfigurableHolder(root);
	}

	public UnifiedSettingsConfigurableHolder(View root) {
		super(root);
		titleView = root.findViewById(R.id.title_view);
		valueView = root.findViewById(R.id.value_view);
		infoButton = root.findViewById(R.id.info_button);
	}

	/**
	 * Only the title comes from the model; valueView and infoButton are not set here, and a
	 * missing title view is skipped.
	 */
	@Override
	void bind(UnifiedSettings model) {
		if (titleView != null) {
			titleView.setText(model.title);
		}
	}

}
