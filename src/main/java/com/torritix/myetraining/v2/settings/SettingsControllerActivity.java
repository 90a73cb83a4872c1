/*
 * Hosts the whole settings area as one activity whose screens are fragments. Child fragments raise
 * Bundle events through handleEvent. The matcher built in initializeMatcher sends each event name
 * to a handler that edits the shared user and parameters, saves them locally with saveChanges and,
 * for profile-level values, uploads them with saveRemoteChanges. changeContent keeps one main
 * fragment under the MAIN tag and adds a back-stack entry for each screen after the first.
 * Headless task and manager fragments are attached by tag in onCreate and report back through the
 * many delegate interfaces this class implements. Any change to trainer or sensor pairing is
 * pushed to the map, PML and EEPROM managers through the three reconfigure methods.
 */
package com.torritix.myetraining.v2.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.calibration.CalibrationManagerFragment;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.task.CheckIssueTaskFragment;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.RealMapExportTaskFragment;
import com.torritix.myetraining.task.SensorScanTaskFragment;
import com.torritix.myetraining.task.UpdateUserDataTaskFragment;
import com.torritix.myetraining.task.UpdateUserSettingsTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import com.torritix.myetraining.v3.realcalibration.RealMapCalibrationControllerActivity;
import com.torritix.myetraining.v3.settings.PowerZoneEditFragment;
import com.torritix.myetraining.v3.settings.PowerZoneListFragment;
import com.torritix.myetraining.v3.settings.ZendeskFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interface of each task fragment, dialog factory and hardware manager it
 * uses, so all of them report back to this single activity. The fields below hold the state that
 * every event handler reads and writes. Nearly every handler assumes onCreate has already loaded
 * user and parameters.
 */
public class SettingsControllerActivity extends FragmentActivity implements SettingsController, NavigationDrawerFragment.NavigationDrawerCallbacks,
        SensorScanTaskFragment.Callbacks, SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks,
        SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks, CheckIssueTaskFragment.Callbacks,
        SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks,
        RealMapRWManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks,
        PercentCircularProgressDialog.Callbacks, SettingsDialogFactory.SmoothingDialogCallbacks, SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks,
        PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks, SettingsDialogFactory.ConfirmDialogCallbacks,
        WholeEepromReadManager.Delegate {

    private static final boolean DEBUG_PML = false;

    /**
     * Single name given to every back-stack entry that changeContent and showHelp add.
     * onBackPressed and hideHelp pop the top entry without naming it, so the name only labels
     * entries and does not choose which one is popped.
     */
    private static final String BACKSTACK = SettingsControllerActivity.class.getName() + ".backstack";

    /**
     * Derives the saved-state keys and fragment tags below from this class, so every tag used here
     * is built the same way from one source.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SettingsControllerActivity.class);

    /**
     * Keys of the two values carried across recreation in the StateFragment bundle:
     * onSaveInstanceState writes them and onCreate reads them back. Everything else this activity
     * needs is reloaded from the database on each creation.
     */
    private static class Keys {
        static final String UNIT_FROM_QR_CODE = KEY_CREATOR.key("UNIT_FROM_QR_CODE");
        static final String HALF_POWER_WAS_ENABLED = KEY_CREATOR.key("HALF_POWER_WAS_ENABLED");
    }

    /**
     * Fragment-manager tags. Handlers use them to find a live dialog, task or manager again
     * instead of creating a second copy. MAIN marks the single content fragment that both
     * getContent methods inspect, and HELP marks the overlay that isShowingHelp looks for.
     */
    private static class Tags {
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String SENSOR_SCAN_TASK = KEY_CREATOR.tag("SENSOR_SCAN_TASK");
        static final String UPDATE_USER_SETTINGS_TASK = KEY_CREATOR.tag("UPDATE_USER_SETTINGS_TASK");
        static final String GET_USER_DATA_TASK = KEY_CREATOR.tag("GET_USER_DATA_TASK");
        static final String UPDATE_USER_DATA_TASK = KEY_CREATOR.tag("UPDATE_USER_DATA_TASK");
        static final String SELECT_CIRCUMFERENCE_DIALOG = KEY_CREATOR.key("SELECT_CIRCUMFERENCE_DIALOG");
        static final String SELECT_P_DIALOG = KEY_CREATOR.key("SELECT_P_DIALOG");
        static final String HELP = KEY_CREATOR.key("HELP");
        static final String CHECK_ISSUE_TASK = KEY_CREATOR.key("CHECK_ISSUE_TASK");
        static final String FOUND_TRAINER_DIALOG = KEY_CREATOR.key("FOUND_TRAINER_DIALOG");
        static final String CALIBRATION_MANAGER = KEY_CREATOR.key("CALIBRATION_MANAGER");
        static final String AUTO_CALIBRATION_PROGRESS_DIALOG = KEY_CREATOR.key("AUTO_CALIBRATION_PROGRESS_DIALOG");
        static final String AUTO_CALIBRATION_COMPLETE_DIALOG = KEY_CREATOR.key("AUTO_CALIBRATION_COMPLETE_DIALOG");
        static final String QR_CODE_ERROR_DIALOG = KEY_CREATOR.key("QR_CODE_ERROR_DIALOG");
        static final String MAP_WRITING_MANAGER = KEY_CREATOR.tag("MAP_WRITING_MANAGER");
        static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        static final String REAL_MAP_EXPORT_TASK = KEY_CREATOR.tag("REAL_MAP_EXPORT_TASK");
        static final String SELECT_SMOOTHING_DIALOG = KEY_CREATOR.tag("SELECT_SMOOTHING_DIALOG");
        static final String SMOOTHING_SUCCESS_FAILURE_DIALOG = KEY_CREATOR.tag("SMOOTHING_SUCCESS_FAILURE_DIALOG");
        static final String SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG = KEY_CREATOR.tag("SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG");
        static final String AUTO_CALIBRATION_WARMUP_DIALOG = KEY_CREATOR.tag("AUTO_CALIBRATION_WARMUP_DIALOG");
        static final String PML_MANAGER = KEY_CREATOR.tag("PML_MANAGER");
        static final String PML_CONFIGURE_DIALOG = KEY_CREATOR.tag("PML_CONFIGURE_DIALOG");
        static final String MESSAGE = KEY_CREATOR.tag("MESSAGE");
        static final String CONFIRM_DIALOG = KEY_CREATOR.tag("CONFIRM_DIALOG");
        static final String WHOLE_EEPROM_READ_MANAGER = KEY_CREATOR.tag("WHOLE_EEPROM_READ_MANAGER");
    }

    /**
     * Request codes shared by permission requests and Bluetooth-enable activities. Each of the
     * three Bluetooth codes serves both prompts, so onRequestPermissionsResult and
     * onActivityResult can resume the same pairing step (trainer speed and cadence, heart rate, or
     * power) whichever prompt the user just answered. Each code must therefore stay unique across
     * both result callbacks.
     */
    private static final int REQUEST_ID_ENABLE_BT_CSC = 1001;
    private static final int REQUEST_ID_ENABLE_BT_HR = 1002;
    private static final int REQUEST_ID_ENABLE_BT_POWER = 1003;
    private static final int REQUEST_ID_CAMERA_PERMISSION = 1004;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US = 1005;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP = 1006;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK = 1007;
    /**
     * Drawer fragment found in the layout during onCreate. After this activity has handled a
     * result, onActivityResult also passes every result, its own included, on to the drawer.
     */
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Listens for the local CHANNEL_NOT_AVAILABLE broadcast. It is registered in onResume and
     * unregistered in onPause, so it only reacts while the activity is in the foreground.
     */
    private InnerBroadcastReceiver broadcastReceiver;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    /**
     * Headless task fragments and managers set by attachRetainedFragments. After recreation these
     * fields point at the instances the fragment manager already holds under their tags, not at
     * new objects, so anything those instances carry survives a rotation.
     */
    private SensorScanTaskFragment sensorScanTask;
    private UpdateUserSettingsTaskFragment updateUserSettingsTask;
    private UpdateUserDataTaskFragment updateUserDataTask;
    private GetUserDataTaskFragment getUserDataTask;
    private CheckIssueTaskFragment checkIssueTask;
    private RealMapRWManager mapRWManager;
    private RealMapExportTaskFragment realMapExportTaskFragment;
    private PMLManager pmlManager;
    private WholeEepromReadManager eepromReadManager;
    /**
     * User loaded from the USER_ID preference in onCreate. onRestart and conconiEnabledReceiver
     * reload it. Many handlers call methods on it without a null check, so those events assume a
     * user row exists.
     */
    private User user;
    /**
     * Settings row for the current user. Handlers change this one object in place and then persist
     * it through saveChanges. Its in-memory values are also what the three managers receive when
     * they are reconfigured.
     */
    private Parameters parameters;
    /**
     * Default Bluetooth adapter, null on devices without Bluetooth. isBluetoothLeAvailable shows a
     * separate message for that case, and it runs before any handler calls isEnabled on the
     * adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Parser that turns a scanned QR code number into a trainer template and a unit. The
     * QR_CODE_READ handler uses it.
     */
    private TrainerListParser trainerListParser;
    /**
     * Unit found together with the trainer from the last QR code read, returned by
     * getUnitFromQrCode. It is cleared on cancel, on a rescan and on a failed or invalid read, and
     * it is kept across recreation through StateFragment.
     */
    private TrainerListParser.Unit unitFromQrCode;
    /**
     * Set only while an automatic calibration runs. startCalibration creates it and adds it as a
     * fragment; stopCalibration removes that fragment and sets the field back to null.
     */
    private CalibrationManagerFragment calibrationManager;
    /**
     * Copied from the FIRST_ACCESS extra of the launching intent in onCreate. While it is true,
     * every onResume raises TRAINER_WIZARD_PERSONAL_DATA.
     */
    private boolean firstAccess;
    /**
     * Half-power choice from the PML configure dialog. It is held here until onPmlEnabledWritten
     * writes it as the second write step, and it is saved across recreation so that step still has
     * it after a rotation.
     */
    private boolean halfPowerWasEnabled;

    /**
     * Shows fragment as the main content under the MAIN tag. The first fragment is added without a
     * back-stack entry, so the root screen cannot be popped. Each later fragment replaces it and
     * pushes a BACKSTACK entry, which onBackPressed and TRAINER_WIZARD_FINISHED pop. Any
     * exception, for example one thrown by committing after the activity has saved its state, is
     * swallowed and leaves the screen unchanged.
     */
    private void changeContent(Fragment fragment) {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            final Fragment currentContent = fragmentManager.findFragmentByTag(Tags.MAIN);

            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            // No MAIN fragment yet means this is the first screen of this activity instance,
            // usually BasicSettingsFragment from onCreate.
            if (currentContent == null) {
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            } else {
                // Replacing under the same tag keeps exactly one MAIN fragment, so getContent
                // always returns the screen the user is looking at.
                transaction
                        .replace(R.id.content_frame, fragment, Tags.MAIN)
                        .addToBackStack(BACKSTACK);
            }

            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Maps event names from SettingsController.Events to handlers. initializeMatcher fills it once
     * and handleEvent consults it for every event, so an event name with no registered handler
     * gets no reaction from this activity.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    /**
     * Registers one handler per event name. Most handlers follow the same order: change parameters
     * or a trainer row, call saveChanges to persist locally, call saveRemoteChanges when the value
     * belongs to the uploaded profile (units, heart rate, age, weight, FTP, language, zones), and
     * finally reconfigure the managers or swap the content fragment.
     */
    private void initializeMatcher() {
        this.matcher
                .add(SettingsController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        onBackPressed();
                    }
                })
                .add(SettingsController.Events.UPDATE_DISTANCE_UNITS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int value = event.getInt(SettingsController.Keys.VALUE);
                        parameters.setDistanceUnits(value);
                        // The local save comes first so the row's modification date is stamped
                        // before the same parameters object is handed to the upload task.
                        saveChanges();
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.UPDATE_MAX_HR, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Same save-then-upload order as the distance unit handler. An explicit
                        // maximum heart rate entered here is never overwritten later by the age
                        // handler, because that handler only fills the value when it is 0.
                        final int value = event.getInt(SettingsController.Keys.VALUE);
                        parameters.setMaxHeartRate(value);
                        saveChanges();
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.UPDATE_AGE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int value = event.getInt(SettingsController.Keys.VALUE);
                        parameters.setAge(value);

                        // if not set, use 220 - age
                        if (parameters.getMaxHeartRate() == 0) {
                            // Example: age 40 with no stored maximum gives 220 - 40 = 180. An age
                            // above 220 gives Math.max(0, negative) = 0, which keeps the maximum
                            // unset and skips zone generation below.
                            parameters.setMaxHeartRate(Math.max(0, 220 - value));
                        }

                        // Falls back to id 0 when no user is loaded, which is the same id
                        // saveChanges and the zone lookups use in that case.
                        final long userId = user != null ? user.getId() : 0;

                        final HeartRateZoneHelper heartRateZoneHelper = HeartRateZoneHelper.getInstance(SettingsControllerActivity.this);
                        long count = heartRateZoneHelper.countForUser(userId);
                        // Zones are generated only when a positive maximum exists and the user has
                        // no zones yet, so zones the user already has are never replaced by an age
                        // change. REGENERATE_HR_ZONE_REQUESTED is the explicit way to rebuild
                        // them.
                        if (parameters.getMaxHeartRate() > 0) {
                            if (count == 0) {
                                final DatabaseFacade facade = DatabaseFacade.getInstance(SettingsControllerActivity.this);
                                facade.regenerateHrZones(userId);
                            }
                        }

                        saveChanges();
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.UPDATE_WEIGHT, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int value = event.getInt(SettingsController.Keys.VALUE);
                        // Weight follows the same pattern: a local save stamps the modification
                        // date, then the upload sends parameters together with the zone lists
                        // refreshed from the database.
                        parameters.setWeight(value);
                        saveChanges();
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // First wizard screen for trainer choice. changeContent pushes it on the
                        // back stack, so back returns to the screen that launched the wizard.
                        final TrainerPairingStep1Fragment fragment = TrainerPairingStep1Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1_CANCELED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        onBackPressed();
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_2, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Passes the trainer id stored before this choice, so onTrainerSelected
                        // can tell a real change from choosing the same trainer again. Only a real
                        // change resets circumference and reconfigures the managers.
                        final long oldTrainerId = user.getTrainerId();
                        final long trainerId = event.getLong(SettingsController.Keys.TRAINER_ID);

                        onTrainerSelected(oldTrainerId, trainerId);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_HR_STEP_1, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Heart-rate pairing wizard, step 1. Step 2 is the screen that
                        // HR_DEVICE_TYPE_SELECTED looks for before it starts a scan.
                        final HrPairingStep1Fragment fragment = HrPairingStep1Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_HR_STEP_2, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_HR_CANCELED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        onBackPressed();
                    }
                })
                .add(SettingsController.Events.HR_DEVICE_TYPE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Starts a heart-rate scan for the chosen sensor type. It can stop at any
                        // of several checks, and each stop that waits on the user resumes in a
                        // result callback keyed by REQUEST_ID_ENABLE_BT_HR.
                        final int deviceType = event.getInt(SettingsController.Keys.DEVICE_TYPE);
                        final Parameters parameters = SettingsControllerActivity.this.parameters;

                        // The chosen type is saved before any availability check, so it is kept
                        // even when the scan cannot start yet.
                        parameters.setBeltSensorType(deviceType);
                        saveChanges();

                        // The ANT path only needs the ANT dependency check. Every other type goes
                        // through the Bluetooth LE chain in this order: LE support, a location
                        // hint, location permissions, then the adapter being on.
                        if (deviceType == Constants.SensorType.ANT) {
                            if (!isAntSupportedNativelyOrWithAddOn()) {
                                return;
                            }
                        } else {
                            if (!isBluetoothLeAvailable()) {
                                return;
                            }

                            // A disabled location service only shows an informational dialog. It
                            // does not stop the flow, so the permission and adapter checks still
                            // run.
                            if (!Utils.getInstance(SettingsControllerActivity.this).isGpsEnabled()) {
                                final String errorMessage = getString(R.string.message_location_may_be_needed);
                                HistoryDialogFactory.getInstance().newMessageDialogFragment(errorMessage)
                                        .show(getSupportFragmentManager(), Tags.MESSAGE);
                            }
                            // Location Permissions are needed to scan on Marshmallow devices
                            final String[] permissions = {
                                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
                            };

                            // Missing permissions end the handler here. onRequestPermissionsResult
                            // with REQUEST_ID_ENABLE_BT_HR continues from the adapter check once
                            // the user grants them.
                            if (!Utils.getInstance(SettingsControllerActivity.this).hasPermissions(permissions)) {
                                ActivityCompat.requestPermissions(
                                        SettingsControllerActivity.this,
                                        permissions,
                                        REQUEST_ID_ENABLE_BT_HR
                                );

                                return;
                            }

                            // A disabled adapter also ends the handler. onActivityResult starts
                            // the scan when the enable prompt returns RESULT_OK; a refusal leaves
                            // the screen idle.
                            if (!bluetoothAdapter.isEnabled()) {
                                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_HR);
                                return;
                            }
                        }

                        // The scan starts only while the heart-rate step-2 screen is the content,
                        // because onDeviceFound passes found devices to whichever pairing screen
                        // getContent returns.
                        final HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);

                        if (fragment != null) {
                            scanHeartRate();
                            fragment.onStartScan();
                        }
                    }
                })
                .add(SettingsController.Events.HR_DEVICE_SCAN_STOPPED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // A null device means the scan ended without a choice. The stored belt
                        // settings then stay as they were, but the scan task is still told to
                        // stop.
                        final SensorScanner.DeviceInfo device = event.getParcelable(SettingsController.Keys.DEVICE);
                        if (device != null) {
                            parameters.setBeltAddress(device.getAddress());
                            parameters.setBeltDeviceName(device.getName());
                            saveChanges();
                        }
                        // The stop is sent whether or not a device was chosen, so the scan task
                        // never keeps running after the user leaves the list.
                        stopScanHr();
                    }
                })
                .add(SettingsController.Events.CSC_DEVICE_TYPE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Trainer speed and cadence counterpart of the heart-rate flow. It uses
                        // REQUEST_ID_ENABLE_BT_CSC, so the result callbacks resume this same step.
                        final int deviceType = event.getInt(SettingsController.Keys.DEVICE_TYPE);
                        final Parameters parameters = SettingsControllerActivity.this.parameters;

                        parameters.setTrainerSensorType(deviceType);
                        saveChanges();

                        // Both ANT and ANT_FE take the ANT path; every other type runs the
                        // Bluetooth LE chain.
                        if (deviceType == Constants.SensorType.ANT || deviceType == Constants.SensorType.ANT_FE) {
                            if (!isAntSupportedNativelyOrWithAddOn()) {
                                return;
                            }
                        } else {
                            if (!isBluetoothLeAvailable()) {
                                return;
                            }

                            if (!Utils.getInstance(SettingsControllerActivity.this).isGpsEnabled()) {
                                final String errorMessage = getString(R.string.message_location_may_be_needed);
                                HistoryDialogFactory.getInstance().newMessageDialogFragment(errorMessage)
                                        .show(getSupportFragmentManager(), Tags.MESSAGE);
                            }

                            // Location Permissions are needed to scan on Marshmallow devices
                            final String[] permissions = {
                                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
                            };

                            // Missing permissions stop here. The CSC branch of
                            // onRequestPermissionsResult checks the adapter and then starts the
                            // scan.
                            if (!Utils.getInstance(SettingsControllerActivity.this).hasPermissions(permissions)) {
                                ActivityCompat.requestPermissions(
                                        SettingsControllerActivity.this,
                                        permissions,
                                        REQUEST_ID_ENABLE_BT_CSC
                                );

                                return;
                            }

                            if (!bluetoothAdapter.isEnabled()) {
                                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_CSC);
                                return;
                            }
                        }

                        // The screen is told the scan is starting before the scan task is started,
                        // which is the reverse of the heart-rate handler. Both calls happen only
                        // while this screen is the content.
                        final TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);

                        if (fragment != null) {
                            fragment.onStartScan();
                            scanSpeedAndCadence();
                        }
                    }
                })
                .add(SettingsController.Events.CSC_DEVICE_SCAN_STOPPED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // advancedPairing tells a standard wizard pairing apart from a manual
                        // re-pair. Only the standard pairing copies the device into the power slot
                        // below.
                        final SensorScanner.DeviceInfo device = event.getParcelable(SettingsController.Keys.DEVICE);
                        final boolean advancedPairing = event.getBoolean(SettingsController.Keys.ADVANCED_PAIRING);

                        if (device != null) {
                            parameters.setTrainerAddress(device.getAddress());
                            parameters.setTrainerDeviceName(device.getName());
                            // A newly paired trainer sensor always turns off pedaling HF analysis,
                            // the same as CSC_DEVICE_RESET does.
                            parameters.setPedalingHfAnalysis(false);

                            // Device type 3 turns a generic BLUETOOTH choice into BTLE_TRAINER.
                            // The checks that follow read the updated type, so the power type
                            // below also becomes BLUETOOTH.
                            if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH && device.getType() == 3) {
                                Logging.verbose("Imposto tipo sensori a BTLE_TRAINER");
                                parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
                            }

                            // speedOnly is true only when the ANT type comes with device type 5;
                            // every other combination sets it to false, so an earlier value never
                            // carries over.
                            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT && device.getType() == 5) {
                                parameters.setSpeedOnly(true);
                            } else {
                                parameters.setSpeedOnly(false);
                            }

                            // For a standard pairing with a trainer whose code has an integrated
                            // ergometer, the same device also becomes the power sensor. Its type
                            // follows the trainer's radio: ANT, or BLUETOOTH for either Bluetooth
                            // trainer type. Any stored offset and CTF flag are reset because they
                            // belonged to the previous power source.
                            if (!advancedPairing) {
                                // Se è un trainer che dispone di potenziometro, creo l'accoppiamento con esso
                                final Trainer trainer = getTrainer();
                                if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode())) {
                                    parameters.setPowerAddress(device.getAddress());
                                    parameters.setPowerDeviceName(device.getName());
                                    parameters.setPowerSensorType(Constants.SensorType.ANT);
                                    // se il trainer è BTLE scrivo BLUETOOTH
                                    if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
                                        parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
                                    }
                                    parameters.setHasPowerOffset(false);
                                    parameters.setPowerOffset(0);
                                    parameters.setPowerCTF(false);
                                }
                            }

                            // The managers are reconfigured only after the save, so they receive
                            // the new addresses and types from the same parameters object.
                            saveChanges();

                            reconfigureMapRWManager();
                            reconfigurePMLManager();
                            reconfigureEepromReadManager();
                        }

                        stopScanCsc();
                    }
                })
                .add(SettingsController.Events.ONLINE_HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Opens the help page in whatever app handles ACTION_VIEW for that
                        // address.
                        final Intent intent = new Intent(Intent.ACTION_VIEW);

                        final Uri data = Uri.parse("http://www.vendor.example/app/index.html");

                        intent.setData(data);
                        startActivity(intent);
                    }
                })
                .add(SettingsController.Events.CONTACT_US, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Write-storage permission is checked first. If it is not granted, it is
                        // requested and the CONTACT_US branch of onRequestPermissionsResult runs
                        // the same issue check once it is granted.
                        final String permission = Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName();
                        final int result = ContextCompat.checkSelfPermission(SettingsControllerActivity.this, permission);
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            final String[] permissions = { permission };
                            ActivityCompat.requestPermissions(
                                    SettingsControllerActivity.this,
                                    permissions,
                                    REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US
                            );
                            return;
                        }
                        final Bundle args = new Bundle();
                        args.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
                        // CheckIssueTaskFragment answers through hasIssues, which builds and opens
                        // the support email.
                        checkIssueTask.execute(args);
                    }
                })
                .add(SettingsController.Events.ZENDESK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Same permission gate as CONTACT_US, with its own request code, so on
                        // grant the result callback opens ZendeskFragment instead of running the
                        // issue check.
                        final String permission = Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName();
                        final int result = ContextCompat.checkSelfPermission(SettingsControllerActivity.this, permission);
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            final String[] permissions = { permission };
                            ActivityCompat.requestPermissions(
                                    SettingsControllerActivity.this,
                                    permissions,
                                    REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK
                            );
                            return;
                        }
                        final Fragment fragment = ZendeskFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_LAST_STEP, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Chooses the last wizard screen from the trainer code. With no trainer
                        // the code is 0, which falls through to the well-done screen.
                        final Trainer trainer = getTrainer();
                        int code = trainer != null ? trainer.getCode() : 0;
                        // Codes 52, 67 and 70 get the generic help with the v2_rtm_label image and
                        // the PA/PB note.
                        if (code == 52 || code == 67 || code == 70) {
                            final Fragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.v2_rtm_label, R.string.message_pa_pb_note);
                            changeContent(fragment);
                        } else if (code == 19 || code == 69 || code == 68) {
                            // Codes 19, 69 and 68 decide from the stored serial. It is trimmed, a
                            // single leading 'a' or 'A' is dropped, and the rest is parsed as an
                            // integer. An empty or non-numeric serial leaves -1.
                            final String rawSerial = trainer.getSerialString();

                            String serial = rawSerial != null ? rawSerial.trim() : "";

                            if (serial.length() > 0) {
                                // Lowercasing only the first character lets both 'A' and 'a' be
                                // stripped; any other first character is kept and usually makes
                                // the parse fail.
                                String firstChar = serial.substring(0, 1).toLowerCase();
                                if (firstChar.equals("a")) {
                                    serial = serial.substring(1);
                                }
                            }

                            int serialNumber = -1;
                            try {
                                serialNumber = Integer.parseInt(serial);
                            } catch (NumberFormatException ignored) {
                            }
                            // Only serials from 0 to 30000 on a trainer without gear cadence show
                            // TMHelpFragment. Example: 'A1234' becomes 1234 and shows the help;
                            // '30001', which onTrainerSelected always writes for code 69, goes
                            // straight to well done.
                            if (serialNumber >= 0 && serialNumber <= 30000 && !trainer.isGearCadence()) {
                                final Fragment fragment = TMHelpFragment.newInstance();
                                changeContent(fragment);
                            } else {
                                goToWellDone();
                            }
                        } else if (code == 50) {
                            final Fragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.realpower_label, R.string.message_p1_p2_p3_note);
                            changeContent(fragment);
                        } else {
                            goToWellDone();
                        }
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_FINISHED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        try {
                            final FragmentManager fragmentManager = getSupportFragmentManager();
                            // The first back-stack entry is the first screen pushed over the root.
                            // Popping it inclusively returns to the root content that
                            // changeContent added without an entry, so the whole wizard closes in
                            // one step.
                            final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);

                            final int id = backStackEntry.getId();
                            // With an empty back stack, getBackStackEntryAt throws and the
                            // exception is only printed; the circumference check below still runs.
                            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The circumference and Real-parameter questions follow, starting the
                        // chain checkCircumference, then checkRealParameters, then
                        // finalizeQuestions.
                        checkCircumference();
                    }
                })
                .add(SettingsController.Events.UPDATE_CIRCUMFERENCE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        int value = event.getInt(SettingsController.Keys.VALUE);
                        parameters.setCircumference(value);
                        // Circumference is saved locally only, so it does not reach the server
                        // until some later handler calls saveRemoteChanges.
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.UPDATE_FTP, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        int value = event.getInt(SettingsController.Keys.VALUE);
                        // FTP is uploaded together with parameters, so any power zones stored for
                        // this user travel with it.
                        parameters.setFtp(value);
                        Logging.debug("---> Set ftp: " + value);
                        saveChanges();
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.UPDATE_SERIAL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // A serial edit is stored on the trainer row, with its unit recomputed
                        // from trainer name and serial. Nothing is uploaded, and the edit is
                        // dropped if the user's trainer id finds no row.
                        final TrainerHelper trainerHelper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                        final String serial = event.getString(SettingsController.Keys.VALUE);
                        final Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
                        if (trainer != null) {
                            trainer.setSerialString(serial);
                            TrainerListParser parser = new TrainerListParser(SettingsControllerActivity.this);
                            String unit = parser.determineSerialUnit(trainer.getName(), serial);
                            trainer.setSerialUnit(unit);
                            trainerHelper.updateTrainer(trainer);
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_P1, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // A P1 edit persists the trainer, then reloads and recalibrates the shared
                        // RealMap from the updated row, so the map matches the new value before
                        // the advanced screen refreshes its fields.
                        final TrainerHelper trainerHelper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                        final Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
                        int p1 = event.getInt(SettingsController.Keys.VALUE);
                        trainer.setP1(p1);
                        trainerHelper.updateTrainer(trainer);
                        // Load must come before recalibrate, because recalibrate works on whatever
                        // trainer the map last loaded.
                        final RealMap realMap = RealMap.getInstance(SettingsControllerActivity.this);
                        realMap.load(trainer);
                        realMap.recalibrate();
                        // The refresh runs only while the advanced screen is the content;
                        // otherwise the stored value is simply shown the next time that screen is
                        // built.
                        AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.updateRealParameters();
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_P2, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Same persist, reload and recalibrate sequence as UPDATE_P1, for the
                        // second value.
                        final TrainerHelper trainerHelper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                        final Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
                        int p2 = event.getInt(SettingsController.Keys.VALUE);
                        trainer.setP2(p2);
                        trainerHelper.updateTrainer(trainer);
                        final RealMap realMap = RealMap.getInstance(SettingsControllerActivity.this);
                        realMap.load(trainer);
                        realMap.recalibrate();
                        AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.updateRealParameters();
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_P3, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Same sequence again for the third value. Only trainers shown the
                        // three-value dialog produce this event.
                        final TrainerHelper trainerHelper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                        final Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
                        int p3 = event.getInt(SettingsController.Keys.VALUE);
                        trainer.setP3(p3);
                        trainerHelper.updateTrainer(trainer);
                        final RealMap realMap = RealMap.getInstance(SettingsControllerActivity.this);
                        realMap.load(trainer);
                        realMap.recalibrate();
                        AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.updateRealParameters();
                        }
                    }
                })
                .add(SettingsController.Events.ADVANCED_CONFIGURATION_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        AdvancedSettingsFragment fragment = AdvancedSettingsFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.HR_ZONE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // IN_WIZARD is passed to the list so it knows whether it is part of the
                        // setup wizard; the same flag is forwarded when creating or selecting a
                        // zone.
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = HrZoneListFragment.newInstance(fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.HR_ZONE_CREATE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = HrZoneEditFragment.newInstance(fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.HR_ZONE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        HeartRateZone zone = event.getParcelable(SettingsController.Keys.HR_ZONE);
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = HrZoneEditFragment.newInstance(zone, fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.HR_ZONE_EDITED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        Logging.verbose("Receiving event HR_ZONE_EDITED");
                        HeartRateZone zone = event.getParcelable(SettingsController.Keys.HR_ZONE);
                        if (zone != null) {
                            HeartRateZoneHelper helper = HeartRateZoneHelper.getInstance(SettingsControllerActivity.this);
                            // An id of 0 marks a zone that is not yet in the database, so it is
                            // inserted for the current user; any other id updates the existing
                            // row. Either way the upload that follows carries the fresh list.
                            if (zone.getId() != 0) {
                                Logging.debug("updating HR zone");
                                helper.updateHeartRateZone(zone);
                                Logging.debug("Zona di frequenza aggiornata");
                            } else {
                                Logging.debug("Creating HR zone");
                                helper.createHeartRateZone(zone, user.getId());
                                Logging.debug("Zona di frequenza creata");
                            }
                            Logging.debug("Saving remote changes");
                            saveRemoteChanges();
                        } else {
                            Logging.debug("No zone attached to event!");
                        }
                        // Leaves the edit screen whether or not a zone was attached, so a
                        // cancelled edit also returns to the list.
                        onBackPressed();
                    }
                })
                .add(SettingsController.Events.HR_ZONE_DELETED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        HeartRateZone zone = event.getParcelable(SettingsController.Keys.HR_ZONE);
                        // The original list position lets the list fragment remove that row
                        // directly instead of reloading everything.
                        int position = event.getInt(SettingsController.Keys.HR_ZONE_ORIGINAL_POSITION);

                        HeartRateZoneHelper helper = HeartRateZoneHelper.getInstance(SettingsControllerActivity.this);
                        helper.deleteHeartRateZone(zone);

                        HrZoneListFragment fragment = getContent(HrZoneListFragment.class);
                        if (fragment != null) {
                            fragment.onHrZoneDeleted(position);
                        }

                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.ADDITIONAL_SENSOR_TYPES_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // A missing list counts as empty, which clears the cadence address and,
                        // under the trainer condition below, the power pairing.
                        List<Integer> selectedTypes = event.getIntegerArrayList(SettingsController.Keys.ADDITIONAL_SENSOR_TYPES);
                        selectedTypes = selectedTypes != null ? selectedTypes : Collections.<Integer>emptyList();

                        Trainer trainer = getTrainer ();

                        // Power settings are cleared when type 2 is not selected. They are kept
                        // when there is no trainer, or when the trainer's power comes from its
                        // integrated ergometer, whose pairing is set during CSC pairing.
                        if (!selectedTypes.contains(2) && trainer != null && !Trainer.hasIntegratedErgometer(trainer.getCode())) {
                            parameters.setPowerAddress(null);
                            parameters.setPowerDeviceName(null);
                            parameters.setHasPowerOffset(false);
                            parameters.setPowerOffset(0);
                            parameters.setPowerCTF(false);
                        }

                        // Without type 4, the separate cadence sensor address is cleared; name and
                        // cadenceOnly are left as stored.
                        if (!selectedTypes.contains(4)) {
                            parameters.setCadenceAddress(null);
                        }

                        saveChanges();

                        // Type 2 opens power pairing first and tells it whether cadence pairing
                        // should follow (type 4). Type 4 alone opens cadence pairing. With
                        // neither, the screen stays where it is.
                        if (selectedTypes.contains(2)) {
                            PowerPairingFragment fragment = PowerPairingFragment.newInstance(selectedTypes.contains(4));
                            changeContent(fragment);
                        } else if (selectedTypes.contains(4)) {
                            Fragment fragment = CadencePairingFragment.newInstance();
                            changeContent(fragment);
                        }

                        // The managers are reconfigured even when no screen changes, because a
                        // cleared power address can change what they talk to.
                        reconfigureMapRWManager();
                        reconfigurePMLManager();
                        reconfigureEepromReadManager();
                    }
                })
                .add(SettingsController.Events.POWER_DEVICE_TYPE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int deviceType = event.getInt(SettingsController.Keys.DEVICE_TYPE);
                        final Parameters parameters = SettingsControllerActivity.this.parameters;
                        // Power counterpart of the heart-rate flow. It uses
                        // REQUEST_ID_ENABLE_BT_POWER, so the result callbacks resume power
                        // pairing.
                        parameters.setPowerSensorType(deviceType);
                        saveChanges();
                        // Only plain ANT takes the ANT path here; ANT_FE and all other types go
                        // through the Bluetooth LE chain.
                        if (deviceType == Constants.SensorType.ANT) {
                            if (!isAntSupportedNativelyOrWithAddOn()) {
                                return;
                            }
                        } else {
                            if (!isBluetoothLeAvailable()) {
                                return;
                            }
                            if (!Utils.getInstance(SettingsControllerActivity.this).isGpsEnabled()) {
                                final String errorMessage = getString(R.string.message_location_may_be_needed);
                                HistoryDialogFactory.getInstance().newMessageDialogFragment(errorMessage)
                                        .show(getSupportFragmentManager(), Tags.MESSAGE);
                            }
                            // Location Permissions are needed to scan on Marshmallow devices
                            final String[] permissions = {
                                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
                            };
                            if (!Utils.getInstance(SettingsControllerActivity.this).hasPermissions(permissions)) {
                                ActivityCompat.requestPermissions(
                                        SettingsControllerActivity.this,
                                        permissions,
                                        REQUEST_ID_ENABLE_BT_POWER
                                );
                                return;
                            }
                            if (!bluetoothAdapter.isEnabled()) {
                                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_POWER);
                                return;
                            }
                        }
                        // The scan starts only while PowerPairingFragment is the content, for the
                        // same routing reason as the heart-rate scan.
                        final PowerPairingFragment fragment = getContent(PowerPairingFragment.class);
                        if (fragment != null) {
                            fragment.onStartScan();
                            scanPower();
                        }
                    }
                })
                .add(SettingsController.Events.POWER_DEVICE_SCAN_STOPPED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // A null device leaves the stored power settings as they were; the scan
                        // task is still told to stop.
                        final SensorScanner.DeviceInfo device = event.getParcelable(SettingsController.Keys.DEVICE);
                        if (device != null) {
                            parameters.setPowerAddress(device.getAddress());
                            parameters.setPowerDeviceName(device.getName());
                            // A new power sensor makes any stored offset and CTF setting invalid,
                            // so both are reset before saving.
                            parameters.setHasPowerOffset(false);
                            parameters.setPowerOffset(0);
                            parameters.setPowerCTF(false);
                            saveChanges();
                            reconfigureMapRWManager();
                            reconfigurePMLManager();
                            reconfigureEepromReadManager();
                        }
                        stopScanPower();
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_CADENCE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final CadencePairingFragment fragment = CadencePairingFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.CADENCE_DEVICE_TYPE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int deviceType = event.getInt(SettingsController.Keys.DEVICE_TYPE);

                        parameters.setCadenceSensorType(deviceType);
                        saveChanges();

                        // Unlike the other sensor types, cadence does only the ANT dependency
                        // check here. Non-ANT types skip the LE, location, permission and adapter
                        // checks and go straight to the scan.
                        if (deviceType == Constants.SensorType.ANT) {
                            if (!isAntSupportedNativelyOrWithAddOn()) {
                                return;
                            }
                        }

                        // The scan starts only while CadencePairingFragment is the content.
                        final CadencePairingFragment fragment = getContent(CadencePairingFragment.class);
                        if (fragment != null) {
                            fragment.onStartScan();
                            scanCadence();
                        }
                    }
                })
                .add(SettingsController.Events.CADENCE_DEVICE_SCAN_STOPPED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final SensorScanner.DeviceInfo device = event.getParcelable(SettingsController.Keys.DEVICE);
                        if (device != null) {
                            parameters.setCadenceAddress(device.getAddress());
                            parameters.setCadenceDeviceName(device.getName());
                            Logging.verbose("Impostato sensore cadenza: " + device.getAddress());
                            // cadenceOnly is true only for device type 4, and any other type sets
                            // it to false.
                            if (device.getType() == 4) {
                                parameters.setCadenceOnly(true);
                            } else {
                                parameters.setCadenceOnly(false);
                            }
                            saveChanges();
                        }
                        stopScanCadence();
                    }
                })
                .add(SettingsController.Events.TRAINER_ADVANCED_PAIRING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Advanced trainer pairing needs a selected trainer; without one a toast
                        // is shown and the screen does not change.
                        Trainer trainer = getTrainer();
                        if (trainer != null) {
                            TrainerPairingStep2Fragment fragment = TrainerPairingStep2Fragment.newInstance(false);
                            changeContent(fragment);
                        } else {
                            try {
                                Toast.makeText(SettingsControllerActivity.this, R.string.message_trainer_not_selected,
                                        Toast.LENGTH_LONG).show();
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                })
                .add(SettingsController.Events.HR_ADVANCED_PAIRING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // The heart-rate, power and cadence advanced pairings open their pairing
                        // screens directly, with no trainer check.
                        HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance(false);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.POWER_ADVANCED_PAIRING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        Fragment fragment = PowerPairingFragment.newInstance(false, false);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.CADENCE_ADVANCED_PAIRING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        Fragment fragment = CadencePairingFragment.newInstance(false);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_WELL_DONE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        goToWellDone();
                    }
                })
                .add(SettingsController.Events.HR_DEVICE_RESET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Only the address is cleared; the belt name and type stay stored and show
                        // again after the next pairing.
                        parameters.setBeltAddress(null);
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.POWER_DEVICE_RESET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Clears the power pairing along with offset and CTF. The ergometer branch
                        // below may fill it again at once.
                        parameters.setPowerAddress(null);
                        parameters.setHasPowerOffset(false);
                        parameters.setPowerOffset(0);
                        parameters.setPowerCTF(false);

                        Trainer trainer  = getTrainer();

                        // For trainers whose integrated ergometer is not nullable, the trainer's
                        // own address, name and radio type are written back as the power sensor,
                        // so their power pairing never stays empty after a reset.
                        if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode()) && !Trainer.isIntegratedErgometerNullable(trainer.getCode())) {
                            parameters.setPowerAddress(parameters.getTrainerAddress());
                            parameters.setPowerDeviceName(parameters.getTrainerDeviceName());
                            parameters.setPowerSensorType(Constants.SensorType.ANT);
                            // se il trainer è BTLE scrivo BLUETOOTH
                            if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
                                parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
                            }
                            parameters.setHasPowerOffset(false);
                            parameters.setPowerOffset(0);
                            parameters.setPowerCTF(false);
                        }

                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                        reconfigureMapRWManager();
                        reconfigurePMLManager();
                        reconfigureEepromReadManager();
                    }
                })
                .add(SettingsController.Events.CSC_DEVICE_RESET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Clearing the trainer sensor also turns off pedaling HF analysis, just as
                        // a new pairing does.
                        parameters.setTrainerAddress(null);
                        parameters.setPedalingHfAnalysis(false);
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                        reconfigureMapRWManager();
                        reconfigurePMLManager();
                        reconfigureEepromReadManager();
                    }
                })
                .add(SettingsController.Events.CADENCE_DEVICE_RESET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Only the cadence address is cleared; cadenceOnly and the device name
                        // keep their stored values.
                        parameters.setCadenceAddress(null);
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.LANGUAGE_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // The locale may be null. It is then stored and saved, but nothing is
                        // applied.
                        final Locale locale = (Locale) event.getSerializable(SettingsController.Keys.VALUE);

                        // Uses getParameters, which returns the same parameters field, and does
                        // nothing when parameters were never loaded.
                        final Parameters parameters = getParameters();

                        if (parameters != null) {
                            parameters.setLocale(locale);
                            parameters.setModificationDate(new Date());

                            saveChanges();
                            saveRemoteChanges();

                            // A locale is applied only when it differs from the process default.
                            // The default is set first, local listeners get LANGUAGE_CHANGED,
                            // LocaleHelper stores the language, and recreate() rebuilds this
                            // activity.
                            if (locale != null && !locale.equals(Locale.getDefault())) {
                                Locale.setDefault(locale);

                                final Intent intent = new Intent(Constants.Actions.LANGUAGE_CHANGED);
                                LocalBroadcastManager.getInstance(SettingsControllerActivity.this).sendBroadcast(intent);

                                LocaleHelper.setLocale(getBaseContext(), locale.getLanguage());
                                // After recreate(), attachBaseContext wraps the new base context
                                // through LocaleHelper.onAttach, so the rebuilt screens load
                                // resources in the chosen language.
                                recreate();
                            }
                        }
                    }
                })
                .add(SettingsController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        Fragment fragment = null;
                        // Help matches the current screen: advanced help over
                        // AdvancedSettingsFragment, basic help over anything else.
                        if (getContent() instanceof AdvancedSettingsFragment) {
                            fragment = HelpAdvancedSettingsFragment.newInstance();
                        } else {
                            fragment = HelpBasicSettingsFragment.newInstance();
                        }
                        // showHelp adds the help above the content under its own tag instead of
                        // replacing MAIN, so getContent still returns the settings screen
                        // underneath.
                        showHelp(fragment);
                    }
                })
                .add(SettingsController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        hideHelp();
                    }
                })
                .add(SettingsController.Events.DC, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        checkCircumference();
                    }
                })
                .add(SettingsController.Events.SERIAL_HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        Trainer trainer = getTrainer();
                        if (trainer != null) {
                            int code = trainer.getCode();
                            // Codes 69, 19 and 68 show the v2_rtm_label image and any other
                            // selected trainer shows qubo_label. With no trainer nothing opens.
                            int imageId = code == 69 || code == 19 || code == 68 ?
                                    R.drawable.v2_rtm_label : R.drawable.qubo_label;
                            Fragment fragment = SerialHelpFragment.newInstance(imageId, R.string.message_serial_note);
                            changeContent(fragment);
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_GEAR_CADENCE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Gear cadence is stored on the trainer row only and is not part of
                        // parameters or of any upload.
                        boolean value = event.getBoolean(SettingsController.Keys.VALUE);
                        Trainer trainer = getTrainer();
                        trainer.setGearCadence(value);
                        TrainerHelper helper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                        helper.updateTrainer(trainer);
                    }
                })
                .add(SettingsController.Events.UPDATE_POWER_CTF_OFFSET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        int value = event.getInt(SettingsController.Keys.VALUE);
                        // Setting an offset also sets hasPowerOffset to true;
                        // CTF_POWER_OFFSET_RESET sets both back. The advanced screen refreshes
                        // before the save.
                        parameters.setPowerOffset(value);
                        parameters.setHasPowerOffset(true);
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.CTF_POWER_OFFSET_RESET, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Resets the offset to 0 and the flag to false, matching what a new power
                        // pairing does.
                        parameters.setPowerOffset(0);
                        parameters.setHasPowerOffset(false);
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_LAUNCH, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // TRAINER_WIZARD_LAUNCH and TRAINER_WIZARD_TRAINER_STEP_0 both open step
                        // 0, so either event starts the wizard at the same screen.
                        TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_0, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_WIZARD_PERSONAL_DATA, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Raised by onResume on first access, so first-time users land on personal
                        // data before anything else.
                        PersonalDataStep1Fragment fragment = PersonalDataStep1Fragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.TRAINER_READ_QR_CODE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Check for camera permissions
                        if (!Utils.getInstance(SettingsControllerActivity.this).hasPermissions(Constants.Permissions.CAMERA.qualifiedName())) {
                            // The request ends the handler. onRequestPermissionsResult opens the
                            // scanner on grant; a denial leaves the current screen.
                            ActivityCompat.requestPermissions(
                                    SettingsControllerActivity.this,
                                    new String[] { Constants.Permissions.CAMERA.qualifiedName() },
                                    REQUEST_ID_CAMERA_PERMISSION
                            );

                            return;
                        }

                        final Fragment fragment = QrCodeScanFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.QR_CODE_READ, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        final int qrCode = event.getInt(SettingsController.Keys.VALUE);
                        Logging.verbose("Letto QR code: " + qrCode);

                        // One-element array used as an out-parameter, so determineTrainer can
                        // return the unit as well as the trainer.
                        final TrainerListParser.Unit[] unit = { null };
                        Trainer trainer = trainerListParser.determineTrainer(qrCode, unit);
                        if (trainer != null) {
                            final int code = trainer.getCode();
                            // get corresponding trainer
                            final long currentUserId = user != null ? user.getId() : 0;
                            final TrainerHelper helper = TrainerHelper.getInstance(SettingsControllerActivity.this);
                            // The parsed trainer only supplies a code. The row actually used is
                            // found by that code for the current user, and a code without a user
                            // row falls into the not-found branch.
                            trainer = helper.findByTrainerCode(code, currentUserId);
                        }
                        if (trainer != null) {
                            // The unit is kept only when a trainer is found. The found-trainer
                            // dialog then calls onQrCodeConfirmed or onQrCodeReadAgainSelected.
                            unitFromQrCode = unit[0];
                            try {
                                SettingsDialogFactory.getInstance()
                                        .newFoundTrainerDialogFragment(trainer.getId(), trainer.getName(), trainer.getCode())
                                        .show(getSupportFragmentManager(), Tags.FOUND_TRAINER_DIALOG);
                            } catch (Exception e) {
                            }
                        } else {
                            Logging.debug("Trainer non trovato!");
                            // On a miss, the scanner is cleared for another attempt. The unit is
                            // reset only when the scanner is still the content.
                            final QrCodeScanFragment fragment = getContent(QrCodeScanFragment.class);
                            if (fragment != null) {
                                unitFromQrCode = null;
                                fragment.clear();
                            }
                        }
                    }
                })
                .add(SettingsController.Events.QR_CODE_CANCELED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Leaves the scanner first, then forgets any unit from an earlier read.
                        SettingsControllerActivity.this.onBackPressed();
                        unitFromQrCode = null;
                    }
                })
                .add(SettingsController.Events.CALIBRATION_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        SettingsDialogFactory factory = SettingsDialogFactory.getInstance();
                        Trainer trainer = getTrainer();
                        try {
                            // Shows the warmup dialog first. Calibration itself starts in
                            // onAutoCalibrationWarmup, and only when the user chooses to resume.
                            factory.newAutoCalibrationWarmpupDialogFragment(trainer)
                                .show(SettingsControllerActivity.this.getSupportFragmentManager(), Tags.AUTO_CALIBRATION_WARMUP_DIALOG);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_PEDALING_HF_ANALYSIS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        boolean enabled = event.getBoolean(SettingsController.Keys.VALUE);
                        parameters.setPedalingHfAnalysis(enabled);
                        saveChanges();
                    }
                })
                .add(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Rebuilds this user's heart-rate zones, refreshes the list if it is
                        // showing, then uploads parameters with the new zones attached.
                        long id = user != null ? user.getId() : 0;
                        DatabaseFacade facade = DatabaseFacade.getInstance(SettingsControllerActivity.this);
                        facade.regenerateHrZones(id);
                        HrZoneListFragment fragment = getContent(HrZoneListFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.QR_CODE_INVALID_READ, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The tag check keeps repeated bad reads from stacking several error
                            // dialogs while one is already open.
                            if (fragmentManager.findFragmentByTag(Tags.QR_CODE_ERROR_DIALOG) == null) {
                                SettingsDialogFactory factory = SettingsDialogFactory.getInstance();
                                factory.newQrCodeErrorDialogFragment().show(fragmentManager, Tags.QR_CODE_ERROR_DIALOG);
                            }

                            // The scanner is cleared even while an error dialog is up, so the next
                            // read can start at once.
                            QrCodeScanFragment fragment = getContent(QrCodeScanFragment.class);
                            if (fragment != null) {
                                unitFromQrCode = null;
                                fragment.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .add(SettingsController.Events.REAL_MAP_CALIBRATION_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Map calibration runs in its own activity; this activity stays on the
                        // back stack below it.
                        Intent intent = new Intent(SettingsControllerActivity.this, RealMapCalibrationControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(SettingsController.Events.REAL_MAP_WRITE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // REAL_MAP_WRITE_REQUESTED, REAL_MAP_READ_REQUESTED and
                        // EEPROM_READ_REQUESTED only start the operation; progress and results
                        // come back through the manager delegate callbacks below.
                        startWritingMap();
                    }
                })
                .add(SettingsController.Events.REAL_MAP_READ_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        startReadingMap();
                    }
                })
                .add(SettingsController.Events.EEPROM_READ_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        startWholeEepromReading();
                    }
                })
                .add(SettingsController.Events.UPDATE_ALL_REAL_PARAMETERS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        askRealParameters();
                    }
                })
                .add(SettingsController.Events.SMOOTHING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        if (parameters == null) {
                            return;
                        }
                        // Bluetooth trainer types first show a keep-pedaling dialog, and its
                        // confirmation reaches onSmoothingConfirmed, which calls readSmoothing.
                        // Other types read at once.
                        boolean needsWarning = parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                                || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER;
                        if (needsWarning) {
                            try {
                                SettingsDialogFactory factory = SettingsDialogFactory.getInstance();
                                factory.newSmoothingDoNotStopPedalingDialogFragment()
                                    .show(SettingsControllerActivity.this.getSupportFragmentManager(), Tags.SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            readSmoothing();
                        }
                    }
                })
                .add(SettingsController.Events.POWER_ZONES_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = PowerZoneListFragment.newInstance(fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Same flow as heart-rate zone regeneration, for power zones, but without
                        // a fallback id, so a user must be loaded.
                        long id = user.getId();
                        DatabaseFacade facade = DatabaseFacade.getInstance(SettingsControllerActivity.this);
                        facade.regeneratePowerZones(id);
                        PowerZoneListFragment fragment = getContent(PowerZoneListFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.POWER_ZONE_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        PowerZone zone = event.getParcelable(SettingsController.Keys.POWER_ZONE);
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = PowerZoneEditFragment.newInstance(zone, fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.POWER_ZONE_CREATE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        boolean fromWizard = event.getBoolean(SettingsController.Keys.IN_WIZARD);
                        Fragment fragment = PowerZoneEditFragment.newInstance(fromWizard);
                        changeContent(fragment);
                    }
                })
                .add(SettingsController.Events.POWER_ZONE_EDITED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        PowerZone zone = event.getParcelable(SettingsController.Keys.POWER_ZONE);
                        if (zone != null) {
                            PowerZoneHelper helper = PowerZoneHelper.getInstance(SettingsControllerActivity.this);
                            // An id of 0 inserts a new power zone for the user; any other id
                            // updates it. The edit screen is left in both cases.
                            if (zone.getId() != 0) {
                                helper.updatePowerZone(zone);
                            } else {
                                helper.createPowerZone(zone, user.getId());
                            }
                            saveRemoteChanges();
                        }
                        onBackPressed();
                    }
                })
                .add(SettingsController.Events.POWER_ZONE_DELETED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        PowerZone zone = event.getParcelable(SettingsController.Keys.POWER_ZONE);
                        // The original list position lets PowerZoneListFragment drop that row
                        // without reloading.
                        int position = event.getInt(SettingsController.Keys.POWER_ZONE_ORIGINAL_POSITION);

                        PowerZoneHelper helper = PowerZoneHelper.getInstance(SettingsControllerActivity.this);
                        helper.deletePowerZone(zone);

                        PowerZoneListFragment fragment = getContent(PowerZoneListFragment.class);
                        if (fragment != null) {
                            fragment.onPowerZoneDeleted(position);
                        }

                        saveRemoteChanges();
                    }
                })
                .add(SettingsController.Events.PML_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Starts the PML read chain: capabilities, then PML enabled, half power
                        // enabled, then address. Each step is started by the callback of the step
                        // before, and onCapabilitiesReadStarted shows the connection dialog.
                        pmlManager.readCapabilities();
                    }
                })
                .add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CALL_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle bundle) {
                        boolean enabled = bundle.getBoolean(SettingsController.Keys.VALUE);
                        // The three automatic-pause settings go to default shared preferences, not
                        // to parameters, so saveChanges and saveRemoteChanges never touch them.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsControllerActivity.this);
                        if (prefs != null) {
                            prefs.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, enabled).apply();
                        }
                        final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                        if (fragment != null) {
                            fragment.refresh();
                        }
                    }
                })
                .add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle bundle) {
                        boolean enabled = bundle.getBoolean(SettingsController.Keys.VALUE);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsControllerActivity.this);
                        if (prefs != null) {
                            prefs.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, enabled).apply();
                        }
                    }
                })
                .add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle bundle) {
                        long value = bundle.getLong(SettingsController.Keys.VALUE);
                        // Zero or negative durations are ignored and leave both the stored value
                        // and the screen unchanged.
                        if (value > 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsControllerActivity.this);
                            if (prefs != null) {
                                prefs.edit().putLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, value).apply();
                            }
                            final AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
                            if (fragment != null) {
                                fragment.refresh();
                            }
                        }
                    }
                })
                .add(SettingsController.Events.UPDATE_GENDER, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        String gender = event.getString(SettingsController.Keys.VALUE);
                        // The local user gets the gender first. When the remote profile has been
                        // loaded it is sent back with its own address, name and tax fields plus
                        // the new gender; before onUserDataLoaded, only the local change happens.
                        User user = getCurrentUser();
                        if (user != null) {
                            user.setGender(gender);
                        }
                        final UserHelper helper = UserHelper.getInstance(SettingsControllerActivity.this);
                        helper.updateUser(user);

                        if (remoteUser != null) {
                            Bundle args = new Bundle();
                            args.putParcelable(UpdateUserDataTaskFragment.Keys.USER, remoteUser);
                            args.putString(UpdateUserDataTaskFragment.Keys.ADDRESS, remoteUser.getAddress());
                            args.putString(UpdateUserDataTaskFragment.Keys.CITY, remoteUser.getCity());
                            args.putString(UpdateUserDataTaskFragment.Keys.COUNTRY, remoteUser.getCountryCode());
                            args.putString(UpdateUserDataTaskFragment.Keys.NAME, remoteUser.getName());
                            args.putString(UpdateUserDataTaskFragment.Keys.PROVINCE, remoteUser.getProvince());
                            args.putString(UpdateUserDataTaskFragment.Keys.SURNAME, remoteUser.getSurname());
                            args.putString(UpdateUserDataTaskFragment.Keys.ZIP_CODE, remoteUser.getZipCode());
                            args.putString(UpdateUserDataTaskFragment.Keys.TAX_CODE, remoteUser.getTaxCode());
                            args.putString(UpdateUserDataTaskFragment.Keys.GENDER, user.getGender());
                            updateUserDataTask.execute(args);
                        }
                    }
                });
    }

    /**
     * Wraps the base context through LocaleHelper.onAttach before the activity uses it, so
     * resources follow the stored language from the first screen on.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Restores saved values, loads user and parameters for the USER_ID preference (0 when absent),
     * builds the matcher, attaches helper fragments, creates receivers and starts loading remote
     * user data. attachRetainedFragments builds the managers from user and parameters, and
     * getUserDataTask exists only after it, so this order must stay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // State comes from StateFragment rather than savedInstanceState. A non-null bundle means
        // this is a recreation, which also decides whether the root screen is added below.
        Bundle state = StateFragment.getState(this);
        if (state != null) {
            this.unitFromQrCode = state.getParcelable(Keys.UNIT_FROM_QR_CODE);
            this.halfPowerWasEnabled = state.getBoolean(Keys.HALF_POWER_WAS_ENABLED);
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        final Utils utils = Utils.getInstance(this);
        utils.setOrientation(this);
        setContentView(R.layout.v2_activity_settings_controller);

        // Both lookups use the same id, so parameters and user always belong to the same account.
        this.parameters = ParametersHelper.getInstance(this).getParameters(userId);
        this.user = UserHelper.getInstance(this).getUser(userId);

        // A null adapter is allowed here; isBluetoothLeAvailable reports it before any Bluetooth
        // handler uses the adapter.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.trainerListParser = new TrainerListParser(this);

        this.navigationDrawer = ((NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        navigationDrawer.setup(((DrawerLayout) findViewById(R.id.drawer_layout)), R.id.navigation_drawer, R.id.content_frame,
                12);

        // The matcher is filled before helper fragments attach, so any event they raise finds its
        // handler.
        initializeMatcher();

        this.attachRetainedFragments();

        this.broadcastReceiver = new InnerBroadcastReceiver(this);
        this.badgeReceiver = new BadgeNotificationReceiver(this);
        this.licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        this.challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        final Intent intent = getIntent();
        if (intent != null) {
            this.firstAccess = intent.getBooleanExtra(Constants.Extras.FIRST_ACCESS, false);
        }
        // Only a fresh start adds BasicSettingsFragment. After recreation the fragment manager
        // restores whatever content was showing.
        if (state == null) {
            changeContent(BasicSettingsFragment.newInstance());
        }

        Bundle args = new Bundle();
        args.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
        // The profile arrives in onUserDataLoaded and is what UPDATE_GENDER sends back.
        getUserDataTask.execute(args);
    }

    /**
     * Saves into StateFragment the two values onCreate reads back; everything else is reloaded
     * from the database.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Bundle state = new Bundle();
        state.putParcelable(Keys.UNIT_FROM_QR_CODE, unitFromQrCode);
        state.putBoolean(Keys.HALF_POWER_WAS_ENABLED, halfPowerWasEnabled);
        StateFragment.saveState(state, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the user row when coming back to this activity, so handlers see changes stored
        // while it was stopped, such as a new trainer id.
        if (user != null) {
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a help overlay, leaving the content underneath.
        if (isShowingHelp()) {
            hideHelp();
            return;
        }
        // On the advanced screen, back hides the log overlay and returns if an overlay is still
        // found. Otherwise it stops any map read or write before leaving.
        if (getContent() instanceof AdvancedSettingsFragment) {
            LogOverlayFragment.hide(this);
            if (LogOverlayFragment.getInstance(this) != null) {
                LogOverlayFragment.hide(this);
                return;
            }
            if (mapRWManager != null) {
                mapRWManager.stop();
            }
        }
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // With more than one entry the top screen is popped; with one or none, default back
            // handling takes over. Example: root plus a single pushed screen is a count of 1, so
            // back goes to super.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters everything onResume registers, so none of these receivers act while the activity
     * is paused.
     */
    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.badgeReceiver.unregister();
        this.licenseExpirationReceiver.unregister();
        this.challengeNotificationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        final IntentFilter filter = InnerBroadcastReceiver.createIntentFilter();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.broadcastReceiver,
                filter
        );

        this.badgeReceiver.register();
        this.licenseExpirationReceiver.register();
        this.challengeNotificationReceiver.register();

        // firstAccess is set only in onCreate, so every resume raises the personal-data step while
        // the launching intent asked for first access.
        if (this.firstAccess) {
            handleEvent(SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_PERSONAL_DATA));
        }

        // conconiEnabledReceiver reloads the user and refreshes the drawer when enabled functions
        // change; onTrainerSelected sends that same action itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));

    }

    /**
     * Handles the Bluetooth enable prompts. On RESULT_OK the matching pairing screen, if it is the
     * content, is told a scan starts and the scan task starts; a refusal does nothing. Unlike the
     * event handlers, the scan starts even when that screen is no longer the content.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ID_ENABLE_BT_CSC) {

            if (resultCode == Activity.RESULT_OK) {
                final TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanSpeedAndCadence();
            }
        } else if (requestCode == REQUEST_ID_ENABLE_BT_HR) {

            if (resultCode == Activity.RESULT_OK) {
                final HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanHeartRate();
            }
        } else if (requestCode == REQUEST_ID_ENABLE_BT_POWER) {
            if (resultCode == Activity.RESULT_OK) {
                final PowerPairingFragment fragment = getContent(PowerPairingFragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanPower();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Every result, including the three handled above, also goes to the drawer.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues whichever flow asked for permission, picked by request code. A denial ends that
     * flow without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_ID_CAMERA_PERMISSION) {

            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                // Posting moves the fragment change to a later main-thread message instead of
                // committing it inside the permission callback.
                final android.os.Handler handler = new android.os.Handler(getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Fragment fragment = QrCodeScanFragment.newInstance();
                        changeContent(fragment);
                    }
                });
            }

        } else if (requestCode == REQUEST_ID_ENABLE_BT_CSC) {
            // Granted permission is not enough on its own: the adapter may still be off, which
            // chains to the enable prompt and then onActivityResult with the same code.
            if (!Utils.getInstance(this).checkPermissionResults(grantResults)) {
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_CSC);
            } else {
                final TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanSpeedAndCadence();
            }

        } else if (requestCode == REQUEST_ID_ENABLE_BT_HR) {
            if (!Utils.getInstance(this).checkPermissionResults(grantResults)) {
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_HR);
            } else {
                final HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanHeartRate();
            }

        } else if (requestCode == REQUEST_ID_ENABLE_BT_POWER) {
            if (!Utils.getInstance(this).checkPermissionResults(grantResults)) {
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_POWER);
            } else {
                final PowerPairingFragment fragment = getContent(PowerPairingFragment.class);

                if (fragment != null) {
                    fragment.onStartScan();
                }

                scanPower();
            }

        } else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US) {

            // Repeats the issue check that CONTACT_US would have run.
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                final Bundle args = new Bundle();
                args.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
                checkIssueTask.execute(args);
            }

        } else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP) {

            // Starts the map read once write permission is granted.
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
               startReadingMap();
            }
        } else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK) {
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                changeContent(ZendeskFragment.newInstance());
            }
        }
    }

    /**
     * Pushes the current user and parameters into the map read/write manager. It is called after
     * every change to trainer or sensor pairing and does nothing if the manager was never
     * attached.
     */
    private void reconfigureMapRWManager() {
        if (mapRWManager != null) {
            mapRWManager.reconfigure(user, parameters);
        }
    }

    /**
     * Same for the PML manager, which must see new addresses before the next PML_SELECTED chain.
     */
    private void reconfigurePMLManager() {
        if (pmlManager != null) {
            pmlManager.reconfigure(user, parameters);
        }
    }

    /**
     * Same for the whole-EEPROM read manager.
     */
    private void reconfigureEepromReadManager() {
        if (eepromReadManager != null) {
            eepromReadManager.reconfigure(user, parameters);
        }
    }

    /**
     * Returns the main content fragment, or null before the first changeContent commits. Help
     * overlays use their own tag and are never returned.
     */
    private Fragment getContent() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(Tags.MAIN);
    }

    /**
     * Typed lookup of the main content. It returns the fragment cast to cls only when it is an
     * instance, otherwise null, so handlers can act on one screen and quietly skip when another is
     * showing.
     */
    @SuppressWarnings("SameParameterValue")
    private <T> T getContent(Class<T> cls) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Object content = fragmentManager.findFragmentByTag(Tags.MAIN);
        if (cls.isInstance(content)) {
            return cls.cast(content);
        }
        return null;
    }

    /**
     * Holds the activity only through a WeakReference, so a registered receiver does not keep a
     * finished activity reachable.
     */
    private static class InnerBroadcastReceiver extends BroadcastReceiver {

        private final WeakReference<SettingsControllerActivity> reference;

        InnerBroadcastReceiver(SettingsControllerActivity activity) {
            this.reference = new WeakReference<SettingsControllerActivity>(activity);
        }

        /**
         * Only CHANNEL_NOT_AVAILABLE is in the filter, so onReceive sees no other action.
         */
        static IntentFilter createIntentFilter() {
            final IntentFilter filter = new IntentFilter();

            filter.addAction(Constants.Actions.CHANNEL_NOT_AVAILABLE);

            return filter;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final SettingsControllerActivity activity = this.reference.get();

            // The activity may already be collected; the broadcast is then ignored.
            if (activity == null) {
                return;
            }

            if (Constants.Actions.CHANNEL_NOT_AVAILABLE.equals(action)) {
                Toast.makeText(activity, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                return;
            }

        }
    }

    /**
     * Lets the drawer act on the chosen item with this activity as context, then finishes this
     * screen, so settings never stay under the destination.
     */
    @Override
    public void onItemSelected(int typeId) {
        this.navigationDrawer.handleItemSelection(typeId, this);
        finish();
    }

    /**
     * Entry point for every settings event, whether raised by child fragments or by this class
     * itself (onResume, finalizeQuestions). Dispatch depends entirely on what initializeMatcher
     * registered.
     */
    @Override
    public void handleEvent(Bundle event) {
        this.matcher.process(event);
    }

    /**
     * Looks the trainer up by the user's trainer id on each call, so it always reflects the latest
     * stored row. Returns null when no user is loaded.
     */
    @Override
    public Trainer getTrainer() {
        final User user = this.user;
        if (user != null) {
            final long trainerId = user.getTrainerId();
            final TrainerHelper helper = TrainerHelper.getInstance(this);
            return helper.getTrainer(trainerId);
        }
        return null;
    }

    /**
     * Returns this user's trainers with code 70 removed, so callers of this method never see that
     * code.
     */
    @Override
    public List<Trainer> getAllTrainers() {
        final TrainerHelper helper = TrainerHelper.getInstance(this);
        final long userId = user != null ? user.getId() : 0;
        final List<Trainer> trainers = helper.getTrainers(userId);
        final List<Trainer> filtered = new ArrayList<>();
        for (Trainer trainer: trainers) {
            int code = trainer.getCode();
            if (code != 70) {
                filtered.add(trainer);
            }
        }
        return filtered;
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * Sends a scanned device to whichever pairing screen is the content. If another screen is
     * showing, the device is dropped.
     */
    @Override
    public void onDeviceFound(SensorScanner.DeviceInfo device) {
        final Fragment content = getContent();

        if (content instanceof HrPairingStep2Fragment) {
            final HrPairingStep2Fragment fragment = (HrPairingStep2Fragment) content;

            fragment.onDeviceFound(device);
        } else if (content instanceof TrainerPairingStep2Fragment) {
            final TrainerPairingStep2Fragment fragment = (TrainerPairingStep2Fragment) content;

            fragment.onDeviceFound(device);
        } else if (content instanceof PowerPairingFragment) {
            final PowerPairingFragment fragment = (PowerPairingFragment) content;

            fragment.onDeviceFound(device);
        } else if (content instanceof CadencePairingFragment) {
            final CadencePairingFragment fragment = (CadencePairingFragment) content;

            fragment.onDeviceFound(device);
        }
    }

    /**
     * Second step of the circumference chain: the chosen value is saved locally, then the
     * Real-parameter questions follow.
     */
    @Override
    public void onCircumferenceSelected(int circumference) {
        parameters.setCircumference(circumference);
        saveChanges();
        checkRealParameters();
    }

    /**
     * Chiede la circonferenza della ruota se il trainer la richiede, altrimenti passa ai parametri del Real.
     */
    private void checkCircumference() {
        Trainer trainer = getTrainer();
        // Whether the dialog is needed is decided by Utils.mustShowCircumference for this trainer
        // and parameters; the choice returns through onCircumferenceSelected.
        boolean needsCircumference = Utils.getInstance(this).mustShowCircumference(trainer, parameters);
        if (needsCircumference) {
            try {
                int circumference = parameters.getCircumference();
                SettingsDialogFactory.getInstance().newSelectCircumferenceDialog(circumference)
                    .show(getSupportFragmentManager(), Tags.SELECT_CIRCUMFERENCE_DIALOG);
            } catch (Exception e) {
            }
        } else {
            checkRealParameters();
        }
    }

    /**
     * Asks for P values only for type-2 trainers. Codes 52 and 70 get the two-value dialog and 50
     * the three-value dialog, both passing true where askRealParameters passes false. Any other
     * trainer finalizes at once.
     */
    private void checkRealParameters() {
        Trainer trainer = getTrainer();
        if (trainer != null && trainer.getType() == 2) {
            int code = trainer.getCode();
            if (code == 52 || code == 70) {
                int p1 = trainer.getP1();
                int p2 = trainer.getP2();
                try {
                    SettingsDialogFactory.getInstance().newSelectPAPBDialogFragment(p1, p2, true)
                            .show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
                } catch (Exception e) {
                }
            } else if (code == 50) {
                int p1 = trainer.getP1();
                int p2 = trainer.getP2();
                int p3 = trainer.getP3();
                try {
                    SettingsDialogFactory.getInstance().newSelectP1P2P3DialogFragment(p1, p2, p3, true)
                            .show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
                } catch (Exception e) {
                }
            } else {
                finalizeQuestions();
            }
        } else {
            finalizeQuestions();
        }
    }

    /**
     * Shows the P-value dialog for the current trainer outside the wizard. Codes 52, 67 and 70 get
     * two values and every other code three. A trainer must be selected, because its code is read
     * without a check.
     */
    private void askRealParameters() {
        Trainer trainer = getTrainer();
        int code = trainer.getCode();
        if (code == 52 || code == 67 || code == 70) {
            int p1 = trainer.getP1();
            int p2 = trainer.getP2();
            try {
                SettingsDialogFactory.getInstance().newSelectPAPBDialogFragment(p1, p2, false)
                    .show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int p1 = trainer.getP1();
            int p2 = trainer.getP2();
            int p3 = trainer.getP3();
            try {
                SettingsDialogFactory.getInstance().newSelectP1P2P3DialogFragment(p1, p2, p3, false)
                    .show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each helper, reuses the instance the fragment manager holds under its tag and adds a new
     * one only when none is found, so recreation never attaches a second copy.
     */
    private void attachRetainedFragments() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        this.sensorScanTask = ((SensorScanTaskFragment) fragmentManager.findFragmentByTag(Tags.SENSOR_SCAN_TASK));
        if (this.sensorScanTask == null) {
            this.sensorScanTask = new SensorScanTaskFragment();

            fragmentManager.
                    beginTransaction().
                    add(this.sensorScanTask, Tags.SENSOR_SCAN_TASK).
                    commit();
        }

        this.updateUserSettingsTask = (UpdateUserSettingsTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_SETTINGS_TASK);
        if (this.updateUserSettingsTask == null) {
            this.updateUserSettingsTask = new UpdateUserSettingsTaskFragment();

            fragmentManager.
                    beginTransaction().
                    add(this.updateUserSettingsTask, Tags.UPDATE_USER_SETTINGS_TASK).
                    commit();
        }

        this.updateUserDataTask = (UpdateUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_DATA_TASK);
        if (this.updateUserDataTask == null) {
            this.updateUserDataTask = new UpdateUserDataTaskFragment();

            fragmentManager.beginTransaction().add(this.updateUserDataTask, Tags.UPDATE_USER_DATA_TASK).commit();
        }

        this.getUserDataTask = (GetUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_USER_DATA_TASK);
        if (this.getUserDataTask == null) {
            this.getUserDataTask = new GetUserDataTaskFragment();

            fragmentManager.beginTransaction().add(this.getUserDataTask, Tags.GET_USER_DATA_TASK).commit();
        }

        this.checkIssueTask = (CheckIssueTaskFragment) fragmentManager.findFragmentByTag(Tags.CHECK_ISSUE_TASK);
        if (this.checkIssueTask == null) {
            this.checkIssueTask = new CheckIssueTaskFragment();

            fragmentManager.beginTransaction().add(this.checkIssueTask, Tags.CHECK_ISSUE_TASK).commit();
        }

        // The three managers are built from the current user and parameters, so onCreate must load
        // both first. Later changes reach them only through the reconfigure methods.
        this.mapRWManager = (RealMapRWManager)fragmentManager.findFragmentByTag(Tags.MAP_WRITING_MANAGER);
        if (this.mapRWManager == null) {
            RealMapRWManager.Factory factory = RealMapRWManager.Factory.getInstance();
            this.mapRWManager = factory.create(user, parameters);

            fragmentManager.beginTransaction().add((Fragment)this.mapRWManager, Tags.MAP_WRITING_MANAGER).commit();
        }

        this.realMapExportTaskFragment = (RealMapExportTaskFragment) fragmentManager.findFragmentByTag(Tags.REAL_MAP_EXPORT_TASK);
        if (this.realMapExportTaskFragment == null) {
            this.realMapExportTaskFragment = new RealMapExportTaskFragment();

            fragmentManager.beginTransaction().add(this.realMapExportTaskFragment, Tags.REAL_MAP_EXPORT_TASK).commit();
        }

        this.pmlManager = (PMLManager)fragmentManager.findFragmentByTag(Tags.PML_MANAGER);
        if (this.pmlManager == null) {
            PMLManager.Factory factory = PMLManager.Factory.getInstance();
            this.pmlManager = factory.create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) pmlManager, Tags.PML_MANAGER).commit();
        }
        this.eepromReadManager = (WholeEepromReadManager) fragmentManager.findFragmentByTag(Tags.WHOLE_EEPROM_READ_MANAGER);
        if (this.eepromReadManager == null) {
            WholeEepromReadManager.Factory factory = WholeEepromReadManager.Factory.getInstance();
            this.eepromReadManager = factory.create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment)eepromReadManager, Tags.WHOLE_EEPROM_READ_MANAGER).commit();
        }

    }

    /**
     * Stamps the modification date and writes parameters for the current user, or id 0 when none
     * is loaded. It only saves locally and uploads nothing.
     */
    private void saveChanges() {
        parameters.setModificationDate(new Date());

        final long userId = user != null ? user.getId() : 0;

        final ParametersHelper helper = ParametersHelper.getInstance(SettingsControllerActivity.this);
        helper.updateParameters(parameters, userId);
    }

    /**
     * Fills parameters with the heart-rate and power zones stored for this user, then hands
     * parameters, user and current trainer to the update task. It does not save locally, so
     * handlers that changed parameters call saveChanges first.
     */
    private void saveRemoteChanges() {

        // Aggiornamento impostazioni list.
        final HeartRateZoneHelper heartRateZoneHelper = HeartRateZoneHelper.getInstance(SettingsControllerActivity.this);
        final long userId = user != null ? user.getId() : 0;
        final List<HeartRateZone> zones = heartRateZoneHelper.getHeartRateZones(userId);
        parameters.setHrZones(zones);

        final PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(this);
        List<PowerZone> pwZones = powerZoneHelper.getPowerZones(userId);
        parameters.setPowerZones(pwZones);

        final Bundle args = new Bundle();
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS, parameters);
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.USER, user);
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.TRAINER, getTrainer());

        // task per eseguire l'aggiornamento.
        updateUserSettingsTask.execute(args);
    }

    /**
     * Checks in order: ANT radio service, ANT+ plugins, then ANT hardware or add-on. The first
     * missing one opens its store page, shows a toast and returns false, so the user sees one
     * missing dependency per attempt.
     */
    private boolean isAntSupportedNativelyOrWithAddOn() {
        Utils utils = Utils.getInstance(this);
        if (!utils.isAntRadioServiceInstalled()) {
            utils.openPlayStore("com.dsi.ant.service.socket");
            Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
            return false;
        } else if (!utils.isAntPlusPluginsInstalled()) {
            Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
            utils.openPlayStore("com.dsi.ant.plugins.antplus");
            return false;
        } else if (!AntSupportChecker.hasAntFeature(this) && !AntSupportChecker.hasAntAddOn(this)) {
            utils.openPlayStore("com.dsi.ant.usbservice");
            Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * When LE is unavailable, the message depends on the cause: no adapter, an API level below
     * JELLY_BEAN_MR2, or otherwise no LE support.
     */
    private boolean isBluetoothLeAvailable() {
        if (!Utils.getInstance(this).isBluetoothLeAvailable()) {
            if (this.bluetoothAdapter == null) {
                Toast.makeText(this, R.string.message_bluetooth_unavailable, Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Toast.makeText(this, R.string.message_bluetooth_wrong_api_version, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.message_bluetooth_le_unavailable, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Each scan method sends the scan task an action number, the user id and the current
     * parameters. Start and stop differ only in that number: 0 and 1 for heart rate, 2 and 3 for
     * speed and cadence, 4 and 5 for power, 6 and 7 for cadence. All of them need a loaded user.
     */
    private void stopScanHr() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 1);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    private void stopScanCsc() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 3);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    /**
     * Richiede l'avvio della scansione per il potenziometro.
     */
    private void scanPower() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 4);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    private void stopScanPower() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 5);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    /**
     * The cadence start is the only one that also sends an exclude list.
     */
    private void scanCadence() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 6);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        // The paired trainer's address is excluded so the trainer does not show up as a cadence
        // sensor. An empty list is still sent when no trainer is paired.
        final ArrayList<String> addressesToExclude = new ArrayList<>();
        String trainerAddress = parameters != null ? parameters.getTrainerAddress() : null;
        if (!TextUtils.isEmpty(trainerAddress)) {
            addressesToExclude.add(trainerAddress);
        }
        args.putStringArrayList(SensorScanTaskFragment.Keys.EXCLUDE_ADDRESSES, addressesToExclude);

        this.sensorScanTask.execute(args);
    }

    private void stopScanCadence() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 7);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    private void scanSpeedAndCadence() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 2);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    private void scanHeartRate() {
        final Bundle args = new Bundle();

        args.putInt(SensorScanTaskFragment.Keys.ACTION, 0);
        args.putLong(SensorScanTaskFragment.Keys.USER_ID, this.user.getId());
        args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, this.parameters);

        this.sensorScanTask.execute(args);
    }

    /**
     * Adds the help above the content under the HELP tag with a back-stack entry, so one pop
     * removes it and MAIN stays unchanged.
     */
    private void showHelp(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_frame, fragment, Tags.HELP)
                .addToBackStack(BACKSTACK)
                .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops the top entry, which is the help entry when isShowingHelp was true.
     */
    private void hideHelp() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while a fragment with the HELP tag is attached.
     */
    private boolean isShowingHelp() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(Tags.HELP);
        return fragment != null;
    }

    @Override
    public void onSerialHelpOkButtonPressed() {
        onBackPressed();
    }

    /**
     * Opens the challenge screen on its received list and finishes this activity.
     */
    @Override
    public void onGoToReceivedChallengesSelected() {

        final Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);

        startActivity(intent);
        finish();

    }

    /**
     * Answer from CheckIssueTaskFragment. sendLog is passed on to TransactionLogger.getZipLog as
     * its flag.
     */
    @Override
    public void hasIssues(boolean sendLog) {
        openSupportEmail(sendLog);
    }

    /**
     * Builds a support email. The subject carries app version, Android release and device; the
     * body lists circumference, trainer, sensor types, username and the gear cadence flag as yes
     * or no. A zipped log is attached through the FileProvider when one is produced.
     */
    private void openSupportEmail(boolean includeLog) {

        final Resources resources = getResources();

        final StringBuilder sb = new StringBuilder();

        sb.append("mailto:").append(resources.getString(R.string.email_myetraining_address));

        final Uri uri = Uri.parse(sb.toString());

        // The builder is reused three times, for the mailto URI, the device string and the body,
        // and is cleared before each reuse.
        sb.setLength(0);

        final Utils utils = Utils.getInstance(this);

        sb.append(utils.getVersionName()).append(", Android ").
                append(Build.VERSION.RELEASE).append(", ");

        final String vendor = Build.MANUFACTURER;
        final String model = Build.MODEL;

        // The manufacturer is added only when the model does not already start with it. Example:
        // manufacturer "X" and model "X 10" give "X 10"; model "10" gives "X 10".
        if (!model.startsWith(vendor)) {
            sb.append(vendor).append(" ");
        }

        sb.append(model);

        final String subject = resources.getString(R.string.email_subject_support, sb.toString());

        sb.setLength(0);

        sb.append("\n\n");

        sb.append("Circumference: ").append(parameters.getCircumference()).append("mm\n");
        sb.append("Trainer: ");

        Trainer trainer = getTrainer ();

        if (trainer != null && !TextUtils.isEmpty(trainer.getName())) {
            sb.append(trainer.getName());
        } else {
            sb.append("N/A");
        }

        sb.append("\n");

        sb.append("HR sensor type: ");

        // Every belt type other than ANT is reported as BTLE.
        if (parameters.getBeltSensorType() == Constants.SensorType.ANT) {
            sb.append("ANT");
        } else {
            sb.append("BTLE");
        }

        sb.append("\n");

        sb.append("CSC sensor type: ");

        // ANT and ANT_FE both show as ANT; every other trainer type shows as BTLE.
        if (parameters.getTrainerSensorType() == Constants.SensorType.ANT ||
                parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
            sb.append("ANT");
        } else {
            sb.append("BTLE");
        }

        sb.append("\n");

        // The username line is skipped when empty, but its newline is still written, which leaves
        // a blank line.
        if (user != null && !TextUtils.isEmpty(user.getUsername())) {
            sb.append("Username: ").append(user.getUsername());
        }

        sb.append("\n");

        sb.append("Acme Misuro: ");

        if (trainer != null && trainer.isGearCadence()) {
            sb.append(getString(R.string.button_yes));
        } else {
            sb.append(getString(R.string.button_no));
        }

        sb.append("\n");

        final String message = sb.toString();

        final Intent intent = new Intent(Intent.ACTION_SEND, uri);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                resources.getString(R.string.email_myetraining_address)
        });

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        final ArrayList<Uri> logFiles = new ArrayList<>();

        // Attaches only when a file came back. It is made readable and shared as a content URI
        // with a read grant.
        final File file = TransactionLogger.getZipLog(includeLog);

        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            file.setReadable(true, false);
            logFiles.add(FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", file));
        }

        // Only the first URI is attached, as a single EXTRA_STREAM.
        if (logFiles.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, logFiles.get(0));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // A chooser with no title lets the user pick the mail app.
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public TrainerListParser.Unit getUnitFromQrCode() {
        return this.unitFromQrCode;
    }

    /**
     * Zone lists and overlap checks use id 0 when no user is loaded, the same fallback saveChanges
     * uses.
     */
    @Override
    public List<HeartRateZone> getHrZoneList() {
        long userId = user != null ? user.getId() : 0;
        return HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
    }

    @Override
    public List<PowerZone> getPowerZones() {
        long userId = user != null ? user.getId() : 0;
        return PowerZoneHelper.getInstance(this).getPowerZones(userId);
    }

    /**
     * Asks the helper for a stored zone of this user that overlaps the given one.
     */
    @Override
    public HeartRateZone getOverlapping(HeartRateZone zone) {
        long userId = user != null ? user.getId() : 0;
        return HeartRateZoneHelper.getInstance(this).getOverlappingZones(zone, userId);
    }

    @Override
    public PowerZone getOverlapping(PowerZone zone) {
        long userId = user != null ? user.getId() : 0;
        return PowerZoneHelper.getInstance(this).getOverlappingZones(zone, userId);
    }

    @Override
    public void onAutoCalibrationCancelled() {
        stopCalibration();
    }

    /**
     * Only a resume choice starts calibration; any other answer leaves nothing running.
     */
    @Override
    public void onAutoCalibrationWarmup(boolean resume) {
        if (resume) {
            startCalibration();
        }
    }

    /**
     * Picks a calibration manager by trainer code. Codes 72, 86, 94, 98, 99, 102 and 104, and
     * codes 95, 96, 100, 101 and 103, use the fitness-equipment manager for ANT_FE or the
     * Bluetooth trainer manager otherwise. Code 73 uses a power manager over ANT or Bluetooth.
     * Other codes create no manager. A trainer must be selected.
     */
    private void startCalibration() {
        Trainer trainer = getTrainer();
        int trainerCode = trainer.getCode();
        if (trainerCode == 72 || trainerCode == 86 ||
            trainerCode == 94 || trainerCode == 98 ||
            trainerCode == 99 || trainerCode == 102 ||
            trainerCode == 104) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 73) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntPowerCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothPowerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 96 || trainerCode == 95 ||
                trainerCode == 100 || trainerCode == 101 || trainerCode == 103) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }
            // Type 1 is what onCalibrationSuccess checks to pick the spindown message over the
            // offset message.
            calibrationManager.setCalibrationType(1);
        }
        // The progress dialog opens first, then the manager fragment is added; its
        // onCalibrationManagerSetup callback starts the run.
        if (calibrationManager != null) {
            try {
                SettingsDialogFactory.getInstance().newAutoCalibrationProgressDialogFragment(trainerCode)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
                getSupportFragmentManager().beginTransaction().add(calibrationManager, Tags.CALIBRATION_MANAGER).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the manager fragment and clears the field. A second call does nothing, because the
     * field is already null.
     */
    private void stopCalibration() {
        if (calibrationManager != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(calibrationManager).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            calibrationManager = null;
        }
    }

    /**
     * A failed setup is only logged; the progress dialog stays open until the user cancels it.
     */
    @Override
    public void onCalibrationManagerSetup(boolean success) {
        if (success) {
            if (calibrationManager != null) {
                calibrationManager.startCalibration();
            }
        } else {
            Logging.error("Calibration manager setup failed!");
        }
    }

    /**
     * Phase 1 asks the rider to speed up and phase 2 to stop and wait, with code 98 getting the
     * plain wait text. Other phases leave the dialog unchanged.
     */
    @Override
    public void onCalibrationPhaseChanged(int newPhase) {
        Logging.debug("Calibration phase changed " + newPhase);
        switch (newPhase) {
            case 1:
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            case 2: {
                final String message = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                final String alternativeMessage = (trainer != null && trainer.getCode() == 98) ?
                        getString(R.string.message_calibration_wait) : message;
                updateCalibrationAlertMessage(alternativeMessage);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same mapping as onCalibrationPhaseChanged, but the phase is read from the manager, so in
     * phase 1 each update redraws the speed lines.
     */
    @Override
    public void onCalibrationUpdate() {
        final int phase = calibrationManager.getCurrentPhase();
        switch (phase) {
            case 1:
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            case 2: {
                final String message = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                final String alternativeMessage = (trainer != null && trainer.getCode() == 98) ?
                        getString(R.string.message_calibration_wait) : message;
                updateCalibrationAlertMessage(alternativeMessage);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Formats speeds with at most one decimal, for example 23.46 as 23.5 and 20.0 as 20. The
     * decimal separator follows the default locale at the time the class loads.
     */
    private static final DecimalFormat oneDigitFormat = new DecimalFormat("#.#");

    /**
     * Outside phase 1 the message is shown as given. In phase 1 it is joined with current and
     * target speed lines, separated by blank lines.
     */
    private void updateCalibrationAlertMessage(String message) {
        int phase = calibrationManager.getCurrentPhase();
        if (phase != 1) {
            final Fragment dialog = getSupportFragmentManager().findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
            if (dialog instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
                try {
                    ((SettingsDialogFactory.AutoCalibrationDialogFragment) dialog).updateMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            List<String> messageParts = new ArrayList<>();
            messageParts.add(message);

            // Units default to kilometers when parameters are missing; any value other than
            // KILOMETERS gets the miles suffix.
            int units = Constants.DistanceUnits.KILOMETERS;
            if (parameters != null) {
                units = parameters.getDistanceUnits();
            }

            long now = System.currentTimeMillis();

            String suffix = getString(R.string.unit_miles_h);
            if (units == Constants.DistanceUnits.KILOMETERS) {
                suffix = getString(R.string.unit_km_h);
            }

            // The current-speed line appears only when the manager reports that speed is
            // available.
            if (calibrationManager.isSpeedAvailable()) {
                long lastSpeedTimestamp = calibrationManager.getLastSpeedTime();
                double speedValue = calibrationManager.getCurrentSpeed();

                // Speed shows a dash when the last reading is more than 5000 ms old or not
                // positive. Example: 23.46 read 2 s ago shows 23.5; the same reading 6 s old shows
                // a dash.
                if (now - lastSpeedTimestamp > 5000 || speedValue <= 0) {
                    messageParts.add(String.format(Locale.getDefault(), "%s: - %s", getString(R.string.speed), suffix));
                } else {
                    messageParts.add(String.format(Locale.getDefault(), "%s: %s %s",
                            getString(R.string.speed), oneDigitFormat.format(speedValue), suffix));
                }
            }

            // A non-positive target from the manager falls back to the trainer's target from
            // Utils. If that is not positive either, the target line is left out.
            double targetSpeedValue = calibrationManager.getRequiredSpeed();
            if (targetSpeedValue <= 0) {
                Trainer trainer = getTrainer();
                if (trainer != null) {
                    Utils utils = Utils.getInstance(this);
                    targetSpeedValue = utils.getCalibrationTargetSpeed(trainer);
                }
            }

            if (targetSpeedValue > 0) {
                messageParts.add(String.format(Locale.getDefault(), "%s: %s %s",
                        getString(R.string.target_speed), oneDigitFormat.format(targetSpeedValue), suffix));
            }

            // Joins the parts with blank lines between them and none at the end, for example
            // "message\n\nspeed\n\ntarget".
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iter = messageParts.iterator() ; iter.hasNext() ; ) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append("\n\n");
                }
            }

            String retVal = sb.toString();

            final Fragment dialog = getSupportFragmentManager().findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
            if (dialog instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
                try {
                    ((SettingsDialogFactory.AutoCalibrationDialogFragment) dialog).updateMessage(retVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog, shows the rounded offset, then stops the manager. The offset
     * is read before stopCalibration clears the field.
     */
    @Override
    public void onCalibrationSuccess(int type) {
        Logging.debug("Calibration succeeded");
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialog instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                ((SettingsDialogFactory.AutoCalibrationDialogFragment) dialog).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Example: an offset of 12.6 rounds to 13; calibration type 1 passes it as a number to
            // the spindown text, any other type passes it as text.
            int offset = Math.round(calibrationManager.getOffset());
            int calibrationType = calibrationManager.getCalibrationType();
            String message = (calibrationType == 1) ?
                    getString(R.string.message_calibration_done_spindown, offset) :
                    getString(R.string.message_calibration_done_offset, "" + offset);

            SettingsDialogFactory.getInstance().newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopCalibration();
    }

    /**
     * Same teardown as success, with the generic failure text; errorMessage is not shown to the
     * user.
     */
    @Override
    public void onCalibrationFailed(int type, String errorMessage) {
        Logging.debug("Calibration failed");
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialog instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                ((SettingsDialogFactory.AutoCalibrationDialogFragment) dialog).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String message = getString(R.string.message_calibration_failed);
            SettingsDialogFactory.getInstance().newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopCalibration();
    }

    /**
     * Loads the shared RealMap from the trainer, recalibrates it and hands it to the map manager
     * for writing, logging the table before and after. Trainers without map support are ignored
     * without a message; with no trainer a toast is shown.
     */
    private void startWritingMap() {
        RealMap realMap = RealMap.getInstance(this);

        final Trainer trainer = getTrainer();

        if (trainer != null) {
            if (trainer.supportsRealMapRW()) {
                realMap.load(trainer);
                Logging.verbose("Map loaded");
                realMap.dumpTable();
                realMap.recalibrate();
                Logging.verbose("Map calibrated");
                realMap.dumpTable();
                if (mapRWManager != null) {
                    mapRWManager.startWriteOperation(realMap);
                }
            }
        } else {
            try {
                Toast.makeText(SettingsControllerActivity.this, R.string.message_trainer_not_selected,
                        Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a map read for trainers with map support; the result arrives in onRealMapReadEnded.
     */
    private void startReadingMap() {
        final Trainer trainer = getTrainer();

        if (trainer != null) {
            if (trainer.supportsRealMapRW()) {
                if (mapRWManager != null) {
                    mapRWManager.startReadOperation();
                }
            }
        } else {
            try {
                Toast.makeText(SettingsControllerActivity.this, R.string.message_trainer_not_selected,
                        Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the trainer's smoothing value through the map manager. Trainers without smoothing
     * support are ignored.
     */
    private void readSmoothing() {
        final Trainer trainer = getTrainer();

        int code = trainer != null ? trainer.getCode() : 0;
        // Code 0 covers both a missing trainer and a trainer whose code is 0.
        if (code == 0) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The connection dialog appears before the read; onSmoothingReadEnded removes it in
            // the same transaction that shows the next dialog.
            if (trainer.supportsSmoothing()) {
                if (mapRWManager != null) {
                    this.showConnectionProgress();
                    mapRWManager.startReadSmoothing();
                }
            }
        }
    }

    /**
     * Only operations 1 and 2 show the percent dialog; other operation numbers show nothing here.
     */
    @Override
    public void onRealMapRWConnectionStarted(int operation) {
        if (operation == 2 || operation == 1) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final String message = getString(R.string.message_please_wait);
            PercentCircularProgressDialog.show(message, fragmentManager);
        }
    }

    /**
     * A failed data report hides the progress and shows a timeout toast; success needs nothing
     * here.
     */
    @Override
    public void onRealMapRWIncomingData(boolean success) {
        if (!success) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.hide(fragmentManager);
            final String message = getString(R.string.message_operation_timed_out);
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRealMapRWLog(String s) {
        LogOverlayFragment.log(s, this);
    }

    @Override
    public void onRealMapWriteProgress(int i, int count) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.updateProgress(i, count, fragmentManager);
    }

    /**
     * Progress is hidden before the result toast, whether the write succeeded or failed.
     */
    @Override
    public void onRealMapWriteEnded(boolean success) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            final String errorMessage = getString(R.string.message_map_write_failed);
            try {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final String errorMessage = getString(R.string.message_operation_completed);
            try {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRealMapReadProgress(int i, int count) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.updateProgress(i, count, fragmentManager);
    }

    /**
     * Progress is hidden first. A failure shows a toast; success emails the table.
     */
    @Override
    public void onRealMapReadEnded(boolean success, short[] values) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            String errorMessage = getString(R.string.message_map_read_failed);
            try {
                Toast.makeText(SettingsControllerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The read values go as tab-separated text in an email body to the support address.
            // realMapExportTaskFragment is always set by attachRetainedFragments.
            if (realMapExportTaskFragment != null) {
                // Produce the content to send by mail.
                String content = RealMap.convertToTsv(values, 18);

                // Now send the mail.
                Uri uri = Uri.parse("mailto:" + getString(R.string.email_myetraining_address));
                final Intent intent = new Intent(Intent.ACTION_SEND, uri);

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.email_myetraining_address)});
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Real Map");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(Intent.createChooser(intent, null));
            }
        }
    }

    /**
     * Success removes the connection dialog and shows the selection dialog in one transaction, and
     * the choice returns through onSmoothingSelected. Failure shows the manager's error message,
     * or a generic one when it is empty, with the same swap.
     */
    @Override
    public void onSmoothingReadEnded(boolean success, short value) {
        if (success) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Removing and showing in one transaction means the two dialogs never appear
                // together.
                Fragment oldDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                if (oldDialog != null) {
                    transaction.remove(oldDialog);
                }
                String title = getString(R.string.trainer_smoothing);
                SettingsDialogFactory.getInstance().
                    newSelectSmoothingDialogFragment(value, title).
                    show(transaction, Tags.SELECT_SMOOTHING_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The failure dialog needs the map manager for its message, so it is shown only while
            // mapRWManager is set.
            if (mapRWManager != null) {
                try {
                    String errorMessage = mapRWManager.getErrorMessage();
                    String title = getString(R.string.error);
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.message_generic_error);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment oldDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                    if (oldDialog != null) {
                        transaction.remove(oldDialog);
                    }
                    SettingsDialogFactory.getInstance().
                        newSmoothingSuccessFailureDialogFragment(title, errorMessage, true).
                        show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both branches show their dialog only when mapRWManager is set, swapping out the connection
     * dialog in the same transaction.
     */
    @Override
    public void onSmoothingWriteEnded(boolean success) {
        if (success) {
            if (mapRWManager != null) {
                try {
                    String title = getString(R.string.trainer_smoothing);
                    String content = getString(R.string.message_operation_completed);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment oldDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                    if (oldDialog != null) {
                        transaction.remove(oldDialog);
                    }
                    SettingsDialogFactory.getInstance().
                        newSmoothingSuccessFailureDialogFragment(title, content, false).
                        show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mapRWManager != null) {
                try {
                    String errorMessage = mapRWManager.getErrorMessage();
                    String title = getString(R.string.error);
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.message_generic_error);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment oldDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                    if (oldDialog != null) {
                        transaction.remove(oldDialog);
                    }
                    SettingsDialogFactory.getInstance().
                        newSmoothingSuccessFailureDialogFragment(title, errorMessage, true).
                        show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the shared connection dialog under CONNECTION_PROGRESS_DIALOG. Smoothing and every PML
     * step use it, and hideConnectionProgress finds it by that tag.
     */
    private void showConnectionProgress() {
        try {
            TrainingDialogFactory factory = TrainingDialogFactory.getInstance();
            factory.newConnectionProgressDialogFragment().show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the dialog if present; the commit runs even when nothing was found.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment dialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (dialog != null) {
                transaction.remove(dialog);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Stops both the map and PML managers; the EEPROM manager is not stopped here.
     */
    @Override
    public void onConnectionAborted() {
        if (mapRWManager != null) {
            mapRWManager.stop();
        }
        if (pmlManager != null) {
            pmlManager.stop();
        }
    }

    @Override
    public void onLogFragmentClosed() {
        // If map read or write is in progress, abort it!
        if (mapRWManager != null) {
            mapRWManager.stop();
        }
        if (pmlManager != null) {
            pmlManager.stop();
        }
    }

    /**
     * Cancelling the percent dialog stops only the map manager.
     */
    @Override
    public void percentCircularProgressDidCancel() {
        if (mapRWManager != null) {
            mapRWManager.stop();
        }
    }

    @Override
    public void onLogFragmentOpened() {
        // ignore
    }

    @Override
    public void onRealMapExportStarted() {
        // ignore
    }

    /**
     * Emails the exported file as an attachment through the FileProvider with a read grant.
     * Success with a null file does nothing.
     */
    @Override
    public void onRealMapExportEnded(boolean success, File file) {
        if (!success) {
            try {
                Toast.makeText(this, "Unable to export map", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (file != null) {
                Uri uri = Uri.parse("mailto:" + getString(R.string.email_myetraining_address));
                final Intent intent = new Intent(Intent.ACTION_SEND, uri);

                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.email_myetraining_address)});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Real Map");
                intent.putExtra(Intent.EXTRA_TEXT, "");

                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(intent, null));
            }
        }
    }

    /**
     * Confirmation of the keep-pedaling dialog from the SMOOTHING handler; the read then starts.
     */
    @Override
    public void onSmoothingConfirmed() {
        readSmoothing();
    }

    /**
     * Narrows the chosen value to short for the write, and the result arrives in
     * onSmoothingWriteEnded. Values outside the short range wrap, for example 32768 becomes
     * -32768.
     */
    @Override
    public void onSmoothingSelected(int value) {
        if (mapRWManager != null) {
            showConnectionProgress();
            mapRWManager.startWriteSmoothing((short) value);
        }
    }

    /**
     * Reloads the user and refreshes the drawer items when enabled functions change. It is
     * registered only between onResume and onPause and needs a loaded user.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            user = UserHelper.getInstance(SettingsControllerActivity.this).getUser(user.getId());
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }
        }
    };

    /**
     * Reads the extra from the current intent on each call, separately from the firstAccess field.
     */
    @Override
    public boolean isFirstAccess() {
        Intent intent = getIntent();
        if (null != intent) {
            return intent.getBooleanExtra(Constants.Extras.FIRST_ACCESS, false);
        }
        return false;
    }

    /**
     * These SettingsController members return fixed values here: null lists and maps, and false
     * flags.
     */
    @Override
    public ArrayList<Country> getCountries() {
        return null;
    }

    @Override
    public User getCurrentUser() {
        return this.user;
    }

    @Override
    public Map<String, Boolean> isFirstAccessComplete() {
        return null;
    }

    @Override
    public boolean isProfileDataDirty() {
        return false;
    }

    @Override
    public Parameters getParameters() {
        return this.parameters;
    }

    @Override
    public ArrayList<Province> getProvinces() {
        return null;
    }

    @Override
    public boolean isUpgradoInstalled() {
        return false;
    }

    @Override
    public boolean isUpgradoSupported() {
        return false;
    }

    /**
     * The separate P value callbacks do nothing here; values arrive together in
     * onCalibrationParametersSelected.
     */
    @Override
    public void onP1Selected(int p1) {
        // nop
    }

    @Override
    public void onP2Selected(int p2) {
        // nop
    }

    @Override
    public void onP3Selected(int p3) {
        // nop
    }

    /**
     * Stores two or three P values on the user's trainer, then reloads and recalibrates RealMap.
     * With resume it ends the wizard; otherwise it refreshes the advanced screen and writes the
     * map to the trainer. A null array returns early.
     */
    @Override
    public void onCalibrationParametersSelected(boolean resume, int... values) {
        if (null == values) {
            return;
        }
        final TrainerHelper trainerHelper = TrainerHelper.getInstance(SettingsControllerActivity.this);
        final Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
        // Example: {10, 20, 30} sets P1, P2 and P3, while {10, 20} sets P1 and P2 and keeps P3.
        // Any other length changes nothing but still saves and reloads.
        if (values.length == 3) {
            int p1 = values[0];
            int p2 = values[1];
            int p3 = values[2];
            trainer.setP1(p1);
            trainer.setP2(p2);
            trainer.setP3(p3);
        } else if (values.length == 2) {
            int p1 = values[0];
            int p2 = values[1];
            trainer.setP1(p1);
            trainer.setP2(p2);
        }
        trainerHelper.updateTrainer(trainer);
        final RealMap realMap = RealMap.getInstance(SettingsControllerActivity.this);
        realMap.load(trainer);
        realMap.recalibrate();
        // resume is true on the wizard path, where the map is only recalibrated and not written to
        // the trainer.
        if (resume) {
            finalizeQuestions();
        } else {
            AdvancedSettingsFragment fragment = getContent(AdvancedSettingsFragment.class);
            if (fragment != null) {
                fragment.updateRealParameters();
            }
            startWritingMap();
        }
    }

    @Override
    public void onSerialSelected(String serial) {
        // nop
    }

    @Override
    public void onExitConfirmed() {
        // nop
    }

    /**
     * Ends the wizard question chain by raising BACK, but only while the trainer step-2 screen is
     * the content; otherwise it does nothing.
     */
    private void finalizeQuestions() {
        if (getContent() instanceof TrainerPairingStep2Fragment) {
            handleEvent(SettingsController.Events.make(SettingsController.Events.BACK));
        }
    }

    // Begin EEPROM
    @Override
    public void onEepromReadStarted() {
        // none
    }

    /**
     * Shows both the percent dialog and the log overlay over the content; lines from
     * onEepromReadLog go into that overlay.
     */
    @Override
    public void onEepromReadConnectionStarted() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String message = getString(R.string.message_please_wait);
        PercentCircularProgressDialog.show(message, fragmentManager);
        LogOverlayFragment.show(R.id.content_frame, this);
    }

    @Override
    public void onEepromReadIncomingData(boolean success) {
        if (!success) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.hide(fragmentManager);
            final String message = getString(R.string.message_operation_timed_out);
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEepromReadLog(String s) {
        LogOverlayFragment.log(s, this);
    }

    @Override
    public void onEepromReadProgress(int i, int count) {
        PercentCircularProgressDialog.updateProgress(i, count, getSupportFragmentManager());
    }

    /**
     * On success, formats the bytes, writes the text to the formatter's file, closes the writer in
     * every case, and shows success only when the write completed. A write error shows a toast
     * instead.
     */
    @Override
    public void onEepromReadEnded(boolean success, byte[] eepromBytes) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);
        if (!success) {
            String errorMessage = getString(R.string.message_eeprom_read_failed);
            try {
                Toast.makeText(SettingsControllerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The formatter supplies both the text and the destination file, so format and
            // location change together.
            WholeEepromReadManager.Formatter formatter = WholeEepromReadManager.FormatterFactory.getInstance().create();
            String result = formatter.format(eepromBytes);
            File file = formatter.getEepromFile(this);
            Logging.debug("Writing EEPROM to " + file.getAbsolutePath());
            Writer fileWriter = null;
            boolean written = false;
            try {
                // FileWriter replaces any earlier content of that file.
                fileWriter = new BufferedWriter(new FileWriter(file));
                fileWriter.write(result);
                fileWriter.flush();
                written = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception e) {
                    }
                }
            }
            // written becomes true only after write and flush both return, so any exception keeps
            // it false.
            if (!written) {
                try {
                    Toast.makeText(SettingsControllerActivity.this, getString(R.string.message_generic_error, getString(R.string.email_myetraining_address)), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.message_eeprom_read_success))
                    .show(getSupportFragmentManager(), Tags.MESSAGE);
        }
    }

    /**
     * Needs a selected trainer but, unlike map reading, makes no support check before starting.
     */
    private void startWholeEepromReading() {
        final Trainer trainer = getTrainer();

        if (trainer != null) {
            if (eepromReadManager != null) {
                eepromReadManager.startReading();
            }
        } else {
            try {
                Toast.makeText(SettingsControllerActivity.this, R.string.message_trainer_not_selected,
                        Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // End of EEPROM

    @Override
    public void onRealMapReadStarted() {
        // none
    }

    @Override
    public void onRealMapWriteStarted() {
        // none
    }

    /**
     * First callback of the PML read chain; the connection dialog stays until a step ends the
     * chain.
     */
    @Override
    public void onCapabilitiesReadStarted() {
        showConnectionProgress();
    }

    /**
     * Failure, or a device without virtual power sensor support, stops the manager with a toast.
     * Otherwise the PML enabled state is read next.
     */
    @Override
    public void onCapabilitiesReadEnded(boolean success) {
        if (!success) {
            hideConnectionProgress();
            pmlManager.stop();
            try {
                Toast.makeText(this, R.string.message_power_meter_link_read_error, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!pmlManager.supportsVirtualPowerSensor()) {
                hideConnectionProgress();
                pmlManager.stop();
                try {
                    Toast.makeText(this, R.string.message_power_meter_link_not_supported, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pmlManager.readPmlEnabled();
            }
        }
    }

    /**
     * A false reading is reported as a NACK and ends the chain; true continues to half power.
     */
    @Override
    public void onPmlEnabledRead(boolean enabled) {
        if (!enabled) {
            hideConnectionProgress();
            pmlManager.stop();
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pmlManager.readHalfPowerEnabled();
        }
    }

    /**
     * A false half-power reading also ends the chain, so the address is read only when both flags
     * are on.
     */
    @Override
    public void onHalfPowerEnabledRead(boolean enabled) {
        if (!enabled) {
            hideConnectionProgress();
            pmlManager.stop();
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pmlManager.readPmlAddress();
        }
    }

    /**
     * Last read step. The connection closes first; on success the configure dialog opens with the
     * flags and both addresses.
     */
    @Override
    public void onAddressRead(boolean success) {
        hideConnectionProgress();
        pmlManager.stop();

        if (!success) {
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            boolean vps = pmlManager.isVirtualPowerSensorEnabled();
            boolean halfPower = pmlManager.isHalfPowerEnabled();
            // The ANT address is shown as decimal text, while the BLE address is passed through as
            // given.
            String antAddress = Integer.toString(pmlManager.getPmlAntAddress());
            String bleAddress = pmlManager.getPmlBleAddress();
            try {
                SettingsDialogFactory.getInstance()
                    .newPmlConfigureDialogFragment(vps, halfPower, antAddress, bleAddress)
                    .show(SettingsControllerActivity.this.getSupportFragmentManager(), Tags.PML_CONFIGURE_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The write result only produces a toast; the manager is stopped first in both cases.
     */
    @Override
    public void onAddressWritten(boolean success) {
        hideConnectionProgress();
        pmlManager.stop();

        if (!success) {
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }

            return;
        }

        try {
            Toast.makeText(this, R.string.message_pml_write, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * After an erase, the configure dialog, if still open, clears its address fields. The toast
     * appears whatever success reports.
     */
    @Override
    public void onAddressErased(boolean success) {
        hideConnectionProgress();
        pmlManager.stop();
        final Fragment dialog = getSupportFragmentManager().findFragmentByTag(Tags.PML_CONFIGURE_DIALOG);
        if(dialog instanceof SettingsDialogFactory.PmlConfigureDialogFragment) {
            ((SettingsDialogFactory.PmlConfigureDialogFragment)dialog).resetAddresses();
        }

        try {
            Toast.makeText(this, R.string.message_pml_erase, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * First of two write steps. The half-power choice is kept in the field, then VPS enabling is
     * written, and onPmlEnabledWritten writes half power next.
     */
    @Override
    public void onPmlConfigured(boolean enableVirtualSensor, boolean halfPowerWasEnabled) {
        this.halfPowerWasEnabled = halfPowerWasEnabled;
        showConnectionProgress();
        pmlManager.enableVps(enableVirtualSensor);
    }

    /**
     * Erasing reports back in onAddressErased, which also clears the open dialog's fields.
     */
    @Override
    public void onAddressResetRequired() {
        showConnectionProgress();
        pmlManager.resetPmlAddress();
    }

    /**
     * An address write needs confirmation. The address travels in the dialog extras under
     * "address", and the action string identifies it in onConfirmDialogClosed.
     */
    @Override
    public void onAddressWriteRequired(int address) {
        String title = getString(R.string.warning);
        String message = getString(R.string.message_pml_address_warning);
        String action = "pml_address_warning";

        Bundle extras = new Bundle();
        extras.putInt("address", address);

        SettingsDialogFactory.getInstance().newConfirmDialogFragment(title, message, action, extras).show(getSupportFragmentManager(), Tags.CONFIRM_DIALOG);
    }

    /**
     * Only a confirmed pml_address_warning writes; other actions and cancellations are ignored.
     */
    @Override
    public void onConfirmDialogClosed(boolean confirm, String action, Bundle bundle) {
        if ("pml_address_warning".equals(action) && confirm) {
            showConnectionProgress();
            int address = bundle.getInt("address");
            pmlManager.writePmlAddress(address);
        }
    }

    /**
     * Continues with the half-power value stored by onPmlConfigured, which survives recreation
     * through StateFragment.
     */
    @Override
    public void onPmlEnabledWritten(boolean success) {
        if (!success) {
            pmlManager.stop();
            hideConnectionProgress();
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pmlManager.enableHalfPower(halfPowerWasEnabled);
        }
    }

    /**
     * Final write step: the connection always closes and the manager stops before the result is
     * reported.
     */
    @Override
    public void onHalfPowerEnabledWritten(boolean success) {
        hideConnectionProgress();
        pmlManager.stop();

        if (!success) {
            try {
                Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_power_meter_link_completed, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Remote profile from GetUserDataTaskFragment. It is null until onUserDataLoaded and stays
     * null after a failed load.
     */
    private User remoteUser;


    @Override
    public void onUserDataLoadStarted() {
        // none
    }

    @Override
    public void onUserDataLoaded(User user) {
        this.remoteUser = user;
    }

    @Override
    public void onUserDataLoadFailed(WsException exception) {
        // none
    }

    /**
     * Confirming the found-trainer dialog applies that trainer the same way wizard step 2 does.
     */
    @Override
    public void onQrCodeConfirmed(long trainerId) {
        onTrainerSelected(user.getTrainerId(), trainerId);
    }

    /**
     * Rescans from scratch: the unit is forgotten and the scanner cleared, but only while the
     * scanner is the content.
     */
    @Override
    public void onQrCodeReadAgainSelected() {
        final QrCodeScanFragment fragment = getContent(QrCodeScanFragment.class);
        if (fragment != null) {
            unitFromQrCode = null;
            fragment.clear();
        }
    }

    /**
     * Applies a trainer choice. Unknown ids return without changing screens. A real change resets
     * circumference, stores the id, saves and uploads, updates statistics, seeds Real P values,
     * drops an inherited ergometer power pairing, reconfigures managers and broadcasts updated
     * functions. The step-2 screen then opens.
     */
    private void onTrainerSelected(long oldTrainerId, long trainerId) {
        TrainerHelper helper = TrainerHelper.getInstance(this);
        final UserHelper userHelper = UserHelper.getInstance(SettingsControllerActivity.this);

        Trainer trainer = helper.getTrainer(trainerId);

        if (trainer == null) {
            return;
        }

        int trainerCode = trainer.getCode();
        // Code 69 always gets serial 30001, so TRAINER_WIZARD_LAST_STEP finds 30001 above 30000
        // and skips the TM help.
        if (trainerCode == 69) {
            trainer.setSerialString("30001");
            TrainerListParser parser = new TrainerListParser(SettingsControllerActivity.this);
            String unit = parser.determineSerialUnit(trainer.getName(), "30001");
            trainer.setSerialUnit(unit);
            helper.updateTrainer(trainer);
        }
        // Choosing the same trainer again skips all resets and only reopens step 2.
        if (oldTrainerId != trainerId) {
            // Circumference returns to 2070, stored in the millimetres the support email labels it
            // with. The trainer id is set before saving, so the upload and getTrainer already see
            // the new trainer.
            parameters.setCircumference(2070);
            user.setTrainerId(trainerId);
            userHelper.updateUser(user);
            saveChanges();
            saveRemoteChanges();
            final StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(this);
            Statistics statistics = statisticsHelper.getStatistics(user.getId());
            if (statistics != null) {
                statistics.setTrainerName(trainer.getName());
                statistics.setTrainerType(trainer.getType());
                statisticsHelper.updateStatistics(statistics);
            }
            // For type-2 trainers, the first load reads P1 to P3 from the map for this trainer and
            // stores them; the map is then reloaded from the updated row and recalibrated.
            if (trainer.getType() == 2) {
                final RealMap realMap = RealMap.getInstance(SettingsControllerActivity.this);
                realMap.load(trainer);
                trainer.setP1(realMap.getP1());
                trainer.setP2(realMap.getP2());
                trainer.setP3(realMap.getP3());
                helper.updateTrainer(trainer);

                realMap.load(trainer);
                realMap.recalibrate();
            }

            // The old trainer is read after the user switch, so it is looked up by the earlier id
            // passed in.
            Trainer oldTrainer = helper.getTrainer(oldTrainerId);
            if (oldTrainer != null) {
                int oldTrainerCode = oldTrainer.getCode();
                // Power is cleared only when the old trainer had an integrated ergometer, the code
                // changed, and the power address equals the trainer address, which is the pairing
                // the CSC handler copies into the power slot.
                if (Trainer.hasIntegratedErgometer(oldTrainerCode) && trainerCode != oldTrainerCode) {
                    if (parameters.getPowerAddress() != null && parameters.getPowerAddress().equals(parameters.getTrainerAddress())) {
                        parameters.setPowerAddress(null);
                        parameters.setPowerDeviceName(null);
                        parameters.setHasPowerOffset(false);
                        parameters.setPowerOffset(0);
                        parameters.setPowerCTF(false);

                    }
                }
            }
            // Saved again because the ergometer cleanup may have changed parameters after the
            // first save.
            saveChanges();
            reconfigureMapRWManager();
            reconfigurePMLManager();
            reconfigureEepromReadManager();
            // Triggers conconiEnabledReceiver while resumed, which reloads the user and refreshes
            // the drawer.
            try {
                Intent intent = new Intent(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Opens step 2 for every trainer that exists, whether or not it changed.
        changeContent(TrainerPairingStep2Fragment.newInstance());
    }

    /**
     * Last wizard screen, pushed like any other content so back returns to the screen before it.
     */
    private void goToWellDone() {
        final Fragment fragment = WellDoneFragment.newInstance();
        changeContent(fragment);
    }
}
