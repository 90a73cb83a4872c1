/*
 * Draws a yellow triangle pointing down at the x position given to showIndicator, or nothing after
 * hideIndicator; each of these calls stores its state and asks for a redraw.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the segment being edited with a triangle pointing down at the segment's centre, as the
 * program editor below reports it.
 */
public class SegmentIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float indicatorX;
    private boolean isShowingIndicator;

    public SegmentIndicatorView(Context context) {
        super(context);
    }

    public SegmentIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showIndicator(float x) {
        indicatorX = x;
        isShowingIndicator = true;
        invalidate();
    }

    public void hideIndicator() {
        isShowingIndicator = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isShowingIndicator) {
            return;
        }
        // The base is as wide as the view is tall: for a height of 40, the top edge runs from
        // indicatorX - 20 to indicatorX + 20 and the tip touches the bottom at indicatorX.
        float half = getHeight() / 2f;
        // The same Path is reused on every draw, so its previous outline is cleared first.
        path.reset();
        path.moveTo(indicatorX - half, 0);
        path.lineTo(indicatorX + half, 0);
        path.lineTo(indicatorX, getHeight());
        path.close();
        paint.setColor(Color.YELLOW);
        canvas.drawPath(path, paint);
    }
}
