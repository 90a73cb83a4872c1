/*
 * Shows a 0 to 1 progress fraction as a ring with a percentage in the middle: a full background
 * ring, a foreground arc starting at the top, then the text. Colors, text size, ring width and
 * starting progress come from XML attributes, with defaults. onDraw recomputes center and radius
 * from the current size on every frame. Progress survives instance-state saving through
 * SavedState, which writes it after the parent state.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.torritix.myetraining.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class PercentCircularProgressView extends View {

    private static final float A_MILL = 0.001f;
    private final Paint paint = new Paint();
    private final PointF center = new PointF();
    private final Path path = new Path();
    /**
     * Keeps at most one decimal: 0.5 shows "50" and 0.123 shows "12.3".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private final RectF rectf = new RectF();
    private final Rect rect = new Rect();
    private int bgColor;
    private float progress;
    private int fgColor;
    private float textSize;
    private float doughnutWidth;
    private float radius;

    public PercentCircularProgressView(Context context) {
        this(context, null);
    }

    public PercentCircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentCircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Enables the onSaveInstanceState/onRestoreInstanceState pair below for this view.
        setSaveEnabled(true);

        final Resources resources = getResources();

        final TypedArray attr = context.obtainStyledAttributes(
                attrs, R.styleable.PercentCircularProgressView, defStyleAttr, 0);

        bgColor = attr.getColor(R.styleable.PercentCircularProgressView_progress_background_color, Color.BLACK);
        fgColor = attr.getColor(R.styleable.PercentCircularProgressView_progress_foreground_color, Color.RED);
        // The defaults, 14 sp text and a 12 dp ring, are converted to pixels with the display
        // metrics.
        textSize = attr.getDimension(R.styleable.PercentCircularProgressView_android_textSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, resources.getDisplayMetrics()));
        doughnutWidth = attr.getDimension(R.styleable.PercentCircularProgressView_progress_doughnut_width, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics()));
        progress = attr.getFloat(R.styleable.PercentCircularProgressView_progress, 0.0f);

        // The TypedArray is recycled only after every attribute has been read.
        attr.recycle();

        setup();
    }

    public float getProgress() {

        return progress;
    }

    /**
     * No clamping: 1.5 shows "150%" and sweeps past a full turn.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        center.x = getWidth() / 2.0f;
        center.y = getHeight() / 2.0f;
        // Based on the width only; a 250 px wide view gets radius 100.
        radius = getWidth() / 2.5f;

        drawDoughnut(canvas);
        drawSlice(progress, fgColor, canvas);
        drawPercent(canvas);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.progress = progress;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {

            super.onRestoreInstanceState(state);
        } else {

            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            progress = ss.progress;
        }
    }

    private void setup() {

        if(isInEditMode()) {

            // Preview at 50% in the layout editor.
            progress = 0.5f;
        }
    }

    private void drawDoughnut(Canvas canvas) {

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(bgColor);
        paint.setStrokeWidth(doughnutWidth);

        path.reset();
        // The arc path runs at radius - doughnutWidth, and the stroke is centered on it: radius
        // 100 with width 12 gives a path at 88 and a ring from 82 to 94.
        final float offset = radius - doughnutWidth;
        rectf.set(
                center.x - offset,
                center.y - offset,
                center.x + offset,
                center.y + offset);
        // Path.arcTo treats a sweep of 360 modulo 360, so 359.999 gives a nearly closed circle
        // instead of none.
        path.arcTo(rectf, 0, 359.999f, true);
        canvas.drawPath(path, paint);
    }

    private void drawSlice(float weight, int color, Canvas canvas) {

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(doughnutWidth);

        path.reset();
        final float offset = radius - doughnutWidth;
        rectf.set(
                center.x - offset,
                center.y - offset,
                center.x + offset,
                center.y + offset);
        // Starts at -90 degrees (top) and sweeps clockwise: progress 0.25 ends at the right side.
        path.arcTo(rectf, -90, weight * 359.999f, true);
        canvas.drawPath(path, paint);
    }

    private void drawPercent(Canvas canvas) {

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(fgColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        final String percentValue = String.format(Locale.getDefault(), "%s%%", decimalFormat.format(progress * 100.0f));
        paint.getTextBounds(percentValue, 0, percentValue.length(), rect);
        // Drops the baseline by a quarter of the text height to center the text roughly.
        canvas.drawText(percentValue, center.x, center.y + rect.height() * 0.25f, paint);
    }

    /**
     * The parcel holds the parent state then one float; the Parcel constructor must read them in
     * the same order writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {

        float progress;

        SavedState(Parcelable superState) {

            super(superState);
        }

        private SavedState(Parcel parcel) {

            super(parcel);
            progress = parcel.readFloat();
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {

                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {

                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            out.writeFloat(progress);
        }
    }
}
