/*
 * Draws a fork-shaped pointer: two vertical legs rising from the bottom padding edge at the left
 * and right padding edges, a horizontal bar joining their tops, and a stem from the bar up to the
 * top padding edge. The bar's height above the view's bottom edge comes from a dimension
 * attribute, or 5 dip by default, and is fixed at construction. Everything else is worked out
 * again in each onDraw from the current size and padding.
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

public class HelpHorizontalForkIndicator extends View {
    private final Paint paint;
    /**
     * Pixel distance of the bar above the view's bottom edge; 5 dip on a density of 2.0 gives 10
     * px.
     */
    private float forkHeight;

    private static final int LINE_WIDTH_DIP = 1;

    private static final int TOP    = 0;
    private static final int LEFT   = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT  = 3;

    public HelpHorizontalForkIndicator(final Context context) {
        super(context);
        this.paint = new Paint();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.forkHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
    }

    public HelpHorizontalForkIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();

        // Index 0 is read as a dimension, so an XML value in dp arrives already in pixels; the
        // array is recycled as soon as the value has been read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpHorizontalForkIndicator);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.forkHeight = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));

        a.recycle();
    }

    public HelpHorizontalForkIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpHorizontalForkIndicator, defStyle, 0);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.forkHeight = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // reset clears whatever the previous frame left on the single paint before the white 1 dip
        // anti-aliased stroke is set again.
        this.paint.reset();
        this.paint.setAntiAlias(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH_DIP, metrics));

        this.paint.setColor(Color.WHITE);

        int[] padding = {getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight()};

        final float shapeWidth = getWidth();
        final float shapeHeight = getHeight();

        // fork's left | line
        float start = shapeHeight - this.forkHeight;
        // The bar's y is measured from the full height, so a 40 px tall view with a 10 px fork
        // height puts the bar at y 30; each leg runs from the bottom padding edge up to it.
        canvas.drawLine(padding[LEFT], shapeHeight - padding[BOTTOM], padding[LEFT], start, this.paint);

        // fork's right | line
        canvas.drawLine(shapeWidth - padding[RIGHT], shapeHeight - padding[BOTTOM], shapeWidth - padding[RIGHT], start, this.paint);

        // _ line
        canvas.drawLine(padding[LEFT], start, shapeWidth - padding[RIGHT], start, this.paint);

        // label line
        float halfShapeWidth = 0.5f * shapeWidth;
        // The stem is centred on the full view width (width 100 gives x 50) and runs upward from
        // the bar to the top padding edge.
        canvas.drawLine(halfShapeWidth, start, halfShapeWidth, padding[TOP], this.paint);
    }
}
