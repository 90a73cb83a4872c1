/*
 * Constant holder for the ANT channel settings that the scanner and sensor builders use: device
 * types, RF frequencies, channel periods, transmission types and network keys for each profile.
 */
package com.torritix.myetraining.sensor.ant;

class AntUtil {
    /**
     * Private constructors here and in Defines keep both classes from being instantiated.
     */
    private AntUtil() {
    }

    public static class Defines {
        public static final byte[] ANTPLUS_NETWORK_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        public static final byte[] RAX_NETWORK_KEY = new byte[]{0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };
        /**
         * Device types are set on channel builders and compared with the type a scan reports in
         * onNewDeviceFound.
         */
        public static final int HRM_DEVICE_TYPE = 0x78;
        public static final int CSC_DEVICE_TYPE = 0x79;
        public static final int PWR_DEVICE_TYPE = 0x0B;
        public static final int SPD_DEVICE_TYPE = 0x7B;
        public static final int CAD_DEVICE_TYPE = 0x7A;
        public static final int FEC_DEVICE_TYPE = 0x11;
        public static final int ANTPLUS_RF_FREQUENCY = 57;
        /**
         * Channel periods go to withChannelPeriod; each scan or sensor channel uses the period of
         * its own profile.
         */
        public static final int HRM_CHANNEL_PERIOD = 8070;
        public static final int CSC_CHANNEL_PERIOD = 8086;
        public static final int PWR_CHANNEL_PERIOD = 8182;
        public static final int SPD_CHANNEL_PERIOD = 8118;
        public static final int CAD_CHANNEL_PERIOD = 8102;
        public static final int FEC_CHANNEL_PERIOD = 8192;
        public static final int HRM_TX_TYPE = 0;
        public static final int CSC_TX_TYPE = 0;
        public static final int PWR_TX_TYPE = 0;
        public static final int SPD_TX_TYPE = 0;
        public static final int CAD_TX_TYPE = 0;
        public static final int FEC_TX_TYPE = 5;
        public static final int ANL_DEVICE_TYPE = 0x2C;
        public static final int ANL_TX_TYPE = 0;
        public static final int ANL_CHANNEL_PERIOD_HIGH = 1599;
        public static final int ANL_CHANNEL_PERIOD_LOW = 1986;
        public static final int ANL_RF_FREQUENCY = 0x2C;
        /**
         * The scanner uses the RAX set as a whole for trainer type 2, including its own RF
         * frequency.
         */
        public static final int RAX_DEVICE_TYPE = 0x13;
        public static final int RAX_TX_TYPE = 1;
        public static final int RAX_CHANNEL_PERIOD = 31814;
        public static final int RAX_RF_FREQUENCY = 71;
        /**
         * Takes the place of CSC_CHANNEL_PERIOD, with the other CSC settings kept, when the
         * scanner searches for a type-0 trainer.
         */
        public static final int NAW_CHANNEL_PERIOD = 16172;

        private Defines() {
        }
    }
}
