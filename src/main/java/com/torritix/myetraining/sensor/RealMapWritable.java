package com.torritix.myetraining.sensor;

import com.torritix.myetraining.real.RealMap;

/**
 * Reads and writes a Real Map stored in the trainer memory between start and end addresses. A
 * delegate must be set first.
 */
public interface RealMapWritable {

    /**
     * Map area bounds in hex, with decimal alongside. The whole memory extends further, up to
     * EEPROM_WHOLE_END.
     */
    int MAP_ADDRESS_START  = 0x40; //64
    int MAP_ADDRESS_END    = 0x237; //567
    int EEPROM_WHOLE_END   = 0x52B; //1323

    /**
     * Set the Real Map Writable Listener. <BR>
     *     You <b>MUST</b> call this method before any other RMW method is executed
     * @param delegate the listener that will manage the different callbacks
     */
    void setDelegate(RealMapWritable.Delegate delegate);

    /**
     * setStart and setEnd choose the address range used by startMapWriting.
     */
    void setStart(int start);

    int getStart();

    void setEnd(int end);

    int getEnd();

    void setLenient(boolean lenient);

    boolean isLenient();

    /**
     * Start Reading a Map between two addresses
     */
    void startMapReading();

    /**
     * Stop a Map Reading currently active
     */
    void stopMapReading();

    /**
     * Start writing a Map between the two addresses set using <code>setStart</code>
     * and <code>setEnd</code>
     * @param map the Real Map to write into the Trainer
     */
    void startMapWriting(RealMap map);

    /**
     * Stop a Map Writing currently active
     */
    void stopMapWriting();

    /**
     * Read the Smoothing of the current Equipment
     */
    void readSmoothing();

    /**
     * Write the Smoothing of the current Equipment
     * @param smoothing the new smoothing
     */
    void writeSmoothing(short smoothing);

    /**
     * Reason codes reported through onMapWriteEnded when success is false.
     */
    int REASON_NACK = 0;
    int REASON_TIMEOUT = 1;
    int REASON_UNKNOWN = -1; //User Stop the process

    interface Delegate {

        void onMapRWConnected();
        void onMapRWDisconnected();

        void onMapReadStarted();
        void onMapReadProgress(int currentAddress, int progress);
        /**
         * The same map is given both as decoded shorts and as raw bytes.
         */
        void onMapReadEnded(boolean success, short[] values, byte[] valuesRaw);

        void onMapWriteStarted();
        void onMapWriteProgress(int currentAddress, int progress);
        void onMapWriteEnded(boolean success, int reason);

        void onSmoothingReadEnded(boolean success, short value);
        void onSmoothingWriteEnded(boolean success, int errorReasonCode);
    }

}
