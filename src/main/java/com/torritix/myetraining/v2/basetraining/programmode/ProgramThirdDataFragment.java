/*
 * Shows one page of live program-training data: speed, power, cadence, heart rate, elapsed time
 * and distance, plus the program profile, the active segment, and the time or distance left in the
 * program and in the segment. Readings arrive as a Bundle through displayData, are copied into
 * fields, and then updateFields and updateProgramProgressBar redraw the views from those fields
 * and from the segments and difficulty held by the attached BaseTrainingController. A single UTC
 * Calendar is shared by every time display; each use zeroes its hour, minute and millisecond
 * fields before setting the seconds. Arguments fixed in newInstance decide whether remaining
 * amounts are shown as distance or as time, and whether units are miles. Field values survive
 * recreation through extractState and restoreState, and a trainer adjustment bar, a settings
 * button and touch gestures send events back to the controller.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.gui.ProgramView;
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

public class ProgramThirdDataFragment extends Fragment implements BaseTrainingDataDisplay, View.OnClickListener, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate {

    /**
     * Builds the argument keys and the saved-state keys used below, so they stay scoped to this
     * class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProgramThirdDataFragment.class);

    /**
     * Stays null unless the hosting activity implements BaseTrainingController; every method that
     * needs segments, the program or difficulty checks for null and skips that work.
     */
    private BaseTrainingController container;
    private ProgramView programProfile;
    private TextView speedView;
    private TextView speedUnitView;
    private TextView powerView;
    private TextView cadenceView;
    private TextView heartRateView;
    private TextView timeView;
    private TextView distanceView;
    private TextView minutesLeftProgramView;
    private TextView minutesLeftSegmentView;
    private TextView activeSegmentView;
    private TextView difficultyCoefficientView;

    /**
     * UTC keeps the formatters from adding a time-zone offset when a second count is shown as a
     * time of day.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat minSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private TrainerAdjustmentBar trainerAdjustmentBar;
    private ProgramProgressBar programProgressBar;
    private View trainerSettingsButton;
    private View distanceDurationView;
    private TextView distanceUnitView;
    /**
     * Right margin worked out on the first tablet-landscape layout pass; it stays 0 until then.
     */
    private int trainerSettingsButtonRightMargin;
    /**
     * Set once the tablet margin has been applied, so later layout passes leave it alone.
     */
    private boolean tabletTrainerSettingsButtonMarginSet;
    /**
     * Index in the controller's page order whose entry is 3; it stays 0 if no entry matches.
     */
    private int pagePosition;

    /**
     * Speed as read from the driver; updateFields treats it as kilometre based and converts it
     * only for display.
     */
    private double speed;
    private int cadence;
    private int power;
    private int heartRate;
    /**
     * Elapsed training seconds, used for the elapsed time display and to work out the time left.
     */
    private int seconds;
    private TextView remainingTimeTitleView;
    private ProgramProgressBar distanceProgressBar;

    /**
     * Distance in kilometres: displayData divides the driver's metre value by 1000.
     */
    private double distance;
    /**
     * Prints at most one decimal and drops a trailing zero, so 12.34 shows as "12.3" and 12.0 as
     * "12".
     */
    private final DecimalFormat format = new DecimalFormat("#.#");

    /**
     * Parameters decide the units; distance mode swaps the time-left displays for distance-left
     * displays and shows the distance progress bar in place of the program progress bar.
     */
    public static ProgramThirdDataFragment newInstance(Parameters parameters, Trainer trainer, boolean isDisplayedInDistanceMode) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.PARAMETERS, parameters);
        arguments.putParcelable(Arguments.TRAINER, trainer);
        arguments.putBoolean(Arguments.DISTANCE_MODE, isDisplayedInDistanceMode);

        ProgramThirdDataFragment fragment = new ProgramThirdDataFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are not built yet, so restoreState only refills the fields (each view update is
        // skipped on null); onStart redraws the text views, and the progress bars are filled by
        // the next displayData call.
        Bundle saved = StateFragment.getState(this);
        if (saved != null) {
            DataDisplay.State displayState = saved.getParcelable("state");
            restoreState(displayState);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves container null and turns off all controller-driven behaviour.
        if (context instanceof BaseTrainingController) {
            container = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_program_third_data, container, false);

        speedView = view.findViewById(R.id.speed_value);
        speedUnitView = view.findViewById(R.id.speed_unit_view);
        powerView = view.findViewById(R.id.power_value);
        cadenceView = view.findViewById(R.id.cadence_value);
        heartRateView = view.findViewById(R.id.heart_rate_value);
        remainingTimeTitleView = view.findViewById(R.id.remaining_time_title_view);
        minutesLeftProgramView = view.findViewById(R.id.minutes_left_value);
        minutesLeftSegmentView = view.findViewById(R.id.minutes_left_value_segment);
        activeSegmentView = view.findViewById(R.id.active_segment_value);
        difficultyCoefficientView = view.findViewById(R.id.difficulty_coefficient_value);
        programProfile = view.findViewById(R.id.program_profile);
        timeView = view.findViewById(R.id.time_value);
        distanceView = view.findViewById(R.id.distance_value);
        trainerAdjustmentBar = view.findViewById(R.id.trainer_adjustment_bar);
        trainerSettingsButton = view.findViewById(R.id.level_settings_button);
        distanceDurationView = view.findViewById(R.id.duration_phase_layout);
        distanceUnitView = view.findViewById(R.id.distance_unit);

        // Global layout callbacks run after every layout pass; the tablet margin needs measured
        // widths, so it cannot be set in onCreateView.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The callback can fire after the fragment is detached, when getResources would
                // throw.
                if (isAdded()) {
                    Resources resources = getResources();
                    boolean isTablet = resources.getBoolean(R.bool.isTablet);
                    boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                    if (isTablet && isLandscape && !tabletTrainerSettingsButtonMarginSet) {
                        tabletTrainerSettingsButtonMarginSet = true;

                        RelativeLayout.LayoutParams layoutParameters = (RelativeLayout.LayoutParams) trainerSettingsButton.getLayoutParams();

                        int seekbarWidth = trainerAdjustmentBar.getWidth();
                        int buttonWidth = trainerSettingsButton.getWidth();
                        // Centres the button under the bar: a 400 px bar and a 100 px button give
                        // a 150 px right margin.
                        int extraMarginWidth = (int) ((seekbarWidth - buttonWidth) * 0.5);

                        trainerSettingsButtonRightMargin = extraMarginWidth;
                        layoutParameters.setMargins(layoutParameters.leftMargin,
                                layoutParameters.topMargin,
                                trainerSettingsButtonRightMargin,
                                layoutParameters.bottomMargin);

                        trainerSettingsButton.setLayoutParams(layoutParameters);
                    }
                }
            }
        });


        programProgressBar = view.findViewById(R.id.program_progress_bar);
        // Only one progress bar is shown at a time: the time-based program bar, or the distance
        // bar in distance mode. Either may be absent from a given layout variant.
        if (programProgressBar != null) {
            if (isDistanceMode()) {
                programProgressBar.setVisibility(View.GONE);
            } else {
                programProgressBar.setVisibility(View.VISIBLE);
            }
        }

        distanceProgressBar = view.findViewById(R.id.distance_progress_bar);
        if (distanceProgressBar != null) {
            if (isDistanceMode()) {
                distanceProgressBar.setVisibility(View.VISIBLE);
            } else {
                distanceProgressBar.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Draws the stored field values first, including values restored in onCreate before the
        // views existed.
        updateFields();

        configureSeekbar();
        // The page position must be found before the indicators are highlighted, because
        // highlightPagerIndicator reads pagePosition.
        configurePagerIndicator();
        highlightPagerIndicator();

        trainerAdjustmentBar.setDelegate(this);
        trainerSettingsButton.setOnClickListener(this);

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);

        if (parameters != null) {
            // Only miles change the unit labels; any other setting keeps the labels set in the
            // layout.
            if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                if (distanceView != null) {
                    distanceUnitView.setText(getString(R.string.unit_miles));
                }
                if (speedUnitView != null) {
                    speedUnitView.setText(getString(R.string.unit_miles_h));
                }
            }
        }

        // In distance mode the remaining-value fields hold kilometres or miles, so the title is
        // changed to match.
        if (isDistanceMode()) {
            remainingTimeTitleView.setText(R.string.remaining_distance);
        }

        View itemView = getView();
        if (itemView != null) {
            // Touches on the whole page go to the gesture detector for the double-tap and
            // long-press actions.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Falls back to time mode when no arguments were set.
     */
    private boolean isDistanceMode() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBoolean(Arguments.DISTANCE_MODE, false);
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        // Saved under "state", the same key onCreate reads back.
        state.putParcelable("state", extractState());
        StateFragment.saveState(state, this);
    }

    @Override
    public void willAppearAtPosition(int position) {

    }

    @Override
    public void displayData(Bundle data) {
        // Missing keys read as 0, so a partial Bundle resets the absent readings to zero.
        speed = data.getDouble(Driver.Keys.SPEED);
        cadence = data.getInt(Driver.Keys.CADENCE);
        power = data.getInt(Driver.Keys.POWER);
        heartRate = data.getInt(Driver.Keys.HEART_RATE);
        seconds = data.getInt(Driver.Keys.SECONDS);
        // Stored in kilometres; updateProgramProgressBar still gets the raw metre value from the
        // same Bundle.
        distance = data.getDouble(Driver.Keys.DISTANCE) / 1000;

        updateFields();
        // Gets the original Bundle, because it works in metres and reads SECONDS and DISTANCE
        // directly.
        updateProgramProgressBar(data);
    }

    @Override
    public void reset() {
        speed = 0;
        cadence = 0;
        power = 0;
        heartRate = 0;
        seconds = 0;
        distance = 0;

        // Text fields show placeholders instead of zeros; the bars get no label and an empty fill.
        resetFields();

        if (programProgressBar != null) {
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
        // Only states tagged 3, the tag extractState writes, are accepted; any other state or null
        // is ignored and the fields keep their values.
        if (state != null && state.getType() == 3) {
            Bundle stateData = state.getData();

            cadence = stateData.getInt(Keys.CADENCE);
            heartRate = stateData.getInt(Keys.HEART_RATE);
            power = stateData.getInt(Keys.POWER);
            speed = stateData.getDouble(Keys.SPEED);
            seconds = stateData.getInt(Keys.SECONDS);
            distance = stateData.getDouble(Keys.DISTANCE);

            updateFields();
            // The progress bar reads Driver keys, with distance in meters.
            Bundle progressData = new Bundle();
            progressData.putInt(Driver.Keys.SECONDS, seconds);
            // The fields hold kilometres, so 1.8 km becomes 1800 m here.
            progressData.putDouble(Driver.Keys.DISTANCE, distance * 1000);
            updateProgramProgressBar(progressData);
        }
    }

    @Override
    public DataDisplay.State extractState() {
        Bundle stateData = new Bundle();
        stateData.putInt(Keys.CADENCE, cadence);
        stateData.putInt(Keys.POWER, power);
        stateData.putDouble(Keys.SPEED, speed);
        stateData.putInt(Keys.HEART_RATE, heartRate);
        stateData.putInt(Keys.SECONDS, seconds);
        stateData.putDouble(Keys.DISTANCE, distance);

        // Distance is saved in kilometres, as held in the field.
        return DataDisplay.State.from(3, stateData);
    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        // Returns the bar width once the margin is set: 150 * 2 + 100 = 400. Before the first
        // tablet layout pass the margin is 0, so the result is just the button width.
        return trainerSettingsButtonRightMargin * 2 + trainerSettingsButton.getWidth();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.level_settings_button) {
            // Toggles which of the two controls fills the shared space; INVISIBLE keeps the hidden
            // one's layout space, so the page does not shift.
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
    public void onAdjustmentBarValueChanged(int newValue) {
        // Without a controller the new value stays only on the bar.
        if (container != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
            event.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT, newValue);

            container.handleEvent(event);
        }
    }

    private void configureSeekbar() {
        // The range is set before the controller's value, so the progress is applied within
        // 10–200.
        configureSeekbarForDifficultyCoefficient();

        if (container != null) {
            // In challenge mode the difficulty is shown but cannot be changed from this page.
            if (container.isChallengeMode()) {
                trainerAdjustmentBar.setEnabled(false);
            }
        }
    }

    private void configureSeekbarForDifficultyCoefficient() {
        trainerAdjustmentBar.setMinimum(10);
        trainerAdjustmentBar.setMaximum(200);
        // Moves in 5% steps, giving 39 positions from 10% to 200%.
        trainerAdjustmentBar.setStep(5);
        trainerAdjustmentBar.setMeasurementUnit("%");

        if (container != null) {
            trainerAdjustmentBar.setProgress(container.getDifficultyCoefficient());
        }
    }

    /**
     * Fills the segment counter, the profile, the difficulty and the program and segment remaining
     * values from the controller. When the controller has no program, only the counter and profile
     * are updated.
     */
    private void updateProgramData() {
        if (container != null) {
            List<Program.Segment> segments = container.getSegments();
            int activeSegmentIndex = container.getActiveSegment();

            if (activeSegmentView != null) {
                // Shown one-based: active index 0 of 5 segments reads "1 / 5".
                activeSegmentView.setText((activeSegmentIndex + 1) + " / " + segments.size());
            }

            Program program = container.getProgram();
            // Type 0 is passed to the profile when the controller has no program.
            int programType = 0;

            if (program != null) {
                programType = program.getType();
            }

            if (programProfile != null) {
                programProfile.setProgramType(programType);
                programProfile.displayProgram(segments);
                programProfile.setActiveSegmentIndex(activeSegmentIndex);
            }

            if (program != null) {
                double totalSeconds = program.getTotalMinutes() * 60.0;
                // Clamped so the display stops at zero once elapsed time passes the program
                // length.
                int secondsLeft = (int) Math.max(totalSeconds - seconds, 0);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A lenient Calendar carries extra seconds into minutes and hours: 3725 seconds
                // becomes 01:02:05.
                calendar.set(Calendar.SECOND, secondsLeft);

                Date date = calendar.getTime();
                minSecFormat.setTimeZone(calendar.getTimeZone());
                durationFormat.setTimeZone(calendar.getTimeZone());

                if (isDistanceMode()) {
                    Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);

                    // Program distance is taken as metres and compared with the kilometre field
                    // after dividing by 1000.
                    double totalDistance = program.getTotalDistance() / 1000;
                    double distanceLeft = Math.max(0, totalDistance - distance);

                    // Convert kilometers to miles if needed
                    if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                        distanceLeft = Converters.convertKilometersToMiles(distanceLeft);
                    }

                    if (minutesLeftProgramView != null) {
                        minutesLeftProgramView.setText(format.format(distanceLeft));
                    }
                } else {
                    if (minutesLeftProgramView != null) {
                        // Under an hour uses the shorter mm:ss form, so 3599 seconds reads "59:59"
                        // and 3600 reads "01:00:00".
                        if (secondsLeft < 3600) {
                            minutesLeftProgramView.setText(minSecFormat.format(date));
                        } else {
                            minutesLeftProgramView.setText(durationFormat.format(date));
                        }
                    }
                }

                int difficultyCoefficient = container.getDifficultyCoefficient();

                if (difficultyCoefficientView != null) {
                    difficultyCoefficientView.setText(String.format(Locale.getDefault(), "%d", difficultyCoefficient));
                }

                int totalSegmentSeconds = 0;
                int totalSegmentDistance = 0;

                // The running totals through the active segment give the elapsed time and distance
                // at which that segment ends.
                for (int i = 0; i <= activeSegmentIndex; i++) {
                    // Guards against an active index past the end of the list, and null segments
                    // are skipped.
                    if (i < segments.size()) {
                        Program.Segment segment = segments.get(i);

                        if (segment != null) {
                            // Segment durations are minutes; a fractional 1.5 becomes 90 seconds,
                            // and any fraction of a second is dropped.
                            int duration = (int) (segment.getDuration() * 60);

                            totalSegmentSeconds += duration;
                            totalSegmentDistance += segment.getDistance();
                        }
                    }
                }

                // Time left until the active segment ends: segments of 300 s and 600 s, active
                // index 1 and 500 s elapsed give 900 − 500 = 400 s.
                int segmentSecondsLeft = Math.max(totalSegmentSeconds - seconds, 0);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, segmentSecondsLeft);

                date = calendar.getTime();

                if (isDistanceMode()) {
                    // Segment distances are metres, so with 1000 m and 2000 m segments, active
                    // index 1 and 1.8 km covered, 3.0 − 1.8 leaves "1.2".
                    double segmentDistanceLeft = Math.max(0, totalSegmentDistance/1000.0 - distance);
                    Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);

                    // Convert kilometers to miles if needed
                    if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                        segmentDistanceLeft = Converters.convertKilometersToMiles(segmentDistanceLeft);
                    }

                    if (minutesLeftSegmentView != null) {
                        minutesLeftSegmentView.setText(format.format(segmentDistanceLeft));
                    }
                } else {
                    if (minutesLeftSegmentView != null) {
                        if (segmentSecondsLeft < 3600) {
                            minutesLeftSegmentView.setText(minSecFormat.format(date));
                        } else {
                            minutesLeftSegmentView.setText(durationFormat.format(date));
                        }
                    }
                }
            }
        }
    }

    private void resetFields() {
        // getString throws when the fragment is not attached; any exception is dropped so reset
        // never passes it on.
        try {
            String noValue = getString(R.string.no_value);

            if (speedView != null) {
                speedView.setText(noValue);
            }
            if (powerView != null) {
                powerView.setText(noValue);
            }
            if (cadenceView != null) {
                cadenceView.setText(noValue);
            }
            if (heartRateView != null) {
                heartRateView.setText(noValue);
            }
            if (activeSegmentView != null) {
                activeSegmentView.setText(noValue);
            }

            if (distanceView != null) {
                // Distance and time get their own placeholder strings, the time one matching the
                // clock format.
                distanceView.setText(getString(R.string.no_value));
            }

            if (timeView != null) {
                timeView.setText(getString(R.string.no_value_time));
            }

            // Remaining values still come from the controller, so they are redrawn rather than
            // blanked.
            updateProgramData();
        } catch (Exception ignored) {
        }
    }

    private void configurePagerIndicator() {
        View view = getView();

        if (view != null && container != null) {
            View thirdPageIndicator = view.findViewById(R.id.third_counter);
            View fourthPageIndicator = view.findViewById(R.id.fourth_counter);
            int[] pageOrder = container.getPageOrder();

            // The first two indicators are left as the layout sets them; only the third and fourth
            // depend on how many pages exist.
            if (pageOrder.length > 2) {
                thirdPageIndicator.setVisibility(View.VISIBLE);
            } else {
                thirdPageIndicator.setVisibility(View.GONE);
            }
            if (pageOrder.length > 3) {
                fourthPageIndicator.setVisibility(View.VISIBLE);
            } else {
                fourthPageIndicator.setVisibility(View.GONE);
            }

            // If 3 appears more than once, the last index wins.
            for (int i = 0; i < pageOrder.length; i++) {
                if (pageOrder[i] == 3) {
                    pagePosition = i;
                }
            }
        }
    }

    private void highlightPagerIndicator() {
        View view = getView();

        if (view != null) {
            // Fixed at four because the layout has exactly four counter views; the one at
            // pagePosition gets the active image.
            int numberOfPages = 4;

            for (int i = 0; i < numberOfPages; i++) {
                switch (i) {
                    case 0:
                        ImageView firstCounter = view.findViewById(R.id.first_counter);
                        firstCounter.setImageResource(i == pagePosition ? R.drawable
                                .v2_counter_active : R.drawable
                                .v2_counter_inactive);

                        break;
                    case 1:
                        ImageView secondCounter = view.findViewById(R.id.second_counter);
                        secondCounter.setImageResource(i == pagePosition ? R.drawable
                                .v2_counter_active : R.drawable
                                .v2_counter_inactive);

                        break;
                    case 2:
                        ImageView thirdCounter = view.findViewById(R.id.third_counter);
                        thirdCounter.setImageResource(i == pagePosition ? R.drawable
                                .v2_counter_active : R.drawable
                                .v2_counter_inactive);

                        break;
                    case 3:
                        ImageView fourthCounter = view.findViewById(R.id.fourth_counter);
                        fourthCounter.setImageResource(i == pagePosition ? R.drawable
                                .v2_counter_active : R.drawable
                                .v2_counter_inactive);

                        break;
                }
            }
        }
    }

    /**
     * Redraws every reading from the fields, converting to miles when the parameters ask for it,
     * then refreshes the program data.
     */
    private void updateFields() {
        Bundle arguments = getArguments();
        // Arguments are always set by newInstance; this line would throw if the fragment were
        // built without them.
        Parameters parameters = arguments.getParcelable(Arguments.PARAMETERS);

        if (speedView != null) {
            if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                double speedInMilesPerHour = Converters.convertKilometersToMiles(speed);
                speedView.setText(format.format(speedInMilesPerHour));
            } else {
                speedView.setText(format.format(speed));
            }
        }

        if (powerView != null) {
            powerView.setText(String.format(Locale.getDefault(), "%d", power));
        }

        if (cadenceView != null) {
            // A cadence of zero shows the placeholder; power and heart rate show a literal 0.
            if (cadence == 0) {
                cadenceView.setText(R.string.no_value);
            } else {
                cadenceView.setText(String.format(Locale.getDefault(), "%d", cadence));
            }
        }

        if (heartRateView != null) {
            heartRateView.setText(String.format(Locale.getDefault(), "%d", heartRate));
        }

        if (timeView != null) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Elapsed time always uses HH:mm:ss, unlike the remaining-time fields, which shorten
            // under an hour.
            calendar.set(Calendar.SECOND, seconds);

            Date date = calendar.getTime();
            durationFormat.setTimeZone(calendar.getTimeZone());
            timeView.setText(durationFormat.format(date));
        }

        if (distanceView != null) {
            double currentDistance = distance;

            // Convert kilometers to miles if needed
            if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                currentDistance = Converters.convertKilometersToMiles(distance);
            }

            distanceView.setText(format.format(currentDistance));
        }

        updateProgramData();
    }

    /**
     * Works in the driver's units, seconds and metres, and shows progress within the active
     * segment: each bar's maximum is that segment's size and its value is how much of it has
     * passed.
     */
    private void updateProgramProgressBar(Bundle data) {
        if (container != null) {
            // These locals hide the fields of the same names; both come from the Bundle passed in.
            int seconds = data.getInt(Driver.Keys.SECONDS);
            double distance = data.getDouble(Driver.Keys.DISTANCE);

            List<Program.Segment> segments = container.getSegments();
            int activeSegment = container.getActiveSegment();

            int allSegmentsDuration = 0;
            int allSegmentsDistance = 0;
            int segmentDuration = 0;
            int segmentDistance = 0;

            for (int i = 0; i <= activeSegment; i++) {
                if (i < segments.size()) {
                    Program.Segment segment = segments.get(i);

                    if (segment != null) {
                        int duration = (int) (segment.getDuration() * 60);
                        int distan = segment.getDistance();

                        allSegmentsDuration += duration;
                        allSegmentsDistance += distan;

                        if (i == activeSegment) {
                            segmentDistance = distan;
                            segmentDuration = duration;
                        }
                    }
                }
            }

            int secondsLeft = Math.max(allSegmentsDuration - seconds, 0);
            // Metres left to the end of the active segment: with 1000 m and 2000 m segments,
            // active index 1 and 1800 m covered, this is 1200.
            double distanceLeft = Math.max(0, allSegmentsDistance - distance);

            // Segment size minus what is left gives progress into it: 600 − 400 = 200 s with the
            // earlier example, and 2000 − 1200 = 800 m for distance.
            int durationProgress = segmentDuration - secondsLeft;
            int distanceProgress = (int) Math.round(segmentDistance - distanceLeft);

            if (programProgressBar != null) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, secondsLeft);

                Date date = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                String durationToPrint = durationFormat.format(date);

                programProgressBar.setMaxValue(segmentDuration);
                // Remaining time is printed with a leading minus, for example "-00:06:40" for 400
                // s.
                programProgressBar.setValueToPrint("-" + durationToPrint);
                programProgressBar.setValue(durationProgress);
            }

            // getString below throws when the fragment is not attached, so the distance bar is
            // skipped then.
            if (distanceProgressBar != null && isAdded()) {
                String distanceToPrint = "-" + format.format(distanceLeft) + getString(R.string.unit_meters);
                Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);

                // Convert meters to feet if needed
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    // Miles users see feet; the bar's value and maximum stay in metres.
                    double distanceLeftInFeet = Converters.convertMetersToFeet(distanceLeft);
                    distanceToPrint = "-" + format.format(distanceLeftInFeet) + getString(R.string.unit_feet);
                }

                distanceProgressBar.setMaxValue(segmentDistance);
                distanceProgressBar.setValueToPrint(distanceToPrint);
                distanceProgressBar.setValue(distanceProgress);
            }
        }
    }

    /**
     * onDown returns true so the detector keeps getting the rest of the gesture; without it the
     * double-tap and long-press callbacks would not fire.
     */
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (container != null) {
                // A double tap asks the controller for the settings dialog.
                Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.SETTINGS_DIALOG_REQUESTED);
                container.handleEvent(event);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (container != null) {
                // A long press asks the controller for custom display configuration.
                Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.CUSTOM_DISPLAY_CONFIGURATION_REQUESTED);
                container.handleEvent(event);
            }
        }
    });

    /**
     * Keys for the newInstance arguments.
     */
    private static class Arguments {

        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
        public static final String DISTANCE_MODE = KEY_CREATOR.argument("DISTANCE_MODE");
    }

    /**
     * Keys for the saved-state Bundle, kept apart from the driver's data keys.
     */
    private static class Keys {

        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String POWER = KEY_CREATOR.key("POWER");
        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        public static final String SECONDS = KEY_CREATOR.key("SECONDS");
        public static final String DISTANCE = KEY_CREATOR.key("DISTANCE");
    }
}
