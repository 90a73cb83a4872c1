/*
 * Shows live workout readings (cadence, heart rate, power, speed, elapsed time and distance) as
 * numbers and as 100-sample rolling charts on one page of a paged training screen, and lets the
 * user adjust the trainer through an adjustment bar. When the host implements
 * BaseTrainingController, it feeds samples in through displayData and receives level, power,
 * difficulty-coefficient and gesture events back through handleEvent. The training type argument
 * decides how the bar is set up and which event a bar change sends. Together with the program
 * type, it also decides which progress bar is shown. Readings and chart buffers are packed into a
 * type-2 DataDisplay.State, kept through StateFragment on save and replayed in onCreate.
 */
package com.torritix.myetraining.v2.basetraining;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.CircularDoubleBuffer;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.InstantChartView;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v3.gui.ProgramProgressBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the page's data display, the settings button's click handler and the adjustment bar's
 * delegate, so all three paths end in this fragment.
 */
public class InstantDataFragment extends Fragment implements BaseTrainingDataDisplay, View.OnClickListener, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate {

    /**
     * Rolling history for the cadence chart, holding 100 samples; it only receives values the
     * driver did not mark as calculated.
     */
    private final CircularDoubleBuffer cadenceBuffer = new CircularDoubleBuffer(100);
    /**
     * Shared by speed and distance: at most one decimal and no trailing zero, so 12.34 shows as
     * 12.3 and 5.0 shows as 5.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * The heart-rate, power and speed histories also hold 100 samples each and get one value per
     * displayData call.
     */
    private final CircularDoubleBuffer heartRateBuffer = new CircularDoubleBuffer(100);
    private final CircularDoubleBuffer powerBuffer = new CircularDoubleBuffer(100);
    private final CircularDoubleBuffer speedBuffer = new CircularDoubleBuffer(100);
    /**
     * Fixed to UTC and paired with durationFormat, which is given the same zone before formatting,
     * so a count of seconds set into the calendar prints as that clock time with no offset added.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Turns touches on the root view into controller events: a double tap asks for the settings
     * dialog and a long press asks for the custom display configuration.
     */
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Accepting the down event keeps the rest of the gesture coming; without it, double
            // taps and long presses would never be detected.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The container is set only when the hosting context implements the controller, so
            // gestures are dropped otherwise.
            if (container != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.SETTINGS_DIALOG_REQUESTED);
                container.handleEvent(bundle);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (container != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.CUSTOM_DISPLAY_CONFIGURATION_REQUESTED);
                container.handleEvent(bundle);
            }
        }

    });
    /**
     * Distance after the division by 1000 in displayData; it stays in that unit and is converted
     * to miles only when shown.
     */
    private double distance;
    private View distanceDurationView;
    private TextView distanceUnitView;
    private TextView distanceView;
    /**
     * Speed after any miles conversion, so the chart, the label and the saved state all hold the
     * display unit.
     */
    private double speed;
    private int heartRate;
    /**
     * Index of this page within the controller's page order, used to pick the active pager dot.
     */
    private int pagePosition;
    private int cadence;
    private int power;
    private int seconds;
    /**
     * Resolved in onAttach and used for both the heart-rate highlight and the power warning.
     */
    private int mRedColor;
    private InstantChartView cadenceChart;
    private TextView cadenceView;
    private InstantChartView heartRateChart;
    private TextView heartRateView;
    private InstantChartView powerChart;
    private TextView powerView;
    private InstantChartView speedChart;
    private TextView speedUnitView;
    private TextView speedView;
    private ProgramProgressBar distanceProgressBar;
    private ProgramProgressBar programProgressBar;
    /**
     * Set while the heart-rate value blinks and null otherwise; the highlight creates an animator
     * only when this is null, so repeated highlights never stack.
     */
    private ValueAnimator heartRateBlinkAnimator;
    private ValueAnimator powerBlinkAnimator;
    private TextView timeView;
    private BaseTrainingController container;
    private TrainerAdjustmentBar trainerAdjustmentBar;
    private View trainerSettingsButton;
    /**
     * Computed once on tablets in landscape and 0 everywhere else.
     */
    private int trainerSettingsButtonRightMargin;
    /**
     * Guards the global layout listener so the margin is computed only on the first landscape
     * layout.
     */
    private boolean tabletTrainerSettingsButtonMarginSet;
    private static final int INDICATOR_HELP_DELAY = 10000;
    private boolean settingsHelpFired;
    private View settingsIndicatorCircle;
    private View settingsIndicatorHand;
    private View settingsIndicatorMessage;
    /**
     * True when the driver reports cadence as derived; the value then shows the no-value text and
     * is left out of the chart.
     */
    private boolean isCadenceCalculated;
    /**
     * Set by the seekbar configuration methods; it tells onAdjustmentBarValueChanged whether a
     * type-2 bar change is a difficulty coefficient or a level.
     */
    private boolean isDifficultyCoefficientBar;
    /**
     * Holds -1 when the driver sends no theoretical power.
     */
    private int theoreticalPower = -1;
    /**
     * Smallest gap in watts between theoretical and measured power that turns the power value red.
     */
    private static final int THRESHOLD_POWER_DIFFERENCE = 20;
    private boolean canHaveRedPower;

    /**
     * Builds the class-scoped names used by Arguments and Keys.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(InstantDataFragment.class);

    /**
     * The fragment must be created here, because most methods read these arguments through
     * getArguments() without checking for null.
     */
    public static InstantDataFragment newInstance(Parameters parameters, Trainer trainer, int trainingType, int programType) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, parameters);
        args.putParcelable(Arguments.TRAINER, trainer);
        args.putInt(Arguments.TRAINING_TYPE, trainingType);
        args.putInt(Arguments.PROGRAM_TYPE, programType);
        InstantDataFragment instantDataFragment = new InstantDataFragment();
        instantDataFragment.setArguments(args);
        return instantDataFragment;
    }

    /**
     * When false, displayData shows power in white whatever the theoretical power is.
     */
    public void setCanHaveRedPower(boolean canHaveRedPower) {
        this.canHaveRedPower = canHaveRedPower;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes from StateFragment, not from savedInstanceState. Restoring here runs
        // after onAttach, so the container is known, but before any views exist, so updateFields
        // only changes fields.
        Bundle fragmentState = StateFragment.getState(this);
        if (fragmentState != null) {
            DataDisplay.State state = fragmentState.getParcelable("state");
            restoreState(state);
            // A restored fragment is marked as having shown the settings help, whatever the saved
            // flag held.
            settingsHelpFired = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a BaseTrainingController leaves container null, and controller events
        // and queries are then skipped wherever it is checked.
        if (context instanceof BaseTrainingController) {
            container = (BaseTrainingController) context;
        }
        mRedColor = ResourcesCompat.getColor(getResources(), R.color.met_red, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_instant_data, container, false);
        cadenceChart = root.findViewById(R.id.cadence_instant_chart);
        heartRateChart = root.findViewById(R.id.heart_rate_instant_chart);
        powerChart = root.findViewById(R.id.power_instant_chart);
        speedChart = root.findViewById(R.id.speed_instant_chart);
        cadenceView = root.findViewById(R.id.cadence_value);
        heartRateView = root.findViewById(R.id.heart_rate_value);
        powerView = root.findViewById(R.id.power_value);
        speedView = root.findViewById(R.id.speed_value);
        speedUnitView = root.findViewById(R.id.speed_label);
        timeView = root.findViewById(R.id.time_value);
        distanceView = root.findViewById(R.id.distance_value);
        trainerAdjustmentBar = root.findViewById(R.id.trainer_adjustment_bar);
        trainerSettingsButton = root.findViewById(R.id.level_settings_button);
        distanceDurationView = root.findViewById(R.id.duration_phase_layout);
        distanceUnitView = root.findViewById(R.id.distance_unit);
        settingsIndicatorCircle = root.findViewById(R.id.v3_settings_indicator_circle);
        settingsIndicatorHand = root.findViewById(R.id.v3_settings_indicator_hand);
        settingsIndicatorMessage = root.findViewById(R.id.v3_settings_indicator_message);

        // Widths are known only after layout, hence the global layout listener; isAdded guards
        // against callbacks that arrive after the fragment is detached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Get view width only after drawn the view
                if (isAdded()) {
                    Resources resources = getResources();
                    if (resources.getBoolean(R.bool.isTablet)) {
                        int currentOrientation = resources.getConfiguration().orientation;
                        if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
                            if (!tabletTrainerSettingsButtonMarginSet) {
                                tabletTrainerSettingsButtonMarginSet = true;
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) trainerSettingsButton.getLayoutParams();
                                // Centres the settings button under the adjustment bar: with a 400
                                // px bar and a 100 px button, the right margin is 150.
                                double margins = trainerAdjustmentBar.getWidth() - trainerSettingsButton.getWidth();
                                trainerSettingsButtonRightMargin = (int) (margins * 0.50);
                                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, trainerSettingsButtonRightMargin, layoutParams.bottomMargin);
                                trainerSettingsButton.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
            }
        });

        // Progress bars are shown only for training type 2; the program type picks the time or the distance bar.
        programProgressBar = root.findViewById(R.id.program_progress_bar);
        distanceProgressBar = root.findViewById(R.id.distance_progress_bar);
        if (getArguments().getInt(Arguments.TRAINING_TYPE) == 2) {
            int programType = getArguments().getInt(Arguments.PROGRAM_TYPE);
            // Program types 0, 3 and 5 show the time bar; any other program type shows the
            // distance bar.
            if (programType == 0 || programType == 3 || programType == 5) {
                if (programProgressBar != null) {
                    programProgressBar.setVisibility(View.VISIBLE);
                }
                if (distanceProgressBar != null) {
                    distanceProgressBar.setVisibility(View.GONE);
                }
            } else {
                if (programProgressBar != null) {
                    programProgressBar.setVisibility(View.GONE);
                }
                if (distanceProgressBar != null) {
                    distanceProgressBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (programProgressBar != null) {
                programProgressBar.setVisibility(View.GONE);
            }
            if (distanceProgressBar != null) {
                distanceProgressBar.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops the blink on views that are going away; clearing the fields lets a
        // later highlight build a new animator against the new views.
        if (heartRateBlinkAnimator != null) {
            heartRateBlinkAnimator.cancel();
            heartRateBlinkAnimator = null;
        }
        if (powerBlinkAnimator != null) {
            powerBlinkAnimator.cancel();
            powerBlinkAnimator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so values restored or received while stopped reach the views.
        updateFields();
        configureSeekbar();
        // Must run before highlightPagerIndicator, which reads the pagePosition this sets.
        configurePagerIndicator();
        highlightPagerIndicator();
        // The bar reports changes to onAdjustmentBarValueChanged only once this delegate is set.
        trainerAdjustmentBar.setDelegate(this);
        trainerSettingsButton.setOnClickListener(this);
        // A trainer that cannot change level loses the settings button, so the bar cannot be
        // brought up from it.
        if (!canChangeLevel()) {
            trainerSettingsButton.setVisibility(View.GONE);
        }

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        // Switches both unit labels to miles; otherwise the labels stay as inflated.
        if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            if (distanceView != null) {
                distanceUnitView.setText(getString(R.string.unit_miles));
            }
            if (speedUnitView != null) {
                speedUnitView.setText(getString(R.string.unit_miles_h));
            }
        }
        // The touch listener goes on the root view and feeds every event to the gesture detector.
        final View view = getView();
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is kept through StateFragment rather than outState; onCreate reads it back under
        // the same "state" key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", extractState());
        StateFragment.saveState(bundle, this);
    }

    @Override
    public void displayData(Bundle data) {
        cadence = data.getInt(Driver.Keys.CADENCE);
        heartRate = data.getInt(Driver.Keys.HEART_RATE);
        power = data.getInt(Driver.Keys.POWER);
        speed = data.getDouble(Driver.Keys.SPEED);
        // Defaults to -1 when the driver omits the key.
        theoreticalPower = data.getInt(Driver.Keys.THEORETICAL_POWER, -1);
        isCadenceCalculated = data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        // Speed is converted on arrival, before it enters the buffer, so the chart and the label
        // use the same unit.
        if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            speed = Converters.convertKilometersToMiles(speed);
        }
        // Calculated cadence is never charted; the cadence buffer keeps only measured values.
        if (!isCadenceCalculated) {
            cadenceBuffer.add(cadence);
        }
        heartRateBuffer.add(heartRate);
        powerBuffer.add(power);
        speedBuffer.add(speed);
        seconds = data.getInt(Driver.Keys.SECONDS);
        distance = data.getDouble(Driver.Keys.DISTANCE);
        // Stored scaled by 1/1000, so 2500 becomes 2.5; updateFields formats this value and
        // converts it for miles.
        distance /= 1000;
        final int outOfRange = data.getInt(Driver.Keys.OUT_OF_RANGE);
        final boolean mustHighlightHr = data.getBoolean(Driver.Keys.MUST_HIGHLIGHT_HR);
        // Out-of-range codes 1 and 2 make the power value blink; any other code stops it.
        if (outOfRange == 1 || outOfRange == 2) {
            highlightPowerValueView();
        } else {
            unHighlightPowerValueView();
        }
        if (canHaveRedPower) {
            // With theoretical 200 W and measured 178 W the gap is 22, at least 20, so power turns
            // red; 190 W gives a gap of 10 and stays white. With the -1 default, any power of 19 W
            // or more turns red.
            if (Math.abs(theoreticalPower - power) >= THRESHOLD_POWER_DIFFERENCE) {
                if (powerView != null && isAdded()) {
                    powerView.setTextColor(mRedColor);
                }
            } else if (powerView != null && isAdded()) {
                powerView.setTextColor(Color.WHITE);
            }
        } else {
            if (powerView != null && isAdded()) {
                powerView.setTextColor(Color.WHITE);
            }
        }

        // The charts are handed the same buffer objects every time, and updateFields then posts
        // the redraw.
        cadenceChart.setBuffer(cadenceBuffer);
        heartRateChart.setBuffer(heartRateBuffer);
        powerChart.setBuffer(powerBuffer);
        speedChart.setBuffer(speedBuffer);

        if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES && speedUnitView != null && isAdded()) {
            speedUnitView.setText(getString(R.string.unit_miles_h));
            updateFields();
        }
        // Heart-rate blinking follows the driver's flag on every sample.
        if (mustHighlightHr) {
            highlightHeartRateValueView();
        } else {
            unHighlightHeartRateValueView();
        }

        updateFields();
        // Gets the raw bundle, so the distance it reads has not been divided by 1000.
        updateProgramProgressBar(data);
    }

    @Override
    public void reset() {
        // Clears readings, charts and highlights for a new session; text fields show placeholders
        // until the next updateFields.
        cadence = 0;
        heartRate = 0;
        power = 0;
        speed = 0;
        cadenceBuffer.clear();
        heartRateBuffer.clear();
        powerBuffer.clear();
        speedBuffer.clear();
        resetFields();
        // Reloads the controller's current level, power or coefficient into the bar.
        configureSeekbar();
        unHighlightPowerValueView();
        unHighlightHeartRateValueView();
        if (programProgressBar != null) {
            // Null removes the printed text from both progress bars before they are zeroed.
            programProgressBar.setValueToPrint(null);
            programProgressBar.setValue(0);
        }
        if (distanceProgressBar != null) {
            distanceProgressBar.setValueToPrint(null);
            distanceProgressBar.setValue(0);
        }
    }

    @Override
    public void restoreState(DataDisplay.State state) {
        // Only type-2 states, the type extractState writes, are accepted; anything else, including
        // null, is ignored.
        if (state != null && state.getType() == 2) {
            Bundle data = state.getData();
            cadence = data.getInt(Keys.CADENCE);
            heartRate = data.getInt(Keys.HEART_RATE);
            power = data.getInt(Keys.POWER);
            speed = data.getDouble(Keys.SPEED);
            // addAll appends to whatever the buffers already hold.
            cadenceBuffer.addAll(data.getDoubleArray(Keys.CADENCE_SERIES));
            heartRateBuffer.addAll(data.getDoubleArray(Keys.HEART_RATE_SERIES));
            powerBuffer.addAll(data.getDoubleArray(Keys.POWER_SERIES));
            speedBuffer.addAll(data.getDoubleArray(Keys.SPEED_SERIES));
            isCadenceCalculated = data.getBoolean(Keys.IS_CADENCE_CALCULATED);
            distance = data.getDouble(Keys.DISTANCE);
            seconds = data.getInt(Keys.SECONDS);
            settingsHelpFired = data.getBoolean(Keys.SETTINGS_HELP_FIRED);
            updateFields();
            updateProgramProgressBar(data);
        }
    }

    @Override
    public DataDisplay.State extractState() {
        Bundle bundle = new Bundle();
        bundle.putInt(Keys.CADENCE, cadence);
        bundle.putInt(Keys.HEART_RATE, heartRate);
        bundle.putInt(Keys.POWER, power);
        bundle.putDouble(Keys.SPEED, speed);
        bundle.putDoubleArray(Keys.CADENCE_SERIES, cadenceBuffer.getAll());
        bundle.putDoubleArray(Keys.HEART_RATE_SERIES, heartRateBuffer.getAll());
        bundle.putDoubleArray(Keys.POWER_SERIES, powerBuffer.getAll());
        bundle.putDoubleArray(Keys.SPEED_SERIES, speedBuffer.getAll());
        bundle.putBoolean(Keys.IS_CADENCE_CALCULATED, isCadenceCalculated);
        bundle.putInt(Keys.SECONDS, seconds);
        bundle.putDouble(Keys.DISTANCE, distance);
        bundle.putBoolean(Keys.CAN_HAVE_RED_POWER, canHaveRedPower);
        bundle.putBoolean(Keys.SETTINGS_HELP_FIRED, settingsHelpFired);
        return DataDisplay.State.from(2, bundle);
    }

    @Override
    public void willAppearAtPosition(int position) {
        configureSeekbar();
    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        // Twice the right margin plus the button width. With a 400 px bar and a 100 px button the
        // margin is 150, so this returns 400, the bar width; an odd width difference makes it one
        // less after truncation.
        int totalMargin = trainerSettingsButtonRightMargin * 2;
        totalMargin += trainerSettingsButton.getWidth();
        return totalMargin;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.level_settings_button) {
            // The settings button swaps the distance/duration panel with the adjustment bar;
            // INVISIBLE keeps the hidden one's space, so the layout does not shift.
            if (distanceDurationView.getVisibility() == View.VISIBLE) {
                distanceDurationView.setVisibility(View.INVISIBLE);
                trainerAdjustmentBar.setVisibility(View.VISIBLE);
            } else {
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
                distanceDurationView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAdjustmentBarValueChanged(int value) {
        // Without a controller there is nowhere to send the change.
        if (container == null) {
            return;
        }

        int trainingType = getArguments().getInt(Arguments.TRAINING_TYPE);

        // Training type 1 sends levels, type 0 sends watts and type 2 sends either one, matching
        // how configureSeekbar set up the bar; other types send nothing.
        if (trainingType == 1) {
            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
            bundle.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
            container.handleEvent(bundle);
        } else if (trainingType == 0) {
            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.POWER_CHANGED);
            bundle.putInt(BaseTrainingController.Keys.CURRENT_POWER, value);
            container.handleEvent(bundle);
        } else if (trainingType == 2) {
            if (container != null) {
                // The flag comes from whichever configureSeekbar path ran last.
                if (isDifficultyCoefficientBar) {
                    Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
                    bundle.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT, value);
                    container.handleEvent(bundle);
                } else {
                    Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                    bundle.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
                    container.handleEvent(bundle);
                }
            }
        }
    }

    private void configureSeekbar() {
        // The training type picks the bar mode; types other than 0, 1 and 2 leave the bar
        // untouched.
        int trainingType = getArguments().getInt(Arguments.TRAINING_TYPE);
        if (trainingType == 1) {
            configureSeekbarForLevel();
        } else if (trainingType == 0) {
            configureSeekbarForPower();
        } else if (trainingType == 2) {
            Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
            // For type 2, a level bar is used only when the trainer is of type 1 and allows level
            // changes; otherwise the bar controls the difficulty coefficient.
            boolean isLevelTrainerType = trainer != null && trainer.getType() == 1;
            if (canChangeLevel() && isLevelTrainerType) {
                configureSeekbarForLevel();
            } else {
                configureSeekbarForDifficultyCoefficient();
            }
            if (container != null) {
                // Challenge mode disables the bar for type 2; nothing here enables it again.
                if (container.isChallengeMode()) {
                    trainerAdjustmentBar.setEnabled(false);
                }
            }
        }
    }

    private void configureSeekbarForPower() {
        // All three configure methods return early before attach, since getString needs a context.
        if (!isAdded()) {
            return;
        }
        isDifficultyCoefficientBar = false;
        // Range up to 1700 W in 10 W steps; the minimum is not set here.
        trainerAdjustmentBar.setMaximum(1700);
        trainerAdjustmentBar.setStep(10);
        trainerAdjustmentBar.setMeasurementUnit(getString(R.string.unit_watt));
        if (container != null) {
            int trainerPower = container.getPower();
            trainerAdjustmentBar.setProgress(trainerPower);
        }
    }

    private void configureSeekbarForLevel() {
        if (!isAdded()) {
            return;
        }
        isDifficultyCoefficientBar = false;
        // Default range is 1 to 8, replaced by the trainer's own limits; a max level of 0 or less
        // keeps 8.
        trainerAdjustmentBar.setMaximum(8);
        trainerAdjustmentBar.setMinimum(1);
        Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
        if (trainer != null) {
            if (!canChangeLevel()) {
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
            } else {
                if (trainer.getMaxLevel() > 0) {
                    trainerAdjustmentBar.setMaximum(trainer.getMaxLevel());
                }
                trainerAdjustmentBar.setMinimum(trainer.getMinLevel());
                // Reached only with a trainer that allows level changes.
                int trainerLevel = container.getLevel();
                trainerAdjustmentBar.setProgress(trainerLevel);
            }
        }
    }

    private void configureSeekbarForDifficultyCoefficient() {
        if (!isAdded()) {
            return;
        }
        isDifficultyCoefficientBar = true;
        // Coefficient in percent, from 10 to 200 in steps of 5.
        trainerAdjustmentBar.setMinimum(10);
        trainerAdjustmentBar.setMaximum(200);
        trainerAdjustmentBar.setStep(5);
        trainerAdjustmentBar.setMeasurementUnit("%");
        if (container != null) {
            int autoAdjustmentValue = container.getDifficultyCoefficient();
            trainerAdjustmentBar.setProgress(autoAdjustmentValue);
        }
    }

    private boolean canChangeLevel() {
        Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
        // Read again from the arguments on every call; false without a trainer.
        return trainer != null && trainer.canChangeLevel();
    }

    private void updateFields() {
        if (cadenceView != null) {
            // Zero cadence and calculated cadence both show the no-value text.
            if (isCadenceCalculated || cadence == 0) {
                cadenceView.setText(R.string.no_value);
            } else {
                cadenceView.setText(String.format(Locale.getDefault(), "%d", cadence));
            }
        }
        if (heartRateView != null) {
            heartRateView.setText(String.format(Locale.getDefault(), "%d", heartRate));
        }
        if (powerView != null) {
            powerView.setText(String.format(Locale.getDefault(), "%d", power));
        }
        if (speedView != null) {
            speedView.setText(decimalFormat.format(speed));
        }

        if (cadenceChart != null) {
            cadenceChart.postInvalidate();
        }
        if (heartRateChart != null) {
            heartRateChart.postInvalidate();
        }

        if (powerChart != null) {
            powerChart.postInvalidate();
        }
        if (speedChart != null) {
            speedChart.postInvalidate();
        }

        if (timeView != null) {
            // Zeroing hour, minute and millisecond and then setting SECOND lets the lenient
            // calendar carry the overflow, so 3725 seconds becomes 01:02:05. HH:mm:ss drops the
            // date, so 24 hours or more wraps: 90000 seconds shows 01:00:00.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, seconds);
            Date time = calendar.getTime();
            // The format's zone is set to the calendar's UTC each time, so no local offset is
            // added.
            durationFormat.setTimeZone(calendar.getTimeZone());
            timeView.setText(durationFormat.format(time));
        }

        Bundle arguments = getArguments();
        Parameters parameters = null;

//        Distance needs to show the correct units
        if (arguments != null) {
            parameters = arguments.getParcelable(Arguments.PARAMETERS);
        }
        if (distanceView != null) {
            double newDistance = distance;
            // Distance is converted only for display; the field keeps its original unit.
            if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                newDistance = Converters.convertKilometersToMiles(newDistance);
            }
            distanceView.setText(decimalFormat.format(newDistance));
        }

    }

    /**
     * Needs both the view and the controller; otherwise the dots and pagePosition stay as they
     * are.
     */
    private void configurePagerIndicator() {
        View root = getView();
        if (root != null && container != null) {
            View thirdIndicator = root.findViewById(R.id.third_counter);
            View fourthIndicator = root.findViewById(R.id.fourth_counter);
            int[] pageOrder = container.getPageOrder();
            // The third dot appears with more than two pages and the fourth with more than three;
            // the first two are always left as they are.
            if (pageOrder.length > 2) {
                thirdIndicator.setVisibility(View.VISIBLE);
            } else {
                thirdIndicator.setVisibility(View.GONE);
            }
            if (pageOrder.length > 3) {
                fourthIndicator.setVisibility(View.VISIBLE);
            } else {
                fourthIndicator.setVisibility(View.GONE);
            }
            for (int i = 0; i < pageOrder.length; i++) {
                // The entry equal to 2 marks this page, and the last such match wins; if none
                // matches, pagePosition keeps its previous value, 0 at first.
                if (pageOrder[i] == 2) {
                    pagePosition = i;
                }
            }
        }
    }

    private void highlightPagerIndicator() {
        View root = getView();
        if (root != null) {
            // Walks the four dots in order and marks only the one at pagePosition as active.
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        ImageView instantIndicator = root.findViewById(R.id.first_counter);
                        instantIndicator.setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;

                    case 1:
                        ImageView trainingOptionsIndicator = root.findViewById(R.id.second_counter);
                        trainingOptionsIndicator.setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;

                    case 2:
                        ImageView stopOptionsIndicator = root.findViewById(R.id.third_counter);
                        stopOptionsIndicator.setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;

                    case 3:
                        ImageView sensorsIndicator = root.findViewById(R.id.fourth_counter);
                        sensorsIndicator.setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                }
            }
        }
    }

    private void resetFields() {
        // getString throws when the fragment is not attached; it is the first call, so the catch
        // then leaves every field as it was.
        try {
            String text = getString(R.string.no_value);
            if (cadenceView != null) {
                cadenceView.setText(text);
            }
            if (heartRateView != null) {
                heartRateView.setText(text);
            }
            if (powerView != null) {
                powerView.setText(text);
            }
            if (speedView != null) {
                speedView.setText(text);
            }

            if (cadenceChart != null) {
                cadenceChart.postInvalidate();
            }
            if (heartRateChart != null) {
                heartRateChart.postInvalidate();
            }

            if (powerChart != null) {
                powerChart.postInvalidate();
            }
            if (speedChart != null) {
                speedChart.postInvalidate();
            }

            if (distanceView != null) {
                distanceView.setText(getString(R.string.no_value));
            }

            if (timeView != null) {
                timeView.setText(getString(R.string.no_value_time));
            }
        } catch (Exception e) {
//            Exceptions are deliberately ignored.
        }
    }

    private void highlightHeartRateValueView() {
        try {
            // Turns the value red and starts an endless fade of alpha from 0 to 1 every 800 ms;
            // the animator is created only once while highlighted.
            if (heartRateView != null && isAdded()) {
                heartRateView.setTextColor(mRedColor);
                if (heartRateBlinkAnimator == null) {
                    heartRateBlinkAnimator = ObjectAnimator.ofFloat(heartRateView, "alpha", new float[]{0.0f, 1.0f});
                    heartRateBlinkAnimator.setDuration(800);
                    heartRateBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    heartRateBlinkAnimator.start();
                }
            }
        } catch (Exception e) {
//            Exceptions are deliberately ignored.
        }
    }

    private void unHighlightHeartRateValueView() {
        try {
            if (heartRateView != null && isAdded()) {
                heartRateView.setTextColor(Color.WHITE);
                if (heartRateBlinkAnimator != null) {
                    // end() jumps the animation to its final alpha of 1, so the value is left
                    // fully visible.
                    heartRateBlinkAnimator.end();
                    heartRateBlinkAnimator = null;
                }
            }
        } catch (Exception e) {
//            Exceptions are deliberately ignored.
        }
    }

    private void highlightPowerValueView() {
        try {
            // Power blinks without changing colour; its colour is set by the theoretical power
            // check in displayData.
            if (powerView != null && isAdded() && powerBlinkAnimator == null) {
                powerBlinkAnimator = ObjectAnimator.ofFloat(powerView, "alpha", new float[]{0.0f, 1.0f});
                powerBlinkAnimator.setDuration(800);
                powerBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                powerBlinkAnimator.start();
            }
        } catch (Exception e) {
//            Exceptions are deliberately ignored.
        }
    }

    private void unHighlightPowerValueView() {
        try {
            // Same end-then-null pattern as heart rate, leaving power fully opaque.
            if (powerView != null && isAdded() && powerBlinkAnimator != null) {
                powerBlinkAnimator.end();
                powerBlinkAnimator = null;
            }
        } catch (Exception e) {
//            Exceptions are deliberately ignored.
        }
    }

    /**
     * Sums segment lengths up to and including the active segment, so the active segment's end is
     * a running total; remaining time and distance are measured against that end.
     */
    private void updateProgramProgressBar(Bundle data) {
        if (container != null) {
            int elapsedTime = data.getInt(Driver.Keys.SECONDS);
            double distance = data.getDouble(Driver.Keys.DISTANCE);
            // The segment list and the active index come from the controller on every call.
            List<Program.Segment> segments = container.getSegments();
            int activeSegment = container.getActiveSegment();
            int totalTime = 0;
            int segmentTime = 0;
            int totalDistance = 0;
            int segmentDistance = 0;
            // Indices past the end of the list and null segments add nothing.
            for (int i = 0; i <= activeSegment; i++) {
                if (i < segments.size()) {
                    Program.Segment segment = segments.get(i);
                    if (segment != null) {
                        // Segment duration is scaled by 60 and truncated to a whole number.
                        int duration = (int) (segment.getDuration() * 60);
                        int segmentTotalDistance = segment.getDistance();
                        totalTime += duration;
                        totalDistance += segmentTotalDistance;

                        if (i == activeSegment) {
                            segmentTime = duration;
                            segmentDistance = segmentTotalDistance;
                        }
                    }
                }
            }
            // With segments of 5 and 10 and segment 1 active after 400 s, the total is 900 and 500
            // remain. The segment holds 600, so the bar shows 100 of 600 and prints -00:08:20.
            // Both remainders are clamped at 0.
            int remainingTime = Math.max(totalTime - elapsedTime, 0);
            double remainedDistance = Math.max(0.0, totalDistance - distance);
            int elapsedSegmentTime = segmentTime - remainingTime;
            // With segment distances of 1000 and 2000 and 1800 covered, 1200 remain and the bar
            // shows 800 of 2000.
            int elapsedSegmentDistance = (int) Math.round(segmentDistance - remainedDistance);
            if (programProgressBar != null) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Same calendar roll-over as in updateFields; the leading minus marks time still
                // to go.
                calendar.set(Calendar.SECOND, remainingTime);
                Date time = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                final String timeToPrint = "-" + durationFormat.format(time);
                programProgressBar.setMaxValue(segmentTime);
                programProgressBar.setValueToPrint(timeToPrint);
                programProgressBar.setValue(elapsedSegmentTime);
            }
            // isAdded is required because getString fails on a detached fragment.
            if (distanceProgressBar != null && isAdded()) {
                String formattedDistance = "-" + decimalFormat.format(remainedDistance);
                String valueToPrint = formattedDistance + getString(R.string.unit_meters);
                Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    // With miles selected, the remaining distance is printed in feet; the bar's
                    // maximum and value stay unconverted.
                    double remainedDistanceInFeet = Converters.convertMetersToFeet(remainedDistance);
                    formattedDistance = "-" + decimalFormat.format(remainedDistanceInFeet);
                    valueToPrint = formattedDistance + getString(R.string.unit_feet);
                }
                distanceProgressBar.setMaxValue(segmentDistance);
                distanceProgressBar.setValueToPrint(valueToPrint);
                distanceProgressBar.setValue(elapsedSegmentDistance);
            }
        }
    }

    /**
     * Names for the argument bundle filled in newInstance.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
        public static final String TRAINING_TYPE = KEY_CREATOR.argument("TRAINING_TYPE");
        public static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
    }

    /**
     * Names used inside the bundle of the type-2 state.
     */
    private static class Keys {
        public static final String SECONDS = KEY_CREATOR.key("SECONDS");
        public static final String DISTANCE = KEY_CREATOR.key("DISTANCE");
        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String CADENCE_SERIES = KEY_CREATOR.key("CADENCE_SERIES");
        public static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        public static final String HEART_RATE_SERIES = KEY_CREATOR.key("HEART_RATE_SERIES");
        public static final String POWER = KEY_CREATOR.key("POWER");
        public static final String POWER_SERIES = KEY_CREATOR.key("POWER_SERIES");
        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String SPEED_SERIES = KEY_CREATOR.key("SPEED_SERIES");
        public static final String IS_CADENCE_CALCULATED = KEY_CREATOR.key("IS_CADENCE_CALCULATED");
        public static final String MUST_SHOW_THIRD_COUNTER = KEY_CREATOR.key("MUST_SHOW_THIRD_COUNTER");
        public static final String THEORETICAL_POWER = KEY_CREATOR.key("THEORETICAL_POWER");
        public static final String CAN_HAVE_RED_POWER = KEY_CREATOR.key("CAN_HAVE_RED_POWER");
        public static final String SETTINGS_HELP_FIRED = KEY_CREATOR.key("SETTINGS_HELP_FIRED");
    }
}
