/*
 * Builds the dialog fragments that configure pedaling analysis: a chart count picker limited to
 * 1–3, a chart type single choice, numeric inputs for minimum resistance and for the two offsets,
 * a color picker, a warning dialog and a purchase confirmation. The enum singleton's factory
 * methods wrap each fragment's static newInstance, which stores the initial values in the argument
 * Bundle so they survive fragment re-creation. On OK, a fragment resolves its callback interface
 * with getDialogCallbacks, trying the parent fragment and then the host activity, and reports the
 * chosen value. If neither implements the interface, the result is dropped. Every fragment calls
 * customizeButtons in onStart, after the dialog has been shown and its buttons exist, to apply the
 * shared font and button backgrounds.
 */
package com.torritix.myetraining.v3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/** This enum contains the methods to create the dialogs to configure the pedaling analysis. */
public enum PedalingDialogFactory {
    /**
     * The single enum constant is the factory's only instance.
     */
    INSTANCE;

    /**
     * Returns the same constant as INSTANCE, for callers that prefer a getter.
     */
    public static PedalingDialogFactory getInstance() {
        return INSTANCE;
    }

    public DialogFragment newSelectPedalingNumberDialog(int initialValue) {
        return SelectPedalingNumberDialogFragment.newInstance(initialValue);
    }

    public DialogFragment newSelectPedalingChartTypeDialog(int initialValue) {
        return SelectPedalingChartTypeDialogFragment.newInstance(initialValue);
    }

    public DialogFragment newSelectMinimumResistanceDialog(double initialValue) {
        return SelectMinimumResistanceDialogFragment.newInstance(initialValue);
    }

    public DialogFragment newColorPickerDialogFragment(int initialColor, int additionalValue) {
        return ColorPickerDialogFragment.newInstance(initialColor, additionalValue);
    }

    /**
     * Regular and manufacturer offsets share one fragment class. The boolean stored in its
     * arguments decides which callback method receives the value.
     */
    public DialogFragment newSelectOffsetDialog(double initialValue) {
        return SelectOffsetDialogFragment.newInstance(initialValue, false);
    }

    public DialogFragment newSelectManufacturerOffsetDialog(double initialValue) {
        return SelectOffsetDialogFragment.newInstance(initialValue, true);
    }

    public DialogFragment newHelpDialog() {
        return HelpDialog.newInstance();
    }

    public DialogFragment newConfirmPurchasePedalingDialog() {
        return ConfirmPedalingPurchaseDialog.newInstance();
    }

    /**
     * Resolution order is the parent fragment first, then the host activity, so a dialog shown
     * from a child fragment manager reports to that fragment even if the activity also implements
     * the interface. isInstance(null) is false, so a missing parent falls through, and a detached
     * fragment with no activity yields null. Every caller null-checks the result before use.
     */
    private static <T> T getDialogCallbacks(DialogFragment dialogFragment, Class<T> cls) {
        Fragment parentFragment = dialogFragment.getParentFragment();
        if (cls.isInstance(parentFragment)) {
            return cls.cast(parentFragment);
        } else {
            FragmentActivity activity = dialogFragment.getActivity();
            if (cls.isInstance(activity)) {
                return cls.cast(activity);
            } else {
                return null;
            }
        }
    }

    /**
     * Safe to call with a null dialog or context, and then nothing happens. getButton returns null
     * for buttons that were never set, so HelpDialog, which has only a positive button, has its
     * negative and neutral buttons skipped. Positive and neutral buttons get the red background,
     * the negative one the grey background, and all three get white text in the OpenSans-Regular
     * font.
     */
    private static void customizeButtons(AlertDialog dialog, Context context) {
        if (dialog != null && context != null) {
            Typeface typeface =
                    FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTypeface(typeface);
                negativeButton.setTextColor(
                        context.getResources().getColor(android.R.color.white));
                negativeButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTypeface(typeface);
                positiveButton.setTextColor(
                        context.getResources().getColor(android.R.color.white));
                positiveButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTypeface(typeface);
                neutralButton.setTextColor(
                        context.getResources().getColor(android.R.color.white));
                neutralButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }

    public static class ColorPickerDialogFragment extends DialogFragment {

        /**
         * Kept as a field so the click listener reads the color selected at click time, not the
         * color it started with.
         */
        private ColorPicker picker;

        /**
         * The dialog never uses additionalValue. It is stored with the color and handed back
         * unchanged to onColorPicked, so the receiver can tell which setting the picked color
         * belongs to.
         */
        static ColorPickerDialogFragment newInstance(int initialColor, int additionalValue) {
            final Bundle bundle = new Bundle();
            bundle.putInt(Arguments.INITIAL_COLOR, initialColor);
            bundle.putInt(Arguments.ADDITIONAL_VALUE, additionalValue);
            final ColorPickerDialogFragment colorPicker = new ColorPickerDialogFragment();
            colorPicker.setArguments(bundle);
            return colorPicker;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View view = View.inflate(getContext(), R.layout.v2_fragment_holo_picker_dialog, null);
            picker = view.findViewById(R.id.picker);
            picker.setShowOldCenterColor(true);

            final Bundle arguments = getArguments();
            // Opaque black is the default color
            final int initialColor = arguments.getInt(Arguments.INITIAL_COLOR, 0xFF000000);
            picker.setColor(initialColor);

            SVBar svBar = view.findViewById(R.id.slider);
            // Linking the SV bar lets its saturation/value slider drive the picker's color, so
            // picker.getColor reflects both controls.
            picker.addSVBar(svBar);
            builder.setView(view);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button shares this listener but does nothing here. AlertDialog
                    // dismisses the dialog on either button, so cancel simply closes it.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final ColorPickerCallbacks callbacks = getDialogCallbacks(
                                ColorPickerDialogFragment.this, ColorPickerCallbacks.class);
                        if (callbacks != null) {
                            // getArguments is read again at click time, and the value passes
                            // through exactly as given to newInstance.
                            callbacks.onColorPicked(picker.getColor(),
                                    getArguments().getInt(Arguments.ADDITIONAL_VALUE));
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, onClickListener);
            builder.setNegativeButton(R.string.button_cancel, onClickListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }

        /**
         * Keys come from a KeyCreator bound to this class. newInstance and onCreateDialog must use
         * these same constants, or the lookups fall back to their defaults.
         */
        private static class Arguments {
            private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
                    ColorPickerDialogFragment.class);
            public static final String INITIAL_COLOR = KEY_CREATOR.argument("INITIAL_COLOR");
            public static final String ADDITIONAL_VALUE = KEY_CREATOR.argument("ADDITIONAL_VALUE");
        }
    }

    public interface ColorPickerCallbacks {
        void onColorPicked(int color, int additionalValue);
    }

    /**
     * Lets the user pick how many pedaling charts to show, from 1 to 3, and reports the number
     * through PedalingParametersCallbacks.onPedalingNumberSelected.
     */
    public static class SelectPedalingNumberDialogFragment extends DialogFragment {

        public static SelectPedalingNumberDialogFragment newInstance(int initialValue) {
            final Bundle bundle = new Bundle();
            bundle.putInt(Arguments.INITIAL_VALUE, initialValue);
            final SelectPedalingNumberDialogFragment numberDialogFragment =
                    new SelectPedalingNumberDialogFragment();
            numberDialogFragment.setArguments(bundle);
            return numberDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final NumberPicker numberPicker = new NumberPicker(getActivity());
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(3);
            // The value is applied after the range is set, so it is judged against 1..3 rather
            // than the picker's default range. A missing argument reads as 0, which lies outside
            // the range.
            numberPicker.setValue(getArguments().getInt(Arguments.INITIAL_VALUE));
            builder.setView(numberPicker);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final PedalingParametersCallbacks callbacks = getDialogCallbacks(
                                SelectPedalingNumberDialogFragment.this,
                                PedalingParametersCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onPedalingNumberSelected(numberPicker.getValue());
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, onClickListener);
            builder.setNegativeButton(R.string.button_cancel, onClickListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
                    SelectPedalingNumberDialogFragment.class);
            public static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    public static class SelectPedalingChartTypeDialogFragment extends DialogFragment {

        /**
         * -1 means no item is checked. It is overwritten from the arguments whenever the dialog is
         * created.
         */
        private int selected = -1;

        public static SelectPedalingChartTypeDialogFragment newInstance(int initialValue) {
            final Bundle bundle = new Bundle();
            bundle.putInt(Arguments.INITIAL_VALUE, initialValue);
            final SelectPedalingChartTypeDialogFragment chartTypeDialogFragment =
                    new SelectPedalingChartTypeDialogFragment();
            chartTypeDialogFragment.setArguments(bundle);
            return chartTypeDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments on every creation, so a choice tapped before the fragment is
            // re-created is replaced by the initial value again.
            selected = getArguments().getInt(Arguments.INITIAL_VALUE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The array index is the chart type value reported to the callback: 0 is cartesian and
            // 1 is polar.
            String[] items = new String[2];
            items[0] = getString(R.string.pedaling_chart_type_cartesian);
            items[1] = getString(R.string.pedaling_chart_type_polar);
            // selected becomes the pre-checked row. An initial value of 1, for example, shows
            // polar as checked.
            builder.setSingleChoiceItems(items,
                    selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Tapping a row only records the index and does not dismiss. Nothing
                            // is reported until OK is pressed.
                            selected = item;
                        }
                    });

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final PedalingParametersCallbacks callbacks = getDialogCallbacks(
                                SelectPedalingChartTypeDialogFragment.this,
                                PedalingParametersCallbacks.class);
                        if (callbacks != null) {
                            // If the user presses OK without tapping a row, the initial value from
                            // the arguments is reported unchanged.
                            callbacks.onChartTypeSelected(selected);
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, onClickListener);
            builder.setNegativeButton(R.string.button_cancel, onClickListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
                    SelectPedalingChartTypeDialogFragment.class);
            public static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    public static class SelectMinimumResistanceDialogFragment extends DialogFragment {

        /**
         * Updated by the text watcher as the user types, but the OK handler parses the field again
         * and overwrites it. The value reported is therefore always the field's final text.
         */
        private double selectedValue;
        private EditText numberInput;

        public static SelectMinimumResistanceDialogFragment newInstance(double initialValue) {
            final Bundle bundle = new Bundle();
            bundle.putDouble(Arguments.INITIAL_VALUE, initialValue);
            final SelectMinimumResistanceDialogFragment dialogFragment =
                    new SelectMinimumResistanceDialogFragment();
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            selectedValue = getArguments().getDouble(Arguments.INITIAL_VALUE);
            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            numberInput = view.findViewById(R.id.number_input);
            // Double.toString shows whole numbers with a decimal part, so an initial value of 12
            // appears as "12.0".
            numberInput.setText(Double.toString(selectedValue));
            numberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is skipped and unparseable text is caught, so in both cases
                    // selectedValue keeps its last valid number. For example, "3" followed by "3x"
                    // leaves it at 3.0.
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            selectedValue = Double.parseDouble(s.toString());
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.minimum_resistance_value);
            builder.setView(view);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The callback is resolved for both buttons but used only for the positive
                    // one.
                    final PedalingParametersCallbacks callbacks = getDialogCallbacks(
                            SelectMinimumResistanceDialogFragment.this,
                            PedalingParametersCallbacks.class);
                    if (callbacks != null) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                String resistanceString = numberInput.getText().toString();
                                // If the field holds unparseable text, such as an empty string,
                                // the exception skips the callback. The dialog still closes,
                                // because AlertDialog dismisses on any button.
                                selectedValue = Double.parseDouble(resistanceString);
                                callbacks.onMinimumResistanceSelected(selectedValue);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, onClickListener);
            builder.setNegativeButton(R.string.button_cancel, onClickListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
                    SelectMinimumResistanceDialogFragment.class);
            public static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    /**
     * Edits either the regular pedaling offset or the manufacturer offset. The inflated layout is
     * the signed-number variant, and the flag in the arguments selects which callback method
     * receives the parsed value.
     */
    public static class SelectOffsetDialogFragment extends DialogFragment {

        private double selectedValue;
        private EditText numberInput;

        public static SelectOffsetDialogFragment newInstance(double initialValue,
                                                             boolean isManufacturerOffset) {
            final Bundle bundle = new Bundle();
            bundle.putDouble(Arguments.INITIAL_VALUE, initialValue);
            bundle.putBoolean(Arguments.IS_MANUFACTURER_OFFSET, isManufacturerOffset);
            final SelectOffsetDialogFragment selectOffsetDialogFragment =
                    new SelectOffsetDialogFragment();
            selectOffsetDialogFragment.setArguments(bundle);
            return selectOffsetDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            selectedValue = getArguments().getDouble(Arguments.INITIAL_VALUE);
            View view = View.inflate(getActivity(), R.layout.fragment_select_signed_number_dialog,
                    null);
            numberInput = view.findViewById(R.id.number_input);
            numberInput.setText(Double.toString(selectedValue));
            numberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            // As in the minimum resistance dialog, partial input that cannot be
                            // parsed, such as a lone "-", leaves the previous value in place.
                            selectedValue = Double.parseDouble(s.toString());
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pedaling_offset);
            builder.setView(view);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final PedalingParametersCallbacks callbacks = getDialogCallbacks(
                            SelectOffsetDialogFragment.this, PedalingParametersCallbacks.class);
                    if (callbacks != null) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                String offsetString = numberInput.getText().toString();
                                selectedValue = Double.parseDouble(offsetString);
                                Bundle arguments = getArguments();
                                // Missing arguments or a false flag count as a regular offset. A
                                // fragment created through newSelectManufacturerOffsetDialog has
                                // the flag set to true and reports through
                                // onManufacturerOffsetSelected instead.
                                boolean isRegularOffset = arguments == null || !arguments.getBoolean(
                                        Arguments.IS_MANUFACTURER_OFFSET);
                                if (isRegularOffset) {
                                    callbacks.onOffsetSelected(selectedValue);
                                } else {
                                    callbacks.onManufacturerOffsetSelected(selectedValue);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, onClickListener);
            builder.setNegativeButton(R.string.button_cancel, onClickListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        /**
         * Declaring KEY_CREATOR after this class does no harm. Arguments is a separate class
         * initialized on first use, and by then the outer class's static KEY_CREATOR is already
         * set.
         */
        private static class Arguments {
            public static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            public static final String IS_MANUFACTURER_OFFSET = KEY_CREATOR.argument(
                    "IS_MANUFACTURER_OFFSET");
        }

        private static final KeyCreator KEY_CREATOR =
                KeyCreator.forClass(SelectOffsetDialogFragment.class);
    }

    /**
     * A warning message with a single OK button. The null listener means pressing OK only
     * dismisses the dialog, and no callback is involved.
     */
    public static class HelpDialog extends DialogFragment {
        static HelpDialog newInstance() {
            return new HelpDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(R.string.pedaling_sx_dx_warning);
            builder.setPositiveButton(R.string.button_ok, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Implemented by the parent fragment or host activity of the chart count, chart type, minimum
     * resistance and offset dialogs, each of which calls only its own method on OK.
     */
    public interface PedalingParametersCallbacks {

        /**
         * Receives a chart count from the number picker, within 1..3.
         */
        void onPedalingNumberSelected(int value);

        /**
         * Receives the checked row index: 0 for cartesian, 1 for polar.
         */
        void onChartTypeSelected(int type);

        void onMinimumResistanceSelected(double minimumResistance);

        void onOffsetSelected(double offset);

        /**
         * Called instead of onOffsetSelected when the offset dialog was created with the
         * manufacturer flag.
         */
        void onManufacturerOffsetSelected(double offset);
    }

    /**
     * Asks the user to confirm the pedaling analysis purchase. Only OK triggers the callback, and
     * cancel just closes the dialog.
     */
    public static class ConfirmPedalingPurchaseDialog extends DialogFragment {

        static ConfirmPedalingPurchaseDialog newInstance() {
            return new ConfirmPedalingPurchaseDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final PedalingPurchaseCallbacks callbacks = getDialogCallbacks(
                                ConfirmPedalingPurchaseDialog.this,
                                PedalingPurchaseCallbacks.class);
                        if (callbacks != null) {
                            // The flag is always true here, since this call is reached only from
                            // the positive button.
                            callbacks.onPedalingPurchaseConfirmed(true);
                        }
                    }
                }
            };
            // The negative button is set before the positive one, but AlertDialog places buttons
            // by role, not by call order.
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
            confirmDialog.setTitle(R.string.pedaling_analysis);
            confirmDialog.setMessage(R.string.message_confirm_purchase);
            confirmDialog.setNegativeButton(R.string.button_cancel, listener);
            confirmDialog.setPositiveButton(R.string.button_ok, listener);
            return confirmDialog.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Implemented by the parent fragment or host activity that shows
     * ConfirmPedalingPurchaseDialog.
     */
    public interface PedalingPurchaseCallbacks {
        void onPedalingPurchaseConfirmed(boolean areConfirmed);
    }
}
