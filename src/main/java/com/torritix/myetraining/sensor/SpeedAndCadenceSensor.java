package com.torritix.myetraining.sensor;

/**
 * Base Interface for all ANT+ Fitness Equipment that contains a Speed and Cadence
 *
 */
public interface SpeedAndCadenceSensor extends CadenceSensor, PedalingAnalyzableSensor {

    /**
     * Send a new Raw Level of Resistance to this Fitness Equipment
     * @param level the new level of resistance
     */
    void sendRawLevel(int level);

    /**
     * Send a new Level of Resistance to this Fitness Equipment
     * @param level the new level of resistance
     */
    void sendLevel(int level);
    /**
     * sendPower and sendSlope push a target to the equipment. supportsSlope and containsPower
     * report what the equipment offers.
     */
    void sendPower(int power);
    void sendSlope(double slope);

    /**
     * Pause this Sensor. <BR>
     *     When a Sensor is paused, the measuring is stopped, but remains connected. This means
     *     controls using this Sensor might not have a constant flow of measures. Resume a Sensor
     *     to restart the measuring cycle.
     * @see SpeedAndCadenceSensor#resume
     */
    @Override
    void pause();
    /**
     * Resume this Sensor
     * @see SpeedAndCadenceSensor#pause
     */
    @Override
    void resume();

    int getOutOfRange();
    boolean supportsSlope();
    boolean containsPower();
    /**
     * Scale factor is a double applied by the implementation. Its range is not checked here.
     */
    void setScaleFactor(double factor);

    void resetBrake();
}
