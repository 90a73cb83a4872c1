// Stand-in for the ANT radio (the ANT Radio Service binder): devices in range send to the open channels.
package com.dsi.ant;

import android.content.ComponentName;
import android.os.Binder;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices in range transmit data pages to the channels the app opened; every message the app
 * sends is kept on its channel.
 */
public class AntRadio extends Binder {

    /** The service AntService.bindService binds to. */
    public static final ComponentName SERVICE_COMPONENT =
        new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService");

    private final List<AntChannel> channels = new ArrayList<>();
    private final AntChannelProvider provider;

    public AntRadio(int channelCount) {
        provider = new AntChannelProvider(this, channelCount);
    }

    AntChannelProvider getChannelProvider() {
        return provider;
    }

    /** Channels the app acquired, in order, released ones included. */
    public List<AntChannel> getChannels() {
        return channels;
    }

    /** Adds a channel the provider handed out. */
    public void addChannel(AntChannel channel) {
        channels.add(channel);
    }

    /** A device broadcasts one 8 byte data page; every open channel searching for it gets it. */
    public int transmit(int deviceNumber, int deviceType, int txType, byte[] page) {
        return send(MessageFromAntType.BROADCAST_DATA, deviceNumber, deviceType, txType, page);
    }

    /** A device sends one 8 byte data page as acknowledged data. */
    public int transmitAcknowledged(int deviceNumber, int deviceType, int txType, byte[] page) {
        return send(MessageFromAntType.ACKNOWLEDGED_DATA, deviceNumber, deviceType, txType, page);
    }

    /** A device sends a burst: the data cut in 8 byte packets with ANT sequence numbers. */
    public int transmitBurst(int deviceNumber, int deviceType, int txType, byte[] data) {
        return send(MessageFromAntType.BURST_TRANSFER_DATA, deviceNumber, deviceType, txType, data);
    }

    private int send(MessageFromAntType type, int deviceNumber, int deviceType, int txType, byte[] data) {
        int received = 0;
        for (AntChannel channel : new ArrayList<>(channels)) {
            if (channel.receive(type, deviceNumber, deviceType, txType, data))
                received++;
        }
        return received;
    }
}
