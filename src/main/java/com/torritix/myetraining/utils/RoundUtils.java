/*
 * Snaps integers to multiples of a fixed step: with threshold 5, roundDown(12) gives 10,
 * roundUp(12) gives 15, and 10 stays 10.
 */
package com.torritix.myetraining.utils;

public class RoundUtils {
    private final int threshold;

    public RoundUtils(int threshold) {
        this.threshold = threshold;
    }

    public int roundDown(int value) {
        return value - value % threshold;
    }

    public int roundUp(int value) {
        int remainder = value % threshold;
        return remainder == 0 ? value : value + (threshold - remainder);
    }
}
