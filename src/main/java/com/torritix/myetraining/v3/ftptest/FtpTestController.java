/*
 * Defines the contract between the FTP test screen's views and the object driving it. Views send
 * numbered events through the inherited event handling and read the test state back through these
 * getters: trainer and parameters, level and power targets, whether an FTP is saved, and timing
 * split into phases with delimiters and colors for drawing.
 */
package com.torritix.myetraining.v3.ftptest;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

/**
 * A controller for the FTP test screen.
 * It extends EventController for handling input events.
 */

public interface FtpTestController extends EventController {

    /**
     * Holds a key generator for this interface; the private constructor prevents instances.
     */
    class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(FtpTestController.class);
        private Keys() {}
    }

    /**
     * Event codes start at 1; each is passed to Events.make to build the Bundle given to
     * handleEvent, as the help fragment does with HELP_DISMISSED.
     */
    class Events extends EventController.Events {
        public static final int BACK = 1;
        public static final int START_BUTTON_PRESSED = 2;
        public static final int STOP_BUTTON_PRESSED = 3;
        public static final int MECHANICAL_LEVEL_CHANGED = 4;
        public static final int MUSIC_BUTTON_PRESSED = 5;
        public static final int HELP_REQUESTED = 6;
        public static final int HELP_DISMISSED = 7;
        public static final int ENABLE_DEBUG_MODE = 8;

        private Events() {
        }
    }

    Trainer getTrainer();
    Parameters getParameters();

    int getLevel();
    int getHighPower();
    int getLowPower();

    boolean hasSavedFtp();

    int getTotalRemainingSeconds();
    int getTotalSeconds();
    int getRemainingSecondsOfCurrentPhase();
    int getCurrentPhase();
    int[] getPhaseDelimiters();
    int[] getPhaseColors();
}
