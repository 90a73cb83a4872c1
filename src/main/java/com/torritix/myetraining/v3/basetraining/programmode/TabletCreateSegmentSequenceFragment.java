/*
 * A form fragment that collects the settings for a run of training segments: a low and high value,
 * a segment count, and a total duration or distance. The program type read from the arguments
 * decides whether the total is a time or a distance, which labels the low/high fields get, and
 * which bounds apply when saving. In time mode the duration comes from a picker dialog in the
 * child fragment manager, which is matched by onDurationSelected; in distance mode it is typed and
 * parsed at save time. durationSeconds is the shared state behind the duration field and is
 * restored through StateFragment. Save validates all inputs and either toasts the invalid field
 * names or hands the values to whichever parent fragment or activity implements
 * OnSegmentConfiguredCallbacks.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v3.dialog.EditProgramDialogFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TabletCreateSegmentSequenceFragment extends Fragment
        implements EditProgramDialogFactory.OnSegmentDurationSelectedCallbacks, View.OnClickListener {

    /**
     * Builds the argument, saved-state and fragment-tag strings held in the nested Arguments, Keys
     * and Tags classes.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TabletCreateSegmentSequenceFragment.class);
    /**
     * Power bounds apply to program types 0 and 1; the percentage bounds replace them for type 5
     * (see getPowerLowerBound and getPowerUpperBound).
     */
    private static final int POWER_UPPER_BOUND = 1700;
    private static final int POWER_LOWER_BOUND = 0;
    private static final int PERCENTAGE_UPPER_BOUND = 200;
    private static final int PERCENTAGE_LOWER_BOUND = 10;
    /**
     * Slope bounds are checked only for slope programs that are not type 2; values equal to a
     * bound pass.
     */
    private static final double SLOPE_UPPER_BOUND = 100;
    private static final double SLOPE_LOWER_BOUND = -100;
    /**
     * Shows at most one decimal and drops a trailing zero, so 2.0 prints as "2" and 2.5 as "2.5".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");

    private TextView durationLabel;
    private EditText segmentNumberView;
    private EditText minPowerView;
    private EditText maxPowerView;
    private EditText durationView;
    private TextView saveButton;
    private TextView cancelButton;
    private TextView segmentNumberLabel;
    private TextView minPowerLabel;
    private TextView maxPowerLabel;
    /**
     * Holds seconds in time mode but meters in distance mode, since distance is divided by 1000 to
     * get kilometres; 0 means unset and fails validation on save.
     */
    private int durationSeconds;

    /**
     * Packs every initial value into the argument bundle so they survive fragment recreation; the
     * duration and distance are both stored, and the program type later picks which one seeds
     * durationSeconds.
     */
    public static TabletCreateSegmentSequenceFragment newInstance(
            int sequenceType,
            int minPower,
            int maxPower,
            int numberOfSegments,
            int duration,
            int distance,
            int programType,
            int distanceUnits,
            boolean editSequenceMode) {

        Bundle arguments = new Bundle();
        arguments.putInt(Arguments.SEQUENCE_TYPE, sequenceType);
        arguments.putInt(Arguments.INITIAL_MIN, minPower);
        arguments.putInt(Arguments.INITIAL_MAX, maxPower);
        arguments.putInt(Arguments.INITIAL_COUNT, numberOfSegments);
        arguments.putInt(Arguments.INITIAL_DURATION, duration);
        arguments.putInt(Arguments.INITIAL_DISTANCE, distance);
        arguments.putInt(Arguments.PROGRAM_TYPE, programType);
        arguments.putInt(Arguments.DISTANCE_UNITS, distanceUnits);
        arguments.putBoolean(Arguments.EDIT_MODE, editSequenceMode);

        TabletCreateSegmentSequenceFragment instance = new TabletCreateSegmentSequenceFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null on first creation, in which case durationSeconds is seeded from the arguments below
        // instead of the saved bundle.
        Bundle savedState = StateFragment.getState(this);
        View contentView = View.inflate(getContext(), R.layout.v3_fragment_create_segment_sequence, null);

        minPowerLabel = contentView.findViewById(R.id.min_power_label);
        minPowerView = contentView.findViewById(R.id.min_power_value);
        maxPowerLabel = contentView.findViewById(R.id.max_power_label);
        maxPowerView = contentView.findViewById(R.id.max_power_value);
        segmentNumberLabel = contentView.findViewById(R.id.segment_number_label);
        segmentNumberView = contentView.findViewById(R.id.segment_number_value);
        durationLabel = contentView.findViewById(R.id.duration_label);
        durationView = contentView.findViewById(R.id.duration_value);
        saveButton = contentView.findViewById(R.id.save_button);
        cancelButton = contentView.findViewById(R.id.cancel_button);

        // Sequence type 0 has no segment count, so the count section and its divider are hidden,
        // each only if the inflated layout contains it.
        if (getArguments().getInt(Arguments.SEQUENCE_TYPE) == 0){
            View segmentsView = contentView.findViewById(R.id.segments_container);
            View divider = contentView.findViewById(R.id.divider);
            if (segmentsView != null){
                segmentsView.setVisibility(View.GONE);
            }
            if (divider != null){
                divider.setVisibility(View.GONE);
            }
        }

        int minPower = getArguments().getInt(Arguments.INITIAL_MIN);
        int maxPower = getArguments().getInt(Arguments.INITIAL_MAX);
        int numberSegments = getArguments().getInt(Arguments.INITIAL_COUNT);

        minPowerView.setText(String.format(Locale.getDefault(), "%d", minPower));
        maxPowerView.setText(String.format(Locale.getDefault(), "%d", maxPower));
        segmentNumberView.setText(String.format(Locale.getDefault(), "%d", numberSegments));

        Bundle arguments = getArguments();

        // A fresh fragment takes the initial duration or distance for its mode; a recreated one
        // restores the value saved in onSaveInstanceState. A program type that is neither time nor
        // distance leaves durationSeconds at 0.
        if (savedState == null) {
            if (arguments != null) {
                if (isTimeMode()) {
                    durationSeconds = arguments.getInt(Arguments.INITIAL_DURATION);
                }
                else if (isDistanceMode()){
                    durationSeconds = arguments.getInt(Arguments.INITIAL_DISTANCE);
                }
            }
        } else {
            durationSeconds = savedState.getInt(Keys.DURATION_SECONDS);
        }

        updateDurationField();

        // Sequence type 3 relabels the count field; its parsing and validation stay the same.
        if (arguments != null && arguments.getInt(Arguments.SEQUENCE_TYPE) == 3 ){
            segmentNumberLabel.setText(R.string.segment_reps);
        }

        if (isTimeMode()) {
            // The field is not editable in time mode; tapping it opens the picker instead.
            durationView.setCursorVisible(false);
            durationView.setFocusable(false);
            durationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag(Tags.SELECT_DURATION_DIALOG);
                    // The tag lookup stops repeated taps from stacking several pickers; a picker
                    // that is already showing is left alone.
                    if (fragment == null) {
                        DialogFragment dialog =
                                EditProgramDialogFactory.getInstance().newSegmentDurationPickerDialogFragment(durationSeconds);

                        dialog.show(fragmentManager, Tags.SELECT_DURATION_DIALOG);
                    }
                }
            });
        }

        if (isDistanceMode()) {
            int distanceUnits = getDistanceUnits();
            durationView.setCursorVisible(true);
            durationView.setFocusable(true);

            durationLabel.setText(R.string.total_distance);
            // In distance mode this re-reads the argument even when a value was restored at the
            // saved-state step, and rewrites the field with exactly one decimal, replacing what
            // updateDurationField wrote.
            durationSeconds = getArguments().getInt(Arguments.INITIAL_DISTANCE);
            // Example: 5000 meters gives 5.0 km and the text "5.0"; with miles the kilometres are
            // converted first. This one-decimal form is what onSavePressed compares against to
            // detect an edit.
            double distanceKm = durationSeconds / 1000d;
            if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                durationView.setText(String.format(Locale.getDefault(), "%1$.1f", distanceKm));
            } else {
                double distanceMiles = Converters.convertKilometersToMiles(distanceKm);
                durationView.setText(String.format(Locale.getDefault(), "%1$.1f", distanceMiles));
            }

            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.total_distance));
            builder.append(" (");
            if (distanceUnits == Constants.DistanceUnits.KILOMETERS){
                builder.append(getString(R.string.unit_km));
            }else{
                builder.append(getString(R.string.unit_miles));
            }
            builder.append(")");

            durationLabel.setText(builder.toString());
        }

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Type 5 uses percentage labels, slope types use altitude labels for type 2 and slope
        // labels otherwise; power types keep the layout's labels.
        if (isFtpMode()){
            minPowerLabel.setText(R.string.min_percentage_short);
            maxPowerLabel.setText(R.string.max_percentage_short);
        }else if (isSlopeMode()){
            if (isAltimetryMode()){
                maxPowerLabel.setText(R.string.end_altitude);
                minPowerLabel.setText(R.string.start_altitude);
            }else{
                maxPowerLabel.setText(R.string.max_slope);
                minPowerLabel.setText(R.string.min_slope);
            }
        }

        // Edit mode only changes the save button's text and background here; the different
        // callback is chosen in onSavePressed.
        if (arguments != null && arguments.getBoolean(Arguments.EDIT_MODE)){
            saveButton.setText(R.string.button_save);
            saveButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        }

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only durationSeconds is put in the saved bundle; onCreateView reads it back through
        // StateFragment.getState.
        final Bundle savedState = new Bundle();
        savedState.putInt(Keys.DURATION_SECONDS, durationSeconds);

        StateFragment.saveState(savedState, this);
    }

    @Override
    public void onClick(View v) {

        // Looked up on each click, so the current parent or activity is used. With no implementer,
        // cancel does nothing.
        EditProgramDialogFactory.OnSegmentConfiguredCallbacks callbacks =
                getCallbacks(EditProgramDialogFactory.OnSegmentConfiguredCallbacks.class);

        switch (v.getId()) {
            case R.id.cancel_button:
                if (callbacks != null) {
                    callbacks.onSegmentEditCanceled();
                }
                break;
            case R.id.save_button:
                onSavePressed();
                break;
        }
    }

    @Override
    public void onDurationSelected(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        updateDurationField();
    }

    @SuppressWarnings("unchecked")
    private <T> T getCallbacks(final Class<T> clazz) {
        Fragment fragment = getParentFragment();

        if (clazz.isInstance(fragment)) {
            return clazz.cast(fragment);
        }

        FragmentActivity activity = getActivity();
        if (clazz.isInstance(activity)) {
            return clazz.cast(activity);
        }

        return null;
    }

    /**
     * Time example: 3725 seconds gives "01:02:05"; hours are not wrapped, so 90000 seconds prints
     * "25:00:00". Distance is shown in the chosen unit using sDecimalFormat.
     */
    private void updateDurationField() {
        if (isTimeMode()) {
            String hours = String.format(Locale.getDefault(), "%02d", durationSeconds / 3600);
            String minutes = String.format(Locale.getDefault(), "%02d", (durationSeconds / 60) % 60);
            String seconds = String.format(Locale.getDefault(), "%02d", (durationSeconds % 60));

            String duration = hours + ":" + minutes + ":" + seconds;

            durationView.setText(duration);
        }
        else if (isDistanceMode()){
            double distanceKm = durationSeconds / 1000d;

            if (getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
                String duration = sDecimalFormat.format(distanceKm);
                durationView.setText(duration);
            }
            else{
                double distanceMiles = Converters.convertKilometersToMiles(distanceKm);
                String duration = sDecimalFormat.format(distanceMiles);
                durationView.setText(duration);
            }


        }
    }

    private int getDistanceUnits() {
        int defaultDistanceUnits = Constants.DistanceUnits.KILOMETERS;
        // Kilometres are the default only when there are no arguments at all; with arguments the
        // stored value is returned as is.
        if (getArguments() == null){
            return defaultDistanceUnits;
        }else{
            return getArguments().getInt(Arguments.DISTANCE_UNITS);
        }
    }

    /**
     * Defaults to type 0 when the key is missing, which counts as both time mode and power mode.
     */
    private int getProgramType() {
        Bundle arguments = getArguments();
        int programType = 0;

        if (arguments != null && arguments.containsKey(Arguments.PROGRAM_TYPE)) {
            programType = arguments.getInt(Arguments.PROGRAM_TYPE);
        }

        return programType;
    }

    /**
     * The mode checks overlap: type 3 is time and slope, type 5 is time and the isFtpMode type,
     * type 4 is distance and slope, type 2 is distance, slope and altimetry. A type outside 0 to 5
     * matches none of them.
     */
    private boolean isTimeMode(){
        int programType = getProgramType();
        return programType == 0
                || programType == 3
                || programType == 5;
    }

    private boolean isDistanceMode(){
        int programType = getProgramType();
        return programType == 1
                || programType == 4
                || programType == 2;
    }

    private boolean isPowerMode(){
        int programType = getProgramType();
        return programType == 0 || programType == 1;
    }

    private boolean isSlopeMode(){
        int programType = getProgramType();
        return programType == 3
                || programType == 4
                || programType == 2;
    }

    private boolean isAltimetryMode(){
        int programType = getProgramType();
        return  programType == 2;
    }

    private boolean isFtpMode(){
        int programType = getProgramType();
        return  programType == 5;
    }

    /**
     * Example: type 5 allows 10 to 200, every other type 0 to 1700.
     */
    private int getPowerUpperBound() {
        int upperBound = POWER_UPPER_BOUND;

        if (getProgramType() == 5) {
            upperBound = PERCENTAGE_UPPER_BOUND;
        }

        return upperBound;
    }

    private int getPowerLowerBound() {
        int lowerBound = POWER_LOWER_BOUND;

        if (getProgramType() == 5) {
            lowerBound = PERCENTAGE_LOWER_BOUND;
        }

        return lowerBound;
    }

    private void onSavePressed(){
        int sequenceType = getArguments().getInt(Arguments.SEQUENCE_TYPE);
        // The -1 defaults stand for "not parsed". For power checks -1 already falls below the
        // range, but -1 is a valid slope, so the parsed flags are what catch bad slope input.
        double minPower = -1;
        double maxPower = -1;
        int numberOfSegments = -1;
        boolean minParsed = false;
        boolean maxParsed = false;

        try {
            minPower = Double.parseDouble(minPowerView.getText().toString());
            minParsed = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            maxPower = Double.parseDouble(maxPowerView.getText().toString());
            maxParsed = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // An unparsed count stays -1 and is reported by the count check below.
            numberOfSegments = Integer.parseInt(segmentNumberView.getText().toString());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Type 2 ignores the typed count and always saves one segment; its start and end values
        // also skip range checks, since neither validation branch covers it.
        if (isAltimetryMode()){
            numberOfSegments = 1;
        }

        List<String> invalidValues = new ArrayList<>();

        if (isPowerMode() || isFtpMode()) {
            // Example: in type 5 a min of 5 is below 10 and is reported as the min percentage.
            // Names can repeat: in type 5 with min 8 and max 5, the max name is added by the range
            // check and again by the order check below.
            if (minPower < 0 || minPower < getPowerLowerBound() || minPower > getPowerUpperBound()) {
                if (isFtpMode()) {
                    invalidValues.add(getString(R.string.min_percentage));
                } else {
                    invalidValues.add(getString(R.string.min_power));
                }
            }
            if (maxPower < 0 || maxPower < getPowerLowerBound() || maxPower > getPowerUpperBound()) {
                if (isFtpMode()){
                    invalidValues.add(getString(R.string.max_percentage));
                }
                else {
                    invalidValues.add(getString(R.string.max_power));
                }
            }
        }else if (isSlopeMode() && !isAltimetryMode()){
            if (!minParsed || minPower < SLOPE_LOWER_BOUND  || minPower > SLOPE_UPPER_BOUND) {
                invalidValues.add(getString(R.string.min_slope));
            }
            if (!maxParsed || maxPower < SLOPE_LOWER_BOUND  || maxPower > SLOPE_UPPER_BOUND) {
                invalidValues.add(getString(R.string.max_slope));
            }
        }

        // Rejects both an unparsed count (-1) and an explicit 0 or negative value.
        if (numberOfSegments <= 0) {
            invalidValues.add(getString(R.string.segments));
        }

        if (isPowerMode() || isFtpMode()) {
            // The order check only runs when both values are non-negative, so an unparsed value
            // is reported by the range check above instead.
            if (maxPower >= 0 && minPower >= 0 && minPower > maxPower) {
                if (isFtpMode()) {
                    invalidValues.add(getString(R.string.max_percentage));
                }
                else {
                    invalidValues.add(getString(R.string.max_power));
                }
            }
        }else if (isSlopeMode() && !isAltimetryMode()){
        // Example: min 5 and max -2 reports the max slope. The parsed flags are not consulted
        // here, so an unparsed side compares as -1.
        if (minPower > maxPower) {
                invalidValues.add(getString(R.string.max_slope));
            }
        }

        if (isDistanceMode()){
            try {
                // Reads the typed distance back into meters: 2.5 km gives 2500. Text left as shown
                // keeps the stored value. If parsing fails, durationSeconds is set to 0 and
                // reported as an invalid distance.
                String enteredDistance = durationView.getText().toString();
                double shownDistance = durationSeconds / 1000d;
                if (getDistanceUnits() != Constants.DistanceUnits.KILOMETERS) {
                    shownDistance = Converters.convertKilometersToMiles(shownDistance);
                }
                if (!enteredDistance.equals(String.format(Locale.getDefault(), "%1$.1f", shownDistance))) {
                    // The comma swap lets text typed with a decimal comma, such as "2,5", parse as
                    // 2.5. Miles are converted to kilometres before scaling to meters.
                    double distance = Double.parseDouble(enteredDistance.replace(',', '.'));
                    if (getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
                        durationSeconds = (int) Math.round(distance * 1000);
                    }
                    else{
                        durationSeconds = (int) Math.round(Converters.convertMilesToKilometers(distance) * 1000);
                    }
                }

            }catch (Exception e){
                durationSeconds = 0;
                e.printStackTrace();
            }
        }

        // Only zero is rejected; a negative parsed distance passes this check.
        if (durationSeconds == 0) {
            if (isTimeMode()) {
                invalidValues.add(getString(R.string.duration));
            }
            if (isDistanceMode()){
                invalidValues.add(getString(R.string.distance));
            }
        }

        // The invalid names are joined with ", " in the order they were added and placed into one
        // message.
        if (!invalidValues.isEmpty()) {
            StringBuilder invalidValuesList = new StringBuilder();
            Iterator<String> iterator = invalidValues.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                invalidValuesList.append(value);
                if (iterator.hasNext()) {
                    invalidValuesList.append(", ");
                }
            }

            String errorMessage = getString(R.string.message_invalid_field, invalidValuesList.toString());
            // A failure to show the toast is logged and swallowed; the form stays open with its
            // values untouched either way.
            try {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Exactly one of time and distance carries durationSeconds, chosen by mode; the other
            // is sent as 0.
            int time = isTimeMode() ? durationSeconds : 0;
            int distance = isDistanceMode() ? durationSeconds : 0;

            EditProgramDialogFactory.OnSegmentConfiguredCallbacks callbacks =
                    getCallbacks(EditProgramDialogFactory.OnSegmentConfiguredCallbacks.class);
            if (callbacks != null) {
                if (getArguments().getBoolean(Arguments.EDIT_MODE)){
                    // Rise over distance as a percentage: min 100, max 150 over 1000 meters gives
                    // (50 / 1000) * 100 = 5.0. The other arguments passed are 0, the slope, and
                    // the time and distance values.
                    double slope = ((maxPower - minPower) / distance) * 100;
                    callbacks.onSegmentEdited(0, slope, time, distance);
                }else{
                    // Outside edit mode the raw values, the segment count and the sequence type
                    // are all passed on unchanged.
                    callbacks.onSegmentSequenceCreated(minPower, maxPower, time, distance, numberOfSegments, sequenceType);
                }
            }
        }
    }

    /**
     * Names of the values packed by newInstance; each is read in onCreateView or by the mode
     * helpers.
     */
    private static class Arguments {
        static final String SEQUENCE_TYPE = KEY_CREATOR.argument("SEQUENCE_TYPE");
        static final String INITIAL_DURATION = KEY_CREATOR.argument("INITIAL_DURATION");
        static final String INITIAL_DISTANCE = KEY_CREATOR.argument("INITIAL_DISTANCE");
        static final String INITIAL_MIN = KEY_CREATOR.argument("INITIAL_MIN");
        static final String INITIAL_MAX = KEY_CREATOR.argument("INITIAL_MAX");
        static final String INITIAL_COUNT = KEY_CREATOR.argument("INITIAL_COUNT");
        static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
        static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");
        static final String EDIT_MODE = KEY_CREATOR.argument("EDIT_MODE");
    }

    private static class Keys {
        /**
         * Key under which durationSeconds is saved and restored through StateFragment.
         */
        public static final String DURATION_SECONDS  = KEY_CREATOR.key("DURATION_SECONDS");
    }

    private static class Tags {
        /**
         * Tag used to find an already-showing duration picker so a second one is not opened.
         */
        public static final String SELECT_DURATION_DIALOG  = KEY_CREATOR.tag("SELECT_DURATION_DIALOG");
    }
}
