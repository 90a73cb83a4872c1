/*
 * Declares the contract for a calibration session: the phase codes, the calls a client makes to
 * run the session and read its state, the callbacks a host receives through Delegate, and a
 * factory that returns the fragment-backed implementation.
 */
package com.torritix.myetraining.real.calibration2016;

import android.os.Bundle;
import android.util.Pair;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

public interface RealCalibrationManager {
    /**
     * Phase codes are plain ints. NONE is -1, outside the 0 to 5 range used by WARM_UP through
     * FAILED, and the private constructor stops the holder from being instantiated.
     */
    public static class Phase {
        public static final int NONE    = -1;
        public static final int WARM_UP = 0;
        public static final int P1      = 1;
        public static final int P2      = 2;
        public static final int P3      = 3;
        public static final int DONE    = 4;
        public static final int FAILED  = 5;

        private Phase() { }
    }

    public boolean canReadPower();

    public String getErrorMessage();
    public int getNumberOfStages();
    public int getCurrentPhase();
    public double getRequiredSpeed();
    public Pair<Double, Double> getToleranceSpeedRange();
    public void setPowerOffset(int offset);
    public boolean isPowerCtf();
    public void setDebugMode(boolean debugMode);
    public boolean isDebugMode();
    public boolean mustRequestPowerOffset();
    public void start();
    public void stop();
    public void abort();

    public void setP1(int p1);
    public void setP2(int p2);
    public void setP3(int p3);
    public int getP1();
    public int getP2();
    public int getP3();

    public static interface Delegate {
        public void onRealCalibrationManagerSetup(boolean success);
        public void onIncomingData(boolean hasIncomingData);
        public void onRealCalibrationPhaseChanged(int phase);
        public void onManualPowerInsertRequired();
        public void onConnectionStarted();
        public void onSampleCollected(Bundle b);
        public void onStabilityAreaEntered();
        public void onStabilityAreaExited();
        public void onRealCalibrationWarmUpSecondsElapsed(int seconds);
    }

    public static enum Factory {
        INSTANCE;

        public static Factory getInstance() {
            return INSTANCE;
        }

        /**
         * Each call returns a new instance from RealCalibrationManagerFragment.newInstance; the
         * enum singleton holds no state, so the factory can be shared freely.
         */
        public RealCalibrationManager create(User user, Parameters parameters) {
            return RealCalibrationManagerFragment.newInstance(user, parameters);
        }
    }
}
