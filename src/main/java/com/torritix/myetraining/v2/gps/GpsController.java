package com.torritix.myetraining.v2.gps;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

/**
 * Controls user actions on the gps screen and early flow results.
 */
public interface GpsController extends EventController {

    /**
     * Keys used to store data.
     */
    class Keys {

        /**
         * All keys are built from GpsController.class, so they stay apart from keys of other
         * classes using KeyCreator.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsController.class);
        public static final String COURSE_MAP = KEY_CREATOR.key("COURSE_MAP");

        private Keys () { }

    }

    /**
     * Events used to communicate with an event controller.
     */
    class Events extends EventController.Events {

        /**
         * Values 0 to 6 are compared against handleEvent input, so each must stay distinct within
         * this class.
         */
        public static final int RECORDING_STARTED = 0;
        public static final int RECORDING_STOPPED = 1;
        public static final int BACK = 2;
        public static final int SAVE_CONFIRMED = 3;
        public static final int SAVE_CANCELED = 4;
        public static final int HELP_REQUESTED = 5;
        public static final int HELP_DISMISSED = 6;

        /**
         * Holds constants only and is never instantiated.
         */
        private Events () { }

    }

    /**
     * @return True if the recording process is in progress.
     */
    boolean isRecording ();

    /**
     * @return True if current position updates are on-going.
     */
    boolean isTrackingPosition ();

    /**
     * @return Returns the recorded course map points.
     */
    List<CourseMap.Point> getCourseMapPoints ();

}
