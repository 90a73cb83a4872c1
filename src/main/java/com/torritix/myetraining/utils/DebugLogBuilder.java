/*
 * Holds only the newest maxSize lines, dropping the oldest on each append beyond that. toString
 * joins them with the platform line separator after every line, the last one included.
 */
package com.torritix.myetraining.utils;

import java.util.LinkedList;
import java.util.List;

public class DebugLogBuilder {
    private final List<String> buffer;
    private final StringBuilder builder = new StringBuilder();
    private final int maxSize;

    public DebugLogBuilder(int maxSize) {
        this.buffer = new LinkedList<String>();
        this.maxSize = maxSize;
    }

    public void append(String line) {
        buffer.add(line);

        if (buffer.size() > maxSize)
            buffer.remove(0);
    }

    public void clear() {
        buffer.clear();
    }

    public String toString() {
        // The same builder is reused, so each call starts it from empty.
        builder.setLength(0);

        for (String line : buffer)
            builder.append(line).append(System.getProperty("line.separator"));

        return builder.toString();
    }

}
