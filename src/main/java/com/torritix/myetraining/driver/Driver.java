/*
 * Declares what a training driver offers its caller: starting and aborting the device connection,
 * moving a session through start, pause, resume and stop, handling a power offset, and creating
 * the evaluator and power calculator used for a session. The nested Keys class holds the string
 * names used to label sample values, and DriverListener is the callback surface for collected
 * samples, connection start and incoming data. DriverFactory is where the concrete drivers are
 * built, each one a Fragment.
 */
package com.torritix.myetraining.driver;

import android.content.Context;
import android.os.Bundle;

import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.utils.KeyCreator;

public interface Driver {

    void startConnection();

    void initialize(Context context);

    void enableDebugMode();

    void stopTraining();

    void startTraining();

    void pauseTraining();

    void resumeTraining();

    /**
     * Queries the implementation answers from its own state; the interface places no order on
     * them.
     */
    boolean isPowerCtf();

    boolean mustRequestPowerOffset();

    /**
     * The int parameter admits negative as well as positive offsets; how the value is applied is
     * up to each implementation.
     */
    void setPowerOffset(int signedOffset);

    boolean isWaitingForData();

    boolean isPaused();

    /**
     * Returns a new Evaluator tied to the given HistoryRecord, so each recorded session gets its
     * own.
     */
    Evaluator createTrainingEvaluator(HistoryRecord currentRecord);

    PowerCalculator createPowerCalculator();

    /**
     * The flag lets the caller choose whether the failure should also be reported as a
     * disconnection.
     */
    void onIncomingDataNotificationFailed(boolean notifyDisconnection);

    /**
     * Paired with resetSecondsSinceLastNonNullSpeed, which restarts the count this returns.
     */
    long getSecondsSinceLastNonNullSpeeed();

    void resetSecondsSinceLastNonNullSpeed();

    /**
     * Counterpart of startConnection for ending a connection attempt.
     */
    void abortConnection();

    /**
     * A class nested in an interface is implicitly public and static, so it is reached as
     * Driver.Keys without any driver instance.
     */
    class Keys {

        /**
         * Must stay above the constants: static fields initialise in textual order, and moving
         * this below them would make every key call run on a null creator.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(Driver.class);

        /**
         * Each key is the result of passing its quoted name to KEY_CREATOR.key; use the constant
         * rather than rebuilding the string by hand.
         */
        public static final String CADENCE = KEY_CREATOR.key("CADENCE");
        public static final String CADENCE_TARGET = KEY_CREATOR.key("CADENCE_TARGET");
        public static final String DISTANCE = KEY_CREATOR.key("DISTANCE");
        public static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        public static final String IS_CADENCE_CALCULATED = KEY_CREATOR.key("IS_CADENCE_CALCULATED");
        public static final String POWER = KEY_CREATOR.key("POWER");
        public static final String SECONDS = KEY_CREATOR.key("SECONDS");
        public static final String SECONDS_OF_PHASE = KEY_CREATOR.key("SECONDS_OF_PHASE");
        public static final String SLOPE = KEY_CREATOR.key("SLOPE");
        public static final String SLOPE_NEXT = KEY_CREATOR.key("SLOPE_NEXT");
        public static final String SPEED = KEY_CREATOR.key("SPEED");
        public static final String THEORETICAL_HEART_RATE = KEY_CREATOR.key("THEORETICAL_HEART_RATE");
        public static final String THEORETICAL_POWER = KEY_CREATOR.key("THEORETICAL_POWER");

        public static final String MAX_CADENCE = KEY_CREATOR.key("MAX_CADENCE");
        public static final String MAX_HEART_RATE = KEY_CREATOR.key("MAX_HEART_RATE");
        public static final String MAX_POWER = KEY_CREATOR.key("MAX_POWER");
        public static final String MAX_SPEED = KEY_CREATOR.key("MAX_SPEED");

        public static final String AVERAGE_CADENCE = KEY_CREATOR.key("AVERAGE_CADENCE");
        public static final String AVERAGE_HEART_RATE = KEY_CREATOR.key("AVERAGE_HEART_RATE");
        public static final String AVERAGE_POWER = KEY_CREATOR.key("AVERAGE_POWER");
        public static final String AVERAGE_SPEED = KEY_CREATOR.key("AVERAGE_SPEED");
        public static final String OUT_OF_RANGE = KEY_CREATOR.key("OUT_OF_RANGE");
        public static final String MUST_HIGHLIGHT_POWER = KEY_CREATOR.key("MUST_HIGHLIGHT_POWER");
        public static final String MUST_HIGHLIGHT_HR = KEY_CREATOR.key("MUST_HIGHLIGHT_HR");
        public static final String ACCELERATION_CHANGE = KEY_CREATOR.key("ACCELERATION_CHANGE");

        public static final String HR_ZONE = KEY_CREATOR.key("HR_ZONE");
        public static final String HR_ZONE_COLOR = KEY_CREATOR.key("HR_ZONE_COLOR");


        public static final String POWER_SENT = KEY_CREATOR.key("POWER_SENT");
        public static final String POWER_SENT_PACKET = KEY_CREATOR.key("POWER_SENT_PACKET");
        public static final String REMAINING_TIME = KEY_CREATOR.key("REMAINING_TIME");
        public static final String REMAINING_TIME_SEGMENT = KEY_CREATOR.key("REMAINING_TIME_SEGMENT");
        public static final String REMAINING_DISTANCE = KEY_CREATOR.key("REMAINING_DISTANCE");
        public static final String REMAINING_DISTANCE_SEGMENT = KEY_CREATOR.key("REMAINING_DISTANCE_SEGMENT");
        public static final String CURRENT_TIME = KEY_CREATOR.key("CURRENT_TIME");
        public static final String AVERAGE_POWER_30S = KEY_CREATOR.key("AVERAGE_POWER_30S");
        public static final String AVERAGE_POWER_3S = KEY_CREATOR.key("AVERAGE_POWER_3S");
        public static final String CALORIES = KEY_CREATOR.key("CALORIES");
        public static final String ENERGY = KEY_CREATOR.key("ENERGY");

        public static final String MIN_HR = KEY_CREATOR.key("MIN_HR");
        public static final String TIME_IN_ZONE = KEY_CREATOR.key("TIME_IN_ZONE");
        public static final String MIN_HR_OVER_PROFILE_HR = KEY_CREATOR.key("MIN_HR_OVER_PROFILE_HR");
        public static final String MAX_HR_OVER_PROFILE_HR = KEY_CREATOR.key("MAX_HR_OVER_PROFILE_HR");
        /**
         * The Java name carries an INS_ prefix that the key name does not, so searching by the
         * string will not find this constant.
         */
        public static final String INS_HR_OVER_PROFILE_HR = KEY_CREATOR.key("HR_OVER_PROFILE_HR");

        public static final String NEXT_SEGMENT_POWER = KEY_CREATOR.key("NEXT_SEGMENT_POWER");
        public static final String NORMALIZED_POWER = KEY_CREATOR.key("NORMALIZED_POWER");
        public static final String CURRENT_PERCENTAGE = KEY_CREATOR.key("CURRENT_PERCENTAGE");
        public static final String NEXT_PERCENTAGE = KEY_CREATOR.key("NEXT_PERCENTAGE");

        public static final String POWER_ZONE = KEY_CREATOR.key("POWER_ZONE");
        public static final String POWER_ZONE_COLOR = KEY_CREATOR.key("POWER_ZONE_COLOR");

        /**
         * The private constructor keeps the class a pure holder of constants.
         */
        private Keys() {
        }
    }

    /**
     * Members of an interface are implicitly public, so this listener is public despite having no
     * modifier; onIncomingData's flag tells whether the data came from the simulator.
     */
    interface DriverListener {
        void onSampleCollected(Bundle sample);

        void onConnectionStarted();

        void onIncomingData(boolean fromSimulator);
    }

}
