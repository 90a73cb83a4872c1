/*
 * Builds the app's training dialogs as DialogFragment subclasses. The enum's factory methods only
 * forward to each fragment's newInstance, which puts the inputs into an arguments Bundle so they
 * survive the fragment being rebuilt. Most fragments build an AlertDialog in onCreateDialog and
 * restyle its buttons in onStart through customizeButtons, after super.onStart has shown the
 * dialog. Results go back through small callback interfaces; getDialogCallbacks looks these up on
 * each click, checking the parent fragment first and then the host activity, and drops the result
 * when neither implements the interface. Several dialogs replace the positive button's listener in
 * onStart so that invalid input keeps the dialog open.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.gui.StarRatingBar;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v3.gui.FullScreenTrainerAdjustmentBar;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * An enum with one constant gives a single shared factory; it has no fields, so every call creates
 * a fresh fragment and nothing is kept between calls.
 */
public enum TrainingDialogFactory {

    INSTANCE;

    /**
     * Returns the same constant as INSTANCE; both ways of reaching the factory are equivalent.
     */
    public static TrainingDialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Finds who should receive a dialog's result. The parent fragment is checked first, so a
     * dialog shown through a fragment's child manager reports to that fragment even if the
     * activity also implements the interface. When the dialog has no parent fragment and no
     * activity, both lookups give null, isInstance(null) is false, and the method returns null.
     * Callers must handle null, which means the result is dropped. The casts cannot fail because
     * isInstance is checked just before each one.
     */
    private static <T> T getDialogCallbacks(DialogFragment dialog, Class<T> callbacksClass) {
        T result = null;
        Fragment parent = dialog.getParentFragment();
        if (callbacksClass.isInstance(parent)) {
            result = (T) parent;
        } else {
            FragmentActivity parentActivity = dialog.getActivity();
            if (callbacksClass.isInstance(parentActivity)) {
                result = (T) parentActivity;
            }
        }
        return result;
    }

    /**
     * Gives all three standard buttons the OpenSans font and white text: a grey background for
     * negative, a red one for positive and neutral. It does nothing when either argument is null.
     * getButton returns null for a button the builder never set, so each button is checked
     * separately. Call it only after the dialog is shown, which is why every caller runs it after
     * super.onStart.
     */
    private static void customizeButtons(AlertDialog alertDialog, Context context) {
        if (alertDialog != null && context != null) {
            // FontCache is asked for the typeface by its asset file name on every call; the same
            // typeface is applied to each button that exists.
            Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
            Button negative = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTypeface(typeface);
                negative.setTextColor(context.getResources().getColor(android.R.color.white));
                negative.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            Button positive = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTypeface(typeface);
                positive.setTextColor(context.getResources().getColor(android.R.color.white));
                positive.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
            Button neutral = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
            if (neutral != null) {
                neutral.setTypeface(typeface);
                neutral.setTextColor(context.getResources().getColor(android.R.color.white));
                neutral.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }

    // Training dialogs

    public DialogFragment newConfirmExitDialog() {
        // Uses the default exit question as the message, because this variant passes no arguments.
        return ConfirmExitDialogFragment.newInstance();
    }

    public DialogFragment newConfirmExitDialog(String customMessage) {
        // The custom text is stored in the fragment arguments rather than a field, so it is still
        // shown after the fragment is rebuilt.
        return ConfirmExitDialogFragment.newInstance(customMessage);
    }

    public DialogFragment newConfirmTrainingExitDialog() {
        // Differs from newConfirmExitDialog in reporting through ConfirmTrainingExitCallbacks, so
        // one host can tell the two confirmations apart.
        return ConfirmTrainingExitDialogFragment.newInstance();
    }

    public DialogFragment newGenerateTrainingDialogFragment() {
        return GenerateTrainingDialogFragment.newInstance();
    }

    public DialogFragment newRateRealvideoDialogFragment(User user) {
        // The user is stored as a Parcelable argument; its web-service id becomes the comment's
        // author id when the rating is sent.
        return RateRealVideoDialogFragment.newInstance(user);
    }

    public DialogFragment newSelectGearTeethDialogFragment(int chainring, int cog) {
        // chainring and cog are the starting tooth counts shown in the two fields; the user
        // changes them through number pickers.
        return SelectGearTeethDialogFragment.newInstance(chainring, cog);
    }

    public DialogFragment newConnectionProgressDialogFragment() {
        // Shows an indeterminate progress dialog with no buttons and no arguments.
        return ConnectionProgressDialogFragment.newInstance();
    }

    public DialogFragment newSelectPowerCTFOffsetDialogFragment(int initialValue) {
        // initialValue is both the text shown first and the value reported when the typed text
        // cannot be parsed.
        return SelectPowerCTFOffsetDialogFragment.newInstance(initialValue);
    }

    public DialogFragment newSelectStaringKilometerDialogFragment(double initialValue,
                                                                  double maxValue) {
        // maxValue is an exclusive upper bound checked on OK: with maxValue 40, "39.9" is accepted
        // and "40" is refused with a toast.
        return SelectStartingKilometerDialogFragment.newInstance(initialValue, maxValue);
    }

    public DialogFragment newLicenseRenewalDialogFragment(String message) {
        return LicenseRenewalDialogFragment.newInstance(message);
    }

    public DialogFragment newChallengeAfterTrainingDialogFragment() {
        return ChallengeAfterTrainingDialogFragment.newInstance();
    }

    /**
     * trainingType chooses which quantity the bar adjusts (see configureSeekbar); only the
     * matching one of level, power or difficultyCoefficient is shown, but all are stored.
     */
    public DialogFragment newTrainerAdjustmentBarDialogFragment(int level,
                                                                int power,
                                                                int difficultyCoefficient,
                                                                int trainingType,
                                                                Trainer trainer) {
        return TrainerAdjustmentBarDialogFragment.newInstance(level,
                                                              power,
                                                              difficultyCoefficient,
                                                              trainingType,
                                                              trainer);
    }

    public DialogFragment newSelectFtpDialogFragment(int min, int max) {
        // min is exclusive and max is inclusive: with min 0 and max 500, 1 to 500 are accepted and
        // 0 is refused.
        return SelectFtpDialogFragment.newInstance(min, max);
    }

    /**
     * tag is handed back unchanged in onNumberSelected, so one host can tell several number
     * dialogs apart; isDecimal picks the layout and allows fractional results.
     */
    public DialogFragment newSelectNumberDialogFragment(String title,
                                                        double initialValue,
                                                        int tag,
                                                        boolean isDecimal) {
        // The factory takes title before initialValue, but newInstance takes them in the other
        // order; both are mapped by name, so nothing is swapped.
        return SelectNumberDialogFragment.newInstance(initialValue, title, tag, isDecimal);
    }

    // DIALOGS

    public interface ConfirmExitCallbacks {
        /**
         * Called only when the positive button is pressed; cancel, back and touching outside
         * report nothing.
         */
        void onExitConfirmed();
    }

    /**
     * Yes/no exit confirmation whose message is either the default question or the text given to
     * newInstance.
     */
    public static class ConfirmExitDialogFragment extends DialogFragment {

        /**
         * Source of the bundle key used by Arguments below.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ConfirmExitDialogFragment.class);

        static ConfirmExitDialogFragment newInstance() {
            return new ConfirmExitDialogFragment();
        }

        /**
         * A null message is still stored under the key, so containsKey is true in onCreateDialog
         * and the default question is replaced by null.
         */
        static ConfirmExitDialogFragment newInstance(String message) {

            final Bundle arguments = new Bundle();
            arguments.putString(Arguments.CUSTOM_MESSAGE, message);

            final ConfirmExitDialogFragment answer = new ConfirmExitDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        /**
         * One listener serves both buttons and acts only on the positive one. The callbacks are
         * looked up at click time rather than cached, so a host that was recreated is still found.
         * Listeners set through the builder dismiss the dialog after the click on their own.
         */
        private final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ConfirmExitCallbacks callbacks = getDialogCallbacks(ConfirmExitDialogFragment.this, ConfirmExitCallbacks.class);
                if (callbacks != null) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        callbacks.onExitConfirmed();
                    }
                }
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final Bundle arguments = getArguments();
            // The default applies both when there are no arguments (no-arg newInstance) and when
            // the key is missing.
            String message = getString(R.string.message_training_exit_question);

            if (arguments != null) {
                if (arguments.containsKey(Arguments.CUSTOM_MESSAGE)) {
                    message = arguments.getString(Arguments.CUSTOM_MESSAGE);
                }
            }

            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, acceptListener);
            builder.setNegativeButton(android.R.string.cancel, acceptListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Must run after super.onStart, which shows the dialog; before that getButton returns
            // null and nothing would be styled.
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            public static final String CUSTOM_MESSAGE = KEY_CREATOR.argument("CUSTOM_MESSAGE");
        }
    }

    public interface ConfirmTrainingExitCallbacks {
        void onTrainingExitConfirmed();
    }

    /**
     * Same behaviour as ConfirmExitDialogFragment, with a fixed message and no arguments,
     * reporting through ConfirmTrainingExitCallbacks.
     */
    public static class ConfirmTrainingExitDialogFragment extends DialogFragment {

        static ConfirmTrainingExitDialogFragment newInstance() {
            return new ConfirmTrainingExitDialogFragment();
        }

        private final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ConfirmTrainingExitCallbacks callbacks = getDialogCallbacks(ConfirmTrainingExitDialogFragment.this, ConfirmTrainingExitCallbacks.class);
                if (callbacks != null) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        // Only the positive button reaches the callback; the negative button just
                        // lets the builder dismiss the dialog.
                        callbacks.onTrainingExitConfirmed();
                    }
                }
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_training_exit_question);
            builder.setPositiveButton(android.R.string.ok, acceptListener);
            builder.setNegativeButton(android.R.string.cancel, acceptListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    public interface GenerateTrainingDialogCallbacks {
        /**
         * type is the selected index, 0 fitness, 1 plain or 2 climb; name is the prefix text,
         * which is never empty when this is called.
         */
        void onGeneratedTrainingSelected(int type, String name);
        /**
         * Called only from the Cancel button; back or touching outside dismisses without calling
         * it.
         */
        void onGeneratedTrainingRejected();
    }

    /**
     * Asks for a name prefix and one of three training kinds, and keeps the dialog open until a
     * prefix is typed.
     */
    public static class GenerateTrainingDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GenerateTrainingDialogFragment.class);

        private EditText prefixInput;

        private RadioButton fitnessRadio;
        private View fitnessItem;

        private RadioButton plainRadio;
        private View plainItem;

        private RadioButton climbRadio;
        private View climbItem;

        /**
         * Index of the checked kind, 0 to 2, kept in step by changeSelection and saved through
         * StateFragment rather than outState.
         */
        private int selectedIndex;

        static GenerateTrainingDialogFragment newInstance() {
            return new GenerateTrainingDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Holds the bundle written by onSaveInstanceState when the fragment is rebuilt, or
            // null on first creation.
            final Bundle state = StateFragment.getState(this);

            final View view = View.inflate(getActivity(), R.layout.fragment_generate_training_dialog, null);

            prefixInput = (EditText) view.findViewById(R.id.prefix_input);

            if (state != null) {
                // Restores only the index; the typed prefix is not part of this bundle.
                selectedIndex = state.getInt(Keys.SELECTED_INDEX);
            }

            fitnessRadio = (RadioButton) view.findViewById(R.id.fitness_radio);
            plainRadio = (RadioButton) view.findViewById(R.id.plain_radio);
            climbRadio = (RadioButton) view.findViewById(R.id.climb_radio);

            fitnessItem = view.findViewById(R.id.fitness_item);
            plainItem = view.findViewById(R.id.plain_item);
            climbItem = view.findViewById(R.id.climb_item);

            // The radio listeners are attached later, in onStart, so this check does not go
            // through changeSelection and selectedIndex keeps the value restored above.
            fitnessRadio.setChecked(true); // default

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogFragmentStyle);
            builder.setTitle(R.string.button_generate_training);
            builder.setView(view);
            // null listeners here; onStart replaces the button click handlers so that a missing
            // prefix does not close the dialog.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saved through StateFragment, read back in onCreateDialog with
            // StateFragment.getState; outState itself gets nothing extra.
            final Bundle state = new Bundle();
            state.putInt(Keys.SELECTED_INDEX, selectedIndex);

            StateFragment.saveState(state, this);
        }

        /**
         * Stores the index and unchecks the other two radios by hand, so exactly one stays
         * checked. Unchecking fires their listeners with isChecked false, which they ignore, so
         * this does not recurse. An index outside 0 to 2 is stored but changes no radio.
         */
        private void changeSelection(int index) {

            selectedIndex = index;

            switch (index) {

                case 0:
                    // fitness
                    plainRadio.setChecked(false);
                    climbRadio.setChecked(false);
                    break;

                case 1:
                    // plain
                    fitnessRadio.setChecked(false);
                    climbRadio.setChecked(false);
                    break;

                case 2:
                    // climb
                    fitnessRadio.setChecked(false);
                    plainRadio.setChecked(false);
                    break;

            }
        }

        @Override
        public void onStart() {
            // Listeners are set with setOn..., which replaces any earlier one, so running onStart
            // again does not stack handlers.
            super.onStart();

            // radios

            fitnessRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a newly checked radio acts; the false events that changeSelection
                    // causes on the others are ignored here.
                    if (isChecked) {
                        changeSelection(0);
                    }
                }
            });

            plainRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        changeSelection(1);
                    }
                }
            });

            climbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        changeSelection(2);
                    }
                }
            });

            // items

            fitnessItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking anywhere on a row checks its radio, which fires that radio's
                    // listener and so goes through changeSelection.
                    fitnessRadio.setChecked(true);
                }
            });

            plainItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plainRadio.setChecked(true);
                }
            });

            climbItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    climbRadio.setChecked(true);
                }
            });

            // Setting a View.OnClickListener on the button itself replaces the builder's
            // auto-dismiss handler, so each branch below must call dismiss itself.
            final AlertDialog dialog = (AlertDialog) getDialog();
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String prefixText = prefixInput.getText().toString();
                    // Only an empty prefix is refused: " " (one space) is not empty for
                    // TextUtils.isEmpty and is accepted.
                    if (!TextUtils.isEmpty(prefixText)) {
                        final GenerateTrainingDialogCallbacks callbacks = getDialogCallbacks(GenerateTrainingDialogFragment.this, GenerateTrainingDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onGeneratedTrainingSelected(selectedIndex, prefixText);
                        }
                        // Dismisses even when no host implements the callbacks, so the choice is
                        // then lost.
                        dialog.dismiss();
                    } else {
                        // The dialog stays open with the user's choices intact until a prefix is
                        // typed or Cancel is pressed.
                        Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel always reports the rejection when a host is found, then dismisses.
                    final GenerateTrainingDialogCallbacks callbacks = getDialogCallbacks(GenerateTrainingDialogFragment.this, GenerateTrainingDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onGeneratedTrainingRejected();
                    }
                    dialog.dismiss();
                }
            });

            // Styled last; the button listeners set above are kept, because only fonts, colours
            // and backgrounds change.
            customizeButtons(dialog, getActivity());
        }

        private static class Keys {
            static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }
    }

    public interface RateRealVideoCallbacks {
        /**
         * Receives a comment carrying the date, the rounded star rating, the typed text and the
         * user's web-service id.
         */
        void onRatingAdded(RealVideo.Comment comment);
    }

    /**
     * Collects a star rating and optional comment text and sends them as one comment. OK is
     * refused while no star is chosen.
     */
    public static class RateRealVideoDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(RateRealVideoDialogFragment.class);

        private StarRatingBar ratingBar;

        private EditText commentInput;

        /**
         * 0 means no star chosen yet; the listener stores whole numbers, so Math.round later gives
         * the same value back.
         */
        private float currentRating;
        /**
         * Refreshed from the input only when OK succeeds with a host found; onSaveInstanceState
         * writes whatever it last held.
         */
        private String currentText;

        static RateRealVideoDialogFragment newInstance(User user) {
            final Bundle arguments = new Bundle();
            arguments.putParcelable(Arguments.USER, user);

            final RateRealVideoDialogFragment answer = new RateRealVideoDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        /**
         * Runs before onCreateDialog, so the restored rating and text are in place when the views
         * are built.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                currentRating = savedInstanceState.getFloat(Keys.CURRENT_RATING);
                currentText = savedInstanceState.getString(Keys.CURRENT_TEXT);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final View view = View.inflate(getActivity(), R.layout.v2_fragment_rate_realvideo_dialog, null);

            commentInput = (EditText) view.findViewById(R.id.comment_input);
            if (!TextUtils.isEmpty(currentText)) {
                commentInput.setText(currentText);
            }

            ratingBar = (StarRatingBar) view.findViewById(R.id.star_rating_bar);
            // On first show currentRating is 0, so no star is set.
            ratingBar.setRating(currentRating);
            ratingBar.setOnRatingChangedListener(new StarRatingBar.OnRatingChangedListener() {

                @Override
                public void onRatingChanged(int rating) {
                    // The bar reports whole ratings, stored as float so they fit the saved float
                    // key.
                    currentRating = rating;
                }
            });

            builder.setView(view);
            // Cancel keeps the builder's null listener and closes with no callback; only the
            // positive button is replaced in onStart.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved into outState directly and read back in onCreate through the same keys.
            outState.putFloat(Keys.CURRENT_RATING, currentRating);
            outState.putString(Keys.CURRENT_TEXT, currentText);
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = (AlertDialog) getDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no star chosen a toast names the missing field and the dialog stays
                    // open. A missing string resource is printed and ignored.
                    if (currentRating == 0) {
                        try {
                            String message = getString(R.string.message_missing_field, getString(R.string.rate));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When no host implements the callbacks, nothing is sent and the dialog is
                        // not dismissed, so OK appears to do nothing.
                        final RateRealVideoCallbacks callbacks = getDialogCallbacks(RateRealVideoDialogFragment.this, RateRealVideoCallbacks.class);
                        if (callbacks != null) {
                            currentText = commentInput.getText().toString();
                            RealVideo.Comment comment = new RealVideo.Comment();
                            comment.setDate(new Date());
                            // Math.round turns the float back into the whole rating, for example
                            // 4.0 into 4.
                            comment.setRate(Math.round(currentRating));
                            comment.setText(currentText);
                            User user = getArguments().getParcelable(Arguments.USER);
                            // Without a user in the arguments the comment is not sent, but the
                            // dialog is still dismissed below.
                            if (user != null) {
                                comment.setUserId(user.getWsId());
                                callbacks.onRatingAdded(comment);
                            }
                            dismiss();
                        }
                    }
                }
            });

            customizeButtons(dialog, getActivity());
        }

        private static class Arguments {
            static final String USER = KEY_CREATOR.argument("USER");
        }

        private static class Keys {
            public static final String CURRENT_RATING = KEY_CREATOR.key("CURRENT_RATING");
            public static final String CURRENT_TEXT = KEY_CREATOR.key("CURRENT_TEXT");
        }
    }

    public interface LicenseRenewalCallbacks {
        void onGoToPremiumSelected();
    }

    /**
     * Shows the given message with Cancel and Purchase; only Purchase reports back.
     */
    public static class LicenseRenewalDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(LicenseRenewalDialogFragment.class);

        static LicenseRenewalDialogFragment newInstance(String message) {

            final Bundle arguments = new Bundle();
            arguments.putString(Arguments.MESSAGE, message);

            final LicenseRenewalDialogFragment answer = new LicenseRenewalDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The message comes from the arguments each time, so it is shown again after the
            // fragment is rebuilt.
            builder.setMessage(getArguments().getString(Arguments.MESSAGE));

            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final LicenseRenewalCallbacks callbacks = getDialogCallbacks(LicenseRenewalDialogFragment.this, LicenseRenewalCallbacks.class);
                    if (callbacks != null) {
                        // The builder's listener dismisses the dialog after this returns; Cancel
                        // closes it with no callback.
                        callbacks.onGoToPremiumSelected();
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            public static final String MESSAGE = KEY_CREATOR.argument("MESSAGE");
        }
    }

    public interface SelectedNumberCallbacks {
        /**
         * value is -1 when the user cancelled or no usable number was entered; tag is the one
         * passed to newInstance.
         */
        void onNumberSelected(double value, int tag);
    }

    /**
     * Number entry dialog that is its own text watcher and button listener; fractional values are
     * accepted only when the arguments mark it decimal.
     */
    public static class SelectNumberDialogFragment extends DialogFragment implements TextWatcher, Dialog.OnClickListener {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectNumberDialogFragment.class);

        /**
         * Shared by every instance. Formatting keeps at most one fraction digit, so 12.34 shows as
         * "12.3" and 12.0 as "12". Parsing follows the default locale's separators.
         */
        private static DecimalFormat sNumberFormat = new DecimalFormat("#.#");

        /**
         * Last value parsed from the field, or the starting value; read by onClick for decimal
         * input and saved through StateFragment.
         */
        private double selectedValue;

        private EditText numberInput;

        public static SelectNumberDialogFragment newInstance(double initialValue, String title, int tag, boolean isDecimal) {

            final Bundle arguments = new Bundle();
            arguments.putDouble(Arguments.VALUE, initialValue);
            arguments.putString(Arguments.TITLE, title);
            arguments.putInt(Arguments.TAG, tag);
            arguments.putBoolean(Arguments.IS_DECIMAL, isDecimal);

            final SelectNumberDialogFragment answer = new SelectNumberDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        /**
         * Empty text leaves the previous value in place. DecimalFormat.parse reads from the start
         * and stops at the first character it cannot use, so "7a" gives 7; only text that does not
         * start with a number throws, and then the previous value is kept.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(editable)) {
                try {
                    double selectedValue = sNumberFormat.parse(editable.toString()).doubleValue();
                    this.selectedValue = selectedValue;
                } catch (Exception e) {
                    // nothing
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Whatever is read here is replaced in onCreateDialog, which sets selectedValue
                // from the arguments and then from StateFragment state.
                selectedValue = savedInstanceState.getDouble(Arguments.VALUE);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Bundle state = StateFragment.getState(this);

            // The argument gives the starting value; a saved state, when present, takes
            // precedence.
            selectedValue = getArguments().getDouble(Arguments.VALUE);
            if (state != null) {
                selectedValue = state.getDouble(Arguments.VALUE);
            }

            View view;
            if (getArguments().getBoolean(Arguments.IS_DECIMAL)) {
                view = View.inflate(getActivity(), R.layout.fragment_select_decimal_number_dialog, null);
            } else {
                view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            }
            numberInput = (EditText) view.findViewById(R.id.number_input);
            // A negative value, such as the -1 no-value result, leaves the field empty; 0 is shown
            // as "0".
            if (selectedValue >= 0) {
                numberInput.setText(sNumberFormat.format(selectedValue));
            }
            // Added after setText, so filling in the starting text does not run afterTextChanged.
            numberInput.addTextChangedListener(this);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(Arguments.TITLE));
            builder.setView(view);
            // Both buttons use this fragment's onClick; since they are set through the builder,
            // the dialog closes after either click.
            builder.setPositiveButton(R.string.button_ok, this);
            builder.setNegativeButton(R.string.button_cancel, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            final SelectedNumberCallbacks callbacks = getDialogCallbacks(SelectNumberDialogFragment.this, SelectedNumberCallbacks.class);
            if (callbacks != null) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    // -1 is the no-value result. It is reported for cancel and for any text
                    // Integer.parseInt rejects, such as empty text, unless the dialog is decimal and
                    // the field is not empty. The callback fires only from a button; typing alone
                    // just updates selectedValue.
                    int value = -1;
                    try {
                        // Text "15" gives 15 and is reported as 15.0. Text "12.5" fails here; a
                        // decimal dialog then reports the 12.5 parsed earlier by afterTextChanged,
                        // and an integer dialog reports -1.
                        value = Integer.parseInt(numberInput.getText().toString());
                        // Keeps selectedValue in line with the confirmed integer, so a save after
                        // this click holds it.
                        selectedValue = value;
                        callbacks.onNumberSelected(value, getArguments().getInt(Arguments.TAG));
                    } catch (NumberFormatException e) {
                        callbacks.onNumberSelected(getArguments().getBoolean(Arguments.IS_DECIMAL) && numberInput.length() > 0 ? selectedValue : -1, getArguments().getInt(Arguments.TAG));
                    }
                } else {
                    // Every button other than positive reports the no-value result with the
                    // dialog's tag.
                    callbacks.onNumberSelected(-1, getArguments().getInt(Arguments.TAG));
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Stored under the VALUE argument key through StateFragment, which is where
            // onCreateDialog reads it back.
            final Bundle state = new Bundle();
            state.putDouble(Arguments.VALUE, selectedValue);

            StateFragment.saveState(state, this);
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {

            /**
             * Also used as the key of the value saved through StateFragment.
             */
            public static final String VALUE = KEY_CREATOR.argument("VALUE");
            public static final String TITLE = KEY_CREATOR.argument("TITLE");
            public static final String TAG = KEY_CREATOR.argument("TAG");
            public static final String IS_DECIMAL = KEY_CREATOR.argument("IS_DECIMAL");
        }
    }

    /**
     * Edits two tooth counts by opening NumberPickerDialogFragment from its child fragment
     * manager. That makes this fragment the picker's parent, so the picker's result comes back
     * through onNumberSelected.
     */
    public static class SelectGearTeethDialogFragment extends DialogFragment implements NumberPickerDialogFragment.OnNumberSelectedListener {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectGearTeethDialogFragment.class);

        /**
         * Current counts; onCreateDialog resets both from the arguments, so values picked earlier
         * are not kept when the dialog is rebuilt.
         */
        private int chainringTeeth;
        private int cogTeeth;

        private TextView chainringTeethInput;
        private TextView cogTeethInput;

        @Override
        public void onNumberSelected(int value, String valueTag) {
            if (valueTag.equals(Arguments.CHAINRING_TEETH)) {
                chainringTeeth = value;
                // The field is updated together with the number, because the OK handler parses the
                // field text, not the number.
                chainringTeethInput.setText("" + value);
            } else if (valueTag.equals(Arguments.COG_TEETH)) {
                cogTeeth = value;
                cogTeethInput.setText("" + value);
            }
        }

        // Arguments

        private static class Arguments {
            /**
             * These keys serve both as bundle keys and as the value tags handed to the picker.
             */
            static final String CHAINRING_TEETH = KEY_CREATOR.argument("CHAINRING_TEETH");
            static final String COG_TEETH = KEY_CREATOR.argument("COG_TEETH");
        }

        // Tags

        private static class Tags {
            /**
             * Both pickers use this one fragment tag.
             */
            public static final String NUMBER_PICKER_DIALOG = KEY_CREATOR.tag("NUMBER_PICKER_DIALOG");
        }

        // DIALOG

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Bundle arguments = getArguments();
            // getInt gives 0 when a key is missing.
            chainringTeeth = arguments.getInt(Arguments.CHAINRING_TEETH);
            cogTeeth = arguments.getInt(Arguments.COG_TEETH);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.gears_teeth);

            View view = View.inflate(getActivity(), R.layout.fragment_select_gear_teeth_dialog, null);

            chainringTeethInput = (TextView) view.findViewById(R.id.chainring_teeth_input);
            cogTeethInput = (TextView) view.findViewById(R.id.cog_teeth_input);

            chainringTeethInput.setText(Integer.toString(chainringTeeth));
            cogTeethInput.setText(Integer.toString(cogTeeth));

            chainringTeethInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the picker at the current count; its range is 0 to 100, so the count 0
                    // can be picked and is then refused on OK.
                    NumberPickerDialogFragment.newInstance(chainringTeeth, Arguments.CHAINRING_TEETH)
                            .show(getChildFragmentManager(), Tags.NUMBER_PICKER_DIALOG);
                }
            });

            cogTeethInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same as the chainring picker, but tagged with COG_TEETH so onNumberSelected
                    // updates the cog field.
                    NumberPickerDialogFragment.newInstance(cogTeeth, Arguments.COG_TEETH)
                            .show(getChildFragmentManager(), Tags.NUMBER_PICKER_DIALOG);
                }
            });

            builder.setView(view);
            // Cancel keeps the builder's null listener and closes with no callback; OK is replaced
            // in onStart.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());

            // Parses both fields again rather than trusting the fields. Text that is not a number
            // or a count of 0 or less, for example a chainring of 0, shows a toast and leaves the
            // dialog open.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean erroneous = false;

                    try {
                        final String chainringTeethText = chainringTeethInput.getText().toString();
                        chainringTeeth = Integer.parseInt(chainringTeethText);

                        final String cogTeethText = cogTeethInput.getText().toString();
                        cogTeeth = Integer.parseInt(cogTeethText);

                        erroneous = chainringTeeth <= 0 || cogTeeth <= 0;
                    } catch (NumberFormatException e) {
                        erroneous = true;
                    }

                    if (erroneous) {
                        Toast.makeText(getActivity(), R.string.message_incoherent_values, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // When no host implements GearTeethSelectedCallbacks the dialog stays open,
                    // because dismiss is only called inside this branch.
                    final GearTeethSelectedCallbacks callbacks = getDialogCallbacks(SelectGearTeethDialogFragment.this, GearTeethSelectedCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onGearTeehSelected(chainringTeeth, cogTeeth);
                        dismiss();
                    }
                }
            });
        }

        public static SelectGearTeethDialogFragment newInstance(int chainringTeeth, int cogTeeth) {
            final Bundle arguments = new Bundle();
            arguments.putInt(Arguments.CHAINRING_TEETH, chainringTeeth);
            arguments.putInt(Arguments.COG_TEETH, cogTeeth);

            final SelectGearTeethDialogFragment answer = new SelectGearTeethDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }
    }

    public interface GearTeethSelectedCallbacks {
        /**
         * Receives two positive tooth counts; the OK handler never calls it with 0 or a negative
         * count.
         */
        void onGearTeehSelected(int chainringTeeth, int cogTeeth);
    }

    public interface SelectStartingKilometerCallbacks {
        /**
         * Receives the chosen value on OK, or the starting value unchanged on Cancel.
         */
        void onStartingKilometerSelected(double kilometer);
    }

    /**
     * Asks for a starting kilometre below a maximum. Both buttons report a value, Cancel reporting
     * the starting one.
     */
    public static class SelectStartingKilometerDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectStartingKilometerDialogFragment.class);


        private EditText numberInput;

        static SelectStartingKilometerDialogFragment newInstance(double initialValue, double maxValue) {

            final Bundle arguments = new Bundle();
            arguments.putDouble(Arguments.INITIAL_VALUE, initialValue);
            arguments.putDouble(Arguments.MAX_VALUE, maxValue);

            final SelectStartingKilometerDialogFragment answer = new SelectStartingKilometerDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final View view = View.inflate(getActivity(), R.layout.fragment_select_decimal_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);

            double initialValue = getArguments().getDouble(Arguments.INITIAL_VALUE);
            // String concatenation uses Double.toString, so 0 shows as "0.0" and 12.5 as "12.5".
            numberInput.setText(""+initialValue);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.start_at);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts from the initial value, which is kept when parsing fails: "abc" or
                    // empty text reports the initial value, after the same maximum check.
                    double kilometer = getArguments().getDouble(Arguments.INITIAL_VALUE);
                    double maxValue = getArguments().getDouble(Arguments.MAX_VALUE);
                    try {
                        // Double.parseDouble always takes '.' as the decimal separator, whatever
                        // the locale.
                        kilometer = Double.parseDouble(numberInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                    // The bound is exclusive: with a maximum of 40, entering "40" shows the toast
                    // and the dialog stays open, while "39.9" is reported.
                    if (kilometer >= maxValue) {
                        try {
                            Toast.makeText(getActivity(), R.string.message_starting_km_too_high, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // nothing
                        }
                    } else {
                        final SelectStartingKilometerCallbacks callbacks = getDialogCallbacks(SelectStartingKilometerDialogFragment.this, SelectStartingKilometerCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onStartingKilometerSelected(kilometer);
                        }
                        dismiss();
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel still calls onStartingKilometerSelected, with the initial value, so
                    // the host gets an answer from either button.
                    double kilometer = getArguments().getDouble(Arguments.INITIAL_VALUE);
                    final SelectStartingKilometerCallbacks callbacks = getDialogCallbacks(SelectStartingKilometerDialogFragment.this, SelectStartingKilometerCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onStartingKilometerSelected(kilometer);
                    }
                    dismiss();
                }
            });
        }

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            static final String MAX_VALUE = KEY_CREATOR.argument("MAX_VALUE");
        }
    }

    public interface SelectPowerCTFOffsetCallbacks {
        /**
         * Called from OK with the parsed offset, or the initial one when the text is not an
         * integer.
         */
        void onPowerOffsetSelected(int powerOffset);
        void onPowerOffsetRejected();
    }

    /**
     * Edits a whole-number power offset; there is no range check, and any text that is not an
     * integer falls back to the initial value.
     */
    public static class SelectPowerCTFOffsetDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectPowerCTFOffsetDialogFragment.class);


        private EditText numberInput;

        static SelectPowerCTFOffsetDialogFragment newInstance(int initialValue) {

            final Bundle arguments = new Bundle();
            arguments.putInt(Arguments.INITIAL_VALUE, initialValue);

            final SelectPowerCTFOffsetDialogFragment answer = new SelectPowerCTFOffsetDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final View view = View.inflate(getActivity(), R.layout.fragment_select_power_ctf_offset_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);

            int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);
            // Concatenation shows the integer as typed, for example -5 as "-5".
            numberInput.setText(""+initialValue);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.power_offset);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int powerOffset = getArguments().getInt(Arguments.INITIAL_VALUE);
                    try {
                        // Integer.parseInt accepts a leading minus, so "-5" gives -5; "5.5" or
                        // empty text fails and keeps the initial value.
                        powerOffset = Integer.parseInt(numberInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                    final SelectPowerCTFOffsetCallbacks callbacks = getDialogCallbacks(SelectPowerCTFOffsetDialogFragment.this, SelectPowerCTFOffsetCallbacks.class);
                    if (callbacks != null) {
                        // The offset is reported without a range check and the dialog then closes
                        // even if no host was found.
                        callbacks.onPowerOffsetSelected(powerOffset);
                    }
                    dismiss();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SelectPowerCTFOffsetCallbacks callbacks = getDialogCallbacks(SelectPowerCTFOffsetDialogFragment.this, SelectPowerCTFOffsetCallbacks.class);
                    if (callbacks != null) {
                        // Cancel reports the rejection, so the host hears from either button.
                        callbacks.onPowerOffsetRejected();
                    }
                    dismiss();
                }
            });
        }

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    /**
     * Indeterminate please-wait spinner with no buttons, so no button styling is applied.
     */
    public static class ConnectionProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.message_please_wait));
            dialog.setIndeterminate(true);

            return dialog;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);

            final TrainingDialogCallbacks callbacks = getDialogCallbacks(this, TrainingDialogCallbacks.class);
        }

        static ConnectionProgressDialogFragment newInstance() {
            return new ConnectionProgressDialogFragment();
        }
    }

    /**
     * Extends ConfirmExitCallbacks, so a host implementing it also matches the isInstance check in
     * ConfirmExitDialogFragment and receives onExitConfirmed.
     */
    public interface TrainingDialogCallbacks extends ConfirmExitCallbacks {
        void onConnectionAborted();
    }

    /**
     * Wheel picker for a whole number from 0 to 100 that hands the value and the given tag back to
     * its parent fragment or activity.
     */
    public static class NumberPickerDialogFragment extends DialogFragment {

        /**
         * Source of the bundle keys used by Arguments below.
         */
        private static KeyCreator creator = KeyCreator.forClass(NumberPickerDialogFragment.class);

        /**
         * The value reported on OK; set from the arguments and then from each wheel move.
         */
        private int selectedValue;

        interface OnNumberSelectedListener {
            /**
             * valueTag is the string given to newInstance, returned unchanged so the receiver can
             * tell which value was picked.
             */
            void onNumberSelected(int value, String valueTag);
        }

        static NumberPickerDialogFragment newInstance(int selectedValue, String valueTag) {

            final Bundle arguments = new Bundle();
            arguments.putInt(Arguments.SELECTED_VALUE, selectedValue);
            arguments.putString(Arguments.VALUE_TAG, valueTag);

            final NumberPickerDialogFragment answer = new NumberPickerDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Read from the arguments again on each rebuild, so a wheel position not yet confirmed
            // is lost when the fragment is rebuilt.
            selectedValue = getArguments().getInt(Arguments.SELECTED_VALUE);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final NumberPicker numberPicker = new NumberPicker(getActivity());
            // Fixed range of 0 to 100, whatever value the caller passes.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(100);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedValue = newVal;
                }
            });
            // NumberPicker.setValue does not notify the change listener, so selectedValue stays as
            // read from the arguments until the user moves the wheel.
            numberPicker.setValue(getArguments().getInt(Arguments.SELECTED_VALUE));

            builder.setView(numberPicker);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    OnNumberSelectedListener listener = null;

                    // Same order as getDialogCallbacks, parent fragment first and then the
                    // activity; when opened from SelectGearTeethDialogFragment, the parent is that
                    // dialog.
                    final Fragment parent = getParentFragment();
                    if (parent instanceof OnNumberSelectedListener) {
                        listener = (OnNumberSelectedListener) parent;
                    } else {
                        final FragmentActivity parentActivity = getActivity();
                        if (parentActivity instanceof OnNumberSelectedListener) {
                            listener = (OnNumberSelectedListener) parentActivity;
                        }
                    }

                    // With no matching receiver the value is dropped; the builder's listener still
                    // closes the picker.
                    if (listener != null) {
                        listener.onNumberSelected(selectedValue, getArguments().getString(Arguments.VALUE_TAG));
                    }
                }
            });
            // Cancel closes the picker with no report, so the caller's field keeps its old value.
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {

            static final String SELECTED_VALUE = creator.argument("SELECTED_VALUE");
            static final String VALUE_TAG = creator.argument("VALUE_TAG");
        }
    }

    public interface SelectFtpCallbacks {
        /**
         * Receives an FTP strictly above the minimum and at most the maximum given to newInstance.
         */
        void onFtpSelected(int ftp);
    }

    /**
     * Asks for an FTP as a whole number and keeps the dialog open until one in range is entered.
     */
    public static class SelectFtpDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectFtpDialogFragment.class);

        private EditText numberInput;

        static SelectFtpDialogFragment newInstance(int min, int max) {

            final Bundle arguments = new Bundle();
            arguments.putInt(Arguments.MIN_VALUE, min);
            arguments.putInt(Arguments.MAX_VALUE, max);

            final SelectFtpDialogFragment answer = new SelectFtpDialogFragment();
            answer.setArguments(arguments);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Uses the decimal layout, but the OK handler parses with Integer.parseInt, so "250.5"
            // counts as 0.
            final View view = View.inflate(getActivity(), R.layout.fragment_select_decimal_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.message_insert_ftp_before_start);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int min = getArguments().getInt(Arguments.MIN_VALUE);
                    int max = getArguments().getInt(Arguments.MAX_VALUE);
                    // 0 is what remains when parsing fails; with a minimum of 0 or more it always
                    // fails the range check below.
                    int ftp = 0;
                    try {
                        ftp = Integer.parseInt(numberInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                    // With min 100 and max 500: "100" and "501" show the toast, "101" and "500"
                    // are reported. A missing string resource is ignored and the dialog stays
                    // open.
                    if (ftp <= min || ftp > max) {
                        try {
                            String message = getString(R.string.message_invalid_field, getString(R.string.ftp));
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // nothing
                        }
                    } else {
                        final SelectFtpCallbacks callbacks = getDialogCallbacks(SelectFtpDialogFragment.this, SelectFtpCallbacks.class);
                        if (callbacks != null) {
                            // The dialog closes after a valid value even when no host implements
                            // SelectFtpCallbacks.
                            callbacks.onFtpSelected(ftp);
                        }
                        dismiss();
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the dialog with no callback, so the host cannot tell it from
                    // back or touching outside.
                    dismiss();
                }
            });
        }

        private static class Arguments {
            static final String MIN_VALUE = KEY_CREATOR.argument("MIN_VALUE");
            static final String MAX_VALUE = KEY_CREATOR.argument("MAX_VALUE");
        }
    }

    public interface ChallengeAfterTrainingSelectedCallbacks {
        /**
         * accepted is true for the OK button and false for Cancel.
         */
        void onChallengeAfterTrainingSelected(boolean accepted);
    }

    /**
     * Yes/no question asked after a training; both buttons report through one listener.
     */
    public static class ChallengeAfterTrainingDialogFragment extends DialogFragment {

        public static ChallengeAfterTrainingDialogFragment newInstance() {
            return new ChallengeAfterTrainingDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ChallengeAfterTrainingSelectedCallbacks callbacks = getDialogCallbacks(ChallengeAfterTrainingDialogFragment.this, ChallengeAfterTrainingSelectedCallbacks.class);
                    if (callbacks != null) {
                        // Any button other than positive counts as a refusal; back and touching
                        // outside call no button listener and report nothing.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            callbacks.onChallengeAfterTrainingSelected(true);
                        } else {
                            callbacks.onChallengeAfterTrainingSelected(false);
                        }
                    }
                }
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_challenge_launch_question);
            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * Shows one adjustment bar for power, level or difficulty coefficient, chosen from the
     * training type and the trainer. The bar reports to a delegate found like the callbacks of the
     * other dialogs.
     */
    public static class TrainerAdjustmentBarDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainerAdjustmentBarDialogFragment.class);

        /**
         * Found in onCreateDialog and configured in onStart, so it always belongs to the current
         * dialog's view.
         */
        private FullScreenTrainerAdjustmentBar trainerAdjustmentBar;

        public static TrainerAdjustmentBarDialogFragment newInstance(int level, int power, int difficultyCoefficient, int trainingType, Trainer trainer) {
            Bundle bundle = new Bundle();

            bundle.putInt(Arguments.LEVEL, level);
            bundle.putInt(Arguments.POWER, power);
            bundle.putInt(Arguments.DIFFICULTY_COEFFICIENT, difficultyCoefficient);
            bundle.putInt(Arguments.TRAINING_TYPE, trainingType);
            bundle.putParcelable(Arguments.TRAINER, trainer);

            final TrainerAdjustmentBarDialogFragment answer = new TrainerAdjustmentBarDialogFragment();
            answer.setArguments(bundle);

            return answer;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final View view = View.inflate(getContext(), R.layout.v2_fragment_trainer_adjustment_bar_dialog, null);

            trainerAdjustmentBar = (FullScreenTrainerAdjustmentBar) view.findViewById(R.id.trainer_adjustment_bar);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(view);
            // The neutral button is the only one; with a null listener it just closes the dialog.
            // onStart gives it the grey style rather than the red one customizeButtons would use.
            builder.setNeutralButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Runs on every onStart, so the bar is set up again from the arguments each time the
            // dialog becomes visible.
            configureSeekbar();

            // The delegate is null when neither the parent fragment nor the activity implements
            // TrainerAdjustmentBarDelegate, and it is passed to the bar as it is.
            TrainerAdjustmentBar.TrainerAdjustmentBarDelegate delegate = getDialogCallbacks(this, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate.class);
            trainerAdjustmentBar.setDelegate(delegate);

            final Context context = getContext();
            final AlertDialog dialogFragment = (AlertDialog) getDialog();

            Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

            Button neutral = dialogFragment.getButton(Dialog.BUTTON_NEUTRAL);
            if (neutral != null) {
                neutral.setTypeface(typeface);
                neutral.setTextColor(context.getResources().getColor(android.R.color.white));
                neutral.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
        }

        /**
         * Type 1 edits the level, type 0 the power, and any other value except 2 the difficulty
         * coefficient. For type 2 the level is used only when the trainer can change level and its
         * type is 1; for example a trainer of type 0 falls back to the coefficient.
         */
        private void configureSeekbar() {
            int trainingType = getArguments().getInt(Arguments.TRAINING_TYPE);

            if (trainingType == 1) {
                configureSeekbarForLevel();
            } else if (trainingType == 0) {
                configureSeekbarForPower();
            } else if (trainingType == 2) {
                boolean isErgo = ((Trainer) getArguments().getParcelable(Arguments.TRAINER)).getType() == 1;

                if (!canChangeLevel() || !isErgo) {
                    configureSeekbarForDifficultyCoefficient();
                } else {
                    configureSeekbarForLevel();
                }
            } else {
                configureSeekbarForDifficultyCoefficient();
            }
        }

        /**
         * Power runs up to 1700 W in steps of 10; no minimum is set here.
         */
        private void configureSeekbarForPower() {
            trainerAdjustmentBar.setSubtitle(getString(R.string.power));
            trainerAdjustmentBar.setMaximum(1700);
            trainerAdjustmentBar.setStep(10);
            trainerAdjustmentBar.setMeasurementUnit(getString(R.string.unit_watt));

            int power = getArguments().getInt(Arguments.POWER);
            trainerAdjustmentBar.setProgress(power);
        }

        /**
         * Starts with the range 1 to 8. A trainer that cannot change level hides the bar with
         * INVISIBLE, which keeps its space. Otherwise the trainer's limits replace the defaults: a
         * trainer with minimum 1 and maximum 16 gives 1 to 16, while a maximum of 0 or less keeps
         * 8.
         */
        private void configureSeekbarForLevel() {
            trainerAdjustmentBar.setSubtitle(getString(R.string.level));
            trainerAdjustmentBar.setMaximum(8);
            trainerAdjustmentBar.setMinimum(1);

            Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
            // Without a trainer the default range stays and no progress is set.
            if (trainer != null) {
                if (!canChangeLevel()) {
                    trainerAdjustmentBar.setVisibility(View.INVISIBLE);
                } else {
                    if (trainer.getMaxLevel() > 0) {
                        trainerAdjustmentBar.setMaximum(trainer.getMaxLevel());
                    }
                    trainerAdjustmentBar.setMinimum(trainer.getMinLevel());
                    int level = getArguments().getInt(Arguments.LEVEL);
                    trainerAdjustmentBar.setProgress(level);
                }
            }
        }

        /**
         * Percentage from 10 to 200 in steps of 5; the stored coefficient becomes the starting
         * position.
         */
        private void configureSeekbarForDifficultyCoefficient() {
            trainerAdjustmentBar.setSubtitle(getString(R.string.difficulty_coefficient));
            trainerAdjustmentBar.setMinimum(10);
            trainerAdjustmentBar.setMaximum(200);
            trainerAdjustmentBar.setStep(5);
            trainerAdjustmentBar.setMeasurementUnit("%");

            int difficultyCoefficient = getArguments().getInt(Arguments.DIFFICULTY_COEFFICIENT);
            trainerAdjustmentBar.setProgress(difficultyCoefficient);
        }

        /**
         * False when no trainer was passed, so that case never edits the level.
         */
        private boolean canChangeLevel() {
            Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
            return trainer != null && trainer.canChangeLevel();
        }

        private static class Arguments {

            public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
            public static final String DIFFICULTY_COEFFICIENT = KEY_CREATOR.argument("DIFFICULTY_COEFFICIENT");
            public static final String LEVEL = KEY_CREATOR.argument("LEVEL");
            public static final String POWER = KEY_CREATOR.argument("POWER");
            public static final String TRAINING_TYPE = KEY_CREATOR.argument("TRAINING_TYPE");
        }
    }
}
