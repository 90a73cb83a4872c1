/*
 * Declares what a real-video screen's controller offers its view. It has state queries (loading,
 * downloading, paused, level, running, challenge mode, rating), the route points, the search
 * criteria, and the user, trainer and parameters. It also has two direct actions: choosing a
 * starting kilometer and pausing a video. The nested Events codes and Keys strings name the events
 * and the keyed values used with the inherited EventController contract.
 */
package com.torritix.myetraining.v2.realvideo;

import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

public interface RealVideoController extends EventController {
    /**
     * Takes the chosen starting position as a kilometer value in double precision.
     */
    void onStartingKilometerSelected(double value);

    boolean isLoadingVideoList();

    boolean isDownloading(RealVideo rv);

    List<RealVideo.Point> getPoints();

    User getCurrentUser();

    RealVideo getRealVideo();

    boolean isPaused();

    int getCurrentLevel();

    boolean isTrainingRunning();

    boolean isInChallengeMode();

    boolean canBeRated();

    RealVideoSearchCriteria getCriteria();

    Parameters getParameters();

    Trainer getTrainer();

    void pause(RealVideo realVideo);

    /**
     * Codes run consecutively from 1 to 21. A new code should continue at 22 so existing values
     * keep their meaning.
     */
    class Events extends EventController.Events {
        public static final int DETAIL = 1;
        public static final int BACK = 2;
        public static final int DOWNLOAD = 3;
        public static final int RATE_REQUESTED = 4;
        public static final int START_BUTTON_PRESSED = 5;
        public static final int STOP_BUTTON_PRESSED = 6;
        public static final int CONFIRM_PURCHASE = 7;
        public static final int REAL_VIDEO_TRAINING_REQUESTED = 8;
        public static final int ENSURE_SMOOTHED_CSV_LOADED = 9;
        public static final int MUSIC_BUTTON_PRESSED = 10;
        public static final int OPEN_FILTER = 11;
        public static final int FILTER_REQUESTED = 12;
        public static final int RESET_FILTER_REQUESTED = 13;
        public static final int HELP_REQUESTED = 14;
        public static final int HELP_DISMISSED = 15;
        public static final int OPEN_LIST = 16;
        public static final int PAGE_REQUESTED = 17;
        public static final int RECORD_PURHCASE = 18;
        public static final int RESOLUTIONS_REQUESTED = 19;
        public static final int PRESET_FILTER_REQUESTED = 20;
        public static final int SETTINGS_DIALOG_REQUESTED = 21;

        /**
         * The private constructor keeps this a constant holder that cannot be instantiated.
         */
        private Events() {
        }
    }

    class Keys {
        /**
         * Static fields initialise in declaration order, so this creator must stay above the keys
         * built from it.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealVideoController.class);
        public static final String REAL_VIDEO = KEY_CREATOR.key("REAL_VIDEO");
        public static final String TRANSACTION = KEY_CREATOR.key("TRANSACTION");
        public static final String CRITERIA = KEY_CREATOR.key("CRITERIA");
        public static final String VALUE = KEY_CREATOR.key("VALUE");

        private Keys() {
        }
    }
}
