package com.torritix.myetraining.sensor;

import android.os.Bundle;

import com.torritix.myetraining.utils.KeyCreator;

/**
 * Common interface for Sensors that have a Pedaling Analysis
 *
 */
public interface PedalingAnalyzable {

    /**
     * Check if this Sensor supports the Cadence Pedaling Analysis
     * @return true if it is supported, false otherwise
     */
    boolean supportsPedalingAnalysis();

    /**
     * Set the Active Mode of the Pedaling Analysis
     * @param pedalingAnalysisMode the mode
     */
    void setPedalingAnalysisMode(boolean pedalingAnalysisMode);

    /**
     * Set the Pedaling Frequency
     * @param newFreq the new frequency
     */
    void setFrequency(int newFreq);

    /**
     * Pauses the Pedaling analysis - Do not disconnect
     */
    void pause();

    /**
     * Resumes the Pedaling analysis
     */
    void resume();

    /**
     * Values accepted by setFrequency: LOW is 0 and HIGH is 1.
     */
    class Frequency {
        public static final int LOW = 0;
        public static final int HIGH = 1;

        /**
         * Holds constants only, so it cannot be instantiated.
         */
        private Frequency() {
        }
    }

    /**
     * Listener interface for Sensor that supports Pedaling Analysis
     */
    interface PedalingAnalysisListener extends Sensor.SensorListener {
        /**
         * Bundle pages passed here can be read with the names in Keys.
         */
        void onPedalingAnalyisPageReceived(Bundle page);
        void onPedalingIncomingData();
        void onPedalingAnalysisNullReceived();
    }

    class Keys {
        /**
         * Each key is built by KeyCreator from this class plus a short name, so the resulting
         * strings are tied to Keys.
         */
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(Keys.class);

        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String POWERS = KEY_CREATOR.key("POWERS");

        private Keys() {
        }
    }

}
