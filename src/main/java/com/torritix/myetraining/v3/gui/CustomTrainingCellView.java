/*
 * Shows one live training metric in a tile as a title, a value and a unit. A caller first picks
 * the metric with configure, which stores a type code and the parameters, then sets the title, the
 * unit and a sizing sample. Each later display call stores a new data bundle and rewrites only the
 * value text, using the bundle key that matches the stored code, while reset puts a blank
 * placeholder in the value. Both switches read the same stored type code, so they must list the
 * same codes with matching keys and units. Kilometre or mile output is chosen by the same
 * parameters check in both switches.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v3.customdisplay.CustomTrainingCell;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This view represents a custom training display cell, which can contain fixed titles and display different metrics
 */
public class CustomTrainingCellView extends FrameLayout implements CustomTrainingCell {

    /** The field data type */
    private int fieldType = 0;

    /** The parameters on which the fields are based */
    private Parameters parameters;

    /** The bundle containing the data fields */
    private Bundle data;

    /** Title for the field type */
    private TextView titleView;

    /** Text view for displaying the field value */
    private CustomFontResizeTextView valueView;

    /** Unit for the field value */
    private TextView unitView;

    /** Double formatter */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /** Calendar used to turn a number of seconds into a time of day */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /** Date format used to render a field to a string */
    private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Create the cell view layout
     */
    public CustomTrainingCellView(Context context) {
        super(context);

        // Inflation runs after the super call because it reads getContext(); every constructor
        // ends here, so each creation path builds the same three child views.
        initialize(null);
    }

    /**
     * Create the cell view layout
     */
    public CustomTrainingCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same path as the one-argument constructor, with the XML attributes passed to FrameLayout
        // first.
        initialize(attrs);
    }

    /**
     * Create the cell view layout
     */
    public CustomTrainingCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Same path again, with the default style also passed to FrameLayout first.
        initialize(attrs);
    }

    /**
     * Configure the tile so that it can display training fields
     *
     * @param fieldType  The field type to display
     * @param parameters The parameters associated with the fields
     */
    @Override
    public void configure(int fieldType, Parameters parameters) {
        // Both fields are stored before configureFields runs because it reads them; this type code
        // also picks the branch that later display and reset calls take, so configure should come
        // before the first display.
        this.fieldType = fieldType;
        this.parameters = parameters;

        // Only titles, units and sizing change here; the value text stays as it was until display
        // or reset.
        configureFields();
    }

    /**
     * Reset the tile fields to empty values
     */
    @Override
    public void reset() {
        // Only the value text is blanked; title and unit stay as configure left them.
        resetFields();
    }

    /**
     * Update the tile display with the given data bundle
     *
     * @param data The bundle from the training driver
     */
    @Override
    public void display(Bundle data) {
        // The bundle is kept in a field and read by updateFields; a key missing from it yields 0
        // from the number getters and null from getString.
        this.data = data;

        updateFields();
    }

    /**
     * Initialise the view layout, get the xml elements from the layout and initialise them
     *
     * @param attrs The attribute set
     */
    private void initialize(AttributeSet attrs) {
        // The layout is inflated without a parent and then added as a child of this frame, so the
        // three lookups below search only that inflated tree.
        View view = View.inflate(getContext(), R.layout.v2_tile_custom_training_cell, null);
        titleView = view.findViewById(R.id.title);
        valueView = view.findViewById(R.id.value);
        unitView = view.findViewById(R.id.unit);
        addView(view);
    }

    /**
     * Update the widget elements depending on the configured field type
     */
    private void configureFields() {
        // Title and unit are written in nearly every case, so the method stops without them;
        // valueView is checked separately inside the cases.
        if (unitView == null || titleView == null) {
            return;
        }

        if (valueView != null) {
            // The forced size is set to 0 before the switch on every call, so the 12 applied by
            // the -1 case lasts only while the type stays -1.
            valueView.setForcedTextSize(0);
        }

        // Type 0, the initial value, and any unlisted number match no case, so title and unit keep
        // their previous text.
        switch (fieldType) {
            // no field configured yet
            case -1: {
                // Type -1 empties title and unit and puts a prompt string in the value, with the
                // forced size set to 12 after the 0 above.
                titleView.setText(null);
                unitView.setText(null);
                valueView.setForcedTextSize(12);
                valueView.setText(R.string.tap_to_set_parameter);
                break;
            }
            case 1: {
                titleView.setText(R.string.speed);
                // Miles are used only when parameters exist and name MILES; null parameters fall
                // back to km/h, the same rule updateFields applies to the number.
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    unitView.setText(R.string.unit_miles_h);
                } else {
                    unitView.setText(R.string.unit_km_h);
                }
                if (valueView != null) {
                    // Each case hands the value view a zero-filled sample shaped like its expected
                    // value, here three digits, a comma and two decimals.
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 2: {
                titleView.setText(R.string.power);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 3: {
                titleView.setText(R.string.cadence);
                unitView.setText(R.string.unit_rpm);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 4: {
                titleView.setText(R.string.hr);
                unitView.setText(R.string.unit_bpm);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 5: {
                titleView.setText(R.string.average_speed);
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    unitView.setText(R.string.unit_miles_h);
                } else {
                    unitView.setText(R.string.unit_km_h);
                }
                if (valueView != null) {
                    // Average speed gets a shorter sample with one decimal, while current and max
                    // speed use two.
                    valueView.setExampleContent("000,0");
                }
                break;
            }
            case 6: {
                titleView.setText(R.string.average_power);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 7: {
                titleView.setText(R.string.average_cadence);
                unitView.setText(R.string.unit_rpm);
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 8: {
                titleView.setText(R.string.average_hr);
                unitView.setText(R.string.unit_bpm);
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 9: {
                titleView.setText(R.string.max_speed);
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    unitView.setText(R.string.unit_miles_h);
                } else {
                    this.unitView.setText(R.string.unit_km_h);
                }
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 10: {
                titleView.setText(R.string.max_power);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 11: {
                titleView.setText(R.string.max_cadence);
                unitView.setText(R.string.unit_rpm);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 12: {
                titleView.setText(R.string.max_heart_rate);
                unitView.setText(R.string.unit_bpm);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 13: {
                titleView.setText(R.string.distance);
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    // Distance types take length units rather than speed units; updateFields
                    // scales the bundle value down by 1000 before showing it.
                    unitView.setText(R.string.unit_miles);
                } else {
                    unitView.setText(R.string.unit_km);
                }
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 14: {
                titleView.setText(R.string.time);
                // Time-like types clear the unit because their value is an HH:mm:ss string that
                // carries its own separators.
                unitView.setText(null);
                if (valueView != null) {
                    // The sample has three-digit groups, wider than the two-digit fields the
                    // duration formatter prints.
                    valueView.setExampleContent("000:000:000");
                }
                break;
            }
            case 15: {
                titleView.setText(R.string.remaining_distance);
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    unitView.setText(R.string.unit_miles);
                } else {
                    unitView.setText(R.string.unit_km);
                }
                if (valueView != null) {
                    // Remaining distance gets one more integer digit in its sample than distance
                    // travelled.
                    valueView.setExampleContent("0000,00");
                }
                break;
            }
            case 16: {
                titleView.setText(R.string.remaining_time);
                unitView.setText(null);
                if (valueView != null) {
                    valueView.setExampleContent("000:000:000");
                }
                break;
            }
            case 17: {
                // Type 17 shows a clock time of day, read from CURRENT_TIME in updateFields, so it
                // has no unit either.
                titleView.setText(R.string.hour);
                unitView.setText(null);
                if (valueView != null) {
                    valueView.setExampleContent("000:000:000");
                }
                break;
            }
            case 18: {
                titleView.setText(R.string.average_power_3s);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 19: {
                titleView.setText(R.string.average_power_30s);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 20: {
                titleView.setText(R.string.hr_zone);
                unitView.setText(null);
                if (valueView != null) {
                    // The zone value is a string shown as the bundle gives it, and this
                    // 19-character sample is the longest in the switch.
                    valueView.setExampleContent("0000000000000000000");
                }
                break;
            }
            case 21: {
                titleView.setText(R.string.calories);
                unitView.setText(R.string.unit_kcal);
                if (valueView != null) {
                    // Calories and energy are integers in updateFields, so their samples have no
                    // decimal part.
                    valueView.setExampleContent("000000");
                }
                break;
            }
            case 22: {
                titleView.setText(R.string.energy);
                unitView.setText(R.string.unit_kjoule);
                if (valueView != null) {
                    valueView.setExampleContent("000000000");
                }
                break;
            }
            case 23: {
                titleView.setText(R.string.min_hr);
                unitView.setText(R.string.unit_bpm);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 24: {
                titleView.setText(R.string.time_in_zone);
                unitView.setText(null);
                if (valueView != null) {
                    valueView.setExampleContent("000:000:000");
                }
                break;
            }
            case 25: {
                titleView.setText(R.string.min_hr_over_profile_hr);
                // The percent sign is a literal string, unlike the other units, which come from
                // resources.
                unitView.setText("%");
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 26: {
                titleView.setText(R.string.max_hr_over_profile_hr);
                unitView.setText("%");
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            case 27: {
                titleView.setText(R.string.hr_over_profile_hr);
                unitView.setText("%");
                if (valueView != null) {
                    valueView.setExampleContent("000,00");
                }
                break;
            }
            // Codes 29 and 28 appear out of numeric order; switch matching does not depend on
            // order, and updateFields lists them the same way.
            case 29: {
                titleView.setText(R.string.segment);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 28: {
                titleView.setText(R.string.remaining_time_segment);
                unitView.setText(null);
                if (valueView != null) {
                    valueView.setExampleContent("000:000:000");
                }
                break;
            }
            case 30: {
                // Type 30 reads NEXT_SEGMENT_POWER in updateFields, which is why its unit is
                // watts.
                titleView.setText(R.string.next);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
            case 31: {
                titleView.setText(R.string.normalized_power);
                unitView.setText(R.string.unit_watt);
                if (valueView != null) {
                    valueView.setExampleContent("0000");
                }
                break;
            }
        }
    }

    /**
     * Update the fields based on the bundle values
     */
    private void updateFields() {
        // valueView is the only view written here, so without it display does nothing; data must
        // be non-null, because every branch reads from it.
        if (valueView == null) {
            return;
        }

        switch (fieldType) {
            case 1: {
                // The SPEED value goes to the kilometre-to-mile step with no scaling;
                // decimalFormat keeps at most one decimal, so 27.46 shows as 27.5 and 30.0 as 30.
                double distance = data.getDouble(Driver.Keys.SPEED);
                // check if we need to convert to miles
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    distance = Converters.convertKilometersToMiles(distance);
                }
                valueView.setText(decimalFormat.format(distance));
                break;
            }
            case 2: {
                int power = data.getInt(Driver.Keys.POWER);
                // Integer metrics print with %d and no digit grouping, so 1250 shows as 1250.
                valueView.setText(String.format(Locale.getDefault(), "%d", power));
                break;
            }
            case 3: {
                int cadence = data.getInt(Driver.Keys.CADENCE);
                valueView.setText(String.format(Locale.getDefault(), "%d", cadence));
                break;
            }
            case 4: {
                int hr = data.getInt(Driver.Keys.HEART_RATE);
                valueView.setText(String.format(Locale.getDefault(), "%d", hr));
                break;
            }
            case 5: {
                double speed = data.getDouble(Driver.Keys.AVERAGE_SPEED);
                // check if we need to convert to miles
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    speed = Converters.convertKilometersToMiles(speed);
                }
                // Same unit rule as type 1, applied to the average.
                valueView.setText(decimalFormat.format(speed));
                break;
            }
            case 6: {
                // Averages are doubles that share decimalFormat, so 143.96 rounds to 144 and shows
                // without a decimal, while 143.94 shows as 143.9.
                double value = data.getDouble(Driver.Keys.AVERAGE_POWER);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 7: {
                double value = data.getDouble(Driver.Keys.AVERAGE_CADENCE);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 8: {
                double value = data.getDouble(Driver.Keys.AVERAGE_HEART_RATE);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 9: {
                double speed = data.getDouble(Driver.Keys.MAX_SPEED);
                // check if we need to convert to miles
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    speed = Converters.convertKilometersToMiles(speed);
                }
                valueView.setText(decimalFormat.format(speed));
                break;
            }
            case 10: {
                int power = data.getInt(Driver.Keys.MAX_POWER);
                valueView.setText(String.format(Locale.getDefault(), "%d", power));
                break;
            }
            case 11: {
                int cadence = data.getInt(Driver.Keys.MAX_CADENCE);
                valueView.setText(String.format(Locale.getDefault(), "%d", cadence));
                break;
            }
            case 12: {
                int hr = data.getInt(Driver.Keys.MAX_HEART_RATE);
                valueView.setText(String.format(Locale.getDefault(), "%d", hr));
                break;
            }
            case 13: {
                // DISTANCE is divided by 1000 before the kilometre-to-mile step, so 12345 becomes
                // 12.345 and shows as 12.3; the float literal 1000.0f widens to exactly 1000.0.
                double distance = data.getDouble(Driver.Keys.DISTANCE) / 1000.0f;
                // check if we need to convert to miles
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    distance = Converters.convertKilometersToMiles(distance);
                }
                valueView.setText(decimalFormat.format(distance));
                break;
            }
            case 14: {
                // Seconds become a time of day: the UTC calendar's hour, minute and millisecond
                // are zeroed, then SECOND takes the whole count, and the lenient calendar carries
                // the overflow, so 3725 formats as 01:02:05. Counts of a day or more wrap, so
                // 90000 shows 01:00:00, and a negative count such as -5 shows 23:59:55.
                int seconds = data.getInt(Driver.Keys.SECONDS);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, seconds);
                Date date = calendar.getTime();
                // The shared formatter's zone is set back to UTC each time because type 17
                // switches it to the device zone; without this, a local offset would be added to
                // the duration.
                durationFormat.setTimeZone(calendar.getTimeZone());
                valueView.setText(durationFormat.format(date));
                break;
            }
            case 15: {
                // Remaining distance takes the same divide-by-1000 step as type 13, here with a
                // double literal.
                double distance = data.getDouble(Driver.Keys.REMAINING_DISTANCE) / 1000.0d;
                // check if we need to convert to miles
                if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    distance = Converters.convertKilometersToMiles(distance);
                }
                valueView.setText(decimalFormat.format(distance));
                break;
            }
            case 16: {
                // Same seconds-to-HH:mm:ss steps as type 14, fed by REMAINING_TIME.
                int seconds = data.getInt(Driver.Keys.REMAINING_TIME);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, seconds);
                Date date = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                valueView.setText(durationFormat.format(date));
                break;
            }
            case 17: {
                // CURRENT_TIME is read as epoch milliseconds and formatted in the device's default
                // zone, so it shows a clock time rather than a duration.
                long millis = data.getLong(Driver.Keys.CURRENT_TIME);
                Date date = new Date(millis);
                durationFormat.setTimeZone(TimeZone.getDefault());
                valueView.setText(durationFormat.format(date));
                break;
            }
            case 18: {
                double value = data.getDouble(Driver.Keys.AVERAGE_POWER_3S);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 19: {
                double value = data.getDouble(Driver.Keys.AVERAGE_POWER_30S);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 20: {
                String hrZone = data.getString(Driver.Keys.HR_ZONE);
                // An empty or missing zone string shows the no_value text instead.
                valueView.setText(TextUtils.isEmpty(hrZone) ? getResources().getString(R.string.no_value) : hrZone);
                int hrZoneColor = Utils.colorFromHexString(data.getString(Driver.Keys.HR_ZONE_COLOR));
                // A colour of 0 from the hex parser falls back to -1, which as an ARGB int is
                // opaque white; any other value is used as given.
                if (hrZoneColor == 0) {
                    valueView.setTextColor(-1);
                } else {
                    valueView.setTextColor(hrZoneColor);
                }
                break;
            }
            case 21: {
                int value = data.getInt(Driver.Keys.CALORIES);
                valueView.setText(String.format(Locale.getDefault(), "%d", value));
                break;
            }
            case 22: {
                int value = data.getInt(Driver.Keys.ENERGY);
                valueView.setText(String.format(Locale.getDefault(), "%d", value));
                break;
            }
            case 23: {
                int hr = data.getInt(Driver.Keys.MIN_HR);
                valueView.setText(String.format(Locale.getDefault(), "%d", hr));
                break;
            }
            case 24: {
                // Time in zone uses the same calendar steps, and the zone reset that follows
                // matters for the same reason as in type 14.
                int seconds = data.getInt(Driver.Keys.TIME_IN_ZONE);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, seconds);
                Date date = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                valueView.setText(durationFormat.format(date));
                break;
            }
            case 25: {
                // These ratios use decimalFormat next to the percent unit, so 87.25 rounds
                // half-even and shows as 87.2.
                double value = data.getDouble(Driver.Keys.MIN_HR_OVER_PROFILE_HR);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 26: {
                double value = data.getDouble(Driver.Keys.MAX_HR_OVER_PROFILE_HR);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 27: {
                double value = data.getDouble(Driver.Keys.INS_HR_OVER_PROFILE_HR);
                valueView.setText(decimalFormat.format(value));
                break;
            }
            case 29: {
                // The segment tile reads THEORETICAL_POWER as a whole number of watts.
                int power = data.getInt(Driver.Keys.THEORETICAL_POWER);
                valueView.setText(String.format(Locale.getDefault(), "%d", power));
                break;
            }
            case 28: {
                // Same seconds-to-HH:mm:ss steps as type 14, fed by REMAINING_TIME_SEGMENT.
                int seconds = data.getInt(Driver.Keys.REMAINING_TIME_SEGMENT);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, seconds);
                Date date = calendar.getTime();
                durationFormat.setTimeZone(calendar.getTimeZone());
                valueView.setText(durationFormat.format(date));
                break;
            }
            case 30: {
                int power = data.getInt(Driver.Keys.NEXT_SEGMENT_POWER);
                valueView.setText(String.format(Locale.getDefault(), "%d", power));
                break;
            }
            case 31: {
                double doubleValue = data.getDouble(Driver.Keys.NORMALIZED_POWER);
                // Normalized power uses %.1f rather than decimalFormat, so it keeps exactly one
                // decimal: 245 shows as 245.0 and 245.06 as 245.1, with the locale's separator.
                valueView.setText(String.format(Locale.getDefault(), "%.1f", doubleValue));
                break;
            }
            default: {
                // Type 0 before configure, type -1 and any unlisted code land here, so a display
                // call replaces the -1 prompt with no_value.
                valueView.setText(R.string.no_value);
                break;
            }
        }
    }

    /**
     * Reset the fields (put empty values)
     */
    private void resetFields() {
        // Same guard as updateFields; without the value view there is nothing to blank.
        if (valueView == null) {
            return;
        }

        // Only the four seconds-based types get the time placeholder; the clock type 17 and every
        // other code, including 0 and -1, get no_value, which also replaces the -1 prompt.
        switch (fieldType) {
            // duration fields
            case 14:
            case 16:
            case 28:
            case 24: {
                valueView.setText(R.string.no_value_time);
                break;
            }
            default: {
                valueView.setText(R.string.no_value);
                break;
            }
        }
    }
}
