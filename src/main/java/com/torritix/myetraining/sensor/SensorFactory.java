package com.torritix.myetraining.sensor;

/**
 * Main Factory Interface for creating Sensor Classes.
 *
 */
public interface SensorFactory {

    /**
     * Creates a new Sensor Scanner that will scan for new Devices.
     * @see com.torritix.myetraining.sensor.SensorScanner
     * @return the Sensor Scanner
     */
    SensorScanner createSensorScanner();

    /**
     * Create a new Heart Rate Sensor.<BR>
     *     This <code>HeartRateSensor</code> listens for data automatically and does not search
     *     for new devices, making this method not needing device numbers.
     * @see HeartRateSensor
     * @return the Heart Rate Sensor
     */
    HeartRateSensor createHeartRateSensor();

    /**
     * Create a new Speed and Cadence Sensor that will receive data from the device with
     * the given device number. <BR>
     *     This <code>SpeedAndCadenceSensor</code> listens for data of a specific device,
     *     making this method needing a device number for the sensor
     * @param deviceNumber the device to listen
     * @see SpeedAndCadenceSensor
     * @return the Speed and Cadence Sensor
     */
    SpeedAndCadenceSensor createSpeedAndCadenceSensor(int deviceNumber);

    /**
     * Create a new Power Sensor. <BR>
     *     This <code>PowerSensor</code> listens for data automatically and does not search
     *     for new devices, making this method not needing device numbers.
     * @see PowerSensor
     * @return the Power Sensor
     */
    PowerSensor createPowerSensor();
    /**
     * Create a new Pml Sensor. <BR>
     *     This <code>PmlConfigurableSensor</code> listens for data automatically and does not search
     *     for new devices, making this method not needing device numbers.
     * @see PmlConfigurableSensor
     * @return the Pml Sensor
     */
    PmlConfigurableSensor createPmlSensor();

    /**
     * Unlike the other creators, this one has no javadoc. Like most of them it takes no device
     * number.
     */
    PedalingAnalyzableSensor createPedalingAnalyzableSensor();

    /**
     * Create a new Real Map Writable Sensor. <BR>
     *     This <code>RealMapWritable</code> listens for data automatically and does not search
     *     for new devices, making this method not needing device numbers.
     * @see RealMapWritableSensor
     * @return the RealMapWritable
     */
    RealMapWritableSensor createRealMapWritableSensor();

    /**
     * Create a new Cadence Sensor. <BR>
     *     This <code>CadenceSensor</code> listens for data automatically and does not search
     *     for new devices, making this method not needing device numbers.
     * @see CadenceSensor
     * @return the Cadence Sensor
     */
    CadenceSensor createCadenceSensor();

}
