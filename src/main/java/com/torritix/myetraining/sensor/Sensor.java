package com.torritix.myetraining.sensor;

/**
 * Base interface for all sensors
 *
 */
public interface Sensor {

    /**
     * Start listening for data
     */
    void connect();

    /**
     * Stop listening data. Call this function when the activity has ended, or when
     * this sensor will not be used anymore
     */
    void disconnect();

    /**
     * Get the Listener (Delegate) that will be notified when new data is received
     * @return the listener
     */
    SensorListener getSensorListener();

    /**
     * Set the listener (Delegate) that will be notified when new data is received
     * @param listener the delegate
     */
    void setSensorListener(SensorListener listener);

    /**
     * Set the Delegate class that logs data in the Sensor
     * @param logListener the logger callback
     */
    void setLogListener(LogListener logListener);

    /**
     * Callback class that extends this one will receive the new data from this sensor
     */
    interface SensorListener {
        /**
         * Every reading carries its source, so one listener can serve several sensors.
         */
        void onSpeedChanged(double speed, Sensor source);
        void onCadenceChanged(int cadence, Sensor source);
        void onPowerChanged(int power, Sensor source);
        void onHeartRateChanged(int heartBeat, Sensor source);
        void onDistanceChanged(double distance, Sensor source);
        void onDisconnected(Sensor source);
        /**
         * Unlike the other callbacks, this one carries no source sensor.
         */
        void onPowerSentChanged(byte[] data);
    }

    interface LogListener {
        /**
         * Default tag that implementations can pass to onLog.
         */
        String TAG = "SENSOR";

        void onLog(String tag, String message);
    }
}
