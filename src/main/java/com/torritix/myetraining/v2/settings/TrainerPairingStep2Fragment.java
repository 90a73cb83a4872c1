/*
 * Shows the devices reported by an outside sensor scan, filtered by the sensor type the user
 * picks, and lets the user pick one device before running a chain of trainer checks. Found devices
 * arrive through onDeviceFound and are kept in allFoundDevices, and the adapter shows only those
 * whose type is in includedDeviceTypes. The row holders and the adapter share selectedIndex.
 * Pressing next sends the chosen device to the host SettingsController and then walks
 * showHelpForserial, checkSerial, checkMonolevel and checkMisuro, then
 * onMisuroWithTurboMuinSelected and closeWizardStep; each dialog on that path continues the chain
 * from its callback. The list, the selection and the type filter are kept across recreation
 * through StateFragment.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrainerPairingStep2Fragment extends Fragment implements View.OnClickListener,
        SettingsDialogFactory.DeviceTypeDialogCallbacks,
        SettingsDialogFactory.AdditionalSensorsDialogCallbacks,
        SettingsDialogFactory.SelectSerialDialogCallbacks,
        HistoryDialogFactory.MessageDialogCallbacks,
        SettingsDialogFactory.SelectGearCadenceDialogCallbacks
{

    /**
     * Defaults to wizard mode.
     */
    public static TrainerPairingStep2Fragment newInstance()
    {
        return newInstance(true);
    }

    /**
     * The IN_WIZARD flag decides the next button's label, the negated ADVANCED_PAIRING value in
     * scan-stop events, and whether closeWizardStep shows the additional sensors dialog or sends a
     * DC event.
     */
    public static TrainerPairingStep2Fragment newInstance(boolean inWizard)
    {
        Bundle args = new Bundle();
        args.putBoolean(Arguments.IN_WIZARD, inWizard);

        TrainerPairingStep2Fragment fragment = new TrainerPairingStep2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dialog tags, state keys and argument names below are all built by a creator bound to this
     * class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainerPairingStep2Fragment.class);

    /**
     * Passed only with the resistance message, so onMessageDismissed can tell it apart from the
     * untagged "more than one device" message that shares the same dialog tag.
     */
    private static final String MESSAGE_TAG_MONOLEVEL = "monolevel";

    private static class Tags {
        static final String SELECT_DEVICE_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_DEVICE_TYPE_DIALOG");
        static final String ADDITIONAL_SENSORS_DIALOG = KEY_CREATOR.tag("ADDITIONAL_SENSORS_DIALOG");
        static final String SELECT_SERIAL_DIALOG = KEY_CREATOR.tag("SELECT_SERIAL_DIALOG");
        static final String MESSAGE_DIALOG = KEY_CREATOR.tag("MESSAGE_DIALOG");
        static final String SELECT_MISURO_WITH_TM_DIALOG = KEY_CREATOR.tag("SELECT_MISURO_WITH_TM_DIALOG");
    }

    private static class Keys {
        static final String DEVICE_INFO_LIST = KEY_CREATOR.key("DEVICE_INFO_LIST");
        static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        static final String INCLUDED_TYPES = KEY_CREATOR.key("INCLUDED_TYPES");
        static final String MUST_SHOW_SERIAL_HELP = KEY_CREATOR.key("MUST_SHOW_SERIAL_HELP");
    }

    private static class Arguments {
        static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
    }

    // @formatter:off
    private TextView         cancelButton;
    private TextView         nextButton;
    private View             searchingNotice;
    private View             progress;
    private RecyclerView     recycler;
    // @formatter:on

    private final ArrayList<SensorScanner.DeviceInfo> allFoundDevices = new ArrayList<>();
    /**
     * Holds only the filtered subset that is on screen.
     */
    private final DeviceAdapter adapter = new DeviceAdapter();
    /**
     * Types are only ever added, by onDeviceTypeSelected, and never removed, so picking a second
     * type widens the filter.
     */
    private final Set<Integer> includedDeviceTypes = new HashSet<>();

    /**
     * Position in the adapter's list, or -1 for none; set by a row click, or forced to 0 when the
     * list holds exactly one item, and range-checked in next().
     */
    private int selectedIndex = -1;

    /**
     * When true, the device type dialog is not shown again and the list is rebuilt from restored
     * data in onCreateView.
     */
    private boolean fromSavedInstanceState;
    /**
     * Lets onResume tell the first resume of this instance from later ones.
     */
    private boolean hasInstanceBeenResumed;

    private SettingsController container;
    private SettingsDialogFactory dialogFactory;

    /**
     * Set when the serial help event is sent; the next non-first resume clears it and continues
     * the chain with checkSerial.
     */
    private boolean mustShowSerialHelp;

    /**
     * Needs the view to exist, since progress is only assigned in onCreateView.
     */
    public void onStartScan()
    {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host is not a SettingsController, container stays null and every event below is
        // silently skipped.
        if(context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State comes from StateFragment, not from savedInstanceState, matching where
        // onSaveInstanceState stores it.
        Bundle savedState = StateFragment.getState(this);
        fromSavedInstanceState = savedState != null;

        dialogFactory = SettingsDialogFactory.getInstance();

        if(savedState != null) {
            selectedIndex = savedState.getInt(Keys.SELECTED_INDEX);
            ArrayList<SensorScanner.DeviceInfo> deviceInfos = savedState.getParcelableArrayList(Keys.DEVICE_INFO_LIST);
            if(deviceInfos != null) allFoundDevices.addAll(deviceInfos);
            ArrayList<Integer> includedTypes = savedState.getIntegerArrayList(Keys.INCLUDED_TYPES);

            if(includedTypes != null) includedDeviceTypes.addAll(includedTypes);
            mustShowSerialHelp = savedState.getBoolean(Keys.MUST_SHOW_SERIAL_HELP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v2_fragment_trainer_pairing_step_2, container, false);

        cancelButton = view.findViewById(R.id.cancel_button);
        nextButton = view.findViewById(R.id.next_button);
        searchingNotice = view.findViewById(R.id.searching_label);
        progress = view.findViewById(R.id.progress);
        recycler = view.findViewById(R.id.device_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        // The adapter is new in a recreated instance, so the restored devices must be filtered
        // into it again; this also sets the search notice and may auto-select a single item.
        if(fromSavedInstanceState) {
            resetIncludedItems();
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads arguments set by newInstance.
        if(!getArguments().getBoolean(Arguments.IN_WIZARD)) {
            nextButton.setText(R.string.button_ok);
        }

        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        boolean firstResume = !hasInstanceBeenResumed;
        if(!hasInstanceBeenResumed) {
            hasInstanceBeenResumed = true;
        }

        // The type dialog is offered only on the first resume of a fresh instance; a restored
        // instance already carries its types.
        if(!fromSavedInstanceState && firstResume) {
            if (isEliteAntOnly()) {
                // skip the dialog
                onDeviceTypeSelected(Constants.SensorType.ANT);
            } else {
                // With no host or no trainer the type falls back to 1, which gives the ANT+ and
                // Bluetooth choices.
                Trainer trainer = container != null ? container.getTrainer() : null;
                int trainerType = trainer != null ? trainer.getType() : 1;

                int[] deviceTypePointers;
                String[] options;

                // Trainer types 0 and 2 offer ANT FE-C and Bluetooth; every other type offers ANT+
                // and Bluetooth. Labels and type constants are passed as parallel arrays in the
                // same order.
                if (trainerType == 0) {
                    deviceTypePointers = new int[]{Constants.SensorType.ANT_FE, Constants.SensorType.BLUETOOTH};
                    options = new String[]{getString(R.string.ant_fec), getString(R.string.bluetooth)};
                } else if (trainerType == 2) {
                    deviceTypePointers = new int[]{Constants.SensorType.ANT_FE, Constants.SensorType.BLUETOOTH};
                    options = new String[]{getString(R.string.ant_fec), getString(R.string.bluetooth)};
                } else {
                    deviceTypePointers = new int[]{Constants.SensorType.ANT, Constants.SensorType.BLUETOOTH};
                    options = new String[]{getString(R.string.antplus), getString(R.string.bluetooth)};
                }

                dialogFactory
                         .newDeviceTypeDialogFragment(options, deviceTypePointers)
                         .show(getChildFragmentManager(), Tags.SELECT_DEVICE_TYPE_DIALOG);
            }
        }

        // A later resume after the serial help screen picks the check chain up again; clearing the
        // flag first keeps it from running twice.
        if(!firstResume && mustShowSerialHelp) {
            mustShowSerialHelp = false;
            checkSerial();
        }
    }

    /**
     * True only for type 0 with code 1, 2 or 9, and for type 2 with codes 47 to 52; e.g. type 2,
     * code 50 gives true, so onResume selects ANT without a dialog.
     */
    private boolean isEliteAntOnly() {
        if (container == null)
            return false;

        Trainer trainer = container != null ? container.getTrainer() : null;
        if (trainer == null)
            return false;

        int code = trainer.getCode();
        int trainerType = trainer.getType();

        if (trainerType == 0) {
            return (
                    code == 1 ||
                            code == 9 ||
                            code == 2
            );
        } else if (trainerType == 2) {
            return (
                    code == 48 ||
                            code == 49 ||
                            code == 51 ||
                            code == 50 ||
                            code == 47 ||
                            code == 52
            );
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The type set is copied into an ArrayList because Bundle stores integer lists, not sets.
        Bundle savedState = new Bundle();
        savedState.putInt(Keys.SELECTED_INDEX, selectedIndex);
        savedState.putParcelableArrayList(Keys.DEVICE_INFO_LIST, allFoundDevices);
        ArrayList<Integer> types = new ArrayList<>(includedDeviceTypes);
        savedState.putIntegerArrayList(Keys.INCLUDED_TYPES, types);
        savedState.putBoolean(Keys.MUST_SHOW_SERIAL_HELP, mustShowSerialHelp);
        StateFragment.saveState(savedState, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                cancel();
                break;
            case R.id.next_button:
                next();
                break;
        }
    }

    /**
     * Stops the scan without a device, then asks the host to go back; the stop event is sent
     * first.
     */
    private void cancel() {
        if(container != null) {
            Bundle cancel = SettingsController.Events.make(SettingsController.Events.CSC_DEVICE_SCAN_STOPPED);
            cancel.putBoolean(SettingsController.Keys.ADVANCED_PAIRING, !getArguments().getBoolean(Arguments.IN_WIZARD));
            container.handleEvent(cancel);

            Bundle backToMain = SettingsController.Events.make(SettingsController.Events.BACK);
            container.handleEvent(backToMain);
        }
    }

    /**
     * Stops the scan and attaches the selected device only when selectedIndex is inside the
     * adapter's range; with no selection the event goes out without a device. The check chain
     * starts afterwards.
     */
    private void next() {
        if(container != null) {
            Bundle stopSensorScanEvent = SettingsController.Events.make(SettingsController.Events.CSC_DEVICE_SCAN_STOPPED);

            // Se è stato selezionato qualcosa.
            if(selectedIndex >= 0 && selectedIndex < adapter.getItemCount()) {
                // Memorizzo questo.
                SensorScanner.DeviceInfo deviceInfo = adapter.getItem(selectedIndex);
                stopSensorScanEvent.putParcelable(SettingsController.Keys.DEVICE, deviceInfo);
            }

            // Advanced pairing means the fragment is not running inside the wizard.
            stopSensorScanEvent.putBoolean(SettingsController.Keys.ADVANCED_PAIRING, !getArguments().getBoolean(Arguments.IN_WIZARD));
            container.handleEvent(stopSensorScanEvent);

            showHelpForserial();
        }
    }

    /**
     * Lets the host restart the chain at the serial check.
     */
    public void resumeChecks() {
        checkSerial();
    }
    /**
     * Codes 1, 19 and 68 first send a serial help request and set mustShowSerialHelp, so the chain
     * resumes in onResume; other codes go straight to checkSerial. With no host or no trainer the
     * chain stops here.
     */
    private void showHelpForserial() {
        if(container != null) {
            Trainer trainer = container.getTrainer();
            if(trainer != null) {

                int code = trainer.getCode();

                if(code == 1 || code == 19 || code == 68) {
                    Bundle helpEvent = SettingsController.Events.make(SettingsController.Events.SERIAL_HELP_REQUESTED);
                    container.handleEvent(helpEvent);
                    mustShowSerialHelp = true;
                } else {
                    checkSerial();
                }
            }
        }
    }
    /**
     * Looks up the trainer's code in the parsed trainer list. The serial dialog appears only when
     * that entry exists, has no serial unit and no unit text, and its code is not 72, 86, 94, 98,
     * 99, 102 or 104; otherwise the chain moves on to checkMonolevel. Code 69 checks the trainer's
     * own serial unit instead of the list's, so a code 69 trainer with a non-empty serial unit
     * skips the dialog.
     */
    private void checkSerial() {
        Trainer trainer = container.getTrainer();
        TrainerListParser parser = new TrainerListParser(getActivity());
        TrainerListParser.Unit qrcodeUnit = null;
        Trainer trainerInfo = null;

        if (trainer != null)
            trainerInfo = parser.getTrainer(trainer.getCode());
        if (container != null)
            qrcodeUnit = container.getUnitFromQrCode();

        String serialFromList = trainerInfo != null ? trainerInfo.getSerialUnit() : null;
        String unitCardInfo = trainerInfo != null ? trainerInfo.getUnit() : null;


        String serialToBeChecked;
        if (trainer != null && trainer.getCode() == 69)
            serialToBeChecked = trainer.getSerialUnit();
        else serialToBeChecked = serialFromList;
        if (trainerInfo != null && TextUtils.isEmpty(serialToBeChecked)
                && TextUtils.isEmpty(unitCardInfo) && trainerInfo.getCode() != 72
                && trainerInfo.getCode() != 86
                && trainerInfo.getCode() != 94
                && trainerInfo.getCode() != 98
                && trainerInfo.getCode() != 99
                && trainerInfo.getCode() != 102
                && trainerInfo.getCode() != 104)
        {
            // The trimmed stored serial prefills the dialog; the answer arrives in
            // onSerialSelected.
            String defaultSerial = trainer.getSerialString();
            if(defaultSerial != null) {
                defaultSerial = defaultSerial.trim();
            }

            SettingsDialogFactory.getInstance().newSelectSerialDialog(defaultSerial, trainer, qrcodeUnit)
                    .show(getChildFragmentManager(), Tags.SELECT_SERIAL_DIALOG);
        } else {
            checkMonolevel();
        }
    }

    /**
     * A type 1 trainer with a single level gets the tagged notice, and its dismissal calls
     * checkMisuro; any other trainer goes straight to checkMisuro. If showing the dialog throws,
     * the exception is swallowed and the chain ends here.
     */
    private void checkMonolevel() {

        if(container != null && container.getTrainer() != null) {

            Trainer trainer = container.getTrainer();

            if(trainer.getType() == 1 && trainer.getLevels() == 1) {
                String message = getString(R.string.message_trainer_does_not_handle_resistance);
                try {
                    HistoryDialogFactory.getInstance()
                            .newMessageDialogFragment(message, MESSAGE_TAG_MONOLEVEL)
                            .show(getChildFragmentManager(), Tags.MESSAGE_DIALOG);
                } catch (Exception e) {
                }
            } else {
                checkMisuro();
            }
        }
    }

    @Override
    public void onMessageDismissed(String tag) {
        // Only the resistance notice continues the chain.
        if(MESSAGE_TAG_MONOLEVEL.equals(tag)) {
            checkMisuro();
        }
    }

    /**
     * In the wizard this asks for additional sensors, answered in onAdditionalSensorsSelected;
     * outside it, it sends the DC event to the host.
     */
    private void closeWizardStep() {
        if(getArguments().getBoolean(Arguments.IN_WIZARD)) {
            // ask for additional sensors
            try {
                SettingsDialogFactory.getInstance().newAdditionalSensorsDialogFragment()
                        .show(getChildFragmentManager(), Tags.ADDITIONAL_SENSORS_DIALOG);
            } catch (Exception ignore) {
            }
        } else if(container != null) {
            Bundle forwardEvent = SettingsController.Events.make(SettingsController.Events.DC);
            container.handleEvent(forwardEvent);
        }
    }

    /**
     * Codes 19 and 68 count as default when the trimmed serial, with an optional leading "a" or
     * "A" removed, parses above 30000: "A30001" gives 30001 and true. "29999" or an unparseable
     * serial (kept at -1) falls through to the fixed code list, which holds neither code, so the
     * result is false. Assumes the host returns a non-null trainer.
     */
    private boolean isDefaultGearCadence() {
        if(container == null) {
            return false;
        }

        Trainer trainer = container.getTrainer();

        int code = trainer.getCode();

        if(code == 19 || code == 68) {
            String serial = trainer.getSerialString();
            if(serial != null) {
                serial = serial.trim();
            } else {
                serial = "";
            }

            String prefix = serial.length() > 0 ? serial.substring(0, 1).toLowerCase() : "";
            boolean hasAlphaPrefix = prefix.equals("a");

            int serialNumber = -1;
            try {
                serialNumber = hasAlphaPrefix ? Integer.parseInt(serial.substring(1)) : Integer.parseInt(serial);
            } catch (NumberFormatException nfe) {
                // never mind
            }

            // serial numbers above 30000 count as default
            boolean countsToDefault = serialNumber > 30000;
            if(countsToDefault) {
                return true;
            }
        }

        return (
                code == 69 || code == 11 || code == 76 || code == 58 || code == 81 || code == 57 || code == 56 ||
                code == 84 || code == 85 || code == 87 || code == 91 || code == 92 || code == 93
        );
    }
    /**
     * True for any type 2 trainer and for codes 1, 2, 9 and 73; also assumes a non-null trainer.
     */
    private boolean isDefaultWithoutGearCadence() {
        if(container == null) {
            return false;
        }

        Trainer trainer = container.getTrainer();

        int code = trainer.getCode();
        int type = trainer.getType();

        return (
                type == 2 || code == 2 || code == 1 || code == 9 ||
                code == 73
        );
    }

    /**
     * The gear-cadence test runs first, so a trainer matching both tests is treated as having gear
     * cadence. Only trainers matching neither get the dialog, whose answer comes back through
     * onMisuroWithTurboMuinSelected.
     */
    private void checkMisuro() {

        if(isDefaultGearCadence()) {
            onMisuroWithTurboMuinSelected(true);
            return;
        } else if(isDefaultWithoutGearCadence()) {
            onMisuroWithTurboMuinSelected(false);
            return;
        }

        try {
            SettingsDialogFactory.getInstance()
                    .newSelectMisuroWithTMDialogFragment()
                    .show(getChildFragmentManager(), Tags.SELECT_MISURO_WITH_TM_DIALOG);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the gear cadence flag, then closes the step; closeWizardStep still runs when there is
     * no host.
     */
    @Override
    public void onMisuroWithTurboMuinSelected(boolean isMisuroWithTurbomuin) {
        if(container != null) {
            Bundle forwardEvent = SettingsController.Events.make(SettingsController.Events.UPDATE_GEAR_CADENCE);
            forwardEvent.putBoolean(SettingsController.Keys.VALUE, isMisuroWithTurbomuin);
            container.handleEvent(forwardEvent);
        }

        closeWizardStep();
    }

    private void showSearchNotice() {
        searchingNotice.setVisibility(View.VISIBLE);
        recycler.setVisibility(View.GONE);
    }

    private void hideSearchNotice() {
        searchingNotice.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
    }

    /**
     * Type 0 reports are dropped. Every other report is stored for later filtering, but it reaches
     * the adapter only if its type is currently included. The log text labels types 1, 5 and 3 as
     * CSC, speed only and FE.
     */
    public void onDeviceFound(SensorScanner.DeviceInfo deviceInfo) {
        if(deviceInfo.getType() == 0) {
            return;
        }
        allFoundDevices.add(deviceInfo);

        switch (deviceInfo.getType()) {
            case 1:
                Logging.verbose("Trovato dispositivo CSC: " + deviceInfo.getName());
                break;
            case 5:
                Logging.verbose("Trovato dispositivo Speed only: " + deviceInfo.getName());
                break;
            case 3:
                Logging.verbose("Trovato dispositivo FE: " + deviceInfo.getName());
                break;
        }


        if(includedDeviceTypes.contains(deviceInfo.getType())) {
            adapter.addItem(deviceInfo);
        }
    }

    @Override
    public void onDeviceTypeSelected(int which) {
        if (container != null) {
            Bundle deviceTypeSelectedEvent = SettingsController.Events.make(SettingsController.Events.CSC_DEVICE_TYPE_SELECTED);
            deviceTypeSelectedEvent.putInt(SettingsController.Keys.DEVICE_TYPE, which);
            container.handleEvent(deviceTypeSelectedEvent);
        }
        if (which == Constants.SensorType.BLUETOOTH) {
            includedDeviceTypes.add(3);
            includedDeviceTypes.add(1);
        } else if (which == Constants.SensorType.ANT) {
            includedDeviceTypes.add(1);
            includedDeviceTypes.add(5);
        } else if (which == Constants.SensorType.ANT_FE) {
            includedDeviceTypes.add(3);
        }

        resetIncludedItems();
    }

    @Override
    public void onDeviceTypeSelectionRejected() {
    }

    /**
     * Keeps the order in which devices were found.
     */
    private void resetIncludedItems() {
        List<SensorScanner.DeviceInfo> infos = new ArrayList<>();

        for(SensorScanner.DeviceInfo info : allFoundDevices) {
            if(includedDeviceTypes.contains(info.getType())) {
                infos.add(info);
            }
        }
        adapter.resetItems(infos);
    }

    /**
     * An empty or null choice sends an empty type list and moves on to heart rate step 1. A
     * non-empty choice only forwards the list and leaves the next step to the host.
     */
    @Override
    public void onAdditionalSensorsSelected(List<Integer> mustFilterByType)
    {
        if(mustFilterByType == null || mustFilterByType.size() == 0) {
            if(container != null) {
                Bundle forwardEvent = SettingsController.Events.make(SettingsController.Events.ADDITIONAL_SENSOR_TYPES_SELECTED);
                forwardEvent.putIntegerArrayList(SettingsController.Keys.ADDITIONAL_SENSOR_TYPES, new ArrayList<Integer>());
                container.handleEvent(forwardEvent);

                Bundle additionalSensorsReplyEvent = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_HR_STEP_1);
                container.handleEvent(additionalSensorsReplyEvent);
            }
        } else {
            if(container != null) {
                Bundle forwardEvent = SettingsController.Events.make(SettingsController.Events.ADDITIONAL_SENSOR_TYPES_SELECTED);
                forwardEvent.putIntegerArrayList(SettingsController.Keys.ADDITIONAL_SENSOR_TYPES, new ArrayList<>(mustFilterByType));
                container.handleEvent(forwardEvent);
            }
        }
    }
    /**
     * Stores the chosen serial through the host, then continues the chain with the resistance
     * check.
     */
    @Override
    public void onSerialSelected(String selectedSerial) {
        if(container != null) {
            Bundle serialEvent = SettingsController.Events.make(SettingsController.Events.UPDATE_SERIAL);
            serialEvent.putString(SettingsController.Keys.VALUE, selectedSerial);
            container.handleEvent(serialEvent);
        }
        checkMonolevel();
    }

    /**
     * The position is refreshed in every onBindViewHolder call. A click moves the selection to
     * that row.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View divider;
        TextView nameView;
        TextView addressView;
        View checkmark;
        int position;

        DeviceHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.device_name_view);
            addressView = itemView.findViewById(R.id.device_address_view);
            divider = itemView.findViewById(R.id.divider);
            checkmark = itemView.findViewById(R.id.checkmark);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int oldPosition = selectedIndex;
            selectedIndex = position;
            // Redraws every row so the previously selected row loses its checkmark as well.
            adapter.notifyDataSetChanged();
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {

        private final List<SensorScanner.DeviceInfo> deviceInfos = new ArrayList<>();

        /**
         * An empty list shows the search notice. A single item is auto-selected. With more items
         * selectedIndex is left as it was.
         */
        void resetItems(List<SensorScanner.DeviceInfo> infos) {
            deviceInfos.clear();
            if(infos != null) deviceInfos.addAll(infos);

            if(deviceInfos.size() == 0) {
                showSearchNotice();
            } else {
                hideSearchNotice();
                if(deviceInfos.size() == 1) {
                    selectedIndex = 0;
                }
            }

            notifyDataSetChanged();
        }

        /**
         * A new report matching the address of an existing entry that does not equal it is not
         * added; if the new report is type 3, the existing entry is switched to type 3. For
         * example, a device seen as type 1 and then, at the same address, as type 3 keeps one row
         * that becomes type 3.
         */
        void addItem(SensorScanner.DeviceInfo info) {

            boolean alreadyInList = false;

            for (SensorScanner.DeviceInfo deviceInfo : deviceInfos) {
                if(deviceInfo.getAddress().equals(info.getAddress()) && !deviceInfo.equals(info)) {
                    alreadyInList = true;
                    if(info.getType() == 3) {
                        deviceInfo.setType(3);
                    }

                    break;
                }
            }

            if(!alreadyInList) {
                deviceInfos.add(info);

                // The first entry replaces the search notice and becomes the selection.
                if(deviceInfos.size() == 1) {
                    hideSearchNotice();
                    selectedIndex = 0;
                }

                notifyDataSetChanged();

                // Fires only when the list reaches exactly two entries, so the notice appears once
                // per list; errors while showing it are ignored.
                if(deviceInfos.size() == 2) {
                    try {
                        String message = getString(R.string.message_more_than_one_device);
                        HistoryDialogFactory.getInstance()
                                .newMessageDialogFragment(message)
                                .show(getChildFragmentManager(), Tags.MESSAGE_DIALOG);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_device_item, parent, false);
            return new DeviceHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            holder.position = position;
            SensorScanner.DeviceInfo deviceInfo = getItem(position);
            holder.nameView.setText(deviceInfo.getName());
            // The address line is blanked when the name is just the address.
            if (!deviceInfo.getName().equals(deviceInfo.getAddress()))
                holder.addressView.setText(deviceInfo.getAddress());
            else holder.addressView.setText("");

            if (position == selectedIndex){
                holder.itemView.setSelected(true);
                holder.checkmark.setVisibility(View.VISIBLE);
            }
            else{
                holder.itemView.setSelected(false);
                holder.checkmark.setVisibility(View.INVISIBLE);
            }
            // Every row except the last shows a divider; with 3 items, rows 0 and 1 show one.
            if(mustShowDivider(position)) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.INVISIBLE);
            }
        }

        SensorScanner.DeviceInfo getItem(int position) {
            return deviceInfos.get(position);
        }

        private boolean mustShowDivider(int position) {
            return position < deviceInfos.size() - 1;
        }

        @Override
        public int getItemCount() {
            return deviceInfos.size();
        }
    }
}
