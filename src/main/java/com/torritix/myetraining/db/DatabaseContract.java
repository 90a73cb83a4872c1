/*
 * Names every SQLite table and column of the app's local database as string constants, one nested
 * class per table. Each nested class gives a TABLE_NAME and its COLUMN_NAME_* strings, and gets
 * `_ID` ("_id") and `_COUNT` ("_count") from Android's BaseColumns. Nothing here holds state or
 * runs code. Each constant is a compile-time constant, so Java copies its value into every class
 * that reads it. Changing a value therefore takes effect only in recompiled callers. It also
 * leaves any database already on a device with the old column name.
 */
package com.torritix.myetraining.db;

import android.provider.BaseColumns;

/**
 * Package-private, so only classes in this db package can reach these names. The nested classes
 * are static, so callers write `DatabaseContract.User.TABLE_NAME` without an outer instance.
 */
class DatabaseContract {

    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty constructor.
    private DatabaseContract() {

    }

    /* Inner classes that define the table contents */
    static class User implements BaseColumns {
        /**
         * The Users table keeps one row per account, with its local `_id` from BaseColumns beside
         * the server-side and third-party ids below.
         */
        public static final String TABLE_NAME = "Users";
        /**
         * The constant says WS_ID but its value is "userId". That is the same string that Event,
         * Badge, Challenge, CourseMap and others use for COLUMN_NAME_USER_ID. In a join such as
         * Users with Badges, both sides are called "userId", so write `Users.userId` and
         * `Badges.userId` to tell them apart.
         */
        public static final String COLUMN_NAME_WS_ID = "userId";
        public static final String COLUMN_NAME_TRAINER_ID = "trainerId";
        /**
         * The MapMyRide id, email, access token and refresh token are stored as four plain columns
         * of the user row. The Strava and TrainingPeaks columns below follow the same pattern.
         */
        public static final String COLUMN_NAME_MAP_MY_RIDE_ID = "mapMyRideId";
        public static final String COLUMN_NAME_MAP_MY_RIDE_EMAIL = "mapMyRideEmail";
        public static final String COLUMN_NAME_MAP_MY_RIDE_ACCESS_TOKEN = "mapMyRideAccessToken";
        public static final String COLUMN_NAME_MAP_MY_RIDE_REFRESH_TOKEN = "mapMyRideRefreshToken";
        public static final String COLUMN_NAME_STRAVA_ID = "stravaId";
        public static final String COLUMN_NAME_STRAVA_EMAIL = "stravaEmail";
        public static final String COLUMN_NAME_STRAVA_ACCESS_TOKEN = "stravaAccessToken";
        /**
         * TrainingPeaks has an access and refresh token column but, unlike the other two services,
         * no id or email column here.
         */
        public static final String COLUMN_NAME_TRAINING_PEAKS_ACCESS_TOKEN = "trainingPeaksAccessToken";
        public static final String COLUMN_NAME_TRAINING_PEAKS_REFRESH_TOKEN = "trainingPeaksRefreshToken";
        public static final String COLUMN_NAME_PICTURE_PATH = "picturePath";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SURNAME = "surname";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_PASSWORD = "password";
        /**
         * logged and license are plain column names. Their value format is decided by whatever
         * writes them, not by this contract.
         */
        public static final String COLUMN_NAME_LOGGED = "logged";
        public static final String COLUMN_NAME_LICENSE = "license";
        public static final String COLUMN_NAME_GENDER = "gender";
        /**
         * The total* columns from here to totalDistance are per-user counters and sums, one per
         * training mode or activity kind.
         */
        public static final String COLUMN_NAME_TOTAL_VIDEO_COURSE = "totalVideoCourse";
        public static final String COLUMN_NAME_TOTAL_LEVEL_MODE = "totalLevelMode";
        public static final String COLUMN_NAME_TOTAL_PROGRAM_MODE = "totalProgramMode";
        public static final String COLUMN_NAME_TOTAL_POWER_MODE = "totalPowerMode";
        public static final String COLUMN_NAME_TOTAL_TRAINING_TEST = "totalTrainingTest";
        public static final String COLUMN_NAME_TOTAL_CONCONI_TEST = "totalConconiTest";
        public static final String COLUMN_NAME_TOTAL_COURSE_MAPS = "totalCourseMaps";
        public static final String COLUMN_NAME_TOTAL_CHALLENGES_LAUNCHED = "totalChallengesLaunched";
        public static final String COLUMN_NAME_TOTAL_CHALLENGES_WON = "totalChallengesWon";
        public static final String COLUMN_NAME_TOTAL_DURATION = "totalDuration";
        public static final String COLUMN_NAME_TOTAL_DISTANCE = "totalDistance";
        /**
         * These three timestamp columns are kept per user, one each for course maps, programs and
         * challenges.
         */
        public static final String COLUMN_NAME_COURSE_MAPS_TIMESTAMP = "courseMapsTimestamp";
        public static final String COLUMN_NAME_PROGRAMS_TIMESTAMP = "programsTimestamp";
        public static final String COLUMN_NAME_CHALLENGES_TIMESTAMP  = "challengesTimestamp";
        /**
         * This constant lacks the NAME_ in its prefix, unlike its neighbours. A search for
         * "COLUMN_NAME_" will not find it, so look for "COLUMN_" when listing Users columns.
         */
        public static final String COLUMN_CONTRACTS_ACCEPT_DATE = "contractsAcceptDate";
        public static final String COLUMN_NAME_LAST_ACCESS_DATE = "lastAccessDate";
        public static final String COLUMN_NAME_TERM_DATE = "termDate";
        public static final String COLUMN_NAME_CONCONI_ENABLED = "conconiEnabled";
        public static final String COLUMN_NAME_PEDALING_ANALYSIS_ENABLED = "pedalingAnalysisEnabled";
        public static final String COLUMN_NAME_LICENSE_PURCHASE_RECEIPT = "licensePurchaseReceipt";
        /**
         * The string "totalSecondsUsed" is also a column of Parameters (see
         * Parameter.COLUMN_NAME_TOTAL_SECONDS_USED). A query joining the two tables must qualify
         * it.
         */
        public static final String COLUMN_NAME_TOTAL_SECONDS_USED = "totalSecondsUsed";

        /**
         * A private constructor stops anyone creating a User, since the class only carries names.
         */
        private User() {}
    }

    /**
     * Events rows carry both "userWsId" and "userId" as separate columns. In the Users table, by
     * contrast, "userId" is the name given to the WS id.
     */
    static class Event implements BaseColumns {
        public static final String TABLE_NAME = "Events";

        /**
         * Two date columns, "date" and "localDate", sit side by side. Which time base each holds
         * is set by the code that writes them.
         */
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_LOCAL_DATE = "localDate";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_USER_WS_ID = "userWsId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        /**
         * objectId is a single generic reference column. The table named by "type" is not fixed
         * here.
         */
        public static final String COLUMN_NAME_OBJECT_ID = "objectId";
    }

    /**
     * EventAttributes holds key/value pairs tied to an event through "eventId". Its three column
     * strings equal those of EventMetrics, so only TABLE_NAME tells the two tables apart in built
     * SQL.
     */
    static class EventAttribute implements BaseColumns {
        public static final String TABLE_NAME = "EventAttributes";

        public static final String COLUMN_NAME_EVENT_ID = "eventId";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
    }

    /**
     * EventMetrics has the same "eventId", "key", "value" layout as EventAttributes. One event can
     * have rows in both tables.
     */
    static class EventMetric implements BaseColumns {
        public static final String TABLE_NAME = "EventMetrics";

        public static final String COLUMN_NAME_EVENT_ID = "eventId";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
    }

    /**
     * Badges rows are per user ("userId") and have their own server id under "wsId".
     */
    static class Badge implements BaseColumns {
        public static final String TABLE_NAME = "Badges";
        public static final String COLUMN_NAME_WS_ID = "wsId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_THRESHOLD = "threshold";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_WON = "won";
        public static final String COLUMN_NAME_ICON_URL = "iconUrl";
        /**
         * Badges and Challenges mark pending uploads with "toUpload". CourseMaps, Programs and
         * History use "uploaded" instead. Shared upload queries must use the right string per
         * table.
         */
        public static final String COLUMN_NAME_TO_UPLOAD = "toUpload";
        /**
         * "uploadFailureDate" has the same string in Badges, Challenges, CourseMaps, History and
         * Programs.
         */
        public static final String COLUMN_NAME_UPLOAD_FAILURE_DATE = "uploadFailureDate";

        private Badge() {}
    }

    /**
     * Challenges rows store both sides of a challenge: the user and the challenger, each with ws
     * id, first name, last name and result.
     */
    static class Challenge implements BaseColumns {
        public static final String TABLE_NAME = "Challenges";
        public static final String COLUMN_NAME_WS_ID = "wsId";
        /**
         * "mapWsId" refers to a course map by its server id, not by the local CourseMaps `_id`.
         */
        public static final String COLUMN_NAME_MAP_WS_ID = "mapWsId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_USER_WS_ID = "userWsId";
        public static final String COLUMN_NAME_USER_FIRST_NAME = "userFirstName";
        public static final String COLUMN_NAME_USER_LAST_NAME = "userLastName";
        public static final String COLUMN_NAME_RESULT = "result";
        public static final String COLUMN_NAME_CHALLENGE_LAUNCH_DATE = "challengeLaunchDate";
        public static final String COLUMN_NAME_CHALLENGE_RESULT_DATE = "challengeResultDate";
        public static final String COLUMN_NAME_CHALLENGER_RESULT = "challengerResult";
        /**
         * Unlike the other WS_ID constants, the stored string is "challengerIdentifier". Raw SQL
         * written by hand must use that value, not "challengerWsId".
         */
        public static final String COLUMN_NAME_CHALLENGER_WS_ID = "challengerIdentifier";
        public static final String COLUMN_NAME_CHALLENGER_FIRST_NAME = "challengerFirstName";
        public static final String COLUMN_NAME_CHALLENGER_LAST_NAME = "challengerLastName";
        public static final String COLUMN_NAME_WON = "won";
        public static final String COLUMN_NAME_REFUSED = "refused";
        public static final String COLUMN_NAME_TO_UPLOAD = "toUpload";
        public static final String COLUMN_NAME_UPLOAD_FAILURE_DATE = "uploadFailureDate";
        public static final String COLUMN_NAME_TRAINER_CODE = "trainerCode";
        public static final String COLUMN_NAME_PROGRAM_WS_ID = "programWsId";
        /**
         * The value is "videoWsId", the same string as History.COLUMN_NAME_REALVIDEO_WS_ID, not
         * "realVideoWsId".
         */
        public static final String COLUMN_NAME_REALVIDEO_WS_ID = "videoWsId";

        private Challenge() {}
    }

    /**
     * Waypoints rows belong to a course map through "courseMapId" and are ordered by the "ind"
     * column.
     */
    static class Waypoint implements BaseColumns {
        public static final String TABLE_NAME = "Waypoints";
        public static final String COLUMN_NAME_COURSE_MAP_ID = "courseMapId";
        /**
         * Waypoints use the short names "lat" and "lng", as CourseMapPoints does. CourseMaps
         * itself uses "startLat", "startLng", "endLat", "endLng".
         */
        public static final String COLUMN_NAME_LATITUDE = "lat";
        public static final String COLUMN_NAME_LONGITUDE = "lng";
        /**
         * The stored name is "ind", the same string as Segment.COLUMN_NAME_INDEX.
         * PedalingPackageData instead uses "pedalingIndex".
         */
        public static final String COLUMN_NAME_INDEX = "ind";

        private Waypoint() {}
    }

    /**
     * CourseMaps rows carry summary figures (duration, distance, average speed) and start and end
     * points. The per-point track lives in CourseMapPoints and the waypoints in Waypoints, both
     * keyed by "courseMapId".
     */
    static class CourseMap implements BaseColumns {
        public static final String TABLE_NAME = "CourseMaps";
        public static final String COLUMN_NAME_WS_ID = "wsId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        /**
         * The constant names end in NAME, but the stored strings are just "name", "start" and
         * "end".
         */
        public static final String COLUMN_NAME_MAP_NAME = "name";
        public static final String COLUMN_NAME_START_NAME = "start";
        public static final String COLUMN_NAME_END_NAME = "end";
        public static final String COLUMN_NAME_CREATION_DATE = "creationDate";
        public static final String COLUMN_NAME_MODIFY_DATE = "modifyDate";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_AVERAGE_SPEED = "averageSpeed";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_START_LATITUDE = "startLat";
        public static final String COLUMN_NAME_START_LONGITUDE = "startLng";
        public static final String COLUMN_NAME_END_LATITUDE = "endLat";
        public static final String COLUMN_NAME_END_LONGITUDE = "endLng";
        /**
         * "challenge" and "gpsRecorded" are per-map flag columns. Programs also has a "challenge"
         * column with the same string.
         */
        public static final String COLUMN_NAME_CHALLENGE = "challenge";
        public static final String COLUMN_NAME_GPS_RECORDED = "gpsRecorded";
        public static final String COLUMN_NAME_UPLOADED = "uploaded";
        public static final String COLUMN_NAME_UPLOAD_FAILURE_DATE = "uploadFailureDate";

        private CourseMap() {}
    }

    /**
     * CourseMapPoints holds one row per recorded point of a map, with time, speed, position,
     * elevation and distance. Unlike Waypoints it has no index column, so any order comes from
     * other columns such as "time".
     */
    static class CourseMapPoint implements BaseColumns {
        public static final String TABLE_NAME = "CourseMapPoints";
        /**
         * The same "courseMapId" string links Waypoints, CourseMapPoints and History to a course
         * map.
         */
        public static final String COLUMN_NAME_COURSE_MAP_ID = "courseMapId";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_LATITUDE = "lat";
        public static final String COLUMN_NAME_LONGITUDE = "lng";
        public static final String COLUMN_NAME_ELEVATION = "elevation";
        public static final String COLUMN_NAME_DISTANCE = "distance";

        private CourseMapPoint() {}
    }

    /**
     * FailedTransactions keeps purchase records with their order id, item codes, payload, receipt
     * and state.
     */
    static class FailedTransaction implements BaseColumns {
        public static final String TABLE_NAME = "FailedTransactions";

        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_ORDER_ID = "orderId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_IN_APP_ITEM_CODE = "inAppItemCode";
        public static final String COLUMN_NAME_DEVELOPER_PAYLOAD = "developerPayload";
        public static final String COLUMN_NAME_RECEIPT = "receipt";
        /**
         * An item can be referred to three ways here: "itemWsId", "itemId" and "itemCode", besides
         * "inAppItemCode".
         */
        public static final String COLUMN_NAME_ITEM_WS_ID = "itemWsId";
        public static final String COLUMN_NAME_ITEM_ID = "itemId";
        public static final String COLUMN_NAME_ITEM_CODE = "itemCode";
        public static final String COLUMN_NAME_STATE = "state";
        /**
         * This is "uploadFailed", a different string from the "uploadFailureDate" used by the
         * other upload-tracking tables.
         */
        public static final String COLUMN_NAME_UPLOAD_FAILED = "uploadFailed";

        private FailedTransaction() {}
    }

    /**
     * HeartRateZones rows are per user and bound each zone with "lowerBound" and "upperBound".
     * HistoryHrZones and PowerZones use "min" and "max" instead.
     */
    static class HeartRateZone implements BaseColumns {
        public static final String TABLE_NAME = "HeartRateZones";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_LOWER_BOUND = "lowerBound";
        public static final String COLUMN_NAME_UPPER_BOUND = "upperBound";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COLOR = "color";

        private HeartRateZone() {}
    }

    /**
     * History has one row per training session. It holds the session totals, averages and maxima,
     * and the settings in force for it. Samples, PedalingPackageData, HistoryHrZones and
     * HistoryPowerZones hang off it.
     */
    static class History implements BaseColumns {
        public static final String TABLE_NAME = "History";
        /**
         * The value is "historyId", the same string that Samples, PedalingPackageData,
         * HistoryHrZones and HistoryPowerZones use for COLUMN_NAME_HISTORY_ID. A join between
         * History and any of them must qualify it, e.g. `History.historyId` vs
         * `Samples.historyId`.
         */
        public static final String COLUMN_NAME_WS_ID = "historyId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_OS_TYPE = "osType";
        public static final String COLUMN_NAME_OS_VERSION = "osVersion";
        public static final String COLUMN_NAME_APP_VERSION = "appVersion";
        public static final String COLUMN_NAME_VOTE = "vote";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_AVERAGE_SPEED = "averageSpeed";
        public static final String COLUMN_NAME_AVERAGE_CADENCE = "averageCadence";
        public static final String COLUMN_NAME_AVERAGE_HEART_RATE = "averageHeartRate";
        public static final String COLUMN_NAME_AVERAGE_POWER = "averagePower";
        public static final String COLUMN_NAME_MAX_SPEED = "maxSpeed";
        public static final String COLUMN_NAME_MAX_CADENCE = "maxCadence";
        public static final String COLUMN_NAME_MAX_HEART_RATE = "maxHeartRate";
        public static final String COLUMN_NAME_INITIAL_HEART_RATE = "initialHeartRate";
        public static final String COLUMN_NAME_MAX_POWER = "maxPower";
        public static final String COLUMN_NAME_INITIAL_POWER = "initialPower";
        public static final String COLUMN_NAME_CALORIES = "calories";
        public static final String COLUMN_NAME_REALVIDEO_WS_ID = "videoWsId";
        public static final String COLUMN_NAME_NORMALIZED_POWER = "normalizedPower";
        /**
         * The value "ftp" here and "FTP" in Parameters differ only in case. SQLite matches column
         * names without regard to case, so both refer to their own table's column either way.
         */
        public static final String COLUMN_NAME_FTP = "ftp";
        public static final String COLUMN_NAME_BIKER_CATEGORY = "bikerCategory";
        public static final String COLUMN_NAME_THRESHOLD_HEART_RATE = "thresholdHeartRate";
        public static final String COLUMN_NAME_THRESHOLD_POWER = "thresholdPower";
        public static final String COLUMN_NAME_TARGET_HEART_RATE = "targetHeartRate";
        public static final String COLUMN_NAME_TARGET_POWER = "targetPower";
        /**
         * Programs are linked twice, by local "programId" and by "programWsId". Course maps are
         * linked the same way, by "courseMapId" and "courseMapWsId".
         */
        public static final String COLUMN_NAME_PROGRAM_ID = "programId";
        public static final String COLUMN_NAME_PROGRAM_WS_ID = "programWsId";
        public static final String COLUMN_NAME_PROGRAM_TYPE = "programType";
        public static final String COLUMN_NAME_COURSE_MAP_ID = "courseMapId";
        public static final String COLUMN_NAME_COURSE_MAP_WS_ID = "courseMapWsId";
        public static final String COLUMN_NAME_CHALLENGE_ENABLED = "challengeEnabled";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_MAX_ANAEROBIC_POWER = "maxAnaerobicPower";
        public static final String COLUMN_NAME_CRITICAL_POWER = "criticalPower";
        public static final String COLUMN_NAME_CRITICAL_HEART_RATE = "criticalHeartRate";
        public static final String COLUMN_NAME_THRESHOLD_VOX = "thresholdVox";
        public static final String COLUMN_NAME_MAX_VOX = "maxVox";
        public static final String COLUMN_NAME_UPLOADED = "uploaded";
        /**
         * "power", "heartRate", "speed" and "cadence" are single columns on the session row.
         * Per-second values live in Samples instead.
         */
        public static final String COLUMN_NAME_POWER = "power";
        public static final String COLUMN_NAME_HEART_RATE = "heartRate";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_CADENCE = "cadence";
        public static final String COLUMN_NAME_MAX_VOX_WEIGHT = "maxVoxWeight";
        public static final String COLUMN_NAME_THRESHOLD_VOX_WEIGHT = "thresholdVoxWeight";
        /**
         * "internalId" is a separate column from `_id` and from the ws id stored under
         * "historyId".
         */
        public static final String COLUMN_NAME_INTERNAL_ID = "internalId";
        public static final String COLUMN_NAME_WEIGHT = "weight";
        public static final String COLUMN_NAME_TRAINER_CODE = "trainerCode";
        public static final String COLUMN_NAME_CONNECTION_TYPE = "connectionType";
        /**
         * "pedalingOffset" has the same string as Parameter.COLUMN_NAME_PEDALING_OFFSET.
         */
        public static final String COLUMN_NAME_PEDALING_OFFSET = "pedalingOffset";
        public static final String COLUMN_NAME_UPLOAD_FAILURE_DATE = "uploadFailureDate";

        private History() {}
    }

    /**
     * PedalingPackageData rows belong to a session through "historyId". Each row carries cadence,
     * speed, resistance, heart rate and a power column.
     */
    static class PedalingPackageData implements BaseColumns {
        public static final String TABLE_NAME = "PedalingPackageData";
        public static final String COLUMN_NAME_HISTORY_ID = "historyId";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_DATE = "date";
        /**
         * The stored name is "pedalingIndex", not the "ind" used by Waypoints and ProgramSegments.
         */
        public static final String COLUMN_NAME_INDEX = "pedalingIndex";
        public static final String COLUMN_NAME_CADENCE = "cadence";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_RESISTANCE = "resistance";
        public static final String COLUMN_NAME_HEART_RATE = "heartRate";
        /**
         * The constant is POWERS but the column is "powerValues". It is a single column, so its
         * contents hold several values in whatever encoding the writer uses.
         */
        public static final String COLUMN_NAME_POWERS = "powerValues";

        private PedalingPackageData() {}
    }

    /**
     * Parameters holds per-user settings: units, sensor pairings for power, belt, cadence and
     * trainer (address, device name and sensor type), and rider and pedalling options.
     */
    static class Parameter implements BaseColumns {
        public static final String TABLE_NAME = "Parameters";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_DISTANCE_UNIT = "distanceUnit";
        public static final String COLUMN_NAME_CIRCUMFERENCE = "circumference";
        public static final String COLUMN_NAME_MAX_HEART_RATE = "maxHeartRate";
        public static final String COLUMN_NAME_LANGUAGE = "language";
        public static final String COLUMN_NAME_POWER_OFFSET = "powerOffset";
        public static final String COLUMN_NAME_POWER_ADDRESS = "powerAddress";
        public static final String COLUMN_NAME_POWER_DEVICE_NAME = "powerDeviceName";
        public static final String COLUMN_NAME_POWER_SENSOR_TYPE = "powerSensorType";
        public static final String COLUMN_NAME_BELT_ADDRESS = "beltAddress";
        public static final String COLUMN_NAME_BELT_DEVICE_NAME = "beltDeviceName";
        /**
         * The constant says BELT but the stored string is "heartRateSensorType".
         */
        public static final String COLUMN_NAME_BELT_SENSOR_TYPE = "heartRateSensorType";
        public static final String COLUMN_NAME_CADENCE_ADDRESS = "cadenceAddress";
        public static final String COLUMN_NAME_CADENCE_DEVICE_NAME = "cadenceDeviceName";
        public static final String COLUMN_NAME_CADENCE_SENSOR_TYPE = "cadenceSensorType";
        public static final String COLUMN_NAME_TRAINER_ADDRESS = "trainerAddress";
        public static final String COLUMN_NAME_TRAINER_DEVICE_NAME = "trainerDeviceName";
        /**
         * The constant says TRAINER but the stored string is "speedCadenceSensorType".
         */
        public static final String COLUMN_NAME_TRAINER_SENSOR_TYPE = "speedCadenceSensorType";
        /**
         * The stored name is upper-case "FTP", unlike every other column string here.
         */
        public static final String COLUMN_NAME_FTP = "FTP";
        public static final String COLUMN_NAME_BIRTH_DATE = "birthDate";
        /**
         * Both "birthDate" and "age" are stored, as separate columns.
         */
        public static final String COLUMN_NAME_AGE = "age";
        public static final String COLUMN_NAME_WEIGHT_UNIT = "weightUnit";
        public static final String COLUMN_NAME_WEIGHT = "weight";
        public static final String COLUMN_NAME_PEDALING_OFFSET = "pedalingOffset";
        public static final String COLUMN_NAME_IS_POWER_CTF = "isPowerCTF";
        public static final String COLUMN_NAME_IS_CADENCE_ONLY = "isCadenceOnly";
        public static final String COLUMN_NAME_IS_SPEED_ONLY = "isSpeedOnly";
        public static final String COLUMN_NAME_HAS_POWER_OFFSET = "hasPowerOffset";
        public static final String COLUMN_NAME_TRIAL = "trial";
        public static final String COLUMN_NAME_CHAINRING_TEETH = "chainringTeeth";
        public static final String COLUMN_NAME_COG_TEETH = "cogTeeth";
        public static final String COLUMN_NAME_PEDALING_HF_ANALYIS = "pedalingHfAnalysis";
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modificationDate";
        public static final String COLUMN_NAME_PEDALING_NUMBER = "pedalingNumber";
        /**
         * "pedalingColors" and "trainingTemplates" are single columns, so any list they hold is
         * packed into one value.
         */
        public static final String COLUMN_NAME_PEDALING_COLORS = "pedalingColors";
        public static final String COLUMN_NAME_PEDALING_CHART_TYPE = "pedalingChartType";
        public static final String COLUMN_NAME_PEDALING_MINIMUM_RESISTANCE = "pedalingMinimumResistance";
        public static final String COLUMN_NAME_TOTAL_SECONDS_USED = "totalSecondsUsed";
        public static final String COLUMN_NAME_TRAINING_TEMPLATES = "trainingTemplates";
        public static final String COLUMN_NAME_SOCIAL_ENABLED = "socialEnabled";
        public static final String COLUMN_NAME_LAST_DAY_USED = "lastDayUsed";

        private Parameter() {}
    }

    /**
     * Programs rows are per user, grouped by "folder". Their segments live in ProgramSegments,
     * linked by "programId".
     */
    static class Program implements BaseColumns {
        public static final String TABLE_NAME = "Programs";
        public static final String COLUMN_NAME_WS_ID = "wsId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_FOLDER = "folder";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_NOTES = "notes";
        /**
         * Programs has "modifyDate" but no creation date, unlike CourseMaps, which has both.
         */
        public static final String COLUMN_NAME_MODIFY_DATE = "modifyDate";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TOTAL_MINUTES = "totalMinutes";
        public static final String COLUMN_NAME_AVERAGE_SLOPE = "averageSlope";
        public static final String COLUMN_NAME_AVERAGE_POWER = "averagePower";
        public static final String COLUMN_NAME_TOTAL_DISTANCE = "totalDistance";
        public static final String COLUMN_NAME_UPLOADED = "uploaded";
        public static final String COLUMN_NAME_CHALLENGE = "challenge";
        public static final String COLUMN_NAME_PROGRESSIVE = "progressive";
        public static final String COLUMN_NAME_TOTAL_WORK = "totalWork";
        public static final String COLUMN_NAME_UPLOAD_FAILURE_DATE = "uploadFailureDate";

        private Program() {}
    }

    /**
     * HistoryHrZones keeps the heart-rate zones as they were for one session, keyed by
     * "historyId". Later edits to HeartRateZones therefore need not change past sessions.
     */
    static class HistoryHRZone implements BaseColumns {
        public static final String TABLE_NAME = "HistoryHrZones";
        public static final String COLUMN_NAME_HISTORY_ID = "historyId";
        public static final String COLUMN_NAME_MIN = "min";
        public static final String COLUMN_NAME_MAX = "max";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COLOR = "color";

        private HistoryHRZone() {}
    }

    /**
     * HistoryPowerZones mirrors HistoryHrZones column for column ("historyId", "min", "max",
     * "name", "color"), so only TABLE_NAME tells them apart.
     */
    static class HistoryPowerZone implements BaseColumns {
        public static final String TABLE_NAME = "HistoryPowerZones";
        public static final String COLUMN_NAME_HISTORY_ID = "historyId";
        public static final String COLUMN_NAME_MIN = "min";
        public static final String COLUMN_NAME_MAX = "max";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COLOR = "color";
    }

    /**
     * Trainers rows describe a user's trainer device: code, type, family, name, serial data, level
     * range, connection flags and a set of numeric columns.
     */
    static class Trainer implements BaseColumns {
        public static final String TABLE_NAME = "Trainers";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_FAMILY = "family";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SERIAL_UNIT = "serialUnit";
        /**
         * Three serial columns coexist: "serialUnit", "serial" and "serialString".
         */
        public static final String COLUMN_NAME_SERIAL = "serial";
        public static final String COLUMN_NAME_SERIAL_STRING = "serialString";
        public static final String COLUMN_NAME_LEVELS = "levels";
        public static final String COLUMN_NAME_MINLEVEL = "minLevel";
        public static final String COLUMN_NAME_FTMS = "ftms";
        public static final String COLUMN_NAME_FTMS_RW = "ftmsRw";
        public static final String COLUMN_NAME_P1 = "p1";
        public static final String COLUMN_NAME_P2 = "p2";
        public static final String COLUMN_NAME_P3 = "p3";
        public static final String COLUMN_NAME_A = "a";
        public static final String COLUMN_NAME_B = "b";
        public static final String COLUMN_NAME_C = "c";
        public static final String COLUMN_NAME_D = "d";
        public static final String COLUMN_NAME_UNIT = "unit";
        public static final String COLUMN_NAME_EVENTS_NUMBER = "eventsNumber";
        /**
         * This is the only column string in snake case, "conconi_level". Hand-written SQL must
         * match it exactly apart from letter case.
         */
        public static final String COLUMN_NAME_CONCONI_LEVEL = "conconi_level";
        public static final String COLUMN_NAME_BLE_NAME = "bleName";
        public static final String COLUMN_NAME_FTP_TEST_LEVEL = "ftpTestLevel";
        public static final String COLUMN_NAME_GEAR_CADENCE = "gearCadence";
        public static final String COLUMN_NAME_ROLL_DIAMETER = "rollDiameter";

        private Trainer() {}
    }

    /**
     * The table is stored as "ProgramSegments", not "Segments". Always use TABLE_NAME rather than
     * the class name in SQL.
     */
    static class Segment implements BaseColumns {
        public static final String TABLE_NAME = "ProgramSegments";
        public static final String COLUMN_NAME_PROGRAM_ID = "programId";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_SLOPE = "slope";
        public static final String COLUMN_NAME_POWER = "power";
        public static final String COLUMN_NAME_HEART_RATE = "heartRate";
        /**
         * Segments keep their order within a program in "ind", the same string as
         * Waypoint.COLUMN_NAME_INDEX.
         */
        public static final String COLUMN_NAME_INDEX = "ind";

        private Segment() {}
    }

    /**
     * StatRows rows record, per user, a training type with a date and a time, plus a "sent"
     * column.
     */
    static class StatRow implements BaseColumns {
        public static final String TABLE_NAME = "StatRows";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TRAINING_TYPE = "trainingType";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TIME = "time";
        /**
         * "sent" has the same string as Stat.COLUMN_NAME_SENT.
         */
        public static final String COLUMN_NAME_SENT = "sent";

        private StatRow() {}
    }

    /**
     * Videos rows are per user and keyed to the server by "identifier", not "wsId" as in most
     * other tables. They hold route figures, display sizes, purchase data and rating counts.
     */
    static class Video implements BaseColumns {
        public static final String TABLE_NAME = "Videos";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_ELEVATION_GAIN = "elevationGain";
        public static final String COLUMN_NAME_MAX_SLOPE = "maxSlope";
        public static final String COLUMN_NAME_MIN_SLOPE = "minSlope";
        public static final String COLUMN_NAME_AVERAGE_SLOPE = "averageSlope";
        public static final String COLUMN_NAME_CREATION_DATE = "creationDate";
        public static final String COLUMN_NAME_UPLOAD_DATE = "uploadDate";
        /**
         * "start" and "end" have the same strings as the CourseMaps name columns.
         */
        public static final String COLUMN_NAME_START = "start";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_WIDTH = "width";
        public static final String COLUMN_NAME_HEIGHT = "height";
        public static final String COLUMN_NAME_FRAME = "frame";
        public static final String COLUMN_NAME_MAP = "map";
        public static final String COLUMN_NAME_ALTITUDE_PROFILE = "altitudeProfile";
        public static final String COLUMN_NAME_ELITE_VIDEO = "eliteVideo";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_PURCHASED = "purchased";
        public static final String COLUMN_NAME_FILE_SIZE = "fileSize";
        public static final String COLUMN_NAME_RESOLUTION = "resolution";
        /**
         * "ratesCount" and "totalRate" are stored apart. Any average is derived from them, e.g. 3
         * rates totalling 12 give 4.
         */
        public static final String COLUMN_NAME_SEGMENTS_COUNT = "segmentsCount";
        public static final String COLUMN_NAME_RATES_COUNT = "ratesCount";
        public static final String COLUMN_NAME_TOTAL_RATE = "totalRate";
        public static final String COLUMN_NAME_IN_APP_ITEM_CODE = "inAppItemCode";
        public static final String COLUMN_NAME_PURCHASE_RECEIPT = "purchaseReceipt";

        private Video() {}
    }

    /**
     * PowerZones is the per-user set of power zones. It uses the same "min", "max", "name",
     * "color" strings as HistoryPowerZones, but is keyed by "userId" instead of "historyId".
     */
    static class PowerZone implements BaseColumns {
        public static final String TABLE_NAME = "PowerZones";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_MIN = "min";
        public static final String COLUMN_NAME_MAX = "max";
    }

    /**
     * Stats rows record, per user and device, total time overall and per training mode, plus a
     * "sent" column.
     */
    static class Stat implements BaseColumns {
        public static final String TABLE_NAME = "Stats";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_DEVICE_UUID = "deviceUuid";
        public static final String COLUMN_NAME_DEVICE_TYPE = "deviceType";
        public static final String COLUMN_NAME_TRAINER_TYPE = "trainerType";
        public static final String COLUMN_NAME_TRAINER_NAME = "trainerName";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_TOTAL_TIME = "totalTime";
        /**
         * Each totalTime* column here pairs with a Users total* counter of the same mode, e.g.
         * "totalTimeConconiTest" and "totalConconiTest". They are distinct strings in distinct
         * tables.
         */
        public static final String COLUMN_NAME_TOTAL_TIME_VIDEO_COURSE = "totalTimeVideoCourse";
        public static final String COLUMN_NAME_TOTAL_TIME_LEVEL_MODE = "totalTimeLevelMode";
        public static final String COLUMN_NAME_TOTAL_TIME_PROGRAM_MODE = "totalTimeProgramMode";
        public static final String COLUMN_NAME_TOTAL_TIME_POWER_MODE = "totalTimePowerMode";
        public static final String COLUMN_NAME_TOTAL_TIME_TRAINING_TEST = "totalTimeTrainingTest";
        public static final String COLUMN_NAME_TOTAL_TIME_CONCONI_TEST = "totalTimeConconiTest";
        public static final String COLUMN_NAME_TOTAL_TIME_COURSE_MAP = "totalTimeCourseMap";
        public static final String COLUMN_NAME_TOTAL_TIME_PEDALING = "totalTimePedaling";
        public static final String COLUMN_NAME_SENT = "sent";

        private Stat() {}
    }

    /**
     * Samples holds the time series of a session, one row per "time" value, linked to History
     * through "historyId".
     */
    static class Sample implements BaseColumns {
        public static final String TABLE_NAME = "Samples";
        public static final String COLUMN_NAME_HISTORY_ID = "historyId";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_POWER = "power";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_HEART_RATE = "heartRate";
        public static final String COLUMN_NAME_CADENCE = "cadence";
        /**
         * "cadenceTarget" is stored per sample, next to the measured "cadence".
         */
        public static final String COLUMN_NAME_CADENCE_TARGET = "cadenceTarget";
        /**
         * "difficultyCoefficient" is a per-sample numeric column. Its scale is set by the code
         * that writes it.
         */
        public static final String COLUMN_NAME_DIFFICULTY_COEFFICIENT = "difficultyCoefficient";

        private Sample() {}
    }
}
