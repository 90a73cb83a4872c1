package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that have a Heart Rate
 *
 */
public interface HeartRateSensor extends Sensor {

}
