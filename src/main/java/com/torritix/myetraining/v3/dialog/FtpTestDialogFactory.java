/*
 * Builds the FTP test result dialog: a message with Yes and No buttons, restyled when shown. The
 * enum's single constant acts as the shared factory. newFtpResultDialog creates an
 * FtpResultDialogFragment whose message travels in its arguments. Pressing No looks for an
 * FtpResultCallbacks implementation on the parent fragment, then on the activity, and calls
 * onFtpRecoverySkip. Pressing Yes dismisses the dialog.
 */
package com.torritix.myetraining.v3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;

/**
 * The enum has a single constant, so INSTANCE is the only factory object, and getInstance returns
 * it.
 */
public enum FtpTestDialogFactory {

    INSTANCE;

    public static FtpTestDialogFactory getInstance() {
        return INSTANCE;
    }

    public DialogFragment newFtpResultDialog(String message) {
        return FtpResultDialogFragment.newInstance(message);
    }

    /**
     * Looks for the callback on the parent fragment first and then on the activity. isInstance is
     * false for null, so a missing parent is skipped. It returns null when neither implements
     * callbackClass, and callers must check for that.
     */
    private static <T> T getDialogCallbacks(DialogFragment fragment, Class<T> callbackClass) {

        // first try parent fragment
        Fragment parentFragment = fragment.getParentFragment();
        if (callbackClass.isInstance(parentFragment)) {
            return callbackClass.cast(parentFragment);
        }

        // then try parent activity
        FragmentActivity parentActivity = fragment.getActivity();
        if (callbackClass.isInstance(parentActivity)) {
            return callbackClass.cast(parentActivity);
        }

        // give up
        return null;
    }

    /**
     * Applies the shared button font, white text, and a grey background for negative or a red
     * background for positive and neutral. Each button is null-checked before styling, and nothing
     * happens when the dialog or context is null.
     */
    private static void customizeButtons(android.app.AlertDialog dialog, Context context) {
        if (dialog != null && context != null) {
            Typeface buttonFont = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTypeface(buttonFont);
                negativeButton.setTextColor(context.getResources().getColor(android.R.color.white));
                negativeButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTypeface(buttonFont);
                positiveButton.setTextColor(context.getResources().getColor(android.R.color.white));
                positiveButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            }

            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTypeface(buttonFont);
                neutralButton.setTextColor(context.getResources().getColor(android.R.color.white));
                neutralButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }

    /**
     * Implemented by the parent fragment or activity that wants to hear that the user chose to
     * skip recovery.
     */
    public interface FtpResultCallbacks {
        void onFtpRecoverySkip();
    }

    public static class FtpResultDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(FtpResultDialogFragment.class);

        /**
         * Key names for the arguments bundle, derived from this dialog class through KEY_CREATOR.
         */
        private static class Arguments {
            public static String MESSAGE = KEY_CREATOR.argument("MESSAGE");
        }

        /**
         * The message is stored in arguments so it is available again if the framework recreates
         * the dialog.
         */
        public static FtpResultDialogFragment newInstance(String message) {
            FtpResultDialogFragment dialog = new FtpResultDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(Arguments.MESSAGE, message);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Assumes arguments were set by newInstance; otherwise getArguments() is null here.
            builder.setMessage(getArguments().getString(Arguments.MESSAGE));

            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // No (negative) reports the skip through the callbacks. Yes and any other
                    // button dismiss the fragment explicitly.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {

                        FtpResultCallbacks callbacks = FtpTestDialogFactory.getDialogCallbacks(FtpResultDialogFragment.this, FtpResultCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onFtpRecoverySkip();
                        }

                    } else {
                        FtpResultDialogFragment.this.dismiss();
                    }
                }
            };

            // Both buttons share one listener, which tells them apart by the which argument.
            builder.setPositiveButton(R.string.button_yes, buttonListener);
            builder.setNegativeButton(R.string.button_no, buttonListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            // super.onStart shows the dialog, so the buttons exist only after it runs. Styling
            // must therefore come after that call.
            customizeButtons((android.app.AlertDialog) getDialog(), getContext());
        }
    }
}
