/*
 * Builds a dialog that asks the user for a whole number for one of five calibration slots (P1, P2,
 * P3, PA, PB) and cannot be cancelled. newGetParameterDialogFragment stores the slot type in the
 * fragment arguments, and onCreateDialog reads it back to pick the label. onStart replaces the OK
 * button's click handling so the dialog closes only after a valid number. The result goes to the
 * parent fragment or, failing that, the hosting activity, whichever implements
 * GetParameterCallbacks, found through getDialogCallbacks.
 */
package com.torritix.myetraining.v3.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;

/**
 * Factory for creating calibration dialogs
 */

public enum RealCalibrationDialogFactory {

    INSTANCE;

    public static RealCalibrationDialogFactory getInstance() {
        return INSTANCE;
    }


    /**
     * The int passed here is the slot type (one of the TYPE_ constants), not the value entered;
     * the entered number arrives later through GetParameterCallbacks.
     */
    public DialogFragment newGetParameterDialogFragment(int parameter) {
        return GetParameterDialogFragment.newInstance(parameter);
    }


    /**
     * Looks for the callback target in a fixed order: the parent fragment first, then the hosting
     * activity, so a dialog shown from a child fragment reports to that fragment even if the
     * activity implements the same interface. Returns null when neither matches, so callers must
     * check for it.
     */
    private static <T> T getDialogCallbacks(DialogFragment dialog, Class<T> clazz) {
        Fragment parent = dialog.getParentFragment();

        if (clazz.isInstance(parent))
            return clazz.cast(parent);

        FragmentActivity activity = dialog.getActivity();

        if (clazz.isInstance(activity))
            return clazz.cast(activity);

        return null;
    }


    @SuppressWarnings("ConstantConditions")
    private static void customizeButtons(AlertDialog dialog, Context context) {

        // Does nothing when either argument is missing, for example when getContext() returns null
        // after the fragment detaches.
        if (dialog == null || context == null) return;

        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

        // Each button lookup is null-checked because a dialog need not have all three buttons; the
        // dialog here has only a positive one.
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            // The negative button gets the grey background, and the positive and neutral buttons
            // both get the red one, all with white text in the same font.
            button.setBackgroundResource(R.drawable.v2_grey_button_bg);
        }

        button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }

        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }
    }


    /**
     * Implemented by the parent fragment or activity to receive the entered number together with
     * the slot type it was requested for.
     */
    public interface GetParameterCallbacks {
        void onParameterInserted(int parameter, int type);
    }


    public static class GetParameterDialogFragment extends DialogFragment {

        /**
         * Slot type codes stored under Arguments.TYPE; 0 (TYPE_P1) also serves as the fallback
         * when arguments are missing or hold an unknown code.
         */
        public static final int TYPE_P1 = 0;
        public static final int TYPE_P2 = 1;
        public static final int TYPE_P3 = 2;
        public static final int TYPE_PA = 3;
        public static final int TYPE_PB = 4;
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GetParameterDialogFragment.class);
        /**
         * Set in onCreateDialog and read by the OK click handler, so the handler depends on
         * onCreateDialog having run first.
         */
        private EditText input;


        public static GetParameterDialogFragment newInstance(int type) {
            Bundle bundle = new Bundle();
            bundle.putInt(Arguments.TYPE, type);
            GetParameterDialogFragment fragment = new GetParameterDialogFragment();
            fragment.setArguments(bundle);
            return fragment;
        }




        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.v3_fragment_get_parameter_dialog, null);
            input = view.findViewById(R.id.number_input);
            TextView label = view.findViewById(R.id.p_label);

            label.setText(getLabel());

            builder.setView(view);
            // Passing null only creates the button; onStart later replaces its click listener,
            // which stops the automatic dismiss so invalid input keeps the dialog open.
            builder.setPositiveButton(R.string.button_ok, null);

            // Made non-cancelable here and again in onStart, so neither a back press nor an
            // outside tap can close it without a number.
            builder.setCancelable(false);

            return builder.create();
        }


        private String getLabel() {
            Bundle bundle = getArguments();

            int type = 0;

            if (bundle != null)
                type = bundle.getInt(Arguments.TYPE, TYPE_P1);

            // Any unrecognized code, for example 7, falls through to the P1 label.
            switch (type) {
                case TYPE_P2:
                    return getString(R.string.p2);
                case TYPE_P3:
                    return getString(R.string.p3);
                case TYPE_PA:
                    return getString(R.string.pa);
                case TYPE_PB:
                    return getString(R.string.pb);
                case TYPE_P1:
                default:
                    return getString(R.string.p1);
            }
        }


        @Override
        public void onStart() {
            super.onStart();
            // super.onStart shows the dialog, so only after that call can getButton return the
            // real positive button for rewiring.
            AlertDialog dialog = (AlertDialog) getDialog();

            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                customizeButtons(dialog, getContext());

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Bundle bundle = getArguments();

                        int type = 0;

                        if (bundle != null)
                            type = bundle.getInt(Arguments.TYPE, TYPE_P1);

                        String text = input.getText().toString();

                        // Stays -1 when parsing fails, which skips the callback and keeps the
                        // dialog open. "12" gives 12 and closes the dialog; "-3" parses but is
                        // below 0, so it is ignored with no message; "abc", empty text or a value
                        // past the int range throws and shows the toast.
                        int parameter = -1;

                        try {
                            parameter = Integer.parseInt(text);
                        }
                        catch (Exception e) {
                            try {
                                // Wrapped so that a failure to show the toast cannot escape the
                                // click handler.
                                Toast.makeText(getContext(), R.string.message_incoherent_values, Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {}
                        }

                        // Zero is accepted, and the dialog is dismissed even when no callback
                        // target is found.
                        if (parameter >= 0) {

                            GetParameterCallbacks callbacks = getDialogCallbacks(GetParameterDialogFragment.this, GetParameterCallbacks.class);

                            if (callbacks != null)
                                callbacks.onParameterInserted(parameter, type);

                            dismiss();
                        }
                    }
                });
            }
        }


        /**
         * Holds the argument key built from the fragment class, so newInstance and both readers
         * use the same string.
         */
        private static class Arguments {
            public static final String TYPE = KEY_CREATOR.argument("TYPE");
        }
    }
}
