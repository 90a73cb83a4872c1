/*
 * Shows the advanced settings screen as a list of rows built from the host's current trainer and
 * parameters, and turns taps, switches, swipes and dialog results into event bundles passed to the
 * host's handleEvent. The host is captured in onAttach when the context implements
 * SettingsController. onCreateView builds the list and its swipe handling, onStart fetches the
 * host's parameters, and onResume rebuilds the rows, so the parameters field is set before the
 * first rebuild reads it. A row tap goes from its holder to SettingsAdapter.onItemSelected and
 * then to onSettingSelected, which either opens a dialog in the child fragment manager or sends an
 * event. Dialog results come back through the callback methods, and each of them drops its event
 * when no host is attached.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;
import com.torritix.myetraining.v2.settings.holders.AbstractSettingHolder;
import com.torritix.myetraining.v2.settings.holders.DeleteSettingHolder;
import com.torritix.myetraining.v2.settings.holders.DisclosableHolder;
import com.torritix.myetraining.v2.settings.holders.HeaderHolder;
import com.torritix.myetraining.v2.settings.holders.SettingHolder;
import com.torritix.myetraining.v2.settings.holders.SettingItem;
import com.torritix.myetraining.v2.settings.holders.SwitchSettingHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvancedSettingsFragment extends Fragment implements View.OnClickListener, SettingsDialogFactory.AdvancedSettingsDialogCallbacks,
                                                                  SettingsDialogFactory.CalibrationDialogCallbacks, TrainingDialogFactory.SelectPowerCTFOffsetCallbacks,
                                                                  TrainingDialogFactory.SelectedNumberCallbacks, SettingsDialogFactory.ConfirmDialogCallbacks
{
    /**
     * Host that owns the settings state. It is set in onAttach only when the context implements
     * SettingsController and stays null otherwise, so every event send first checks it for null.
     */
    private SettingsController container;

    /**
     * Parameters taken from the host in onStart. The dialogs in onSettingSelected read them, and
     * so do the adapter's value lookup and power-offset check. They stay null when there is no
     * host, and getSettingValue then shows the no-value text on every row.
     */
    private Parameters parameters;

    /**
     * Created in onCreateView, so it is null until the view exists. updateRealParameters, refresh
     * and onResume all check for that.
     */
    private SettingsAdapter adapter;
    private View backButton;
    private View helpButton;

    /**
     * Produces the fragment-manager tags held in Tags, under which the dialogs are shown.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BasicSettingsFragment.class);

    public static AdvancedSettingsFragment newInstance()
    {
        return new AdvancedSettingsFragment();
    }

    /**
     * Looks up each of the P1, P2 and P3 ids with positionFromSettingId, which returns -1 when no
     * row has that id. Any hit redraws the whole list rather than one row, so with all three
     * present the same full redraw runs three times.
     */
    public void updateRealParameters()
    {
        if(adapter != null)
        {
            if(adapter.positionFromSettingId(Settings.P1) >= 0)
            {
                adapter.notifyDataSetChanged();
            }
            if(adapter.positionFromSettingId(Settings.P2) >= 0)
            {
                adapter.notifyDataSetChanged();
            }
            if(adapter.positionFromSettingId(Settings.P3) >= 0)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds every row from the host's current trainer and parameters. It does nothing until
     * onCreateView has created the adapter.
     */
    public void refresh()
    {
        if(adapter != null)
        {
            adapter.refresh();
        }
    }

    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        // The instanceof check leaves container null for any other host instead of failing on a
        // cast, and every later use tolerates that.
        if(context instanceof SettingsController)
        {
            container = (SettingsController)context;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on each resume lets the rows pick up changes made to the host's trainer or
        // parameters while this screen was paused.
        if(adapter != null)
        {
            adapter.refresh();
        }
    }
    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.v2_fragment_advanced_settings, container, false);

        backButton = root.findViewById(R.id.back_button);
        // The adapter starts with an empty list. Its rows first appear when onResume calls
        // refresh.
        adapter = new SettingsAdapter();
        helpButton = root.findViewById(R.id.help_button);
        RecyclerView   recyclerView   = root.findViewById(R.id.parameters_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Swipe handling for the list. canDismiss decides which rows can be swiped into their
        // delete layout, canCollapse decides which rows already in that layout can be collapsed,
        // and onDismiss applies the change by switching the item's type.
        SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(recyclerView, new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position)
            {
                // Rejects positions outside the current list, including negative ones, before
                // getItem indexes into it.
                if(position >= 0 && position < adapter.items.size())
                {
                    SettingItem item = adapter.getItem(position);
                    int  id  = item.getId();
                    // Only rows for the four device addresses or the power offset qualify, and
                    // only while they show as plain rows. Headers, switches and action rows can
                    // never be swiped. For example, an HR address row of TYPE_PLAIN returns true,
                    // and the same row already in TYPE_DELETE_SETTING returns false.
                    boolean bResult =      (id == Settings.CADENCE_DEVICE_ADDRESS || id == Settings.POWER_DEVICE_ADDRESS ||
                            id == Settings.CSC_DEVICE_ADDRESS     || id == Settings.HR_DEVICE_ADDRESS) ||
                            (id == Settings.POWER_OFFSET);
                    bResult = bResult && (item.getType() == SettingItem.TYPE_PLAIN);
                    return bResult;
                }
                return false;
            }

            @Override
            public boolean canCollapse(int position)
            {
                if(position >= 0 && position < adapter.items.size())
                {
                    SettingItem item = adapter.getItem(position);
                    int  id  = item.getId();
                    // Uses the same five ids as canDismiss, but matches only rows already in their
                    // delete layout, so a row is in exactly one of the two states at any time.
                    boolean bResult = (id == Settings.CADENCE_DEVICE_ADDRESS || id == Settings.POWER_DEVICE_ADDRESS ||
                            id == Settings.CSC_DEVICE_ADDRESS     || id == Settings.HR_DEVICE_ADDRESS) ||
                            (id == Settings.POWER_OFFSET);
                    bResult = bResult && (item.getType() == SettingItem.TYPE_DELETE_SETTING);
                    return bResult;
                }
                return false;
            }

            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, int direction) {
                for (int position : reverseSortedPositions)
                {
                    // Only direction 0 turns a row into its delete layout. Changing the type
                    // changes what getItemViewType reports, so the redraw makes onCreateViewHolder
                    // build a DeleteSettingHolder for that row.
                    if(direction == 0)
                    {
                        adapter.getItem(position).setType(SettingItem.TYPE_DELETE_SETTING);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // The touch listener takes the swipe gestures, and the scroll listener made by the same
        // object is attached as well, so it also learns about list scrolling.
        recyclerView.setOnTouchListener(touchListener);
        recyclerView.addOnScrollListener(touchListener.makeScrollListener());
        return root;
    }

    @Override public void onStart()
    {
        super.onStart();
        if(container != null)
        {
            // Fetched here, after onCreateView and before onResume's refresh. This matters because
            // the adapter reads this field rather than its own copy.
            parameters = container.getParameters();
        }
        // The buttons are non-null at this point because onCreateView always runs before onStart.
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    /**
     * Unlike the other selection callbacks, this one also rebuilds the list, so the circumference
     * row shows its new value straight away.
     */
    @Override
    public void onCircumferenceSelected(int circumference)
    {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_CIRCUMFERENCE);
            event.putInt(SettingsController.Keys.VALUE, circumference);
            container.handleEvent(event);
            refresh();
        }
    }

    /**
     * Sends the chosen serial to the host as UPDATE_SERIAL. The list is not rebuilt here.
     */
    @Override
    public void onSerialSelected(String serial)
    {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_SERIAL);
            event.putString(SettingsController.Keys.VALUE, serial);
            container.handleEvent(event);
        }
    }

    /**
     * Each of the P1, P2 and P3 callbacks wraps its value under Keys.VALUE in its own event type.
     * The host applies the value, and the list is not rebuilt here.
     */
    @Override
    public void onP1Selected(int p1) {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_P1);
            event.putInt(SettingsController.Keys.VALUE, p1);
            container.handleEvent(event);
        }
    }

    @Override
    public void onP2Selected(int p2)
    {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_P2);
            event.putInt(SettingsController.Keys.VALUE, p2);
            container.handleEvent(event);
        }
    }

    @Override
    public void onP3Selected(int p3) {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_P3);
            event.putInt(SettingsController.Keys.VALUE, p3);
            container.handleEvent(event);
        }
    }

    /**
     * Required by CalibrationDialogCallbacks. The flag and values are ignored and no event is
     * sent.
     */
    @Override
    public void onCalibrationParametersSelected(boolean automaticCalibration, int... parameters) {
        // Nothing to do.
    }

    /**
     * Called by the dialog opened for the POWER_OFFSET row. It sends the chosen offset as
     * UPDATE_POWER_CTF_OFFSET, and the row's text changes on the next rebind.
     */
    @Override
    public void onPowerOffsetSelected(int offset)
    {
        if(container != null)
        {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_POWER_CTF_OFFSET);
            event.putInt(SettingsController.Keys.VALUE, offset);
            container.handleEvent(event);
        }
    }

    /**
     * A rejected offset dialog changes nothing, so the stored offset and the row stay as they
     * were.
     */
    @Override
    public void onPowerOffsetRejected()
    {
    }

    @Override
    public void onNumberSelected(double number, int tag)
    {
        // Only tag 0 is acted on, and other tags are ignored. The cast to long truncates toward
        // zero, so a chosen 12.7 is sent as 12.
        if(tag == 0)
        {
            if(container != null)
            {
                Bundle event = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED);
                event.putLong(SettingsController.Keys.VALUE, (long)number);
                container.handleEvent(event);
            }
        }
    }

    @Override
    public void onConfirmDialogClosed(boolean confirmed, String callbackTag, Bundle result)
    {
        // This literal must match the callback tag passed to newConfirmDialogFragment in the
        // EEPROM_READ case. Otherwise the confirmation would never send the read request.
        if("confirm_eeprom_read".equals(callbackTag))
        {
            if(confirmed)
            {
                if(container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.EEPROM_READ_REQUESTED);
                    container.handleEvent(event);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons share this listener, and the clicked view's id picks the event. Any other
        // id is ignored.
        switch(v.getId())
        {
            case R.id.back_button:
            {
                if(container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            }
            case R.id.help_button:
            {
                if(container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Runs for every row tap through SettingsAdapter.onItemSelected. Value rows open a dialog in
     * the child fragment manager, with results returning through the callbacks above. Action rows
     * send an event to the host, and ids without a case, such as VERSION or the switch rows, do
     * nothing.
     */
    private void onSettingSelected(int settingId)
    {
        SettingsDialogFactory factory = SettingsDialogFactory.getInstance();
        switch (settingId)
        {
            case Settings.CIRCUMFERENCE:
            {
                // The circumference dialog opens only when mustRequestCircumference agrees, so a
                // tap on the row can silently do nothing.
                if(mustRequestCircumference())
                {
                    factory.newSelectCircumferenceDialog(parameters.getCircumference()).show(getChildFragmentManager(), Tags.SELECT_CIRCUMFERENCE_DIALOG);
                }
                break;
            }
            case Settings.POWER_OFFSET:
            {
                TrainingDialogFactory powerCTFOffsetFactory = TrainingDialogFactory.getInstance();
                // The dialog starts at the current stored offset, and its result arrives in
                // onPowerOffsetSelected or onPowerOffsetRejected.
                DialogFragment powerOffsetDialog = powerCTFOffsetFactory.newSelectPowerCTFOffsetDialogFragment(parameters.getPowerOffset());
                powerOffsetDialog.show(getChildFragmentManager(), Tags.SELECT_POWER_CTF_OFFSET_DIALOG);
                break;
            }
            case Settings.CADENCE_DEVICE_ADDRESS:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.CADENCE_ADVANCED_PAIRING);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.SMOOTHING:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.SMOOTHING);
                    this.container.handleEvent(event);
                }
                break;
            }
            // All five calibration row ids send the same CALIBRATION_REQUESTED event. Which
            // calibration runs is left to the host.
            case Settings.SPINDOWN_CALIBRATION:
            case Settings.ANT_FEC_POWER_CALIBRATION:
            case Settings.ANT_POWER_CALIBRATION:
            case Settings.BTLE_POWER_CALIBRATION:
            case Settings.BTLE_TRAINER_POWER_CALIBRATION:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.CALIBRATION_REQUESTED);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.CSC_DEVICE_ADDRESS:
            {
               if(this.container != null)
               {
                   Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_ADVANCED_PAIRING);
                   this.container.handleEvent(event);
               }
               break;
            }
            case Settings.HR_DEVICE_ADDRESS:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ADVANCED_PAIRING);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.POWER_DEVICE_ADDRESS:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_ADVANCED_PAIRING);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.PML:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.PML_SELECTED);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.REAL_MAP_CALIBRATION:
            {
                // The wizard needs a selected trainer. With no host or no trainer, a toast is
                // shown and no event is sent.
                Trainer trainer = this.container != null ? this.container.getTrainer() : null;
                if(trainer == null)
                {
                    // Any exception from building or showing the toast is printed and swallowed,
                    // so the tap simply ends.
                    try
                    {
                        Toast toast = Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if(this.container != null)
                    {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.REAL_MAP_CALIBRATION_REQUESTED);
                        this.container.handleEvent(event);
                    }
                }
                break;
            }
            case Settings.REAL_MAP_WRITE:
            {
                // TextUtils.isEmpty treats a null address and an empty one alike. Either way the
                // user gets the trainer-not-selected toast instead of a request.
                if(TextUtils.isEmpty(parameters.getTrainerAddress()))
                {
                    try
                    {
                        Toast toast = Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if(this.container != null)
                    {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.REAL_MAP_WRITE_REQUESTED);
                        this.container.handleEvent(event);
                    }
                }
                break;
            }
            case Settings.REAL_MAP_READ:
            {
                if(TextUtils.isEmpty(parameters.getTrainerAddress()))
                {
                    try
                    {
                        Toast toast = Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if(this.container != null)
                    {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.REAL_MAP_READ_REQUESTED);
                        this.container.handleEvent(event);
                    }
                }
                break;
            }
            case Settings.UPDATE_ALL_REAL_PARAMETERS:
            {
                if(this.container != null)
                {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_ALL_REAL_PARAMETERS);
                    this.container.handleEvent(event);
                }
                break;
            }
            case Settings.AUTOPAUSE_SECONDS:
            {
                // Pre-fills the dialog with the stored pause length, which is 0 when no value has
                // been saved yet. The chosen number comes back through onNumberSelected.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                long pause = 0;
                if(sharedPreferences != null)
                {
                    pause = sharedPreferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
                }
                TrainingDialogFactory factory1 = TrainingDialogFactory.getInstance();
                DialogFragment dialogFragment = factory1.newSelectNumberDialogFragment(getString(R.string.advancedsettings_autopauseseconds), pause, 0, false);
                dialogFragment.show(getChildFragmentManager(), Tags.SELECT_AUTOPAUSE_SECONDS_DIALOG);
                break;
            }
            case Settings.EEPROM_READ:
            {
                // EEPROM reading is a two-step flow. This case only opens a confirmation dialog,
                // and the read request is sent from onConfirmDialogClosed once the user confirms.
                if(TextUtils.isEmpty(parameters.getTrainerAddress()))
                {
                    try
                    {
                        Toast toast = Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if(this.container != null)
                    {
                        SettingsDialogFactory factory1 = SettingsDialogFactory.getInstance();
                        // The tag "confirm_eeprom_read" is returned to onConfirmDialogClosed,
                        // which uses it to recognise this dialog. The two literals must stay
                        // identical.
                        DialogFragment dialogFragment = factory1.newConfirmDialogFragment(getString(R.string.warning), getString(R.string.message_eeprom_read_confirm),
                                "confirm_eeprom_read", null, getString(R.string.button_start_procedure), getString(R.string.button_cancel));
                        dialogFragment.show(getChildFragmentManager(), Tags.CONFIRM_DIALOG);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Delegates the decision to Utils.mustShowCircumference using the host's trainer and
     * parameters. Any exception, including one from a null container, gives false, which hides the
     * circumference row and blocks its dialog.
     */
    private boolean mustRequestCircumference()
    {
        boolean mustRequest = false;
        try
        {
            Trainer    trainer    = container.getTrainer();
            Parameters parameters = container.getParameters();
            mustRequest = Utils.getInstance(getActivity()).mustShowCircumference(trainer, parameters);
        }
        catch(Exception ignored) {}
        return mustRequest;
    }

    /**
     * Fragment-manager tags for the dialogs opened by onSettingSelected.
     */
    private static class Tags
    {
        public final static String SELECT_CIRCUMFERENCE_DIALOG = KEY_CREATOR.tag("SELECT_CIRCUMFERENCE_DIALOG");
        public final static String SELECT_P1_DIALOG            = KEY_CREATOR.tag("SELECT_P1_DIALOG");
        public final static String SELECT_P2_DIALOG            = KEY_CREATOR.tag("SELECT_P2_DIALOG");
        public final static String SELECT_P3_DIALOG            = KEY_CREATOR.tag("SELECT_P3_DIALOG");
        public final static String SELECT_POWER_CTF_OFFSET_DIALOG = KEY_CREATOR.tag("SELECT_POWER_CTF_OFFSET_DIALOG");
        public final static String SELECT_AUTOPAUSE_SECONDS_DIALOG = KEY_CREATOR.tag("SELECT_AUTOPAUSE_SECONDS_DIALOG");
        public final static String CONFIRM_DIALOG = KEY_CREATOR.tag("CONFIRM_DIALOG");
    }

    /**
     * Row ids stored in each SettingItem and switched on in onSettingSelected, getSettingValue and
     * the delete handler. They must stay distinct, because positionFromSettingId returns the first
     * row with a matching id.
     */
    private static class Settings
    {
        public final static int CIRCUMFERENCE = 0;
        public final static int CSC_DEVICE_ADDRESS = 1;
        public final static int HR_DEVICE_ADDRESS = 2;
        public final static int P1                = 3;
        public final static int P2                = 4;
        public final static int P3                = 5;
        public final static int VERSION           = 6;
        public final static int POWER_DEVICE_ADDRESS = 7;
        public final static int CADENCE_DEVICE_ADDRESS = 8;
        public final static int POWER_OFFSET = 9;
        public final static int ANT_FEC_POWER_CALIBRATION = 10;
        public final static int ANT_POWER_CALIBRATION = 11;
        public final static int BTLE_POWER_CALIBRATION = 12;
        public final static int BTLE_TRAINER_POWER_CALIBRATION = 13;
        public final static int PML = 14;
        public final static int REAL_MAP_CALIBRATION = 15;
        public final static int REAL_MAP_WRITE = 16;
        public final static int REAL_MAP_READ = 17;
        public final static int UPDATE_ALL_REAL_PARAMETERS = 18;
        public final static int SMOOTHING = 19;
        public final static int SPINDOWN_CALIBRATION = 20;
        public final static int INCOMING_PHONE_CALL_PAUSE = 21;
        public final static int AUTOPAUSE = 22;
        public final static int AUTOPAUSE_SECONDS = 23;
        public final static int EEPROM_READ = 24;
    }

    /**
     * Owns the list of rows and builds holders for the five row types. It also acts as the
     * holders' selection listener, passing taps on to onSettingSelected.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<AbstractSettingHolder> implements AbstractSettingHolder.SettingItemSelectedListener
    {
        /**
         * The rows in display order. The same list serves getItemViewType, binding, the swipe
         * callbacks and id lookups, so it changes only in refresh and through item type changes.
         */
        private final List<SettingItem> items;

        public SettingsAdapter()
        {
            items = new ArrayList<>();
        }

        /**
         * Clears and rebuilds every row, which also returns any row left in its delete layout to a
         * plain row. The order is fixed: sensors, then an optional configuration section, then
         * optional calibration and trainer actions, then the training switches, then other. A
         * single notifyDataSetChanged at the end redraws everything.
         */
        private void refresh()
        {
            items.clear();
            Trainer trainer = null;
            Parameters parameters = null;
            if(container != null)
            {
                trainer = container.getTrainer();
                parameters = container.getParameters();
            }
            items.add(SettingItem.newHeader(getString(R.string.sensors)));
            // With no host, no trainer or a trainer of type 1, the first sensor row is labelled as
            // a CSC serial. Otherwise it is labelled as the trainer. Both labels use the same
            // CSC_DEVICE_ADDRESS id.
            if(container == null || container.getTrainer() == null || container.getTrainer().getType() == 1)
            {
                items.add(SettingItem.newSetting(getString(R.string.csc_serial), Settings.CSC_DEVICE_ADDRESS));
            }
            else
            {
                items.add(SettingItem.newSetting(getString(R.string.trainer), Settings.CSC_DEVICE_ADDRESS));
            }
            items.add(SettingItem.newSetting(getString(R.string.hr_sensor_serial), Settings.HR_DEVICE_ADDRESS));
            items.add(SettingItem.newSetting(getString(R.string.power_serial), Settings.POWER_DEVICE_ADDRESS));
            // The power offset row appears only when the fragment's parameters report isPowerCTF.
            // This reads the fragment field, not the local variable of the same name.
            if(mustShowPowerCTFOffset()) items.add(SettingItem.newSetting(getString(R.string.power_offset), Settings.POWER_OFFSET));

            items.add(SettingItem.newSetting(getString(R.string.cadence_serial), Settings.CADENCE_DEVICE_ADDRESS));

            boolean mustShowCircumference = mustRequestCircumference();
            boolean mustShowSmoothing     = false;

            // Smoothing is offered only for the trainer codes listed. With no trainer it stays
            // hidden.
            if(trainer != null && (trainer.getCode() == 72 || trainer.getCode() == 73 ||
                    trainer.getCode() == 86 || trainer.getCode() == 94 || trainer.getCode() == 98 ||
                    trainer.getCode() == 99 || trainer.getCode() == 102 ||
                    trainer.getCode() == 104))
            {
                mustShowSmoothing = true;
            }
            // The configuration header is added only when at least one of its two rows follows, so
            // an empty section never shows.
            if(mustShowCircumference ||  mustShowSmoothing)
            {
                items.add(SettingItem.newHeader(getString(R.string.configuration)));
            }
            if(mustShowCircumference) items.add(SettingItem.newSetting(getString(R.string.circumference), Settings.CIRCUMFERENCE));
            if(mustShowSmoothing) items.add(SettingItem.newSetting(getString(R.string.trainer_smoothing), Settings.SMOOTHING));

            // Both branches add the same UPDATE_ALL_REAL_PARAMETERS row and differ only in the
            // label. The code check for 52, 67 and 70 comes first, so such a trainer never gets
            // the P1, P2, P3 label even if it supports auto calibration.
            if(mustShowRTMParameters())
            {
                items.add(SettingItem.newHeader(getString(R.string.trainer_calibration)));
                items.add(SettingItem.newSetting(getString(R.string.pa).toUpperCase() + ", " + getString(R.string.pb).toUpperCase(), Settings.UPDATE_ALL_REAL_PARAMETERS));
            }
            else if(mustShowRealParameters())
            {
                items.add(SettingItem.newHeader(getString(R.string.trainer_calibration)));
                items.add(SettingItem.newSetting(getString(R.string.p1).toUpperCase() + ", " + getString(R.string.p2).toUpperCase() + ", " + getString(R.string.p3), Settings.UPDATE_ALL_REAL_PARAMETERS));
            }

            // Picks at most one calibration row from the trainer code and, for some codes, the
            // trainer sensor type. For example, code 73 with sensor type ANT gives
            // ANT_POWER_CALIBRATION, and code 73 with any other type gives BTLE_POWER_CALIBRATION.
            // Codes outside the lists add nothing.
            if(trainer != null && parameters != null)
            {
                if(trainer.getCode() == 72 || trainer.getCode() == 86 || trainer.getCode() == 94 ||
                   trainer.getCode() == 98 ||  trainer.getCode() == 99 || trainer.getCode() == 102 || trainer.getCode() == 104)
                {
                    if(parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE)
                    {
                        items.add(SettingItem.newSetting(getString(R.string.trainer_calibration), Settings.ANT_FEC_POWER_CALIBRATION));
                    }
                    else
                    {
                        items.add(SettingItem.newSetting(getString(R.string.trainer_calibration), Settings.BTLE_TRAINER_POWER_CALIBRATION));
                    }
                }
                else if(trainer.getCode() == 73)
                {
                    if (parameters.getTrainerSensorType() == Constants.SensorType.ANT)
                    {
                        items.add(SettingItem.newSetting(getString(R.string.trainer_calibration), Settings.ANT_POWER_CALIBRATION));
                    }
                    else
                    {
                        items.add(SettingItem.newSetting(getString(R.string.trainer_calibration), Settings.BTLE_POWER_CALIBRATION));
                    }
                }
                else if(trainer.getCode() == 96 || trainer.getCode() == 95 || trainer.getCode() == 100 ||
                        trainer.getCode() == 101 || trainer.getCode() == 103)
                {
                    items.add(SettingItem.newSetting(getString(R.string.advanced_settings_page_spindown_calibration), Settings.SPINDOWN_CALIBRATION));
                }
            }

            // The wizard row is disclosable, unlike the others. Trainers that support real-map
            // read/write get both the real-map read row and the EEPROM read row together.
            if(trainer != null)
            {
                if(trainer.supportsAutoCalibration())
                {
                    items.add(SettingItem.newDisclosable(getString(R.string.real_map_calibration_wizard), Settings.REAL_MAP_CALIBRATION));
                }
                if(trainer.supportsRealMapRW())
                {
                    items.add(SettingItem.newSetting(getString(R.string.real_map_read), Settings.REAL_MAP_READ));
                    items.add(SettingItem.newSetting(getString(R.string.eeprom_read), Settings.EEPROM_READ));
                }
            }

            if(parameters != null && trainer != null)
            {
                // The power meter link row needs an ANT_FE or BTLE_TRAINER trainer sensor and a
                // trainer code other than 99, 102 or 104.
                if((parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE   || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                   (trainer.getCode() != 99 && trainer.getCode() != 102 && trainer.getCode() != 104))
                {
                    items.add(SettingItem.newSetting(getString(R.string.power_meter_link), Settings.PML));
                }
            }

            // The training and other sections are added for every host state, even with no trainer
            // or parameters.
            items.add(SettingItem.newHeader(getString(R.string.advancedsettings_trainingsectiontitle)));
            items.add(SettingItem.newSwitch(getString(R.string.automatic_training_pause), Settings.INCOMING_PHONE_CALL_PAUSE));
            items.add(SettingItem.newSwitch(getString(R.string.advancedsettings_autopause), Settings.AUTOPAUSE));
            items.add(SettingItem.newSetting(getString(R.string.advancedsettings_autopauseseconds), Settings.AUTOPAUSE_SECONDS));

            items.add(SettingItem.newHeader(getString(R.string.other)));
            items.add(SettingItem.newSetting(getString(R.string.version), Settings.VERSION));
            notifyDataSetChanged();
        }

        /**
         * The adapter has no parameters field of its own, so this reads the fragment's field set
         * in onStart. Before that, or with no host, it returns false.
         */
        private boolean mustShowPowerCTFOffset()
        {
            if(parameters != null)
            {
                return parameters.isPowerCTF();
            }
            return false;
        }

        /**
         * True only when the host has a trainer that supports auto calibration. It decides the P1,
         * P2, P3 labelled calibration row.
         */
        private boolean mustShowRealParameters()
        {
            if(container != null)
            {
                Trainer trainer = container.getTrainer();
                if(trainer != null)
                {
                    return trainer.supportsAutoCalibration();
                }
            }
            return false;
        }

        /**
         * True only for a trainer with code 52, 67 or 70. It decides the PA, PB labelled
         * calibration row.
         */
        private boolean mustShowRTMParameters()
        {
            Trainer trainer = null;
            if(container != null)
            {
                trainer = container.getTrainer();
            }
            return (trainer != null && (trainer.getCode() == 52 || trainer.getCode() == 67   || trainer.getCode() == 70));
        }

        /**
         * Scans the rows in order and stops at the first match, returning -1 when there is none.
         * For example, with rows [header, CSC(1), HR(2)], looking up id 2 returns 2 and looking up
         * id 9 returns -1.
         */
        int positionFromSettingId(int settingId)
        {
            int itemSet = -1;
            int i = 0;
            while((i<items.size()) && (itemSet<0))
            {
                SettingItem item = items.get(i);
                if(item.getId() == settingId)
                {
                    itemSet = i;
                }
                i++;
            }
            return itemSet;
        }

        @Override
        public AbstractSettingHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Uses the activity's inflater, so it relies on the fragment being attached while the
            // list creates holders.
            LayoutInflater            inflater = getActivity().getLayoutInflater();
            AbstractSettingHolder result   = null;

            // The view type is the item's type as reported by getItemViewType. An unknown type
            // leaves result null and gets no listener.
            switch (viewType)
            {
                case SettingItem.TYPE_HEADER:
                    View viewheader = inflater.inflate(R.layout.v2_tile_setting_header_item, parent, false);
                    result = new HeaderHolder(viewheader);
                    break;
                case SettingItem.TYPE_PLAIN:
                    View viewitem = inflater.inflate(R.layout.v2_tile_setting_item, parent, false);
                    result = new SettingHolder(viewitem);
                    break;
                case SettingItem.TYPE_DELETE_SETTING:
                    View viewdelete = inflater.inflate(R.layout.v2_tile_setting_delete_item, parent, false);
                    result = new DeleteSettingHolder(viewdelete);
                    break;
                case SettingItem.TYPE_SWITCH:
                    View viewswitch = inflater.inflate(R.layout.v2_tile_setting_switch_item, parent, false);
                    result = new SwitchSettingHolder(viewswitch);
                    break;
                case SettingItem.TYPE_DISCLOSABLE:
                    View viewdisclosable = inflater.inflate(R.layout.v2_tile_setting_disclosable_item, parent, false);
                    result = new DisclosableHolder(viewdisclosable);
                    break;
                default:
                    break;
            }
            if(result != null)
            {
                // Registering the adapter as listener is what routes a tap on any created holder
                // to onItemSelected.
                result.setListener(this);
            }
            return result;
        }

        @Override
        public void onBindViewHolder(AbstractSettingHolder holder, final int position)
        {
            // The holder is told its position so it can report that position back through
            // onItemSelected when tapped.
            holder.setSettingPosition(position);
            final SettingItem item = items.get(position);
            if(item.getType() == SettingItem.TYPE_HEADER)
            {
                HeaderHolder header = (HeaderHolder) holder;
                header.titleView.setText(item.getName());
            }
            else if(item.getType() == SettingItem.TYPE_PLAIN)
            {
                SettingHolder setting = (SettingHolder) holder;
                setting.titleView.setText(item.getName());
                // The value text comes from getSettingValue. Action rows get an empty string, so
                // only their title shows.
                String itemValue = getSettingValue(item.getId());
                setting.valueView.setText(itemValue);
                // Only the PML, spindown calibration and smoothing rows show an info button, and
                // each opens a message dialog with its own description text.
                if(item.getId() == Settings.PML)
                {
                    setting.infoButton.setVisibility(View.VISIBLE);
                    setting.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            String message = getString(R.string.powermeterlink_description);
                            HistoryDialogFactory factory = HistoryDialogFactory.getInstance();
                            DialogFragment dialogFragment = factory.newMessageDialogFragment(message);
                            dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());

                        }
                    });
                }
                else if(item.getId() == Settings.SPINDOWN_CALIBRATION)
                {
                    setting.infoButton.setVisibility(View.VISIBLE);
                    setting.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            String message = getString(R.string.spindowncalibration_description);
                            HistoryDialogFactory factory = HistoryDialogFactory.getInstance();
                            DialogFragment dialogFragment = factory.newMessageDialogFragment(message);
                            dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());

                        }
                    });
                }
                else if(item.getId() == Settings.SMOOTHING)
                {
                    setting.infoButton.setVisibility(View.VISIBLE);
                    setting.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            String message = getString(R.string.powersmoothing_description);
                            HistoryDialogFactory factory = HistoryDialogFactory.getInstance();
                            DialogFragment dialogFragment = factory.newMessageDialogFragment(message);
                            dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());

                        }
                    });

                }
                else
                {
                    // Holders are recycled, so the info button must be hidden and its listener
                    // cleared here. Otherwise a holder reused from an info row would keep showing
                    // that row's button.
                    setting.infoButton.setVisibility(View.GONE);
                    setting.infoButton.setOnClickListener(null);
                }
                // A divider shows only when the next row is plain or disclosable, so no line is
                // drawn above a header, a switch or a delete row.
                if(mustDisplayDivider(position))
                {
                    setting.divider.setVisibility(View.VISIBLE);
                }
                else
                {
                    setting.divider.setVisibility(View.GONE);
                }
            }
            else if(item.getType() == SettingItem.TYPE_DELETE_SETTING)
            {
                // Cancel returns the row to plain without telling the host. Delete sends the reset
                // event for that row's id and then redraws.
                DeleteSettingHolder delete = (DeleteSettingHolder) holder;
                delete.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        item.setType(SettingItem.TYPE_PLAIN);
                        notifyDataSetChanged();
                    }
                });
                delete.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        switch(item.getId())
                        {
                            case Settings.CSC_DEVICE_ADDRESS:
                            {
                                if(container != null)
                                {
                                    Bundle event = SettingsController.Events.make(SettingsController.Events.CSC_DEVICE_RESET);
                                    container.handleEvent(event);
                                    // The row returns to plain only after its reset event is sent.
                                    // Without a host, or for an id with no case, it stays in its
                                    // delete layout.
                                    item.setType(SettingItem.TYPE_PLAIN);
                                }
                                break;
                            }
                            case Settings.HR_DEVICE_ADDRESS:
                            {
                                if(container != null)
                                {
                                    Bundle event = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_RESET);
                                    container.handleEvent(event);
                                    item.setType(SettingItem.TYPE_PLAIN);
                                }
                                break;
                            }
                            case Settings.POWER_DEVICE_ADDRESS:
                            {
                                if(container != null)
                                {
                                    Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_DEVICE_RESET);
                                    container.handleEvent(event);
                                    item.setType(SettingItem.TYPE_PLAIN);
                                }
                                break;
                            }
                            case Settings.CADENCE_DEVICE_ADDRESS:
                            {
                                if(container != null)
                                {
                                    Bundle event = SettingsController.Events.make(SettingsController.Events.CADENCE_DEVICE_RESET);
                                    container.handleEvent(event);
                                    item.setType(SettingItem.TYPE_PLAIN);
                                }
                                break;
                            }
                            case Settings.POWER_OFFSET:
                            {
                                if(container != null)
                                {
                                    Bundle event = SettingsController.Events.make(SettingsController.Events.CTF_POWER_OFFSET_RESET);
                                    container.handleEvent(event);
                                    item.setType(SettingItem.TYPE_PLAIN);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Redraws every case, so the type change and the host's reset both show on
                        // the next bind.
                        notifyDataSetChanged();
                    }
                });
                if(mustDisplayDivider(position))
                {
                    delete.divider.setVisibility(View.VISIBLE);
                }
                else
                {
                    delete.divider.setVisibility(View.GONE);
                }
            }
            else if(item.getType() == SettingItem.TYPE_SWITCH)
            {
                SwitchSettingHolder swItem = (SwitchSettingHolder) holder;
                swItem.titleView.setText(item.getName());
                if(mustDisplayDivider(position))
                {
                    swItem.divider.setVisibility(View.VISIBLE);
                }
                else
                {
                    swItem.divider.setVisibility(View.GONE);
                }
                // The old listener is removed before setChecked. Otherwise restoring the stored
                // state on a recycled holder would fire that listener and send a spurious change
                // event for whatever row the holder showed before.
                swItem.aSwitch.setOnCheckedChangeListener(null);
                if(item.getId() == Settings.INCOMING_PHONE_CALL_PAUSE)
                {
                    // The switch shows the stored preference, false when unset. A toggle is not
                    // written here, only sent to the host as an event carrying the new state.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    boolean active  = false;
                    if(sharedPreferences != null)
                    {
                        active = sharedPreferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, false);
                    }
                    if(active)
                    {
                        swItem.aSwitch.setChecked(true);
                    }
                    else
                    {
                        swItem.aSwitch.setChecked(false);
                    }
                    swItem.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if(container != null)
                            {
                                Bundle message = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CALL_CHANGED);
                                message.putBoolean(SettingsController.Keys.VALUE, isChecked);
                                container.handleEvent(message);
                            }
                        }
                    });
                }
                else if(item.getId() == Settings.AUTOPAUSE)
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    boolean active  = false;
                    if(sharedPreferences != null)
                    {
                        active = sharedPreferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, false);
                    }
                    if(active)
                    {
                        swItem.aSwitch.setChecked(true);
                    }
                    else
                    {
                        swItem.aSwitch.setChecked(false);
                    }
                    swItem.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if(container != null)
                            {
                                Bundle message = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CHANGED);
                                message.putBoolean(SettingsController.Keys.VALUE, isChecked);
                                container.handleEvent(message);
                            }
                        }
                    });
                }
            }
            else if(item.getType() == SettingItem.TYPE_DISCLOSABLE)
            {
                DisclosableHolder disclosable = (DisclosableHolder) holder;
                disclosable.titleView.setText(item.getName());
                if(mustDisplayDivider(position))
                {
                    disclosable.divider.setVisibility(View.VISIBLE);
                }
                else
                {
                    disclosable.divider.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(final int position)
        {
            // The row's SettingItem type doubles as the view type, so changing an item's type
            // makes the redraw create a holder of the matching kind.
            return items.get(position).getType();
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Starts from the no-value text and replaces it only when the fragment's parameters exist.
         * Action rows get an empty string, and ids without a case keep the no-value text.
         */
        private String getSettingValue(final int settingId)
        {
            String value = getString(R.string.no_value);
            Trainer trainer = null;
            if(container != null)
            {
                trainer = container.getTrainer();
            }
            if(parameters != null)
            {
                switch(settingId)
                {
                    case Settings.CSC_DEVICE_ADDRESS:
                        value = parameters.getTrainerAddress();
                        break;
                    case Settings.POWER_DEVICE_ADDRESS:
                        value = parameters.getPowerAddress();
                        break;
                    case Settings.HR_DEVICE_ADDRESS:
                        value = parameters.getBeltAddress();
                        break;
                    case Settings.CADENCE_DEVICE_ADDRESS:
                        value = parameters.getCadenceAddress();
                        break;
                    case Settings.CIRCUMFERENCE:
                        value = "" + parameters.getCircumference();
                        // With a trainer, the stored circumference is replaced by the raw
                        // circumference from Utils, rounded to the nearest whole number. For
                        // example, 2096.4 shows "2096" and 2096.5 shows "2097". Without a trainer,
                        // the stored value is shown as is.
                        if(trainer != null)
                        {
                            Utils util = Utils.getInstance(getActivity());
                            double rawCircumference = util.getRawCircumference(trainer, parameters);
                            value = String.format(Locale.getDefault(), "%d", (int)Math.round(rawCircumference));
                        }
                        break;
                    case Settings.VERSION:
                        {
                            Utils util = Utils.getInstance(getActivity());
                            value = util.getVersionName();
                        }
                        break;
                    case Settings.P1:
                        if(trainer != null) value = "" + trainer.getP1();
                        break;
                    case Settings.P2:
                        if(trainer != null) value = "" + trainer.getP2();
                        break;
                    case Settings.P3:
                        if(trainer != null) value = "" + trainer.getP3();
                        break;
                    case Settings.POWER_OFFSET:
                    {
                        // When no offset is stored, the row shows an empty string, not the
                        // no-value text.
                        if(parameters.isHasPowerOffset())
                        {
                            int offset = parameters.getPowerOffset();
                            value = offset + "";
                        }
                        else
                        {
                            value = "";
                        }
                        break;
                    }
                    case Settings.AUTOPAUSE_SECONDS:
                    {
                        // Reads the same preference the dialog uses for its starting value, so the
                        // row and the dialog agree. It shows "0" when nothing is stored.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        long pause = 0;
                        if(sharedPreferences != null)
                        {
                            pause = sharedPreferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
                        }
                        value = pause + "";
                        break;
                    }
                    // These rows start an action and carry no value, so their value text is blank.
                    case Settings.ANT_FEC_POWER_CALIBRATION:
                    case Settings.ANT_POWER_CALIBRATION:
                    case Settings.BTLE_POWER_CALIBRATION:
                    case Settings.BTLE_TRAINER_POWER_CALIBRATION:
                    case Settings.REAL_MAP_WRITE:
                    case Settings.REAL_MAP_READ:
                    case Settings.EEPROM_READ:
                    case Settings.PML:
                    case Settings.SPINDOWN_CALIBRATION:
                    case Settings.UPDATE_ALL_REAL_PARAMETERS:
                    case Settings.SMOOTHING:
                        value = "";
                        break;
                    default:
                        break;
                }
            }
            return value;
        }

        private boolean mustDisplayDivider(int position)
        {
            // The last row never shows a divider. For example, in a five-row list, position 4
            // returns false, and position 3 returns true only if row 4 is plain or disclosable.
            if(position == (items.size()-1))
            {
                return false;
            }
            else
            {
                SettingItem next = items.get(position+1);
                return (next.getType() == SettingItem.TYPE_DISCLOSABLE || next.getType() == SettingItem.TYPE_PLAIN);
            }
        }

        @Override
        public void onItemSelected(int position)
        {
            // Turns the holder's reported position into its row id, so onSettingSelected works on
            // ids and not on positions that change between rebuilds.
            SettingItem item = getItem(position);
            int id = item.getId();
            AdvancedSettingsFragment.this.onSettingSelected(id);
        }

        SettingItem getItem(int position)
        {
            // Reads the list directly with no bounds check. The swipe callbacks check the range
            // themselves before calling this.
            return items.get(position);
        }
    }
}
