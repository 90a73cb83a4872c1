package com.torritix.myetraining.sensor;

/**
 * Common interface for Sensors that have a Pedaling Analysis
 *
 */
public interface PedalingAnalyzableSensor extends Sensor, PedalingAnalyzable {
}
