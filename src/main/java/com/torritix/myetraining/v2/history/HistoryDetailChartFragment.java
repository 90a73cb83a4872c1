/*
 * Builds the charts for one history record: line charts of speed, power, cadence and heart rate
 * against time, and stacked bar charts of heart-rate zone and power zone counters. Data comes from
 * the host's HistoryController. onStart copies samples, zones and counters into the fragment's own
 * lists. initializeDataSeries turns them into achartengine series and running maxima, and onResume
 * builds each chart view into its FrameLayout anchor. createChartRenderer gives the shared
 * renderer setup that each chart method then adjusts, and refreshPowerZonesChart reloads only the
 * power-zone data and chart.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoryDetailChartFragment extends Fragment {

    /**
     * Axis maxima used when the matching data maximum is zero, so an axis never spans 0 to 0.
     */
    private static final double DEFAULT_MAX_TIME = 1.0;
    private static final double DEFAULT_MAX_SPEED = 100.0;
    private static final double DEFAULT_MAX_POWER = 100.0;
    private static final double DEFAULT_MAX_CADENCE = 100.0;
    private static final double DEFAULT_MAX_HEART_RATE = 100.0;
    private static final double DEFAULT_MAX_HR_ZONE = 100.0;
    private static final double DEFAULT_MAX_POWER_ZONE = 200.0;

    /**
     * Headroom added above the line charts' data maxima so the highest point is not drawn on the
     * top edge; zone charts do not use it.
     */
    private static final double MAX_Y_PADDING = 5.0;

    private FrameLayout speedChartLayout;
    private FrameLayout powerChartLayout;
    private FrameLayout cadenceChartLayout;
    private FrameLayout heartRateChartLayout;
    private FrameLayout hrZoneChartLayout;
    private View hrZonesUnavailableLabel;
    private FrameLayout powerZoneChartLayout;
    private View powerZonesUnavailableLabel;
    private View powerZoneSwitchButton;
    private TextView powerZoneChartTitleLabel;

    /**
     * Stays null when the host does not implement HistoryController; onStart then falls back to
     * kilometres with empty data, and the switch button does nothing.
     */
    private HistoryController controller;

    /**
     * Filled by clearing and re-adding on each onStart, so a restart does not append a second copy
     * of the controller's lists.
     */
    private final List<HistoryRecord.Sample> samples = new ArrayList<>();
    private final List<HistoryRecord.HrZone> hrZones = new ArrayList<>();
    private final List<HistoryRecord.PowerZone> powerZones = new ArrayList<>();

    private XYSeries speedSeries;
    private XYSeries powerSeries;
    private XYSeries cadenceSeries;
    private XYSeries heartRateSeries;
    /**
     * Indexed in parallel with hrZones and powerZones: entry i is the count for zone i, drawn on a
     * y-axis titled in seconds.
     */
    private int []hrZoneCounters;
    private int []powerZoneCounters;
    /**
     * One single-point series per zone, so every bar is its own series and can get its own colour
     * in the stacked chart.
     */
    private List<XYSeries> hrZoneSeries = new ArrayList<>();
    private List<XYSeries> powerZoneSeries = new ArrayList<>();

    private int distanceUnits;

    /**
     * Running maxima filled by initializeDataSeries; they start at zero and are only raised by
     * Math.max, never reset.
     */
    private double maxTime;
    private double maxSpeed;
    private int maxPower;
    private int maxCadence;
    private int maxHeartRate;
    private int maxHrZone;
    private int maxPowerZone;

    /**
     * Set once any plotted sample has a heart rate above zero; onStart uses it to choose between
     * the HR zone chart and its unavailable label.
     */
    private boolean hasHrData;

    public static HistoryDetailChartFragment newInstance() {
        return new HistoryDetailChartFragment();
    }

    /**
     * Takes the host as the controller only when it implements HistoryController.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HistoryController) {
            controller = (HistoryController) context;
        }
    }

    /**
     * The four line series are created once per fragment instance, so they outlive view recreation
     * and are emptied in initializeDataSeries rather than replaced.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        speedSeries = new XYSeries("speed");
        powerSeries = new XYSeries("power");
        cadenceSeries = new XYSeries("cadence");
        heartRateSeries = new XYSeries("heartRate");
    }

    /**
     * Caches the chart anchors and labels; onStart, onResume and refreshPowerZonesChart all expect
     * these references to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_chart, container, false);
        speedChartLayout = view.findViewById(R.id.speed_chart_anchor_point);
        powerChartLayout = view.findViewById(R.id.power_chart_anchor_point);
        cadenceChartLayout = view.findViewById(R.id.cadence_chart_anchor_point);
        heartRateChartLayout = view.findViewById(R.id.heart_rate_chart_anchor_point);
        hrZoneChartLayout = view.findViewById(R.id.heart_rate_zone_chart_anchor_point);
        hrZonesUnavailableLabel = view.findViewById(R.id.hr_zones_unavailable_label);
        powerZoneChartLayout = view.findViewById(R.id.power_zone_chart_anchor_point);
        powerZonesUnavailableLabel = view.findViewById(R.id.power_zones_unavailable_label);
        powerZoneSwitchButton = view.findViewById(R.id.power_zones_switch_button);
        powerZoneChartTitleLabel = view.findViewById(R.id.power_zones_chart_title_label);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (controller != null) {
            distanceUnits = controller.getParameters().getDistanceUnits();

            // Copies the controller's list contents into this fragment's own lists; a null list
            // from the controller leaves the local list empty.
            samples.clear();
            List<HistoryRecord.Sample> samples = controller.getSamples();
            if (samples != null) {
                this.samples.addAll(samples);
            }

            hrZones.clear();
            List<HistoryRecord.HrZone> hrZones = controller.getHrZones();
            if (hrZones != null) {
                this.hrZones.addAll(hrZones);
            }
            hrZoneCounters = controller.getHrZoneCounters();

            powerZones.clear();
            List<HistoryRecord.PowerZone> powerZones = controller.getPowerZones();
            if (powerZones != null) {
                this.powerZones.addAll(powerZones);
            }
            powerZoneCounters = controller.getPowerZoneCounters();

        } else {
            distanceUnits = Constants.DistanceUnits.KILOMETERS;
        }

        // Must run before the visibility checks below, because it is what sets hasHrData.
        initializeDataSeries();

        // INVISIBLE keeps the chart's layout space while the label covers the case with no zones
        // or no heart-rate readings.
        if (hrZones.isEmpty() || (!hasHrData)) {
            hrZoneChartLayout.setVisibility(View.INVISIBLE);
            hrZonesUnavailableLabel.setVisibility(View.VISIBLE);
        } else {
            hrZoneChartLayout.setVisibility(View.VISIBLE);
            hrZonesUnavailableLabel.setVisibility(View.GONE);
        }

        // The unavailable label is shown only when there are no power zones and the controller is
        // using the parameter zones; empty history zones show nothing.
        if (powerZones.isEmpty()) {
            if (controller != null && controller.isUsingParametersPowerZones()) {
                powerZonesUnavailableLabel.setVisibility(View.VISIBLE);
            } else {
                powerZonesUnavailableLabel.setVisibility(View.GONE);
            }
        } else {
            powerZonesUnavailableLabel.setVisibility(View.GONE);
        }

        // The title tells whether the bars use the current parameter zones or the zones stored
        // with the history record.
        if (controller != null) {
            if (controller.isUsingParametersPowerZones()) {
                powerZoneChartTitleLabel.setText(R.string.power_zones_chart_title_current);
            } else {
                powerZoneChartTitleLabel.setText(R.string.power_zones_chart_title_history);
            }

            if (controller.mustShowPowerZoneSwitchButton()) {
                powerZoneSwitchButton.setVisibility(View.VISIBLE);
            } else {
                powerZoneSwitchButton.setVisibility(View.GONE);
            }
        }

        // Sends the opposite of the current zone source to the controller as a
        // SET_USING_PARAMETERS_POWER_ZONES event; the click changes no chart itself.
        powerZoneSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controller != null) {
                    boolean usingParameters = !controller.isUsingParametersPowerZones();
                    Bundle event = HistoryController.Events.make(HistoryController.Events.SET_USING_PARAMETERS_POWER_ZONES);
                    event.putBoolean(HistoryController.Keys.VALUE, usingParameters);
                    controller.handleEvent(event);
                }
            }
        });
    }

    /**
     * Rebuilds every chart on each resume; removeAllViews keeps repeated resumes from stacking
     * chart views, and each chart has its own try so one failing chart does not stop the rest.
     */
    @Override
    public void onResume() {
        super.onResume();

        speedChartLayout.removeAllViews();
        try {
            View chartView = createSpeedChart();
            speedChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        powerChartLayout.removeAllViews();
        try {
            View chartView = createPowerChart();
            powerChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        cadenceChartLayout.removeAllViews();
        try {
            View chartView = createCadenceChart();
            cadenceChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        heartRateChartLayout.removeAllViews();
        try {
            View chartView = createHeartRateChart();
            heartRateChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        hrZoneChartLayout.removeAllViews();
        try {
            View chartView = createHrZoneChart();
            hrZoneChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        powerZoneChartLayout.removeAllViews();
        try {
            View chartView = createPowerZoneChart();
            powerZoneChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Turns the copied samples and zone counters into chart series and maxima. On an empty sample
     * list it logs and returns before clearing anything, so the zone series are not built either.
     */
    private void initializeDataSeries() {
        if (samples.isEmpty()) {
            Logging.warning("Nessun campione!");
            return;
        }

        powerSeries.clear();
        speedSeries.clear();
        cadenceSeries.clear();
        heartRateSeries.clear();
        hrZoneSeries.clear();
        powerZoneSeries.clear();

        // Usiamo un campione ogni 5.
        int k = 5;

        // With k = 5, twelve samples give points from indices 0, 5 and 10 only; the maxima also
        // come from these plotted samples alone.
        for (int i = 0; i < samples.size(); i += k) {
            HistoryRecord.Sample sample = samples.get(i);
            double time = sample.getTime();
            // Sample time is in seconds and the x-axis in minutes: 90 s becomes 1.5.
            double minutes = time / 60.0;
            double speed = sample.getSpeed();
            // Speed is converted before it is added and before it feeds maxSpeed, so the axis
            // range matches the plotted units.
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                speed = Converters.convertKilometersToMiles(speed);
            }
            speedSeries.add(minutes, speed);
            powerSeries.add(minutes, sample.getPower());
            cadenceSeries.add(minutes, sample.getCadence());
            heartRateSeries.add(minutes, sample.getHeartRate());

            maxTime = Math.max(maxTime, minutes);
            maxSpeed = Math.max(maxSpeed, speed);
            maxPower = Math.max(maxPower, sample.getPower());
            maxCadence = Math.max(maxCadence, sample.getCadence());
            maxHeartRate = Math.max(maxHeartRate, sample.getHeartRate());

            if (sample.getHeartRate() > 0) {
                hasHrData = true;
            }
        }

        // Each counter becomes one series with a single point at x = i; the series name comes from
        // the zone at the same index, so the counter array and zone list must line up.
        if (hrZoneCounters != null) {
            for (int i = 0; i < hrZoneCounters.length; ++i) {
                int counter = hrZoneCounters[i];
                maxHrZone = Math.max(maxHrZone, counter);
                XYSeries series = new XYSeries(hrZones.get(i).getName());
                series.add(i, counter);
                hrZoneSeries.add(series);
            }
        }

        // Same layout as the HR zones: one single-point series per power zone, with x equal to the
        // zone index.
        if (powerZoneCounters != null) {
            for (int i = 0; i < powerZoneCounters.length; ++i) {
                int counter = powerZoneCounters[i];
                maxPowerZone = Math.max(maxPowerZone, counter);
                XYSeries series = new XYSeries(powerZones.get(i).getName());
                series.add(i, counter);
                powerZoneSeries.add(series);
            }
        }
    }

    /**
     * Speed line chart in the chosen distance unit, with x from 0 to the last plotted minute.
     */
    private View createSpeedChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(speedSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();

        if (this.distanceUnits == Constants.DistanceUnits.KILOMETERS) {
            renderer.setYTitle(resources.getString(R.string.speed) + " (" + resources.getString(R.string.unit_km_h) + ")");
        } else {
            renderer.setYTitle(resources.getString(R.string.speed) + " (" + resources.getString(R.string.unit_miles_h) + ")");
        }

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(Color.GREEN);
        r.setLineWidth(resources.getDimension(R.dimen.history_record_chart_line_width));
        renderer.addSeriesRenderer(r);

        renderer.setXAxisMin(0);
        // A zero maxTime, as with no samples, gives a one-minute axis instead of an empty range.
        renderer.setXAxisMax(maxTime == 0.0 ? DEFAULT_MAX_TIME : maxTime);

        renderer.setYAxisMin(0);
        // Example: a top speed of 32.4 gives a y-axis up to 37.4; a top speed of zero gives 100.
        renderer.setYAxisMax(maxSpeed == 0.0 ? DEFAULT_MAX_SPEED : maxSpeed + MAX_Y_PADDING);

        // The 0.3f is the cubic line's smoothing factor; this chart has one series and one series
        // renderer, added in the same order.
        return ChartFactory.getCubeLineChartView(getContext(), dataset, renderer, 0.3f);
    }

    /**
     * Same shape as the speed chart: power in watts in red, padded by MAX_Y_PADDING, with 100 as
     * the fallback top.
     */
    private View createPowerChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(powerSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();
        renderer.setYTitle(resources.getString(R.string.power) + " (" + resources.getString(R.string.unit_watt) + ")");

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(Color.RED);
        r.setLineWidth(resources.getDimension(R.dimen.history_record_chart_line_width));
        renderer.addSeriesRenderer(r);

        renderer.setXAxisMin(0);
        renderer.setXAxisMax(maxTime == 0.0 ? DEFAULT_MAX_TIME : maxTime);

        renderer.setYAxisMin(0);
        renderer.setYAxisMax(maxPower == 0 ? DEFAULT_MAX_POWER : maxPower + MAX_Y_PADDING);

        return ChartFactory.getCubeLineChartView(getContext(), dataset, renderer, 0.3f);
    }

    /**
     * Cadence in rpm in yellow, using the same axis rules as the other line charts.
     */
    private View createCadenceChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(cadenceSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();
        renderer.setYTitle(resources.getString(R.string.cadence) + " (" + resources.getString(R.string.unit_rpm) + ")");

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(Color.YELLOW);
        r.setLineWidth(resources.getDimension(R.dimen.history_record_chart_line_width));
        renderer.addSeriesRenderer(r);

        renderer.setXAxisMin(0);
        renderer.setXAxisMax(maxTime == 0.0 ? DEFAULT_MAX_TIME : maxTime);

        renderer.setYAxisMin(0);
        renderer.setYAxisMax(maxCadence == 0 ? DEFAULT_MAX_CADENCE : maxCadence + MAX_Y_PADDING);

        return ChartFactory.getCubeLineChartView(getContext(), dataset, renderer, 0.3f);
    }

    /**
     * Heart rate in bpm in white; its context comes from getActivity where the other charts use
     * getContext.
     */
    private View createHeartRateChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(heartRateSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();
        renderer.setYTitle(resources.getString(R.string.hr) + " (" + resources.getString(R.string.unit_bpm) + ")");

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(Color.WHITE);
        r.setLineWidth(resources.getDimension(R.dimen.history_record_chart_line_width));
        renderer.addSeriesRenderer(r);

        renderer.setXAxisMin(0);
        renderer.setXAxisMax(maxTime == 0.0 ? DEFAULT_MAX_TIME : maxTime);

        renderer.setYAxisMin(0);
        renderer.setYAxisMax(maxHeartRate == 0 ? DEFAULT_MAX_HEART_RATE : maxHeartRate + MAX_Y_PADDING);

        return ChartFactory.getCubeLineChartView(getActivity(), dataset, renderer, 0.3f);
    }

    /**
     * Stacked bar chart with one bar per HR zone. Renderers are added in hrZones order, so
     * renderer i colours series i, which was built from counter i.
     */
    private View createHrZoneChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addAllSeries(hrZoneSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();
        renderer.setYTitle(resources.getString(R.string.hr_zones));

        // A zone colour that parses to 0 falls back to a random RGB colour (each part 0 to 254),
        // so such a bar can change colour on every rebuild.
        Random random = new Random();
        for (int i = 0; i < hrZones.size(); ++i) {
            HistoryRecord.HrZone zone = hrZones.get(i);
            int color = Utils.colorFromHexString(zone.getColor());
            if (color == 0) {
                color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
            }
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
            renderer.addXTextLabel(i, zone.getName());
        }

        // Bars sit at x = 0..n-1; starting at -0.8 leaves room left of the first bar, and the max
        // of n leaves room after the last.
        renderer.setXAxisMin(-0.8f);
        renderer.setXAxisMax(hrZones.size());

        renderer.setYAxisMin(0);
        // No padding here: the tallest bar reaches the top of the axis, and 100 is used when every
        // counter is zero.
        renderer.setYAxisMax(maxHrZone == 0 ? DEFAULT_MAX_HR_ZONE : maxHrZone);

        // These override the y title set above and the time-in-minutes x title from
        // createChartRenderer, so the axis reads in seconds and x has no title.
        renderer.setYTitle(resources.getString(R.string.time) + " (s)");
        renderer.setXTitle("");
        // Zero numeric x labels leaves only the zone names added with addXTextLabel.
        renderer.setXLabels(0);


        // Bar width comes from screen width in dp minus a margin (50 on phones, 300 on tablets),
        // halved on tablets, turned into pixels and shared among the zones.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int xPadding = 50;
        if (isTablet) {
            xPadding = 300;
        }

        float span = getResources().getConfiguration().screenWidthDp - xPadding;
        float zoneWidth = span;
        if (isTablet) {
            zoneWidth /= 2;
        }
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, zoneWidth, resources.getDisplayMetrics());
        // Example: a 411 dp phone at density 2.625 with 5 zones gives 361 dp, about 947.6 px, so
        // each bar is about 189.5 px; a bar is never narrower than 10 px.
        float width = Math.max(10.0f, barWidth / (float)hrZones.size());
        renderer.setBarWidth(width);

        return ChartFactory.getBarChartView(getContext(), dataset, renderer, BarChart.Type.STACKED);
    }

    /**
     * Power zone version of the HR zone chart with the same colour, axis and bar-width rules, fed
     * from powerZones and powerZoneSeries.
     */
    private View createPowerZoneChart() {
        Resources resources = getResources();
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addAllSeries(powerZoneSeries);

        XYMultipleSeriesRenderer renderer = createChartRenderer();
        renderer.setYTitle(resources.getString(R.string.power_zones));

        // createChartRenderer has already set the label size from a dimension; this call replaces
        // it for this chart only.
        renderer.setLabelsTextSize(7.0f);

        Random random = new Random();
        for (int i = 0; i < powerZones.size(); ++i) {
            HistoryRecord.PowerZone zone = powerZones.get(i);
            int color = Utils.colorFromHexString(zone.getColor());

            if (color == 0) {
                color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
            }
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
            renderer.addXTextLabel(i, zone.getName());
        }

        renderer.setXAxisMin(-0.8f);
        renderer.setXAxisMax(powerZones.size());

        renderer.setYAxisMin(0);
        // The fallback top is 200 here, where the HR zone chart uses 100.
        renderer.setYAxisMax(maxPowerZone == 0 ? DEFAULT_MAX_POWER_ZONE : maxPowerZone);

        renderer.setYTitle(resources.getString(R.string.time) + " (s)");
        renderer.setXTitle("");
        renderer.setXLabels(0);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int xPadding = 50;
        if (isTablet) {
            xPadding = 300;
        }

        float span = getResources().getConfiguration().screenWidthDp - xPadding;
        float zoneWidth = span;
        if (isTablet) {
            zoneWidth /= 2;
        }
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, zoneWidth, resources.getDisplayMetrics());
        float width = Math.max(10.0f, barWidth / (float)powerZones.size());
        renderer.setBarWidth(width);

        return ChartFactory.getBarChartView(getContext(), dataset, renderer, BarChart.Type.STACKED);
    }

    /**
     * Common renderer for all six charts: no pan or zoom, no legend, grey grid, sizes and label
     * counts from resources, and a time-in-minutes x title that the zone charts replace.
     */
    private XYMultipleSeriesRenderer createChartRenderer() {
        Resources resources = getResources();

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        renderer.setPanEnabled(false, false);
        renderer.setZoomRate(0.2f);
        renderer.setZoomEnabled(false, false);

        renderer.setShowLegend(false);
        renderer.setShowGrid(true);

        renderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.history_record_chart_axis_title_size));

        int top = (int)resources.getDimension(R.dimen.history_record_chart_margin_top);
        int left = (int)resources.getDimension(R.dimen.history_record_chart_margin_left);
        int bottom = (int)resources.getDimension(R.dimen.history_record_chart_margin_bottom);
        int right = (int)resources.getDimension(R.dimen.history_record_chart_margin_right);

        // achartengine reads the margins array in top, left, bottom, right order.
        renderer.setMargins(new int[]{top, left, bottom, right});

        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(getResources().getDimension(R.dimen.history_record_chart_label_padding));
        renderer.setLabelsTextSize(getResources().getDimension(R.dimen.history_record_chart_label_size));

        renderer.setGridColor(Color.GRAY);

        renderer.setXTitle(resources.getString(R.string.time) + " (" + resources.getString(R.string.unit_minutes) + ")");

        // The x and y label counts come from integer resources, so they can differ by device
        // configuration.
        int xLabels = getResources().getInteger(R.integer.generic_history_record_chart_x_label_count);
        renderer.setXLabels(xLabels);

        int yLabels = getResources().getInteger(R.integer.generic_history_record_chart_y_label_count);
        renderer.setYLabels(yLabels);

        renderer.setPointSize(10.0f);

        return renderer;
    }

    /**
     * Reloads power zones and counters from the controller and redraws only that chart, its
     * unavailable label and its title. It returns at once without a controller and expects the
     * views from onCreateView to exist.
     */
    public void refreshPowerZonesChart() {
        if (controller == null) {
            return;
        }

        powerZones.clear();
        List<HistoryRecord.PowerZone> powerZones = controller.getPowerZones();
        if (powerZones != null) {
            this.powerZones.addAll(powerZones);
        }

        powerZoneCounters = controller.getPowerZoneCounters();

        // The series are rebuilt from scratch, but maxPowerZone is only raised by Math.max, so the
        // y-axis keeps the highest count seen since the fragment was created.
        powerZoneSeries.clear();
        if (powerZoneCounters != null) {
            for (int i = 0; i < powerZoneCounters.length; ++i) {
                int counter = powerZoneCounters[i];
                maxPowerZone = Math.max(maxPowerZone, counter);
                XYSeries series = new XYSeries(this.powerZones.get(i).getName());
                series.add(i, counter);
                powerZoneSeries.add(series);
            }
        }

        powerZoneChartLayout.removeAllViews();
        try {
            View chartView = createPowerZoneChart();
            powerZoneChartLayout.addView(chartView);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // Same rule as in onStart: the label appears only when there are no zones and the
        // parameter zones are in use.
        if (this.powerZones.isEmpty()) {
            if (controller.isUsingParametersPowerZones()) {
                powerZonesUnavailableLabel.setVisibility(View.VISIBLE);
            } else {
                powerZonesUnavailableLabel.setVisibility(View.GONE);
            }
        } else {
            powerZonesUnavailableLabel.setVisibility(View.GONE);
        }

        if (controller.isUsingParametersPowerZones()) {
            powerZoneChartTitleLabel.setText(R.string.power_zones_chart_title_current);
        } else {
            powerZoneChartTitleLabel.setText(R.string.power_zones_chart_title_history);
        }
    }
}
