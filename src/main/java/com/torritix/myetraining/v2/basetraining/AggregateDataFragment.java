/*
 * Shows a live training dashboard inside a Fragment. It displays current, average and maximum
 * cadence, heart rate, power and speed, along with zone labels, time, distance, slope and target
 * power, and an adjustment bar whose changes go out as level, power or difficulty-coefficient
 * events. The hosting controller (the attached Context when it implements BaseTrainingController)
 * pushes each sample through displayData, which copies it into fields and paints them through
 * updateFields and updateProgramProgressBar; user input goes back as event bundles through
 * handleEvent. The same fields are the saved state: extractState packs them for StateFragment in
 * onSaveInstanceState, and onCreate reads them back through restoreState. The visibility setters
 * must run before onCreateView, which reads the flags once to lay out the view; onStart then fills
 * the views, configures the bar and may play two help hints.
 */
package com.torritix.myetraining.v2.basetraining;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v3.gui.CustomFontResizeTextView;
import com.torritix.myetraining.v3.gui.ProgramProgressBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Random;

/**
 * The fragment is its own click listener and adjustment-bar delegate, so all view callbacks land
 * in this one instance and share its fields.
 */
public class AggregateDataFragment
    extends Fragment
    implements BaseTrainingDataDisplay, View.OnClickListener, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate
{
    /**
     * Builds the names for the fragment arguments and saved-state keys in the nested Arguments and
     * Keys classes, scoped to this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AggregateDataFragment.class);
    /**
     * displayData paints the power value red when canHaveRedPower is set and current and
     * theoretical power differ by this much or more: theoretical 200 with current 178 gives a gap
     * of 22 and turns red, while current 185 gives 15 and stays white.
     */
    private static final int THRESHOLD_POWER_DIFFERENCE = 20;
    /**
     * Start delay of the fade-out in both help hints, so each hint stays fully visible this long
     * after its 250 ms fade-in.
     */
    private static final int INDICATOR_HELP_DELAY = 10000; // 10 seconds

    /**
     * Packs the four inputs into the arguments Bundle, which the framework keeps across
     * recreation; configureSeekbar, canChangeLevel, displayData and others read them back through
     * getArguments and expect them set here.
     */
    public static AggregateDataFragment newInstance(Parameters parameters, Trainer trainer,
                                                    int trainingType, int programType) {
        Bundle args = new Bundle();

        args.putParcelable(Arguments.PARAMETERS, parameters);
        args.putParcelable(Arguments.TRAINER, trainer);
        args.putInt(Arguments.TRAINING_TYPE, trainingType);
        args.putInt(Arguments.PROGRAM_TYPE, programType);

        AggregateDataFragment fragment = new AggregateDataFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Formats averages, speeds, distances and slopes with at most one decimal and no trailing
     * zero: 12.0 prints as 12 and 3.14 as 3.1.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * UTC has no daylight-saving shifts, so setting the clock fields to midnight plus N seconds
     * yields a time exactly N seconds after midnight; updateFields and updateProgramProgressBar
     * both reuse this one instance.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Turns that calendar time into elapsed-time text, so 3725 seconds prints as 01:02:05; HH is
     * the hour of the day, so the text runs up to 23:59:59.
     */
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Controller the fragment reports to and reads settings from; onAttach sets it only when the
     * context implements BaseTrainingController, otherwise it stays null, and each use checks for
     * that.
     */
    private BaseTrainingController container;

    private TextView cadenceView;
    private TextView heartRateView;
    private TextView powerView;
    private TextView speedView;

    private TextView averageCadenceView;
    private TextView averageHeartRateView;
    private TextView averagePowerView;
    private TextView averageSpeedView;

    private TextView maxCadenceView;
    private TextView maxHeartRateView;
    private TextView maxPowerView;
    private TextView maxSpeedView;

    private TextView hrZoneLabelView;
    private CustomFontResizeTextView hrZoneView;
    private CustomFontResizeTextView powerZoneView;
    private TextView theoreticalPowerView;
    private TextView theoreticalPowerLabelView;
    private TextView speedUnitView;

    private TextView distanceView;
    private TextView timeView;
    private TextView distanceUnitView;
    private TrainerAdjustmentBar trainerAdjustmentBar;
    private View trainerSettingsButton;

    private View distanceDurationView;

    /**
     * Layout flags set through the setters below before the view is built, read by onCreateView
     * and updateFields, and carried in the saved state so a recreated fragment lays out the same
     * way.
     */
    private boolean mustShowTheoreticalHeartRate;
    private boolean mustShowTheoreticalPower;
    private boolean mustShowNextPower;

    /**
     * When true, current, average and maximum cadence all show the no-value placeholder instead of
     * numbers.
     */
    private boolean isCadenceCalculated;

    private int cadence;
    private int heartRate;
    private int power;
    private String hrZone;
    private String powerZone;
    private int powerZoneColor;
    private LinearLayout powerLinear1;
    private LinearLayout powerLinear21;
    private LinearLayout powerLinear22;
    private double slope;
    private double nextSlope;
    private TextView currentSlopeView;
    private TextView nextSlopeView;
    private View powerContainer;
    private View slopeContainer;
    /**
     * Text color for the heart-rate zone; it starts as white and reset returns it to white, and
     * displayData replaces a parsed color of 0 with white.
     */
    private int hrZoneColor = Color.WHITE;
    private double speed;
    private double averageCadence;
    private double averageHeartRate;
    private double averagePower;
    private double averageSpeed;
    private int maxCadence;
    private int maxHeartRate;
    private int maxPower;
    private double maxSpeed;
    private int recommendedCadence;
    /**
     * -1 means no value: updateFields prints the placeholder for any negative theoretical power,
     * theoretical heart rate or next power.
     */
    private int theoreticalPower = -1;
    private int theoreticalHeartRate = -1;
    private int seconds;
    private double distance;
    /**
     * One-shot guard, so the tablet landscape margin is computed on the first qualifying layout
     * pass only, even though the layout listener keeps running.
     */
    private boolean tabletTrainerSettingsButtonMarginSet;
    /**
     * Right margin computed for the settings button on tablets in landscape; it stays 0 until that
     * layout pass runs.
     */
    private int trainerSettingsButtonRightMargin;
    private int mRedColor;
    /**
     * Enables the red power color in displayData; set through setCanHaveRedPower and saved with
     * the state.
     */
    private boolean canHaveRedPower;
    private TextView nextPowerView;
    private TextView nextPowerLabel;
    /**
     * Percent printed next to the theoretical power, so 250 with 85 gives "250 (85%)"; a negative
     * value drops the bracket.
     */
    private int currentPercentage;

    private View settingsIndicatorCircle;
    private View settingsIndicatorHand;
    private View settingsIndicatorMessage;

    /**
     * Set once the settings hint has played, and forced to true after a restore in onCreate, so
     * the hint plays at most once per instance and not again after recreation.
     */
    private boolean settingsHelpFired;
    private boolean mustShowSlope;
    private View customDisplayHand;
    private View customDisplayMessage;
    private boolean customDisplayHelpFired;
    /**
     * Tells onAdjustmentBarValueChanged whether the bar currently edits the difficulty
     * coefficient; each configureSeekbarFor method sets it, so it follows whichever one ran last.
     */
    private boolean isDifficultyCoefficientBar;

    /**
     * Only one of the two progress bars is shown, picked in onCreateView from the training and
     * program types; either lookup may return null, hence the null checks at each use.
     */
    private ProgramProgressBar programProgressBar;
    private ProgramProgressBar distanceProgressBar;
    /**
     * Percent printed next to the next power, formatted like currentPercentage.
     */
    private int nextPercentage;
    /**
     * Power of the next segment, where -1 shows the placeholder. displayData reads it without a
     * default, so a sample lacking the key sets 0 and prints 0.
     */
    private int nextPower = -1;

    /**
     * Must be called before onCreateView. Besides showing the theoretical power box, it makes
     * updateFields swap which of the average and theoretical views receives which value.
     */
    public void setTheoreticalPowerVisible(boolean mustShow){
        mustShowTheoreticalPower = mustShow;
    }

    /**
     * Only changes the color rule used by later displayData calls; nothing is repainted now.
     */
    public void setCanHaveRedPower(boolean canHaveRedPower){
        this.canHaveRedPower = canHaveRedPower;
    }

    /**
     * When set, the heart-rate zone box shows the theoretical heart rate instead of the zone, and
     * its label reads the fixed text.
     */
    public void setTheoreticalHeartRateVisible(boolean mustShow) {
        mustShowTheoreticalHeartRate = mustShow;
    }
    /**
     * Read only in onCreateView when the training type is 2, where it shows the segment and
     * next-power rows.
     */
    public void setNextPowerVisible(boolean mustShow) {
        mustShowNextPower = mustShow;
    }

    /**
     * Read only in onCreateView when the training type is 2; it shows the slope box and draws the
     * power and slope boxes at 75%.
     */
    public void setSlopeVisible(boolean mustShowSlope) {
        this.mustShowSlope = mustShowSlope;
    }

    /**
     * Restores the last saved values before any view exists. restoreState writes the fields and
     * calls updateFields, whose null checks skip the missing views, and onStart paints them later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle statePacket = StateFragment.getState(this);
        if(statePacket != null) {
            restoreState((DataDisplay.State) statePacket.getParcelable("state"));
            // Set after restoreState, which may have read false from the packet, so a recreated
            // fragment does not replay the settings hint.
            settingsHelpFired = true;
        }
    }

    /**
     * Runs before onCreate, so container and mRedColor are ready when onCreate restores state and
     * reaches updateProgramProgressBar.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof BaseTrainingController) {
            container = (BaseTrainingController)context;
        }

        // Red used for a highlighted heart rate and for power that strays from the theoretical
        // value.
        mRedColor = ResourcesCompat.getColor(getResources(), R.color.met_red, null);
    }

    /**
     * Builds the layout once, driven by the flags set before this call and by the training and
     * program types in the arguments; setters called later change only fields, not the visibility
     * chosen here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.v2_fragment_aggregate_data, container, false);

        cadenceView = (TextView)rootView.findViewById(R.id.cadence_value);
        heartRateView = (TextView)rootView.findViewById(R.id.heart_rate_value);
        powerView = (TextView)rootView.findViewById(R.id.power_value);
        speedView = (TextView)rootView.findViewById(R.id.speed_value);

        averageCadenceView = (TextView)rootView.findViewById(R.id.average_cadence_value);
        averageHeartRateView = (TextView)rootView.findViewById(R.id.average_heart_rate_value);
        averagePowerView = (TextView)rootView.findViewById(R.id.average_power_value);
        averageSpeedView = (TextView)rootView.findViewById(R.id.average_speed_value);

        maxHeartRateView = (TextView)rootView.findViewById(R.id.max_heart_rate_value);
        maxCadenceView = (TextView)rootView.findViewById(R.id.max_cadence_value);
        maxPowerView = (TextView)rootView.findViewById(R.id.max_power_value);
        maxSpeedView = (TextView)rootView.findViewById(R.id.max_speed_value);

        hrZoneView = (CustomFontResizeTextView)rootView.findViewById(R.id.hr_zone);
        powerZoneView = (CustomFontResizeTextView)rootView.findViewById(R.id.power_zone);
        speedUnitView = (TextView)rootView.findViewById(R.id.speed_label);

        theoreticalPowerView = (TextView)rootView.findViewById(R.id.theoretical_power_value);
        theoreticalPowerLabelView = (TextView)rootView.findViewById(R.id.theoretical_power_label);

        nextPowerView = rootView.findViewById(R.id.next_power_value);
        nextPowerLabel = rootView.findViewById(R.id.next_power_label);

        timeView = (TextView)rootView.findViewById(R.id.time_value);
        distanceView = (TextView)rootView.findViewById(R.id.distance_value);
        trainerAdjustmentBar = (TrainerAdjustmentBar)rootView.findViewById(R.id.trainer_adjustment_bar);
        trainerSettingsButton = rootView.findViewById(R.id.level_settings_button);
        distanceDurationView = rootView.findViewById(R.id.duration_phase_layout);
        distanceUnitView = (TextView)rootView.findViewById(R.id.distance_unit);

        powerContainer = rootView.findViewById(R.id.power_container);
        powerLinear1 = rootView.findViewById(R.id.power_linear_1);
        powerLinear21 = rootView.findViewById(R.id.power_linear_21);
        powerLinear22 = rootView.findViewById(R.id.power_linear_22);
        slopeContainer = rootView.findViewById(R.id.slope_container);
        currentSlopeView = rootView.findViewById(R.id.current_slope_value);
        nextSlopeView = rootView.findViewById(R.id.next_slope_value);
        View theoreticalContainer = rootView.findViewById(R.id.theoretical_power_layout);
        hrZoneLabelView = rootView.findViewById(R.id.hr_zone_label);

        // The theoretical-power box starts visible only when that flag is set; the training-type 2
        // branch below may override it.
        if(mustShowTheoreticalPower) {
            theoreticalContainer.setVisibility(View.VISIBLE);
        }else {
            theoreticalContainer.setVisibility(View.GONE);
        }

        final Resources resources = getResources();
        // Only training type 2 gets the segment and next-power rows and the slope box; other types
        // keep the visibility set just above.
        if(getArguments().getInt(Arguments.TRAINING_TYPE) == 2) {
            // With next power shown, the box is made visible and its first label becomes the
            // segment text. The theoretical row is then hidden unless theoretical power is also
            // wanted, and with both shown the box is drawn at 60%.
            if(mustShowNextPower) {
                theoreticalContainer.setVisibility(View.VISIBLE);
                theoreticalPowerLabelView.setText(R.string.segment);
                theoreticalPowerLabelView.setVisibility(View.VISIBLE);
                theoreticalPowerView.setVisibility(View.VISIBLE);
                nextPowerLabel.setVisibility(View.VISIBLE);
                nextPowerView.setVisibility(View.VISIBLE);
                if (!mustShowTheoreticalPower) {
                    theoreticalPowerView.setVisibility(View.GONE);
                    theoreticalPowerLabelView.setVisibility(View.GONE);
                } else {
                    theoreticalContainer.setScaleX(0.6f);
                    theoreticalContainer.setScaleY(0.6f);
                }
            }
            else
            {
                // Without next power, the box keeps the visibility chosen above but is still drawn
                // at 60%.
                theoreticalContainer.setScaleX(0.6f);
                theoreticalContainer.setScaleY(0.6f);
            }

            // Shows the slope box, pads the first power row by 20 pixels at the top, bottom-aligns
            // the two inner rows, and draws both the slope and power boxes at 75%.
            if (mustShowSlope) {
                slopeContainer.setVisibility(View.VISIBLE);

                powerLinear1.setPadding(0,20,0,0);
                powerLinear21.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                powerLinear22.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                slopeContainer.setScaleX(0.75f);
                slopeContainer.setScaleY(0.75f);
                powerContainer.setScaleX(0.75f);
                powerContainer.setScaleY(0.75f);
            }
        }
        // Looked up unconditionally; either lookup may return null, so every use checks.
        programProgressBar = rootView.findViewById(R.id.program_progress_bar);
        distanceProgressBar = rootView.findViewById(R.id.distance_progress_bar);

        // Type 2 with program type 0, 3 or 5 shows the time bar and hides the distance bar, and
        // any other program type does the reverse; other training types hide both.
        if(getArguments().getInt(Arguments.TRAINING_TYPE) == 2) {
            int type = getArguments().getInt(Arguments.PROGRAM_TYPE);

            if(type == 0 || type == 3 || type == 5) {
                if(programProgressBar != null) {
                    programProgressBar.setVisibility(View.VISIBLE);
                }
                if(distanceProgressBar != null) {
                    distanceProgressBar.setVisibility(View.GONE);
                }
            }
            else {
                if(programProgressBar != null){
                    programProgressBar.setVisibility(View.GONE);
                }
                if(distanceProgressBar != null) {
                    distanceProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }else{
            if(programProgressBar != null) {
                programProgressBar.setVisibility(View.GONE);
            }
            if(distanceProgressBar != null) {
                distanceProgressBar.setVisibility(View.GONE);
            }
        }

        // Overlay views for the settings hint, animated by fireSettingsIndicator, which returns
        // early if any of them is missing.
        settingsIndicatorCircle = rootView.findViewById(R.id.v3_settings_indicator_circle);
        settingsIndicatorHand = rootView.findViewById(R.id.v3_settings_indicator_hand);
        settingsIndicatorMessage = rootView.findViewById(R.id.v3_settings_indicator_message);

        // custom display help
        customDisplayHand = rootView.findViewById(R.id.v3_custom_display_hand);
        customDisplayMessage = rootView.findViewById(R.id.v3_custom_display_message);

        // Runs on every layout pass of this view tree. The isAdded check skips passes after the
        // fragment is detached, and tabletTrainerSettingsButtonMarginSet makes the margin work
        // one-shot.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                if(! isAdded()) {
                    return;
                }

                boolean isTablet = resources.getBoolean(R.bool.isTablet);
                int orientation = resources.getConfiguration().orientation;

                // Gives the settings button a right margin of half the width the bar has beyond
                // the button. A 600 px bar and a 100 px button give 250, and
                // getTrainerSettingsButtonTabletRightMargin then returns 2*250+100 = 600.
                if(isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE && !tabletTrainerSettingsButtonMarginSet) {
                    tabletTrainerSettingsButtonMarginSet = true;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trainerSettingsButton.getLayoutParams();

                    // Widths are 0 before layout, which is why this runs from a layout listener
                    // rather than directly in onCreateView.
                    int freePixels = trainerAdjustmentBar.getWidth() - trainerSettingsButton.getWidth();

                    trainerSettingsButtonRightMargin = (int) (freePixels * 0.5);

                    params.setMargins(params.leftMargin, params.topMargin, trainerSettingsButtonRightMargin, params.bottomMargin);
                    trainerSettingsButton.setLayoutParams(params);
                }

            }
        });

        // The two labels trade texts to match the value swap in updateFields: the average row is
        // labelled with the segment text and the theoretical row with the average text.
        if(mustShowTheoreticalPower)
        {
            final TextView theoreticalLabel = rootView.findViewById(R.id.theoretical_power_label);
            final TextView averageLabel = rootView.findViewById(R.id.average_power_label);
            averageLabel.setText(R.string.segment);
            theoreticalLabel.setText(R.string.average_f);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Ends the blinks, so no endless animator outlives the view.
        unHighlightHeartRateValueView();
        unHighlightPowerValueView();
        super.onDestroyView();
    }

    /**
     * Runs on every start. It repaints the views from the fields, then wires the listeners and may
     * play the help hints.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        updateFields();
        // configureSeekbar reads the controller's current level, power or coefficient, so the bar
        // matches it each time the fragment starts.
        configureSeekbar();
        configurePagerIndicator();
        highlightPagerIndicator();

        // Value changes on the bar and clicks on the settings button reach this fragment only from
        // this point on.
        trainerAdjustmentBar.setDelegate(this);
        trainerSettingsButton.setOnClickListener(this);

        // hide trainer settings buttons
        if(! canChangeLevel()) {
            // Without level changes the settings button disappears, so the custom-display message
            // is centred in its parent instead.
            trainerSettingsButton.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) customDisplayMessage.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            customDisplayMessage.setLayoutParams(params);
        }

        // set distance and speed labels (metric or imperial)
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        // Only the miles setting changes the unit labels; otherwise the layout's own labels stay.
        if(parameters != null) {
            if(parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                if(distanceView != null) {
                    distanceUnitView.setText(R.string.unit_miles);
                }

                if(speedUnitView != null) {
                    speedUnitView.setText(R.string.unit_miles_h);
                }
            }
        }

        // gestures
        View rootView = getView();
        // Every touch on the root view goes to the gesture detector. Its onDown returns true, so
        // this listener claims the touch stream and the detector sees the later events it needs
        // for long press and double tap.
        if(rootView != null) {
            rootView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return detector.onTouchEvent(event);
                }
            });
        }

        // settings help
        if(mustShowSettingsIndicator()) {
            // Each help check increments a counter in shared preferences when it decides to fire,
            // so calling the check also changes later decisions.
            fireSettingsIndicator();
        }

        if(mustShowCustomDiplayHelp()) {
            fireCustomDisplayHelp();
        }
    }

    /**
     * Saves through StateFragment rather than outState; onCreate reads the same "state" entry
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle statePacket = new Bundle();
        statePacket.putParcelable("state", extractState());
        StateFragment.saveState(statePacket, this);
    }

    /**
     * Accepts only a state tagged 1, the tag extractState writes; null or any other tag leaves
     * every field unchanged.
     */
    @Override
    public void restoreState(DataDisplay.State state) {
        if(state != null && state.getType() == 1) {
            Bundle statePacket = state.getData();

            cadence = statePacket.getInt(Keys.CADENCE);
            heartRate = statePacket.getInt(Keys.HEART_RATE);
            hrZone = statePacket.getString(Keys.HR_ZONE);
            hrZoneColor = Utils.colorFromHexString(statePacket.getString(Keys.HR_ZONE_COLOR));
            power = statePacket.getInt(Keys.POWER);
            slope = statePacket.getDouble(Keys.SLOPE);
            nextSlope = statePacket.getDouble(Keys.NEXT_SLOPE);
            speed = statePacket.getDouble(Keys.SPEED);
            maxCadence = statePacket.getInt(Keys.MAX_CADENCE);
            maxHeartRate = statePacket.getInt(Keys.MAX_HEART_RATE);
            maxPower = statePacket.getInt(Keys.MAX_POWER);
            maxSpeed = statePacket.getDouble(Keys.MAX_SPEED);
            averageCadence = statePacket.getDouble(Keys.AVERAGE_CADENCE);
            averageHeartRate = statePacket.getDouble(Keys.AVERAGE_HEART_RATE);
            averagePower = statePacket.getDouble(Keys.AVERAGE_POWER);
            averageSpeed = statePacket.getDouble(Keys.AVERAGE_SPEED);
            // The defaults of -1 and false cover packets without these keys; other missing numbers
            // read as 0 and missing strings as null.
            theoreticalPower = statePacket.getInt(Keys.THEORETICAL_POWER, -1);
            isCadenceCalculated = statePacket.getBoolean(Keys.IS_CADENCE_CALCULATED);
            theoreticalHeartRate = statePacket.getInt(Keys.THEORETICAL_HR);
            mustShowTheoreticalHeartRate = statePacket.getBoolean(Keys.MUST_SHOW_THEORETICAL_HR);
            mustShowTheoreticalPower = statePacket.getBoolean(Keys.MUST_SHOW_THEORETICAL_POWER);
            mustShowNextPower = statePacket.getBoolean(Keys.MUST_SHOW_NEXT_POWER);
            mustShowSlope = statePacket.getBoolean(Keys.MUST_SHOW_SLOPE, false);
            canHaveRedPower = statePacket.getBoolean(Keys.CAN_HAVE_RED_POWER);
            nextPower = statePacket.getInt(Keys.NEXT_POWER, -1);
            settingsHelpFired = statePacket.getBoolean(Keys.SETTINGS_HELP_FIRED);
            currentPercentage = statePacket.getInt(Keys.CURRENT_PERCENTAGE);
            nextPercentage = statePacket.getInt(Keys.NEXT_PERCENTAGE);
            powerZone = statePacket.getString(Keys.POWER_ZONE);
            powerZoneColor = Utils.colorFromHexString(statePacket.getString(Keys.POWER_ZONE_COLOR));
            seconds = statePacket.getInt(Keys.SECONDS);
            distance = statePacket.getDouble(Keys.DISTANCE);

            // Repaints from the restored values; when this runs from onCreate the views are still
            // null, so only the field values take effect.
            updateFields();
            // The progress bar reads Driver keys, with distance in meters.
            Bundle progressData = new Bundle();
            progressData.putInt(Driver.Keys.SECONDS, seconds);
            // The fragment keeps distance in kilometres because displayData divides by 1000, so a
            // stored 2.5 goes out as 2500.
            progressData.putDouble(Driver.Keys.DISTANCE, distance * 1000);
            updateProgramProgressBar(progressData);
        }
    }

    /**
     * Writes every field that restoreState reads, under the same keys, tagged 1; a new field must
     * be added to both methods.
     */
    @Override
    public DataDisplay.State extractState() {
        Bundle statePacket = new Bundle();

        statePacket.putInt(Keys.CADENCE, cadence);
        statePacket.putInt(Keys.HEART_RATE, heartRate);
        statePacket.putString(Keys.HR_ZONE, hrZone);
        statePacket.putString(Keys.HR_ZONE_COLOR, Utils.hexStringFromColor(hrZoneColor));
        statePacket.putInt(Keys.POWER, power);
        statePacket.putDouble(Keys.SLOPE, slope);
        statePacket.putDouble(Keys.NEXT_SLOPE, nextSlope);
        statePacket.putDouble(Keys.SPEED, speed);
        statePacket.putInt(Keys.MAX_CADENCE, maxCadence);
        statePacket.putInt(Keys.MAX_HEART_RATE, maxHeartRate);
        statePacket.putInt(Keys.MAX_POWER, maxPower);
        statePacket.putDouble(Keys.MAX_SPEED, maxSpeed);
        statePacket.putDouble(Keys.AVERAGE_CADENCE, averageCadence);
        statePacket.putDouble(Keys.AVERAGE_HEART_RATE, averageHeartRate);
        statePacket.putDouble(Keys.AVERAGE_POWER, averagePower);
        statePacket.putDouble(Keys.AVERAGE_SPEED, averageSpeed);
        statePacket.putInt(Keys.THEORETICAL_POWER, theoreticalPower);
        statePacket.putBoolean(Keys.IS_CADENCE_CALCULATED, isCadenceCalculated);
        statePacket.putInt(Keys.THEORETICAL_HR, theoreticalHeartRate);
        statePacket.putBoolean(Keys.MUST_SHOW_THEORETICAL_HR, mustShowTheoreticalHeartRate);
        statePacket.putBoolean(Keys.MUST_SHOW_THEORETICAL_POWER, mustShowTheoreticalPower);
        statePacket.putBoolean(Keys.MUST_SHOW_NEXT_POWER, mustShowNextPower);
        statePacket.putBoolean(Keys.MUST_SHOW_SLOPE, mustShowSlope);
        statePacket.putBoolean(Keys.CAN_HAVE_RED_POWER, canHaveRedPower);
        statePacket.putInt(Keys.NEXT_POWER, nextPower);
        statePacket.putBoolean(Keys.SETTINGS_HELP_FIRED, settingsHelpFired);
        statePacket.putInt(Keys.CURRENT_PERCENTAGE, currentPercentage);
        statePacket.putInt(Keys.NEXT_PERCENTAGE, nextPercentage);
        statePacket.putString(Keys.POWER_ZONE, powerZone);
        statePacket.putString(Keys.POWER_ZONE_COLOR, Utils.hexStringFromColor(powerZoneColor));
        statePacket.putInt(Keys.SECONDS, seconds);
        statePacket.putDouble(Keys.DISTANCE, distance);

        return DataDisplay.State.from(1, statePacket);
    }

    /**
     * Copies the fields into the views, checking each view for null, so it can be called before
     * onCreateView. Only current speed and distance are converted to miles here; average and max
     * speed were already converted in displayData.
     */
    private void updateFields() {
        if(cadenceView != null) {
            // A calculated cadence or a current cadence of 0 shows the placeholder; average and
            // maximum cadence show it only when the cadence is calculated.
            if(isCadenceCalculated || cadence == 0) {
                cadenceView.setText(R.string.no_value);
            }
            else {
                cadenceView.setText(String.format(Locale.getDefault(), "%d", cadence));
            }
        }
        if(heartRateView != null) {
            heartRateView.setText(String.format(Locale.getDefault(), "%d", heartRate));
        }
        if(powerView != null) {
            powerView.setText(String.format(Locale.getDefault(), "%d", power));
        }
        // Current speed is stored in km/h and is converted only for display.
        double currentSpeed = speed;

        Parameters parameters = null;
        Bundle arguments = getArguments();
        if(arguments != null) {
            parameters = arguments.getParcelable(Arguments.PARAMETERS);
        }
        if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            currentSpeed = Converters.convertKilometersToMiles(currentSpeed);
        }

        // With theoretical power shown, these two references swap: powerAverageView points at the
        // theoretical view and theoreticalView1 at the average view.
        TextView powerAverageView = averagePowerView;
        TextView theoreticalView1 = theoreticalPowerView;

        // with the theoretical power shown, the average and theoretical views swap roles
        if(mustShowTheoreticalPower)
        {
            TextView temp = powerAverageView;

            powerAverageView = theoreticalView1;
            theoreticalView1 = temp;
        }

        if(speedView != null) {
            speedView.setText(decimalFormat.format(currentSpeed));
        }
        if(averageCadenceView != null) {
            if(isCadenceCalculated) {
                averageCadenceView.setText(R.string.no_value);
            }
            else {
                averageCadenceView.setText(decimalFormat.format(averageCadence));
            }
        }
        if(averageHeartRateView != null) {
            averageHeartRateView.setText(decimalFormat.format(averageHeartRate));
        }
        // When the views are swapped, averagePowerView first receives the average here and just
        // below, and then the theoretical text written further down replaces it; that later write
        // decides what it shows.
        if(powerAverageView != null) {
            powerAverageView.setText(decimalFormat.format(averagePower));
        }
        if (averagePowerView != null) {
            averagePowerView.setText(decimalFormat.format(averagePower));
        }
        if(averageSpeedView != null) {
            averageSpeedView.setText(decimalFormat.format(averageSpeed));
        }
        if(maxCadenceView != null) {
            if(isCadenceCalculated) {
                maxCadenceView.setText(R.string.no_value);
            }
            else {
                maxCadenceView.setText(String.format(Locale.getDefault(), "%d", maxCadence));
            }
        }
        if(maxHeartRateView != null) {
            maxHeartRateView.setText(String.format(Locale.getDefault(), "%d", maxHeartRate));
        }
        if(maxPowerView != null) {
            maxPowerView.setText(String.format(Locale.getDefault(), "%d", maxPower));
        }
        if(maxSpeedView != null) {
            maxSpeedView.setText(decimalFormat.format(maxSpeed));
        }
        // getString needs an attached fragment, so the placeholder is null when detached;
        // displayHrZone then returns without drawing.
        if(hrZoneView != null) {
            final String noValueString =
                isAdded() ?
                getString(R.string.no_value) :
                null;

            String hrZoneString = noValueString;

            // Fixed-heart-rate mode shows the theoretical value, or the placeholder when that
            // value is negative; otherwise the zone text is shown, or the placeholder when the
            // text is null or empty.
            if(mustShowTheoreticalHeartRate) {
                if(theoreticalHeartRate >= 0) {
                    hrZoneString = String.format(Locale.getDefault(), "%d", theoreticalHeartRate);
                }
            }
            else if(! TextUtils.isEmpty(hrZone)) {
                hrZoneString = hrZone;
            }
            displayHrZone(hrZoneString);
        }
        if(powerZoneView != null) {
            final String noValueString =
                isAdded() ?
                    getString(R.string.no_value) :
                    null;

            String powerZoneString = noValueString;

            // A null or empty zone falls back to the placeholder text.
            if(! TextUtils.isEmpty(powerZone)) {
                powerZoneString = powerZone;
            }

            displayPowerZone(powerZoneString);
        }
        // Prints the theoretical power with its percent, so 250 and 85 give "250 (85%)". A
        // negative percent prints the power alone, and a negative power prints the placeholder.
        if(theoreticalView1 != null) {
            if(theoreticalPower >= 0) {
                if (currentPercentage >= 0) {
                    theoreticalView1.setText(String.format(Locale.getDefault(), "%d (%d%%)", theoreticalPower, currentPercentage));
                } else {
                    theoreticalView1.setText(String.format(Locale.getDefault(), "%d", theoreticalPower));
                }
            }
            else {
                theoreticalView1.setText(R.string.no_value);
            }
        }

        // Same rule for the next segment: 180 and 70 give "180 (70%)".
        if(nextPowerView != null) {
            if(nextPower >= 0) {
                if (nextPercentage >= 0) {
                    nextPowerView.setText(String.format(Locale.getDefault(), "%d (%d%%)", nextPower, nextPercentage));
                } else {
                    nextPowerView.setText(String.format(Locale.getDefault(), "%d", nextPower));
                }
            }
            else {
                nextPowerView.setText(R.string.no_value);
            }
        }

        // Resets the clock to midnight and adds the elapsed seconds; the lenient calendar carries
        // the overflow into minutes and hours, so 3725 becomes 01:02:05.
        if(timeView != null) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, seconds);

            Date date = calendar.getTime();
            // The formatter must use the calendar's UTC zone, or the device's offset would be
            // added to the shown time.
            durationFormat.setTimeZone(calendar.getTimeZone());
            String timeText = durationFormat.format(date);

            timeView.setText(timeText);
        }
        if(distanceView != null) {
            double currentDistance = this.distance;
            // Distance is kept in kilometres, so it converts with the same kilometre-to-mile
            // helper as speed.
            if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                currentDistance = Converters.convertKilometersToMiles(currentDistance);
            }
            distanceView.setText(decimalFormat.format(currentDistance));
        }
        // Re-applies the fixed label on each refresh while theoretical heart rate is shown.
        if(mustShowTheoreticalHeartRate) {
            if(hrZoneLabelView != null) {
                hrZoneLabelView.setText(R.string.fixed);
            }
        }

        // slope
        if (currentSlopeView != null) {
            // Slope prints with at most one decimal and a percent sign: 2.5 shows as 2.5% and 3.0
            // as 3%.
            currentSlopeView.setText(String.format("%s%%", decimalFormat.format(slope)));
        }
        if (nextSlopeView != null) {
            nextSlopeView.setText(String.format("%s%%", decimalFormat.format(nextSlope)));
        }
    }

    /**
     * Index of the active dot in the page indicator; it stays 0 until configurePagerIndicator
     * finds the page.
     */
    private int pagePosition;

    /**
     * Shows the third dot when the controller has more than two pages. Only in fixed-heart-rate
     * mode does it also set the fourth dot and find the active page, taking the last index whose
     * page-order entry is 1; with the order {0, 2, 1} the position is 2. In other modes
     * pagePosition keeps its earlier value.
     */
    private void configurePagerIndicator() {
        View container = getView();

        if(container != null && this.container != null) {
            View thirdCounterView = container.findViewById(R.id.third_counter);
            View fourCounterView = container.findViewById(R.id.fourth_counter);
            
            int[] pageOrder = this.container.getPageOrder();
            if (pageOrder.length > 2) {
                thirdCounterView.setVisibility(View.VISIBLE);
            } else {
                thirdCounterView.setVisibility(View.GONE);
            }
            if (mustShowTheoreticalHeartRate) {
                hrZoneLabelView.setText(R.string.fixed);
                if (pageOrder.length > 3) {
                    fourCounterView.setVisibility(View.VISIBLE);
                } else {
                    fourCounterView.setVisibility(View.GONE);
                }
                for (int i = 0; i < pageOrder.length; i++) {
                    if (pageOrder[i] == 1)
                        pagePosition = i;
                }
            }
        }
    }

    /**
     * Walks the four dot views, giving the active image to the one at pagePosition and the
     * inactive image to the rest; onStart runs it after configurePagerIndicator so the position is
     * current.
     */
    private void highlightPagerIndicator() {
        View container = getView();

        if(container != null) {

            for(int index = 0; index < 4; ++index) {
                switch (index) {
                    case 0:
                        ImageView firstCounterView = (ImageView) container.findViewById(R.id.first_counter);
                        firstCounterView.setImageResource(index == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 1:
                        ImageView secondCounterView = (ImageView) container.findViewById(R.id.second_counter);
                        secondCounterView.setImageResource(index == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 2:
                        ImageView thirdCounterView = (ImageView) container.findViewById(R.id.third_counter);
                        thirdCounterView.setImageResource(index == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 3:
                        ImageView fourthCounterView = (ImageView) container.findViewById(R.id.fourth_counter);
                        fourthCounterView.setImageResource(index == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                }
                if(mustShowTheoreticalHeartRate) {
                    hrZoneLabelView.setText(R.string.fixed);
                }
            }
        }
    }

    /**
     * Puts placeholders in every view without touching the fields; reset clears the fields first
     * and then calls this.
     */
    private void resetFields() {
        // Fragment.getString needs an attached fragment; the empty catch keeps a failure there
        // from escaping reset.
        try{
            if(cadenceView != null) {
                cadenceView.setText(R.string.no_value);
            }
            if(heartRateView != null) {
                heartRateView.setText(R.string.no_value);
            }
            if(powerView != null) {
                powerView.setText(R.string.no_value);
            }
            if(speedView != null) {
                speedView.setText(R.string.no_value);
            }
            if(averageCadenceView != null) {
                averageCadenceView.setText(R.string.no_value);
            }
            if(averageHeartRateView != null) {
                averageHeartRateView.setText(R.string.no_value);
            }
            if(averagePowerView != null) {
                averagePowerView.setText(R.string.no_value);
            }
            if(averageSpeedView != null) {
                averageSpeedView.setText(R.string.no_value);
            }
            if(maxCadenceView != null) {
                maxCadenceView.setText(R.string.no_value);
            }
            if(maxHeartRateView != null) {
                maxHeartRateView.setText(R.string.no_value);
            }
            if(maxPowerView != null) {
                maxPowerView.setText(R.string.no_value);
            }
            if(maxSpeedView != null) {
                maxSpeedView.setText(R.string.no_value);
            }
            if(hrZoneView != null) {
                final String noValueString =
                    isAdded() ?
                        getString(R.string.no_value) :
                        null;

                displayHrZone(noValueString);
            }
            if(powerZoneView != null) {
                final String noValueString =
                        isAdded() ?
                                getString(R.string.no_value) :
                                null;

                displayPowerZone(noValueString);
            }
            if(theoreticalPowerView != null) {
                theoreticalPowerView.setText(R.string.no_value);
            }
            if(distanceView != null) {
                distanceView.setText(this.getString(R.string.no_value));
            }
            if(timeView != null) {
                timeView.setText(this.getString(R.string.no_value_time));
            }
            if(nextPowerView != null) {
                nextPowerView.setText(R.string.no_value);
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Held so the blink starts only once and can be ended later; null means the view is not
     * blinking.
     */
    private ValueAnimator heartRateBlinkAnimator;
    /**
     * Turns the heart rate red and starts an endless 800 ms fade-in loop; repeated calls while it
     * blinks only set the color again.
     */
    private void highlightHeartRateValueView() {
        try {
            if(isAdded()) {
                if (heartRateView != null) {
                    heartRateView.setTextColor(mRedColor);

                    if (heartRateBlinkAnimator == null) {
                        heartRateBlinkAnimator = ObjectAnimator.ofFloat(heartRateView, "alpha", 0f, 1f);
                        heartRateBlinkAnimator.setDuration(800);
                        heartRateBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        heartRateBlinkAnimator.start();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores white text and ends the blink; ending an animator applies its end value, so the
     * view is left fully opaque rather than mid-fade.
     */
    private void unHighlightHeartRateValueView() {
        try
        {
            if(heartRateView != null) {
                heartRateView.setTextColor(Color.WHITE);

                if (heartRateBlinkAnimator != null)
                {
                    heartRateBlinkAnimator.end();
                    heartRateBlinkAnimator = null;
                }
            }
        }
        catch(Exception ex){
        }
    }

    /**
     * Power blink, held like heartRateBlinkAnimator; the power text color is set separately by the
     * red-power rule in displayData.
     */
    private ValueAnimator powerBlinkAnimator;
    /**
     * Starts the same endless 800 ms alpha blink on the power value, but only while no power blink
     * is held.
     */
    private void highlightPowerValueView() {
        try {
            if (powerView != null && powerBlinkAnimator == null) {
                powerBlinkAnimator = ObjectAnimator.ofFloat(powerView, "alpha", 0f, 1f);
                powerBlinkAnimator.setDuration(800);
                powerBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                powerBlinkAnimator.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Ends the power blink only, leaving the view opaque; the text color is left to displayData.
     */
    private void unHighlightPowerValueView() {
        try
        {
            if (powerView != null) {
                if (powerBlinkAnimator != null) {
                    powerBlinkAnimator.end();
                    powerBlinkAnimator = null;
                }
            }
        }
        catch(Exception ex){
        }
    }

    /**
     * Draws the zone text in the current zone color through setTextFit; it does nothing when
     * detached, which also covers the null text updateFields passes in that case.
     */
    private void displayHrZone(String zone) {
        if(isAdded()) {
            if(hrZoneView != null) {
                hrZoneView.setTextColor(hrZoneColor);
                hrZoneView.setTextFit(zone);
            }
        }
    }
    /**
     * Same as displayHrZone, but for the power zone and its color.
     */
    private void displayPowerZone(String zone) {
        if(isAdded()) {
            if(powerZoneView != null) {
                powerZoneView.setTextColor(powerZoneColor);
                powerZoneView.setTextFit(zone);
            }
        }
    }

    /**
     * Sums the duration (minutes times 60) and distance of segments 0 through the active one,
     * which gives where the active segment ends. Time left is that end minus the elapsed seconds,
     * clamped at 0, and the bar value is the segment length minus the time left, i.e. time spent
     * in the segment. For segments of 5 and 10 minutes, active index 1 and 400 s elapsed: end 900,
     * left 500, segment 600, value 100, label "-00:08:20".
     */
    private void updateProgramProgressBar(Bundle data) {
        if(container != null) {
            int currentSeconds = data.getInt(Driver.Keys.SECONDS);
            double distance = data.getDouble(Driver.Keys.DISTANCE);

            List<Program.Segment> segments = container.getSegments();
            int activeSegmentIndex = container.getActiveSegment();
            int totalSecondsValue = 0;
            int totalDistanceValue = 0;
            int currentSegmentDuration = 0;
            int currentSegmentDistance = 0;
            // Indexes past the end of the segment list and null segments are skipped, so they only
            // make the totals smaller.
            for (int index = 0; index <= activeSegmentIndex; ++index) {
                if (index < segments.size()) {
                    Program.Segment segment = segments.get(index);

                    if (segment != null) {
                        int duration = (int) (segment.getDuration() * 60);
                        int distanceValue = segment.getDistance();

                        totalSecondsValue += duration;
                        totalDistanceValue += distanceValue;

                        if (index == activeSegmentIndex) {
                            currentSegmentDistance = distanceValue;
                            currentSegmentDuration = duration;
                        }
                    }
                }
            }

            int remainingSeconds = Math.max(totalSecondsValue - currentSeconds, 0);
            double remainingProgramDistance = Math.max(0, totalDistanceValue - distance);

            int remainingSegmentSeconds = Math.max(currentSegmentDuration - remainingSeconds, 0);

            // Distance works the same way: segments of 1000 and 2000 with active index 1 and 1500
            // covered give an end of 3000, 1500 left and a bar value of 500.
            int remainingSegmentDistance = (int) Math.round(Math.max(currentSegmentDistance - remainingProgramDistance, 0));

            if(programProgressBar != null) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, remainingSeconds);

                Date date = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                String durationString = durationFormat.format(date);

                // The bar spans the active segment; the printed text is the time left until that
                // segment ends, with a leading minus.
                programProgressBar.setMaxValue(currentSegmentDuration);
                programProgressBar.setValueToPrint("-" + durationString);
                programProgressBar.setValue(remainingSegmentSeconds);
            }

            // getString needs the fragment attached, hence the isAdded check. In miles mode the
            // remaining distance is converted from metres to feet for the text only, while the bar
            // keeps metre values.
            if(distanceProgressBar != null && isAdded()) {
                String unitString = getString(R.string.unit_meters);
                String valueString = "-" + decimalFormat.format(remainingProgramDistance) + " " + unitString;

                Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
                if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    double feet = Converters.convertMetersToFeet(remainingProgramDistance);

                    unitString = getString(R.string.unit_feet);
                    valueString = "-" + decimalFormat.format(feet) + " " + unitString;
                }

                distanceProgressBar.setMaxValue(currentSegmentDistance);
                distanceProgressBar.setValueToPrint(valueString);
                distanceProgressBar.setValue(remainingSegmentDistance);
            }
        }
    }
    /**
     * Picks the bar mode from the training type: 1 gives level and 0 gives power. Type 2 gives the
     * difficulty coefficient unless the trainer has type 1 and allows level changes, in which case
     * it gives level. Other types leave the bar untouched. Called from onStart, reset and
     * willAppearAtPosition.
     */
    private void configureSeekbar() {
        int trainingType = getArguments().getInt(Arguments.TRAINING_TYPE);

        if(trainingType == 1) {
            configureSeekbarForLevel();
        }
        else if(trainingType == 0) {
            configureSeekbarForPower();
        }
        else if(trainingType == 2) {
            Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
            boolean isLevelTrainer = trainer != null && trainer.getType() == 1;

            if(! canChangeLevel() || ! isLevelTrainer) {
                configureSeekbarForDifficultyCoefficient();
            }
            else {
                configureSeekbarForLevel();
            }

            // In challenge mode the bar is still configured with the controller's current value
            // but is disabled.
            if(container != null && container.isChallengeMode()) {
                trainerAdjustmentBar.setEnabled(false);
            }
        }
    }
    /**
     * Power mode runs up to 1700 in steps of 10 with the watt unit and starts at the controller's
     * power; the unit is null when detached.
     */
    private void configureSeekbarForPower() {
        isDifficultyCoefficientBar = false;

        trainerAdjustmentBar.setMaximum(1700);
        trainerAdjustmentBar.setStep(10);
        final String measurementUnit =
            isAdded() ?
                getString(R.string.unit_watt) :
                null;
        trainerAdjustmentBar.setMeasurementUnit(measurementUnit);

        if(container != null) {
            int power = container.getPower();
            trainerAdjustmentBar.setProgress(power);
        }
    }
    /**
     * Level mode starts from a range of 1 to 8. A trainer with a positive maximum replaces the
     * top, and the trainer's minimum replaces the bottom. Without level changes the bar is made
     * INVISIBLE, keeping its space. A null trainer keeps 1 to 8 and sets no progress.
     */
    private void configureSeekbarForLevel() {
        isDifficultyCoefficientBar = false;

        trainerAdjustmentBar.setMaximum(8);
        trainerAdjustmentBar.setMinimum(1);

        Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
        if(trainer != null) {
            if(! canChangeLevel()) {
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
            }
            else {
                if(trainer.getMaxLevel() > 0) {
                    trainerAdjustmentBar.setMaximum(trainer.getMaxLevel());
                }
                trainerAdjustmentBar.setMinimum(trainer.getMinLevel());

                if(container != null) {
                    int level = container.getLevel();
                    trainerAdjustmentBar.setProgress(level);
                }
            }
        }
    }

    /**
     * Coefficient mode runs from 10 to 200 in steps of 5, shown with a percent sign, and starts at
     * the controller's coefficient.
     */
    private void configureSeekbarForDifficultyCoefficient() {
        isDifficultyCoefficientBar = true;

        trainerAdjustmentBar.setMinimum(10);
        trainerAdjustmentBar.setMaximum(200);
        trainerAdjustmentBar.setStep(5);
        trainerAdjustmentBar.setMeasurementUnit("%");

        if(container != null) {
            trainerAdjustmentBar.setProgress(container.getDifficultyCoefficient());
        }
    }

    /**
     * False when no trainer was passed; otherwise whatever the trainer reports.
     */
    private boolean canChangeLevel() {
        boolean canChangeLevel = false;
        Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);

        if(trainer != null) {
            canChangeLevel = trainer.canChangeLevel();
        }

        return canChangeLevel;
    }

    // BaseTrainingDataDisplay INTERFACE

    @Override
    public void reset() {
        // Clears the live values to 0 and the optional ones to their -1 sentinels, sets the zone
        // colors back to white, then blanks the views, reconfigures the bar and stops both blinks.
        cadence = 0;
        heartRate = 0;
        power = 0;
        speed = 0;
        averageCadence = 0;
        averageHeartRate = 0;
        averagePower = 0;
        averageSpeed = 0;
        maxCadence = 0;
        maxHeartRate = 0;
        maxPower = 0;
        maxSpeed = 0;
        hrZone = null;
        hrZoneColor = Color.WHITE;
        recommendedCadence = 0;
        theoreticalPower = -1;
        theoreticalHeartRate = -1;
        seconds = 0;
        distance = 0;
        nextPower = -1;
        powerZone = null;
        powerZoneColor = Color.WHITE;

        resetFields();
        configureSeekbar();

        unHighlightHeartRateValueView();
        unHighlightPowerValueView();

        // Clearing the printed text and the value empties both progress bars; their maximum stays
        // until the next updateProgramProgressBar.
        if(programProgressBar != null) {
            programProgressBar.setValueToPrint(null);
            programProgressBar.setValue(0);
        }
        if(distanceProgressBar != null) {
            distanceProgressBar.setValueToPrint(null);
            distanceProgressBar.setValue(0);
        }
    }

    /**
     * Entry point for each sample from the controller. It copies the Driver keys into fields,
     * converting average and max speed to miles here and distance from metres to kilometres, then
     * repaints through updateFields and updateProgramProgressBar and switches the two blinks.
     * Missing int and double keys read as 0.
     */
    @Override
    public void displayData(Bundle data) {
        cadence = data.getInt(Driver.Keys.CADENCE);
        heartRate = data.getInt(Driver.Keys.HEART_RATE);
        power = data.getInt(Driver.Keys.POWER);
        slope = data.getDouble(Driver.Keys.SLOPE);
        nextSlope = data.getDouble(Driver.Keys.SLOPE_NEXT);
        speed = data.getDouble(Driver.Keys.SPEED);
        averageCadence = data.getDouble(Driver.Keys.AVERAGE_CADENCE);
        averageHeartRate = data.getDouble(Driver.Keys.AVERAGE_HEART_RATE);
        averagePower = data.getDouble(Driver.Keys.AVERAGE_POWER);
        averageSpeed = data.getDouble(Driver.Keys.AVERAGE_SPEED);

        // Parameters are read from the arguments on every sample; only the miles setting triggers
        // conversions.
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            averageSpeed = Converters.convertKilometersToMiles(averageSpeed);
        }

        maxCadence = data.getInt(Driver.Keys.MAX_CADENCE);
        maxHeartRate = data.getInt(Driver.Keys.MAX_HEART_RATE);
        maxPower = data.getInt(Driver.Keys.MAX_POWER);
        maxSpeed = data.getDouble(Driver.Keys.MAX_SPEED);
        if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            maxSpeed = Converters.convertKilometersToMiles(maxSpeed);
        }

        hrZone = data.getString(Driver.Keys.HR_ZONE);
        
        // A parsed color of 0 is fully transparent in ARGB, so it is replaced by white to keep the
        // zone readable.
        int color = Utils.colorFromHexString(data.getString(Driver.Keys.HR_ZONE_COLOR));
        if(color == 0) {
            hrZoneColor = Color.WHITE;
        }
        else {
            hrZoneColor = color;
        }
    
        recommendedCadence = data.getInt(Driver.Keys.CADENCE_TARGET);
        // Sentinel defaults: without these keys both values read as -1, which prints the
        // placeholder.
        theoreticalPower = data.getInt(Driver.Keys.THEORETICAL_POWER, -1);
        isCadenceCalculated = data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);
        theoreticalHeartRate = data.getInt(Driver.Keys.THEORETICAL_HEART_RATE, -1);
        seconds = data.getInt(Driver.Keys.SECONDS);
        // Stored in kilometres, so 2500 m becomes 2.5; updateFields converts it further for miles.
        distance = data.getDouble(Driver.Keys.DISTANCE) / 1000;

        if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            if(speedUnitView != null) {
                speedUnitView.setText(R.string.unit_miles_h);
            }
        }


        // With theoretical power 200 and power 178, |200 - 178| = 22, which is at least 20, so the
        // power shows red when canHaveRedPower is set.
        if(canHaveRedPower && (Math.abs(theoreticalPower - power) >= THRESHOLD_POWER_DIFFERENCE)){
            if(powerView != null){
                powerView.setTextColor(mRedColor);
            }
        }else{
            if(powerView != null){
                powerView.setTextColor(Color.WHITE);
            }
        }

        // No default is given here, so a sample without this key sets 0, which prints as a power
        // of 0 rather than the placeholder.
        nextPower = data.getInt(Driver.Keys.NEXT_SEGMENT_POWER);

        currentPercentage = data.getInt(Driver.Keys.CURRENT_PERCENTAGE);
        nextPercentage = data.getInt(Driver.Keys.NEXT_PERCENTAGE);
        powerZone = data.getString(Driver.Keys.POWER_ZONE);
        int colorPower = Utils.colorFromHexString(data.getString(Driver.Keys.POWER_ZONE_COLOR));
        if(colorPower == 0) {
            powerZoneColor = Color.WHITE;
        }
        else {
            powerZoneColor = colorPower;
        }

        // The power zone box is visible only while the sample carries a zone key; INVISIBLE keeps
        // its space in the layout.
        if(data.containsKey(Driver.Keys.POWER_ZONE)){
            if(powerZoneView != null) {
                powerZoneView.setVisibility(View.VISIBLE);
            }
        }
        else{
            if(powerZoneView != null) {
                powerZoneView.setVisibility(View.INVISIBLE);
            }
        }

        // Repaints only after all fields are set, because updateFields reads many of them
        // together.
        updateFields();
        updateProgramProgressBar(data);

        // The heart-rate blink follows the flag on every sample: true starts it if it is not
        // already running, and false ends it.
        boolean mustHighlightHeartRate = data.getBoolean(Driver.Keys.MUST_HIGHLIGHT_HR);
        if(mustHighlightHeartRate) {
            highlightHeartRateValueView();
        }
        else {
            unHighlightHeartRateValueView();
        }

        // Out-of-range values 1 and 2 make the power blink; any other value, including 0 from a
        // missing key, ends it.
        int outOfRangeDisplay = data.getInt(Driver.Keys.OUT_OF_RANGE);
        if(outOfRangeDisplay == 2 || outOfRangeDisplay == 1){
            highlightPowerValueView();
        }else {
            unHighlightPowerValueView();
        }
        
        // Applies the same red-power rule as above, after the repaint and the blink changes.
        if(canHaveRedPower && (Math.abs(theoreticalPower - power) >= THRESHOLD_POWER_DIFFERENCE)){
            if(powerView != null){
                powerView.setTextColor(mRedColor);
            }
        }else{
            if(powerView != null){
                powerView.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Reconfigures the bar when this page is about to show, so its range and value come from the
     * controller's current state.
     */
    @Override
    public void willAppearAtPosition(int position) {
        configureSeekbar();
    }

    /**
     * Once the layout pass has run, this equals the bar width: a margin of 250 and a button of 100
     * give 600. Before that pass the margin is 0 and the result is just the button width.
     */
    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        return 2 * trainerSettingsButtonRightMargin + trainerSettingsButton.getWidth();
    }

    // OnClickListener INTERFACE

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // The settings button toggles between the distance and duration panel and the adjustment
        // bar, leaving one visible and the other INVISIBLE.
        if(viewId == R.id.level_settings_button) {
            if (distanceDurationView.getVisibility() == View.VISIBLE) {

                distanceDurationView.setVisibility(View.INVISIBLE);
                trainerAdjustmentBar.setVisibility(View.VISIBLE);
            }
            else {
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
                distanceDurationView.setVisibility(View.VISIBLE);
            }
        }
    }

    // TrainerAdjustmentBarDelegate INTERFACE

    @Override
    public void onAdjustmentBarValueChanged(int value) {
        // Turns a bar change into a controller event that matches the training type: level for 1
        // and power for 0. For 2 it sends coefficient or level, depending on the mode
        // configureSeekbar chose. Nothing is sent without a controller or for other types.
        if(container != null) {
            int trainingType = getArguments().getInt(Arguments.TRAINING_TYPE);

            if(trainingType == 1) {
                Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                eventPacket.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
                container.handleEvent(eventPacket);
            }
            else if(trainingType == 0) {
                Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.POWER_CHANGED);
                eventPacket.putInt(BaseTrainingController.Keys.CURRENT_POWER, value);
                container.handleEvent(eventPacket);
            }
            else if(trainingType == 2) {
                if(container != null) {
                    if(isDifficultyCoefficientBar) {
                        Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
                        eventPacket.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT, value);
                        container.handleEvent(eventPacket);
                    }
                    else {
                        Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                        eventPacket.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
                        container.handleEvent(eventPacket);
                    }
                }
            }
        }
    }

    // GESTURE HANDLING

    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is what lets the detector go on to report long presses and
        // double taps for the same touch.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // A long press asks the controller to open the custom display configuration.
        @Override
        public void onLongPress(MotionEvent e) {
            if(container != null) {
                Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.CUSTOM_DISPLAY_CONFIGURATION_REQUESTED);
                container.handleEvent(eventPacket);
            }
        }

        // A double tap asks the controller for the settings dialog and consumes the event.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(container != null) {
                Bundle eventPacket = BaseTrainingController.Events.make(BaseTrainingController.Events.SETTINGS_DIALOG_REQUESTED);
                container.handleEvent(eventPacket);
            }

            return true;
        }
    });

    // SETTINGS INDICATOR

    private boolean mustShowSettingsIndicator() {
        // The hint concerns the settings button, so it never shows while that button is hidden.
        // Otherwise the first 20 decisions always fire, and after that each check has a 1 in 5
        // chance (nextInt(5) returning 1). Every firing decision increments the stored count.
        if(trainerSettingsButton.getVisibility() != View.VISIBLE) {
            return false;
        }

        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int firedCount = prefs.getInt(Constants.SharedPreferences.BASE_TRAINING_SETTINGS_HELP_FIRED_COUNT, 0);

        int min = 20;
        int max = 5;
        boolean mustFire = firedCount < min || new Random().nextInt(max) == 1;

        if(mustFire) {
            prefs.edit()
                .putInt(Constants.SharedPreferences.BASE_TRAINING_SETTINGS_HELP_FIRED_COUNT, firedCount + 1)
                .apply();
        }

        return mustFire;
    }

    /**
     * Fades the circle, hand and message in over 250 ms, waits INDICATOR_HELP_DELAY, fades them
     * out over 250 ms and then hides them. The settings button is clicked once before and once
     * after, so the adjustment bar is swapped in for the hint and the panels are swapped back
     * afterwards.
     */
    private void fireSettingsIndicator() {
        if(settingsIndicatorCircle == null || settingsIndicatorHand == null || settingsIndicatorMessage == null) {
            return;
        }

        // Runs at most once per fragment instance; onCreate also sets this flag after a state
        // restore.
        if(settingsHelpFired) {
            return;
        }
        settingsHelpFired = true;

        // Alpha is zeroed before the views are made visible, so they do not flash at full opacity
        // before the fade starts.
        settingsIndicatorCircle.setAlpha(0f);
        settingsIndicatorHand.setAlpha(0f);
        settingsIndicatorMessage.setAlpha(0f);

        settingsIndicatorCircle.setVisibility(View.VISIBLE);
        settingsIndicatorHand.setVisibility(View.VISIBLE);
        settingsIndicatorMessage.setVisibility(View.VISIBLE);

        ObjectAnimator circleAnimator = ObjectAnimator.ofFloat(settingsIndicatorCircle, "alpha", 0f, 1f);
        ObjectAnimator handAnimator = ObjectAnimator.ofFloat(settingsIndicatorHand, "alpha", 0f, 1f);
        ObjectAnimator messageAnimator = ObjectAnimator.ofFloat(settingsIndicatorMessage, "alpha", 0f, 1f);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(circleAnimator, handAnimator, messageAnimator);
        animatorSet.setDuration(250);

        // Toggles the panels as a user click would; the click in the hide listener toggles them
        // back.
        trainerSettingsButton.performClick();

        // The hide animation is chained from the end of the show animation rather than started
        // alongside it, so its start delay counts from full visibility.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator hideCircleAnimator = ObjectAnimator.ofFloat(settingsIndicatorCircle, "alpha", 1f, 0f);
                ObjectAnimator hideHandAnimator = ObjectAnimator.ofFloat(settingsIndicatorHand, "alpha", 1f, 0f);
                ObjectAnimator hideMessageAnimator = ObjectAnimator.ofFloat(settingsIndicatorMessage, "alpha", 1f, 0f);

                AnimatorSet hideAnimatorSet = new AnimatorSet();
                hideAnimatorSet.setStartDelay(INDICATOR_HELP_DELAY);
                hideAnimatorSet.playTogether(hideCircleAnimator, hideHandAnimator, hideMessageAnimator);
                hideAnimatorSet.setDuration(250);
                hideAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The second click returns the panels to their state before the hint,
                        // provided no other click toggled them in the meantime.
                        trainerSettingsButton.performClick();

                        settingsIndicatorCircle.setVisibility(View.GONE);
                        settingsIndicatorHand.setVisibility(View.GONE);
                        settingsIndicatorMessage.setVisibility(View.GONE);
                    }
                });
                hideAnimatorSet.start();
            }
        });

        animatorSet.start();
    }

    /**
     * Same 20-then-1-in-5 rule as the settings hint, with its own counter; unlike that hint, it
     * does not depend on the settings button being visible.
     */
    private boolean mustShowCustomDiplayHelp() {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int firedCount = prefs.getInt(Constants.SharedPreferences.BASE_TRAINING_CUSTOM_DISPLAY_HELP_FIRED_COUNT, 0);

        int min = 20;
        int max = 5;
        boolean mustFire = firedCount < min || new Random().nextInt(max) == 1;

        if(mustFire) {
            prefs.edit()
                    .putInt(Constants.SharedPreferences.BASE_TRAINING_CUSTOM_DISPLAY_HELP_FIRED_COUNT, firedCount + 1)
                    .apply();
        }

        return mustFire;
    }


    /**
     * Same fade-in, wait and fade-out as the settings hint, but for the hand and message only and
     * without clicking the settings button.
     */
    private void fireCustomDisplayHelp() {
        if(customDisplayHand == null || customDisplayMessage == null) {
            return;
        }

        if(customDisplayHelpFired) {
            return;
        }
        customDisplayHelpFired = true;

        customDisplayHand.setAlpha(0f);
        customDisplayMessage.setAlpha(0f);

        customDisplayHand.setVisibility(View.VISIBLE);
        customDisplayMessage.setVisibility(View.VISIBLE);

        ObjectAnimator handAnimator = ObjectAnimator.ofFloat(customDisplayHand, "alpha", 0f, 1f);
        ObjectAnimator messageAnimator = ObjectAnimator.ofFloat(customDisplayMessage, "alpha", 0f, 1f);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(handAnimator, messageAnimator);
        animatorSet.setDuration(250);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator hideHandAnimator = ObjectAnimator.ofFloat(customDisplayHand, "alpha", 1f, 0f);
                ObjectAnimator hideMessageAnimator = ObjectAnimator.ofFloat(customDisplayMessage, "alpha", 1f, 0f);

                AnimatorSet hideAnimatorSet = new AnimatorSet();
                hideAnimatorSet.setStartDelay(INDICATOR_HELP_DELAY);
                hideAnimatorSet.playTogether(hideHandAnimator, hideMessageAnimator);
                hideAnimatorSet.setDuration(250);
                hideAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        customDisplayHand.setVisibility(View.GONE);
                        customDisplayMessage.setVisibility(View.GONE);
                    }
                });
                hideAnimatorSet.start();
            }
        });

        animatorSet.start();
    }

    /**
     * Names in the fragment argument bundle, written by newInstance and read by many of the
     * methods above.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
        public static final String TRAINING_TYPE = KEY_CREATOR.argument("TRAINING_TYPE");
        public static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
    }

    /**
     * Names in the saved-state bundle; extractState and restoreState must use the same key for
     * each field.
     */
    private static class Keys {
        public static final String AVERAGE_CADENCE = KEY_CREATOR.key("AVERAGE_CADENCE");
        public static final String AVERAGE_HEART_RATE = KEY_CREATOR.key("AVERAGE_HEART_RATE");
        public static final String AVERAGE_POWER = KEY_CREATOR.key("AVERAGE_POWER");
        public static final String AVERAGE_SPEED = KEY_CREATOR.key("AVERAGE_SPEED");
        public static final String MAX_CADENCE = KEY_CREATOR.key("MAX_CADENCE");
        public static final String MAX_HEART_RATE = KEY_CREATOR.key("MAX_HEART_RATE");
        public static final String MAX_POWER = KEY_CREATOR.key("MAX_POWER");
        public static final String MAX_SPEED = KEY_CREATOR.key("MAX_SPEED");

        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        public static final String HR_ZONE = KEY_CREATOR.key("HR_ZONE");
        public static final String HR_ZONE_COLOR = KEY_CREATOR.key("HR_ZONE_COLOR");
    
        public static final String POWER = KEY_CREATOR.key("POWER");
        public static final String SLOPE = KEY_CREATOR.key("SLOPE");
        public static final String NEXT_SLOPE = KEY_CREATOR.key("NEXT_SLOPE");

        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String THEORETICAL_POWER = KEY_CREATOR.key("THEORETICAL_POWER");
        public static final String IS_CADENCE_CALCULATED = KEY_CREATOR.key("IS_CADENCE_CALCULATED");
        public static final String THEORETICAL_HR = KEY_CREATOR.key("THEORETICAL_HR");
        public static final String MUST_SHOW_THEORETICAL_HR = KEY_CREATOR.key("MUST_SHOW_THEORETICAL_HR");
        public static final String MUST_SHOW_THEORETICAL_POWER = KEY_CREATOR.key("MUST_SHOW_THEORETICAL_POWER");
        public static final String MUST_SHOW_NEXT_POWER = KEY_CREATOR.key("MUST_SHOW_NEXT_POWER");
        public static final String MUST_SHOW_SLOPE = KEY_CREATOR.key("MUST_SHOW_SLOPE");
        public static final String SECONDS = KEY_CREATOR.key("SECONDS");
        public static final String DISTANCE = KEY_CREATOR.key("DISTANCE");
        public static final String CAN_HAVE_RED_POWER = KEY_CREATOR.key("CAN_HAVE_RED_POWER");
        public static final String NEXT_POWER = KEY_CREATOR.key("NEXT_POWER");
        public static final String SETTINGS_HELP_FIRED = KEY_CREATOR.key("SETTINGS_HELP_FIRED");
        public static final String CURRENT_PERCENTAGE = KEY_CREATOR.key("CURRENT_PERCENTAGE");
        public static final String NEXT_PERCENTAGE = KEY_CREATOR.key("NEXT_PERCENTAGE");
        public static final String POWER_ZONE = KEY_CREATOR.key("POWER_ZONE");
        public static final String POWER_ZONE_COLOR = KEY_CREATOR.key("POWER_ZONE_COLOR");
    }
}
