/*
 * A TextView that takes a font name from its CustomFontTextView styled attribute in XML and
 * applies the typeface FontCache returns for it. Both constructors that take attributes read the
 * attribute and call setFont; the context-only constructor keeps the default typeface.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class CustomFontTextView extends TextView {
	
	public CustomFontTextView(Context context) {
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView, 0, 0);

		String fontName;

		try {
			// Index 0 of the styleable is null when the attribute is absent, and setFont then
			// leaves the font unchanged.
			fontName = a.getString(0);
		} finally {
			a.recycle();
		}

		setFont(fontName, context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView, defStyle, 0);

		String fontName;

		try {
			fontName = a.getString(0);
		} finally {
			a.recycle();
		}

		setFont(fontName, context);
	}

	private void setFont(String name, Context context) {
		// The layout editor skips font loading and shows the default typeface.
		if (isInEditMode())
			return;
		if (name != null) {
			setTypeface(FontCache.getInstance().getTypefaceByPath(name, context));
		}
	}

}
