/*
 * Reports heart rate from an ANT channel: the constructor builds a DeviceChannelController for the
 * heart-rate device type and registers this object as its listener, connect and disconnect open
 * and close that channel, and every received message is read as a heart-rate value. Closing the
 * channel notifies the listener of the disconnection.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.HeartRateSensorImpl;

public class AntHeartRateSensor extends HeartRateSensorImpl implements DeviceChannelController.OnAntMessageReceivedListener {

    private final DeviceChannelController controller;

    AntHeartRateSensor(int deviceNumber, long networkKey, Context context) {
        super(networkKey, context);
        // Trainer type 2 puts the channel on network number 1; other types leave the network
        // number unset on the builder.
        boolean shouldRx = getTrainer().getType() == 2;
        DeviceChannelController.Builder builder = new DeviceChannelController.Builder(context);
        builder.forDevice(deviceNumber)
                .withDeviceType(Defines.HRM_DEVICE_TYPE)
                .withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withChannelPeriod(Defines.HRM_CHANNEL_PERIOD)
                .withTxType(Defines.HRM_TX_TYPE);

        if (shouldRx)
            builder.withNetworkNumber(1);

        controller = builder.create();
        controller.setOnAntMessageReceivedListener(this);
    }

    /****************************************************
     *                      SENSOR
     ****************************************************/
    @Override
    public void connect() {
        controller.open();
    }

    @Override
    public void disconnect() {
        controller.close();
    }

    @Override
    public void setLogListener(Sensor.LogListener logListener) {
        // The log listener is handed to the controller as well, so the controller logs through the
        // same listener.
        super.setLogListener(logListener);
        controller.setLogListener(logListener);
    }

    /*************************************************
     *                      ANT
     *************************************************/
    @Override
    public void onAntMessageReceived(byte[] data) {
        // Byte 8 is read as an unsigned value and reported as the heart rate, whatever page the
        // message carries.
        notifyHeartRateChanged(MessageUtils.numberFromByte(data[8]));
    }

    @Override
    public void onChannelOpened() {

    }

    @Override
    public void onChannelClosed() {
        notifyDisconnection();
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burstTransferData) {

    }
}
