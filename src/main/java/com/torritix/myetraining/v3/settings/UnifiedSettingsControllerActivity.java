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

/**
 * Hosts the settings screens and receives callbacks from the task fragments, dialogs and managers
 * it implements.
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

    // Static receiver holding only a weak reference, so a registered receiver does not keep a
    // finished activity alive.
    private static class InnerBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<UnifiedSettingsControllerActivity> reference;

        InnerBroadcastReceiver(UnifiedSettingsControllerActivity activity) {
            reference = new WeakReference<>(activity);
        }

        static IntentFilter createIntentFilter() {
            return new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UnifiedSettingsControllerActivity activity = reference.get();
            // The activity may already have been collected; the broadcast is then dropped.
            if(activity == null) {
                return;
            }

            if(Constants.Actions.CHANNEL_NOT_AVAILABLE.equals(action)) {
                Toast.makeText(activity, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
            }
        }
    }

    // These request codes must stay distinct from one another; results are dispatched by exact
    // value.
    private static final int REQUEST_ID_CAMERA_PERMISSION = 1004;

    private static final int REQUEST_ID_ENABLE_BT_CSC = 1001;
    private static final int REQUEST_ID_ENABLE_BT_HR = 1002;
    private static final int REQUEST_ID_ENABLE_BT_POWER = 1003;

    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_CONTACT_US = 1005;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_READ_MAP = 1006;
    private static final int REQUEST_ID_WRITE_STORAGE_PERMISSION_ZENDESK = 1007;

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsControllerActivity.class);
    private static final String BACKSTACK = UnifiedSettingsControllerActivity.class.getName() + ".backstack";

    private static final DecimalFormat oneDigitFormat = new DecimalFormat("#.#");

    private final EventController.Matcher matcher = new EventController.Matcher();

    private BluetoothAdapter bluetoothAdapter;

    private InnerBroadcastReceiver broadcastReceiver;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;

    private CheckIssueTaskFragment checkIssueTask;
    private LoadCountriesTaskFragment loadCountriesTask;
    private LoadProvincesTaskFragment loadProvincesTaskFragment;
    private CalibrationManagerFragment calibrationManager;
    private DeleteAccountTaskFragment deleteAccountTask;
    private UpdateUserDataTaskFragment updateUserDataTask;
    private UpdateProfileImageTaskFragment updateProfileImageTask;
    private UpdateUserPasswordTaskFragment updateUserPasswordTask;
    private UpdateUserSettingsTaskFragment updateUserSettingsTask;
    private GetTrainersTaskFragment getTrainersTask;
    private TrainerListParser trainerListParser;
    private SensorScanTaskFragment sensorScanTask;
    private GetUserDataTaskFragment getUserDataTask;
    private RealMapExportTaskFragment realMapExportTaskFragment;
    private WholeEepromReadManager eepromReadManager;
    private RealMapRWManager mapRWManager;
    private PMLManager pmlManager;

    private NavigationDrawerFragment navigationDrawer;

    private Parameters parameters;
    private User user;
    private TrainerListParser.Unit unitFromQrCode;

    private boolean halfPowerWasEnabled;

    private File newPictureFile;

    // Reloads the user when enabled functions change and rebuilds the drawer items so they match.
    // Without a loaded user it looks up id 0.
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
            // The instanceof test also covers a missing drawer fragment, which yields null.
            if ( fragment instanceof NavigationDrawerFragment) {
                NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) fragment;
                drawerFragment.refreshItems();
            }
        }
    };

    private final ArrayList<Country> countries = new ArrayList<>();
    private final ArrayList<Province> provinces = new ArrayList<>();

    private boolean profileDataDirty;
    // -1 means no pending section. A restored bundle without this key gives 0 instead.
    private int profileDataDirtySectionToGo = -1;

    private User remoteUser;

    // Set once the remote user has been downloaded; gates the country check in isCountryComplete.
    private boolean userDonwloaded;
    private ArrayList<UpgradoTrainer> upgradoTrainers = new ArrayList<>();

    /**
     * La sezione a cui reindirizzare se mancano dati obbligatori
     */
    private int sectionToRedirectToIfIncomplete = -1;

    // The context is wrapped before anything else so resources resolve in the locale chosen
    // through LocaleHelper.
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The state bundle is null on a fresh start; every field then keeps its declared default.
        Bundle params = StateFragment.getState(this);

        if(params != null) {
            unitFromQrCode = params.getParcelable(Keys.UNIT_FROM_QR_CODE);

            halfPowerWasEnabled = params.getBoolean(Keys.HALF_POWER_WAS_ENABLED);

            // Restored lists are appended to the final fields; a missing list leaves them empty so
            // later loads still run.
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
        // 0 is the fallback when no user id has been stored.
        long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);
        // The layout must be set before the drawer fragment is looked up, since the lookup is by
        // id within it; a null drawer fails at setup.
        setContentView(R.layout.v3_activity_unified_settings);

        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        user = UserHelper.getInstance(this).getUser(userId);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        trainerListParser = new TrainerListParser(this);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 12);

        // getUserDataTask and getTrainersTask are dereferenced below, so they must be non-null
        // once this returns.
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
        inData.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
        // The user data is requested on every creation, including recreation after a configuration
        // change.
        getUserDataTask.execute(inData);

        // Trainers restored from state are reused; the request runs only when the list is empty.
        if(upgradoTrainers.isEmpty()) {
            Bundle getTrainersInData = new Bundle();
            getTrainersInData.putParcelable(GetTrainersTaskFragment.Keys.USER, user);
            Locale locale = getResources().getConfiguration().locale;
            String country = locale.getCountry();

            // A locale without a country falls back to the US country code.
            if(country.isEmpty()) {
                country = Locale.US.getCountry();
            }

            getTrainersInData.putString(GetTrainersTaskFragment.Keys.COUNTRY, country.toUpperCase());
            getTrainersTask.execute(getTrainersInData);
        }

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

        // Every receiver registered here is unregistered in onPause, so they only fire while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, InnerBroadcastReceiver.createIntentFilter());
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    protected void onPause() {
        // Each unregister is guarded so that one failure does not skip the remaining unregisters
        // or super.onPause.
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
        // The Bluetooth enable results only start a scan on RESULT_OK; a refusal does nothing. The
        // scan starts even when the pairing fragment is no longer shown.
        if (requestCode == REQUEST_ID_ENABLE_BT_CSC) {
            if (resultCode == RESULT_OK)
            {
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
            super.onActivityResult(requestCode, resultCode, data);
        }

        // The drawer receives every result, including the Bluetooth ones handled above.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        // Map read/write is stopped on any back press, even when leaving is then blocked or routed
        // to a confirmation.
        if ( mapRWManager != null ) {
            mapRWManager.stop();
        }


        /**
         * se ci sono modifiche al profilo non salvate chiedo conferma prima di uscire
         */
        if(profileDataDirty) {
            // With unsaved profile changes nothing is popped here; the back press is routed
            // through handleEvent instead.
            Bundle bundle = SettingsController.Events.make(87);
            bundle.putInt(SettingsController.Keys.VALUE, -2);

            handleEvent(bundle);
        } else {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Fragments on the back stack are popped first. Only at the root, and on first
                // access, can missing mandatory fields block leaving.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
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

    // With no parameters loaded the field is treated as complete rather than missing.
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

    // The country only counts as missing after the remote user has been downloaded; until then it
    // is treated as complete so a local-only user is not blocked.
    private boolean isCountryComplete() {
        if(user!= null && userDonwloaded) {
            return !TextUtils.isEmpty(user.getCountryCode());
        }

        return true;
    }

    // Checks birth date, weight and country, builds a comma-separated list of whatever is missing
    // and sets sectionToRedirectToIfIncomplete, where the last missing field wins. With birth date
    // and weight missing the target is 2; with all three missing it is 1. The field is only
    // written, never reset to -1, so a stale section stays once everything is complete.
    private boolean isCompleteFirstTimeFields(boolean askForCompletion) {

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

        isComplete = isBirthDateComplete && isWeightComplete && isCountryComplete;

        // The main fragment's selector is refreshed whenever completion is asked for, even when
        // nothing is missing.
        if(askForCompletion) {
            UnifiedSettingsMainFragment fragment2 = getContent(UnifiedSettingsMainFragment.class);
            if (fragment2 != null) {
                fragment2.refreshSelector();
            }

            if (!isComplete) {
                try {
                    // The list has the shape: birth date ("profile title"), weight ("training
                    // title"). Each label comes from string resources, so the wording follows the
                    // app locale.
                    String message = getString(R.string.message_missing_field, missingFieldsBuilder.toString());
                    // A failure to show the dialog is only logged; the method still returns false
                    // and the back press stays blocked.
                    HistoryDialogFactory.getInstance().newMessageDialogFragment(message, "CompleteFirstTimeFields")
                            .show(getSupportFragmentManager(), Tags.MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isComplete;
    }
}
