/*
 * Builds the challenge-related alert dialogs as DialogFragments: confirmations for launching,
 * accepting and rejecting a challenge, a message notice, and two single-choice filter pickers. A
 * singleton factory hands out fragments whose inputs travel in the arguments Bundle, so the inputs
 * are still there when the framework recreates a fragment. When a positive button is pressed, the
 * fragment looks up a callback interface at that moment, first on its parent fragment and then on
 * its activity, and drops the event if neither implements it. Every fragment restyles its buttons
 * in onStart, once the dialog has been shown and its buttons exist. The two pickers translate
 * between external filter values and list row positions in both directions and keep the row in
 * saved state.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;

/**
 * Holds no per-dialog state: each public factory method just forwards to the matching fragment's
 * static newInstance, so callers outside the package can create the fragments without touching
 * their package-private constructors.
 */
public class ChallengeDialogFactory {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ChallengeDialogFactory instance;

    private ChallengeDialogFactory() {
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static ChallengeDialogFactory getInstance() {
        if (instance == null) {
            instance = new ChallengeDialogFactory();
        }
        return instance;
    }

    /**
     * Resolves the host that should receive a dialog's result, cast to the requested interface.
     * The parent fragment wins even when the activity also implements the interface. Returns null
     * when neither does, and every caller in this file checks for that before calling back.
     */
    private static <T> T getDialogCallbacks(final DialogFragment fragment, final Class<T> callbacks) {
        T callbacksResult;
        // For a dialog shown directly by an activity, this is null. isInstance(null) is false, so
        // the lookup falls through to the activity.
        Fragment target = fragment.getParentFragment();
        if (callbacks.isInstance(target)) {
            callbacksResult = callbacks.cast(target);
        } else {
            final FragmentActivity activity = fragment.getActivity();
            if (callbacks.isInstance(activity)) {
                callbacksResult = callbacks.cast(activity);
            } else {
                // No host implements the interface, so the caller skips the callback and the click
                // only dismisses the dialog.
                callbacksResult = null;
            }
        }

        return callbacksResult;
    }

    /**
     * Gives every existing button the same typeface and white text. Negative buttons get the grey
     * background; positive and neutral buttons get the red one. Both arguments are checked because
     * getDialog or getActivity can return null.
     */
    private static void customizeButtons(final AlertDialog dialog, final Context context) {
        if (dialog == null || context == null) {
            return;
        }

        // The typeface is looked up once and shared by all three buttons.
        Typeface regularTypeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

        // getButton returns null for a button that was never added to the builder, for example the
        // negative button of a plain message dialog, so each button is checked on its own.
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTypeface(regularTypeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_grey_button_bg);
        }

        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTypeface(regularTypeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }

        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTypeface(regularTypeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }
    }

    public DialogFragment newChallengeAcceptDialogFragment(final Challenge challenge) {
        return ChallengeAcceptDialogFragment.newInstance(challenge);
    }

    public DialogFragment newChallengeRejectDialogFragment(final Challenge challenge) {
        return ChallengeRejectDialogFragment.newInstance(challenge);
    }

    public DialogFragment newChallengeSelectUserDialogFragment(final User user) {
        return ChallengeSelectUserDialogFragment.newInstance(user);
    }

    /**
     * initialValue is an external history-type value such as 2, 3 or 6, not a row position; the
     * fragment translates it.
     */
    public DialogFragment newSelectHistoryTypeDialogFragment(final int initialValue) {
        return SelectHistoryTypeDialogFragment.newInstance(initialValue);
    }

    /**
     * initialValue is an external state value (0, 1 or 2), which the fragment maps to a row.
     */
    public DialogFragment newSelectChallengeStateDialogFragment(final int initialValue) {
        return SelectChallengeStateDialogFragment.newInstance(initialValue);
    }

    /**
     * Always creates the plain type, which shows the given text with a single OK button and sends
     * no callback.
     */
    public DialogFragment newMessageDialogFragment(final String message) {
        return ChallengeMessageDialogFragment.newInstance(message);
    }

    /**
     * Host interface for the two filter pickers. The state picker calls only onStateSelected, and
     * the history picker calls only onHistoryTypeSelected, so one host can serve both.
     */
    public interface SelectedFilterCallbacks {
        void onStateSelected(final int state);

        void onHistoryTypeSelected(final int filterSelected);
    }

    /**
     * Single-choice picker for the challenge state. The list order (all, accepted, pending)
     * differs from the external values, so both directions are mapped by hand.
     */
    public static class SelectChallengeStateDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectHistoryTypeDialogFragment.class);
        /**
         * Row position in the list, not the external state value. It changes with each tap but is
         * reported only when OK is pressed.
         */
        private int selectedIndex;

        static SelectChallengeStateDialogFragment newInstance(int initialValue) {
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, initialValue);

            final SelectChallengeStateDialogFragment fragment = new SelectChallengeStateDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // After recreation, the row the user last tapped is restored instead of the initial
            // value from the arguments.
            if (savedInstanceState != null) {
                selectedIndex = savedInstanceState.getInt(Keys.SELECTED_INDEX);
            } else {
                final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);
                // Maps external value to row: 1 goes to row 2 (pending), 2 goes to row 1
                // (accepted), and anything else goes to row 0 (all). For example, an initial value
                // of 7 preselects row 0.
                switch (initialValue) {
                    case 1:
                        selectedIndex = 2;
                        break;
                    case 2:
                        selectedIndex = 1;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.state);
            builder.setSingleChoiceItems(new String[]{
                            getString(R.string.all_pf), getString(R.string.accepted_challenges),
                            getString(R.string.pending_challenge)},
                    selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only records the tap. The dialog stays open and nothing is reported
                            // until OK is pressed.
                            selectedIndex = which;
                        }
                    });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final SelectedFilterCallbacks callbacks = getDialogCallbacks(SelectChallengeStateDialogFragment.this, SelectedFilterCallbacks.class);
                        if (callbacks != null) {
                            final int index;
                            // Inverse of the mapping above, so a value round-trips: an initial
                            // value of 1 opens on row 2 and, if left unchanged, sends 1 again. An
                            // unknown initial value such as 7 comes back as 0.
                            switch (selectedIndex) {
                                case 1:
                                    index = 2;
                                    break;
                                case 2:
                                    index = 1;
                                    break;
                                default:
                                    index = 0;
                                    break;
                            }
                            callbacks.onStateSelected(index);
                        }
                    }
                }
            });

            // There is no negative button; dismissing by back or an outside touch sends no
            // callback.
            return builder.create();
        }

        /**
         * Saves the row, not the external value, which matches how onCreateDialog reads it back.
         */
        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(Keys.SELECTED_INDEX, selectedIndex);
        }

        /**
         * super.onStart() shows the dialog, so its buttons exist only from here on and can be
         * restyled.
         */
        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        /**
         * The saved-state key and the argument key below are built by the same KeyCreator but
         * through different methods.
         */
        private static class Keys {
            final static String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        private static class Arguments {
            final static String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    /**
     * Single-choice picker for the training type with four rows (all, program mode, maps courses,
     * video courses), translating between external values and rows like the state picker.
     */
    public static class SelectHistoryTypeDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectHistoryTypeDialogFragment.class);
        /**
         * Row position 0 to 3, saved across recreation and reported only on OK.
         */
        private int selectedIndex;

        static SelectHistoryTypeDialogFragment newInstance(int initialValue) {
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, initialValue);

            final SelectHistoryTypeDialogFragment fragment = new SelectHistoryTypeDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                selectedIndex = savedInstanceState.getInt(Keys.SELECTED_INDEX);
            } else {
                final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);
                // Maps external value to row: 2 goes to row 1, 3 to row 2, 6 to row 3, and every
                // other value to row 0.
                switch (initialValue) {
                    case 2:
                        selectedIndex = 1;
                        break;
                    case 3:
                        selectedIndex = 2;
                        break;
                    case 6:
                        selectedIndex = 3;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.training_type);
            builder.setSingleChoiceItems(new String[]{
                            getString(R.string.all_pf), getString(R.string.program_mode),
                            getString(R.string.maps_courses), getString(R.string.video_courses)},
                    selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;
                        }
                    });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final SelectedFilterCallbacks callbacks = getDialogCallbacks(SelectHistoryTypeDialogFragment.this, SelectedFilterCallbacks.class);
                        if (callbacks != null) {
                            final int index;
                            // Maps row to external value: row 1 gives 2, row 2 gives 3, row 3
                            // gives 6. Row 0 gives -3, so an initial value of -3 round-trips,
                            // while an initial value of 4 opens on row 0 and comes back as -3.
                            switch (selectedIndex) {
                                case 1:
                                    index = 2;
                                    break;
                                case 2:
                                    index = 3;
                                    break;
                                case 3:
                                    index = 6;
                                    break;
                                default:
                                    index = -3;
                                    break;
                            }
                            callbacks.onHistoryTypeSelected(index);
                        }
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(Keys.SELECTED_INDEX, selectedIndex);
        }

        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Keys {
            final static String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        private static class Arguments {
            final static String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }
    }

    /**
     * Implemented by the host that starts a challenge against the chosen user.
     */
    public interface ChallengeSelectUserDialogCallbacks {
        void onUserChallengeConfirmed(final User user);
    }

    /**
     * Asks the user to confirm launching a challenge; the User is carried in the arguments until
     * the user confirms.
     */
    public static class ChallengeSelectUserDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeSelectUserDialogFragment.class);

        /**
         * The user goes into the arguments as a Parcelable, so User must be Parcelable and is
         * restored after recreation along with the fragment.
         */
        static ChallengeSelectUserDialogFragment newInstance(final User user) {
            final Bundle args = new Bundle();
            args.putParcelable(Arguments.USER, user);

            final ChallengeSelectUserDialogFragment fragment = new ChallengeSelectUserDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_challenge_launch_question);
            // One listener serves both buttons and acts only on the positive one, so Cancel just
            // lets the dialog dismiss.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The host is resolved at click time rather than when the dialog is built,
                        // so after recreation the current parent or activity is used.
                        final ChallengeSelectUserDialogCallbacks callbacks = getDialogCallbacks(ChallengeSelectUserDialogFragment.this, ChallengeSelectUserDialogCallbacks.class);
                        if (callbacks != null) {
                            // The User handed back is read from the arguments, not held in a
                            // field.
                            callbacks.onUserChallengeConfirmed(getArguments().getParcelable(Arguments.USER));
                        }
                    }
                }
            };
            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            public final static String USER = KEY_CREATOR.key("USER");
        }
    }

    /**
     * Shared by the accept and reject dialogs. Each dialog calls only its own method, so the host
     * tells the outcome apart by which method is called.
     */
    public interface ChallengeAcceptRejectDialogCallbacks {
        void onChallengeRejected(final Challenge challenge);

        void onChallengeAccepted(final Challenge challenge);
    }

    /**
     * Confirmation before rejecting a challenge. The challenge travels in the arguments, and only
     * OK reports it.
     */
    public static class ChallengeRejectDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeRejectDialogFragment.class);

        static ChallengeRejectDialogFragment newInstance(final Challenge challenge) {
            final Bundle args = new Bundle();
            args.putParcelable(Arguments.CHALLENGE, challenge);

            final ChallengeRejectDialogFragment fragment = new ChallengeRejectDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_challenge_reject_confirm);
            // Cancel shares this listener but fails the BUTTON_POSITIVE check, so it only
            // dismisses.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final ChallengeAcceptRejectDialogCallbacks callbacks = getDialogCallbacks(ChallengeRejectDialogFragment.this, ChallengeAcceptRejectDialogCallbacks.class);
                        if (callbacks != null) {
                            // The challenge handed back comes from the arguments at click time.
                            callbacks.onChallengeRejected(getArguments().getParcelable(Arguments.CHALLENGE));
                        }
                    }
                }
            };
            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            public final static String CHALLENGE = KEY_CREATOR.key("CHALLENGE");
        }
    }

    /**
     * Confirmation before accepting a challenge. It is built the same way as the reject dialog but
     * calls onChallengeAccepted instead.
     */
    public static class ChallengeAcceptDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeAcceptDialogFragment.class);

        static ChallengeAcceptDialogFragment newInstance(final Challenge challenge) {
            final Bundle args = new Bundle();
            args.putParcelable(Arguments.CHALLENGE, challenge);

            final ChallengeAcceptDialogFragment fragment = new ChallengeAcceptDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_challenge_accept_confirm);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK reaches the host; Cancel falls through and the dialog simply closes.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final ChallengeAcceptRejectDialogCallbacks callbacks = getDialogCallbacks(ChallengeAcceptDialogFragment.this, ChallengeAcceptRejectDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onChallengeAccepted(getArguments().getParcelable(Arguments.CHALLENGE));
                        }
                    }
                }
            };
            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {
            public final static String CHALLENGE = KEY_CREATOR.key("CHALLENGE");
        }
    }

    /**
     * Only dialogs of type TYPE_CHECKOUT_NEW_CHALLENGES call this, when their positive button is
     * pressed.
     */
    public interface ChallengeMessageCallbacks {
        void onGoToReceivedChallengesSelected();
    }

    /**
     * Shows a text message in a custom layout. The type argument decides between a plain notice
     * with OK and a prompt that offers to open received challenges, with a Cancel button.
     */
    public static class ChallengeMessageDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeMessageDialogFragment.class);

        /**
         * Stored in the arguments. Any value other than TYPE_CHECKOUT_NEW_CHALLENGES behaves like
         * the plain type, because the code only checks for equality with 1.
         */
        final static int TYPE_PLAIN = 0;
        final static int TYPE_CHECKOUT_NEW_CHALLENGES = 1;

        public static ChallengeMessageDialogFragment newInstance(final String message) {
            return newInstance(message, TYPE_PLAIN);
        }

        /**
         * The message is ignored when type is TYPE_CHECKOUT_NEW_CHALLENGES, because the body text
         * is replaced by a fixed string.
         */
        public static ChallengeMessageDialogFragment newInstance(final String message, final int type) {
            final Bundle args = new Bundle();
            args.putString(Arguments.MESSAGE, message);
            args.putInt(Arguments.TYPE, type);

            final ChallengeMessageDialogFragment dialog = new ChallengeMessageDialogFragment();
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A missing TYPE argument reads as 0, which is TYPE_PLAIN.
            final int type = getArguments().getInt(Arguments.TYPE);

            final View root = View.inflate(getActivity(), R.layout.v2_fragment_challenge_message_dialog, null);

            final TextView message = (TextView) root.findViewById(R.id.text_view);
            final String msg = getArguments().getString(Arguments.MESSAGE);
            // For the checkout type, the body shows the fixed checkout string, and the positive
            // button below uses that same string as its label.
            message.setText(type == TYPE_CHECKOUT_NEW_CHALLENGES ? getString(R.string.message_checkout_challenges) : msg);

            builder.setView(root);

            final String goToReceivedChallenges = getString(R.string.message_checkout_challenges);
            final String ok = getString(R.string.button_ok);
            // Both types have a positive button, but only the checkout type gets a callback,
            // because the listener checks the type again before calling back.
            builder.setPositiveButton(type == TYPE_CHECKOUT_NEW_CHALLENGES ? goToReceivedChallenges : ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The type is the final local read above, captured by the listener, so
                            // the click sees the same type the dialog was built with.
                            final ChallengeMessageCallbacks callbacks = getDialogCallbacks(ChallengeMessageDialogFragment.this, ChallengeMessageCallbacks.class);
                            if (callbacks != null && type == TYPE_CHECKOUT_NEW_CHALLENGES) {
                                callbacks.onGoToReceivedChallengesSelected();
                            }
                        }
                    });

            if (type == TYPE_CHECKOUT_NEW_CHALLENGES) {
                // A null listener means Cancel only dismisses the dialog and reports nothing.
                builder.setNegativeButton(R.string.button_cancel, null);
            }

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            ChallengeDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        /**
         * Unlike the confirmation dialogs, which use KEY_CREATOR.key, both keys here come from
         * KEY_CREATOR.argument.
         */
        private static class Arguments {
            public final static String MESSAGE = KEY_CREATOR.argument("MESSAGE");
            public final static String TYPE = KEY_CREATOR.argument("TYPE");
        }
    }
}
