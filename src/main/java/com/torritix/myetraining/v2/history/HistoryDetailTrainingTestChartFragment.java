/*
 * Plots a training's heart rate and power samples as two smoothed lines on one chart with a shared
 * y axis. On start it copies the samples from the hosting HistoryController, keeps every fifth one
 * and records the axis bounds in fields. On resume it rebuilds the chart from those series and
 * bounds and puts it into the layout found in onCreateView. Because onStart fills the fields that
 * createChart reads, the chart shows whatever the most recent start computed.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoryDetailTrainingTestChartFragment extends Fragment {

    /**
     * Sampling stride: the loop reads indices 0, 5, 10 and so on, so 23 samples yield at most 5
     * points.
     */
    private static final int SAMPLE_SERIES_STEP = 5;

    /**
     * minY starts at 100, so the lower y bound never rises above 100 even when every value is
     * higher.
     */
    private static final double DEFAULT_MIN_Y = 100;
    private static final double DEFAULT_MAX_Y = 100;
    private static final double DEFAULT_MAX_X = 100;

    /**
     * Set only when the host activity implements HistoryController; otherwise it stays null and
     * onStart loads no samples.
     */
    private HistoryController container;

    private XYSeries heartRateSeries;
    private XYSeries powerSeries;

    private double minY = DEFAULT_MIN_Y;
    private int maxY;
    private double maxX;

    private final List<HistoryRecord.Sample> samples = new ArrayList<>();

    private ViewGroup chartLayout;

    public static HistoryDetailTrainingTestChartFragment newInstance() {
        return new HistoryDetailTrainingTestChartFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HistoryController) {
            this.container = (HistoryController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        heartRateSeries = new XYSeries("heartRate");
        powerSeries = new XYSeries("power");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isEmpty guard means samples are fetched only on the first start; later starts reuse
        // the copied list.
        if (this.container != null && this.samples.isEmpty()) {
            this.samples.addAll(this.container.getSamples());
        }
        // Runs on every start, clearing and refilling both series from the stored samples.
        this.initializeDataSeries();
    }


    private void initializeDataSeries() {
        if (this.samples.isEmpty()) {
            Logging.warning("Nessun campione per l'allenamento!");
        } else {
            powerSeries.clear();
            heartRateSeries.clear();
            // Only every SAMPLE_SERIES_STEP-th sample is plotted; time is converted to minutes
            for (int i = 0; i < samples.size(); i += SAMPLE_SERIES_STEP) {
                HistoryRecord.Sample s = this.samples.get(i);
                // For example, a time of 90 becomes 1.5 on the x axis.
                double elapsedTime = s.getTime() / 60.0;
                int heartRate = s.getHeartRate();
                int power = s.getPower();
                // A sample is dropped unless both values are positive, so the two series always
                // share the same x values and zero readings never touch the bounds.
                if (heartRate > 0 && power > 0) {
                    heartRateSeries.add(elapsedTime, heartRate);
                    powerSeries.add(elapsedTime, power);
                    this.maxX = Math.max(maxX, elapsedTime);
                    // Heart rate and power share one y axis, so maxY takes the larger of both;
                    // with heart rate 150 and power 220 it becomes 220.
                    this.maxY = Math.max(Math.max(this.maxY, heartRate), power);
                    this.minY = Math.min(Math.min(this.minY, heartRate), power);
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_test_chart, container, false);
        this.chartLayout = view.findViewById(R.id.chart_anchor_point);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops charts from stacking up each time the fragment resumes.
        this.chartLayout.removeAllViews();
        View chart = createChart();
        this.chartLayout.addView(chart);
    }

    /**
     * Generates the chart.
     *
     * @return a graphical view
     */
    private View createChart() {
        // getActivity must be non-null here, which holds while the fragment is resumed.
        Resources res = getActivity().getResources();

        // Create a dataset to hold the series
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Series order matters: renderers are matched by index, so heart rate gets the green
        // renderer r and power the red r2.
        dataset.addSeries(heartRateSeries);
        dataset.addSeries(powerSeries);

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setPanEnabled(false, false);
        renderer.setZoomRate(0.2f);
        renderer.setZoomEnabled(false, false);
        renderer.setShowGrid(true);

        renderer.setShowLegend(false);
        renderer.setMargins(new int[]{
                (int) res.getDimension(R.dimen.history_test_chart_margin_top),
                (int) res.getDimension(R.dimen.history_test_chart_margin_left),
                (int) res.getDimension(R.dimen.history_test_chart_margin_bottom),
                (int) res.getDimension(R.dimen.history_test_chart_margin_right)});
        renderer.setGridColor(Color.GRAY);
        // Alpha 0 makes the margin area fully transparent.
        renderer.setMarginsColor(Color.argb(0, 255, 0, 0));

        renderer.setXLabels(this.getResources().getInteger(R.integer.training_test_history_record_chart_x_label_count));
        renderer.setYLabels(this.getResources().getInteger(R.integer.training_test_history_record_chary_y_label_count));

        renderer.setXTitle(this.getResources().getString(R.string.time) + " (" + res.getString(R.string.unit_minutes) + ")");
        renderer.setAxisTitleTextSize(this.getResources().getDimension(R.dimen.history_test_chart_axis_title_size));
        renderer.setLabelsTextSize(this.getResources().getDimension(R.dimen.history_test_chart_label_size));

        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(Color.GREEN);
        r.setLineWidth(res.getDimension(R.dimen.training_test_chart_line_width));
        XYSeriesRenderer r2 = new XYSeriesRenderer();
        r2.setColor(Color.RED);
        r2.setLineWidth(res.getDimension(R.dimen.training_test_chart_line_width));

        renderer.setXAxisMin(0);
        renderer.setYAxisMin(this.minY);
        // maxX stays 0 when no sample passed the filter, and the x axis then spans 0 to 100.
        renderer.setXAxisMax(this.maxX == 0 ? DEFAULT_MAX_X : this.maxX);
        // Adds 10 units of headroom above the top value, so 220 becomes 230; with no valid data
        // the axis tops out at 100.
        renderer.setYAxisMax(this.maxY == 0 ? DEFAULT_MAX_Y : this.maxY + 10);

        // Add single renderer to multiple renderer
        renderer.addSeriesRenderer(r);
        renderer.addSeriesRenderer(r2);
        // 0.3f is the curve smoothness passed to the cubic line chart.
        return ChartFactory.getCubeLineChartView(getActivity(), dataset, renderer, 0.3f);
    }
}
