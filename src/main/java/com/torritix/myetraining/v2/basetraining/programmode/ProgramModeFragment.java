/*
 * Runs the program-mode training screen inside a host that implements BaseTrainingController. The
 * host supplies the program, its segments, the program type, sensor parameters and the order of
 * data pages. A ViewPager shows one data display per page type; displays are cached by type and
 * receive every training-data bundle while training runs and is not paused. Button taps are turned
 * into controller events, and the controller reports back through the onTraining* callbacks, which
 * update the buttons and the started/paused flags. Flags and per-page display states are saved
 * through StateFragment and restored in onActivityCreated, which needs the pager created in
 * onCreateView.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.AggregateDataFragment;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.BaseTrainingMode;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.basetraining.InstantDataFragment;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.gui.ProgramProgressBar;
import com.torritix.myetraining.v3.tips.TipManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramModeFragment extends Fragment implements
    BaseTrainingMode, View.OnClickListener {
    /**
     * Public bounds and step for a difficulty coefficient; nothing in this class reads them.
     */
    public static final int MIN_DIFFICULTY_COEFFICIENT = 10;
    public static final int MAX_DIFFICULTY_COEFFICIENT = 200;
    public static final int DIFFICULTY_COEFFICIENT_INCREMENT = 5;

    /**
     * Builds the argument and saved-state key strings used in Arguments and Keys.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AggregateDataFragment.class);
    /**
     * Cached displays keyed by page type (the values in pageOrder), not by pager position. getItem
     * and instantiateItem fill it; a display-configuration change clears it.
     */
    private final Map<Integer, BaseTrainingDataDisplay> displays = new HashMap<>();
    /**
     * Set only when the attached context implements the controller; every use checks it for null.
     */
    private BaseTrainingController container;
    private Parameters parameters;
    private int currentPage;
    /**
     * Saved display states indexed by pager position; instantiateItem applies each entry once and
     * then clears it.
     */
    private Parcelable[] states;
    /**
     * Together with paused, decides whether incoming training data reaches the displays.
     */
    private boolean started;
    private boolean paused;
    private ViewPager pager;
    private PagerAdapter adapter;
    private ProgramProgressBar programProgressBar;

    /**
     * Maps the selected position to its page type and tells that display it is about to appear;
     * registered in onStart and removed in onStop.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            int displayType = pageOrder[position];
            DataDisplay display = displays.get(displayType);
            if (display instanceof BaseTrainingDataDisplay) {
                ((BaseTrainingDataDisplay) display).willAppearAtPosition(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private View backButton;
    private TextView startButton;
    private TextView toggleButton;
    private View musicButton;
    private View helpButton;
    /**
     * Page types indexed by pager position; it stays empty, so the adapter reports zero pages,
     * until the controller supplies an order.
     */
    private int[] pageOrder = new int[]{};

    public static ProgramModeFragment newInstance(long userId) {
        final Bundle arguments = new Bundle();
        arguments.putLong(Arguments.USER_ID, userId);
        final ProgramModeFragment fragment = new ProgramModeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onTrainingDataReceived(Bundle data) {
        if (started && !paused) {
            // update all displays
            for (DataDisplay display : displays.values()) {
                if (display != null) {
                    display.displayData(data);
                }
            }
            updateProgramProgressBar(data);
        }
    }

    @Override
    public void onTrainingStarted() {
        started = true;
        startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        startButton.setText(R.string.button_end);
        toggleButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrainingStopped() {
        started = false;
        startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        startButton.setText(R.string.button_start);
        toggleButton.setVisibility(View.GONE);
    }

    @Override
    public void onTrainingPaused() {
        paused = true;
        toggleButton.setText(R.string.button_resume);
    }

    @Override
    public void onTrainingResumed() {
        paused = false;
        toggleButton.setText(R.string.button_pause);
    }

    @Override
    public void reset() {
        for (DataDisplay display : displays.values()) {
            if (display != null) {
                display.reset();
            }
        }
        if (programProgressBar != null) {
            programProgressBar.setValue(0);
        }
    }

    @Override
    public void onCustomDisplayConfigurationChanged() {
        if (container != null) {
            displays.clear();
            pageOrder = container.getPageOrder();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshTrainerAdjustmentBar() {
        if (pager != null) {
            final int itemPosition = pager.getCurrentItem();
            final int pageType = pageOrder[itemPosition];
            final DataDisplay display = displays.get(pageType);

            if (display instanceof BaseTrainingDataDisplay) {
                ((BaseTrainingDataDisplay)display).willAppearAtPosition(itemPosition);
            }
        }
    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        if (!displays.isEmpty()) {
            return displays.values().iterator().next().getTrainerSettingsButtonTabletRightMargin();
        }

        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseTrainingController) {
            this.container = (BaseTrainingController) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle state = StateFragment.getState(this);
        if (container != null) {
            parameters = container.getParameters();
            pageOrder = container.getPageOrder();

            adapter = new PagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);

            if (state != null) {
                started = state.getBoolean(Keys.STARTED);
                paused = state.getBoolean(Keys.PAUSED);
                states = state.getParcelableArray(Keys.DISPLAY_STATES);
            }
        }

        if (state != null) {
            currentPage = state.getInt(Keys.CURRENT_PAGE);
        }

        // show tip
        TipManager.getInstance().showTipWithIndex(3, getActivity());

        if (parameters != null) {
            // A message dialog is shown when the belt or trainer sensor uses Bluetooth, or the
            // trainer uses BTLE, and the utility reports GPS as disabled.
            boolean showAlert =
                parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                    parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                    parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER;
            if (showAlert && !Utils.getInstance(getContext()).isGpsEnabled()) {
                String message = getString(R.string.message_location_may_be_needed);
                final DialogFragment f = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                f.show(getChildFragmentManager(), f.getClass().getName());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.v2_fragment_base_training, container, false);

        final Program program = this.container != null ? this.container.getProgram() : null;

        final TextView title = root.findViewById(R.id.training_title_view);
        if (program != null) {
            title.setText(program.getName());
        } else {
            title.setText(getString(R.string.program_mode));
        }
        final TextView subTitle = root.findViewById(R.id.training_subtitle_view);
        subTitle.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
        if(titleParams != null) {
            // Converts 20 dp to pixels for the current screen; at a density of 2.0 this gives 40
            // px.
            titleParams.bottomMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            title.setLayoutParams(titleParams);
        }


        int programType = getProgramType();

        // Program types 0 to 5 match the ones tested by isPowerMode, isAltimetryMode, isSlopeMode
        // and isFTPMode; any other value leaves the subtitle empty.
        switch (programType) {
            case 0: // power / time
                Resources r = getResources();
                subTitle.setText(r.getString(R.string.power)+ " / " +r.getString(R.string.time));
                break;
            case 1: // power / distance
                r = getResources();
                subTitle.setText(r.getString(R.string.power)+ " / " +r.getString(R.string.distance));
                break;
            case 2: // altimetry / distance
                r = getResources();
                subTitle.setText(r.getString(R.string.altimetry)+ " / " +r.getString(R.string.distance));
                break;
            case 3: // slope / time
                r = getResources();
                subTitle.setText(r.getString(R.string.slope)+ " / " +r.getString(R.string.time));
                break;
            case 4: // slope / distance
                r = getResources();
                subTitle.setText(r.getString(R.string.slope)+ " / " +r.getString(R.string.distance));
                break;
            case 5: // FTP mode
                r = getResources();
                subTitle.setText(r.getString(R.string.ftp)+ " / " +r.getString(R.string.time));
                break;
            default:
                subTitle.setText("");
                break;

        }


        pager = root.findViewById(R.id.training_pager);
        startButton = root.findViewById(R.id.start_stop_button);
        toggleButton = root.findViewById(R.id.toggle_button);
        backButton = root.findViewById(R.id.back_button);
        musicButton = root.findViewById(R.id.music_button);
        helpButton = root.findViewById(R.id.help_button);

        programProgressBar = root.findViewById(R.id.program_progress_bar);
        if (programProgressBar != null) {
            programProgressBar.setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        startButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        pager.addOnPageChangeListener(pageChangeListener);

        // After recreation with training already started, the start button is set up again to act
        // as the end button.
        if (started) {
            final Resources resources = getResources();
            startButton.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.met_red, null));
            startButton.setText(resources.getString(R.string.button_end));
        }
    }

    @Override
    public void onStop() {
        pager.removeOnPageChangeListener(pageChangeListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Bundle bundle = new Bundle();
        bundle.putBoolean(Keys.STARTED, started);
        bundle.putBoolean(Keys.PAUSED, paused);

        Parcelable[] parcelables = new Parcelable[pageOrder.length];
        for (int i = 0; i < pageOrder.length; i++) {
            DataDisplay dd = displays.get(pageOrder[i]);
            if (dd != null) {
                parcelables[i] = dd.extractState();
            }
        }
        bundle.putParcelableArray(Keys.DISPLAY_STATES, parcelables);
        bundle.putInt(Keys.CURRENT_PAGE, currentPage);
        StateFragment.saveState(bundle, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                if (container != null) {
                    final Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.start_stop_button:
                if (container != null) {
                    // Whether a start or a stop event is sent depends on the started flag the
                    // controller last set.
                    final Bundle event = !started ?
                        BaseTrainingController.Events.make(BaseTrainingController.Events.START_BUTTON_PRESSED) :
                        BaseTrainingController.Events.make(BaseTrainingController.Events.STOP_BUTTON_PRESSED);
                    container.handleEvent(event);
                }
                break;
            case R.id.toggle_button:
                if (container != null) {
                    if (paused) {
                        final Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_RESUMED);
                        container.handleEvent(event);
                    } else {
                        final Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_PAUSED);
                        container.handleEvent(event);
                    }
                }
                break;
            case R.id.music_button:
                if (container != null) {
                    final Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.MUSIC_BUTTON_PRESSED);
                    container.handleEvent(event);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    final Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
        }
    }

    private void updateProgramProgressBar(Bundle data) {
        // Shows progress within the active segment. Segment durations are taken as minutes and
        // truncated to whole seconds, and segments 0 through the active one are summed to find
        // when the active segment ends. Example: segments of 5 and 10 minutes, active segment 1,
        // 420 s elapsed: end = 900 s, remaining = 480, progress = 600 − 480 = 120 of 600.
        if (container != null) {
            final int trainerSeconds = data.getInt(Driver.Keys.SECONDS);
            final List<Program.Segment> segments = container.getSegments();
            final int currentSegment = container.getActiveSegment();
            int totalProgramDuration = 0;
            int currentSegmentDuration = 0;

            // Indexes past the end of the list and null segments are skipped, so they add nothing
            // to the sum.
            for (int i = 0; i <= currentSegment; ++i) {
                if (i < segments.size()) {
                    final Program.Segment segment = segments.get(i);
                    if (segment != null) {
                        final int segmentDuration = (int) (segment.getDuration() * 60.0);
                        totalProgramDuration += segmentDuration;
                        if (i == currentSegment) {
                            currentSegmentDuration = segmentDuration;
                        }
                    }
                }
            }

            // Clamping at zero caps progress at the full segment length once the elapsed time
            // passes the segment's end.
            final int secondsRemaining = Math.max(totalProgramDuration - trainerSeconds, 0);
            final int segmentSeconds = currentSegmentDuration - secondsRemaining;

            if (programProgressBar != null) {
                programProgressBar.setMaxValue(currentSegmentDuration);
                programProgressBar.setValue(segmentSeconds);
            }
        }
    }

    private int getProgramType() {
        // Falls back to type 0 (power over time) when no controller is attached.
        return container != null ? container.getCurrentProgramType() : 0;
    }

    private boolean isFTPMode(){
        int type = getProgramType();
        return type == 5;
    }
    private boolean isPowerMode() {
        int type = getProgramType();
        return type == 0 || type ==1;
    }

    private boolean isSlopeMode() {
        int type = getProgramType();
        return type == 3 || type ==4;
    }

    private boolean isAltimetryMode() {
        int type = getProgramType();
        return type == 2;
    }

    private static class Arguments {
        public static final String USER_ID = KEY_CREATOR.argument("USER_ID");
    }

    private static class Keys {
        public static final String DISPLAY_STATES = KEY_CREATOR.key("DISPLAY_STATES");
        public static final String STARTED = KEY_CREATOR.key("STARTED");
        public static final String PAUSED = KEY_CREATOR.key("PAUSED");
        public static final String CURRENT_PAGE = KEY_CREATOR.key("CURRENT_PAGE");
    }

    /**
     * Creates the data page for each position from its page type and caches it in displays. As a
     * FragmentStatePagerAdapter, it may destroy fragments that are off screen and restore them
     * later.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private boolean mustShowTheoreticalHr(){
            if(container != null && container.getSegments() != null){
                for(Program.Segment segment : container.getSegments()){
                }
            }
            return false;
        }

        @Override
        public Fragment getItem(int i) {
            int dataPageType = pageOrder[i];
            if (displays.get(dataPageType) == null) {
                final Trainer trainer = container != null ? container.getTrainer() : null;
                final int mode = getProgramType();
                switch (dataPageType) {
                    // Type 0 is a custom display built from the controller's training template.
                    // Without a controller nothing is cached for it.
                    case 0:
                        if (container != null) {
                            final TrainingTemplate trainingTemplate = container.getTrainingTemplate();
                            final Parameters parameters = container.getParameters();
                            int templateIndex = trainingTemplate.getTemplateIndex();
                            int[] fieldTypes = trainingTemplate.getFieldTypes();
                            displays.put(dataPageType, CustomDisplayFragment.Factory.INSTANCE.newInstance(
                                templateIndex,
                                fieldTypes,
                                parameters
                            ));
                        }
                        break;
                    case 1:
                        // Type 1 is the aggregate display. Power programs show the next power, and
                        // the theoretical power only when the trainer type is 1 or the sensor is
                        // ANT FE-C or BTLE; slope and altimetry programs show the slope.
                        final AggregateDataFragment aggregateDataFragment = AggregateDataFragment.newInstance(parameters, trainer, 2, mode);
                        final int trainerType = trainer != null ? trainer.getType() : 0;
                        // Assumes an ANT sensor when no parameters are present.
                        final int sensorType = parameters != null ? parameters.getTrainerSensorType() : Constants.SensorType.ANT;

                        if (isPowerMode() || isFTPMode()) {
                            aggregateDataFragment.setNextPowerVisible(true);
                            if (trainerType == 1 || sensorType == Constants.SensorType.ANT_FE || sensorType == Constants.SensorType.BTLE_TRAINER) { //trainer can display theoretical power
                                aggregateDataFragment.setTheoreticalPowerVisible(true);
                            }
                            aggregateDataFragment.setCanHaveRedPower(true);
                        }
                        if (isSlopeMode() || isAltimetryMode()) {
                            aggregateDataFragment.setSlopeVisible(true);
                        }

                        aggregateDataFragment.setTheoreticalHeartRateVisible(mustShowTheoreticalHr());

                        displays.put(dataPageType, aggregateDataFragment);
                        break;
                    case 2:
                        final InstantDataFragment instantDataFragment = InstantDataFragment.newInstance(parameters, trainer, 2, mode);
                        displays.put(dataPageType, instantDataFragment);
                        break;

                    case 3:
                        // Types 1, 2 and 4 are the distance-based programs, per the subtitle
                        // switch.
                        final boolean approachingSegments = mode == 1 ||
                            mode == 4 || mode == 2;
                        final ProgramThirdDataFragment programDataFragment = ProgramThirdDataFragment.newInstance(
                            parameters,
                            trainer,
                            approachingSegments);
                        displays.put(dataPageType, programDataFragment);
                        break;
                }
            }

            return (Fragment) displays.get(dataPageType);
        }

        @Override
        public int getCount() {
            return pageOrder.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int dataPageType = pageOrder[position];
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            displays.put(dataPageType, ((BaseTrainingDataDisplay) fragment));

            if (states != null && position < states.length && states[position] != null) {
                displays.get(dataPageType).restoreState((DataDisplay.State) states[position]);
                states[position] = null;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
