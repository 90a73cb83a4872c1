/*
 * Builds the dialog fragments for the premium and subscription screens: email entry, an unlock
 * prompt, a choice of subscription type, two subscription notices and a coupon message. Each
 * fragment builds an AlertDialog in onCreateDialog and restyles its buttons in onStart through
 * customizeButtons, because a DialogFragment's onStart runs after its dialog is shown and
 * getButton can return the buttons. Results go back through getDialogCallbacks, which looks for
 * the parent fragment and then the activity implementing the matching small callbacks interface;
 * if neither implements it, the result is dropped. Inputs travel in argument Bundles under
 * KeyCreator keys, and the chosen subscription type is kept across recreation through
 * StateFragment.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.FontCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A single enum constant gives one shared factory that the JVM creates exactly once, with no lazy
 * initialisation to guard.
 */
public enum PremiumDialogFactory {
    INSTANCE;

    /**
     * Returns the one constant, so every caller shares the same factory.
     */
    public static PremiumDialogFactory getInstance() {
        return INSTANCE;
    }

    public DialogFragment newEmailDialogFragment() {
        return EmailDialogFragment.newInstance();
    }

    public DialogFragment newAppUnlockDialogFragment() {
        return AppUnlockDialogFragment.newInstance();
    }

    public DialogFragment newSelectSubscriptionTypeDialogFragment() {
        return SelectSubscriptionTypeDialogFragment.newInstance();
    }

    /**
     * The list is copied into an ArrayList inside newInstance, and a null list becomes an empty
     * one, so the caller keeps ownership of the list it passes.
     */
    public DialogFragment newMasterWithSlavesSubscriptionDialogFragment(List<String> slavesEmails) {
        return MasterWithSlavesSubscriptionDialogFragment.newInstance(slavesEmails);
    }

    /**
     * Both addresses go into the argument Bundle, and a null or empty value is shown as an empty
     * string when the dialog is built.
     */
    public DialogFragment newSlaveSubscriptionDialogFragment(String masterEmail, String slaveEmail) {
        return SlaveSubscriptionDialogFragment.newInstance(masterEmail, slaveEmail);
    }

    public DialogFragment newMessageDialogFragment(String message) {
        return MessageDialogFragment.newInstance(message);
    }

    /**
     * Checks the parent fragment before the activity, so a dialog shown from a child fragment
     * manager reports to that fragment even when the activity also implements the interface. With
     * no parent fragment, isInstance(null) is false and the search falls through to the activity.
     * Returns null when neither implements the interface, so every caller must null-check the
     * result.
     */
    private static <T> T getDialogCallbacks(DialogFragment fragment, Class<T> callbacksClass) {
        Fragment parentFragment = fragment.getParentFragment();
        if (callbacksClass.isInstance(parentFragment)) {
            return callbacksClass.cast(parentFragment);
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (callbacksClass.isInstance(activity)) {
                return callbacksClass.cast(activity);
            }
        }

        return null;
    }

    /**
     * Called with the typed address only after it has passed Utils.isValidEmail.
     */
    public interface EmailCallbacks {
        void onEmailInserted(String email);
    }

    /**
     * editText is assigned in onCreateDialog and read in the OK handler installed in onStart; the
     * dialog is always created before onStart runs, so the field is set by then.
     */
    public static class EmailDialogFragment extends DialogFragment {
        private EditText editText;

        static EmailDialogFragment newInstance() {
            return new EmailDialogFragment();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = View.inflate(getActivity(), R.layout.v2_fragment_email_dialog, null);
            editText = view.findViewById(R.id.email_input);
            builder.setView(view);

            // The builder gets null listeners so the buttons exist, but their real handlers are
            // attached in onStart, where they replace the AlertDialog default that dismisses on
            // every click.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            AlertDialog dialog = (AlertDialog) getDialog();

            customizeButtons(dialog, getActivity());

            // Because this listener replaces the button's own handler, an invalid address leaves
            // the dialog open and lets the user correct it; the dialog closes only through the
            // explicit dismiss calls below.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = editText.getText().toString();
                    if (!Utils.getInstance(getActivity()).isValidEmail(email)) {
                        FragmentActivity activity = getActivity();
                        try {
                            Toast.makeText(activity, R.string.message_invalid_email, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // failures while showing the toast are ignored
                        }
                        return;
                    }

                    // If no host implements EmailCallbacks, the address is discarded but the
                    // dialog still closes.
                    EmailCallbacks callback = getDialogCallbacks(EmailDialogFragment.this, EmailCallbacks.class);
                    if (callback != null)
                        callback.onEmailInserted(email);

                    EmailDialogFragment.this.dismiss();
                }
            });

            // The Cancel button is also replaced, so it needs its own dismiss call to close the
            // dialog.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailDialogFragment.this.dismiss();
                }
            });
        }
    }

    public interface UnlockCallbacks {
        void onUnlockSelected();
    }

    /**
     * Unlike the email dialog, this one uses the builder's listener, so AlertDialog closes the
     * dialog after either button and only OK notifies the host.
     */
    public static class AppUnlockDialogFragment extends DialogFragment {

        public static AppUnlockDialogFragment newInstance() {
            Bundle arguments = new Bundle();

            AppUnlockDialogFragment fragment = new AppUnlockDialogFragment();
            fragment.setArguments(arguments);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener unlockListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Cancel needs no work here because the AlertDialog closes itself after the
                    // click.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            UnlockCallbacks callbacks = getDialogCallbacks(AppUnlockDialogFragment.this, UnlockCallbacks.class);
                            if (callbacks != null) {
                                callbacks.onUnlockSelected();
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.yearly_subscription);
            builder.setMessage(R.string.message_purchase_unlock);
            builder.setNegativeButton(R.string.button_cancel, unlockListener);
            builder.setPositiveButton(R.string.button_ok, unlockListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    public interface SelectSubscriptionTypeCallbacks {
        void onSubscriptionTypeSelected(int subscriptionType);
    }

    /**
     * The two checkboxes act as a radio pair whose selection is held in subscriptionType and
     * reported to the host when Purchase is pressed.
     */
    public static class SelectSubscriptionTypeDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectSubscriptionTypeDialogFragment.class);

        // 0 = mobile subscription, 1 = platform subscription
        private int subscriptionType = 1;

        private CheckBox mobileCheckBox;
        private CheckBox platformCheckBox;

        private static class Keys {
            static final String SUBSCRIPTION_TYPE = KEY_CREATOR.key("SUBSCRIPTION_TYPE");
        }

        public static SelectSubscriptionTypeDialogFragment newInstance() {
            Bundle arguments = new Bundle();

            SelectSubscriptionTypeDialogFragment fragment = new SelectSubscriptionTypeDialogFragment();
            fragment.setArguments(arguments);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The selection is restored from StateFragment, which onSaveInstanceState fills,
            // rather than from savedInstanceState; a missing key falls back to 1, the platform
            // type.
            Bundle state = StateFragment.getState(this);
            if (state != null) {
                subscriptionType = state.getInt(Keys.SUBSCRIPTION_TYPE, 1);
            }

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only Purchase reports the selection; a null host means nothing is
                            // reported.
                            SelectSubscriptionTypeCallbacks callbacks = getDialogCallbacks(SelectSubscriptionTypeDialogFragment.this, SelectSubscriptionTypeCallbacks.class);
                            if (callbacks != null) {
                                callbacks.onSubscriptionTypeSelected(subscriptionType);
                            }
                            break;
                    }

                    // There is no neutral button, so both buttons this dialog has lead to the
                    // dismiss call.
                    if ((which == DialogInterface.BUTTON_POSITIVE) || (which == DialogInterface.BUTTON_NEGATIVE)) {
                        SelectSubscriptionTypeDialogFragment.this.dismiss();
                    }
                }
            };

            Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View view = View.inflate(context, R.layout.v3_fragment_select_subscription_type_dialog, null);

            Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
            mobileCheckBox = view.findViewById(R.id.mobile_subscription_checkbox);
            mobileCheckBox.setTypeface(typeface);

            platformCheckBox = view.findViewById(R.id.platform_subscription_checkbox);
            platformCheckBox.setTypeface(typeface);

            // The restored selection is applied before the listeners are attached, so these
            // setChecked calls fire no listener and leave subscriptionType unchanged.
            mobileCheckBox.setChecked(subscriptionType == 0);
            platformCheckBox.setChecked(subscriptionType == 1);

            // Only checking a box changes the type; unchecking leaves it as it was. Example:
            // platform is checked (type 1) and the user taps mobile, so the type becomes 0 and
            // platform is unchecked by code, which fires the platform listener with false and does
            // nothing. If the user then unchecks mobile, both boxes are empty but the type stays 0
            // and Purchase reports 0.
            mobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        subscriptionType = 0;
                        platformCheckBox.setChecked(false);
                    }
                }
            });

            // Mirror of the mobile listener: checking platform sets type 1 and clears mobile,
            // whose listener then sees false and does nothing.
            platformCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        subscriptionType = 1;
                        mobileCheckBox.setChecked(false);
                    }
                }
            });

            builder.setView(view);

            builder.setPositiveButton(R.string.button_purchase, clickListener);
            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getContext());
        }

        /**
         * The selection goes into a separate Bundle passed to StateFragment instead of outState,
         * and onCreateDialog reads it back from there.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle state = new Bundle();
            state.putInt(Keys.SUBSCRIPTION_TYPE, subscriptionType);

            StateFragment.saveState(state, this);
        }
    }

    /**
     * Called when the user presses OK on the notice built from a master and a slave address.
     */
    public interface SlaveSubscriptionDialogCallbacks {
        void onSlaveSubscritionDisplayed();
    }

    public static class SlaveSubscriptionDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SlaveSubscriptionDialogFragment.class);

        private static class Arguments {
            static final String MASTER_EMAIL = KEY_CREATOR.argument("MASTER_EMAIL");
            static final String SLAVE_EMAIL = KEY_CREATOR.argument("SLAVE_EMAIL");
        }

        public static SlaveSubscriptionDialogFragment newInstance(String masterEmail, String slaveEmail) {
            Bundle arguments = new Bundle();

            arguments.putString(Arguments.MASTER_EMAIL, masterEmail);
            arguments.putString(Arguments.SLAVE_EMAIL, slaveEmail);

            SlaveSubscriptionDialogFragment fragment = new SlaveSubscriptionDialogFragment();
            fragment.setArguments(arguments);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Both names default to an empty string so the format call never receives null, which
            // String formatting would print as the word null.
            String masterName = "";
            String slaveName = "";

            Bundle arguments = getArguments();
            if (arguments != null) {
                masterName = arguments.getString(Arguments.MASTER_EMAIL);
                if (TextUtils.isEmpty(masterName)) {
                    masterName = "";
                }

                slaveName = arguments.getString(Arguments.SLAVE_EMAIL);
                if (TextUtils.isEmpty(slaveName)) {
                    slaveName = "";
                }
            }

            // The master address fills the first format argument and the slave address the second.
            builder.setMessage(getString(R.string.message_subscription_slave, masterName, slaveName));
            // The only button; AlertDialog closes the dialog after the click, so the handler just
            // notifies the host if one implements the interface.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SlaveSubscriptionDialogCallbacks callbacks = getDialogCallbacks(SlaveSubscriptionDialogFragment.this,
                            SlaveSubscriptionDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onSlaveSubscritionDisplayed();
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Shows the joined list of addresses passed to newInstance, with a single OK button and no
     * callbacks to the host.
     */
    public static class MasterWithSlavesSubscriptionDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(MasterWithSlavesSubscriptionDialogFragment.class);

        private static class Arguments {
            static final String EMAILS = KEY_CREATOR.argument("EMAILS");
        }

        /**
         * putStringArrayList needs an ArrayList, so the incoming list is copied into one; a null
         * list is stored as an empty list.
         */
        public static MasterWithSlavesSubscriptionDialogFragment newInstance(List<String> slavesEmails) {
            Bundle arguments = new Bundle();

            ArrayList<String> emails = new ArrayList<>();
            if (slavesEmails != null) {
                emails.addAll(slavesEmails);
            }

            arguments.putStringArrayList(Arguments.EMAILS, emails);

            MasterWithSlavesSubscriptionDialogFragment fragment = new MasterWithSlavesSubscriptionDialogFragment();
            fragment.setArguments(arguments);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            StringBuilder emailsStr = new StringBuilder();

            Bundle arguments = getArguments();
            if (arguments != null) {
                ArrayList<String> emails = arguments.getStringArrayList(Arguments.EMAILS);
                if (emails != null) {
                    // Joins the addresses with a comma and a space between them and none after the
                    // last. Example: three addresses a, b and c give "a, b, c", and an empty or
                    // missing list gives an empty string.
                    for (int i = 0; i < emails.size(); i++) {
                        emailsStr.append(emails.get(i));
                        if (i < (emails.size() - 1)) {
                            emailsStr.append(", ");
                        }
                    }
                }
            }

            builder.setMessage(getString(R.string.message_subscription_master_with_slaves, emailsStr.toString()));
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
     * Shows one message under the coupon title with a single Close button and no callbacks to the
     * host.
     */
    public static class MessageDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(MessageDialogFragment.class);

        private static class Arguments {
            static final String MESSAGE = KEY_CREATOR.argument("MESSAGE");
        }

        /**
         * The message is stored as passed; a null or empty value is replaced with an empty string
         * when the dialog is built.
         */
        public static MessageDialogFragment newInstance(String message) {
            Bundle arguments = new Bundle();
            arguments.putString(Arguments.MESSAGE, message);

            MessageDialogFragment messageFragment = new MessageDialogFragment();
            messageFragment.setArguments(arguments);

            return messageFragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            String message = "";

            Bundle arguments = getArguments();
            if (arguments != null) {
                // TextUtils.isEmpty is true for null as well as for an empty string, so both cases
                // end up as an empty string.
                message = arguments.getString(Arguments.MESSAGE);
                if (TextUtils.isEmpty(message)) {
                    message = "";
                }
            }

            builder.setTitle(R.string.coupon);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.button_close, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Returns without doing anything if either the dialog or the context is null, since getDialog
     * and getContext can return null. Each button is null-checked on its own because dialogs built
     * with only a positive button return null for the negative one. Both buttons get the OpenSans
     * regular typeface and white text; the negative one gets the grey background and the positive
     * one the red background.
     */
    private static void customizeButtons(AlertDialog alertDialog, Context context) {
        if ((alertDialog != null) && (context != null)) {
            Typeface regularTypeFace = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

            Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTypeface(regularTypeFace);
                button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
                button.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }

            button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setTypeface(regularTypeFace);
                button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
                button.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }
}
