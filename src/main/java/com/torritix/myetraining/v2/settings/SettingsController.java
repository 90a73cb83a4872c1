/*
 * Defines the contract between the settings screens and their host activity. Fragments cast the
 * activity to it in onAttach, read data through its getters, and report user actions by passing
 * Bundles built with Events.make to handleEvent from EventController. Extra values travel in the
 * same Bundle under the Keys strings, for example the scanned ID under Keys.VALUE with
 * QR_CODE_READ.
 */
package com.torritix.myetraining.v2.settings;

import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SettingsController extends EventController {

    boolean isFirstAccess();

    Trainer getTrainer();

    User getCurrentUser();

    Map<String, Boolean> isFirstAccessComplete();

    /**
     * Overloaded for power and heart-rate zones; the compiler picks the version from the static
     * type of the argument.
     */
    PowerZone getOverlapping(PowerZone powerZone);

    HeartRateZone getOverlapping(HeartRateZone hrZone);

    List<HeartRateZone> getHrZoneList();

    List<PowerZone> getPowerZones();

    List<Trainer> getAllTrainers();

    /**
     * Returns ArrayList rather than List, so implementations must hand back that concrete type, as
     * getCountries must too.
     */
    ArrayList<Province> getProvinces();

    ArrayList<Country> getCountries();

    boolean isProfileDataDirty();

    Parameters getParameters();

    boolean isUpgradoSupported();

    boolean isUpgradoInstalled();

    TrainerListParser.Unit getUnitFromQrCode();

    /**
     * Event codes for handleEvent, built with Events.make. Every value from 0 to 93 is used, so a
     * new code must be 94 or higher, and codes must stay unique within this list.
     */
    class Events extends EventController.Events {

        /**
         * Declaration order does not follow the numbers: TRAINER_WIZARD_TRAINER_STEP_1 is 6, BACK
         * is 8, and 0 to 5 are declared last. Only the values matter when events are matched.
         */
        public static final int ADVANCED_CONFIGURATION_REQUESTED = 7;
        /**
         * Sent by both the back and cancel buttons of TMHelpFragment.
         */
        public static final int BACK = 8;
        /**
         * Sent by the trainer-list button of TrainerPairingStep0Fragment.
         */
        public static final int TRAINER_WIZARD_TRAINER_STEP_1 = 6;
        /**
         * Sent by the cancel button of TrainerPairingStep0Fragment.
         */
        public static final int TRAINER_WIZARD_TRAINER_STEP_1_CANCELED = 9;
        public static final int TRAINER_WIZARD_TRAINER_STEP_2 = 10;
        public static final int TRAINER_WIZARD_HR_STEP_1 = 11;
        public static final int TRAINER_WIZARD_HR_CANCELED = 12;
        public static final int TRAINER_WIZARD_HR_STEP_2 = 13;
        public static final int HR_DEVICE_TYPE_SELECTED = 14;
        public static final int HR_DEVICE_SCAN_STOPPED = 15;
        public static final int CSC_DEVICE_TYPE_SELECTED = 16;
        public static final int CSC_DEVICE_SCAN_STOPPED = 17;
        public static final int UPDATE_CIRCUMFERENCE = 18;
        public static final int UPDATE_SERIAL = 19;
        public static final int UPDATE_P1 = 20;
        public static final int UPDATE_P2 = 21;
        public static final int UPDATE_P3 = 22;
        public static final int HELP_REQUESTED = 23;
        public static final int CONTACT_US = 24;
        public static final int TRAINER_WIZARD_FINISHED = 25;
        public static final int HR_ZONE_CREATE_REQUESTED = 26;
        public static final int HR_ZONE_EDITED = 27;
        public static final int HR_ZONE_DELETED = 28;
        public static final int HR_ZONE_SELECTED = 29;
        public static final int TRAINER_WIZARD_LAST_STEP = 30;
        public static final int ADDITIONAL_SENSOR_TYPES_SELECTED = 31;
        public static final int POWER_DEVICE_TYPE_SELECTED = 32;
        public static final int TRAINER_WIZARD_CADENCE = 33;
        public static final int POWER_DEVICE_SCAN_STOPPED = 34;
        public static final int CADENCE_DEVICE_TYPE_SELECTED = 35;
        public static final int CADENCE_DEVICE_SCAN_STOPPED = 36;
        public static final int TRAINER_ADVANCED_PAIRING = 37;
        public static final int HR_ADVANCED_PAIRING = 38;
        public static final int POWER_ADVANCED_PAIRING = 39;
        public static final int CADENCE_ADVANCED_PAIRING = 40;
        /**
         * Sent by the confirm button of TMHelpFragment.
         */
        public static final int TRAINER_WIZARD_WELL_DONE = 41;
        public static final int HR_DEVICE_RESET = 42;
        public static final int CSC_DEVICE_RESET = 43;
        public static final int POWER_DEVICE_RESET = 44;
        public static final int CADENCE_DEVICE_RESET = 45;
        public static final int LANGUAGE_CHANGED = 46;
        public static final int HELP_DISMISSED = 47;
        public static final int DC = 48;
        public static final int SERIAL_HELP_REQUESTED = 49;
        public static final int UPDATE_GEAR_CADENCE = 50;
        public static final int UPDATE_POWER_CTF_OFFSET = 51;
        public static final int CTF_POWER_OFFSET_RESET = 52;
        public static final int TRAINER_WIZARD_LAUNCH = 53;
        /**
         * Sent by the QR code button of TrainerPairingStep0Fragment.
         */
        public static final int TRAINER_READ_QR_CODE = 54;
        /**
         * Sent by QrCodeScanFragment after a successful parse, with the ID as an int under
         * Keys.VALUE.
         */
        public static final int QR_CODE_READ = 55;
        /**
         * Sent by QrCodeScanFragment's cancel button after its camera is stopped; it carries no
         * extras.
         */
        public static final int QR_CODE_CANCELED = 56;
        public static final int CALIBRATION_REQUESTED = 57;
        public static final int UPDATE_PEDALING_HF_ANALYSIS = 58;
        public static final int TRAINER_WIZARD_TRAINER_STEP_0 = 59;
        public static final int TRAINER_WIZARD_PERSONAL_DATA = 60;
        public static final int REGENERATE_HR_ZONE_REQUESTED = 61;
        /**
         * Sent by QrCodeScanFragment when the scanned text fails to parse. It carries no extras,
         * and the scanner stays stopped until clear() or the next onResume.
         */
        public static final int QR_CODE_INVALID_READ = 62;
        public static final int REAL_MAP_CALIBRATION_REQUESTED = 63;
        public static final int REAL_MAP_WRITE_REQUESTED = 64;
        public static final int REAL_MAP_READ_REQUESTED = 65;
        public static final int UPDATE_ALL_REAL_PARAMETERS = 66;
        public static final int SMOOTHING = 67;
        public static final int UPDATE_FTP = 68;
        public static final int POWER_ZONES_REQUESTED = 69;
        public static final int POWER_ZONE_CREATE_REQUESTED = 70;
        public static final int POWER_ZONE_SELECTED = 71;
        public static final int POWER_ZONE_EDITED = 72;
        public static final int POWER_ZONE_DELETED = 73;
        public static final int REGENERATE_POWER_ZONES_REQUESTED = 74;
        public static final int PML_SELECTED = 75;
        public static final int AUTOMATIC_TRAINING_PAUSE_CALL_CHANGED = 76;
        public static final int AUTOMATIC_TRAINING_PAUSE_CHANGED = 77;
        public static final int AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED = 78;
        public static final int UPDATE_GENDER = 79;
        public static final int REFRESH_USER_DATA = 80;
        public static final int SHOW_PROGRESS = 81;
        public static final int HIDE_PROGRESS = 82;
        public static final int SUBMIT_PROFILE_DATA = 83;
        public static final int COUNTRY_SELECTED = 84;
        public static final int DELETE_ACCOUNT = 85;
        public static final int PROFILE_DIRTY = 86;
        public static final int PROFILE_DIRTY_ASK_CONFIRM = 87;
        public static final int CHANGE_PASSWORD = 88;
        public static final int UPGRADO_SELECTED = 89;
        public static final int EEPROM_READ_REQUESTED = 90;
        public static final int ZENDESK = 91;
        public static final int ZENDESK_SUBMIT = 92;
        public static final int ONLINE_HELP_REQUESTED = 93;

        public static final int UPDATE_DISTANCE_UNITS = 0;
        public static final int UPDATE_WEIGHT_UNITS = 1;
        public static final int UPDATE_MAX_HR = 2;
        public static final int HR_ZONE_REQUESTED = 3;
        public static final int UPDATE_AGE = 4;
        public static final int UPDATE_WEIGHT = 5;

        /**
         * The private constructor keeps Events a holder of constants only.
         */
        private Events() {}
    }

    /**
     * Bundle keys for event extras, each made by KeyCreator for SettingsController; as a member of
     * an interface the class is implicitly public and static. A sender and the host must use the
     * same constant for a value to be found.
     */
    class Keys {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SettingsController.class);
        /**
         * Generic payload key. QrCodeScanFragment stores the parsed ID here with putInt, so it
         * must be read back with getInt.
         */
        public static final String VALUE = KEY_CREATOR.key("VALUE");
        public static final String TRAINER_ID = KEY_CREATOR.key("TRAINER_ID");
        public static final String DEVICE_TYPE = KEY_CREATOR.key("DEVICE_TYPE");
        public static final String DEVICE = KEY_CREATOR.key("DEVICE");
        public static final String HR_ZONE = KEY_CREATOR.key("HR_ZONE");
        public static final String HR_ZONE_ORIGINAL_POSITION = KEY_CREATOR.key("HR_ZONE_ORIGINAL_POSITION");
        /**
         * The literal passed to key is spelled differently from the field name. Read and write
         * this key through the constant, not the literal.
         */
        public static final String ADDITIONAL_SENSOR_TYPES = KEY_CREATOR.key("ADDITIONA_SENSORS_TYPE");
        public static final String ADVANCED_PAIRING = KEY_CREATOR.key("ADVANCED_PAIRING");
        public static final String IN_WIZARD = KEY_CREATOR.key("IN_WIZARD");
        public static final String POWER_ZONE = KEY_CREATOR.key("POWER_ZONE");
        public static final String POWER_ZONE_ORIGINAL_POSITION = KEY_CREATOR.key("POWER_ZONE_ORIGINAL_POSITION");
        public static final String PICTURE = KEY_CREATOR.key("PICTURE");
        public static final String USER_DATA = KEY_CREATOR.key("USER_DATA");

        private Keys() {
            // do not instance
        }
    }
}
