/*
 * Turns ANT speed or speed-and-cadence pages from one device into speed, distance and cadence
 * updates. The constructor configures a DeviceChannelController for the chosen profile and a
 * RawSpeedAndCadenceDecoder. connect opens the channel, and each received page is parsed into
 * event times and revolution counts that the decoder turns into values sent through the
 * superclass's notify methods. A closed channel is reported as a disconnection.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.RawSpeedAndCadenceDecoder;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

public class AntSpeedAndCadenceSensor extends SpeedAndCadenceSensorImpl implements DeviceChannelController.OnAntMessageReceivedListener {
    /**
     * Passed to the decoder as its maximum counts of samples with an unchanged revolution count,
     * for speed and for cadence.
     */
    private static final int MAX_EQUAL_SPEED_REV_SAMPLE_COUNT = 12;
    private static final int MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT = 9;
    private final DeviceChannelController controller;
    private final int antNumber;
    private final RawSpeedAndCadenceDecoder decoder;
    private boolean firstMessageReceived;
    private final boolean mustBeSecondary;
    private boolean speedOnly;

    public AntSpeedAndCadenceSensor(int antNumber, int sensorId, long circumference, boolean speedOnly, Context context) {
        super(sensorId, circumference, context);

        // Trainer type 2 moves the CSC channel to network 1 and silences this sensor's own log.
        mustBeSecondary = getTrainer().getType() == 2;
        this.speedOnly = speedOnly;
        this.antNumber = antNumber;
        DeviceChannelController.Builder builder = new DeviceChannelController.Builder(context);
        builder.forDevice(antNumber)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY);
        // Speed-only uses the SPD profile on the default network; otherwise the CSC profile, on
        // network 1 for trainer type 2.
        if (speedOnly) {
            builder.withDeviceType(Defines.SPD_DEVICE_TYPE)
                    .withChannelPeriod(Defines.SPD_CHANNEL_PERIOD)
                    .withTxType(Defines.SPD_TX_TYPE);
        } else {
            builder.withDeviceType(Defines.CSC_DEVICE_TYPE)
                    .withChannelPeriod(Defines.CSC_CHANNEL_PERIOD)
                    .withTxType(Defines.CSC_TX_TYPE);
            if (mustBeSecondary) {
                builder.withNetworkNumber(1);
            }
        }
        controller = builder.create();
        controller.setOnAntMessageReceivedListener(this);
        RawSpeedAndCadenceDecoder.Builder rawDecoderBuilder = new RawSpeedAndCadenceDecoder.Builder()
                .withCircumference(getCircumference())
                .withMaxEqualCadenceRevSampleCount(MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT)
                .withMaxEqualSpeedRevSampleCount(MAX_EQUAL_SPEED_REV_SAMPLE_COUNT);
        rawDecoderBuilder.withDistanceCorrectionFactor(1.0);
        decoder = rawDecoderBuilder.create();
        Logging.debug("ANT CSC sensor created with circumference: " + getCircumference());
    }

    @Override
    public void connect() {
        setup();
        // Reset before open(), so no page from the new channel reaches the decoder before the
        // reset.
        decoder.reset();
        controller.open();
    }

    @Override
    public void disconnect() {
        teardown();
        controller.close();
    }


    @Override
    public void setLogListener(Sensor.LogListener listener) {
        super.setLogListener(listener);
        controller.setLogListener(listener);
    }

    @Override
    public void log(String message) {
        // For a type-2 trainer only this sensor's messages are dropped; the controller still gets
        // the listener through setLogListener.
        if (!mustBeSecondary) {
            super.log(message);
        }
    }

    @Override
    public void onAntMessageReceived(byte[] bytes) {
        // Both parsers read bytes 1 to 8 of the array, so it must hold at least 9 bytes.
        if (speedOnly) {
            processSpeedOnlyDefaultPage(bytes);
        } else {
            processCSCDefaultPage(bytes);
        }
        if (!firstMessageReceived) {
            firstMessageReceived = true;
        }

    }

    @Override
    public void onChannelOpened() {

    }


    @Override
    public void onChannelClosed() {
        notifyDisconnection();
    }

    /**
     * Releases the channel without calling teardown(), unlike disconnect().
     */
    void softDisconnect() {
        controller.release();
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage msg) {

    }

    private void processSpeedOnlyDefaultPage(byte[] payload) {
        // Each value takes two bytes with the lower index as the low byte: payload[5]=0x34 and
        // payload[6]=0x12 give 0x12*256+0x34 = 4660.
        long speedEventTime = (MessageUtils.numberFromByte(payload[6]) << 8) + MessageUtils.numberFromByte(payload[5]);
        int speedRevolutionCount = (MessageUtils.numberFromByte(payload[8]) << 8) + MessageUtils.numberFromByte(payload[7]);
        // Cadence count and time are passed as 0 because this page is not read for crank data.
        RawSpeedAndCadenceDecoder.Result result = decoder.decode(0, 0, speedRevolutionCount, speedEventTime);
        double speed = result.getSpeed();
        double distance = result.getDistance();
        notifySpeedChanged(speed);
        notifyDistanceChanged(distance);
    }

    private void processCSCDefaultPage(byte[] payload) {
        // aggiornamento cadence
        long cadenceEventTime = (MessageUtils.numberFromByte(payload[2]) << 8) + MessageUtils.numberFromByte(payload[1]);
        int cadenceRevolutionCount = (MessageUtils.numberFromByte(payload[4]) << 8) + MessageUtils.numberFromByte(payload[3]);
        // aggiornamento speed
        long speedEventTime = (MessageUtils.numberFromByte(payload[6]) << 8) + MessageUtils.numberFromByte(payload[5]);
        int speedRevolutionCount = (MessageUtils.numberFromByte(payload[8]) << 8) + MessageUtils.numberFromByte(payload[7]);
        RawSpeedAndCadenceDecoder.Result result = decoder.decode(cadenceRevolutionCount, cadenceEventTime, speedRevolutionCount, speedEventTime);
        double speed = result.getSpeed();
        double distance = result.getDistance();
        // cadence
        int cadence;
        // When the superclass asks for it, cadence is derived from the decoded speed instead of
        // the crank data.
        if (mustCalculateCadence()) {
            cadence = calculateTheoreticalCadence(speed);
        } else {
            cadence = result.getCadence();
        }
        // aggioniamo la cadenza solo se contiene dati significativi.
        if (cadenceRevolutionCount != 0 || cadenceEventTime != 0 || cadence != 0) {
            notifyCadenceChanged(cadence);
        }
        // Speed and distance are sent for every page, cadence only when the check above passes.
        notifySpeedChanged(speed);
        notifyDistanceChanged(distance);
    }

}
