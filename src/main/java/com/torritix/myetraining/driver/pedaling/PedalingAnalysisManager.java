/*
 * Declares how a pedaling analysis session is controlled and the callbacks it reports through. A
 * caller gets an implementation from Factory.INSTANCE and connects the sensors with
 * startConnection(). It then drives the session with start(), pause(), resume() and stop().
 * Results come back through Delegate, and each sample arrives as a Bundle whose entries are named
 * by Keys.
 */
package com.torritix.myetraining.driver.pedaling;

import android.os.Bundle;

import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.utils.KeyCreator;

public interface PedalingAnalysisManager {

    void start();

    void pause();

    void resume();

    void stop();

    void startConnection();

    void abortConnection();

    boolean isWaitingForData();

    interface Delegate extends Sensor.LogListener {

        /**
         * In the fragment implementation this receives true once data first arrives after a
         * connect, and false when the 45 s timeout fires or the connection is aborted.
         */
        void onIncomingData(boolean hasIncomingData);

        void onConnectionStarted();

        void onSampleCollected(Bundle analysis);

        void onTick(int seconds);

        void onAnalysisStopped();

        /**
         * The implementation polls this on every one-second tick, sends the value to the trainer
         * and reports it as the sample's RESISTANCE entry.
         */
        int getLevel();
    }

    enum Factory {
        INSTANCE;

        public PedalingAnalysisManager newPedalingAnalysisManager() {
            return PedalingAnalysisManagerFragment.newInstance();
        }
    }

    class Keys {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(Keys.class);

        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String POWERS = KEY_CREATOR.key("POWERS");
        public static final String MAX_POWER = KEY_CREATOR.key("MAX_POWER");
        public static final String MIN_POWER = KEY_CREATOR.key("MIN_POWER");
        public static final String AVG_POWER = KEY_CREATOR.key("AVG_POWER");
        public static final String HR = KEY_CREATOR.key("HR");
        public static final String UNIFORMITY = KEY_CREATOR.key("UNIFORMITY");
        public static final String RESISTANCE = KEY_CREATOR.key("RESISTANCE");
        public static final String INDEX = KEY_CREATOR.key("INDEX");
        public static final String TIMESTAMP = KEY_CREATOR.key("TIMESTAMP");

        private Keys() {

        }
    }
}
