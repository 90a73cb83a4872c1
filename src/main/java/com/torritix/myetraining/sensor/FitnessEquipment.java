package com.torritix.myetraining.sensor;

/**
 * Base interface for all ANT+ Fitness Equipment.
 *
 */
public interface FitnessEquipment extends SpeedAndCadenceSensor, PowerCalibrable {

    /**
     * Get the roll diameter of the Fitness Equipment
     * @return the roll diameter
     */
    int getRollDiameter();

    /**
     * Check if this Fitness Equipment supports the Level Mode
     * @return true if it supports Level Mode, false otherwise
     */
    boolean supportsLevelMode();

    /**
     * Check if this Fitness Equipment supports the Power Mode
     * @return true if it supports Power Mode, false otherwise
     */
    boolean supportsPowerMode();
}
