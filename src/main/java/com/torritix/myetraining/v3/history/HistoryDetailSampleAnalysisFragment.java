/*
 * Splits a workout's recorded samples into equal-distance or equal-time segments and lists each
 * segment's average power, speed, heart rate and cadence in a RecyclerView. The user picks the
 * mode (distance or time) and one of five interval sizes; each change sets currentChartMode and
 * currentStep, and IntervalAdapter.refresh rebuilds the segment rows from the samples supplied by
 * the hosting HistoryController. Parameters loaded in onCreate decide whether distance labels and
 * speeds are shown in kilometres or miles. The mode and step survive recreation through the
 * saved-state bundle, and onStart reapplies them once the views from onCreateView exist. Within
 * the list, the segments with the highest and lowest average power are flagged, and every bar is
 * scaled against the highest average power.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.history.HistoryController;
import com.torritix.myetraining.v3.gui.SampleAnalysisIndicator;
import com.torritix.myetraining.v3.gui.SampleAnalysisSegmentBarChart;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryDetailSampleAnalysisFragment extends Fragment implements View.OnClickListener {

    /**
     * Mode values are also what gets saved in the bundle; a fresh fragment keeps the int default
     * 0, so it opens in distance mode.
     */
    final static public int CHART_MODE_DISTANCE = 0;
    final static public int CHART_MODE_TIME = 1;

    final static private KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryDetailSampleAnalysisFragment.class);

    /**
     * Stays null when the host does not implement HistoryController; regenerateIntervals then
     * shows no segments.
     */
    private HistoryController controller;

    private View distanceContainer;
    private View timeContainer;
    private SampleAnalysisIndicator distanceSelector;
    private SampleAnalysisIndicator timeSelector;
    private TextView intervalSelectorTitle;
    private View interval0Container;
    private TextView interval0;
    private View interval1Container;
    private TextView interval1;
    private View interval2Container;
    private TextView interval2;
    private View interval3Container;
    private TextView interval3;
    private View interval4Container;
    private TextView interval4;

    /**
     * Never null after onCreate, because a default Parameters object replaces a missing lookup
     * result.
     */
    private Parameters parameters;

    /**
     * currentStep holds the raw interval size from getIntervalValue (metres in distance mode,
     * seconds in time mode), not the button index.
     */
    private int currentChartMode;
    private int currentStep;

    final private Calendar calendar = Calendar.getInstance();
    final private DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    final private IntervalAdapter intervalAdapter = new IntervalAdapter();

    /**
     * Prints at most one decimal and drops a trailing zero, so 1.0 becomes "1" and 0.5 stays
     * "0.5"; shared by the label and row formatting.
     */
    final private static DecimalFormat oneDigitFormat = new DecimalFormat("#.#");

    public HistoryDetailSampleAnalysisFragment() {
        super();
    }

    /**
     * The argument bundle is empty; all state comes from the host controller, user preferences and
     * saved state.
     */
    public static HistoryDetailSampleAnalysisFragment newInstance() {
        Bundle args = new Bundle();

        HistoryDetailSampleAnalysisFragment fragment = new HistoryDetailSampleAnalysisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is the only source of samples, so the controller is taken from the
        // context passed in here.
        if (context instanceof HistoryController) {
            controller = (HistoryController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_fragment_history_detail_sample_analysis, container, false);

        distanceContainer = v.findViewById(R.id.distance_container);
        timeContainer = v.findViewById(R.id.time_container);
        distanceSelector = v.findViewById(R.id.distance_selector);
        timeSelector = v.findViewById(R.id.time_selector);

        intervalSelectorTitle = v.findViewById(R.id.interval_seletor_title);
        interval0Container = v.findViewById(R.id.interval0_container);
        interval0 = v.findViewById(R.id.interval0);
        interval1Container = v.findViewById(R.id.interval1_container);
        interval1 = v.findViewById(R.id.interval1);
        interval2Container = v.findViewById(R.id.interval2_container);
        interval2 = v.findViewById(R.id.interval2);
        interval3Container = v.findViewById(R.id.interval3_container);
        interval3 = v.findViewById(R.id.interval3);
        interval4Container = v.findViewById(R.id.interval4_container);
        interval4 = v.findViewById(R.id.interval4);

        RecyclerView intervalRecycler = v.findViewById(R.id.interval_recycler);

        intervalRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        intervalRecycler.setAdapter(intervalAdapter);

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the mode and step here, but they are only applied in onStart, once the views
        // exist.
        if (savedInstanceState != null) {
            currentChartMode = savedInstanceState.getInt(Keys.CURRENT_CHART_MODE);
            currentStep = savedInstanceState.getInt(Keys.CURRENT_STEP);
        }

        Context context = getContext();
        // The user id defaults to 0 when none is stored.
        long userId = PreferenceManager.getDefaultSharedPreferences(context).getLong(Constants.SharedPreferences.USER_ID, 0L);
        this.parameters = ParametersHelper.getInstance(context).getParameters(userId);

        if (parameters == null) {
            parameters = new Parameters();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the raw step value rather than an index; onStart maps it back to a button by
        // comparing values.
        outState.putInt(Keys.CURRENT_CHART_MODE, currentChartMode);
        outState.putInt(Keys.CURRENT_STEP, currentStep);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set in onStart because onCreateView must have bound these views first.
        distanceContainer.setOnClickListener(this);
        timeContainer.setOnClickListener(this);
        interval0Container.setOnClickListener(this);
        interval1Container.setOnClickListener(this);
        interval2Container.setOnClickListener(this);
        interval3Container.setOnClickListener(this);
        interval4Container.setOnClickListener(this);

        // Rebuilds labels and rows for the saved mode, then reselects the interval matching the
        // restored currentStep when one exists.
        int savedStep = currentStep;
        // selectChartMode always ends by selecting index 0, which overwrites currentStep, so the
        // step was copied beforehand; the loop starts at 1 because index 0 is already selected,
        // and a step of 0 from a fresh start matches nothing.
        selectChartMode(currentChartMode);
        for (int i = 1; i < 5; i++) {
            if (getIntervalValue(i) == savedStep) {
                selectInterval(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Changing the mode also resets the interval to the first button, through selectChartMode.
        switch (view.getId()) {
            case R.id.distance_container: {
                selectChartMode(CHART_MODE_DISTANCE);
                break;
            }
            case R.id.time_container: {
                selectChartMode(CHART_MODE_TIME);
                break;
            }
            case R.id.interval0_container: {
                selectInterval(0);
                break;
            }
            case R.id.interval1_container: {
                selectInterval(1);
                break;
            }
            case R.id.interval2_container: {
                selectInterval(2);
                break;
            }
            case R.id.interval3_container: {
                selectInterval(3);
                break;
            }
            case R.id.interval4_container: {
                selectInterval(4);
                break;
            }
        }
    }

    /**
     * Updates the mode highlight, relabels all five interval buttons for the new mode, sets the
     * unit title, then selects interval 0, which rebuilds the list.
     */
    private void selectChartMode(int mode) {
        this.currentChartMode = mode;

        if (currentChartMode == CHART_MODE_DISTANCE) {
            distanceContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
            timeContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));

            distanceSelector.setSelected(true);
            timeSelector.setSelected(false);
        }
        else {
            distanceContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));
            timeContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));

            distanceSelector.setSelected(false);
            timeSelector.setSelected(true);
        }

        // Labels must be set after currentChartMode changes, because getIntervalName reads it.
        interval0.setText(getIntervalName(0));
        interval1.setText(getIntervalName(1));
        interval2.setText(getIntervalName(2));
        interval3.setText(getIntervalName(3));
        interval4.setText(getIntervalName(4));

        // For example, in distance mode with kilometres the title reads as the select-interval
        // text followed by the km unit in parentheses.
        String unitName = (currentChartMode == CHART_MODE_DISTANCE)
                ? getString(parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS ? R.string.unit_km : R.string.unit_miles)
                : getString(R.string.unit_minutes);

        String title = String.format("%s (%s)", getString(R.string.sample_analysis_select_interval), unitName);
        intervalSelectorTitle.setText(title);

        selectInterval(0);
    }

    /**
     * Distance sizes are in metres (500 to 10000) and time sizes in seconds (300 to 3600); an
     * index outside 0 to 4 or an unknown mode gives 0.
     */
    private int getIntervalValue(int index) {
        int value = 0;

        if (currentChartMode == CHART_MODE_DISTANCE) {
            if (index == 0) {
                value = 500;
            }
            else if (index == 1) {
                value = 1000;
            }
            else if (index == 2) {
                value = 2000;
            }
            else if (index == 3) {
                value = 5000;
            }
            else if (index == 4) {
                value = 10000;
            }
        }
        else if (currentChartMode == CHART_MODE_TIME) {
            if (index == 0) {
                value = 300;
            }
            else if (index == 1) {
                value = 600;
            }
            else if (index == 2) {
                value = 900;
            }
            else if (index == 3) {
                value = 1800;
            }
            else if (index == 4) {
                value = 3600;
            }
        }

        return value;
    }

    /**
     * Distance labels come from the metre value converted to kilometres and, when the unit is
     * miles, to miles; only the label changes, while the segments themselves still use the metre
     * sizes. Time labels are fixed minute counts matching the second values.
     */
    private String getIntervalName(int index) {
        String name = "";

        if (currentChartMode == CHART_MODE_DISTANCE) {
            // For index 0 in kilometres: 500 / 1000 = 0.5, printed as "0.5"; index 4 gives 10.0,
            // printed as "10".
            double distance = getIntervalValue(index) / 1000.;
            if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                distance = Converters.convertKilometersToMiles(distance);
            }

            name = oneDigitFormat.format(distance);
        }
        else if (currentChartMode == CHART_MODE_TIME) {
            if (index == 0) {
                name = "5";
            }
            else if (index == 1) {
                name = "10";
            }
            else if (index == 2) {
                name = "15";
            }
            else if (index == 3) {
                name = "30";
            }
            else if (index == 4) {
                name = "60";
            }
        }

        return name;
    }

    /**
     * Resets all five buttons to the dim colour before brightening the chosen one; an index
     * outside 0 to 4 leaves none highlighted.
     */
    private void selectInterval(int index) {
        interval0Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));
        interval1Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));
        interval2Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));
        interval3Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));
        interval4Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha15, null));

        if (index == 0) {
            interval0Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
        }
        else if (index == 1) {
            interval1Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
        }
        else if (index == 2) {
            interval2Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
        }
        else if (index == 3) {
            interval3Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
        }
        else if (index == 4) {
            interval4Container.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_alpha30, null));
        }

        // The step is stored before the rebuild, because regenerateIntervals passes currentStep to
        // the adapter.
        currentStep = getIntervalValue(index);
        regenerateIntervals();
    }

    /**
     * A missing controller or a null sample list is passed on as an empty list, which leaves only
     * the header row.
     */
    private void regenerateIntervals() {
        List<HistoryRecord.Sample> samples = (controller != null) ? controller.getSamples() : null;
        if (samples == null) {
            samples = new ArrayList<>();
        }
        intervalAdapter.refresh(samples, currentChartMode, currentStep);
    }


    /**
     * Holds the computed segments and the threshold list; row 0 is a header and row n shows
     * segments.get(n - 1).
     */
    private class IntervalAdapter extends RecyclerView.Adapter<IntervalViewHolder> {
        private final List<Segment> segments = new ArrayList<>();
        private final List<Integer> thresholds = new ArrayList<>();

        /**
         * Clears the old rows, builds thresholds at multiples of step up to the last sample's
         * value, walks the samples once to sum each metric between thresholds, then flags the
         * segments with the highest and lowest average power and computes bar percentages.
         */
        void refresh(List<HistoryRecord.Sample> samples, int mode, int step) {
            segments.clear();
            thresholds.clear();

            if (samples != null && !samples.isEmpty()) {
                HistoryRecord.Sample lastSample = samples.get(samples.size() - 1);
                double segmentCount = 0;

                if (mode == CHART_MODE_DISTANCE) {
                    double lastSampleValue = lastSample.getDistance();
                    // Example: last distance 2300, step 1000 gives ceil(2.3) = 3, so the
                    // thresholds become 0, 1000, 2000 and 3000.
                    segmentCount = Math.ceil(lastSampleValue / step);
                }
                else {
                    double lastSampleValue = lastSample.getTime();
                    // Multiplying by 1. forces floating division before ceil, so a last time of
                    // 650 with step 300 gives ceil(2.17) = 3.
                    segmentCount = Math.ceil(lastSampleValue * 1. / step);
                }

                for (int i = 0; i <= (int) segmentCount; i++) {
                    thresholds.add(i * step);
                }

                // A last value of 0 gives only the threshold 0, so no segment is built and the
                // list shows the header alone.
                if (thresholds.size() < 2) {
                    notifyDataSetChanged();
                    return;
                }

                // thresholdIndex points at the threshold that closes the segment being summed;
                // firstSegmentSampleStartIndex remembers where that segment's first sample sits.
                int thresholdIndex = 1;
                int segmentCounter = 0;
                int firstSegmentSampleStartIndex = 0;
                double segmentPowerSum = 0;
                double segmentSpeedSum = 0;
                double segmentHrSum = 0;
                double segmentCadenceSum = 0;

                for (int i = 0; i < samples.size(); i++) {
                    // Stops once the final threshold has been crossed; later samples are not
                    // summed into any segment.
                    if (thresholdIndex >= thresholds.size()) break;

                    HistoryRecord.Sample sample = samples.get(i);

                    int triggerValue = 0;

                    if (mode == CHART_MODE_DISTANCE) {
                        // Distance is truncated to whole units before being compared with the
                        // integer thresholds.
                        triggerValue = (int) sample.getDistance();
                    }
                    else {
                        triggerValue = sample.getTime();
                    }

                    int threshold = thresholds.get(thresholdIndex);
                    // Only one threshold is advanced per sample, even when one sample jumps past
                    // several thresholds.
                    if (triggerValue >= threshold) {
                        // Skips an empty first segment when the very first sample is already at or
                        // past the first threshold.
                        if (thresholdIndex > 1 || segmentCounter != 0) {
                            createSegment(thresholdIndex, segmentCounter, segmentPowerSum, segmentSpeedSum, segmentHrSum, segmentCadenceSum, mode);
                        }

                        thresholdIndex++;
                        segmentCounter = 0;
                        // The crossing sample becomes the first sample of the new segment, as the
                        // accumulation just below adds it.
                        firstSegmentSampleStartIndex = i;

                        segmentPowerSum = 0;
                        segmentSpeedSum = 0;
                        segmentHrSum = 0;
                        segmentCadenceSum = 0;
                    }

                    // The sample that crosses a threshold opens the next segment
                    segmentCounter++;
                    segmentPowerSum += sample.getPower() * 1.;
                    segmentSpeedSum += sample.getSpeed();
                    segmentHrSum += sample.getHeartRate() * 1.;
                    segmentCadenceSum += sample.getCadence() * 1.;
                }

                // Samples after the last crossed threshold have not been stored yet, so they form
                // a closing segment labelled with the final threshold; its count is the number of
                // samples from the last crossing to the end. With thresholds 0 to 3000 and a last
                // distance of 2300, this adds the third row.
                if (segments.size() < thresholds.size() - 1) {
                    int start = samples.size() - firstSegmentSampleStartIndex;
                    createSegment(thresholds.size() - 1, start, segmentPowerSum, segmentSpeedSum, segmentHrSum, segmentCadenceSum, mode);
                }

                // At least one segment exists here, since any run that reaches this point with no
                // stored segment adds one in the step above.
                double minAvgPower = segments.get(0).avgPower;
                int minIndex = 0;
                double maxAvgPower = segments.get(0).avgPower;
                int maxIndex = 0;

                for (int i = 0; i < segments.size(); i++) {
                    Segment s = segments.get(i);

                    // The <= for the minimum picks the last of equal values, while the > for the
                    // maximum keeps the first. With powers 200, 150, 200, 150, the maximum is row
                    // 0 and the minimum is row 3. With more than one segment, this makes the two
                    // flags land on different rows.
                    if (s.avgPower <= minAvgPower) {
                        minAvgPower = s.avgPower;
                        minIndex = i;
                    }

                    if (s.avgPower > maxAvgPower) {
                        maxAvgPower = s.avgPower;
                        maxIndex = i;
                    }
                }

                // Fastest and slowest are chosen by average power, not speed, and are only flagged
                // when there is something to compare.
                if (segments.size() > 1) {
                    segments.get(maxIndex).fastest = true;
                    segments.get(minIndex).slowest = true;
                }

                for (Segment s : segments) {
                    // Example: 150 W against a 200 W maximum gives 75; all bars are 0 when the
                    // maximum is not positive.
                    s.perc = (maxAvgPower > 0) ? s.avgPower / maxAvgPower * 100 : 0;
                }

                notifyDataSetChanged();
            }
        }

        /**
         * The label comes from the threshold that closes the segment, so the segment covering 0 to
         * 1000 m is named "1" in kilometres; each average is its sum divided by counter, or 0 when
         * counter is 0.
         */
        private void createSegment(int thresholdIndex, int counter, double pSum, double sSum, double hSum, double cSum, int mode) {
            int threshold = thresholds.get(thresholdIndex);
            String name;

            if (mode == CHART_MODE_DISTANCE) {
                int units = parameters != null ? parameters.getDistanceUnits() : Constants.DistanceUnits.KILOMETERS;
                double div = threshold / 1000.;
                double distance = (units == Constants.DistanceUnits.MILES) ? Converters.convertKilometersToMiles(div) : div;
                name = oneDigitFormat.format(distance);
            }
            else {
                // Integer division of seconds gives whole minutes, for example 900 / 60 = 15.
                name = Integer.toString(threshold / 60);
            }

            Segment segment = new Segment();
            segment.start = threshold;
            segment.name = name;
            segment.avgPower = (counter == 0) ? 0 : pSum * 1. / counter;
            segment.avgSpeed = (counter == 0) ? 0 : sSum * 1. / counter;
            segment.avgHr = (counter == 0) ? 0 : hSum * 1. / counter;
            segment.avgCadence = (counter == 0) ? 0 : cSum * 1. / counter;

            segments.add(segment);
        }

        @NonNull
        @Override
        public IntervalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;

            // Header and segment rows use different layouts, and setup binds only the views that
            // layout has.
            if (viewType == IntervalViewHolder.TYPE_HEADER) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_tile_sample_analysis_header_row, parent, false);
            }
            else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_tile_sample_analysis_row, parent, false);
            }

            IntervalViewHolder holder = new IntervalViewHolder(itemView);
            holder.setup(viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull IntervalViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == IntervalViewHolder.TYPE_HEADER) {
                int units = Constants.DistanceUnits.KILOMETERS;
                String distanceUnits = "";

                if (parameters != null) {
                    units = parameters.getDistanceUnits();
                }

                if (currentChartMode == CHART_MODE_DISTANCE) {
                    distanceUnits = getString(units == Constants.DistanceUnits.KILOMETERS ? R.string.unit_km : R.string.unit_miles);
                }
                else {
                    distanceUnits = getString(R.string.unit_minutes);
                }

                holder.nameLabel.setText(String.format("%s\n(%s)", getString(R.string.sample_analysis_header_interval), distanceUnits));
                holder.powerLabel.setText(String.format("%s\n(%s)", getString(R.string.power), getString(R.string.unit_watt)));
                holder.speedLabel.setText(String.format("%s\n(%s)", getString(R.string.speed_short), (units == Constants.DistanceUnits.KILOMETERS ? getString(R.string.unit_km_h) : getString(R.string.unit_miles_h))));
                holder.hrLabel.setText(String.format("%s\n(%s)", getString(R.string.hr), getString(R.string.unit_bpm)));
                holder.cadenceLabel.setText(String.format("%s\n(%s)", getString(R.string.cadence_short), getString(R.string.unit_rpm)));
            }
            else {
                // Position 0 is the header, so segment rows are shifted back by one.
                Segment segment = segments.get(position - 1);
                holder.nameLabel.setText(segment.name);
                double avgSpeed = segment.avgSpeed;

                // Average speed is stored in the unit the header calls km/h and is converted only
                // for display when miles are selected.
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    avgSpeed = Converters.convertKilometersToMiles(avgSpeed);
                }

                holder.powerLabel.setText(oneDigitFormat.format(segment.avgPower));
                holder.speedLabel.setText(oneDigitFormat.format(avgSpeed));
                holder.hrLabel.setText(oneDigitFormat.format(segment.avgHr));
                holder.cadenceLabel.setText(oneDigitFormat.format(segment.avgCadence));

                // Both branches and the else branch set visibility explicitly, so a recycled row
                // never keeps an old marker; fastest wins if both flags were ever set.
                if (segment.fastest) {
                    holder.indicator.setVisibility(View.VISIBLE);
                    holder.indicator.setBackgroundResource(R.drawable.v3_segment_fastest_indicator);
                    holder.speedArrow.setImageResource(R.drawable.arrow_max_icon);
                    holder.speedArrow.setVisibility(View.VISIBLE);
                }
                else if (segment.slowest) {
                    holder.indicator.setVisibility(View.VISIBLE);
                    holder.indicator.setBackgroundResource(R.drawable.v3_segment_slowest_indicator);
                    holder.speedArrow.setImageResource(R.drawable.arrow_min_icon);
                    holder.speedArrow.setVisibility(View.VISIBLE);
                }
                else {
                    holder.indicator.setVisibility(View.GONE);
                    holder.speedArrow.setVisibility(View.GONE);
                }

                holder.barChart.setFastest(segment.fastest);
                holder.barChart.setSlowest(segment.slowest);
                holder.barChart.setPerc((float) segment.perc);

                // Rows at even positions (2, 4, ...) get a faint stripe; others are reset to
                // transparent, for the same recycling reason.
                int background = Color.TRANSPARENT;

                if (position % 2 == 0) {
                    background = ResourcesCompat.getColor(holder.itemView.getResources(), R.color.white_alpha05, null);
                }

                holder.itemView.setBackgroundColor(background);
            }
        }

        @Override
        public int getItemCount() {
            // The header row is always counted, so the list is never empty even without samples.
            return segments.size() + 1; // To account for header
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? IntervalViewHolder.TYPE_HEADER : IntervalViewHolder.TYPE_ITEM;
        }
    }

    /**
     * For header holders, indicator, speedArrow and barChart stay null; onBindViewHolder only
     * touches them for item rows.
     */
    private static class IntervalViewHolder extends RecyclerView.ViewHolder {
        static final int TYPE_HEADER = 0;
        static final int TYPE_ITEM = 1;

        TextView nameLabel;
        View indicator;
        TextView powerLabel;
        TextView speedLabel;
        TextView hrLabel;
        TextView cadenceLabel;
        ImageView speedArrow;

        SampleAnalysisSegmentBarChart barChart;

        public IntervalViewHolder(View itemView) {
            super(itemView);
        }

        void setup(int viewType) {
            if (viewType == TYPE_HEADER) {
                nameLabel = itemView.findViewById(R.id.interval_label);
                powerLabel = itemView.findViewById(R.id.power_label);
                speedLabel = itemView.findViewById(R.id.speed_label);
                hrLabel = itemView.findViewById(R.id.hr_label);
                cadenceLabel = itemView.findViewById(R.id.cadence_label);
            }
            else {
                nameLabel = itemView.findViewById(R.id.interval_label);
                indicator = itemView.findViewById(R.id.indicator);
                powerLabel = itemView.findViewById(R.id.power_label);
                speedLabel = itemView.findViewById(R.id.speed_label);
                hrLabel = itemView.findViewById(R.id.hr_label);
                cadenceLabel = itemView.findViewById(R.id.cadence_label);
                barChart = itemView.findViewById(R.id.bar_chart);
                speedArrow = itemView.findViewById(R.id.speed_arrow);
            }
        }
    }

    private static class Segment {
        String name;
        /**
         * Holds the threshold value that closes the segment, the same value its name is built
         * from.
         */
        int start;
        double avgPower;
        double avgSpeed;
        double avgHr;
        double avgCadence;
        boolean fastest;
        boolean slowest;
        double perc;
    }

    /**
     * Saved-state keys for the mode and step, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static class Keys {

        static final String CURRENT_CHART_MODE = KEY_CREATOR.key("CURRENT_CHART_MODE");
        static final String CURRENT_STEP = KEY_CREATOR.key("CURRENT_STEP");


        private Keys() {
        }
    }
}
