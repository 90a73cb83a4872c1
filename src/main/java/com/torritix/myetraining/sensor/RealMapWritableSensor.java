package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that supports writing Maps
 *
 */
public interface RealMapWritableSensor extends RealMapWritable, Sensor {
}
