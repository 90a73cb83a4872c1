/*
 * Hosts every settings screen of the app in one content frame and acts as the single controller
 * behind them. Screens call handleEvent with a bundle; an EventController.Matcher filled in
 * initializeMatcher runs the handler for that event id, and most handlers change Parameters, User
 * or Trainer, store the change through the database helpers and, where needed, push it to the
 * server through retained task fragments. Headless task and device-manager fragments are found
 * again by tag or created in attachRetainedFragments, and they report back through the callback
 * interfaces this activity implements. Sensor pairing, auto calibration, map read/write,
 * smoothing, PML setup and EEPROM reading each run as a chain of those callbacks. Screen state
 * survives recreation through a StateFragment bundle that onSaveInstanceState writes and onCreate
 * reads before it builds any content.
 */
package com.torritix.myetraining.v3.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.calibration.CalibrationManagerFragment;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.task.CheckIssueTaskFragment;
import com.torritix.myetraining.task.DeleteAccountTaskFragment;
import com.torritix.myetraining.task.GetTrainersTaskFragment;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.LoadCountriesTaskFragment;
import com.torritix.myetraining.task.LoadProvincesTaskFragment;
import com.torritix.myetraining.task.RealMapExportTaskFragment;
import com.torritix.myetraining.task.SensorScanTaskFragment;
import com.torritix.myetraining.task.UpdateProfileImageTaskFragment;
import com.torritix.myetraining.task.UpdateUserDataTaskFragment;
import com.torritix.myetraining.task.UpdateUserPasswordTaskFragment;
import com.torritix.myetraining.task.UpdateUserSettingsTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.HrPairingStep2Fragment;
import com.torritix.myetraining.v2.settings.PowerPairingFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v2.settings.TrainerPairingStep2Fragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.service.CheckCouponService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.service.EventUploadService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.NotificationService;
import com.torritix.myetraining.service.ProgramUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.service.StatisticsService;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.TemporaryKeyStore;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.v2.login.LoginControllerActivity;
import com.torritix.myetraining.v2.settings.CadencePairingFragment;
import com.torritix.myetraining.v2.settings.GenericWizardHelpFragment;
import com.torritix.myetraining.v2.settings.HrPairingStep1Fragment;
import com.torritix.myetraining.v2.settings.HrZoneEditFragment;
import com.torritix.myetraining.v2.settings.HrZoneListFragment;
import com.torritix.myetraining.v2.settings.QrCodeScanFragment;
import com.torritix.myetraining.v2.settings.TMHelpFragment;
import com.torritix.myetraining.v2.settings.TrainerPairingStep0Fragment;
import com.torritix.myetraining.v2.settings.TrainerPairingStep1Fragment;
import com.torritix.myetraining.v2.settings.WellDoneFragment;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.realcalibration.RealMapCalibrationControllerActivity;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the callback interface of each dialog, task fragment and device manager it hosts, so
 * their results all come back to this one object. The methods for these interfaces appear in
 * roughly the same order as the list.
 */
public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController,
        NavigationDrawerFragment.NavigationDrawerCallbacks, SensorScanTaskFragment.Callbacks,
        SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks,
        SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks,
        CheckIssueTaskFragment.Callbacks, SettingsDialogFactory.FoundTrainerDialogCallbacks,
        CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks, RealMapRWManager.Delegate,
        TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks,
        PercentCircularProgressDialog.Callbacks, SettingsDialogFactory.SmoothingDialogCallbacks,
        SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks, PMLManager.Delegate,
        SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks,
        SettingsDialogFactory.ConfirmDialogCallbacks, LoadCountriesTaskFragment.Callbacks, LoadProvincesTaskFragment.Delegate,
        ProfileDialogFactory.DeleteAccountCallbacks, DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks,
        UpdateProfileImageTaskFragment.Callbacks, SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks,
        SettingsDialogFactory.ChangePasswordDialogCallbacks, UpdateUserPasswordTaskFragment.Callbacks, GetTrainersTaskFragment.Callbacks,
        WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {

    // Holds the activity only through a WeakReference, so a receiver that is still registered does
    // not keep a destroyed activity in memory. Once the activity has been collected, onReceive
    // ignores the broadcast.
    private static class InnerBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<UnifiedSettingsControllerActivity> reference;

        InnerBroadcastReceiver(UnifiedSettingsControllerActivity activity) {
            reference = new WeakReference<>(activity);
        }

        /**
         * The filter admits only CHANNEL_NOT_AVAILABLE. onResume registers it with
         * LocalBroadcastManager, so only broadcasts sent inside this process reach it.
         */
        static IntentFilter createIntentFilter() {
            return new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The referent can be null after the activity is garbage collected; in that case there
            // is nothing to show a toast on.
            UnifiedSettingsControllerActivity activity = reference.get();
            if(activity == null) {
                return;
            }

            // The action is checked again even though the filter admits nothing else, so any other
            // action added to the filter later is ignored until it gets its own branch.
            if(Constants.Actions.CHANNEL_NOT_AVAILABLE.equals(action)) {
                Toast.makeText(activity, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Request codes are shared between ActivityCompat.requestPermissions and
    // startActivityForResult. For 1001 to 1003 the same code is used first for the location
    // permission and then for the Bluetooth-enable intent, so onRequestPermissionsResult and
    // onActivityResult both branch on it and resume the same scan.
    private static final int REQUEST_ID_CAMERA_PERMISSION = 1004;

    private static final int REQUEST_ID_ENABLE_BT_CSC = 1001;
    private static final int REQUEST_ID_ENABLE_BT_HR = 1002;
    private static final int REQUEST_ID_ENABLE_BT_POWER = 1003;

    // Each storage request code names the action that asked for write permission, so a grant in
    // onRequestPermissionsResult can continue that action: the issue check, the map read or the
    // help fragment.
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US = 1005;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP = 1006;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK = 1007;

    // Builds the tag and bundle-key strings in Tags and Keys from this class.
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsControllerActivity.class);
    // A single back-stack name that changeContent(fragment, true) uses for every entry it pushes.
    private static final String BACKSTACK = UnifiedSettingsControllerActivity.class.getName() + ".backstack";

    // Prints at most one decimal digit and drops a trailing zero. For example, a speed of 23.46
    // prints as "23.5" and 20.0 prints as "20". Used only for the calibration speed lines.
    private static final DecimalFormat oneDigitFormat = new DecimalFormat("#.#");

    // Maps event ids to handlers. initializeMatcher fills it once in onCreate, and handleEvent
    // passes each incoming bundle to it.
    private final EventController.Matcher matcher = new EventController.Matcher();

    // Set in onCreate from BluetoothAdapter.getDefaultAdapter(), which returns null on a device
    // without Bluetooth.
    private BluetoothAdapter bluetoothAdapter;

    // The four receivers are created in onCreate, registered in onResume and unregistered in
    // onPause, so they only deliver while the activity is in the foreground.
    private InnerBroadcastReceiver broadcastReceiver;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;

    // Retained headless fragments. attachRetainedFragments assigns each one, either found by its
    // tag or newly created, so after recreation these fields point to the same instances that are
    // already running work.
    private CheckIssueTaskFragment checkIssueTask;
    private LoadCountriesTaskFragment loadCountriesTask;
    private LoadProvincesTaskFragment loadProvincesTaskFragment;
    // Unlike the other managers, this one is not retained. startCalibration creates it for each
    // calibration run and stopCalibration removes it and sets it back to null.
    private CalibrationManagerFragment calibrationManager;
    private DeleteAccountTaskFragment deleteAccountTask;
    private UpdateUserDataTaskFragment updateUserDataTask;
    private UpdateProfileImageTaskFragment updateProfileImageTask;
    private UpdateUserPasswordTaskFragment updateUserPasswordTask;
    private UpdateUserSettingsTaskFragment updateUserSettingsTask;
    private GetTrainersTaskFragment getTrainersTask;
    // Resolves a scanned QR code into a trainer and unit in the QR_CODE_READ handler.
    private TrainerListParser trainerListParser;
    private SensorScanTaskFragment sensorScanTask;
    private GetUserDataTaskFragment getUserDataTask;
    private RealMapExportTaskFragment realMapExportTaskFragment;
    // The three device managers are created with the user and parameters that exist at attach
    // time. The reconfigure* helpers pass them fresh values after any sensor address changes.
    private WholeEepromReadManager eepromReadManager;
    private RealMapRWManager mapRWManager;
    private PMLManager pmlManager;

    private NavigationDrawerFragment navigationDrawer;

    // Per-user settings loaded in onCreate. Handlers change this object in place and then call
    // saveChanges to stamp and store it, and sometimes saveRemoteChanges to upload it.
    private Parameters parameters;
    // Local copy of the logged-in user. It is reloaded from the database in onRestart and whenever
    // conconiEnabledReceiver fires. Many handlers read user.getId() or getTrainerId() from it
    // without a null check.
    private User user;
    // Unit found with the last QR code that matched a trainer. It is set in QR_CODE_READ and
    // cleared when the user rescans, cancels or reads an invalid code. It is saved across
    // recreation.
    private TrainerListParser.Unit unitFromQrCode;

    // Remembers the half-power choice from the PML configure dialog between enableVps and
    // onPmlEnabledWritten, which writes it as the second step. It is saved in the state bundle, so
    // it survives recreation in the middle of that chain.
    private boolean halfPowerWasEnabled;

    // Picture chosen with the last profile submit. onUserDataUpdated uploads it after the user
    // data is saved, and endEditing deletes it when the edit ends without saving.
    private File newPictureFile;

    // Fires on ACTION_ENABLED_FUNCTIONS_UPDATED. It reloads the user (id 0 when there is none) and
    // refreshes the drawer items so that changes to enabled features show at once.
    // onTrainerSelected sends this same broadcast, so changing the trainer also reaches this
    // receiver while the activity is resumed.
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long userId = 0;
            if ( user != null ) {
                userId = user.getId();
            }
            user = UserHelper.getInstance(UnifiedSettingsControllerActivity.this).getUser(userId);

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.navigation_drawer);
            // The drawer is looked up again instead of using the navigationDrawer field, and the
            // instanceof test also covers a missing fragment.
            if ( fragment instanceof NavigationDrawerFragment) {
                NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) fragment;
                drawerFragment.refreshItems();
            }
        }
    };

    // Both lists are final and are refilled in place. The references that getCountries and
    // getProvinces hand out therefore keep seeing later loads.
    private final ArrayList<Country> countries = new ArrayList<>();
    private final ArrayList<Province> provinces = new ArrayList<>();

    // Set by the PROFILE_DIRTY event. It is cleared by endEditing or when the user chooses to
    // discard. While it is set, onBackPressed asks for confirmation instead of leaving.
    private boolean profileDataDirty;
    // Where to go after the unsaved-profile question: -1 means nothing is pending, -2 means leave
    // the screen, and 0 or more is a section index. PROFILE_DIRTY_ASK_CONFIRM sets it;
    // onQuitProfileSectionSelected and endEditing consume it and reset it to -1.
    private int profileDataDirtySectionToGo = -1;

    // User data as last returned by the server. It stays null until the first onUserDataLoaded,
    // and the UPDATE_GENDER handler sends a server update only once it is set.
    private User remoteUser;

    // Becomes true after the first server user load. Until then isCountryComplete treats the
    // country as complete, so a missing local code does not block the first-access checks before
    // the server has answered.
    private boolean userDonwloaded;
    // Trainer models with firmware packages, fetched from the server. onCreate skips the fetch
    // when this list was restored non-empty, and isUpgradoSupported matches against it.
    private ArrayList<UpgradoTrainer> upgradoTrainers = new ArrayList<>();

    /**
     * La sezione a cui reindirizzare se mancano dati obbligatori
     */
    private int sectionToRedirectToIfIncomplete = -1;

    // Wraps the base context through LocaleHelper so resources load in the saved language. The
    // LANGUAGE_CHANGED handler calls recreate(), which runs this again with the new language.
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // Order matters here. Saved state is restored first. Parameters and user are then loaded,
    // because attachRetainedFragments creates the managers from them. The task fragments must be
    // attached before execute is called on them below, and the main fragment is added last.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns null on a fresh launch, and then every field keeps its default.
        Bundle params = StateFragment.getState(this);

        if(params != null) {
            unitFromQrCode = params.getParcelable(Keys.UNIT_FROM_QR_CODE);

            halfPowerWasEnabled = params.getBoolean(Keys.HALF_POWER_WAS_ENABLED);

            ArrayList<Country> list = params.getParcelableArrayList(Keys.COUNTRIES);
            if(list != null) {
                countries.addAll(list);
            }

            ArrayList<Province> provinceList = params.getParcelableArrayList(Keys.PROVINCES);
            if(provinceList != null) {
                provinces.addAll(provinceList);
            }

            newPictureFile = (File) params.getSerializable(Keys.NEW_PICTURE_FILE);

            profileDataDirty = params.getBoolean(Keys.PROFILE_DATA_DIRTY);
            profileDataDirtySectionToGo = params.getInt(Keys.PROFILE_DATA_DIRTY_SECION_TO_GO);

            ArrayList<UpgradoTrainer> trainerList = params.getParcelableArrayList(Keys.UPGRADO_TRAINERS);
            if(trainerList != null) {
                upgradoTrainers.addAll(trainerList);
            }


            userDonwloaded = params.getBoolean(Keys.USER_DOWNLOADED);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored user id, the value is 0, and the parameters and user below are looked up
        // with id 0.
        long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        // The orientation is fixed before the layout is inflated.
        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v3_activity_unified_settings);

        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        user = UserHelper.getInstance(this).getUser(userId);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        trainerListParser = new TrainerListParser(this);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 12);

        // The matcher is filled before any fragment can send an event. attachRetainedFragments
        // needs the user and parameters loaded just above.
        initializeMatcher();
        attachRetainedFragments();

        broadcastReceiver = new InnerBroadcastReceiver(this);
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        /**
         * Scarico i dati dell'utente
         */

        Bundle inData = new Bundle();
        // The server user data is requested on every onCreate, including after recreation. The
        // result arrives in onUserDataLoaded.
        inData.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
        getUserDataTask.execute(inData);

        // The trainer list is fetched only when none was restored. The country comes from the
        // current locale, falls back to the US country code when the locale has none, and is
        // upper-cased. For example, a locale of it_IT sends "IT", while a bare "en" locale has an
        // empty country and sends "US".
        if(upgradoTrainers.isEmpty()) {
            Bundle getTrainersInData = new Bundle();
            getTrainersInData.putParcelable(GetTrainersTaskFragment.Keys.USER, user);
            Locale locale = getResources().getConfiguration().locale;
            String country = locale.getCountry();

            if(country.isEmpty()) {
                country = Locale.US.getCountry();
            }

            getTrainersInData.putString(GetTrainersTaskFragment.Keys.COUNTRY, country.toUpperCase());
            getTrainersTask.execute(getTrainersInData);
        }

        // After recreation a MAIN fragment already exists, so changeContent replaces it with a
        // fresh main fragment rather than adding a second one.
        changeContent(UnifiedSettingsMainFragment.newInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();


        /**
         * Se non ho ancora le nazioni le scarico
         */

        if(countries.isEmpty()) {
            Bundle inData = new Bundle();
            inData.putParcelable("user", user);
            loadCountriesTask.execute(inData);
            Logging.verbose("Richiesto caricamento nazioni");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each registration here has a matching unregistration in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, InnerBroadcastReceiver.createIntentFilter());
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    protected void onPause() {
        // Exceptions are swallowed so that the remaining unregistrations and super.onPause still
        // run.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Bluetooth-enable dialog launched with the same code as the pairing
        // request. On RESULT_OK the pairing screen is told a scan is starting and the matching
        // scan runs. Any other result leaves the screen waiting.
        if (requestCode == REQUEST_ID_ENABLE_BT_CSC) {
            if (resultCode == RESULT_OK)
            {
                // getContent returns null when another screen is showing. In that case the scan
                // below still starts, but no screen is told about it.
                TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
                if (fragment != null) {
                    fragment.onStartScan();
                }
                scanSpeedAndCadence();
            }
        } else if (requestCode == REQUEST_ID_ENABLE_BT_HR) {

            if (resultCode == RESULT_OK)
            {
                HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);
                if (fragment != null) {
                    fragment.onStartScan();
                }
                scanHeartRate();
            }
        } else if (requestCode == REQUEST_ID_ENABLE_BT_POWER) {
            if (resultCode == RESULT_OK)
            {
                PowerPairingFragment fragment = getContent(PowerPairingFragment.class);
                if (fragment != null) {
                    fragment.onStartScan();
                }
                scanPower();
            }
        } else {
            // Only request codes this activity does not own go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }

        // The drawer gets every result, including the Bluetooth ones handled above.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        // Any running map read or write is stopped before the screen leaves or is popped.
        if ( mapRWManager != null ) {
            mapRWManager.stop();
        }


        /**
         * se ci sono modifiche al profilo non salvate chiedo conferma prima di uscire
         */
        if(profileDataDirty) {
            // With unsaved profile changes, the back press becomes a confirmation. The value -2 is
            // kept as the pending section, and after the answer onQuitProfileSectionSelected or
            // endEditing calls onBackPressed again with the dirty flag already cleared.
            Bundle bundle = SettingsController.Events.make(SettingsController.Events.PROFILE_DIRTY_ASK_CONFIRM);
            bundle.putInt(SettingsController.Keys.VALUE, -2);

            handleEvent(bundle);
        } else {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Pushed screens are popped first. Only at the root does back leave the activity.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    // On a first access the activity cannot be left while the birth date, weight
                    // or country is missing. isCompleteFirstTimeFields(true) shows the
                    // missing-field message, and the return keeps the user here.
                    if (isFirstAccess() && parameters != null) {
                        boolean fieldsCorrect = isCompleteFirstTimeFields(true);
                        if(!fieldsCorrect) {
                            return;
                        }
                    }
                    super.onBackPressed();
                }
            } catch (Exception e) {
            }
        }
    }

    // With no parameters there is nothing to check, so the field counts as complete and cannot
    // block the user.
    private boolean isBirthDateComplete() {
        if(parameters == null) {
            return true;
        }

        return parameters.getBirthDate() != null;
    }

    private boolean isWeightComplete() {
        if(parameters == null) {
            return true;
        }

        return parameters.getWeight() > 0;
    }

    // The country is only required after the server copy of the user has arrived; before that this
    // returns true.
    private boolean isCountryComplete() {
        if(user!= null && userDonwloaded) {
            return !TextUtils.isEmpty(user.getCountryCode());
        }

        return true;
    }

    // Builds a comma-separated list of missing fields, each as "<field label> (\"<section
    // title>\")", and records a section to redirect to. Fields are checked in the order birth date
    // (section 1), weight (section 2), country (section 1), so the last missing one wins. For
    // example, if weight and country are both missing, the list names both and the section ends at
    // 1.
    private boolean isCompleteFirstTimeFields(boolean askForCompletion) {

        // With no parameters loaded, nothing is checked and the result is complete.
        if(parameters == null) {
            return true;
        }

        /**
         * guardo se ci sono informazioni da impostare obbligatorie:
         * data di nascita, peso e nazione
         */

        boolean isBirthDateComplete = isBirthDateComplete();
        boolean isWeightComplete = isWeightComplete();
        boolean isCountryComplete = isCountryComplete();
        boolean isComplete;


        StringBuilder missingFieldsBuilder = new StringBuilder();


        if(!isBirthDateComplete) {
            missingFieldsBuilder.append(getString(R.string.birth_date)).append(" (\"").append(getString(R.string.settings_profile_title)).append("\")");
            sectionToRedirectToIfIncomplete = 1;
        }

        if(!isWeightComplete()) {
            if(missingFieldsBuilder.length() > 0) {
                missingFieldsBuilder.append(", ");
            }
            missingFieldsBuilder.append(getString(R.string.weight)).append(" (\"").append(getString(R.string.settings_training_title)).append("\")");
            sectionToRedirectToIfIncomplete = 2;
        }

        if(!isCountryComplete) {
            if(missingFieldsBuilder.length() > 0) {
                missingFieldsBuilder.append(", ");
            }
            missingFieldsBuilder.append(getString(R.string.country)).append(" (\"").append(getString(R.string.settings_profile_title)).append("\")");
            sectionToRedirectToIfIncomplete = 1;
        }

        // The result is the AND of the three checks made above.
        isComplete = isBirthDateComplete && isWeightComplete && isCountryComplete;

        // When asked to prompt, the main fragment refreshes its selector first. The message dialog
        // carries the tag "CompleteFirstTimeFields", which onMessageDismissed matches before it
        // moves to the recorded section.
        if(askForCompletion) {
            UnifiedSettingsMainFragment fragment2 = getContent(UnifiedSettingsMainFragment.class);
            if (fragment2 != null) {
                fragment2.refreshSelector();
            }

            if (!isComplete) {
                try {
                    String message = getString(R.string.message_missing_field, missingFieldsBuilder.toString());
                    HistoryDialogFactory.getInstance().newMessageDialogFragment(message, "CompleteFirstTimeFields")
                            .show(getSupportFragmentManager(), Tags.MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isComplete;
    }


	// Mirrors the restore block in onCreate. A field that must survive recreation needs a Keys
	// entry, a put here and a get there.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle b = new Bundle();
		b.putParcelable(Keys.UNIT_FROM_QR_CODE, unitFromQrCode);
		b.putBoolean(Keys.HALF_POWER_WAS_ENABLED, halfPowerWasEnabled);
		b.putParcelableArrayList(Keys.COUNTRIES, countries);
		b.putParcelableArrayList(Keys.PROVINCES, provinces);
		b.putSerializable(Keys.NEW_PICTURE_FILE, newPictureFile);
		b.putBoolean(Keys.PROFILE_DATA_DIRTY, profileDataDirty);
		b.putInt(Keys.PROFILE_DATA_DIRTY_SECION_TO_GO, profileDataDirtySectionToGo);
		b.putParcelableArrayList(Keys.UPGRADO_TRAINERS, upgradoTrainers);
		b.putBoolean(Keys.USER_DOWNLOADED, userDonwloaded);
		StateFragment.saveState(b, this);
	}


	// The user is reloaded from the database on return, so changes written while this screen was
	// stopped are picked up.
	@Override
	protected void onRestart() {
		super.onRestart();
		if (user != null) {
			user = UserHelper.getInstance(this).getUser(user.getId());
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// A camera grant opens the QR scanner through a message posted to the main looper, so the
		// fragment change runs after this callback returns. A denial does nothing.
		if (requestCode == REQUEST_ID_CAMERA_PERMISSION) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				final android.os.Handler h = new android.os.Handler(getMainLooper());
				h.post(new Runnable() {

					@Override
					public void run() {

						QrCodeScanFragment qr = QrCodeScanFragment.newInstance();
						changeContent(qr);
					}

				});
			}
			
		} else if (requestCode == REQUEST_ID_ENABLE_BT_CSC) {
			if (!Utils.getInstance(this).checkPermissionResults(grantResults)) {
				return;
			}
			
			if (!bluetoothAdapter.isEnabled()) {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, REQUEST_ID_ENABLE_BT_CSC);
			} else {
				TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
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
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, REQUEST_ID_ENABLE_BT_HR);
			} else {
				HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);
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
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, REQUEST_ID_ENABLE_BT_POWER);
			} else {
				PowerPairingFragment fragment = getContent(PowerPairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
				}
				scanPower();
			}
			
		} else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				Bundle b = new Bundle();
				b.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
				checkIssueTask.execute(b);
			}
		} else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				startReadingMap();
			}
			
		} else if (requestCode == REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				ZendeskFragment fragment = ZendeskFragment.newInstance();
				changeContent(fragment);
			}
		}
	}


	@Override
	public Parameters getParameters() {
		return parameters;
	}


	@Override
	public User getCurrentUser() {
		return user;
	}


	// Queries TrainerHelper on every call with the user's trainer id. It returns null when there
	// is no user.
	@Override
	public Trainer getTrainer() {
		if (user != null) {
			long trainerId = user.getTrainerId();
			return TrainerHelper.getInstance(this).getTrainer(trainerId);
		} else {
			return null;
		}
	}


	// Lists the user's trainers (user id 0 when there is no user) and leaves out any trainer whose
	// code is 70.
	@Override
	public List<Trainer> getAllTrainers() {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		long userId = user != null ? user.getId() : 0;
		List<Trainer> trainers = trainerHelper.getTrainers(userId);
		List<Trainer> validTrainers = new ArrayList<Trainer>();
		for (Trainer tr : trainers) {
			if (tr.getCode() != 70) {
				validTrainers.add(tr);
			}
		}
		return validTrainers;
	}


	@Override
	public List<HeartRateZone> getHrZoneList() {
		long userId = user != null ? user.getId() : 0;
		return HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
	}


	// Both getOverlapping overloads read user.getId() directly and expect a logged-in user.
	@Override
	public HeartRateZone getOverlapping(HeartRateZone z) {
		long userId = user.getId();
		return HeartRateZoneHelper.getInstance(this).getOverlappingZones(z, userId);
	}


	@Override
	public PowerZone getOverlapping(PowerZone z) {
		long userId = user.getId();
		return PowerZoneHelper.getInstance(this).getOverlappingZones(z, userId);
	}


	@Override
	public List<PowerZone> getPowerZones() {
		long userId = user != null ? user.getId() : 0;
		return PowerZoneHelper.getInstance(this).getPowerZones(userId);
	}


	// Entry point for the hosted screens. A bundle built with SettingsController.Events.make
	// carries the event id, and the matcher runs the handler registered for it in
	// initializeMatcher. Handlers also call this internally, for example finalizeQuestions sends
	// BACK.
	@Override
	public void handleEvent(Bundle b) {
		matcher.process(b);
	}


	@Override
	public StateFragment getState() {
		return StateFragment.get(this);
	}


	// Returns the live field, not a copy, so later in-place reloads are visible to the caller.
	@Override
	public ArrayList<Country> getCountries() {
		return countries;
	}


	@Override
	public ArrayList<Province> getProvinces() {
		return provinces;
	}


	@Override
	public boolean isProfileDataDirty() {
		return profileDataDirty;
	}


	// A trainer supports the upgrade when its BLE name matches a fetched unit type, ignoring case,
	// and that unit lists at least one firmware. The loop stops at the first match. It returns
	// false when there is no trainer, no BLE name, or the list has not been fetched yet.
	@Override
	public boolean isUpgradoSupported() {
		Trainer trainer = getTrainer();
		if (trainer == null) return false;
		String trainerType = trainer.getBleName();
		boolean supportsUpgrado = false;
		Iterator<UpgradoTrainer> iter = upgradoTrainers.iterator();
		while (iter.hasNext() && !supportsUpgrado) {
			UpgradoTrainer item = iter.next();
			if (trainerType != null && trainerType.equalsIgnoreCase(item.getUnitType()) && !item.getFirmwares().isEmpty()) {
				supportsUpgrado = true;
			}
		}
		return supportsUpgrado;
	}


	// getPackageInfo throws when the package is not installed. The catch turns that into false,
	// and any successful lookup means it is installed.
	@Override
	public boolean isUpgradoInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo("com.torritix.android.fota", 0);
			app_installed = true;
		} catch (Exception e) { }
		return app_installed;
	}


	// Reads the FIRST_ACCESS extra of the launching intent, which defaults to false.
	@Override
	public boolean isFirstAccess() {
		Intent intent = getIntent();
		if (intent != null) {
			return intent.getBooleanExtra(Constants.Extras.FIRST_ACCESS, false);
		}
		return false;
	}


	// Outside a first access this returns null rather than a map. Otherwise it maps the keys
	// "weight", "country" and "birthDate" to their completeness.
	@Override
	public Map<String, Boolean> isFirstAccessComplete() {
		if (!isFirstAccess()) return null;
		Map<String, Boolean> complete = new HashMap<String, Boolean>();
		complete.put("weight", isWeightComplete());
		complete.put("country", isCountryComplete());
		complete.put("birthDate", isBirthDateComplete());
		return complete;
	}


	// The drawer handles the navigation, and this activity then finishes so it is not left behind
	// the new screen.
	@Override
	public void onItemSelected(int position) {
		navigationDrawer.handleItemSelection(position, this);
		finish();
	}


	// Scan results go to whichever pairing screen is current. If none of the four is showing, the
	// device is dropped.
	@Override
	public void onDeviceFound(SensorScanner.DeviceInfo info) {
		Fragment f = getContent();
		if (f instanceof HrPairingStep2Fragment) {
			HrPairingStep2Fragment fragment = (HrPairingStep2Fragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof TrainerPairingStep2Fragment) {
			TrainerPairingStep2Fragment fragment = (TrainerPairingStep2Fragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof PowerPairingFragment) {
			PowerPairingFragment fragment = (PowerPairingFragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof CadencePairingFragment) {
			CadencePairingFragment fragment = (CadencePairingFragment) f;
			fragment.onDeviceFound(info);
		}
	}


	// The circumference dialog opened by checkCircumference reports here. The value is saved and
	// the flow continues to the trainer-parameter dialogs in checkRealParameters.
	@Override
	public void onCircumferenceSelected(int circunference) {
		parameters.setCircumference(circunference);
		saveChanges();
		checkRealParameters();
	}


	@Override
	public void onRealMapExportEnded(final boolean success, final File file) {
		// A failed export only shows a toast. A successful one sends the file by email.
		if (!success) {
			try {
				Toast.makeText(this, "Unable to export map", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (file != null) {
			// The file goes out through the app's FileProvider authority, with a read-permission
			// grant, so the receiving email app can open it.
			Uri data = Uri.parse("mailto:" + getString(R.string.email_myetraining_address));
			Intent i = new Intent(Intent.ACTION_SEND, data);
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_myetraining_address) });
			i.putExtra(Intent.EXTRA_SUBJECT, "Real Map");
			i.putExtra(Intent.EXTRA_TEXT, "");
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", file));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(i, null));
		}
	}


	@Override
	public void percentCircularProgressDidCancel() {
		if (mapRWManager != null) {
			mapRWManager.stop();
		}
	}


	// Takes the P values from the parameter dialog. Three values set P1 to P3, two set P1 and P2,
	// and any other length saves the trainer unchanged. The real map is then reloaded from the
	// trainer and recalibrated. With finalize, the wizard moves on through finalizeQuestions;
	// otherwise the trainer screen is refreshed and the recalibrated map is written to the device.
	@Override
	public void onCalibrationParametersSelected(boolean finalize, int...params) {
		if (params == null) return;
		
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
		if (params.length == 3) {
			int p1 = params[0], p2 = params[1], p3 = params[2];
			trainer.setP1(p1);
			trainer.setP2(p2);
			trainer.setP3(p3);
		} else if (params.length == 2) {
			int p1 = params[0], p2 = params[1];
			trainer.setP1(p1);
			trainer.setP2(p2);
		}
		trainerHelper.updateTrainer(trainer);
		
		RealMap map = RealMap.getInstance(this);
		map.load(trainer);
		map.recalibrate();
		
		if (finalize) {
			finalizeQuestions();
		} else {
			UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
			if (mainFragment != null) {
				UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
				trainerFragment.refresh();
			}
			startWritingMap();
		}
	}


	// The pop happens only with more than one back-stack entry, so the first pushed screen stays.
	// The trainer pairing screen then resumes its checks.
	@Override
	public void onSerialHelpOkButtonPressed() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 1) {
				fm.popBackStackImmediate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
		if (fragment != null) {
			fragment.resumeChecks();
		}
	}


	@Override
	public void onGoToReceivedChallengesSelected() {
		// Opens the challenges screen on its received tab and finishes this activity.
		Intent intent = new Intent(this, ChallengeControllerActivity.class);
		intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
		startActivity(intent);
		finish();
	}


	// The result of the issue check. The flag decides whether the zipped transaction log is
	// attached to the support email.
	@Override
	public void hasIssues(boolean show) {
		openSupportEmail(show);
	}


	// Forgets the last unit and clears the scanner so a new code can be read.
	@Override
	public void onQrCodeReadAgainSelected() {
		QrCodeScanFragment qrCodeScanFragment = getContent(QrCodeScanFragment.class);
		if (qrCodeScanFragment != null) {
			unitFromQrCode = null;
			qrCodeScanFragment.clear();
		}
	}


	@Override
	public void onQrCodeConfirmed(long trainerId) {
		// The current trainer id is passed as the old id, so confirming the trainer already
		// selected skips the reset work in onTrainerSelected and only reopens pairing.
		onTrainerSelected(user.getTrainerId(), trainerId);
	}


	@Override
	public void onAutoCalibrationCancelled() {
		stopCalibration();
	}


	// Both managers are stopped when a device connection is aborted or the log overlay closes.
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
		if (mapRWManager != null) {
			mapRWManager.stop();
		}
		if (pmlManager != null) {
			pmlManager.stop();
		}
	}


	@Override
	public void onSmoothingConfirmed() {
		readSmoothing();
	}


	@Override
	public void onSmoothingSelected(int value) {
		// The cast to short wraps values outside its range. For example, 40000 would be sent as
		// -25536.
		if (mapRWManager != null) {
			showConnectionProgress();
			mapRWManager.startWriteSmoothing((short)value);
		}
	}


	// Keeps the server copy and copies its country code into the local user. The completeness
	// prompt is shown only for the first load during a first access (no earlier remote user), so a
	// later refresh does not show it again. The profile screen then gets the server data.
	@Override
	public void onUserDataLoaded(User user) {
		User previousRemoteUser = this.remoteUser;
		this.remoteUser = user;
		this.user.setCountryCode(user.getCountryCode());
		userDonwloaded = true;
		if (previousRemoteUser == null && isFirstAccess()) {
			isCompleteFirstTimeFields(true);
		}

		UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
		if (mainFragment != null) {
			UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);
			if (profileFragment != null) {
				profileFragment.refreshUserData(user);
			}
		}
	}


    // #####################################
    // # LoadCountriesTaskFragment.Callbacks
    // #####################################

    @Override
    public void onCountriesLoaded(List<Country> countries) {
        this.countries.clear();
        this.countries.addAll(countries);
    }


    // ###################################
    // # LoadProvincesTaskFragment.Delegate
    // ###################################

    @Override
    public void onProvincesLoaded(List<Province> provinces) {
        this.provinces.clear();

        if (provinces != null) {
            this.provinces.addAll(provinces);
        }

        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);

            if (profileFragment != null) {
                profileFragment.refresh();
            }
        }
    }


    // #######################################
    // # DeleteAccountTaskFragment.Callbacks #
    // #######################################

    @Override
    public void onAccountDeleted(boolean success) {
        // The progress indicator is hidden whatever the outcome. Only a successful delete logs the
        // user out.
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            mainFragment.hideProgress();
        }

        if (success) {
            logout();
        }
    }


    // ##############################################
    // # ProfileDialogFactory.DeleteAccountCallbacks #
    // ##############################################

    @Override
    public void onDeleteAccountConfirmed(boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // L'utente ha confermato l'eliminazione, procedo con le operazioni necessarie
        // mostro il progresso nel main fragment e lancio il task per l'eliminazione dell'account
        if (deleteAccountTask != null && user != null) {
            UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

            if (mainFragment != null) {
                mainFragment.showProgress();
            }
            Bundle args = new Bundle();
            args.putParcelable(DeleteAccountTaskFragment.Keys.USER, user);
            deleteAccountTask.execute(args);
        }
    }


    // #######################################
    // # UpdateUserDataTaskFragment.Callbacks #
    // #######################################

    @Override
    public void onUserDataUpdated(User user) {
        Logging.verbose("Dati dell'utente aggiornati");
        UserHelper.getInstance(this).updateUser(user);

        // se ho una nuova foto profilo la carico
        if (newPictureFile != null && newPictureFile.exists()) {
            Bundle args = new Bundle();
            args.putParcelable(UpdateProfileImageTaskFragment.Keys.USER, this.user);
            args.putSerializable(UpdateProfileImageTaskFragment.Keys.PICTURE, newPictureFile);
            updateProfileImageTask.execute(args);
        } else {
            // ho terminato le operazioni perché non ho una nuova immagine profilo
            endEditing(true);
        }
    }


    @Override
    public void onUserDataUpdateFailed(WsException exception) {

        if (exception != null) {
            exception.printStackTrace();
        }

        Logging.warning("Impossibile aggiornare i dati dell'utente");
        // A failure still ends the edit, which clears the dirty flag and deletes any waiting
        // picture.
        endEditing(false);
    }


    // ####################################
    // # UpdateProfileImageTaskFragment.Callbacks    #
    // ####################################

    @Override
    public void onProfileImageUpdated(File picture) {
        Logging.verbose("Aggiornata immagine profilo");
        // delete the old picture if exists
        String realPath = user.getPicturePath();
        if (!TextUtils.isEmpty(realPath)) {
            File file = new File(realPath);

            if (file.exists()) {
                if (!file.delete()) {
                    Logging.warning("Unable to delete image");
                }
            }
        }

        // save new picture path
        user.setPicturePath(picture.getPath());
        UserHelper.getInstance(this).updateUser(user);
        endEditing(true);
    }


    @Override
    public void onProfileImageUpdateFailed() {
        Logging.warning("Impossibile aggiornare immagine profilo");
        endEditing(false);
    }


    // ###############################################################################
    // # SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks     #
    // ###############################################################################

    @Override
    public void onQuitProfileSectionSelected(boolean save) {
        // L'utente ha dati del profilo editati che non ha salvato.
        // Entra in questo metodo quando ha risposto alla domanda se vuole salvare o no.
        // Se vuole salvare forzo il salvataggio nel fragment del profilo,
        // altrimenti scarto le modifiche e vado nella sezione scelta (o torno indietro).
            if (save) {

                UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);
                    if (profileFragment != null) {
                        profileFragment.forceSave();
                    }
                }
            } else {
                // caso in cui non voglio salvare i dati
                profileDataDirty = false;

                // -2 indica che non ho una sezione in cui andare
                if (profileDataDirtySectionToGo != -2) {
                    UnifiedSettingsMainFragment mainFragment  = getContent(UnifiedSettingsMainFragment.class);
                    if (mainFragment != null) {
                        mainFragment.goToSection(profileDataDirtySectionToGo);
                    }

                    // The pending section is consumed, so a later save does not jump to it again.
                    profileDataDirtySectionToGo = -1;
                } else {
                    // non ho una sezione in cui andare, torno indietro
                    onBackPressed();
                }
            }

    }


    // #########################################################
    // # SettingsDialogFactory.ChangePasswordDialogCallbacks   #
    // #########################################################

    @Override
    public void onPasswordChangeConfirmed(User user, String oldPassword) {
        // l'istanza di User con la nuova password viene passata al task
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.showProgress();
        }
        Bundle args = new Bundle();
        args.putParcelable(UpdateUserPasswordTaskFragment.Keys.USER, user);
        args.putString(UpdateUserPasswordTaskFragment.Keys.OLD_PASSWORD, this.user.getPassword());
        updateUserPasswordTask.execute(args);
    }


    // ####################################
    // # UpdateUserPasswordTaskFragment.Callbacks    #
    // ####################################

    @Override
    public void onPasswordUpdated(User user) {
        Logging.verbose("Password cambiata correttamente");
        this.user.setPassword(user.getPassword());
        UserHelper.getInstance(this).updateUser(this.user);
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.hideProgress();
        }
    }


    @Override
    public void onPasswordUpdateFailed(User user, String oldPassword) {
        Logging.warning("Impossibile cambiare la password");
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.hideProgress();
        }
    }


    // ####################################
    // # GetTrainersTaskFragment.Callbacks    #
    // ####################################
    @Override
    public void onTrainersLoaded(List<UpgradoTrainer> trainers) {
        if (trainers != null) {
            upgradoTrainers.addAll(trainers);
        }

        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);

            if (trainerFragment != null) {
                trainerFragment.refresh();
            }
        }


    }


    // #################################
    // # HistoryDialogFactory.MessageDialogCallbacks #
    // #################################
    @Override
    public void onMessageDismissed(String tag) {
        // Controllo che sia una dialog per me, poi se devo muovere l'utente di sezione
        // lo faccio
        if ("CompleteFirstTimeFields".equals(tag)) {
            if (sectionToRedirectToIfIncomplete >= 0) {
                UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    mainFragment.moveToSection(sectionToRedirectToIfIncomplete);
                }
                sectionToRedirectToIfIncomplete = -1;
            }
        }
    }


    // #######ATTACH RETAIN FRAGM#########

    // fa il bind dei task
    private void attachRetainedFragments()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // IMPLEMENTAZIONE DEL TASK RETAINED PER TASK E MANAGER
        sensorScanTask = (SensorScanTaskFragment) fragmentManager.findFragmentByTag(Tags.SENSOR_SCAN_TASK);

        if (sensorScanTask == null) {
            sensorScanTask = new SensorScanTaskFragment();
            fragmentManager.beginTransaction().add(sensorScanTask, Tags.SENSOR_SCAN_TASK).commit();
        }

        updateUserSettingsTask = (UpdateUserSettingsTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_SETTINGS_TASK);

        if (updateUserSettingsTask == null) {
            updateUserSettingsTask = new UpdateUserSettingsTaskFragment();
            fragmentManager.beginTransaction().add(updateUserSettingsTask, Tags.UPDATE_USER_SETTINGS_TASK).commit();
        }

        updateUserDataTask = (UpdateUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_DATA_TASK);

        if (updateUserDataTask == null) {
            updateUserDataTask = new UpdateUserDataTaskFragment();
            fragmentManager.beginTransaction().add(updateUserDataTask, Tags.UPDATE_USER_DATA_TASK).commit();
        }

        getUserDataTask = (GetUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_USER_DATA_TASK);

        if (getUserDataTask == null) {
            getUserDataTask = new GetUserDataTaskFragment();
            fragmentManager.beginTransaction().add(getUserDataTask, Tags.GET_USER_DATA_TASK).commit();
        }

        checkIssueTask = (CheckIssueTaskFragment) fragmentManager.findFragmentByTag(Tags.CHECK_ISSUE_TASK);

        if (checkIssueTask == null) {
            checkIssueTask = new CheckIssueTaskFragment();
            fragmentManager.beginTransaction().add(checkIssueTask, Tags.CHECK_ISSUE_TASK).commit();
        }

        mapRWManager = (RealMapRWManager) fragmentManager.findFragmentByTag(Tags.MAP_WRITING_MANAGER);

        if (mapRWManager == null) {
            mapRWManager = RealMapRWManager.Factory.getInstance().create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) mapRWManager, Tags.MAP_WRITING_MANAGER).commit();
        }

        realMapExportTaskFragment = (RealMapExportTaskFragment) fragmentManager.findFragmentByTag(Tags.REAL_MAP_EXPORT_TASK);

        if (realMapExportTaskFragment == null) {
            realMapExportTaskFragment = new RealMapExportTaskFragment();
            fragmentManager.beginTransaction().add(realMapExportTaskFragment, Tags.REAL_MAP_EXPORT_TASK).commit();
        }

        pmlManager = (PMLManager) fragmentManager.findFragmentByTag(Tags.PML_MANAGER);

        if (pmlManager == null) {
            pmlManager = PMLManager.Factory.getInstance().create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) pmlManager, Tags.PML_MANAGER).commit();
        }

        eepromReadManager = (WholeEepromReadManager) fragmentManager.findFragmentByTag(Tags.WHOLE_EEPROM_READ_MANAGER);

        if (eepromReadManager == null) {
            eepromReadManager = WholeEepromReadManager.Factory.getInstance().create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) eepromReadManager, Tags.WHOLE_EEPROM_READ_MANAGER).commit();
        }

        updateUserPasswordTask = (UpdateUserPasswordTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_PASSWORD_TASK);
        if (updateUserPasswordTask == null) {
            updateUserPasswordTask = new UpdateUserPasswordTaskFragment();
            fragmentManager.beginTransaction().add(updateUserPasswordTask, Tags.UPDATE_USER_PASSWORD_TASK).commit();
        }

        loadCountriesTask = (LoadCountriesTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_COUNTRIES_TASK);

        if (loadCountriesTask == null) {
            loadCountriesTask = new LoadCountriesTaskFragment();
            fragmentManager.beginTransaction().add(loadCountriesTask, Tags.LOAD_COUNTRIES_TASK).commit();
        }

        loadProvincesTaskFragment = (LoadProvincesTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_PROVINCES_TASK);

        if (loadProvincesTaskFragment == null) {
            loadProvincesTaskFragment = new LoadProvincesTaskFragment();
            fragmentManager.beginTransaction().add(loadProvincesTaskFragment, Tags.LOAD_PROVINCES_TASK).commit();
        }

        deleteAccountTask = (DeleteAccountTaskFragment) fragmentManager.findFragmentByTag(Tags.DELETE_ACCOUNT_TASK);

        if (deleteAccountTask == null) {
            deleteAccountTask = new DeleteAccountTaskFragment();
            fragmentManager.beginTransaction().add(deleteAccountTask, Tags.DELETE_ACCOUNT_TASK).commit();
        }

        updateProfileImageTask = (UpdateProfileImageTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_PROFILE_IMAGE_TASK);

        if (updateProfileImageTask == null) {
            updateProfileImageTask = new UpdateProfileImageTaskFragment();
            fragmentManager.beginTransaction().add(updateProfileImageTask, Tags.UPDATE_PROFILE_IMAGE_TASK).commit();
        }

        getTrainersTask = (GetTrainersTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_TRAINERS_TASK);

        if (getTrainersTask == null) {
            getTrainersTask = new GetTrainersTaskFragment();
            fragmentManager.beginTransaction().add(getTrainersTask, Tags.GET_TRAINERS_TASK).commit();
        }
    }


    // Shows a fragment without adding a back-stack entry.
    private void changeContent(Fragment fragment)
    {
        changeContent(fragment, false);
    }


    // Every content fragment carries the MAIN tag, which getContent looks up. The first fragment
    // is added and later ones replace it. With backstack set, back restores the previous screen.
    // Exceptions, such as a commit after state was saved, are swallowed and the screen stays as it
    // was.
    private void changeContent(Fragment fragment, boolean backstack)
    {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment currentMain = fragmentManager.findFragmentByTag(Tags.MAIN);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (currentMain == null) {
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            } else {
                transaction.replace(R.id.content_frame, fragment, Tags.MAIN);
            }

            if (backstack) {
                // usa sempre lo stesso nome per il backstack
                transaction.addToBackStack(BACKSTACK);
            }

            transaction.commit();
        } catch (Exception e) {
            // errori della transazione ignorati
        }
    }


	/**
	 * Registers one handler per event id. Permission and enable requests made here use distinct
	 * request codes: 1001 trainer sensor, 1002 heart rate, 1003 power, 1004 camera, 1005 issue
	 * check, 1006 map reading, 1007 event 91.
	 */
	private void initializeMatcher() {
		// Takes the same path as the hardware back key, including the unsaved-profile check.
		matcher.add(SettingsController.Events.BACK, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to set distance units
		matcher.add(SettingsController.Events.UPDATE_DISTANCE_UNITS, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// A missing VALUE reads as 0. Unit changes are stored locally and then uploaded.
				int units = data.getInt(SettingsController.Keys.VALUE);
				parameters.setDistanceUnits(units);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set maximum heart rate
		matcher.add(SettingsController.Events.UPDATE_MAX_HR, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int maxHeartRate = data.getInt(SettingsController.Keys.VALUE);
				parameters.setMaxHeartRate(maxHeartRate);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set user's age
		matcher.add(SettingsController.Events.UPDATE_AGE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Max heart rate is derived only when none is set: 220 minus age, floored at 0.
				// For example, age 40 gives 180 and age 230 gives 0. Zones are regenerated only
				// when the user has none and the max is positive. saveRemoteChanges runs last, so
				// its upload reads whatever zones exist by then.
				int age = data.getInt(SettingsController.Keys.VALUE);
				parameters.setAge(age);

				if (parameters.getMaxHeartRate() == 0)
					parameters.setMaxHeartRate(Math.max(0, 220 - age));

				HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				long userId = user != null ? user.getId() : 0l;
				long zonesCount = hrHelper.countForUser(userId);

				saveChanges();
				if (parameters.getMaxHeartRate() > 0 && zonesCount == 0) {
					DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regenerateHrZones(userId);
				}
				saveRemoteChanges();
			}
		});

		// Event to set user's weight
		matcher.add(SettingsController.Events.UPDATE_WEIGHT, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int weight = data.getInt(SettingsController.Keys.VALUE);
				parameters.setWeight(weight);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to request training device selection
		matcher.add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerPairingStep1Fragment fragment = TrainerPairingStep1Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to abort training device selection
		matcher.add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1_CANCELED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to select training device
		matcher.add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_2, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Compares the user's current trainer with the one picked, so onTrainerSelected
				// only resets settings when they differ.
				long oldTrainerId = user.getTrainerId();
				long newTrainerId = data.getLong(SettingsController.Keys.TRAINER_ID);

				onTrainerSelected(oldTrainerId, newTrainerId);
			}
		});

		// Event to start finding heart rate devices
		matcher.add(SettingsController.Events.TRAINER_WIZARD_HR_STEP_1, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep1Fragment fragment = HrPairingStep1Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to look for heart rate devices
		matcher.add(SettingsController.Events.TRAINER_WIZARD_HR_STEP_2, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to cancel heart rate device selection
		matcher.add(SettingsController.Events.TRAINER_WIZARD_HR_CANCELED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to search for heart rate devices
		matcher.add(SettingsController.Events.HR_DEVICE_TYPE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The HR sensor type is stored first. ANT needs the ANT services. Bluetooth needs
				// LE support, shows a non-blocking location warning when GPS is off, and then
				// needs location permission and an enabled adapter. Each missing step returns, and
				// the matching result callback resumes with code 1002. The scan runs only if the
				// HR scan screen is current.
				int deviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);

				if (parameters != null) {
					parameters.setBeltSensorType(deviceType);
					saveChanges();
				}

				if (deviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					if (!isBluetoothLeAvailable()) {
						return;
					}

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					// Bluetooth
					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_ENABLE_BT_HR);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_HR);
						return;
					}
				}

				HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);
				if (fragment != null) {
					scanHeartRate();
					fragment.onStartScan();
				}
			}
		});

		// Event to select heart rate device
		matcher.add(SettingsController.Events.HR_DEVICE_SCAN_STOPPED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// A null device means nothing was picked. Either way the HR scan is stopped.
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				if (device != null) {
					parameters.setBeltAddress(device.getAddress());
					parameters.setBeltDeviceName(device.getName());
					saveChanges();
				}

				stopScanHr();
			}
		});

		// Event to select speed & cadence device type
		matcher.add(SettingsController.Events.CSC_DEVICE_TYPE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The trainer sensor type is stored first. ANT and ANT_FE share the ANT dependency
				// check; every other type goes through the Bluetooth checks with code 1001.
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setTrainerSensorType(selectedDeviceType);
				saveChanges();

				if (selectedDeviceType == Constants.SensorType.ANT || selectedDeviceType == Constants.SensorType.ANT_FE) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					if (!isBluetoothLeAvailable()) {
						return;
					}

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					// Bluetooth
					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_ENABLE_BT_CSC);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_CSC);
						return;
					}
				}

				// The pairing screen is told before the scan starts.
				TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanSpeedAndCadence();
				}
			}
		});

		// Event to select speed & cadence device
		matcher.add(SettingsController.Events.CSC_DEVICE_SCAN_STOPPED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				boolean advancedMode = data.getBoolean(SettingsController.Keys.ADVANCED_PAIRING);

				if (device != null) {
					parameters.setTrainerAddress(device.getAddress());
					parameters.setTrainerDeviceName(device.getName());
					parameters.setPedalingHfAnalysis(false);

					// A Bluetooth trainer sensor that reports device type 3 is stored as
					// BTLE_TRAINER instead.
					if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH && device.getType() == 3) {
						Logging.verbose("Imposto tipo sensori a BTLE_TRAINER");
						parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
					}

					// Speed-only is set only for an ANT sensor of device type 5; every other pick
					// clears it.
					if (parameters.getTrainerSensorType() == Constants.SensorType.ANT && device.getType() == 5) {
						parameters.setSpeedOnly(true);
					} else {
						parameters.setSpeedOnly(false);
					}

					if (!advancedMode) { // Prova a trovare un potenziometro integrato nel trainer
						Trainer trainer = getTrainer();
						if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode())) {
							// The power meter points at the trainer's own address. Its type
							// follows the trainer link, Bluetooth for BLUETOOTH or BTLE_TRAINER
							// and ANT otherwise, and offset and CTF are reset.
							parameters.setPowerAddress(device.getAddress());
							parameters.setPowerDeviceName(device.getName());
							parameters.setPowerSensorType(Constants.SensorType.ANT);

							if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
								parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
							}

							parameters.setHasPowerOffset(false);
							parameters.setPowerOffset(0);
							parameters.setPowerCTF(false);
						}
					}

					saveChanges();

					// The managers are given the new addresses before any later map, PML or EEPROM
					// session.
					reconfigureMapRWManager();
					reconfigurePMLanager();
					reconfigureEepromReadManager();
				}

				stopScanCsc();
			}
		});

		// Event to open the support site
		matcher.add(SettingsController.Events.HELP_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/help/index.html"));
				startActivity(intent);
			}
		});

		// Event to check issues
		matcher.add(SettingsController.Events.CONTACT_US, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Write-storage permission is needed first. Without it the permission is requested
				// with code 1005 and the check resumes when it is granted.
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US);

					return;
				}

				Bundle args = new Bundle();
				args.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
				checkIssueTask.execute(args);
			}
		});

		// Event to request next step after trainer type selection
		matcher.add(SettingsController.Events.TRAINER_WIZARD_LAST_STEP, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Chooses the last wizard step by trainer code. Codes 52, 67 and 70 show a
				// label-help page, 50 shows another, and 19, 68 and 69 depend on the serial. A
				// missing trainer counts as code 0 and goes to well done.
				Trainer trainer = getTrainer();
				int trainerCode = trainer != null ? trainer.getCode() : 0;

				if (trainerCode == 52 || trainerCode == 67 || trainerCode == 70) {
					GenericWizardHelpFragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.v2_rtm_label, R.string.message_pa_pb_note);
					changeContent(fragment);
				} else if (trainerCode == 19 || trainerCode == 69 || trainerCode == 68) {
					// The serial is trimmed and one leading "a" or "A" is dropped before parsing.
					// TM help is shown for 0 to 30000 without gear cadence. For example, "A12345"
					// becomes 12345 and shows help, "30001" goes to well done, and an empty or
					// non-numeric serial stays -1 and goes to well done.
					String serialString = trainer.getSerialString();
					if (serialString != null)
						serialString = serialString.trim();
					else
						serialString = "";

					int serial = -1;
					if (serialString.length() > 0 && serialString.substring(0, 1).toLowerCase().equals("a"))
						serialString = serialString.substring(1);

					try {
						serial = Integer.parseInt(serialString);
					} catch (NumberFormatException e) {
					}

					if (serial >= 0 && serial <= 30000 && !trainer.isGearCadence()) {
						TMHelpFragment fragment = TMHelpFragment.newInstance();
						changeContent(fragment);
					} else {
						goToWellDone();
					}
				} else if (trainerCode == 50) {
					GenericWizardHelpFragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.realpower_label, R.string.message_p1_p2_p3_note);
					changeContent(fragment);
				} else {
					goToWellDone();
				}
			}
		});

		// Event to go back to the root and check the wheel circumference
		matcher.add(SettingsController.Events.TRAINER_WIZARD_FINISHED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// Pops everything up to and including the first back-stack entry, which closes
					// the whole wizard stack. With an empty stack the call throws, the exception
					// is printed, and the circumference check still runs.
					FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
					fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				checkCircumference();
			}
		});

		// Event to set wheel circumference
		matcher.add(SettingsController.Events.UPDATE_CIRCUMFERENCE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int circumference = data.getInt(SettingsController.Keys.VALUE);
				parameters.setCircumference(circumference);

				saveChanges();
			}
		});

		// Event to set FTP
		matcher.add(SettingsController.Events.UPDATE_FTP, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int ftp = data.getInt(SettingsController.Keys.VALUE);
				UnifiedSettingsControllerActivity.this.parameters.setFtp(ftp);

				Logging.debug("---> Set ftp: " + ftp);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set TM serial number
		matcher.add(SettingsController.Events.UPDATE_SERIAL, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The serial unit is recomputed from the trainer name and the new serial. Nothing
				// is stored when there is no trainer.
				String serial = data.getString(SettingsController.Keys.VALUE);

				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());

				if (trainer != null) {
					trainer.setSerialString(serial);
                    TrainerListParser parser = new TrainerListParser(UnifiedSettingsControllerActivity.this);
                    String unit = parser.determineSerialUnit(trainer.getName(), serial);
					trainer.setSerialUnit(unit);
					trainerHelper.updateTrainer(trainer);
				}
			}
		});

		// Event to set P1 value
		matcher.add(SettingsController.Events.UPDATE_P1, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Each P value is stored on the trainer, and the real map is then reloaded and
				// recalibrated from it so the map matches at once. The same applies to P2 and P3
				// below.
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP1(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to set P2 value
		matcher.add(SettingsController.Events.UPDATE_P2, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP2(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to set P3 value
		matcher.add(SettingsController.Events.UPDATE_P3, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP3(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to show HR zones list
		matcher.add(SettingsController.Events.HR_ZONE_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The zone screens are pushed onto the back stack, so the onBackPressed at the end
				// of HR_ZONE_EDITED returns to the list.
				HrZoneListFragment fragment = HrZoneListFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		// Event to add a new HR zone
		matcher.add(SettingsController.Events.HR_ZONE_CREATE_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrZoneEditFragment fragment = HrZoneEditFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		// Event to edit an HR zone
		matcher.add(SettingsController.Events.HR_ZONE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				HrZoneEditFragment fragment = HrZoneEditFragment.newInstance(zone, data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		// Event to add or edit an HR zone
		matcher.add(SettingsController.Events.HR_ZONE_EDITED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Logging.verbose("Receiving event HR_ZONE_EDITED");
				// A zone with id 0 is new and is created for the current user; any other id
				// updates the existing zone. The upload follows, and the screen goes back even
				// when no zone was attached.
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				if (zone != null) {
					HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
					if (zone.getId() != 0) {
						Logging.debug("updating HR zone");
						hrHelper.updateHeartRateZone(zone);
						Logging.debug("Zona di frequenza aggiornata");
					} else {
						Logging.debug("Creating HR zone");
						hrHelper.createHeartRateZone(zone, user.getId());
						Logging.debug("Zona di frequenza creata");
					}

					Logging.debug("Saving remote changes");

					saveRemoteChanges();
				} else {
					Logging.debug("No zone attached to event!");
				}

				onBackPressed();
			}
		});

		// Event to delete an HR zone
		matcher.add(SettingsController.Events.HR_ZONE_DELETED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				// The zone's original list position is passed to the list screen so it can drop
				// that row after the delete.
				int position = data.getInt(SettingsController.Keys.HR_ZONE_ORIGINAL_POSITION);
				HeartRateZoneHelper heartRateHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				heartRateHelper.deleteHeartRateZone(zone);

				HrZoneListFragment fragment = getContent(HrZoneListFragment.class);
				if (fragment != null) {
					fragment.onHrZoneDeleted(position);
				}

				saveRemoteChanges();
			}
		});

		// Event to open pairing content
		matcher.add(SettingsController.Events.ADDITIONAL_SENSOR_TYPES_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// A missing list is treated as empty. Entry 2 leads to power pairing and entry 4
				// to cadence pairing. Power settings are cleared when 2 is absent and the trainer
				// has no integrated ergometer; the cadence address is cleared when 4 is absent.
				// For example, [2, 4] opens power pairing with its cadence flag on, [4] opens
				// cadence pairing, and [] changes no screen.
				ArrayList<Integer> additionalSensorTypes = data.getIntegerArrayList(SettingsController.Keys.ADDITIONAL_SENSOR_TYPES);
				if (additionalSensorTypes == null)
					additionalSensorTypes = new ArrayList<>();

				if (!additionalSensorTypes.contains(2) && !Trainer.hasIntegratedErgometer(getTrainer().getCode())) {
					parameters.setPowerAddress(null);
					parameters.setPowerDeviceName(null);
					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);
				}
				if (!additionalSensorTypes.contains(4)) {
					parameters.setCadenceAddress(null);
				}

				saveChanges();

				if (additionalSensorTypes.contains(2)) {
					PowerPairingFragment fragment = PowerPairingFragment.newInstance(additionalSensorTypes.contains(4));
					changeContent(fragment);
				} else if (additionalSensorTypes.contains(4)) {
					CadencePairingFragment fragment = CadencePairingFragment.newInstance();
					changeContent(fragment);
				}

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();
			}
		});

		// Event to configure power sensor
		matcher.add(SettingsController.Events.POWER_DEVICE_TYPE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Same pattern as the other sensor types, using request code 1003 for both the
				// permission and the enable request.
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setPowerSensorType(selectedDeviceType);
				saveChanges();

				if (selectedDeviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					// Bluetooth
					if (!isBluetoothLeAvailable()) {
						return;
					}

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						// Like the enable request below, the permission request uses 1003.
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_ENABLE_BT_POWER);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, REQUEST_ID_ENABLE_BT_POWER);
						return;
					}
				}

				final PowerPairingFragment fragment = getContent(PowerPairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanPower();
				}
			}
		});

		// Event to select the power device
		matcher.add(SettingsController.Events.POWER_DEVICE_SCAN_STOPPED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				// A new power sensor starts with no offset and no CTF, so values from the previous
				// sensor are not carried over.
				if (device != null) {
					parameters.setPowerAddress(device.getAddress());
					parameters.setPowerDeviceName(device.getName());

					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);

					saveChanges();

					reconfigureMapRWManager();
					reconfigurePMLanager();
					reconfigureEepromReadManager();
				}

				stopScanPower();
			}
		});

		// Event to indicate that the user does not own a power sensor
		matcher.add(SettingsController.Events.TRAINER_WIZARD_CADENCE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				CadencePairingFragment fragment = CadencePairingFragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to configure cadence sensor
		matcher.add(SettingsController.Events.CADENCE_DEVICE_TYPE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Only an ANT type is checked for its services here. Any other type goes straight
				// to the scan.
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setCadenceSensorType(selectedDeviceType);
				saveChanges();

				if (selectedDeviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				}

				final CadencePairingFragment fragment = getContent(CadencePairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanCadence();
				}
			}
		});

		// Event to select the cadence device
		matcher.add(SettingsController.Events.CADENCE_DEVICE_SCAN_STOPPED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				if (device != null) {
					// Cadence-only is set only when the device reports type 4.
					parameters.setCadenceAddress(device.getAddress());
					parameters.setCadenceDeviceName(device.getName());
					Logging.verbose("Impostato sensore cadenza: " + device.getAddress());
					if (device.getType() == 4)
						parameters.setCadenceOnly(true);
					else
						parameters.setCadenceOnly(false);
					saveChanges();
				}

				stopScanCadence();
			}
		});

		// Event to show the training device setup page
		matcher.add(SettingsController.Events.TRAINER_ADVANCED_PAIRING, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The trainer pairing page needs a selected trainer; otherwise only a toast is
				// shown.
				Trainer trainer = getTrainer();
				if (trainer != null) {
					TrainerPairingStep2Fragment fragment = TrainerPairingStep2Fragment.newInstance(false);
					changeContent(fragment, true);
				} else {
					try {
						Toast.makeText(UnifiedSettingsControllerActivity.this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
				}
			}
		});

		// Event to show the heart rate belt setup page
		matcher.add(SettingsController.Events.HR_ADVANCED_PAIRING, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance(false);
				changeContent(fragment, true);
			}
		});

		// Event to show the power sensor setup page
		matcher.add(SettingsController.Events.POWER_ADVANCED_PAIRING, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerPairingFragment fragment = PowerPairingFragment.newInstance(false, false);
				changeContent(fragment, true);
			}
		});

		// Event to show the cadence sensor setup page
		matcher.add(SettingsController.Events.CADENCE_ADVANCED_PAIRING, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				CadencePairingFragment fragment = CadencePairingFragment.newInstance(false);
				changeContent(fragment, true);
			}
		});

		// Event to go to the well-done page
		matcher.add(SettingsController.Events.TRAINER_WIZARD_WELL_DONE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				goToWellDone();
			}
		});

		// Event to forget the heart rate belt
		matcher.add(SettingsController.Events.HR_DEVICE_RESET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setBeltAddress(null);

				saveChanges();

				UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the power sensor
		matcher.add(SettingsController.Events.POWER_DEVICE_RESET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Power settings are cleared. If the trainer has an integrated ergometer that is
				// not marked as nullable, the power meter is pointed back at the trainer's own
				// address, with the sensor type matching the trainer's.
				parameters.setPowerAddress(null);
                parameters.setHasPowerOffset(false);
                parameters.setPowerOffset(0);
				parameters.setPowerCTF(false);

				Trainer trainer = getTrainer();
				if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode()) && !Trainer.isIntegratedErgometerNullable(trainer.getCode())) {
					parameters.setPowerAddress(parameters.getTrainerAddress());
					parameters.setPowerDeviceName(parameters.getTrainerDeviceName());
					parameters.setPowerSensorType(Constants.SensorType.ANT);

					if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
						parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
					}

					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);
				}

				saveChanges();

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();

				UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the trainer
		matcher.add(SettingsController.Events.CSC_DEVICE_RESET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Forgetting the trainer sensor also turns off pedaling HF analysis.
				parameters.setTrainerAddress(null);
				parameters.setPedalingHfAnalysis(false); // In caso fosse stata attivata questa opzione...

				saveChanges();

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();

				UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the cadence sensor
		matcher.add(SettingsController.Events.CADENCE_DEVICE_RESET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setCadenceAddress(null);
                saveChanges();

                UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
                    if (trainerFragment != null) {
                        trainerFragment.refresh();
                    }
                }
			}
		});

		// Event to change the interface language
		matcher.add(SettingsController.Events.LANGUAGE_CHANGED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The new locale is stored and uploaded. If it differs from the current default,
				// the default is changed, other in-process listeners get LANGUAGE_CHANGED,
				// LocaleHelper stores the language, and recreate() rebuilds the screen through
				// attachBaseContext. Picking the current language only saves it.
				Locale locale = (Locale)data.getSerializable(SettingsController.Keys.VALUE);

				Parameters parameters = getParameters();
				if (parameters != null) {
					parameters.setLocale(locale);
					parameters.setModificationDate(new Date());

					saveChanges();
					saveRemoteChanges();

                    if (locale != null && !locale.equals(Locale.getDefault())) {
                    	Locale.setDefault(locale);

						Intent intent = new Intent(Constants.Actions.LANGUAGE_CHANGED);
						LocalBroadcastManager.getInstance(UnifiedSettingsControllerActivity.this).sendBroadcast(intent);

						LocaleHelper.setLocale(getBaseContext(), locale.getLanguage());
						recreate();
					}
				}
			}
		});

		matcher.add(SettingsController.Events.HELP_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/help/index.html"));
				startActivity(intent);
			}
		});

		// Event to check the wheel circumference
		matcher.add(SettingsController.Events.DC, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				checkCircumference();
			}
		});

		// Event to show the serial number help
		matcher.add(SettingsController.Events.SERIAL_HELP_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Trainer trainer = getTrainer();
				if (trainer != null) {
					int trainerCode = trainer.getCode();
					// Codes 69, 19 and 68 get one label picture; every other trainer gets the
					// other.
					int resId = (trainerCode == 69 || trainerCode == 19 || trainerCode == 68) ? R.drawable.v2_rtm_label : R.drawable.qubo_label;
					SerialHelpFragment fragment = SerialHelpFragment.newInstance(resId, R.string.message_serial_note);
					changeContent(fragment, true);
				}
			}
		});

		// Event to set gear cadence on the current trainer
		matcher.add(SettingsController.Events.UPDATE_GEAR_CADENCE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean gearCadence = data.getBoolean(SettingsController.Keys.VALUE);
				Trainer trainer = getTrainer();
				trainer.setGearCadence(gearCadence);

				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				trainerHelper.updateTrainer(trainer);
			}
		});

		// Event to set power offset
		matcher.add(SettingsController.Events.UPDATE_POWER_CTF_OFFSET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Storing an offset also turns it on. CTF_POWER_OFFSET_RESET turns it off again.
				int powerOffset = data.getInt(SettingsController.Keys.VALUE);
				parameters.setPowerOffset(powerOffset);
				parameters.setHasPowerOffset(true);

				saveChanges();
			}
		});

		// Event to clear the power offset
		matcher.add(SettingsController.Events.CTF_POWER_OFFSET_RESET, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setPowerOffset(0);
				parameters.setHasPowerOffset(false);

				saveChanges();

				UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to show the first trainer pairing step
		matcher.add(SettingsController.Events.TRAINER_WIZARD_LAUNCH, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Launching the wizard pushes step 0 onto the back stack, while
				// TRAINER_WIZARD_TRAINER_STEP_0 below replaces the content without it.
				TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
				changeContent(fragment, true);
			}
		});

		matcher.add(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_0, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to start QR code scanning
		matcher.add(SettingsController.Events.TRAINER_READ_QR_CODE, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Without camera permission the request goes out with code 1004, and the grant
				// opens the scanner.
				if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(Constants.Permissions.CAMERA.qualifiedName())) {
					String[] permissions = {
							Constants.Permissions.CAMERA.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_CAMERA_PERMISSION);

					return;
				}

				QrCodeScanFragment fragment = QrCodeScanFragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to find a trainer
		matcher.add(SettingsController.Events.QR_CODE_READ, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The parser fills units[0] as an output while it resolves the code. A trainer
				// found that way is then looked up by code among this user's local trainers, so
				// the dialog uses the local id. If either lookup fails, the scanner is cleared for
				// another try.
				int qrCode = data.getInt(SettingsController.Keys.VALUE);
				Logging.verbose("Letto QR code: " + qrCode);

				TrainerListParser.Unit[] units = new TrainerListParser.Unit[1];
				Trainer trainer = trainerListParser.determineTrainer(qrCode, units);
				if (trainer != null) { // Prova a vedere se il trainer esiste anche nel database locale
					int trainerCode = trainer.getCode();
					long userId = user != null ? user.getId() : 0L;
					TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
					trainer = trainerHelper.findByTrainerCode(trainerCode, userId);
				}

				if (trainer != null) {
					unitFromQrCode = units[0];

					try {
						SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newFoundTrainerDialogFragment(trainer.getId(), trainer.getName(), trainer.getCode());
						FragmentManager fragmentManager = getSupportFragmentManager();
						dialogFragment.show(fragmentManager, Tags.FOUND_TRAINER_DIALOG);
					} catch (Exception e) {
					}
				} else {
					Logging.debug("Trainer non trovato!");
					QrCodeScanFragment fragment = getContent(QrCodeScanFragment.class);
					if (fragment != null) {
						unitFromQrCode = null;
						fragment.clear();
					}
				}
			}
		});

		// Event to abort QR code setup
		matcher.add(SettingsController.Events.QR_CODE_CANCELED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Back runs first, and then the unit is forgotten.
				onBackPressed();
				unitFromQrCode = null;
			}
		});

		// Event to show the auto calibration warmup dialog
		matcher.add(SettingsController.Events.CALIBRATION_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Confirming the warmup dialog leads to onAutoCalibrationWarmup, which starts the
				// calibration.
				SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
				DialogFragment dialogFragment = dialogFactory.newAutoCalibrationWarmpupDialogFragment(getTrainer());
				dialogFragment.show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_WARMUP_DIALOG);
			}
		});

		matcher.add(SettingsController.Events.UPDATE_PEDALING_HF_ANALYSIS, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean value = data.getBoolean(SettingsController.Keys.VALUE);
				parameters.setPedalingHfAnalysis(value);

				saveChanges();
			}
		});

		matcher.add(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Parameters are stored before the zones are regenerated. The list is then
				// refreshed and everything is uploaded.
				long userId = user.getId();

				saveChanges();
				DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regenerateHrZones(userId);

				HrZoneListFragment hrZoneListFragment = getContent(HrZoneListFragment.class);
				if (hrZoneListFragment != null) {
					hrZoneListFragment.refresh();
				}

				saveRemoteChanges();
			}
		});

		matcher.add(SettingsController.Events.QR_CODE_INVALID_READ, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// The error dialog is shown only if one is not already up, so repeated bad
					// reads do not stack dialogs. The scanner is cleared either way.
					if (fragmentManager.findFragmentByTag(Tags.QR_CODE_ERROR_DIALOG) == null) {
						DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newQrCodeErrorDialogFragment();
						dialogFragment.show(fragmentManager, Tags.QR_CODE_ERROR_DIALOG);
					}

					QrCodeScanFragment fragment = getContent(QrCodeScanFragment.class);
					if (fragment != null) {
						unitFromQrCode = null;
						fragment.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		matcher.add(SettingsController.Events.REAL_MAP_CALIBRATION_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(UnifiedSettingsControllerActivity.this, RealMapCalibrationControllerActivity.class);
				startActivity(intent);
			}
		});

		matcher.add(SettingsController.Events.REAL_MAP_WRITE_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				startWritingMap();
			}
		});

		matcher.add(SettingsController.Events.REAL_MAP_READ_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Without write permission, code 1006 is used and the read resumes when it is
				// granted.
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP);

					return;
				}

				startReadingMap();
			}
		});

		matcher.add(SettingsController.Events.UPDATE_ALL_REAL_PARAMETERS, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				askRealParameters();
			}
		});

		matcher.add(SettingsController.Events.SMOOTHING, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				if (parameters == null)
					return;

				// Bluetooth trainers first get a keep-pedaling warning; onSmoothingConfirmed is
				// the callback that then reads. Other trainer types read at once.
				if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
					try {
						SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newSmoothingDoNotStopPedalingDialogFragment();
						dialogFragment.show(getSupportFragmentManager(), Tags.SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					readSmoothing();
				}
			}
		});

		matcher.add(SettingsController.Events.POWER_ZONES_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZoneListFragment fragment = PowerZoneListFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		matcher.add(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				long userId = user.getId();

				saveChanges();
				DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regeneratePowerZones(userId);

				PowerZoneListFragment fragment = getContent(PowerZoneListFragment.class);
				if (fragment != null)
					fragment.refresh();

				saveRemoteChanges();
			}
		});

		matcher.add(SettingsController.Events.POWER_ZONE_EDITED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				if (powerZone != null) {
					PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
					// Same create-or-update rule as HR zones: id 0 creates a zone for the user.
					if (powerZone.getId() != 0L) {
						powerZoneHelper.updatePowerZone(powerZone);
					} else {
						powerZoneHelper.createPowerZone(powerZone, user.getId());
					}

					saveRemoteChanges();
				}

				onBackPressed();
			}
		});

		matcher.add(SettingsController.Events.POWER_ZONE_DELETED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				int position = data.getInt(SettingsController.Keys.POWER_ZONE_ORIGINAL_POSITION);

				PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				powerZoneHelper.deletePowerZone(powerZone);

				PowerZoneListFragment fragment = getContent(PowerZoneListFragment.class);
				if (fragment != null) {
					fragment.onPowerZoneDeleted(position);
				}

				saveRemoteChanges();
			}
		});

		matcher.add(SettingsController.Events.POWER_ZONE_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				PowerZoneEditFragment fragment = PowerZoneEditFragment.newInstance(powerZone, data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		matcher.add(SettingsController.Events.POWER_ZONE_CREATE_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZoneEditFragment fragment = PowerZoneEditFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		matcher.add(SettingsController.Events.PML_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Starts the PML read chain: capabilities, then PML enabled, half power and
				// address, with each step started by the previous callback.
				pmlManager.readCapabilities();
			}
		});

		matcher.add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CALL_CHANGED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The automatic-pause settings go straight to SharedPreferences. They are not
				// stored in Parameters and are not uploaded.
				boolean enabled = data.getBoolean(SettingsController.Keys.VALUE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
				if (sp != null) {
					sp.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, enabled).apply();
				}
			}
		});

		matcher.add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CHANGED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean enabled = data.getBoolean(SettingsController.Keys.VALUE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
				if (sp != null) {
					sp.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, enabled).apply();
				}
			}
		});

		matcher.add(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Only a positive number of seconds is stored. The general screen is refreshed
				// either way, so it shows the stored value again.
				long seconds = data.getLong(SettingsController.Keys.VALUE);
				if (seconds > 0) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
					if (sp != null) {
						sp.edit().putLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, seconds).apply();
					}
				}

				// Refresh value
				UnifiedSettingsMainFragment fragment = getContent(UnifiedSettingsMainFragment.class);
				if (fragment != null) {
					UnifiedSettingsGeneralFragment generalFragment = fragment.getContent(UnifiedSettingsGeneralFragment.class);
					generalFragment.refresh();
				}
			}
		});

		matcher.add(SettingsController.Events.UPDATE_GENDER, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				String gender = data.getString(SettingsController.Keys.VALUE);

				// The gender is stored locally at once. A server update is sent only after the
				// server copy of the user has loaded; it reuses that copy's fields with only the
				// gender replaced, and its result comes back through onUserDataUpdated like a
				// profile submit.
				User localUser = getCurrentUser();
				if (localUser != null) {
					localUser.setGender(gender);
				}

				UserHelper userHelper = UserHelper.getInstance(UnifiedSettingsControllerActivity.this);
				userHelper.updateUser(localUser);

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
					args.putString(UpdateUserDataTaskFragment.Keys.GENDER, gender);
					updateUserDataTask.execute(args);
				}
			}
		});

		matcher.add(SettingsController.Events.REFRESH_USER_DATA, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Bundle args = new Bundle();
				args.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
				getUserDataTask.execute(args);
			}
		});

		matcher.add(SettingsController.Events.SHOW_PROGRESS, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.showProgress();
				}
			}
		});

		matcher.add(SettingsController.Events.HIDE_PROGRESS, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.hideProgress();
				}
			}
		});

		matcher.add(SettingsController.Events.COUNTRY_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The old provinces are dropped at once. An empty country code clears the screen
				// through onProvincesLoaded(null); any other code loads its provinces.
				provinces.clear();

				String countryCode = data.getString(SettingsController.Keys.VALUE);

				if (TextUtils.isEmpty(countryCode)) {
					onProvincesLoaded(null);
				} else {
					Bundle args = new Bundle();
					args.putParcelable(LoadProvincesTaskFragment.Keys.USER, user);
					args.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, countryCode);
					loadProvincesTaskFragment.execute(args);
				}
			}
		});

		matcher.add(SettingsController.Events.DELETE_ACCOUNT, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				DialogFragment dialogFragment = ProfileDialogFactory.getInstance().newDeleteAccountConfirmationDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), Tags.DELETE_ACCOUNT_CONFIRMATION_DIALOG);
			}
		});

		matcher.add(SettingsController.Events.SUBMIT_PROFILE_DATA, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.showProgress();
				}

				User userData = data.getParcelable(SettingsController.Keys.USER_DATA);
				// The picture is kept so onUserDataUpdated can upload it after the data itself is
				// saved.
				newPictureFile = (File)data.getSerializable(SettingsController.Keys.PICTURE);
				updateUserData(userData);
			}
		});

		matcher.add(SettingsController.Events.PROFILE_DIRTY, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				profileDataDirty = true;
			}
		});

		matcher.add(SettingsController.Events.PROFILE_DIRTY_ASK_CONFIRM, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Records where to go after the answer; onBackPressed passes -2.
				profileDataDirtySectionToGo = data.getInt(SettingsController.Keys.VALUE);
				DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newQuitProfileSectionConfirmDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), Tags.QUIT_PROFILE_SECTION_CONFIRM_DIALOG);
			}
		});

		matcher.add(SettingsController.Events.CHANGE_PASSWORD, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				User user = data.getParcelable(SettingsController.Keys.USER_DATA);
				DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newChangePasswordDialogFragment(user);
				dialogFragment.show(getSupportFragmentManager(), Tags.CHANGE_PASSWORD_DIALOG);
			}
		});

		matcher.add(SettingsController.Events.UPGRADO_SELECTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// When the companion app is installed, its launch intent is used. A null intent
				// makes startActivity throw, and the catch prints it. Otherwise its store page
				// opens.
				if (isUpgradoInstalled()) {
					try {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.torritix.android.fota");
						startActivity(launchIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torritix.android.fota"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		matcher.add(SettingsController.Events.ZENDESK, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Needs write permission first, with code 1007. Here the fragment is pushed onto
				// the back stack, while the permission-granted path in onRequestPermissionsResult
				// replaces the content without one.
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK);

					return;
				}

				ZendeskFragment fragment = ZendeskFragment.newInstance();
				changeContent(fragment, true);
			}
		});

		matcher.add(SettingsController.Events.EEPROM_READ_REQUESTED, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				startWholeEepromReading();
			}
		});
	}



	// Returns the MAIN-tagged fragment only when it is an instance of the requested class,
	// otherwise null. Because isInstance(null) is false, a missing fragment also gives null.
	@SuppressWarnings("unchecked")
	private <T> T getContent(Class<T> clazz) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(Tags.MAIN);
		if (clazz.isInstance(fragment)) {
			return (T) fragment;
		} else {
			return null;
		}
	}


	// The current content fragment of any type, or null.
	private Fragment getContent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		return fragmentManager.findFragmentByTag(Tags.MAIN);
	}


	// Stamps the modification date and writes the parameters for the current user id, or 0 when
	// there is no user. This only stores them locally; saveRemoteChanges is the upload.
	private void saveChanges() {
		parameters.setModificationDate(new Date());
		long userId = (user != null) ? user.getId() : 0;
		ParametersHelper.getInstance(this).updateParameters(parameters, userId);
	}


	// Attaches the HR and power zones currently in the database to the parameters and sends them
	// with the user and trainer to the settings task. Callers change zones in the database before
	// they call this so the upload includes them.
	private void saveRemoteChanges() {
		long userId = (user != null) ? user.getId() : 0;
		List<HeartRateZone> hrZones = HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
		parameters.setHrZones(hrZones);
		List<PowerZone> powerZones = PowerZoneHelper.getInstance(this).getPowerZones(userId);
		parameters.setPowerZones(powerZones);
		Bundle arguments = new Bundle();
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS, parameters);
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.USER, user);
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.TRAINER, getTrainer());

		updateUserSettingsTask.execute(arguments);
	}


	// Checks the ANT Radio Service, then the ANT+ plugins, then native ANT or an add-on. The first
	// thing missing opens its store page, shows a toast and returns false, so the caller aborts
	// its pairing step.
	private boolean isAntSupportedNativelyOrWithAddOn() {
		Utils utils = Utils.getInstance(this);
		if (!utils.isAntRadioServiceInstalled()) {
			utils.openPlayStore("com.dsi.ant.service.socket"); // ANT Radio Service
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			return false;
		}
		if (!utils.isAntPlusPluginsInstalled()) {
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			utils.openPlayStore("com.dsi.ant.plugins.antplus"); // ANT+ Plugins
			return false;
		}
		if (!AntSupportChecker.hasAntFeature(this) && !AntSupportChecker.hasAntAddOn(this)) {
			utils.openPlayStore("com.dsi.ant.usbservice"); // ANT USB Service
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}


	// When LE is unavailable the toast explains why: there is no adapter, the API level is below
	// 18 (where Bluetooth LE arrived), or LE is simply not supported.
	private boolean isBluetoothLeAvailable() {
		Utils utils = Utils.getInstance(this);
		if (!utils.isBluetoothLeAvailable()) {
			if (bluetoothAdapter == null) {
				Toast.makeText(this, R.string.message_bluetooth_unavailable, Toast.LENGTH_LONG).show();
			} else if (Build.VERSION.SDK_INT < 18) {
				Toast.makeText(this, R.string.message_bluetooth_wrong_api_version, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.message_bluetooth_le_unavailable, Toast.LENGTH_LONG).show();
			}
			return false;
		} else {
			return true;
		}
	}


	// These three helpers pass the current user and parameters to their manager and do nothing
	// when the manager is missing.
	private void reconfigureMapRWManager() {
		if (mapRWManager != null) {
			mapRWManager.reconfigure(user, parameters);
		}
	}


	private void reconfigurePMLanager() {
		if (pmlManager != null) {
			pmlManager.reconfigure(user, parameters);
		}
	}


	private void reconfigureEepromReadManager() {
		if (eepromReadManager != null) {
			eepromReadManager.reconfigure(user, parameters);
		}
	}


	// Each scan helper sends one action number to the scan task with the user id (0 when none) and
	// the current parameters: 0 and 1 start and stop HR, 2 and 3 the trainer sensor, 4 and 5
	// power, and 6 and 7 cadence.
	private void scanSpeedAndCadence() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 2);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	private void scanHeartRate() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 0);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	private void stopScanHr() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 1);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	private void stopScanCsc() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 3);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	private void scanPower() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 4);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	private void stopScanPower() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 5);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	// The trainer sensor's address, when set, is sent as an address to exclude from the cadence
	// scan.
	private void scanCadence() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 6);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		ArrayList<String> excludeAddresses = new ArrayList<>();
		String trainerAddress = (parameters != null) ? parameters.getTrainerAddress() : null;
		if (!TextUtils.isEmpty(trainerAddress)) {
			excludeAddresses.add(trainerAddress);
		}
		args.putStringArrayList(SensorScanTaskFragment.Keys.EXCLUDE_ADDRESSES, excludeAddresses);
		sensorScanTask.execute(args);
	}


	private void stopScanCadence() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 7);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}


	// Code 69 always gets serial "30001" and the unit derived from it. Since
	// TRAINER_WIZARD_LAST_STEP only shows TM help for serials up to 30000, that trainer goes to
	// well done. Only a real change of trainer runs the reset block. The method always ends on
	// pairing step 2.
	private void onTrainerSelected(long oldTrainerId, long trainerId) {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		UserHelper userHelper = UserHelper.getInstance(this);
		Trainer trainer = trainerHelper.getTrainer(trainerId);
		int trainerCode = trainer.getCode();
		if (trainerCode == 69) {
			trainer.setSerialString("30001");
			TrainerListParser parser = new TrainerListParser(this);
			String serialUnit = parser.determineSerialUnit(trainer.getName(), "30001");
			trainer.setSerialUnit(serialUnit);
			trainerHelper.updateTrainer(trainer);
		}
		if (oldTrainerId != trainerId) {
			// reset circumference for the new trainer
			parameters.setCircumference(2070);
			// The user now points at the new trainer, and the circumference goes back to 2070 mm
			// before both saves.
			user.setTrainerId(trainerId);
			userHelper.updateUser(user);

			saveChanges();
			saveRemoteChanges();

			// The statistics record takes the new trainer's name and type when one exists.
			StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(this);
			Statistics statistics = statisticsHelper.getStatistics(user.getId());
			if (statistics != null) {
				statistics.setTrainerName(trainer.getName());
				statistics.setTrainerType(trainer.getType());
				statisticsHelper.updateStatistics(statistics);
			}
			// For type 2 trainers the map is loaded, its P1 to P3 are copied onto the trainer and
			// stored, and the map is then reloaded from the updated trainer and recalibrated.
			if (trainer.getType() == 2) {
				// load the trainer's map
				RealMap realMap = RealMap.getInstance(this);
				realMap.load(trainer);
				// update trainer with map parameters
				trainer.setP1(realMap.getP1());
				trainer.setP2(realMap.getP2());
				trainer.setP3(realMap.getP3());
				trainerHelper.updateTrainer(trainer);
				realMap.load(trainer);
				realMap.recalibrate();
			}
			Trainer oldTrainer = trainerHelper.getTrainer(oldTrainerId);
			if (oldTrainer != null) {
				int oldTrainerCode = oldTrainer.getCode();
				// configured power meter is interrelated to the old trainer
				if (Trainer.hasIntegratedErgometer(oldTrainerCode) && trainerCode != oldTrainerCode) {
					if (parameters.getPowerAddress() != null
							&& parameters.getPowerAddress().equals(parameters.getTrainerAddress())) {
						// clear power meter settings
						parameters.setPowerAddress(null);
						parameters.setPowerDeviceName(null);
						parameters.setHasPowerOffset(false);
						parameters.setPowerOffset(0);
						parameters.setPowerCTF(false);
					}
				}
			}
			// The second save stores any power settings cleared above. No second upload follows.
			saveChanges();
			reconfigureMapRWManager();
			reconfigurePMLanager();
			reconfigureEepromReadManager();
			
			try {
				// broadcast enabled functions updated event
				Intent serviceIntent = new Intent(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED);
				LocalBroadcastManager.getInstance(this).sendBroadcast(serviceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		changeContent(TrainerPairingStep2Fragment.newInstance());
	}


	private void goToWellDone() {
		changeContent(WellDoneFragment.newInstance());
	}


	// Utils decides whether the circumference must be asked. If so, the dialog's answer comes back
	// through onCircumferenceSelected, which continues to checkRealParameters; otherwise the check
	// goes there directly.
	private void checkCircumference() {
		Trainer trainer = getTrainer();
		Utils utils = Utils.getInstance(this);
		boolean mustShowCircumference = utils.mustShowCircumference(trainer, parameters);
		if (mustShowCircumference) {
			try {
				int currentValue = parameters.getCircumference();
				SettingsDialogFactory.getInstance().newSelectCircumferenceDialog(currentValue)
						.show(getSupportFragmentManager(), Tags.SELECT_CIRCUMFERENCE_DIALOG);
			} catch (Exception ignore) {
			}
		} else {
			checkRealParameters();
		}
	}


	// Only type 2 trainers are asked. Codes 52 and 70 get the two-value dialog and 50 the
	// three-value dialog, both with the final flag on. Everything else finalizes at once.
	private void checkRealParameters() {
		Trainer trainer = getTrainer();
		if (trainer != null && trainer.getType() == 2) {
			int mapCode = trainer.getCode();
			if (mapCode == 52 || mapCode == 70) {
				int p1 = trainer.getP1();
				int p2 = trainer.getP2();
				try {
					SettingsDialogFactory.getInstance().newSelectPAPBDialogFragment(p1, p2, true)
							.show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
				} catch (Exception e) {
				}
			} else if (mapCode == 50) {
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


	// The manual path differs from checkRealParameters. Codes 52, 67 and 70 get the two-value
	// dialog, every other code gets three values, and the final flag is off. It expects a selected
	// trainer.
	private void askRealParameters() {
		Trainer trainer = getTrainer();
		int mapCode = trainer.getCode();
		if (mapCode == 52 || mapCode == 67 || mapCode == 70) {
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


	// Only when pairing step 2 is showing does it send BACK, which closes that step.
	private void finalizeQuestions() {
		Fragment content = getContent();
		if (content instanceof TrainerPairingStep2Fragment) {
			Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
			handleEvent(event);
		}
	}


	// The progress dialog carries a tag so hideConnectionProgress and the smoothing callbacks can
	// find and remove it.
	private void showConnectionProgress() {
		try {
			TrainingDialogFactory.getInstance().newConnectionProgressDialogFragment()
					.show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
		} catch (Exception e) {
		}
	}


	private void hideConnectionProgress() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			Fragment prev = fm.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
			FragmentTransaction transaction = fm.beginTransaction();
			// The commit runs even when there is nothing to remove.
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.commit();
		} catch (Exception e) {
		}
	}


	@Override
	public void onAutoCalibrationWarmup(boolean confirmed) {
		if (confirmed) {
			startCalibration();
		}
	}


    // Chooses a calibration manager by trainer code and trainer sensor type. Codes 72, 86, 94, 98,
    // 99, 102 and 104 use fitness-equipment calibration over ANT_FE and trainer calibration over
    // Bluetooth otherwise. Code 73 uses power calibration over ANT or Bluetooth. The last group is
    // like the first but sets calibration type 1. Other codes create none.
    private void startCalibration() {
        Trainer trainer = getTrainer();
        int trainerCode = trainer.getCode();

        if (trainerCode == 72 ||
                trainerCode == 86 ||
                trainerCode == 94 ||
                trainerCode == 98 ||
                trainerCode == 99 ||
                trainerCode == 102 ||
                trainerCode == 104) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 73) {
            // Power sensor calibration, over ANT or Bluetooth
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntPowerCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothPowerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 96 ||
                trainerCode == 95 ||
                trainerCode == 100 ||
                trainerCode == 101 ||
                trainerCode == 103) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }

            // onCalibrationSuccess shows the spindown message for type 1 and the offset message
            // otherwise.
            calibrationManager.setCalibrationType(1);
        }

        // The progress dialog opens and the manager is added as a fragment. Its setup result
        // arrives in onCalibrationManagerSetup, which starts the calibration.
        if (calibrationManager != null) {
            try {
                SettingsDialogFactory.getInstance()
                        .newAutoCalibrationProgressDialogFragment(trainerCode)
                        .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(calibrationManager, Tags.CALIBRATION_MANAGER).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Removes the manager fragment and clears the field. It runs on cancel, success and failure.
    private void stopCalibration() {
        if (calibrationManager != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(calibrationManager).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            calibrationManager = null;
        }
    }


    @Override
    public void onCalibrationManagerSetup(boolean success) {
        // A failed setup is only logged.
        if (success) {
            if (calibrationManager != null) {
                calibrationManager.startCalibration();
            }
        } else {
            Logging.error("Calibration manager setup failed!");
        }
    }


    @Override
    public void onCalibrationPhaseChanged(int phase) {
        Logging.debug("Calibration phase changed " + phase);
        // Phase 1 asks the user to speed up. Phase 2 asks them to stop and wait, with a wait-only
        // text for code 98. Other phases change nothing.
        switch (phase) {
            case 1: {
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            }
            case 2: {
                String stopAndWaitMessage = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                if (trainer != null && trainer.getCode() == 98) {
                    stopAndWaitMessage = getString(R.string.message_calibration_wait);
                }
                updateCalibrationAlertMessage(stopAndWaitMessage);
                break;
            }
        }
    }


    @Override
    public void onCalibrationUpdate() {
        // The text is chosen from the manager's current phase. Without a manager the phase is -1,
        // which matches no case.
        int calibrationPhase = calibrationManager != null ? calibrationManager.getCurrentPhase() : -1;

        switch (calibrationPhase) {
            case 1: {
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            }
            case 2: {
                String stopAndWaitMessage = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                if (trainer != null && trainer.getCode() == 98) {
                    stopAndWaitMessage = getString(R.string.message_calibration_wait);
                }
                updateCalibrationAlertMessage(stopAndWaitMessage);
                break;
            }
        }
    }


    // In phase 1 the message gets a current-speed line when speed is available and a target line
    // when the target is positive, with lines joined by blank lines. A speed older than 5000 ms or
    // not above 0 shows as a dash. For example, 23.46 km/h read 2 s ago with a target of 30 gives
    // "<msg>\n\n<speed>: 23.5 km/h\n\n<target>: 30 km/h". Other phases pass the message through
    // unchanged.
    private void updateCalibrationAlertMessage(final String message) {
        if (calibrationManager == null) {
            return;
        }

        String updatedMessage;

        int calibrationPhase = calibrationManager.getCurrentPhase();
        if (calibrationPhase == 1) {
            List<String> messageLines = new ArrayList<>();

            messageLines.add(message);

            //Add speed
            int distanceUnits = Constants.DistanceUnits.KILOMETERS;
            if (parameters != null) {
                distanceUnits = parameters.getDistanceUnits();
            }

            long now = System.currentTimeMillis();
            String unitText = getString(R.string.unit_km_h);
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                unitText = getString(R.string.unit_miles_h);
            }

            //Update current speed and target speed
            if (calibrationManager.isSpeedAvailable()) {
                long lastSpeedTime = calibrationManager.getLastSpeedTime();
                double speed = calibrationManager.getCurrentSpeed();

                if (distanceUnits == Constants.DistanceUnits.MILES) {
                    speed = Converters.convertKilometersToMiles(speed);
                }

                long diff = now - lastSpeedTime;
                if (diff <= 5000 && !(speed <= 0)) {
                    String currentSpeedString = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.speed), oneDigitFormat.format(speed), unitText);
                    messageLines.add(currentSpeedString);
                } else {
                    String currentSpeedString = String.format(Locale.getDefault(), "%s: - %s", getString(R.string.speed), unitText);
                    messageLines.add(currentSpeedString);
                }
            }

            // When the manager gives no target, a default derived from the trainer is used and
            // converted to miles when needed.
            double targetSpeed = calibrationManager.getRequiredSpeed();
            if (targetSpeed <= 0) {
                Trainer trainer = getTrainer();
                if (trainer != null) {
                    targetSpeed = Utils.getInstance(this).getCalibrationTargetSpeed(trainer);
                }

                if (distanceUnits == Constants.DistanceUnits.MILES) {
                    targetSpeed = Converters.convertKilometersToMiles(targetSpeed);
                }
            }

            if (targetSpeed > 0) {
                String feedbackMessage = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.target_speed), oneDigitFormat.format(targetSpeed), unitText);
                messageLines.add(feedbackMessage);
            }


            //Compose message
            //<message>
            //Speed: XXXX KM/H
            //Target speed: XXXX KM/H
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = messageLines.iterator(); iterator.hasNext(); ) {
                String line = iterator.next();
                sb.append(line);
                if (iterator.hasNext()) {
                    sb.append("\n\n");
                }
            }

            updatedMessage = sb.toString();
        } else {
            updatedMessage = message;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        // The text is only updated if the progress dialog is still showing.
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.updateMessage(updatedMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCalibrationSuccess(int trainerCode) {
        Logging.debug("Calibration succeeded");

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The offset is read before stopCalibration clears the manager. For example, 12.5
            // rounds to 13.
            int rpm = Math.round(calibrationManager.getOffset());

            String message;
            if (calibrationManager.getCalibrationType() == 1) {
                message = getString(R.string.message_calibration_done_spindown, rpm);
            } else {
                message = getString(R.string.message_calibration_done_offset, "" + rpm);
            }

            SettingsDialogFactory.getInstance()
                    .newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopCalibration();
    }


    @Override
    public void onCalibrationFailed(int trainerCode, String rawNotification) {
        Logging.debug("Calibration failed " + rawNotification);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String message;
        // This switch uses the code argument as the failure reason: 2, 1 and 0 each get their own
        // message and anything else gets the general one.
        switch (trainerCode) {
            case 2:
                message = getString(R.string.message_calibration_failed_trainer);
                break;
            case 1:
                message = getString(R.string.message_calibration_failed_target_not_reached);
                break;
            case 0:
                message = getString(R.string.message_calibration_failed_no_data);
                break;
            default:
                message = getString(R.string.message_calibration_failed);
                break;

        }

        try {
            SettingsDialogFactory.getInstance()
                    .newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopCalibration();
    }


    // Only trainers that support map read/write are written; others do nothing. The map is loaded
    // and recalibrated, its table is logged before and after, and it is then written. Progress
    // arrives in onRealMapWriteProgress and onRealMapWriteEnded.
    private void startWritingMap() {
        RealMap map = RealMap.getInstance(this);

        Trainer trainer = getTrainer();
        if (trainer != null) {
            if (trainer.supportsRealMapRW()) {
                map.load(trainer);
                Logging.verbose("Map loaded");
                map.dumpTable();

                map.recalibrate();
                Logging.verbose("Map calibrated");
                map.dumpTable();

                if (mapRWManager != null) {
                    mapRWManager.startWriteOperation(map);
                }
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // The read result arrives in onRealMapReadEnded, which exports the table.
    private void startReadingMap() {
        Trainer trainer = getTrainer();
        if (trainer != null) {

            if (trainer.supportsRealMapRW()) {
                if (mapRWManager != null) {
                    mapRWManager.startReadOperation();
                }
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Code 0, which means no trainer, gets a toast. Only trainers that support smoothing are read,
    // and the result arrives in onSmoothingReadEnded.
    private void readSmoothing() {
        Trainer trainer = getTrainer();

        int trainerCode = 0;
        if (trainer != null) {
            trainerCode = trainer.getCode();
        }

        if (trainerCode == 0) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (trainer.supportsSmoothing()) {
            if (mapRWManager != null) {
                showConnectionProgress();
                mapRWManager.startReadSmoothing();
            }
        }
    }


    @Override
    public void onRealMapRWConnectionStarted(int state) {
        // Only connection states 1 and 2 open the percent dialog.
        if (state == 2 || state == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.show(getString(R.string.message_please_wait), fragmentManager);
        }
    }


    @Override
    public void onRealMapRWIncomingData(boolean started) {
        // started false means no data came back, so the dialog closes with a timeout toast.
        if (!started) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.hide(fragmentManager);

            try {
                Toast.makeText(this, getString(R.string.message_operation_timed_out), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onRealMapRWLog(String message) {
        LogOverlayFragment.log(message, this);
    }


    @Override
    public void onRealMapWriteProgress(int step, int stepsCount) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.updateProgress(step, stepsCount, fragmentManager);
    }


    @Override
    public void onRealMapWriteEnded(boolean success) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            try {
                Toast.makeText(this, getString(R.string.message_map_write_failed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(this, getString(R.string.message_operation_completed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onRealMapReadProgress(int step, int stepsCount) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.updateProgress(step, stepsCount, fragmentManager);
    }


    @Override
    public void onRealMapReadEnded(boolean success, short[] table) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            try {
                Toast.makeText(this, getString(R.string.message_map_read_failed), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The read table is exported 18 columns wide. The export result arrives in
            // onRealMapExportEnded, which emails the file.
            if (realMapExportTaskFragment != null) {
                Bundle params = new Bundle();
                params.putShortArray(RealMapExportTaskFragment.Keys.VALUES, table);
                params.putInt(RealMapExportTaskFragment.Keys.COLUMN_COUNT, 18);
                realMapExportTaskFragment.execute(params);
            }
        }
    }


    @Override
    public void onSmoothingReadEnded(boolean success, short smoothing) {
        // The progress dialog is removed and the smoothing dialog is shown in one transaction,
        // which show() commits. On failure the manager's error text is shown, or a generic text
        // when it is empty.
        if (success) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment connectionProgressDialogFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                if (connectionProgressDialogFragment != null) {
                    fragmentTransaction.remove(connectionProgressDialogFragment);
                }

                String smoothingTitle = getString(R.string.trainer_smoothing);
                SettingsDialogFactory.getInstance()
                        .newSelectSmoothingDialogFragment(smoothing, smoothingTitle)
                        .show(fragmentTransaction, Tags.SELECT_SMOOTHING_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mapRWManager != null) {
                try {
                    String errorMessage = mapRWManager.getErrorMessage();

                    String errorTitle = getString(R.string.error);
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.message_generic_error);
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Fragment connectionProgressDialogFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                    if (connectionProgressDialogFragment != null) {
                        fragmentTransaction.remove(connectionProgressDialogFragment);
                    }

                    SettingsDialogFactory.getInstance()
                            .newSmoothingSuccessFailureDialogFragment(errorTitle, errorMessage, true)
                            .show(fragmentTransaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


	@Override
	public void onSmoothingWriteEnded(boolean success) {
		// Success and failure both replace the connection progress dialog with a result dialog in
		// a single transaction. Failure uses the manager's error text or the generic one.
		if(success) {

			/* show success */
			if(mapRWManager != null) {
				try {
					final String title = getString(R.string.trainer_smoothing);
					final String message = getString(R.string.message_operation_completed);
					final FragmentManager fragmentManager = getSupportFragmentManager();
					final FragmentTransaction transaction = fragmentManager.beginTransaction();

					final Fragment connectionProgressDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
					if(connectionProgressDialog != null)
						transaction.remove(connectionProgressDialog);

					SettingsDialogFactory.getInstance().newSmoothingSuccessFailureDialogFragment(title, message, false)
							.show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

		} else {

			/* show failure */
			if(mapRWManager != null) {
				try {
					final String message1 = mapRWManager.getErrorMessage();
					final String title1 = getString(R.string.error);
					final String message2 = TextUtils.isEmpty(message1) ? getString(R.string.message_generic_error) : message1;
					final FragmentManager fragmentManager = getSupportFragmentManager();
					final FragmentTransaction transaction = fragmentManager.beginTransaction();

					final Fragment connectionProgressDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
					if(connectionProgressDialog != null)
						transaction.remove(connectionProgressDialog);

					SettingsDialogFactory.getInstance().newSmoothingSuccessFailureDialogFragment(title1, message2, true)
							.show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}

	
	/*
	EEPROM Read
	*/
	
	private void startWholeEepromReading() {
		// Reading needs a selected trainer; otherwise a toast is shown. Progress comes back
		// through the onEepromRead* callbacks below.
		if(getTrainer() != null) {
			if(eepromReadManager != null)
				eepromReadManager.startReading();
		} else {
			try {
				Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	
	@Override
	public void onEepromReadConnectionStarted() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		PercentCircularProgressDialog.show(getString(com.torritix.myetraining.R.string.message_please_wait), fragmentManager);
	}

	
	@Override
	public void onEepromReadIncomingData(boolean started) {
		if(!started) {
			PercentCircularProgressDialog.hide(getSupportFragmentManager());

			try {
				Toast.makeText(this, getString(R.string.message_operation_timed_out), Toast.LENGTH_SHORT).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	
	@Override
	public void onEepromReadLog(String msg) {
		LogOverlayFragment.log(msg, this);
	}

	
	@Override
	public void onEepromReadProgress(int read, int total) {
		PercentCircularProgressDialog.updateProgress(read, total, getSupportFragmentManager());
	}

	
	@Override
	public void onEepromReadEnded(boolean sendData, byte[] eepromData) {
		PercentCircularProgressDialog.hide(getSupportFragmentManager());
		
		if(!sendData) {
			try {
				Toast.makeText(this, getString(R.string.message_eeprom_read_failed), Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// The bytes are formatted as text and written to the file the formatter chooses. The
			// writer is closed in finally whether or not the write worked.
			final WholeEepromReadManager.Formatter formatter = WholeEepromReadManager.FormatterFactory.getInstance().create();
			final String formatted = formatter.format(eepromData);
			final File eepromFile = formatter.getEepromFile(this);
			
			final String path = eepromFile.getAbsolutePath();
			Logging.debug("Writing EEPROM to " + path);
			
			Writer writer = null;
			boolean written = false;
			try {
				writer = new BufferedWriter(new FileWriter(eepromFile));
				writer.write(formatted);
				writer.flush();
				written = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				if(writer != null) {
					try {
						writer.close();
					} catch(Exception ex) {}
				}
			}
			
			// On a write failure the generic error toast, filled with the support address, is
			// shown instead of the success message.
			if(!written) {
				try {
					Toast.makeText(this, getString(R.string.message_generic_error, getString(R.string.email_myetraining_address)), Toast.LENGTH_LONG).show();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
			
			try {
				HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.message_eeprom_read_success))
						.show(this.getSupportFragmentManager(), Tags.MESSAGE);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	@Override
	public void onCapabilitiesReadStarted() {
		showConnectionProgress();
	}


	@Override
	public void onCapabilitiesReadEnded(boolean success) {
		// In the PML read chain, each failed step hides the progress dialog, stops the manager and
		// shows a toast. A successful step starts the next read.
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_power_meter_link_read_error, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		// A device without virtual power sensor support ends the chain here.
		if(!pmlManager.supportsVirtualPowerSensor()) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_power_meter_link_not_supported, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readPmlEnabled();
	}


	@Override
	public void onPmlEnabledRead(boolean success) {
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readHalfPowerEnabled();
	}


	@Override
	public void onHalfPowerEnabledRead(boolean success) {
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readPmlAddress();
	}


	@Override
	public void onAddressRead(boolean success) {
		// This is the last read step, so the session ends before the result is used. The configure
		// dialog then opens with the values read.
		hideConnectionProgress();
		pmlManager.stop();

		if(!success) {
			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Throwable ex) {
				ex.printStackTrace();
			}

			return;
		}

		try {
			final boolean pmlEnabled = pmlManager.isVirtualPowerSensorEnabled();
			final boolean halfPowerEnabled = pmlManager.isHalfPowerEnabled();
			// The ANT address is shown as a decimal string.
			final String antAddress = Integer.toString(pmlManager.getPmlAntAddress());
			final String bleAddress = pmlManager.getPmlBleAddress();

			SettingsDialogFactory.getInstance().newPmlConfigureDialogFragment(pmlEnabled, halfPowerEnabled, antAddress, bleAddress)
					.show(getSupportFragmentManager(), Tags.PML_CONFIGURE_DIALOG);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}


	@Override
	public void onAddressWritten(boolean success) {
		// Writing the address ends the session whatever the result.
		hideConnectionProgress();
		pmlManager.stop();

		if(!success) {
			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		try {
			Toast.makeText(this, R.string.message_pml_write, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {

		}
	}


	@Override
	public void onAddressErased(boolean success) {
		// After an erase, the configure dialog, if open, clears its address fields.
		hideConnectionProgress();
		pmlManager.stop();

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.PML_CONFIGURE_DIALOG);
		if(dialogFragment instanceof SettingsDialogFactory.PmlConfigureDialogFragment)
			((SettingsDialogFactory.PmlConfigureDialogFragment) dialogFragment).resetAddresses();

		try {
			Toast.makeText(this, R.string.message_pml_erase, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {

		}
	}


	// Starts the write chain: enableVps, then onPmlEnabledWritten writes the stored half-power
	// choice, and onHalfPowerEnabledWritten ends the session.
	@Override
	public void onPmlConfigured(boolean enableVps, boolean enableHalfPower) {
		this.halfPowerWasEnabled = enableHalfPower;
		showConnectionProgress();
		pmlManager.enableVps(enableVps);
	}


	// The erase result arrives in onAddressErased.
	@Override
	public void onAddressResetRequired() {
		showConnectionProgress();
		pmlManager.resetPmlAddress();
	}


	// The address travels in the dialog arguments under "address", and the id
	// "pml_address_warning" lets onConfirmDialogClosed recognise the answer.
	@Override
	public void onAddressWriteRequired(int antAddress) {
		final String title = getString(R.string.warning);
		final String message = getString(R.string.message_pml_address_warning);
		final Bundle arguments = new Bundle();
		arguments.putInt("address", antAddress);

		SettingsDialogFactory.getInstance().newConfirmDialogFragment(title, message, "pml_address_warning", arguments)
				.show(getSupportFragmentManager(), Tags.CONFIRM_DIALOG);
	}


	@Override
	public void onConfirmDialogClosed(boolean confirmed, String id, Bundle arguments) {
		// Answers from confirm dialogs with any other id are ignored.
		if("pml_address_warning".equals(id)) {
			if(confirmed) {
				showConnectionProgress();
				final int antAddress = arguments.getInt("address");
				pmlManager.writePmlAddress(antAddress);
			}
		}
	}


	@Override
	public void onPmlEnabledWritten(boolean success) {
		if(!success) {
			pmlManager.stop();
			hideConnectionProgress();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		// The half-power value comes from the field set in onPmlConfigured.
		pmlManager.enableHalfPower(halfPowerWasEnabled);
	}


	@Override
	public void onHalfPowerEnabledWritten(boolean success) {
		// This is the last write step, so the session ends first.
		hideConnectionProgress();
		pmlManager.stop();

		if(!success) {
			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		try {
			Toast.makeText(this, R.string.message_power_meter_link_completed, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/*
	 * Support
	 */

	private void openSupportEmail(boolean attachZipLog) {
		final Resources resources = getResources();
		final StringBuilder stringBuilder = new StringBuilder();
		final String uriString = stringBuilder.append("mailto:")
				.append(resources.getString(R.string.email_myetraining_address))
				.toString();
		final Uri uri = Uri.parse(uriString);

		stringBuilder.setLength(0);
		final String phoneInfo = stringBuilder.append(com.torritix.myetraining.utils.Utils.getInstance(this).getVersionName()).append(", Android ")
				.append(Build.VERSION.RELEASE).append(", ").toString();
		final String phoneManufacturer = Build.MANUFACTURER;
		final String phoneModel = Build.MODEL;

		stringBuilder.setLength(0);
		stringBuilder.append(phoneInfo);
		if(!phoneModel.startsWith(phoneManufacturer)) {
			stringBuilder.append(phoneManufacturer)
					.append(" ");
		}

		final String subject = resources.getString(R.string.email_subject_support, stringBuilder.append(phoneModel).toString());

		stringBuilder.setLength(0);
		stringBuilder.append("\n\n");
		stringBuilder.append("Circumference: ").append(this.parameters.getCircumference()).append("mm\n");
		stringBuilder.append("Trainer: ");
		final Trainer trainer = getTrainer();
		if(trainer != null && !TextUtils.isEmpty(trainer.getName()))
			stringBuilder.append(trainer.getName());
		else
			stringBuilder.append("N/A");

		stringBuilder.append("\n");
		stringBuilder.append("HR sensor type: ");
		// Any HR type other than ANT is reported as BTLE. For the trainer sensor, both ANT and
		// ANT_FE count as ANT.
		if(this.parameters.getBeltSensorType() == Constants.SensorType.ANT)
			stringBuilder.append("ANT");
		else
			stringBuilder.append("BTLE");

		stringBuilder.append("\n");
		stringBuilder.append("CSC sensor type: ");
		if(this.parameters.getTrainerSensorType() == Constants.SensorType.ANT || this.parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE)
			stringBuilder.append("ANT");
		else
			stringBuilder.append("BTLE");

		stringBuilder.append("\n");
		if(this.user != null && !TextUtils.isEmpty(this.user.getUsername()))
			stringBuilder.append("Username: ").append(this.user.getUsername());

		stringBuilder.append("\n");
		stringBuilder.append("Example Sensor: ");
		if(trainer != null && trainer.isGearCadence())
			stringBuilder.append(getString(R.string.button_yes));
		else
			stringBuilder.append(getString(R.string.button_no));

		stringBuilder.append("\n");

		final String text = stringBuilder.toString();
		
		final Intent intent = new Intent(Intent.ACTION_SEND, uri);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { resources.getString(R.string.email_myetraining_address) });
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		final ArrayList<Uri> attachments = new ArrayList<>();
		
		/* create a zip with logs */
		final File zippedLogs = TransactionLogger.getZipLog(attachZipLog);
		if(zippedLogs != null) {
			zippedLogs.setReadable(true, false);
			final Uri zippedLogsUri = FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", zippedLogs);
			attachments.add(zippedLogsUri);
		}
		
		/* if the list contains at least one attachment, add the attachments to the intent */
		if(attachments.size() > 0) {
			intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		/* create the chooser and start the activity */
		startActivity(Intent.createChooser(intent, null));
	}


	/*
	 * Profile and Account
	 */

	private void updateUserData(User data) {
		// The request identifies the local user and carries every form field. The country code is
		// applied locally right away, before the server answers, so isCountryComplete sees it.
		final Bundle arguments = new Bundle();
		arguments.putParcelable(UpdateUserDataTaskFragment.Keys.USER, this.user);
		arguments.putString(UpdateUserDataTaskFragment.Keys.ADDRESS, data.getAddress());
		arguments.putString(UpdateUserDataTaskFragment.Keys.CITY, data.getCity());
		arguments.putString(UpdateUserDataTaskFragment.Keys.COUNTRY, data.getCountryCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.NAME, data.getName());
		arguments.putString(UpdateUserDataTaskFragment.Keys.PROVINCE, data.getProvince());
		arguments.putString(UpdateUserDataTaskFragment.Keys.SURNAME, data.getSurname());
		arguments.putString(UpdateUserDataTaskFragment.Keys.ZIP_CODE, data.getZipCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.TAX_CODE, data.getTaxCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.GENDER, data.getGender());
		this.updateUserDataTask.execute(arguments);

		/* apply the selected country code */
		this.user.setCountryCode(data.getCountryCode());
	}


   // The dirty flag is cleared first, so the onBackPressed below leaves instead of asking again. A
   // waiting picture is deleted only when the edit was not saved. The pending section is then
   // followed and reset to -1.
   private void endEditing(boolean saved) {
      profileDataDirty = false;
      UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
      if (mainFragment != null) {
         mainFragment.hideProgress();
      }
      if (!saved && newPictureFile != null && newPictureFile.exists()) {
         boolean deleted = newPictureFile.delete();
         if (!deleted) {
            Logging.warning("Unable to delete image");
         }
      }
      // -2 means the user asked to leave the screen, a value >= 0 is a section to open
      if (profileDataDirtySectionToGo >= 0) {
         UnifiedSettingsMainFragment sectionFragment = getContent(UnifiedSettingsMainFragment.class);
         if (sectionFragment != null) {
            sectionFragment.goToSection(profileDataDirtySectionToGo);
         }
         profileDataDirtySectionToGo = -1;
      } else if (profileDataDirtySectionToGo == -2) {
         profileDataDirtySectionToGo = -1;
         onBackPressed();
      }
   }


   @Override
   public TrainerListParser.Unit getUnitFromQrCode() {
      return null;
   }


   // These callbacks have nothing to do here; the work for these operations happens in the
   // matching ended or result callbacks.
   @Override
   public void onCountriesLoadStarted() {
   }


   @Override
   public void onEepromReadStarted() {
   }


   @Override
   public void onExitConfirmed() {
   }


   @Override
   public void onLogFragmentOpened() {
   }


   @Override
   public void onP1Selected(int power) {
   }


   @Override
   public void onP2Selected(int power) {
   }


   @Override
   public void onP3Selected(int power) {
   }


   @Override
   public void onProvincesLoadStarted() {
   }


   @Override
   public void onRealMapExportStarted() {
   }


   @Override
   public void onRealMapReadStarted() {
   }


   @Override
   public void onRealMapWriteStarted() {
   }


   @Override
   public void onSerialSelected(String serial) {
   }


   @Override
   public void onUserDataLoadFailed(WsException e) {
   }


   @Override
   public void onUserDataLoadStarted() {
   }


   // The user is marked logged out, and the stored user id is removed with a synchronous commit
   // before the login screen starts with a cleared task. The subscription flag is dropped, and
   // super.onBackPressed closes this screen without the unsaved-profile check.
   private void logout() {
      if (user != null) {
         DatabaseFacade.getInstance(this).markAsUnLogged(user);
      }
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      sharedPreferences.edit().remove(Constants.SharedPreferences.USER_ID).commit();
      stopServices();
      Intent loginIntent = new Intent(UnifiedSettingsControllerActivity.this,
               LoginControllerActivity.class);
      loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(loginIntent);
      TemporaryKeyStore keyStore = TemporaryKeyStore.getInstance();
      if (keyStore != null) {
         keyStore.removeValueForKey(Constants.SharedPreferences.HAS_CHECKED_MASTER_SUBSCRIPTION);
      }
      super.onBackPressed();
   }


   // Stops the app's eight background services one by one.
   private void stopServices() {
      Intent intent = new Intent(this, StatisticsService.class);
      stopService(intent);
      intent = new Intent(this, RealVideoDownloadService.class);
      stopService(intent);
      intent = new Intent(this, HistoryUploadService.class);
      stopService(intent);
      intent = new Intent(this, NotificationService.class);
      stopService(intent);
      intent = new Intent(this, ProgramUploadService.class);
      stopService(intent);
      intent = new Intent(this, CourseMapUploadService.class);
      stopService(intent);
      intent = new Intent(this, CheckCouponService.class);
      stopService(intent);
      intent = new Intent(this, EventUploadService.class);
      stopService(intent);
   }


   // Fragment tags. MAIN marks the single content fragment that changeContent sets and getContent
   // reads. The task and manager tags let attachRetainedFragments find existing instances after
   // recreation.
   private static class Tags {
      static final String MAIN = KEY_CREATOR.tag("MAIN");
      static final String SENSOR_SCAN_TASK = KEY_CREATOR.tag("SENSOR_SCAN_TASK");
      static final String UPDATE_USER_SETTINGS_TASK = KEY_CREATOR.tag("UPDATE_USER_SETTINGS_TASK");
      static final String GET_USER_DATA_TASK = KEY_CREATOR.tag("GET_USER_DATA_TASK");
      static final String UPDATE_USER_DATA_TASK = KEY_CREATOR.tag("UPDATE_USER_DATA_TASK");
      static final String SELECT_CIRCUMFERENCE_DIALOG = KEY_CREATOR.key("SELECT_CIRCUMFERENCE_DIALOG");
      static final String SELECT_P_DIALOG = KEY_CREATOR.key("SELECT_P_DIALOG");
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
      static final String UPDATE_USER_PASSWORD_TASK = KEY_CREATOR.tag("UPDATE_USER_PASSWORD_TASK");
      static final String LOAD_COUNTRIES_TASK = KEY_CREATOR.tag("LOAD_COUNTRIES_TASK");
      static final String LOAD_PROVINCES_TASK = KEY_CREATOR.tag("LOAD_PROVINCES_TASK");
      static final String DELETE_ACCOUNT_CONFIRMATION_DIALOG = KEY_CREATOR.tag("DELETE_ACCOUNT_CONFIRMATION_DIALOG");
      static final String DELETE_ACCOUNT_TASK = KEY_CREATOR.tag("DELETE_ACCOUNT_TASK");
      static final String UPDATE_PROFILE_IMAGE_TASK = KEY_CREATOR.tag("UPDATE_PROFILE_IMAGE_TASK");
      static final String QUIT_PROFILE_SECTION_CONFIRM_DIALOG = KEY_CREATOR.tag("QUIT_PROFILE_SECTION_CONFIRM_DIALOG");
      static final String CHANGE_PASSWORD_DIALOG = KEY_CREATOR.tag("CHANGE_PASSWORD_DIALOG");
      static final String GET_TRAINERS_TASK = KEY_CREATOR.tag("GET_TRAINERS_TASK");
      static final String WHOLE_EEPROM_READ_MANAGER = KEY_CREATOR.tag("WHOLE_EEPROM_READ_MANAGER");

   }


   // Bundle keys shared by onSaveInstanceState and the restore block in onCreate. Each saved field
   // needs one here.
   private static class Keys {
      static final String UNIT_FROM_QR_CODE = KEY_CREATOR.key("UNIT_FROM_QR_CODE");
      static final String HALF_POWER_WAS_ENABLED = KEY_CREATOR.key("HALF_POWER_WAS_ENABLED");
      static final String COUNTRIES = KEY_CREATOR.key("COUNTRIES");
      static final String PROVINCES = KEY_CREATOR.key("PROVINCES");
      static final String NEW_PICTURE_FILE = KEY_CREATOR.key("NEW_PICTURE_FILE");
      static final String PROFILE_DATA_DIRTY = KEY_CREATOR.key("PROFILE_DATA_DIRTY");
      static final String PROFILE_DATA_DIRTY_SECION_TO_GO = KEY_CREATOR.key("PROFILE_DATA_DIRTY_SECION_TO_GO");
      static final String UPGRADO_TRAINERS = KEY_CREATOR.key("UPGRADO_TRAINERS");
      static final String USER_DOWNLOADED = KEY_CREATOR.key("USER_DOWNLOADED");
   }
}
