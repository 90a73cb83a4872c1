/*
 * Draws an elevation profile as a custom Android view, with distance along the x-axis and
 * elevation up the y-axis. setPoints sorts the given samples, records the distance and elevation
 * ranges, and resamples them by linear interpolation into an evenly spaced internal list.
 * onMeasure derives the left and bottom margins from the label text size. onDraw combines those
 * margins with the stored ranges to draw axis ticks and labels, the profile line, and an optional
 * vertical marker set by highlightDistance. All drawing shares one Paint, so color, text size,
 * alignment and stroke width set in one step carry into the next.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * For elevation on y-axis and distances on x-axis.
 */
public class ElevationChartView extends View {

    /**
     * Shared by every drawing step; each step sets only the attributes it needs and inherits the
     * rest.
     */
    private final Paint paint = new Paint();

    /**
     * Holds the resampled points that drawLine connects; only setPoints fills it.
     */
    private final List<ChartPoint> points = new ArrayList<>();

    private float axisLabelSep;
    private float axisLineLength;
    private float labelSize;

    /**
     * Reused to receive text bounds for label placement and margin sizing.
     */
    private final Rect rect = new Rect();
    /**
     * The default of -1 keeps the marker hidden while distances start at zero or above.
     */
    private double currentDistance = -1;

    /**
     * The "#" pattern prints distances rounded to whole numbers, with no decimals or grouping.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#");
    private final StringBuilder stringBuilder = new StringBuilder();

    private int distanceUnits = Constants.DistanceUnits.KILOMETERS;

    /**
     * These ranges are set by setPoints and drive every coordinate mapping; they stay 0 until
     * points arrive.
     */
    private double minDistance;
    private double maxDistance;

    private double minElevation;
    private double maxElevation;

    /**
     * Recomputed on each onDraw from the current ranges and view size.
     */
    private double xAxisStep;
    private double yAxisStep;

    /**
     * Left and bottom margins in pixels, reserved for labels and set in onMeasure.
     */
    private float yAxisOffset;
    private float xAxisOffset;

    private final int lineColor;
    private final int axisColor;

    /**
     * Styleable index 0 supplies the line color, with met_red as the fallback; the axis color is
     * always gray60.
     */
    public ElevationChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ElevationChartView, 0, 0);
        lineColor = a.getColor(0,
                ResourcesCompat.getColor(getResources(), R.color.met_red, null));
        axisColor = ResourcesCompat.getColor(getResources(), R.color.gray60, null);
        a.recycle();
        setup();
    }

    public ElevationChartView(final Context context) {
        super(context);
        final Resources resources = getResources();
        lineColor = ResourcesCompat.getColor(resources, R.color.met_red, null);
        axisColor = ResourcesCompat.getColor(resources, R.color.gray60, null);
        setup();
    }

    public ElevationChartView(final Context context, final AttributeSet attrs,
                              final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ElevationChartView, defStyle, 0);
        lineColor = a.getColor(0,
                ResourcesCompat.getColor(getResources(), R.color.met_red, null));
        axisColor = ResourcesCompat.getColor(getResources(), R.color.gray60, null);
        a.recycle();
        setup();
    }

    /**
     * In the layout editor, feeds 16 sample points from 0 to 15000 in steps of 1000, with
     * elevation twice the distance.
     */
    private void setup() {
        if (isInEditMode()) {
            double dist = 0.0;
            final List<ChartPoint> testPoints = new ArrayList<>();
            for (int i = 0; i <= 15; i++) {
                testPoints.add(new ChartPoint(dist, (dist * 2.0)));
                dist += 1000.0;
            }
            this.setPoints(testPoints);
        }
    }

    /**
     * Only switches the unit words in the axis titles; no values are converted, and the change
     * shows at the next redraw.
     */
    public void setDistanceUnits(final int distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    /**
     * Sorts the caller's list in place. A null or empty list leaves the chart empty but keeps the
     * previous ranges.
     */
    public void setPoints(final List<ChartPoint> points) {

        this.points.clear();
        if ((points == null) || points.isEmpty()) {
            return;
        }

        Collections.sort(points, new Comparator<ChartPoint>() {
            @Override
            public int compare(final ChartPoint o1, final ChartPoint o2) {
                // Comparing raw bit patterns orders non-negative distances numerically.
                if (Double.doubleToLongBits(o1.distance) < Double.doubleToLongBits(o2.distance)) {
                    return -1;
                }
                return (Double.doubleToLongBits(o1.distance) == Double
                        .doubleToLongBits(o2.distance)) ? 0 : 1;
            }
        });

        // After sorting, the first and last points bound the distance range; elevation needs a
        // full scan.
        minDistance = points.get(0).distance;
        maxDistance = points.get(points.size() - 1).distance;

        maxElevation = points.get(0).elevation;
        minElevation = points.get(0).elevation;

        for (final ChartPoint point : points) {
            minElevation = Math.min(minElevation, point.elevation);
            maxElevation = Math.max(maxElevation, point.elevation);
        }

        // Interpolate points, so that we get a continuous line.
        final double xDelta = (maxDistance - minDistance) / getXValueCount();

        // This local shadows the highlight field. The step xDelta uses the width at call time:
        // before layout getWidth() is 0, so getXValueCount() gives 10, and the 0–15000 sample gets
        // a step of 1500.
        double currentDistance;
        ChartPoint lastPoint;
        ChartPoint nextPoint;
        int lastPointIndex;
        int nextPointIndex;

        // Finds the first point strictly beyond the start. If every point shares one distance,
        // nextPoint stays the first point.
        lastPoint = points.get(0);
        currentDistance = lastPoint.distance;
        nextPoint = lastPoint;
        for (nextPointIndex = 0; nextPointIndex < points.size(); nextPointIndex++) {
            if (points.get(nextPointIndex).distance > currentDistance) {
                nextPoint = points.get(nextPointIndex);
                break;
            }
        }

        // A zero step (all points at one distance) skips resampling, so nothing is drawn.
        if (xDelta > 0.0) {
            // Samples run from minDistance upward in steps of xDelta while they stay within
            // maxDistance.
            for (; currentDistance <= maxDistance; currentDistance += xDelta) {

                // Once the sample passes nextPoint, moves on to the segment that now contains it.
                if (currentDistance > nextPoint.distance) {
                    lastPoint = nextPoint;
                    lastPointIndex = nextPointIndex;

                    // lastPoint ends on the last point at or before currentDistance, and nextPoint
                    // on the first point after it.
                    for (nextPointIndex = lastPointIndex; nextPointIndex < points.size();
                         nextPointIndex++) {
                        if (points.get(nextPointIndex).distance > currentDistance) {
                            nextPoint = points.get(nextPointIndex);
                            break;
                        }
                        lastPoint = points.get(nextPointIndex);
                    }
                }

                final double m;
                // Equal distances would divide by zero, so a flat line through lastPoint is used
                // instead.
                if (nextPoint.distance == lastPoint.distance) {
                    m = 0;
                } else {
                    m = (nextPoint.elevation - lastPoint.elevation) /
                            (nextPoint.distance - lastPoint.distance);
                }

                final double b = lastPoint.elevation - lastPoint.distance * m;

                // Example with the sample data at 1500: lastPoint (1000, 2000) and nextPoint
                // (2000, 4000) give m = 2 and b = 0, so the elevation is 3000.
                final double elevation = m * currentDistance + b;

                // Add the interpolated point to the list.
                final ChartPoint newPoint = new ChartPoint(currentDistance, elevation);
                this.points.add(newPoint);
            }
        }

        // Requests a redraw so onDraw picks up the new list and ranges.
        invalidate();
    }

    /**
     * Takes a distance in the same units as the points; drawCurrentDistance shows it only strictly
     * inside the range.
     */
    public void highlightDistance(final double distanceM) {
        currentDistance = distanceM;
        invalidate();
    }

    /**
     * Gives the number of resampling intervals, never fewer than 10.
     */
    private int getXValueCount() {
        final float width = getWidth() /
                getResources().getDimension(R.dimen.v2_elevation_chart_x_value_sep);
        return Math.max((int) width, 10);
    }

    /**
     * Gives the number of x-axis ticks, never fewer than 10.
     */
    private int getXAxisValueCount() {
        final float width = getWidth() /
                getResources().getDimension(R.dimen.v2_elevation_chart_x_axis_value_sep);
        return Math.max((int) width, 10);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        double delta = maxDistance - minDistance;
        xAxisStep = (delta / getXAxisValueCount());

        delta = maxElevation - minElevation;
        yAxisStep = (delta) / getYValueCount();

        // The line is drawn after the axes and the marker last, so each paints over the one
        // before.
        drawAxes(canvas);
        drawLine(canvas);
        drawCurrentDistance(canvas);
    }

    /**
     * Draw the x and y axes.
     */
    private void drawAxes(final Canvas canvas) {
        paint.setColor(axisColor);

        paint.setAntiAlias(true);

        // --- Draw the X-Axis --- //
        float startY = getHeight() - xAxisOffset;
        // onMeasure sets axisLineLength to 0, so ticks have zero length and only the labels show.
        final float majorEndY = startY + axisLineLength;

        double startX = minDistance;
        for (int i = 0; i < getXAxisValueCount(); i++) {
            final float x = widthFromDistance(startX);
            canvas.drawLine(x, startY, x, majorEndY, paint);

            // Text
            final String text = "" + decimalFormat.format(startX);
            // Centered alignment places each label's middle under its tick.
            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.getTextBounds(text, 0, text.length(), rect);

            // Places the label below the axis baseline, one separator plus half the text height
            // down.
            final float textY = getHeight() - xAxisOffset + axisLineLength +
                    axisLabelSep + (rect.height() * 0.5f);
            // Skips a label whose right half would run past the view's right edge.
            if ((x + (rect.width() * 0.5f)) < getWidth()) {
                canvas.drawText(text, x, textY, paint);
            }
            startX += xAxisStep;
        }

        // The shared builder is reset before building the "Distance (unit)" title.
        stringBuilder.setLength(0);
        stringBuilder.append(getResources().getString(R.string.distance)).append(" (");
        if (distanceUnits == Constants.DistanceUnits.MILES) {
            stringBuilder.append(getResources().getString(R.string.unit_miles));
        } else {
            stringBuilder.append(getResources().getString(R.string.unit_km));
        }
        stringBuilder.append(")");

        final String distanceString = stringBuilder.toString();

        // LEFT alignment stays set on the paint and also applies to the y-axis labels drawn later.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(distanceString, 0, distanceString.length(), rect);

        // Draw the text and icon
        final Bitmap distanceIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.v3_video_distance);

        // The distance icon sits at the bottom right, inset by half its own width.
        canvas.drawBitmap(distanceIcon, getWidth() - (distanceIcon.getWidth() * 1.5f),
                getHeight() - distanceIcon.getHeight(), paint);

        // The title ends two icon widths from the right edge, leaving room for the icon.
        canvas.drawText(distanceString, getWidth() - rect.width() -
                (distanceIcon.getWidth() * 2.0f), getHeight() - 5.0f, paint);

        // --- Draw the Y-Axis --- //
        final float yAxisStartX = yAxisOffset - axisLineLength;

        // Ticks start at minElevation and climb by yAxisStep, with at most 10 of them.
        double startElevation = minElevation;
        for (int i = 0; i < getYValueCount(); i++) {
            final float y = heightFromElevation(startElevation);
            canvas.drawLine(yAxisStartX, y, yAxisOffset, y, paint);

            // Text
            final String text = "" + (int) (Math.floor(startElevation));
            paint.getTextBounds(text, 0, text.length(), rect);

            // Skips the first label at the baseline and any label whose top would rise above the
            // view.
            if (i > 0 && ((y - rect.height()) > 0)) {
                // Right-aligns the label manually, so its right edge sits one separator left of
                // the axis.
                canvas.drawText(text, yAxisOffset - rect.width() - axisLabelSep, y, paint);
            }

            startElevation += yAxisStep;
        }

        //Draw the text and icon
        final Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.v3_video_altitude_single);

        canvas.drawBitmap(icon, 10, 5, paint);
        // The save/restore pair limits the rotation below to the altitude title.
        canvas.save();

        stringBuilder.setLength(0);
        stringBuilder.append(getResources().getString(R.string.altitude)).append(" (");
        // Feet go with miles and meters with kilometers; this only changes the title text.
        if (distanceUnits == Constants.DistanceUnits.MILES) {
            stringBuilder.append(getResources().getString(R.string.unit_feet));
        } else {
            stringBuilder.append(getResources().getString(R.string.unit_meters));
        }
        stringBuilder.append(")");

        final String altitudeString = stringBuilder.toString();
        paint.getTextBounds(altitudeString, 0, altitudeString.length(), rect);

        // The pivot is placed so the rotated text reads bottom to top and ends about 1.5 icon
        // heights from the top, below the icon.
        final float rotX = rect.height() + 5;
        final float rotY = rect.width() + (icon.getHeight() * 1.5f);

        canvas.rotate(-90, rotX, rotY);
        canvas.drawText(altitudeString, rotX, rotY, paint);

        canvas.restore();
    }

    /**
     * Draw the line.
     */
    private void drawLine(final Canvas canvas) {
        // Draw using all the points
        ChartPoint lastPoint = null;

        // Connects consecutive resampled points; fewer than two points draw nothing.
        for (final ChartPoint point : points) {
            if (lastPoint != null) {
                final float x1 = widthFromDistance(lastPoint.distance);
                final float y1 = heightFromElevation(lastPoint.elevation);
                final float x2 = widthFromDistance(point.distance);
                final float y2 = heightFromElevation(point.elevation);

                paint.setColor(lineColor);
                // The 2-pixel stroke stays on the shared paint for the marker and for later
                // frames.
                paint.setStrokeWidth(2f);
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
            lastPoint = point;
        }
    }

    /**
     * Draw a vertical marker line at the highlighted distance.
     */
    private void drawCurrentDistance(final Canvas canvas) {
        // The range check is exclusive, so a marker at either end of the range is not drawn.
        if ((currentDistance > minDistance) && (currentDistance < maxDistance)) {
            final float x = widthFromDistance(currentDistance);
            paint.setColor(axisColor);
            canvas.drawLine(x, 0, x, getHeight() - xAxisOffset, paint);
        }
    }

    /**
     * Caps the number of y-axis ticks at 10; a very short view can give 0.
     */
    private int getYValueCount() {
        return Math.min((int) (getHeight()
                / getResources().getDimension(R.dimen.v2_elevation_chart_y_axis_value_sep)), 10);
    }

    /**
     * Maps minDistance to the left margin and maxDistance to the right edge. For example, with
     * range 0–15000, margin 100 and width 1100, a distance of 7500 maps to 600.
     */
    private float widthFromDistance(final double distance) {
        final float percent = (float)
                ((distance - minDistance) / (maxDistance - minDistance));
        return yAxisOffset + percent * (getWidth() - yAxisOffset);
    }

    /**
     * Maps minElevation to the x-axis baseline and maxElevation to the top edge. A flat profile
     * lies on the baseline.
     */
    private float heightFromElevation(final double elevation) {
        final float percent = (maxElevation == minElevation) ? 0f : (float)
                ((elevation - minElevation) / (maxElevation - minElevation));
        return (getHeight() - xAxisOffset) - (percent * (getHeight() - xAxisOffset));
    }

    /**
     * Label metrics are computed here, so drawing before the first measure uses zero margins.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final Resources resources = getResources();

        labelSize = resources.getDimension(R.dimen.v2_elevation_chart_label_size);
        axisLineLength = 0;
        axisLabelSep = resources.getDimension(R.dimen.v2_elevation_chart_axis_label_sep);

        paint.setTextSize(labelSize);
        // The bounds of six digits set the room reserved for the widest label.
        paint.getTextBounds("000000", 0, 6, rect);

        // The left margin fits one label width plus its height and two separators; the bottom
        // margin fits two text heights plus two separators.
        yAxisOffset = rect.height() + rect.width() + (2 * axisLabelSep) + axisLineLength;
        xAxisOffset = (rect.height() * 2) + (2 * axisLabelSep) + axisLineLength;
    }

    /**
     * An immutable distance and elevation pair; the constructor takes the distance first.
     */
    public static class ChartPoint {
        public final double elevation;
        public final double distance;

        public ChartPoint(final double distance, final double elevation) {
            this.elevation = elevation;
            this.distance = distance;
        }
    }
}
