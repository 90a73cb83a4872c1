package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that have Power
 *
 */
public interface PowerSensor extends PowerCalibrable, PedalingAnalyzableSensor {

    /**
     * Check if this Sensor is CTF
     * @return true if it is CTF, false otherwise
     */
    boolean isCtf();

    /**
     * Check if this Sensor offset has been read
     * @return true if the offset is available, false otherwise
     */
    boolean hasOffset();

    /**
     * Write the new Offset to the Sensor
     * @param offset the Offset
     */
    void setOffset(int offset);

    /**
     * Get the Sensor Offset
     * @return the Offset
     */
    int getOffset();

    /**
     * Requests the offset of this sensor
     * @return true if the reading has started, false otherwise
     */
    boolean requestOffset();
}
