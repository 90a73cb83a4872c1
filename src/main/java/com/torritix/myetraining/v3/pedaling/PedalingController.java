/*
 * Contract for the host of the pedaling screens: it exposes the current parameters, page order,
 * level, elapsed seconds and freeze state, and receives event bundles through handleEvent. Senders
 * build a bundle with Events.make for one of the codes below and add payload under Keys, as the
 * color list does with COLORS_SAVED and the colors under VALUE.
 */
package com.torritix.myetraining.v3.pedaling;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

public interface PedalingController extends EventController {

    Parameters getParameters();

    int[] getPageOrder();

    int getLevel();

    int getCurrentSeconds();

    boolean isFreezed();

    /**
     * Integer event codes that identify which user action or state change an event bundle reports;
     * each code is distinct.
     */
    class Events extends EventController.Events {

        public static final int START_PRESSED = 1;
        public static final int STOP_PRESSED = 2;
        public static final int PAUSE_PRESSED = 3;
        public static final int RESUME_PRESSED = 4;
        public static final int SETTINGS = 5;
        public static final int HELP_REQUESTED = 6;
        public static final int BACK = 7;
        public static final int COLOR_LIST = 8;
        public static final int COLORS_SAVED = 9;
        public static final int PARAMETERS_SAVED = 10;
        public static final int FREEZE_PRESSED = 11;
        public static final int UNFREEZE_PRESSED = 12;
        public static final int PREV_PRESSED = 13;
        public static final int NEXT_PRESSED = 14;
        public static final int LEVEL_CHANGED = 15;
        public static final int OPEN_FILTERED_HISTORY = 16;
        public static final int HELP_DISMISSED = 17;

    }

    /**
     * Bundle keys for event payloads, built by a KeyCreator scoped to PedalingController; the
     * private constructor keeps the class from being instantiated.
     */
    class Keys {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingController.class);

        public static final String VALUE = KEY_CREATOR.key("VALUE");
        public static final String PEDAL_NUMBER = KEY_CREATOR.key("PEDAL_NUMBER");
        public static final String MANUFACTURER_OFFSET = KEY_CREATOR.key("MANUFACTURER_OFFSET");

        private Keys() {

        }
    }
}
