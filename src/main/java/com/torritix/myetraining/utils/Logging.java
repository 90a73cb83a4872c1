/*
 * Static logging wrapper over android.util.Log that filters by severity level and formats byte
 * arrays as hex for log messages. Each method logs only when CURRENT_LEVEL is at or below its own
 * level, so the default of VERBOSE lets every message through. The one-argument forms use the
 * fixed package tag.
 */
package com.torritix.myetraining.utils;

import android.util.Log;

public class Logging {

    private static final String TAG_LOG = "com.torritix.myetraining";

    /**
     * Levels rise in severity from VERBOSE at 0 to ERROR at 4; raising CURRENT_LEVEL to WARNING,
     * for example, drops verbose, debug and info calls.
     */
    private static final int VERBOSE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARNING = 3;
    private static final int ERROR = 4;

    private static int CURRENT_LEVEL = VERBOSE;

    private Logging() {
    }

    public static void verbose(String message) {
        if (CURRENT_LEVEL <= VERBOSE)
            Log.v(TAG_LOG, message);
    }

    public static void verbose(String tag, String message) {
        if (CURRENT_LEVEL <= VERBOSE)
            Log.v(tag, message);
    }

    public static void info(String message) {
        if (CURRENT_LEVEL <= INFO)
            Log.i(TAG_LOG, message);
    }

    public static void info(String tag, String message) {
        if (CURRENT_LEVEL <= INFO)
            Log.i(tag, message);
    }

    public static void debug(String message) {
        if (CURRENT_LEVEL <= DEBUG)
            Log.d(TAG_LOG, message);
    }

    public static void debug(String tag, String message) {
        if (CURRENT_LEVEL <= DEBUG)
            Log.d(tag, message);
    }

    public static void warning(String message) {
        if (CURRENT_LEVEL <= WARNING)
            Log.w(TAG_LOG, message);
    }

    public static void warning(String tag, String message) {
        if (CURRENT_LEVEL <= WARNING)
            Log.w(tag, message);
    }

    public static void error(String message) {
        if (CURRENT_LEVEL <= ERROR)
            Log.e(TAG_LOG, message);
    }

    public static void error(String tag, String message) {
        if (CURRENT_LEVEL <= ERROR)
            Log.e(tag, message);
    }

    /**
     * Wraps each byte as [0x..], separates them with spaces and encloses them in braces, for
     * example {[0x01] [0xff]}; null or empty input gives {}.
     */
    public static String printByteArray(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                builder.append("[").append(byteToHexString(bytes[i])).append("]");
                if (i < bytes.length - 1)
                    builder.append(" ");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    public static String byteToHexString(int value) {
        // Shifts negative bytes into the range 0 to 255, so -1 prints as 0xff rather than as a
        // sign-extended value.
        if (value < 0)
            value += 256;
        return String.format("0x%02x", value);
    }

}
