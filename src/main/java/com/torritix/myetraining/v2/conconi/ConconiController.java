/*
 * Defines the contract for a test screen's controller: it exposes the current phase and the
 * trainer, and extends the base event codes with integer codes for back, start, stop, music, debug
 * mode and help.
 */
package com.torritix.myetraining.v2.conconi;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.v2.EventController;

public interface ConconiController extends EventController {
    int getCurrentPhase();

    Trainer getTrainer();

    class Events extends EventController.Events {
        public static final int BACK = 0;
        public static final int START_BUTTON_PRESSED = 1;
        public static final int STOP_BUTTON_PRESSED = 2;
        public static final int MUSIC_BUTTON_PRESSED = 3;
        public static final int ENABLE_DEBUG_MODE = 4;
        public static final int HELP_REQUESTED = 5;
        public static final int HELP_DISMISSED = 6;


        private Events() {
        }
    }
}
