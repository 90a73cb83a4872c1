/*
 * Draws pedaling power against crank angle on an Android view, with each source record of 24
 * values split into two 12-point series drawn over the same 0–360 x range. reload() pulls the
 * DataSet from the DataSource and rebuilds the series list. onDraw then reads the value bounds,
 * runs measure() to set margins, draws the axes, and draws dots plus a monotone spline for each
 * series. The pixel conversion helpers read the size and margin fields that measure() sets, so it
 * has to run first on every draw. A series' position in the list picks its color and stroke width.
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
import com.torritix.myetraining.utils.SplineInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements a cartesian chart showing pedaling power.
 * These have an x-axis having data of two periods overlapping ("folding") and a y-axis
 * to represent data values.
 */
public class PedalingCartesianFoldedChartView extends View implements PedalingChart {

    /**
     * Upper bound used until a data source supplies one, and restored by clear(); inside this
     * class it hides the interface's own DEFAULT_MAX.
     */
    private static final int DEFAULT_MAX = 100;

    private static final int PARTITIONING = 100;

    /**
     * Points per drawn series; each source record is split into two of these, so a record needs at
     * least 24 values or the second arraycopy in reload() throws.
     */
    private static final int VALUES_SIZE = 12;

    /**
     * Shared drawing objects reused by every helper on each draw; paint is reset at the start of
     * the axis, point and spline passes, and rect is overwritten by each getTextBounds call.
     */
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final PointF nextPoint = new PointF();

    private final Rect rect = new Rect();


    /**
     * Recomputed by measure() on each draw and read by convertValueToX/convertValueToY.
     */
    private float width;
    private float height;
    private float xAxisOffset;
    private float yAxisOffset;
    private float topMargin;
    private float rightMargin;

    private int maxValue = DEFAULT_MAX;
    /**
     * Replaced by the data source's lower bound on every draw when a source is set; clear() leaves
     * it unchanged.
     */
    private int minValue = Integer.MAX_VALUE;


    /**
     * Series of VALUES_SIZE values, where a negative entry means no sample; list index is the
     * order passed to getColor and getStrokeWidth.
     */
    private final List<int[]> data = new ArrayList<>();

    // default colors
    private int[] colors = new int[]{Color.BLUE, Color.RED, Color.GREEN};

    /**
     * Reused for both axis captions and emptied with setLength(0) before each one.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    private DataSource dataSource;

    /**
     * Offsets in radians; the degree setters convert before storing.
     */
    private double customOffset;
    private double manufacturerOffset;

    public PedalingCartesianFoldedChartView(Context context) {
        super(context);
        init();
    }

    public PedalingCartesianFoldedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PedalingCartesianFoldedChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setCustomOffsetDegrees(double degrees) {
        // Delegates so that storing and invalidation happen only in the radian setter.
        setCustomOffsetRadians(Math.toRadians(degrees));
    }

    @Override
    public void setCustomOffsetRadians(double radians) {
        this.customOffset = radians;
        invalidate();
    }

    @Override
    public void setManufacturerOffsetDegrees(double degrees) {
        setManufacturerOffsetRadians(Math.toRadians(degrees));
    }

    @Override
    public void setManufacturerOffsetRadians(double radians) {
        this.manufacturerOffset = radians;
        invalidate();
    }

    @Override
    public void setColors(int[] colors) {
        // The array reference is kept; a null or empty array makes every series black with stroke
        // width 5.
        this.colors = colors;
        invalidate();
    }

    @Override
    public void clear() {
        // Only maxValue is reset, and onDraw overwrites it again whenever a data source is set.
        this.maxValue = DEFAULT_MAX;
        this.data.clear();
        invalidate();
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        // Only stores the source; nothing is fetched or redrawn until reload() is called.
        this.dataSource = dataSource;
    }

    @Override
    public void reload() {
        // Old series are dropped even when there is no source, so reload() with a null source
        // empties the chart.
        this.data.clear();

        if (this.dataSource != null) {

            DataSet dataSet = this.dataSource.getDataSet();

            List<int[]> combinedData = new ArrayList<>();

            if (dataSet != null && dataSet.getData() != null) {
                for (int[] records : dataSet.getData()) {

                    // Records with no non-negative value are skipped entirely and add no series.
                    if (isNotEmpty(records)) {
                        int[] firstArray = new int[VALUES_SIZE];
                        int[] secondArray = new int[VALUES_SIZE];

                        // A record [a0..a23] becomes a0..a11 and a12..a23; values past index 23
                        // are ignored.
                        System.arraycopy(records, 0, firstArray, 0, VALUES_SIZE);
                        System.arraycopy(records, VALUES_SIZE, secondArray, 0, VALUES_SIZE);

                        // Empty series placed before the two halves of each record
                        int[] constantArray = new int[VALUES_SIZE];
                        Arrays.fill(constantArray, -1);
                        // The all -1 series is never drawn, but it takes a list position, so it
                        // shifts the order, and with it the color and width, of the two halves
                        // after it.
                        combinedData.add(constantArray);

                        combinedData.add(firstArray);
                        combinedData.add(secondArray);

                    }
                }
            }
            this.data.addAll(combinedData);
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds are read on every draw, so a change in the source's bounds shows on the next
        // invalidate without a reload.
        if (this.dataSource != null) {
            this.minValue = this.dataSource.getLowerBound();
            this.maxValue = this.dataSource.getUpperBound();
        }

        // Calculates margins and limites
        measure();

        // Draws axis
        drawAxes(canvas);

        if (!this.data.isEmpty()) {
            // Iterating backwards draws index 0 last, so earlier series are painted on top of
            // later ones.
            for (int i = this.data.size() -1; i >= 0; i--) {
                int[] values = this.data.get(i);
                if (isNotEmpty(values)) {
                        drawPoints(i, values, canvas);
                        drawCurveSpline(i, values, canvas);
                }
            }
        }
    }

    /**
     * Checks if the values array has useful data
     * @param values to check if the array has data
     * @return true if there is data, false otherwise
     */
    private static boolean isNotEmpty(int[] values) {
        // The flag becomes true at the first value >= 0 and the loop stops; an empty array or one
        // holding only negatives returns false.
        boolean empty = false;
        for (int val : values) {
            empty = val >= 0;

            if (empty){
                break;
            }
        }

        return empty;
    }

    private void measure() {
        this.width = getWidth();
        this.height = getHeight();

        // default offsets
        this.yAxisOffset = 20;
        this.xAxisOffset = 30;

        this.paint.setTextSize(14);

        // Five zeros size the left margin for five-digit labels; e.g. text bounds 40 wide and 10
        // high give yAxisOffset = max(20, 40+20+10) = 70 and xAxisOffset = max(30, 40) = 40.
        this.paint.getTextBounds("00000", 0, 5, this.rect);
        this.yAxisOffset = Math.max(this.yAxisOffset, this.rect.width() + 2 * this.rect.height() + 10);
        this.xAxisOffset = Math.max(this.xAxisOffset, 3 * this.rect.height() + 10);

        this.topMargin = 30;
        this.rightMargin = 10;
    }


    private void init() {
        if (isInEditMode()) {
            setupForEditMode();
        }
    }

    private void setupForEditMode() {
        // Sample data for the layout editor; only the first 12 values of each array are drawn.
        this.data.add(new int[]{55, 60, 70, 80, 90, 100, 105, 100, 90, 80, 70, 60, 55, 60, 70, 80, 90, 100, 105, 100, 90, 80, 70, 60});
        this.data.add(new int[]{60, 70, 90, 110, 130, 150, 140, 130, 120, 110, 100, 90, 85, 90, 110, 130, 145, 140, 135, 125, 115, 105, 95, 75});
    }

    private int getColor(int order) {
        if (this.colors == null || this.colors.length == 0) { return Color.BLACK; }
        // The index runs backwards through the colors: with three colors, order 0 maps to
        // colors[2], order 1 to colors[1], order 2 to colors[0], and order 3 wraps to colors[2].
        return this.colors[(this.colors.length - order - 1 + this.colors.length) % this.colors.length];
    }

    private float getStrokeWidth(int order) {
        if (this.colors == null || this.colors.length == 0) { return 5; }
        // Uses the same index as getColor, so with three colors order 0 gets width 2, order 1 gets
        // 3.5 and order 2 gets 5.
        return 5 - ((this.colors.length - order - 1 + this.colors.length) % this.colors.length) * 1.5f;
    }

    private void drawAxes(Canvas canvas) {
        this.paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(14);
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Draw x axis lines and information labels
        canvas.drawLine(this.yAxisOffset, this.height - this.xAxisOffset, this.width, this.height - this.xAxisOffset, this.paint);
        // Ticks sit at x 60, 120 … 300, and 360 is added separately because the loop stops below
        // it.
        for (float i = 60; i < 360; i +=60) {
            drawXGrade(canvas, i);
        }
        drawXGrade(canvas, 360);

        // Writes text caption
        this.stringBuilder.setLength(0);
        this.stringBuilder.append(getResources().getString(R.string.angle))
                .append(" (" )
                .append(getResources().getString(R.string.unit_deg))
                .append(")");
        String text = this.stringBuilder.toString();
        this.paint.getTextBounds(text, 0, text.length(), this.rect);
        // The caption baseline is half a text height above the bottom edge, centered horizontally.
        canvas.drawText(text, this.width * 0.5f, this.height - this.rect.height() * 0.5f, this.paint);


        // Write y axis
        canvas.drawLine(this.yAxisOffset, convertValueToY(this.maxValue) - this.topMargin, this.yAxisOffset, convertValueToY(this.minValue), this.paint);

        // draw info in y axis
        int partitions = (this.maxValue - this.minValue) / 10;

        // The step is a tenth of the range, rounded to the nearest multiple of 5: range 300 gives
        // 30, 180 gives 18 and then 20, 120 gives 12 and then 10.
        int decPart = partitions % 5;
        if (decPart != 0) {
            if (decPart >= 3) {
                partitions += (5 - decPart);
            } else {
                partitions -= decPart;
            }
        }

        // A range under 30 can round the step to 0 or below, so it is forced to 1 to keep the loop
        // moving.
        partitions = Math.max(1, partitions);

        // A long counter keeps i + partitions from wrapping when values approach
        // Integer.MAX_VALUE; labels start one step above the minimum and stop below the maximum,
        // e.g. 30 through 270 for range 0–300.
        for (long i = (long) this.minValue + partitions; i < this.maxValue; i += partitions) {
            drawYGrade(canvas, (int) i);
        }

        // Writes the caption for y axis
        canvas.save();
        this.stringBuilder.setLength(0);
        this.stringBuilder.append(getResources().getString(R.string.power))
                .append(" (")
                .append(getResources().getString(R.string.unit_watt))
                .append(")");
        text = this.stringBuilder.toString();
        this.paint.getTextBounds(text, 0, text.length(), this.rect);
        float x = this.rect.width() * 0.5f;
        float y = (this.height - this.rect.height()) * 0.5f;
        // Rotating -90° about the text's own center makes the caption read bottom to top along the
        // left edge; restore() undoes the rotation.
        canvas.rotate(-90, x, y);
        // Needed because drawYGrade leaves the paint right-aligned.
        this.paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, this.paint);
        canvas.restore();
    }

    private void drawYGrade(Canvas canvas, int value) {
        float y = convertValueToY(value);

        float length = 5;

        canvas.drawLine(this.yAxisOffset, y, this.yAxisOffset - length, y, this.paint);

        String text = Integer.toString(value);
        this.paint.getTextBounds(text, 0, text.length(), this.rect);
        this.paint.setTextAlign(Paint.Align.RIGHT);
        // Label is right-aligned 5 px left of the tick, and its baseline is lowered by 0.45 of the
        // text height so it sits roughly centered on the tick.
        canvas.drawText(text, this.yAxisOffset - length - 5, y + this.rect.height() * 0.45f, this.paint);
    }

    private void drawXGrade(Canvas canvas, float value) {
        float x = convertValueToX(value);

        float length = 5;

        canvas.drawLine(x, this.height - this.xAxisOffset, x, this.height - this.xAxisOffset + length, this.paint);

        // Labels show half the x value, so the tick at 360 reads 180°.
        String text = Integer.toString((int)value/2) + '\u00B0';
        this.paint.getTextBounds(text, 0, text.length(), this.rect);
        // Relies on the CENTER alignment set in drawAxes; the x ticks are drawn before any
        // drawYGrade call switches it to RIGHT.
        canvas.drawText(text, x, this.height - this.xAxisOffset + length + this.rect.height() + 5, this.paint);
    }

    private void drawPoints(int order, int[] values, Canvas canvas) {
        this.paint.reset();

        int color = getColor(order);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(5);

        for (int i = 0; i < VALUES_SIZE; i++) {
            // Negative entries are missing samples and leave a gap in the dots.
            if (values[i] < 0) {
                continue;
            }

            // Sample i sits at x = i·30, so the 12 points span 0 to 330.
            float x = convertValueToX(i * 30.0f);

            float y = convertValueToY(values[i]);

            this.nextPoint.set(x, y);

            canvas.drawCircle(this.nextPoint.x, this.nextPoint.y, 5, this.paint);
        }

    }

    private float convertValueToY(float value) {
        float height = this.height - this.xAxisOffset - this.topMargin;
        // Maps minValue to the x-axis line and maxValue to topMargin; e.g. height 400, xAxisOffset
        // 50, topMargin 30 gives a 320 px plot, and value 150 in a 0–300 range lands at 30 + 320 −
        // 160 = 190.
        return this.topMargin + height - (value - this.minValue) / (this.maxValue - this.minValue) * height;
    }

    private float convertValueToX(float value) {
        // Maps 0–360 onto the space between the y axis and the right margin; e.g. width 500,
        // yAxisOffset 60, rightMargin 10 spans 430 px, so 180 lands at 275.
        return this.yAxisOffset + value / 360.0f * (this.width - this.yAxisOffset - this.rightMargin);
    }

    private void drawPolyline(int order, int[] values, Canvas canvas) {
        this.paint.reset();

        int color = getColor(order);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(2);
        this.paint.setStyle(Paint.Style.STROKE);

        float[] xPositions = new float[VALUES_SIZE];

        // Positions on x axis for all combinations
        for (int i = 0; i < VALUES_SIZE; i++) {
            xPositions[i] = (this.width / VALUES_SIZE) * i;
        }

        this.path.reset();

        this.nextPoint.set(0, convertValueToY(values[0]));
        this.path.moveTo(this.nextPoint.x, this.nextPoint.y);

        for (int i = 1; i < VALUES_SIZE; i++) {

            float x = convertValueToX(i * 30.0f);

            float y = convertValueToY(values[i]);

            this.nextPoint.set(x, y);
            this.path.lineTo(this.nextPoint.x, this.nextPoint.y);
        }

        canvas.drawPath(this.path, this.paint);
    }

    private void drawCurveSpline(int order, int[] values, Canvas canvas) {
        this.paint.reset();
        this.path.reset();

        int color = getColor(order);
        float width = getStrokeWidth(order);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(width);
        this.paint.setStyle(Paint.Style.STROKE);

        List<Float> xAxis = new ArrayList<>(VALUES_SIZE);
        List<Float> yAxis = new ArrayList<>(VALUES_SIZE);

        // Ends up holding the first non-negative value, which is used to close the curve at 360.
        float lastVal = -1;

        for (int i = 0; i < VALUES_SIZE; i++) {
            if (values[i] >= 0) {
                if (lastVal <= -1) {
                    lastVal = values[i];
                }
                yAxis.add((float) (values[i]));
                xAxis.add(i * 30.0f);
            }
        }

        // Adding the first valid value again at x = 360 makes the curve end at the level it starts
        // from; e.g. values[0] = 55 adds the knot (360, 55).
        if (lastVal >= 0) {
            xAxis.add(360.0f);
            yAxis.add(lastVal);
        }

        // Minimum of two points are needed
        if (yAxis.size() < 2) {
            // Because of the closing knot, a single valid sample still gives two knots, so this
            // returns only when no value is valid.
            return;
        }

        try {
            SplineInterpolator si = SplineInterpolator.createMonotoneCubicSpline(xAxis, yAxis);

            this.nextPoint.set(convertValueToX(0.0f), convertValueToY(si.interpolate(0.0f)));

            this.path.moveTo(this.nextPoint.x, this.nextPoint.y);

            // each point in the x axis will have an y value
            // lowering the  increment of the iterator will ensure higher quality of the curved line
            for (float x = 3.6f; x < 360.0f; x += 3.6f) {
                this.nextPoint.set(convertValueToX(x), convertValueToY(si.interpolate(x)));
                this.path.lineTo(this.nextPoint.x, this.nextPoint.y);
            }

            canvas.drawPath(this.path, this.paint);

        } catch (Exception e) {
            // A spline failure is only printed, so that series is skipped while the rest of onDraw
            // goes on.
            e.printStackTrace();
        }
    }

}
