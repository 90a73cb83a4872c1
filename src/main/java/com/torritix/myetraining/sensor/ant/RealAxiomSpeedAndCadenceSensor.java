/*
 * Pairs a power channel of the RAX device type, opened on the ANT network, with a
 * speed-and-cadence sensor created on demand. The first message on the power channel, whatever its
 * content, creates an AntSpeedAndCadenceSensor with the same device number and this object as its
 * listener. That sensor's speed, cadence and distance events are relayed through the notify
 * methods. Once the power channel opens, RealAxiomHandler sends the current power every second
 * and, after eight seconds, checks whether any speed has arrived. If none has, it releases both
 * channels, forgets the first message and reacquires the power channel half a second later.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;

import java.lang.ref.WeakReference;

public class RealAxiomSpeedAndCadenceSensor extends SpeedAndCadenceSensorImpl implements
        Sensor.SensorListener, DeviceChannelController.OnAntMessageReceivedListener {

    private static final long KEEP_ALIVE_INTERVAL = 1000L;

    private static final long RECONNECT_INTERVAL = 500L;

    private final static long TIMEOUT_INTERVAL = 8000L;

    private final Handler realAxiomHandler;

    private final int antNumber;

    private final DeviceChannelController powerController;
    /**
     * Created by onFirstRealMessageReceived, and replaced each time a new first message arrives.
     */
    private AntSpeedAndCadenceSensor speedAndCadenceSensor;

    /**
     * firstPowerReceived gates creation of the inner sensor; onSpeedChanged sets
     * speedAndCadenceDataReceived and the timeout reads it.
     */
    private boolean firstPowerReceived;
    private boolean speedAndCadenceDataReceived;

    private int trainingType;

    /**
     * The last value given to sendPower, which each keep-alive repeats.
     */
    private int power;

    /**
     * Kept so it can be handed to the inner sensor when that sensor is created; setLogListener
     * must be called before the first message for the inner sensor to log.
     */
    private Sensor.LogListener logListener;

    RealAxiomSpeedAndCadenceSensor(int remoteNumber, int trainingType, long userId, Context context) {
        super(trainingType, userId, context);

        this.antNumber = remoteNumber;
        this.trainingType = trainingType;

        realAxiomHandler = new RealAxiomHandler(this, context.getMainLooper());

        powerController = new DeviceChannelController.Builder(context)
                .forDevice(antNumber)
                .withDeviceType(Defines.RAX_DEVICE_TYPE)
                .withRfFrequency(Defines.RAX_RF_FREQUENCY)
                .withChannelPeriod(Defines.RAX_CHANNEL_PERIOD)
                .withTxType(Defines.RAX_TX_TYPE)
                .usingAntNetwork()
                .create();
        powerController.setOnAntMessageReceivedListener(this);
    }

    @Override
    public void connect() {
        powerController.open();
    }

    @Override
    public void disconnect() {
        // Clearing these makes the next connect start over: the next message builds a fresh inner
        // sensor, and keep-alives send 0 until sendPower is called.
        firstPowerReceived = false;
        power = 0;
        speedAndCadenceDataReceived = false;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.disconnect();
        }
        // All three message kinds are dropped so no keep-alive, timeout or reconnect runs against
        // a closed channel.
        realAxiomHandler.removeMessages(RealAxiomHandler.WHAT_KEEP_ALIVE);
        realAxiomHandler.removeMessages(RealAxiomHandler.WHAT_TIMEOUT);
        realAxiomHandler.removeMessages(RealAxiomHandler.WHAT_RECONNECT);
        powerController.close();
    }

    @Override
    public void onDisconnected(Sensor sensor) {
    }

    @Override
    public void onAntMessageReceived(byte[] buffer) {

        // The message content is not used; only the first arrival matters.
        if (!firstPowerReceived) {
            firstPowerReceived = true;
            onFirstRealMessageReceived();
        }
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burst) {
    }

    @Override
    public void onChannelOpened() {
        Message keepAlive = realAxiomHandler.obtainMessage(RealAxiomHandler.WHAT_KEEP_ALIVE);
        // Starts the one-second keep-alive chain, which RealAxiomHandler then re-queues itself.
        realAxiomHandler.sendMessageDelayed(keepAlive, KEEP_ALIVE_INTERVAL);

        Message timeout = realAxiomHandler.obtainMessage(RealAxiomHandler.WHAT_TIMEOUT);
        // A one-shot check that the handler does not re-queue.
        realAxiomHandler.sendMessageDelayed(timeout, TIMEOUT_INTERVAL);
    }

    @Override
    public void onChannelClosed() {
        notifyDisconnection();
    }

    @Override
    public void setLogListener(Sensor.LogListener logListener) {
        super.setLogListener(logListener);
        this.logListener = logListener;
        powerController.setLogListener(logListener);
    }

    void softConnect() {
        powerController.acquire();
    }

    /**
     * Only the keep-alive is removed here, so the reconnect that the timeout queues right after
     * this call still runs.
     */
    void softDisconnect() {
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.softDisconnect();
        }
        realAxiomHandler.removeMessages(RealAxiomHandler.WHAT_KEEP_ALIVE);
        powerController.release();
    }

    private void onFirstRealMessageReceived() {

        // The inner sensor is built with this sensor's device number, its training type and the id
        // of the user from getUser.
        long userId = getUser().getId();

        speedAndCadenceSensor = new AntSpeedAndCadenceSensor(antNumber,
                trainingType, userId, false, getContext());
        speedAndCadenceSensor.setSensorListener(this);
        speedAndCadenceSensor.setLogListener(logListener);
        speedAndCadenceSensor.connect();
    }

    private void onKeepAlive() {
        double scale = getScaleFactor();
        // The scaled, rounded value is sent in a single byte, so it is capped at 255. For
        // example, 200 at scale 1.1 gives 220 (0xDC).
        int scaledPower = Math.min((int) Math.round(((double)power) * scale), 255);

        log("Invio potenza: " + scaledPower);
        byte[] message = {
                0x01,
                (byte)scaledPower,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        powerController.sendAcknowledged(message);
    }

    @Override
    public void sendPower(int power) {
        // Stored first so later keep-alives repeat it, then sent at once instead of waiting up to
        // a second.
        this.power = power;
        onKeepAlive();
    }

    @Override
    public void onPowerSentChanged(byte[] buffer) {
    }

    @Override
    public void resetBrake() {
        // Each pass sends level 0 and also sends power 0 at once through sendPower.
        for (int i = 0; i < 25; i++) {
            sendLevel(0);
            sendPower(0);
        }
    }

    @Override
    public void onSpeedChanged(double speed, Sensor sensor) {
        // Only speed marks the link as working for the timeout; cadence and distance events do
        // not.
        speedAndCadenceDataReceived = true;
        notifySpeedChanged(speed);
    }

    @Override
    public void onCadenceChanged(int rpm, Sensor sensor) {
        notifyCadenceChanged(rpm);
    }

    @Override
    public void onDistanceChanged(double distance, Sensor sensor) {
        notifyDistanceChanged(distance);
    }

    @Override
    public void onHeartRateChanged(int bpm, Sensor sensor) {
    }

    @Override
    public void onPowerChanged(int watt, Sensor sensor) {
    }

    private static class RealAxiomHandler extends Handler {

        static final int WHAT_KEEP_ALIVE = 0;

        static final int WHAT_TIMEOUT = 1;

        static final int WHAT_RECONNECT = 2;

        private final WeakReference<RealAxiomSpeedAndCadenceSensor> reference;

        RealAxiomHandler(RealAxiomSpeedAndCadenceSensor sensor, Looper looper) {
            super(looper);
            reference = new WeakReference<>(sensor);
        }

        @Override
        public void handleMessage(Message message) {
            RealAxiomSpeedAndCadenceSensor sensor = reference.get();
            if (sensor == null) {
                return;
            }
            switch (message.what) {
                case WHAT_KEEP_ALIVE:
                    sensor.onKeepAlive();
                    Message keepAlive = obtainMessage(WHAT_KEEP_ALIVE);
                    sendMessageDelayed(keepAlive, KEEP_ALIVE_INTERVAL);
                    break;
                case WHAT_TIMEOUT:
                    if (!sensor.speedAndCadenceDataReceived) {
                        sensor.log("Timeout della connessione Real!");
                        sensor.softDisconnect();
                        // Cleared so the first message after reacquiring builds a new inner
                        // sensor.
                        sensor.firstPowerReceived = false;
                        Message reconnect = obtainMessage(WHAT_RECONNECT);
                        sendMessageDelayed(reconnect, RECONNECT_INTERVAL);
                    }
                    break;
                case WHAT_RECONNECT:
                    sensor.softConnect();
                    break;
            }
        }
    }
}
