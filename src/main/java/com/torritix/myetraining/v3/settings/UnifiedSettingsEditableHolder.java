/*
 * Holds an editable cell that shows the entry's title and sets a font on its value view. The
 * divider view is looked up in the constructor but not used in bind.
 */
package com.torritix.myetraining.v3.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.gui.FontCache;

class UnifiedSettingsEditableHolder extends UnifiedSettingsHolder {

	TextView titleView;
	TextView valueView;
	View divider;

	static UnifiedSettingsEditableHolder create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.v3_tile_unified_settings_editable_cell, parent, false);
		return new UnifiedSettingsEditableHolder(root);
	}

	public UnifiedSettingsEditableHolder(View root) {
		super(root);
		titleView = root.findViewById(R.id.title_view);
		valueView = root.findViewById(R.id.value_view);
		divider = root.findViewById(R.id.setting_item_divider);
	}

	/**
	 * The model's value is not written to valueView; binding sets only the title and the value
	 * font.
	 */
	@Override
	void bind(UnifiedSettings model) {
		if (titleView != null) {
			titleView.setText(model.title);
		}
		if (valueView != null) {
			Context context = itemView.getContext();
			// The typeface is set again on every bind, so a recycled cell always ends up with this
			// font, whatever it had before; FontCache supplies it from the given context.
			Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
			valueView.setTypeface(typeface);
		}

	}
}
