/*
 * Shows the live readings of a Conconi session (speed, power, heart rate, cadence and target
 * cadence) in a fragment whose views may not exist yet when data arrives. displayData stores each
 * reading in a field, converting speed with Converters.convertKilometersToMiles when the creation
 * argument selects miles, then updateFields copies the fields into whichever views are inflated.
 * onStart repeats that copy, so values received or restored before the views existed appear once
 * the fragment starts. extractState and restoreState carry the same five values across recreation
 * in a Bundle tagged with type 4, and reset zeroes them and shows the placeholder text.
 */
package com.torritix.myetraining.v2.conconi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.DataDisplay;

import java.text.DecimalFormat;

public class ConconiDisplayFragment extends Fragment implements DataDisplay {
    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(ConconiDisplayFragment.class);

    private static class Arguments {
        static final String DISTANCE_UNITS =
                KEY_CREATOR.argument("DISTANCE_UNITS");
    }

    private static class Keys {
        static final String TARGET_CADENCE = KEY_CREATOR.key("TARGET_CADENCE");
        static final String CADENCE = KEY_CREATOR.key("CADENCE");
        static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        static final String POWER = KEY_CREATOR.key("POWER");
        static final String SPEED = KEY_CREATOR.key("SPEED");
    }

    /**
     * Keeps at most one fractional digit and drops a trailing zero, e.g. 12.34 shows as "12.3" and
     * 12.0 as "12".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private TextView speedView;
    private TextView powerView;
    private TextView heartRateView;
    private TextView cadenceView;
    private TextView targetCadenceView;
    private TextView speedUnitView;

    private String speedUnit;
    private int targetCadence;
    private int cadence;
    private int heartRate;
    private int power;
    private double speed;

    /**
     * The unit is read back from the arguments on each displayData and onStart; only
     * Constants.DistanceUnits.MILES switches to miles, any other value keeps km/h.
     */
    public static ConconiDisplayFragment newInstance(int distanceUnits) {
        Bundle args = new Bundle();
        args.putInt(Arguments.DISTANCE_UNITS, distanceUnits);

        ConconiDisplayFragment fragment = new ConconiDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.v2_fragment_conconi_display, container, false);
        speedView = (TextView) view.findViewById(R.id.speed_value);
        powerView = (TextView) view.findViewById(R.id.power_value);
        heartRateView = (TextView) view.findViewById(R.id.heart_rate_value);
        cadenceView = (TextView) view.findViewById(R.id.cadence_value);
        targetCadenceView = (TextView) view.findViewById(R.id.target_cadence_value);
        speedUnitView = (TextView) view.findViewById(R.id.speed_unit_view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before the unit is chosen so values stored by restoreState or displayData while the
        // views were absent are shown as soon as the fragment starts.
        updateFields();
        speedUnit = getString(R.string.unit_km_h);
        int distance = getArguments().getInt(Arguments.DISTANCE_UNITS);
        if (distance == Constants.DistanceUnits.MILES) {
            speedUnit = getString(R.string.unit_miles_h);
        }
        speedUnitView.setText(speedUnit);
    }

    @Override
    public void displayData(Bundle data) {
        speed = data.getDouble(Driver.Keys.SPEED);

        // The field keeps the converted value, so extractState saves it already converted and
        // restoreState must not convert again.
        int distance = getArguments().getInt(Arguments.DISTANCE_UNITS);
        if (distance == Constants.DistanceUnits.MILES) {
            speed = Converters.convertKilometersToMiles(speed);
        }

        power = data.getInt(Driver.Keys.POWER);
        cadence = data.getInt(Driver.Keys.CADENCE);
        targetCadence = data.getInt(Driver.Keys.CADENCE_TARGET);
        heartRate = data.getInt(Driver.Keys.HEART_RATE);
        updateFields();
    }

    @Override
    public void reset() {
        speed = 0;
        power = 0;
        cadence = 0;
        targetCadence = 0;
        heartRate = 0;
        // The fields become 0 but the views show the placeholder text, not 0, until the next
        // displayData or onStart calls updateFields.
        resetFields();
    }

    private void updateFields() {
        if (speedView != null) {
            speedView.setText(decimalFormat.format(speed));
        }

        if (powerView != null) {
            powerView.setText(String.valueOf(power));
        }

        if (heartRateView != null) {
            heartRateView.setText(String.valueOf(heartRate));
        }

        if (cadenceView != null) {
            // A cadence of 0 shows the placeholder text rather than "0", unlike the other
            // readings, which show 0 as a number.
            if (cadence == 0) {
                cadenceView.setText(R.string.no_value);
            } else {
                cadenceView.setText(String.valueOf(cadence));
            }
        }

        if (targetCadenceView != null) {
            targetCadenceView.setText(String.valueOf(targetCadence));
        }

        if (speedUnitView != null) {
            speedUnitView.setText(speedUnit);
        }
    }

    private void resetFields() {
        // getString needs the fragment attached to a context; when it is not, the exception is
        // swallowed, so reset still zeroes the fields and leaves the views as they were.
        try {
            String no_value = getString(R.string.no_value);

            if (speedView != null) {
                speedView.setText(no_value);
            }

            if (powerView != null) {
                powerView.setText(no_value);
            }

            if (heartRateView != null) {
                heartRateView.setText(no_value);
            }

            if (cadenceView != null) {
                cadenceView.setText(no_value);
            }

            if (targetCadenceView != null) {
                targetCadenceView.setText(no_value);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Ignores a null state or one of another type, keeping the current values; restored values
     * reach the views only on the next updateFields call, e.g. from onStart.
     */
    @Override
    public void restoreState(DataDisplay.State state) {
        // 4 is the state type of the Conconi display
        if (state == null || state.getType() != 4) {
            return;
        }
        Bundle data = state.getData();
        targetCadence = data.getInt(Keys.TARGET_CADENCE);
        cadence = data.getInt(Keys.CADENCE);
        heartRate = data.getInt(Keys.HEART_RATE);
        power = data.getInt(Keys.POWER);
        speed = data.getDouble(Keys.SPEED);
    }

    @Override
    public DataDisplay.State extractState() {
        // Uses the same five keys that restoreState reads, and type 4 matches the check there, so
        // an extracted state restores into a new instance.
        Bundle data = new Bundle();
        data.putInt(Keys.TARGET_CADENCE, targetCadence);
        data.putInt(Keys.CADENCE, cadence);
        data.putInt(Keys.HEART_RATE, heartRate);
        data.putInt(Keys.POWER, power);
        data.putDouble(Keys.SPEED, speed);
        return DataDisplay.State.from(4, data);
    }

}
