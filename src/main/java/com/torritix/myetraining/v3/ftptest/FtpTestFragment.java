/*
 * Runs the screen of a timed FTP test. The host activity, when it implements FtpTestController,
 * receives button events from this fragment and sends back phase changes, start/stop notices and
 * one bundle per sample. Each sample updates the time labels, the two value tiles and the chart
 * series, and switches blinking red highlights on or off. Whether the main tile shows power or
 * heart rate depends on controller.hasSavedFtp(). A two-page ViewPager holds the secondary tile
 * and the chart, and its adapter assigns those view fields only when it inflates each page, which
 * is why they are null-checked. The started flag, the phase and the chart series survive
 * re-creation through StateFragment: onSaveInstanceState writes them and onCreate reads them back.
 */
package com.torritix.myetraining.v3.ftptest;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v3.gui.FtpChartView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also serves as the chart's data source: the FtpChartView on the chart page is pointed at this
 * fragment and reads the sample list and the phase layout from it, and most of those answers come
 * from the controller.
 */
public class FtpTestFragment extends Fragment implements View.OnClickListener, FtpChartView.DataSource {

    /**
     * Builds the namespaced bundle keys used by Arguments and Keys below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(FtpTestFragment.class);

    /**
     * Window in milliseconds: each title tap below the threshold pushes the counter reset this far
     * ahead, so taps must come less than a second apart to add up.
     */
    private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000;
    /**
     * Number of taps that sends ENABLE_DEBUG_MODE; reaching it sets the counter back to zero.
     */
    private static final int EASTER_EGG_THRESHOLD = 10;
    /**
     * From this count on, each tap short of the threshold shows a toast with the taps still
     * needed.
     */
    private static final int EASTER_EGG_WARN_THRESHOLD = 7;

    /**
     * UTC calendar reused by getFormattedTime, so formatted durations are not shifted by the
     * device's time zone or daylight-saving offset.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Formats a duration as the hours, minutes and seconds of a single day, so durations of 24
     * hours or more wrap around.
     */
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private View backButton;
    private View titleView;
    private TextView startButton;
    private View progress;
    private View musicButton;
    private View helpButton;
    private TextView timeView;

    private TextView phaseTitleView;
    private TextView phaseTimeView;
    private TextView phaseMessageView;

    private TextView doubleViewTitleLabel;
    private TextView doubleViewValue1;
    private TextView doubleViewSubtitle1;
    private TextView doubleViewValue2;
    private TextView doubleViewSubtitle2;

    private TextView singleViewTitleLabel;
    private TextView singleViewValue;
    private TextView singleViewSubtitle;
    private TextView cadenceValue;
    private TextView lastFtpValue;

    private ViewPager pager;
    private FtpChartView chartView;
    private FtpTestController controller;

    /**
     * True between onTrainingStarted and onTrainingStopped; it decides whether the start/stop
     * button sends START or STOP, and it blocks title taps while a test runs.
     */
    private boolean started;
    /**
     * Last phase reported through onPhaseUpdated; -1 means no phase, and 0 to 6 select the labels
     * set in onPhaseUpdated.
     */
    private int phase = -1;

    /**
     * Non-null only while its view is blinking. A highlight call creates it once, and an
     * unhighlight call ends it and clears it, so repeated highlight calls on each sample do not
     * restart the animation.
     */
    private ObjectAnimator doubleViewValue1Animator;
    private ObjectAnimator singleViewValueAnimator;

    /**
     * Title taps counted toward debug mode; reset to zero by the delayed task in onStart or when
     * the threshold is reached.
     */
    private int easterEggCount;
    private Handler easterEggHandler = new Handler();

    private FtpPagerAdapter pagerAdapter;

    /**
     * Chart series with one point per received sample; the chart reads this same list through
     * getData, and it is saved and restored with the state bundle.
     */
    private ArrayList<FtpChartView.Data> ftpChartData = new ArrayList<>();

    /**
     * Stores the user id under Arguments.USER_ID in the fragment arguments, so it survives the
     * framework re-creating the fragment through its no-argument constructor.
     */
    public static FtpTestFragment newInstance(long userID) {
        Bundle arguments = new Bundle();
        arguments.putLong(Arguments.USER_ID, userID);

        FtpTestFragment fragment = new FtpTestFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The progress indicator takes the help button's place; hideProgress swaps them back.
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
     * Called by the controller once training runs; setting the flag here changes which event the
     * start/stop button sends next.
     */
    public void onTrainingStarted() {
        started = true;
        startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        startButton.setText(R.string.button_end);
    }

    /**
     * Also stops both blinking highlights, because no further samples will arrive to clear them.
     */
    public void onTrainingStopped() {
        started = false;
        startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        startButton.setText(R.string.button_start);
        unHighlightDoubleViewValue1();
        unHighlightSingleViewValue();
    }

    /**
     * Returns the screen to its idle state: a time placeholder, no phase and an empty chart. The
     * view must already exist, because these views are used without null checks.
     */
    public void reset() {
        timeView.setText(R.string.no_value_time);
        onPhaseUpdated(-1);
        clear();
    }

    /**
     * Stores the phase and fills the three phase labels. The remaining time comes from the
     * controller and shows 00:00:00 when there is no controller. Phases 2 and 4 share the recovery
     * title but use different messages. Any value outside -1..6 only updates the stored phase and
     * leaves the labels as they were.
     */
    public void onPhaseUpdated(int phase) {
        this.phase = phase;

        if (phase == -1) {
            phaseTitleView.setText("");
            phaseTimeView.setText(R.string.no_value_time);
            phaseMessageView.setText(R.string.no_value);
        } else if (phase == 0) {
            phaseTitleView.setText(R.string.ftp_phase_warmup);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_warm_up_message);
        } else if (phase == 1) {
            phaseTitleView.setText(R.string.ftp_phase_sprint);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_sprint_message);
        } else if (phase == 2) {
            phaseTitleView.setText(R.string.ftp_phase_recovery);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_recovery_message);
        } else if (phase == 3) {
            phaseTitleView.setText(R.string.ftp_phase_phase_1);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_phase_1_message);
        } else if (phase == 4) {
            phaseTitleView.setText(R.string.ftp_phase_recovery);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_phase_1_recovery_message);
        } else if (phase == 5) {
            phaseTitleView.setText(R.string.ftp_phase_ftp_test);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_ftp_test_message);
        } else if (phase == 6) {
            phaseTitleView.setText(R.string.ftp_phase_final_recovery);
            String formattedTime = getFormattedTime(controller != null
                    ? controller.getRemainingSecondsOfCurrentPhase() : 0);
            phaseTimeView.setText(formattedTime);
            phaseMessageView.setText(R.string.ftp_phase_final_recovery_message);
        }
    }

    /**
     * Handles one sample bundle from the controller and routes the values by hasSavedFtp. With a
     * saved FTP, the double tile shows power against target power and the single tile shows heart
     * rate; without one, the two roles are swapped.
     */
    public void onTrainingDataReceived(Bundle bundle) {
        // Elapsed seconds, used only as the x value of the chart point added at the end.
        int seconds = bundle.getInt(Driver.Keys.SECONDS);


        // The phase countdown is refreshed on every sample, whereas onPhaseUpdated sets it only
        // when the phase changes.
        if (controller != null) {
            int phaseRemainingSeconds = controller.getRemainingSecondsOfCurrentPhase();
            String formattedTime = getFormattedTime(phaseRemainingSeconds);
            phaseTimeView.setText(formattedTime);
        }

        int power = bundle.getInt(Driver.Keys.POWER);
        int theoreticalPower = bundle.getInt(Driver.Keys.THEORETICAL_POWER);
        int heartRate = bundle.getInt(Driver.Keys.HEART_RATE);
        int theoreticalHeartRate = bundle.getInt(Driver.Keys.THEORETICAL_HEART_RATE);
        if (hasSavedFtp()) {
            doubleViewValue1.setText(String.format(Locale.getDefault(), "%d", power));
            // A negative target means there is none, so the no-value placeholder is shown instead
            // of a number.
            if (theoreticalPower >= 0) {
                doubleViewValue2.setText(String.format(Locale.getDefault(), "%d", theoreticalPower));
            } else {
                doubleViewValue2.setText(R.string.no_value);
            }
        } else {
            doubleViewValue1.setText(String.format(Locale.getDefault(), "%d", heartRate));
            if (theoreticalHeartRate >= 0) {
                doubleViewValue2.setText(String.format(Locale.getDefault(), "%d", theoreticalHeartRate));
            } else {
                doubleViewValue2.setText(R.string.no_value);
            }
        }

        // Total remaining time falls back to 0, shown as 00:00:00, when no controller is attached.
        int totalRemainingSeconds = controller != null ? controller.getTotalRemainingSeconds() : 0;
        String formattedTime = getFormattedTime(totalRemainingSeconds);
        if (timeView != null) {
            timeView.setText(formattedTime);
        }

        // The single tile is on the first pager page, so its views stay null until the adapter has
        // inflated that page.
        if (singleViewValue != null) {
            if (hasSavedFtp()) {
                singleViewValue.setText(String.format(Locale.getDefault(), "%d", heartRate));
            } else {
                singleViewValue.setText(String.format(Locale.getDefault(), "%d", power));
            }
        }

        int cadence = bundle.getInt(Driver.Keys.CADENCE);
        if (cadenceValue != null) {
            cadenceValue.setText(String.format(Locale.getDefault(), "%d", cadence));
        }

        // During phase 1 the target column is blanked even if a target was written above, so this
        // check has to stay after the value updates.
        int phase = controller != null ? controller.getCurrentPhase() : -1;

        if (phase == 1) {
            if (doubleViewValue2 != null) {
                doubleViewValue2.setText(R.string.no_value);
            }
        }

        // Power blinks when the driver asks for it or reports out-of-range value 1 or 2; any other
        // value, such as 0, counts as in range. The highlight goes to whichever tile currently
        // shows power.
        boolean mustHighlightPower = bundle.getBoolean(Driver.Keys.MUST_HIGHLIGHT_POWER);
        int outOfRange = bundle.getInt(Driver.Keys.OUT_OF_RANGE);
        if (mustHighlightPower || (outOfRange == 2 || outOfRange == 1 ? true : false)) {
            if (hasSavedFtp()) {
                highlightDoubleViewValue1();
            } else {
                highlightSingleViewValue();
            }
        } else {
            if (hasSavedFtp()) {
                unHighlightDoubleViewValue1();
            } else {
                unHighlightSingleViewValue();
            }
        }

        // The heart-rate highlight targets the other tile, so each tile is switched by exactly one
        // of these two blocks per sample.
        boolean mustHighlightHeartRate = bundle.getBoolean(Driver.Keys.MUST_HIGHLIGHT_HR);
        if (mustHighlightHeartRate) {
            if (hasSavedFtp()) {
                highlightSingleViewValue();
            } else {
                highlightDoubleViewValue1();
            }
        } else {
            if (hasSavedFtp()) {
                unHighlightSingleViewValue();
            } else {
                unHighlightDoubleViewValue1();
            }
        }

        // Appends the point, then asks the chart to redraw from getData if the chart page exists.
        FtpChartView.Data chartData = FtpChartView.Data.make(seconds, power);
        ftpChartData.add(chartData);
        if (chartView != null) {
            chartView.refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the controller only if it implements FtpTestController.
        // Otherwise controller stays null, and every event and data-source call falls back to its
        // default.
        if (context instanceof FtpTestController) {
            controller = (FtpTestController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is read from StateFragment rather than from savedInstanceState, matching
        // onSaveInstanceState. It is null on a first start, which keeps the field defaults.
        Bundle savedState = StateFragment.getState(this);
        if (savedState != null) {
            started = savedState.getBoolean(Keys.STARTED);
            phase = savedState.getInt(Keys.PHASE);
            ftpChartData = savedState.getParcelableArrayList(Keys.CHART_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_ftp_test, container, false);

        backButton = view.findViewById(R.id.back_button);
        titleView = view.findViewById(R.id.training_title_view);
        startButton = view.findViewById(R.id.start_stop_button);
        progress = view.findViewById(R.id.progress);
        musicButton = view.findViewById(R.id.music_button);
        helpButton = view.findViewById(R.id.help_button);
        timeView = view.findViewById(R.id.time_value);

        phaseTitleView = view.findViewById(R.id.phase_title_label);
        phaseTimeView = view.findViewById(R.id.phase_time_label);
        phaseMessageView = view.findViewById(R.id.phase_message_label);

        doubleViewTitleLabel = view.findViewById(R.id.double_view_title);
        doubleViewValue1 = view.findViewById(R.id.double_view_value1);
        doubleViewSubtitle1 = view.findViewById(R.id.double_view_subtitle1);
        doubleViewValue2 = view.findViewById(R.id.double_view_value2);
        doubleViewSubtitle2 = view.findViewById(R.id.double_view_subtitle2);

        pager = view.findViewById(R.id.pager);

        // When the view is re-created during a running test, the start/stop button is drawn in its
        // ending state right away, before any controller callback arrives.
        if (started) {
            Resources res = getResources();
            int colorRed = ResourcesCompat.getColor(res, R.color.met_red, null);
            startButton.setBackgroundColor(colorRed);
            startButton.setText(res.getString(R.string.button_end));
        }


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tile labels depend on the controller, which onAttach has set by this point; clear()
        // repeats the same label choice.
        if (hasSavedFtp()) {
            doubleViewTitleLabel.setText(R.string.power);
            doubleViewSubtitle1.setText(R.string.unit_watt);
            doubleViewSubtitle2.setText(R.string.target_power_short);
        } else {
            doubleViewTitleLabel.setText(R.string.hr);
            doubleViewSubtitle1.setText(R.string.unit_bpm);
            doubleViewSubtitle2.setText(R.string.target_hr);
        }

        // The adapter assigns the single-tile views and chartView as the pager creates its pages.
        pagerAdapter = new FtpPagerAdapter(getContext());
        pager.setAdapter(pagerAdapter);


        // The user id comes from the default shared preferences, or 0 when it is missing, and
        // selects the stored Parameters.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        long userID = preferences != null ? preferences.getLong(Constants.SharedPreferences.USER_ID, 0L) : 0L;
        Parameters parameters = ParametersHelper.getInstance(getActivity()).getParameters(userID);
        if (parameters != null) {
            // If the belt or the trainer uses a Bluetooth or BTLE sensor and GPS is off, a message
            // dialog is shown each time this runs. Nothing is shown when there are no parameters.
            if (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                    parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                    parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
                if (!Utils.getInstance(getContext()).isGpsEnabled()) {
                    String message = getString(R.string.message_location_may_be_needed);
                    DialogFragment messageDialogFragment =
                            HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                    messageDialogFragment.show(getChildFragmentManager(), messageDialogFragment.getClass().getName());
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // All four buttons are routed to onClick below.
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Reset task for the tap counter. The same instance is removed and posted again, so at
        // most one reset is pending.
        final Runnable easterEggTask = new Runnable() {

            @Override
            public void run() {
                easterEggCount = 0;
            }
        };

        // Repeated taps on the title while stopped enable the debug mode
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps while a test is running are ignored and do not count.
                if (started) {
                    return;
                }

                easterEggCount++;
                if (easterEggCount >= EASTER_EGG_THRESHOLD) {
                    easterEggCount = 0;

                    if (controller != null) {
                        Bundle event = FtpTestController.Events.make(FtpTestController.Events.ENABLE_DEBUG_MODE);
                        controller.handleEvent(event);
                    }
                } else {
                    if (easterEggCount >= EASTER_EGG_WARN_THRESHOLD) {
                        // Example: after the 8th tap, 10 - 8 = 2 taps are left; the toast appears
                        // on taps 7, 8 and 9.
                        int remainingClicks = EASTER_EGG_THRESHOLD - easterEggCount;
                        String message = "Ti mancano altri " + remainingClicks + " click per avviare la modalità di debug";
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                    // Removing the task before posting it moves the reset to one second after the
                    // latest tap, so a longer pause sets the count back to zero.
                    easterEggHandler.removeCallbacks(easterEggTask);
                    easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State goes to StateFragment instead of outState, and onCreate reads it back with the
        // same Keys.
        Bundle state = new Bundle();
        state.putBoolean(Keys.STARTED, started);
        state.putInt(Keys.PHASE, phase);
        state.putParcelableArrayList(Keys.CHART_DATA, ftpChartData);

        StateFragment.saveState(state, this);
    }

    @Override
    public void onDestroyView() {
        // Ending the animators stops the endless blinking on views that are being torn down, and
        // clearing the fields lets a new view get a fresh animator.
        unHighlightDoubleViewValue1();
        unHighlightSingleViewValue();
        super.onDestroyView();
    }

    /**
     * Each button maps to one controller event; without a controller, taps do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (controller != null) {
                    Bundle event = FtpTestController.Events.make(FtpTestController.Events.BACK);
                    controller.handleEvent(event);
                }
                break;

            case R.id.start_stop_button:
                if (controller != null) {
                    Bundle event;
                    // The same button starts or stops depending on started, which changes only
                    // through the controller's onTrainingStarted and onTrainingStopped calls, not
                    // here.
                    if (!started) {
                        event = FtpTestController.Events.make(FtpTestController.Events.START_BUTTON_PRESSED);
                    } else {
                        event = FtpTestController.Events.make(FtpTestController.Events.STOP_BUTTON_PRESSED);
                    }
                    controller.handleEvent(event);
                }
                break;

            case R.id.music_button:
                if (controller != null) {
                    Bundle event = FtpTestController.Events.make(FtpTestController.Events.MUSIC_BUTTON_PRESSED);
                    controller.handleEvent(event);
                }
                break;

            case R.id.help_button:
                if (controller != null) {
                    Bundle event = FtpTestController.Events.make(FtpTestController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;
        }
    }

    /**
     * Returns the live list, so on each refresh the chart sees the points added by
     * onTrainingDataReceived.
     */
    @Override
    public List<FtpChartView.Data> getData() {
        return ftpChartData;
    }

    @Override
    public int getTotalSeconds() {
        // Fallbacks without a controller: 0 seconds here, empty arrays for the phases and -1 for
        // the power bounds.
        return controller != null ? controller.getTotalSeconds() : 0;
    }

    @Override
    public int[] getPhaseColors() {
        return controller != null ? controller.getPhaseColors() : new int[0];
    }

    @Override
    public int[] getPhaseDelimiters() {return controller != null ? controller.getPhaseDelimiters() : new int[0];
    }

    @Override
    public int getLowPower() {
        return controller != null ? controller.getLowPower() : -1;
    }

    @Override
    public int getHighPower() {
        return controller != null ? controller.getHighPower() : -1;
    }

    /**
     * Builds a time of day from the seconds count. Hours, minutes and milliseconds are zeroed and
     * the lenient calendar rolls the seconds over, so 3725 gives 01:02:05. A day or more wraps
     * around, so 90000 gives 01:00:00, and -5 gives 23:59:55. This changes the shared calendar
     * field.
     */
    private String getFormattedTime(int remainingTotalSeconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, remainingTotalSeconds);
        Date date = calendar.getTime();
        // The formatter has to use the calendar's UTC zone, or the device's offset would be added
        // to the result.
        durationFormat.setTimeZone(calendar.getTimeZone());
        return durationFormat.format(date);
    }

    private boolean hasSavedFtp() {
        // Without a controller this is false, so the tiles use the layout with heart rate in the
        // double tile.
        return controller != null ? controller.hasSavedFtp() : false;
    }

    /**
     * Clears the phase labels, the double-tile values and the chart series, and reapplies the tile
     * labels for the current hasSavedFtp answer. The single tile and the cadence keep their last
     * values.
     */
    private void clear() {
        phaseTitleView.setText("");
        phaseTimeView.setText(R.string.no_value_time);
        phaseMessageView.setText(R.string.no_value);

        if (!hasSavedFtp()) {
            doubleViewTitleLabel.setText(R.string.hr);
            doubleViewSubtitle1.setText(R.string.unit_bpm);
            doubleViewSubtitle2.setText(R.string.target_hr);
        } else {
            doubleViewTitleLabel.setText(R.string.power);
            doubleViewSubtitle1.setText(R.string.unit_watt);
            doubleViewSubtitle2.setText(R.string.target_power_short);
        }

        doubleViewValue1.setText(R.string.no_value);
        doubleViewValue2.setText(R.string.no_value);

        ftpChartData.clear();
        if (chartView != null) {
            chartView.refresh();
        }

        unHighlightDoubleViewValue1();
        unHighlightSingleViewValue();
    }

    /**
     * Turns the value red and starts an alpha blink of 800 ms that repeats forever. The animator
     * is created only when none exists, so calling this on every sample keeps one steady blink.
     * Exceptions, for example from getResources while the fragment is detached, are caught and
     * ignored.
     */
    private void highlightDoubleViewValue1() {
        try {
            if (doubleViewValue1 != null) {
                Resources res = getResources();
                int colorRed = ResourcesCompat.getColor(res, R.color.met_red, null);
                doubleViewValue1.setTextColor(colorRed);

                if (doubleViewValue1Animator == null) {
                    doubleViewValue1Animator = ObjectAnimator.ofFloat(doubleViewValue1, "alpha", 0.f, 1.f);
                    doubleViewValue1Animator.setDuration(800);
                    doubleViewValue1Animator.setRepeatCount(ValueAnimator.INFINITE);
                    doubleViewValue1Animator.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores white text. end() leaves alpha at its final value of 1, so the value is fully
     * visible, and clearing the field lets the next highlight build a new animator.
     */
    private void unHighlightDoubleViewValue1() {
        try {
            if (doubleViewValue1 != null) {
                doubleViewValue1.setTextColor(0xffffffff);
                if (doubleViewValue1Animator != null) {
                    doubleViewValue1Animator.end();
                    doubleViewValue1Animator = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the same blink to the value on the first pager page; it does nothing before that
     * page exists.
     */
    private void highlightSingleViewValue() {
        try {
            if (singleViewValue != null) {
                Resources res = getResources();
                int colorRed = ResourcesCompat.getColor(res, R.color.met_red, null);
                singleViewValue.setTextColor(colorRed);

                if (singleViewValueAnimator == null) {
                    singleViewValueAnimator = ObjectAnimator.ofFloat(singleViewValue, "alpha", 0.f, 1.f);
                    singleViewValueAnimator.setDuration(800);
                    singleViewValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    singleViewValueAnimator.start();
                }
            }
        } catch (Exception e) {
        }
    }

    private void unHighlightSingleViewValue() {
        try {
            if (singleViewValue != null) {
                singleViewValue.setTextColor(0xffffffff);
                if (singleViewValueAnimator != null) {
                    singleViewValueAnimator.end();
                    singleViewValueAnimator = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Page 0 holds the single tile, the cadence and the last FTP, and page 1 holds the chart. Each
     * page's view is itself the key object that instantiateItem returns, and isViewFromObject
     * compares it by identity.
     */
    private class FtpPagerAdapter extends PagerAdapter {

        private final Context context;
        private final LayoutInflater inflater;

        public FtpPagerAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create its pages whenever the data set is
            // reported as changed, so their labels are rebuilt.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = inflater.inflate(R.layout.v3_tile_ftp_data_page, container, false);
                singleViewTitleLabel = view.findViewById(R.id.single_view_title);
                singleViewValue = view.findViewById(R.id.single_view_value);
                singleViewSubtitle = view.findViewById(R.id.single_view_subtitle);

                // The labels are the opposite of the double tile's: heart rate when an FTP is
                // saved, power otherwise.
                if (hasSavedFtp()) {
                    singleViewTitleLabel.setText(R.string.hr);
                    singleViewSubtitle.setText(R.string.unit_bpm);
                } else {
                    singleViewTitleLabel.setText(R.string.power);
                    singleViewSubtitle.setText(R.string.unit_watt);
                }

                cadenceValue = view.findViewById(R.id.cadence_value);
                lastFtpValue = view.findViewById(R.id.last_ftp_value);

                // The last FTP comes from the controller's Parameters; a value of 0 or less, or
                // missing parameters, shows the placeholder.
                int ftp = 0;
                if (controller != null) {
                    Parameters parameters = controller.getParameters();
                    if (parameters != null) {
                        ftp = parameters.getFtp();
                    }
                }

                if (ftp > 0) {
                    lastFtpValue.setText(String.format(Locale.getDefault(), "%d", ftp));
                } else {
                    lastFtpValue.setText(R.string.no_value);
                }

                container.addView(view);
            } else if (position == 1) {
                view = inflater.inflate(R.layout.v3_tile_ftp_chart_page, container, false);
                chartView = view.findViewById(R.id.ftp_chart);
                if (chartView != null) {
                    // Points the chart at the fragment, so it pulls the data, duration, phases and
                    // power bounds from the methods above.
                    chartView.setDataSource(FtpTestFragment.this);
                }
                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing a page does not null the fragment's view fields; a page created later
            // overwrites them.
            container.removeView((View) object);
        }
    }

    private static class Arguments {

        /**
         * Argument key for the user id that newInstance writes.
         */
        static final String USER_ID = KEY_CREATOR.argument("USER_ID");
    }

    /**
     * Keys of the bundle exchanged through StateFragment.
     */
    private static class Keys {

        static final String STARTED = KEY_CREATOR.key("STARTED");
        static final String PHASE = KEY_CREATOR.key("PHASE");
        static final String CHART_DATA = KEY_CREATOR.key("CHART_DATA");
    }
}
