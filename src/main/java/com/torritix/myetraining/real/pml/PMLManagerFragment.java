/*
 * Implements PMLManager as a retained Fragment that owns one PML-configurable trainer sensor,
 * chosen as ANT or Bluetooth from the parameters, and turns each request into a phase plus a
 * sensor call. The capability read, the brake-mode write and both address operations set a phase
 * and connect; onPmlConnected then issues the operation for that phase, while a 30-second handler
 * message reports failure to the delegate if no connection arrives first. EEPROM reads, the
 * address read and the delayed half-power write are posted straight to the main-looper handler
 * without connecting. Sensor callbacks store results in fields and forward a success flag to the
 * activity delegate when one is attached.
 */
package com.torritix.myetraining.real.pml;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.PmlConfigurable;
import com.torritix.myetraining.sensor.PmlConfigurableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

public class PMLManagerFragment extends Fragment
        implements PMLManager, PmlConfigurable.Delegate {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PMLManagerFragment.class);
    private static final String TAG = PMLManagerFragment.class.getName();

    /**
     * Milliseconds from connect until the timeout message fires: 30_000 is 30 s.
     */
    private static final int INTERVAL_NO_INCOMING_DATA = 30_000;

    /**
     * Selects which operation onPmlConnected performs and which failure callback the timeout
     * reports; holds a Phase constant.
     */
    private int phase = Phase.NONE;

    private boolean vpsEnabled;
    private boolean halfPowerEnabled;

    private PMLManager.Delegate delegate;

    /**
     * Raw brake register byte from the last successful read; enableVps keeps its upper six bits.
     * It stays 0 until a read succeeds.
     */
    private byte readRegBrake;

    /**
     * Null when the factory could not create a sensor; each public operation checks for that and
     * returns early.
     */
    private PmlConfigurableSensor trainer;

    /**
     * Null until capabilities arrive and again after reconfigure; while it is null, enableVps does
     * nothing and both support queries return false.
     */
    private PmlConfigurable.Capabilities capabilities;

    private Handler handler;
    /**
     * True means no timeout is pending. Only connecting clears it.
     */
    private boolean notifiedIncomingData = true;

    /**
     * Byte and register of the last requested write; onPmlConnected writes them in the WRITE_PML
     * phase. The read runnables also overwrite address.
     */
    private byte value;
    private int address;

    /**
     * Holds the last ANT address read, or the one passed to writePmlAddress, which onPmlConnected
     * then writes.
     */
    private int pmlAntAddress;
    private String pmlBleAddress;

    /**
     * Stores user and parameters as fragment arguments; onCreate reads them back through getUser
     * and getParameters to run setup.
     */
    public static PMLManagerFragment newInstance(User user, Parameters parameters) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.USER, user);
        arguments.putParcelable(Arguments.PARAMETERS, parameters);
        PMLManagerFragment fragment = new PMLManagerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the delegate only if it implements the interface; otherwise every callback
        // is dropped.
        if (context instanceof PMLManager.Delegate) {
            delegate = (PMLManager.Delegate) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its sensor, handler and phase across activity recreation.
        setRetainInstance(true);

        // Setup runs once per instance, also after restoring from saved state.
        if (handler == null) {
            setup(getUser(), getParameters());
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout and any posted reads or delayed writes before disconnecting,
        // so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        disconnect();
        super.onDestroy();
    }

    private void log(String text) {
        Logging.debug(TAG, text);
    }

    private User getUser() {
        Bundle arguments = getArguments();
        return arguments != null ? (User) arguments.getParcelable(Arguments.USER) : null;
    }

    private Parameters getParameters() {
        Bundle arguments = getArguments();
        return arguments != null ? (Parameters) arguments.getParcelable(Arguments.PARAMETERS) : null;
    }

    /**
     * A missing user gives id 0, and missing parameters default to ANT. ANT and ANT_FE pick the
     * ANT factory and every other type picks Bluetooth; both factories are built, but only one is
     * used.
     */
    private void setup(User user, Parameters parameters) {
        handler = new InnerHandler(this);
        phase = Phase.NONE;

        Context context = getContext();

        long userId = user != null ? user.getId() : 0L;
        SensorFactory bleFactory = new BluetoothSensorFactory(userId, context);
        SensorFactory antFactory = new AntSensorFactory(userId, context);
        int baseSensor = Constants.SensorType.ANT;
        if (parameters != null) {
            baseSensor = parameters.getTrainerSensorType();
        }
        SensorFactory factory;
        if (baseSensor == Constants.SensorType.ANT || baseSensor == Constants.SensorType.ANT_FE) {
            factory = antFactory;
        } else {
            factory = bleFactory;
        }
        // May be null, in which case every later operation returns early.
        trainer = factory.createPmlSensor();
        if (trainer != null) {
            log("setup successful");
            // Routes the sensor's own log lines into this class's debug log.
            trainer.setLogListener(new Sensor.LogListener() {
                @Override
                public void onLog(String line, String name) {
                    log(line);
                }
            });
        } else {
            log("setup failed");
        }
    }

    /**
     * Called only by readCapabilities, so only the capability read tells the delegate that it
     * started.
     */
    private void connect() {
        if (trainer == null) {
            return;
        }

        if (delegate != null) {
            delegate.onCapabilitiesReadStarted();
        }
        log("Connection requested");
        connectWithTimeout();
    }

    /** A write first drops any pending timeout, so only its own one runs. */
    private void connectForWrite() {
        handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
        connectWithTimeout();
    }

    /**
     * Clearing the flag lets onPmlConnected cancel the timeout; unless it is removed, the message
     * fires after 30 s.
     */
    private void connectWithTimeout() {
        notifiedIncomingData = false;
        trainer.setDelegate(this);
        trainer.connect();
        Message message = handler.obtainMessage(InnerHandler.WHAT_NO_INCOMING_DATA);
        handler.sendMessageDelayed(message, INTERVAL_NO_INCOMING_DATA);
    }

    /**
     * Leaves the phase and stored values untouched.
     */
    private void disconnect() {
        if (trainer == null) {
            return;
        }

        log("Disconnecting…");

        trainer.disconnect();
    }

    @Override
    public void onPmlConnected() {
        if (trainer == null) {
            return;
        }

        log("Connection established");
        // Cancels the timeout once per connect; later connected callbacks skip this.
        if (!notifiedIncomingData) {
            handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
            notifiedIncomingData = true;
        }
        // NONE and the DID_READ_* phases do nothing here, and WRITE_HALF_POWER has no branch
        // because enableHalfPower posts its write directly.
        if (phase == Phase.CONNECTION) {
            trainer.readCapabilities();
        } else if (phase == Phase.WRITE_PML) {
            log("Writing VPS: " + value);
            trainer.writeEeprom(address, value);
        } else if (phase == Phase.RESET_ADDRESS) {
            log("Erasing PML address");
            trainer.erasePmlAddress();
        } else if (phase == Phase.WRITE_ADDRESS) {
            log("Writing PML address: " + pmlAntAddress);
            trainer.writePmlAddress(pmlAntAddress);
        }
    }

    @Override
    public void onPmlDisconnected() {
        log("Sensor disconnected");
    }

    @Override
    public void onValueRead(boolean success, int value, int address) {
        if (address == Address.REG_BRAKE) {
            log("Read VPS enabled " + value);
            if (success) {
                // The raw byte is kept only on success, so a failed read leaves the base used by
                // enableVps unchanged.
                readRegBrake = (byte) value;
                // The mode is the two low bits: 0x06 & 0x03 = 2 reads as VPS enabled, while 0x05
                // gives 1 (temperature compensation) and reads as disabled.
                vpsEnabled = (value & 0x03) == Values.MODE_VPS;
            }
        } else if (address == Address.VPS_HALF_POWER) {
            log("Read Half Power enabled " + value);
            // Unlike the brake read, this does not check success; the flag is set from whatever
            // value arrived.
            halfPowerEnabled = value == Values.HALF_POWER_ENABLED;
        }
        // Set for any address, even when the read failed.
        phase = Phase.DID_READ_CAPABILITIES;

        if (delegate != null) {
            if (address == Address.REG_BRAKE) {
                delegate.onPmlEnabledRead(success);
            } else if (address == Address.VPS_HALF_POWER) {
                delegate.onHalfPowerEnabledRead(success);
            }
        }
    }

    @Override
    public void onValueWritten(boolean success, int address) {
        // Writes to other registers are not reported.
        if (delegate != null) {
            if (address == Address.REG_BRAKE) {
                log("Written VPS");
                delegate.onPmlEnabledWritten(success);
            } else if (address == Address.VPS_HALF_POWER) {
                log("Written Half Power");
                delegate.onHalfPowerEnabledWritten(success);
            }
        }
    }

    @Override
    public void onCapabilitiesReceived(PmlConfigurable.Capabilities capabilities) {
        // Stored before notifying, so the delegate's support queries already see the new values.
        this.capabilities = capabilities;

        log("Temperature compensation supported: " + capabilities.isTempeartureCompensationSupported());
        log("Virtual power sensor supported: " + capabilities.isVirtualPowerSensorSupported());

        if (delegate != null) {
            // Always reports success; the only failure path for the capability read is the
            // timeout.
            delegate.onCapabilitiesReadEnded(true);
        }
    }

    @Override
    public void onPmlAddressRead(boolean success, int antAddress, String bleAddress) {
        // Stored even when success is false.
        pmlAntAddress = antAddress;
        pmlBleAddress = bleAddress;

        log("PML address read: ANT=" + pmlAntAddress + " BLE=" + pmlBleAddress);
        phase = Phase.DID_READ_ADDRESS;

        if (delegate != null) {
            delegate.onAddressRead(success);
        }
    }

    @Override
    public void onPmlAddressWritten(boolean success) {
        if (delegate != null) {
            delegate.onAddressWritten(success);
        }
    }

    @Override
    public void onPmlAddressErased(boolean success) {
        if (delegate != null) {
            delegate.onAddressErased(success);
        }
    }

    @Override
    public boolean supportsTemperatureCompensation() {
        return capabilities != null ? capabilities.isTempeartureCompensationSupported() : false;
    }

    @Override
    public boolean supportsVirtualPowerSensor() {
        return capabilities != null ? capabilities.isVirtualPowerSensorSupported() : false;
    }

    @Override
    public void readCapabilities() {
        // The phase must be set before connecting so that onPmlConnected reads capabilities.
        phase = Phase.CONNECTION;
        connect();
    }

    @Override
    public void enableVps(boolean enable) {
        // Requires a completed capability read.
        if (capabilities == null) {
            return;
        }
        if (trainer == null) {
            return;
        }
        phase = Phase.WRITE_PML;
        // Keep the upper bits of the brake register and replace the two mode bits
        if (enable) {
            // Example: readRegBrake 0x15 & 0xfc = 0x14, plus 2 gives 0x16 for enabled; disabling
            // gives 0x15.
            value = (byte) ((readRegBrake & 0xfc) + Values.MODE_VPS);
        } else {
            // Disabling selects temperature-compensation mode (1), not MODE_NORMAL.
            value = (byte) ((readRegBrake & 0xfc) + Values.MODE_TEMPERATURE_COMPENSATION);
        }
        address = Address.REG_BRAKE;
        // The write itself happens in onPmlConnected once the sensor connects.
        connectForWrite();
    }

    @Override
    public void enableHalfPower(boolean enable) {
        if (trainer == null) {
            return;
        }
        // Unlike the other writes, this one neither connects first nor queues a timeout.
        phase = Phase.WRITE_HALF_POWER;
        if (enable) {
            value = Values.HALF_POWER_ENABLED;
        } else {
            value = Values.HALF_POWER_DISABLED;
        }
        address = Address.VPS_HALF_POWER;
        log("Writing half power: " + value);

        // Runs 2 s later on the main looper and sends the value requested here.
        final byte halfPowerValue = value;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trainer.writeEeprom(Address.VPS_HALF_POWER, halfPowerValue);
            }
        }, 2_000L);
    }

    @Override
    public void reconfigure(User user, Parameters parameters) {
        // Clears the cached results so the getters read as unknown until read again; a null
        // capabilities also blocks enableVps.
        phase = Phase.NONE;
        capabilities = null;
        vpsEnabled = false;
        halfPowerEnabled = false;
        pmlAntAddress = 0;
        pmlBleAddress = null;
        disconnect();
        // Replaces the handler and sensor with ones that match the new parameters.
        setup(user, parameters);
    }

    @Override
    public void stop() {
        disconnect();
    }

    @Override
    public void readPmlEnabled() {
        if (trainer == null) {
            return;
        }
        // Runs on the main looper without connecting and with no timeout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("Starting reading VPS");
                address = Address.REG_BRAKE;
                // Reads one byte; the result arrives in onValueRead, which picks the callback by
                // this address.
                trainer.readEeprom(address, 1);
            }
        });
    }

    @Override
    public void readHalfPowerEnabled() {
        if (trainer == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("Starting reading Half Power");
                address = Address.VPS_HALF_POWER;
                trainer.readEeprom(address, 1);
            }
        });
    }

    @Override
    public void readPmlAddress() {
        if (trainer == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("Starting reading PML address");
                // The result arrives in onPmlAddressRead, which sets the phase to
                // DID_READ_ADDRESS.
                trainer.readPmlAddress();
            }
        });
    }

    @Override
    public void resetPmlAddress() {
        if (trainer == null) {
            return;
        }
        phase = Phase.RESET_ADDRESS;
        connectForWrite();
    }

    @Override
    public void writePmlAddress(int address) {
        if (trainer == null) {
            return;
        }
        // Goes into the field that onPmlConnected writes, so getPmlAntAddress returns the
        // requested address before the write is confirmed.
        pmlAntAddress = address;
        phase = Phase.WRITE_ADDRESS;
        connectForWrite();
    }

    @Override
    public boolean isVirtualPowerSensorEnabled() {
        return vpsEnabled;
    }

    @Override
    public boolean isHalfPowerEnabled() {
        return halfPowerEnabled;
    }

    @Override
    public int getPmlAntAddress() {
        return pmlAntAddress;
    }

    @Override
    public String getPmlBleAddress() {
        return pmlBleAddress;
    }

    /**
     * Bundle keys built by KeyCreator for this class.
     */
    private static class Arguments {
        static final String USER = KEY_CREATOR.argument("USER");
        static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    /**
     * Plain int constants; in NONE and the DID_READ_* phases, both onPmlConnected and the timeout
     * do nothing.
     */
    private static class Phase {
        static final int NONE = 0;
        static final int CONNECTION = 1;
        static final int DID_READ_CAPABILITIES = 2;
        static final int DID_READ_ADDRESS = 3;
        static final int WRITE_PML = 4;
        static final int WRITE_HALF_POWER = 5;
        static final int RESET_ADDRESS = 6;
        static final int WRITE_ADDRESS = 7;
    }

    /**
     * Runs on the main looper and holds the fragment weakly, so a queued message does not keep a
     * destroyed fragment alive, and a collected fragment turns the message into a no-op.
     */
    private static class InnerHandler extends Handler {
        static final int WHAT_NO_INCOMING_DATA = 0;
        private final WeakReference<PMLManagerFragment> ref;

        InnerHandler(PMLManagerFragment fragment) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PMLManagerFragment fragment = ref.get();
            if (fragment != null) {
                if (msg.what == WHAT_NO_INCOMING_DATA) {
                    // Only connection, write and erase phases report a timeout; in any other phase
                    // it passes silently.
                    if (fragment.phase == Phase.CONNECTION) {
                        if (fragment.delegate != null) {
                            fragment.delegate.onCapabilitiesReadEnded(false);
                        }
                    } else if (fragment.phase == Phase.WRITE_PML) {
                        if (fragment.delegate != null) {
                            fragment.delegate.onPmlEnabledWritten(false);
                        }
                    } else if (fragment.phase == Phase.WRITE_HALF_POWER) {
                        if (fragment.delegate != null) {
                            fragment.delegate.onHalfPowerEnabledWritten(false);
                        }
                    } else if (fragment.phase == Phase.RESET_ADDRESS) {
                        if (fragment.delegate != null) {
                            fragment.delegate.onAddressErased(false);
                        }
                    } else if (fragment.phase == Phase.WRITE_ADDRESS) {
                        if (fragment.delegate != null) {
                            fragment.delegate.onAddressWritten(false);
                        }
                    }
                    // Marks the timeout as delivered, so a later onPmlConnected does not try to
                    // remove it.
                    fragment.notifiedIncomingData = true;
                }
            }
        }
    }
}
