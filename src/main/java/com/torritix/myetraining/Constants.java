/*
 * Holds the app's shared constant values in nested holders that are never instantiated. Actions
 * and Extras build each name by adding a private per-holder prefix, so a sender and a receiver
 * match only when both use the same constant, and Actions.GATT_LOG and Extras.GATT_LOG stay
 * distinct strings. Preference keys are plain strings. Permissions turns each enum name into a
 * platform permission name. The int annotations restrict which literals may be passed where they
 * are used. Url.WS is read from a system property once, when the Url class is first initialized.
 */
package com.torritix.myetraining;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Application wide constants: broadcast actions, intent extras, preference keys, permissions,
 * sensor types, units and web service addresses.
 */
public final class Constants
{
    /**
     * Private so the holder cannot be instantiated; the nested types are used directly through
     * their qualified names.
     */
    private Constants()
    {
    }

    /**
     * Actions of the (local) broadcasts sent and received inside the app.
     */
    public static final class Actions
    {
        /**
         * Every action below is a compile-time constant, a literal prefix joined to a literal
         * suffix, so its value is copied into the code that uses it. Renaming a suffix changes
         * what receivers filter on, and both the senders and the receivers must be rebuilt.
         */
        private static final String PREFIX = "com.torritix.myetraining.action.";

        /**
         * Several actions come as a request and an answer, such as ALIGN_BADGES and
         * BADGES_ALIGNED. These are two separate strings, so a listener registered for one never
         * catches the other.
         */
        public static final String ALIGN_BADGES = PREFIX + "ALIGN_BADGES";
        public static final String ALIGN_CHALLENGES = PREFIX + "ALIGN_CHALLENGES";
        public static final String ALIGN_GENERAL_HISTORY_STATS = PREFIX + "ALIGN_GENERAL_HISTORY_STATS";
        public static final String ALIGN_MAPS = PREFIX + "ALIGN_MAPS";
        public static final String ALIGN_PROGRAMS = PREFIX + "ALIGN_PROGRAMS";
        public static final String BADGES_ALIGNED = PREFIX + "BADGES_ALIGNED";
        public static final String BADGE_WON = PREFIX + "BADGE_WON";
        public static final String CHALLENGES_ALIGNED = PREFIX + "CHALLENGES_ALIGNED";
        public static final String CHALLENGE_NOTIFICATION = PREFIX + "CHALLENGE_NOTIFICATION";
        public static final String CHANNEL_NOT_AVAILABLE = PREFIX + "CHANNEL_NOT_AVAILABLE";
        public static final String GATT_ADDITIONAL_DATA_AVAILABLE = PREFIX + "GATT_ADDITIONAL_DATA_AVAILABLE";
        public static final String GATT_CALIBRATION_FAILURE = PREFIX + "GATT_CALIBRATION_FAILURE";
        public static final String GATT_CALIBRATION_SPEED_OK = PREFIX + "GATT_CALIBRATION_SPEED_OK";
        public static final String GATT_CALIBRATION_STARTED = PREFIX + "GATT_CALIBRATION_STARTED";
        public static final String GATT_CALIBRATION_SUCCESS = PREFIX + "GATT_CALIBRATION_SUCCESS";
        public static final String GATT_CALIBRATION_UNAVAILABLE = PREFIX + "GATT_CALIBRATION_UNAVAILABLE";
        public static final String GATT_CONNECTED = PREFIX + "GATT_CONNECTED";
        public static final String GATT_DATA_AVAILABLE = PREFIX + "GATT_DATA_AVAILABLE";
        public static final String GATT_DISCONNECTED = PREFIX + "GATT_DISCONNECTED";
        public static final String GATT_LOG = PREFIX + "GATT_LOG";
        public static final String GATT_SERVICES_DISCOVERED = PREFIX + "GATT_SERVICES_DISCOVERED";
        public static final String GENERAL_HISTORY_STATS_ALIGNED = PREFIX + "GENERAL_HISTORY_STATS_ALIGNED";
        public static final String HISTORY_UPLOAD_AFTER_TRAINING = PREFIX + "HISTORY_UPLOAD_AFTER_TRAINING";
        public static final String IAB_RECOVERY_ENDED = PREFIX + "IAB_RECOVERY_ENDED";
        public static final String IAB_RECOVERY_STARTED = PREFIX + "IAB_RECOVERY_STARTED";
        public static final String LANGUAGE_CHANGED = PREFIX + "LANGUAGE_CHANGED";
        public static final String LICENSE_RENEWAL_MESSAGE = PREFIX + "LICENSE_RENEWAL_MESSAGE";
        public static final String MAPS_ALIGNED = PREFIX + "MAPS_ALIGNED";
        public static final String PARAMETERS_CHANGED = PREFIX + "PARAMETERS_CHANGED";
        public static final String PROGRAMS_ALIGNED = PREFIX + "PROGRAMS_ALIGNED";
        public static final String REALVIDEO_ALL_DOWNLOADS_FINISHED = PREFIX + "REALVIDEO_ALL_DOWNLOADS_FINISHED";
        public static final String REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED = PREFIX + "REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED";
        public static final String REALVIDEO_DOWNLOAD_FINISHED = PREFIX + "REALVIDEO_DOWNLOAD_FINISHED";
        public static final String REALVIDEO_DOWNLOAD_PROGRESS = PREFIX + "REALVIDEO_DOWNLOAD_PROGRESS";
        public static final String REALVIDEO_DOWNLOAD_STARTED = PREFIX + "REALVIDEO_DOWNLOAD_STARTED";
        public static final String REALVIDEO_PURCHASE_DELETED = PREFIX + "REALVIDEO_PURCHASE_DELETED";
        public static final String REGISTRATION_COMPLETE = PREFIX + "REGISTRATION_COMPLETE";
        public static final String SETTINGS_SYNC_FINISHED = PREFIX + "SETTINGS_SYNC_FINISHED";
        public static final String START_CHALLENGE = PREFIX + "START_CHALLENGE";
        public static final String TIP_HIDDEN = PREFIX + "TIP_HIDDEN";
        public static final String UNAUTHORIZED = PREFIX + "UNAUTHORIZED";
    }

    /**
     * Names of the extras carried by intents and broadcasts.
     */
    public static final class Extras
    {
        /**
         * Uses a different prefix from Actions, so an extra and an action with the same suffix,
         * such as GATT_LOG, never compare equal. Like the actions, these are compile-time
         * constants copied into callers.
         */
        private static final String PREFIX = "com.torritix.myetraining.extra.";

        public static final String BADGE = PREFIX + "BADGE";
        public static final String CHALLENGE = PREFIX + "CHALLENGE";
        public static final String DELETED_REALVIDEOS = PREFIX + "DELETED_REALVIDEOS";
        public static final String EXCEPTION = PREFIX + "EXCEPTION";
        public static final String FILTER_CRITERIA = PREFIX + "FILTER_CRITERIA";
        public static final String FIRST_ACCESS = PREFIX + "FIRST_ACCESS";
        public static final String GATT_ADDITIONAL_DATA = PREFIX + "GATT_ADDITIONAL_DATA";
        public static final String GATT_ADDRESS = PREFIX + "GATT_ADDRESS";
        public static final String GATT_CHARACTERISTIC_UUID = PREFIX + "GATT_CHARACTERISTIC_UUID";
        public static final String GATT_DATA = PREFIX + "GATT_DATA";
        public static final String GATT_DEVICE_NAME = PREFIX + "GATT_DEVICE_NAME";
        public static final String GATT_LOG = PREFIX + "GATT_LOG";
        public static final String GCM_NOTIFICATION_TYPE = PREFIX + "GCM_NOTIFICATION_TYPE";
        public static final String GCM_RECEIVER_ID = PREFIX + "GCM_RECEIVER_ID";
        public static final String HISTORY_RECORD = PREFIX + "HISTORY_RECORD";
        public static final String HISTORY_TYPE = PREFIX + "HISTORY_TYPE";
        public static final String MESSAGE = PREFIX + "MESSAGE";
        public static final String NEW_CHALLENGES_FOUND = PREFIX + "NEW_CHALLENGES_FOUND";
        public static final String PARAMETERS = PREFIX + "PARAMETERS";
        public static final String REALVIDEO = PREFIX + "REALVIDEO";
        public static final String REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE = PREFIX + "REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE";
        public static final String REALVIDEO_DOWNLOAD_PERCENT = PREFIX + "REALVIDEO_DOWNLOAD_PERCENT";
        public static final String REALVIDEO_DOWNLOAD_SIZE = PREFIX + "REALVIDEO_DOWNLOAD_SIZE";
        public static final String REALVIDEO_DOWNLOAD_TOTAL_SIZE = PREFIX + "REALVIDEO_DOWNLOAD_TOTAL_SIZE";
        public static final String TIP_DO_NOT_SHOW_ANY_MORE = PREFIX + "TIP_DO_NOT_SHOW_ANY_MORE";
        public static final String TIP_INDEX = PREFIX + "TIP_INDEX";
        public static final String TRAINER = PREFIX + "TRAINER";
        public static final String USER = PREFIX + "USER";
    }

    /**
     * Keys of the values kept in the shared preferences.
     */
    public static final class SharedPreferences
    {
        /**
         * These keys carry no prefix and are stored as given. Renaming one leaves values already
         * saved under the old key out of reach, and reads under the new key fall back to whatever
         * default the caller passes.
         */
        public static final String AUTOMATIC_TRAINING_PAUSE = "automaticTrainingPause";
        public static final String AUTOMATIC_TRAINING_PAUSE_CALL = "automaticTrainingPauseCall";
        public static final String AUTOMATIC_TRAINING_PAUSE_SECONDS = "automaticTrainingPauseSeconds";
        public static final String AUTOMATIC_TRAINING_PAUSE_SHOWN = "automaticTrainingPauseShown";
        public static final String BASE_TRAINING_CUSTOM_DISPLAY_HELP_FIRED_COUNT = "baseTrainingCustomDisplayHelpFiredCount";
        public static final String BASE_TRAINING_SETTINGS_HELP_FIRED_COUNT = "baseTrainingSettingsHelpFiredCount";
        public static final String CURRENT_HISTORY_RECORD_ID = "currentHistoryRecordId";
        public static final String HAS_CHECKED_MASTER_SUBSCRIPTION = "hasCheckedMasterSubscription";
        public static final String PEDALING_HELP_SHOWN = "pedalingHelpShown";
        public static final String PEDALING_RAX_SIMULATOR_ENABLED = "pedalingRaxSimulatorEnabled";
        public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
        public static final String SUBSCRIPTION_ACTIVATE_SHOWN = "subscriptionActivateShown";
        public static final String USER_ID = "userId";
        public static final String VERSION_CODE = "versionCode";
    }

    /**
     * Runtime permissions the app asks for.
     */
    public enum Permissions
    {
        /**
         * Each constant name must equal a platform permission name exactly, because qualifiedName
         * builds the full name from name(); renaming a constant changes the permission asked for.
         */
        ACCESS_COARSE_LOCATION,
        ACCESS_FINE_LOCATION,
        CAMERA,
        GET_ACCOUNTS,
        READ_EXTERNAL_STORAGE,
        READ_PHONE_STATE,
        USE_CREDENTIALS,
        WRITE_EXTERNAL_STORAGE;

        /**
         * @return The full permission name, for example "android.permission.CAMERA".
         */
        public String qualifiedName()
        {
            // Prefixes the enum constant's own name, so ACCESS_FINE_LOCATION yields
            // "android.permission.ACCESS_FINE_LOCATION"; the string is built anew on every call.
            return "android.permission." + name();
        }
    }

    /**
     * How a sensor is connected. Stored as an integer in the parameters: 0, the column default,
     * is ANT+.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SensorType.ANT, SensorType.BLUETOOTH, SensorType.ANT_FE, SensorType.BTLE_TRAINER})
    public @interface SensorType
    {
        // Source retention means the annotation leaves no trace at run time. Only lint checks that
        // a parameter marked with it gets one of these four values; any other int still compiles
        // and runs.
        int ANT = 0;
        int BLUETOOTH = 1;
        int ANT_FE = 2;
        int BTLE_TRAINER = 3;
    }

    /**
     * Distance units; the values are the positions of the choices in the units dialog.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DistanceUnits.KILOMETERS, DistanceUnits.MILES})
    public @interface DistanceUnits
    {
        // Values saved as 0 or 1 are read back as these units, so changing the dialog must keep
        // these positions or saved settings would switch units.
        int KILOMETERS = 0;
        int MILES = 1;
    }

    /**
     * Weight units; the values are the positions of the choices in the units dialog.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({WeightUnits.KILOGRAMS, WeightUnits.POUNDS})
    public @interface WeightUnits
    {
        // As with DistanceUnits, only lint enforces these two values; a stored int outside them is
        // not caught at run time.
        int KILOGRAMS = 0;
        int POUNDS = 1;
    }

    /**
     * Server addresses. The web service base address comes from the system property
     * "myetraining.ws.url" and has no trailing slash, since every path starts with "/".
     */
    public static final class Url
    {
        /**
         * Computed once during class initialization, so setting the system property after Url is
         * first touched has no effect. When the property is absent the default is used, and in
         * both cases trimSlash runs on the result.
         */
        public static final String WS = trimSlash(System.getProperty("myetraining.ws.url", "http://127.0.0.1:8089/"));

        private static String trimSlash(String url)
        {
            // Removes at most one slash. A value ending in "//" keeps one slash, a value without a
            // final slash is returned unchanged, and an empty property value stays empty. Example:
            // a 20-character address ending in "/" becomes its first 19 characters.
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
    }
}
