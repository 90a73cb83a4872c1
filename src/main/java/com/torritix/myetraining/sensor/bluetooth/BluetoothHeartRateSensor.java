/*
 * Connects one heart-rate sensor, chosen by its MAC address, through the shared BluetoothLeService
 * and turns that service's local broadcasts into heart-rate and disconnection notifications.
 * connect registers the broadcast receiver first and then binds to the service. Once the binding
 * completes, the connection callback initializes the service and asks it to connect the address.
 * The receiver drops broadcasts for any other address and forwards heart-rate measurement data and
 * disconnect events. disconnect undoes these steps in reverse order, and the bluetoothLeService
 * field shared by the callbacks and disconnect stays null until the binding completes.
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
import com.torritix.myetraining.sensor.shared.HeartRateSensorImpl;

import java.util.UUID;

public class BluetoothHeartRateSensor extends HeartRateSensorImpl {

    /**
     * Every broadcast is matched against this address, and the service is asked to connect to it.
     */
    private final String macAddress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so disconnect only calls the
     * service while it is bound.
     */
    private BluetoothLeService bluetoothLeService;
    // Binds to the BluetoothLeService and requests the heart rate connection once it is ready
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds because BluetoothLeService.onBind returns its LocalBinder, which
            // implements BluetoothLeService.Binder.
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();
            // initialize only checks that a default Bluetooth adapter exists; when it returns
            // false, no connection is requested.
            if (!bluetoothLeService.initialize()) {
                log("Impossibile inizializzare il BluetoothLeService");
            } else {
                log("BluetoothLeService inizializzato");
                try {
                    // This pauses the thread delivering the callback for 500 ms. If the sleep is
                    // interrupted, the catch swallows it and connectHeartRate is skipped, because
                    // the request sits inside the try.
                    Thread.sleep(500);
                    log("Richiesta connessione HR BTLE");
                    // The boolean result is ignored. The service also returns true when it has no
                    // heart-rate manager.
                    bluetoothLeService.connectHeartRate(macAddress);
                } catch (InterruptedException ignore) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };
    // Handles various events (GATT_CONNECTED,...) fired within the Service.
    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);
            // Broadcasts for other device addresses reach this receiver too. A missing address
            // extra gives null, equals returns false, and the event is dropped.
            if (!macAddress.equals(address)) {
                return;
            }

            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {
                UUID characteristicUuid = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);
                // Data from any other characteristic of the same device is ignored.
                if (!BluetoothUtil.Defines.CHARACTERISTIC_HEART_RATE_MEASUREMENT.equals(characteristicUuid)) {
                    return;
                }

                Bundle data = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                // Bundle.getInt returns 0 when the key is absent, so a bundle without the
                // heart-rate key reports 0.
                int hr = data.getInt(BluetoothLeService.Keys.HEART_RATE);
                notifyHeartRateChanged(hr);
            } else if (Constants.Actions.GATT_CONNECTED.equals(action)) {
                log("Connesso al sensore HR");
            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                notifyDisconnection();
            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String message = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(message);
            }
        }
    };

    /**
     * The timeout is handled entirely by the superclass.
     */
    BluetoothHeartRateSensor(String macAddress, long timeout, Context context) {
        super(timeout, context);
        this.macAddress = macAddress;
    }

    @Override
    public void connect() {
        Context context = getContext();

        // Register for a variety of events
        IntentFilter filter = new IntentFilter(Constants.Actions.GATT_CONNECTED);
        filter.addAction(Constants.Actions.GATT_DISCONNECTED);
        filter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        filter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        filter.addAction(Constants.Actions.GATT_LOG);
        // The receiver is registered before binding so that events fired right after the
        // connection request are not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(bluetoothLeReceiver, filter);

        // Bind to the Bluetooth LE Service (the GATT connection is requested once bound)
        Intent intent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, which triggers its
        // onCreate.
        context.bindService(intent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        Context context = getContext();

        // Unregister event handler
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);
        } catch (IllegalArgumentException ignore) {
            // Not registered
        }

        // Disconnect from the GATT service
        if (bluetoothLeService != null) {
            // The heart-rate manager is disconnected before unbinding, while the service reference
            // is still usable.
            bluetoothLeService.disconnectHeartRate();
        }

        // Unbind from the service
        try {
            context.unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException ignore) {
            // Not connected
        }
    }
}
