/*
 * Declares the contract for reading and writing a trainer's map and smoothing value: operation
 * codes, the calls that start, stop or retarget a transfer, the callbacks reported through
 * Delegate, and a factory that returns the fragment implementation.
 */
package com.torritix.myetraining.real.calibration2016;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;

public interface RealMapRWManager {

    /**
     * Operation codes, with NONE at 0; the fragment implementation passes the current code to
     * onRealMapRWConnectionStarted when it begins connecting.
     */
    public static class Operation {
        public static final int NONE              = 0;
        public static final int WRITE_MAP         = 1;
        public static final int READ_MAP          = 2;
        public static final int READ_SMOOTHING    = 3;
        public static final int WRITE_SMOOTHING   = 4;

        private Operation() { }
    }

    public void startReadOperation();
    public void startWriteOperation(RealMap map);
    public void abortConnection();
    public void stop();
    public void reconfigure(User user, Parameters parameters);
    public String getErrorMessage();
    void startReadSmoothing();
    void startWriteSmoothing(short smoothing);

    public static interface Delegate {
        public void onRealMapRWConnectionStarted(int operationType);
        public void onRealMapRWIncomingData(boolean hasIncomingData);
        public void onRealMapRWLog(String message);
        public void onRealMapWriteStarted();
        /**
         * Progress is a count out of a total; the fragment implementation passes the sensor's
         * values through unchanged.
         */
        public void onRealMapWriteProgress(int currentProgress, int totalProgress);
        public void onRealMapWriteEnded(boolean success);
        public void onRealMapReadStarted();
        public void onRealMapReadProgress(int currentProgress, int totalProgress);
        public void onRealMapReadEnded(boolean success, short[] map);
        void onSmoothingReadEnded(boolean success, short smoothing);
        void onSmoothingWriteEnded(boolean success);
    }

    public static enum Factory {
        INSTANCE;

        public static Factory getInstance() {
            return INSTANCE;
        }

        /**
         * Returns a new RealMapRWManagerFragment, which reads the user and parameters back from
         * its arguments in onCreate.
         */
        public RealMapRWManager create(User user, Parameters parameters) {
            return RealMapRWManagerFragment.newInstance(user, parameters);
        }
    }
}
