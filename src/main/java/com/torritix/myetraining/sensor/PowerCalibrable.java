package com.torritix.myetraining.sensor;

/**
 * Interface that identifies classes that supports Power Calibration
 *
 */
public interface PowerCalibrable {

    /**
     * Set the Calibration Type.
     * @param calibrationType Sets the calibration mode
     */
    void setCalibrationType(int calibrationType);

    /**
     * Get the current Calibration Status
     * @return the Calibration status
     */
    int getCalibrationStatus();

    /**
     * Set the calibration mode. <BR>
     *     Unchecked - Automatic Calibration. Every new message will clear a previously failed Calibration
     *                 and will try to Calibrate again. <BR>
     *     Checked - Manual Calibration. Every new message will clear a previously failed Calibration.
     *               The user will stay in Calibration mode until an OK Calibration result is received.
     * @param on the mode to set
     */
    void setCalibrationMode(boolean on);

    /**
     * Get the Calibration Offset
     * @return the Calibration offset
     */
    int getCalibrationOffset();

    /**
     * Get Target Speed for the Calibration
     * @return the speed required to complete the calibration
     */
    double getCalibrationTargetSpeed();

    /**
     * Checks if the target Speed for the Calibration is reached
     * @return true if the target speed is reached, false otherwise
     */
    boolean isCalibrationSpeedOk();

    /**
     * Get the missing conditions needed to perform the calibration process
     * @return the missing conditions
     */
    String getCalibrationFailureReason();
}
