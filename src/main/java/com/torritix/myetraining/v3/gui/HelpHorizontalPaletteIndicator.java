/*
 * Draws a palette-like marker: four evenly spaced vertical teeth hanging from the top, a
 * horizontal bar joining their lower ends at two thirds of the padded height, and a label stem
 * running down from the middle of the bar. Every position is recomputed in each onDraw from the
 * current size and padding, and the lines use a white, anti-aliased 1 dip stroke.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class HelpHorizontalPaletteIndicator extends View {
    private final Paint paint;

    private static final int LINE_WIDTH_DIP = 1;

    private static final int TOP    = 0;
    private static final int LEFT   = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT  = 3;

    public HelpHorizontalPaletteIndicator(final Context context) {
        super(context);
        this.paint = new Paint();
    }

    public HelpHorizontalPaletteIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
    }

    public HelpHorizontalPaletteIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.paint = new Paint();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        this.paint.reset();
        this.paint.setAntiAlias(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH_DIP, metrics));

        this.paint.setColor(Color.WHITE);

        int[] padding = { getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight() };

        final float widthWithoutPadding = getWidth() - padding[RIGHT] - padding[LEFT];
        final float heightWithoutPadding = getHeight() - padding[TOP] - padding[BOTTOM];

        // The teeth stop at 66% of the padded height; a padded height of 60 gives 39.6.
        final float height = heightWithoutPadding * 0.66f;

        // 4 vertical lines of the palette "shape"
        float stepWidth = widthWithoutPadding * 0.25f;
        final float halfStepWidth = 0.5f * stepWidth;
        // Each tooth sits in the centre of one quarter of the padded width: 200 px gives steps of
        // 50 and x values of 25, 75, 125 and 175, and the bar joins the first and last of them.
        for (int i = 0; i < 4; ++i) {
            final float x = i * stepWidth + halfStepWidth;
            canvas.drawLine(x, 0, x, height, this.paint);
        }

        // line along vertical lines of the "shape" of palette
        canvas.drawLine(halfStepWidth, height, stepWidth * 3.0f + halfStepWidth, height, this.paint);

        // label line
        final float halfShapeWidth = 0.5f * widthWithoutPadding;
        // The stem starts at the bar and is centred on the padded width, which is x 100 in the
        // example above.
        canvas.drawLine(halfShapeWidth, height, halfShapeWidth, heightWithoutPadding, this.paint);
    }
}
