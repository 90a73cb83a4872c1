/*
 * Draws one straight line across the view, either horizontal or vertical, with the orientation
 * read from XML attribute index 0; it is vertical when no attribute is given. The ends of the line
 * stop at the padding on their axis, and its cross position is the middle of the full view. Each
 * onDraw resets the single paint, sets a white anti-aliased 1 dip stroke, fills the reused start
 * and end points and then draws between them.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.torritix.myetraining.R;

/**
 * View that draws vertical or horizontal straight line
 */
public class HelpStraightLine extends View {
    private final Paint paint;
    private final int orientation;

    // draw params
    private final PointF start;
    /**
     * The points are reused on every draw, so onDraw creates no new point objects each frame; only
     * their coordinates change.
     */
    private final PointF end;

    // orientation values
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ORIENTATION_HORIZONTAL = 0;
    /**
     * Stroke width in dip, turned into pixels at draw time; for example, 1 dip on a density of 3.0
     * is 3 px.
     */
    private static final int LINE_WIDTH_DIP = 1;

    // indexes used in array of padding
    private static final int TOP    = 0;
    private static final int LEFT   = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT  = 3;

    public HelpStraightLine(final Context context) {
        super(context);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();
        this.orientation = ORIENTATION_VERTICAL;
    }


    public HelpStraightLine(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpStraightLine);
        this.orientation = a.getInt(0, ORIENTATION_VERTICAL);
        a.recycle();
    }

    public HelpStraightLine(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpStraightLine, defStyle, 0);

        this.orientation = a.getInt(0, ORIENTATION_VERTICAL);

        a.recycle();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final float h = getHeight();
        final float w = getWidth();

        this.paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH_DIP, metrics));

        float[] padding = { getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight() };

        // Only 0 selects horizontal; any other value draws a vertical line. For a 200 by 40 view
        // with 8 px side padding, the horizontal line runs from (8, 20) to (192, 20).
        if (this.orientation == ORIENTATION_HORIZONTAL) {
            this.start.set(padding[LEFT], h * 0.5f);
            this.end.set(w - padding[RIGHT], h * 0.5f);
        } else {
            this.start.set(w * 0.5f, padding[TOP]);
            this.end.set(w * 0.5f, h - padding[BOTTOM]);
        }

        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
    }
}
