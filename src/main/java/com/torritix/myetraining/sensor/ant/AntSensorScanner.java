/*
 * Finds nearby ANT devices so the app can offer them as sensors. Each scan method builds a
 * BackgroundScanChannelController for one device profile, stores it in the shared controller field
 * with a code in currentScanType, and opens it. Found devices arrive through onNewDeviceFound on
 * whatever thread the controller uses and are posted to a ScanHandler on the main looper, which
 * drops duplicates and notifies listeners. Speed and cadence searches are a seesaw: every 8
 * seconds a handler message closes the running channel, opens the next profile and reschedules
 * itself, until stopScan sets the stopped flag and clears the queue.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.SensorScannerImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AntSensorScanner extends SensorScannerImpl implements BackgroundScanChannelController.OnNewDeviceFoundListener {
    /**
     * Milliseconds each profile stays open before a seesaw tick swaps it for the next.
     */
    private static final int INTERVAL_SEESAW = 8000;
    /**
     * Devices already reported; only the main-looper handler reads and writes it, so a device
     * reported again on later ticks reaches listeners once, as judged by DeviceInfo.equals.
     */
    private final List<SensorScanner.DeviceInfo> foundDevices = new ArrayList<>();
    /**
     * Atomic because stopScan and the scan starters can run off the handler thread while seesaw
     * ticks read it on the main looper.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Handler scanHandler;
    /**
     * Only one channel is tracked; each *Internal method overwrites it, and WHAT_CLOSE or a seesaw
     * tick closes it and sets it to null.
     */
    private BackgroundScanChannelController controller;
    /**
     * Code of the scan that opened controller, 0 when none: 1 CSC, 2 SPD, 4 CAD, 8 power, 16 heart
     * rate, 32 FE, 64 RAX, 128 NAW; seesaw ticks read it to choose the next profile.
     */
    private int currentScanType;
    private Sensor.LogListener logListener;

    AntSensorScanner(long scanTimeout, Context context) {
        super(scanTimeout, context);
        // The handler is bound to the main looper, so found-device bookkeeping and seesaw
        // switching run on the main thread whichever thread calls in.
        this.scanHandler = new ScanHandler(this, context.getMainLooper());
    }


    /**
     * Maps the reported device type to the second DeviceInfo argument (heart rate 0, CSC or RAX 1,
     * power 2, FE 3, CAD 4, SPD 5) and posts it rather than touching foundDevices here; any other
     * type is ignored. For example device 12345 of CSC_DEVICE_TYPE posts DeviceInfo("12345", 1).
     */
    @Override
    public void onNewDeviceFound(int deviceNumber, int deviceType) {
        String deviceNumberStr = Integer.toString(deviceNumber);
        if (deviceType == Defines.HRM_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 0);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (deviceType == Defines.CSC_DEVICE_TYPE || deviceType== Defines.RAX_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 1);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (deviceType == Defines.PWR_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 2);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (deviceType == Defines.SPD_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 5);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (deviceType == Defines.CAD_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 4);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
        if (deviceType == Defines.FEC_DEVICE_TYPE) {
            final SensorScanner.DeviceInfo deviceInfo = new SensorScanner.DeviceInfo(deviceNumberStr, 3);
            scanHandler.obtainMessage(ScanHandler.WHAT_DEVICE_FOUND, deviceInfo).sendToTarget();
        }
    }

    @Override
    public void scanForHeartRate() {
        stopped.set(false);
        scanForHeartRateInternal();
    }

    @Override
    public void scanForSpeedAndCadence() {
        // Clears the flag a previous stopScan set, since seesaw ticks return at once while it is
        // true.
        stopped.set(false);
        // With an FE trainer a single FE channel stays open and there is no seesaw; otherwise the
        // first tick picks its scan from currentScanType, the CSC/NAW/RAX one when nothing is
        // open.
        if (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE) {
            log("Avvio scansione per FE");
            scanForFitnessEquipmentsInternal();
        } else {
            log("Avvio scansione CSC e SPD alternate");
            scanHandler.obtainMessage(ScanHandler.WHAT_SEESAW_CSC_SPD).sendToTarget();
        }
    }

    @Override
    public void scanForPower() {
        stopped.set(false);
        scanForPowerInternal();
    }

    @Override
    public void scanForCadence() {
        stopped.set(false);
        log("Avvio scansione CSC e CAD alternate");
        // Same seesaw with CAD in place of SPD; with nothing open the first tick opens the
        // CSC/NAW/RAX scan.
        scanHandler.obtainMessage(ScanHandler.WHAT_SEESAW_CSC_CAD).sendToTarget();
    }

    @Override
    public void stopScan() {
        log("stopScan()");
        // Set before the queue is cleared, so a seesaw tick already running stops rescheduling,
        // and a scan started right after this call clears it again.
        stopped.set(true);
        // Drops pending seesaw ticks and undelivered found-device messages, so no queued tick can
        // reopen a channel after the close.
        scanHandler.removeCallbacksAndMessages(null);
        Message close = scanHandler.obtainMessage(ScanHandler.WHAT_CLOSE);
        // On the handler thread the close runs now, so a scan opened right after is not closed.
        if (Looper.myLooper() == scanHandler.getLooper()) {
            scanHandler.handleMessage(close);
        } else {
            close.sendToTarget();
        }
    }

    @Override
    public void setLogListener(Sensor.LogListener listener) {
        logListener = listener;
    }

    private void log(String msg) {
        // Read once into a local so a concurrent setLogListener(null) between the check and the
        // call cannot cause a NullPointerException.
        Sensor.LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(msg, "SENSOR");
        }
    }


    private void scanForFitnessEquipmentsInternal() {
        log("scanForFitnessEquipmentsInternal()");
        BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.FEC_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withTxType(Defines.FEC_TX_TYPE)
                .withChannelPeriod(Defines.FEC_CHANNEL_PERIOD)
                .create();
        // The listener is handed over when the controller is built; a later setLogListener only
        // changes the field, not a controller already created.
        controller.setLogListener(logListener);
        controller.setOnNewDeviceFoundListener(this);
        // 32 matches no seesaw branch, so a tick arriving while FE is open would only close it.
        currentScanType = 32;
        controller.open();

    }

    private void scanForHeartRateInternal() {
        log("scanForHeartRateInternal()");
        BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.HRM_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withTxType(Defines.HRM_TX_TYPE)
                .withChannelPeriod(Defines.HRM_CHANNEL_PERIOD)
                .create();
        controller.setOnNewDeviceFoundListener(this);
        controller.setLogListener(logListener);
        currentScanType = 16;
        controller.open();

    }

    private void scanForSpeedAndCadenceInternal() {
        log("scanForSpeedAndCadenceInternal()");
        Trainer trainer = getTrainer();
        // With no trainer nothing opens and controller and currentScanType keep their values;
        // inside a seesaw the tick has just reset the code to 0, so the next tick tries this scan
        // again.
        if (trainer != null) {
            final BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
            // CSC settings are the defaults; the trainer type below overrides some of them.
            builder.withDeviceType(Defines.CSC_DEVICE_TYPE)
                    .withTxType(Defines.CSC_TX_TYPE)
                    .withChannelPeriod(Defines.CSC_CHANNEL_PERIOD)
                    .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY);
            int type = trainer.getType();
            // Type 0 keeps the CSC device type but uses NAW_CHANNEL_PERIOD; type 2 swaps every
            // setting for the RAX ones plus usingAntNetwork(); any other type scans plain CSC and
            // records 1, so the next tick opens SPD or CAD.
            if (type == 0) {
                builder.withChannelPeriod(Defines.NAW_CHANNEL_PERIOD);
                currentScanType = 128;
            } else if (type == 2) {
                builder.withDeviceType(Defines.RAX_DEVICE_TYPE)
                        .withTxType(Defines.RAX_TX_TYPE)
                        .withChannelPeriod(Defines.RAX_CHANNEL_PERIOD)
                        .withRfFrequency(Defines.RAX_RF_FREQUENCY)
                        .usingAntNetwork();
                currentScanType = 64;
            } else {
                currentScanType = 1;
            }
            controller = builder.create();
            controller.setLogListener(logListener);
            controller.setOnNewDeviceFoundListener(this);
            controller.open();

        }
    }

    /**
     * Plain CSC scan opened by a seesaw tick after a NAW or RAX scan; it records 1, so the tick
     * after it moves on to SPD or CAD.
     */
    private void scanForSpeedAndCadenceOnlyInternal() {
        log("scanForSpeedAndCadenceOnlyInternal()");
        final BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.CSC_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withChannelPeriod(Defines.CSC_CHANNEL_PERIOD)
                .withTxType(Defines.CSC_TX_TYPE).create();
        controller.setLogListener(logListener);
        controller.setOnNewDeviceFoundListener(this);
        currentScanType = 1;
        controller.open();
    }

    private void scanForPowerInternal() {
        log("scanForPowerInternal()");
        BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.PWR_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withTxType(Defines.PWR_TX_TYPE)
                .withChannelPeriod(Defines.PWR_CHANNEL_PERIOD)
                .create();
        controller.setOnNewDeviceFoundListener(this);
        controller.setLogListener(logListener);
        currentScanType = 8;
        controller.open();
    }

    private void scanForCadenceInternal() {
        log("scanForCadenceInternal()");
        BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.CAD_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withTxType(Defines.CAD_TX_TYPE)
                .withChannelPeriod(Defines.CAD_CHANNEL_PERIOD)
                .create();
        controller.setOnNewDeviceFoundListener(this);
        controller.setLogListener(logListener);
        currentScanType = 4;
        controller.open();
    }

    private void scanForSpeedInternal() {
        log("scanForSpeedInternal()");
        BackgroundScanChannelController.Builder builder = new BackgroundScanChannelController.Builder(getContext());
        controller = builder.withDeviceType(Defines.SPD_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withTxType(Defines.SPD_TX_TYPE)
                .withChannelPeriod(Defines.SPD_CHANNEL_PERIOD)
                .create();
        controller.setOnNewDeviceFoundListener(this);
        controller.setLogListener(logListener);
        currentScanType = 2;
        controller.open();
    }

    /**
     * The weak reference keeps queued or delayed messages from holding the scanner alive; messages
     * for a collected scanner are dropped.
     */
    private static class ScanHandler extends Handler {
        static final int WHAT_CLOSE = 1;
        static final int WHAT_DEVICE_FOUND = 0;
        static final int WHAT_SEESAW_CSC_SPD = 2;
        static final int WHAT_SEESAW_CSC_CAD = 3;
        private final WeakReference<AntSensorScanner> reference;

        ScanHandler(AntSensorScanner scanner, Looper looper) {
            super(looper);
            reference = new WeakReference<>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            final AntSensorScanner scanner = reference.get();
            if (scanner == null) return;
            switch (msg.what) {
                case WHAT_DEVICE_FOUND:
                    SensorScanner.DeviceInfo deviceInfo = (SensorScanner.DeviceInfo) msg.obj;
                    if (!scanner.foundDevices.contains(deviceInfo)) {
                        scanner.foundDevices.add(deviceInfo);
                        scanner.notifyDeviceFound(deviceInfo);
                    }
                    break;
                case WHAT_CLOSE:
                    // The stopped flag is set by stopScan, so a scan restarted after it keeps
                    // running.
                    if (scanner.controller != null) {
                        scanner.controller.close();
                        scanner.controller = null;
                        // Resetting to 0 makes a later seesaw start from its default profile.
                        scanner.currentScanType = 0;
                    }
                    break;
                case WHAT_SEESAW_CSC_SPD: {
                    Logging.verbose("AntSensorScanner#stopped in WHAT_SEESAW_CSC_SPD: " + scanner.stopped);
                    // Return rather than break, so no next tick is scheduled and the seesaw ends.
                    if (scanner.stopped.get()) return;
                    // alternate the current scan with the next one every INTERVAL_SEESAW ms
                    int scanType;
                    // Trace with trainer type 1: tick one finds 0, uses 2 and opens CSC, recording
                    // 1; tick two closes it and opens SPD, recording 2; tick three opens CSC
                    // again. With type 0 or 2 the cycle has three steps: NAW or RAX (128 or 64),
                    // CSC only (1), SPD (2).
                    if (scanner.currentScanType != 0) {
                        scanType = scanner.currentScanType;
                        if (scanner.controller != null) {
                            scanner.controller.close();
                            scanner.controller = null;
                            scanner.currentScanType = 0;
                        }
                    } else {
                        scanType = 2;
                    }
                    // Any other code, such as 16 from a heart-rate scan, closes that channel and
                    // opens nothing this tick; the next tick finds 0 and starts from the default.
                    if (scanType == 1) {
                        scanner.log("Seesaw: avvia scansione SPD");
                        scanner.scanForSpeedInternal();
                    } else if (scanType == 2) {
                        scanner.log("Seesaw: avvia scansione CSC/NAW/RAX");
                        scanner.scanForSpeedAndCadenceInternal();
                    } else if (scanType == 64 || scanType == 128) {
                        scanner.log("Seesaw: avvia scansione CSC");
                        scanner.scanForSpeedAndCadenceOnlyInternal();
                    }
                    // Reschedules even when no scan was opened, so the seesaw keeps going until
                    // stopScan.
                    sendMessageDelayed(obtainMessage(WHAT_SEESAW_CSC_SPD), INTERVAL_SEESAW);
                    break;
                }
                case WHAT_SEESAW_CSC_CAD: {
                    Logging.verbose("AntSensorScanner#stopped in WHAT_SEESAW_CSC_CAD: " + scanner.stopped);
                    if (scanner.stopped.get()) return;
                    int scanType;
                    // Mirrors the CSC/SPD seesaw with CAD: 0 opens CSC/NAW/RAX, 1 opens CAD and
                    // records 4, 4 reopens CSC/NAW/RAX, 64 or 128 open CSC only; a code of 2 left
                    // by an SPD scan opens nothing.
                    if (scanner.currentScanType != 0) {
                        scanType = scanner.currentScanType;
                        if (scanner.controller != null) {
                            scanner.controller.close();
                            scanner.controller = null;
                            scanner.currentScanType = 0;
                        }
                    } else {
                        scanType = 4;
                    }
                    if (scanType == 1) {
                        scanner.log("Seesaw: avvia scansione CAD");
                        scanner.scanForCadenceInternal();
                    } else if (scanType == 4) {
                        scanner.log("Seesaw: avvia scansione CSC/NAW/RAX");
                        scanner.scanForSpeedAndCadenceInternal();
                    } else if (scanType == 128 || scanType == 64) {
                        scanner.log("Seesaw: avvia scansione CSC");
                        scanner.scanForSpeedAndCadenceOnlyInternal();
                    }
                    // Same rescheduling; only the stopped check above ends it.
                    sendMessageDelayed(obtainMessage(WHAT_SEESAW_CSC_CAD), INTERVAL_SEESAW);
                    break;
                }
            }
        }
    }
}
