/*
 * Reads and writes a flat table of 16-bit values and a one-byte smoothing setting in the EEPROM of
 * a Bluetooth LE device, page by page, through a bound BluetoothLeService. connect registers a
 * local broadcast receiver and binds the service; once the service is bound, it is initialized and
 * told to connect to the device whose address this sensor holds. Each public start call sets
 * currentOperation and operationInProgress. A main-looper Handler then drives a state machine: the
 * receiver turns device results into What messages, and the handler answers each one with the next
 * request, a retry or a final delegate callback. Only one operation runs at a time; tryCount,
 * read, written and the shared buffers hold its progress, and every request arms a 15-second
 * timeout that the next step cancels.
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
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.sensor.RealMapWritable;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;

/**
 * Extends the shared speed-and-cadence sensor type with the map and smoothing read/write API; the
 * map is the inclusive byte range start..end of device memory.
 */
public class BluetoothMapWritableSensor extends SpeedAndCadenceSensorImpl implements RealMapWritableSensor {

    /**
     * Time a write request, whether a map page or the smoothing byte, may wait for an answer
     * before its timeout message fires and counts as a failed attempt; the read timeout below
     * works the same way for read requests.
     */
    private static final long INTERVAL_WRITE_NEXT_TIMEOUT = 15000; // millis
    private static final long INTERVAL_READ_NEXT_TIMEOUT = 15000; // millis

    /**
     * tryCount is incremented before it is compared with this, so one request gets at most five
     * attempts: the first one and four retries, failing on the fifth NACK or timeout.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * Command bytes passed to the service; the receiver compares the result characteristic with
     * the same values 0x03 and 0x02 to recognise write and read acknowledgements.
     */
    private static class DP {
        static final int EEPROM_WRITE = 0x03;
        static final int EEPROM_READ = 0x02;
        static final int NACK = 0xFE;
    }

    /**
     * Handler message codes, posted by the receiver and by the armed timeouts; RaxHandler maps
     * each one to the next step. startMapWriting also posts EEPROM_WRITE_ACK to send the first
     * page.
     */
    private static class What {
        static final int EEPROM_WRITE_ACK = 0x03;
        static final int EEPROM_WRITE_NACK = 0x04;
        static final int EEPROM_WRITE_TIMEOUT = 0x05;
        static final int EEPROM_READ_ACK = 0x06;
        static final int EEPROM_READ_NACK = 0x07;
        static final int EEPROM_READ_TIMEOUT = 0x08;
        static final int EEPROM_READ_GOT_DATA = 0x09;
        static final int SMOOTHING_WRITE_ACK = 0x0A;
        static final int SMOOTHING_WRITE_NACK = 0x0B;
        static final int SMOOTHING_WRITE_TIMEOUT = 0x0C;
        static final int SMOOTHING_READ_ACK = 0x0D;
        static final int SMOOTHING_READ_NACK = 0x0E;
        static final int SMOOTHING_READ_TIMEOUT = 0x0F;
        static final int SMOOTHING_READ_GOT_DATA = 0x10;

    }


    /**
     * Results for every operation arrive on one characteristic, so the current operation decides
     * which What code a NACK or ACK becomes.
     */
    private static class Operation {
        static final int NONE = 0;
        static final int READ_MAP = 1;
        static final int WRITE_MAP = 2;
        static final int READ_SMOOTHING = 3;
        static final int WRITE_SMOOTHING = 4;
    }

    /**
     * Values per request; each value is two bytes, so a full page covers 128 bytes of device
     * memory.
     */
    private static final int MAX_NUMBER_OF_VALUES_PER_PAGE = 64;

    private final String macAddress;
    private BluetoothLeService bluetoothLeService;
    /**
     * Holds the 16-bit values of the current map operation: the flattened map while writing, the
     * decoded values while reading.
     */
    private short[] buffer;
    /**
     * Undecoded payload bytes of a map read, sized to the exact byte count of the range so that a
     * range with an odd size keeps its last byte.
     */
    private byte[] rawReadBuffer;
    /**
     * Inclusive byte addresses of the map. The defaults give 567 - 64 + 1 = 504 bytes, which is
     * 252 values in four pages of 64, 64, 64 and 60.
     */
    private int start = 64;
    private int end = 567;

    private RealMapWritable.Delegate delegate;
    /**
     * Number of values in the page last sent. It is added to written only when the next non-retry
     * step runs, so a page counts as written once its ACK arrives.
     */
    private int lastWriteValueCount;
    /**
     * written and read count 16-bit values, not bytes; the offset helpers double them to get
     * device addresses.
     */
    private int written;
    private int read;
    /**
     * Attempt counter shared by every operation; each non-retry step resets it to zero.
     */
    private int tryCount;
    /**
     * Makes a start call a no-op while another operation runs; cleared on success, on final
     * failure and by disconnect.
     */
    private boolean operationInProgress;
    /**
     * When set, a map read whose page keeps getting NACKs stores zeros for that page and moves on
     * instead of failing.
     */
    private boolean lenient;

    private int currentOperation = Operation.NONE;
    /**
     * Value to send in a smoothing write, or the last value read; it is set to -1 while a read
     * reply is being checked.
     */
    private short smoothing;

    /**
     * Every step of the state machine runs on the main looper through this handler, timeouts
     * included.
     */
    private final RaxHandler handler;

    /**
     * The handler is built here on the context's main looper so it exists before connect or any
     * start call can post to it.
     */
    BluetoothMapWritableSensor(String macAddress, int type, long timestamp, Context context) {
        super(type, timestamp, context);
        this.macAddress = macAddress;
        handler = new RaxHandler(this, context.getMainLooper());
    }



    /**
     * The receiver is registered before the bind so that no broadcast the service sends after
     * connecting is missed; the device connection itself starts in bluetoothLeServiceConnection
     * once the service is bound.
     */
    @Override
    public void connect() {
        Context context = getContext();

        final IntentFilter intentFilter = new IntentFilter(Constants.Actions.GATT_CONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_DISCONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_LOG);
        LocalBroadcastManager.getInstance(context).registerReceiver(bluetoothLeReceiver, intentFilter);

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void disconnect() {
        // Drops every pending timeout, queued step and the delayed connected notice, so nothing of
        // a stopped operation runs after teardown.
        handler.removeCallbacksAndMessages(null);
        // Lets a new start call run after a stop, even if the device never answered.
        operationInProgress = false;

        final Context context = getContext();
        // Exceptions from unregistering and unbinding are printed and not rethrown, so the rest of
        // the teardown still runs.
        try{
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The trainer link is closed before unbinding, while the service reference is still set.
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnectTrainer();
        }
            try{
                getContext().unbindService(bluetoothLeServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }


    }

    // MARK: public API

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setDelegate(RealMapWritable.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    @Override
    public boolean isLenient() { return lenient; }

    @Override
    public void startMapWriting(RealMap m) {
        // A call made during another operation is ignored, and the delegate gets no callback for
        // it.
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.WRITE_MAP;
        this.buffer = m.flattenedMap();
        this.written = 0;
        // With lastWriteValueCount at 0, the first writeNext adds nothing to written, so the first
        // page starts at address start.
        this.lastWriteValueCount = 0;
        this.operationInProgress = true;
        // Posting an ACK message reuses the normal ACK path to send the first page on the
        // handler's looper.
        handler.obtainMessage(What.EEPROM_WRITE_ACK).sendToTarget();
        if (this.delegate != null) {
            this.delegate.onMapWriteStarted();
        }
    }

    /**
     * Stopping tears down the whole connection, not only the operation, so connect must run again
     * before the next operation.
     */
    @Override
    public void stopMapWriting() {
        disconnect();
    }



    @Override
    public void startMapReading() {
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.READ_MAP;
        // Values are rounded up from the byte count: 503 bytes give 252 values, while
        // rawReadBuffer keeps exactly 503 bytes.
        this.buffer = new short[(int)Math.ceil(getMapSize() / 2.0)];
        this.rawReadBuffer = new byte[getMapSize()];
        this.read = 0;
        this.operationInProgress = true;
        handler.obtainMessage(What.EEPROM_READ_GOT_DATA).sendToTarget();  // no data attached: requests the first page
        if (this.delegate != null) {
            this.delegate.onMapReadStarted();
        }
    }

    @Override
    public void stopMapReading() {
        disconnect();
    }

    @Override
    public void readSmoothing() {
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.READ_SMOOTHING;
        this.operationInProgress = true;
        // With no data passed in, this first call only sends the one-byte read request.
        readSmoothing(null, false);

    }

    @Override
    public void writeSmoothing(short smoothing) {
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.WRITE_SMOOTHING;
        this.smoothing = smoothing;
        this.operationInProgress = true;
        // written 0 means the byte still has to be sent; the ACK path calls again with 1 to
        // finish.
        writeSmoothing(false, 0);
    }


    // MARK: private API

    private int getMapSize() {
        // Inclusive range, so start 64 and end 567 give 504 bytes.
        return end - start + 1;
    }

    private short getWriteOffset() {
        // Byte address of the next page. For example, start 64 and written = 64 give 0x40 + 128 = 0xC0.
        return (short)((short)start + written * 2);
    }

    private short getReadOffset() {
        // Same arithmetic as the write offset: start 64 and read 128 give 64 + 256 = 320.
        return (short)((short)start + read * 2);
    }

    /**
     * Sends the next page, or resends the current one. An ACK calls this with false: written
     * advances by the last page size and the next page is sent. A NACK or timeout calls it with
     * true: written is unchanged, so the same page goes again to the same offset.
     */
    private void writeNext(boolean wasRetry) {
        if (!wasRetry) {
            tryCount = 0;
            incrementWritten(lastWriteValueCount);
        }
        // Any pending timeout belongs to the page just answered or retried; a new one is armed
        // after sending.
        handler.removeMessages(What.EEPROM_WRITE_TIMEOUT);

        if (buffer == null) {
            onWriteFailed(false);
            return;
        }

        // The end is detected in the step that runs after the last page's ACK, so the delegate
        // hears of success only after every page was acknowledged.
        if (written >= buffer.length) {
            log("end reached");
            if (delegate != null) {
                delegate.onMapWriteEnded(true, -1);
            }
            operationInProgress = false;
            return;
        }

        // If the service is not bound, nothing is sent and no timeout is armed.
        if (bluetoothLeService == null) {
            return;
        }

        // The last page is shorter: with 252 values and written at 192, min(60, 64) gives 60
        // values.
        int count = Math.min(buffer.length - written, MAX_NUMBER_OF_VALUES_PER_PAGE);
        byte[] sequence = new byte[count * 2];
        log("starting page...");
        populateSequence(count, sequence);

        short offset = getWriteOffset();
        bluetoothLeService.writeEepromData((byte) DP.EEPROM_WRITE, offset, sequence);

        log("written data: " + Logging.printByteArray(sequence));

        // Kept so that the next ACK step can add it to written.
        lastWriteValueCount = count;

        Message message = handler.obtainMessage(What.EEPROM_WRITE_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_WRITE_NEXT_TIMEOUT);
    }

    /**
     * Reports progress to the delegate on every advance, including the advance by zero before the
     * first page.
     */
    private void incrementWritten(int x) {
        written += x;
        log("written " + written + " values");
        if (delegate != null) {
            delegate.onMapWriteProgress(written, buffer.length);
        }
    }

    /**
     * Encodes values little-endian, two bytes each: 300 becomes 300 % 256 = 44 and 300 / 256 = 1,
     * that is the bytes 0x2C 0x01.
     */
    private void populateSequence(int count, byte[] bytes) {
        int bytesIndex = 0;
        for (int index = 0; index < count; index++) {
            if (written + index < buffer.length) {
                short value = buffer[written + index];
                bytes[bytesIndex++] = (byte)(value % 256 /* LSB */);
                bytes[bytesIndex++] = (byte)(value / 256 /* MSB */);
            }
        }
    }

    /**
     * Clears written so a later write starts over. The delegate gets false with code 1 for a
     * timeout or 0 for a NACK.
     */
    private void onWriteFailed(boolean byTimeout) {
        handler.removeMessages(What.EEPROM_WRITE_TIMEOUT);
        if (byTimeout) {
            log("write failed by timeout");
        } else {
            log("write failed by NACK");
        }
        written = 0;
        if (delegate != null) {
            delegate.onMapWriteEnded(false, byTimeout ? 1 : 0);
        }
        operationInProgress = false;
    }

    /**
     * Builds a zero page the same length as a real reply, five header bytes plus two per value.
     * Decoding it in lenient mode yields that many zero values and moves read forward.
     */
    private byte[] getInvalidPage() {
        int count = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_PAGE);
        byte[] result = new byte[count * 2 + 5];
        Arrays.fill(result, (byte)0);
        return result;
    }

    /**
     * Rebuilds values from little-endian pairs after the header: payload bytes 0x2C 0x01 give
     * (0x01 << 8) + 0x2C = 300. Masking with 0xFF stops bytes above 0x7F from sign-extending. A
     * trailing odd byte gets a zero high byte, and a short reply leaves the remaining values at 0.
     * The array always holds count values, so read advances by a whole page.
     */
    private short[] decodeReadPage(byte[] sequence) {
        log("got read data: " + Logging.printByteArray(sequence));

        int count = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_PAGE);

        short[] result = new short[count];
        int i = 5; // skip the 5-byte page header
        int j = 0;
        while (i < sequence.length && j < count) {
            short lsb = (short)(sequence[i++] & 0xFF);
            short msb = 0;
            if (i < sequence.length) {
                msb = (short) ((sequence[i++] & 0xFF) << 8);
            }
            result[j++] = (short)(msb + lsb);
        }

        log("decoded read data: " + Arrays.toString(result));

        return result;
    }

    /**
     * Keeps the payload bytes exactly as received, without the five header bytes, for
     * rawReadBuffer.
     */
    private byte[] decodeReadPageToBytes(byte[] sequence) {
        int count = Math.max(0, (sequence.length - 5));
        byte[] result = new byte[count];
        System.arraycopy(sequence, 5, result, 0, count);
        return result;
    }

    /**
     * Central read step. Without a sequence it only requests the current page, for the first
     * request or a retry, since read is unchanged. With a sequence it stores the page at index
     * read, advances read, then either finishes or requests the next page. The device's read ACK
     * leads to readData, and the data returns here as EEPROM_READ_GOT_DATA.
     */
    private void readNext(byte[] sequence, boolean wasRetry) {
        if (!wasRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.EEPROM_READ_TIMEOUT);

        // A missing buffer counts as an empty map.
        int total = buffer != null? buffer.length : 0;

        int count = 0;
        if (sequence != null) {
            short[] decoded = decodeReadPage(sequence);
            count = decoded.length;
            System.arraycopy(decoded, 0, buffer, read, count);

            byte[] decodedToBytes = decodeReadPageToBytes(sequence);
            // The raw copy is clamped to the space left: for 503 bytes, the last page of 60 values
            // brings 120 payload bytes, but only 503 - 384 = 119 fit.
            System.arraycopy(decodedToBytes, 0, rawReadBuffer, read * 2, Math.min(decodedToBytes.length, rawReadBuffer.length - read * 2));

            incrementRead(count);

            if (read >= total) {
                log("end reached");
                if (delegate != null) {
                    // The delegate receives copies, so later reuse of the buffers does not change
                    // what it was given.
                    short[] buf = Arrays.copyOf(buffer, total);
                    byte[] rawBuf = Arrays.copyOf(rawReadBuffer, rawReadBuffer.length);
                    delegate.onMapReadEnded(true, buf, rawBuf);
                }
                operationInProgress = false;
                return;
            }
        }

        if (bluetoothLeService == null) {
            return;
        }

        // Requests count * 2 bytes at the read offset; Math.max keeps the count from going
        // negative if read passes total.
        count = Math.min(Math.max(0, total - read), MAX_NUMBER_OF_VALUES_PER_PAGE);
        short offset = getReadOffset();
        bluetoothLeService.requestReadEepromData((byte) DP.EEPROM_READ, offset, (short)(count * 2));

        Message message = handler.obtainMessage(What.EEPROM_READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_NEXT_TIMEOUT);
    }

    /**
     * Runs when the device acknowledges a read request. It asks the service to fetch the data and
     * arms a new timeout for the wait.
     */
    private void readData() {
        handler.removeMessages(What.EEPROM_READ_TIMEOUT);

        if (bluetoothLeService == null) {
            return;
        }

        bluetoothLeService.readEepromData();

        Message message = handler.obtainMessage(What.EEPROM_READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_NEXT_TIMEOUT);
    }

    private void incrementRead(int x) {
        read += x;
        log("read " + read + " values");
        if (delegate != null) {
            delegate.onMapReadProgress(read, buffer.length);
        }
    }

    /**
     * Resets read and zero-fills both buffers so no partial result is kept. The delegate gets
     * false and two nulls.
     */
    private void onReadFailed(boolean byTimeout) {
        handler.removeMessages(What.EEPROM_READ_TIMEOUT);
        if (byTimeout) {
            log("read failed by timeout");
        } else {
            log("read failed by NACK");
        }
        read = 0;
        if (buffer != null) {
            Arrays.fill(buffer, (short)0);
        }
        if (rawReadBuffer != null) {
            Arrays.fill(rawReadBuffer, (byte)0);
        }
        if (delegate != null) {
            delegate.onMapReadEnded(false, null, null);
        }
        operationInProgress = false;
    }


    // MARK - SMOOTHING API


    private void readSmoothing(byte[] sequence, boolean wasRetry) {

        // Same request, ACK and data cycle as the map read, for a single byte at
        // SMOOTHING_ADDRESS.
        if (!wasRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.SMOOTHING_READ_TIMEOUT);

        if (sequence != null) {
            // -1 means no value until a reply that carries a payload is seen.
            smoothing = (short)-1;
            log("got read data: " + Logging.printByteArray(sequence));

            // Index 5 is the first byte after the header, read unsigned, so the value lies in
            // 0..255. A reply without a payload falls through, and the one-byte request is sent
            // again.
            if(sequence.length > 5) {
                smoothing = (short)((sequence[5]) & 0xFF);
                if (delegate != null) {
                    delegate.onSmoothingReadEnded(true, smoothing);
                }
                operationInProgress = false;
                return;
            }
        }

        if (bluetoothLeService == null) {
            return;
        }


        short offset = SMOOTHING_ADDRESS;
        int count = 1;
        bluetoothLeService.requestReadEepromData((byte) DP.EEPROM_READ, offset, (short) count);

        Message message = handler.obtainMessage(What.SMOOTHING_READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_NEXT_TIMEOUT);
    }

    /**
     * Runs on the device's read ACK for the smoothing request; it works like readData but uses the
     * smoothing timeout.
     */
    private void readSmoothingData() {
        handler.removeMessages(What.SMOOTHING_READ_TIMEOUT);

        if (bluetoothLeService == null) {
            return;
        }

        bluetoothLeService.readEepromData();

        Message message = handler.obtainMessage(What.SMOOTHING_READ_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_READ_NEXT_TIMEOUT);
    }

    /**
     * The delegate gets false and -1 once a smoothing read has used up its attempts.
     */
    private void onSmoothingReadFailed(boolean byTimeout) {
        handler.removeMessages(What.SMOOTHING_READ_TIMEOUT);
        if (byTimeout) {
            log("smoothing read failed by timeout");
        } else {
            log("smoothing read failed by NACK");
        }

        if (delegate != null) {
            delegate.onSmoothingReadEnded(false, (short)-1);
        }

        operationInProgress = false;
    }

    /**
     * Here written is a step flag, not the map counter: 0 sends the byte, and 1, passed by the ACK
     * handler, reports success.
     */
    private void writeSmoothing(boolean wasRetry, int written) {
        if (!wasRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.SMOOTHING_WRITE_TIMEOUT);

        if (written >= 1) {
            if (delegate != null) {
                delegate.onSmoothingWriteEnded(true, -1);
            }
            operationInProgress = false;
            return;
        }

        if (bluetoothLeService == null) {
            return;
        }

        int count = 1;
        byte[] sequence = new byte[count * 1];
        log("starting page...");
        // Only the low byte is sent: a smoothing of 5 gives 0x05.
        sequence[0] = (byte)(smoothing % 256 /* LSB */);

        short offset = SMOOTHING_ADDRESS;
        bluetoothLeService.writeEepromData((byte) DP.EEPROM_WRITE, offset, sequence);

        log("written smoothing  data: " + Logging.printByteArray(sequence));

        Message message = handler.obtainMessage(What.SMOOTHING_WRITE_TIMEOUT);
        handler.sendMessageDelayed(message, INTERVAL_WRITE_NEXT_TIMEOUT);
    }

    private void onSmoothingWriteFailed(boolean byTimeout) {
        handler.removeMessages(What.SMOOTHING_WRITE_TIMEOUT);
        if (byTimeout) {
            log("smoothing write failed by timeout");
        } else {
            log("smoothing write failed by NACK");
        }
        written = 0;

        if (delegate != null) {
            // Same failure code as the map write: 1 for a timeout, 0 for a NACK.
            delegate.onSmoothingWriteEnded(false, byTimeout ? 1 : 0);
        }

        operationInProgress = false;

    }


    /**
     * Turns device broadcasts for this sensor's address into handler messages. It never calls the
     * step methods directly, so every step runs in order through the handler queue.
     */
    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);

            // Broadcasts for other devices, or with no address, are ignored.
            if (!macAddress.equals(address))
                return;

            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {
                UUID uuid = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);
                if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT.equals(uuid)) {
                    // The result value picks the message. 0xFE is a NACK for any operation, 0x03 a
                    // write ACK and 0x02 a read ACK, each routed by currentOperation; other values
                    // are ignored.
                    int value = intent.getBundleExtra(Constants.Extras.GATT_DATA).getInt(BluetoothLeService.Keys.EEPROM_RESULT);
                    if (0xFE == value) {
                        if (currentOperation == Operation.READ_MAP) {
                            handler.obtainMessage(What.EEPROM_READ_NACK).sendToTarget();
                        } else if (currentOperation == Operation.WRITE_MAP) {
                            handler.obtainMessage(What.EEPROM_WRITE_NACK).sendToTarget();
                        } else if (currentOperation == Operation.READ_SMOOTHING) {
                            handler.obtainMessage(What.SMOOTHING_READ_NACK).sendToTarget();
                        } else if (currentOperation == Operation.WRITE_SMOOTHING) {
                            handler.obtainMessage(What.SMOOTHING_WRITE_NACK).sendToTarget();
                        }
                    } else if (0x03 == value) {
                        log("received write ACK!");
                        if (currentOperation == Operation.WRITE_MAP) {
                            handler.obtainMessage(What.EEPROM_WRITE_ACK).sendToTarget();
                        } else if (currentOperation == Operation.WRITE_SMOOTHING) {
                            handler.obtainMessage(What.SMOOTHING_WRITE_ACK).sendToTarget();
                        }
                    } else if (0x02 == value) {
                        log("received read ACK");
                        if (currentOperation == Operation.READ_MAP) {
                            handler.obtainMessage(What.EEPROM_READ_ACK).sendToTarget();
                        }  else if (currentOperation == Operation.READ_SMOOTHING) {
                            handler.obtainMessage(What.SMOOTHING_READ_ACK).sendToTarget();
                        }
                    }

                } else  if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_READ.equals(uuid)) {
                    // The page bytes ride as the message object and are decoded later by readNext
                    // or readSmoothing.
                    if (currentOperation == Operation.READ_MAP) {
                        byte[] value = intent.getBundleExtra(Constants.Extras.GATT_DATA).getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        handler.obtainMessage(What.EEPROM_READ_GOT_DATA, value).sendToTarget();
                    } else if (currentOperation == Operation.READ_SMOOTHING) {
                        byte[] value = intent.getBundleExtra(Constants.Extras.GATT_DATA).getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        handler.obtainMessage(What.SMOOTHING_READ_GOT_DATA, value).sendToTarget();
                    }
                }
            } else if (Constants.Actions.GATT_SERVICES_DISCOVERED.equals(action)) {
                // Notify the delegate shortly after the services have been discovered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through the handler, so removeCallbacksAndMessages in disconnect
                        // cancels this notice while it is still pending.
                        if (delegate != null) {
                            delegate.onMapRWConnected();
                        }
                    }
                }, 500);
            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                // Only the delegate is told. operationInProgress stays as it is, and any armed
                // timeout still fires and drives the retry path.
                if (delegate != null) {
                    delegate.onMapRWDisconnected();
                }
            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String message = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(message);
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast gives the service instance that every request method uses;
            // onServiceDisconnected clears it again.
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();
            if (!bluetoothLeService.initialize()) {
                log("Unable to initialize BluetoothLeService");
            } else {
                log("BluetoothLeService initialized");
                // EEPROM programming mode is switched on before the trainer connection is
                // requested.
                bluetoothLeService.setTrainerEepromProgrammingMode(true);

                try {
                    // If the sleep is interrupted, the exception is swallowed and connectTrainer
                    // is not called.
                    Thread.sleep(500);
                    log("Required BTLE EliteTrainer connection to peripheral " + macAddress);
                    // Automatically connects to the device upon successful start-up initialization.
                    bluetoothLeService.connectTrainer(macAddress);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    /**
     * Holds the sensor only weakly, so delayed timeout messages still in the queue do not keep it
     * alive; a message that arrives after it was collected is dropped.
     */
    static private class RaxHandler extends Handler {

        private final WeakReference<BluetoothMapWritableSensor> selfRef;

        public RaxHandler(BluetoothMapWritableSensor t, Looper looper) {
            super(looper);
            selfRef = new WeakReference<>(t);
        }
        @Override
        public void handleMessage(Message msg) {
            BluetoothMapWritableSensor self = selfRef.get();
            if (self == null) {
                return;
            }
            // ACK cases advance the operation. NACK and TIMEOUT cases count an attempt and retry
            // the same step until tryCount reaches RETRY_COUNT, then end in the matching failure
            // call.
            switch (msg.what) {
                case What.EEPROM_WRITE_ACK:
                    self.writeNext(false);
                    break;
                case What.EEPROM_WRITE_NACK:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.writeNext(true);
                    } else {
                        self.onWriteFailed(false);
                    }
                    break;
                case What.EEPROM_WRITE_TIMEOUT:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.writeNext(true);
                    } else {
                        self.onWriteFailed(true);
                    }
                    break;
                case What.EEPROM_READ_ACK:
                    // A read ACK means the request was accepted; the data still has to be fetched.
                    self.readData();
                    break;
                case What.EEPROM_READ_NACK:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.readNext(null, true);
                    } else {
                        // Only NACKs take the lenient path: a zero page is decoded as if it had
                        // been received, and passing false resets tryCount for the next page.
                        // Exhausted timeouts fail the read even in lenient mode.
                        if (self.isLenient()) {
                            self.readNext(self.getInvalidPage(), false);
                        } else {
                            self.onReadFailed(false);
                        }
                    }
                    break;
                case What.EEPROM_READ_TIMEOUT:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.readNext(null, true);
                    } else {

                        self.onReadFailed(true);
                    }
                    break;
                case What.EEPROM_READ_GOT_DATA:
                    self.readNext((byte[])msg.obj, false);
                    break;

                case What.SMOOTHING_WRITE_ACK:
                    // The ACK for the single smoothing byte finishes the write.
                    self.writeSmoothing(false, 1);
                    break;
                case What.SMOOTHING_WRITE_NACK:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.writeSmoothing(true, 0);
                    } else {
                        self.onSmoothingWriteFailed(false);
                    }
                    break;
                case What.SMOOTHING_WRITE_TIMEOUT:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.writeSmoothing(true, 0);
                    } else {
                        self.onSmoothingWriteFailed(true);
                    }
                    break;
                case What.SMOOTHING_READ_ACK:
                    self.readSmoothingData();
                    break;
                case What.SMOOTHING_READ_NACK:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.readSmoothing(null, true);
                    } else {
                        self.onSmoothingReadFailed(false);
                    }
                    break;
                case What.SMOOTHING_READ_TIMEOUT:
                    self.tryCount ++;
                    if (self.tryCount < RETRY_COUNT) {
                        self.readSmoothing(null, true);
                    } else {
                        self.onSmoothingReadFailed(true);
                    }
                    break;
                case What.SMOOTHING_READ_GOT_DATA:
                    self.readSmoothing((byte[])msg.obj, false);
                    break;


            }
        }
    }
}
