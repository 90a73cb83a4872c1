/*
 * Shows pedaling power data as either a polar or a cartesian chart, chosen by the chart-type
 * argument, and acts as the data source both chart views read from. displayData takes bundles from
 * the pedaling analysis, appends each power series to a rolling dataSet whose length follows the
 * controller's pedaling number, and stores per-index min and max power in nine-slot ring buffers
 * that set the chart bounds. The host activity, when it is a PedalingController, supplies
 * parameters, time, level and page order, and receives level-change events from the plus and minus
 * buttons. A main-looper handler and fade animations swap the duration and level displays. Chart
 * data travels through DataDisplay.State, while the level limits travel through StateFragment;
 * displayData reloads both charts without a null check, so onCreateView must have run first.
 */
package com.torritix.myetraining.v3.pedaling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.DebugLogBuilder;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v3.gui.PedalingCartesianChartView;
import com.torritix.myetraining.v3.gui.PedalingChart;
import com.torritix.myetraining.v3.gui.PedalingPolarChartView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Both chart views are always inflated and fed the same data set; the chart type only decides
 * which one is visible and which state and page type this fragment uses.
 */
public class PedalingChartFragment extends Fragment implements PedalingDataDisplay, PedalingChart.DataSource, View.OnClickListener {
    /**
     * Delay after a level step before the handler fades the duration back in; each new press
     * restarts it.
     */
    private static final int INTERVAL_SHOW_LEVEL_AFTER_SET = 2000; //ms
    private static final int ANIMATION_DURATION = 350; //ms

    /**
     * Ring size for the min and max power buffers; a slot is picked by index % 9, so index 20
     * lands in slot 2 and the bounds reflect the last nine indices received.
     */
    private static final int MIN_MAX_POWER_BUFFER_SIZE = 9;
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingChartFragment.class);

    /**
     * Bundle keys scoped to this class by KEY_CREATOR; the first four go into DataDisplay.State,
     * the level keys into StateFragment.
     */
    private static class Keys {
        public static final String CHART_DATA_SET = KEY_CREATOR.key("CHART_DATA_SET");
        public static final String INDEX = KEY_CREATOR.key("INDEX");
        public static final String CURRENT_SECONDS = KEY_CREATOR.key("CURRENT_SECONDS");
        public static final String MAX_POWER_BUFFER = KEY_CREATOR.key("MAX_POWER_BUFFER");
        public static final String MIN_LEVEL = KEY_CREATOR.key("MIN_LEVEL");
        public static final String MAX_LEVEL = KEY_CREATOR.key("MAX_LEVEL");
    }

    /**
     * Argument keys filled by newInstance; they are read back on every call that needs the chart
     * type or trainer, so the arguments must be set before the fragment is used.
     */
    private static class Arguments {
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
        public static final String CHART_TYPE = KEY_CREATOR.argument("CHART_TYPE");
    }

    /**
     * Runs on the main looper so the animations it starts touch views on the UI thread; it holds
     * the fragment only weakly, so a delayed message still queued does not keep the fragment
     * reachable.
     */
    private static class AdjustmentBarHandler extends Handler {
        public static final int WHAT_SHOW_LEVEL = 1;
        public static final int WHAT_SHOW_DURATION = 2;

        private final WeakReference<PedalingChartFragment> ref;


        public AdjustmentBarHandler(PedalingChartFragment instance) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(instance);
        }


        @Override
        public void handleMessage(Message msg) {
            // The fragment may have been collected while a delayed message waited; the message is
            // then dropped.
            PedalingChartFragment instance = ref.get();
            if (instance == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_SHOW_LEVEL:
                    instance.showLevel();
                    break;

                case WHAT_SHOW_DURATION:
                    instance.showDuration();
                    break;
            }
        }
    }


    private TextView levelView;
    private View levelContainer;
    private View durationContainer;
    private TextView durationView;
    private View durationLevelContainer;
    private View minusButton;
    private View plusButton;
    private TextView debug;
    private PedalingChart polarChart;
    private PedalingChart cartesianChart;

    private int pagePosition;
    private PedalingController controller;
    private int minLevel;
    private int maxLevel;
    private Handler handler;
    /**
     * Set only when a fade finishes, so during the 250 or 350 ms animation it still holds the
     * previous value and a second tap starts the same fade again.
     */
    private boolean isShowingLevel;
    /**
     * Starts empty and is replaced as a whole object by restoreState, so the charts must read it
     * through getDataSet rather than keep their own reference.
     */
    private PedalingChart.DataSet dataSet = PedalingChart.DataSet.empty();
    private int index;
    private int currentSeconds;
    /**
     * Kept in UTC so that seconds counted from midnight format as elapsed time without any local
     * offset being added.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Zero-filled slots count as no data: getUpperBound ignores them unless a positive value is
     * present.
     */
    private int[] maxPowerBuffer = new int[MIN_MAX_POWER_BUFFER_SIZE];
    private int[] minPowerBuffer = new int[MIN_MAX_POWER_BUFFER_SIZE];
    private final boolean SHOW_DEBUG_LOG;
    private final DebugLogBuilder debugLogBuilder;

    /**
     * Fragments are recreated through a public no-argument constructor, which is why inputs go
     * through newInstance and its arguments bundle instead.
     */
    public PedalingChartFragment() {
        Arrays.fill(minPowerBuffer, 0);
        Arrays.fill(maxPowerBuffer, 0);
        SHOW_DEBUG_LOG = false;
        debugLogBuilder = new DebugLogBuilder(300);
    }


    /**
     * Packs the chart type and trainer into the arguments bundle so they survive recreation of the
     * fragment.
     */
    public static PedalingChartFragment newInstance(int chartType, Trainer trainer) {
        Bundle arguments = new Bundle();
        arguments.putInt(Arguments.CHART_TYPE, chartType);
        arguments.putParcelable(Arguments.TRAINER, trainer);
        PedalingChartFragment result = new PedalingChartFragment();
        result.setArguments(arguments);
        return result;
    }


    /**
     * Data and seconds are cleared even when detached; the views are reset only while the fragment
     * is added.
     */
    @Override public void reset() {
        dataSet.clear();
        currentSeconds = 0;

        if (!isAdded()) {
            return;
        }

        if (durationView != null) {
            durationView.setText(getString(R.string.no_value_time));
        }

        if (polarChart != null) {
            polarChart.clear();
        }

        if (cartesianChart != null) {
            cartesianChart.clear();
        }

        if (levelView != null) {
            levelView.setText(R.string.no_value);
        }
    }

    @Override
    public void displayData(Bundle data) {
        index = data.getInt(PedalingAnalysisManager.Keys.INDEX);

        int size;
        int[] newSeries = data.getIntArray(PedalingAnalysisManager.Keys.POWERS);

        // While frozen, two empty series are appended before the new one, so after trimming to 3
        // the chart shows only the newest series beside two blanks; with no new series the blanks
        // stay untrimmed.
        if (controller != null) {
            if (controller.isFreezed()) {
                size = 3;
                dataSet.addLast(PedalingChart.DataSet.getEmptySeries());
                dataSet.addLast(PedalingChart.DataSet.getEmptySeries());
            } else {
                Parameters parameters = controller.getParameters();

                // A missing parameter set or a pedaling number of 0 falls back to a window of 3
                // series.
                size = parameters != null && parameters.getPedalingNumber() != 0
                        ? parameters.getPedalingNumber()
                        : 3;
            }
        } else {
            size = 3;
        }

        // A bundle without powers changes only index (and, when frozen, adds the blanks); nothing
        // is redrawn.
        if (newSeries != null) {
            dataSet.addLast(newSeries);

            // Drops the oldest series from the front; with size 3 and four series held, one is
            // removed.
            while (dataSet.size() > size) {
                dataSet.removeFirst();
            }

            // Pads the front with empty series so the charts always get exactly size series; with
            // size 5 and two series held, three blanks are added.
            final int delta = size - dataSet.size();
            if (delta > 0) {
                for (int i = 0; i < delta; i++) {
                    dataSet.addFirst(PedalingChart.DataSet.getEmptySeries());
                }
            }

            Logging.verbose("Got data set: " + dataSet.toString());

            // Bounds come from these slots, not from the series values, so the chart scale follows
            // the analysis's own min and max.
            maxPowerBuffer[index % MIN_MAX_POWER_BUFFER_SIZE] = data.getInt(PedalingAnalysisManager.Keys.MAX_POWER);
            minPowerBuffer[index % MIN_MAX_POWER_BUFFER_SIZE] = data.getInt(PedalingAnalysisManager.Keys.MIN_POWER);

            // Reload makes each chart pull getDataSet and the bounds back through the DataSource
            // methods.
            polarChart.reload();
            cartesianChart.reload();
        }
    }

    /**
     * A state saved for the other chart type is ignored, so a polar fragment never takes cartesian
     * data.
     */
    @Override
    public void restoreState(DataDisplay.State state) {
        // state type 8 is the polar chart, 7 the cartesian one
        int type = getArguments().getInt(Arguments.CHART_TYPE) == 1
                ? 8
                : 7;

        if (state == null || state.getType() != type) {
            return;
        }

        Bundle data = state.getData();
        index = data.getInt(Keys.INDEX);
        currentSeconds = data.getInt(Keys.CURRENT_SECONDS);
        dataSet = data.getParcelable(Keys.CHART_DATA_SET);
        // Replaces the whole max buffer with the saved array; index is restored as well, so new
        // values keep landing in the same ring positions.
        maxPowerBuffer = data.getIntArray(Keys.MAX_POWER_BUFFER);
    }

    /**
     * Saves the live data set, index, seconds and max buffer under the type that matches this
     * fragment's chart.
     */
    @Override
    public DataDisplay.State extractState() {
        Bundle data = new Bundle();
        data.putParcelable(Keys.CHART_DATA_SET, dataSet);
        data.putInt(Keys.INDEX, index);
        data.putInt(Keys.CURRENT_SECONDS, currentSeconds);
        data.putIntArray(Keys.MAX_POWER_BUFFER, maxPowerBuffer);
        int type = getArguments().getInt(Arguments.CHART_TYPE) == 1
                ? 8
                : 7;

        return DataDisplay.State.from(type, data);
    }


    /**
     * Nothing happens without a controller; otherwise the elapsed seconds are pulled from it and
     * formatted into the duration view.
     */
    @Override
    public void updateTime() {
        if (controller != null) {
            currentSeconds = controller.getCurrentSeconds();
            updateFields();
        }
    }

    /**
     * Takes the largest value in the max ring and adds 5% headroom: 400 gives 420, and 333 gives
     * 349.65, which rounds to 350. With no positive value the bound is 300.
     */
    @Override
    public int getUpperBound() {
        int max = -1;

        for (int i : maxPowerBuffer) {
            max = Math.max(max, i);
        }

        return max <= 0 ? 300 : (int) Math.round(max * 1.05);
    }

    @Override
    public int getLowerBound() {
        int min = 0;

        for (int i : minPowerBuffer) {
            min = Math.min(min, i);
        }

        return min >= 0 ? min : 0;
    }

    public void showLog(String target, String message) {
    }

    /**
     * Returns the same object displayData mutates, so a reload always sees the latest series.
     */
    @Override
    public PedalingChart.DataSet getDataSet() {
        return dataSet;
    }


    /**
     * The controller is set only when the host context implements PedalingController; otherwise it
     * stays null and every guarded path skips its work.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PedalingController) {
            controller = (PedalingController) context;
        }
    }

    /**
     * The handler is created here, before onStart wires up the buttons that post to it. The
     * restored level limits are recomputed from the trainer in configureSeekbar when levels can
     * change.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle stateBundle = StateFragment.getState(this);
        handler = new AdjustmentBarHandler(this);

        if (stateBundle != null) {
            minLevel = stateBundle.getInt(Keys.MIN_LEVEL);
            maxLevel = stateBundle.getInt(Keys.MAX_LEVEL);
        }
    }

    /**
     * The global layout listener fires on every layout pass, so chart sizing and configuration run
     * again after each one; the equality check in layoutChart keeps this from looping.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.v3_fragment_pedaling_chart, container, false);

        cartesianChart = (PedalingCartesianChartView) result.findViewById(R.id.cartesian_chart);
        polarChart = (PedalingPolarChartView) result.findViewById(R.id.polar_chart);
        cartesianChart.setDataSource(this);
        polarChart.setDataSource(this);
        plusButton = result.findViewById(R.id.plus_button);
        minusButton = result.findViewById(R.id.minus_button);
        durationLevelContainer = result.findViewById(R.id.duration_level_container);
        durationContainer = result.findViewById(R.id.duration_container);
        levelContainer = result.findViewById(R.id.level_container);
        durationView = result.findViewById(R.id.time_value);
        levelView = result.findViewById(R.id.level_value);
        result.findViewById(R.id.debug_scroll_view);
        debug = result.findViewById(R.id.log_debug);

        result.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        layoutChart();
                        refreshConfiguration();
                    }
                });

        return result;
    }

    /**
     * Reloads both charts once the views exist so data restored through restoreState is drawn
     * straight away.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        polarChart.reload();
        cartesianChart.reload();
    }

    /**
     * configureSeekbar must run before the click listeners, because it sets the level limits the
     * plus and minus handlers check.
     */
    @Override public void onStart() {
        super.onStart();
        configureSeekbar();
        updateFields();
        durationLevelContainer.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
    }

    /**
     * The page position is computed first, because highlighting uses it.
     */
    @Override public void onResume() {
        super.onResume();
        configurePagerIndicator();
        highlightPagerIndicator();
    }

    /**
     * The level limits go to StateFragment instead of outState; onCreate reads them back from
     * there.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle stateBundle = new Bundle();
        stateBundle.putInt(Keys.MIN_LEVEL, minLevel);
        stateBundle.putInt(Keys.MAX_LEVEL, maxLevel);
        StateFragment.saveState(stateBundle, this);
    }


    /**
     * Sets the calendar to midnight and lets the lenient calendar roll the seconds into minutes
     * and hours: 3725 gives 01:02:05. Only the time of day is formatted, so 90000 shows as
     * 01:00:00.
     */
    private void updateFields() {
        if (durationView != null) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, currentSeconds);

            Date date = calendar.getTime();
            // The formatter gets the calendar's UTC zone so the formatted time is not shifted by
            // the device offset.
            durationFormat.setTimeZone(calendar.getTimeZone());
            durationView.setText(durationFormat.format(date));
        }
    }

    /**
     * Runs after each layout pass and needs the controller and both charts; it applies colors,
     * rotation offsets and which chart is visible.
     */
    private void refreshConfiguration() {
        if (controller == null || polarChart == null || cartesianChart == null) {
            return;
        }

        Parameters parameters = controller.getParameters();
        if (parameters != null) {
            String[] rawColors = parameters.getPedalingColors();
            int[] argbs = new int[rawColors.length];

            // The alpha added depends on the series position i, so series order sets how strongly
            // each one is drawn.
            for (int i = 0; i < rawColors.length; i++) {
                argbs[i] = Utils.getPedalingColorWithAlpha(Utils.colorFromHexString(rawColors[i]), i);
            }

            polarChart.setColors(argbs);
            cartesianChart.setColors(argbs);
        }

        configureChartOffsets(parameters);

        // Type 0 shows the cartesian chart and any other value the polar one; INVISIBLE keeps the
        // hidden chart's space in the layout.
        if (getArguments().getInt(Arguments.CHART_TYPE) == 0) {
            getChartView(1).setVisibility(View.INVISIBLE);
            getChartView(0).setVisibility(View.VISIBLE);
        } else {
            getChartView(0).setVisibility(View.INVISIBLE);
            getChartView(1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The custom offset comes from the parameters and the manufacturer offset from the default
     * shared preferences; with no context or any exception while reading, the manufacturer offset
     * stays 0. Both charts get the same pair.
     */
    private void configureChartOffsets(Parameters parameters) {
        if (parameters == null) {
            return;
        }

        double customOffset = parameters.getPedalingOffset();
        double manufacturerOffset = 0;

        try {
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    manufacturerOffset = prefs.getFloat(PedalingController.Keys.MANUFACTURER_OFFSET, 0);
                }
            }
        } catch (Exception ex) {
        }

        polarChart.setManufacturerOffsetDegrees(manufacturerOffset);
        polarChart.setCustomOffsetDegrees(customOffset);

        cartesianChart.setManufacturerOffsetDegrees(manufacturerOffset);
        cartesianChart.setCustomOffsetDegrees(customOffset);
    }

    /**
     * Cross-fades duration out and level in over 250 ms; the flag flips only at the end.
     */
    private void showLevel() {
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(durationContainer, "alpha", 1, 0);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(levelContainer, "alpha", 0, 1);
        final AnimatorSet animator = new AnimatorSet();
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {
            }

            @Override public void onAnimationEnd(Animator animator) {
                isShowingLevel = true;
            }

            @Override public void onAnimationCancel(Animator animator) {
            }

            @Override public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.play(animator1).with(animator2);
        animator.start();
    }

    /**
     * Reverse cross-fade over ANIMATION_DURATION, clearing the flag at the end.
     */
    private void showDuration() {
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(levelContainer, "alpha", 1, 0);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(durationContainer, "alpha", 0, 1);
        final AnimatorSet animator = new AnimatorSet();
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {
            }

            @Override public void onAnimationEnd(Animator animator) {
                isShowingLevel = false;
            }

            @Override public void onAnimationCancel(Animator animator) {
            }

            @Override public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.play(animator1).with(animator2);
        animator.start();
    }

    /**
     * 0 maps to the cartesian view and every other value to the polar view.
     */
    private View getChartView(int parameter) {
        return parameter == 0 ? (View) cartesianChart : (View) polarChart;
    }

    /**
     * Finds this chart's page type in the controller's page order; with several matches the last
     * wins, and with none pagePosition keeps its previous value, 0 at first.
     */
    private void configurePagerIndicator() {
        if (getView() == null || controller == null) {
            return;
        }

        int[] pageOrder = controller.getPageOrder();
        // page type 7 is the cartesian chart, 8 the polar one
        int index = 7;

        if (getArguments().getInt(Arguments.CHART_TYPE) == 1) {
            index = 8;
        }

        for (int i = 0; i < pageOrder.length; i++) {
            if (pageOrder[i] == index) {
                pagePosition = i;
            }
        }
    }

    /**
     * Marks as active the one of the three indicator images whose position equals pagePosition and
     * the others as inactive.
     */
    private void highlightPagerIndicator() {
        View view = getView();
        if (view == null) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0: {
                    ImageView indicator = view.findViewById(R.id.first_counter);
                    indicator.setImageResource(i == pagePosition
                            ? R.drawable.v2_counter_active
                            : R.drawable.v2_counter_inactive);
                    break;
                }

                case 1: {
                    ImageView indicator = view.findViewById(R.id.second_counter);
                    indicator.setImageResource(i == pagePosition
                            ? R.drawable.v2_counter_active
                            : R.drawable.v2_counter_inactive);
                    break;
                }

                case 2: {
                    ImageView indicator = view.findViewById(R.id.third_counter);
                    indicator.setImageResource(i == pagePosition
                            ? R.drawable.v2_counter_active
                            : R.drawable.v2_counter_inactive);
                    break;
                }
            }
        }
    }

    /**
     * Sizes both charts from the shorter side of the root view minus margins rounded up: a 1080 by
     * 1500 view with margins 40 and 60 gives 1040 wide and 1020 high.
     */
    private void layoutChart() {
        View view = getView();
        if (view == null) {
            return;
        }

        int min = Math.min(view.getWidth(), view.getHeight());
        Resources res = getResources();
        int hMargin = (int) Math.ceil(res.getDimension(R.dimen.pedaling_chart_horizontal_margin));
        int vMargin = (int) Math.ceil(res.getDimension(R.dimen.pedaling_chart_vertical_margin));

        // The polar params stand in for both charts, since both always get the same size.
        View polar = getChartView(1);
        RelativeLayout.LayoutParams layoutParams1 = ((RelativeLayout.LayoutParams) polar.getLayoutParams());
        // Setting equal params asks for another layout, which would call this again without end.
        if (layoutParams1.width == min - hMargin && layoutParams1.height == min - vMargin) {
            return;
        }
        layoutParams1.width = min - hMargin;
        layoutParams1.height = min - vMargin;
        polar.setLayoutParams(layoutParams1);


        View cartesian = getChartView(0);
        RelativeLayout.LayoutParams layoutParams2 = ((RelativeLayout.LayoutParams) cartesian.getLayoutParams());
        layoutParams2.width = min - hMargin;
        layoutParams2.height = min - vMargin;
        cartesian.setLayoutParams(layoutParams2);
    }

    /**
     * Reads the trainer from the arguments on every call; a missing trainer means levels cannot be
     * changed.
     */
    private boolean canChangeLevel() {
        final Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
        return trainer != null && trainer.canChangeLevel();
    }

    /**
     * Without level control the plus and minus buttons are removed from the layout. Otherwise the
     * limits default to 1 and 8, the trainer's max is used only when positive, and its min is
     * taken as given.
     */
    private void configureSeekbar() {
        if (!canChangeLevel()) {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            return;
        }

        maxLevel = 8;
        minLevel = 1;
        final Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);

        if (trainer != null) {
            if (trainer.getMaxLevel() > 0) {
                maxLevel = trainer.getMaxLevel();
            }
            minLevel = trainer.getMinLevel();
        }

        if (controller != null) {
            int level = controller.getLevel();
            if (levelView != null) {
                levelView.setText(String.format(Locale.getDefault(), "%d", level));
            }
        }
    }

    /**
     * Tapping the container toggles between the duration and level displays; plus and minus step
     * the level by one within the limits.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.duration_level_container:
                if (!canChangeLevel()) {
                    break;
                }

                if (!isShowingLevel) {
                    showLevel();
                } else {
                    showDuration();
                }
                break;

            case R.id.plus_button:
                if (!canChangeLevel()) {
                    break;
                }

                if (controller != null) {
                    // A step past maxLevel sends no event and leaves the text unchanged, but the
                    // level is still shown and the timer restarted.
                    int next = controller.getLevel() + 1;
                    if (next <= maxLevel) {
                        // event 15 sets the trainer level
                        Bundle event = PedalingController.Events.make(PedalingController.Events.LEVEL_CHANGED);
                        event.putInt(PedalingController.Keys.VALUE, next);
                        controller.handleEvent(event);
                        levelView.setText(String.format(Locale.getDefault(), "%d", next));
                    }
                }

                // Clearing both pending messages restarts the 2 s countdown, so repeated presses
                // keep the level on screen until 2 s after the last one.
                handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_DURATION);
                handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_LEVEL);
                Message message = handler.obtainMessage(AdjustmentBarHandler.WHAT_SHOW_DURATION);
                handler.sendMessageDelayed(message, INTERVAL_SHOW_LEVEL_AFTER_SET);

                // The level fades in only if it is not already marked as shown, so quick presses
                // do not restart the fade.
                if (!isShowingLevel) {
                    showLevel();
                }
                break;

            case R.id.minus_button:
                if (!canChangeLevel()) {
                    break;
                }

                if (controller != null) {
                    // Mirrors the plus case, with the lower limit minLevel checked instead.
                    int next = controller.getLevel() - 1;
                    if (next >= minLevel) {
                        Bundle event = PedalingController.Events.make(PedalingController.Events.LEVEL_CHANGED);
                        event.putInt(PedalingController.Keys.VALUE, next);
                        controller.handleEvent(event);
                        levelView.setText(String.format(Locale.getDefault(), "%d", next));
                    }
                }

                handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_DURATION);
                handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_LEVEL);
                message = handler.obtainMessage(AdjustmentBarHandler.WHAT_SHOW_DURATION);
                handler.sendMessageDelayed(message, INTERVAL_SHOW_LEVEL_AFTER_SET);

                if (!isShowingLevel) {
                    showLevel();
                }
                break;
        }
    }
}
