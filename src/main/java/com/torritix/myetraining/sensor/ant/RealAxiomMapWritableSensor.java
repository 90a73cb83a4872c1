/*
 * Reads and writes a block of 16-bit values in a device's EEPROM over an ANT service channel,
 * along with one smoothing value, and reports start, progress and end to a
 * RealMapWritable.Delegate. A map operation first asks for the firmware version. The reply, or its
 * timeout, chooses between two-value broadcast pages and bursts of up to 252 values, and the loop
 * then sends one request at a time and waits for its answer. ANT callbacks sort each reply by its
 * data-page byte and post a What code to the handler, whose switch moves the step forward, retries
 * it or fails it. The counters written, read and tryCount, plus the flags operationInProgress and
 * endReached, link these steps; disconnect resets the flags and removes every pending handler
 * message.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.CrcUtils;
import com.torritix.myetraining.sensor.RealMapWritable;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Each public start method sets currentOperation and returns at once while another operation is
 * running, so results reach callers only through the delegate.
 */
public class RealAxiomMapWritableSensor extends SpeedAndCadenceSensorImpl implements DeviceChannelController.OnAntMessageReceivedListener, RealMapWritableSensor {

    private static final boolean DEBUG_MAP = false;

    //ANT+ RAW specific DP
    private static class DP {
        /**
         * Data-page identifiers: written to byte 0 of each outgoing 8-byte page and compared with
         * byte 1 of each incoming message.
         */
        static final int KEEP_ALIVE                 = 1;
        static final int FW_VERSION                 = 17;
        static final int EEPROM_READ                = 2;
        static final int EEPROM_READ_BURST          = 33;
        static final int EEPROM_WRITE               = 3;
        static final int EEPROM_WRITE_BURST         = 32;
        /**
         * ACK and NACK can match 255 and 254 only because numberFromByte returns the unsigned byte
         * value.
         */
        static final int ACK                        = 255;
        static final int NACK                       = 254;
    }

    //intervals
    private static final long INTERVAL_KEEP_ALIVE = 1000;
    /**
     * After a connection timeout the channel is released, then acquired again after this delay.
     */
    private static final long INTERVAL_RECONNECT_UPON_TIMEOUT = 500;
    /**
     * Time allowed between opening the channel and the first ANT message before the channel is
     * released and acquired again.
     */
    private static final long INTERVAL_CONNECTION_TIMEOUT = 10000;
    /**
     * If no version reply arrives within this time, the pending map operation is reported as
     * failed.
     */
    private static final long INTERVAL_FW_VERSION_TIMEOUT = 15000;
    private static final long INTERVAL_CELL_BY_CELL_WRITE_NEXT_TIMEOUT = 20000; //20 seconds - multiplied by RETRY_COUNT = 100 seconds
    private static final long INTERVAL_BURST_WRITE_NEXT_TIMEOUT = 15000; //15 sec - multiplied by RETRY_COUNT = 75 seconds
    private static final long INTERVAL_CELL_BY_CELL_READ_NEXT_TIMEOUT = 20000; //20 seconds - multiplied by RETRY_COUNT = 100 seconds
    private static final long INTERVAL_BURST_READ_NEXT_TIMEOUT = 15000; //15 sec - multiplied by RETRY_COUNT = 75 seconds

    /**
     * Firmware at or above this version moves map reads and writes to bursts. A lenient read also
     * passes this number as the version it assumes.
     */
    private static final int BURST_SUPPORTED_MIN_FW_VERSION = 122;

    //misc
    private static final int RETRY_COUNT = 5;
    /**
     * Two values fill bytes 4 to 7 of a cell-by-cell write page.
     */
    private static final int MAX_NUMBER_OF_VALUES_PER_PAGE = 2;
    /**
     * Four values fill the 8 bytes of one burst data page.
     */
    private static final int MAX_NUMBER_OF_VALUES_PER_BURST_PAGE = 4;
    /**
     * 252 values need 63 data pages plus one header page, so 64 pages of 8 bytes, which is exactly
     * BURST_BUFFER_SIZE.
     */
    private static final int MAX_NUMBER_OF_VALUES_PER_BURST = 252;
    private static final int BURST_BUFFER_SIZE = 512;

    /**
     * Inclusive byte-address range. getMapSize is end - start + 1, so the defaults give 504 bytes,
     * which is 252 values.
     */
    private int start = 64;
    private int end = 567;

    /**
     * Values being written or read, ceil(mapSize / 2) long. Only the map start methods allocate
     * it, so it stays null until one of them has run.
     */
    private short [] buffer;
    /**
     * Bytes exactly as received during a read, mapSize long, handed to the delegate alongside the
     * decoded values.
     */
    private byte [] rawReadBuffer;
    private short smoothing;
    private RealMapWritable.Delegate delegate;
    /**
     * -1 means no version is known. hasReceivedVersion tests for >= 0, and both disconnect and a
     * failed version request set -1 again.
     */
    private int fwVersion = -1;
    private final DeviceChannelController serviceChannel;
    private final Handler handler;
    private boolean firstServiceMessageReceived;
    /**
     * Set when a map operation completes. While it is set, the ANT callbacks drop map replies, so
     * a late reply cannot restart a finished loop. The start methods and disconnect clear it.
     */
    private boolean endReached;
    /**
     * Number of values carried by the last page that was actually sent. The next non-retry step
     * adds it to written, so progress moves forward only after an ACK.
     */
    private int lastWriteValueCount;
    private int currentOperation = Operation.NONE;
    /**
     * written and read count 16-bit values, not bytes; the address helpers double them.
     */
    private int written;
    private int read;
    /**
     * Failures of the current request; each new non-retry step sets it back to zero.
     */
    private int tryCount;
    /**
     * Guards the start methods. Map operations set it only after the version is known, while
     * smoothing operations set it at once.
     */
    private boolean operationInProgress;
    /**
     * Reassembly buffer for one incoming burst. It is cleared on each first message and copied out
     * on the last.
     */
    private byte[] burstBuffer = new byte[BURST_BUFFER_SIZE];
    private int burstBufferIndex;
    private boolean lenient;

    //Operation
    private static class Operation {
        /**
         * Decides where ACK, NACK and EEPROM_READ replies are routed.
         */
        static final int NONE          = 0;
        static final int READ_MAP         = 1;
        static final int WRITE_MAP        = 2;
        static final int READ_SMOOTHING   = 3;
        static final int WRITE_SMOOTHING  = 4;
    }

    //Handler messages code

    private static class What {
        /**
         * For each EEPROM step there is an ACK code (reply or success), a NACK code (negative
         * reply or a failed send) and a TIMEOUT code (no reply in time).
         */
        static final int CONNECTION_TIMEOUT = -1;
        static final int RECONNECT = 0;
        static final int KEEP_ALIVE = 1;
        static final int FW_VERSION_TIMEOUT = 2;
        static final int EEPROM_CELL_BY_CELL_WRITE_ACK = 3;
        static final int EEPROM_CELL_BY_CELL_WRITE_NACK = 4;
        static final int EEPROM_CELL_BY_CELL_WRITE_TIMEOUT = 5;
        static final int EEPROM_BURST_WRITE_ACK = 6;
        static final int EEPROM_BURST_WRITE_NACK = 7;
        static final int EEPROM_BURST_WRITE_TIMEOUT = 8;
        static final int EEPROM_CELL_BY_CELL_READ_ACK = 9;
        static final int EEPROM_CELL_BY_CELL_READ_NACK = 10;
        static final int EEPROM_CELL_BY_CELL_READ_TIMEOUT = 11;
        static final int EEPROM_BURST_READ_ACK = 12;
        static final int EEPROM_BURST_READ_NACK = 13;
        static final int EEPROM_BURST_READ_TIMEOUT = 14;
        static final int EEPROM_SMOOTHING_READ_ACK = 15;
        static final int EEPROM_SMOOTHING_READ_NACK = 16;
        static final int EEPROM_SMOOTHING_READ_TIMEOUT = 17;
        static final int EEPROM_SMOOTHING_WRITE_ACK = 18;
        static final int EEPROM_SMOOTHING_WRITE_NACK = 19;
        static final int EEPROM_SMOOTHING_WRITE_TIMEOUT = 20;
    }

    /**
     * Runs every step on the looper passed in. It holds the sensor only through a WeakReference,
     * so queued delayed messages do not keep the sensor reachable; once the sensor is gone,
     * messages are ignored.
     */
    private static class RaxHandler extends Handler {
        private final WeakReference<RealAxiomMapWritableSensor> selfRef;
        RaxHandler(RealAxiomMapWritableSensor self, Looper looper) {
            super(looper);
            selfRef = new WeakReference<>(self);
        }

        @Override
        public void handleMessage(Message msg) {
            RealAxiomMapWritableSensor self = selfRef.get();
            if (self == null) {
                return;
            }
            switch (msg.what) {
                //Connect/disconnect
                case What.RECONNECT:
                    // Acquires the channel again after a connection timeout released it.
                    self.serviceChannel.acquire();
                    break;
                case What.CONNECTION_TIMEOUT:
                    // Clearing the flag makes the next ANT message count as the first one again,
                    // so it cancels a new timeout and reports onMapRWConnected again.
                    self.serviceChannel.release();
                    self.firstServiceMessageReceived = false;
                    sendMessageDelayed(obtainMessage(What.RECONNECT), INTERVAL_RECONNECT_UPON_TIMEOUT);
                    break;
                //Keep alive
                case What.KEEP_ALIVE:
                    // Sends a keep-alive page and schedules itself again one second later. Once
                    // posted, it repeats until disconnect removes all messages.
                    self.onKeepAlive();
                    sendMessageDelayed(obtainMessage(What.KEEP_ALIVE), INTERVAL_KEEP_ALIVE);
                    break;
                //FW version
                case What.FW_VERSION_TIMEOUT:
                    // No version reply within 15 s counts as a failure of the pending map
                    // operation.
                    self.onVersionDetermined(-1, false);
                    break;
                //cell by cell write (MapWrite)
                case What.EEPROM_CELL_BY_CELL_WRITE_ACK:
                    // The previous page was stored. Passing false makes the step add its values to
                    // written and send the next page.
                    self.cellByCellWriteNext(false);
                    break;
                case What.EEPROM_CELL_BY_CELL_WRITE_NACK:
                    // Rule shared by every NACK and TIMEOUT case below: with RETRY_COUNT 5, a
                    // request is sent at most five times (the first send plus four retries), and
                    // the fifth failure ends the operation. Retries pass true, so written or read
                    // stays unchanged and the same page is sent again.
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying write for the " + self.tryCount + "° time (after NACK)");
                        self.cellByCellWriteNext(true);
                    }
                    else {
                        self.cellByCellOnWriteFailed(false);
                    }
                    break;
                case What.EEPROM_CELL_BY_CELL_WRITE_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying write for the " + self.tryCount + "° time (after timeout)");
                        self.cellByCellWriteNext(true);
                    }
                    else {
                        self.cellByCellOnWriteFailed(true);
                    }
                    break;
                //Burst write (MapWrite)
                case What.EEPROM_BURST_WRITE_ACK:
                    self.burstWriteNext(false);
                    break;
                case What.EEPROM_BURST_WRITE_NACK:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying write for the " + self.tryCount + "° time (after NACK)");
                        self.burstWriteNext(true);
                    }
                    else {
                        self.burstOnWriteFailed(false);
                    }
                    break;
                case What.EEPROM_BURST_WRITE_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying write for the " + self.tryCount + "° time (after timeout)");
                        self.burstWriteNext(true);
                    }
                    else {
                        self.burstOnWriteFailed(true);
                    }
                    break;
                //cell by cell read (MapRead)
                case What.EEPROM_CELL_BY_CELL_READ_ACK:
                    self.cellByCellReadNext((byte[])msg.obj, false);
                    break;
                case What.EEPROM_CELL_BY_CELL_READ_NACK:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read for the " + self.tryCount + "° time (after NACK)");
                        self.cellByCellReadNext(null, true);
                    }
                    else {
                        // In lenient mode, a read whose NACKs are used up carries on with an
                        // all-zero page in place of the missing values. Timeouts still end the
                        // read.
                        if (self.isLenient()) {
                            self.cellByCellReadNext(self.getCellByCellInvalidPage(), false);
                        }
                        else {
                            self.cellByCellOnReadFailed(false);
                        }
                    }
                    break;
                case What.EEPROM_CELL_BY_CELL_READ_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read for the " + self.tryCount + "° time (after timeout)");
                        self.cellByCellReadNext(null, true);
                    }
                    else {
                        self.cellByCellOnReadFailed(true);
                    }
                    break;
                //Burst read (MapRead)
                case What.EEPROM_BURST_READ_ACK:
                    // msg.obj carries a private 512-byte copy of the reassembled burst.
                    self.burstReadNext((byte[])msg.obj, false);
                    break;
                case What.EEPROM_BURST_READ_NACK:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read for the " + self.tryCount + "° time (after NACK)");
                        self.burstReadNext(null, true);
                    }
                    else {
                        if (self.isLenient()) {
                            self.burstReadNext(self.getBurstInvalidPage(), false);
                        }
                        else {
                            self.burstOnReadFailed(false);
                        }
                    }
                    break;
                case What.EEPROM_BURST_READ_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read for the " + self.tryCount + "° time (after timeout)");
                        self.burstReadNext(null, true);
                    }
                    else {
                        self.burstOnReadFailed(true);
                    }
                    break;
                //smoothing read
                case What.EEPROM_SMOOTHING_READ_ACK:
                    // msg.obj holds the raw reply, whose smoothing value sits in bytes 2 and 3.
                    self.readSmoothing((byte[])msg.obj, false);
                    break;
                case What.EEPROM_SMOOTHING_READ_NACK:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read smoothing for the " + self.tryCount + "° time (after NACK)");
                        self.readSmoothing(null, true);
                    }
                    else {
                        self.smoothingOnReadFailed(false);
                    }
                    break;
                case What.EEPROM_SMOOTHING_READ_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying read smoothing for the " + self.tryCount + "° time (after timeout)");
                        self.readSmoothing(null, true);
                    }
                    else {
                        self.smoothingOnReadFailed(true);
                    }
                    break;
                //smoothing write
                case What.EEPROM_SMOOTHING_WRITE_ACK:
                    // A sentValueCount of 1 makes writeSmoothing report success; retries pass 0 so
                    // the value is sent again.
                    self.writeSmoothing(false, 1);
                    break;
                case What.EEPROM_SMOOTHING_WRITE_NACK:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying smoothing write for the " + self.tryCount + "° time (after NACK)");
                        self.writeSmoothing(true, 0);
                    }
                    else {
                        self.smoothingOnWriteFailed(false);
                    }
                    break;
                case What.EEPROM_SMOOTHING_WRITE_TIMEOUT:
                    self.tryCount += 1;
                    if (self.tryCount < RETRY_COUNT) {
                        self.log("Retrying smoothing write for the " + self.tryCount + "° time (after timeout)");
                        self.writeSmoothing(true, 0);
                    }
                    else {
                        self.smoothingOnWriteFailed(true);
                    }
                    break;
            }
        }
    }

    RealAxiomMapWritableSensor(int deviceNumber, int deviceType, long eliteIdMask, Context context) {
        super(deviceType, eliteIdMask, context);
        // The handler uses the main looper, so every step method, and every delegate call made
        // from it, runs on the main thread.
        handler = new RaxHandler(this, context.getMainLooper());
        // The service channel is configured with the RAX values from Defines, separately from the
        // speed and cadence channel handled by the parent class.
        serviceChannel = new DeviceChannelController.Builder(context)
                .forDevice(deviceNumber)
                .withDeviceType(Defines.RAX_DEVICE_TYPE)
                .withRfFrequency(Defines.RAX_RF_FREQUENCY)
                .withChannelPeriod(Defines.RAX_CHANNEL_PERIOD)
                .withTxType(Defines.RAX_TX_TYPE)
                .usingAntNetwork().create();
        // Registering this object routes broadcast replies and bursts into onAntMessageReceived
        // and onAntBurstReceived.
        serviceChannel.setOnAntMessageReceivedListener(this);
    }

    @Override
    public void connect() {
        // Once the channel opens, onChannelOpened arms the connection timeout.
        serviceChannel.open();
    }

    @Override
    public void disconnect() {
        // Resetting fwVersion makes a later operation ask for the version again.
        // removeCallbacksAndMessages(null) drops pending timeouts, retries and the keep-alive loop
        // before the channel is closed.
        firstServiceMessageReceived = false;
        endReached = false;
        fwVersion = -1;
        operationInProgress = false;
        handler.removeCallbacksAndMessages(null);
        serviceChannel.close();
    }

    @Override
    public void setLogListener(Sensor.LogListener log) {
        super.setLogListener(log);
        // The channel logs through the same listener as the sensor.
        serviceChannel.setLogListener(log);
    }

    @Override
    public void onAntMessageReceived(final byte[] data) {
        // The first message after connecting, or after a connection timeout cleared the flag,
        // cancels the connection timeout and reports the connection. This is skipped once
        // endReached is set.
        if (!firstServiceMessageReceived && !endReached) {
            log("first ANT message received");
            firstServiceMessageReceived = true;
            handler.removeMessages(What.CONNECTION_TIMEOUT);
            if (delegate != null) {
                delegate.onMapRWConnected();
            }
        }

        // The payload starts at index 2; the version, read values and smoothing are all read from
        // there onward.
        int dp = MessageUtils.numberFromByte(data[1]); //second byte is always payload data type

        if (dp == DP.FW_VERSION) {
            if (!endReached) {
                log("received FW version DP");
                // The version is applied on the handler thread, so it cannot interleave with the
                // other steps.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int version = MessageUtils.numberFromByte(data[2]);
                        onVersionDetermined(version, true);
                    }
                });
            }
        }

        else if (dp == DP.ACK) {
            // ACKs count for map writes only once the version is known and before the end is
            // reached. The path is chosen by canWriteBurst, the same test onVersionDetermined used
            // to start the loop, so the ACK reaches the matching handler case.
            if (hasReceivedVersion() && !endReached) {
                log("ACK received");
                if (currentOperation == Operation.WRITE_MAP) {
                    if (!canWriteBurst()) {
                        handler.obtainMessage(What.EEPROM_CELL_BY_CELL_WRITE_ACK).sendToTarget();
                    }
                    else {
                        handler.obtainMessage(What.EEPROM_BURST_WRITE_ACK).sendToTarget();
                    }
                }

            }

            // Smoothing writes never request the version, so their ACK is not gated on it.
            if (currentOperation == Operation.WRITE_SMOOTHING) {
                handler.obtainMessage(What.EEPROM_SMOOTHING_WRITE_ACK).sendToTarget();
            }
        }

        else if (dp == DP.NACK) {
            if (hasReceivedVersion() && !endReached) {
                log("NACK received");
                if (currentOperation == Operation.WRITE_MAP) {
                    if (!canWriteBurst()) {
                        handler.obtainMessage(What.EEPROM_CELL_BY_CELL_WRITE_NACK).sendToTarget();
                    }
                    else {
                        handler.obtainMessage(What.EEPROM_BURST_WRITE_NACK).sendToTarget();
                    }
                }
                // Map reads get no ACK, since their success arrives as EEPROM_READ data or a
                // burst. Only NACK is routed here, through the same path test as writes.
                if (currentOperation == Operation.READ_MAP) {
                    if (!canWriteBurst()) {
                        handler.obtainMessage(What.EEPROM_CELL_BY_CELL_READ_NACK).sendToTarget();
                    }
                    else {
                        handler.obtainMessage(What.EEPROM_BURST_READ_NACK).sendToTarget();
                    }
                }
            }
            if (currentOperation == Operation.READ_SMOOTHING) {
                handler.obtainMessage(What.EEPROM_SMOOTHING_READ_NACK).sendToTarget();
            }
            if (currentOperation == Operation.WRITE_SMOOTHING) {
                handler.obtainMessage(What.EEPROM_SMOOTHING_WRITE_NACK).sendToTarget();
            }
        }

        else if (dp == DP.EEPROM_READ) {
            // Cell-by-cell read reply. The whole message is posted and decoded later, starting at
            // offset 2.
            if (currentOperation == Operation.READ_MAP && hasReceivedVersion() && !endReached) {
                log("received response for EEPROM READ (cell by cell)");
                handler.obtainMessage(What.EEPROM_CELL_BY_CELL_READ_ACK, data).sendToTarget();
            }
            // Smoothing reads use the same DP and are told apart only by currentOperation.
            if (currentOperation == Operation.READ_SMOOTHING) {
                log("received response for EEPROM READ (smoothing)");
                handler.obtainMessage(What.EEPROM_SMOOTHING_READ_ACK, data).sendToTarget();
            }
        }
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burstTransferDataMessage) {
        if (burstTransferDataMessage.isFirstMessage()) {
            // Clearing on the first message stops leftover bytes from an earlier, longer burst
            // leaking into this one.
            Arrays.fill(burstBuffer, (byte)0);
            burstBufferIndex = 0;
        }

        byte[] burstPayload = burstTransferDataMessage.getPayload();

        log("BURST raw payload: " + Logging.printByteArray(burstPayload));

        // Copying is capped at the space left, so payload beyond 512 bytes is dropped.
        int copyLength = Math.min(burstPayload.length, BURST_BUFFER_SIZE - burstBufferIndex);
        if (copyLength > 0) {
            System.arraycopy(burstPayload, 0, burstBuffer, burstBufferIndex, copyLength);
            burstBufferIndex += copyLength;
        }
        if (burstTransferDataMessage.isLastMessage()) {
            if (hasReceivedVersion() && !endReached) {
                log("received response for EEPROM READ (BURST)");
                // A copy is posted because burstBuffer is reused by the next burst while this
                // message still waits in the queue. It is posted as a burst-read reply whatever
                // currentOperation is.
                byte[] ret = Arrays.copyOf(burstBuffer, BURST_BUFFER_SIZE);
                handler.obtainMessage(What.EEPROM_BURST_READ_ACK, ret).sendToTarget();
            }
        }
    }

    @Override
    public void onChannelOpened() {
        // Armed on every open and cancelled by the first ANT message in onAntMessageReceived.
        Message timeoutMsg = handler.obtainMessage(What.CONNECTION_TIMEOUT);
        handler.sendMessageDelayed(timeoutMsg, INTERVAL_CONNECTION_TIMEOUT);
    }

    @Override
    public void onChannelClosed() {
        // Posted so that onMapRWDisconnected runs on the main looper like the other delegate
        // calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMapRWDisconnected();
                }
            }
        });
    }

    //MapRW specific interface methods
    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) { this.start = start; }

    @Override
    public void setEnd(int end) { this.end = end; }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setDelegate(RealMapWritable.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Copies the flattened map into a buffer of ceil(mapSize / 2) values, cutting a longer map
     * short or leaving zeros after a shorter one, then asks for the version. Writing actually
     * begins in onVersionDetermined.
     */
    @Override
    public void startMapWriting(RealMap map) {
        if (operationInProgress) {
            return;
        }
        buffer = new short[(int)Math.ceil((double)getMapSize() / 2.0)];
        short [] flatMap = map.flattenedMap();
        System.arraycopy(flatMap, 0, buffer, 0, Math.min(flatMap.length, buffer.length));
        currentOperation = Operation.WRITE_MAP;
        endReached = false;
        // Zero here means the first write step adds nothing to written, so it sends from offset 0.
        lastWriteValueCount = 0;
        log("requiring FW version (write)");
        requireFWVersion();
    }

    @Override
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    @Override
    public boolean isLenient() {
        return lenient;
    }

    @Override
    public void stopMapWriting() {
        log("stopMapWriting()");
        disconnect();
    }

    /**
     * Allocates decoded and raw buffers for the range and resets read. In lenient mode it skips
     * the version request and continues at once as if version 122 had been reported, which forces
     * the burst path.
     */
    @Override
    public void startMapReading() {
        if (operationInProgress) {
            return;
        }
        endReached = false;
        currentOperation = Operation.READ_MAP;
        buffer = new short[(int)Math.ceil((double)getMapSize() / 2.0)];
        rawReadBuffer = new byte[getMapSize()];
        read = 0;
        log("requiring FW version (read)");
        if (!isReadingWholeEeprom()) {
            requireFWVersion();
        }
        else {
            onVersionDetermined(BURST_SUPPORTED_MIN_FW_VERSION, true);
        }
    }

    @Override
    public void stopMapReading() {
        log("stopMapReading()");
        disconnect();
    }

    /**
     * Sends the request at once, with no version request first.
     */
    @Override
    public void readSmoothing() {
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.READ_SMOOTHING;
        operationInProgress = true;
        readSmoothing(null, false);
    }

    /**
     * Stores the value in the smoothing field, which the private writeSmoothing sends and resends
     * on retries.
     */
    @Override
    public void writeSmoothing(short smoothing) {
        if (operationInProgress) {
            return;
        }
        currentOperation = Operation.WRITE_SMOOTHING;
        operationInProgress = true;
        this.smoothing = smoothing;
        writeSmoothing(false, 0);
    }

    //Map Write/Read helper methods

    private boolean isReadingWholeEeprom() {
        // So lenient both forces the burst path and, for reads, swaps exhausted NACKs for zero
        // pages.
        return lenient;
    }

    private int getMapSize() {
        // Size in bytes of the inclusive range; for example 64..567 gives 504.
        return end - start + 1;
    }

    private boolean canWriteBurst() {
        // Burst is used when the firmware is 122 or newer, or in lenient mode, whatever the
        // version.
        return fwVersion >= BURST_SUPPORTED_MIN_FW_VERSION || isReadingWholeEeprom();
    }

    private boolean hasReceivedVersion() {
        return fwVersion >= 0;
    }

    private void requireFWVersion() {
        // The request page carries DP 17 in both its first and last bytes. The reply is handled in
        // onAntMessageReceived, and the timeout posted below fires if none arrives.
        byte[] msg = {DP.FW_VERSION, 0, 0, 0, 0, 0, 0, DP.FW_VERSION};
        serviceChannel.sendBroadcast(msg);
        log("written FW version request: " + Logging.printByteArray(msg));
        Message timeoutMsg = handler.obtainMessage(What.FW_VERSION_TIMEOUT);
        handler.sendMessageDelayed(timeoutMsg, INTERVAL_FW_VERSION_TIMEOUT);
    }

    private void onVersionDetermined(int fwVersion, boolean success) {
        // Removing the timeout means a reply and a timeout cannot both report for the same
        // request.
        handler.removeMessages(What.FW_VERSION_TIMEOUT);
        this.fwVersion = fwVersion;

        // Failure ends a write with code 1, the same code used for timeout failures, or a read
        // with null arrays, and frees the operation guard.
        if (!success) {
             log("Unable to determine FW version");
            if (delegate != null) {
                if (currentOperation == Operation.WRITE_MAP) {
                    delegate.onMapWriteEnded(false, 1);
                }
                if (currentOperation == Operation.READ_MAP) {
                    delegate.onMapReadEnded(false, null, null);
                }
            }
            operationInProgress = false;
            return;
        }

        // A version reply arriving after an operation has started is ignored, so the loop does not
        // restart halfway.
        if (operationInProgress) {
            return;
        }

        log("FW version determined: " + fwVersion);

        if (currentOperation == Operation.WRITE_MAP) {
            operationInProgress = true;
            if (delegate != null) {
                delegate.onMapWriteStarted();
            }
            log("writing started");
            // With written at 0 and lastWriteValueCount at 0, the first step sends from the start
            // of the buffer.
            written = 0;
            if (!canWriteBurst()) {
                cellByCellWriteNext(false);
            }
            else {
                burstWriteNext(false);
            }
        }
        if (currentOperation == Operation.READ_MAP) {
            operationInProgress = true;
            if (delegate != null) {
                delegate.onMapReadStarted();
            }
            if (!canWriteBurst()) {
                cellByCellReadNext(null, false);
            }
            else {
                burstReadNext(null, false);
            }
        }
    }

    // writes always start at EEPROM address 64, regardless of start
    private short getWriteOffet() {
        // Byte address, two per value: for example written 10 gives 84.
        return (short)(written * 2 + 64);
    }

    private short getReadOffset() {
        // Byte address relative to start: with start 64 and read 10 the request goes to 84.
        return (short)(start + read * MAX_NUMBER_OF_VALUES_PER_PAGE);
    }

    private void onKeepAlive() {
        // DP 1 followed by zeros; it is logged only if the broadcast was accepted.
        byte[] msg = {DP.KEEP_ALIVE, 0, 0, 0, 0, 0, 0, 0};

        if (serviceChannel.sendBroadcast(msg)) {
            log("KA written: " + Logging.printByteArray(msg));
        }
    }

    //cell by cell MAP writing

    private void cellByCellWriteNext(boolean isRetry) {
        // A non-retry call sets tryCount to zero and moves written forward by the values of the
        // page just acknowledged, and only then checks for the end. A failed send posts a NACK, so
        // it uses up a retry; a successful one records the value count and arms the timeout, which
        // the next call removes.
        if (!isRetry) {
            tryCount = 0;
            incrementWritten(lastWriteValueCount);
        }
        handler.removeMessages(What.EEPROM_CELL_BY_CELL_WRITE_TIMEOUT);
        if (written >= buffer.length) {
            log("end reached");
            endReached = true;
            if (delegate != null) {
                delegate.onMapWriteEnded(true, -1);
            }
            operationInProgress = false;
            return;
        }
        byte[] msg = new byte[8];
        int remainingValueCount = buffer.length - written;
        // For example, 252 values take 126 pages. If an odd value is left, the last page carries
        // one value and bytes 6 and 7 stay zero.
        int valueCount = Math.min(remainingValueCount, MAX_NUMBER_OF_VALUES_PER_PAGE);
        cellByCellPopulateWritePage(valueCount, msg);
        if (!serviceChannel.sendBroadcast(msg)) {
            handler.obtainMessage(What.EEPROM_CELL_BY_CELL_WRITE_NACK).sendToTarget();
        }
        else {
            log("written cell by cell page: " + Logging.printByteArray(msg));
            lastWriteValueCount = valueCount;
            Message message = handler.obtainMessage(What.EEPROM_CELL_BY_CELL_WRITE_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_CELL_BY_CELL_WRITE_NEXT_TIMEOUT);
        }
    }

    private void incrementWritten(int incr) {
        written += incr;
        log("written " + written + " values");
        if (delegate != null) {
            // Progress is reported as values written out of buffer.length.
            delegate.onMapWriteProgress(written, buffer.length);
        }
    }

    /**
     * Layout: [0] is DP 3, [1..2] the byte address in little-endian order, [3] the byte count, and
     * [4..7] up to two values in little-endian order. For example, written 10 with buffer[10] =
     * 0x1234 gives {3, 84, 0, 4, 0x34, 0x12, ...}.
     */
    private void cellByCellPopulateWritePage(int dataSize, byte[] msg) {
        int offset = written;
        int offset2= offset + 1;
        log("starting page...");
        //DP
        msg[0] = DP.EEPROM_WRITE;
        log(" - DP: " + msg[0]);
        //Address
        short address = getWriteOffet();
        msg[1] = (byte) (address % 256);
        msg[2] = (byte) (address / 256);
        log(" - address: " + address);
        //Dimension (in bytes)
        int dim = dataSize * 2;
        msg[3] = (byte)dim;
        log(" - dimension: " + dataSize);
        //Data
        if (dataSize >= 1) {
            short data = buffer[offset];
            msg[4] = (byte) (data % 256);
            msg[5] = (byte) (data >> 8);
        }
        if (dataSize >= 2) {
            short data = buffer[offset2];
            msg[6] = (byte)(data%256);
            msg[7] = (byte)(data >> 8);
        }
    }

    /**
     * Reports code 1 for a timeout and 0 for a NACK, and sets written back to 0 so a new write
     * starts from the beginning.
     */
    private void cellByCellOnWriteFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_CELL_BY_CELL_WRITE_TIMEOUT);
        if (timeout) {
            log("cell by cell write failed by timeout");
        }
        else {
            log("cell by cell write failed by NACK");
        }
        written = 0;
        if (delegate != null) {
            delegate.onMapWriteEnded(false, timeout ? 1 : 0);
        }
        operationInProgress = false;
    }

    //Burst MAP writing

    private void burstWriteNext(boolean isRetry) {
        if (!isRetry) {
            tryCount = 0;
            incrementWritten(lastWriteValueCount);
        }
        handler.removeMessages(What.EEPROM_BURST_WRITE_TIMEOUT);
        if (written >= buffer.length) {
            endReached = true;
            log("end reached");
            if (delegate != null) {
                delegate.onMapWriteEnded(true, -1);
            }
            operationInProgress = false;
            return;
        }
        int remainingValueCount = buffer.length - written;
        int valueCount = Math.min(remainingValueCount, MAX_NUMBER_OF_VALUES_PER_BURST);
        byte [] burstMsg = new byte[BURST_BUFFER_SIZE];
        log("starting burst...");
        burstPopulateWritePage(valueCount, burstMsg);
        if (!serviceChannel.sendBurst(burstMsg)) {
            handler.obtainMessage(What.EEPROM_BURST_WRITE_NACK).sendToTarget();
        }
        else {
            log("written BURST: " + printBurst(burstMsg));
            lastWriteValueCount = valueCount;
            Message message = handler.obtainMessage(What.EEPROM_BURST_WRITE_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_BURST_WRITE_NEXT_TIMEOUT);
        }
    }

    /**
     * Formats each byte as hex in brackets, with a line break after every 8th byte and a space
     * otherwise.
     */
    private static String printBurst(byte [] burst) {
        StringBuilder sb = new StringBuilder("{");
        if (burst != null) {
            for (int i = 0; i < burst.length; ++i) {
                sb.append("[");
                sb.append(byteToHexString(burst[i]));
                sb.append("]");

                // one line per 8-byte page
                if (i < burst.length - 1) {
                    if (i % 8 == 7) {
                        sb.append("\n");
                    }
                    else {
                        sb.append(" ");
                    }
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Negative bytes are shifted into 0..255, so -1 prints as 0xff.
     */
    private static String byteToHexString(int b) {
        if (b < 0) {
            b += 256;
        }
        return String.format("0x%02x", b);
    }

    /**
     * pages = ceil(dataSize / 4) + 1: 252 values give 64 pages (512 bytes), and 10 values give 4
     * pages (32 bytes). The values are copied from written onward into pTxBuffer, so the header's
     * length and CRC cover exactly this burst.
     */
    private void burstPopulateWritePage(int dataSize, byte[] burst) {
        int pages = (int)Math.ceil(dataSize / (float)MAX_NUMBER_OF_VALUES_PER_BURST_PAGE);
        pages += 1; //for the header page
        short [] pTxBuffer = new short[dataSize];
        System.arraycopy(buffer, written, pTxBuffer, 0, dataSize);

        int burstOffset = 0;
        for (int page = 0; page < pages; ++page) {
            byte [] msg = new byte[8];
            if (page == 0) {
                burstPopulateWriteHeader(pTxBuffer, msg);
            }
            else {
                burstPopulateWritePacket(page - 1, pTxBuffer, msg);
            }

            for (int i = 0; i < msg.length; ++i) {
                burst[burstOffset++] = msg[i];
            }
        }
    }

    /**
     * Header page: DP 32, 2-byte address, 2-byte byte count, 2-byte CRC over the values, and byte
     * 7 left at zero. For example, 252 values give a count of 504, so msg[3] = 248 and msg[4] = 1.
     */
    private void burstPopulateWriteHeader(short[] txData, byte[] msg) {
        //DP
        msg[0] = DP.EEPROM_WRITE_BURST;
        log(" - DP: " + msg[0]);
        //Address
        short address = getWriteOffet();
        msg[1] = (byte) (address % 256);
        msg[2] = (byte) (address / 256);
        log(" - address: " + address);
        //Dimension
        short dim = (short)(txData.length * 2);
        msg[3] = (byte) (dim % 256);
        msg[4] = (byte) (dim / 256);
        log(" - dimension: " + dim);
        //CRC
        short crc = CrcUtils.getInstance().calculate16bitCrc(txData);
        msg[5] = (byte) (crc % 256);
        msg[6] = (byte) (crc >> 8);
        log(" - CRC: " + crc);
    }

    /**
     * Data page p holds values 4p to 4p+3 in little-endian order. The loop stops after 8 bytes or
     * at the end of the data, so a short last page keeps zero padding; with 10 values, page 2
     * holds values 8 and 9 followed by four zeros.
     */
    private void burstPopulateWritePacket(int page, short[] txData, byte[] msg) {
        int burstPageOffset = page * MAX_NUMBER_OF_VALUES_PER_BURST_PAGE;
        int msgOffset = 0;
        for (int i = burstPageOffset; i < txData.length; ++i) {
            if (msgOffset >= msg.length) {
                break;
            }
            short data = txData[i];
            msg[msgOffset++] = (byte)(data % 256);
            msg[msgOffset++]= (byte)(data >> 8);
        }
    }

    /**
     * Same result codes as the cell-by-cell failure: 1 for a timeout, 0 otherwise. written goes
     * back to 0.
     */
    private void burstOnWriteFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_BURST_WRITE_TIMEOUT);
        if (timeout) {
            log("BURST write failed by timeout");
        }
        else {
            log("BURST write failed by NACK or unsuccessful");
        }
        written = 0;
        if (delegate != null) {
            delegate.onMapWriteEnded(false, timeout ? 1 : 0);
        }
        operationInProgress = false;
    }

    //cell by cell MAP reading

    private byte[] getCellByCellInvalidPage() {
        // A zero page shaped like a real reply: two leading bytes plus two per value, so the
        // decoders read zeros from offset 2.
        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_PAGE);
        byte[] page = new byte[2 + nValues * 2];
        Arrays.fill(page, (byte)0);
        return page;
    }

    /**
     * Decodes up to two values from offset 2 in little-endian order: bytes 0x34 then 0x12 give
     * 0x1234. Results above 0x7FFF wrap to negative in the short cast.
     */
    private short[] cellByCellDecodeReadPage(byte[] payload) {
        log("got cell by cell data: " + Logging.printByteArray(payload));

        int offset = 2;
        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_PAGE);
        short[] result = new short[nValues];

        if (nValues >= 1) {
            result[0] = (short)(MessageUtils.numberFromByte(payload[offset]) + (MessageUtils.numberFromByte(payload[offset + 1]) << 8));
            offset += 2;
        }
        if (nValues >= 2) {
            result[1] = (short)(MessageUtils.numberFromByte(payload[offset]) + (MessageUtils.numberFromByte(payload[offset + 1]) << 8));
            offset += 2;
        }

        log("decoded cell by cell data: " + Arrays.toString(result));

        return result;
    }

    /**
     * Same positions as the decoder, but the bytes are copied unchanged for rawReadBuffer at read
     * * 2.
     */
    private byte[] cellByCellDecodeReadPageToBytes(byte[] payload) {
        int offset = 2;
        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_PAGE);
        byte[] result = new byte[nValues * 2];

        if (nValues >= 1) {
            result[0] = payload[offset];
            result[1] = payload[offset + 1];
            offset += 2;
        }
        if (nValues >= 2) {
            result[2] = payload[offset];
            result[3] = payload[offset + 1];
            offset += 2;
        }

        log("decoded cell by cell data: " + Arrays.toString(result));

        return result;
    }

    /**
     * Given data, it stores the decoded values at index read and the raw bytes at read * 2, then
     * moves read forward. On reaching buffer.length it hands copies to the delegate, so later
     * reads cannot change them. Given null (the first call or a retry), it only sends the request
     * for the current offset. After each stored page it sends the next request.
     */
    private void cellByCellReadNext(byte[] readData, boolean isRetry) {
        if (!isRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.EEPROM_CELL_BY_CELL_READ_TIMEOUT);
        if (readData != null) {
            short[] data = cellByCellDecodeReadPage(readData);
            byte[] rawData = cellByCellDecodeReadPageToBytes(readData);
            int nValues = data.length;
            System.arraycopy(data, 0, buffer, read, nValues);
            System.arraycopy(rawData, 0, rawReadBuffer, read * 2, rawData.length);
            incrementRead(nValues);
            if (read >= buffer.length) {
                log("end reached");
                endReached = true;
                if (delegate != null) {
                    short[] ret = Arrays.copyOf(buffer, buffer.length);
                    byte[] retRaw = Arrays.copyOf(rawReadBuffer, rawReadBuffer.length);
                    delegate.onMapReadEnded(true, ret, retRaw);
                }
                operationInProgress = false;
                return;
            }
        }

        byte[] msg = new byte[8];
        cellByCellPopulateReadPage(msg);
        if (!serviceChannel.sendBroadcast(msg)) {
            handler.obtainMessage(What.EEPROM_CELL_BY_CELL_READ_NACK).sendToTarget();
        }
        else {
            log("written cell by cell read request: " + Logging.printByteArray(msg));
            Message message = handler.obtainMessage(What.EEPROM_CELL_BY_CELL_READ_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_CELL_BY_CELL_READ_NEXT_TIMEOUT);
        }
    }

    private void incrementRead(int incr) {
        read += incr;
        log("read " + read + " values");
        if (delegate != null) {
            delegate.onMapReadProgress(read, buffer.length);
        }
    }

    /**
     * Layout: DP 2, the address in little-endian order, then the byte count. For example, start 64
     * with read 250 of 252 asks for 4 bytes at 564.
     */
    private void cellByCellPopulateReadPage(byte[] msg) {
        int remainingValueCount = buffer.length - read;
        int valueCount = Math.min(remainingValueCount, MAX_NUMBER_OF_VALUES_PER_PAGE);

        short dim = (short)(valueCount * 2);

        short addr = getReadOffset();

        msg[0] = DP.EEPROM_READ;
        msg[1] = (byte)(addr % 256);
        msg[2] = (byte)(addr / 256);
        msg[3] = (byte)dim;
    }

    /**
     * Clears both buffers and read so that no partial map survives, then reports failure with null
     * arrays.
     */
    private void cellByCellOnReadFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_CELL_BY_CELL_READ_TIMEOUT);
        if (timeout) {
            log("read failed by timeout");
        }
        else {
            log("read failed by NACK");
        }
        read = 0;
        Arrays.fill(buffer, (short)0);
        Arrays.fill(rawReadBuffer, (byte)0);

        if (delegate != null) {
            delegate.onMapReadEnded(false, null, null);
        }
        operationInProgress = false;
    }

    //Burst MAP reading
    private byte[] getBurstInvalidPage() {
        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_BURST);
        byte[] page = new byte[8 + nValues * 2];
        Arrays.fill(page, (byte)0);
        return page;
    }

    /**
     * Skips the 8-byte header page and decodes little-endian pairs. A full read of 252 values uses
     * bytes 8 to 511. A shorter payload leaves the remaining values at zero, and a lone final byte
     * counts as a low byte only.
     */
    private short[] burstDecodeReadPage(byte[] payload) {
        log("got burst data: " + Logging.printByteArray(payload));
        log("data length: " + payload.length);

        //skip the header page
        int offset = 2 * 4;

        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_BURST);
        short[] result = new short[nValues];

        int resultOffset = 0;
        while ((offset < payload.length) && (resultOffset < nValues)) {
            short data = (short)MessageUtils.numberFromByte(payload[offset++]);
            if (offset < payload.length) {
                data += (short)(MessageUtils.numberFromByte(payload[offset++]) << 8);
            }
            result[resultOffset++] = data;
        }

        log("decoded burst data: " + Arrays.toString(result));

        return result;
    }

    /**
     * Copies the raw bytes after the header, up to two per expected value.
     */
    private byte[] burstDecodeReadPageToBytes(byte[] payload) {
        int nValues = Math.min(buffer.length - read, MAX_NUMBER_OF_VALUES_PER_BURST);
        byte[] result = new byte[nValues * 2];

        //skip the header page
        int offset = 2 * 4;

        int resultOffset = 0;
        while ((offset < payload.length) && (resultOffset < result.length)) {
            result[resultOffset++] = payload[offset++];
        }

        return result;
    }

    /**
     * Same store-then-request flow as the cell-by-cell read, but each step covers up to 252
     * values; the request is an 8-byte broadcast and the answer arrives as a burst.
     */
    private void burstReadNext(byte[] readData, boolean isRetry) {
        if (!isRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.EEPROM_BURST_READ_TIMEOUT);
        if (readData != null) {
            short[] data = burstDecodeReadPage(readData);
            byte[] rawData = burstDecodeReadPageToBytes(readData);
            int nValues = data.length;
            System.arraycopy(data, 0, buffer, read, nValues);
            System.arraycopy(rawData, 0, rawReadBuffer, read * 2, rawData.length);
            incrementRead(nValues);
            if (read >= buffer.length) {
                log("end reached");
                endReached = true;
                if (delegate != null) {
                    short[] ret = Arrays.copyOf(buffer, buffer.length);
                    byte[] retRaw = Arrays.copyOf(rawReadBuffer, rawReadBuffer.length);
                    delegate.onMapReadEnded(true, ret, retRaw);
                }
                operationInProgress = false;
                return;
            }
        }

        byte[] msg = new byte[8];
        burstPopulateReadPage(msg);
        if (!serviceChannel.sendBroadcast(msg)) {
            handler.obtainMessage(What.EEPROM_BURST_READ_NACK).sendToTarget();
        }
        else {
            log("written BURST read request: " + Logging.printByteArray(msg));
            Message message = handler.obtainMessage(What.EEPROM_BURST_READ_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_BURST_READ_NEXT_TIMEOUT);
        }
    }

    /**
     * Layout: DP 33, the address in little-endian order, and a 2-byte byte count. For example, 252
     * values give 504, which is sent as 248 and 1.
     */
    private void burstPopulateReadPage(byte[] msg) {
        int remainingValueCount = buffer.length - read;
        int valueCount = Math.min(remainingValueCount, MAX_NUMBER_OF_VALUES_PER_BURST);

        short dim = (short)(valueCount * 2);

        short addr = getReadOffset();

        msg[0] = DP.EEPROM_READ_BURST;
        msg[1] = (byte)(addr % 256);
        msg[2] = (byte)(addr / 256);
        msg[3] = (byte)(dim % 256);
        msg[4] = (byte)(dim / 256);
    }

    /**
     * Clears both buffers and read, then reports failure with null arrays, just as the
     * cell-by-cell read failure does.
     */
    private void burstOnReadFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_BURST_READ_TIMEOUT);
        if (timeout) {
            log("read failed by timeout");
        }
        else {
            log("read failed by NACK");
        }
        read = 0;
        Arrays.fill(buffer, (short)0);
        Arrays.fill(rawReadBuffer, (byte)0);

        if (delegate != null) {
            delegate.onMapReadEnded(false, null, null);
        }
        operationInProgress = false;
    }

    //smoothing reading

    private void readSmoothing(byte[] readData, boolean isRetry) {
        // The value is decoded from bytes 2 and 3 in little-endian order and also kept in the
        // smoothing field.
        if (!isRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.EEPROM_SMOOTHING_READ_TIMEOUT);
        if (readData != null) {
            short data = (short)(MessageUtils.numberFromByte(readData[2]) + (MessageUtils.numberFromByte(readData[3]) << 8));
            log("decoded smoothing: " + data);
            smoothing = data;
            if (delegate != null) {
                delegate.onSmoothingReadEnded(true, data);
            }
            operationInProgress = false;
            return;
        }

        byte[] msg = new byte[8];
        msg[0] = DP.EEPROM_READ;
        // Requests at SMOOTHING_ADDRESS with a high address byte of 0 and a count byte of 1. The
        // retry timeout reuses the cell-by-cell read interval.
        msg[1] = (byte)SMOOTHING_ADDRESS;
        msg[2] = (byte)0;
        msg[3] = (byte)1;
        if (!serviceChannel.sendBroadcast(msg)) {
            handler.obtainMessage(What.EEPROM_SMOOTHING_READ_NACK).sendToTarget();
        }
        else {
            log("written cell by cell read request: " + Logging.printByteArray(msg));
            Message message = handler.obtainMessage(What.EEPROM_SMOOTHING_READ_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_CELL_BY_CELL_READ_NEXT_TIMEOUT);
        }


    }

    private void smoothingOnReadFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_SMOOTHING_READ_TIMEOUT);
        if (timeout) {
            log("read failed by timeout");
        }
        else {
            log("read failed by NACK");
        }
        read = 0;
        // The null check is needed because a smoothing read can run before any map operation has
        // allocated the buffer.
        if (buffer != null) {
            Arrays.fill(buffer, (short) 0);
        }
        if (delegate != null) {
            delegate.onSmoothingReadEnded(false, (short)-1);
        }
        operationInProgress = false;
    }

    //smoothing writing

    private void writeSmoothing(boolean isRetry, int sentValueCount) {
        // Serves two roles: a sentValueCount of 0 sends (or resends) the value, and 1 or more,
        // passed after an ACK, reports success.
        if (!isRetry) {
            tryCount = 0;
        }
        handler.removeMessages(What.EEPROM_SMOOTHING_WRITE_TIMEOUT);
        if (sentValueCount >= 1) {
            if (delegate != null) {
                delegate.onSmoothingWriteEnded(true, -1);
            }
            operationInProgress = false;
            return;
        }

        byte[] msg = new byte[8];
        //DP
        msg[0] = DP.EEPROM_WRITE;
        //Address
        msg[1] = (byte)SMOOTHING_ADDRESS;
        msg[2] = (byte)0;
        //Dimension
        msg[3] = (byte)1;
        //Data
        short data = smoothing;
        // Value bytes go in 4 and 5, low byte first; the retry timeout reuses the cell-by-cell
        // write interval.
        msg[4] = (byte)(data % 256);
        msg[5] = (byte)(data / 256);
        if (!serviceChannel.sendBroadcast(msg)) {
            handler.obtainMessage(What.EEPROM_SMOOTHING_WRITE_NACK).sendToTarget();
        }
        else {
            log("written smoothing page: " + Logging.printByteArray(msg));
            Message message = handler.obtainMessage(What.EEPROM_SMOOTHING_WRITE_TIMEOUT);
            handler.sendMessageDelayed(message, INTERVAL_CELL_BY_CELL_WRITE_NEXT_TIMEOUT);
        }
    }

    /**
     * Reports code 1 for a timeout and 0 for a NACK, then frees the operation guard.
     */
    private void smoothingOnWriteFailed(boolean timeout) {
        handler.removeMessages(What.EEPROM_SMOOTHING_WRITE_TIMEOUT);
        if (timeout) {
            log("smoothing write failed by timeout");
        }
        else {
            log("smoothing write failed by NACK");
        }
        if (delegate != null) {
            delegate.onSmoothingWriteEnded(false, timeout ? 1 : 0);
        }
        operationInProgress = false;
    }
}
