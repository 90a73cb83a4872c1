/*
 * Holds a delete cell made of a cancel button and a delete button, found in the constructor and
 * kept as public fields.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritix.myetraining.R;

class UnifiedSettingsDeleteHolder extends UnifiedSettingsHolder {

	static UnifiedSettingsDeleteHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_delete_cell, parent, false);
		return new UnifiedSettingsDeleteHolder(root);
	}

	public View cancelButton;
	public View deleteButton;

	public UnifiedSettingsDeleteHolder(View root) {
		super(root);
		cancelButton = root.findViewById(R.id.cancel_button);
		deleteButton = root.findViewById(R.id.delete_button);
	}

	/**
	 * Nothing from the model is shown, so binding leaves the two buttons as they are.
	 */
	@Override
	void bind(UnifiedSettings model) {

	}

}
