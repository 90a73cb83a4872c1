/*
 * A custom view that draws a training program as a bar chart and lets the user select, pan, zoom
 * and drag-edit its segments. Each bar spans a time range in seconds along x, and its height is
 * proportional to power. displayProgram turns per-segment durations into cumulative start/end
 * seconds, onMeasure reads dimensions and axis offsets, and onDraw recomputes the scale units
 * before drawing the axes and then the bars. Touches select a bar, or arm a delayed runnable that
 * enters drag mode on the already selected bar; drags only report rounded power and duration
 * values to the delegate and never change the stored segments. The coordinate conversions share
 * widthUnit, heightUnit, xTranslateOffset and the axis offsets, so they hold only after a measure
 * and a draw.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Program;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ProgramEditor extends View {
    /**
     * Sentinel returned by getSegmentIndex when no bar lies under the touch point.
     */
    private final static int NPOS = -1;
    private final static int POWER_LOWER_BOUND = 0;
    private final static int POWER_UPPER_BOUND = 1000;
    /**
     * Minimum duration in seconds that a horizontal drag may report.
     */
    private final static int DURATION_LOWER_BOUND = 15;
    /**
     * Limits for xScaleFactor; widthUnit is 1% of the view width times this factor, so at 2.5 each
     * second spans 2.5% of the width.
     */
    private final static float MAX_SCALE_FACTOR = 2.5f;
    private final static float MIN_SCALE_FACTOR = 0.03f;
    /**
     * Delay in milliseconds a finger must rest on the selected bar before drag mode begins.
     */
    private final static long DRAG_LONG_PRESS_INTERVAL = 600;

    /**
     * Corner identifiers passed to calculateCorners; only their distinctness matters.
     */
    private final static int TOP_LEFT = 2;
    private final static int BOTTOM_LEFT = 0;
    private final static int TOP_RIGHT = 3;
    private final static int BOTTOM_RIGHT = 1;

    /**
     * Callbacks for selection and editing; the changed values are proposals, since the view does
     * not update its own segments.
     */
    public interface ProgramEditorDelegate {
        void onSegmentSelected(int index);
        void onSegmentSlopeChanged(int index, double slope);
        void onSegmentPowerChanged(int index, int power);
        void onSegmentDistanceChanged(int index, int distance);
        void onSegmentDurationChanged(int index, int duration);
        void onSegmentEditingStarted(int index);
        void onSegmentEditingEnded(int index);
        void onActiveSegmentCenterChanged(float x);
    }

    private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private final RectF rectf = new RectF();
    /**
     * Bars in display order with contiguous [start, end) ranges in seconds, rebuilt by each
     * displayProgram call.
     */
    private final List<Segment> segments = new ArrayList<>();
    /**
     * UTC so that timeToDisplay formats elapsed seconds as a time of day with no zone or daylight
     * offset.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat minSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Touch point of the ACTION_DOWN that armed a drag; drag deltas are measured from here to the
     * current point, not summed per event, so rounding does not accumulate.
     */
    private final PointF startPoint = new PointF();
    private float xScaleFactor = 1f;
    private float widthUnit, heightUnit;
    private float handleWidth;
    private float thresholdSegmentWidth;
    private float segmentNumberSize;
    private float xAxisOffset, yAxisOffset;
    private float labelSize;
    private float axisLineLength;
    private float axisLabelSep;
    /**
     * Horizontal pan in pixels; a positive value moves the content left.
     */
    private float xTranslateOffset;
    private float labelDistanceX, labelDistanceY;
    private int selectedIndex;

    private boolean isDragging;
    /**
     * Power and duration of the selected bar captured at ACTION_DOWN; each drag result is this
     * base plus the rounded delta.
     */
    private int startDragPower;
    private int startDragDuration;

    private float activeLabelTextSize;
    private float activeCornerStrokeWidth;
    private float activeLabelSep;
    /**
     * Screen x of the selected bar's centre, updated during drawing only while a delegate is set.
     */
    private float activeCenterX;

    private final Handler mainHandler = new Handler();
    /**
     * Posted on ACTION_DOWN on the selected bar; it turns on drag mode only if longPressStarted is
     * still true, because a pan in the meantime clears it.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressStarted) {
                isDragging = true;
                invalidate();

                if (delegate != null) {
                    delegate.onSegmentEditingStarted(selectedIndex);
                }
            }
        }
    };
    private boolean longPressStarted;

    private ProgramEditorDelegate delegate;

    public ProgramEditor(Context context) {
        super(context);
        setup(context);
    }

    public ProgramEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ProgramEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * In the layout editor, two sample 30-second bars at powers 100 and 150 are shown, with the
     * second selected.
     */
    private void setup(Context context) {
        if (this.isInEditMode()) {
            List<Program.Segment> segments = new ArrayList<>();
            Program.Segment s1 = new Program.Segment();
            s1.setDuration(0.5);
            s1.setPower(100);
            segments.add(s1);
            s1 = new Program.Segment();
            s1.setDuration(0.5);
            s1.setPower(150);
            segments.add(s1);

            displayProgram(segments);
            this.selectedIndex = 1;
        }

        // onDown returns true so the detector keeps receiving the rest of the gesture and can
        // report scrolls.
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isDragging) {
                    // Update the duration
                    float startX = startPoint.x;
                    float endX = e2.getX();

                    // Both x values become seconds; the delta is rounded to a multiple of 5.
                    // Example: start duration 60 with delta 7 gives roundUp 10, so 70; delta -7
                    // gives roundDown -5, so 55.
                    int startTime = timeFromWidth(startX);
                    int endTime = timeFromWidth(endX);
                    int delta = endTime - startTime;
                    if (delta > 0) {
                        endTime = startDragDuration + roundUp(delta);
                    } else {
                        endTime = startDragDuration + roundDown(delta);
                    }

                    // A duration is reported only if it is at least 15 s and differs from the
                    // value at drag start.
                    if (delegate != null && endTime > 0 && endTime != startDragDuration && endTime >= DURATION_LOWER_BOUND) {
                        // Anti-tremor threshold
                        if (Math.abs(distanceX) > 1.5f) {
                            delegate.onSegmentDurationChanged(selectedIndex, endTime);
                        }
                    }

                    // Update the power
                    float startY = startPoint.y;
                    float endY = e2.getY();

                    // powerFromHeight inverts screen y, so dragging upward gives a positive delta
                    // and raises power.
                    int startPower = powerFromHeight(startY);
                    int endPower = powerFromHeight(endY);
                    delta = endPower - startPower;
                    if (delta > 0) {
                        endPower = startDragPower + roundUp(delta);
                    } else {
                        endPower = startDragPower + roundDown(delta);
                    }

                    // Powers outside 0 to 1000 are never reported.
                    if (delegate != null && endPower >= POWER_LOWER_BOUND && endPower <= POWER_UPPER_BOUND && endPower != startDragPower) {
                        // Anti-tremor threshold
                        if (Math.abs(distanceY) > 1.5f) {
                            delegate.onSegmentPowerChanged(selectedIndex, endPower);
                        }
                    }
                } else {
                    // A scroll before the long-press delay expires cancels the pending drag and
                    // pans instead.
                    longPressStarted = false;
                    if (segments.isEmpty()) {
                        return true;
                    }
                    // Screen x of the program start. Panning left is always applied; panning right
                    // only while the start lies left of the y axis, so it stops near the axis,
                    // though one event may overshoot.
                    float startX = widthFromTime(segments.get(0).start);
                    if (distanceX > 0 || startX < yAxisOffset) {
                        applyTranslation(distanceX);
                    }
                }
                return true;
            }
        });
        // The built-in long press is turned off because longPressRunnable implements its own
        // delay.
        gestureDetector.setIsLongpressEnabled(false);

        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Only the horizontal span ratio is used, so pinching zooms the time axis alone.
                float factor = detector.getCurrentSpanX() / detector.getPreviousSpanX();
                applyScale(factor);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }
        });


        // Handles selection and the drag lifecycle first, then passes every event to the
        // detectors.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every up or cancel clears drag state, removes a pending long press and reports
                // editing ended, whether or not a drag began.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isDragging = false;
                    longPressStarted = false;

                    mainHandler.removeCallbacks(longPressRunnable);
                    invalidate();

                    if (delegate != null) {
                        delegate.onSegmentEditingEnded(selectedIndex);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Select the segment
                    float x = event.getX();
                    float y = event.getY();
                    int index = getSegmentIndex(x, y);
                    // Touching the selected bar arms a drag; touching another bar selects it and
                    // redraws; touching empty space changes nothing.
                    if (index == selectedIndex) {
                        longPressStarted = true;
                        startPoint.x = x;
                        startPoint.y = y;
                        startDragPower = segments.get(selectedIndex).power;
                        // Duration in seconds, taken from the bar's range.
                        startDragDuration = segments.get(selectedIndex).end - segments.get(selectedIndex).start;
                        mainHandler.postDelayed(longPressRunnable, DRAG_LONG_PRESS_INTERVAL);
                    } else if (index != NPOS) {
                        selectedIndex = index;
                        invalidate();

                        if (delegate != null) {
                            delegate.onSegmentSelected(selectedIndex);
                        }
                    }
                }
                scaleGestureDetector.onTouchEvent(event);
                // While a pinch is in progress, the gesture detector is not fed, so zooming does
                // not also pan or drag.
                return !scaleGestureDetector.isInProgress() && gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Returns the first bar whose x range [start, end) contains x and whose top lies at or above
     * y. Since y has no lower bound, touches below the x axis under a bar also select it.
     */
    private int getSegmentIndex(float x, float y) {
        int index = NPOS;
        for (int i = 0; i < segments.size() && index == NPOS; ++i) {
            Segment segment = segments.get(i);
            float startX = widthFromTime(segment.start);
            float endX = widthFromTime(segment.end);
            float startY = heightFromPower(segment.power);
            if (startX <= x && x < endX && y >= startY) {
                index = i;
            }
        }
        return index;
    }

    /**
     * A zero delta skips the redraw.
     */
    private void applyTranslation(float x) {
        if (x != 0) {
            xTranslateOffset += x;
            invalidate();
        }
    }

    /**
     * A factor that would take the scale outside its limits is ignored, not clamped. Example: 2.4
     * times 1.1 is 2.64, so it is rejected and the scale stays at 2.4.
     */
    private void applyScale(float factor) {

        if (factor == 1f) {
            return ;
        }
        float scaleFactor = xScaleFactor * factor;

        if (scaleFactor >= MIN_SCALE_FACTOR && scaleFactor <= MAX_SCALE_FACTOR) {
            xScaleFactor = scaleFactor;
            invalidate();
        }
    }

    /**
     * Durations are in minutes and are converted to whole seconds one segment at a time, each
     * truncated. Example: durations 0.5 and 1.25 give [0, 30) and [30, 105).
     */
    public void displayProgram(List<Program.Segment> program) {
        segments.clear();
        int last = 0;
        for (Program.Segment segment : program) {
            int start = last;
            int end = (int) (segment.getDuration() * 60.) + last;
            last = end;
            Segment s = new Segment(start, end, segment.getPower());
            segments.add(s);
        }

        this.invalidate();
    }

    /**
     * The index is stored before rebuilding and is not checked against the new list size.
     */
    public void displayProgram(List<Program.Segment> program, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        displayProgram(program);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setDelegate(ProgramEditorDelegate delegate) {
        this.delegate = delegate;
    }

    public float getActiveSegmentCenterX() {
        return activeCenterX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Units are recomputed on each draw because they depend on the current size, zoom and
        // highest power.
        calculateUnits();

        drawAxes(canvas);
        drawSegments(canvas);
    }

    private void calculateUnits() {
        // Pixels per second of program time.
        widthUnit = getWidth() * 0.01f * xScaleFactor;
        // The highest segment power fills 75% of the height. With no segments, or only zero power,
        // a maximum of 1 is used.
        heightUnit = getHeight() * 0.75f / Math.max(1, getMaxPower());
    }

    private void drawAxes(Canvas canvas)  {
        int startTime, endTime;
        float x, y;

        paint.setColor(getResources().getColor(R.color.gray60));

        // draw timebar
        endTime = (int) ((getWidth() - yAxisOffset) / labelDistanceX); // number of labels

        x = yAxisOffset;
        y = getHeight() - xAxisOffset;
        float lineEnd = y + axisLineLength;
        startTime = timeFromWidth(x);
        for (int ii = 0; ii < endTime; ++ii) {
            canvas.drawLine(x, y, x, lineEnd, paint);

            String text = timeToDisplay(startTime);
            paint.getTextBounds(text, 0, text.length(), rect);
            float labelX = x;
            float labelY = getHeight() - xAxisOffset + axisLineLength + axisLabelSep + rect.height() * 0.5f;

            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, labelX, labelY, paint);

            x += labelDistanceX;
            startTime = timeFromWidth(x);
        }

        // power
        endTime = (int) ((getHeight() - xAxisOffset) / labelDistanceY); // number of labels

        y = getHeight() - xAxisOffset;
        x = yAxisOffset;
        lineEnd = x - axisLineLength;
        for (int ii = 0; ii < endTime; ++ii) {
            canvas.drawLine(lineEnd, y, x, y, paint);

            String text = "" + powerFromHeight(y);
            paint.getTextBounds(text, 0, text.length(), rect);
            // Centres the label half its width plus a gap to the left of the axis.
            float labelX = yAxisOffset - rect.width() * 0.5f - axisLabelSep;
            float labelY = y;

            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, labelX, labelY, paint);

            y -= labelDistanceY;
        }
    }

    /**
     * Fills rectf with the handle square for the given corner of the selected bar; its width is
     * limited to the bar width so narrow bars do not overflow.
     */
    private void calculateCorners(int index, RectF rectf) {
        Segment segment = segments.get(selectedIndex);
        float startX = widthFromTime(segment.start);
        float endX = widthFromTime(segment.end);
        float startY = heightFromPower(0);
        float endY = heightFromPower(segment.power);

        // 0: [BOTTOM, LEFT]   1: [BOTTOM, RIGHT]
        if (index == BOTTOM_LEFT) {
            rectf.top = startY - handleWidth;
            rectf.left = widthFromTime(segment.start);
            rectf.right = Math.min(startX + handleWidth, endX);
            rectf.bottom = startY;
        } else if (index == BOTTOM_RIGHT) {
            rectf.top = startY - handleWidth;
            rectf.left = Math.max(endX - handleWidth, startX);
            rectf.right = endX;
            rectf.bottom = startY;
        } else if (index == TOP_LEFT) {
            rectf.top = endY;
            rectf.left = startX;
            rectf.right = Math.min(startX + handleWidth, endX);
            rectf.bottom = endY + handleWidth;
        } else if (index == TOP_RIGHT) {
            rectf.top = endY;
            rectf.left = Math.max(endX - handleWidth, startX);
            rectf.right = endX;
            rectf.bottom = endY + handleWidth;
        }
    }

    private void drawSegments(Canvas canvas) {
        float segmentLabelPower, segmentLabelDuration;
        float segmentLabelX, segmentLabelY, segmentDurationY;
        int power = 0, duration = 0;
        segmentLabelPower = segmentLabelDuration = 0f;
        segmentLabelX = segmentLabelY = segmentDurationY = 0f;

        // Bars wholly left of the y axis or past the right edge are skipped; the rest are clipped
        // to the plot area.
        for (int ii = 0; ii < segments.size(); ++ii) {
            Segment segment = segments.get(ii);
            boolean isActiveSegment = ii == selectedIndex;
            float startX = widthFromTime(segment.start);
            float endX = widthFromTime(segment.end);
            if (endX <= yAxisOffset || startX >= getWidth()) {
                continue;
            }

            startX = Math.max(startX, yAxisOffset);
            endX = Math.min(endX, getWidth());

            rectf.top = heightFromPower(segment.power);
            rectf.bottom = getHeight() - xAxisOffset;
            rectf.left = startX;
            rectf.right = endX;

            // An outline rectangle is drawn, then a fill inset by 1 px, leaving a 1 px border that
            // is yellow for the selected bar.
            paint.setStrokeWidth(1f);
            if (isActiveSegment) {
                paint.setColor(Color.YELLOW);
            } else {
                paint.setColor(Color.BLACK);
            }
            canvas.drawRect(rectf, paint);

            if (isActiveSegment) {
                paint.setColor(isDragging ? getResources().getColor(R.color.active_dragging_segment) : Color.BLACK);
            } else {
                paint.setColor(getResources().getColor(R.color.met_red));
            }
            rectf.top += 1f;
            rectf.bottom -= 1f;
            rectf.left += 1f;
            rectf.right -= 1f;
            canvas.drawRect(rectf, paint);

            float y = (rectf.top + rectf.bottom) * 0.5f;
            float x = (rectf.left + rectf.right) * 0.5f;
            // The bar number is drawn only when the bar is wide enough to hold it.
            if (rectf.width() >= thresholdSegmentWidth) {
                String text = "" + (ii + 1);
                paint.getTextBounds(text, 0, text.length(), rect);
                float labelX = x - rect.width();
                float labelY = y + rect.height();
                paint.setColor(Color.WHITE);
                paint.setTextSize(segmentNumberSize);
                canvas.drawText(text, labelX, labelY, paint);
            }

            // Positions for the selected bar's labels are saved and drawn after the loop, so later
            // bars cannot paint over them.
            if (isActiveSegment) {
                if (delegate != null) {
                    activeCenterX = x;
                    delegate.onActiveSegmentCenterChanged(x);
                }
                segmentDurationY = y;

                segmentLabelPower = rectf.width();
                segmentLabelX = x - rect.width() * 0.5f; // rect.width() was calculated above
                segmentLabelY = rectf.top - activeLabelSep;
                segmentLabelDuration = rectf.right + activeLabelSep;
                power = segment.power;
                duration = segment.end - segment.start;

                paint.setStrokeWidth(activeCornerStrokeWidth);
                paint.setColor(Color.YELLOW);
                // Each corner draws an L-shaped pair of yellow lines; parts left of the y axis are
                // skipped so they do not cross the axis labels.
                calculateCorners(BOTTOM_LEFT, rectf);
                if (rectf.right >= yAxisOffset) {
                    canvas.drawLine(Math.max(rectf.left, yAxisOffset), rectf.bottom, rectf.right, rectf.bottom, paint);
                }
                if (widthFromTime(segment.start) >= yAxisOffset) {
                    canvas.drawLine(rectf.left, rectf.top, rectf.left, rectf.bottom, paint);
                }

                calculateCorners(TOP_LEFT, rectf);
                if (rectf.right >= yAxisOffset) {
                    canvas.drawLine(Math.max(rectf.left, yAxisOffset), rectf.top, rectf.right, rectf.top, paint);
                }
                if (widthFromTime(segment.start) >= yAxisOffset) {
                    canvas.drawLine(rectf.left, rectf.top, rectf.left, rectf.bottom, paint);
                }

                calculateCorners(TOP_RIGHT, rectf);
                if (rectf.left >= yAxisOffset) {
                    canvas.drawLine(rectf.left, rectf.top, rectf.right, rectf.top, paint);
                }
                if (rectf.right > yAxisOffset) {
                    canvas.drawLine(rectf.right, rectf.top, rectf.right, rectf.bottom, paint);
                }

                calculateCorners(BOTTOM_RIGHT, rectf);
                if (rectf.left >= yAxisOffset) {
                    canvas.drawLine(rectf.left, rectf.bottom, rectf.right, rectf.bottom, paint);
                }
                if (rectf.right >= yAxisOffset) {
                    canvas.drawLine(rectf.right, rectf.top, rectf.right, rectf.bottom, paint);
                }
            }
        }

        // The power label sits above the bar top and appears only when the bar is wide enough. The
        // duration label sits right of the bar at mid-height and appears only when that edge is
        // past the y axis.
        paint.setColor(Color.YELLOW);
        paint.setTextSize(activeLabelTextSize);
        if (segmentLabelPower >= thresholdSegmentWidth) {
            String text = "" + power;
            paint.getTextBounds(text, 0, text.length(), rect);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, segmentLabelX, segmentLabelY, paint);
        }

        if (segmentLabelDuration > yAxisOffset) {
            String text = timeToDisplay(duration);
            paint.setTextSize(activeLabelTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, segmentLabelDuration, segmentDurationY, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads dimensions from resources and sizes the axis margins from the bounds of "0000" at
        // label size, which fits power labels of up to four digits.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources resources = getResources();
        handleWidth = resources.getDimension(R.dimen.v2_editor_handle_width);
        thresholdSegmentWidth = resources.getDimension(R.dimen.v2_editor_threshold_segment_width);
        segmentNumberSize = resources.getDimension(R.dimen.v2_editor_segment_number_size);
        labelSize = resources.getDimension(R.dimen.v2_editor_label_size);
        axisLineLength = resources.getDimension(R.dimen.v2_editor_axis_line_length);
        axisLabelSep = resources.getDimension(R.dimen.v2_editor_axis_label_sep);
        labelDistanceX = resources.getDimension(R.dimen.v2_editor_label_distance_x);
        labelDistanceY = resources.getDimension(R.dimen.v2_editor_label_distance_y);

        paint.setTextSize(labelSize);
        paint.getTextBounds("0000", 0, 4, rect); // maximum text length
        yAxisOffset = rect.width() + axisLabelSep + axisLineLength;
        xAxisOffset = rect.height() + axisLabelSep + axisLineLength;

        activeCornerStrokeWidth =  resources.getDimension(R.dimen.v2_editor_active_corner_stroke_with);
        activeLabelTextSize = resources.getDimensionPixelSize(R.dimen.v2_editor_active_label_text_size);
        activeLabelSep = resources.getDimension(R.dimen.v2_editor_active_label_sep);
    }

    /**
     * One bar in seconds and power.
     */
    private class Segment {
        final int start, end, power;
        Segment(int start, int end, int power) {
            this.start = start;
            this.end = end;
            this.power = power;
        }
    }

    /**
     * Rounds a positive value up to a multiple of 5: 12 gives 15, 15 stays 15.
     */
    private static int roundUp(int index) {
        // round to multiples of 5
        return index + (5 - index % 5) % 5;
    }

    /**
     * Java's remainder keeps the sign, so negatives move toward zero: -12 gives -10, and 12 gives
     * 10.
     */
    private static int roundDown(int index) {
        // round to multiples of 5
        return index - index % 5;
    }

    /**
     * Returns 0 for an empty list.
     */
    private int getMaxPower() {
        int max = 0;
        if (segments != null) {
            for (Segment segment : segments) {
                max = Math.max(max, segment.power);
            }
        }
        return max;
    }

    // time is in seconds
    private float widthFromTime(int time) {
        // Inverse of timeFromWidth. Example: widthUnit 5, time 30, no pan and yAxisOffset 40 gives
        // x = 190.
        return (widthUnit * time - xTranslateOffset + yAxisOffset);
    }

    private float heightFromPower(int power) {
        // Power 0 maps onto the x axis line; higher power moves up the screen.
        return getHeight() - (power * heightUnit) - xAxisOffset;
    }

    private int timeFromWidth(float x) {
        // Truncated to whole seconds.
        return (int) ((x + xTranslateOffset - yAxisOffset) / widthUnit);
    }

    private int powerFromHeight(float y) {
        return (int) ((getHeight() - xAxisOffset - y) / heightUnit);
    }

    /**
     * Sets the UTC calendar to midnight plus the given seconds; the lenient calendar carries extra
     * seconds into minutes and hours. Example: 90 gives "01:30", and 3725 gives "01:02:05" because
     * it reaches the hour format.
     */
    private String timeToDisplay(int time) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, time);
        Date date = calendar.getTime();
        minSecFormat.setTimeZone(calendar.getTimeZone());
        hourMinSecFormat.setTimeZone(calendar.getTimeZone());

        String text;
        if (time >= 3600) {
            text = hourMinSecFormat.format(date);
        } else {
            text = minSecFormat.format(date);
        }
        return text;
    }
}
