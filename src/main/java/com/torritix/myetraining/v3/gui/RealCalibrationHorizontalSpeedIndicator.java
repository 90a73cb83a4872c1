/*
 * Draws a horizontal speed gauge: a striped bar whose x axis maps minSpeed to maxSpeed across the
 * view width, a red tolerance band, and a red triangle with a bike bitmap above the bar at the
 * current speed. The target speed is written as text at the bottom. refresh() pulls speeds from a
 * RealCalibrationSpeedIndicator.DataSource and invalidates, while onLayout works out the bar
 * height that every draw step reads, so layout must happen before a useful draw. Between
 * startAnimatingSpeed and stopAnimatingSpeed, a self-reposting runnable flips speedAreaVisible
 * every 250 ms. This makes the band, triangle, bike and text blink together.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.v2.gui.FontCache;

import java.text.DecimalFormat;
import java.util.Locale;

public class RealCalibrationHorizontalSpeedIndicator extends View {
    private static final int STRIPE_WIDTH_DIP = 30;
    private static final int INDICATOR_HEIGHT_DIP = 12;
    private static final int TARGET_SPEED_HEIGHT_DIP = 18;
    /**
     * Delay in milliseconds between blink toggles, so one full on/off cycle takes 500 ms.
     */
    private static final long INTERVAL_SPEED_AREA_BLINK = 250;

    private final Paint paint = new Paint();
    private Rect rect = new Rect();
    private Path path = new Path();
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private RealCalibrationSpeedIndicator.DataSource dataSource;
    private float indicatorHeight;
    private float vOffset;
    private double maxSpeed;
    private double minSpeed;
    private double currentSpeed;
    private double lowerToleranceSpeed;
    private double upperToleranceSpeed;
    private float stripeWidth;
    private float width;
    private float height;
    private float barHeight;
    private Bitmap bikeBmp;//bike icon
    private float targetSpeedIndicatorHeight;
    /**
     * Shared by every draw step; while false, the tolerance band, triangle, bike and target text
     * are all skipped, and the striped bar is still drawn.
     */
    private boolean speedAreaVisible = true;

    /**
     * Each run flips visibility, redraws and reposts itself, so the blink keeps going until
     * removeCallbacks; when getHandler returns null (view not attached) the chain ends by itself.
     */
    private final Runnable speedAreaBlink = new Runnable() {
        @Override
        public void run() {
            speedAreaVisible = !speedAreaVisible;
            invalidate();

            Handler handler = getHandler();
            if (handler != null) {
                handler.postDelayed(this, INTERVAL_SPEED_AREA_BLINK);
            }
        }
    };

    public RealCalibrationHorizontalSpeedIndicator(Context context) {
        this(context, null);
    }

    public RealCalibrationHorizontalSpeedIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealCalibrationHorizontalSpeedIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void setDataSource(RealCalibrationSpeedIndicator.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Without a data source it only redraws with the stored values; getToleranceRange must return
     * a Pair with non-null elements, since they are unboxed into doubles (first is the lower
     * bound, second the upper).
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

    /**
     * Before the view is attached, post() queues the first blink until it is.
     */
    public void startAnimatingSpeed() {
        // Forced to true first, so the first run of the blink turns the speed area off.
        speedAreaVisible = true;
        post(speedAreaBlink);
    }

    public void stopAnimatingSpeed() {
        // Drops any pending blink before forcing the area visible, so the view ends in the shown
        // state whatever phase it stopped in.
        removeCallbacks(speedAreaBlink);
        speedAreaVisible = true;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        width = getWidth();
        height = getHeight();
        // Vertical layout from the bottom: the text strip, a gap, the bar, a gap, the triangle, a
        // gap, the bike, a gap; the bar gets whatever height is left, e.g. 200 - 36 - 24 - 40 - 4
        // * 5 = 80 px.
        barHeight = height - targetSpeedIndicatorHeight - indicatorHeight - bikeBmp.getHeight() - vOffset * 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A negative tolerance bound switches off the triangle, bike and text, but drawBar still
        // runs.
        boolean edit = lowerToleranceSpeed >= 0 && upperToleranceSpeed >= 0;
        if (edit) {
            drawIndicator(canvas);
        }

        drawBar(canvas);

        if (edit) {
            drawCurrentSpeed(canvas);
            drawTargetSpeed(canvas);
        }
    }


    private void init() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Dip sizes are converted to pixels once for this display; vOffset is the gap between the
        // stacked strips.
        stripeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STRIPE_WIDTH_DIP, displayMetrics);
        indicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DIP, displayMetrics);
        targetSpeedIndicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TARGET_SPEED_HEIGHT_DIP, displayMetrics);
        vOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, displayMetrics);
        bikeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.v3_bike);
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
     * Linear scale over the view width, mapping minSpeed to the left edge and maxSpeed to the right.
     * With min 0, max 100 and width 500, a speed of 40 gives x = 200.
     */
    private float xFromSpeed(double speed) {
        return (float) (((speed - minSpeed) / (maxSpeed - minSpeed)) * width);
    }

    private void drawBar(Canvas canvas) {
        // After reset the paint fills in opaque black, so the bar is first painted black and then
        // covered with half-transparent gray.
        paint.reset();
        paint.setAntiAlias(true);

        // The bar sits one gap above the text strip at the bottom of the view.
        float top = height - targetSpeedIndicatorHeight - vOffset - barHeight;
        float bottom = height - targetSpeedIndicatorHeight - vOffset;
        rect.set(0, (int) top, (int) width, (int) bottom);
        canvas.drawRect(rect, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(128, 114, 114, 114));
        canvas.drawRect(rect, paint);

        // draw the stripes in the bar
        final double angle = Math.toRadians(60);
        // cos(60°) is 0.5, so each stripe's bottom edge is shifted left by half the view height
        // (not the bar height), which gives slanted parallelograms.
        final float skewSize = (float) Math.cos(angle) * height;
        paint.setColor(Color.argb(245, 0, 0, 0));
        float startX, endX;
        // Stripes step by twice their width, so stripes and gaps are equally wide; the loop runs
        // while a stripe's bottom-left corner is still left of the right edge, e.g. with width 500
        // and skew 100 the last stripe starts at i just under 600.
        for (float i = 0; i - skewSize < width; i += stripeWidth * 2) {
            startX = i - skewSize;
            endX = i;

            path.reset();
            path.moveTo(endX, top);
            path.lineTo(startX, bottom);
            path.lineTo(startX + stripeWidth, bottom);
            path.lineTo(endX + stripeWidth, top);
            path.close();

            canvas.drawPath(path, paint);
        }

        if (speedAreaVisible) {
            // draw the tolerance area
            paint.setColor(ResourcesCompat.getColor(getResources(), R.color.met_red_alpha, null));
            // The band spans the x positions of the two tolerance bounds across the full bar
            // height.
            float left = xFromSpeed(lowerToleranceSpeed);
            float right = xFromSpeed(upperToleranceSpeed);
            path.reset();
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
            path.close();
            canvas.drawPath(path, paint);

            getDrawingRect(rect);

            // draw the tolerance area border
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ResourcesCompat.getColor(getResources(), R.color.met_red, null));
            canvas.drawPath(path, paint);
        }
    }

    private void drawIndicator(Canvas canvas) {
        if (!speedAreaVisible) return;
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);

        float speedMarkerX = xFromSpeed(currentSpeed);
        // The triangle's apex is one gap above the top edge of the bar.
        float speedMarkerBottom = height - targetSpeedIndicatorHeight - barHeight - vOffset * 2;

        path.reset();
        path.moveTo(speedMarkerX, speedMarkerBottom);
        double angle = Math.toRadians(45);
        // tan(45°) is 1, so half the base equals the triangle height, e.g. a 12 dip high triangle
        // is 24 dip wide.
        float halfTriangleHeight = indicatorHeight * (float) Math.tan(angle);
        path.lineTo(speedMarkerX - halfTriangleHeight, speedMarkerBottom - indicatorHeight);
        path.lineTo(speedMarkerX + halfTriangleHeight, speedMarkerBottom - indicatorHeight);
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawCurrentSpeed(Canvas canvas) {
        if (!speedAreaVisible) return;
        paint.reset();

        // One more gap above the triangle's top; the bike's bottom edge rests on this line.
        float top = height - targetSpeedIndicatorHeight - barHeight - indicatorHeight - vOffset * 3;

        float left = xFromSpeed(currentSpeed);
        int originalWidth = bikeBmp.getWidth();
        int originalHeight = bikeBmp.getHeight();
        // The bitmap is drawn at its decoded pixel size and centered horizontally on the
        // current-speed x.
        canvas.drawBitmap(bikeBmp, left - originalWidth * 0.5f, top - originalHeight, paint);
    }

    private void drawTargetSpeed(Canvas canvas) {
        if (!speedAreaVisible) return;
        Resources resources = getResources();
        paint.reset();
        paint.setAntiAlias(true);

        //Get distance unit
        @Constants.DistanceUnits int distanceUnits = Constants.DistanceUnits.KILOMETERS;
        if (dataSource != null) {
            distanceUnits = dataSource.getDistanceUnits();
        }

        // Target is the midpoint of the tolerance range, e.g. 30 and 50 give 40; x is taken before
        // any unit conversion, so the position stays on the data source's scale.
        double targetSpeed = (lowerToleranceSpeed + upperToleranceSpeed) * 0.5;
        float left = xFromSpeed(targetSpeed);
        String text;
        if (distanceUnits == Constants.DistanceUnits.MILES) {
            targetSpeed = Converters.convertKilometersToMiles(targetSpeed);
            // Values are treated as kilometres and converted only for the label; "#.#" keeps at
            // most one decimal, so 40 shows as "40".
            text = String.format(Locale.getDefault(), "%s %s", decimalFormat.format(targetSpeed), resources.getString(R.string.unit_miles));
        } else {
            text = String.format(Locale.getDefault(), "%s %s", decimalFormat.format(targetSpeed), resources.getString(R.string.unit_km_h));
        }

        // The text height matches the height of the bottom strip reserved for it.
        paint.setTextSize(targetSpeedIndicatorHeight);
        paint.setTypeface(FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext()));

        paint.getTextBounds(text, 0, text.length(), rect);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);

        // The text is centered on the target x and then kept inside the view, e.g. width 500, text
        // 80 and x 480 give 440, which is moved back to 420.
        left = Math.max(0f, left - rect.width() * 0.5f);
        if (left + rect.width() > width) {
            left = width - rect.width();
        }
        // The baseline sits on the view's bottom edge, so the glyphs rise into the reserved strip.
        canvas.drawText(text, 0, text.length(), left, height, paint);
    }
}
