package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that supports PML Configuration
 *
 */
public interface PmlConfigurableSensor extends PmlConfigurable, Sensor {
}
