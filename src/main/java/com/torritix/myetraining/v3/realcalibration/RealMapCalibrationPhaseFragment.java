/*
 * Shows the live phase of a real-map calibration run. It has a box with a title and label for the
 * current phase, a message, a horizontal speed indicator, and optional stability and debug speed
 * texts. When the hosting context implements RealMapCalibrationController, it supplies the phase,
 * tolerance range, warm-up seconds, stage count, debug flag and distance units. The host pushes
 * refresh() and onSampleCollected(Bundle) calls in, and both are ignored until the fragment is
 * added. The fragment is also the indicator's data source, so the indicator reads the same
 * speedRange and currentSpeed fields that updatePhase and onSampleCollected overwrite.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v3.gui.RealCalibrationHorizontalSpeedIndicator;
import com.torritix.myetraining.v3.gui.RealCalibrationSpeedIndicator;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RealMapCalibrationPhaseFragment extends Fragment implements View.OnClickListener, RealCalibrationSpeedIndicator.DataSource {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealMapCalibrationPhaseFragment.class);

    /**
     * Bundle keys for the two fields saved in onSaveInstanceState and read back in onCreateView.
     */
    private static class Keys {

        public static final String HISTORY_PHASE = KEY_CREATOR.key("HISTORY_PHASE");
        public static final String STABILITY_VISIBLE = KEY_CREATOR.key("STABILITY_VISIBLE");

    }

    private RealMapCalibrationController controller;

    /**
     * Tolerance band passed to the indicator. It is null until updatePhase runs with a controller
     * attached, and it is only replaced while a controller is present.
     */
    private Pair<Double, Double> speedRange;
    /**
     * Latest value from the Driver.Keys.SPEED entry of a sample. The debug text treats it as
     * kilometres per hour and converts it when the units are miles.
     */
    private double currentSpeed;

    private View cancelButton;
    private View backButton;
    private TextView boxLabel;
    private TextView boxTitle;
    private TextView messageLabel;
    private TextView stabilityLabel;
    private TextView debugSpeedView;
    private RealCalibrationHorizontalSpeedIndicator speedIndicator;

    /**
     * Phase shown on the previous updatePhase call. The starting -1 matches no phase, so the first
     * phase from 1 to 3 that is shown always starts the indicator animation.
     */
    private int historyPhase = -1;
    /**
     * Kept apart from the view so that a flag set before or across view recreation can be
     * reapplied in onCreateView.
     */
    private boolean stabilityVisible;

    /**
     * UTC calendar used only to turn warm-up seconds into a time of day for HH:mm:ss formatting.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * At most one decimal place: 23.46 formats as 23.5 and 20.0 as 20.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public RealMapCalibrationPhaseFragment() {
    }

    public static RealMapCalibrationPhaseFragment newInstance() {
        Bundle args = new Bundle();
        RealMapCalibrationPhaseFragment fragment = new RealMapCalibrationPhaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-reads the phase from the controller. It is skipped while not added, because updatePhase
     * writes views and calls getString.
     */
    public void refresh() {

        if (!isAdded()) {
            return;
        }

        updatePhase();

    }

    /**
     * Stores the sample's speed, logs its power (-1 when that key is absent) and redraws the
     * indicator. In debug mode it also writes the speed, in the user's units, to the debug view.
     */
    public void onSampleCollected(Bundle bundle) {

        if (!isAdded()) {
            return;
        }

        double speed = bundle.getDouble(Driver.Keys.SPEED);
        int power = bundle.getInt(Driver.Keys.POWER, -1);
        currentSpeed = speed;

        Logging.debug("Power: " + power);

        speedIndicator.refresh();

        if (isDebug()) {

            final double kilometers = currentSpeed;
            String text;

            // Example: a speed of 32.0 with miles selected becomes about 19.9 followed by the
            // miles unit. With kilometres it shows 32 and the km/h unit.
            if (getDistanceUnits() == Constants.DistanceUnits.MILES) {
                double miles = Converters.convertKilometersToMiles(currentSpeed);
                text = String.format(Locale.getDefault(), "%s %s", decimalFormat.format(miles), getString(R.string.unit_miles));
            }
            else {
                text = String.format(Locale.getDefault(), "%s %s", decimalFormat.format(kilometers), getString(R.string.unit_km_h));
            }

            debugSpeedView.setText(text);

        }


    }

    /**
     * The flag is stored even while detached so onCreateView can reapply it, and the view is
     * touched only once it is inflated. Hiding uses INVISIBLE, so the label keeps its space in the
     * layout.
     */
    public void setStabilityLabelVisible(boolean visible) {

        stabilityVisible = visible;

        if (isAdded()) {

            if (stabilityLabel != null) {
                stabilityLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The controller stays null when the host does not implement the interface. Every use of
        // controller in this class checks for that.
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The saved phase is restored before updatePhase runs, so a recreated fragment does not
        // replay the indicator animation for a phase it already showed.
        Bundle state = StateFragment.getState(this);

        if (state != null) {

            historyPhase = state.getInt(Keys.HISTORY_PHASE);
            stabilityVisible = state.getBoolean(Keys.STABILITY_VISIBLE);

        }

        View result = inflater.inflate(R.layout.v3_fragment_real_map_calibration_phase, container, false);

        backButton = result.findViewById(R.id.back_button);
        cancelButton = result.findViewById(R.id.cancel_button);
        boxLabel = result.findViewById(R.id.box_label);
        boxTitle = result.findViewById(R.id.box_title);
        speedIndicator = result.findViewById(R.id.speed_indicator);
        debugSpeedView = result.findViewById(R.id.debug_speed_view);
        messageLabel = result.findViewById(R.id.message_label);
        stabilityLabel = result.findViewById(R.id.stability_label);

        // The indicator pulls range, limits, speed and units from this fragment through the
        // DataSource methods below.
        speedIndicator.setDataSource(this);

        // The views must be bound before this call, because updatePhase sets their text and
        // refreshes the indicator.
        updatePhase();

        // Sizes the box after the first layout pass, when the phase container has real dimensions.
        // The flag stops later passes from resizing it, but the listener stays registered.
        result.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private boolean laidOutOnce;

            @Override
            public void onGlobalLayout() {

                if (!laidOutOnce) {

                    laidOutOnce = true;

                    if (isAdded()) {

                        View parent = getView();

                        if (parent != null) {

                            View phaseContainer = parent.findViewById(R.id.phase_container);
                            // The box side is half the container's shorter side: a 600x400
                            // container gives a 200x200 box.
                            int phaseDimension = Math.min(phaseContainer.getWidth(), phaseContainer.getHeight());
                            int boxDimension = phaseDimension / 2;

                            View box = parent.findViewById(R.id.box);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) box.getLayoutParams();
                            layoutParams.width = boxDimension;
                            layoutParams.height = boxDimension;
                            box.setLayoutParams(layoutParams);

                        }

                    }

                }

            }

        });

        // GONE removes the debug speed text from the layout entirely unless the controller reports
        // debug mode.
        if (isDebug()) {
            debugSpeedView.setVisibility(View.VISIBLE);
        }
        else {
            debugSpeedView.setVisibility(View.GONE);
        }

        // Reapplies a restored flag. The fragment is already added here and stabilityLabel is
        // bound, so the label is actually updated.
        if (stabilityVisible) {
            setStabilityLabelVisible(true);
        }

        return result;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, after onCreateView has bound both buttons. Cancel and
        // back send the same BACK event.
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // This state is handed to StateFragment and read back through StateFragment.getState in
        // onCreateView, not from savedInstanceState.
        Bundle state = new Bundle();

        state.putInt(Keys.HISTORY_PHASE, historyPhase);
        state.putBoolean(Keys.STABILITY_VISIBLE, stabilityVisible);

        StateFragment.saveState(state, this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancel_button: {
                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
                break;
            }
            case R.id.back_button: {
                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
                break;
            }

        }

    }

    @Override
    public Pair<Double, Double> getToleranceRange() {
        return speedRange;
    }

    @Override
    public double getMaxSpeed() {
        // The indicator scale is fixed: this is its upper end, and getMinSpeed gives the lower end
        // of 0.
        return 120.0D;
    }

    @Override
    public double getMinSpeed() {
        return 0.0D;
    }

    @Override
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    @Override
    public int getDistanceUnits() {
        // Falls back to kilometres when there is no controller or it returns no parameters.
        int units = Constants.DistanceUnits.KILOMETERS;
        if (controller != null) {
            Parameters parameters = controller.getParameters();
            if (parameters != null) {
                units = parameters.getDistanceUnits();
            }
        }
        return units;
    }

    private boolean isDebug() {
        return controller == null ? false : controller.isDebugMode();
    }

    private void updatePhase() {

        // Without a controller the phase is -1, which matches no branch. No text changes, but the
        // indicator still refreshes and historyPhase becomes -1.
        final int phase = controller != null ? controller.getCurrentPhase() : -1;

        if (controller != null) {
            speedRange = controller.getToleranceSpeedRange();
        }

        if (phase == 0) {

            // Phase 0 shows the elapsed warm-up time as a clock.
            final int warmUpTimeInSeconds = controller != null ? controller.getWarmUpElapsedSeconds() : 0;

            // Hour, minute and millisecond are cleared, then SECOND is set to the whole count, and
            // the lenient Calendar rolls the excess into minutes and hours. For example, 3725
            // seconds reads 01:02:05. A day or more wraps, because only HH:mm:ss is printed.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, warmUpTimeInSeconds);

            Date duration = calendar.getTime();

            boxTitle.setText(getString(R.string.free_warmup));
            // The format must use the calendar's UTC zone. Otherwise the local offset would be
            // added to the displayed hours.
            durationFormat.setTimeZone(calendar.getTimeZone());
            boxLabel.setText(durationFormat.format(duration));
            messageLabel.setText(R.string.message_warmup);

        }
        else if (phase == 1) {

            String text = getString(R.string.p1);

            // With two stages, phases 1 and 2 show the pa and pb labels instead of p1 and p2.
            // Phase 3 has no such alternative.
            if (controller != null && controller.getNumberOfStages() == 2) {
                text = getString(R.string.pa);
            }

            boxTitle.setText(getString(R.string.real_calibration_step, 1));
            boxLabel.setText(text);
            messageLabel.setText(R.string.message_please_follow_speed);

        }
        else if (phase == 2) {

            String text = getString(R.string.p2);

            if (controller != null && controller.getNumberOfStages() == 2) {
                text = getString(R.string.pb);
            }

            boxTitle.setText(getString(R.string.real_calibration_step, 2));
            boxLabel.setText(text);
            messageLabel.setText(R.string.message_please_follow_speed);

        }
        else if (phase == 3) {

            boxTitle.setText(getString(R.string.real_calibration_step, 3));
            boxLabel.setText(getString(R.string.p3));
            messageLabel.setText(R.string.message_please_follow_speed);

        }

        // Runs even when the phase is unchanged, so a new tolerance range or phase is redrawn on
        // every refresh.
        speedIndicator.refresh();

        if ((phase == 1 || phase == 2 || phase == 3)) {

            // The animation starts only when a phase from 1 to 3 differs from the last one shown.
            // It is stopped 2000 ms later if the fragment is still added by then.
            if (historyPhase != phase) {

                speedIndicator.startAnimatingSpeed();
                speedIndicator.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            speedIndicator.stopAnimatingSpeed();
                        }
                    }

                }, 2000L);

            }

        }

        // Recorded on every call, including phases outside 0–3, so returning to an earlier phase
        // animates again.
        historyPhase = phase;

    }

}
