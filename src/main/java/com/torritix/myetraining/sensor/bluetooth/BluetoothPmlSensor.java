/*
 * Drives EEPROM reads and writes on a Bluetooth LE trainer through a bound BluetoothLeService, and
 * reports each outcome to a PmlConfigurable.Delegate. Each public entry point sets
 * currentOperation, address and value, marks an operation in progress and sends the first request.
 * The service's GATT broadcasts are filtered by device address and turned into messages, and
 * InnerHandler, on the main looper, uses them to advance, retry or fail the operation. Only one
 * operation runs at a time: entry points return early while operationInProgress is set, and
 * completion, failure or disconnect clears it. connect must run first, because every request is
 * skipped while no service is bound.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.sensor.PmlConfigurable;
import com.torritix.myetraining.sensor.PmlConfigurableSensor;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothPmlSensor extends SpeedAndCadenceSensorImpl implements PmlConfigurableSensor {

    /**
     * Start of the 8-byte block that readPml reads, that writePml overwrites with a 2-byte
     * little-endian value, and that erasePmlAddress fills with zeros.
     */
    private static final int PML_ADDRESS_START = 0x31A;

    /**
     * tryCount goes up on each NACK or timeout, and the operation fails once it reaches 5. That
     * allows one initial request plus four retries.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * Delay before WRITE_TIMEOUT fires when no write ACK has arrived. write and writePml re-arm it
     * on every request they send.
     */
    private static final long INTERVAL_WRITE_TIMEOUT = 1000L * 15;

    /**
     * Delay before READ_TIMEOUT fires. read and readPml arm it for the request phase, and readData
     * arms it again for the data phase after the read ACK.
     */
    private static final long INTERVAL_READ_TIMEOUT = 1000L * 15;

    private final String macAddress;

    private PmlConfigurable.Delegate delegate;
    private final InnerHandler handler;

    /**
     * Picks the branch taken by handleMessage, the receiver and the failure callbacks. Only the
     * entry points assign it, so it keeps its last value after an operation ends.
     */
    private int currentOperation = Operation.NONE;
    private boolean operationInProgress;
    /**
     * Reset to 0 only when a step is called with retry false, so retries within one operation
     * share the count.
     */
    private int tryCount;

    /**
     * EEPROM address of the current operation. It is also reported back in onValueRead and
     * onValueWritten.
     */
    private int address;
    /**
     * Holds the value to write. After a plain read it holds the parsed byte, or -1 when no payload
     * was parsed.
     */
    private int value;
    /**
     * Completion threshold for writePml. The ACK handler passes this same number as writeCount, so
     * a single ACK completes an address write or an erase.
     */
    private int valuesToWriteCount = 0;

    /**
     * Runs on the main looper, so broadcasts, timeouts and retries all change state on one thread.
     * It holds the sensor weakly so that queued 15 s timeouts do not keep it alive, and it drops
     * messages once the sensor is collected.
     */
    private static class InnerHandler extends Handler {

        private final WeakReference<BluetoothPmlSensor> selfRef;

        InnerHandler(BluetoothPmlSensor self) {
            super(Looper.getMainLooper());
            selfRef = new WeakReference<>(self);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothPmlSensor self = selfRef.get();
            if (self == null) {
                return;
            }

            @SuppressWarnings("All")
            final byte[] bytes;

            switch (msg.what) {
                // A single ACK ends every write. WRITE_ADDRESS passes 2 and ERASE_ADDRESS passes
                // 8, matching valuesToWriteCount, and a plain write passes 1, so each call reports
                // success instead of sending again.
                case What.WRITE_ACK: //  WRITE ACK
                    if (self.currentOperation == Operation.WRITE_ADDRESS) {
                        self.writePml(false, 2);
                    } else if (self.currentOperation == Operation.ERASE_ADDRESS) {
                        self.writePml(false, 8);
                    } else {
                        self.write(false, 1);
                    }
                    break;

                // Trace: tryCount starts at 0, and NACKs take it to 1, 2, 3 and 4, each below 5
                // and each resending the same request. The fifth NACK makes it 5 and reports
                // failure with byTimeout false.
                case What.WRITE_NACK: //  WRITE NACK
                    self.tryCount++;

                    if (self.tryCount < RETRY_COUNT) {
                        if (self.currentOperation == Operation.WRITE_ADDRESS || self.currentOperation == Operation.ERASE_ADDRESS) {
                            self.writePml(true, 0);
                        } else {
                             self.write(true, 0);
                        }
                    } else {
                        self.onWriteFailed(false);
                    }

                    break;

                // Same retry path as a NACK, but exhausting the retries reports failure with
                // byTimeout true.
                case What.WRITE_TIMEOUT: //  WRITE TIMEOUT
                    self.tryCount++;

                    if (self.tryCount < RETRY_COUNT) {
                        if (self.currentOperation == Operation.WRITE_ADDRESS || self.currentOperation == Operation.ERASE_ADDRESS) {
                            self.writePml(true, 0);
                        } else {
                            self.write(true, 0);
                        }
                    } else {
                        self.onWriteFailed(true);
                    }
                    break;

                // The device accepted the read request. readData then fetches the data
                // characteristic, leaving tryCount unchanged.
                case What.READ_ACK: //  READ ACK
                    self.readData();
                    break;

                case What.READ_NACK:    //  READ NACK

                    self.tryCount++;

                    if (self.tryCount < RETRY_COUNT) {
                        if (self.currentOperation == Operation.READ_ADDRESS) {
                            // Retries pass retry true so that the shared tryCount is not reset.
                            self.readPml(null, true);
                        } else {
                            self.read(null, true);
                        }
                    } else {
                        self.onReadFailed(false);
                    }

                    break;

                // retry false resets tryCount, so a payload too short to parse triggers a fresh
                // request with a fresh count.
                case What.READ_GOT_DATA:    //  READ DATA

                    bytes = (byte[]) msg.obj;
                    if (self.currentOperation == Operation.READ_ADDRESS) {
                        self.readPml(bytes, false);
                    } else {
                        self.read(bytes, false);
                    }
                    break;

                // Every operation other than READ_ADDRESS retries through read, which requests one
                // byte at address.
                case What.READ_TIMEOUT:     //  READ TIMEOUT
                    self.tryCount++;
                    if (self.tryCount < RETRY_COUNT) {
                        if (self.currentOperation == Operation.READ_ADDRESS) {
                            self.readPml(null, true);
                        } else {
                            self.read(null, true);
                        }
                    } else {
                        self.onReadFailed(true);
                    }

                    break;

                // There is no retry path for capabilities; onCapabilitiesRead clears the
                // in-progress flag itself.
                case What.CAPABILITIES_GOT_DATA:    //  READ CAPABILITIES
                    bytes = (byte[]) msg.obj;
                    self.onCapabilitiesRead(bytes);
                    break;
            }
        }
    }

    private static class What {
        static final int WRITE_ACK = 1;
        static final int WRITE_NACK = 2;
        static final int WRITE_TIMEOUT = 3;
        static final int READ_ACK = 4;
        static final int READ_NACK = 5;
        static final int READ_TIMEOUT = 6;
        static final int READ_GOT_DATA = 7;
        static final int CAPABILITIES_GOT_DATA = 8;
    }

    /**
     * Result codes read from the EEPROM result characteristic. EEPROM_WRITE and EEPROM_READ are
     * also sent as the opcode of write and read requests.
     */
    private static class EepromCode {
        static final int EEPROM_WRITE = 3;
        static final int EEPROM_READ = 2;
        static final int NACK = 0xFE;
    }

    private static class Operation {
        static final int NONE = 0;
        static final int READ_CAPABILITIES = 1;
        static final int READ = 2;
        static final int WRITE = 3;
        static final int READ_ADDRESS = 4;
        static final int WRITE_ADDRESS = 6;
        static final int ERASE_ADDRESS = 5;
    }

    public BluetoothPmlSensor(String address, long outputUpdateIntervalMillis, Context context) {
        super(-1, outputUpdateIntervalMillis, context);
        this.macAddress = address;
        handler = new InnerHandler(this);
    }

    @Override
    public void connect() {
        // The receiver is registered before binding so that it catches the broadcasts that follow
        // connectTrainer in onServiceConnected.
        final Context context = getContext();
        final IntentFilter filter = new IntentFilter(Constants.Actions.GATT_CONNECTED);
        filter.addAction(Constants.Actions.GATT_DISCONNECTED);
        filter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        filter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        filter.addAction(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
        filter.addAction(Constants.Actions.GATT_LOG);
        LocalBroadcastManager.getInstance(context).registerReceiver(bluetoothLeReceiver, filter);
        context.bindService(new Intent(context, BluetoothLeService.class), bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Lifecycle ----------------------------------------------------------------

    @Override
    public void disconnect() {
        // Drops pending timeouts and the delayed onPmlConnected so that none fire after
        // disconnect. Clearing the flag lets a new operation start later.
        handler.removeCallbacksAndMessages(null);
        operationInProgress = false;

        final Context context = getContext();
        // unregisterReceiver and unbindService throw IllegalArgumentException when nothing is
        // registered or bound, for example on a second disconnect. Catching it lets the rest of
        // the teardown run.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // If the service never connected, there is nothing to disconnect.
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnectTrainer();
        }
        try {
            getContext().unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDelegate(PmlConfigurable.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void readCapabilities() {

        if (operationInProgress) {
            return;
        }

        // No timeout is armed here. The flag is cleared only by onCapabilitiesRead, by
        // onReadFailed after a READ_ACK leads to readData, or by disconnect.
        currentOperation = Operation.READ_CAPABILITIES;

        operationInProgress = true;

        if (bluetoothLeService != null)
            bluetoothLeService.readCapabilities();
    }

    @Override
    public void readEeprom(int address, int count) {

        if (operationInProgress) {
            return;
        }

        currentOperation = Operation.READ;

        this.address = address;

        operationInProgress = true;

        // With null bytes and retry false, read resets tryCount and sends a one-byte request at
        // address.
        read(null, false);
    }


    @Override
    public void writeEeprom(int address, int value) {

        if (operationInProgress) {
            log("---> Operation already in progress!");
            return;
        }

        currentOperation = Operation.WRITE;

        this.value = value;
        this.address = address;

        operationInProgress = true;

        // A writeCount of 0 is below 1, so write sends the low byte of value instead of reporting
        // completion.
        write(false, 0);
    }

    @Override
    public void readPmlAddress() {

        if (operationInProgress) {
            return;
        }

        currentOperation = Operation.READ_ADDRESS;

        operationInProgress = true;

        address = PML_ADDRESS_START;

        readPml(null, false);
    }

    @Override
    public void erasePmlAddress() {
        if (operationInProgress) {
            return;
        }

        currentOperation = Operation.ERASE_ADDRESS;

        operationInProgress = true;

        address = PML_ADDRESS_START;

        // The erase sends 8 zero bytes in one request, so 8 is the threshold the ACK handler jumps
        // to.
        valuesToWriteCount = 8;

        writePml(false, 0);
    }

    @Override
    public void writePmlAddress(int i) {
        if (operationInProgress) {
            return;
        }

        currentOperation = Operation.WRITE_ADDRESS;

        operationInProgress = true;

        address = PML_ADDRESS_START;

        value = i;

        // The value goes out as two little-endian bytes in one request, so 2 is the threshold.
        valuesToWriteCount = 2;

        writePml(false, 0);
    }

    private BluetoothLeService bluetoothLeService;
    /**
     * Enables EEPROM programming mode on the service before asking it to connect to macAddress. If
     * initialize fails, nothing is connected and bluetoothLeService stays set.
     */
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();

            if (!bluetoothLeService.initialize()) {
                log("Unable to initialize BluetoothLeService");
            } else {
                log("BluetoothLeService initialized");
                bluetoothLeService.setTrainerEepromProgrammingMode(true);

                try {
                    // ServiceConnection callbacks run on the main thread, so this sleep blocks it
                    // for 500 ms between enabling the mode and connecting.
                    Thread.sleep(500);
                    log("Required BTLE EliteTrainer connection to peripheral " + BluetoothPmlSensor.this.macAddress);
                    bluetoothLeService.connectTrainer(BluetoothPmlSensor.this.macAddress);
                } catch (InterruptedException ignored) {

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With this null, the read and write paths return before sending anything or arming a
            // timeout.
            bluetoothLeService = null;
        }
    };
    /**
     * Drops intents for other devices, and also intents without an address extra, since
     * equals(null) is false. Results are posted to the handler instead of acted on here, so every
     * state change runs in handleMessage in arrival order.
     */
    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentAddress = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);
            if (!BluetoothPmlSensor.this.macAddress.equals(intentAddress)) {
                return;
            }
            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {
                final UUID characteristicUUID = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);
                if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT.equals(characteristicUUID)) {   //  EEPROM RESULT
                    final int result = intent.getBundleExtra(Constants.Extras.GATT_DATA).getInt(BluetoothLeService.Keys.EEPROM_RESULT);
                    // A NACK is forwarded only for WRITE, WRITE_ADDRESS, READ and READ_ADDRESS;
                    // any other operation posts no message for it.
                    if (result == EepromCode.NACK) {    //  NACK

                        if (currentOperation == Operation.WRITE) {  //  WRITE
                            handler.obtainMessage(What.WRITE_NACK).sendToTarget();
                        } else if (currentOperation == Operation.WRITE_ADDRESS) {
                            handler.obtainMessage(What.WRITE_NACK).sendToTarget();
                        } else if (currentOperation == Operation.READ) {   //  READ MESSAGE
                            handler.obtainMessage(What.READ_NACK).sendToTarget();
                        } else if (currentOperation == Operation.READ_ADDRESS) {
                            handler.obtainMessage(What.READ_NACK).sendToTarget();
                        }
                    } else if (result == EepromCode.EEPROM_WRITE) {
                        log("received write ACK!");

                        if (currentOperation == Operation.WRITE) {  //  WRITE
                            handler.obtainMessage(What.WRITE_ACK).sendToTarget();
                        } else if (currentOperation == Operation.WRITE_ADDRESS) {
                            handler.obtainMessage(What.WRITE_ACK).sendToTarget();
                        } else if (currentOperation == Operation.ERASE_ADDRESS) {
                            handler.obtainMessage(What.WRITE_ACK).sendToTarget();
                        }

                    } else if (result == EepromCode.EEPROM_READ) {
                        log("received read ACK");

                        if (currentOperation == Operation.READ) {  //  READ
                            handler.obtainMessage(What.READ_ACK).sendToTarget();
                        } else if (currentOperation == Operation.READ_CAPABILITIES) {
                            handler.obtainMessage(What.READ_ACK).sendToTarget();
                        } else if (currentOperation == Operation.READ_ADDRESS) {
                            handler.obtainMessage(What.READ_ACK).sendToTarget();
                        }
                    }
                } else if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_READ.equals(characteristicUUID)) {   //  EEPROM DATA
                    if (currentOperation == Operation.READ) {
                        byte[] bytes = intent.getBundleExtra(Constants.Extras.GATT_DATA).getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        handler.obtainMessage(What.READ_GOT_DATA, bytes).sendToTarget();
                    } else if (currentOperation == Operation.READ_ADDRESS) {
                        byte[] bytes = intent.getBundleExtra(Constants.Extras.GATT_DATA).getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        handler.obtainMessage(What.READ_GOT_DATA, bytes).sendToTarget();
                    }
                } else if (BluetoothUtil.Defines.CHARACTERISTIC_CAPABILITIES.equals(characteristicUUID)) {
                    if (currentOperation == Operation.READ_CAPABILITIES) {
                        byte[] bytes = intent.getBundleExtra(Constants.Extras.GATT_DATA).getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        handler.obtainMessage(What.CAPABILITIES_GOT_DATA, bytes).sendToTarget();
                    }
                }
            } else if (Constants.Actions.GATT_SERVICES_DISCOVERED.equals(action)) {
                // Posted through the handler with a 500 ms delay, so disconnect's
                // removeCallbacksAndMessages can cancel it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onPmlConnected();
                        }
                    }
                }, 500);
            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                if (delegate != null) {
                    delegate.onPmlDisconnected();
                }
            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String msg = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(msg);
            }
        }
    };

    // Internal -----------------------------------------------------------------

    private void onCapabilitiesRead(byte[] data) {
        // Cancels any READ_TIMEOUT armed by readData after the read ACK.
        handler.removeMessages(What.READ_TIMEOUT);
        operationInProgress = false;

        log("Received capabilities: " + Logging.printByteArray(data));

        // Needs at least 3 bytes. Byte 2 carries bit 2 (0x04) for temperature compensation and bit
        // 7 (0x80) for the virtual power sensor. Example: 0x84 sets both, and 0x04 sets
        // temperature only.
        byte flag = data[2];

        byte temp = (byte) ((flag & 0x04) >> 2);

        boolean supportsTemp;
        boolean supportsPower;

        supportsTemp = (temp != 0);

        byte power = (byte) ((flag & 0x80) >> 7);

        supportsPower = (power != 0);

        if (delegate != null) {
            PmlConfigurable.Capabilities capabilities = new PmlConfigurable.Capabilities();
            capabilities.setTemperatureCompensationSupported(supportsTemp);
            capabilities.setVirtualPowerSensorSupported(supportsPower);
            delegate.onCapabilitiesReceived(capabilities);
        }
    }

    /**
     * Handles both phases: with bytes it parses the reply, and with null it sends or resends the
     * one-byte request and arms READ_TIMEOUT.
     */
    private void read(byte[] bytes, boolean retry) {

        if (!retry) {
            tryCount = 0;
        }

        handler.removeMessages(What.READ_TIMEOUT);

        if (bytes != null) {
            value = -1;
            log("got read data: " + Logging.printByteArray(bytes));

            // Needs at least 6 bytes, and the value is byte 5 read unsigned, so 0xC8 gives 200. A
            // payload of 5 bytes or fewer falls through and sends the request again.
            if (bytes.length > 5) {
                //  Parse data
                short parsed = (short) (bytes[5] & 0xFF);
                value = parsed;

                if (delegate != null) {
                    delegate.onValueRead(true, parsed, address);
                }

                operationInProgress = false;

                return;
            }
        }

        if (bluetoothLeService == null) {
            return;
        }

        operationInProgress = true;

        // Requests one byte at address. The reply arrives first as an EEPROM_READ result, then as
        // data after readData.
        bluetoothLeService.requestReadEepromData((byte) EepromCode.EEPROM_READ, address, (short) 1);

        Message message = handler.obtainMessage(What.READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_TIMEOUT);
    }

    /**
     * Same two-phase pattern as read, but for the 8-byte block at PML_ADDRESS_START.
     */
    private void readPml(byte[] data, boolean retry) {
        if (!retry) {
            tryCount = 0;
        }

        handler.removeMessages(What.READ_TIMEOUT);

        if (data != null) {
            value = -1;
            log("got read data: " + Logging.printByteArray(data));

            // Needs at least 13 bytes because the block sits at indices 5 to 12. Shorter data
            // sends the request again.
            if (data.length > 12) {
                //  Parse data

                byte[] bytes = new byte[8];

                System.arraycopy(data, 5, bytes, 0, 8);

                // Little-endian decode: bytes 0x34, 0x12 give 0x34 + 0x12 * 256 = 52 + 4608 =
                // 4660.
                int pmlVal = (bytes[0] & 0xFF) + ((bytes[1] & 0xFF) * 256);

                StringBuilder result = new StringBuilder();
                // Bytes 2 to 7 become two-digit lowercase hex pairs joined by colons, e.g.
                // "0a:1b:2c:3d:4e:5f". The local macAddress hides the field of the same name.
                for (int i = 2; i < 8; i++) {
                    result.append(String.format("%02x", bytes[i] & 0xFF));
                    if (i < 7) {
                        result.append(":");
                    }
                }

                String macAddress = result.toString();

                if (delegate != null) {
                    delegate.onPmlAddressRead(true, pmlVal, macAddress);
                }

                operationInProgress = false;

                return;
            }
        }

        if (bluetoothLeService == null) {
            return;
        }

        operationInProgress = true;

        bluetoothLeService.requestReadEepromData((byte) EepromCode.EEPROM_READ, address, (short) 8);

        Message message = handler.obtainMessage(What.READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_TIMEOUT);
    }

    /**
     * Second read phase: asks the service to read the data characteristic and re-arms
     * READ_TIMEOUT. The payload then comes back as READ_GOT_DATA.
     */
    private void readData() {
        handler.removeMessages(What.READ_TIMEOUT);

        if (bluetoothLeService == null) {
            return;
        }

        bluetoothLeService.readEepromData();

        Message message = handler.obtainMessage(What.READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_TIMEOUT);
    }

    /**
     * Called after the fifth NACK or timeout. An address read reports 0 and null; any other read
     * reports -1 with the current address.
     */
    private void onReadFailed(boolean byTimeout) {
        handler.removeMessages(What.READ_TIMEOUT);
        if (byTimeout) {
            log("read failed by timeout");
        } else {
            log("read failed by NACK");
        }

        if (delegate != null) {
            if (currentOperation == Operation.READ_ADDRESS) {
                delegate.onPmlAddressRead(false, 0, null);
            } else {
                delegate.onValueRead(false, -1, address);
            }
        }

        operationInProgress = false;
    }

    /**
     * writeCount 0 sends the byte and arms WRITE_TIMEOUT. A writeCount of 1 or more comes only
     * from the ACK handler and reports success.
     */
    private void write(boolean retry, int writeCount) {
        if (!retry) {
            tryCount = 0;
        }

        handler.removeMessages(What.WRITE_TIMEOUT);

        if (writeCount >= 1) {
            if (delegate != null) {
                delegate.onValueWritten(true, address);
            }
            operationInProgress = false;
            return;
        }

        if (bluetoothLeService == null) {
            return;
        }

        byte[] tmp = new byte[1];
        log("starting page...");

        // Only the low byte is sent: 300 gives 300 % 256 = 44. A negative value keeps its sign
        // under %, so -1 becomes the byte 0xFF.
        tmp[0] = (byte) (value % 256);

        bluetoothLeService.writeEepromData((byte) EepromCode.EEPROM_WRITE, address, tmp);
        log("written data: " + Logging.printByteArray(tmp));

        Message message = handler.obtainMessage(What.WRITE_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_WRITE_TIMEOUT);
    }

    /**
     * Same step pattern as write, but completion is measured against valuesToWriteCount and the
     * payload depends on the operation.
     */
    private void writePml(boolean retry, int writeCount) {
        if (!retry) {
            tryCount = 0;
        }

        handler.removeMessages(What.WRITE_TIMEOUT);

        if (writeCount >= valuesToWriteCount) {
            if (delegate != null) {
                if (currentOperation == Operation.WRITE_ADDRESS) {
                    delegate.onPmlAddressWritten(true);
                } else if (currentOperation == Operation.ERASE_ADDRESS) {
                    delegate.onPmlAddressErased(true);
                }
            }
            operationInProgress = false;
            return;
        }

        if (bluetoothLeService == null) {
            return;
        }

        byte[] tmp;

        // An erase sends 8 zeros over the whole block. An address write sends 2 bytes low first,
        // so 4660 gives {0x34, 0x12}, which readPml decodes back to 4660. Bits above 16 are lost
        // in the cast.
        if (currentOperation == Operation.ERASE_ADDRESS) {
            tmp = new byte[8];
            Arrays.fill(tmp, (byte) 0);
        } else {
            tmp = new byte[2];
            tmp[0] = (byte) (value % 256);
            tmp[1] = (byte) (value / 256);
        }

        log("starting page...");

        bluetoothLeService.writeEepromData((byte) EepromCode.EEPROM_WRITE, address, tmp);
        log("written data: " + Logging.printByteArray(tmp));

        Message message = handler.obtainMessage(What.WRITE_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_WRITE_TIMEOUT);
    }

    /**
     * Reports through the callback that matches currentOperation, then clears the flag so a new
     * operation can start.
     */
    private void onWriteFailed(boolean byTimeout) {
        handler.removeMessages(What.WRITE_TIMEOUT);
        if (byTimeout) {
            log("write failed by timeout");
        } else {
            log("write failed by NACK");
        }

        if (delegate != null) {
            if (currentOperation == Operation.WRITE_ADDRESS) {
                delegate.onPmlAddressWritten(false);
            } else if (currentOperation == Operation.ERASE_ADDRESS) {
                delegate.onPmlAddressErased(false);
            } else {
                delegate.onValueWritten(false, address);
            }
        }

        operationInProgress = false;
    }
}
