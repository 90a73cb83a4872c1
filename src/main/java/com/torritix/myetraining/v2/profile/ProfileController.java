package com.torritix.myetraining.v2.profile;

import android.webkit.WebView;

import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

/**
 * A controller for the profile main screen.
 */
public interface ProfileController extends EventController {

    /**
     * Gets a flag indicating whether the profile screen was opened for a result.
     *
     * @return
     *          A flag indicating whether the profile screen was opened for a result.
     */
    boolean isForResult();

    /**
     * Returns the user that is associated with the current session.
     * @return
     *          A reference to the user that is associated with the current session.
     */
    User getCurrentUser();

    /**
     * Gets the application's parameters.
     * @return
     *          A reference to the application parameters.
     */
    Parameters getParameters();

    /**
     * Retrieves the list of countries.
     * @return
     *          The list of countries.
     */
    List<Country> getCountries();

    /**
     * Retrieves the list of regions/provinces.
     * @return
     *          A list of regions/provinces.
     */
    List<Province> getProvinces();

    /**
     * Gets the list of records that form the user's history.
     *
     * @return
     *          The list of records that form the user's history.
     */
    List<HistoryRecord> getHistory();

    /**
     * Gets the list of transactions that form the user's purchases.
     *
     * @return
     *          The list of transactions that form the user's purchases.
     */
    List<WsTransaction> getTransactions();

    /**
     * Gets the GPS-recorded maps.
     *
     * @return
     *          The list of maps that were recorded via GPS.
     */
    List<CourseMap> getGpsRecordedMaps();

    /**
     * Gets the total distance traveled, in meters.
     * @return
     *          The total distance traveled, in meters.
     */
    double getTotalDistance();

    /**
     * Gets a flag indicating whether the view for the challenge statistics is currently loading.
     * @return
     *          A flag indicating whether the view for the challenge statistics is currently loading.
     */
    boolean isLoadingChallengeStatistics();

    /**
     * Gets the challenge statistics associated with the currently logged-in user.
     * @return
     *          The challenge statistics associated with the currently logged-in user.
     */
    ChallengeStatistics getChallengeStatistics();

    /**
     * Gets the badge list for the current user.
     * @return
     *          A list of badges.
     */
    List<Badge> getBadges();

    /**
     * Gets the web view that the stats will be rendered into.
     * @return
     *          A reference to a web view that will receive the stats.
     */
    WebView getWebView();

    /**
     * Enables or disables the use of the Elite Gruppo service.
     * @param enabled
     *          A flag indicating whether to enable Elite Gruppo or not.
     */
    void setEliteGruppoEnabled(boolean enabled);

    /**
     * Represents the event identifiers that CAN be sent to the controller.
     */
    class Events extends EventController.Events {
        /**
         * These ids go through the shared Events.make and handleEvent, so each must stay a
         * distinct number; the fragment sends BACK through STATS_REQUESTED and
         * HISTORY_NEW_PAGE_REQUESTED, and the controller handles the others.
         */
        public static final int BACK = 1;
        public static final int BADGE_LIST_REQUESTED = 2;
        public static final int STATS_REQUESTED = 3;
        public static final int HISTORY_NEW_PAGE_REQUESTED = 4;
        public static final int LOGOUT = 5;
        public static final int USER_DATA_CHANGE_REQUESTED = 6;
        public static final int REFRESH_USER_DATA = 7;
        public static final int USER_DATA_SUBMIT = 8;
        public static final int SOCIAL_REQUESTED = 9;
        public static final int STRAVA_LOGIN_SUCCESSFUL = 10;
        public static final int STRAVA_DISCONNECT_REQUEST = 11;
        public static final int SOCIAL_ENABLED_CHANGED = 12;
        public static final int MAP_MY_RIDE_LOGIN_SUCCESSFUL = 13;
        public static final int MAP_MY_RIDE_DISCONNECT_REQUEST = 14;
        public static final int GPS_MAPS_REQUESTED = 15;
        public static final int HELP_REQUESTED = 16;
        public static final int HELP_DISMISSED = 17;
        public static final int COUNTRY_SELECTED = 18;
        public static final int OPEN_QR_CODE = 19;
        public static final int ENABLE_ELITE_GRUPPO_REQUESTED = 20;
        public static final int DISABLE_ELITE_GRUPPO_REQUESTED = 21;
        public static final int ELITE_GRUPPO_TEACHERS_CONFIRMED = 22;
        public static final int TRAINING_PEAKS_DISCONNECT_REQUEST = 23;
        public static final int TRAINING_PEAKS_LOGIN_SUCCESSFUL = 24;
        public static final int DELETE_ACCOUNT_PRESSED = 25;

        /**
         * Holds only constants, so it is never instantiated.
         */
        private Events() {}
    }

    /**
     * Bundle keys for values passed with controller events. KeyCreator scopes them to this class.
     */
    class Keys {


        /**
         * This must stay above the keys that use it. Static fields initialise in textual order, so
         * moving it below them would leave it null when the keys are built and fail class
         * initialisation.
         */
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(Keys.class);

        public static final String USER_DATA = KEY_CREATOR.key("USER_DATA");
        public static final String PICTURE = KEY_CREATOR.key("PICTURE");
        public static final String TOKEN = KEY_CREATOR.key("TOKEN");
        public static final String VALUE = KEY_CREATOR.key("VALUE");

        private Keys() {}
    }
}
