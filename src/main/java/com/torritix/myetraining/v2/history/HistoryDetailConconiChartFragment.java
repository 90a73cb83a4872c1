/*
 * Draws a power–heart-rate chart for a Conconi test from the samples held by the hosting
 * HistoryController. onStart copies the samples once, then initializeDataSeries runs
 * ConconiAnalysis and fills five reused XYSeries: the averaged data points, two marker pairs
 * projected onto the analysis's two regression lines, and two segments through those pairs. While
 * it adds points, it widens the minX/maxX/minY/maxY bounds to cover everything added. onResume
 * then builds a fresh combined achartengine view from those series and bounds and puts it in the
 * anchor layout. The series are created in onCreate, so onCreate must run before onStart, and
 * onStart must run before onResume reads the series.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.conconi.ConconiAnalysis;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.ScatterChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoryDetailConconiChartFragment extends Fragment {
    /**
     * Watts added on each side of a marker pair so a regression segment runs past its two points;
     * markers at 150 and 250 give a segment from 130 to 270.
     */
    public static final int POINT_LINE_OFFSET = 20;
    /**
     * Padding added on every side of the computed bounds when the axes are set, so extreme points
     * are not drawn on the chart edge; bounds 100..300 give an axis from 80 to 320.
     */
    private static final int CHART_OFFSET = 20;
    /**
     * Fallback bounds returned by findMin and findMax when they get no values, as happens when the
     * analysis yields no averaged points; the X axis then spans -20 to 120 after padding.
     */
    private static final double CHART_DEFAULT_MIN = 0;
    private static final double CHART_DEFAULT_MAX = 100.0;

    /**
     * Filled from the container on the first onStart that finds it empty; later starts reuse this
     * list instead of asking the container again.
     */
    private final List<HistoryRecord.Sample> samples = new ArrayList<>();

    /**
     * Rerun on every onStart; its averaged points, indices, regression coefficients and vote feed
     * the series below.
     */
    private ConconiAnalysis analysis;
    /**
     * Set only when the hosting context implements HistoryController; while null, no samples are
     * loaded and nothing is plotted.
     */
    private HistoryController container;
    private ViewGroup chartLayout;

    private XYSeries p1p2Series;
    private XYSeries p3p4Series;
    /**
     * Two-point segments that span each marker pair plus POINT_LINE_OFFSET, drawn as lines.
     */
    private XYSeries linep1p2Series;
    private XYSeries linep3p4Series;
    private XYSeries dataSeries;

    /**
     * Set from the analysis vote in initializeDataSeries and read by createChart to include or
     * leave out the four marker and line series; it stays true until an analysis has run.
     */
    private boolean shouldDrawLines = true;

    public static HistoryDetailConconiChartFragment newInstance() {
        return new HistoryDetailConconiChartFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HistoryController) {
            container = (HistoryController) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The series are built here once and only cleared afterwards, so the same objects survive
        // repeated start and resume cycles.
        analysis = new ConconiAnalysis();
        p1p2Series = new XYSeries("p1p2");
        p3p4Series = new XYSeries("p3p4");
        linep1p2Series = new XYSeries("linep1p2");
        linep3p4Series = new XYSeries("linep3p4");
        dataSeries = new XYSeries("data");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != container) {
            // Copying only into an empty list keeps the first snapshot and stops samples being
            // added twice when the fragment restarts.
            if (samples.isEmpty()) {
                samples.addAll(container.getSamples());
            }
        }
        // Runs on every start, so the chart data is recomputed even when the samples were already
        // loaded.
        initializeDataSeries();
    }

    private void initializeDataSeries() {
        // With no samples the method returns before clearing anything, so the series, bounds and
        // shouldDrawLines keep their previous values; on a first start the bounds are still 0 and
        // the axes span -20 to 20.
        if (samples.isEmpty()) {
            Logging.warning("Nessun campione per l'allenamento!");
            return;
        }

        // Pulisci le serie esistenti
        p1p2Series.clear();
        p3p4Series.clear();
        linep1p2Series.clear();
        linep3p4Series.clear();
        dataSeries.clear();

        // Esegui l'analisi con ConconiAnalysis
        analysis.analyzeData(samples);

        // Usa i dati dall'analisi
        List<ConconiAnalysis.AverageData> averageData = analysis.getAverageDataList();

        // Prepara gli array per il calcolo dei massimi e minimi
        double[] powerValues = new double[averageData.size()];
        double[] hrValues = new double[averageData.size()];

        // Mostra le linee di regressione solo se il voto dell'analisi è positivo
        shouldDrawLines = analysis.getVote() > 0;

        // Popola la serie con i dati medi calcolati da ConconiAnalysis
        for (int i = 0; i < averageData.size(); i++) {
            ConconiAnalysis.AverageData avgSample = averageData.get(i);
            double power = avgSample.getPower();
            double hr = avgSample.getHeartRate();

            powerValues[i] = power;
            hrValues[i] = hr;

            // X is power and Y is heart rate, matching the axis titles set in createChart.
            dataSeries.add(power, hr);
        }

        Logging.debug("Elementi della serie dei dati: " + dataSeries.getItemCount());

        // Calcola i valori massimi e minimi per impostare i limiti del grafico
        maxX = findMax(powerValues);
        minX = findMin(powerValues);
        maxY = findMax(hrValues);
        minY = findMin(hrValues);

        // Calcola i punti per p1, p2, p3 e p4 utilizzando i dati medi
        int index1 = analysis.getIndex1();
        int index2 = analysis.getIndex2();
        int index3 = analysis.getIndex3();
        int index4 = analysis.getIndex4();

        // An index outside averageData, such as a negative one, yields null. A single null point
        // skips every marker and line below.
        ConconiAnalysis.AverageData p1Point = (index1 >= 0 && index1 < averageData.size()) ? averageData.get(index1) : null;
        ConconiAnalysis.AverageData p2Point = (index2 >= 0 && index2 < averageData.size()) ? averageData.get(index2) : null;
        ConconiAnalysis.AverageData p3Point = (index3 >= 0 && index3 < averageData.size()) ? averageData.get(index3) : null;
        ConconiAnalysis.AverageData p4Point = (index4 >= 0 && index4 < averageData.size()) ? averageData.get(index4) : null;

        // Calcola le coordinate y sulle rette
        if (p1Point != null && p2Point != null && p3Point != null && p4Point != null) {
            double xP1 = p1Point.getPower();
            // Each marker takes the power of its chosen averaged point but its heart rate from a
            // regression line (y = B1·x + K1), so it lies on the line rather than at the measured
            // value. p3 and p4 use B2 and K2.
            double yP1 = analysis.getB1() * xP1 + analysis.getK1();

            double xP2 = p2Point.getPower();
            double yP2 = analysis.getB1() * xP2 + analysis.getK1();

            double xP3 = p3Point.getPower();
            double yP3 = analysis.getB2() * xP3 + analysis.getK2();

            double xP4 = p4Point.getPower();
            double yP4 = analysis.getB2() * xP4 + analysis.getK2();

            // Aggiorna i minimi e i massimi globali
            minX = findMin(xP1, xP2, xP3, xP4, minX);
            maxX = findMax(xP1, xP2, xP3, xP4, maxX);
            minY = findMin(yP1, yP2, yP3, yP4, minY);
            maxY = findMax(yP1, yP2, yP3, yP4, maxY);

            // Aggiungi i punti p1, p2, p3, p4
            p1p2Series.add(xP1, yP1);
            p1p2Series.add(xP2, yP2);
            p3p4Series.add(xP3, yP3);
            p3p4Series.add(xP4, yP4);

            // Calcola e aggiungi le linee
            double m1 = (yP2 - yP1) / (xP2 - xP1);
            double q1 = yP1 - m1 * xP1;

            double m2 = (yP4 - yP3) / (xP4 - xP3);
            double q2 = yP3 - m2 * xP3;

            double startX1 = Math.min(xP1, xP2) - POINT_LINE_OFFSET;
            double endX1 = Math.max(xP1, xP2) + POINT_LINE_OFFSET;

            double startX2 = Math.min(xP3, xP4) - POINT_LINE_OFFSET;
            double endX2 = Math.max(xP3, xP4) + POINT_LINE_OFFSET;

            double startY1 = m1 * startX1 + q1;
            double endY1 = m1 * endX1 + q1;

            // The segment and its bound update are skipped when either end height is NaN, which
            // happens when both markers share the same power.
            if (!Double.isNaN(startY1) && !Double.isNaN(endY1)) {
                linep1p2Series.add(startX1, startY1);
                linep1p2Series.add(endX1, endY1);

                minX = findMin(startX1, endX1, minX);
                maxX = findMax(startX1, endX1, maxX);
                minY = findMin(startY1, endY1, minY);
                maxY = findMax(startY1, endY1, maxY);
            }

            double startY2 = m2 * startX2 + q2;
            double endY2 = m2 * endX2 + q2;

            // The second line follows the same rule but is checked on its own, so one segment can
            // be drawn without the other.
            if (!Double.isNaN(startY2) && !Double.isNaN(endY2)) {
                linep3p4Series.add(startX2, startY2);
                linep3p4Series.add(endX2, endY2);

                minX = findMin(startX2, endX2, minX);
                maxX = findMax(startX2, endX2, maxX);
                minY = findMin(startY2, endY2, minY);
                maxY = findMax(startY2, endY2, maxY);
            }
        }
    }

    /**
     * Returns the largest argument, or CHART_DEFAULT_MAX when it gets none. Callers pass the
     * current bound as an argument, so an updated bound never shrinks.
     */
    private static double findMax(double... numbers) {
        if (numbers.length == 0) {
            return CHART_DEFAULT_MAX;
        }

        double max = numbers[0];
        for (int i = 1; i < numbers.length; i++) {
            max = Math.max(max, numbers[i]);
        }
        return max;
    }

    /**
     * Mirror of findMax: returns the smallest argument, or CHART_DEFAULT_MIN for an empty argument
     * list.
     */
    private static double findMin(double... numbers) {
        if (numbers.length == 0) {
            return CHART_DEFAULT_MIN;
        }

        double min = numbers[0];
        for (int i = 1; i < numbers.length; i++) {
            min = Math.min(min, numbers[i]);
        }
        return min;
    }

    /**
     * Axis bounds written by initializeDataSeries and read by createChart, which adds CHART_OFFSET
     * padding.
     */
    private double maxX;
    private double minX;
    private double maxY;
    private double minY;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View sourceView = inflater.inflate(R.layout.v2_fragment_history_detail_test_chart,
                container, false);
        // The chart view is added to this anchor in onResume rather than inflated with the layout.
        chartLayout = sourceView.findViewById(R.id.chart_anchor_point);
        return sourceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing the previous chart first keeps a single chart view in the anchor after each
        // resume, and rebuilding picks up the series recomputed in onStart.
        chartLayout.removeAllViews();
        View chartView = createChart();
        chartLayout.addView(chartView);
    }

    private View createChart() {
        Resources resources = getActivity().getResources();

        XYMultipleSeriesDataset chartDataSet = new XYMultipleSeriesDataset();
        // The data series always comes first. The renderers and chartTypes below are added in the
        // same order, because achartengine pairs series, renderer and chart type by position.
        chartDataSet.addSeries(dataSeries);

        // Aggiungi le serie solo se shouldDrawLines è true
        if (shouldDrawLines) {
            chartDataSet.addSeries(p1p2Series);
            chartDataSet.addSeries(p3p4Series);
            chartDataSet.addSeries(linep1p2Series);
            chartDataSet.addSeries(linep3p4Series);
        }

        XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
        chartRenderer.setZoomRate(0.2f);
        chartRenderer.setShowGrid(true);
        chartRenderer.setShowLegend(false);
        // achartengine reads the margins in the order top, left, bottom, right.
        chartRenderer.setMargins(new int[]{
                (int) resources.getDimension(R.dimen.history_test_chart_margin_top),
                (int) resources.getDimension(R.dimen.history_test_chart_margin_left),
                (int) resources.getDimension(R.dimen.history_test_chart_margin_bottom),
                (int) resources.getDimension(R.dimen.history_test_chart_margin_right)
        });
        chartRenderer.setGridColor(Color.GRAY);
        // An alpha of 0 makes the margin area transparent.
        chartRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        chartRenderer.setXLabels(getResources().getInteger(R.integer.conconi_test_history_record_chart_x_label_count));
        chartRenderer.setYLabels(getResources().getInteger(R.integer.conconi_test_history_record_chart_y_label_count));
        chartRenderer.setPointSize(getResources().getDimension(R.dimen.conconi_chart_point_size));
        chartRenderer.setXTitle(resources.getString(R.string.power) + " (" + resources.getString(R.string.unit_watt) + ")");
        chartRenderer.setYTitle(resources.getString(R.string.hr) + " (" + resources.getString(R.string.unit_bpm) + ")");
        chartRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.history_test_chart_axis_title_size));
        chartRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.history_test_chart_label_size));
        chartRenderer.setZoomEnabled(true, true);
        chartRenderer.setPanEnabled(true, true);

        XYSeriesRenderer dataSeriesRenderer = new XYSeriesRenderer();
        dataSeriesRenderer.setColor(Color.argb(255, 0xFF, 0x66, 0x00));
        dataSeriesRenderer.setPointStrokeWidth(getResources().getDimension(R.dimen.conconi_chart_point_stroke_width));
        dataSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        dataSeriesRenderer.setFillPoints(true);

        XYSeriesRenderer p1p2SeriesRenderer = new XYSeriesRenderer();
        p1p2SeriesRenderer.setPointStrokeWidth(getResources().getDimension(R.dimen.conconi_chart_point_stroke_width));
        p1p2SeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        p1p2SeriesRenderer.setFillPoints(false);
        p1p2SeriesRenderer.setColor(Color.GREEN);

        XYSeriesRenderer p3p4SeriesRenderer = new XYSeriesRenderer();
        p3p4SeriesRenderer.setPointStrokeWidth(getResources().getDimension(R.dimen.conconi_chart_point_stroke_width));
        p3p4SeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        p3p4SeriesRenderer.setFillPoints(false);
        p3p4SeriesRenderer.setColor(Color.BLUE);

        XYSeriesRenderer linep1p2SeriesRenderer = new XYSeriesRenderer();
        linep1p2SeriesRenderer.setLineWidth(resources.getDimension(R.dimen.conconi_chart_line_width));
        linep1p2SeriesRenderer.setColor(Color.GREEN);

        XYSeriesRenderer linep3p4SeriesRenderer = new XYSeriesRenderer();
        linep3p4SeriesRenderer.setLineWidth(resources.getDimension(R.dimen.conconi_chart_line_width));
        linep3p4SeriesRenderer.setColor(Color.BLUE);

        chartRenderer.addSeriesRenderer(dataSeriesRenderer);
        // Renderers are added under the same condition as the series, so both lists have the same
        // length: one for the data alone, or five with the markers and lines.
        if (shouldDrawLines) {
            chartRenderer.addSeriesRenderer(p1p2SeriesRenderer);
            chartRenderer.addSeriesRenderer(p3p4SeriesRenderer);
            chartRenderer.addSeriesRenderer(linep1p2SeriesRenderer);
            chartRenderer.addSeriesRenderer(linep3p4SeriesRenderer);
        }

        // Each bound is padded by CHART_OFFSET in its own units, watts on X and beats per minute
        // on Y.
        chartRenderer.setXAxisMin(minX - CHART_OFFSET);
        chartRenderer.setXAxisMax(maxX + CHART_OFFSET);
        chartRenderer.setYAxisMin(minY - CHART_OFFSET);
        chartRenderer.setYAxisMax(maxY + CHART_OFFSET);

        String[] chartTypes;
        // Five types when the extra series are shown, in dataset order: three scatter series, then
        // the two line segments. Otherwise a single scatter entry covers the data.
        if (shouldDrawLines) {
            chartTypes = new String[]{
                    ScatterChart.TYPE, // DataSeries
                    ScatterChart.TYPE, // p1p2Series
                    ScatterChart.TYPE, // p3p4Series
                    LineChart.TYPE,    // linep1p2Series
                    LineChart.TYPE     // linep3p4Series
            };
        } else {
            chartTypes = new String[]{
                    ScatterChart.TYPE // Solo DataSeries
            };
        }

        return ChartFactory.getCombinedXYChartView(
                getActivity(),
                chartDataSet,
                chartRenderer,
                chartTypes
        );
    }
}
