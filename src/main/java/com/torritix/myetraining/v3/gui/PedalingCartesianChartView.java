/*
 * Draws pedaling power curves on a Cartesian chart, with crank angle from 0 to 360 on the
 * horizontal axis and power on the vertical axis. reload() copies the series from the DataSource
 * into data, where each series holds 24 samples spaced 15° apart and a negative entry marks a
 * missing sample. onDraw() first computes the layout margins and reads the value bounds from the
 * data source. It then draws the axes and the indicator text, and finally draws each series with
 * at least one sample as dots plus a closed monotone spline, going from the last series to the
 * first. The angle offsets only shift the axis labels, never the plotted data. One Paint, Path,
 * Rect and PointF are shared by all drawing steps, so each step resets or resets up the paint it
 * needs.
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
import java.util.List;

public class PedalingCartesianChartView extends View implements PedalingChart {
    private static final double SCALE_OFFSET = Math.PI; // half turn added to the angle scale
    private static final int VALUES_SIZE = 24; // number of values per series, one every 15°
    private static final int PARTITIONING = 100;

    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final PointF nextPoint = new PointF();
    private final Rect rect = new Rect();

    private final List<int[]> data = new ArrayList<>();
    /**
     * Three shades of the same red with alpha 255, 168 and 84; the series index picks one shade
     * and one stroke width.
     */
    private int[] colors = { Color.argb(0xFF, 0xFF, 0x29, 0x29),
            Color.argb((int) Math.round(0xFF * 0.66), 0xFF, 0x29, 0x29),
            Color.argb((int) Math.round(0xFF * 0.33), 0xFF, 0x29, 0x29) };
    private float xAxisOffset;  // space reserved for the X axis below the chart
    private float yAxisOffset;  // space reserved for the Y axis left of the chart
    private float topMargin;
    private float rightMargin;

    private float width, height;
    /**
     * Offsets are kept in radians and are summed only by getTotalScaleOffsetDegrees().
     */
    private double manufacturerOffset;
    private double customOffset;
    private int minValue, maxValue; // min and max values visible in this chart
    /**
     * Height of "00000" at text size 14, set by measure() and used to space the axis labels.
     */
    private int axisTextHeight;

    private final StringBuilder stringBuilder = new StringBuilder();

    private DataSource dataSource;

    public PedalingCartesianChartView(final Context context) {
        super(context);
        init();
    }

    public PedalingCartesianChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PedalingCartesianChartView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * @param offsetDegrees offset in degrees
     */
    public void setCustomOffsetDegrees(final double offsetDegrees) {
        setCustomOffsetRadians(Math.toRadians(offsetDegrees));
    }

    public void setCustomOffsetRadians(final double offsetRadians) {
        customOffset = offsetRadians;
        invalidate();
    }

    /**
     * @param offsetDegrees offset in degrees
     */
    public void setManufacturerOffsetDegrees(final double offsetDegrees) {
        setManufacturerOffsetRadians(Math.toRadians(offsetDegrees));
    }

    public void setManufacturerOffsetRadians(final double offsetRadians) {
        manufacturerOffset = offsetRadians;
        invalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    public void clear() {
        maxValue = 300; // default upper bound
        data.clear();
        invalidate();
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void reload() {
        // Copies the source's series list into this view's own list; the int arrays themselves are
        // shared, not cloned.
        data.clear();
        if (dataSource != null) {
            List<int[]> newData = dataSource.getDataSet().getData();
            if (newData != null) {
                data.addAll(newData);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Margins are recomputed on every frame so that a size change takes effect without a
        // separate layout hook.
        measure();
        if (dataSource != null) {
            // Bounds come from the data source on every frame, which overrides the 300 set by
            // clear(); without a source, the values from init() or clear() stay in use.
            this.minValue = dataSource.getLowerBound();
            this.maxValue = dataSource.getUpperBound();
        }
        // The order matters: drawAxes() relies on rect still holding the "00000" bounds from
        // measure(), and drawDxSxIndicators() overwrites rect afterwards.
        drawAxes(canvas);
        drawDxSxIndicators(canvas);
        if (!this.data.isEmpty()) {
            for (int i=this.data.size()-1; i>=0; i--) {
                // draw from last to first so that earlier series end up on top
                final int[] set = this.data.get(i);
                if (isNotEmpty(set)) {
                    drawPoints(i, set, canvas);
                    drawCurveSpline(i, set, canvas);
                }
            }
        }
    }

    /**
     * Outside edit mode data is still empty here, so the bounds start at min 0 and max 300; in
     * edit mode they come from the sample series, skipping negative entries.
     */
    private void init() {
        if (isInEditMode()) {
            setupForEditMode();
        }
        int maximum = this.data.isEmpty() ? 300 : Integer.MIN_VALUE;
        int minimum = Integer.MAX_VALUE;
        // Find minimum and maximum value in current data set between all pedals
        for (int i=0; i<this.data.size(); i++) {
            int[] set = this.data.get(i);
            for (int j=0; j<set.length; j++) {
                if (set[j] < 0) {
                    continue;
                }
                maximum = Math.max(maximum, set[j]);
                minimum = Math.min(minimum, set[j]);
            }
        }
        if (minimum == Integer.MAX_VALUE) {
            minimum = 0;
        }
        if (maximum == -1) {
            maximum = 300;
        }
        this.maxValue = maximum;
        this.minValue = minimum;
    }

    private void setupForEditMode() {
        int[] emptySet = PedalingChart.DataSet.getEmptySeries();
        // Any series that isNotEmpty() rejects is skipped in onDraw, so this series only takes up
        // index 0 for color selection.
        data.add(emptySet);
        int[] sampleDataSet = new int[] {55,60,70,80,90,100,105,100,90,80,70,60,55,60,70,80,90,100,105,100,90,80,70,60};
        data.add(sampleDataSet);
        sampleDataSet = new int[] {60,70,90,-1 ,-1 ,-1 ,140,130,120,110,100,90 ,85 ,90  ,110,130,145,140,135,125,115,105,95,75};
        data.add(sampleDataSet);
        // 45° plus the half-turn SCALE_OFFSET makes the preview labels start from 225°.
        customOffset = Math.toRadians(45);
    }

    /**
     * Update the offsets
     */
    private void measure() {
        width = getWidth();
        height = getHeight();
        yAxisOffset = 20.0F;
        xAxisOffset = 30.0F;
        paint.setTextSize(14.0F);
        paint.getTextBounds("00000", 0, 5, rect);
        axisTextHeight = rect.height();
        // Leaves room for the right-aligned tick labels and the rotated axis title, each about one
        // text height wide, plus 10 px of padding.
        yAxisOffset = Math.max(yAxisOffset, axisTextHeight * 2.0F + rect.width() + 10.0F);
        // Three text heights cover the tick labels, the gap below them and the angle title at the
        // bottom.
        xAxisOffset = Math.max(xAxisOffset, axisTextHeight * 3.0F + 10.0F);
        topMargin = 30.0F;
        rightMargin = 10.0F;
    }

    /**
     * Returns true as soon as any sample is non-negative; a series made only of missing samples
     * draws nothing.
     */
    private static boolean isNotEmpty(int[] data) {
        boolean notEmpty = false;
        for (int grade : data) {
            if (grade >= 0) {
                notEmpty = true;
                break;
            }
        }
        return notEmpty;
    }

    /**
     * @return total offset of the angle scale in degrees, including manufacturer and custom corrections
     */
    private int getTotalScaleOffsetDegrees() {
        // Example: custom 45°, manufacturer 0° and SCALE_OFFSET of π give round(45 + 0 + 180) =
        // 225.
        return (int)Math.round(Math.toDegrees(customOffset + manufacturerOffset + SCALE_OFFSET));
    }

    private int getColorForPedalStroke(int pedalStroke) {
        int color = Color.BLACK;
        if (colors != null && colors.length != 0) {
            // With three colors, series 0 gets index 2 (faintest), series 1 gets index 1 and
            // series 2 gets index 0 (opaque); series 3 wraps back to index 2.
            color = colors[(colors.length-pedalStroke-1+colors.length) % colors.length];
        }
        return color;
    }

    private float getStrokeWidthForPedalStroke(int pedalStroke) {
        float strokeWidth = 5F;
        int size;
        if (colors != null && (size = colors.length) != 0) {
            int index = (size-pedalStroke-1+size) % size;
            // 5F is the maximum, subtract 1.5 for each color index
            strokeWidth = 5F - (index * 1.5F);
        }
        return strokeWidth;
    }

    private float convertValueToY(float value) {
        float contentHeight = height - xAxisOffset - topMargin;
        // Values map from the bottom of the content area upward, e.g. height 400, xAxisOffset 50,
        // topMargin 30 gives contentHeight 320, and value 150 with bounds 0..300 lands at 190.
        return topMargin + contentHeight - (value-minValue)/(maxValue-minValue)*contentHeight;
    }

    private float convertValueToX(float angleScaleDegrees) {
        float contentWidth = width - yAxisOffset - rightMargin;
        // Example: width 500, yAxisOffset 60 and rightMargin 10 give contentWidth 430, so 180°
        // lands at x 275.
        return yAxisOffset + ((angleScaleDegrees/360)*contentWidth);
    }

    private void drawAxes(final Canvas canvas) {
        this.paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(14F);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setFlags(1);
        canvas.drawLine(yAxisOffset, height-xAxisOffset, width, height-xAxisOffset, this.paint);
        int delta = Math.round(30);
        // Labels are drawn at 30° to 330°, then 360 separately, so the origin itself gets no
        // label.
        for (int i = delta; i < 360; i+=delta) {
            drawXGrade(canvas, i);
        }
        drawXGrade(canvas, 360);

        // Axis labels
        stringBuilder.setLength(0);
        stringBuilder.append(getResources().getString(R.string.angle)).append(" (").append(getResources().getString(R.string.unit_deg)).append(")");
        final float percentX = 0.5F;
        final float percentY = 0.5F;
        canvas.drawText(stringBuilder.toString(),width*percentX, this.height - axisTextHeight*percentY, this.paint);

        // Vertical axis
        float top = convertValueToY(maxValue);
        float bottom = convertValueToY(minValue);
        canvas.drawLine(yAxisOffset, top, yAxisOffset, bottom, this.paint);
        // Grade step: a tenth of the range, rounded to a multiple of 5
        int gradeDelta = (this.maxValue-this.minValue) / 10;
        int gradeRemainder = gradeDelta % 5;
        if (gradeRemainder != 0) {
            if (gradeRemainder >= 3) {
                gradeDelta = gradeDelta + (5-gradeRemainder);
            }
            else {
                gradeDelta = gradeDelta - gradeRemainder;
            }
        }
        // A range under 10 gives a step of 0, so the minimum of 1 keeps the loop moving; the
        // bounds themselves get no label.
        int step = Math.max(1, gradeDelta);
        for (int i = this.minValue + step; i < maxValue; i += step) {
            drawYGrade(canvas, i);
        }
        canvas.save();
        stringBuilder.setLength(0);
        stringBuilder.append(getResources().getString(R.string.power)).append(" (").append(getResources().getString(R.string.unit_watt)).append(")");
        String txt = stringBuilder.toString();
        final float secondPercentX = 0.5F;
        final float secondPercentY = 0.5F;
        // rect still holds the "00000" bounds from measure(), so the rotated title sits halfway
        // into the reserved left margin.
        float px = rect.width() * secondPercentX;
        float py = (this.height - axisTextHeight) * secondPercentY;
        canvas.rotate(-90.0F, px, py);
        // Needed again because drawYGrade() left the paint right-aligned.
        this.paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(txt, px, py, this.paint);
        canvas.restore();
    }

    private void drawYGrade(final Canvas canvas, final int grade) {
        float y = convertValueToY(grade);
        float tick = yAxisOffset - 5.0F;
        canvas.drawLine(yAxisOffset, y, tick, y, paint);
        String text = Integer.toString(grade);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Moving the baseline down by 0.45 of a text height roughly centers the number vertically
        // on its tick.
        canvas.drawText(text, tick - 5.0F, y + axisTextHeight*0.45F, paint);
    }

    private void drawXGrade(final Canvas canvas, final int grade) {
        float x = convertValueToX(grade);
        float tick = height - xAxisOffset + 5.0F;
        canvas.drawLine(x, height-xAxisOffset, x, tick, paint);
        // Adding 360 before the second modulo keeps the label in 0..359 even when the offsets are
        // negative; with zero offsets, the tick at 30 reads 210°.
        String text = Integer.toString(((grade + getTotalScaleOffsetDegrees())%360 + 360)%360) + "°";
        canvas.drawText(text, x, tick+axisTextHeight+5.0F, paint);
    }

    private void drawPoints(final int pedal, final int[] data, final Canvas canvas) {
        this.paint.reset();
        int color = getColorForPedalStroke(pedal);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(5.0F);
        // Reads the first VALUES_SIZE entries, so each series must hold at least 24 values; sample
        // i sits at i × 15°.
        for (int i = 0; i < VALUES_SIZE; i++) {
            if (data[i] < 0) {
                continue;
            }
            nextPoint.set(convertValueToX(i*(360/((float)VALUES_SIZE))), convertValueToY(data[i]));
            canvas.drawCircle(nextPoint.x, nextPoint.y, 5.0F, this.paint);
        }
    }

    private void drawCurveSpline(final int pedal, final int[] data, final Canvas canvas) {
        this.paint.reset();
        this.path.reset();

        int color = getColorForPedalStroke(pedal);
        float strokeWidth = getStrokeWidthForPedalStroke(pedal);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);

        final List<Float> y = new ArrayList<>();
        final List<Float> x = new ArrayList<>();
        float firstGrade = -1.0F;
        for (int i = 0; i < VALUES_SIZE; i++) {
            if (data[i] < 0) {
                continue;
            }
            // -1 marks "not yet found"; since only non-negative samples get past the check above,
            // the first valid sample replaces it.
            if (firstGrade <= -1.0F) {
                firstGrade = data[i];
            }
            y.add((float)data[i]);
            x.add(i*(360/((float)VALUES_SIZE)));
        }
        // Repeating the first valid value at 360° closes the cycle, so with even one valid sample
        // there are already two knots.
        if (firstGrade >= 0.0F) {
            // we have to complete the polynomial considering first grade, so we consider 0 degrees
            // equals to 360°
            y.add(firstGrade);
            x.add(360.0F);
        }
        if (y.size() < 2)
            return;
        try {
            final SplineInterpolator i = SplineInterpolator.createMonotoneCubicSpline(x, y);
            float xPrev = 0.0F;
            float yPrev = i.interpolate(xPrev);
            nextPoint.set(convertValueToX(xPrev), convertValueToY(yPrev));
            path.moveTo(nextPoint.x, nextPoint.y);
            // Steps of 3.6° give 100 segments; the loop stops before 360, so the path stays open
            // at the right edge.
            for (float xi = xPrev + 3.6F; xi < 360; xi += 3.6F) {
                float yi = i.interpolate(xi);
                nextPoint.set(convertValueToX(xi), convertValueToY(yi));
                path.lineTo(nextPoint.x, nextPoint.y);
            }
            canvas.drawPath(path, paint);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawDxSxIndicators(final Canvas canvas) {
        this.paint.reset();
        this.paint.setTextSize(25.0F);
        this.paint.setColor(-1);
        this.paint.setTextAlign(Paint.Align.LEFT);
        String text = getResources().getString(R.string.pedaling_stroke_sx);
        // Overwrites rect, which is why this step has to come after drawAxes().
        this.paint.getTextBounds(text, 0, text.length(), this.rect);
        float textWidth = this.rect.width();
        float textHeight = this.rect.height();
        // The text ends at the horizontal middle of the area to the right of the vertical axis;
        // its baseline sits one text height plus 5 px below the top, inside the 30 px top margin.
        float absMarginLeft = yAxisOffset + (getWidth()-yAxisOffset)*0.5F;
        canvas.drawText(text, absMarginLeft-textWidth, textHeight+5.0F, this.paint);
    }
}
