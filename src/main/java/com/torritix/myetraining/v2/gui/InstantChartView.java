/*
 * Plots the values of a CircularDoubleBuffer as a line over evenly spaced notches, 12 along the
 * bottom and 5 up the left side. The plot area is the view minus the left notch column and the
 * bottom notch row, each with padding. Values scale from 0 at the bottom to the buffer's getMax()
 * at the top. onMeasure loads all line and notch dimensions, and setBuffer swaps the data source
 * without requesting a redraw.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.CircularDoubleBuffer;

public class InstantChartView extends View {

  private static final int X_NOTCHES_COUNT = 12;
  private static final int Y_NOTCHES_COUNT = 5;
  private final Paint paint = new Paint();
  private final int lineColor;
  private final int axisNotchColor;
  private float lineWidth;
  private float xNotchLineWidth;
  private float xNotchLineHeight;
  private float yNotchLineWidth;
  private float yNotchLineHeight;
  private float notchPadding;
  /**
   * Starts as CircularDoubleBuffer(0), so drawing has a buffer before setBuffer supplies one.
   */
  private CircularDoubleBuffer buffer = new CircularDoubleBuffer(0);

  public InstantChartView(Context context) {
    super(context);
    lineColor = getResources().getColor(R.color.met_red);
    axisNotchColor = getResources().getColor(R.color.gray60);
  }

  public InstantChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
        R.styleable.InstantChartView, 0, 0);
    // Styleable index 1 is the line colour and index 0 the notch colour, each falling back to the
    // app colours.
    lineColor = a.getColor(1,
        getResources().getColor(R.color.met_red));
    axisNotchColor = a.getColor(0,
        getResources().getColor(R.color.gray60));

    a.recycle();
  }

  public InstantChartView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
        R.styleable.InstantChartView, defStyle, 0);
    lineColor = a.getColor(1,
        getResources().getColor(R.color.met_red));
    axisNotchColor = a.getColor(0,
        getResources().getColor(R.color.gray60));

    a.recycle();
  }

  private float convertValueToYCoordinate(double value) {
    // A zero maximum puts every point on the bottom edge instead of dividing by zero.
    if (buffer.getMax() == 0) {
      return getAvailableHeight();
    }
    // Example: available height 200, maximum 50 and value 25 give 200 - 100 = 100, halfway up.
    return getAvailableHeight()
        - (float) (value / buffer.getMax() * getAvailableHeight());
  }

  private void drawLine(Canvas canvas) {
    paint.setColor(lineColor);
    paint.setStrokeWidth(lineWidth);

    PointF prevPoint = null;
    for (int i = 0; i < buffer.size(); i++) {
      final float x = getPointX(i);
      final float y = getPointY(i);
      final PointF currPoint = new PointF(x, y);
      // Each point is joined to the previous one, so fewer than two values draw nothing.
      if (prevPoint != null) {
        canvas.drawLine(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y,
            paint);
      }
      prevPoint = currPoint;
    }
  }

  private void drawXNotches(Canvas canvas) {
    paint.setColor(axisNotchColor);
    paint.setStrokeWidth(xNotchLineWidth);

    for (int i = 0; i < X_NOTCHES_COUNT; i++) {
      final float x = getNotchXForXAxis(i);
      // X notches start one padding below the plot area.
      final float y = getAvailableHeight() + notchPadding;
      canvas.drawLine(x, y, x, y + xNotchLineHeight, paint);
    }
  }

  private void drawYNotches(Canvas canvas) {
    paint.setColor(axisNotchColor);
    // These horizontal notches take their thickness from yNotchLineHeight.
    paint.setStrokeWidth(yNotchLineHeight);

    for (int i = 0; i < Y_NOTCHES_COUNT; i++) {
      final float y = getNotchYForYAxis(i);
      final float startX = 0 + 0;
      // Y notches span from the left edge to yNotchLineWidth minus the padding, stopping short of
      // the plot.
      final float endX = startX + yNotchLineWidth - notchPadding;
      canvas.drawLine(startX, y, endX, y, paint);
    }
  }

  private float getAvailableHeight() {
    return getHeight() - xNotchLineHeight - notchPadding;
  }

  private float getAvailableWidth() {
    return getWidth() - yNotchLineWidth - notchPadding;
  }

  private float getNotchXForXAxis(int notchNum) {
    final float notchDistanceX = getAvailableWidth() / X_NOTCHES_COUNT;
    // Half of the float remainder is added as a margin; for example, an available width of 305
    // gives spacing 25.42 and remainder 5, so notch 0 sits at yNotchLineWidth + 2.5.
    final float notchDistancePadding = getAvailableWidth() % X_NOTCHES_COUNT;
    float x = yNotchLineWidth + notchDistancePadding / 2
        + notchNum * notchDistanceX;
    return x;
  }

  private float getNotchYForYAxis(int notchNum) {
    final float notchDistanceY = getAvailableHeight() / Y_NOTCHES_COUNT;
    final float notchDistancePadding = getAvailableHeight() % Y_NOTCHES_COUNT;
    // Y notches count upward from the plot bottom, with the same remainder split as the X notches.
    float y = getAvailableHeight() - notchDistancePadding / 2
        - notchNum * notchDistanceY;
    return y;
  }

  private float getPointX(int pos) {
    // Points are spaced width/size apart from yNotchLineWidth, so the last one lands a step short
    // of the right edge; for example, 4 values over 200 px sit at offsets 0, 50, 100, 150.
    final float distanceX = buffer.size() > 0 ? getAvailableWidth()
        / buffer.size() : 0;
    return yNotchLineWidth + pos * distanceX;
  }

  private float getPointY(int pos) {
    return convertValueToYCoordinate(buffer.get(pos));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawXNotches(canvas);
    drawYNotches(canvas);
    drawLine(canvas);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Dimensions are reloaded on each measure and stay 0 until the first one.
    super.onMeasure(widthSpec, heightSpec);
    Resources r = getResources();
    lineWidth = r.getDimension(R.dimen.instant_chart_line_width);
    xNotchLineHeight = r.getDimension(R.dimen.instant_chart_x_notch_line_height);
    xNotchLineWidth = r.getDimension(R.dimen.instant_chart_x_notch_line_width);
    yNotchLineHeight = r.getDimension(R.dimen.instant_chart_y_notch_line_height);
    yNotchLineWidth = r.getDimension(R.dimen.instant_chart_y_notch_line_width);
    notchPadding = r.getDimension(R.dimen.instant_chart_notch_padding);
  }

  public void setBuffer(CircularDoubleBuffer buffer) {
    // A null buffer is ignored and the current one kept.
    if (buffer != null) {
      this.buffer = buffer;
    }
  }

}
