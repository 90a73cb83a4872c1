/*
 * Shows live training-test readings (speed, power, theoretical power, cadence, heart rate, target
 * and initial heart rate) and flags alerts by turning values red and blinking them. A caller feeds
 * each reading to displayData. It copies the bundle into fields, converts speed to miles when the
 * fragment was created with that unit, and redraws the texts through updateFields. It then sets
 * the highlights and the acceleration arrow. extractState and restoreState save and reload the
 * same fields under this fragment's own keys, tagged with a type number so that state from another
 * display is ignored.
 */
package com.torritix.myetraining.v2.trainingtest;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.DataDisplay;

import java.text.DecimalFormat;
import java.util.Locale;

public class TrainingTestDisplayFragment extends Fragment implements DataDisplay {
    /**
     * Both nested key classes, Arguments and Keys, build their strings from this creator.
     */
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainingTestDisplayFragment.class);
    /**
     * Tag written into each extracted State; restoreState ignores any State whose type differs
     * from it.
     */
    private static final int TYPE = 6;

    /**
     * Speed is stored already in the display unit, km/h or miles per hour, because displayData
     * converts it before storing.
     */
    private double speed;
    private int power, theoreticalPower, cadence, hr;
    private double targetHr;
    private double initialHr;
    /**
     * Set from outside through the setters and read only when the layout visibility is set or the
     * texts are redrawn, so a change shows on the next update.
     */
    private boolean mustShowTheoreticalPower;
    private boolean mustShowInitialHr;
    private boolean isCadenceCalculated;
    /**
     * At most one decimal: 12.34 renders as "12.3" and 12.0 as "12".
     */
    private final DecimalFormat format = new DecimalFormat("#.#");
    /**
     * Chosen in onStart from the distance-units argument and rewritten on each updateFields.
     */
    private String speedUnit;

    private TextView speedView, speedUnitView;
    private TextView powerView, theoreticalPowerView, cadenceView, hrView, targetHrView, initialHrView;
    private ImageView accelerationView;
    private View theoreticalPowerLayout;

    /**
     * Non-null only while the power text is blinking; highlightPowerValueView checks it so
     * repeated highlight calls do not start a second animator.
     */
    private ValueAnimator powerBlinkAnimator;

    private ValueAnimator hrBlinkAnimator;

    /**
     * onStart and displayData read the unit back from the arguments bundle stored here.
     */
    public static TrainingTestDisplayFragment newInstance(int distanceUnits) {

        Bundle args = new Bundle();
        args.putInt(Arguments.DISTANCE_UNITS, distanceUnits);

        TrainingTestDisplayFragment fragment = new TrainingTestDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Affects only updateFields: while this is false the initial heart-rate text is not written.
     */
    public void setInitialHrVisible(boolean mustShow) {
        mustShowInitialHr = mustShow;
    }

    /**
     * onStart can only show the theoretical-power layout, while displayData both shows and hides
     * it according to this flag.
     */
    public void setTheoreticalPowerVisible(boolean mustShow) {
        mustShowTheoreticalPower = mustShow;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These lookups fill the view fields that updateFields and the highlight methods
        // null-check, so calls made before this point change only the stored values.
        View mainView = inflater.inflate(R.layout.v2_fragment_training_test_display, container, false);

        speedView = mainView.findViewById(R.id.speed_value);
        speedUnitView = mainView.findViewById(R.id.speed_unit_view);
        powerView = mainView.findViewById(R.id.power_value);
        cadenceView = mainView.findViewById(R.id.cadence_value);
        hrView = mainView.findViewById(R.id.heart_rate_value);
        targetHrView = mainView.findViewById(R.id.target_heart_rate_value);
        initialHrView = mainView.findViewById(R.id.initial_heart_rate_value);
        accelerationView = mainView.findViewById(R.id.acceleration_indicator);

        theoreticalPowerLayout = mainView.findViewById(R.id.theoretical_power_layout);
        theoreticalPowerView = mainView.findViewById(R.id.theoretical_power_value);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Ends the blinks, so no endless animator outlives the view.
        unHighlightHeartRateValueView();
        unHighlightPowerValueView();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws the stored values, for example those put back by restoreState, once the views
        // exist.
        updateFields();

        // Defaults to km/h and is replaced only when the argument equals the miles constant.
        speedUnit = getString(R.string.unit_km_h);
        if (getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES)
            speedUnit = getString(R.string.unit_miles_h);
        speedUnitView.setText(speedUnit);

        if (mustShowTheoreticalPower) {
            theoreticalPowerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void displayData(Bundle data) {
        // Speed arrives in kilometres and is converted here, so the stored field, the text and any
        // extracted state all use the chosen unit.
        speed = data.getDouble(Driver.Keys.SPEED);
        if (getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES)
            speed = Converters.convertKilometersToMiles(speed);
        power = data.getInt(Driver.Keys.POWER);

        // Visibility is reapplied on every reading, so toggling the flag takes effect with the
        // next one.
        if (mustShowTheoreticalPower) {
            theoreticalPowerLayout.setVisibility(View.VISIBLE);
        }
        else {
            theoreticalPowerLayout.setVisibility(View.GONE);
        }
        theoreticalPower = data.getInt(Driver.Keys.THEORETICAL_POWER);
        cadence = data.getInt(Driver.Keys.CADENCE);
        hr = data.getInt(Driver.Keys.HEART_RATE);
        targetHr = data.getDouble(Driver.Keys.THEORETICAL_HEART_RATE);
        initialHr = data.getDouble(Driver.Keys.AVERAGE_HEART_RATE);
        isCadenceCalculated = data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);

        updateFields();

        boolean mustHighlightHeartRate = data.getBoolean(Driver.Keys.MUST_HIGHLIGHT_HR);
        // Each bundle drives the highlight: a reading with the flag false turns the value white
        // and stops its blink.
        if (mustHighlightHeartRate) {
            highlightHeartRateValueView();
        }
        else {
            unHighlightHeartRateValueView();
        }
        int outOfRangeType = data.getInt(Driver.Keys.OUT_OF_RANGE);
        // types 1 and 2 mean the power is out of range
        boolean outOfRange = (outOfRangeType == 2 || outOfRangeType == 1);
        boolean mustHighlightPower = data.getBoolean(Driver.Keys.MUST_HIGHLIGHT_POWER);

        // Power blinks for either reason. For example, the flag false with out-of-range type 2
        // still highlights, while type 0 with the flag false clears the highlight.
        if (mustHighlightPower || outOfRange){
            highlightPowerValueView();
        }
        else {
            unHighlightPowerValueView();
        }

        // -1 shows a down arrow and 1 an up arrow. Any other value, including a missing key read
        // as 0, hides the arrow but keeps its layout space.
        int accelerationChange = data.getInt(Driver.Keys.ACCELERATION_CHANGE);
        if (accelerationView != null) {
            if (accelerationChange == -1) {
                accelerationView.setVisibility(View.VISIBLE);
                accelerationView.setImageResource(R.drawable.red_arrow_down);
            }
            else if (accelerationChange == 1) {
                accelerationView.setVisibility(View.VISIBLE);
                accelerationView.setImageResource(R.drawable.red_arrow_up);
            }
            else{
                accelerationView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void reset() {
        // Zeroes the stored values as well, so a later extractState saves zeros instead of the
        // last reading.
        speed = 0;
        power = theoreticalPower = cadence = hr = 0;
        targetHr = initialHr = 0;

        resetFields();

        unHighlightHeartRateValueView();
        unHighlightPowerValueView();
        accelerationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void restoreState(State state) {
        // A null state, or one saved by a display of another type, leaves the current fields
        // untouched.
        if (state == null) return;
        if (state.getType() != TYPE) return;

        Bundle data = state.getData();

        // Only fields change here; the texts show these values the next time onStart redraws them.
        speed = data.getDouble(Keys.SPEED);
        power = data.getInt(Keys.POWER);
        theoreticalPower = data.getInt(Keys.THEORETICAL_POWER);
        cadence = data.getInt(Keys.CADENCE);
        hr = data.getInt(Keys.HR);
        targetHr = data.getDouble(Keys.TARGET_HR);
        initialHr = data.getDouble(Keys.INITIAL_HR);
        isCadenceCalculated = data.getBoolean(Keys.IS_CADENCE_CALCULATED);
    }

    @Override
    public State extractState() {
        // Only the readings are saved; the visibility flags, the unit text and the highlight
        // states are not part of the state.
        Bundle data = new Bundle();
        data.putDouble(Keys.SPEED, speed);
        data.putInt(Keys.POWER, power);
        data.putInt(Keys.THEORETICAL_POWER, theoreticalPower);
        data.putInt(Keys.CADENCE, cadence);
        data.putInt(Keys.HR, hr);
        data.putDouble(Keys.TARGET_HR, targetHr);
        data.putDouble(Keys.INITIAL_HR, initialHr);
        data.putBoolean(Keys.IS_CADENCE_CALCULATED, isCadenceCalculated);

        return State.from(TYPE, data);
    }

    /**
     * Each write is skipped while its view is still null, that is, before onCreateView has run.
     */
    private void updateFields() {
        if (speedView != null) {
            speedView.setText(format.format(speed));
        }
        if (powerView != null) {
            if (mustShowTheoreticalPower)
                powerView.setText(String.format(Locale.getDefault(), "%d", power));
            else
                powerView.setText(String.format(Locale.getDefault(), "%d", theoreticalPower));
        }
        if (theoreticalPowerView != null) {
            theoreticalPowerView.setText(String.format(Locale.getDefault(), "%d", theoreticalPower));
        }
        if (cadenceView != null) {
            // Shows the no-value text both when the cadence is marked calculated and when it is 0;
            // cadence 85 with the flag false shows "85".
            if (isCadenceCalculated || cadence == 0)
                cadenceView.setText(R.string.no_value);
            else
                cadenceView.setText(String.format(Locale.getDefault(), "%d", cadence));
        }
        if (hrView != null) {
            hrView.setText(String.format(Locale.getDefault(), "%d", hr));
        }
        if (targetHrView != null) {
            // Rounded to whole beats: 142.6 shows "143".
            targetHrView.setText(String.format(Locale.getDefault(), "%.0f", targetHr));
        }
        // With the flag off this text is left as it was, for example the no-value text written by
        // resetFields.
        if (initialHrView != null && mustShowInitialHr) {
            initialHrView.setText(format.format(initialHr));
        }
        if (speedUnitView != null) {
            speedUnitView.setText(speedUnit);
        }
    }

    private void resetFields() {
        // getString needs the fragment attached to a context; the empty catch means reset leaves
        // the texts unchanged when it is not.
        try {
            String noValue = getString(R.string.no_value);
            if (speedView != null)
                speedView.setText(noValue);
            if (powerView != null)
                powerView.setText(noValue);
            if (theoreticalPowerView != null)
                theoreticalPowerView.setText(noValue);
            if (cadenceView != null)
                cadenceView.setText(noValue);
            if (hrView != null)
                hrView.setText(noValue);
            if (targetHrView != null)
                targetHrView.setText(noValue);
            if (initialHrView != null)
                initialHrView.setText(noValue);
        } catch (Exception e) {}
    }

    private void highlightHeartRateValueView() {
        try {
            if (hrView != null) {
                int highlightColor;
                // getResources also needs an attached fragment; any exception leaves the view as
                // it was.
                Resources resources = getResources();
                highlightColor = ResourcesCompat.getColor(resources, R.color.met_red, null);

                hrView.setTextColor(highlightColor);
                // Only the first highlight call creates the animator, so later readings just
                // reapply the colour and do not restart the blink. Alpha runs from 0 to 1 over 800
                // ms and repeats until the un-highlight method ends it.
                if (hrBlinkAnimator == null) {
                    hrBlinkAnimator = ObjectAnimator.ofFloat(hrView, "alpha", 0f, 1f);
                    hrBlinkAnimator.setDuration(800);
                    hrBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    hrBlinkAnimator.start();
                }
            }
        } catch (Exception e) {}
    }

    private void unHighlightHeartRateValueView() {
        try {
            if (hrView != null) {
                hrView.setTextColor(Color.WHITE);
                if (hrBlinkAnimator != null) {
                    // end() jumps the animation to its final alpha of 1, so the text stays fully
                    // visible instead of freezing mid-fade. Clearing the field lets the next
                    // highlight start a new blink.
                    hrBlinkAnimator.end();
                    hrBlinkAnimator = null;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Mirrors the heart-rate highlight for the power text, with its own animator so the two blinks
     * run independently.
     */
    private void highlightPowerValueView() {
        try {
            if (powerView != null) {
                int highlightColor;
                Resources resources = getResources();
                highlightColor = ResourcesCompat.getColor(resources, R.color.met_red, null);

                powerView.setTextColor(highlightColor);
                if (powerBlinkAnimator == null) {
                    powerBlinkAnimator = ObjectAnimator.ofFloat(powerView, "alpha", 0f, 1f);
                    powerBlinkAnimator.setDuration(800);
                    powerBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    powerBlinkAnimator.start();
                }
            }
        } catch (Exception e) {}
    }

    private void unHighlightPowerValueView() {
        try {
            if (powerView != null) {
                powerView.setTextColor(Color.WHITE);
                if (powerBlinkAnimator != null) {
                    powerBlinkAnimator.end();
                    powerBlinkAnimator = null;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Argument key under which newInstance stores the distance unit.
     */
    private static class Arguments {
        static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");
    }

    /**
     * Used only for saved state; incoming readings are read with Driver.Keys.
     */
    private static class Keys {
        static final String SPEED = KEY_CREATOR.key("SPEED");
        static final String POWER = KEY_CREATOR.key("POWER");
        static final String THEORETICAL_POWER = KEY_CREATOR.key("THEORETICAL_POWER");
        static final String CADENCE = KEY_CREATOR.key("CADENCE");
        static final String HR = KEY_CREATOR.key("HR");
        static final String TARGET_HR = KEY_CREATOR.key("TARGET_HR");
        static final String INITIAL_HR = KEY_CREATOR.key("INITIAL_HR");
        static final String IS_CADENCE_CALCULATED = KEY_CREATOR.key("IS_CADENCE_CALCULATED");
    }
}
