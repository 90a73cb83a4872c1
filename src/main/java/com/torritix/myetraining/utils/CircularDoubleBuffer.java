/*
 * Keeps the most recent values, up to a fixed capacity, in a ring array and reads them oldest
 * first through get, getAll and getAverage, while also tracking a running maximum. add writes at
 * putIndex. Once the ring has wrapped, add moves takeIndex to the same slot, so index 0 is always
 * the oldest value kept.
 */
package com.torritix.myetraining.utils;

public class CircularDoubleBuffer {

    private final double[] buffer;
    /**
     * Largest value added since construction or the last clear, starting at 0; values that have
     * since been overwritten still count.
     */
    private double max;
    private int readableCount;
    private int takeIndex;
    private int putIndex;
    private boolean hasBeenFilled;

    public CircularDoubleBuffer(int capacity) {
        buffer = new double[capacity];
    }

    public void addAll(double[] values) {
        for (double value : values)
            add(value);
    }

    public void add(double value) {
        max = Math.max(max, value);

        // Only count up to the capacity of the buffer.
        readableCount++;

        if (readableCount >= buffer.length)
            readableCount = buffer.length;

        buffer[putIndex] = value;
        putIndex++;

        if (putIndex >= buffer.length) {
            putIndex = 0;
            hasBeenFilled = true;
        }

        // Example with capacity 3 after adding 1, 2, 3, 4: slot 0 holds 4 and takeIndex is 1, so
        // get(0), get(1) and get(2) yield 2, 3, 4.
        if (hasBeenFilled) {
            takeIndex = putIndex;
        }

    }

    public double getMax() {
        return max;
    }

    public double[] getAll() {
        double[] values = new double[readableCount];
        for (int i = 0; i < readableCount; i++)
            values[i] = get(i);
        return values;
    }

    public double getAverage() {
        double sum = 0;
        for (int i = 0; i < readableCount; i++)
            sum += get(i);
        // With no values this divides 0 by 0 and returns NaN.
        return sum / readableCount;
    }

    public double get(int index) {
        return buffer[(takeIndex + index) % buffer.length];
    }

    public int size() {
        return readableCount;
    }

    public void clear() {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
        max = 0;
        readableCount = 0;
        takeIndex = 0;
        putIndex = 0;
        hasBeenFilled = false;
    }
}
