/*
 * Contract that a dashboard host activity implements so its fragments can read the current user
 * and send it events. Fragments build a Bundle with Events.make, inherited from
 * EventController.Events, from one of the codes below, and pass it to the inherited handleEvent.
 */
package com.torritix.myetraining.v2.dashboard;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

public interface DashboardController extends EventController {

    /**
     * MainFragment treats a null result as no user and then drops tile clicks and purchases.
     */
    User getCurrentUser();

    class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DashboardController.class);

        /**
         * Built once when Keys is initialized, from the KEY_CREATOR created for
         * DashboardController.
         */
        public static final String CONTRACT = KEY_CREATOR.key("CONTRACT");

        private Keys() { /* Static Class */ }
    }

    /**
     * These codes are separate from MainFragment's Item ids: the workouts tile has Item id 7 but
     * sends SELECTED_TRAININGS, which is 2. BACK is -1, below the selection range of 0 to 18.
     */
    class Events extends EventController.Events {

        public static final int BACK = -1;
        public static final int SELECTED_PARAMETERS = 0;
        public static final int SELECTED_CHALLENGES = 1;
        public static final int SELECTED_TRAININGS = 2;
        public static final int SELECTED_REALVIDEO = 3;
        public static final int SELECTED_CONCONI_TEST = 4;
        public static final int SELECTED_GPS = 5;
        public static final int SELECTED_TRAINING_TEST = 6;
        public static final int SELECTED_MAPS = 7;
        public static final int SELECTED_HISTORY = 8;
        public static final int NAVIGATION_DRAWER_REQUESTED = 9;
        public static final int HELP_REQUESTED = 10;
        public static final int SELECTED_PEDALING = 11;
        public static final int HELP_DISMISSED = 12;
        public static final int SELECTED_PREMIUM = 13;
        public static final int SELECTED_MY_REALVIDEO = 14;
        public static final int PURCHASE_SUBSCRIPION = 15;
        public static final int USE_COUPON = 16;
        public static final int CONTRACT_ACCEPT = 17;
        public static final int SELECTED_FTP_TEST = 18;

        private Events() { /* Static Class */ }
    }
}
