/*
 * Runs the second heart-rate pairing step: it asks once for a sensor type (ANT+ or Bluetooth),
 * lists the devices passed to onDeviceFound, and lets the user pick one. Every outcome goes to the
 * hosting SettingsController as event bundles, and nothing is sent if the host isn't one. The
 * selected index and the device list are shared by the fragment, the adapter and the row holders.
 * They are saved through StateFragment so a recreated instance restores them and skips the type
 * dialog. Confirm sends HR_DEVICE_SCAN_STOPPED with the chosen device, then
 * TRAINER_WIZARD_LAST_STEP in wizard mode or BACK otherwise.
 */
package com.torritix.myetraining.v2.settings;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;

public class HrPairingStep2Fragment extends Fragment implements View.OnClickListener, SettingsDialogFactory.DeviceTypeDialogCallbacks {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HrPairingStep2Fragment.class);

    private final DeviceAdapter adapter = new DeviceAdapter();

    /**
     * Position of the chosen device in the adapter, or -1 when none is chosen; addDevice sets it
     * to 0 for the first device, and a row click sets it to that row.
     */
    private int selectedIndex = -1;

    private SettingsController container;

    private TextView cancelButton;
    private TextView confirmButton;
    private View searchingNotice;
    private View heartShadow;

    private RecyclerView recycler;

    private SettingsDialogFactory dialogFactory;

    /**
     * True when onCreate found a saved StateFragment bundle; onResume then skips the device-type
     * dialog.
     */
    private boolean fromSavedInstanceState;

    /**
     * Keeps onResume from showing the device-type dialog again each time the same instance
     * resumes.
     */
    private boolean deviceTypeDialogShown;

    /**
     * Defaults to wizard mode, so confirm moves on to the wizard's last step.
     */
    public static HrPairingStep2Fragment newInstance() {
        return newInstance(true);
    }

    public static HrPairingStep2Fragment newInstance(boolean inWizard) {
        Bundle args = new Bundle();
        args.putBoolean(Arguments.IN_WIZARD, inWizard);
        HrPairingStep2Fragment fragment = new HrPairingStep2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDeviceTypeSelected(int deviceType) {
        Bundle event = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_TYPE_SELECTED);
        event.putInt(SettingsController.Keys.DEVICE_TYPE, deviceType);
        if (container != null) {
            container.handleEvent(event);
        }
    }

    @Override
    public void onDeviceTypeSelectionRejected() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the activity isn't a SettingsController, container stays null and every event this
        // fragment would send is silently skipped.
        if (context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle stateBundle = StateFragment.getState(this);
        dialogFactory = SettingsDialogFactory.getInstance();

        fromSavedInstanceState = stateBundle != null;

        if (stateBundle != null) {
            ArrayList<SensorScanner.DeviceInfo> DeviceInfos = stateBundle.getParcelableArrayList(Keys.DEVICE_INFO_LIST);
            // Devices go through addDevice, so duplicate addresses are dropped. The first add sets
            // selectedIndex to 0, so the saved index must be read afterwards to override it.
            for (SensorScanner.DeviceInfo info : DeviceInfos) {
                adapter.addDevice(info);
            }
            selectedIndex = stateBundle.getInt(Keys.SELECTED_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.v2_fragment_hr_pairing_step2, container, false);

        cancelButton = (TextView) result.findViewById(R.id.cancel_button);
        confirmButton = (TextView) result.findViewById(R.id.confirm_button);
        searchingNotice = result.findViewById(R.id.searching_label);
        heartShadow = result.findViewById(R.id.heart_shadow);
        recycler = (RecyclerView) result.findViewById(R.id.device_recycler);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Outside the wizard the confirm button reads OK; this relies on arguments set by
        // newInstance.
        if (!getArguments().getBoolean(Arguments.IN_WIZARD)) {
            confirmButton.setText(R.string.button_ok);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog appears only for a fresh instance, once, and while nothing is selected.
        if (!fromSavedInstanceState && !deviceTypeDialogShown && selectedIndex == -1) {
            deviceTypeDialogShown = true;
            // The two arrays are parallel: the name at index i labels the type at index i.
            int[] deviceTypes = new int[]{Constants.SensorType.ANT, Constants.SensorType.BLUETOOTH};
            String[] deviceTypeNames = new String[]{getString(R.string.antplus), getString(R.string.bluetooth)};

            dialogFactory.newDeviceTypeDialogFragment(deviceTypeNames, deviceTypes)
                    .show(getChildFragmentManager(), Tags.SELECT_DEVICE_TYPE_DIALOG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle stateBundle = new Bundle();
        stateBundle.putInt(Keys.SELECTED_INDEX, selectedIndex);
        // The cast holds because the adapter's list is created as an ArrayList.
        stateBundle.putParcelableArrayList(Keys.DEVICE_INFO_LIST, (ArrayList<SensorScanner.DeviceInfo>) adapter.deviceInfos);
        StateFragment.saveState(stateBundle, this);
    }

    @Override
    public void onClick(View v) {
        // Cancel always reports the scan as stopped before sending BACK, and sends no device.
        switch (v.getId()) {
            case R.id.cancel_button:
                if (container != null) {
                    Bundle deviceEvent = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_SCAN_STOPPED);
                    container.handleEvent(deviceEvent);

                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.confirm_button:
                if (container != null) {

                    // DEVICE is attached only for an in-range index. With an empty list and index
                    // -1, the scan-stopped event still goes out, just without a device.
                    Bundle deviceEvent = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_SCAN_STOPPED);
                    if (selectedIndex >= 0 && selectedIndex < adapter.getItemCount()) {
                        SensorScanner.DeviceInfo deviceInfo = adapter.getDeviceInfo(selectedIndex);
                        deviceEvent.putParcelable(SettingsController.Keys.DEVICE, deviceInfo);
                    }

                    container.handleEvent(deviceEvent);
                    if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_LAST_STEP);
                        container.handleEvent(event);
                    } else {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                        container.handleEvent(event);
                    }
                }
                break;
        }
    }

    public void onDeviceFound(SensorScanner.DeviceInfo deviceInfo) {
        // Only devices whose getType() returns 0 are listed; any other type is ignored.
        if (deviceInfo.getType() != 0) {
            return;
        }
        adapter.addDevice(deviceInfo);
    }

    /**
     * Makes the heart shadow visible and starts a heartbeat animator on it; each call loads and
     * starts a new AnimatorSet.
     */
    public void onStartScan() {
        heartShadow.setVisibility(View.VISIBLE);
        AnimatorSet heartbeatAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.heartbeat);
        heartbeatAnimation.setTarget(heartShadow);
        heartbeatAnimation.start();
    }

    /**
     * Backs the RecyclerView with an in-memory list of scanned devices and reads and writes the
     * fragment's selectedIndex.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {

        final private List<SensorScanner.DeviceInfo> deviceInfos = new ArrayList<>();

        /**
         * Compares the new device's address with each stored one, so every add is linear in the
         * list size.
         */
        void addDevice(SensorScanner.DeviceInfo deviceInfo) {
            //check if device with the same address has already been added
            boolean alreadyExists = false;
            for (SensorScanner.DeviceInfo info : deviceInfos) {
                if (info.getAddress().equals(deviceInfo.getAddress())) {
                    alreadyExists = true;
                    break;
                }
            }
            if (alreadyExists) return;
            deviceInfos.add(deviceInfo);
            // On the first device only, it swaps the searching notice for the list and selects it.
            // For example, adding A to an empty list gives size 1 and selectedIndex 0.
            if (deviceInfos.size() == 1) {
                // Exceptions are swallowed so the device is still recorded, for example when
                // onCreate restores devices before onCreateView has found the views.
                try {
                    searchingNotice.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // ignored
                }
                selectedIndex = 0;
            }
            notifyDataSetChanged();
            // The toast fires only when the size reaches exactly 2, so a third or later device
            // shows nothing more.
            if (deviceInfos.size() == 2) {
                try {
                    Toast.makeText(getActivity(), R.string.message_more_than_one_device, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        SensorScanner.DeviceInfo getDeviceInfo(int position) {
            return deviceInfos.get(position);
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.v2_tile_device_item, parent, false);
            return new DeviceHolder(v);
        }

        @Override
        public void onBindViewHolder(DeviceHolder deviceHolder, int position) {
            // Stores the bound position so the holder's click handler knows which row was tapped.
            deviceHolder.position = position;
            SensorScanner.DeviceInfo deviceInfo = deviceInfos.get(position);
            deviceHolder.nameView.setText(deviceInfo.getName());
            // The address is shown as a second line only when it differs from the name; otherwise
            // that line is blanked because holders are reused.
            if (!deviceInfo.getName().equals(deviceInfo.getAddress())) {
                deviceHolder.addressView.setText(deviceInfo.getAddress());
            } else {
                deviceHolder.addressView.setText("");
            }
            // Both branches set the selected state and checkmark, because a reused holder may
            // still carry the state of another row.
            if (position == selectedIndex) {
                deviceHolder.itemView.setSelected(true);
                deviceHolder.checkmark.setVisibility(View.VISIBLE);
            } else {
                deviceHolder.itemView.setSelected(false);
                deviceHolder.checkmark.setVisibility(View.INVISIBLE);
            }
            if (mustShowDivider(position)) {
                deviceHolder.divider.setVisibility(View.VISIBLE);
            } else {
                deviceHolder.divider.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return deviceInfos.size();
        }

        /**
         * Draws a divider under every row but the last. With three devices, positions 0 and 1 show
         * it and position 2 doesn't.
         */
        private boolean mustShowDivider(int position) {
            return position != deviceInfos.size() - 1;
        }
    }

    /**
     * Caches the row's views and turns a tap on the row into a change of the fragment's selection.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private TextView addressView;
        private View checkmark;
        private View divider;
        private int position;

        DeviceHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.device_name_view);
            addressView = (TextView) itemView.findViewById(R.id.device_address_view);
            checkmark = itemView.findViewById(R.id.checkmark);
            divider = itemView.findViewById(R.id.divider);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Redrawing every row after updating the shared index clears the checkmark on the
            // previously selected row.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Bundle keys built by KeyCreator for this class, used to save and restore state through
     * StateFragment.
     */
    private static class Keys {
        static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        static final String DEVICE_INFO_LIST = KEY_CREATOR.key("DEVICE_INFO_LIST");
    }

    private static class Arguments {
        static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
    }

    private static class Tags {
        static final String SELECT_DEVICE_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_DEVICE_TYPE_DIALOG");
    }

}
