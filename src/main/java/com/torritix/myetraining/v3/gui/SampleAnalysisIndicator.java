/*
 * Draws a round marker: a black disc sized by the view width, plus a smaller red disc inside while
 * selected. Because it overrides draw instead of onDraw, the circles paint over everything
 * super.draw produced, including the background.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SampleAnalysisIndicator extends View {
    private static final float RADIUS_DELTA = 4;
    private boolean selected;
    private Paint paint = new Paint();

    public SampleAnalysisIndicator(Context context) {
        super(context);
    }

    public SampleAnalysisIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SampleAnalysisIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawOuterCircle(canvas);
        if (selected) {
            drawInnerCircle(canvas);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        postInvalidate();
    }

    private void drawOuterCircle(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // The radius is half the width, not the height, so the disc fits only if the view is at
        // least as tall as it is wide.
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f, paint);
    }

    private void drawInnerCircle(Canvas canvas) {
        paint.setColor(Color.parseColor("#CC0202"));
        paint.setStyle(Paint.Style.FILL);
        // Shrinking the radius by 4 raw pixels (not dip) leaves a black ring, e.g. width 40 gives
        // an outer radius of 20 and an inner radius of 16.
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - RADIUS_DELTA, paint);
    }
}
