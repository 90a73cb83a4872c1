/*
 * Turns ANT cadence broadcasts into RPM values: the constructor configures a
 * DeviceChannelController for the cadence device type and registers this object as its message
 * listener, while connect and disconnect open and close that channel. Each incoming message is
 * parsed by processDefaultorUnknownPage, which compares its 16-bit event time and revolution count
 * with the previous message's values, kept in the fields, and reports the derived cadence through
 * notifyCadenceChanged. Closing the channel reports the disconnection.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.CadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

public class AntCadenceSensor extends CadenceSensorImpl implements DeviceChannelController.OnAntMessageReceivedListener {

    /**
     * Both counters are 16-bit, so a reading smaller than the last one has wrapped and this amount
     * is added back.
     */
    private static final int CADENCE_OVERFLOW = 65536; //0 to 2^16
    private static final int TIME_OVERFLOW = 65536; //0 to 2^16

    private final DeviceChannelController controller;
    private boolean firstMessageReceived;
    private int lastCadenceTime;
    private int lastCadenceRev;

    protected AntCadenceSensor(int deviceNumber, long networkKey, Context context) {
        super(networkKey, context);
        DeviceChannelController.Builder builder = new DeviceChannelController.Builder(context);
        // When getTrainer reports type 2 the channel is built on network number 1; otherwise the
        // network number is left unset on the builder.
        boolean shouldRx = getTrainer().getType() == 2;
        builder.forDevice(deviceNumber)
                .withDeviceType(Defines.CAD_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withChannelPeriod(Defines.CAD_CHANNEL_PERIOD)
                .withTxType(Defines.CAD_TX_TYPE);

        if (shouldRx)
            builder.withNetworkNumber(1);

        controller = builder.create();
        controller.setOnAntMessageReceivedListener(this);
    }

    @Override
    public void connect() {
        controller.open();
    }

    @Override
    public void disconnect() {
        controller.close();
    }

    /***************************************************
     *                      ANT
     ***************************************************/
    @Override
    public void onAntMessageReceived(byte[] data) {
        log("AntCadenceSensor: onAntMessageReceived DP " + MessageUtils.numberFromByte(data[1]));
        // Both branches call the same method, so every page number is parsed with the same byte
        // layout.
        switch (MessageUtils.numberFromByte(data[1])) {
            case DataPages.DEFAULT:
                processDefaultorUnknownPage(data);
                break;
            default:
                processDefaultorUnknownPage(data);
                break;
        }
    }

    @Override
    public void onChannelOpened() {
        log("AntCadenceSensor: onChannelOpened");
    }

    @Override
    public void onChannelClosed() {
        log("AntCadenceSensor: onChannelClosed");
        notifyDisconnection();
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burstTransferData) {

    }

    private void processDefaultorUnknownPage(byte[] data) {

        log("AntCadenceSensor: processDefaultorUnknownPage" + Logging.printByteArray(data));

        // Time and revolution count are each two unsigned bytes, low byte first: bytes 5 and 6
        // give the time, bytes 7 and 8 the count.
        int cadenceTime = MessageUtils.numberFromByte(data[5]) + (MessageUtils.numberFromByte(data[6]) << 8);
        int cadenceRev = MessageUtils.numberFromByte(data[7]) + (MessageUtils.numberFromByte(data[8]) << 8);
        if (firstMessageReceived) {
            // An unchanged count means no new revolution, so nothing is reported, though the
            // stored time is still replaced below.
            if (lastCadenceRev != cadenceRev) {

                //Calculate the RPMs
                int revOffset = cadenceRev < lastCadenceRev ? CADENCE_OVERFLOW : 0;
                int timeOffset = cadenceTime < lastCadenceTime ? TIME_OVERFLOW : 0;

                log("AntCadenceSensor: cadenceRev" + cadenceRev);
                log("AntCadenceSensor: lastCadenceRev" + lastCadenceRev);
                log("AntCadenceSensor: revOffset" + revOffset);
                log("AntCadenceSensor: cadenceTime" + cadenceTime);
                log("AntCadenceSensor: lastCadenceTime" + lastCadenceTime);
                log("AntCadenceSensor: timeOffset" + timeOffset);
                // Revolutions per 1/1024-second tick times 60 * 1024 gives revolutions per minute;
                // for example 2 revolutions over 1024 ticks give 2 * 61440 / 1024 = 120, and a
                // count going from 65535 to 1 counts as 1 - 65535 + 65536 = 2.
                int newCadence = ((cadenceRev - lastCadenceRev + revOffset) * 60 * 1024) / (cadenceTime - lastCadenceTime + timeOffset);
                notifyCadenceChanged(newCadence);
            }
        }

        if (!firstMessageReceived) firstMessageReceived = true;

        lastCadenceRev = cadenceRev;
        lastCadenceTime = cadenceTime;
    }

    private static class DataPages {
        public static final int DEFAULT = 0;
    }
}
