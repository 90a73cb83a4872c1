/*
 * Draws one pedal stroke of a history record in a cartesian, polar or folded cartesian chart,
 * picked by the CHART_TYPE argument; all three chart views are in the layout and the other two are
 * hidden. The host, as HistoryController, supplies the stroke list, the current stroke index, the
 * parameters and the record. Each chart queries this fragment through PedalingChart.DataSource for
 * its series and power bounds, so a reload reflects whatever getData() currently returns. onStart
 * applies colors, angle offsets and sizing, and onResume and showData() reload the charts.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.history.HistoryController;
import com.torritix.myetraining.v3.gui.PedalingCartesianChartView;
import com.torritix.myetraining.v3.gui.PedalingCartesianFoldedChartView;
import com.torritix.myetraining.v3.gui.PedalingChart;
import com.torritix.myetraining.v3.gui.PedalingPolarChartView;
import com.torritix.myetraining.v3.pedaling.PedalingController;

import java.util.List;

public class HistoryDetailPedalingChartFragment extends Fragment implements PedalingChart.DataSource {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryDetailPedalingChartFragment.class);

    private PedalingCartesianChartView cartesianChart;
    private PedalingPolarChartView polarChart;
    private PedalingCartesianFoldedChartView cartesianFoldedChart;
    private HistoryController controller;

    /**
     * Only the chart type is stored in the arguments, so it survives re-creation; 0, 1 and 2
     * select cartesian, polar and folded, and any other value leaves all three charts hidden.
     */
    public static HistoryDetailPedalingChartFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(Arguments.CHART_TYPE, type);
        HistoryDetailPedalingChartFragment fragment = new HistoryDetailPedalingChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the host trigger the same reload that onResume performs.
     */
    public void showData() {
        refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The controller is kept only when the host implements HistoryController; otherwise it
        // stays null, getData() yields null and the charts get no data.
        if (context instanceof HistoryController) {
            controller = (HistoryController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_pedaling_chart, container, false);

        // find views
        cartesianChart = view.findViewById(R.id.cartesian_chart);
        polarChart = view.findViewById(R.id.polar_chart);
        cartesianFoldedChart = view.findViewById(R.id.cartesian_chart_folded);

        // chart type: 0 = cartesian, 1 = polar, 2 = cartesian folded
        int chartType = getArguments().getInt(Arguments.CHART_TYPE);
        cartesianChart.setVisibility(chartType == 0 ? View.VISIBLE : View.GONE);
        polarChart.setVisibility(chartType == 1 ? View.VISIBLE : View.GONE);
        cartesianFoldedChart.setVisibility(chartType == 2 ? View.VISIBLE : View.GONE);

        // setup chart data sources
        cartesianChart.setDataSource(this);
        polarChart.setDataSource(this);
        cartesianFoldedChart.setDataSource(this);

        polarChart.reload();
        cartesianChart.reload();
        cartesianFoldedChart.reload();

        // wait for layout traversals to complete
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutChart();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshConfiguration();
        layoutChart();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public int getUpperBound() {
        // Starts at MIN_VALUE so any non-negative power replaces it, and negative samples are
        // skipped. Example: powers {-1, 120, 200} give 200, scaled by 1.05 to 210. With no usable
        // sample the bound is 300, and with no current stroke MIN_VALUE is returned unchanged.
        int upper = Integer.MIN_VALUE;
        PedalingPackageData data = getData();
        if (data != null) {
            int[] powers = data.getPowers();
            if (powers != null) {
                for (int power : powers) {
                    if (power >= 0) {
                        upper = Math.max(power, upper);
                    }
                }
            }
            if (upper == Integer.MIN_VALUE) {
                upper = 300;
            } else {
                upper = (int) Math.round(upper * 1.05d);
            }
        }
        return upper;
    }

    @Override
    public int getLowerBound() {
        // Mirrors getUpperBound without scaling: {-1, 120, 200} give 120, no usable sample gives
        // 0, and no current stroke returns MAX_VALUE unchanged.
        int lower = Integer.MAX_VALUE;
        PedalingPackageData data = getData();
        if (data != null) {
            int[] powers = data.getPowers();
            if (powers != null) {
                for (int power : powers) {
                    if (power >= 0) {
                        lower = Math.min(power, lower);
                    }
                }
            }
            if (lower == Integer.MAX_VALUE) {
                lower = 0;
            }
        }
        return lower;
    }

    @Override
    public PedalingChart.DataSet getDataSet() {
        // Powers go into the third series, after two empty ones; with no current stroke the set
        // stays empty.
        PedalingChart.DataSet dataSet = PedalingChart.DataSet.from();
        PedalingPackageData data = getData();
        if (data != null) {
            int[] powers = data.getPowers();
            dataSet.addLast(PedalingChart.DataSet.getEmptySeries());
            dataSet.addLast(PedalingChart.DataSet.getEmptySeries());
            dataSet.addLast(powers);
        }
        return dataSet;
    }

    /**
     * An index outside the list, such as -1, yields null instead of throwing. The list returned by
     * the controller must not be null.
     */
    private PedalingPackageData getData() {
        PedalingPackageData data = null;
        if (controller != null) {
            List<PedalingPackageData> pedalingPackages = controller.getPedalingPackageData();
            int index = controller.getCurrentPedalStrokeIndex();
            if (index >= 0 && index < pedalingPackages.size()) {
                data = pedalingPackages.get(index);
            }
        }
        return data;
    }

    private void refresh() {
        // isAdded() skips reloads requested while the fragment is detached, for example through
        // showData().
        if (isAdded()) {
            polarChart.reload();
            cartesianChart.reload();
            cartesianFoldedChart.reload();
        }
    }

    private void refreshConfiguration() {
        String[] pedalingColors = null;
        Parameters parameters = null;
        HistoryRecord record = null;
        if (controller != null) {
            parameters = controller.getParameters();
            record = controller.getRecord();
        }
        if (parameters != null) {
            pedalingColors = parameters.getPedalingColors();
        }
        if (pedalingColors == null || pedalingColors.length == 0) {
            pedalingColors = Utils.getInstance(getContext()).getPedalingDefaultColors(3);
        }

        // Every slot gets the first color with an alpha derived from the slot index, so three
        // configured colors become three shades of the first one; the other entries only set the
        // count. With none configured, three defaults are used.
        int[] cuttedColors = new int[pedalingColors.length];
        String primary = pedalingColors[0];
        for (int i = 0; i < pedalingColors.length; i++) {
            cuttedColors[i] = Utils.getPedalingColorWithAlpha(Utils.colorFromHexString(primary), i);
        }

        polarChart.setColors(cuttedColors);
        cartesianChart.setColors(cuttedColors);
        cartesianFoldedChart.setColors(cuttedColors);

        configureChartOffsets(parameters, record);
    }

    private void configureChartOffsets(Parameters parameters, HistoryRecord record) {
        // Without both parameters and record the charts keep whatever offsets they already had.
        if (parameters == null || record == null) return;

        double customOffset = record.getPedalingOffset();

        double manufacturerOffset = 0.0;

        // The manufacturer offset comes from default shared preferences and is 0 when there is no
        // context, no stored value or any exception; the custom offset comes from the record.
        try {
            Context context = getContext();
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    manufacturerOffset = preferences.getFloat(PedalingController.Keys.MANUFACTURER_OFFSET, 0f);
                }
            }
        } catch (Exception ignore) {
        }

        polarChart.setManufacturerOffsetDegrees(manufacturerOffset);
        polarChart.setCustomOffsetDegrees(customOffset);
        cartesianChart.setManufacturerOffsetDegrees(manufacturerOffset);
        cartesianChart.setCustomOffsetDegrees(customOffset);
        cartesianFoldedChart.setManufacturerOffsetDegrees(manufacturerOffset);
        cartesianFoldedChart.setCustomOffsetDegrees(customOffset);
    }

    private void layoutChart() {
        View view = getView();
        if (view != null) {
            // Uses the view's smaller side less the margin resources: a 1080x1500 view gives width
            // 1080 minus the horizontal margin and height 1080 minus the vertical one. One centred
            // LayoutParams instance is shared by all three charts. Before the first layout, width
            // and height are 0.
            int size = Math.min(view.getWidth(), view.getHeight());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    size - (int) getResources().getDimension(R.dimen.pedaling_chart_horizontal_margin),
                    size - (int) getResources().getDimension(R.dimen.pedaling_chart_vertical_margin));
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            polarChart.setLayoutParams(params);
            cartesianChart.setLayoutParams(params);
            cartesianFoldedChart.setLayoutParams(params);
        }
    }

    private static class Arguments {
        public static final String CHART_TYPE = KEY_CREATOR.argument("CHART_TYPE");
    }
}
