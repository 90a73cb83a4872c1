/*
 * Draws a sideways palette marker: four evenly spaced horizontal teeth starting at the left edge,
 * a vertical spine joining their right ends at two thirds of the padded width, and a label line.
 * The label line climbs from the top tooth to the top padding edge and then runs right. Every
 * position is recomputed in each onDraw from the current size and padding, with a white,
 * anti-aliased 1 dip stroke.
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

/**
 * View that draws palette shape.
 */
public class HelpVerticalPaletteIndicator extends View {
    private final Paint paint;

    private static final int LINE_WIDTH_DIP = 1;

    private static final int TOP    = 0;
    private static final int LEFT   = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT  = 3;

    public HelpVerticalPaletteIndicator(final Context context) {
        super(context);
        this.paint = new Paint();
    }

    public HelpVerticalPaletteIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
    }

    public HelpVerticalPaletteIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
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

        final float widthWithoutPadding = getWidth() - padding[LEFT] - padding[RIGHT];
        final float heightWithoutPadding = getHeight() - padding[TOP] - padding[BOTTOM];

        // The teeth end at 66% of the padded width; a padded width of 150 gives 99.
        final float width = widthWithoutPadding * 0.66f;

        // 4 horizontal lines of the palette "shape"
        final float step = heightWithoutPadding * 0.25f;
        final float halfStepWidth = 0.5f * step;
        // Each tooth is centred in one quarter of the padded height: 80 px gives steps of 20 and y
        // values of 10, 30, 50 and 70, so the spine below spans y 10 to 70 at the teeth's right
        // end.
        for (int i = 0; i < 4; ++i) {
            final float y = i * step + halfStepWidth;
            canvas.drawLine(0, y, width, y, this.paint);
        }

        // line along horizontal lines
        canvas.drawLine(width, halfStepWidth, width, step * 3.0f + halfStepWidth, this.paint);

        // label line - vertical part up to the top padding
        canvas.drawLine(width, halfStepWidth, width, padding[TOP], this.paint);

        // label line - horizontal
        canvas.drawLine(width, padding[TOP], widthWithoutPadding, padding[TOP], this.paint);

    }
}
