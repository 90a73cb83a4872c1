/*
 * Connects a Bluetooth LE speed-and-cadence sensor to the shared sensor listener API. connect()
 * registers a local broadcast receiver for GATT and pedaling actions and binds BluetoothLeService;
 * when the binding completes, the service connection initializes the service and asks it to
 * connect to this sensor's address, either cadence-only or speed-and-cadence with the power and
 * pedaling-analysis flags applied first. The receiver keeps only broadcasts for this address, runs
 * CSC measurement bundles through a RawSpeedAndCadenceDecoder into speed, distance and cadence,
 * and forwards power and pedaling events to the listeners. disconnect() undoes the registration
 * and the binding.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.shared.RawSpeedAndCadenceDecoder;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;

import java.util.UUID;

public class BluetoothSpeedAndCadenceSensor extends SpeedAndCadenceSensorImpl {

    /**
     * Both limits are handed to the decoder's builder; the decoder applies them.
     */
    private static final int MAX_EQUAL_SPEED_REV_SAMPLE_COUNT = 5;
    private static final int MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT = 5;

    private final String macAddress;
    /**
     * Built once per sensor with the circumference returned by getCircumference() at construction
     * time. It is reset in connect() and again on each GATT disconnection.
     */
    private final RawSpeedAndCadenceDecoder decoder;
    private BluetoothLeService bluetoothLeService;
    /**
     * Becomes true only on a GATT_CONNECTED broadcast and is cleared in disconnect(); data
     * broadcasts are dropped while it is false.
     */
    private boolean connected;
    private boolean withPower;
    /**
     * withCadence, withPower and pedalingAnalysisMode are read in onServiceConnected, so they must
     * be set before the service binds to shape the connection request.
     */
    private boolean withCadence;
    private boolean pedalingAnalysisMode;

    public BluetoothSpeedAndCadenceSensor(String address, int id, long birthTime, Context context) {
        super(id, birthTime, context);
        this.macAddress = address;
        // The speed overflow passed here is 2^32 (4294967296).
        this.decoder = new RawSpeedAndCadenceDecoder.Builder()
                .withSpeedOverflow(BluetoothUtil.Defines.CSC_MEASUREMENT_SPEED_OVERFLOW)
                .withCircumference(getCircumference())
                .withMaxEqualCadenceRevSampleCount(MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT)
                .withMaxEqualSpeedRevSampleCount(MAX_EQUAL_SPEED_REV_SAMPLE_COUNT)
                .withIsBluetooth(true)
                .create();
    }

    @Override
    public void connect() {
        setup();
        // The decoder is cleared at the start of every session.
        decoder.reset();
        Context context = getContext();
        IntentFilter intentFilter = new IntentFilter(Constants.Actions.GATT_CONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_DISCONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_LOG);
        // The pedaling actions share this receiver, so they are also dropped unless they carry
        // this sensor's address.
        intentFilter.addAction(PedalingMessageReceiver.ACTION_INCOMING_DATA);
        intentFilter.addAction(PedalingMessageReceiver.ACTION_NULL_RECEIVED);
        intentFilter.addAction(PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED);
        LocalBroadcastManager.getInstance(context).registerReceiver(bluetoothLeReceiver, intentFilter);
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. The device connection is requested later
        // and asynchronously, in onServiceConnected.
        context.bindService(gattServiceIntent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        // Cleared first, so data broadcasts handled before the receiver is removed are ignored.
        connected = false;
        teardown();
        Context context = getContext();
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);

        } catch (IllegalArgumentException exc) {
            // Ignorato
        }
        // The field is null before the binding completes or after onServiceDisconnected; in either
        // case there is no service to ask to disconnect.
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnectSpeedAndCadence();
        }
        try {
            // Context.unbindService throws IllegalArgumentException when the connection is not
            // bound, for example when disconnect() runs without a prior connect().
            context.unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException exc) {
            // Ignorato
        }
    }

    @Override
    public boolean containsPower() {
        return withPower;
    }

    @Override
    public void setPedalingAnalysisMode(boolean val) {
        this.pedalingAnalysisMode = val;
    }

    public void setWithPower(boolean val) {
        this.withPower = val;
    }

    public void setWithCadence(boolean val) {
        this.withCadence = val;
    }

    /**
     * The listener is optional; the value is logged either way.
     */
    private void notifyPowerChanged(int power) {
        Sensor.SensorListener listener = getSensorListener();
        if (listener != null) {
            listener.onPowerChanged(power, this);
        }
        log("Ricevuta potenza: " + power);
    }

    // Handles the GATT and pedaling events broadcast for this sensor's address.
    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);
            // A broadcast with no address extra yields null, which never equals the MAC address,
            // so it is ignored as well.
            if (!macAddress.equals(address)) {
                return;
            }

            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {
                if (!connected) {
                    return;
                }
                // Only the CSC and cycling power characteristics are handled; any other UUID falls
                // through without effect.
                UUID characteristic = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);
                if (BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT.equals(characteristic)) {
                    Bundle data = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    // The values are the cumulative revolution counts and last event times for
                    // crank and wheel; Bundle getters return 0 when a key is absent.
                    int crankRevolutions = data.getInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS);
                    int wheelRevolutions = data.getInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS);
                    long lastCrankEventTimeL = data.getLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME);
                    long lastWheelEventTimeL = data.getLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME);
                    RawSpeedAndCadenceDecoder.Result result = decoder.decode(crankRevolutions, lastCrankEventTimeL, wheelRevolutions, lastWheelEventTimeL);
                    double speed = result.getSpeed();
                    double distance = result.getDistance();
                    // When mustCalculateCadence() is true, cadence is derived from the decoded
                    // speed instead of from crank revolutions.
                    int cadence = mustCalculateCadence() ? calculateTheoreticalCadence(speed) : result.getCadence();
                    notifyCadenceChanged(cadence);
                    notifySpeedChanged(speed);
                    notifyDistanceChanged(distance);
                    log("Notificata distanza cambiata: " + distance);
                } else if (withPower && BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(characteristic)) {
                    Bundle data = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    int power = data.getInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER);
                    notifyPowerChanged(power);
                }
            } else if (Constants.Actions.GATT_CONNECTED.equals(action)) {
                log("Connesso al sensore CSC");
                connected = true;

            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                // The decoder is reset before the listener hears of the disconnection.
                decoder.reset();
                notifyDisconnection();

            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String logMessage = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(logMessage);
            } else if (PedalingMessageReceiver.ACTION_INCOMING_DATA.equals(action)) {
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    listener.onPedalingIncomingData();
                } else {
                    log("Unable to notify pedaling incoming data");
                }
            } else if (PedalingMessageReceiver.ACTION_NULL_RECEIVED.equals(action)) {
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    listener.onPedalingAnalysisNullReceived();
                } else {
                    log("Unable to notify pedaling null");
                }
            } else if (PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED.equals(action)) {
                log("PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED notification");
                // The stroke data is passed on unchanged and is null if the extra is missing.
                Bundle data = intent.getParcelableExtra(PedalingMessageReceiver.EXTRA_PEDAL_STROKE_DATA);
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    log("notification sent to listener");
                    listener.onPedalingAnalyisPageReceived(data);
                } else {
                    log("Unable to notify pedaling data");
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.Binder, so the service must return that
            // type from onBind.
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();
            if (!bluetoothLeService.initialize()) {
                log("Impossibile inizializzare il BluetoothLeService");
            } else {
                log("BluetoothLeService inizializzato");
                try {
                    // Waits 500 ms before the connection request; if the thread is interrupted, no
                    // connection is requested.
                    Thread.sleep(500);
                    // Cadence-only mode takes precedence: in that branch the power and
                    // pedaling-analysis flags are not sent to the service.
                    if (withCadence) {
                        log("Richiesta connessione CSC BTLE (solo cadenza)");
                        bluetoothLeService.connectCadence(macAddress);
                    } else {
                        if (withPower) {
                            log("Impostata la modalità potenza per sensore CSC");
                            bluetoothLeService.setCscWithPower(true);
                        }
                        if (pedalingAnalysisMode) {
                            log("Impostata la modalità analisi pedalata per sensore CSC");
                            bluetoothLeService.setCscPedalingAnalysisMode(true);
                        }
                        log("Richiesta connessione CSC BTLE (con potenza)");
                        bluetoothLeService.connectSpeedAndCadence(macAddress);
                    }
                } catch (InterruptedException e) {
                    // Ignorata. Se viene interrotto si interrompe così.
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, disconnect() skips disconnectSpeedAndCadence because the service
            // reference is gone.
            bluetoothLeService = null;
        }
    };

}
