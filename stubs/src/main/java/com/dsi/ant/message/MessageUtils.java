// Stand-in for the ANT Radio library: byte helpers of ANT messages.
package com.dsi.ant.message;

public final class MessageUtils {

    private MessageUtils() {
    }

    /** The unsigned value of a byte. */
    public static int numberFromByte(byte value) {
        return value & 0xFF;
    }
}
