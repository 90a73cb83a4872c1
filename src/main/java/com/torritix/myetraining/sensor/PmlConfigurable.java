package com.torritix.myetraining.sensor;

/**
 * Interface that identifies classes that supports PML Configuration
 *
 */
public interface PmlConfigurable {

    /**
     * Set the PML Listener. <BR>
     *     You <b>MUST</b> call this method before any other PML method is executed
     * @param delegate the PML Listener
     */
    void setDelegate(PmlConfigurable.Delegate delegate);

    /**
     * Read the Address of the PML connected to the Sensor
     */
    void readPmlAddress();

    /**
     * Read the value of specific Address of the PML connected to the Sensor
     * @param group the group to read from
     * @param address the Address to read from
     */
    void readEeprom(int group, int address);

    /**
     * Reads the capabilities of the Sensor
     */
    void readCapabilities();

    /**
     * Write into a specific address of the PML connected to the Sensor
     * @param address Address to write to
     * @param value Value to write
     */
    void writeEeprom(int address, int value);

    /**
     * Restore a PML to its default value
     */
    void erasePmlAddress();

    /**
     * Write a new PML Address into a PML connected to the Sensor
     * @param newPmlAddress the new PML address to write
     */
    void writePmlAddress(int newPmlAddress);

    /**
     * Helper class that contains information about the Sensor Capabilities
     */
    class Capabilities {
        /**
         * Both flags start false, so a Capabilities object that no read has filled reports neither
         * feature as supported.
         */
        private boolean temperatureCompensationSupported;
        private boolean virtualPowerSensorSupported;

        /**
         * Reads the temperature-compensation flag. The getter name is kept as it stands, so
         * callers must use this exact spelling.
         */
        public boolean isTempeartureCompensationSupported() {
            return temperatureCompensationSupported;
        }

        /**
         * Implementations fill this from the capabilities read before handing the object to
         * Delegate.onCapabilitiesReceived.
         */
        public void setTemperatureCompensationSupported(boolean temperatureCompensationSupported) {
            this.temperatureCompensationSupported = temperatureCompensationSupported;
        }

        /**
         * True only after setVirtualPowerSensorSupported(true). A fresh instance returns false.
         */
        public boolean isVirtualPowerSensorSupported() {
            return virtualPowerSensorSupported;
        }

        /**
         * Plain setter with no validation, and a later call overwrites the earlier value.
         */
        public void setVirtualPowerSensorSupported(boolean virtualPowerSensorSupported) {
            this.virtualPowerSensorSupported = virtualPowerSensorSupported;
        }
    }

    /**
     * Listener interface for PML handling
     */
    interface Delegate {
        /**
         * PML has been connected
         */
        void onPmlConnected();

        /**
         * PML has been disconnected
         */
        void onPmlDisconnected();

        /**
         * PML Address has been read
         * @param success true if the read operation has been properly executed, false otherwise
         * @param address the address read
         * @param statusCode the received Status Code
         */
        void onPmlAddressRead(boolean success, int address, String statusCode);

        /**
         * PML Value has been read
         * @param success true if the read operation has been properly executed, false otherwise
         * @param address address read
         * @param value the value read
         */
        void onValueRead(boolean success, int address, int value);

        /**
         * PML has received the capabilities of the Sensor
         * @param capabilities the received capabilities
         */
        void onCapabilitiesReceived(PmlConfigurable.Capabilities capabilities);

        /**
         * A PML Address has been written
         * @param success true if the write operation has been executed properly
         * @param address the written address
         */
        void onValueWritten(boolean success, int address);

        /**
         * PML Address has been erased for a specific PML
         * @param success true if the erase operation has been executed properly
         */
        void onPmlAddressErased(boolean success);

        /**
         * PML Address has been written for a specific PML
         * @param success true if the write operation has been executed properly
         */
        void onPmlAddressWritten(boolean success);
    }

}
