// Stand-in for the ANT Radio library: hands out the radio's channels.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.AntRadio;

/**
 * Unlike the library's provider, which asks the ANT Radio Service for channels, this stub takes
 * its channels from the radio object and ignores every Context argument.
 */
public class AntChannelProvider {

    private final AntRadio radio;
    private final int channelCount;

    public AntChannelProvider(AntRadio radio, int channelCount) {
        this.radio = radio;
        this.channelCount = channelCount;
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network)
        throws RemoteException, ChannelNotAvailableException {
        return acquire(network, null, new Capabilities());
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities capabilities)
        throws RemoteException, ChannelNotAvailableException {
        return acquire(network, null, capabilities);
    }

    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey key)
        throws RemoteException, ChannelNotAvailableException {
        return acquire(null, key, new Capabilities());
    }

    private AntChannel acquire(PredefinedNetwork network, NetworkKey key, Capabilities capabilities)
        throws ChannelNotAvailableException {
        boolean[] used = new boolean[channelCount];
        for (AntChannel channel : radio.getChannels()) {
            if (!channel.isReleased())
                used[channel.getChannelNumber()] = true;
        }
        for (int number = 0; number < channelCount; number++) {
            if (!used[number]) {
                AntChannel channel = new AntChannel(number, network, key, capabilities);
                radio.addChannel(channel);
                return channel;
            }
        }
        throw new ChannelNotAvailableException("All " + channelCount + " ANT channels in use");
    }
}
