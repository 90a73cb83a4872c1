/*
 * Draws an L-shaped corner made of two lines along the padded edges of the view. An integer type
 * read from XML attribute index 0 picks the corner, and top-left is the default. Each onDraw
 * resets the single paint to a white, anti-aliased 1 dip stroke and works out the edges again from
 * the current size and padding.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.torritix.myetraining.R;

/**
 * View that draws two sides of a rectangle meeting at one of its corners.
 */
public class HelpSquareLine extends View {
    private final Paint paint;
    /**
     * Selects the corner: 0 is top-left, 1 bottom-left, 2 top-right and 3 bottom-right. Any other
     * value matches no branch in onDraw, so nothing is drawn.
     */
    private final int type;

    private static final int LINE_WIDTH_DIP = 1;

    private static final int TOP = 0;
    private static final int LEFT = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT = 3;

    private static int TYPE_TOP_LEFT       = 0;
    private static int TYPE_BOTTOM_LEFT    = 1;
    private static int TYPE_TOP_RIGHT      = 2;
    private static int TYPE_BOTTOM_RIGHT   = 3;


    public HelpSquareLine(final Context context) {
        super(context);
        this.paint = new Paint();
        this.type = TYPE_TOP_LEFT;
    }

    public HelpSquareLine(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();

        // The array is recycled right after the read so it goes back to the framework's pool; it
        // must not be used after that.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpSquareLine);
        this.type = a.getInt(0, TYPE_TOP_LEFT);

        a.recycle();
    }

    public HelpSquareLine(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpSquareLine, defStyle, 0);
        this.type = a.getInt(0, TYPE_TOP_LEFT);

        a.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        this.paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH_DIP, metrics));

        final float w = getWidth();
        final float h = getHeight();

        // The array is in the order top, left, bottom, right, matching the index constants. For a
        // 100 by 60 view with 10 px padding on all sides, the padded edges are x 10 to 90 and y 10
        // to 50.
        float[] padding = { getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight() };
        if (this.type == TYPE_TOP_LEFT) {
            // | line
            canvas.drawLine(padding[LEFT], h - padding[BOTTOM], padding[LEFT], padding[TOP], this.paint);
            // _ line
            canvas.drawLine(padding[LEFT], padding[TOP], w - padding[RIGHT], padding[TOP], this.paint);
        } else if (this.type == TYPE_BOTTOM_LEFT) {
            canvas.drawLine(padding[LEFT], padding[TOP], padding[LEFT], h - padding[BOTTOM], this.paint);
            // _ line
            canvas.drawLine(padding[LEFT], h - padding[BOTTOM], w - padding[RIGHT], h - padding[BOTTOM], this.paint);

        } else if (this.type == TYPE_TOP_RIGHT) {
            // Top-right: the top edge from left to right, then the right edge down to the bottom
            // padding edge.
            canvas.drawLine(padding[LEFT], padding[TOP], w - padding[RIGHT], padding[TOP], this.paint);
            canvas.drawLine(w - padding[RIGHT], padding[TOP], w - padding[RIGHT],  h - padding[BOTTOM], this.paint);

        } else if (this.type == TYPE_BOTTOM_RIGHT) {
            // Bottom-right: the bottom edge from left to right, then the right edge up to the top
            // padding edge.
            canvas.drawLine(padding[LEFT], h - padding[BOTTOM], w - padding[RIGHT], h - padding[BOTTOM], this.paint);
            canvas.drawLine(w - padding[RIGHT], h - padding[BOTTOM], w - padding[RIGHT], padding[TOP], this.paint);
        }
    }
}
