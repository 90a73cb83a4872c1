// Stand-in for the ANT Radio library: no free channel to acquire.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {

    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
