/*
 * Finds a trainer by Bluetooth address, opens a GATT link to it, turns app requests into trainer
 * commands and relays what the trainer reports as local broadcasts. connect() scans until a result
 * with the stored address arrives, then connects after a short delay; service discovery leads to a
 * set of subscriptions chosen by mode flags that must be set before connecting. Power, level and
 * slope go either to the trainer service's brake characteristic or, once a request-control and
 * session-start exchange has succeeded, to the fitness machine control point. Subscriptions and
 * several commands pass through a queue that keeps one GATT write outstanding and advances from
 * the write callbacks. Incoming values are decoded into Bundles and broadcast with the device
 * address, and calibration runs as a chain of control point writes and replies.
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
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.utils.Logging;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the Bluetooth connection between the app and the trainer
 */
class TrainerManager {
    /**
     * Delay in milliseconds that both writeWeight() and writeCircumference() wait, through a
     * main-looper post, before looking up their characteristic and building the packet; the
     * characteristic is only looked up once the delay has passed.
     */
    private static final int WRITE_CIRCUMFERENCE_DELAY = 500;
    /**
     * Opcode written alone to the cycling power control point when calibrationType is 0;
     * processCalibration() compares the second byte of a 0x20 response with it to recognise the
     * reply to that request.
     */
    private static final int OPCODE_START_OFFSET_COMPENSATION = 0x0C;
    private static final int OPCODE_RESPONSE_CODE = 0x20;
    /**
     * First byte of every packet sent to the brake characteristic, selecting the layout that
     * follows: power is 3 bytes in all, level 2 bytes and grade 7 bytes.
     */
    private static final byte CMD_TARGET_POWER = 0;
    private static final byte CMD_BRAKE_LEVEL = 1;
    private static final byte CMD_GRADE = 2;
    /**
     * Scan length in milliseconds; the timeout posted by connect() stops a scan that is still
     * running after 12 s, and no connection is attempted for that connect() call after that.
     */
    private static final int INTERVAL_SCANNING_WINDOW = 12000;
    /**
     * Pause in milliseconds between a matching scan result and connectGatt(); the runnable is kept
     * in pendingConnection so disconnect() can cancel it within that window.
     */
    private static final int INTERVAL_CONNECTION_DELAY = 100;
    private final Context context;
    /**
     * Set by connect() and cleared by whichever of processScanResult(), the scan timeout or
     * disconnect() stops the scan first; processScanResult() uses getAndSet, so only one matching
     * result starts a connection even when several arrive before the scan stops.
     */
    private final AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Holds BluetoothGattCharacteristic and BluetoothGattDescriptor objects waiting to be written;
     * the element type is Object because both kinds share one queue and doWrite() tells them apart
     * with instanceof, skipping anything else.
     */
    private final Queue<Object> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Bound to the context's main looper; the connection delay, the scan timeout and the delayed
     * calibration start all run through it, and disconnect() removes the first two from it.
     */
    private final Handler mainHandler;
    /**
     * Created only on API 21 and later, where the BluetoothLeScanner API exists; it stays null on
     * older releases, where legacyScanCallback is used both to start and to stop the scan.
     */
    private final ScanCallback newApiScanCallback;
    /**
     * True only after the trainer answered opcode 0x07 with result 0x01; while true, writePower(),
     * writeLevel() and writeSlope() send to the fitness machine control point. resetBrake() clears
     * it.
     */
    private boolean ftmsSessionStarted;
    /**
     * 0 selects calibration through the cycling power control point with opcode 0x0C; any other
     * value selects the fitness machine control point path, whose progress arrives as status
     * notifications. Both configureTrainerNotifications() and startCalibration() branch on it.
     */
    private int calibrationType = 0;
    /**
     * Scan callback for releases before API 21; like the newer one it only hands the device to
     * processScanResult(), ignoring the signal strength and the scan record.
     */
    private final BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processScanResult(device);
        }
    };
    /**
     * Assigned when the delayed connection runnable calls connectGatt() and set back to null only
     * by close(); disconnect() keeps it so it can still be closed. While it is null the
     * characteristic getters return null, so the write and read methods send nothing.
     */
    private BluetoothGatt gatt;
    /**
     * Stored by connect(); processScanResult() matches scan results against it, and every
     * broadcast and log intent carries it as GATT_ADDRESS so receivers can tell devices apart.
     */
    private String deviceAddress;
    /**
     * Created by connect() only when pedalingAnalysisMode is already set; pedaling notifications
     * are dropped while it is null, and disconnect() resets it.
     */
    private PedalingMessageReceiver pedalingMessageReceiver;
    private Runnable pendingConnection;
    private Runnable scanTimeout;
    /**
     * The callbacks drive the connection sequence: a connection starts service discovery, a
     * successful discovery starts the subscriptions, each completed write advances the write
     * queue, and each notification is routed by characteristic UUID.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log("onConnectionStateChange trainer: connected");
                broadcastUpdate(Constants.Actions.GATT_CONNECTED);
                // Discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered(), and the subscriptions are set up only after it
                // completes.
                boolean success = gatt.discoverServices();
                if (!success) {
                    log("Unable to discover services on trainer");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("onConnectionStateChange trainer: disconnected");
                // A write still in flight gets no callback once the link is gone, and autoConnect
                // reconnects without disconnect() clearing the queue.
                synchronized (TrainerManager.this) {
                    isWriting = false;
                    writeQueue.clear();
                }
                broadcastUpdate(Constants.Actions.GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered trainer: " + status);
            // On any status other than success, neither the broadcast nor configureNotifications()
            // happens, so the trainer sends no notifications on this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Constants.Actions.GATT_SERVICES_DISCOVERED);
                configureNotifications();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads started by readEepromData() and readCapabilities() end here; the value is
            // broadcast whatever the status, and broadcastUpdateData() picks the decoder by UUID,
            // broadcasting nothing for UUIDs it does not handle.
            log("onCharacteristicRead, status: " + status);
            broadcastUpdateData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("Characteristic " + characteristic.getUuid() + " written with status " + status);
            // Taking the same monitor as write() keeps a caller from starting a write between
            // isWriting being cleared and the next queued item being sent. This runs for every
            // completed characteristic write, including those sent straight through gatt rather
            // than through the queue.
            synchronized (TrainerManager.this) {
                isWriting = false;
                nextWrite();
            }
            // The weight check only logs; the queue has already moved on to the next write whether
            // or not the weight was accepted.
            if (characteristic.getUuid().equals(BluetoothUtil.Defines.CHARACTERISTIC_SYSTEM_WEIGHT)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("Weight written successfully!");
                } else {
                    log("Unable to write weight!");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(uuid)) {
                broadcastUpdateData(characteristic);

                // calibrationRequestSent is set here and is not cleared anywhere in this class, so
                // only the first power measurement after calibrationMode is set triggers
                // startCalibration(), and it does so at once.
                if (calibrationMode && !calibrationRequestSent) {
                    calibrationRequestSent = true;
                    startCalibration();
                }
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA.equals(uuid)) {
                broadcastUpdateData(characteristic);

                // Indoor bike data triggers the same one-time request, but startCalibration() is
                // posted to run 2000 ms later on the main looper instead of being called at once.
                if (calibrationMode && !calibrationRequestSent) {
                    calibrationRequestSent = true;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCalibration();
                        }
                    }, 2000);
                }
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_ELITE_OUT_OF_RANGE_FLAG.equals(uuid)) {
                broadcastUpdateData(characteristic);
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT.equals(uuid)) {
                processCalibration(characteristic);
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_STATUS.equals(uuid)) {
                processSpindownCalibration(characteristic);
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT.equals(uuid)) {
                // A control point reply is read as three unsigned bytes: the response code (0x80
                // in the checks below), the opcode being answered and the result, where 0x01 means
                // success. Example: bytes 80 00 01 answer a request control with success.
                int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                // Outside calibration, only replies to request control (0x00) and to the wheel
                // circumference command (0x12) are logged and broadcast as raw bytes; replies to
                // other opcodes are not broadcast here.
                if (opCode == 0x00 && !calibrationMode) { // Request control
                    if (responseCode == 0x80 && result == 0x01) {
                        log("---> Control obtained successfully to send circumference");
                    } else {
                        log("---> Failed to obtain control");
                    }
                    broadcastUpdateData(characteristic);
                }

                if (opCode == 0x12 && !calibrationMode) { // Write circumference
                    if (responseCode == 0x80 && result == 0x01) {
                        log("---> Circumference written: successful");
                    } else if (responseCode == 0x80 && result == 0x02) {
                        log("---> Circumference written: invalid command");
                    } else if (responseCode == 0x80 && result == 0x03) {
                        log("---> Circumference written: invalid parameter");
                    }
                    broadcastUpdateData(characteristic);
                }

                if (calibrationMode) { // Calibration mode
                    // Spin-down chain: startCalibration() sent request control; its success reply
                    // makes this write 0x13 0x01, and a successful 0x13 reply is broadcast, where
                    // broadcastUpdateData() also extracts the target speed range because
                    // calibrationMode is set. Further progress arrives on the fitness machine
                    // status characteristic.
                    if (responseCode == 0x80 && opCode == 0x00 && result == 0x01) { // Request control ok
                        BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
                        if (ftmsCharacteristic != null) {
                            log("Writing 0x13 0x01 value to FTMS control point characteristic");
                            ftmsCharacteristic.setValue(new byte[] { 0x13, 0x01 });
                            write(ftmsCharacteristic);
                        } else {
                            log("Unable to write 0x13 0x01 to FTMS control point characteristic");
                        }
                    } else if (responseCode == 0x80 && opCode == 0x13 && result == 0x01) { // Spindown start ok

                        broadcastUpdateData(characteristic);

                        log("Spindown start ok");
                    }
                } else { // FTMS session
                    // With isFtmsRw, a successful request control starts the session.
                    // ftmsSessionStarted is set only when the reply to opcode 0x07 carries result
                    // 0x01; from then on, power, level and slope use the FTMS control point.
                    if (isFtmsRw) {
                        // requireControlPermission() sends the request control that this reply
                        // answers, so with isFtmsRw that call is what leads to a session start.
                        if (responseCode == 0x80 && opCode == 0x00 && result == 0x01) { // Request control ok
                            startFtmsSession();
                        } else if (responseCode == 0x80 && opCode == 0x07 && result == 0x01) { // Start FTMS session ok
                            ftmsSessionStarted = true;
                            log("FTMS session started");
                        }
                    }
                }
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_ELITE_PEDALING.equals(uuid)) {
                // Pedaling notifications skip broadcastUpdateData() and go to the receiver created
                // in connect().
                if (pedalingMessageReceiver != null) {
                    pedalingMessageReceiver.onCharacteristicChanged(characteristic);
                }
            } else if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT.equals(uuid)) {
                broadcastUpdateData(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log("Descriptor " + descriptor.getUuid() + " written with status " + status);

            // Descriptor writes share the queue with characteristic writes, so each subscription
            // queued by configureNotifications() must complete here before the next one is sent.
            synchronized (TrainerManager.this) {
                isWriting = false;
                nextWrite();
            }
        }
    };
    /**
     * When false, both circumference writers ignore their argument and derive the value from
     * rollDiameter instead.
     */
    private boolean isCircumferenceShown;
    /**
     * Only read by writeCircumference(), and only when isCircumferenceShown is false.
     */
    private int rollDiameter;
    /**
     * Set by resetBrake() and cleared only by clearResettingBrake(); nothing else in this class
     * reads it besides isResettingBrake().
     */
    private boolean isResettingBrake;
    /**
     * Read when subscriptions are set up, when notifications arrive and when control point replies
     * are broadcast, so it has to be set before services are discovered for the calibration
     * subscriptions to be made.
     */
    private boolean calibrationMode;
    private boolean calibrationRequestSent;
    private boolean pedalingAnalysisMode;
    /**
     * When set, and pedalingAnalysisMode is not, the only subscription made after discovery is the
     * EEPROM result notification.
     */
    private boolean eepromProgrammingMode;
    /**
     * Chooses the subscription set, the circumference encoding and whether
     * requireControlPermission() sends anything.
     */
    private boolean isFtms;
    /**
     * When set, a successful request control reply starts a session and the brake characteristic
     * path of the power, level and slope writers is skipped.
     */
    private boolean isFtmsRw;
    /**
     * Keeps the session-start opcode 0x07 to one send until resetBrake() clears it, however many
     * request control replies arrive.
     */
    private boolean startSessionCommandSent;

    /**
     * Constructor
     *
     * @param context The context
     */
    public TrainerManager(Context context) {
        // The choice is made once here; shouldUseNewApi() gives the same answer later, so each
        // scan is stopped through the same callback kind that started it.
        if (shouldUseNewApi()) {
            newApiScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    processScanResult(device);
                }
            };
        } else {
            newApiScanCallback = null;
        }
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Sets if the circumference is shown; when not shown, the roller diameter is used instead
     *
     * @param isCircumferenceShown True if the circumference is shown
     */
    public void setCircumferenceShown(boolean isCircumferenceShown) {
        this.isCircumferenceShown = isCircumferenceShown;
    }

    /**
     * Returns True if the circumference is shown
     *
     * @return True if the circumference is shown
     */
    public boolean isCircumferenceShown() {
        return isCircumferenceShown;
    }

    /**
     * Sets the roller diameter. Used when the circumference is not shown
     *
     * @param rollDiameter The roller diameter
     */
    public void setRollDiameter(int rollDiameter) {
        this.rollDiameter = rollDiameter;
    }

    /**
     * Disconnects from the currently connected trainer
     */
    public void disconnect() {
        // The scan is stopped only if it is still running; once a matching result or the timeout
        // has stopped it, isScanning is already false.
        if (isScanning.get()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (shouldUseNewApi()) {
                    try {
                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            scanner.stopScan(newApiScanCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        bluetoothAdapter.stopLeScan(legacyScanCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            isScanning.set(false);
        }

        // A connection still waiting for its delay is cancelled as well.
        if (pendingConnection != null) {
            mainHandler.removeCallbacks(pendingConnection);
        }
        // So is the scan timeout, which would otherwise end the scan of a later connect() early.
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
        }

        if (pedalingMessageReceiver != null) {
            pedalingMessageReceiver.reset();
        }

        // Pending subscription and command writes are dropped here, so a later connection starts
        // from an empty queue with nothing marked in flight.
        writeQueue.clear();
        isWriting = false;

        // Only disconnects; the BluetoothGatt object stays in the field until close() releases it
        // and sets it to null.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Connects to the given Bluetooth address
     *
     * @param deviceAddress The Bluetooth device address
     * @return True if connection request was accepted
     */
    public boolean connect(String deviceAddress) {
        // Returns false without changing any state when there is no default adapter or the address
        // is null or empty. true means only that a scan was requested, not that a connection was
        // made.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !TextUtils.isEmpty(deviceAddress)) {
            this.deviceAddress = deviceAddress;

            if (shouldUseNewApi()) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(newApiScanCallback);
                    Logging.debug("---> Using new scan mode");
                }
            } else {
                bluetoothAdapter.startLeScan(legacyScanCallback);
            }

            // Set even when the newer API's scanner is null and no scan was started; the timeout
            // below clears it again.
            isScanning.set(true);

            // Kept in scanTimeout so disconnect() can cancel it; the timeout only stops the scan
            // and sends no broadcast, so receivers just see no connection.
            mainHandler.postDelayed(scanTimeout = new Runnable() {
                @Override
                public void run() {
                    if (isScanning.get()) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter != null) {
                            if (shouldUseNewApi()) {
                                try {
                                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                                    if (scanner != null) {
                                        scanner.stopScan(newApiScanCallback);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    bluetoothAdapter.stopLeScan(legacyScanCallback);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        isScanning.set(false);
                    }
                }
            }, INTERVAL_SCANNING_WINDOW);

            // A new receiver is made on each connect() while pedaling analysis is on, replacing
            // any earlier one.
            if (pedalingAnalysisMode) {
                pedalingMessageReceiver = new PedalingMessageReceiver(deviceAddress, context);
            }

            return true;
        }
        return false;
    }

    /**
     * Closes the GATT connection
     */
    public void close() {
        // Disconnects and closes in one step, printing any exception; setting the field to null
        // makes every getter return null, so later commands send nothing until a new connection
        // assigns gatt again.
        if (gatt != null) {
            log("Closing trainer");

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
     * Requests writing a given power amount to the currently connected trainer
     *
     * @param power The power, in W
     */
    public void writePower(int power) {
        log("Requested to write power: " + power);

        // Three cases: with an open session the fitness machine control point is used; without one
        // and without isFtmsRw the brake characteristic is used; with isFtmsRw but no session yet
        // nothing is written and only the request is logged.
        if (ftmsSessionStarted) {
            BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
            if (ftmsCharacteristic != null) {
                // Power is little-endian over two bytes after the command. Example: 300 W gives
                // 300 % 256 = 44 and 300 / 256 = 1, so the packet is 05 2C 01.
                byte[] value = new byte[3];
                value[0] = 5; // Command power
                value[1] = (byte) (power % 256); // LSB
                value[2] = (byte) (power / 256); // MSB

                // Enable write with response
                int properties = ftmsCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    ftmsCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                ftmsCharacteristic.setValue(value);

                log("FTMS control point characteristic value write requested (power): " + Logging.printByteArray(value));

                if (gatt != null) {
                    // Sent straight through gatt rather than write(), so this packet does not wait
                    // behind queued writes.
                    gatt.writeCharacteristic(ftmsCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                // Receivers get the exact bytes that were requested, sent under
                // GATT_ADDITIONAL_DATA_AVAILABLE.
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("FTMS control point characteristic not found");
            }
        } else if (!isFtmsRw) {
            // Reached only when no session is open; with isFtmsRw set and no session yet, neither
            // branch runs.
            BluetoothGattCharacteristic trainerBrakeCharacteristic = getTrainerBrakeCharacteristic();
            if (trainerBrakeCharacteristic != null) {
                byte[] value = new byte[3];
                // Same little-endian layout behind CMD_TARGET_POWER. Example: 300 W gives (byte)
                // 300 = 44 and 300 >>> 8 = 1, so the packet is 00 2C 01; for non-negative values
                // this matches the % and / split of the session path.
                value[0] = CMD_TARGET_POWER;
                value[1] = (byte) power; // LSB
                value[2] = (byte) (power >>> 8); // MSB

                // Enable write with response
                int properties = trainerBrakeCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    trainerBrakeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                trainerBrakeCharacteristic.setValue(value);

                log("Brake characteristic value write requested (power): " + Logging.printByteArray(value));

                if (gatt != null) {
                    gatt.writeCharacteristic(trainerBrakeCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("Brake characteristic not found");
            }
        }
    }

    /**
     * Requests writing a given brake level to the currently connected trainer
     *
     * @param level The brake level
     */
    public void writeLevel(int level) {
        log("Requested to write level: " + level);

        if (ftmsSessionStarted) {
            BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
            if (ftmsCharacteristic != null) {
                byte[] value = new byte[3];
                // Example: level 10 gives the packet 04 0A 00 on the control point.
                value[0] = 4; // Command level
                value[1] = (byte) (level % 256); // LSB
                value[2] = (byte) (level / 256); // MSB

                // Enable write with response
                int properties = ftmsCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    ftmsCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                ftmsCharacteristic.setValue(value);

                log("FTMS control point characteristic value write requested (level): " + Logging.printByteArray(value));

                if (gatt != null) {
                    gatt.writeCharacteristic(ftmsCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("FTMS control point characteristic not found");
            }
        } else if (!isFtmsRw) {
            BluetoothGattCharacteristic trainerBrakeCharacteristic = getTrainerBrakeCharacteristic();
            if (trainerBrakeCharacteristic != null) {
                // The brake path sends only the low eight bits of the level; level 300, for
                // instance, goes out as 44 in the packet 01 2C.
                byte[] value = new byte[2];
                value[0] = CMD_BRAKE_LEVEL;
                value[1] = (byte) level; // Level is only 1 byte

                // Enable write with response
                int properties = trainerBrakeCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    trainerBrakeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                trainerBrakeCharacteristic.setValue(value);

                log("Brake characteristic value write requested (level): " + Logging.printByteArray(value));

                if (gatt != null) {
                    gatt.writeCharacteristic(trainerBrakeCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("Brake characteristic not found");
            }
        }
    }

    /**
     * Requests writing a given slope to the currently connected trainer
     *
     * @param grade The slope, in %
     */
    public void writeSlope(double grade) {
        log("Requested to write slope: " + grade);

        if (ftmsSessionStarted) {
            // The grade is sent in hundredths as a signed 16-bit little-endian value. Example: 2.5
            // gives 250, bytes FA 00; -1.5 gives -150, and the sign-extending shift makes the
            // bytes 6A FF.
            long intGrade = Math.round(grade * 100d);

            BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
            if (ftmsCharacteristic != null) {
                byte[] value = new byte[7];
                value[0] = 0x11;
                value[1] = 0;
                value[2] = 0;
                value[3] = (byte) intGrade; // LSB
                value[4] = (byte) (intGrade >> 8); // MSB
                value[5] = 40; // Rolling resistance
                value[6] = 51; // Wind resistance

                // Enable write with response
                int properties = ftmsCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    ftmsCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                ftmsCharacteristic.setValue(value);

                log("FTMS control point characteristic value write requested (slope): " + Logging.printByteArray(value));

                if (gatt != null) {
                    gatt.writeCharacteristic(ftmsCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("FTMS control point characteristic not found");
            }
        } else if (!isFtmsRw) {
            BluetoothGattCharacteristic trainerBrakeCharacteristic = getTrainerBrakeCharacteristic();
            if (trainerBrakeCharacteristic != null) {
                // The brake path offsets the grade by 200 before scaling. Example: 5 gives 20500,
                // sent as 20500 % 256 = 20 and 20500 / 256 = 80. A rounded result of 0 or less, or
                // 45000 or more (a grade of about -200 or below, or 250 or above), is replaced by
                // 65535, sent as FF FF.
                int intGrade = (int) Math.round((grade + 200d) * 100d);
                if (intGrade <= 0 || intGrade >= 45000) {
                    intGrade = 65535; // Out of range value
                }

                byte[] value = new byte[7];
                value[0] = CMD_GRADE;
                value[1] = (byte) (intGrade % 256); // LSB
                value[2] = (byte) (intGrade / 256); // MSB
                value[3] = 80; // Default CRR
                value[4] = 51; // Default CW
                value[5] = 127; // Default Wind Speed
                value[6] = (byte) 100; // Default Drafting Factor

                // Enable write with response
                int properties = trainerBrakeCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    trainerBrakeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                trainerBrakeCharacteristic.setValue(value);

                log("Brake characteristic value write requested (slope): " + Logging.printByteArray(value));

                if (gatt != null) {
                    gatt.writeCharacteristic(trainerBrakeCharacteristic);
                }

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("Brake characteristic not found");
            }
        }
    }

    /**
     * Requests writing weight to the currently connected trainer
     *
     * @param weight The weight, in kg
     */
    public void writeWeight(final int weight) {
        log("Requested to write weight: " + weight);

        // Uses a new Handler on the same main looper rather than mainHandler, so disconnect()
        // cannot cancel it; when the delay ends before discovery has found the service, nothing is
        // written and nothing is logged.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                byte[] value = new byte[2];
                // The weight is capped at 150 and followed by a fixed 10. Example: 80 kg gives 50
                // 0A; 200 kg gives 150, whose bit pattern 0x96 is sent as an unsigned byte.
                value[0] = (byte) Math.min(150, weight);
                value[1] = (byte) 10;

                BluetoothGattCharacteristic weightCharacteristic = getSystemWeightCharacteristic();
                if (weightCharacteristic != null) {
                    int properties = weightCharacteristic.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        weightCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }

                    weightCharacteristic.setValue(value);

                    log("Weight characteristic value write requested: " + Logging.printByteArray(value));

                    // Goes through the queue, so it waits for pending subscription writes;
                    // onCharacteristicWrite() recognises its UUID and logs the outcome.
                    write(weightCharacteristic);
                }
            }
        }, WRITE_CIRCUMFERENCE_DELAY);
    }

    /**
     * Requests writing request permission to the currently connected trainer
     */
    public void requireControlPermission() {
        // Sends a single 0x00 byte, and only when isFtms is set; the reply is handled in
        // onCharacteristicChanged(), where with isFtmsRw a success leads to startFtmsSession().
        if (isFtms) {
            BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
            if (ftmsCharacteristic != null) {
                // Enable write with response
                int properties = ftmsCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    ftmsCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                ftmsCharacteristic.setValue(new byte[] { 0x00 });

                log("Control permission required ");

                write(ftmsCharacteristic);
            }
        }
    }

    /**
     * Requests writing the circumference to the configuration characteristic
     *
     * @param value The circumference, in mm
     */
    public void writeCircumference(final int value) {
        log("Requested to write circumference: " + value);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fitness machine path sends opcode 0x12 with the circumference times ten.
                // Example: 2100 gives 21000, bytes 08 52 after the opcode; with rollDiameter 30
                // instead, round(30 × π × 10) = 942, bytes AE 03.
                if (isFtms) {
                    int intReferenceCircumference = value * 10;
                    if (!isCircumferenceShown) {
                        intReferenceCircumference = (int) Math.round(rollDiameter * Math.PI * 10d);
                    }

                    byte[] data = new byte[3];
                    data[0] = 0x12; // Set wheel circumference command
                    data[1] = (byte) (intReferenceCircumference % 256); // LSB
                    data[2] = (byte) (intReferenceCircumference / 256); // MSB

                    BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
                    if (ftmsCharacteristic != null) {
                        int properties = ftmsCharacteristic.getProperties();
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            ftmsCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        }

                        ftmsCharacteristic.setValue(data);

                        log("Circumference characteristic value write requested: " + Logging.printByteArray(data));

                        write(ftmsCharacteristic);
                    }
                } else {
                    // The other path sends the diameter times ten, taken from the circumference.
                    // Example: 2100 gives round(2100 / π × 10) = 6685, bytes 1D 1A; with
                    // rollDiameter 30 instead, 300 gives bytes 2C 01.
                    int intReferenceCircumference = (int) Math.round((value / Math.PI) * 10d);
                    if (!isCircumferenceShown) {
                        intReferenceCircumference = rollDiameter * 10;
                    }

                    byte[] data = new byte[2];
                    data[0] = (byte) (intReferenceCircumference % 256); // LSB
                    data[1] = (byte) (intReferenceCircumference / 256); // MSB
                    // Stored through writeEepromData() at memory 0x03, address 20, which writes
                    // straight through gatt rather than through the queue.
                    writeEepromData((byte) 0x03, 20, data);
                }
            }
        }, WRITE_CIRCUMFERENCE_DELAY);
    }

    /**
     * Requests resetting the brake, force setting brake to zero
     */
    public synchronized void resetBrake() {
        // writeLevel(0) runs with the current session state: 04 00 00 on the control point while a
        // session is open, 01 00 on the brake when isFtmsRw is off, nothing otherwise. Clearing
        // both flags afterwards means the next successful request control reply opens a fresh
        // session with 0x07.
        log("Request trainer brake reset");
        isResettingBrake = true;
        writeLevel(0);

        ftmsSessionStarted = false;
        startSessionCommandSent = false;
    }

    /**
     * Call this method to stop force resetting the trainer brake
     */
    public synchronized void clearResettingBrake() {
        isResettingBrake = false;
    }

    /**
     * Returns true if brake is being forcedly reset
     *
     * @return True if brake is being forcedly reset
     */
    public synchronized boolean isResettingBrake() {
        return isResettingBrake;
    }

    /**
     * Sets calibration mode
     */
    public void setCalibrationMode(boolean calibrationMode) {
        // Takes effect on the next service discovery for subscriptions, and on the next
        // notification for the calibration handling.
        this.calibrationMode = calibrationMode;
    }

    /**
     * Sets calibration type
     */
    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
    }

    /**
     * Sets pedaling analysis mode
     */
    public void setPedalingAnalysisMode(boolean pedalingAnalysisMode) {
        this.pedalingAnalysisMode = pedalingAnalysisMode;
    }

    /**
     * Sets EEPROM programming mode
     */
    public void setEepromProgrammingMode(boolean eepromProgrammingMode) {
        this.eepromProgrammingMode = eepromProgrammingMode;
    }

    /**
     * Sets FTMS mode
     */
    public void setFtms(boolean isFtms) {
        // Read when subscriptions are configured, so it must be set before services are discovered
        // to pick the fitness machine subscriptions.
        this.isFtms = isFtms;
    }

    /**
     * Sets Additional FTMS w/r
     */
    public void setFtmsRw(boolean isFtmsRw) {
        this.isFtmsRw = isFtmsRw;
    }

    /**
     * Writes the given data to the connected trainer
     *
     * @param memoryType The memory to write
     * @param address    The address in memory
     * @param data       The data
     */
    public void writeEepromData(byte memoryType, int address, byte[] data) {
        // Packet layout: memory type, address low and high, length low and high, then the data.
        // Example: memory 3, address 20 and two data bytes d0 d1 give 03 14 00 02 00 d0 d1; empty
        // data sends just the five header bytes with length 0.
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getEepromWriteCharacteristic();
            if (characteristic != null) {
                int length = data.length;
                byte[] value = new byte[5 + length];
                value[0] = memoryType;
                value[1] = (byte) (address % 256); // LSB
                value[2] = (byte) (address / 256); // MSB
                value[3] = (byte) (length % 256); // LSB
                value[4] = (byte) (length / 256); // MSB

                // The data is copied into the packet, so callers can reuse their array once this
                // returns.
                System.arraycopy(data, 0, value, 5, length);

                characteristic.setValue(value);
                gatt.writeCharacteristic(characteristic);

                log("EEPROM write characteristic written: " + Logging.printByteArray(value));

                // Broadcast
                Intent intent = new Intent(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, value);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                log("EEPROM write characteristic not found");
            }
        }
    }

    /**
     * Requests reading EEPROM from the connected trainer. The data read should arrive on the EEPROM read characteristic
     */
    public void requestReadEepromData(byte memoryType, int address, short dataSize) {
        // The read request is written to the EEPROM write characteristic as a five-byte header
        // with dataSize in the length field and no data; the answer is fetched with
        // readEepromData() and arrives through onCharacteristicRead().
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getEepromWriteCharacteristic();
            if (characteristic != null) {
                byte[] value = new byte[5];
                value[0] = memoryType;
                value[1] = (byte) (address % 256); // LSB
                value[2] = (byte) (address / 256); // MSB
                value[3] = (byte) (dataSize % 256); // LSB
                value[4] = (byte) (dataSize / 256); // MSB

                characteristic.setValue(value);
                // Unlike writeEepromData(), this request is not broadcast; only the log shows its
                // bytes.
                gatt.writeCharacteristic(characteristic);

                log("EEPROM read request written: " + Logging.printByteArray(value));
            } else {
                log("EEPROM write characteristic not found");
            }
        }
    }

    /**
     * Requests reading EEPROM from the connected trainer. The data read should arrive on the EEPROM read characteristic
     */
    public void readEepromData() {
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getEepromReadCharacteristic();
            if (characteristic != null) {
                gatt.readCharacteristic(characteristic);
            } else {
                log("EEPROM read characteristic not found");
            }
        }
    }

    /**
     * Requests reading capabilities from the connected trainer. The data read should arrive on the capabilities read characteristic
     */
    public void readCapabilities() {
        log("Requested to read capabilities");

        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = getCapabilitiesCharacteristic();
            if (characteristic != null) {
                gatt.readCharacteristic(characteristic);
            } else {
                log("Capabilities characteristic not found");
            }
        }
    }

    /**
     * Broadcasts only the action and the device address; connection state changes use it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdateData(final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);

        final UUID uuid = characteristic.getUuid();
        intent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, uuid);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);

        byte[] dataBytes = characteristic.getValue();

        // One power measurement becomes two broadcasts: the power under its own UUID, then wheel
        // and crank data under the CSC measurement UUID, so receivers can handle it as if a
        // separate speed and cadence sensor had sent it.
        if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(uuid)) {
            log("Got power and CSC data: " + Logging.printByteArray(dataBytes));

            final Bundle data = extractPower(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, data);

            // Send power first
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Extract CSC
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            // Offset 4 skips the two flag bytes and the two power bytes; flag 0x01 adds one byte
            // and flag 0x04 adds two. Example: flags 0x05 put the revolution data at offset 7.
            int offset = 4;
            if ((flags & 0x01) != 0) { // Pedal power balance present
                offset++;
            }
            if ((flags & 0x04) != 0) { // Extreme force magnitude
                offset += 2;
            }

            final Bundle data2 = extractSpeedAndCadence(characteristic, offset);

            Intent intent2 = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);
            intent2.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT);
            intent2.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            intent2.putExtra(Constants.Extras.GATT_DATA, data2);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_ELITE_OUT_OF_RANGE_FLAG.equals(uuid)) {
            log("Got out of range data: " + Logging.printByteArray(dataBytes));

            final Bundle data = extractOutOfRange(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, data);

            // Send update
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT.equals(uuid)) {
            log("Got EEPROM result data: " + Logging.printByteArray(dataBytes));

            final Bundle data = extractEepromResult(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, data);
            intent.putExtra(Constants.Extras.GATT_ADDITIONAL_DATA, dataBytes);

            // Send update
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_READ.equals(uuid)) {
            log("Got EEPROM read data: " + Logging.printByteArray(dataBytes));

            final Bundle data = extractEepromData(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, data);

            // Send update
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA.equals(uuid)) {
            // A new decoder is filled for each notification and passed as the extra itself rather
            // than as a Bundle; the UUID and address extras are put again with the values already
            // set.
            IndoorBikeDecoder data = new IndoorBikeDecoder();
            data.extractData(characteristic);

            intent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA);
            intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            intent.putExtra(Constants.Extras.GATT_DATA, data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_CAPABILITIES.equals(uuid)) {
            log("Got capabilities read data: " + Logging.printByteArray(dataBytes));

            // Capabilities are passed on as raw bytes only, using the same extractor as EEPROM
            // reads.
            final Bundle data = extractEepromData(characteristic);
            intent.putExtra(Constants.Extras.GATT_DATA, data);

            // Send update
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT.equals(uuid)) {
            Bundle data = new Bundle();
            data.putByteArray(BluetoothLeService.Keys.RAW_DATA, dataBytes);
            intent.putExtra(Constants.Extras.GATT_DATA, data);

            // Send update
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // In calibration mode a second broadcast with the same UUID carries the target speed
            // range, so receivers must tell the two apart by the keys inside GATT_DATA.
            if (calibrationMode) {
                final Bundle data2 = extractCalibrationTargetSpeed(characteristic);
                Intent intent2 = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);
                intent2.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, uuid);
                intent2.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent2.putExtra(Constants.Extras.GATT_DATA, data2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }
        }
    }

    /**
     * Reads wheel data first, then crank data, advancing the offset after each field. Example at
     * offset 4: flags 0x30 read wheel revolutions at 4-7, wheel time at 8-9, crank revolutions at
     * 10-11 and crank time at 12-13; flags 0x20 alone read crank revolutions at 4-5 and crank time
     * at 6-7.
     */
    private Bundle extractSpeedAndCadence(BluetoothGattCharacteristic characteristic, int offset) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        boolean wheelRevPresent = (flags & 0x10) != 0;
        boolean crankRevPresent = (flags & 0x20) != 0;

        int cumulativeWheelRevolutions = -1;
        long lastWheelEventTime = 0;
        int cumulativeCrankRevolutions = -1;
        long lastCrankEventTime = 0;

        log("Wheel revolutions present " + wheelRevPresent + ", crank revolutions present " + crankRevPresent);

        // Wheel revolutions are a 32-bit counter and crank revolutions a 16-bit one; both event
        // times are 16-bit.
        if (wheelRevPresent) {
            cumulativeWheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
            offset += 4;

            lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;

            if (crankRevPresent) {
                cumulativeCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            }
        } else {
            if (crankRevPresent) {
                cumulativeCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            }
        }

        log("Wheel revolutions: " + cumulativeWheelRevolutions + ", crank revolutions: " + cumulativeCrankRevolutions);

        // -1 marks an absent counter in the log above; it is turned into 0 before broadcasting,
        // and an absent event time stays 0, so receivers see zero for any data the flags left out.
        if (cumulativeCrankRevolutions < 0)
            cumulativeCrankRevolutions = 0;
        if (cumulativeWheelRevolutions < 0)
            cumulativeWheelRevolutions = 0;

        final Bundle data = new Bundle();
        data.putInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS, cumulativeCrankRevolutions);
        data.putLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME, lastCrankEventTime);
        data.putInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS, cumulativeWheelRevolutions);
        data.putLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME, lastWheelEventTime);
        data.putByteArray(BluetoothLeService.Keys.RAW_DATA, characteristic.getValue());

        return data;
    }

    private Bundle extractPower(BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();

        // Instantaneous power is a signed 16-bit value right after the two flag bytes, so a
        // negative reading is passed on as such.
        int instantPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        log("Power decoded: " + instantPower);
        data.putInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER, instantPower);

        return data;
    }

    private Bundle extractOutOfRange(BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();

        // The first byte is read as signed, so values above 127 come out negative.
        int outOfRange = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        log("Out of range decoded: " + outOfRange);
        data.putInt(BluetoothLeService.Keys.OUT_OF_RANGE, outOfRange);

        return data;
    }
    private Bundle extractEepromResult(BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();

        // Only the first byte is decoded; broadcastUpdateData() adds the full raw bytes to the
        // same intent.
        int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        data.putInt(BluetoothLeService.Keys.EEPROM_RESULT, result);

        return data;
    }

    private Bundle extractEepromData(BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();
        data.putByteArray(BluetoothLeService.Keys.RAW_DATA, characteristic.getValue());
        return data;
    }

    private Bundle extractCalibrationTargetSpeed(BluetoothGattCharacteristic characteristic) {

        // Two unsigned 16-bit values after the three reply header bytes, divided by 100. Example:
        // a low value of 2000 is broadcast as 20.0.
        double lowSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        double highSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);

        Bundle data = new Bundle();
        data.putDouble(BluetoothLeService.Keys.CALIBRATION_TARGET_SPEED_LOW, lowSpeed / 100d);
        data.putDouble(BluetoothLeService.Keys.CALIBRATION_TARGET_SPEED_HIGH, highSpeed / 100d);
        data.putByteArray(BluetoothLeService.Keys.RAW_DATA, characteristic.getValue());

        return data;
    }

    /**
     * Exactly one subscription set is made: pedaling analysis wins over EEPROM programming, and
     * the trainer set is used only when neither mode is on.
     */
    private void configureNotifications() {
        if (gatt != null) {
            if (pedalingAnalysisMode) {
                configurePedalingNotifications();
            } else if (eepromProgrammingMode) {
                configureEepromProgrammingNotifications();
            } else {
                configureTrainerNotifications();
            }
        }
    }

    /**
     * The fitness machine case subscribes to indoor bike data and the control point; the other
     * case subscribes to power measurement and EEPROM results. Calibration subscriptions are added
     * after either set.
     */
    private void configureTrainerNotifications() {
        if (isFtms) {
            // Configure Indoor Bike Data
            BluetoothGattCharacteristic characteristic = getIndoorBikeDataCharacteristic();
            // The descriptor is written only when the characteristic advertises notify; otherwise
            // local notification is enabled but the trainer is not asked to send.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);

                // Enable notifications
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        log("Requested notification descriptor write for indoor bike data characteristic in trainer");
                        write(descriptor);
                    }
                } else {
                    log("Indoor bike data characteristic does not support notification in trainer");
                }
            } else {
                log("Indoor bike data characteristic not found");
            }

            if (isFtmsRw) {
                // With isFtmsRw the control point descriptor is first queued with the notification
                // value and then, below, set to the indication value; because the queue holds the
                // descriptor object, each queued write sends the value it holds when it is
                // dequeued.
                BluetoothGattCharacteristic characteristic2 = getFtmsControlPointCharacteristic();
                if (characteristic2 != null) {
                    gatt.setCharacteristicNotification(characteristic2, true);

                    // Enable notifications
                    int properties = characteristic2.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        BluetoothGattDescriptor descriptor = characteristic2.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            log("Requested notification descriptor write for FTMS control point characteristic in trainer");
                            write(descriptor);
                        }
                    } else {
                        log("FTMS control point characteristic does not support notification in trainer");
                    }
                } else {
                    log("FTMS control point characteristic not found");
                }
            }

            // Configure FTMS control point characteristic
            characteristic = getFtmsControlPointCharacteristic();
            // The control point is subscribed with indications whether or not isFtmsRw is set,
            // without checking its properties.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    write(descriptor);
                }
                log("Requested notification descriptor write for FTMS control point characteristic");
            } else {
                log("FTMS control point characteristic not found");
            }
        } else {
            // Configure power measurement characteristic
            BluetoothGattCharacteristic characteristic = getPowerMeasurementCharacteristic();
            // Power measurement notifications feed both the power and the speed and cadence
            // broadcasts, and in calibration mode they trigger the calibration request.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);

                // Enable notifications
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        log("Requested notification descriptor write for power characteristic in trainer");
                        write(descriptor);
                    }
                } else {
                    log("Power characteristic does not support notification in trainer");
                }
            }

            // Configure EEPROM characteristic
            characteristic = getEepromResultCharacteristic();
            // EEPROM results are subscribed on every non-fitness-machine connection, not only in
            // EEPROM programming mode.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
                log("Requested notification descriptor write for EEPROM result characteristic");
            } else {
                log("EEPROM result characteristic not found");
            }
        }

        // Configure calibration
        if (calibrationMode) {
            // Calibration subscriptions match calibrationType: the power control point for type 0,
            // otherwise the fitness machine control point and status characteristic whose
            // notifications drive processSpindownCalibration().
            if (calibrationType == 0) {
                BluetoothGattCharacteristic characteristic = getPowerControlPointCharacteristic();
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        write(descriptor);
                    }
                    log("Requested notification descriptor write for power control point characteristic");
                } else {
                    log("Power control point characteristic not found");
                }
            } else {
                BluetoothGattCharacteristic characteristic = getFtmsControlPointCharacteristic();
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        write(descriptor);
                    }
                    log("Requested notification descriptor write for FTMS control point characteristic");
                } else {
                    log("FTMS control point characteristic not found");
                }

                characteristic = getFtmsStatusCharacteristic();
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        write(descriptor);
                    }
                    log("Requested notification descriptor write for FTMS status characteristic");
                } else {
                    log("FTMS status characteristic not found");
                }
            }
        }
    }

    /**
     * Returns false when there is no gatt, before discovery has found the trainer service, or when
     * the service lacks the weight characteristic.
     */
    public boolean hasSystemWeightCharacteristic() {
        return getSystemWeightCharacteristic() != null;
    }

    private void configurePedalingNotifications() {
        BluetoothGattCharacteristic characteristic = getPedalingCharacteristic();
        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);

            // Enable notifications
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                write(descriptor);
            }

            log("Requested notification descriptor write for pedaling characteristic");
        } else {
            log("Pedaling characteristic not found");
        }
    }

    /**
     * Subscribes only to EEPROM results, which are broadcast through broadcastUpdateData() with
     * their raw bytes.
     */
    private void configureEepromProgrammingNotifications() {
        BluetoothGattCharacteristic characteristic = getEepromResultCharacteristic();
        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(descriptor);
            log("Requested notification descriptor write for EEPROM result characteristic");
        } else {
            log("EEPROM result characteristic not found");
        }
    }

    /**
     * Like the other getters, returns null when gatt is null or the service is absent, logging
     * only a missing service; a service without the characteristic also yields null, but silently.
     */
    private BluetoothGattCharacteristic getPowerControlPointCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_CYCLING_POWER);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT);
            }

            log("Power service not found");
        }
        return null;
    }

    private BluetoothGattCharacteristic getFtmsControlPointCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_FITNESS_MACHINE);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT);
            }

            log("FTMS service not found");
        }
        return null;
    }

    private BluetoothGattCharacteristic getFtmsStatusCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_FITNESS_MACHINE);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_STATUS);
            }

            log("FTMS service not found");
        }
        return null;
    }

    /**
     * Has no gatt null check of its own; it is reached only from configureTrainerNotifications(),
     * after configureNotifications() has checked gatt.
     */
    private BluetoothGattCharacteristic getPowerMeasurementCharacteristic() {
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_CYCLING_POWER);
        if (service != null) {
            characteristic = service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT);
        } else {
            log("Power service not found in trainer");
        }
        return characteristic;
    }

    private BluetoothGattCharacteristic getTrainerBrakeCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_ELITE_TRAINER_BRAKE);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getPedalingCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_ELITE_PEDALING);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getEepromReadCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_READ);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getEepromWriteCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_WRITE);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getEepromResultCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getSystemWeightCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_SYSTEM_WEIGHT);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getIndoorBikeDataCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_FITNESS_MACHINE);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA);
            }

            log("Fitness machine service not found in trainer");
        }
        return null;
    }

    private BluetoothGattCharacteristic getCapabilitiesCharacteristic() {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(BluetoothUtil.Defines.SERVICE_ELITE_REAL);
            if (service != null) {
                return service.getCharacteristic(BluetoothUtil.Defines.CHARACTERISTIC_CAPABILITIES);
            }

            log("Trainer service not found in trainer");
        }
        return null;
    }

    // Queue methods
    private synchronized void write(Object object) {
        // A write goes out at once only when nothing is queued and nothing is in flight; otherwise
        // it is appended, keeping the order in which writes were requested.
        if (writeQueue.isEmpty() && !isWriting) {
            doWrite(object);
        } else {
            writeQueue.add(object);
        }
    }

    /**
     * True from a write that gatt accepted until its callback arrives; guarded by this object's
     * monitor in write() and the callbacks, and also cleared when the link drops or disconnect()
     * runs.
     */
    private boolean isWriting;

    /**
     * Callers hold the TrainerManager monitor: write() is synchronized, and the write callbacks
     * take the same lock before calling here.
     */
    private void nextWrite() {
        // Sends at most one queued item; the write callbacks call it again for the next.
        if (!writeQueue.isEmpty() && !isWriting) {
            doWrite(writeQueue.poll());
        }
    }

    /**
     * isWriting takes the result of the write call. When gatt accepts, the nextWrite() below does
     * nothing until the callback; when it rejects, the next item is sent at once, so a rejected
     * write is dropped rather than retried.
     */
    private void doWrite(Object data) {
        if (data instanceof BluetoothGattCharacteristic) {
            isWriting = gatt.writeCharacteristic((BluetoothGattCharacteristic) data);
        } else if (data instanceof BluetoothGattDescriptor) {
            isWriting = gatt.writeDescriptor((BluetoothGattDescriptor) data);
        }

        // Repeated rejections are handled by recursion through nextWrite(), one level per rejected
        // item, until a write is accepted or the queue is empty.
        nextWrite();
    }

    /**
     * Log lines are broadcast as GATT_LOG intents with the device address rather than written
     * here, so they reach only registered receivers.
     */
    private void log(String text) {
        Intent intent = new Intent(Constants.Actions.GATT_LOG);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        intent.putExtra(Constants.Extras.GATT_LOG, text);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * LOLLIPOP is API 21, the first release with the BluetoothLeScanner callback API.
     */
    private boolean shouldUseNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void processScanResult(final BluetoothDevice device) {
        // Results are matched by exact string equality with the stored address; results from other
        // devices are ignored.
        if (device.getAddress().equals(deviceAddress)) {
            // Only the result that ends the scan starts a connection.
            final boolean endsScan = isScanning.getAndSet(false);
            if (endsScan) {
                // The connection runs on the main looper 100 ms later; connectGatt() uses
                // autoConnect true, and the returned object replaces gatt.
                pendingConnection = new Runnable() {
                    @Override
                    public void run() {
                        log("Connecting trainer");
                        gatt = device.connectGatt(context, true, gattCallback);
                    }
                };
                mainHandler.postDelayed(pendingConnection, INTERVAL_CONNECTION_DELAY);
            }

            // Stop scanning
            if (endsScan) {
                // The scan is stopped through the same API kind that started it, and any exception
                // is printed and ignored.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    if (shouldUseNewApi()) {
                        try {
                            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (scanner != null) {
                                scanner.stopScan(newApiScanCallback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bluetoothAdapter.stopLeScan(legacyScanCallback);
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
     * Type 0 writes the single opcode 0x0C, answered through processCalibration(); any other type
     * writes request control 0x00, whose reply in onCharacteristicChanged() continues the
     * spin-down chain. Both go through the queue.
     */
    private void startCalibration() {
        if (calibrationType == 0) {
            BluetoothGattCharacteristic characteristic = getPowerControlPointCharacteristic();
            if (characteristic != null) {
                // Enable write with response
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    log("Power control point supports writing");
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                characteristic.setValue(new byte[]{(byte) OPCODE_START_OFFSET_COMPENSATION});
                write(characteristic);
                log("Requested write for power control point characteristic");
            }
        } else {
            BluetoothGattCharacteristic characteristic = getFtmsControlPointCharacteristic();
            if (characteristic != null) {
                // Enable write with response
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    log("FTMS control point supports writing");
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                characteristic.setValue(new byte[]{(byte) 0x00});
                write(characteristic);
                log("Requested write for FTMS control point characteristic");
            }
        }
    }

    private void processCalibration(BluetoothGattCharacteristic characteristic) {
        // The reply length decides how the offset is read: 4 bytes means one offset byte, more
        // than 4 means a 16-bit value at byte 3, and 3 bytes leave it at 0.
        int length = characteristic.getValue().length;
        int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (opCode == OPCODE_RESPONSE_CODE) {
            log("Received response to operation request");

            int requestOpCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            if (requestOpCode == OPCODE_START_OFFSET_COMPENSATION) {
                log("Received response to calibration request");

                int resultCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                if (resultCode == 0x01) {
                    log("Calibration succeeded");

                    int offset = 0;
                    // Example: 20 0C 01 10 02 is a successful reply with the 16-bit offset 0x0210
                    // = 528, broadcast as GATT_DATA; any result other than 0x01 is broadcast as a
                    // failure carrying that result code.
                    if (length == 4) {
                        offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    } else if (length > 4) {
                        offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
                    }

                    Logging.debug("BLE_CALIBRATION", "Calibration success in TrainerManager, offset: " + offset);

                    Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_SUCCESS);
                    intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                    intent.putExtra(Constants.Extras.GATT_DATA, offset);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    log("Calibration failed, response value " + resultCode);

                    Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_FAILURE);
                    intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                    intent.putExtra(Constants.Extras.GATT_DATA, resultCode);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else {
                log("Unexpected response for request code " + requestOpCode);
            }
        }
    }

    /**
     * Only status messages starting with 0x14 are handled; result 1 reports start, 2 success with
     * an offset, 3 failure and 4 speed reached, and other results are ignored.
     */
    private void processSpindownCalibration(BluetoothGattCharacteristic characteristic) {
        int length = characteristic.getValue().length;
        int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (opCode == 0x14) {
            log("Received response to spindown calibration request");

            int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            if (result == 0x01) { // Started
                log("Spindown calibration started");

                Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_STARTED);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (result == 0x02) { // Finished
                log("Spindown calibration succeeded");

                int zeroOffset = 0;
                // Example: 14 02 34 12 reports success with the offset 0x1234 = 4660; a two-byte
                // message reports success with offset 0.
                if (length >= 3) {
                    zeroOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                }

                Logging.debug("BLE_CALIBRATION", "Calibration success in TrainerManager, offset: " + zeroOffset);

                Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_SUCCESS);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_DATA, zeroOffset);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (result == 0x03) { // Failed
                log("Spindown calibration failed");

                Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_FAILURE);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                intent.putExtra(Constants.Extras.GATT_DATA, result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (result == 0x04) { // Speed OK
                log("Spindown calibration speed ok");

                Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_SPEED_OK);
                intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs on each successful request control reply while isFtmsRw is set, but writes 0x07 only
     * once until resetBrake() clears the guard; the reply to 0x07 sets ftmsSessionStarted in
     * onCharacteristicChanged().
     */
    private void startFtmsSession() {
        if (!startSessionCommandSent) {
            startSessionCommandSent = true;
            log("Request control ok -> start FTMS session");

            BluetoothGattCharacteristic ftmsCharacteristic = getFtmsControlPointCharacteristic();
            if (ftmsCharacteristic != null) {
                log("Writing 0x07 value to FTMS control point characteristic");
                ftmsCharacteristic.setValue(new byte[] { 0x07 });
                write(ftmsCharacteristic);
            } else {
                log("Unable to write 0x07 to FTMS control point characteristic");
            }
        }
    }

}
