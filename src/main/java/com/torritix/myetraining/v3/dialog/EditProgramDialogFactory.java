/*
 * Builds the dialogs of a training-program editor as DialogFragments: a program-name prompt, a
 * single-segment editor, a segment-sequence editor and a duration picker. Each is created by a
 * factory method of the enum singleton, which packs its inputs into an arguments Bundle. Every
 * dialog finds its listener with getDialogCallbacks, trying the parent fragment first and then the
 * host activity, and reports through one of the three callback interfaces. The segment editors
 * show the picker in their child fragment manager, so its result comes back to them through
 * onDurationSelected. An integer program type decides which fields appear and how the OK button
 * validates them.
 */
package com.torritix.myetraining.v3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v3.gui.TimePicker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Single-constant enum used as a factory; it holds no fields, so each dialog's data lives only in
 * its fragment arguments.
 */
public enum EditProgramDialogFactory {

    INSTANCE;

    /**
     * Returns INSTANCE; the segment dialogs call it to reach
     * newSegmentDurationPickerDialogFragment.
     */
    public static EditProgramDialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Create-mode single segment: editMode false gives the create title and, on OK,
     * onSegmentSingleCreated. Both initialDuration and initialDistance are stored, and the program
     * type decides which one the dialog reads.
     */
    public DialogFragment newCreateSegmentSingleDialog(int power, double slope, int initialDuration /* in seconds */, int initialDistance /* in meters */, int programType, int rangeUnit /* km or miles */) {
        return CreateSegmentSingleDialogFragment.newInstance(power, slope, initialDuration, initialDistance, false, programType, rangeUnit);
    }

    /**
     * Create-mode sequence: duration goes into INITIAL_DURATION, and editMode false makes OK
     * report onSegmentSequenceCreated with min, max, segment count and sequenceType.
     */
    public DialogFragment newCreateSegmentSequenceDialog(int sequenceType, int minPower, int maxPower, int segments, int duration /* in seconds */, int initialDistance /* in meters */, int programType, int rangeUnit /* km or miles */) {
        return CreateSegmentSequenceDialogFragment.newInstance(sequenceType, minPower, maxPower, segments, duration, initialDistance, programType, rangeUnit, false);
    }

    /**
     * Same sequence dialog with editMode true: OK then reports onSegmentEdited with power 0 and a
     * value computed from the two entered numbers and the distance in meters, instead of a
     * sequence.
     */
    public DialogFragment newEditAltimetryDialog(int sequenceType, int minPower, int maxPower, int segments, int duration /* in seconds */, int initialDistance /*in meters */, int programType, int rangeUnit /* km or miles */) {
        return CreateSegmentSequenceDialogFragment.newInstance(sequenceType, minPower, maxPower, segments, duration, initialDistance, programType, rangeUnit, true);
    }

    /**
     * Edit-mode single segment: editMode true sets the edit title, turns OK green with the save
     * label in onStart, and reports through onSegmentEdited.
     */
    public DialogFragment newEditSegmentDialog(int power, double slope, int initialDuration /* in seconds */, int initialDistance /*in meters */, int programType, int rangeUnit /* km or miles */) {
        return CreateSegmentSingleDialogFragment.newInstance(power, slope, initialDuration, initialDistance, true, programType, rangeUnit);
    }

    /**
     * A null or empty initalName leaves the name field as the layout defines it.
     */
    public DialogFragment newSelectProgramNameDialogFragment(String initalName) {
        return SelectProgramNameDialogFragment.newInstance(initalName);
    }

    /**
     * Hands the total seconds to the picker, which splits them into hours, minutes and seconds in
     * its onCreateDialog.
     */
    public DialogFragment newSegmentDurationPickerDialogFragment(int duration /* in seconds */) {
        return DurationPickerDialogFragment.newInstance(duration);
    }

    /**
     * Implemented by the parent fragment or activity of the segment dialogs. A duration or
     * distance that does not apply to the program type arrives as 0, and single-segment reports
     * also send 0 for an unused power or slope. onSegmentEditCanceled fires only from a Cancel
     * button.
     */
    public interface OnSegmentConfiguredCallbacks {
        void onSegmentSingleCreated(int power, double slope, int duration /* in seconds */, int distance /* in meters */);
        void onSegmentSequenceCreated(double minPower, double maxPower, int duration /* in seconds */, int distance /* in meters */, int segments, int sequenceType);
        void onSegmentEdited(int power, double slope, int duration /* in seconds */, int distance /* in meters */);
        void onSegmentEditCanceled();
    }

    /**
     * Implemented by both segment dialogs; the picker finds them as its parent fragment because
     * they show it with getChildFragmentManager.
     */
    public interface OnSegmentDurationSelectedCallbacks {
        void onDurationSelected(int durationSeconds);
    }

    /**
     * Receives the name field text as typed, possibly empty, when OK is pressed.
     */
    public interface OnProgramSavedCallbacks {
        void onProgramNameToSave(String programName);
    }

    /**
     * The parent fragment wins over the activity, so a dialog shown from a fragment reports to
     * that fragment even when the activity also implements the interface. Returns null when
     * neither matches, and every caller then skips the notification.
     */
    private static <T> T getDialogCallbacks(DialogFragment dialogFragment, Class<T> typeClass) {
        Fragment parent = dialogFragment.getParentFragment();
        if (typeClass.isInstance(parent)) {
            return typeClass.cast(parent);
        }
        FragmentActivity activity = dialogFragment.getActivity();
        if (typeClass.isInstance(activity)) {
            return typeClass.cast(activity);
        }
        return null;
    }

    /**
     * Meters for the distance field of both segment dialogs. Text left as shown (the stored meters
     * in the chosen units, in the dialog's format) keeps the stored meters. Other text may use a
     * comma, since DecimalFormat formats with the default locale; kilometers turn into rounded
     * meters ("12.3" gives 12300) and miles are first converted to kilometers. Text that does not
     * parse throws NumberFormatException.
     */
    private static int metersFromDistanceText(String enteredDistance, int storedMeters, int distanceUnits, DecimalFormat shownFormat) {
        double shownDistance = (double) storedMeters / 1000;
        if (distanceUnits != Constants.DistanceUnits.KILOMETERS) {
            shownDistance = Converters.convertKilometersToMiles(shownDistance);
        }
        // Comparing against the formatted text keeps full precision: 12345 m shows as "12.3" in
        // kilometers, and leaving that text untouched returns 12345 rather than the 12300 a
        // reparse would give.
        if (enteredDistance.equals(shownFormat.format(shownDistance))) {
            return storedMeters;
        }
        double timeOrDistance = Double.parseDouble(enteredDistance.replace(",", "."));
        if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
            return (int) Math.round(timeOrDistance * 1000);
        }
        return (int) Math.round(Converters.convertMilesToKilometers(timeOrDistance) * 1000);
    }

    /**
     * Prompts for a program name; only OK reports, Cancel just closes.
     */
    public static class SelectProgramNameDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectProgramNameDialogFragment.class);
        private EditText nameInput;
        /**
         * Shared by both buttons; BUTTON_NEGATIVE falls through without a call. It reads
         * nameInput, so it depends on onCreateDialog having run first.
         */
        private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    OnProgramSavedCallbacks callbacks = getDialogCallbacks(SelectProgramNameDialogFragment.this, OnProgramSavedCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onProgramNameToSave(nameInput.getText().toString());
                    }
                }
            }
        };

        public static SelectProgramNameDialogFragment newInstance(String initialValue) {
            Bundle args = new Bundle();
            args.putString(Arguments.INITIAL_VALUE, initialValue);
            SelectProgramNameDialogFragment fragment = new SelectProgramNameDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.program);
            View view = View.inflate(getContext(), R.layout.v3_fragment_save_program, null);
            nameInput = view.findViewById(R.id.name_value);

            // Arguments are absent only if the fragment was built without newInstance; the field
            // then keeps its layout text.
            Bundle args = getArguments();
            String initialValue = null;
            if (args != null) {
                initialValue = args.getString(Arguments.INITIAL_VALUE);
            }

            if (!TextUtils.isEmpty(initialValue)) {
                nameInput.setText(initialValue);
            }
            builder.setView(view);

            // Both buttons dismiss the dialog after clickListener runs, so validation of the name
            // is left to the receiver.
            builder.setPositiveButton(R.string.button_ok, clickListener);
            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        /**
         * The dialog's buttons exist only once it is shown, which DialogFragment does in
         * super.onStart, so styling has to follow that call.
         */
        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getContext());
        }

        private static class Arguments {
            public static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }

    }

    /**
     * Styles whichever of the three buttons exist: all get the same font and white text, the
     * negative one a grey background, the positive and neutral ones a red background. A null
     * dialog or context makes it a no-op.
     */
    private static void customizeButtons(AlertDialog dialog, Context context) {
        if (dialog == null || context == null) {
            return;
        }
        // One font lookup is reused for all three buttons.
        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTypeface(typeface);
            negativeButton.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            negativeButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
        }

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTypeface(typeface);
            positiveButton.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            positiveButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        }

        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTypeface(typeface);
            neutralButton.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            neutralButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        }
    }

    /**
     * Edits one segment: a power, percentage or slope in the first field plus a duration or
     * distance, chosen by the program type. Validation runs on OK, and only input that passes
     * dismisses the dialog.
     */
    public static class CreateSegmentSingleDialogFragment extends DialogFragment implements OnSegmentDurationSelectedCallbacks {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CreateSegmentSingleDialogFragment.class);

        /**
         * Slopes are accepted in the inclusive range -100 to 100.
         */
        private static final double SLOPE_LOWER_BOUND = -100d;
        private static final double SLOPE_UPPER_BOUND = 100d;

        /**
         * Used instead of the power bounds when the program type is 5, so the first field then
         * takes 10 to 200.
         */
        private static final int PERCENTAGE_LOWER_BOUND = 10;
        private static final int PERCENTAGE_UPPER_BOUND = 200;

        /**
         * Zero lies inside this range, but the OK check also rejects power of 0 or below.
         */
        private static final int POWER_LOWER_BOUND = 0;
        private static final int POWER_UPPER_BOUND = 1700;

        /**
         * One optional decimal digit: 12.345 formats as "12.3" and 5.0 as "5". DecimalFormat uses
         * the default locale's symbols, so the separator may be a comma.
         */
        private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");
        private EditText powerView;
        private TextView powerLabel;
        private EditText durationView;
        private TextView durationLabel;
        /**
         * Holds whichever of INITIAL_DURATION or INITIAL_DISTANCE matches the mode, and is the
         * only value saved across recreation.
         */
        private int durationSeconds; // seconds in time mode, meters in distance mode

        /**
         * Every input goes into the arguments Bundle so it survives fragment recreation; the
         * dialog reads them back on each onCreateDialog.
         */
        public static CreateSegmentSingleDialogFragment newInstance(int power, double slope, int initialDuration, int initialDistance, boolean editMode, int programType, int rangeUnit) {
            Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_POWER, power);
            args.putDouble(Arguments.INITIAL_SLOPE, slope);
            args.putInt(Arguments.INITIAL_DURATION, initialDuration);
            args.putInt(Arguments.INITIAL_DISTANCE, initialDistance);
            args.putBoolean(Arguments.EDIT_MODE, editMode);
            args.putInt(Arguments.PROGRAM_TYPE, programType);
            args.putInt(Arguments.DISTANCE_UNITS, rangeUnit);

            CreateSegmentSingleDialogFragment fragment = new CreateSegmentSingleDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Called by the duration picker from its onDismiss after OK; the seconds replace
         * durationSeconds and the read-only field is redrawn.
         */
        @Override
        public void onDurationSelected(int durationSeconds) {
            this.durationSeconds = durationSeconds;
            updateDurationField();
        }

        /**
         * Renders durationSeconds as HH:MM:SS in time mode, or as kilometers or miles with one
         * decimal in distance mode. Hours do not wrap: 3725 gives 01:02:05 and 90000 gives
         * 25:00:00. The time and distance type sets do not overlap, so at most one branch writes
         * the field.
         */
        private void updateDurationField() {
            if (isTimeMode()) {
                String hours = String.format(Locale.getDefault(), "%02d", (durationSeconds / 3600));
                String minutes = String.format(Locale.getDefault(), "%02d", (durationSeconds / 60) % 60);
                String seconds = String.format(Locale.getDefault(), "%02d", durationSeconds % 60);
                durationView.setText(hours + ":" + minutes + ":" + seconds);
            }

            if (isDistanceMode()) {
                double distanceInKm = (double) durationSeconds / 1000;
                int distanceUnits = getDistanceUnits();
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    durationView.setText(sDecimalFormat.format(distanceInKm));
                } else {
                    double distanceInMiles = Converters.convertKilometersToMiles(distanceInKm);
                    durationView.setText(sDecimalFormat.format(distanceInMiles));
                }
            }
        }

        /**
         * Falls back to kilometers only when there are no arguments at all.
         */
        private int getDistanceUnits() {
            int distanceUnits = Constants.DistanceUnits.KILOMETERS;
            if (getArguments() != null) {
                distanceUnits = getArguments().getInt(Arguments.DISTANCE_UNITS);
            }
            return distanceUnits;
        }

        /**
         * Type 0 when absent. The predicates below sort the six known values: 0, 3 and 5 are
         * timed; 1, 2 and 4 are by distance; 0 and 1 take power; 2, 3 and 4 take slope; 5 takes a
         * percentage. Any other value matches none of them.
         */
        private int getProgramType() {
            int mode = 0; // default
            Bundle args = getArguments();
            if (args != null && args.containsKey(Arguments.PROGRAM_TYPE)) {
                mode = args.getInt(Arguments.PROGRAM_TYPE);
            }
            return mode;
        }

        private boolean isTimeMode() {
            int mode = getProgramType();
            return mode == 0 || mode == 3 || mode == 5;
        }

        private boolean isDistanceMode() {
            int mode = getProgramType();
            return mode == 1 || mode == 4 || mode == 2;
        }

        private boolean isPowerMode() {
            int mode = getProgramType();
            return mode == 0 || mode == 1;
        }

        private boolean isSlopeMode() {
            int mode = getProgramType();
            return mode == 3 || mode == 4 || mode == 2;
        }

        private boolean isFtpMode() {
            int mode = getProgramType();
            return mode == 5;
        }

        /**
         * Type 5 gives the percentage range 10 to 200, every other type the power range 0 to 1700.
         */
        private int getPowerLowerBound() {
            if (getProgramType() == 5) {
                return PERCENTAGE_LOWER_BOUND;
            }
            return POWER_LOWER_BOUND;
        }

        private int getPowerUpperBound() {
            if (getProgramType() == 5) {
                return PERCENTAGE_UPPER_BOUND;
            }
            return POWER_UPPER_BOUND;
        }

        /**
         * Builds the view, seeds durationSeconds from saved state or arguments, and wires the
         * duration field as a picker trigger or as free text before adding the buttons.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle state = StateFragment.getState(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                builder.setTitle(R.string.segment_edit);
            } else {
                builder.setTitle(R.string.segment_single_ext);
            }

            View view = View.inflate(getContext(), R.layout.v3_fragment_create_segment_single_dialog, null);
            builder.setView(view);

            // Kept as fields because the OK validator and updateDurationField read them after this
            // method returns.
            powerView = view.findViewById(R.id.power_value);
            powerLabel = view.findViewById(R.id.power_label);
            durationLabel = view.findViewById(R.id.duration_label);
            durationView = view.findViewById(R.id.duration_value);

            // Saved state wins over arguments so a picked duration survives recreation.
            if (state == null) {
                Bundle args = getArguments();
                if (args != null) {
                    if (isTimeMode()) {
                        durationSeconds = args.getInt(Arguments.INITIAL_DURATION);
                    } else if (isDistanceMode()) {
                        durationSeconds = args.getInt(Arguments.INITIAL_DISTANCE);
                    }
                }
            } else {
                durationSeconds = state.getInt(Keys.DURATION_SECONDS);
            }

            // Timed types make the field read-only and open the picker on tap instead of the
            // keyboard.
            if (isTimeMode()) {
                durationView.setCursorVisible(false);
                durationView.setFocusable(false);
                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        // The tag lookup stops a second picker from opening when the field is
                        // tapped again while one is showing.
                        Fragment currentDialog = fragmentManager.findFragmentByTag(Tags.SELECT_DURATION_DIALOG);
                        if (currentDialog == null) {
                            getInstance().newSegmentDurationPickerDialogFragment(CreateSegmentSingleDialogFragment.this.durationSeconds)
                                    .show(fragmentManager, Tags.SELECT_DURATION_DIALOG);
                        }
                    }
                });
            }

            // Distance types make the field editable and label it with the unit.
            if (isDistanceMode()) {
                int distanceUnits = getDistanceUnits();
                durationView.setCursorVisible(true);
                durationView.setFocusable(true);

                // Distance restarts from INITIAL_DISTANCE here, even when saved state was restored
                // above, and is shown with one decimal.
                durationSeconds = getArguments().getInt(Arguments.INITIAL_DISTANCE);
                double distanceInKm = (double) durationSeconds / 1000;
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    durationView.setText(sDecimalFormat.format(distanceInKm));
                } else {
                    double distanceInMiles = Converters.convertKilometersToMiles(distanceInKm);
                    durationView.setText(sDecimalFormat.format(distanceInMiles));
                }

                // Produces a label of the form total_distance text, a space, then the unit in
                // parentheses.
                StringBuilder labelDistance = new StringBuilder();
                labelDistance.append(getString(R.string.total_distance));
                labelDistance.append(" (");
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    labelDistance.append(getString(R.string.unit_km));
                } else {
                    labelDistance.append(getString(R.string.unit_miles));
                }
                labelDistance.append(")");

                durationLabel.setText(labelDistance.toString());
            }

            // Types 0, 1 and 5 show the integer power or percentage; types 2, 3 and 4 show the
            // slope with one decimal in the same field and relabel it.
            if (isPowerMode() || isFtpMode()) {
                int power = getArguments().getInt(Arguments.INITIAL_POWER);
                powerView.setText(String.format(Locale.getDefault(), "%d", power));
                if (isFtpMode()) {
                    powerLabel.setText(R.string.percentage);
                }
            } else if (isSlopeMode()) {
                double slope = getArguments().getDouble(Arguments.INITIAL_SLOPE);
                powerView.setText(sDecimalFormat.format(slope));
                powerLabel.setText(R.string.slope);
            }

            // Runs after the mode setup so the field reflects durationSeconds; in distance mode it
            // rewrites the same text.
            updateDurationField();

            // A null listener still adds the OK button; its click handling is replaced in onStart
            // so invalid input does not close the dialog.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnSegmentConfiguredCallbacks callbacks = getDialogCallbacks(CreateSegmentSingleDialogFragment.this, OnSegmentConfiguredCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onSegmentEditCanceled();
                    }
                }
            });
            return builder.create();
        }

        /**
         * Validation and styling need the shown dialog's buttons, which exist after super.onStart.
         * customizeButtons paints OK red first and the edit-mode branch then overrides it with
         * green and the save label; reversing the order would lose the green.
         */
        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            attachValidation(dialog);
            customizeButtons(dialog, getContext());

            if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
                if (b != null) {
                    b.setBackgroundResource(R.drawable.v2_green_button_bg);
                    b.setText(R.string.button_save);
                }
            }
        }

        /**
         * Only durationSeconds goes to StateFragment; onCreateDialog refills the other fields from
         * the arguments.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle stateBundle = new Bundle();
            stateBundle.putInt(Keys.DURATION_SECONDS, durationSeconds);
            StateFragment.saveState(stateBundle, this);
        }

        /**
         * Replaces OK's click handling with a validator that collects every failing field, shows
         * them in one toast, and only calls back and dismisses when the list is empty. The button
         * is used without a null check, so the dialog must already be shown.
         */
        private void attachValidation(final AlertDialog dialog) {
            Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // power starts at -1 so an unparsed field fails the power check; powerParsed
                    // covers the slope case, where -1 would be a valid value.
                    double power = -1;
                    double slope = 0;
                    boolean powerParsed = false;
                    try {
                        power = Double.parseDouble(powerView.getText().toString().replace(",", "."));
                        powerParsed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<String> invalidFields = new ArrayList<>();

                    if (isPowerMode() || isFtpMode()) {
                        // Rejects zero and negatives on top of the range, so power needs more than
                        // 0 up to 1700 and percentage 10 to 200.
                        if (power <= 0 || power < getPowerLowerBound() || power > getPowerUpperBound()) {
                            if (isFtpMode()) {
                                invalidFields.add(getString(R.string.percentage));
                            } else {
                                invalidFields.add(getString(R.string.power));
                            }
                        }
                    } else if (isSlopeMode()) {
                        // In slope types the first field holds the slope, so the parsed number is
                        // reused.
                        slope = power;
                        if (!powerParsed || slope < SLOPE_LOWER_BOUND || slope > SLOPE_UPPER_BOUND) {
                            invalidFields.add(getString(R.string.slope));
                        }
                    }

                    // Distance text is read only at OK because the field is free text; the result
                    // overwrites durationSeconds, so a later save keeps the parsed meters.
                    if (isDistanceMode()) {
                        try {
                            // Text that does not parse makes durationSeconds 0, reported as invalid.
                            durationSeconds = metersFromDistanceText(durationView.getText().toString(),
                                    durationSeconds, getDistanceUnits(), sDecimalFormat);
                        } catch (Exception e) {
                            durationSeconds = 0;
                            e.printStackTrace();
                        }
                    }

                    // Zero is invalid: no time picked, or a distance that rounds to 0 m or failed
                    // to parse.
                    if (durationSeconds == 0) {
                        if (isTimeMode()) {
                            invalidFields.add(getString(R.string.duration));
                        }
                        if (isDistanceMode()) {
                            invalidFields.add(getString(R.string.distance));
                        }
                    }

                    // Failing field names are joined with ", " into one message, so two failures
                    // give the first name, a comma and space, then the second.
                    if (!invalidFields.isEmpty()) {
                        StringBuilder fields = new StringBuilder();
                        for (Iterator<String> iterator = invalidFields.iterator(); iterator.hasNext();) {
                            String field = iterator.next();
                            fields.append(field);
                            if (iterator.hasNext()) {
                                fields.append(", ");
                            }
                        }

                        String message = getString(R.string.message_invalid_field, fields.toString());
                        // Any exception from showing the toast is caught and printed, leaving the
                        // dialog open.
                        try {
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Each value stays 0 unless the type uses it, so the callback sees 0 for
                        // an unused power, slope, duration or distance.
                        int powerToReturn = 0;
                        if (isPowerMode() || isFtpMode()) {
                            // The cast truncates toward zero: 250.9 becomes 250, and 0.5 passes
                            // the check above yet returns 0.
                            powerToReturn = (int) power;
                        }

                        double slopeToReturn = 0;
                        if (isSlopeMode()) {
                            slopeToReturn = slope;
                        }

                        int distanceToReturn = 0;
                        if (isDistanceMode()) {
                            distanceToReturn = durationSeconds;
                        }

                        int durationToReturn = 0; // seconds
                        if (isTimeMode()) {
                            durationToReturn = durationSeconds;
                        }

                        OnSegmentConfiguredCallbacks callbacks = getDialogCallbacks(CreateSegmentSingleDialogFragment.this, OnSegmentConfiguredCallbacks.class);
                        if (callbacks != null) {
                            // EDIT_MODE chooses between onSegmentEdited and
                            // onSegmentSingleCreated; both receive the same four values.
                            if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                                callbacks.onSegmentEdited(powerToReturn, slopeToReturn, durationToReturn, distanceToReturn);
                            } else {
                                callbacks.onSegmentSingleCreated(powerToReturn, slopeToReturn, durationToReturn, distanceToReturn);
                            }
                        }

                        // Reached only when every field passed, whether or not a listener was
                        // found.
                        dialog.dismiss();
                    }
                }
            });

        }

        private static class Keys {
            public static final String DURATION_SECONDS = KEY_CREATOR.key("DURATION_SECONDS");
        }

        private static class Tags {
            public static final String SELECT_DURATION_DIALOG = KEY_CREATOR.tag("SELECT_DURATION_DIALOG");
        }

        private static class Arguments {
            static final String EDIT_MODE = KEY_CREATOR.argument("EDIT_MODE");
            static final String INITIAL_POWER = KEY_CREATOR.argument("INITIAL_POWER");
            static final String INITIAL_SLOPE = KEY_CREATOR.argument("INITIAL_SLOPE");
            static final String INITIAL_DURATION = KEY_CREATOR.argument("INITIAL_DURATION");
            static final String INITIAL_DISTANCE = KEY_CREATOR.argument("INITIAL_DISTANCE");
            static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
            static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");
        }

    }

    /**
     * Edits a run of segments between two values: the first two fields are min and max power,
     * percentage or slope, or start and end altitude for type 2, plus a segment count and a
     * duration or distance. In edit mode it reports one segment instead of a sequence.
     */
    public static class CreateSegmentSequenceDialogFragment extends DialogFragment implements OnSegmentDurationSelectedCallbacks {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CreateSegmentSequenceDialogFragment.class);

        /**
         * Bounds match the single dialog: slope -100 to 100, percentage 10 to 200 for type 5,
         * power 0 to 1700 otherwise.
         */
        private static final double SLOPE_LOWER_BOUND = -100d;
        private static final double SLOPE_UPPER_BOUND = 100d;

        private static final int PERCENTAGE_LOWER_BOUND = 10;
        private static final int PERCENTAGE_UPPER_BOUND = 200;

        private static final int POWER_LOWER_BOUND = 0;
        private static final int POWER_UPPER_BOUND = 1700;

        private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");

        private TextView minPowerLabel;
        private EditText minPowerView;

        private TextView maxPowerLabel;
        private EditText maxPowerView;

        private TextView segmentNumberLabel;
        private EditText segmentNumberView;

        private EditText durationView;
        private TextView durationLabel;
        /**
         * Same double use as in the single dialog, and the only value saved across recreation.
         */
        private int durationSeconds; // seconds in time mode, meters in distance mode

        /**
         * The count is stored as INITIAL_COUNT and is filled in even when the sequence type hides
         * its row.
         */
        public static CreateSegmentSequenceDialogFragment newInstance(int sequenceType, int minPower, int maxPower, int segments, int initialDuration, int initialDistance, int programType, int rangeUnit, boolean editMode) {
            Bundle args = new Bundle();
            args.putInt(Arguments.SEQUENCE_TYPE, sequenceType);
            args.putInt(Arguments.INITIAL_MIN, minPower);
            args.putInt(Arguments.INITIAL_MAX, maxPower);
            args.putInt(Arguments.INITIAL_COUNT, segments);
            args.putInt(Arguments.INITIAL_DURATION, initialDuration);
            args.putInt(Arguments.INITIAL_DISTANCE, initialDistance);
            args.putInt(Arguments.PROGRAM_TYPE, programType);
            args.putInt(Arguments.DISTANCE_UNITS, rangeUnit);
            args.putBoolean(Arguments.EDIT_MODE, editMode);

            CreateSegmentSequenceDialogFragment fragment = new CreateSegmentSequenceDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle state = StateFragment.getState(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            int sequenceType = getArguments().getInt(Arguments.SEQUENCE_TYPE);
            // sequence types: 0 single, 1 ascending, 2 descending, otherwise repetitions
            if (sequenceType == 2) {
                builder.setTitle(R.string.segment_descending_ext);
            } else if (sequenceType == 1) {
                builder.setTitle(R.string.segment_ascending_ext);
            } else if (sequenceType == 0) {
                // Only sequence type 0 distinguishes edit mode in its title; other sequence types
                // keep their sequence title.
                if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                    builder.setTitle(R.string.segment_edit);
                } else {
                    builder.setTitle(R.string.segment_single);
                }
            } else {
                builder.setTitle(R.string.segment_reps_ext);
            }

            View view = View.inflate(getContext(), R.layout.v3_fragment_create_segment_sequence_dialog, null);
            builder.setView(view);

            minPowerLabel = view.findViewById(R.id.min_power_label);
            minPowerView = view.findViewById(R.id.min_power_value);

            maxPowerLabel = view.findViewById(R.id.max_power_label);
            maxPowerView = view.findViewById(R.id.max_power_value);

            segmentNumberLabel = view.findViewById(R.id.segment_number_label);
            segmentNumberView = view.findViewById(R.id.segment_number_value);

            durationView = view.findViewById(R.id.duration_value);
            durationLabel = view.findViewById(R.id.duration_label);

            // Min, max and count are refilled from the arguments on every creation, including
            // after recreation.
            int minPower = getArguments().getInt(Arguments.INITIAL_MIN);
            int maxPower = getArguments().getInt(Arguments.INITIAL_MAX);
            int segments = getArguments().getInt(Arguments.INITIAL_COUNT);

            minPowerView.setText(String.format(Locale.getDefault(), "%d", minPower));
            maxPowerView.setText(String.format(Locale.getDefault(), "%d", maxPower));
            segmentNumberView.setText(String.format(Locale.getDefault(), "%d", segments));

            Bundle args = getArguments();
            if (state == null) {
                if (args != null) {
                    if (isTimeMode()) {
                        durationSeconds = args.getInt(Arguments.INITIAL_DURATION);
                    } else if (isDistanceMode()) {
                        durationSeconds = args.getInt(Arguments.INITIAL_DISTANCE);
                    }
                }
            } else {
                durationSeconds = state.getInt(Keys.DURATION_SECONDS);
            }

            updateDurationField();

            // Sequence type 3 relabels the count as repetitions; other types keep the segment
            // label.
            if (args != null && args.getInt(Arguments.SEQUENCE_TYPE) == 3) {
                segmentNumberLabel.setText(R.string.segment_reps);
            }

            // Type 5 labels percentages; slope types label min and max slope, and type 2, also a
            // slope type, replaces those with start and end altitude.
            if (isFtpMode()) {
                maxPowerLabel.setText(R.string.max_percentage);
                minPowerLabel.setText(R.string.min_percentage);
            } else if (isSlopeMode()) {
                maxPowerLabel.setText(R.string.max_slope);
                minPowerLabel.setText(R.string.min_slope);
                if (isAltimetryMode()) {
                    maxPowerLabel.setText(R.string.end_altitude);
                    minPowerLabel.setText(R.string.start_altitude);
                }
            }

            if (isTimeMode()) {
                durationView.setCursorVisible(false);
                durationView.setFocusable(false);
                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        Fragment currentDialog = fragmentManager.findFragmentByTag(Tags.SELECT_DURATION_DIALOG);
                        if (currentDialog == null) {
                            getInstance().newSegmentDurationPickerDialogFragment(CreateSegmentSequenceDialogFragment.this.durationSeconds)
                                    .show(fragmentManager, Tags.SELECT_DURATION_DIALOG);
                        }
                    }
                });
            }

            // Same distance setup as the single dialog, including reloading INITIAL_DISTANCE over
            // a restored value.
            if (isDistanceMode()) {
                int distanceUnits = getDistanceUnits();
                durationView.setCursorVisible(true);
                durationView.setFocusable(true);

                durationSeconds = getArguments().getInt(Arguments.INITIAL_DISTANCE);
                double distanceInKm = (double) durationSeconds / 1000;
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    durationView.setText(sDecimalFormat.format(distanceInKm));
                } else {
                    double distanceInMiles = Converters.convertKilometersToMiles(distanceInKm);
                    durationView.setText(sDecimalFormat.format(distanceInMiles));
                }

                StringBuilder labelDistance = new StringBuilder();
                labelDistance.append(getString(R.string.total_distance));
                labelDistance.append(" (");
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    labelDistance.append(getString(R.string.unit_km));
                } else {
                    labelDistance.append(getString(R.string.unit_miles));
                }
                labelDistance.append(")");

                durationLabel.setText(labelDistance.toString());
            }

            // Sequence type 0 hides the count row and its divider, but validation still parses the
            // count, so its initial value must be 0 or more.
            if (sequenceType == 0) {
                View segmentsContainer = view.findViewById(R.id.segments_container);
                if (segmentsContainer != null) {
                    segmentsContainer.setVisibility(View.GONE);
                }

                View divider = view.findViewById(R.id.divider);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }

            // As in the single dialog, OK gets its real handler in onStart so it can stay open on
            // invalid input.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnSegmentConfiguredCallbacks callbacks = getDialogCallbacks(CreateSegmentSequenceDialogFragment.this, OnSegmentConfiguredCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onSegmentEditCanceled();
                    }
                }
            });

            return builder.create();
        }

        /**
         * Same order as the single dialog: attach validation and red styling, then the edit-mode
         * green override.
         */
        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            attachValidation(dialog);
            customizeButtons(dialog, getContext());

            if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
                if (b != null) {
                    b.setBackgroundResource(R.drawable.v2_green_button_bg);
                    b.setText(R.string.button_save);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle stateBundle = new Bundle();
            stateBundle.putInt(Keys.DURATION_SECONDS, durationSeconds);
            StateFragment.saveState(stateBundle, this);
        }

        /**
         * Called by the picker after OK; stores the seconds and redraws the read-only field.
         */
        @Override
        public void onDurationSelected(int durationSeconds) {
            this.durationSeconds = durationSeconds;
            updateDurationField();
        }

        /**
         * Same type predicates as the single dialog, plus isAltimetryMode for type 2 alone.
         */
        private int getProgramType() {
            int mode = 0; // default
            Bundle args = getArguments();
            if (args != null && args.containsKey(Arguments.PROGRAM_TYPE)) {
                mode = args.getInt(Arguments.PROGRAM_TYPE);
            }
            return mode;
        }

        private boolean isTimeMode() {
            int mode = getProgramType();
            return mode == 0 || mode == 3 || mode == 5;
        }

        private boolean isDistanceMode() {
            int mode = getProgramType();
            return mode == 1 || mode == 4 || mode == 2;
        }

        private boolean isPowerMode() {
            int mode = getProgramType();
            return mode == 0 || mode == 1;
        }

        private boolean isSlopeMode() {
            int mode = getProgramType();
            return mode == 3 || mode == 4 || mode == 2;
        }

        private boolean isAltimetryMode() {
            return getProgramType() == 2;
        }

        private boolean isFtpMode() {
            return getProgramType() == 5;
        }

        /**
         * Same collect-then-toast validation as the single dialog, over two values, a count and a
         * duration or distance.
         */
        private void attachValidation(final AlertDialog dialog) {
            Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time from the arguments, so it matches the title chosen in
                    // onCreateDialog.
                    int sequenceType = CreateSegmentSequenceDialogFragment.this.getArguments().getInt(Arguments.SEQUENCE_TYPE);
                    double minPower = -1;
                    double maxPower = -1;
                    boolean minParsed = false;
                    boolean maxParsed = false;
                    int segments = -1;
                    try {
                        // Parsed without comma replacement, so text such as "1,5" fails here and
                        // leaves -1 with the parsed flag false.
                        minPower = Double.parseDouble(minPowerView.getText().toString());
                        minParsed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        maxPower = Double.parseDouble(maxPowerView.getText().toString());
                        maxParsed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An unparsed count stays -1 and fails below; 0 passes.
                    try {
                        segments = Integer.parseInt(segmentNumberView.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Type 2 always reports one segment, whatever the count field holds.
                    if (isAltimetryMode()) {
                        segments = 1;
                    }

                    List<String> invalidFields = new ArrayList<>();

                    // A failed parse leaves -1 and fails the below-zero test; unlike the single
                    // dialog, power accepts 0 here.
                    if (isPowerMode() || isFtpMode()) {
                        if (minPower < 0 || minPower < getPowerLowerBound() || minPower > getPowerUpperBound()) {
                            if (isFtpMode()) {
                                invalidFields.add(getString(R.string.min_percentage));
                            } else {
                                invalidFields.add(getString(R.string.min_power));
                            }
                        }

                        if (maxPower < 0 || maxPower < getPowerLowerBound() || maxPower > getPowerUpperBound()) {
                            if (isFtpMode()) {
                                invalidFields.add(getString(R.string.max_percentage));
                            } else {
                                invalidFields.add(getString(R.string.max_power));
                            }
                        }
                    } else if (isSlopeMode()) {
                        // Type 2 values are altitudes and get neither a range nor a parse check
                        // here.
                        if (!isAltimetryMode()) {
                            if (!minParsed || minPower < SLOPE_LOWER_BOUND || minPower > SLOPE_UPPER_BOUND) {
                                invalidFields.add(getString(R.string.min_slope));
                            }

                            if (!maxParsed || maxPower < SLOPE_LOWER_BOUND || maxPower > SLOPE_UPPER_BOUND) {
                                invalidFields.add(getString(R.string.max_slope));
                            }
                        }
                    }

                    if (segments < 0) {
                        invalidFields.add(getString(R.string.segments));
                    }

                    if (isPowerMode() || isFtpMode()) {
                        // The order check applies only when both values are non-negative, and it
                        // reports the maximum field. Altimetry skips its order check, so the start
                        // altitude may be above the end altitude.
                        if (maxPower >= 0 && minPower >= 0 && minPower > maxPower) {
                            if (isFtpMode()) {
                                invalidFields.add(getString(R.string.max_percentage));
                            } else if (isPowerMode()) {
                                invalidFields.add(getString(R.string.max_power));
                            }
                        }
                    } else if (isSlopeMode()) {
                        // A failed parse compares -1, but that field was already reported by the
                        // range check above.
                        if (!isAltimetryMode() && minPower > maxPower) {
                            invalidFields.add(getString(R.string.max_slope));
                        }
                    }

                    if (isDistanceMode()) {
                        try {
                            // Text that does not parse makes durationSeconds 0, reported as invalid.
                            durationSeconds = metersFromDistanceText(durationView.getText().toString(),
                                    durationSeconds, getDistanceUnits(), sDecimalFormat);
                        } catch (Exception e) {
                            durationSeconds = 0;
                            e.printStackTrace();
                        }
                    }

                    // Zero means no time picked, or a distance that rounds to 0 m or failed to
                    // parse.
                    if (durationSeconds == 0) {
                        if (isTimeMode()) {
                            invalidFields.add(getString(R.string.duration));
                        }
                        if (isDistanceMode()) {
                            invalidFields.add(getString(R.string.distance));
                        }
                    }

                    if (!invalidFields.isEmpty()) {
                        StringBuilder fields = new StringBuilder();
                        for (Iterator<String> iterator = invalidFields.iterator(); iterator.hasNext();) {
                            String field = iterator.next();
                            fields.append(field);
                            if (iterator.hasNext()) {
                                fields.append(", ");
                            }
                        }

                        String message = getString(R.string.message_invalid_field, fields.toString());
                        try {
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Only the one of duration and distance that matches the type is non-zero.
                        int durationToReturn = 0; // seconds
                        if (isTimeMode()) {
                            durationToReturn = durationSeconds;
                        }

                        int distanceToReturn = 0;
                        if (isDistanceMode()) {
                            distanceToReturn = durationSeconds;
                        }

                        OnSegmentConfiguredCallbacks callbacks = getDialogCallbacks(CreateSegmentSequenceDialogFragment.this, OnSegmentConfiguredCallbacks.class);
                        if (callbacks != null) {
                            if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
                                // Start 100 and end 150 over 1000 m give (150 - 100) / 1000 =
                                // 0.05, reported as 5.
                                double stepSize = (maxPower - minPower) / distanceToReturn;
                                double value = stepSize * 100d; // altitude change over distance as a percentage slope
                                callbacks.onSegmentEdited(0, value, durationToReturn, distanceToReturn);
                            } else {
                                // minPower and maxPower go out as parsed doubles, without
                                // rounding.
                                callbacks.onSegmentSequenceCreated(minPower, maxPower, durationToReturn, distanceToReturn, segments, sequenceType);
                            }
                        }

                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Same rendering as the single dialog's version, written as if/else; hours in HH:MM:SS do
         * not wrap.
         */
        private void updateDurationField() {
            if (isTimeMode()) {
                String hours = String.format(Locale.getDefault(), "%02d", (durationSeconds / 3600));
                String minutes = String.format(Locale.getDefault(), "%02d", (durationSeconds / 60) % 60);
                String seconds = String.format(Locale.getDefault(), "%02d", durationSeconds % 60);
                durationView.setText(hours + ":" + minutes + ":" + seconds);
            } else if (isDistanceMode()) {
                double distanceInKm = (double) durationSeconds / 1000;
                int distanceUnits = getDistanceUnits();
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    durationView.setText(sDecimalFormat.format(distanceInKm));
                } else {
                    double distanceInMiles = Converters.convertKilometersToMiles(distanceInKm);
                    durationView.setText(sDecimalFormat.format(distanceInMiles));
                }
            }
        }

        /**
         * Falls back to kilometers only when there are no arguments at all.
         */
        private int getDistanceUnits() {
            int distanceUnits = Constants.DistanceUnits.KILOMETERS;
            if (getArguments() != null) {
                distanceUnits = getArguments().getInt(Arguments.DISTANCE_UNITS);
            }
            return distanceUnits;
        }

        /**
         * Type 5 switches both min and max to the percentage range 10 to 200.
         */
        private int getPowerLowerBound() {
            if (isFtpMode()) {
                return PERCENTAGE_LOWER_BOUND;
            }
            return POWER_LOWER_BOUND;
        }

        private int getPowerUpperBound() {
            if (isFtpMode()) {
                return PERCENTAGE_UPPER_BOUND;
            }
            return POWER_UPPER_BOUND;
        }

        private static class Keys {
            public static final String DURATION_SECONDS = KEY_CREATOR.key("DURATION_SECONDS");
        }

        private static class Tags {
            public static final String SELECT_DURATION_DIALOG = KEY_CREATOR.tag("SELECT_DURATION_DIALOG");
        }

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

    }

    /**
     * Lets the user pick hours, minutes and seconds and, only when closed with OK, hands the total
     * in seconds to its parent fragment or activity through onDurationSelected.
     */
    public static class DurationPickerDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DurationPickerDialogFragment.class);

        private TimePicker timePicker;
        /**
         * These three mirror the picker, are updated by timeChangedListener, and are saved across
         * recreation.
         */
        private int seconds;
        private int minutes; // 0..59
        private int hours;
        /**
         * Set by OK and read in onDismiss; Cancel and any other dismissal leave it false, so
         * nothing is reported.
         */
        private boolean isClosingAfterConfirmation;

        private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes, int seconds) {
                DurationPickerDialogFragment.this.seconds = seconds;
                DurationPickerDialogFragment.this.minutes = minutes;
                DurationPickerDialogFragment.this.hours = hours;
            }
        };

        private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DurationPickerDialogFragment.this.isClosingAfterConfirmation = true;
                }
            }
        };

        /**
         * Example: 5 s, 2 min and 1 h give 5 + 120 + 3600 = 3725.
         */
        private int getDurationSeconds() {
            return seconds + minutes * 60 + hours * 3600;
        }

        public static DurationPickerDialogFragment newInstance(int durationSeconds) {
            Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_SECONDS, durationSeconds);
            DurationPickerDialogFragment fragment = new DurationPickerDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle state = StateFragment.getState(this);

            // Splits the initial total: 93725 seconds gives 5 s, 2 min and 26 h, which modulo 24
            // becomes 2 h, so whole days are dropped.
            if (state == null) {
                if (getArguments() != null) {
                    int initialSeconds = getArguments().getInt(Arguments.INITIAL_SECONDS);
                    seconds = initialSeconds % 60;
                    minutes = (initialSeconds / 60) % 60;
                    hours = (initialSeconds / 3600) % 24;
                }
            } else {
                hours = state.getInt(Keys.HOURS);
                minutes = state.getInt(Keys.MINUTES);
                seconds = state.getInt(Keys.SECONDS);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.duration);

            View view = View.inflate(getContext(), R.layout.v3_fragment_duration_picker_dialog, null);
            TimePicker timePicker = view.findViewById(R.id.time_picker);
            this.timePicker = timePicker;
            // Values are pushed into the picker before the listener is attached, so setting them
            // cannot call back through onTimeChanged.
            if (timePicker != null) {
                timePicker.setCurrentHour(hours);
                timePicker.setCurrentMinute(minutes);
                timePicker.setCurrentSecond(seconds);
                timePicker.setOnTimeChangedListener(timeChangedListener);
            }
            builder.setView(view);

            // Both buttons use clickListener, which only flags the positive one; either way the
            // dialog closes and onDismiss decides whether to report.
            builder.setPositiveButton(R.string.button_ok, clickListener);

            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getContext());
        }

        /**
         * Saves the three parts rather than the total; onCreateDialog restores them without the
         * modulo 24 step.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle stateBundle = new Bundle();
            stateBundle.putInt(Keys.HOURS, hours);
            stateBundle.putInt(Keys.MINUTES, minutes);
            stateBundle.putInt(Keys.SECONDS, seconds);
            StateFragment.saveState(stateBundle, this);
        }

        /**
         * Reporting happens here, after the OK flag is set, using the parts kept in sync by the
         * listener. The callback lands in the segment dialog because that dialog showed this
         * picker with its child fragment manager.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            timePicker.clearFocus();
            if (isClosingAfterConfirmation) {
                OnSegmentDurationSelectedCallbacks callbacks = getDialogCallbacks(this, OnSegmentDurationSelectedCallbacks.class);
                if (callbacks != null) {
                    callbacks.onDurationSelected(getDurationSeconds());
                }
            }
            super.onDismiss(dialog);
        }

        private static class Keys {
            public static final String HOURS = KEY_CREATOR.key("HOURS");
            public static final String MINUTES = KEY_CREATOR.key("MINUTES");
            public static final String SECONDS = KEY_CREATOR.key("SECONDS");
        }

        private static class Arguments {
            public static final String INITIAL_SECONDS = KEY_CREATOR.argument("INITIAL_SECONDS");
        }
    }

}
