/*
 * Finds one Bluetooth LE cycling sensor by address, connects to it and turns its speed/cadence,
 * power or pedaling notifications into local broadcasts. connect() starts a scan and arms a
 * timeout, and processScanResult() stops the scan on a match and opens the GATT link after a short
 * delay. The GATT callback then discovers services and enables notifications through a
 * one-at-a-time write queue. Incoming measurements are decoded into Bundles and broadcast with the
 * device address. withPower and pedalingAnalysisMode are read during connect and service
 * discovery, so they must be set before connect().
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.utils.Logging;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class CscManager {

    /**
     * Delay in milliseconds between a matching scan result and the connectGatt call.
     */
    private static final int INTERVAL_CONNECTION_DELAY = 100;
    /**
     * Scan timeout in milliseconds: 12000 ms, so a sensor that is not seen within 12 s leaves
     * scanning stopped and no connection attempt made.
     */
    private static final int INTERVAL_SCANNING_WINDOW = 12000;
    /**
     * Set by connect() and cleared by whichever comes first: a match, the timeout or disconnect().
     * It gates processScanResult, so later reports of the device after the first match are ignored
     * and connect only once.
     */
    private final AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Descriptor or characteristic writes waiting their turn, because the GATT client runs one
     * write at a time. It is changed together with isWriting under this object's lock.
     */
    private final Queue<Object> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callback for the BluetoothLeScanner path. It is null below API 21, where only the legacy
     * scanCallback is used.
     */
    private final ScanCallback scanCallback2;
    private final Context context;
    private final Handler mainHandler;
    /**
     * Assigned inside the delayed connect runnable on the main thread. It stays null before that
     * and is set back to null by close().
     */
    private BluetoothGatt gatt;
    /**
     * Address to match during scanning. It is also the tag attached to every broadcast, including
     * log messages.
     */
    private String deviceAddress;
    private boolean pedalingAnalysisMode;
    private PedalingMessageReceiver pedalingMessageReceiver;
    /**
     * True while the stack has accepted a write and its completion callback has not yet arrived.
     */
    private boolean isWriting;
    /**
     * When true, service discovery also enables Cycling Power Measurement notifications alongside
     * CSC.
     */
    private boolean withPower;
    /**
     * Scan callback for the pre-Lollipop BluetoothAdapter.startLeScan path. Both scan paths feed
     * the same processScanResult.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processScanResult(device);
        }
    };
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
            // The connected state is broadcast first, then discovery is requested. Its result
            // comes back in onServicesDiscovered, which starts notification setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(Constants.Actions.GATT_CONNECTED);
                log("onConnectionStateChange CSC: connected");
                if (!gatt.discoverServices()) {
                    log("Unable to discover services");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("onConnectionStateChange CSC: disconnected");
                // A write still in flight gets no callback once the link is gone.
                synchronized (CscManager.this) {
                    isWriting = false;
                    writeQueue.clear();
                }
                broadcastUpdate(Constants.Actions.GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered CSC: " + status);
            // On any non-success status no notifications are configured and the connection stays
            // idle.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Constants.Actions.GATT_SERVICES_DISCOVERED);
                configureNotifications();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log("Descriptor " + descriptor.getUuid() + " written with status " + status);
            // Clearing the flag and draining the queue happen under the same lock write() uses.
            // This keeps a new write from slipping in between and running two at once.
            synchronized (CscManager.this) {
                isWriting = false;
                nextWrite();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            // CSC and power measurements become GATT_DATA_AVAILABLE broadcasts. Pedaling data goes
            // straight to the receiver built in connect(), and other UUIDs are dropped.
            if (BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT.equals(uuid) || BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(uuid)) {
                broadcastUpdateData(characteristic, gatt);
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_ELITE_PEDALING.equals(uuid)) {
                if (pedalingMessageReceiver != null) {
                    pedalingMessageReceiver.onCharacteristicChanged(characteristic);
                }
            }
        }
    };

    public CscManager(Context context) {
        // Check SDK version
        if (shouldUseNewApi()) {
            scanCallback2 = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    processScanResult(device);
                }
            };
        } else {
            scanCallback2 = null;
        }
        this.context = context;
        // The handler runs on the main looper, so the scan timeout and the delayed connectGatt
        // both run on the main thread.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void setWithPower(boolean withPower) {
        this.withPower = withPower;
    }

    /**
     * A true result only means scanning began. Connection and discovery results arrive later as
     * GATT_CONNECTED, GATT_SERVICES_DISCOVERED and data broadcasts.
     */
    public boolean connect(final String hrmDeviceAddress) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null or empty address returns false before any scan or timeout is set up.
            if (bluetoothAdapter == null || TextUtils.isEmpty(hrmDeviceAddress)) {
                log("(connect) BluetoothAdapter not initialized or null address");
                return false;
            }
            this.deviceAddress = hrmDeviceAddress;
            if (shouldUseNewApi()) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                // When getBluetoothLeScanner returns null no scan is started, yet isScanning is
                // still set and the method returns true, so only the timeout clears the flag.
                if (scanner != null) {
                    scanner.startScan(scanCallback2);
                    Logging.debug("---> Using new scan mode");
                }
            } else {
                bluetoothAdapter.startLeScan(scanCallback);
            }
            isScanning.set(true);

            // Stop scanning after the scanning window if the device was not found
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScanning.get()) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null) {
                            if (shouldUseNewApi()) {
                                try {
                                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                                    if (scanner != null) {
                                        scanner.stopScan(scanCallback2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    bluetoothAdapter.stopLeScan(scanCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        isScanning.set(false);
                    }
                }
            }, INTERVAL_SCANNING_WINDOW);
            // A new PedalingMessageReceiver is built on each connect call in pedaling mode, so the
            // mode must be set before connect().
            if (pedalingAnalysisMode) {
                pedalingMessageReceiver = new PedalingMessageReceiver(hrmDeviceAddress, context);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops scanning if it is still running and asks the link to drop. The BluetoothGatt object is
     * kept, and only close() releases it.
     */
    public void disconnect() {
        // Drops the pending scan timeout and any pending connect; connect() posts them again.
        mainHandler.removeCallbacksAndMessages(null);
        if (isScanning.get()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (shouldUseNewApi()) {
                    try {
                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            scanner.stopScan(scanCallback2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            isScanning.set(false);
        }
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Releases the GATT client. After this, gatt is null, and configureNotifications and the
     * characteristic getters do nothing until a new connection is made.
     */
    public void close() {
        if (gatt != null) {
            log("Closing CSC");
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gatt = null;
        }
    }

    /**
     * Read both in connect(), to create the receiver, and in configureNotifications(), where it
     * replaces CSC/power setup with the pedaling characteristic.
     */
    void setPedalingAnalysisMode(boolean pedalingAnalysisMode) {
        this.pedalingAnalysisMode = pedalingAnalysisMode;
    }

    /**
     * Status events go out as local broadcasts, tagged with the device address so listeners can
     * tell sensors apart.
     */
    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds one GATT_DATA_AVAILABLE intent carrying the UUID, address and device name, then fills
     * GATT_DATA from the decoder for the matching UUID and sends it. A UUID matching neither
     * branch sends nothing.
     */
    private void broadcastUpdateData(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        final Intent intent = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);
        intent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, characteristic.getUuid());
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        if (gatt != null && gatt.getDevice() != null) {
            intent.putExtra(Constants.Extras.GATT_DEVICE_NAME, gatt.getDevice().getName());
        }
        byte[] data = characteristic.getValue();
        if (BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            log("Got CSC data: " + Logging.printByteArray(data));
            Bundle values = extractSpeedAndCadence(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, values);
            intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) {
            log("Got power data: " + Logging.printByteArray(data));
            Bundle values = extractPower(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, values);
            intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Decodes a CSC Measurement value. It is a flags byte followed by optional wheel data (UINT32
     * count, UINT16 event time) and optional crank data (UINT16 count, UINT16 event time), all
     * little-endian.
     */
    private Bundle extractSpeedAndCadence(BluetoothGattCharacteristic characteristic) {

        byte sensordata[] = characteristic.getValue();
        int sensorDataPos = 0;

        boolean hasWheelData = false;
        boolean hasCrankData = false;
        long lastCrankEvent = 0L;
        int crankRevolution = -1;
        boolean hasSpeed = false;
        boolean hasCadence = false;
        int wheelRevolution = -1;
        long lastWheelEvent = 0L;

        // Determine what data the sensor supports based on
        // specified Feature Flag
        int flags = sensordata[0];
        if ((flags & 0x01) != 0) {
            hasWheelData = true;
        }
        if ((flags & 0x02) != 0) {
            hasCrankData = true;
        }

        // Increase starting data position index by 1
        // -> feature flags already checked
        sensorDataPos++;

        // Extract wheel revolution and last wheel event
        // as specified in CSC service spec sheet
        if (hasWheelData) {

            // Wheel revolutions can be represented
            // using an unsigned 32 bit value
            wheelRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, sensorDataPos);
            sensorDataPos += 4;

            // Last wheel event are represented using
            // unsigned 16 bit and are in in units of 1/1024
            lastWheelEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, sensorDataPos);
            sensorDataPos += 2;

        }

        // Extract crank revolution and last crank event
        // as specified in CSC service spec sheet
        if (hasCrankData) {

            // Crank revolutions can be represented
            // using an unsigned 16 bit value
            crankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, sensorDataPos);
            sensorDataPos += 2;

            // Last crank event are represented using
            // unsigned 16 bit and are in in units of 1/1024
            lastCrankEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, sensorDataPos);
            sensorDataPos += 2;

        }

        log("Wheel revolutions: " + wheelRevolution + ", crank revolutions: " + crankRevolution);

        // The -1 defaults act as sentinels for "field absent". They become the
        // HAS_CADENCE/HAS_SPEED flags and are then replaced by 0, so the Bundle never carries -1.
        if (crankRevolution >= 0) {
            hasCadence = true;
        } else {
            crankRevolution = 0;
        }

        if (wheelRevolution >= 0) {
            hasSpeed = true;
        } else {
            wheelRevolution = 0;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS, crankRevolution);
        bundle.putLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME, lastCrankEvent);
        bundle.putInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS, wheelRevolution);
        bundle.putLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME, lastWheelEvent);
        // The untouched bytes are passed along too, so receivers can read fields not decoded here.
        bundle.putByteArray(BluetoothLeService.Keys.RAW_DATA, characteristic.getValue());
        bundle.putBoolean(BluetoothLeService.Keys.HAS_SPEED, hasSpeed);
        bundle.putBoolean(BluetoothLeService.Keys.HAS_CADENCE, hasCadence);
        return bundle;
    }

    private Bundle extractPower(BluetoothGattCharacteristic characteristic) {
        Bundle bundle = new Bundle();
        // Get the power
        int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        log("Power decoded: " + power);
        bundle.putInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER, power);
        return bundle;
    }

    private void configureNotifications() {
        if (gatt != null) {
            // Pedaling mode turns on only the pedaling characteristic. CSC and power notifications
            // are not enabled on that connection.
            if (pedalingAnalysisMode) {
                BluetoothGattCharacteristic pedalingCharacteristic = getPedalingCharacteristic();
                if (pedalingCharacteristic != null) {
                    // Notification delivery needs both the local setCharacteristicNotification
                    // call and the CCC descriptor write to the sensor.
                    gatt.setCharacteristicNotification(pedalingCharacteristic, true);
                    // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
                    UUID uuid = BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG;
                    BluetoothGattDescriptor descriptor = pedalingCharacteristic.getDescriptor(uuid);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    write(descriptor);
                    log("Requested notification descriptor write for pedaling characteristic");
                } else {
                    log("Pedaling characteristic not found");
                }
            } else {
                configureCscNotifications();
            }
        }
    }

    private void configureCscNotifications() {
        // Setting notifications
        BluetoothGattCharacteristic cscCharacteristic = getCscCharacteristic();
        // CSC notifications are enabled only if the characteristic advertises the NOTIFY property.
        // Otherwise it is skipped without a write.
        if (cscCharacteristic != null && (cscCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            gatt.setCharacteristicNotification(cscCharacteristic, true);
            // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
            UUID uuid = BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG;
            BluetoothGattDescriptor descriptor = cscCharacteristic.getDescriptor(uuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(descriptor);
            log("Requested notification descriptor write for CSC characteristic");
        }
        // Now do the same with power if present
        if (withPower) {
            BluetoothGattCharacteristic powerCharacteristic = getPowerCharacteristic();
            if (powerCharacteristic != null && (powerCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                gatt.setCharacteristicNotification(powerCharacteristic, true);
                // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
                UUID uuid = BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG;
                BluetoothGattDescriptor descriptor = powerCharacteristic.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
                log("Requested notification descriptor write for power characteristic");
            }
        }
    }

    /**
     * Looks up the CSC Measurement characteristic. It returns null when there is no connection,
     * the service is absent or the characteristic is absent.
     */
    private BluetoothGattCharacteristic getCscCharacteristic() {
        if (gatt != null) {
            BluetoothGattService cscDataService = gatt.getService(BluetoothUtil.Defines.SERVICE_CYCLING_SPEED_AND_CADENCE);
            if (cscDataService != null) {
                return cscDataService.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT);
            } else {
                log("CSC service not found");
            }
        }
        log("cscGatt == null in getHrCharacteristic");
        return null;
    }

    private BluetoothGattCharacteristic getPowerCharacteristic() {
        if (gatt != null) {
            BluetoothGattService powerDataService = gatt.getService(BluetoothUtil.Defines.SERVICE_CYCLING_POWER);
            if (powerDataService != null) {
                return powerDataService.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT);
            } else {
                log("Power service not found");
            }
        }
        log("gatt == null in getPowerCharacteristic");
        return null;
    }

    /**
     * Returns the pedaling characteristic from the trainer service, or null when there is no
     * connection or the service or characteristic is missing.
     */
    private BluetoothGattCharacteristic getPedalingCharacteristic() {
        if (gatt != null) {
            BluetoothGattService powerDataService = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (powerDataService != null) {
                return powerDataService.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_ELITE_PEDALING);
            } else {
                log("Trainer service not found in trainer");
            }
        }
        return null;
    }

    /**
     * Starts the write at once only when nothing is in flight or queued. Otherwise it appends,
     * which keeps requests in the order they were made.
     */
    private synchronized void write(Object object) {
        if (writeQueue.isEmpty() && !isWriting) {
            doWrite(object);
        } else {
            writeQueue.add(object);
        }
    }

    /**
     * Called with the instance lock held: from write() through doWrite, and from
     * onDescriptorWrite. It starts at most one queued item.
     */
    private void nextWrite() {
        if (!writeQueue.isEmpty() && !isWriting) {
            doWrite(writeQueue.poll());
        }
    }

    /**
     * isWriting takes the stack's answer. If the write was not accepted, no callback will come, so
     * nextWrite moves on to the next queued item right away.
     */
    private void doWrite(Object object) {
        if (object instanceof BluetoothGattCharacteristic) {
            isWriting = gatt.writeCharacteristic((BluetoothGattCharacteristic) object);
        } else if (object instanceof BluetoothGattDescriptor) {
            isWriting = gatt.writeDescriptor((BluetoothGattDescriptor) object);
        }
        nextWrite();
    }

    /**
     * Log lines are sent as GATT_LOG local broadcasts with the device address rather than written
     * to the system log.
     */
    private void log(String message) {
        Intent intent = new Intent(Constants.Actions.GATT_LOG);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        intent.putExtra(Constants.Extras.GATT_LOG, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Lollipop (API 21) is where BluetoothLeScanner and ScanCallback became available.
     */
    private boolean shouldUseNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Only a result whose address equals deviceAddress, while isScanning is still true, leads to a
     * connection. Results from other devices are ignored.
     */
    private void processScanResult(final BluetoothDevice device) {
        if (device.getAddress().equals(deviceAddress) && isScanning.get()) {
            // The connect is posted with a 100 ms delay on the main handler, so disconnect() can
            // still cancel it before it runs.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("Connecting CSC");
                    gatt = device.connectGatt(context, false, gattCallback);
                }
            }, INTERVAL_CONNECTION_DELAY);
            // The scan is stopped and the flag cleared right after the match. This lets the
            // pending timeout find isScanning false and do nothing.
            if (isScanning.get()) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    if (shouldUseNewApi()) {
                        try {
                            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (scanner != null) {
                                scanner.stopScan(scanCallback2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bluetoothAdapter.stopLeScan(scanCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                isScanning.set(false);
            }
        }
    }
}
