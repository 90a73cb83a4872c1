/*
 * Builds a set of dialogs as DialogFragments: number entry, date picker, a list of export and
 * upload actions for one record, a sharing chooser, a history type filter and a plain message.
 * Each dialog is made by a static newInstance that packs its inputs into the fragment arguments,
 * so the framework can recreate it, and the enum singleton only forwards to those factories.
 * Results go back through a callback interface found on the parent fragment first and then on the
 * activity; if neither implements it, the result is dropped. Every dialog restyles its buttons in
 * onStart, once shown, and most keep their current selection across recreation through
 * StateFragment or the saved instance state.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Single-constant enum used as a stateless singleton; each of its methods only delegates to a
 * static newInstance of a nested fragment.
 */
public enum HistoryDialogFactory {
    INSTANCE;

    @NonNull
    public static HistoryDialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A null date is allowed; the picker then opens on the current date.
     */
    @NonNull
    public DialogFragment newSelectDateDialogFragment(@Nullable final Date date, final int tag) {
        return SelectDateDialogFragment.newInstance(date, tag);
    }

    /**
     * The tag comes back unchanged in onNumberSelected, which lets one host tell several number
     * dialogs apart.
     */
    @NonNull
    public DialogFragment newSelectNumberDialogFragment(final int number, @NonNull final String title, final int tag) {
        return SelectNumberDialogFragment.newInstance(number, title, tag);
    }

    /**
     * The record decides which actions are listed; hasIssues only matters for records whose type
     * is neither 5 nor 7.
     */
    @NonNull
    public DialogFragment newSelectExportTypeDialogFragment(@Nullable final HistoryRecord record, final boolean hasIssues) {
        return SelectExportTypeDialogFragment.newInstance(record, hasIssues);
    }


    @NonNull
    public DialogFragment newSelectSharingDialogFragment() {
        return SelectSharingDialogFragment.newInstance();
    }

    /**
     * selectedType is a history type value, not a list position; the dialog translates between the
     * two, with a different table when challengeMode is true.
     */
    @NonNull
    public DialogFragment newSelectHistoryTypeFragment(final int selectedType, final boolean challengeMode) {
        return SelectHistoryTypeDialogFragment.newInstance(selectedType, challengeMode);
    }

    /**
     * Without a tag, onMessageDismissed receives null, since the TAG argument is never set.
     */
    @NonNull
    public DialogFragment newMessageDialogFragment(@NonNull final String message) {
        return MessageDialogFragment.newInstance(message);
    }

    @NonNull
    public DialogFragment newMessageDialogFragment(@NonNull final String message, @NonNull final String tag) {
        return MessageDialogFragment.newInstance(message, tag);
    }



    /**
     * Lets the user type an integer and reports it through
     * SelectedFilterCallbacks.onNumberSelected, with -1 for cancel or for text that is not a valid
     * int.
     */
    public static class SelectNumberDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectNumberDialogFragment.class);

        /**
         * Bound in onCreateDialog; onClick reads it directly, so the dialog must be built before
         * any click arrives.
         */
        private EditText numberInput;

        /**
         * Last value that parsed, updated while typing and saved in onSaveInstanceState so an edit
         * survives recreation.
         */
        private int selectedValue;

        /**
         * Inputs go in the arguments bundle rather than fields because the framework recreates the
         * fragment through its no-argument constructor and restores only its arguments.
         */
        public static SelectNumberDialogFragment newInstance(
                final int number, final String title, final int tag) {
            Bundle arguments = new Bundle();
            arguments.putInt(Arguments.VALUE, number);
            arguments.putString(Arguments.TITLE, title);
            arguments.putInt(Arguments.TAG, tag);

            SelectNumberDialogFragment dialogFragment = new SelectNumberDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        /**
         * Empty or unparsable text, such as "-" or 99999999999 which exceeds int range, leaves
         * selectedValue at its previous value instead of clearing it.
         */
        @Override
        public void afterTextChanged(final Editable s) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    selectedValue = Integer.parseInt(s.toString());
                } catch (NumberFormatException ex) {
                    // non rendo valido questo numero
                }
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Saved state, when present, wins over the argument: argument 10, user types 25,
            // recreation restores 25.
            final Bundle state = StateFragment.getState(this);
            selectedValue = getArguments().getInt(Arguments.VALUE);

            if (state != null) {
                selectedValue = state.getInt(Arguments.VALUE);
            }

            final View view =
                    View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);
            // The text is set before the watcher is attached, so filling the field does not
            // trigger afterTextChanged.
            numberInput.setText(Integer.toString(selectedValue));
            numberInput.addTextChangedListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(com.torritix.myetraining.v2.dialog.HistoryDialogFactory.SelectNumberDialogFragment.Arguments.TITLE));
            builder.setView(view);

            // Both buttons use this fragment as listener; onClick tells them apart by the which
            // value.
            builder.setPositiveButton(R.string.button_ok, this);
            builder.setNegativeButton(R.string.button_cancel, this);

            return builder.create();
        }

        @Override
        public void onClick(@NonNull final DialogInterface dialog, final int which) {
            SelectedFilterCallbacks callbacks = getDialogCallbacks(this, SelectedFilterCallbacks.class);

            // With no host implementing the callback, the click is ignored and the dialog just
            // closes.
            if (callbacks == null) {
                return;
            }

            // The text is parsed again rather than trusting selectedValue, so an invalid final
            // entry reports -1 instead of the last valid number; typing 12 and then 12a gives -1.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    selectedValue = Integer.parseInt(numberInput.getText().toString());

                    callbacks.onNumberSelected(selectedValue,
                            getArguments().getInt(Arguments.TAG));
                } catch (NumberFormatException ex) {
                    callbacks.onNumberSelected(-1,
                            getArguments().getInt(Arguments.TAG));
                }
            } else {
                // Cancel reports -1 with the same tag, the same value as an unparsable entry.
                callbacks.onNumberSelected(-1,
                        getArguments().getInt(Arguments.TAG));
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull final Bundle outState) {
            super.onSaveInstanceState(outState);

            // Stored through StateFragment rather than outState; onCreateDialog reads it back from
            // there.
            Bundle state = new Bundle();
            state.putInt(Arguments.VALUE, selectedValue);

            StateFragment.saveState(state, this);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Called after super.onStart, where DialogFragment shows the dialog, because the
            // AlertDialog buttons exist only once it has been shown; customizeButtons skips any
            // that are still missing.
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        /**
         * Argument keys built by KEY_CREATOR; VALUE doubles as the key of the bundle saved through
         * StateFragment.
         */
        private static class Arguments {

            public static final String TITLE = KEY_CREATOR.argument("TITLE");
            public static final String VALUE = KEY_CREATOR.argument("VALUE");
            public static final String TAG = KEY_CREATOR.argument("TAG");
        }
    }

    /**
     * Shows a DatePickerDialog and reports the picked date, or null on cancel, to
     * SelectedFilterCallbacks or else to SelectDateCallbacks.
     */
    public static class SelectDateDialogFragment
            extends DialogFragment
            implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectDateDialogFragment.class);

        /**
         * Date the picker stands on; loaded from the argument, today or saved state, then replaced
         * on every date change.
         */
        private Date currentDate;

        public static SelectDateDialogFragment newInstance(
                @Nullable final Date date, final int tag) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(Arguments.DATE, date);
            arguments.putInt(Arguments.TAG, tag);

            SelectDateDialogFragment dialogFragment = new SelectDateDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        /**
         * Calendar.getInstance starts at the current moment, so the result keeps the current time
         * of day with the picked year, month and day; monthOfYear is zero-based as in Calendar, so
         * 0 is January.
         */
        @Override
        public void onDateChanged(@NonNull final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

            try {
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                currentDate = calendar.getTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onClick(@NonNull final DialogInterface dialog, final int which) {

            // If the host implements SelectedFilterCallbacks it takes the result and
            // SelectDateCallbacks is never consulted, even when the host implements both.
            SelectedFilterCallbacks filterCallbacks = getDialogCallbacks(this, SelectedFilterCallbacks.class);
            if (filterCallbacks != null) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // currentDate is the last picked date, or the initial date when the user
                    // changed nothing.
                    filterCallbacks.onDateSelected(currentDate, getArguments().getInt(Arguments.TAG));
                } else {
                    filterCallbacks.onDateSelected(null, getArguments().getInt(Arguments.TAG));
                }
            } else {
                SelectDateCallbacks callbacks = getDialogCallbacks(this, SelectDateCallbacks.class);

                if (callbacks == null) {
                    return;
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callbacks.onDateSelected(currentDate, getArguments().getInt(Arguments.TAG));
                } else {
                    callbacks.onDateSelected(null, getArguments().getInt(Arguments.TAG));
                }
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle state = StateFragment.getState(this);

            // Order matters: the argument first, then today if it was null, then saved state
            // overrides both.
            currentDate = (Date) getArguments().getSerializable(Arguments.DATE);
            if (currentDate == null) {
                currentDate = new Date();
            }

            if (state != null) {
                currentDate = (Date) state.getSerializable(Arguments.DATE);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);

            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = null;
            try {
                // The constructor gets no date-set listener; init registers this fragment as
                // OnDateChangedListener, so every change arrives in onDateChanged instead.
                dialog = new DatePickerDialog(getActivity(), null, year, month, day);
                dialog.getDatePicker().init(year, month, day, this);
            } catch (Exception ex) {
                ex.printStackTrace();
                dialog = null;
            }
            // If building or initialising the picker throws, a picker with fixed values and no
            // change listener is used; currentDate then stays at the loaded value, and that is
            // what OK reports.
            if (dialog == null) {
                dialog = new DatePickerDialog(getActivity(), null, 1970, 1, 1);
            }

            // Replacing both buttons routes them to onClick here; on OK the picker itself is not
            // read, only the tracked currentDate.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), this);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), this);

            return dialog;
        }

        @Override
        public void onSaveInstanceState(@NonNull final Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle state = new Bundle();
            // A null currentDate is saved as null and read back as null in onCreateDialog.
            state.putSerializable(Arguments.DATE, currentDate);

            StateFragment.saveState(state, this);
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        private static class Arguments {

            public static final String DATE = KEY_CREATOR.argument("DATE");
            public static final String TAG = KEY_CREATOR.argument("TAG");
        }
    }

    /**
     * Lists export, upload, share and other actions for one record and turns the chosen entry into
     * a ShareExportCallbacks call when OK is pressed.
     */
    public static class SelectExportTypeDialogFragment extends DialogFragment {

        /**
         * Filled once in onCreate from the arguments; onCreateDialog shows the labels in the same
         * order, so a list position indexes this list directly.
         */
        private final List<Item> items = new ArrayList<>();
        /**
         * -1 means no row is checked; setSingleChoiceItems then shows none checked and OK does
         * nothing.
         */
        private int selectedIndex = -1;

        /**
         * Pairs a label with an action id; the ids are local and differ from the values sent to
         * onExportTypeSelected, so FIT is 9 here but is reported as 5.
         */
        private static class Item {
            public static final int EXPORT_CSV = 0;
            public static final int EXPORT_TCX = 1;
            public static final int DIRECT_STRAVA = 2;
            public static final int DIRECT_MAP_MY_RIDE = 3;
            public static final int SHARE = 4;
            public static final int GENERATE_TRAINING = 5;
            public static final int LAUNCH_CHALLENGE = 6;
            public static final int DIRECT_TRAINING_PEAKS = 7;
            public static final int FORCE_SYNC = 8;
            public static final int FIT = 9;

            private final int id;
            private final String text;

            public Item(final int id, final String text) {
                this.id = id;
                this.text = text;
            }
        }

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectExportTypeDialogFragment.class);

        static SelectExportTypeDialogFragment newInstance(@Nullable final HistoryRecord record,
                                                          final boolean hasIssues) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(Arguments.RECORD, record);
            arguments.putBoolean(Arguments.HAS_ISSUES, hasIssues);

            SelectExportTypeDialogFragment dialogFragment = new SelectExportTypeDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        private static class Keys {

            public static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        private static class Arguments {

            static final String RECORD = KEY_CREATOR.key("RECORD");
            static final String HAS_ISSUES = KEY_CREATOR.key("HAS_ISSUES");
        }

        /**
         * Public no-argument constructor, needed for the framework to recreate the fragment.
         */
        public SelectExportTypeDialogFragment() {
        }

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Only the checked position is saved; the items list is rebuilt below from the same
            // arguments in the same order, so the restored position still points at the same
            // entry.
            Bundle state = StateFragment.getState(this);
            if (state != null) {
                selectedIndex = state.getInt(Keys.SELECTED_INDEX);
            }

            HistoryRecord record = null;
            // -2 is used when there is no record; it matches neither 5 nor 7, so a missing record
            // gets the default list.
            int type = -2;

            final Bundle extras = getArguments();
            if (extras != null) {
                record = extras.getParcelable(Arguments.RECORD);
            }
            if (record != null) {
                type = record.getType();
            }

            // Record type 5 gets every entry of the default list plus generate training, but never
            // force sync.
            if (type == 5) {
                items.add(new Item(Item.EXPORT_CSV, getString(R.string.button_export_csv)));
                items.add(new Item(Item.EXPORT_TCX, getString(R.string.button_export_tcx)));
                items.add(new Item(Item.FIT, getString(R.string.button_export_fit)));
                items.add(new Item(Item.DIRECT_STRAVA, getString(R.string.upload_strava)));
                items.add(new Item(Item.DIRECT_MAP_MY_RIDE, getString(R.string.upload_map_my_ride)));
                items.add(new Item(Item.DIRECT_TRAINING_PEAKS, getString(R.string.upload_training_peaks)));
                items.add(new Item(Item.SHARE, getString(R.string.button_share)));
                items.add(new Item(Item.GENERATE_TRAINING, getString(R.string.button_generate_training)));
            } else if (type == 7) {
                items.add(new Item(Item.EXPORT_CSV, getString(R.string.button_export_csv)));
                items.add(new Item(Item.SHARE, getString(R.string.button_share)));
            } else {
                items.add(new Item(Item.EXPORT_CSV, getString(R.string.button_export_csv)));
                items.add(new Item(Item.EXPORT_TCX, getString(R.string.button_export_tcx)));
                items.add(new Item(Item.FIT, getString(R.string.button_export_fit)));
                items.add(new Item(Item.DIRECT_STRAVA, getString(R.string.upload_strava)));
                items.add(new Item(Item.DIRECT_MAP_MY_RIDE, getString(R.string.upload_map_my_ride)));
                items.add(new Item(Item.DIRECT_TRAINING_PEAKS, getString(R.string.upload_training_peaks)));
                items.add(new Item(Item.SHARE, getString(R.string.button_share)));

                // The force-sync entry appears only when a record is given, that record has an
                // empty ws id, and the caller passed hasIssues. That flag is stored under
                // HAS_ISSUES.
                boolean hasIssues = extras.getBoolean(Arguments.HAS_ISSUES);
                if (record != null) {
                    if (TextUtils.isEmpty(record.getWsId()) && hasIssues) {
                        items.add(new Item(Item.FORCE_SYNC, " Force sync"));
                    }
                }
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.button_export));

            // Labels are copied in list order, so row i in the dialog is items.get(i).
            final String[] itemsString = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemsString[i] = items.get(i).text;
            }

            builder.setSingleChoiceItems(itemsString, selectedIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Only remembers the row; the action waits for OK.
                    selectedIndex = which;
                }
            });

            // Shared by OK and Cancel; only BUTTON_POSITIVE acts, so Cancel closes without any
            // callback.
            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ShareExportCallbacks callbacks =
                            getDialogCallbacks(SelectExportTypeDialogFragment.this, ShareExportCallbacks.class);
                    if (callbacks == null) {
                        return;
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The range check covers the -1 start value, when OK is pressed with no
                        // row checked.
                        if (selectedIndex >= 0 && selectedIndex < items.size()) {
                            Item selectedItem = items.get(selectedIndex);

                            // Trace: in the type 7 list row 1 is SHARE, so OK on that row calls
                            // onSharingRequested and not onExportTypeSelected.
                            if (selectedItem.id == Item.EXPORT_CSV) {
                                callbacks.onExportTypeSelected(0);
                            } else if (selectedItem.id == Item.EXPORT_TCX) {
                                callbacks.onExportTypeSelected(1);
                            } else if (selectedItem.id == Item.FIT) {
                                callbacks.onExportTypeSelected(5);
                            } else if (selectedItem.id == Item.DIRECT_STRAVA) {
                                callbacks.onExportTypeSelected(2);
                            } else if (selectedItem.id == Item.DIRECT_MAP_MY_RIDE) {
                                callbacks.onExportTypeSelected(3);
                            } else if (selectedItem.id == Item.DIRECT_TRAINING_PEAKS) {
                                callbacks.onExportTypeSelected(4);
                            } else if (selectedItem.id == Item.SHARE) {
                                callbacks.onSharingRequested();
                            } else if (selectedItem.id == Item.GENERATE_TRAINING) {
                                callbacks.onGenerateTrainingRequested();
                            } else if (selectedItem.id == Item.LAUNCH_CHALLENGE) {
                                callbacks.onChallengeRequested();
                            } else if (selectedItem.id == Item.FORCE_SYNC) {
                                callbacks.onForcedSyncSelected();
                            }
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, dialogListener);
            builder.setNegativeButton(R.string.button_cancel, dialogListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        @Override
        public void onSaveInstanceState(@NonNull final Bundle outState) {
            super.onSaveInstanceState(outState);

            Bundle state = new Bundle();
            // Saved through StateFragment and read back in onCreate before the dialog is rebuilt.
            state.putInt(Keys.SELECTED_INDEX, selectedIndex);

            StateFragment.saveState(state, this);
        }
    }

    /**
     * Shows three custom sharing buttons and reports a fixed index per button through
     * ShareCallbacks.
     */
    public static class SelectSharingDialogFragment extends DialogFragment {

        static SelectSharingDialogFragment newInstance() {
            return new SelectSharingDialogFragment();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    // Stays -1 for an unknown view id, the same value the cancel button sends.
                    int selectedSharing = -1;

                    final int id = v.getId();
                    if (id == R.id.facebook_button) {
                        Logging.verbose("Cliccato pulsante fb");
                        selectedSharing = 0;
                    } else if (id == R.id.google_plus_button) {
                        Logging.verbose("Cliccato pulsante g+");
                        selectedSharing = 1;
                    } else if (id == R.id.twitter_button) {
                        Logging.verbose("Cliccato pulsante tw");
                        selectedSharing = 2;
                    }

                    // The callback is looked up at click time; this listener does not dismiss the
                    // dialog.
                    ShareCallbacks callbacks = getDialogCallbacks(SelectSharingDialogFragment.this, ShareCallbacks.class);

                    if (callbacks != null) {
                        callbacks.onSharingTypeSelected(selectedSharing);
                    }
                }
            };

            // findViewById results are used without null checks, so the layout must contain all
            // three button ids.
            final View view = View.inflate(getActivity(), R.layout.v2_fragment_select_sharing_dialog, null);
            view.findViewById(R.id.facebook_button).setOnClickListener(clickListener);
            view.findViewById(R.id.twitter_button).setOnClickListener(clickListener);
            view.findViewById(R.id.google_plus_button).setOnClickListener(clickListener);

            builder.setView(view);
            // A neutral rather than negative button, so customizeButtons gives it the red
            // background.
            builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull final DialogInterface dialog, final int which) {
                    ShareCallbacks callbacks = getDialogCallbacks(SelectSharingDialogFragment.this, ShareCallbacks.class);

                    if (callbacks != null) {
                        callbacks.onSharingTypeSelected(-1);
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
    }

    /**
     * Filters by history type: shows a list of type labels and reports the chosen history type,
     * translating between type values and list positions with one pair of tables for normal mode
     * and one for challenge mode.
     */
    public static class SelectHistoryTypeDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectHistoryTypeDialogFragment.class);

        /**
         * A list position, not a history type; kept in the framework's saved instance state.
         */
        private int selectedIndex;

        static SelectHistoryTypeDialogFragment newInstance(
                final int selectedType, final boolean challengeMode) {
            Bundle arguments = new Bundle();
            arguments.putInt(Arguments.INITIAL_VALUE, selectedType);
            arguments.putBoolean(Arguments.CHALLENGE_MODE, challengeMode);

            SelectHistoryTypeDialogFragment dialogFragment = new SelectHistoryTypeDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        public SelectHistoryTypeDialogFragment() {
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            // On recreation the saved position is used as is and the type-to-row mapping is
            // skipped.
            if (savedInstanceState != null) {
                selectedIndex = savedInstanceState.getInt(Keys.SELECTED_INDEX);
            } else {
                // maps the history type to its position in the list
                final int historyType = getArguments().getInt(Arguments.INITIAL_VALUE);
                if (!getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {
                    // Normal mode: type 0 maps to row 3 and type 4 to row 7; any other value,
                    // including -2, selects row 0.
                    switch (historyType) {
                        case 0:
                            selectedIndex = 3;
                            break;
                        case 1:
                            selectedIndex = 1;
                            break;
                        case 2:
                            selectedIndex = 4;
                            break;
                        case 3:
                            selectedIndex = 2;
                            break;
                        case 4:
                            selectedIndex = 7;
                            break;
                        case 5:
                            selectedIndex = 5;
                            break;
                        case 6:
                            selectedIndex = 6;
                            break;
                        case 7:
                            selectedIndex = 8;
                            break;
                        case 8:
                            selectedIndex = 9;
                            break;
                        default:
                            selectedIndex = 0;
                            break;
                    }
                } else {
                    // Challenge mode covers only types 2, 3 and 6, at rows 1 to 3; anything else
                    // selects row 0.
                    switch (historyType) {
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
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.training_type);

            String[] items;
            // Ten labels in normal mode and four in challenge mode; their order must match the
            // switch tables before and after, or a row reports the wrong type.
            if (!getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {

                List<String> list = new ArrayList<>();
                list.add(getString(R.string.all));
                list.add(getString(R.string.level_mode));
                list.add(getString(R.string.maps_courses));
                list.add(getString(R.string.power_mode));
                list.add(getString(R.string.program_mode));
                list.add(getString(R.string.training_test));
                list.add(getString(R.string.video_courses));
                list.add(getString(R.string.conconi_test));
                list.add(getString(R.string.pedaling_analysis));
                list.add(getString(R.string.ftp_test));

                items = list.toArray(new String[list.size()]);

            } else {
                items = new String[]{
                        getString(R.string.all_pf),
                        getString(R.string.program_mode),
                        getString(R.string.maps_courses),
                        getString(R.string.video_courses)};
            }
            builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    selectedIndex = which;
                }
            });

            // Only an OK button; closing by back or outside touch sends no callback.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull final DialogInterface dialog, final int which) {
                    SelectedFilterCallbacks callbacks = getDialogCallbacks(SelectHistoryTypeDialogFragment.this, SelectedFilterCallbacks.class);

                    if (callbacks != null) {

                        int historyType;

                        // maps the list position back to the history type
                        if (!getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {
                            // Inverse of the first table: row 3 gives type 0 and row 7 gives type
                            // 4; row 0 gives -2, which the first table maps back to row 0.
                            switch (selectedIndex) {
                                case 1:
                                    historyType = 1;
                                    break;
                                case 2:
                                    historyType = 3;
                                    break;
                                case 3:
                                    historyType = 0;
                                    break;
                                case 4:
                                    historyType = 2;
                                    break;
                                case 5:
                                    historyType = 5;
                                    break;
                                case 6:
                                    historyType = 6;
                                    break;
                                case 7:
                                    historyType = 4;
                                    break;
                                case 8:
                                    historyType = 7;
                                    break;
                                case 9:
                                    historyType = 8;
                                    break;
                                default:
                                    historyType = -2;
                                    break;
                            }
                        } else {
                            // Row 0 gives -3 here, and the challenge-mode table above maps -3,
                            // like any unknown type, back to row 0.
                            switch (selectedIndex) {
                                case 1:
                                    historyType = 2;
                                    break;
                                case 2:
                                    historyType = 3;
                                    break;
                                case 3:
                                    historyType = 6;
                                    break;
                                default:
                                    historyType = -3;
                                    break;
                            }
                        }

                        callbacks.onHistoryTypeSelected(historyType);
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

        @Override
        public void onSaveInstanceState(@NonNull final Bundle outState) {
            super.onSaveInstanceState(outState);

            // Stored directly in outState, unlike the other dialogs, and read back from
            // savedInstanceState in onCreateDialog.
            outState.putInt(Keys.SELECTED_INDEX, selectedIndex);
        }

        private static class Keys {

            static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        private static class Arguments {

            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            static final String CHALLENGE_MODE = KEY_CREATOR.argument("CHALLENGE_MODE");
        }
    }


    /**
     * Shows a message with one OK button and tells MessageDialogCallbacks when it closes, passing
     * back the optional tag.
     */
    public static class MessageDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(MessageDialogFragment.class);

        static MessageDialogFragment newInstance(
                @NonNull final String message) {
            Bundle arguments = new Bundle();
            arguments.putString(Arguments.MESSAGE, message);

            MessageDialogFragment dialogFragment = new MessageDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        static MessageDialogFragment newInstance(
                @NonNull final String message,
                @NonNull final String tag) {
            Bundle arguments = new Bundle();
            arguments.putString(Arguments.MESSAGE, message);
            arguments.putString(Arguments.TAG, tag);

            MessageDialogFragment dialogFragment = new MessageDialogFragment();
            dialogFragment.setArguments(arguments);
            return dialogFragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getArguments().getString(Arguments.MESSAGE));
            // A null listener only dismisses; the callback is sent from onDismiss instead.
            builder.setPositiveButton(R.string.button_ok, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            customizeButtons((AlertDialog) getDialog(), getActivity());
        }

        /**
         * onDismiss runs for OK, back and outside touch alike, so the host hears of each of these
         * ways of closing.
         */
        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            super.onDismiss(dialog);

            MessageDialogCallbacks callbacks = getDialogCallbacks(this, MessageDialogCallbacks.class);

            if (callbacks != null) {
                // The tag is null when the one-argument newInstance was used.
                callbacks.onMessageDismissed(getArguments().getString(Arguments.TAG));
            }
        }

        private static class Arguments {

            static final String MESSAGE = KEY_CREATOR.argument("MESSAGE");
            static final String TAG = KEY_CREATOR.argument("TAg");
        }
    }


    /**
     * Restyles whichever of the negative, positive and neutral buttons exist with white text and a
     * grey or red background; returns early when called without a dialog or context.
     */
    private static void customizeButtons(@Nullable final AlertDialog dialog, final Context context) {
        if (dialog == null || context == null) {
            return;
        }

        // Fetched from FontCache by file name on every call, before any button is touched.
        final Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_grey_button_bg);
        }

        // Positive and neutral share the red background; only the negative button is grey.
        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }

        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTypeface(typeface);
            button.setTextColor(context.getResources().getColor(android.R.color.white));
            button.setBackgroundResource(R.drawable.v2_red_button_bg);
        }
    }

    /**
     * Looks for the callback on the parent fragment, then on the activity; isInstance is false for
     * null, so a fragment with no parent or no activity falls through, and a null result means the
     * caller drops its result.
     */
    @Nullable
    private static <T> T getDialogCallbacks(@NonNull final DialogFragment fragment, @NonNull final Class<T> callbackType) {
        Fragment possibleTarget = fragment.getParentFragment();
        if (callbackType.isInstance(possibleTarget)) {
            // The unchecked cast follows a successful isInstance check on the same object.
            return (T) possibleTarget;
        }

        FragmentActivity activity = fragment.getActivity();
        if (callbackType.isInstance(activity)) {
            return (T) activity;
        }
        return null;
    }

    /**
     * Implemented by the host of the number, date and history type dialogs; on cancel the number
     * dialog reports -1 and the date dialog reports null.
     */
    public interface SelectedFilterCallbacks {

        void onHistoryTypeSelected(int historyType);

        void onDateSelected(@Nullable Date date, int tag);

        void onNumberSelected(int number, int tag);

    }

    /**
     * Extends ShareCallbacks, so one host can serve both the export dialog and the sharing dialog.
     */
    public interface ShareExportCallbacks extends ShareCallbacks {

        /**
         * Receives values 0 to 5 as set by the export dialog's OK handler, for example 5 for the
         * FIT entry.
         */
        void onExportTypeSelected(int exportType);

        void onGenerateTrainingRequested();

        void onChallengeRequested();

        void onSharingRequested();

        void onForcedSyncSelected();
    }

    public interface ShareCallbacks {

        /**
         * Receives 0, 1 or 2 from the three sharing buttons and -1 from cancel or an unknown
         * button.
         */
        void onSharingTypeSelected(int sharingType);
    }

    public interface MessageDialogCallbacks {

        /**
         * The tag may be null when the message dialog was created without one.
         */
        void onMessageDismissed(String tag);
    }

    /**
     * Fallback for the date dialog, used only when the host does not implement
     * SelectedFilterCallbacks.
     */
    public interface SelectDateCallbacks {

        void onDateSelected(Date result, int tag);
    }
}
