/*
 * Connects to one heart rate sensor chosen by its Bluetooth address and relays its readings and
 * status as local broadcasts. connect() records the address and starts a Bluetooth LE scan with a
 * ten-second timeout. On an address match, processScanResult stops the scan and opens a GATT
 * connection after 100 ms. The connection's callback then discovers services and enables
 * notifications or indications on the heart rate measurement characteristic. Each measurement is
 * decoded into a Bundle and broadcast with the address. disconnect() drops the link but keeps
 * gatt, while close() releases and clears it.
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
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.utils.Logging;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to manage the Bluetooth communication channel for a heart rate sensor.
 * Implements the callbacks for Bluetooth to notify about changes with data, and
 * sends out broadcast messages for other parts of the application to take heed.
 *
 */

class HrManager {

    /**
     * Address of the sensor to connect to, set by connect(). Scan results are matched against it
     * and every broadcast and log intent carries it, so intents sent before the first connect()
     * carry null.
     */
    private String deviceAddress;
    /**
     * Current GATT connection, or null. The posted connect task replaces it after close() releases
     * the earlier one, and only close() clears it.
     */
    private BluetoothGatt gatt;
    /**
     * True from the start of a scan until the timeout, disconnect() or a matching scan result
     * stops it. Each of those paths checks it first, so a scan that has already ended is not
     * stopped again.
     */
    private final AtomicBoolean isScanning = new AtomicBoolean(false);

    /**
     * Legacy scan callback, the one in use because shouldUseNewApi() returns false; it only
     * forwards the found device to processScanResult.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processScanResult(device);
        }
    };

    /**
     * Callback for the BluetoothLeScanner API. It is created only when shouldUseNewApi() is true
     * and is null otherwise, and every start or stop call that passes it sits behind the same
     * check.
     */
    private final ScanCallback scanCallback2;
    private final Context context;
    /**
     * Handler on the main looper, so the scan timeout and the delayed connect both run on the main
     * thread; disconnect() clears all of its pending tasks.
     */
    private final Handler mainHandler;

    public HrManager(Context context) {
        if (shouldUseNewApi()) {
            scanCallback2 = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    final BluetoothDevice device = result.getDevice();
                    processScanResult(device);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        final BluetoothDevice device = result.getDevice();
                        processScanResult(device);
                    }
                }
            };
        } else {
            scanCallback2 = null;
        }

        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
    }


    //
    // Public methods
    //
    public boolean connect(String address) {
        // Returns false without scanning when there is no Bluetooth adapter or the address is null
        // or empty. Otherwise it returns true as soon as the scan starts, before any device is
        // found, so true does not mean connected.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            log("(connect) BluetoothAdapter uninitialized or null address");
            return false;
        }

        deviceAddress = address;

        if (shouldUseNewApi()) {
            final BluetoothLeScanner scanner2 = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner2 != null) {
                scanner2.startScan(scanCallback2);
                log("---> Using new scan mode");
            }
        } else {
            mBluetoothAdapter.startLeScan(scanCallback);
        }

        isScanning.set(true);

        // After 10000 ms the scan is stopped if it is still running. If a matching device already
        // ended it, isScanning is false and this does nothing. Exceptions from stopping are
        // printed and the flag is cleared anyway.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanning.get()) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        if (shouldUseNewApi()) {
                            try {
                                final BluetoothLeScanner scanner2 = adapter.getBluetoothLeScanner();
                                if (scanner2 != null) {
                                    scanner2.stopScan(scanCallback2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                adapter.stopLeScan(scanCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    isScanning.set(false);
                }
            }
        }, 10000); // this way we only keep trying for so long.

        return true;
    }

    public void disconnect() {
        // Drops the pending scan timeout and any pending connect; connect() posts them again.
        mainHandler.removeCallbacksAndMessages(null);
        // Stops a running scan the same way the timeout does, then asks the sensor link to
        // disconnect. The gatt field is kept, so close() is still needed to release it.
        if (isScanning.get()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (shouldUseNewApi()) {
                    try {
                        final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            scanner.stopScan(scanCallback2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        mBluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            isScanning.set(false);
        }

        // Local copy so the null check and the call use the same object even if the field is
        // replaced in between.
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Disconnects, closes, then clears the field, so the next connect task's close() finds nothing
     * left to release. With gatt already null it does nothing.
     */
    public void close() {
        if (gatt != null) {
            log("Closing hr");

            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            gatt = null;
        }
    }


    //
    // Private methods
    //
    private void broadcastUpdate(final String action) {
        // Sends an intent carrying only the action and the device address; used for connection and
        // service-discovery state changes.
        Intent intent = new Intent(action);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a data intent with the characteristic UUID and address but sends it only for the
     * heart rate measurement characteristic; any other characteristic produces no broadcast.
     */
    private void broadcastUpdateData(final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);

        intent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, characteristic.getUuid());
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        final byte[] data = characteristic.getValue();

        // HR
        if (BluetoothUtil.Defines.CHARACTERISTIC_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            log("Got HR data: " + Logging.printByteArray(data));
            // handle heart rate extraction here

            Bundle result = extractHeartRate(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, result);
            intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Bit 0 of the flags byte picks the width of the value at byte 1, which getIntValue reads
     * little-endian. Bytes 00 48 give flag 0, UINT8, heart rate 72. Bytes 01 2C 01 give UINT16
     * 0x012C, which is 300. The flags are read as a signed byte, but only bit 0 is tested, so the
     * sign does not matter.
     */
    private Bundle extractHeartRate(final BluetoothGattCharacteristic characteristic) {
        // the flags are the first byte of the measurement value
        int flag = characteristic.getValue()[0];
        int format;
        // Heart Rate bit number is "00001"
        if ((flag & 0x01) != 0) {
            // Heart Rate format is UINT16.
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        } else {
            // Heart Rate format is UINT8.
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }
        final int heartRate = characteristic.getIntValue(format, 1);

        Bundle data = new Bundle();
        data.putInt(BluetoothLeService.Keys.HEART_RATE, heartRate);

        return data;
    }

    /**
     * Returns the heart rate measurement characteristic, or null when there is no connection or
     * the heart rate service is not among the discovered services, so it only finds it after
     * service discovery has finished.
     */
    private BluetoothGattCharacteristic getHrCharacteristic() {
        BluetoothGattCharacteristic hrChar = null;
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            BluetoothGattService hrService = gatt.getService(BluetoothUtil.Defines.SERVICE_HEART_RATE);
            if (hrService != null) {
                hrChar = hrService
                        .getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_HEART_RATE_MEASUREMENT);

            } else {
                log("HR service not found");
            }
        } else {
            log("gatt == null in getHrCharacteristic");
        }

        return hrChar;
    }

    /**
     * Runs after successful service discovery. When the characteristic can indicate, indications
     * are chosen even if it can also notify; with neither property nothing is enabled. Each branch
     * turns on local delivery with setCharacteristicNotification, then writes the client
     * characteristic configuration descriptor so the sensor starts sending. The write's status
     * arrives in onDescriptorWrite, which only logs it.
     */
    private void configureNotifications() {
        if (gatt != null) {
            BluetoothGattCharacteristic hrMeasureChar = getHrCharacteristic();
            if (hrMeasureChar != null) {
                // grab the properties we care about:
                int properties = hrMeasureChar.getProperties();
                int notifyFlag = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                int indicateFlag = BluetoothGattCharacteristic.PROPERTY_INDICATE;
                boolean supportsNotification = (properties & notifyFlag) != 0;
                boolean supportsIndication = (properties & indicateFlag) != 0;

                // technically just YES or NO, not both.
                if (supportsIndication) {
                    gatt.setCharacteristicNotification(hrMeasureChar, true);

                    BluetoothGattDescriptor config = hrMeasureChar
                            .getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(config);
                    log("Requested indication descriptor write for HR characteristic");

                } else if (supportsNotification) {
                    gatt.setCharacteristicNotification(hrMeasureChar, true);

                    BluetoothGattDescriptor config = hrMeasureChar
                            .getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                    log("Requested notification descriptor write for HR characteristic");
                }
            }
        } else {
            log("HR characteristic not found");
        }
    }


    //
    // Logging
    //
    private void log(String msg) {
        // Log messages go out as GATT_LOG local broadcasts carrying the address and text, not to
        // the system log.
        Intent intent = new Intent(Constants.Actions.GATT_LOG);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        intent.putExtra(Constants.Extras.GATT_LOG, msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    //
    // Main
    //
    private void processScanResult(final BluetoothDevice device) {
        // Ignores every device whose address differs from the one given to connect(). A match
        // posts the connect task and stops the scan at once. A device reported again before the
        // scan stops posts another task, and each task closes the previous connection before
        // opening its own.
        if (device.getAddress().equals(deviceAddress)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("Connecting HR");
                    // Release any earlier connection before the field is replaced.
                    HrManager.this.close();
                    // autoConnect false makes a direct connection attempt. The callback drives
                    // service discovery and notification setup and forwards every characteristic
                    // change.
                    gatt = device.connectGatt(context, false, new BluetoothGattCallback() {

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            broadcastUpdateData(characteristic);
                        }

                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            // The status argument is not checked. A connected state broadcasts
                            // GATT_CONNECTED and starts service discovery, a disconnected state
                            // broadcasts GATT_DISCONNECTED, and other states are ignored.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                broadcastUpdate(Constants.Actions.GATT_CONNECTED);
                                log("onConnectionStateChange HR: connected");

                                // Attempts to discover services after successful connection.
                                if (!gatt.discoverServices()) {
                                    log("Unable to discover services");
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                log("onConnectionStateChange HR: disconnected");
                                broadcastUpdate(Constants.Actions.GATT_DISCONNECTED);
                            }
                        }

                        @Override
                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            log("onDescriptorWrite HR, status: " + status);
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            log("onServicesDiscovered HR: " + status);

                            // Only a successful discovery broadcasts GATT_SERVICES_DISCOVERED and
                            // configures notifications, since getHrCharacteristic finds the
                            // service only after discovery; a failure just logs its status.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                broadcastUpdate(Constants.Actions.GATT_SERVICES_DISCOVERED);
                                configureNotifications();
                            }
                        }
                    });
                }
            }, 100);

            // Stops the scan right after the first match. The isScanning guard skips this when the
            // timeout or disconnect() already stopped it.
            if (isScanning.get()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (shouldUseNewApi()) {
                        try {
                            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                            if (scanner != null) {
                                scanner.stopScan(scanCallback2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            adapter.stopLeScan(scanCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                isScanning.set(false);
            }

        }
    }

    /**
     * Returns false, so every scan uses the legacy startLeScan/stopLeScan path with scanCallback,
     * and scanCallback2 stays null.
     */
    private boolean shouldUseNewApi() {
        return false;
    }
}
