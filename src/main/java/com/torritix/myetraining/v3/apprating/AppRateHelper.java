/*
 * Decides when to ask the user to rate the app, and shows the rating dialog. Each call to
 * addSuccessfulTraining reads and updates a counter and a last-request timestamp in the default
 * SharedPreferences. Once the count reaches 5 and a request is due (none recorded, or more than
 * 121 days since the last), it resets both values and shows AppRateDialogFragment, passing the
 * values from before the reset. The dialog's buttons call back into the singleton: "no thanks"
 * sets a permanent opt-out flag, "remind me later" writes the saved values back, and "rate now"
 * opens the store listing.
 */
package com.torritix.myetraining.v3.apprating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;

import java.util.Date;

public enum AppRateHelper {

    /**
     * The single enum constant is the shared instance that getInstance returns.
     */
    INSTANCE;

    /**
     * Derives the preference keys, the dialog tag and the argument keys from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AppRateHelper.class);

    private static final int THRESHOLD_TRAINING_COUNT = 5;
    /**
     * Compared with a strict >, so a gap of exactly 121 days is not yet enough.
     */
    private static final double DAYS_SINCE_LAST_REQUEST = 121;

    private static class Keys {
        static final String TRAINING_COUNT = KEY_CREATOR.key("TRAINING_COUNT");
        static final String LAST_REQUEST_DATE = KEY_CREATOR.key("LAST_REQUEST_DATE");
        static final String DO_NOT_SHOW_AGAIN = KEY_CREATOR.key("DO_NOT_SHOW_AGAIN");
    }

    public static AppRateHelper getInstance() {
        return INSTANCE;
    }

    public void addSuccessfulTraining(Context context, FragmentManager fragmentManager) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            return;
        }

        boolean dialogWasNotShown = false;

        Date today = new Date();
        // The default of -1 means no request has ever been stored.
        long lastRequestDate = prefs.getLong(Keys.LAST_REQUEST_DATE, -1);

        // A stored value of 0 also lands here, and restoreValues can write 0, so a restored first
        // prompt still counts as never shown.
        if (lastRequestDate <= 0) {
            lastRequestDate = -1;
            dialogWasNotShown = true;
        }

        long todayTimestamp = today.getTime();
        // Milliseconds since the last request, clamped to 0 if the clock is behind it; 0 when no
        // request is recorded.
        long diff = lastRequestDate > 0 ? Math.max(0, todayTimestamp - lastRequestDate) : 0;
        // Example: a diff of 10,454,400,000 ms divided by 86,400,000 gives exactly 121.0 days,
        // which does not pass the > check.
        double dayDiff = ((double) diff * 1.0) / (1000 * 60 * 60 * 24);


        // Trainings are counted only while a request is due; between requests the counter stays at
        // the 0 written when the dialog was last shown.
        if (dayDiff > DAYS_SINCE_LAST_REQUEST || dialogWasNotShown) {
            // increase the counter
            long counter = prefs.getLong(Keys.TRAINING_COUNT, 0);
            counter++;
            prefs.edit().putLong(Keys.TRAINING_COUNT, counter).apply();
        }


        // conditions to show dialog
        boolean dontShowAgain = prefs.getBoolean(Keys.DO_NOT_SHOW_AGAIN, false);
        // Example: on a fresh install each training qualifies, so the fifth successful training
        // brings the count to 5.
        boolean countOver = prefs.getLong(Keys.TRAINING_COUNT, 0) >= THRESHOLD_TRAINING_COUNT;
        boolean isTimeToShow = (dayDiff > DAYS_SINCE_LAST_REQUEST) || dialogWasNotShown;

        // The dialog needs all three conditions: no opt-out, a count of at least 5, and a request
        // that is due.
        if (!(!dontShowAgain && countOver && isTimeToShow)) {
            return;
        }


        // Read before the reset so "remind me later" can restore them; an absent timestamp comes
        // back as 0.
        long originalTrainingCount = prefs.getLong(Keys.TRAINING_COUNT, 0);
        long originalLastRequestDate = prefs.getLong(Keys.LAST_REQUEST_DATE, 0);

        // Reset shared prefs
        prefs.edit()
                .putLong(Keys.LAST_REQUEST_DATE, todayTimestamp)
                .putLong(Keys.TRAINING_COUNT, 0)
                .apply();

        // The prefs are already reset at this point, so if showDialog does not display the dialog,
        // the next prompt still waits for another 121 days and 5 trainings.
        showDialog(context, fragmentManager, originalTrainingCount, originalLastRequestDate);
    }


    /**
     * Once set, addSuccessfulTraining keeps counting but always returns before showing the dialog.
     */
    private void dontShowAgain(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            prefs.edit()
                    .putBoolean(Keys.DO_NOT_SHOW_AGAIN, true)
                    .apply();
        }
    }

    /**
     * Clears the opt-out so the dialog can appear again once the count and time conditions hold.
     */
    private void resetDontShowAgain(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            prefs.edit()
                    .putBoolean(Keys.DO_NOT_SHOW_AGAIN, false)
                    .apply();
        }
    }

    /**
     * If no app handles the market scheme, the exception is printed and nothing else happens.
     */
    private void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.torritix.myetraining")));
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            // no app handles the market scheme... just do not open the store
        }
    }

    /**
     * Example: the first prompt restores count 5 and timestamp 0, so the next successful training
     * sees "never shown", raises the count to 6 and shows the dialog again.
     */
    private void restoreValues(long originalTrainingCount, long originalLastRequestDate, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            prefs.edit()
                    .putLong(Keys.TRAINING_COUNT, originalTrainingCount)
                    .putLong(Keys.LAST_REQUEST_DATE, originalLastRequestDate)
                    .apply();
        }
    }

    /**
     * With a null fragmentManager no dialog appears; any exception from show is printed and the
     * dialog is skipped.
     */
    private void showDialog(Context context, FragmentManager fragmentManager, long originalTrainingCount, long originalLastRequestDate) {
        AppRateDialogFragment dialog = AppRateDialogFragment.newInstance(originalTrainingCount, originalLastRequestDate, context);

        if (fragmentManager != null) {
            try {
                dialog.show(fragmentManager, AppRateDialogFragment.TAG);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // silently ignore... just do not show the dialog
            }
        }
    }



    /**
     * Keeps the pre-reset values in its arguments bundle, so they are still available to the
     * neutral button when the button is pressed.
     */
    @SuppressWarnings("NewApi")
    public static class AppRateDialogFragment extends DialogFragment {

        private static final String TAG = KEY_CREATOR.tag("TAG");

        private static class Arguments {
            static final String ORIGINAL_TRAINING_COUNT = KEY_CREATOR.argument("ORIGINAL_TRAINING_COUNT");
            static final String ORIGINAL_TIMESTAMP = KEY_CREATOR.argument("ORIGINAL_TIMESTAMP");
        }

        public AppRateDialogFragment() {
        }

        /**
         * The count and timestamp are stored under argument keys that only the neutral button
         * reads.
         */
        public static AppRateDialogFragment newInstance(long originalTrainingCount, long originalTimeStamp, Context context) {
            Bundle args = new Bundle();
            args.putLong(Arguments.ORIGINAL_TRAINING_COUNT, originalTrainingCount);
            args.putLong(Arguments.ORIGINAL_TIMESTAMP, originalTimeStamp);
            AppRateDialogFragment fragment = new AppRateDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The three listeners below use this context.
            Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.rate_app_dialog_title, context.getString(R.string.app_name)));
            builder.setMessage(context.getString(R.string.rate_app_dialog_text, context.getString(R.string.app_name)));
            builder.setNegativeButton(R.string.rate_app_dialog_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The opt-out stays in place until resetDontShowAgain clears it.
                    AppRateHelper.getInstance().dontShowAgain(context);
                }
            });
            builder.setNeutralButton(R.string.rate_app_dialog_remind_me_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Falls back to 0 if the arguments are missing; a restored timestamp of 0 is
                    // treated as never shown.
                    long originalTrainingCount = 0;
                    long originalTimestamp = 0;

                    Bundle args = getArguments();
                    if (args != null) {
                        originalTrainingCount = args.getLong(Arguments.ORIGINAL_TRAINING_COUNT);
                        originalTimestamp = args.getLong(Arguments.ORIGINAL_TIMESTAMP);
                    }

                    AppRateHelper.getInstance().restoreValues(originalTrainingCount, originalTimestamp, context);
                }
            });
            builder.setPositiveButton(R.string.rate_app_dialog_rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The prefs are left reset, so the next prompt needs 121 more days and 5
                    // counted trainings.
                    AppRateHelper.getInstance().openPlayStore(context);
                }
            });

            return builder.create();
        }


        @Override
        public void onStart() {
            super.onStart();
            // Styling is done here rather than in onCreateDialog because AlertDialog creates its
            // buttons only when the dialog is shown, which super.onStart triggers.
            customizeButtons((AlertDialog) getDialog());
        }


        /**
         * Returns early when the fragment has no context; each button is null-checked because the
         * dialog may lack it.
         */
        private void customizeButtons(AlertDialog dialog) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            final String FONT_NAME = "OpenSans-Regular.ttf";
            // All three buttons share one font taken from FontCache.
            Typeface tf = FontCache.getInstance().getTypefaceByName(FONT_NAME, context);

            Button negButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (negButton != null) {
                negButton.setTypeface(tf);
                // The negative and neutral buttons get a grey background and the positive button a
                // red one, all with white text.
                negButton.setTextColor(context.getResources().getColor(android.R.color.white));
                negButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }

            Button posButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (posButton != null) {
                posButton.setTypeface(tf);
                posButton.setTextColor(context.getResources().getColor(android.R.color.white));
                posButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            }

            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTypeface(tf);
                neutralButton.setTextColor(context.getResources().getColor(android.R.color.white));
                neutralButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
        }

    }

}
