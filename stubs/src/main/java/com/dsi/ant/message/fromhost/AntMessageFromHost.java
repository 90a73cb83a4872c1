// Stand-in for the ANT Radio library: a message the host sends to the radio.
package com.dsi.ant.message.fromhost;

public abstract class AntMessageFromHost {

    public abstract int getMessageId();

    public abstract byte[] getMessageContent();
}
