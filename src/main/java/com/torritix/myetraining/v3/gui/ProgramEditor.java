/*
 * Draws a training program as an editable chart whose horizontal axis is time or distance and
 * whose vertical axis is power, FTP percentage or altitude, chosen by programType. displayProgram
 * turns a list of Program.Segment into internal segments with cumulative start and end positions
 * (and altitudes in slope mode), and each onDraw recomputes the pixel units before painting
 * segments, then axes, then the selection handles. A touch selects a segment, and pressing the
 * already selected one for DRAG_LONG_PRESS_INTERVAL starts a drag whose horizontal and vertical
 * movement is reported to the delegate as a new duration or distance and a new power, percentage
 * or slope. Other scrolls pan and pinches zoom the X axis. The segment list itself changes only
 * through displayProgram.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.RoundUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every constructor runs init, so the touch listener and the edit-mode sample program are set up
 * however the view is inflated.
 */
public class ProgramEditor extends View {


    /**
     * Count of tick marks drawn on the Y axis; drawYAxis divides maxYReference by it to get one
     * tick step.
     */
    public static final int Y_AXIS_LINE_COUNT = 15;
    /**
     * Count of tick marks on the X axis; drawXAxis divides the visible X range by it to get one
     * tick step.
     */
    public static final int X_AXIS_LINE_COUNT = 8;

    /**
     * Both formats are given the UTC zone of the shared calendar in getFormattedTime, so a second
     * count prints as elapsed time with no local offset.
     */
    private static final DateFormat sMinSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private static final DateFormat sHourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Keeps at most one decimal digit and drops a trailing zero: 1.5 km prints as 1.5, 2.0 km as
     * 2.
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");
    /**
     * Single calendar reused by every getFormattedTime call; its fields are reset on each call
     * before use.
     */
    private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    
    /**
     * Limits for a dragged power value in watt mode; FTP mode swaps in the percentage pair below
     * via getPowerLowerBound and getPowerUpperBound.
     */
    private static final int POWER_LOWER_BOUND = 0;
    private static final int POWER_UPPER_BOUND = 1710;

    private static final int PERCENTAGE_LOWER_BOUND = 10;
    private static final int PERCENTAGE_UPPER_BOUND = 200;
    /**
     * Applied to the dragged newDuration in both time and distance modes, so in distance mode the
     * same floor means 15 meters.
     */
    private static final int DURATION_LOWER_BOUND = 15; // In seconds.
    /**
     * Range, in percent, that a dragged slope must stay within before the delegate is told.
     */
    private static final double SLOPE_LOWER_BOUND = -100;
    private static final double SLOPE_UPPER_BOUND = 100;
    /**
     * Delay after pressing the selected segment before longPressRunnable turns the press into a
     * drag.
     */
    private static final long DRAG_LONG_PRESS_INTERVAL = 600; // In ms.

    /**
     * Fractional zoom step: increaseZoom multiplies xScaleFactor by 1.25 and decreaseZoom by 0.75.
     */
    static final float ZOOM_DELTA = 0.25f;
    /**
     * Pixel gap kept between the axis lines and the plotted area.
     */
    private static final float AXIS_SPACE = 2.5f;
    /**
     * Marks "no segment": used for no selection and for a touch that hits no segment.
     */
    private static final int NPOS = -1;

    /**
     * Chart-space segment: start and end are cumulative X positions (seconds in time mode, meters
     * in distance mode), and each end equals the next start; power is filled only in power and FTP
     * modes, slope and altitudes only in slope mode.
     */
    private static class Segment {
        private int start;
        private int end;
        private int power;
        private double slope;
        private int startAltitude;
        private int endAltitude;
    }

    /**
     * Type codes as tested by the is*Mode helpers: 0 power over time, 1 power over distance, 2 and
     * 4 slope over distance, 3 slope over time, 5 FTP percentage over time.
     */
    private int programType = 0;

    private float labelSize;
    private float axisLineLength;
    private float axisLabelSep;
    /**
     * Pixel sizes of the bottom label band and the left label band, computed in onMeasure; the
     * plot is placed right of yAxisOffset and above xAxisOffset.
     */
    private float xAxisOffset;
    private float yAxisOffset;
    /**
     * Pixels per X unit and per Y unit, recomputed by calculateUnits at every draw from the view
     * size, xScaleFactor and maxYReference.
     */
    private float widthUnit;
    private float heightUnit;
    /**
     * Horizontal zoom multiplier applied inside widthUnit; applyScale keeps it at least 0.001.
     */
    private float xScaleFactor = 1.0f;
    /**
     * How many pixels the plot is scrolled left; applyTranslation never lets it go below 0, so the
     * program start never moves right of the Y axis.
     */
    private float xTranslateOffset;

    private float borderWidth;
    private float activeBorderWidth;
    /**
     * Minimum segment width in pixels for drawSegmentNumber to print a number.
     */
    private float thresholdSegmentWidth;
    private float segmentNumberSize;
    private float handleWidth;
    private int metRed;
    private int axisColor;
    private int activeSegmentColor;

    /**
     * Index into segments of the highlighted segment, or NPOS; set by touches and by
     * setSelectedIndex.
     */
    private int selectedIndex = NPOS;
    /**
     * May be null; every call site checks it before notifying.
     */
    private com.torritix.myetraining.v2.gui.ProgramEditor.ProgramEditorDelegate delegate;
    private final CustomTouchListener touchListener = new CustomTouchListener();
    /**
     * Shared by getFormattedDistance and both axis titles; each user resets its length first, so a
     * result must be turned into a String before the next user runs.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    private final List<Segment> segments = new ArrayList<>();
    /**
     * Largest Y value in the chart (power or altitude), or 100 when every value is 0; sets both
     * heightUnit and the Y tick step.
     */
    private int maxYReference;

    /**
     * Set by scaleAndRecenter and consumed by the next onDraw, where the view width is known.
     */
    private boolean mustScaleAndRecenterOnNextDraw;

    private final RoundUtils roundTo5 = new RoundUtils(5);
    private final RoundUtils roundTo15 = new RoundUtils(15);
    private final RoundUtils roundTo10 = new RoundUtils(10);

    /**
     * Scratch drawing objects reused across draws; drawSegmentNumber reads rectf exactly as
     * drawSegments left it.
     */
    private final Path path = new Path();

    private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private final RectF rectf = new RectF();

    /**
     * Touch position where a press on the selected segment began; drag deltas are measured from
     * here, not from the previous event.
     */
    private final PointF startPoint = new PointF();
    /**
     * Length of the selected segment (end minus start) captured at press time; drag results are
     * this plus the rounded delta.
     */
    private int startDragDuration;
    /**
     * Holds the segment's power in power and FTP modes but its slope in slope mode.
     */
    private double startDragPower;
    /**
     * True only between the long-press timer firing and the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean isDragging;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the view; it runs longPressRunnable.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Affects only label text and titles (km or miles, meters or feet); segment values stay in
     * meters.
     */
    private int distanceUnits = Constants.DistanceUnits.KILOMETERS;

    /**
     * True from a press on the selected segment until release, a pan, or a drag start;
     * longPressRunnable checks it before starting a drag.
     */
    private boolean longPressStarted;

    public void setDelegate(com.torritix.myetraining.v2.gui.ProgramEditor.ProgramEditorDelegate delegate) {
        this.delegate = delegate;
    }
    
    //Interface between program and editor. displayProgram will display the program in the editor
    public void displayProgram(List<Program.Segment> program) {
        // Rebuilds the internal list from scratch each call, so the chart always mirrors exactly
        // the list passed in.
        segments.clear();

        int x1 = 0; // Current position in time mode (seconds).
        int x2 = 0; // Current position in distance mode.
        int y = 0;  // Lowest altitude reached.
        // Power and FTP programs: getDuration is in minutes and becomes whole seconds, e.g. 2.5
        // gives 150 s starting where the previous segment ended. Types outside 0 to 5 add no
        // segments at all.
        if (isPowerMode() || isFtpMode()){
            for (Program.Segment segment : program) {
                if (isTimeMode()) {
                    int end = x1 + (int) (segment.getDuration() * 60);
                    Segment seg = new Segment();
                    seg.start = x1;
                    seg.end = end;
                    seg.power = segment.getPower();
                    segments.add(seg);
                    x1 = end;
                } else if (isDistanceMode()) {
                    int end = x2 + segment.getDistance();
                    Segment seg = new Segment();
                    seg.start = x2;
                    seg.end = end;
                    seg.power = segment.getPower();
                    segments.add(seg);
                    x2 = end;
                }
            }
        }


        if(isSlopeMode()) {
            int y1 = 0;

            for (Program.Segment segment : program) {
                // In time mode the covered length is estimated in meters assuming 30 km/h.
                double length = isDistanceMode() ? segment.getDistance()
                        : segment.getDuration() * 60 / 3600 * 30 * 1000;

                // Altitude change is length times slope percent: a 1000 m segment at -5 % gives y2
                // = y1 - 50, with the int cast truncating toward zero.
                double slope = (segment.getSlope());
                int y2 = (int) (y1 + length * slope / 100);
                y = Math.min(y,y2);

                // The same cumulative X bookkeeping as in power mode, now also storing the
                // segment's start and end altitude.
                if (isTimeMode()) {
                    int end = x1 + (int) (segment.getDuration() * 60);
                    Segment seg = new Segment();
                    seg.start = x1;
                    seg.end = end;
                    seg.slope = slope;
                    seg.startAltitude = y1;
                    seg.endAltitude = y2;
                    segments.add(seg);

                    x1 = end;
                } else if (isDistanceMode()) {
                    int end = x2 + segment.getDistance();
                    Segment seg = new Segment();
                    seg.start = x2;
                    seg.end = end;
                    seg.startAltitude = y1;
                    seg.endAltitude = y2;
                    seg.slope = slope;
                    segments.add(seg);

                    x2 = end;
                }
                // Chains altitudes so each segment starts at the altitude where the previous one
                // ended.
                y1 = y2;
            }

            // Lifts the whole profile so its lowest point is 0: altitudes 0, -50, -20 give y = -50
            // and become 50, 0, 30, keeping every altitude non-negative for the Y axis.
            if(y < 0) {
                for(Segment segment : segments){
                    segment.startAltitude = segment.startAltitude - y;
                    segment.endAltitude = segment.endAltitude - y;
                }
            }
        }

        // Units and scale are recomputed at draw time, so requesting a redraw is enough.
        invalidate();
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Stores the index without requesting a redraw, so the highlight changes on the next draw.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Defers fitting to onDraw, which runs after layout when getWidth has its real value.
     */
    public void scaleAndRecenter(boolean animated) {
        mustScaleAndRecenterOnNextDraw = true;
    }

    /**
     * Zoom acts only on X and leaves xTranslateOffset in pixels unchanged, so the visible content
     * shifts as the scale changes.
     */
    public void increaseZoom() {
        applyScale(1 + ZOOM_DELTA);
    }

    public void decreaseZoom() {
        applyScale(1 - ZOOM_DELTA);
    }

    public int getProgramType() {
        return programType;
    }

    /**
     * displayProgram reads the type when it builds segments, so the type must be set before the
     * program is displayed.
     */
    public void setProgramType(int programType) {
        this.programType = programType;
    }

    public int getDistanceUnits() {
        return distanceUnits;
    }

    /**
     * Read only while drawing labels; a redraw is needed for the new units to appear.
     */
    public void setDistanceUnits(int distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    /**
     * Returns 0 for an index outside the list, and also for power or FTP segments, whose altitudes
     * are never set.
     */
    public int getStartAltitude(int index) {
        if (index < 0 || index >= segments.size()) {
            return 0;
        }
        return segments.get(index).startAltitude;
    }

    public int getEndAltitude(int index) {
        if (index < 0 || index >= segments.size()) {
            return 0;
        }
        return segments.get(index).endAltitude;
    }

    public ProgramEditor(Context context) {
        super(context);
        init();
    }

    public ProgramEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dimensions and colors are re-read from resources on every measure pass, before any draw
        // uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources res = getResources();
        labelSize = res.getDimension(R.dimen.v2_editor_label_size);
        axisLineLength = res.getDimension(R.dimen.v2_editor_axis_line_length);
        axisLabelSep = res.getDimension(R.dimen.v2_editor_axis_label_sep);
        borderWidth = res.getDimension(R.dimen.v3_program_editor_border_width);
        activeBorderWidth = res.getDimension(R.dimen.v3_program_editor_active_border_width);
        handleWidth = res.getDimension(R.dimen.v3_program_editor_handle_width);


        /*
         * Assuming that the widest label on the Y axis is e.g. 11.5, we use
         * that to calculate the total width of the Y axis area.
         */
        paint.setTextSize(labelSize);
        // Measures a five-digit string as the widest expected Y label.
        paint.getTextBounds("00000", 0, 5, rect);
        // Left band = label width plus label height (room for the rotated title) plus two
        // separators plus the tick length.
        yAxisOffset = rect.width() + rect.height() + axisLabelSep * 2 + axisLineLength;

        /*
         * Similarly to above, but for height.
         */
        xAxisOffset = rect.height() + axisLabelSep * 4 + axisLineLength;
        // Threshold and size for segment numbers, used only by drawSegmentNumber.
        thresholdSegmentWidth = res.getDimension(R.dimen.v3_editor_threshold_segment_width);
        segmentNumberSize = res.getDimension(R.dimen.v3_editor_segment_number_size);

        metRed = ResourcesCompat.getColor(getResources(), R.color.met_red, null);
        axisColor = ResourcesCompat.getColor(getResources(), R.color.gray60, null);
        activeSegmentColor = ResourcesCompat.getColor(getResources(), R.color.v3_program_editor_active_segment_bg, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Units must be fresh before anything is converted to pixels, because the size, the zoom
        // or the segments may have changed since the last draw.
        calculateUnits();

        if (mustScaleAndRecenterOnNextDraw) {
            mustScaleAndRecenterOnNextDraw = false;

            // Set the scale so that the whole program's width matches the editor width.
            xScaleFactor = getMinScale();
            // Recomputed because widthUnit depends on the new xScaleFactor.
            calculateUnits();

            // If the scaled width of the whole program is less than Y axis width do not translate.
            if (!segments.isEmpty() && widthFromTime(segments.get(segments.size() - 1).end) < yAxisOffset) {
                // Pins a very short program to the left edge instead of leaving it scrolled.
                xTranslateOffset = 0;
            }
        }

        // Axes are painted after the segments so their black bands cover any part of a segment
        // that extends under them.
        drawSegments(canvas);
        drawAxes(canvas);
    }

    private void init() {
        // In a layout preview this fills in a sample program before the listener is attached.
        setupEditMode();
        setOnTouchListener(touchListener);
    }

    private void setupEditMode() {
        // isInEditMode is true only inside the layout editor preview; there the view shows two
        // 30-second segments of 100 W and 150 W in the default type 0.
        if (isInEditMode()) {
            List<Program.Segment> program = new ArrayList<>();
            Program.Segment segment = new Program.Segment();
            segment.setDuration(0.5);
            segment.setPower(100);
            program.add(segment);
            segment = new Program.Segment();
            segment.setDuration(0.5);
            segment.setPower(150);
            program.add(segment);
            displayProgram(program);
        }
    }

    /**
     * Finds the segment under a screen point: X must fall in the segment's [start, end) pixel
     * range and Y at or below its top edge; the first match wins, otherwise NPOS.
     */
    private int getSegmentIndex(float x, float y) {
        for (int index = 0; index < segments.size(); ++index) {
            Segment segment = segments.get(index);
            float startOfSegment = widthFromTime(segment.start);
            float endOfSegment = widthFromTime(segment.end);

            if (startOfSegment <= x && x < endOfSegment) {
                /*
                 * The power line is not horizontal to the x axis and thus we have to find the intersection
                 * point of the vertical line from the startPoint.x with the power line...
                 */

                if (isPowerMode() || isFtpMode()) {
                    // Screen Y grows downward, so y >= top means on or below the bar's top; there
                    // is no lower limit, so a touch in the X-axis band under a bar also hits it.
                    if (y >= heightFromPower(segment.power)) {
                        return index;
                    }
                } else if (isSlopeMode()) {
                    // In slope mode the top edge is sloped, so the altitude at this X is
                    // interpolated first and compared in the same way.
                    if (y >= heightFromPower(interpolateAltitudeFromWidth(segment, x))){
                        return index;
                    }
                }
            }
        }

        return NPOS;
    }

    /**
     * Returns the zoom at which the whole program fills the plot width. With width 1000,
     * yAxisOffset 100 and 600 s total: absoluteWidth = 600 * 10 + 100 = 6100, scale = 900 / 6100 ≈
     * 0.148, widthUnit ≈ 1.48 px, so the program spans about 885 px.
     */
    private float getMinScale() {
        int totalDuration = 0;
        for (Segment segment : segments) {
            totalDuration += (segment.end - segment.start);
        }

        // Get absolute width form total duration. What is retuned is not our widthFromTime()!
        float absoluteWidth = absoluteWidthFromTime(totalDuration);

        return (getWidth() - yAxisOffset) / absoluteWidth;
    }

    private float getOffsetToCenter() {
        float xOffsetOfSelectedSegmentToCenter = xTranslateOffset;
        if (selectedIndex != NPOS) {
            Segment selectedSegment = segments.get(selectedIndex);
            float centerOfRange = getWidth() * 0.5f + yAxisOffset;
            int segmentCenter = selectedSegment.start + (int) ((selectedSegment.end - selectedSegment.start) * 0.5f);
            float segmentCenterToScreenCenter = segmentCenter * widthUnit - centerOfRange;
            xOffsetOfSelectedSegmentToCenter = segmentCenterToScreenCenter;
        }
        return xOffsetOfSelectedSegmentToCenter;
    }

    /**
     * Formats seconds as mm:ss below one hour and HH:mm:ss from one hour: 75 gives 01:15 and 3725
     * gives 01:02:05.
     */
    private String getFormattedTime(int time) {
        Calendar calendar = ProgramEditor.calendar;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The calendar is lenient by default, so a SECOND value above 59 rolls over into minutes
        // and hours.
        calendar.set(Calendar.SECOND, time);
        Date date = calendar.getTime();
        sMinSecFormat.setTimeZone(calendar.getTimeZone());
        sHourMinSecFormat.setTimeZone(calendar.getTimeZone());
        if (time >= 3600) {
            return sHourMinSecFormat.format(date);
        } else {
            return sMinSecFormat.format(date);
        }
    }

    /**
     * Distance arrives in meters and is shown in km, or converted to miles, with at most one
     * decimal: 1500 gives 1.5 in km.
     */
    private String getFormattedDistance(int distance) {
        double distanceInKilometers = (double) distance / 1000;
        stringBuilder.setLength(0);
        if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
            stringBuilder.append(sDecimalFormat.format(distanceInKilometers));
        } else {
            double distanceInMiles = Converters.convertKilometersToMiles(distanceInKilometers);
            stringBuilder.append(sDecimalFormat.format(distanceInMiles));
        }
        return stringBuilder.toString();
    }

    /**
     * Picks the drag limits for the current mode: percentage bounds in FTP mode, watt bounds
     * otherwise.
     */
    private int getPowerUpperBound() {
        return isFtpMode() ? PERCENTAGE_UPPER_BOUND : POWER_UPPER_BOUND;
    }

    private int getPowerLowerBound() {
        return isFtpMode() ? PERCENTAGE_LOWER_BOUND : POWER_LOWER_BOUND;
    }

    /**
     * These predicates split programType into a Y kind (power, slope, FTP) and an X kind (time,
     * distance); types 2 and 4 answer every predicate alike.
     */
    private boolean isPowerMode() {
        return programType == 0 || programType == 1;
    }

    private boolean isSlopeMode() {
        return programType == 3 || programType == 4 || programType == 2;
    }

    private boolean isTimeMode() {
        return programType == 0 || programType == 3 || programType == 5;
    }

    private boolean isDistanceMode() {
        return programType == 1 || programType == 4 || programType == 2;
    }

    private boolean isFtpMode() {
        return programType == 5;
    }

    /**
     * Computes the maximum value on the Y axis (power, or altitude in slope mode) and the
     * size in pixels of one X unit and one Y unit, taking the current xScaleFactor into account.
     */
    private void calculateUnits() {
        maxYReference = 0;

        if (segments != null) {
            for (Segment segment : segments) {
                if (isSlopeMode()) {
                    maxYReference = Math.max(maxYReference, segment.startAltitude);
                    maxYReference = Math.max(maxYReference, segment.endAltitude);
                } else {
                    maxYReference = Math.max(maxYReference, segment.power);
                }
            }
        }

        // Falls back to 100 when there are no segments or every value is 0, which avoids dividing
        // by zero for heightUnit.
        if (maxYReference == 0) {
            maxYReference = 100;
        }

        // At scale 1, 100 X units span the full view width: a 1000 px view gives 10 px per second
        // or meter.
        widthUnit = getWidth() * 0.01f * xScaleFactor;

        // Make plot use ~75% of height for power.
        heightUnit = getHeight() * 0.75f / maxYReference;
    }

    /**
     * Converts a Y value (power, percentage or altitude) to a screen Y above the bottom label
     * band; 0 maps to the axis line.
     */
    private float heightFromPower(int y) {
        return getHeight() - y * heightUnit - xAxisOffset;
    }

    /**
     * Converts a chart X to a screen X: with widthUnit 2, xTranslateOffset 50 and yAxisOffset 100,
     * X 30 maps to 60 - 50 + 100 = 110.
     */
    private float widthFromTime(int x) {
        return x * widthUnit - xTranslateOffset + yAxisOffset;
    }

    /**
     * Maps X at scale 1 with no scrolling; getMinScale uses it to measure the unzoomed program
     * width.
     */
    private float absoluteWidthFromTime(int x) {
        return x * getWidth() * 0.01f + yAxisOffset;
    }

    /**
     * Inverse of heightFromPower, truncated to int; dragging upward lowers y and so raises the
     * result.
     */
    private int powerFromHeight(float y) {
        return (int) ((getHeight() - xAxisOffset - y) / heightUnit);
    }

    /**
     * Inverse of widthFromTime, truncated toward zero: 110 maps back to (110 + 50 - 100) / 2 = 30
     * in the example above.
     */
    private int timeFromWidth(float x) {
        return (int) ((x + xTranslateOffset - yAxisOffset) / widthUnit);
    }

    /**
     * Ignores a factor of exactly 1 and any product that is not positive; otherwise it stores the
     * product, floored at 0.001, and redraws.
     */
    private void applyScale(float scaleFactor) {
        if (scaleFactor != 1) {
            float newScaleFactor = xScaleFactor * scaleFactor;
            if (newScaleFactor > 0) {
                xScaleFactor = Math.max(newScaleFactor, 0.001f);
                invalidate();
            }
        }
    }

    /**
     * Adds the pan distance in pixels and clamps at 0, so the view can't scroll left of the
     * program start.
     */
    private void applyTranslation(float xOffset) {
        if (xOffset != 0) {
            xTranslateOffset += xOffset;
            if (xTranslateOffset < 0) {
                xTranslateOffset = 0;
            }
            invalidate();
        }
    }

    /**
     * The black bands hide segment parts that are drawn beyond the plot edges, then ticks and
     * labels go on top.
     */
    private void drawAxes(Canvas canvas) {
        paint.reset();

        // Paint the background
        paint.setColor(Color.BLACK);
        rectf.set(0, 0, yAxisOffset, getHeight());
        canvas.drawRect(rectf, paint);
        rectf.set(0, getHeight() - xAxisOffset, getWidth(), getHeight());
        canvas.drawRect(rectf, paint);

        drawXAxis(canvas);
        drawYAxis(canvas);
    }

    /**
     * Draws the X axis line, X_AXIS_LINE_COUNT ticks with labels, and the centered axis title at
     * the bottom.
     */
    private void drawXAxis(Canvas canvas) {
        paint.reset();

        paint.setColor(axisColor);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // Axis line
        float x1 = yAxisOffset - AXIS_SPACE;
        float y1 = getHeight() - xAxisOffset + AXIS_SPACE;
        canvas.drawLine(x1, y1, getWidth(), y1, paint);

        // X values
        int region = timeFromWidth(yAxisOffset);
        // X values at the left and right edges of the visible plot; their difference is the
        // visible range.
        int screenTimeEnd = timeFromWidth(getWidth());

        int rangeTime = screenTimeEnd - region;
        // Tick step is the visible range over the tick count, rounded up with roundTo15: a 600 s
        // range gives 75 before rounding.
        int tick = roundTo15.roundUp((int) Math.ceil(rangeTime * 1d / X_AXIS_LINE_COUNT));
        // The first tick is moved onto the roundTo5 grid so labels fall on steady values while
        // scrolling.
        region = roundTo5.roundUp(region);


        for (int index = 0; index < X_AXIS_LINE_COUNT; ++index) {
            float x = widthFromTime(region);
            canvas.drawLine(x, y1, x, y1 + axisLineLength, paint);

            String stringValue;
            if (isTimeMode()) {
                stringValue = getFormattedTime(region);
            } else {
                stringValue = getFormattedDistance(region);
            }

            // Skip labels that would overflow the right edge.
            paint.getTextBounds(stringValue, 0, stringValue.length(), rect);
            // Baseline placed below the tick mark and separator, shifted down by half the label
            // height.
            float y2 = getHeight() - xAxisOffset + axisLineLength + axisLabelSep + rect.height() * 0.5f;
            if (x + rect.width() * 0.5f <= getWidth()) {
                canvas.drawText(stringValue, x, y2, paint);
            }
            region += tick;
        }

        // Draw the axis title.
        stringBuilder.setLength(0);
        // Title text follows the X kind; for an unknown type neither branch runs and an empty
        // title is drawn.
        if (isTimeMode()) {
            stringBuilder.append(getResources().getString(R.string.time)).append(" (").append(getResources().getString(R.string.hhmmss)).append(")");
        } else if (isDistanceMode()) {
            stringBuilder.append(getResources().getString(R.string.distance));
            if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                stringBuilder.append(" (").append(getResources().getString(R.string.unit_km)).append(")");
            } else {
                stringBuilder.append(" (").append(getResources().getString(R.string.unit_miles)).append(")");
            }
        }
        String stringValue = stringBuilder.toString();
        paint.getTextBounds(stringValue, 0, stringValue.length(), rect);
        float xPos;
        float yPos;
        // Centered horizontally (text align is CENTER) and placed at the bottom of the label band.
        xPos = getWidth() * 0.5f;
        yPos = getHeight() - rect.height() * 0.5f;
        canvas.drawText(stringValue, xPos, yPos, paint);

    }

    /**
     * Draws the Y axis line, Y_AXIS_LINE_COUNT ticks from 0 upward, their labels and a rotated
     * title.
     */
    private void drawYAxis(Canvas canvas) {
        paint.reset();

        paint.setColor(axisColor);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // Axis line
        float x2 = yAxisOffset - AXIS_SPACE;
        float x1 = x2 - axisLineLength;
        canvas.drawLine(x2, getHeight() - xAxisOffset, x2, 0, paint);

        int region = 0;
        // Step is maxYReference over the tick count, rounded up with roundTo10: 300 gives 20
        // before rounding.
        int tick = roundTo10.roundUp((int) Math.ceil(maxYReference * 1d / Y_AXIS_LINE_COUNT));

        for (int index = 0; index < Y_AXIS_LINE_COUNT; ++index) {
            float y = heightFromPower(region);
            canvas.drawLine(x1, y, x2, y, paint);

            String stringValue = "";

            if (isPowerMode() || isFtpMode()) {
                stringValue += region;
            } else {
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    // Altitudes are stored in meters and printed without decimals, or converted to
                    // feet for non-metric units.
                    stringValue += String.format("%1$.0f", (double) region);
                } else {
                    stringValue += String.format("%1$.0f", Converters.convertMetersToFeet((double) region));
                }
            }

            // Skip labels that would not fit vertically.
            paint.getTextBounds(stringValue, 0, stringValue.length(), rect);
            float xPos = yAxisOffset - rect.width() * 0.5f - axisLabelSep * 0.5f;
            // The test reduces to rect.height() <= y, so a label that would stick out above the
            // top edge is left out.
            if (getHeight() - y + rect.height() <= getHeight()) {
                canvas.drawText(stringValue, xPos, y, paint);
            }
            region += tick;
        }

        // Draw left label
        canvas.save();
        stringBuilder.setLength(0);
        // FTP is checked first, then slope; every other type gets the power title in watts.
        if (isFtpMode()) {
            stringBuilder.append(getResources().getString(R.string.percentage)).append(" (").append("%").append(")");
        } else
        if (isSlopeMode()) {
            stringBuilder.append(getResources().getString(R.string.altitude));
            stringBuilder.append(" (");
            if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                stringBuilder.append(getResources().getString(R.string.unit_meters));
            } else {
                stringBuilder.append(getResources().getString(R.string.unit_feet));
            }
            stringBuilder.append(")");
        } else {
            stringBuilder.append(getResources().getString(R.string.power)).append(" (").append(getResources().getString(R.string.unit_watt)).append(")");
        }
        String stringValue = stringBuilder.toString();
        paint.getTextBounds(stringValue, 0, stringValue.length(), rect);
        float xPos;
        float yPos;
        xPos = rect.height();
        yPos = getHeight() * 0.5f;
        // Rotating the canvas about the text anchor draws the title reading upward along the left
        // band; save and restore undo the rotation for later drawing.
        canvas.rotate(-90, xPos, yPos);
        canvas.drawText(stringValue, xPos, yPos, paint);
        canvas.restore();
    }

    /**
     * Draws every visible segment as a filled shape with a border, clipped to the plot area, then
     * the handles of the selected segment.
     */
    private void drawSegments(Canvas canvas) {
        paint.reset();

        boolean mustShowSegmentNumbers = mustShowSegmentNumbers();

        for (int index = 0; index < segments.size(); ++index) {
            boolean selected;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            Segment segment = segments.get(index);

            selected = index == selectedIndex;

            float startOfSegment = widthFromTime(segment.start);
            float endOfSegment = widthFromTime(segment.end);

            // Segments entirely left of the view or right of its right edge are skipped.
            if (endOfSegment <= 0 || startOfSegment >= getWidth()) {
                continue;
            }

            if (isPowerMode() || isFtpMode()) {
                // Clips the bar to the area between the Y axis band and the right edge.
                startOfSegment = Math.max(startOfSegment, yAxisOffset);
                endOfSegment = Math.min(endOfSegment, getWidth());

                rectf.top = heightFromPower(segment.power);
                rectf.bottom = getHeight() - xAxisOffset;
                rectf.left = startOfSegment;
                rectf.right = endOfSegment;

                if (selected) {
                    paint.setColor(metRed);
                } else {
                    paint.setColor(Color.BLACK);
                }
                // Paints the full bar in the border color, then the inset rectangle below in the
                // fill color, so only a strokeWidth rim of the first one shows.
                canvas.drawRect(rectf, paint);

                int color = selected ? (isDragging ? metRed : activeSegmentColor) : Color.WHITE;
                paint.setColor(color);
                float strokeWidth = selected ? activeBorderWidth : borderWidth;
                // An unselected bar keeps its bottom edge, so its rim shows only on the top and
                // sides; a selected bar is inset on all four sides.
                canvas.drawRect(rectf.left + strokeWidth, rectf.top + strokeWidth,
                        rectf.right - strokeWidth, selected ? rectf.bottom - strokeWidth : rectf.bottom,
                        paint);

                if (mustShowSegmentNumbers) {
                    drawSegmentNumber(canvas, index);
                }
            }

            if (isSlopeMode()) {
                float startOfSegmentTemp = startOfSegment;
                float endOfSegmentTemp = endOfSegment;

                startOfSegment = Math.max(startOfSegment, yAxisOffset);
                int startAltitude = segment.startAltitude;
                // When the left end was clipped, the altitude at the cut is interpolated so the
                // visible edge still lies on the segment's slope line.
                if(startOfSegment != startOfSegmentTemp){
                    startAltitude = interpolateAltitudeFromWidth(segment, startOfSegment);
                }
                endOfSegment = Math.min(endOfSegment, getWidth());

                int endAltitude = segment.endAltitude;
                if(endOfSegment != endOfSegmentTemp){
                    endAltitude = interpolateAltitudeFromWidth(segment, endOfSegment);
                }

                // Color the area
                if (selected) {
                    paint.setColor(metRed);
                } else {
                    paint.setColor(Color.BLACK);
                }

                // Make the path.
                path.reset();
                // The outer trapezoid runs along the axis line from start to end, then up to the
                // end altitude and back to the start altitude.
                path.moveTo(startOfSegment, getHeight() - xAxisOffset);
                path.lineTo(endOfSegment, getHeight() - xAxisOffset);
                path.lineTo(endOfSegment, heightFromPower(endAltitude));
                path.lineTo(startOfSegment, heightFromPower(startAltitude));
                path.close();
                canvas.drawPath(path, paint);

                int color = selected ? (isDragging ? metRed : activeSegmentColor) : Color.WHITE;
                paint.setColor(color);

                // Make the outline path.
                path.reset();
                float strokeWidth = selected ? activeBorderWidth : borderWidth;
                float selectedBorderYShift = selected ? strokeWidth : 0;
                // The inner path is inset by strokeWidth on the sides and top; for a selected
                // segment its bottom moves down into the axis band, which drawAxes later paints
                // over.
                path.moveTo(startOfSegment + strokeWidth, getHeight() - xAxisOffset + selectedBorderYShift);
                path.lineTo(endOfSegment - strokeWidth, getHeight() - xAxisOffset + selectedBorderYShift);
                path.lineTo(endOfSegment - strokeWidth, heightFromPower(endAltitude) + strokeWidth);
                path.lineTo(startOfSegment + strokeWidth, heightFromPower(startAltitude) + strokeWidth);
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        // Handles are drawn last so they sit above every segment.
        drawHandles(canvas);
    }

    /**
     * Altitude at a screen X along the segment's straight line: for start 0, end 1000 and
     * altitudes 10 to 60, slope is 0.05 and intercept 10, so chart X 400 gives 30.
     */
    private int interpolateAltitudeFromWidth(Segment segment, float width) {
        float slope = (float) (segment.endAltitude - segment.startAltitude) // (y1-y0)
                / (segment.end - segment.start); //(x1-x0)
        float intercept = segment.endAltitude - segment.end * slope;
        return Math.round(slope * timeFromWidth(width) + intercept);
    }

    /**
     * Centers the 1-based index inside rectf, which the caller must have just set to the segment's
     * bar.
     */
    private void drawSegmentNumber(Canvas canvas, int index) {
        boolean selected = index == selectedIndex;

        paint.reset();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(selected ? Color.WHITE : Color.BLACK);
        paint.setTextSize(segmentNumberSize);
        float y = (rectf.top + rectf.bottom) * 0.5f;
        float x = (rectf.left + rectf.right) * 0.5f;

        // A bar narrower than thresholdSegmentWidth gets no number.
        if (rectf.width() >= thresholdSegmentWidth) {
            String stringValue = "" + (index + 1);
            paint.getTextBounds(stringValue, 0, stringValue.length(), rect);
            y += rect.height();
            x -= rect.width() * 0.5f;
            canvas.drawText(stringValue, x, y, paint);
        }
    }

    /**
     * Draws two white circles with black edges for the selected segment: one at the middle of its
     * top edge and one on its right end, halfway between the axis line and that top.
     */
    private void drawHandles(Canvas canvas) {
        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        if (selectedIndex != NPOS && selectedIndex < segments.size()) {
            Segment segment = segments.get(selectedIndex);

            float startOfSegment = widthFromTime(segment.start);
            float endOfSegment = widthFromTime(segment.end);

            if (endOfSegment <= 0 || startOfSegment >= getWidth()) {
                return;
            }

            startOfSegment = Math.max(startOfSegment, yAxisOffset);
            endOfSegment = Math.min(endOfSegment, getWidth());
            int startAltitude = segment.startAltitude, endAltitude = segment.endAltitude;

            // Same clipping and interpolation as drawSegments, so the handles follow the visible
            // part of a partly scrolled-out segment.
            if (startOfSegment != widthFromTime(segment.start)) {
                startAltitude = interpolateAltitudeFromWidth(segment, startOfSegment);
            }
            if (endOfSegment != widthFromTime(segment.end)) {
                endAltitude = interpolateAltitudeFromWidth(segment, endOfSegment);
            }

            float watermarkY = 0;

            if (isPowerMode() || isFtpMode()) {
                watermarkY = heightFromPower(segment.power);
            } else if (isSlopeMode()) {
                // In slope mode the top handle sits at the average of the two visible end
                // altitudes.
                int altituteToWatermark = (startAltitude + endAltitude) / 2;
                watermarkY = heightFromPower(altituteToWatermark);
            }

            // Half of this sum is the midpoint between the axis line and the handle's Y, where the
            // end handle is placed.
            float heightOfAxisAndNode = getHeight() - xAxisOffset + watermarkY;
            float watermarkX = (startOfSegment + endOfSegment) * 0.5f;
            canvas.drawCircle(watermarkX, watermarkY, handleWidth * 0.5f, paint);
            canvas.drawCircle(endOfSegment, heightOfAxisAndNode * 0.5f, handleWidth * 0.5f, paint);

            // Edges
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            // Repeating the circles in STROKE style adds a 2 px black edge around each white fill.
            canvas.drawCircle(watermarkX, watermarkY, handleWidth * 0.5f, paint);
            canvas.drawCircle(endOfSegment, heightOfAxisAndNode * 0.5f, handleWidth * 0.5f, paint);
        }
    }

    /**
     * With this returning false, drawSegments draws no segment numbers.
     */
    private boolean mustShowSegmentNumbers() {
        return false;
    }

    /**
     * Turns raw touches into selection, long-press drags, panning and pinch zoom; selection and
     * drag arming happen in onTouch, and movement in the scroll callback.
     */
    private class CustomTouchListener implements OnTouchListener {

        /**
         * Scroll callbacks either drag the selected segment's values or pan the chart, depending
         * on isDragging.
         */
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN keeps the rest of the gesture flowing to this listener.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float currentTouchX = e2.getX();
                float currentTouchY = e2.getY();

                if (isDragging) {
                    // Deal with segment duration (either distance or time)
                    int start = timeFromWidth(startPoint.x);
                    int current = timeFromWidth(currentTouchX);
                    int delta = current - start;

                    // Positive deltas round up and negative ones round down with roundTo5, moving
                    // away from zero.
                    int newDuration = startDragDuration + (delta > 0 ? roundTo5.roundUp(delta) : roundTo5.roundDown(delta));
                    // Reports only a positive change of at least DURATION_LOWER_BOUND that differs
                    // from the start value, and only when this event itself moved more than 1.5 px
                    // horizontally.
                    if (delegate != null
                            && newDuration > 0
                            && newDuration != startDragDuration
                            && newDuration >= DURATION_LOWER_BOUND
                            && Math.abs(distanceX) > 1.5) {
                        if (isTimeMode()) {
                            delegate.onSegmentDurationChanged(selectedIndex, newDuration);
                        } else if (isDistanceMode()) {
                            delegate.onSegmentDistanceChanged(selectedIndex, newDuration);
                        }
                    }

                    // Deal with power and slope
                    start = powerFromHeight(startPoint.y);
                    current = powerFromHeight(currentTouchY);
                    delta = current - start;

                    // In FTP mode the delta is not rounded, so every Y unit of movement changes
                    // the percentage by 1.
                    if (isFtpMode()) {
                        int newPercentage = (int) startDragPower + delta;
                        if (newPercentage >= getPowerLowerBound()
                                && newPercentage <= getPowerUpperBound()
                                && newPercentage != (int) startDragPower
                                && Math.abs(distanceY) > 1.5
                                && delegate != null) {
                            delegate.onSegmentPowerChanged(selectedIndex, newPercentage);
                        }
                    } else if (isPowerMode()) {
                        // In watt mode the delta is rounded with roundTo5, the same way as the
                        // duration.
                        int newPower = (int) startDragPower + (delta > 0 ? roundTo5.roundUp(delta) : roundTo5.roundDown(delta));
                        if (newPower >= getPowerLowerBound()
                                && newPower <= getPowerUpperBound()
                                && newPower != (int) startDragPower
                                && Math.abs(distanceY) > 1.5
                                && delegate != null) {
                            delegate.onSegmentPowerChanged(selectedIndex, newPower);
                        }
                    } else if (isSlopeMode()) {
                        Segment segment = null;
                        if (selectedIndex >= 0 && selectedIndex < segments.size()) {
                            segment = segments.get(selectedIndex);
                        }

                        // Here delta is an altitude difference, because heightUnit was derived
                        // from altitudes in slope mode.
                        double newSlope = (delta > 0 ? roundTo5.roundUp(delta) : roundTo5.roundDown(delta));
                        // (altitude difference / (distance in m, or duration * 30 km/h expressed in m/s)) * 100
                        double denominatorForAngle;
                        if (isDistanceMode()) {
                            denominatorForAngle = Math.abs(segment.end - segment.start);
                        } else {
                            // In time mode the length is estimated at 30 km/h, about 8.33 m/s: 120
                            // s gives 1000 m, matching the 500 m per minute used in
                            // displayProgram.
                            denominatorForAngle = 30 / 3.6 * Math.abs(segment.end - segment.start); // convert km/h to m/s because duration is in seconds
                        }

                        // Converts the altitude change to a percent over the segment length: 20 m
                        // over 1000 m gives 2, which is added to the slope saved at press time.
                        double angle = (newSlope / denominatorForAngle) * 100;
                        newSlope = startDragPower + angle;

                        if (newSlope >= SLOPE_LOWER_BOUND
                                && newSlope <= SLOPE_UPPER_BOUND
                                && newSlope != startDragPower
                                && Math.abs(distanceY) > 1.5
                                && delegate != null) {
                            delegate.onSegmentSlopeChanged(selectedIndex, newSlope);
                        }
                    }
                } else if (selectedIndex == NPOS || !longPressStarted || getSegmentIndex(currentTouchX, currentTouchY) != selectedIndex) {
                    longPressStarted = false;
                    // Deal with translation
                    if (!segments.isEmpty()) {
                        float firstSegmentStartX = widthFromTime(segments.get(0).start);
                        // GestureDetector gives distanceX as previous minus current X, so a
                        // positive value is a swipe left; swipes right are applied only while the
                        // program start is scrolled past the axis.
                        if (distanceX > 0 || firstSegmentStartX < yAxisOffset) {
                            applyTranslation(distanceX);
                        }
                    }
                }
                return true;
            }
        });

        /**
         * Pinch zoom changes only the X scale, from the horizontal span of the fingers.
         */
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Ratio of the horizontal finger span now to the previous one; a previous span of
                // 0 makes it infinite or NaN, which the check below discards.
                float scaleFactor = detector.getCurrentSpanX() / detector.getPreviousSpanX();
                if (!Float.isInfinite(scaleFactor) && !Float.isNaN(scaleFactor)) {
                    // Limits one step to between 0.001 and 2.5 times the current zoom.
                    scaleFactor = Math.min(2.5f, Math.max(0.001f, scaleFactor));
                    applyScale(scaleFactor);
                }
                return true; //true to continue, false to reset scaleFactor to 1.0f;
            }
        });

        private CustomTouchListener() {
            // The detector's own long press is turned off because long presses come from
            // longPressRunnable, and a detector long press would stop it reporting scrolls.
            gestureDetector.setIsLongpressEnabled(false);
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Compared with the plain action codes, so secondary-pointer events fall through to
            // the detectors only.
            int event = e.getAction();

            if (event == MotionEvent.ACTION_UP || event == MotionEvent.ACTION_CANCEL) {
                boolean dragging = isDragging;
                isDragging = false;
                longPressStarted = false;
                // Cancels a pending timer, so a press released within DRAG_LONG_PRESS_INTERVAL
                // never starts a drag.
                mainHandler.removeCallbacks(longPressRunnable);
                invalidate();
                // The flag is read before being cleared so the delegate hears about the end of a
                // drag only if one actually started.
                if (dragging && delegate != null) {
                    delegate.onSegmentEditingEnded(selectedIndex);
                }
            } else if (event == MotionEvent.ACTION_DOWN) {
                float currentTouchX = e.getX();
                float currentTouchY = e.getY();
                int index = getSegmentIndex(currentTouchX, currentTouchY);
                // A second press on the selected segment arms the drag and saves its starting
                // values; the drag only begins when the timer fires.
                if (index == selectedIndex && selectedIndex != NPOS) {
                    longPressStarted = true;
                    startPoint.x = currentTouchX;
                    startPoint.y = currentTouchY;
                    if (isPowerMode() || isFtpMode()) {
                        startDragPower = segments.get(selectedIndex).power;
                    } else if (isSlopeMode()) {
                        startDragPower = segments.get(selectedIndex).slope;
                    }
                    // Segment length in X units, used as the base for the dragged duration or
                    // distance.
                    startDragDuration = segments.get(selectedIndex).end - segments.get(selectedIndex).start;
                    mainHandler.postDelayed(longPressRunnable, DRAG_LONG_PRESS_INTERVAL);
                    if (delegate != null) {
                        delegate.onSegmentSelected(selectedIndex);
                    }
                } else {
                    // A press elsewhere selects the segment under the finger, or clears the
                    // selection with NPOS on an empty area, and notifies the delegate.
                    selectedIndex = index;
                    invalidate();
                    if (delegate != null) {
                        delegate.onSegmentSelected(selectedIndex);
                    }
                }
            }

            // The scale detector sees every event; the gesture detector gets events only while no
            // pinch is in progress.
            scaleGestureDetector.onTouchEvent(e);
            return !scaleGestureDetector.isInProgress() && gestureDetector.onTouchEvent(e);
        }
    }

    /**
     * Starts the drag when the delay elapses, but only if no release or pan has cleared
     * longPressStarted in the meantime.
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
}
