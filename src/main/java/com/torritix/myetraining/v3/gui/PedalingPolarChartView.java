/*
 * Draws pedaling-force series as a polar chart: each series holds 24 samples at equal angle steps,
 * shown as dots and a closed monotone cubic spline, over scale rings, a vertical diameter, 12
 * degree ticks and two corner labels. reload() copies the series from the DataSource into the
 * shared list, and onDraw reads the source's upper bound on every frame, which scales every
 * radius. onDraw must call measure() before any drawing step, because center, radius and the label
 * height are set there and read by all of them. The custom and manufacturer offsets are added to
 * the angle of every dot and spline point, but not to the outer degree ticks. Series are drawn
 * from last to first, and each series index picks its color and stroke width.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.RoundUtils;
import com.torritix.myetraining.utils.SplineInterpolator;

import java.util.ArrayList;
import java.util.List;

public class PedalingPolarChartView extends View implements PedalingChart {

    /**
     * Outer margin between the chart circle and the view edge; also the rounding step in drawScale
     * and part of the degree-label distance.
     */
    public static final float PADDING = 50.0f;
    /**
     * Length of the outer degree ticks, and the gap between the chart circle and the outer ring.
     */
    public static final float EXTERNAL_STROKE_SIZE = 10.0f;

    /**
     * Spline sampling steps per full turn, so each step is 2π/500, about 0.72 degrees.
     */
    private static final int PARTITIONING = 500;
    /**
     * Samples per series; index i sits at i * 15 degrees, and drawCurveSpline reads indexes 0 to
     * 23, so each series needs at least 24 entries.
     */
    private static final int VALUES_SIZE = 24;
    /**
     * Upper limit on the number of scale rings that determineScaleDistance aims for.
     */
    private static final float THRESHOLD_SCALE = 10.0f;
    /**
     * Candidate ring spacings, tried from smallest to largest.
     */
    private static final float[] SCALE_MULTIPLIERS = new float[] {
        5, 10, 50, 100
    };
    /**
     * Rotates the degree ticks by half a turn, so tick i = 0 lands on the left side of the circle.
     */
    private static final double SCALE_OFFSET = Math.PI;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final PointF center = new PointF();
    private final PointF nextPoint = new PointF();
    private final Rect rect = new Rect();
    private float radius;
    /**
     * Value mapped to the chart edge; set in init and replaced by the DataSource's upper bound on
     * each draw when a source is set.
     */
    private int maxValue;
    /**
     * Negative entries mark missing samples; the dots, the spline and isNotEmpty all skip them.
     */
    private final List<int[]> data = new ArrayList<>();
    private float scaleTextHeight;
    private double customOffset;
    private double manufacturerOffset;
    /**
     * One red at alpha 255, 168 and 84 (0xFF times 0.66 and 0.33, rounded).
     */
    private int[] colors = new int[]{
        Color.argb(0xFF, 0xFF, 0x29, 0x29),
        Color.argb(Math.round((float) 0xFF * 0.66f), 0xFF, 0x29, 0x29),
        Color.argb(Math.round((float) 0xFF * 0.33f), 0xFF, 0x29, 0x29),
    };

    private DataSource dataSource;

    public PedalingPolarChartView(Context context) {
        super(context);
        init();
    }

    public PedalingPolarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PedalingPolarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setCustomOffsetDegrees(double offsetDeg) {
        setCustomOffsetRadians(Math.toRadians(offsetDeg));
    }

    @Override
    public void setCustomOffsetRadians(double offsetRad) {
        this.customOffset = offsetRad;
        invalidate();
    }

    @Override
    public void setManufacturerOffsetDegrees(double offsetDeg) {
        setManufacturerOffsetRadians(Math.toRadians(offsetDeg));
    }

    @Override
    public void setManufacturerOffsetRadians(double manufacturerOffset) {
        this.manufacturerOffset = manufacturerOffset;
        invalidate();
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    public void clear() {
        data.clear();
        invalidate();
    }

    /**
     * A null or empty list from the data set leaves the chart empty.
     */
    @Override
    public void reload() {
        data.clear();

        if (this.dataSource != null) {
            final PedalingChart.DataSet dataSet = this.dataSource.getDataSet();
            final List<int[]> data = dataSet.getData();
            if (data != null && !data.isEmpty()) {
                this.data.addAll(data);
            }
        }
        invalidate();
    }

    /**
     * Stores the source but neither loads nor redraws; reload() must follow for data to appear.
     */
    @Override
    public void setDataSource(final PedalingChart.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.dataSource != null) {
            this.maxValue = this.dataSource.getUpperBound();
        }

        measure();
        drawGuidelines(canvas);
        drawScale(canvas);
        drawDxSxIndicators(canvas);
        if (!data.isEmpty()) {
            // Walks backwards, so series 0 is painted last and lies on top.
            for (int i = data.size() - 1; i >= 0; --i) {
                final int[] data = this.data.get(i);
                if (isNotEmpty(data)) {
                    drawPoints(i, data, canvas);
                    drawCurveSpline(i, data, canvas);
                }
            }
        }
    }

    /**
     * True as soon as one value is zero or more; a zero-length or all-negative series is skipped
     * by onDraw.
     */
    private static boolean isNotEmpty(int[] set) {
        boolean result = false;
        for (int k : set) {
            if (k >= 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void init() {


        if (isInEditMode()) {
            setupForEditMode();
        }

        // With no series the bound starts at 300; otherwise it is the largest non-negative sample.
        // Outside edit mode the list is still empty here, so the result is 300.
        int newValue = data.isEmpty() ? 300 : Integer.MIN_VALUE;
        final int size = data.size();
        for (int dataSetIndex = 0; dataSetIndex < size; ++dataSetIndex) {
            final int[] dataset = data.get(dataSetIndex);
            for (int pointIndex = 0; pointIndex < dataset.length; ++pointIndex) {
                if (dataset[pointIndex] >= 0) {
                    newValue = Math.max(newValue, dataset[pointIndex]);
                }
            }
        }

        maxValue = newValue != -1 ? newValue : 300;
    }

    /**
     * Preview data for the layout editor: two series from getEmptySeries followed by a 24-sample
     * curve peaking at 292. Being last, that curve gets color slot 0 and the 5 px stroke.
     */
    private void setupForEditMode() {
        int[] newData = PedalingChart.DataSet.getEmptySeries();
        this.data.add(newData);

        newData = PedalingChart.DataSet.getEmptySeries();
        this.data.add(newData);
        this.data.add(new int[]{
            77,
            143,
            215,
            272,
            292,
            275,
            218,
            143,
            74,
            30,
            9,
            0,
            5,
            13,
            32,
            46,
            55,
            49,
            35,
            25,
            19,
            21,
            45,
            96
        });
    }

    /**
     * Example: a 400 x 300 view gives center (200, 150) and radius 150 - 50 = 100.
     */
    private void measure() {
        final float width = getWidth();
        final float height = getHeight();
        center.set(width / 2.0f, height / 2.0f);
        radius = Math.min(width, height) / 2.0f - PADDING;

        paint.setTextSize(14);
        // Height of "0" at size 14, later used to center the degree labels on their anchor points.
        paint.getTextBounds("0", 0, 1, rect);
        scaleTextHeight = rect.height();
    }

    /**
     * Writes the result into the shared nextPoint field, which the caller reads right after.
     */
    private void setNextPoint(int index, int value) {
        final double theta = getTheta(index);
        final double rho = getRho(value);
        final float x = convertPolarToCartesianX(theta, rho);
        final float y = convertPolarToCartesianY(theta, rho);

        nextPoint.set(x, y);
    }

    /**
     * Returns the first multiplier that gives at most 10 rings. For 350: 350/5 = 70 and 350/10 =
     * 35 are too many, 350/50 = 7 fits, so the spacing is 50. For 2000, even 2000/100 = 20 is too
     * many, so the fallback returns 100 and 20 rings are drawn.
     */
    private float determineScaleDistance(float maxDistance) {
        // find a proper distance to have about THRESHOLD_SCALE number of guidelines
        boolean found = false;
        float scaleDistance = maxDistance;
        for (int j = 0; j < SCALE_MULTIPLIERS.length && !found; ++j) {
            final float multiplier = SCALE_MULTIPLIERS[j];
            final float scaleCalculation = maxDistance / multiplier;
            if (scaleCalculation <= THRESHOLD_SCALE) {
                found = true;
                scaleDistance = multiplier;
            }
        }
        if (!found) {
            scaleDistance = SCALE_MULTIPLIERS[SCALE_MULTIPLIERS.length - 1];
        }
        return scaleDistance;
    }

    /**
     * Example: index 6 gives 6 * 2π/24 = π/2.
     */
    private float getTheta(int index) {
        return (float) (index * (2 * Math.PI / VALUES_SIZE));
    }

    /**
     * Linear from 0 at the center to radius - 0.5 at maxValue; with radius 100.5 and maxValue 300,
     * a value of 150 maps to 50.
     */
    private float getRho(int value) {
        return (radius - 0.5f) * value / maxValue;
    }

    private float convertPolarToCartesianX(double theta, double rho) {
        // The offsets are added here, so dots and spline rotate together.
        theta += customOffset + manufacturerOffset;
        return center.x + (float) rho * (float) Math.cos(theta);
    }

    private float convertPolarToCartesianY(double theta, double rho) {
        theta += customOffset + manufacturerOffset;
        // Subtracted because screen y grows downward, so a growing theta turns counterclockwise on
        // screen.
        return center.y - (float) rho * (float) Math.sin(theta);
    }

    /**
     * With three colors, series 0 maps to slot 2 (faint), 1 to slot 1, 2 to slot 0 (opaque), and 3
     * wraps back to slot 2. A null or empty array gives black.
     */
    private int getColorForPedalStroke(int pedalStrokeIndex) {
        final int result;
        if(colors == null || colors.length == 0) {
            result = Color.BLACK;
        } else {
            // invert colors array (oldest to newest)
            int index = colors.length - pedalStrokeIndex - 1;
            index += colors.length;
            index = index % colors.length;
            result = colors[index];
        }
        return result;
    }

    /**
     * Uses the same slot as the color and takes 1.5 px off per slot, so slots 0, 1 and 2 get 5,
     * 3.5 and 2 px. A null or empty array keeps 5 px.
     */
    private float getStrokeWidthForPedalStroke(int pedalStrokeIndex) {
        float result = 5.0f;
        if (colors != null && colors.length > 0) {
            // invert colors array (oldest to newest)
            int index = colors.length - pedalStrokeIndex - 1;
            index += colors.length;
            index = index % colors.length;
            result = result - (1.5f * index);
        }

        return result;
    }
    /**
     * Draws a set of points based on the data
     * @param pedalStrokeIndex  stroke id for painting purposes
     * @param data set of values for each point in the plot
     * @param canvas used for drawing
     */
    private void drawPoints(int pedalStrokeIndex, final int[] data, Canvas canvas) {
        // paint is shared by every drawing step; resetting clears the STROKE style left by earlier
        // steps, so the dots are filled.
        paint.reset();

        final int color = getColorForPedalStroke(pedalStrokeIndex);
        paint.setColor(color);
        paint.setStrokeWidth(5.0f);

        // draw a dot for each non-negative value
        for(int i = 0; i < data.length; ++i) {
            final int value = data[i];
            if(value >= 0) {
                setNextPoint(i, value);
                canvas.drawCircle(nextPoint.x, nextPoint.y, 5.0f, paint);
            }
        }
    }

    /**
     * Draws an spline of the points
     * @param pedalStrokeIndex  id of tested/sampled pedal stroke (for identification/colour purposes)
     * @param data set of values for each point in the table
     * @param canvas used for drawing
     */
    private void drawCurveSpline(int pedalStrokeIndex, final int[] data, Canvas canvas) {
        paint.reset();
        path.reset();

        final int color = getColorForPedalStroke(pedalStrokeIndex);
        final float strokeWidth = getStrokeWidthForPedalStroke(pedalStrokeIndex);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // Radius of the first kept sample; -1 means none has been seen yet.
        float first = -1;
        List<Float> radius = new ArrayList<Float>();
        List<Float> angle = new ArrayList<Float>();

        for (int i = 0; i < VALUES_SIZE; i++) {
            final float next = getRho(data[i]);
            final float theta = getTheta(i);

            // Only non-negative samples become spline knots, so gaps are bridged by interpolation.
            if(data[i] >= 0) {
                if (first <= -1) {
                    first = next;
                }
                radius.add(next);
                angle.add(theta);
            }

        }
        // Appends the first kept radius at angle 2π, so the curve returns to its starting radius
        // after a full turn.
        if (first >= 0) {
            radius.add(first);
            angle.add(2 * (float)Math.PI);
        }

        // A spline needs at least two knots.
        if( radius.size() < 2 ) {
            return;
        }

        // Any exception from building or evaluating the spline is printed, and the series keeps
        // only its dots.
        try {
            SplineInterpolator interpolator = SplineInterpolator.createMonotoneCubicSpline(angle, radius);

            float theta = getTheta(0);
            float next = interpolator.interpolate(theta);
            float nextX = convertPolarToCartesianX(theta, next);
            float nextY = convertPolarToCartesianY(theta, next);
            path.moveTo(nextX, nextY);
            // Samples from 0 up to 345 degrees, about 480 steps. close() then joins the last point
            // to the first with a straight segment across the final 15 degrees.
            while (theta <= getTheta(23)) {
                next = interpolator.interpolate(theta);
                nextX = convertPolarToCartesianX(theta, next);
                nextY = convertPolarToCartesianY(theta, next);
                path.lineTo(nextX, nextY);
                theta += (float) (2 * Math.PI / PARTITIONING);
            }

            path.close();
            canvas.drawPath(path, paint);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the diameter guideline
     */
    private void drawGuidelines(Canvas canvas) {
        paint.reset();
        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // draw vertical diameter
        path.reset();
        path.moveTo(center.x, center.y - radius);
        path.lineTo(center.x, center.y + radius);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the scale
     * @param canvas used for drawing
     */
    private void drawScale(Canvas canvas) {
        // Top ring value: maxValue passed through RoundUtils with 50, plus 50. Rings then step
        // down by scaleDistance until the value reaches zero or below.
        int current = new RoundUtils((int) PADDING).roundUp(maxValue) + (int) PADDING;
        float scaleDistance = determineScaleDistance((float) current);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // draw scale series
        while (current > 0) {
            final float rho = getRho(current);
            // Skips rings outside the chart circle, so a top value above maxValue draws no ring.
            if (rho < radius) {
                paint.setColor(Color.GRAY);
                canvas.drawCircle(center.x, center.y, rho, paint);
                paint.setColor(Color.WHITE);
                // Each ring value is labeled twice on the vertical diameter: right of it at the
                // top, left of it at the bottom.
                final String label = current + "";
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, center.x + 5, center.y - rho, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, center.x - 5, center.y + rho, paint);
            }
            current -= scaleDistance;
        }

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.WHITE);
        canvas.drawText("0", center.x + 5, center.y, paint);

        // draw radial scale
        paint.setTextAlign(Paint.Align.CENTER);
        // Twelve ticks 30 degrees apart, each running from the chart circle outward by 10 px, with
        // labels 35 px beyond the circle.
        for (int i = 0; i < 12.0f; ++i) {
            paint.setColor(Color.GRAY);
            double theta = 2.0f * Math.PI / (12.0f) * i + SCALE_OFFSET;
            float externalRadius = radius + EXTERNAL_STROKE_SIZE;
            canvas.drawLine(
                center.x + (float) Math.cos(theta) * radius,
                center.y - (float) Math.sin(theta) * radius,
                center.x + (float) Math.cos(theta) * externalRadius,
                center.y - (float) Math.sin(theta) * externalRadius,
                paint);
            float textRadius = radius + PADDING / 2.0f + EXTERNAL_STROKE_SIZE;
            float textX = center.x + (float) Math.cos(theta) * textRadius;
            float textY = center.y - (float) Math.sin(theta) * textRadius;
            paint.setColor(Color.WHITE);
            // Removing the π offset makes tick 0 read "0 °" on the left and tick 3 read "90 °" at
            // the bottom; the modulo keeps labels from 0 to 330.
            String degreesString = Long.toString(Math.round(Math.toDegrees(theta - Math.PI)) % 360) + " °";
            paint.getTextBounds(degreesString, 0, degreesString.length(), rect);
            // Shifts the baseline down by 0.45 of the "0" height, so the label sits roughly
            // centered on its anchor.
            canvas.drawText(degreesString, textX, textY + scaleTextHeight * 0.45f, paint);
        }

        // Uses the white stroke left by the loop to draw the chart edge and the outer ring 10 px
        // outside it.
        canvas.drawCircle(center.x, center.y, radius, paint);
        canvas.drawCircle(center.x, center.y, radius + EXTERNAL_STROKE_SIZE, paint);
    }

    /**
     * Draws the two resource labels at the top corners with a 5 px margin; the right label's x
     * comes from its measured width, since the alignment stays LEFT.
     */
    private void drawDxSxIndicators(Canvas canvas) {
        paint.reset();
        paint.setTextSize(25);
        paint.setColor(Color.WHITE);

        paint.setTextAlign(Paint.Align.LEFT);
        final String sx = getResources().getString(R.string.pedaling_stroke_sx);
        paint.getTextBounds(sx, 0, sx.length(), rect);
        canvas.drawText(sx, 5.0f, 5.0f + rect.height(), paint);

        paint.setTextAlign(Paint.Align.LEFT);
        final String dx = getResources().getString(R.string.pedaling_stroke_dx);
        paint.getTextBounds(dx, 0, dx.length(), rect);
        final float x = getWidth() - 5 - rect.width();
        canvas.drawText(dx, x, 5.0f + rect.height(), paint);
    }
}
