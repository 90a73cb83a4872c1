/*
 * Draws a vertical speed gauge: a striped bar in the right 40% of the view, with y mapping
 * minSpeed at the bottom to maxSpeed at the top. A translucent red tolerance band with an outline
 * sits on the bar, a red triangle points from the bar's left edge at the current speed, and the
 * speed appears as white text left of the triangle. refresh() pulls values through the nested
 * DataSource interface, which the horizontal indicator also consumes. onLayout sets the sizes that
 * every draw step reads. Negative tolerance bounds hide the triangle and text but not the bar.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.gui.FontCache;

import java.util.Locale;

public class RealCalibrationSpeedIndicator extends View {
    private static final float BAR_WIDTH_PERC = 0.4f;
    private static final int STRIPE_WIDTH_DIP = 15;
    private static final int INDICATOR_WIDTH_DIP = 12;
    private static final int SPEED_TEXT_SIZE_SP = 14;

    private final Paint paint = new Paint();
    private RectF rectF = new RectF();
    private Rect rect = new Rect();
    private Matrix matrix = new Matrix();
    private Path path = new Path();
    private DataSource dataSource;
    private double maxSpeed;
    private double minSpeed;
    private double currentSpeed;
    private double lowerToleranceSpeed;
    private double upperToleranceSpeed;
    /**
     * The two colors alternate stripe by stripe in the bar pattern.
     */
    private int barColor0;
    private int barColor1;
    private float indicatorWidth;
    private float width;
    /**
     * X where the bar starts, e.g. a 500 px wide view gives 300, so the bar covers the rightmost
     * 200 px.
     */
    private float barLeftOffset;
    private float height;

    public RealCalibrationSpeedIndicator(Context context) {
        super(context);

        init();
    }

    public RealCalibrationSpeedIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RealCalibrationSpeedIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * getToleranceRange must return a Pair with non-null elements, because they are unboxed into
     * doubles.
     */
    public void refresh() {
        if (dataSource != null) {
            this.currentSpeed = dataSource.getCurrentSpeed();
            Pair<Double, Double> toleranceRange = dataSource.getToleranceRange();
            this.lowerToleranceSpeed = toleranceRange.first;
            this.upperToleranceSpeed = toleranceRange.second;

            this.minSpeed = dataSource.getMinSpeed();
            this.maxSpeed = dataSource.getMaxSpeed();
        }

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        width = getWidth();
        height = getHeight();
        barLeftOffset = width - BAR_WIDTH_PERC * width;
        // The triangle width is converted from dip here rather than in init, so it is known only
        // after the first layout.
        indicatorWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_WIDTH_DIP, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean edit = lowerToleranceSpeed >= 0 && upperToleranceSpeed >= 0;
        if (edit) {
            drawIndicator(canvas);
        }

        drawBar(canvas);

        if (edit) {
            // The default locale sets the decimal separator, e.g. 40 shows as "40.0" or "40,0".
            drawCurrentSpeed(String.format(Locale.getDefault(), "%.1f", currentSpeed), canvas);
        }
    }

    private void init() {
        final Resources resources = getResources();
        barColor0 = ResourcesCompat.getColor(resources, R.color.gray20, null);
        barColor1 = ResourcesCompat.getColor(resources, R.color.gray40, null);
        initEditMode();
    }

    private void initEditMode() {
        if (isInEditMode()) {
            lowerToleranceSpeed = 30;
            upperToleranceSpeed = 50;
            currentSpeed = 40;
            minSpeed = 0;
            maxSpeed = 100;
        }
    }

    /**
     * The axis is inverted because canvas y grows downward, e.g. min 0, max 100, height 400 and
     * speed 40 give y = 400 - 160 = 240.
     */
    private float yFromSpeed(double speed) {
        return height - (float) (((speed - minSpeed) / (maxSpeed - minSpeed)) * height);
    }

    /**
     * A new bitmap is built on every draw, e.g. a 500 by 400 view gives 4000 by 1600 pixels at 4
     * bytes each.
     */
    private Bitmap getBarBitmap(float bitmapWidth, float bitmapHeight) {
        // Create an empty bitmap larger than the view so the rotated pattern covers it
        final float scaledWidth = 8f * bitmapWidth;
        final float scaledHeight = 4f * bitmapHeight;
        final Bitmap bitmap = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Paint the stripe pattern
        final float angle = 40;
        // The canvas rotates 40° about the bitmap's top-left corner, so the vertical bands come
        // out slanted and that corner is left partly unpainted.
        canvas.rotate(angle);
        final float stripeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STRIPE_WIDTH_DIP, getResources().getDisplayMetrics());
        float left = 0;
        int color = 0;
        while (left <= scaledWidth) {
            // rectF is reused here, which is harmless only because drawBar has already applied it
            // as the clip before calling this method.
            rectF.set(left, 0, Math.min(left + stripeWidth, scaledWidth), scaledHeight);
            left += stripeWidth;
            // Even band indexes get barColor0 and odd ones get barColor1.
            paint.setColor(color % 2 == 0 ? barColor0 : barColor1);
            canvas.drawRect(rectF, paint);
            color++;
        }

        return bitmap;
    }

    private void drawBar(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);

        // The clip keeps the stripes and the band fill inside the bar rectangle; restoring before
        // the outline lets the 2 dip stroke, which straddles the rectangle edges, draw unclipped.
        canvas.save();

        // Create a clip region containing the desired rectangle
        rectF.set(barLeftOffset, 0, width, height);
        canvas.clipRect(rectF);

        // Draw the bitmap, shifted up and to the left of the view
        final Bitmap stripe = getBarBitmap(width, height);
        // Shifting the bitmap by the view size moves its unpainted top-left corner out of the
        // visible area.
        matrix.setTranslate(-width, -height);
        canvas.drawBitmap(stripe, matrix, paint);

        float top = yFromSpeed(upperToleranceSpeed);
        float bottom = yFromSpeed(lowerToleranceSpeed);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.met_red_alpha, null));
        // The band is drawn across the full width, but the clip limits it to the bar.
        canvas.drawRect(0, top, width, bottom, paint);

        canvas.restore();

        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.met_red, null));
        canvas.drawRect(barLeftOffset, top, width, bottom, paint);
    }

    private void drawIndicator(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);

        float speedMarkerY = yFromSpeed(currentSpeed);

        path.reset();
        // The apex touches the bar's left edge at the current-speed y, and the base lies one
        // indicator width to the left.
        path.moveTo(barLeftOffset, speedMarkerY);
        final double angle = Math.toRadians(45);
        // tan(45°) is 1, so the base is as tall as the triangle is wide, with half above and half
        // below the apex.
        float halfTriangleHeight = indicatorWidth * (float) Math.tan(angle);
        path.lineTo(barLeftOffset - indicatorWidth, speedMarkerY - halfTriangleHeight * 0.5f);
        path.lineTo(barLeftOffset - indicatorWidth, speedMarkerY + halfTriangleHeight * 0.5f);
        path.lineTo(barLeftOffset, speedMarkerY);
        canvas.drawPath(path, paint);
    }

    private void drawCurrentSpeed(String speed, Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SPEED_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        paint.setTypeface(FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext()));

        paint.getTextBounds(speed, 0, speed.length(), rect);

        // Moving the baseline down by a quarter of the text height roughly centers the glyphs on
        // the marker.
        float top = yFromSpeed(currentSpeed) + rect.height() * 0.25f;
        float right = rect.width() > width ? width : rect.width();
        // The text ends 4 dip left of the triangle and is floored at 0, e.g. bar at 300, indicator
        // 36, text 60 and a 12 px gap give x = 192.
        canvas.drawText(speed, Math.max(0, barLeftOffset - indicatorWidth - right - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics())), top, paint);
    }

    /**
     * Among the shown code, only the horizontal indicator reads getDistanceUnits; both views read
     * the other four values in refresh().
     */
    public interface DataSource {
        @Constants.DistanceUnits
        int getDistanceUnits();

        double getMinSpeed();

        double getMaxSpeed();

        double getCurrentSpeed();

        Pair<Double, Double> getToleranceRange();
    }
}
