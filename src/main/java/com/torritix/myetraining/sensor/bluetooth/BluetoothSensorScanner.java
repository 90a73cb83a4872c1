/*
 * Discovers nearby Bluetooth LE devices and reports each one, tagged with a sensor kind, to the
 * scanner's listeners. startScan chooses the platform scan API by SDK level. Both callback styles
 * feed raw advertisements into processScanResult, which classifies them by their advertised
 * service UUIDs. Each match is posted to ScanHandler on the main looper, where repeats are dropped
 * before notifyDeviceFound runs. The constructor binds BluetoothLeService, and stopScan stops
 * scanning and unbinds it.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.sensor.shared.SensorScannerImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BluetoothSensorScanner extends SensorScannerImpl {

    /**
     * Devices already reported in the current scan; entries are added only in
     * ScanHandler.handleMessage, and startScan empties the list.
     */
    private final List<SensorScanner.DeviceInfo> foundDevices = new ArrayList<>();
    /**
     * Callback for the older startLeScan/stopLeScan API, used when the SDK level is below
     * Lollipop.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processScanResult(device, rssi, scanRecord);
        }
    };
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler scanHandler;
    private final ScanCallback newApiScanCallback;
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();
            // On a failed initialize the reference is cleared, so the scanner holds no
            // uninitialized service.
            if (!bluetoothLeService.initialize()) {
                Logging.debug("Impossibile inizializzare BluetoothLeService");
                bluetoothLeService = null;
            } else {
                Logging.debug("BluetoothLeService inizializzato");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };
    private BluetoothLeService bluetoothLeService;
    /**
     * The last requested scan kind (16, 1, 8 or 4), or 0 after stopScan.
     */
    private int currentScanType;

    BluetoothSensorScanner(long userId, Context context) {
        super(userId, context);
        // newApiScanCallback is final, so both branches assign it; below Lollipop it stays null
        // and the older callback is used instead.
        if (shouldUseNewApi()) {
            newApiScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    final ScanRecord scanRecord = result.getScanRecord();
                    // A missing ScanRecord yields an empty byte array, so processScanResult gets
                    // empty data rather than null.
                    byte[] data = new byte[]{};
                    if(scanRecord!=null) data = scanRecord.getBytes();
                    processScanResult(device, rssi, data);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results take the same path as single ones, with one
                    // processScanResult call per result.
                    for (ScanResult result : results) {
                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();
                        final ScanRecord scanRecord = result.getScanRecord();
                        byte[] data = new byte[]{};
                        if(scanRecord!=null) data = scanRecord.getBytes();
                        processScanResult(device, rssi, data);
                    }
                }
            };
        } else {
            newApiScanCallback = null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null; startScan and stopScan then skip the platform scan calls.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The handler runs on the main looper, so device reports and foundDevices updates happen
        // on the main thread whichever thread delivers the scan callback.
        scanHandler = new ScanHandler(this, context.getMainLooper());

        Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
        // Bound once per scanner object; stopScan unbinds, and a repeated unbind is swallowed
        // there.
        context.bindService(gattServiceIntent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void scanForHeartRate() {
        currentScanType = 16;
        startScan();
    }

    @Override
    public void scanForSpeedAndCadence() {
        currentScanType = 1;
        startScan();
    }

    @Override
    public void scanForPower() {
        currentScanType = 8;
        startScan();
    }

    @Override
    public void scanForCadence() {
        currentScanType = 4;
        startScan();
    }

    @Override
    public void setLogListener(Sensor.LogListener listener) {

    }

    @Override
    public void stopScan() {
        // Reset first, so the scan kind reads 0 even when there is no adapter.
        currentScanType = 0;

        if (bluetoothAdapter != null) {
            if (shouldUseNewApi()) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(newApiScanCallback);
                }
            } else {
                try {
                    // Failures from stopLeScan are printed rather than rethrown, so the unbinding
                    // below still runs.
                    bluetoothAdapter.stopLeScan(scanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            getContext().unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException e) {
            // ignore if already unbound
        }
    }

    private void startScan() {
        Logging.verbose("Scansione BTLE avviata");

        // Cleared before the adapter check, so earlier results are forgotten even without an
        // adapter, and the new scan can report the same devices again.
        foundDevices.clear();

        if (bluetoothAdapter == null) {
            return;
        }

        if (shouldUseNewApi()) {

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                // scan without filters
                final List<ScanFilter> filters = new ArrayList<>();

                ScanSettings scanSettings = new ScanSettings.Builder().build();

                bluetoothLeScanner.startScan(filters, scanSettings, newApiScanCallback);

                Logging.debug("---> Using new scan mode");
            }
        } else {
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    private boolean shouldUseNewApi() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Example: a device advertising both cycling speed and cadence and cycling power, with a
     * stored trainer whose type is not 1, produces three messages with kinds 3, 1 and 2, and a
     * heart-rate service adds kind 0. With no Trainer, only kinds 1, 0 and 2 are possible.
     */
    public void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {

        String name = device.getName();
        final String macAddress = device.getAddress();

        // A device without a name is listed under its MAC address.
        if (TextUtils.isEmpty(name)) {
            name = macAddress;
        }

        final List<UUID> advertisedServices = BluetoothUtil.parseUuids(scanRecord);

        Trainer trainer = getTrainer();

        if ((advertisedServices.contains(BluetoothUtil.Defines.SERVICE_CYCLING_SPEED_AND_CADENCE)
                || advertisedServices.contains(BluetoothUtil.Defines.SERVICE_CYCLING_POWER)
                || advertisedServices.contains(BluetoothUtil.Defines.SERVICE_ELITE_REAL)) &&
                trainer != null && trainer.getType() != 1) {
            SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(name, macAddress, 3);
            // Posted rather than reported directly, so the duplicate check and the listener call
            // run on the main looper.
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (advertisedServices.contains(BluetoothUtil.Defines.SERVICE_CYCLING_SPEED_AND_CADENCE)) {
            SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(name, macAddress, 1);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (advertisedServices.contains(BluetoothUtil.Defines.SERVICE_HEART_RATE)) {
            SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(name, macAddress, 0);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (advertisedServices.contains(BluetoothUtil.Defines.SERVICE_CYCLING_POWER)) {
            SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(name, macAddress, 2);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }

    }

    private static class ScanHandler extends Handler {

        static final int WHAT_DEVICE_FOUND = 0;
        /**
         * Held weakly so queued messages do not keep a discarded scanner reachable; if the scanner
         * has been collected, the message is dropped.
         */
        private final WeakReference<BluetoothSensorScanner> reference;

        ScanHandler(BluetoothSensorScanner scanner, Looper mainLooper) {
            super(mainLooper);
            reference = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message message) {
            final BluetoothSensorScanner scanner = reference.get();

            if (scanner == null) {
                return;
            }

            switch (message.what) {
                case WHAT_DEVICE_FOUND:
                    SensorScanner.DeviceInfo deviceInfo = (SensorScanner.DeviceInfo) message.obj;
                    // Duplicate detection uses List.contains, so it depends on DeviceInfo.equals.
                    if (!scanner.foundDevices.contains(deviceInfo)) {
                        scanner.foundDevices.add(deviceInfo);
                        scanner.notifyDeviceFound(deviceInfo);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
