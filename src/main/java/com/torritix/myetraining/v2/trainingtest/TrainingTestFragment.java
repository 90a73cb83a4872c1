/*
 * Runs the screen for a training test and relays user actions to a host activity that implements
 * TrainingTestController. Buttons and the level bar become event Bundles passed to the
 * controller's handleEvent, and the controller drives the screen back through
 * onTrainingDataReceived, onPhaseUpdated, onTrainingStarted, onTrainingStopped and the progress
 * methods. A child TrainingTestDisplayFragment is built in onCreate, restored from any state saved
 * there, and put into the layout in onCreateView. The started flag, current phase and display
 * state go to StateFragment in onSaveInstanceState and come back in onCreate. Listeners and the
 * level bar range are set up in onStart.
 */
package com.torritix.myetraining.v2.trainingtest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TrainingTestFragment extends Fragment implements View.OnClickListener, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainingTestFragment.class);
    /**
     * A tap on the title that reaches this count sends the debug-mode event, and the counter goes
     * back to zero.
     */
    private static final int EASTER_EGG_THRESHOLD = 10;
    /**
     * From this count on, each tap below the threshold shows a toast with the taps still needed:
     * taps 7, 8 and 9 show 3, 2 and 1.
     */
    private static final int EASTER_EGG_WARN_THRESHOLD = EASTER_EGG_THRESHOLD - 3;
    /**
     * Delay in milliseconds before a pending reset clears the tap count, so taps more than a
     * second apart start the count over.
     */
    private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000;


    private static class Arguments {
        static final String USER_ID = KEY_CREATOR.argument("USER_ID");
    }

    private static class Keys {
        static final String STARTED = KEY_CREATOR.key("STARTED");
        static final String DISPLAY_STATE = KEY_CREATOR.key("DISPLAY_STATE");
        static final String PHASE =  KEY_CREATOR.key("PHASE");
    }

    private static class Tags {
        static final String DISPLAY = KEY_CREATOR.tag("DISPLAY");
    }

    private TrainingTestDisplayFragment display;
    private TrainingTestController container;

    private View backButton;
    private View levelSettingsButton;
    private View helpButton;
    private View  musicButton;
    private View progress;
    private TextView timeView;
    private TextView startButton;
    private TrainerAdjustmentBar trainerAdjustmentBar;
    private View durationPhaseLayout;
    private View phase1View;
    private View phase2View;
    private View phase3View;
    private View titleView;

    private int easterEggCount;
    private Handler easterEggHandler;

    private boolean started;
    /**
     * UTC avoids daylight-saving shifts when whole seconds are turned into a clock time in
     * onTrainingDataReceived.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Phase number as last given to onPhaseUpdated: 1 to 3 lights one marker, and any other value
     * clears all three.
     */
    private int phase;


    public TrainingTestFragment() {
        easterEggHandler = new Handler();
    }

    public static TrainingTestFragment newInstance(long userId) {
        Bundle args = new Bundle();
        args.putLong(Arguments.USER_ID, userId);
        TrainingTestFragment fragment = new TrainingTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the phase first, because onTrainingDataReceived reads this.phase just after calling
     * here. getResources throws when the fragment is not attached, and the phase views are null
     * before onCreateView, so the catch lets calls made outside those times change only the stored
     * phase.
     */
    public void onPhaseUpdated(int phase) {
        this.phase = phase;

        try {
            int red = ResourcesCompat.getColor(getResources(), R.color.met_red, null);
            int white = ResourcesCompat.getColor(getResources(), R.color.rv_item_bg, null);

            switch (phase) {
                case 1:
                    phase1View.setBackgroundColor(red);
                    phase2View.setBackgroundColor(white);
                    phase3View.setBackgroundColor(white);
                    break;

                case 2:
                    phase1View.setBackgroundColor(white);
                    phase2View.setBackgroundColor(red);
                    phase3View.setBackgroundColor(white);
                    break;

                case 3:
                    phase1View.setBackgroundColor(white);
                    phase2View.setBackgroundColor(white);
                    phase3View.setBackgroundColor(red);
                    break;

                default:
                    phase1View.setBackgroundColor(white);
                    phase2View.setBackgroundColor(white);
                    phase3View.setBackgroundColor(white);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * The progress indicator is shown in place of the help button, and hideProgress swaps them
     * back.
     */
    public void showProgress() {
        helpButton.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the phase time, syncs the phase markers, picks which optional values the display
     * shows, and then passes the bundle to the display.
     */
    public void onTrainingDataReceived(Bundle bundle) {
        int secondsOfPhase = bundle.getInt(Driver.Keys.SECONDS_OF_PHASE);
        // A lenient Calendar turns the seconds into hours, minutes and seconds. For 3725 s the
        // fields become 01:02:05, and the date part is ignored because the format prints only
        // HH:mm:ss. Values of a day or more wrap, so 86400 prints 00:00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, secondsOfPhase);
        Date durationPhaseDate = calendar.getTime();
        // Formatting in the Calendar's zone (UTC) keeps the local offset from moving the hours.
        durationFormat.setTimeZone(calendar.getTimeZone());

        if (timeView != null)
            timeView.setText(durationFormat.format(durationPhaseDate));

        if (container != null)
            onPhaseUpdated(container.getCurrentPhase());

        // This only turns the initial heart rate on outside phase 1. Only reset turns it off
        // again.
        if (this.phase != 1)
            display.setInitialHrVisible(true);

        if (container != null && container.getTrainer() != null) {
            // Theoretical power is shown only for trainers of type 1, and even then not in phase
            // 3.
            if (container.getTrainer().getType() == 1) {
                if (this.phase != 3)
                    display.setTheoreticalPowerVisible(true);
                else
                    display.setTheoreticalPowerVisible(false);
            } else {
                display.setTheoreticalPowerVisible(false);

            }
        }
        // Writes the controller's initial heart rate under the average-heart-rate key into the
        // caller's own bundle, replacing any value it held, before the display reads it.
        if (container != null)
            bundle.putDouble(Driver.Keys.AVERAGE_HEART_RATE, container.getInitialHeartRate());
        display.displayData(bundle);
    }

    /**
     * Called by the controller once a run has begun. started decides which event the start/stop
     * button sends next, so the button's label and the event stay in step.
     */
    public void onTrainingStarted() {
        this.started = true;
        startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        startButton.setText(R.string.button_end);
    }

    public void onTrainingStopped() {
        this.started = false;
        startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        startButton.setText(R.string.button_start);
    }

    /**
     * Clears the time and display, unlights every phase marker through phase 0, and puts the bar
     * back on the controller's level. timeView must already be bound, so this needs onCreateView
     * to have run.
     */
    public void reset() {
        timeView.setText(R.string.no_value_time);
        display.setInitialHrVisible(false);
        display.reset();
        onPhaseUpdated(0);

        if (container != null) {
            int level = container.getLevel();
            trainerAdjustmentBar.setProgress(level);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement TrainingTestController, container stays null and each
        // event from this screen is dropped.
        if (context instanceof TrainingTestController)
            this.container = (TrainingTestController) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TipManager.getInstance().showTipWithIndex(11, getActivity());

        // Requires the USER_ID argument, so the fragment is meant to be created through
        // newInstance.
        long userId = getArguments().getLong(Arguments.USER_ID);
        ParametersHelper parametersHelper = ParametersHelper.getInstance(getActivity());
        Parameters parameters = parametersHelper.getParameters(userId);

        // The message dialog is shown only when the belt or trainer uses Bluetooth, or the trainer
        // uses BTLE, and location is off on the device.
        if (parameters != null && (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)) {
            if (!Utils.getInstance(getContext()).isGpsEnabled()) {
                String message = getString(R.string.message_location_may_be_needed);
                DialogFragment dialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                dialog.show(getChildFragmentManager(), dialog.getClass().getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = StateFragment.getState(this);
        long userId = getArguments().getLong(Arguments.USER_ID);
        ParametersHelper parametersHelper = ParametersHelper.getInstance(getActivity());
        Parameters parameters = parametersHelper.getParameters(userId);

        // Falls back to kilometres when the user has no stored parameters.
        this.display = TrainingTestDisplayFragment.newInstance(parameters != null ? parameters.getDistanceUnits() : Constants.DistanceUnits.KILOMETERS);

        // Restores what onSaveInstanceState put into StateFragment. The display fragment is new,
        // so its saved state is copied into it here, before it is added to the layout.
        if (state != null) {
            this.started = state.getBoolean(Keys.STARTED);
            this.phase = state.getInt(Keys.PHASE);
            DataDisplay.State displayState = state.getParcelable(Keys.DISPLAY_STATE);
            this.display.restoreState(displayState);
        }
    }

    /**
     * Default range is 1 to 8. Trainers of type 1 with more than one level get their own minimum
     * and current level, and their own maximum only when it is positive. Other trainers have the
     * bar and its button hidden. Nothing changes when there is no trainer.
     */
    private void configureSeekbar(){
        trainerAdjustmentBar.setMaximum(8);
        trainerAdjustmentBar.setMinimum(1);

        boolean needToShowLevelSettings = false;
        if (container != null && container.getTrainer() != null) {
            Trainer trainer = container.getTrainer();

            if (trainer.getType() == 1) {
                if (trainer.getLevels() == 1) {
                    levelSettingsButton.setVisibility(View.INVISIBLE);
                    trainerAdjustmentBar.setVisibility(View.INVISIBLE);
                } else
                    needToShowLevelSettings = true;
            } else {
                levelSettingsButton.setVisibility(View.INVISIBLE);
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
            }
            if (needToShowLevelSettings){
                if (trainer.getMaxLevel() > 0)
                    trainerAdjustmentBar.setMaximum(trainer.getMaxLevel());

                trainerAdjustmentBar.setMinimum(trainer.getMinLevel());
                int level = container.getLevel();
                trainerAdjustmentBar.setProgress(level);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_training_test, parent, false);

        levelSettingsButton = view.findViewById(R.id.level_settings_button);
        trainerAdjustmentBar = (TrainerAdjustmentBar) view.findViewById(R.id.trainer_adjustment_bar);
        backButton = view.findViewById(R.id.back_button);
        durationPhaseLayout = view.findViewById(R.id.duration_phase_layout);
        startButton = (TextView) view.findViewById(R.id.start_stop_button);
        timeView = (TextView) view.findViewById(R.id.time_value);
        progress = view.findViewById(R.id.progress);
        musicButton = view.findViewById(R.id.music_button);
        helpButton = view.findViewById(R.id.help_button);
        phase1View = view.findViewById(R.id.phase_1);
        phase2View = view.findViewById(R.id.phase_2);
        phase3View = view.findViewById(R.id.phase_3);

        // Ties the level button and optional display values to the trainer known when the view is
        // built, and onTrainingDataReceived adjusts them later by phase.
        if (container != null && container.getTrainer() != null) {
            Trainer trainer = container.getTrainer();

            if(trainer.canChangeLevel())
                levelSettingsButton.setVisibility(View.VISIBLE);

            if (trainer.getType() == 1) {
                display.setInitialHrVisible(true);
            } else {
                display.setTheoreticalPowerVisible(false);
            }
        }

        // After a restore during a run, the button shows the end state, because onTrainingStarted
        // is not called again.
        if (started) {
            Resources resources = getResources();
            int redColor = ResourcesCompat.getColor(resources, R.color.met_red, null);
            startButton.setBackgroundColor(redColor);
            startButton.setText(resources.getString(R.string.button_end));
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace with a tag means a recreated view swaps in the display built in onCreate instead
        // of stacking a second copy.
        transaction.replace(R.id.training_data_frame, display, Tags.DISPLAY);
        transaction.commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        trainerAdjustmentBar.setDelegate(this);
        backButton.setOnClickListener(this);
        levelSettingsButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Runs on each start, so the bar's range and level follow the controller's current trainer
        // and level.
        configureSeekbar();

        // Resets the click counter when the title is not tapped again in time
        final Runnable easterEggTask = new Runnable(){
            public void run(){
                easterEggCount = 0;
            }
        };

        // The title listener is installed only when titleView holds a view.
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a run is active, so debug mode can only be turned on
                    // while stopped.
                    if (started)
                        return;

                    ++easterEggCount;
                    if (easterEggCount >= EASTER_EGG_THRESHOLD) {
                        easterEggCount = 0;

                        if (container != null) {
                            Bundle bundle = TrainingTestController.Events.make(TrainingTestController.Events.ENABLE_DEBUG_MODE);
                            container.handleEvent(bundle);
                        }
                    } else {
                        if (easterEggCount >= EASTER_EGG_WARN_THRESHOLD)
                            Toast.makeText(getActivity(), "Ti mancano altri " + (EASTER_EGG_THRESHOLD - easterEggCount) + " click per avviare la modalità di debug", Toast.LENGTH_SHORT).show();

                        // Each tap below the threshold moves the pending reset a full interval
                        // ahead, so only a steady run of taps reaches the threshold.
                        easterEggHandler.removeCallbacks(easterEggTask);
                        easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in StateFragment and not in outState. onCreate reads it from there through
        // StateFragment.getState.
        Bundle state = new Bundle();
        state.putBoolean(Keys.STARTED, this.started);
        state.putInt(Keys.PHASE, this.phase);
        DataDisplay.State displayState = display.extractState();
        state.putParcelable(Keys.DISPLAY_STATE, displayState);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.help_button:
                if (container != null) {
                    bundle = TrainingTestController.Events.make(TrainingTestController.Events.HELP_REQUESTED);
                    container.handleEvent(bundle);
                }
            break;

            case R.id.music_button:
                if (container != null) {
                    bundle = TrainingTestController.Events.make(TrainingTestController.Events.MUSIC_BUTTON_PRESSED);
                    container.handleEvent(bundle);
                }
                break;

            // Swaps the duration/phase layout with the adjustment bar, so only one of the two is
            // visible at a time.
            case R.id.level_settings_button:
                if (durationPhaseLayout.getVisibility() == View.VISIBLE) {
                    durationPhaseLayout.setVisibility(View.INVISIBLE);
                    trainerAdjustmentBar.setVisibility(View.VISIBLE);
                } else {
                    trainerAdjustmentBar.setVisibility(View.INVISIBLE);
                    durationPhaseLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.back_button:
                if (container != null) {
                    bundle = TrainingTestController.Events.make(TrainingTestController.Events.BACK);
                    container.handleEvent(bundle);
                }
                break;

            // Sends start or stop based on started. The flag itself changes only when the
            // controller calls onTrainingStarted or onTrainingStopped.
            case R.id.start_stop_button:
                if (container != null) {
                    bundle = (!started) ? TrainingTestController.Events.make(TrainingTestController.Events.START_BUTTON_PRESSED)
                            : TrainingTestController.Events.make(TrainingTestController.Events.STOP_BUTTON_PRESSED);
                    container.handleEvent(bundle);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAdjustmentBarValueChanged(int value) {
        if (container != null) {
            Bundle bundle = TrainingTestController.Events.make(TrainingTestController.Events.MECHANICAL_LEVEL_CHANGED);
            bundle.putInt(TrainingTestController.Keys.LEVEL, value);
            container.handleEvent(bundle);
        }
    }
}
