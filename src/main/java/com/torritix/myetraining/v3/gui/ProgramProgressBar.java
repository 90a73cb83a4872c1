/*
 * Draws a horizontal bar filled in red from the left in proportion to value between minValue and
 * maxValue, with a centered label on top. The label is drawn twice, each time clipped to one side
 * of the fill edge: black over the filled part and white over the rest. So the text changes color
 * exactly where the bar ends. Setters redraw through postInvalidate, which may be called from
 * threads other than the UI thread.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.gui.FontCache;

public class ProgramProgressBar extends View {

    private final RectF rectf = new RectF();
    private final Rect rect = new Rect();
    private final Paint paint = new Paint();
    private int minValue;
    private int maxValue;
    private int value;
    private String valueToPrint;

    public ProgramProgressBar(Context context) {
        super(context);
        init();
    }

    public ProgramProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Preview in the layout editor: half full with a sample label.
     */
    private void init() {

        if(isInEditMode()) {

            value = 50;
            maxValue = 100;
            valueToPrint = "- 00:18";
        }
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        postInvalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        postInvalidate();
    }

    public void setValue(int value) {
        this.value = value;
        postInvalidate();
    }

    public void setValueToPrint(String value) {
        this.valueToPrint = value;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawBar(canvas);
        // Example: min 0, max 100, value 25 in a 400 px view puts the edge at x = 100. A range of
        // zero or less is replaced by 1, and the factor is not clamped.
        final float factor = (float) (value - minValue) / (float) Math.max((maxValue - minValue), 1);
        rectf.set(0, 0, getWidth() * factor, getHeight());
        // save/restore limits each clip to its own text pass.
        canvas.save();
        canvas.clipRect(rectf);
        drawText(Color.BLACK, canvas);
        canvas.restore();
        rectf.set(getWidth() * factor, 0, getWidth(), getHeight());
        canvas.save();
        canvas.clipRect(rectf);
        drawText(Color.WHITE, canvas);
        canvas.restore();
    }

    private void drawBar(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        final Resources resources = getResources();

        // Must use the same formula as draw(), so the color change in the text lands on the bar
        // edge.
        final float diff = Math.max((maxValue - minValue), 1);
        final float factor = (float) (value - minValue) / diff;
        rectf.set(0, 0, width * factor, height);
        paint.setColor(ResourcesCompat.getColor(resources, R.color.met_red, null));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectf, paint);
    }

    private void drawText(int color, Canvas canvas) {
        // A null or empty label skips the text entirely.
        if(TextUtils.isEmpty(valueToPrint)) {
            return;
        }
        final float height = getHeight();

        paint.setAntiAlias(true);
        final float textSize = getResources().getDimension(R.dimen.program_progress_text_size);
        paint.setTextSize(textSize);
        paint.setTypeface(FontCache.getInstance().getTypefaceByName("OpenSans-Bold.ttf", getContext()));
        paint.setColor(color);
        paint.getTextBounds(valueToPrint, 0, valueToPrint.length(), rect);

        // Centered horizontally using the measured width; the baseline sits half a text size above
        // the bottom edge.
        final float x = (getWidth() - rect.width()) * 0.5f;
        final float y = height - (textSize * 0.5f);
        canvas.drawText(valueToPrint, x, y, paint);
    }
}
