/*
 * Drives a brake unit over an ANT channel set up with the CSC device type. Each broadcast is
 * decoded into speed, cadence, a wrapped distance counter and an out-of-range flag, which are
 * passed on through the notify methods of the base class. Resistance level and power are sent as
 * acknowledged eight-byte messages. connect clears distance tracking before opening the channel.
 * When the channel opens, a five-second timeout is queued; if no message has arrived by then,
 * DigitalHandler releases the controller and reacquires it one second later.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;

import java.lang.ref.WeakReference;

public class QuboDigitalSpeedAndCadenceSensor extends SpeedAndCadenceSensorImpl implements DeviceChannelController.OnAntMessageReceivedListener {

    private static final long TIMEOUT_INTERVAL = 5000L;

    private static final long RECONNECT_INTERVAL = 1000L;

    private final DeviceChannelController controller;

    /**
     * Set on the first decoded message; the timeout uses it to tell whether the device has
     * answered.
     */
    private boolean receivedFirstDistance;

    /**
     * Distance bookkeeping: startDistance is the first raw reading, previousDistance the last one,
     * and deltaDistance adds 131072 for each wrap of the counter.
     */
    private long deltaDistance;
    private long previousDistance;
    private long startDistance;

    private boolean outOfRange;

    private final Handler digitalHandler;

    QuboDigitalSpeedAndCadenceSensor(int deviceNumber, int type, long userId, Context context) {
        super(type, userId, context);

        digitalHandler = new DigitalHandler(this, context.getMainLooper());

        controller = new DeviceChannelController.Builder(context)
                .forDevice(deviceNumber)
                .withDeviceType(Defines.CSC_DEVICE_TYPE).withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withChannelPeriod(Defines.NAW_CHANNEL_PERIOD)
                .withTxType(Defines.CSC_TX_TYPE)
                .create();
        controller.setOnAntMessageReceivedListener(this);
    }

    @Override
    public void connect() {
        reset();
        controller.open();
    }

    @Override
    public void disconnect() {
        // Pending timeout and reconnect messages are dropped so the handler does not reacquire the
        // channel after close.
        digitalHandler.removeMessages(DigitalHandler.WHAT_RECONNECT);
        digitalHandler.removeMessages(DigitalHandler.WHAT_TIMEOUT);
        controller.close();
    }

    @Override
    public int getOutOfRange() {
        return outOfRange ? 1 : 0;
    }

    @Override
    public void sendLevel(int level) {
        log("Invio livello: " + level);
        // The level goes in byte 2 after two 0xFF bytes, and the last byte is 0x01, as in
        // sendPower.
        byte[] message = {
                ((byte) 0xFF),
                ((byte) 0xFF),
                ((byte)level),
                0x00,
                0x00,
                0x00,
                0x00,
                0x01};
        controller.sendAcknowledged(message);
    }

    @Override
    public void sendPower(int power) {
        log("Invio potenza: " + power);
        // Power is sent little-endian in the first two bytes, so only the low 16 bits reach the
        // device; 300 becomes 0x2C, 0x01.
        byte[] message = {
                (byte) power,
                (byte) (power >>> 8),
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x01};
        controller.sendAcknowledged(message);
    }

    @Override
    public void resetBrake() {
        // Sends 25 pairs of level 0 and power 0, 50 acknowledged messages in all.
        for (int i = 0; i < 25; i++) {
            sendLevel(0);
            sendPower(0);
        }
    }

    @Override
    public void onAntMessageReceived(byte[] buffer) {
        int dataPageNumber = MessageUtils.numberFromByte(buffer[1]);

        int rawSpeed = MessageUtils.numberFromByte(buffer[2]);
        // Each nibble is one decimal digit: the high nibble of buffer[1] gives units and its low
        // nibble tenths, the high nibble of buffer[2] gives tens and its low nibble hundreds.
        // Example: 0x45 and 0x20 give 4 + 0.5 + 20 + 0 = 24.5.
        double speed = (double)(dataPageNumber >> 4)
                + 0.1D * (double)(dataPageNumber & 0xF)
                + 10D * (double)(rawSpeed >> 4)
                + 100D * (double)(rawSpeed & 0xF);

        int rawCadence = MessageUtils.numberFromByte(buffer[6]);
        // Same digit scheme: the high nibble of buffer[6] gives tens and its low nibble hundreds,
        // and the high nibble of buffer[5] gives units. Example: 0x90 and 0x50 give 90 + 0 + 5 =
        // 95.
        int cadence = ((rawCadence >> 4) * 10) + ((rawCadence & 0xF) * 100)
                + (MessageUtils.numberFromByte(buffer[5]) >> 4);


        long distanceTraveled = decodeDistance(
                MessageUtils.numberFromByte(buffer[3]),
                MessageUtils.numberFromByte(buffer[4]));
        // 0xFF in byte 7 sets the flag that getOutOfRange reports as 1.
        outOfRange = MessageUtils.numberFromByte(buffer[7]) == 0xFF;

        if (!receivedFirstDistance) {
            startDistance = distanceTraveled;
            receivedFirstDistance = true;
        }

        // A reading smaller than the last means the counter wrapped, so one full range is added.
        // Example: with start 0, previous 131000 and now 200, the reported distance is 200 +
        // 131072 = 131272.
        if (distanceTraveled < previousDistance) {
            deltaDistance += 131072L;
        }
        previousDistance = distanceTraveled;
        double distance = (double) (distanceTraveled + deltaDistance - startDistance);

        notifyCadenceChanged(cadence);
        notifyDistanceChanged(distance);
        notifySpeedChanged(speed);
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burst) {
    }

    @Override
    public void onChannelOpened() {
        Message timeout = digitalHandler.obtainMessage(DigitalHandler.WHAT_TIMEOUT);
        digitalHandler.sendMessageDelayed(timeout, TIMEOUT_INTERVAL);
    }

    @Override
    public void onChannelClosed() {
        notifyDisconnection();
    }

    @Override
    public void setLogListener(Sensor.LogListener logListener) {
        super.setLogListener(logListener);
        controller.setLogListener(logListener);
    }

    void softConnect() {
        controller.acquire();
    }

    void softDisconnect() {
        controller.release();
    }

    private void reset() {
        deltaDistance = 0L;
        previousDistance = 0L;
        receivedFirstDistance = false;
        startDistance = 0L;
    }

    /**
     * The two bytes fill bits 1-8 and 9-16, so the result is even and at most 131070, below the
     * 131072 wrap step. Example: 10 and 2 give 20 | 1024 = 1044.
     */
    private int decodeDistance(int dataPageNumber, int zeroTimes) {
        return dataPageNumber << 1 | zeroTimes << 9;
    }

    /**
     * Holds the sensor weakly so queued messages do not keep it reachable; messages that arrive
     * after it is collected are ignored.
     */
    private static class DigitalHandler extends Handler {

        static final int WHAT_RECONNECT = 0;

        static final int WHAT_TIMEOUT = 1;

        private final WeakReference<QuboDigitalSpeedAndCadenceSensor> reference;

        DigitalHandler(QuboDigitalSpeedAndCadenceSensor sensor, Looper looper) {
            super(looper);
            reference = new WeakReference<>(sensor);
        }

        @Override
        public void handleMessage(Message message) {
            QuboDigitalSpeedAndCadenceSensor sensor = reference.get();
            if (sensor == null) {
                return;
            }
            switch (message.what) {
                case WHAT_RECONNECT:
                    sensor.softConnect();
                    break;
                case WHAT_TIMEOUT:
                    // Retries only when nothing has been decoded since connect; a sensor that has
                    // answered is left alone.
                    if (!sensor.receivedFirstDistance) {
                        sensor.log("Timeout della connessione Digital!");
                        sensor.softDisconnect();
                        Message reconnect = obtainMessage(WHAT_RECONNECT);
                        sendMessageDelayed(reconnect, RECONNECT_INTERVAL);
                    }
                    break;
            }
        }
    }
}
