// Stand-in for the ANT Radio library: a private network key.
package com.dsi.ant.channel;

public class NetworkKey {

    private final byte[] rawNetworkKey;

    public NetworkKey(byte[] rawNetworkKey) {
        this.rawNetworkKey = rawNetworkKey.clone();
    }
}
