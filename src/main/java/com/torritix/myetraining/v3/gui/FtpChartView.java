/*
 * Draws a power-over-time chart for a test. Each onDraw recomputes the pixels-per-second and
 * pixels-per-watt scales from the view size and the data, then draws axes, phase background bands,
 * the power line, a marker at the latest sample and dashed limit lines, in that order, so later
 * layers are painted over earlier ones. Data reaches the view through an inner adapter that wraps
 * an optional DataSource and substitutes defaults when none is set; in the layout editor a fixed
 * sample adapter is used instead. Every coordinate conversion depends on the axis offsets set in
 * onMeasure and on the scale and scroll fields set at the start of onDraw. One Paint, Rect and
 * RectF are shared by all drawing steps, so each step resets or reconfigures the paint before use.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.ftptest.FtpTestDriverFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FtpChartView extends View {
    /**
     * On phones the plot width always spans this many seconds (see calculateUnits), so the visible
     * window is four minutes wide.
     */
    private static final int DEFAULT_MAX_SECONDS = 240;
    /**
     * Floor for the power axis, so a chart with low or no data still spans at least 0 to 100.
     */
    private static final int DEFAULT_MAX_POWER = 100;

    /**
     * Phase delimiters are the end second of each phase, and phase colors are indexed in parallel
     * with them. A low or high power below zero turns off that limit line.
     */
    public interface DataSource {
        List<Data> getData();
        int getTotalSeconds();
        int[] getPhaseDelimiters();
        int[] getPhaseColors();
        int getLowPower();
        int getHighPower();
    }

    /**
     * Non-static so it can call the view's getResources and isTablet; init swaps in a sample
     * subclass in edit mode.
     */
    private class DataSourceAdapter {
        private DataSource dataSource;

        // Falls back to an empty list when no source or no data is available
        List<Data> getData() {
            List<Data> data = new ArrayList<>();

            // The source's getData is called twice, so it should return the same list both times.
            if (dataSource != null && dataSource.getData() != null) {
                data = dataSource.getData();
            }

            return data;
        }

        // Highest power in the data, never below DEFAULT_MAX_POWER
        int getMaxPower() {
            int value = 0;
            List<Data> data = getData();

            for (Data item : data) {
                value = Math.max(value, item.getPower());
            }

            return Math.max(value, DEFAULT_MAX_POWER);
        }

        // On tablets the total length from the source, otherwise the latest second in the data
        int getMaxSeconds() {
            // With no source on a tablet, this falls through to the latest second in the data.
            if (isTablet() && dataSource != null) {
                return dataSource.getTotalSeconds();
            }

            int value = 0;
            List<Data> data = getData();

            for (Data item : data) {
                value = Math.max(value, item.getSeconds());
            }

            return value;
        }

        int[] getDelimiters() {
            int[] delimiters = new int[0];

            // Without a source the array is empty, so no phase bands are drawn.
            if (dataSource != null) {
                delimiters = dataSource.getPhaseDelimiters();
            }

            return delimiters;
        }

        int[] getColors() {
            int[] colors = new int[0];

            if (dataSource != null) {
                colors = dataSource.getPhaseColors();
            }

            return colors;
        }

        int getPowerColor() {
            return ResourcesCompat.getColor(getResources(), R.color.met_dark_red, null);
        }

        // -1 means no lower limit
        int getLowPower() {
            return dataSource != null ? dataSource.getLowPower() : -1;
        }

        // -1 means no upper limit
        int getHighPower() {
            return dataSource != null ? dataSource.getHighPower() : -1;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final RectF rectf = new RectF();
    /**
     * UTC keeps the seconds-to-clock conversion in timeToDisplay free of offset or daylight-saving
     * shifts; both formats take this time zone.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat minSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private DataSourceAdapter adapter;

    private float labelSize;
    private float axisTickOffset;
    private float axisTickLength;
    /**
     * Horizontal scroll in pixels, subtracted from every x so older data moves off to the left.
     */
    private float translateX;

    private float timeUnit;
    private float powerUnit;
    private float offsetForVAxis;
    private float offsetForHAxis;

    public FtpChartView(Context context) {
        super(context);
        init();
    }

    public FtpChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FtpChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Does not redraw by itself; call refresh afterwards.
     */
    public void setDataSource(DataSource dataSource) {
        adapter.dataSource = dataSource;
    }

    /**
     * onDraw reads everything again from the source, so invalidating is enough to show new
     * samples.
     */
    public void refresh() {
        invalidate();
    }

    // Calculates label size, tick length and tick offset, and from them the space reserved for the axes
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources resources = getResources();
        labelSize = resources.getDimension(R.dimen.ftp_chart_label_size);
        axisTickLength = resources.getDimension(R.dimen.v2_editor_axis_line_length);
        axisTickOffset = resources.getDimension(R.dimen.v2_editor_axis_label_sep);

        paint.setTextSize(labelSize);
        // Four digits is the widest label reserved for the vertical axis; the horizontal margin
        // uses the same text height.
        paint.getTextBounds("0000", 0, 4, rect);

        offsetForVAxis = rect.width() + axisTickOffset + axisTickLength;
        offsetForHAxis = rect.height() + axisTickOffset + axisTickLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        calculateUnits();
        applyOffset();
        drawAxes(canvas);
        drawPhaseBackgrounds(canvas);
        drawData(canvas);
        drawCurrentPosition(canvas);
        drawPowerLimits(canvas);
    }

    // Pixels per second and per watt, leaving room for the axes
    private void calculateUnits() {
        // Example: on a phone with width 1000 and offsetForVAxis 100, timeUnit = 900 / 240 = 3.75
        // px per second.
        timeUnit = (getWidth() - offsetForVAxis) / (isTablet()? adapter.getMaxSeconds():DEFAULT_MAX_SECONDS);
        // Example: height 600, offsetForHAxis 50, max power 200 gives (600 - 50 - 25) / 200 =
        // 2.625 px per watt.
        powerUnit = (getHeight() - offsetForHAxis - 25/* just for offset of 25 px at the top of the chart */) / adapter.getMaxPower();
    }

    /**
     * Power 0 sits on the horizontal axis and larger values go up; with the numbers above, 200 W
     * maps to y = 25.
     */
    private float yFromPower(int power) {
        return getHeight() - offsetForHAxis - power * powerUnit;
    }

    /**
     * With no scroll, second 0 lands exactly on the vertical axis.
     */
    private float xFromSeconds(int seconds) {
        return seconds * timeUnit + offsetForVAxis - translateX;
    }

    /**
     * Inverse of xFromSeconds, rounded to the nearest second; with the numbers above, x = 1000
     * gives second 240.
     */
    private int secondsFromX(float x) {
        return Math.round((x + translateX - offsetForVAxis) / timeUnit);
    }

    private void init() {
        if (isInEditMode()) {
            // Sample data for the layout editor preview
            adapter = new DataSourceAdapter() {
                @Override
                public List<Data> getData() {
                    List<Data> powerData = new ArrayList<>();
                    powerData.add(Data.make(0, 100));
                    powerData.add(Data.make(5, 14));
                    powerData.add(Data.make(10, 48));
                    powerData.add(Data.make(15, 90));
                    powerData.add(Data.make(20, 56));
                    powerData.add(Data.make(25, 39));
                    powerData.add(Data.make(30, 78));
                    powerData.add(Data.make(35, 153));
                    powerData.add(Data.make(40, 191));
                    powerData.add(Data.make(45, 14));
                    powerData.add(Data.make(50, 63));
                    powerData.add(Data.make(55, 113));
                    powerData.add(Data.make(60, 181));
                    powerData.add(Data.make(65, 8));
                    powerData.add(Data.make(70, 179));
                    powerData.add(Data.make(75, 164));
                    powerData.add(Data.make(80, 44));
                    powerData.add(Data.make(85, 49));
                    powerData.add(Data.make(90, 44));
                    powerData.add(Data.make(95, 48));
                    powerData.add(Data.make(100, 58));
                    powerData.add(Data.make(150, 55));
                    powerData.add(Data.make(200, 63));
                    powerData.add(Data.make(250, 34));
                    powerData.add(Data.make(300, 117));
                    return powerData;
                }

                @Override
                public int[] getDelimiters() {
                    // Eight delimiters, matching the eight colors below one to one.
                    return new int[] { 30, 45, 60, 90, 120, 180, 230, 250 };
                }

                @Override
                public int[] getColors() {
                    return new int[] {
                            FtpTestDriverFragment.getMediumPhaseBackgroundColor(),
                            FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                            FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                            FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                            FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                            FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                            FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                            FtpTestDriverFragment.getMediumPhaseBackgroundColor(),
                    };
                }

                @Override
                int getLowPower() {
                    return 40;
                }

                @Override
                int getHighPower() {
                    return 50;
                }
            };
        } else {
            adapter = new DataSourceAdapter();
        }
    }

    // Scrolls the chart so that the latest second stays within the first 80% of the plot width.
    // Tablets fit the whole test into the plot width and are never scrolled.
    private void applyOffset() {
        // Example: timeUnit 3.75, latest second 300, plot width 900 gives 1125 - 720 = 405, so
        // second 300 lands at x = 820, which is 80% of the way across the plot.
        translateX = isTablet() ? 0 : Math.max(0, (adapter.getMaxSeconds() * timeUnit)-((getWidth()-offsetForVAxis)*.8f));
    }

    private void debugPrint(String message, Canvas canvas) {
        paint.setColor(0xFF0000FF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(20);
        canvas.drawText(message, getWidth()*.5f, 50, paint);
    }

    private boolean isTablet() {
        return getContext().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Calendar is lenient, so a SECOND value above 59 rolls over into minutes and hours: 125
     * becomes 02:05 and 3725 becomes 01:02:05 (hour format from one hour up).
     */
    private String timeToDisplay(int seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, seconds);

        Date date = calendar.getTime();
        minSecFormat.setTimeZone(calendar.getTimeZone());
        hourMinSecFormat.setTimeZone(calendar.getTimeZone());

        return seconds >= 60 * 60 ? hourMinSecFormat.format(date) : minSecFormat.format(date);
    }

    private float convertDip(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void drawAxes(Canvas canvas) {
        paint.reset();
        paint.setColor(getResources().getColor(R.color.gray60));
        paint.setTextSize(labelSize);

        // X axis
        canvas.drawLine(offsetForVAxis, getHeight()-offsetForHAxis, getWidth(), getHeight()-offsetForHAxis, paint);

        // Picks the largest interval that gives more than five gaps across the view, otherwise one
        // minute. Example: 3600 visible seconds gives 3600/900 = 4, then 3600/600 = 6, so ticks
        // fall every 10 minutes; 240 seconds falls back to 60.
        int[] secondsAccepted = { 15*60, 10*60, 5*60, 2*60, 60 }; // Max interval is 15 minutes
        // Seconds visible across the whole view width, including the axis margin.
        int secondsGap = secondsFromX(getWidth()) - secondsFromX(0);
        int seconds = -1;

        for (int i = 0; i < 5 && seconds < 0; i++) {
            if (secondsGap/secondsAccepted[i] > 5) {
                seconds = secondsAccepted[i];
            }
        }

        if (seconds < 0) {
            seconds = secondsAccepted[4];
        }

        int endAt = secondsFromX(getWidth());

        // Ticks start at second 0 and step by the chosen interval; those scrolled off the left
        // edge are skipped below.
        for (int i = 0; i < endAt; i+=seconds) {
            float x = xFromSeconds(i);

            if (x < 0) {
                continue;
            }

            // Draw tick
            canvas.drawLine(x, getHeight()-offsetForHAxis, x, getHeight()-offsetForHAxis+axisTickLength, paint);

            String label = "" + timeToDisplay(i);
            paint.getTextBounds(label, 0, label.length(), rect);

            // Baseline is placed one text height plus the label gap below the axis line.
            float yText = getHeight() - offsetForHAxis + rect.height() + axisTickOffset;

            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, x, yText, paint);
        }

        // Y axis
        int maxPower = adapter.getMaxPower();
        canvas.drawLine(offsetForVAxis, 0, offsetForVAxis, getHeight()-offsetForHAxis, paint);

        // Largest step giving at least five gaps. Example: maxPower 100 gives 100/50 = 2, then
        // 100/20 = 5, so the step is 20.
        int[] powerAccepted = { 50, 20, 10, 5 };

        int gap = -1;

        for (int i = 0; i < 4 && gap < 0; i++) {
            if (maxPower/powerAccepted[i] >= 5) {
                gap = powerAccepted[i];
            }
        }

        if (gap < 0) {
            gap = powerAccepted[3];
        }

        // The bound is strict, so with maxPower 100 and step 20 the labels are 0, 20, 40, 60, 80.
        for (int i = 0; i < maxPower; i+=gap) {
            float y = yFromPower(i);

            // Draw tick
            canvas.drawLine(offsetForVAxis-axisTickLength, y,offsetForVAxis, y, paint);

            String label = "" + i;
            paint.getTextBounds(label, 0, label.length(), rect);

            // The label is centered on this x, left of the tick, with its baseline at the tick's
            // height.
            float x = offsetForVAxis - rect.width() - axisTickOffset;

            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, x, y, paint);
        }
    }

    // Fills each phase up to its delimiter; the last phase extends to the right edge
    private void drawPhaseBackgrounds(Canvas canvas) {
        int[] delimiters = adapter.getDelimiters();
        // colors is read at the same index as delimiters, so it needs at least as many entries.
        int[] colors = adapter.getColors();

        // Second at which the previous band ended; the first band starts at second 0.
        int lastIndex = 0;
        paint.reset();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        for (int i = 0; i < delimiters.length; ++i) {
            int index = delimiters[i];

            // The phase ends left of the axis, so it is fully scrolled out; the next band's left
            // edge is clamped to the axis below.
            if (xFromSeconds(index) < offsetForVAxis) {
                continue;
            }

            if (xFromSeconds(lastIndex) > getWidth()) {
                continue;
            }

            // Clamps the band to the last visible second. Example: delimiters 30 and 45 with 240
            // visible seconds give bands 0–30 and 30–45, and the last is then stretched to 240.
            int end = Math.min(secondsFromX(getWidth()), index);

            if (i == delimiters.length-1 && end < secondsFromX(getWidth() )) {
                end = secondsFromX(getWidth());
            }

            float bottom = getHeight() - offsetForHAxis;
            float left = Math.max(offsetForVAxis, xFromSeconds(lastIndex));
            float right = xFromSeconds(end);

            rectf.set(left, 0, right, bottom);

            paint.setColor(colors[i]);
            canvas.drawRect(rectf, paint);
            lastIndex = end;
        }
    }

    private void drawData(Canvas canvas) {
        List<Data> dataSet = adapter.getData();
        // Set when a segment starting left of the axis is skipped, so a connector is drawn after
        // the loop.
        boolean hasStartData = false;
        int seconds = 0;
        int power = 0;
        int lastSeconds = 0;
        int lastPower = 0;
        int startSeconds = 0;
        // -1 marks that no segment has been drawn yet; the first drawn segment records its start
        // here.
        int startPower = -1;

        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(adapter.getPowerColor());
        paint.setStrokeWidth(convertDip(2.5f));

        for (int i = 0; i < dataSet.size(); ++i) {
            Data data = dataSet.get(i);

            // Samples outside the view are skipped entirely, so segments join consecutive visible
            // samples.
            if (xFromSeconds(data.seconds) < 0) {
                continue;
            }

            if (xFromSeconds(data.seconds) > getWidth()) {
                continue;
            }

            lastSeconds = seconds;
            lastPower = power;
            seconds = data.seconds;
            power = data.power;

            if (i > 0) {
                float startX = xFromSeconds(lastSeconds);

                // Segments that start between the left edge and the axis are not drawn, which
                // keeps the line clear of the label margin.
                if (startX < offsetForVAxis) {
                    hasStartData = true;
                } else {
                    if (startPower < 0) {
                        startSeconds = lastSeconds;
                        startPower = lastPower;
                    }

                    float endX = xFromSeconds(seconds);

                    canvas.drawLine(startX, yFromPower(lastPower), endX, yFromPower(power), paint);
                }
            }
        }

        // Joins the vertical axis to the first drawn point when earlier data lies left of the axis
        if (hasStartData) {
            canvas.drawLine(offsetForVAxis, yFromPower(startPower), xFromSeconds(startSeconds), yFromPower(startPower), paint);
        }
    }

    // Vertical line at the latest data point
    private void drawCurrentPosition(Canvas canvas) {
        List<Data> data = adapter.getData();

        if (data.isEmpty()) {
            return;
        }

        // The last list element is taken as the latest, so the list is expected in time order.
        float x = xFromSeconds(data.get(data.size()-1).seconds);
        int color = adapter.getPowerColor();

        paint.reset();
        paint.setStrokeWidth(convertDip(2.5f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);

        canvas.drawLine(x, 0, x, getHeight()-offsetForHAxis, paint);
    }

    // Dashed horizontal lines at the low and high power limits
    private void drawPowerLimits(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(adapter.getPowerColor());
        paint.setStrokeWidth(convertDip(1.5f));

        int power = adapter.getLowPower();

        // Dashes are drawn by hand: 4 dp on, 2 dp off, starting at the axis; the final dash may
        // run past the right edge.
        float dashLength = convertDip(4);
        float dashGap = convertDip(2);

        if (power >= 0) {
            float y = yFromPower(power);

            for (float x = offsetForVAxis; x < getWidth(); x += dashLength + dashGap) {
                canvas.drawLine(x, y, x + dashLength, y, paint);
            }
        }

        power = adapter.getHighPower();

        if (power >= 0) {
            float y = yFromPower(power);

            for (float x = offsetForVAxis; x < getWidth(); x += dashLength + dashGap) {
                canvas.drawLine(x, y, x + dashLength, y, paint);
            }
        }
    }

    /**
     * One sample: the power at an elapsed second, parcelable so samples can be written to and read
     * from a Parcel.
     */
    public static class Data implements Parcelable {
        public static Data make(int seconds, int power) {
            Data data = new Data();
            data.power = power;
            data.seconds = seconds;
            return data;
        }

        private int seconds;
        private int power;

        public int getSeconds() {
            return seconds;
        }

        public void setSeconds(int seconds) {
            this.seconds = seconds;
        }

        public int getPower() {
            return power;
        }

        public void setPower(int power) {
            this.power = power;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, seconds then power, must match the read order in the Parcel
            // constructor.
            dest.writeInt(this.seconds);
            dest.writeInt(this.power);
        }

        public Data() {
        }

        protected Data(Parcel in) {
            this.seconds = in.readInt();
            this.power = in.readInt();
        }

        /**
         * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
