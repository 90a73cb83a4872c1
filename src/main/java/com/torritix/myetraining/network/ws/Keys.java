/*
 * Defines fixed string keys, grouped into one nested holder class per kind of record: trainers,
 * events, contracts, purchases, challenges, maps, programs, training history, settings, videos,
 * errors and more. Each nested class holds only static final String constants initialised from
 * literals, so nothing here keeps state or needs calls in a set order. Because the values are
 * compile-time constants, javac copies them into every class that reads them, so classes that read
 * a changed value must be recompiled. Many constant names differ from the strings they hold, and
 * the string is what ends up in any data built with them.
 */
package com.torritix.myetraining.network.ws;

/**
 * Package-private, so only code in this package can reach the nested holders, even though each of
 * them is declared public.
 */
class Keys {

    /**
     * The private constructor blocks instances; Keys only serves as a namespace for the holders
     * below.
     */
    private Keys() {}

    /**
     * Keys for a trainer unit record; UNIT_TYPE holds the bare string "type", which Event,
     * Contract, Program, Badge and others also use.
     */
    public static class Trainer {
        public static final String NAME = "name";
        public static final String UNIT_TYPE = "type";
        public static final String FIRMWARES = "firmwares";
        public static final String HARDWARE_REVISION ="hardwareRevision";
        /**
         * This TRAINER_CODE holds a different string from the TRAINER_CODE constants of Challenge,
         * History and Settings, which all hold "trainerCode", so the two cannot stand in for each
         * other.
         */
        public static final String TRAINER_CODE = "eliteTrainerCode";
        public static final String ID = "id";

        /**
         * A private constructor, used by most holders here, means no code outside Keys can create
         * an instance; the constants are read statically.
         */
        private Trainer() {}
    }

    /**
     * EventAttribute and EventMetric hold identical strings, "key" and "value", so entries built
     * with one set match the other; they are still separate classes, so editing one does not
     * change the other.
     */
    public static class EventAttribute {
        public static final String VALUE = "value";
        public static final String KEY = "key";

        private EventAttribute() {}
    }

    public static class EventMetric {
        public static final String KEY = "key";
        public static final String VALUE = "value";

        private EventMetric() {}
    }

    /**
     * Several names differ from their strings here: OBJECT_ID holds "id", USER_WS_ID holds
     * "userId" and OS_VERSION holds plain "version", the same string as Contract.VERSION.
     */
    public static class Event {
        public static final String TYPE = "type";
        public static final String APP_VERSION = "appVersion";
        public static final String ATTRIBUTES = "attributes";
        public static final String OBJECT_ID = "id";
        public static final String USER_WS_ID = "userId";
        public static final String METRICS = "metrics";
        /**
         * DATE and LOCAL_DATE are two separate keys, so a record can carry both values side by
         * side.
         */
        public static final String DATE = "date";
        public static final String LOCAL_DATE = "localDate";
        public static final String SECONDS = "seconds";
        public static final String PLATFORM = "platform";
        public static final String OS_VERSION = "version";

        private Event() {}
    }

    /**
     * Contract has both DATE and ACCEPT_DATE, and both VERSION and ACCEPTED_VERSION, each pair
     * with distinct strings; using one in place of the other targets a different field.
     */
    public static class Contract {
        public static final String TYPE = "type";
        public static final String ID = "id";
        public static final String URL = "url";
        public static final String VERSION = "version";
        public static final String ACCEPTED_VERSION = "acceptedVersion";
        public static final String ACCEPT_DATE = "acceptDate";
        public static final String DATE = "date";

        private Contract() {}
    }

    /**
     * Its two strings are identical to ENABLED_TEACHERS_IDS and ALL_TEACHERS_ENABLED in Settings;
     * the values are written twice rather than shared, so a change made in one group must be
     * copied to the other to keep them equal.
     */
    public static class EnabledTeachers {
        public static final String ENABLED_TEACHERS_IDS = "enabledTeachersIds";
        public static final String ALL_TEACHERS_ENABLED = "allTeachersEnabled";
    }

    public static class Teacher {
        public static final String ID = "id";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        /**
         * ENABLED holds "enabled", a separate key from the "allTeachersEnabled" flag in
         * EnabledTeachers and Settings.
         */
        public static final String ENABLED = "enabled";

        private Teacher() {}
    }

    public static class CouponActivated {
        /**
         * TERM_DATE holds "termDate", the same string that Subscription.END_DATE holds under a
         * different constant name.
         */
        public static final String TERM_DATE = "termDate";
        public static final String TYPE = "type";
        public static final String CODE = "code";
        public static final String ITEM_NAME = "itemName";

        private CouponActivated() {}
    }

    /**
     * Keys for one purchase order row; ID, ITEM_ID, ITEM_TYPE and ITEM_CODE all hold distinct
     * strings, so the row's own id never collides with the item fields.
     */
    public static class PurchaseOrderRow {
        public static final String LICENSE_COUNTER = "licenseCounter";
        public static final String COMPUTER_FOOTPRINT = "computerFootprint";
        public static final String TRAINER_UNIT_TYPE = "trainerUnitType";
        public static final String TRAINER_SERIAL_NUMBER = "trainerSerialNumber";
        public static final String SOFTWARE_VERSION = "softwareVersion";
        public static final String ID = "id";
        public static final String ITEM_ID = "itemId";
        public static final String ITEM_TYPE = "itemType";
        public static final String ITEM_CODE = "itemCode";
        public static final String QUANTITY = "quantity";
        public static final String PRICE = "price";

        private PurchaseOrderRow() {}
    }

    public static class PurchaseOrder {
        public static final String ID = "id";
        /**
         * USER_ID holds "userId", the same string as Event.USER_WS_ID, PushToken.USER_ID,
         * MapRace.USER_ID, WsTransaction.USER_ID, History.USER_ID and Comment.USER_ID.
         */
        public static final String USER_ID = "userId";
        public static final String DATE = "date";
        public static final String ROWS = "rows";

        private PurchaseOrder() {}
    }

    public static class PushToken {
        public static final String TOKEN = "token";
        /**
         * PLATFORM holds "platform", equal to Event.PLATFORM.
         */
        public static final String PLATFORM = "platform";
        public static final String USER_ID = "userId";

        private PushToken() {}
    }

    public static class UserRanking {
        /**
         * WON holds "win", unlike the "won" held by ChallengeStats.WON and Challenge.WON, so code
         * matching on "won" would not find this field.
         */
        public static final String WON = "win";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        /**
         * WS_ID holds the snake-case "user_id", unlike the camel-case "userId" used for user
         * references in other groups.
         */
        public static final String WS_ID = "user_id";
        public static final String EMAIL = "email";
        public static final String LOST = "lost";
        public static final String POINTS = "points";

        private UserRanking() {}
    }

    /**
     * Five counter keys; LOST and WON hold the same strings as UserRanking.LOST and Challenge.WON
     * respectively.
     */
    public static class ChallengeStats {
        public static final String LAUNCHED = "launched";
        public static final String LOST = "lost";
        public static final String RECEIVED = "received";
        public static final String REFUSED = "refused";
        public static final String WON = "won";

        private ChallengeStats() {}
    }

    public static class Challenge {
        /**
         * WS_ID and REALVIDEO_WS_ID below both hold "id", so either constant yields the same key.
         */
        public static final String WS_ID = "id";

        public static final String CHALLENGER = "challenger";
        public static final String USER = "user";
        public static final String TRAINER_CODE = "trainerCode";
        public static final String PROGRAM_WS_ID = "programId";
        public static final String MAP_WS_ID = "mapId";
        public static final String REALVIDEO_WS_ID = "id";
        /**
         * LAUNCH_DATE and RESULT_DATE carry a "challenge" prefix in their strings, while RESULT
         * and CHALLENGER_RESULT do not.
         */
        public static final String LAUNCH_DATE = "challengeLaunchDate";
        public static final String RESULT = "result";
        public static final String RESULT_DATE = "challengeResultDate";
        public static final String CHALLENGER_RESULT = "challengerResult";
        public static final String WON = "won";
        public static final String REFUSED = "refused";
        /**
         * REALVIDEO holds "video", a different string from History.REALVIDEO_WS_ID, which holds
         * "videoId".
         */
        public static final String REALVIDEO = "video";

        private Challenge() {}
    }

    public static class Coupon {
        /**
         * CODE holds "code", the same string as CouponActivated.CODE, Receipt.CODE,
         * Subscription.CODE and Error.ERROR_CODE.
         */
        public static final String CODE = "code";

        private Coupon() {}
    }

    /**
     * Shares its LATITUDE and LONGITUDE strings with MapRacePoint; INDEX holds "index", the same
     * string as HistorySample.INDEX.
     */
    public static class MapRaceWaypoint {
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String INDEX = "index";

        private MapRaceWaypoint() {}
    }

    public static class MapRacePoint {
        public static final String DISTANCE = "distance";
        /**
         * ELEVATION holds "altitude", so the word "elevation" never appears as a key in this
         * group.
         */
        public static final String ELEVATION = "altitude";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String SPEED = "speed";
        public static final String TIME = "time";

        private MapRacePoint() {}
    }

    /**
     * Several names differ from their strings: NAME is "title", DISTANCE is "totalDistance",
     * CREATION_DATE is "date" and GPS_RECORDED is "gps".
     */
    public static class MapRace {
        public static final String USER_ID = "userId";
        public static final String MODIFY_DATE = "modifyDate";
        public static final String DELETED = "deleted";
        public static final String GPS_RECORDED = "gps";
        public static final String NAME = "title";
        public static final String START_NAME = "start";
        public static final String END_NAME = "end";
        public static final String DISTANCE = "totalDistance";
        public static final String CREATION_DATE = "date";
        public static final String WAYPOINTS = "waypoints";
        public static final String POINTS = "points";
        /**
         * WS_ID holds "_id" with a leading underscore, as in Program and History, unlike the plain
         * "id" of Badge, Challenge, User and WsTransaction.
         */
        public static final String WS_ID = "_id";
        public static final String NOTES = "notes";

        private MapRace() {}
    }

    /**
     * HR holds "heartRate", the same string as HistorySample.HEART_RATE and History.HEART_RATE;
     * SECONDS holds the same string as Event.SECONDS.
     */
    public static class ProgramSegment {
        public static final String SLOPE = "slope";
        public static final String DISTANCE = "distance";
        public static final String POWER = "power";
        public static final String SECONDS = "seconds";
        public static final String HR = "heartRate";

        private ProgramSegment() {}
    }

    /**
     * WS_ID, MODIFY_DATE and DELETED hold the same three strings as in MapRace, so both groups
     * share these keys.
     */
    public static class Program {
        public static final String WS_ID = "_id";
        public static final String MODIFY_DATE  = "modifyDate";
        public static final String DELETED = "deleted";
        public static final String NAME = "name";
        public static final String FOLDER = "folder";
        public static final String SEGMENTS = "segments";
        public static final String TOTAL_SECONDS = "totalSeconds";
        public static final String AVERAGE_SLOPE = "averageSlope";
        public static final String AVERAGE_POWER = "averagePower";
        /**
         * TOTAL_DISTANCE holds "totalDistance", the same string MapRace.DISTANCE and
         * HistoryStatistics.TOTAL_DISTANCE hold.
         */
        public static final String TOTAL_DISTANCE = "totalDistance";
        public static final String TOTAL_WORK = "totalWork";
        public static final String TYPE = "type";
        public static final String NOTES = "notes";

        private Program() {}
    }

    /**
     * Holds a single key, "timestamp".
     */
    public static class Timestamp {
        public static final String TIMESTAMP = "timestamp";

        private Timestamp() {}
    }

    public static class Badge {
        /**
         * WS_ID holds plain "id", not the "_id" used by Program, MapRace and History.
         */
        public static final String WS_ID = "id";

        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String THRESHOLD = "threshold";
        public static final String ICON_URL = "iconUrl";

        private Badge() {}
    }

    /**
     * Carries both ITEM_CODE and IN_APP_ITEM_CODE, whose strings also appear in Receipt; RECEIPT
     * holds "receipt", equal to Receipt.RECEIPT.
     */
    public static class WsTransaction {
        public static final String WS_ID = "id";
        public static final String USER_ID = "userId";
        public static final String DATE = "date";
        public static final String ITEM_CODE = "itemCode";
        public static final String IN_APP_ITEM_CODE = "inAppItemCode";
        public static final String SOURCE = "source";
        public static final String RECEIPT = "receipt";
        public static final String VIDEO_ID = "videoId";
        public static final String VIDEO_NAME = "videoName";
        public static final String TRANSACTION_ID = "transactionId";

        private WsTransaction() {}
    }

    /**
     * NAME holds "firstName" and SURNAME holds "lastName", the same strings that Teacher and
     * UserRanking expose as FIRST_NAME and LAST_NAME.
     */
    public static class User {
        public static final String WS_ID = "id";
        public static final String NAME = "firstName";
        public static final String SURNAME = "lastName";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        /**
         * COUNTRY_CODE holds "countryCode", the same string as Country.CODE, while PROVINCE holds
         * "province" rather than Province's "stateCode" or "stateName".
         */
        public static final String COUNTRY_CODE = "countryCode";
        public static final String PROVINCE = "province";
        public static final String CITY = "city";
        public static final String ADDRESS = "address";
        public static final String ZIP_CODE = "zipCode";
        public static final String GENDER = "gender";
        public static final String TAX_CODE = "taxCode";
        /**
         * CONTRACTS_ACCEPT_DATE holds "contractsAcceptDate", a separate key from
         * Contract.ACCEPT_DATE, which holds "acceptDate".
         */
        public static final String CONTRACTS_ACCEPT_DATE = "contractsAcceptDate";

        private User() {}
    }

    public static class Subscription {

        public static final String CODE = "code";
        public static final String DATE = "date";
        /**
         * END_DATE holds "termDate", not "endDate"; CouponActivated.TERM_DATE holds the same
         * string.
         */
        public static final String END_DATE = "termDate";
        public static final String EMAIL = "email";
        public static final String LINKED_EMAILS = "linkedEmails";

        private Subscription() {}
    }

    /**
     * DATE, DEVICE_UUID and TIME here each hold a single lowercase word or camel-case phrase;
     * DEVICE_UUID matches Stat.DEVICE_UUID.
     */
    public static class StatRow {
        public static final String DATE = "date";
        public static final String DEVICE_UUID = "deviceUuid";
        public static final String TIME = "time";
        public static final String TRAINING_TYPE = "trainingType";

        private StatRow() {}
    }

    /**
     * The TOTAL_TIME_* strings are each the constant name in camel case, for example
     * TOTAL_TIME_POWER_MODE holds "totalTimePowerMode".
     */
    public static class Stat {
        public static final String TRAINER_NAME = "trainerName";
        public static final String DEVICE_UUID = "deviceUuid";
        public static final String DEVICE_TYPE = "deviceType";
        public static final String DEVICE_VERSION = "deviceVersion";
        public static final String TRAINER_TYPE = "trainerType";
        public static final String TOTAL_TIME = "totalTime";
        /**
         * This string reads "totalTimeCourseMap", while HistoryStatistics.TOTAL_COURSE_MAP holds
         * "totalMapsCourse"; the two groups do not share a key for this total.
         */
        public static final String TOTAL_TIME_COURSE_MAP = "totalTimeCourseMap";
        public static final String TOTAL_TIME_VIDEO_COURSE = "totalTimeVideoCourse";
        public static final String TOTAL_TIME_PEDALING = "totalTimePedaling";
        public static final String TOTAL_TIME_CONCONI_TEST = "totalTimeConconiTest";
        public static final String TOTAL_TIME_POWER_MODE = "totalTimePowerMode";
        public static final String TOTAL_TIME_LEVEL_MODE = "totalTimeLevelMode";
        public static final String TOTAL_TIME_PROGRAM_MODE = "totalTimeProgramMode";
        public static final String TOTAL_TIME_TRAINING_TEST = "totalTimeTrainingTest";

        private Stat() {}
    }

    public static class Settings {
        /**
         * MODIFICATION_DATE holds "settingsDate" and MAX_HEART_RATE holds "hrMax", so neither
         * string follows its constant name.
         */
        public static final String MODIFICATION_DATE = "settingsDate";
        public static final String BIRTH_DATE = "birthDate";
        public static final String AGE = "age";
        public static final String WEIGHT = "weight";
        public static final String FTP = "ftp";
        public static final String MAX_HEART_RATE = "hrMax";
        public static final String APP_LANGUAGE = "appLanguage";
        public static final String TRAINER_CODE = "trainerCode";
        public static final String PEDALING_COLORS = "pedalingColors";
        public static final String PEDALING_HF_ANALYSIS = "pedalingHFAnalysis";
        public static final String PEDALING_OFFSET = "pedalingOffset";
        public static final String PEDALING_NUMBER = "pedalingNumber";
        public static final String PEDALING_CHART_TYPE = "pedalingChartType";
        public static final String PEDALING_MINIMUM_RESISTANCE = "pedalingMinimumResistance";
        /**
         * DISTANCE_UNITS and WEIGHT_UNITS hold the singular "distanceUnit" and "weightUnit".
         */
        public static final String DISTANCE_UNITS = "distanceUnit";
        public static final String WEIGHT_UNITS = "weightUnit";
        public static final String HR_ZONES = "hrZones";
        public static final String POWER_ZONES = "powerZones";
        public static final String TRAINING_TEMPLATES = "trainingTemplates";
        public static final String TEMPLATE_INDEX = "templateIndex";
        /**
         * TEMPLATE_MODE holds bare "mode" and TEMPLATE_FIELD_TYPES holds "fieldTypes"; neither
         * string carries the template prefix that their constant names share.
         */
        public static final String TEMPLATE_MODE = "mode";
        public static final String TEMPLATE_FIELD_TYPES = "fieldTypes";
        /**
         * These two strings repeat those in EnabledTeachers; keep both groups equal when either
         * changes.
         */
        public static final String ENABLED_TEACHERS_IDS = "enabledTeachersIds";
        public static final String ALL_TEACHERS_ENABLED = "allTeachersEnabled";
        public static final String ELITE_STUDIO_ENABLE_DATE = "eliteStudioEnableDate";

        private Settings() {}
    }

    /**
     * CODE, ITEM_CODE and IN_APP_ITEM_CODE are three distinct strings; IN_APP_ITEM_CODE is also
     * defined in WsTransaction, RealVideo and Package with the same value.
     */
    public static class Receipt {
        public static final String IN_APP_ITEM_CODE = "inAppItemCode";
        public static final String CODE = "code";
        public static final String RECEIPT = "receipt";
        public static final String DEVELOPER_PAYLOAD = "developerPayload";
        public static final String ITEM_CODE = "itemCode";

        private Receipt() {}
    }

    public static class RealVideo {
        public static final String DESCRIPTION = "description";
        public static final String FILE_SIZE = "fileSize";
        public static final String START = "start";
        public static final String END = "end";
        public static final String FRAME = "frame";
        public static final String MIN_SLOPE = "minSlope";
        public static final String MAX_SLOPE = "maxSlope";
        public static final String AVERAGE_SLOPE = "averageSlope";
        public static final String UPLOAD_DATE = "uploadDate";
        public static final String COUNTRY = "country";
        public static final String ELEVATION_GAIN = "elevationGain";
        public static final String DISTANCE = "distance";
        public static final String MAP = "map";
        public static final String SIZE = "size";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String PRICE = "price";
        public static final String TITLE = "title";
        public static final String ID = "id";
        public static final String PURCHASED = "purchased";
        public static final String ALTITUDE_PROFILE = "altitudeProfile";
        /**
         * HIGH_RESOLUTION, MEDIUM_RESOLUTION and LOW_RESOLUTION hold only "high", "medium" and
         * "low"; SIZE, WIDTH, HEIGHT and URI are separate keys.
         */
        public static final String HIGH_RESOLUTION = "high";
        public static final String MEDIUM_RESOLUTION = "medium";
        public static final String LOW_RESOLUTION = "low";
        public static final String URI = "uri";
        /**
         * RATES_COUNT and TOTAL_RATE are two separate keys, "ratesCount" and "totalRate", distinct
         * from the single RATE key of Comment.
         */
        public static final String RATES_COUNT = "ratesCount";
        public static final String TOTAL_RATE = "totalRate";
        public static final String ELITE_VIDEO = "eliteVideo";
        public static final String SEGMENTS_COUNT = "segmentsCount";
        public static final String CREATION_DATE = "creationDate";
        public static final String IN_APP_ITEM_CODE = "inAppItemCode";

        private RealVideo() {}
    }

    /**
     * Holds a single key, "problems".
     */
    public static class Problems {
        public static final String PROBLEMS = "problems";

        private Problems() {}
    }

    /**
     * Five keys; RECORDS holds "records", and the other four strings are the constant names in
     * camel case.
     */
    public static class PaginatedList {
        public static final String CURRENT_PAGE = "currentPage";
        public static final String ELEMENTS_PER_PAGE = "elementsPerPage";
        public static final String TOTAL_ELEMENTS = "totalElements";
        public static final String TOTAL_PAGES = "totalPages";
        public static final String RECORDS = "records";

        private PaginatedList() {}
    }

    /**
     * ID, NAME, PRICE and DATE hold the same bare strings that several other groups also use, so
     * the key alone does not tell which group built it.
     */
    public static class Package {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PRICE = "price";
        public static final String DATE = "date";
        public static final String IN_APP_ITEM_CODE = "inAppItemCode";

        private Package() {}
    }

    public static class HistoryStatistics {
        public static final String TOTAL_DURATION = "totalDuration";
        public static final String TOTAL_DISTANCE = "totalDistance";
        /**
         * TOTAL_COURSE_MAP holds "totalMapsCourse", with a different word order from its name and
         * from Stat's "totalTimeCourseMap".
         */
        public static final String TOTAL_COURSE_MAP = "totalMapsCourse";
        public static final String TOTAL_VIDEO_COURSE = "totalVideoCourse";
        public static final String TOTAL_POWER_MODE = "totalPowerMode";
        public static final String TOTAL_LEVEL_MODE = "totalLevelMode";
        public static final String TOTAL_PROGRAM_MODE = "totalProgramMode";
        public static final String TOTAL_CONCONI_TEST = "totalConconiTest";
        public static final String TOTAL_TRAINING_TEST = "totalTrainingTest";

        private HistoryStatistics() {}
    }

    /**
     * PowerZone and HrZone hold identical strings; COLOR holds "hexColor" in both, not "color".
     */
    public static class PowerZone {
        public static final String NAME = "name";
        public static final String MIN = "min";
        public static final String MAX = "max";
        public static final String COLOR = "hexColor";

        private PowerZone() {}
    }

    public static class HrZone {
        public static final String NAME = "name";
        public static final String MIN = "min";
        public static final String MAX = "max";
        public static final String COLOR = "hexColor";

        private HrZone() {}
    }

    public static class HistorySample {
        public static final String DATE = "date";
        public static final String TIME = "time";
        public static final String POWER = "power";
        /**
         * POWER holds "power" and POWERS holds "powerValues"; they are separate keys despite the
         * similar constant names.
         */
        public static final String POWERS = "powerValues";
        public static final String CADENCE = "cadence";
        public static final String HEART_RATE = "heartRate";
        public static final String RESISTANCE = "resistance";
        public static final String SPEED = "speed";
        public static final String DISTANCE = "distance";
        public static final String CADENCE_TARGET = "cadenceTarget";
        public static final String DIFFICULTY_COEFFICIENT = "difficultyCoefficient";
        public static final String NOTES = "notes";
        public static final String INDEX = "index";

        private HistorySample() {}
    }

    public static class History {
        /**
         * WS_ID is "_id", while PROGRAM_WS_ID, COURSE_MAP_WS_ID and REALVIDEO_WS_ID hold
         * "programId", "courseId" and "videoId".
         */
        public static final String WS_ID = "_id";

        public static final String APP_VERSION = "appVersion";
        public static final String USER_ID = "userId";
        public static final String TRAINER_CODE = "trainerCode";
        public static final String TITLE = "title";
        public static final String DATE = "date";
        public static final String PROGRAM_TYPE = "programType";
        public static final String BIKER_CATEGORY = "bikerCategory";
        public static final String DISTANCE = "distance";
        public static final String AVERAGE_SPEED = "averageSpeed";
        public static final String MAX_SPEED = "maxSpeed";
        public static final String DURATION = "duration";
        public static final String CALORIES = "calories";
        public static final String MAX_ANAEROBIC_POWER = "maxAnaerobicPower";
        public static final String THRESHOLD_POWER = "thresholdPower";
        public static final String AVERAGE_POWER = "averagePower";
        public static final String MAX_POWER = "maxPower";
        /**
         * POWER_ZONES and HR_ZONES below hold the same strings as the Settings constants of the
         * same names.
         */
        public static final String POWER_ZONES = "powerZones";
        public static final String AVERAGE_CADENCE = "averageCadence";
        public static final String MAX_CADENCE = "maxCadence";
        public static final String THRESHOLD_HEART_RATE = "thresholdHeartRate";
        public static final String TARGET_HEART_RATE = "targetHeartRate";
        public static final String AVERAGE_HEART_RATE = "averageHeartRate";
        public static final String MAX_HEART_RATE = "maxHeartRate";
        public static final String HR_ZONES = "hrZones";
        public static final String MAX_VOX = "maxVox";
        public static final String MAX_VOX_WEIGHT = "maxVoxWeight";
        public static final String THRESHOLD_VOX = "thresholdVox";
        public static final String THRESHOLD_VOX_WEIGHT = "thresholdVoxWeight";
        public static final String WEIGHT = "weight";
        public static final String CADENCE = "cadence";
        public static final String SPEED = "speed";
        public static final String POWER = "power";
        public static final String HEART_RATE = "heartRate";
        public static final String SAMPLES = "samples";
        public static final String PROGRAM_WS_ID = "programId";
        public static final String COURSE_MAP_WS_ID = "courseId";
        /**
         * This REALVIDEO_WS_ID holds "videoId", whereas Challenge's constant of the same name
         * holds "id", so the two names do not give the same key.
         */
        public static final String REALVIDEO_WS_ID = "videoId";
        public static final String VOTE = "vote";
        public static final String CHALLENGE_ENABLED = "challengeEnabled";
        /**
         * FTP and PEDALING_OFFSET below hold the same strings as their Settings counterparts.
         */
        public static final String FTP = "ftp";
        public static final String CRITICAL_POWER = "criticalPower";
        public static final String CRITICAL_HEART_RATE = "criticalHeartRate";
        public static final String PEDALING_SAMPLES = "pedalingSamples";
        public static final String CONNECTION_TYPE = "connectionType";
        public static final String NORMALIZED_POWER = "normalizedPower";
        public static final String OS_TYPE = "osType";
        public static final String OS_VERSION = "osVersion";
        public static final String INTERNAL_ID = "internalId";
        public static final String INITIAL_POWER = "initialPower";
        public static final String INITIAL_HEART_RATE = "initialHeartRate";
        public static final String TARGET_POWER = "targetPower";
        public static final String PEDALING_OFFSET = "pedalingOffset";
        public static final String TYPE = "type";

        private History() {}
    }

    public static class Error {
        /**
         * ERROR_CODE, ERROR_FIELD, ERROR_MESSAGE and ERROR_VALUE hold the bare strings "code",
         * "field", "message" and "value"; ERRORS holds the plural "errors".
         */
        public static final String ERROR_CODE = "code";
        public static final String ERROR_FIELD = "field";
        public static final String ERROR_MESSAGE = "message";
        public static final String ERROR_VALUE = "value";
        public static final String ERRORS = "errors";

        private Error() {}
    }

    public static class Province {
        /**
         * CODE and NAME hold "stateCode" and "stateName", not the "province" string that
         * User.PROVINCE holds.
         */
        public static final String CODE = "stateCode";
        public static final String NAME = "stateName";

        private Province() {}
    }

    public static class Country {
        public static final String ID = "id";
        /**
         * CODE holds "countryCode", equal to User.COUNTRY_CODE, and ID holds the plain "id" shared
         * with many groups.
         */
        public static final String CODE = "countryCode";
        public static final String NAME = "countryName";

        private Country() {}
    }

    public static class Comment {
        public static final String DATE = "date";
        public static final String TEXT = "text";
        /**
         * RATE holds "rate", a separate key from RealVideo's "totalRate" and "ratesCount".
         */
        public static final String RATE = "rate";
        public static final String USER_ID = "userId";

        private Comment() {}
    }
}
