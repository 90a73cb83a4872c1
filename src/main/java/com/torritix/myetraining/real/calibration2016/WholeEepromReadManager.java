/*
 * Declares the contract for reading a trainer's whole EEPROM. Factory creates the fragment-backed
 * reader, and FormatterFactory creates the formatter that turns the raw bytes into text and names
 * the output file. Callers start a read, get the Delegate callbacks, and can abort, stop or
 * reconfigure it.
 */
package com.torritix.myetraining.real.calibration2016;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import java.io.File;

public interface WholeEepromReadManager {

    // FACTORY

    enum Factory {
        INSTANCE;

        public static Factory getInstance() {
            return INSTANCE;
        }

        /**
         * The returned fragment builds its handler and sensor in onCreate, so it must be added
         * before startReading is called.
         */
        public WholeEepromReadManager create(User user, Parameters parameters) {
            return WholeEepromReadManagerFragment.newInstance(user, parameters);
        }

    }

    enum FormatterFactory {
        INSTANCE;

        public static FormatterFactory getInstance() {
            return INSTANCE;
        }

        public Formatter create() {
            return new WholeEepromFormatter();
        }

    }

    // DELEGATE

    interface Delegate {
        void onEepromReadConnectionStarted();

        void onEepromReadIncomingData(boolean succeeded);

        void onEepromReadStarted();

        void onEepromReadProgress(int count, int total);

        void onEepromReadLog(String message);

        /**
         * values is the whole assembled buffer, passed once after the last read phase ends.
         */
        void onEepromReadEnded(boolean connectionFailed, byte[] values);
    }

    // FORMATTER

    interface Formatter {
        File getEepromFile(Context context);

        String format(byte[] rawBytes);
    }

    void startReading();

    void abortConnection();

    void stop();

    void reconfigure(User user, Parameters parameters);

    String getErrorMessage();

}
