/*
 * Wraps the action cell layout and, on bind, shows only the entry's title, skipping it when the
 * layout has no title view.
 */
package com.torritix.myetraining.v3.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;

class UnifiedSettingsActionHolder extends UnifiedSettingsHolder {

	TextView titleView;

	/**
	 * Inflates with attachToRoot false, so the RecyclerView adds the view to its parent itself.
	 */
	static UnifiedSettingsActionHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_action_cell, parent, false);
		return new UnifiedSettingsActionHolder(root);
	}

	public UnifiedSettingsActionHolder(View root) {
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
