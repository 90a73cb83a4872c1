package com.torritix.myetraining.v2.trainingtest;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

/**
 * A controller interface expected to be implemented by the activity in charge of the training test
 */

public interface TrainingTestController extends EventController {
    Trainer getTrainer();

    int getCurrentPhase();

    double getInitialHeartRate();

    int getLevel();

    public static class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainingTestController.class);
        /** Key for the level of the training test */
        public static final String LEVEL = KEY_CREATOR.key("LEVEL");

        private Keys() {
            //prevents instantiation outside containing class
        }
    }

    /**
     * These codes go through Events.make into a Bundle for handleEvent, so each value has to stay
     * distinct within this class.
     */
    public static class Events extends EventController.Events {
        public static final int BACK = 0x01;
        public static final int START_BUTTON_PRESSED = 0x02;
        public static final int STOP_BUTTON_PRESSED = 0x03;
        public static final int MECHANICAL_LEVEL_CHANGED = 0x04;
        public static final int MUSIC_BUTTON_PRESSED = 0x05;
        public static final int HELP_REQUESTED = 0x06;
        public static final int HELP_DISMISSED = 0x07;
        public static final int ENABLE_DEBUG_MODE = 0x08;
        public static final int DETAILED_HELP_REQUESTED = 0x09;

        private Events() {
        }

    }
}
