/*
 * Draws an elevation profile, with distance across and elevation up, plus tick labels and an
 * optional vertical marker at one distance. setPoints sorts the input, records the distance and
 * elevation ranges, and resamples the profile at even distance steps by linear interpolation into
 * the points field. onDraw then sizes the axis steps to the view and draws the axes, the line and
 * the marker. onMeasure must run before drawing, because it sets the label size and axis offsets
 * that every coordinate mapping uses.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ElevationChartView extends View {

  private final Paint paint = new Paint();
  private final List<ChartPoint> points = new ArrayList<ChartPoint>();
  private final Rect rect = new Rect();
  private final int lineColor;
  private final int axisColor;

  /**
   * The marker is drawn only while this lies strictly between minDistance and maxDistance, so -1
   * keeps it hidden for non-negative distances.
   */
  private double currentDistance = -1;
  private double minDistance;
  private double maxDistance;
  private double minElevation;
  private double maxElevation;
  private double xAxisStep;
  private double yAxisStep;
  private float labelSize;
  private float axisLineLength;
  private float axisLabelSep;
  private float xAxisOffset;
  private float yAxisOffset;
  /**
   * Set in onDraw to the view width minus 20, and 0 before the first draw, so resampling done
   * earlier uses the minimum of 10 steps.
   */
  private float width;
  private final DecimalFormat decimalFormat = new DecimalFormat("#.##");

  public ElevationChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.ElevationChartView, 0, 0);
    lineColor = a.getColor(0,
            getResources().getColor(R.color.met_red));
    axisColor = getResources().getColor(R.color.gray60);
    a.recycle();

    setup();
  }

  public ElevationChartView(Context context) {
    super(context);
    lineColor = getResources().getColor(R.color.met_red);
    axisColor = getResources().getColor(R.color.gray60);

    setup();
  }

  public ElevationChartView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            R.styleable.ElevationChartView, defStyle, 0);
    lineColor = a.getColor(0,
            getResources().getColor(R.color.met_red));
    axisColor = getResources().getColor(R.color.gray60);
    a.recycle();

    setup();
  }

  private void setup() {
    if (isInEditMode()) {
      // Layout editor sample: 16 points at 0, 1000 … 15000 with elevation twice the distance,
      // highlighted at 1000.
      final int total = 16;
      double distanceStep = 1000.0;
      double distance = 0.0;
      final List<ChartPoint> points = new ArrayList<ElevationChartView.ChartPoint>();
      for (int i = 0; i < total; i++) {
        points.add(new ChartPoint(distance, 2.0 * distance));
        distance += distanceStep;
      }
      setPoints(points);

      final double currentDistance = distanceStep;
      highlightDistance(currentDistance);
    }
  }

  public void setPoints(List<ChartPoint> points) {
    // Cleared first, so a null or empty list empties the chart but keeps the previous ranges.
    this.points.clear();
    if (points == null || points.isEmpty()) return;
    Collections.sort(points, new Comparator<ChartPoint>() {

      @Override
      public int compare(ChartPoint lhs, ChartPoint rhs) {
        // Compares distances through their raw bit patterns, which gives ascending order for
        // non-negative values; the caller's list is sorted in place.
        return Double.doubleToLongBits(lhs.distance) < Double.doubleToLongBits(rhs.distance)
                ? -1 : (Double.doubleToLongBits(lhs.distance) == Double
                .doubleToLongBits(rhs.distance)) ? 0 : 1;
      }
    });

    minDistance = points.get(0).distance;
    maxDistance = points.get(points.size() - 1).distance;
    // Resampling step is the range over the x value count; for example, a range of 15000 with 10
    // values gives 1500, so about 11 points at 0, 1500 … 15000.
    double distanceStep = (maxDistance - minDistance) / getXValueCount();
    xAxisStep = (maxDistance - minDistance) / getXAxisValueCount();
    minElevation = points.get(0).elevation;
    maxElevation = points.get(0).elevation;
    for (ChartPoint point : points) {
      minElevation = Math.min(minElevation, point.elevation);
      maxElevation = Math.max(maxElevation, point.elevation);
    }
    yAxisStep = (maxElevation - minElevation) / getYValueCount();

    // Resample the sorted points at regular distance steps using linear interpolation
    double currentDistance = points.get(0).distance;
    int index = 0;
    // chartPoint2 becomes the first point strictly beyond the start and index its position; if
    // every point shares one distance, it stays the first point.
    ChartPoint chartPoint2 = points.get(0);
    for (int i = 0; i < points.size(); i++) {
      if (points.get(i).distance > currentDistance) {
        chartPoint2 = points.get(i);
        index = i;
        break;
      }
    }

    ChartPoint chartPoint1 = points.get(0);
    // A zero step means all points share one distance; skipping the loop avoids looping forever
    // and leaves the chart empty.
    if (distanceStep > 0) {
      while (currentDistance <= maxDistance) {
        // Once past the segment end, the search goes forward from index for the first point at or
        // beyond the current distance and takes the point before it as the new start; index is at
        // least 1 here, so i - 1 is valid.
        if (currentDistance > chartPoint2.distance) {
          chartPoint1 = chartPoint2;
          for (int i = index; i < points.size(); i++) {
            if (points.get(i).distance >= currentDistance) {
              chartPoint1 = points.get(i - 1);
              chartPoint2 = points.get(i);
              index = i;
              break;
            }
          }
        }
        // A zero-length segment gets slope 0 instead of a division by zero. Example: segment
        // (1000, 2000) to (2000, 4000) gives m 2 and b 0, so distance 1500 yields elevation 3000.
        final double m = chartPoint2.distance == chartPoint1.distance ? 0
                : (chartPoint2.elevation - chartPoint1.elevation)
                / (chartPoint2.distance - chartPoint1.distance);
        final double b = chartPoint1.elevation - chartPoint1.distance * m;
        final double elevation = m * currentDistance + b;
        this.points.add(new ChartPoint(currentDistance, elevation));

        currentDistance += distanceStep;
      }
    }
    invalidate();
  }

  /**
   * Values outside the distance range hide the marker.
   */
  public void highlightDistance(double currentDistance) {
    this.currentDistance = currentDistance;
    invalidate();
  }

  private int getXValueCount() {
    // At least 10 resampling steps, or more on wide views: the width divided by the per-value
    // spacing dimension.
    return Math.max(
            (int) (width / getResources().getDimension(R.dimen.v2_elevation_chart_x_value_sep)), 10);
  }

  private int getXAxisValueCount() {
    return Math.max(
            (int) (width / getResources().getDimension(R.dimen.v2_elevation_chart_x_axis_value_sep)), 10);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    width = getWidth() - 20;
    // Recomputed here because the value counts depend on the current width and height.
    xAxisStep = (maxDistance - minDistance) / getXAxisValueCount();
    yAxisStep = (maxElevation - minElevation) / getYValueCount();

    drawAxes(canvas);
    drawLine(canvas);
    drawCurrentDistance(canvas);
  }

  private void drawAxes(Canvas canvas) {
    paint.setColor(axisColor);

    // Baseline of the plot; distance ticks hang axisLineLength below it, with labels under them.
    float linePos = getHeight() - xAxisOffset;
    float lineLength = linePos + axisLineLength;

    double currentDistance = minDistance;
    // Draw X axis lines
    for (int i = 0, count = getXAxisValueCount(); i < count; i++) {
      final float x = widthFromDistance(currentDistance);
      canvas.drawLine(x, linePos, x, lineLength, paint);
      // "#.##" drops trailing zeros: 1500.0 prints as 1500 and 1234.567 as 1234.57.
      String str = "" + decimalFormat.format(currentDistance);
      paint.getTextBounds(str, 0, str.length(), rect);
      float y = getHeight() - xAxisOffset + axisLineLength + axisLabelSep + rect.height() * 0.5f;
      paint.setTextSize(labelSize);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(str, x, y, paint);
      currentDistance += xAxisStep;
    }

    // Elevation ticks run left from yAxisOffset, with floored labels right-aligned before them.
    linePos = yAxisOffset - axisLineLength;
    lineLength = yAxisOffset;
    double currentElevation = minElevation;
    // Draw Y axis lines
    for (int i = 0, count = getYValueCount(); i < count; i++) {
      final float y = heightFromElevation(currentElevation);
      canvas.drawLine(linePos, y, lineLength, y, paint);
      String str = "" + (int) Math.floor(currentElevation);
      paint.getTextBounds(str, 0, str.length(), rect);
      float x = yAxisOffset - rect.width() - axisLabelSep;
      paint.setTextSize(labelSize);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(str, x, y, paint);
      currentElevation += yAxisStep;
    }
  }

  private void drawLine(Canvas canvas) {
    ChartPoint lastPoint = null;
    for (final ChartPoint point : points) {
      if (lastPoint != null) {
        float lastX = widthFromDistance(lastPoint.distance);
        float lastY = heightFromElevation(lastPoint.elevation);
        float cx = widthFromDistance(point.distance);
        float cy = heightFromElevation(point.elevation);
        paint.setColor(lineColor);
        paint.setStrokeWidth(2f);
        canvas.drawLine(lastX, lastY, cx, cy, paint);
      }
      lastPoint = point;
    }
  }

  private void drawCurrentDistance(Canvas canvas) {
    if (currentDistance > minDistance && currentDistance < maxDistance) {
      final float x = widthFromDistance(currentDistance);
      paint.setColor(axisColor);
      canvas.drawLine(x, 0, x, getHeight() - xAxisOffset, paint);
    }
  }

  private int getYValueCount() {
    // At most 10 elevation ticks, with fewer on short views; when the view is shorter than the
    // spacing, the count is 0 and no elevation ticks are drawn.
    return Math
            .min((int) (getHeight() / getResources().getDimension(R.dimen.v2_elevation_chart_y_axis_value_sep)),
                    10);
  }

  private float widthFromDistance(double distance) {
    // Maps distance linearly from yAxisOffset to width; for example, yAxisOffset 40, width 500 and
    // a mid-range distance give 0.5 × 460 + 40 = 270.
    float distanceFraction = (float) ((distance - minDistance) / (maxDistance - minDistance));
    return distanceFraction * (width - yAxisOffset) + yAxisOffset;
  }

  private float heightFromElevation(double elevation) {
    // The highest elevation maps to the top edge and the lowest to the baseline; a flat profile
    // lies on the baseline.
    float elevationFraction = maxElevation == minElevation ? 0f
            : (float) ((elevation - minElevation) / (maxElevation - minElevation));
    return (getHeight() - xAxisOffset) - elevationFraction * (getHeight() - xAxisOffset);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);
    Resources resources = getResources();
    labelSize = resources.getDimension(R.dimen.v2_elevation_chart_label_size);
    axisLineLength = resources.getDimension(R.dimen.v2_elevation_chart_axis_line_length);
    axisLabelSep = resources.getDimension(R.dimen.v2_elevation_chart_axis_label_sep);
    paint.setTextSize(labelSize);
    // A four-digit sample reserves room for the elevation labels on the left and for one row of
    // distance labels below.
    paint.getTextBounds("0000", 0, 4, rect);
    yAxisOffset = rect.width() + axisLabelSep + axisLineLength;
    xAxisOffset = rect.height() + axisLabelSep + axisLineLength;
  }

  public static class ChartPoint {
    public final double elevation;
    public final double distance;

    public ChartPoint(double distance, double elevation) {
      this.elevation = elevation;
      this.distance = distance;
    }
  }

}
