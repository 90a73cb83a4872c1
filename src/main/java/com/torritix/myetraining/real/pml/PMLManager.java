/*
 * Declares the contract for reading and writing a trainer's virtual power sensor mode, half-power
 * flag and PML address, along with the callbacks that report each outcome, the register addresses
 * and byte values those settings use, and a factory that builds an implementation. The read and
 * write calls return nothing; their outcomes are reported through Delegate, after which the is/get
 * accessors return the stored values.
 */
package com.torritix.myetraining.real.pml;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

public interface PMLManager {
    boolean supportsTemperatureCompensation();
    boolean supportsVirtualPowerSensor();

    void readCapabilities();

    void enableVps(boolean enable);
    void enableHalfPower(boolean enable);

    void reconfigure(User user, Parameters parameters);

    void readPmlEnabled();
    void readHalfPowerEnabled();

    void readPmlAddress();
    void resetPmlAddress();
    void writePmlAddress(int address);

    boolean isVirtualPowerSensorEnabled();
    boolean isHalfPowerEnabled();
    int getPmlAntAddress();
    String getPmlBleAddress();

    void stop();

    interface Delegate {
        void onCapabilitiesReadStarted();
        void onCapabilitiesReadEnded(boolean success);

        void onPmlEnabledRead(boolean success);
        void onPmlEnabledWritten(boolean success);

        void onHalfPowerEnabledRead(boolean success);
        void onHalfPowerEnabledWritten(boolean success);


        void onAddressRead(boolean success);
        void onAddressWritten(boolean success);
        void onAddressErased(boolean success);
    }

    /**
     * EEPROM register addresses passed to the trainer's read and write calls; the brake register
     * holds the mode in its two low bits.
     */
    class Address {
        public static final int REG_BRAKE = 0x0319;
        public static final int VPS_HALF_POWER = 0x0326;

        private Address() {
        }
    }

    /**
     * MODE_ values fill the two low bits of the brake register, while HALF_POWER_ values are the
     * whole byte at VPS_HALF_POWER.
     */
    class Values {
        public static final byte MODE_NORMAL = 0;
        public static final byte MODE_TEMPERATURE_COMPENSATION = 1;
        public static final byte MODE_VPS = 2;

        public static final byte HALF_POWER_DISABLED = 0;
        public static final byte HALF_POWER_ENABLED = 1;

        private Values() {
        }
    }

    enum Factory {
        INSTANCE;

        public static Factory getInstance() {
            return INSTANCE;
        }

        /**
         * Returns a new fragment on each call; its setup runs only once its lifecycle reaches
         * onCreate.
         */
        public PMLManager create(User user, Parameters parameters) {
            return PMLManagerFragment.newInstance(user, parameters);
        }
    }
}
