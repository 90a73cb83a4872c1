/*
 * A custom-font TextView that picks its text size during layout so that a sample string fits
 * inside the view minus fixed padding, unless a size has been forced. calculateOptimalTextSize
 * measures the sample with a scratch Paint at shrinking sizes. setTextFit makes the displayed text
 * itself the sample and requests a new layout so the size is recomputed.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torritix.myetraining.v2.gui.CustomFontTextView;

public class CustomFontResizeTextView extends CustomFontTextView {

    /**
     * Pixels subtracted from the width and height before fitting.
     */
    private final float H_PADDING = 25;
    private final float V_PADDING = 25;
    private final Rect bounds = new Rect();

    private Paint paint = new Paint();
    /**
     * Default sample used until text is supplied; only its measured bounds matter.
     */
    private String exampleContent = "000:000:000";
    /**
     * Zero or below means automatic sizing; any positive value is applied in sp instead.
     */
    private int forcedTextSize;

    public CustomFontResizeTextView(Context context) {
        super(context);
    }


    public CustomFontResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomFontResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setForcedTextSize(int textSize) {
        forcedTextSize = textSize;
    }


    private float calculateOptimalTextSize() {

        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTypeface(getTypeface());

        float height = Math.max(0, getHeight() - V_PADDING);
        float width = Math.max(0, getWidth() - H_PADDING);
        // Start size in pixels is the larger of 48 sp and the smaller usable side. For example, at
        // scaledDensity 2 in a 400×150 view, the usable width is 375 and height 125, so max(96,
        // 125) = 125.
        float max = Math.max(48.0f * scaledDensity, Math.min(width, height));

        float size = max + 1f;

        int remaining = 500;

        // Shrinks by 1 px per step until the sample's bounds fit, for at most 500 steps; when the
        // usable width is 0 the loop stops after one step, at the start size.
        do {
            -- size;
            paint.setTextSize(size);
            paint.getTextBounds(exampleContent, 0, exampleContent.length(), bounds);
            remaining --;

        } while (width > 0.0f && (bounds.width() > width || bounds.height() > height) && remaining > 0);


        // Converts from pixels to sp to match the COMPLEX_UNIT_SP used in onLayout; for example, a
        // fitting 90 px at density 2 gives 45 sp.
        return size / scaledDensity;
    }


    public void setExampleContent(String text) {

        if (text != null)
            exampleContent = text;
    }




    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (forcedTextSize <= 0) {
            super.onLayout(changed, left, top, right, bottom);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateOptimalTextSize());

        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, forcedTextSize);
        }
    }


    /**
     * Fits the size to this exact text, and requestLayout makes onLayout run again to apply it.
     */
    public void setTextFit(String text) {
        setExampleContent(text);
        setText(text);
        requestLayout();
    }
}
