package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that have a Cadence
 *
 */
public interface CadenceSensor extends Sensor {

}
