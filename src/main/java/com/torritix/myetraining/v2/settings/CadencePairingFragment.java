/*
 * Runs the cadence-sensor pairing screen. On the first resume it asks for a radio type, then
 * collects scanned devices through onDeviceFound, lists those whose type is in the included set,
 * and lets the user pick one. Every reported device except type 0 is kept in allFoundDevices,
 * while the adapter holds only included types with distinct addresses. selectedIndex points into
 * the adapter's list and is shared by the adapter, the row holders and the click handlers. The
 * selection and the full device list are saved through StateFragment and restored in onCreate,
 * before onCreateView rebuilds the rows. Cancel and Next report events to the hosting
 * SettingsController, which decides what comes next.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CadencePairingFragment extends Fragment implements View.OnClickListener, SettingsDialogFactory.DeviceTypeDialogCallbacks {

    // Views
    private TextView cancelButton;
    private TextView nextButton;
    private RecyclerView recycler;
    private View searchingNotice;
    private TextView titleView;
    private View progress;

    /**
     * Every device reported to onDeviceFound except type 0, including types the adapter filters
     * out. This is the list that is saved and restored, so a filtered device is not lost across
     * recreation.
     */
    private final ArrayList<SensorScanner.DeviceInfo> allFoundDevices = new ArrayList<>();
    /**
     * Created once per fragment instance rather than per view. When the view is recreated,
     * onCreateView feeds it allFoundDevices again, and addItem's address check drops rows it
     * already holds.
     */
    private final DeviceAdapter adapter = new DeviceAdapter();
    /**
     * Device types allowed into the list. A device whose getType() is not in this set is still
     * kept in allFoundDevices but never reaches the adapter.
     */
    private final Set<Integer> includedDeviceTypes = new HashSet<>();

    private SettingsDialogFactory dialogFactory;

    // This means the Fragment was instantiated from a "saved state".
    private boolean fromSavedInstanceState;

    /**
     * Position in the adapter's list of the chosen device, or -1 when none is chosen. addItem sets
     * it to 0 when the first row arrives, and a row tap sets it to that row. onResume uses -1,
     * together with fromSavedInstanceState, to decide whether to show the type dialog.
     */
    private int selectedIndex = -1;
    /**
     * Set only when the host activity implements SettingsController. When it stays null, every
     * click handler and onDeviceTypeSelected send nothing.
     */
    private SettingsController container;
    /**
     * Turned on at the first onResume of this instance, so the device type dialog is offered once
     * rather than on every return to the foreground.
     */
    private boolean hasInstanceBeenResumed;

    /**
     * The only place that fills includedDeviceTypes, so the accepted types are fixed for the life
     * of the fragment.
     */
    public CadencePairingFragment() {
        includedDeviceTypes.add(4);
        includedDeviceTypes.add(1);
    }

    /**
     * Defaults to wizard mode, where Next moves on to the heart-rate step instead of sending BACK.
     */
    public static CadencePairingFragment newInstance() {
        return newInstance(true);
    }

    /**
     * The flag lives in the fragment arguments, so it survives recreation; onStart and onClick
     * read it back from there.
     */
    public static CadencePairingFragment newInstance(boolean isWizard) {
        Bundle args = new Bundle();
        args.putBoolean(Arguments.IN_WIZARD, isWizard);
        CadencePairingFragment fragment = new CadencePairingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public hook for the start of a scan. It relies on onCreateView having already assigned
     * progress.
     */
    public void onStartScan() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.container = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StateFragment returns the bundle stored by onSaveInstanceState. A null result means a
        // fresh start, which also lets onResume offer the type dialog.
        Bundle state = StateFragment.getState(this);
        dialogFactory = SettingsDialogFactory.getInstance();
        fromSavedInstanceState = state != null;
        if (state != null) {
            selectedIndex = state.getInt(Keys.SELECTED_INDEX);
            // Restored devices go into allFoundDevices; onCreateView lists them again.
            ArrayList<SensorScanner.DeviceInfo> devices = state.getParcelableArrayList(Keys.DEVICE_INFO_LIST);
            allFoundDevices.addAll(devices);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_trainer_pairing_step_2, container, false);
        cancelButton = (TextView) root.findViewById(R.id.cancel_button);
        nextButton = (TextView) root.findViewById(R.id.next_button);
        searchingNotice = root.findViewById(R.id.searching_label);
        titleView = (TextView) root.findViewById(R.id.title_view);
        progress = root.findViewById(R.id.progress);

        recycler = (RecyclerView) root.findViewById(R.id.device_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // List the restored devices again, keeping the restored selection.
        int restoredIndex = selectedIndex;
        for (SensorScanner.DeviceInfo info : allFoundDevices) {
            if (includedDeviceTypes.contains(info.getType())) {
                adapter.addItem(info);
            }
        }
        // addItem resets selectedIndex to 0 when it adds the first row, so the value saved before
        // the loop is put back. For example, a restored selection of 2 would otherwise come out as
        // 0 after the loop.
        selectedIndex = restoredIndex;

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        titleView.setText(R.string.configure_cadence_sensor);
        // Outside the wizard, Next ends this screen with BACK, so its label becomes OK.
        if (!getArguments().getBoolean(Arguments.IN_WIZARD)) {
            nextButton.setText(R.string.button_ok);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read before it is set, so the check below can still tell whether this is the
        // first resume.
        boolean wasResumed = hasInstanceBeenResumed;
        if (!hasInstanceBeenResumed) {
            hasInstanceBeenResumed = true;
        }

        // Show the dialog only when there is no "saved state" available and if this fragment
        // instance hasn't been resumed before
        if (!fromSavedInstanceState && selectedIndex == -1 && !wasResumed) {
            // The two arrays are index-aligned: the label at position n in types names the
            // constant at position n in typesEnums.
            int[] typesEnums = {Constants.SensorType.ANT, Constants.SensorType.BLUETOOTH};
            String[] types = {getString(R.string.antplus), getString(R.string.bluetooth)};
            // The user's choice comes back through onDeviceTypeSelected. The child fragment
            // manager ties the dialog to this fragment.
            dialogFactory.newDeviceTypeDialogFragment(types, typesEnums)
                    .show(getChildFragmentManager(), Tags.SELECT_DEVICE_TYPE_DIALOG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putInt(Keys.SELECTED_INDEX, selectedIndex);
        // Both values go to StateFragment rather than into outState, and onCreate reads them back
        // from there.
        state.putParcelableArrayList(Keys.DEVICE_INFO_LIST, allFoundDevices);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cancel_button:
                if (container != null) {
                    // Cancel first reports the scan as stopped with no device attached, then sends
                    // BACK.
                    Bundle sensorEvent = SettingsController.Events.make(SettingsController.Events.CADENCE_DEVICE_SCAN_STOPPED);
                    container.handleEvent(sensorEvent);
                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(event);
                }
                break;

            case R.id.next_button:
                if (container != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.CADENCE_DEVICE_SCAN_STOPPED);
                    // Bounds check against the adapter. With nothing selected (-1), or an index
                    // past the end, the stop event is still sent but carries no DEVICE entry.
                    if (selectedIndex >= 0 && selectedIndex < adapter.getItemCount()) {
                        SensorScanner.DeviceInfo deviceInfo = adapter.getItem(selectedIndex);
                        event.putParcelable(SettingsController.Keys.DEVICE, deviceInfo);
                    }
                    container.handleEvent(event);

                    // In the wizard the flow moves on to the first heart-rate step; otherwise a
                    // BACK event follows the stop event.
                    if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
                        Bundle nextEvent = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_HR_STEP_1);
                        container.handleEvent(nextEvent);
                    } else {
                        Bundle nextEvent = SettingsController.Events.make(SettingsController.Events.BACK);
                        container.handleEvent(nextEvent);
                    }
                }
                break;
        }
    }

    /**
     * Swaps the searching label for the list. addItem calls it when the first row appears.
     */
    private void hideSearchNotice() {
        searchingNotice.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
    }

    public void onDeviceFound(SensorScanner.DeviceInfo deviceInfo) {
        // Type 0 devices are dropped before they are stored, so they are neither saved nor listed.
        if (deviceInfo.getType() == 0) {
            return;
        }
        // Stored before filtering, so the saved list keeps devices of every other type too.
        allFoundDevices.add(deviceInfo);
        if (includedDeviceTypes.contains(deviceInfo.getType())) {
            adapter.addItem(deviceInfo);
        }
    }

    @Override
    public void onDeviceTypeSelected(int deviceType) {
        // Forwards the chosen type to the host under DEVICE_TYPE; nothing is sent when no
        // controller is attached.
        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.CADENCE_DEVICE_TYPE_SELECTED);
            event.putInt(SettingsController.Keys.DEVICE_TYPE, deviceType);
            container.handleEvent(event);
        }
    }

    @Override
    public void onDeviceTypeSelectionRejected() {
    }

    /**
     * Holds the visible rows in arrival order, one per address. Positions in this list are the
     * values that selectedIndex refers to.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        private final List<SensorScanner.DeviceInfo> deviceInfos = new ArrayList<>();

        DeviceAdapter() {
        }

        /**
         * Compares the new address with every existing row. A device whose address matches a row
         * already shown is ignored, even if its name or type differs.
         */
        void addItem(SensorScanner.DeviceInfo deviceInfo) {
            boolean addressAlreadyScanned = false;
            for (SensorScanner.DeviceInfo info : deviceInfos) {
                if (info.getAddress().equals(deviceInfo.getAddress())) {
                    addressAlreadyScanned = true;
                    break;
                }
            }
            if (addressAlreadyScanned) {
                return;
            }
            deviceInfos.add(deviceInfo);
            // The first row both reveals the list and becomes the default selection, so Next has a
            // device to send even if the user taps nothing.
            if (deviceInfos.size() == 1) {
                hideSearchNotice();
                selectedIndex = 0;
            }
            notifyDataSetChanged();
            // From the second distinct device on, each newly added row shows the multiple-devices
            // message as a long toast.
            if (deviceInfos.size() > 1) {
                try {
                    Toast.makeText(getActivity(), R.string.message_more_than_one_device, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        }

        @NonNull
        @Override
        public DeviceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(CadencePairingFragment.this.getActivity());
            View view = inflater.inflate(R.layout.v2_tile_device_item, viewGroup, false);
            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceHolder deviceHolder, int i) {
            // The holder records its position so a tap can set selectedIndex. Every change calls
            // notifyDataSetChanged, which rebinds all holders and keeps this value current.
            deviceHolder.position = i;
            SensorScanner.DeviceInfo deviceInfo = getItem(i);
            deviceHolder.nameView.setText(deviceInfo.getName());
            // The address line is left blank when the name equals the address, so the same text is
            // not shown twice.
            if (!deviceInfo.getName().equals(deviceInfo.getAddress())) {
                deviceHolder.addressView.setText(deviceInfo.getAddress());
            } else {
                deviceHolder.addressView.setText("");
            }
            // The selection is shown both as the row's selected state and as a checkmark.
            // INVISIBLE rather than GONE keeps the row layout unchanged.
            if (i == selectedIndex) {
                deviceHolder.itemView.setSelected(true);
                deviceHolder.checkmark.setVisibility(View.VISIBLE);
            } else {
                deviceHolder.itemView.setSelected(false);
                deviceHolder.checkmark.setVisibility(View.INVISIBLE);
            }
            if (mustShowDivider(i)) {
                deviceHolder.divider.setVisibility(View.VISIBLE);
            } else {
                deviceHolder.divider.setVisibility(View.INVISIBLE);
            }
        }

        SensorScanner.DeviceInfo getItem(int index) {
            return deviceInfos.get(index);
        }

        private boolean mustShowDivider(int position) {
            // Every row except the last gets a divider; with three rows, positions 0 and 1 show it
            // and position 2 hides it.
            return position < deviceInfos.size() - 1;
        }

        @Override
        public int getItemCount() {
            return deviceInfos.size();
        }

    }

    private class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView addressView;
        View divider;
        View checkmark;

        int position;

        DeviceHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.device_name_view);
            addressView = (TextView) itemView.findViewById(R.id.device_address_view);
            divider = itemView.findViewById(R.id.divider);
            checkmark = itemView.findViewById(R.id.checkmark);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int previousItem = selectedIndex;
            // Rebinding all rows moves the checkmark and selected state from the old row to the
            // tapped one.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Keys come from KEY_CREATOR. The outer class sets it during its own static initialisation,
     * before any of these holder classes is first used.
     */
    private static class Arguments {
        static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
    }

    private static class Keys {
        static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        static final String DEVICE_INFO_LIST = KEY_CREATOR.key("DEVICE_INFO_LIST");
    }

    private static class Tags {
        static final String SELECT_DEVICE_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_DEVICE_TYPE_DIALOG");
    }

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CadencePairingFragment.class);

}
