/*
 * Draws one horizontal bar whose length is perc percent of the view width: a faint white band from
 * the left and a 4 pixel colored cap at its end. The cap color is picked from three fixed colors,
 * checking fastest first, then slowest, then the default. Only setPerc redraws, so the flags take
 * effect on the next invalidation, which setting them before setPerc guarantees.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;

public class SampleAnalysisSegmentBarChart extends View {
    private static final float INDICATOR_WIDTH = 4;
    private float perc;
    private boolean fastest;
    private boolean slowest;
    private Paint paint = new Paint();

    public SampleAnalysisSegmentBarChart(Context context) {
        super(context);
    }

    public SampleAnalysisSegmentBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SampleAnalysisSegmentBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPerc(float perc) {
        this.perc = perc;
        invalidate();
    }

    public void setFastest(boolean fastest) {
        this.fastest = fastest;
    }

    public void setSlowest(boolean slowest) {
        this.slowest = slowest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas);
    }

    private void drawBar(Canvas canvas) {
        paint.setAntiAlias(true);
        // perc is a percentage and is not clamped, e.g. width 300 and perc 50 give w = 150; values
        // above 100 extend past the right edge.
        float w = getWidth() * perc / 100;
        int color = fastest ? Color.parseColor("#1B7F1E") : (slowest) ? Color.parseColor("#E2901E") : Color.parseColor("#807575");
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The cap covers the last 4 px of the filled length, e.g. 146 to 150; when w is under 4 it
        // starts at 0 and the band below has no width.
        canvas.drawRect(Math.max(0, w - INDICATOR_WIDTH), 0, w, getHeight(), paint);
        paint.setColor(getResources().getColor(R.color.white_alpha15));
        canvas.drawRect(0, 0, Math.max(0, w - INDICATOR_WIDTH), getHeight(), paint);
    }
}
