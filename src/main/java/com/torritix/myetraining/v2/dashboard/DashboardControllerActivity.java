/*
 * Hosts the dashboard screen, made of a navigation drawer and a content frame whose main fragment
 * raises events; initializeMatcher routes each event to a handler, and most handlers start a
 * training, test, history, settings or premium activity. onCreate loads the user whose id is
 * stored in default preferences, binds the badge and history-upload services, registers local
 * receivers and attaches four task fragments. onStart then runs the subscription and contract
 * checks, and their callbacks show dialogs or overlay fragments. Receivers registered in onCreate
 * are undone in onDestroy and those registered in onResume are undone in onPause, while a week-old
 * unsynced history prompt can force an upload on a worker thread while the upload service's
 * regular schedule is paused.
 */
package com.torritix.myetraining.v2.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.ConconiTestEvaluator;
import com.torritix.myetraining.evaluator.CourseMapEvaluator;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.LevelModeEvaluator;
import com.torritix.myetraining.evaluator.PowerModeEvaluator;
import com.torritix.myetraining.evaluator.ProgramModeEvaluator;
import com.torritix.myetraining.evaluator.TrainingTestEvaluator;
import com.torritix.myetraining.evaluator.VideoCourseEvaluator;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.parser.json.ChangelogParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.CrcUtils;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.IabConsumeService;
import com.torritix.myetraining.service.RegistrationIntentService;
import com.torritix.myetraining.task.ConvertSlaveSubscriptionTaskFragment;
import com.torritix.myetraining.task.GetSubscriptionTaskFragment;
import com.torritix.myetraining.task.LoadUserContractsTaskFragment;
import com.torritix.myetraining.task.ManageContractsTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TemporaryKeyStore;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.conconi.ConconiControllerActivity;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gps.GpsControllerActivity;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v2.maps.MapControllerActivity;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v2.trainingtest.TrainingTestControllerActivity;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.dashboard.AgreementAcceptFragment;
import com.torritix.myetraining.v3.dashboard.SubscriptionActivateModeFragment;
import com.torritix.myetraining.v3.ftptest.FtpTestControllerActivity;
import com.torritix.myetraining.v3.pedaling.PedalingControllerActivity;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the callback interfaces of its dialogs and task fragments, so every finished task or
 * dialog choice comes back to this activity; the user and subscription fields carry state from one
 * of those callbacks to the next.
 */
public class DashboardControllerActivity extends FragmentActivity
        implements
        DashboardController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        TrainingDialogFactory.ConfirmExitCallbacks,
        ChallengeNotificationFragment.Callbacks,
        GetSubscriptionTaskFragment.GetSubscriptionCallbacks,
        PremiumDialogFactory.SlaveSubscriptionDialogCallbacks,
        ConvertSlaveSubscriptionTaskFragment.ConvertSlaveSubscriptionCallbacks,
        LoadUserContractsTaskFragment.Callbacks,
        ManageContractsTaskFragment.Callbacks,
        SettingsDialogFactory.AppUpdateDialogCallbacks {

    private static final boolean COPY_DATABASE = false;

    /**
     * Request code handed to the Play services error dialog shown from checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Source of every fragment tag in Tags and every state key in Keys, created for this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DashboardControllerActivity.class);
    /**
     * One back-stack name shared by the help, changelog, contract and subscription overlays;
     * onBackPressed pops a single entry at a time whatever its name.
     */
    private static final String BACKSTACK = DashboardControllerActivity.class.getName() + ".backstack";

    /**
     * Seven days in milliseconds (7 × 86,400,000), compared in checkHistoryToUpload with the time
     * since the newest upload.
     */
    private static final long ONE_WEEK = 604800000;

    /**
     * The current user, loaded in onCreate from the id in default preferences and loaded again in
     * onRestart, on enabled-function updates and after IAB recovery, so the drawer and main items
     * are rebuilt from fresh data.
     */
    private User user;
    /**
     * Non-null only while the badge service is bound; it is null before the connection and after a
     * disconnection, which is why alignBadgesReceiver checks it.
     */
    private BadgeService.Binder badgeServiceBinder;
    /**
     * The badge and license receivers stay registered from onCreate to onDestroy; the challenge
     * receiver only from onResume to onPause.
     */
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Set by languageChangedReceiver; onResume recreates the activity while it is true, so
     * attachBaseContext applies the new locale to the fresh instance.
     */
    private boolean hasLanguageChanged;
    /**
     * Set by onNewIntent for a challenge notification and carried across recreation through
     * StateFragment; onResume clears it and opens the received challenges.
     */
    private boolean challengeNotificationReceived;
    /**
     * Non-null only while the history upload service is bound; startForcedHistorySync does nothing
     * without it.
     */
    private HistoryUploadService.MyBinder historyUploadBinder;
    /**
     * Task fragments found by tag or created in attachRetainedFragments; onStart calls isPending
     * on them, so they must be set before it runs.
     */
    private GetSubscriptionTaskFragment getSubscriptionTask;
    private ConvertSlaveSubscriptionTaskFragment convertSlaveSubscriptionTask;
    /**
     * Last subscription from the server check, saved across recreation; while it is non-null,
     * onStart starts no new subscription check.
     */
    private Subscription subscription;
    private LoadUserContractsTaskFragment loadUserContractsTask;
    private ManageContractsTaskFragment manageContractsTask;

    /**
     * Maps the event ids passed to handleEvent to the handlers registered in initializeMatcher.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    /**
     * Rechecks training badges on badge or general-history-stats alignment, but only if the badge
     * service is bound at that moment; otherwise the broadcast is dropped.
     */
    private final BroadcastReceiver alignBadgesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.Actions.BADGES_ALIGNED) || action.equals(Constants.Actions.GENERAL_HISTORY_STATS_ALIGNED)) {
                if (badgeServiceBinder != null) {
                    badgeServiceBinder.checkTrainingBadges();
                }
            }
        }
    };
    /**
     * Keeps badgeServiceBinder in step with the bind made in onCreate; a binder of another type
     * leaves the field unchanged.
     */
    private final ServiceConnection badgeServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BadgeService.Binder) {
                badgeServiceBinder = (BadgeService.Binder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            badgeServiceBinder = null;
        }
    };
    /**
     * Only records the change; the recreate happens later, in onResume.
     */
    private BroadcastReceiver languageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Actions.LANGUAGE_CHANGED.equals(intent.getAction())) {
                hasLanguageChanged = true;
            }
        }
    };
    /**
     * Turns a challenges-aligned broadcast that found new challenges into a CHALLENGE_NOTIFICATION
     * local broadcast; aligned broadcasts without new challenges, or without the extra, are
     * ignored.
     */
    private BroadcastReceiver challengesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Actions.CHALLENGES_ALIGNED.equals(intent.getAction())) {
                if (intent.getBooleanExtra(Constants.Extras.NEW_CHALLENGES_FOUND, false)) {
                    LocalBroadcastManager.getInstance(DashboardControllerActivity.this).sendBroadcast(new Intent(Constants.Actions.CHALLENGE_NOTIFICATION));
                }
            }
        }
    };
    /**
     * Logs whether the sent-token flag is set once registration completes; it reads the flag from
     * preferences rather than from the intent, so it reports whatever was last written there.
     */
    private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sentToken = sharedPreferences
                    .getBoolean(Constants.SharedPreferences.SENT_TOKEN_TO_SERVER, false);
            if (sentToken) {
                Logging.verbose("Token sent to server");
            } else {
                Logging.verbose("Unable to send token to server");
            }
        }
    };
    /**
     * Registered for CheckLicenseService's enabled-functions action between onResume and onPause;
     * reloads the user by id, rebuilds the main fragment and drawer items from it, then shows any
     * message extra as a long toast.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            user = UserHelper.getInstance(DashboardControllerActivity.this).getUser(user.getId());
            MainFragment main = getContent(MainFragment.class);
            if (main != null) {
                main.refreshItems();
            }
            // The drawer is looked up by id and type-checked, so a missing or replaced drawer
            // fragment is skipped.
            Fragment drawer = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (drawer instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) drawer).refreshItems();
            }
            String message = intent.getStringExtra(Constants.Extras.MESSAGE);
            if (!TextUtils.isEmpty(message)) {
                // A failing toast is only logged, after the refresh above has already run.
                try {
                    Toast.makeText(DashboardControllerActivity.this, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Keeps historyUploadBinder in step with the bind made in onCreate; a binder of another type
     * leaves the field unchanged.
     */
    private ServiceConnection historyUploadServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof HistoryUploadService.MyBinder) {
                historyUploadBinder = (HistoryUploadService.MyBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            historyUploadBinder = null;
        }
    };

    /**
     * Holds the activity through a weak reference; registered in onResume and unregistered in
     * onPause.
     */
    private IabRecoveryReceiver iabRecoveryListener = new IabRecoveryReceiver(this);

    /**
     * Runs when the user returns from another activity: reloads the user, refreshes the drawer and
     * moves its selection back to the first entry, then refreshes the main fragment; nothing
     * happens when no user was loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (user != null) {
            user = UserHelper.getInstance(this).getUser(user.getId());
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (fragment instanceof NavigationDrawerFragment) {
                NavigationDrawerFragment drawer = (NavigationDrawerFragment) fragment;
                drawer.refreshItems();
                if (drawer.getSelectedItem() != 0) {
                    drawer.setSelectedItem(0);
                }
            }

            MainFragment main = getContent(MainFragment.class);
            if (main != null) {
                main.refreshItems();
            }
        }
    }

    /**
     * Every result, whatever its request code, is forwarded to the drawer fragment set up in
     * onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the contract acceptance fragment is present, back is ignored, so that overlay stays
     * until the CONTRACT_ACCEPT event pops it. Otherwise one back-stack entry is popped, or at the
     * root the exit confirmation dialog is shown.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fr = fragmentManager.findFragmentByTag(Tags.CONTRACT_ACCEPT);
        if (fr != null) {
            return;
        }

        // Any exception from popping the stack or showing the dialog is logged, and the back press
        // is consumed.
        try {
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStack();
            } else {
                TrainingDialogFactory.getInstance()
                        .newConfirmExitDialog()
                        .show(fragmentManager, Tags.CONFIRM_EXIT_DIALOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the base context through LocaleHelper before anything uses it, so resources resolve in
     * the app's chosen locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StateFragment holds the bundle written by onSaveInstanceState; null means a fresh start,
        // so the main fragment is installed only then, while on recreation the fragment manager
        // restores the existing content.
        Bundle state = StateFragment.getState(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no user id is stored.
        long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_dashboard_controller);

        // Loads the user from the database by the stored id; when no user is found, the activity
        // is finished.
        user = UserHelper.getInstance(this).getUser(userId);
        if(user == null) {
            finish();
        }

        // Binds the drawer fragment declared in the layout to the drawer layout and the content
        // frame.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 0);

        if (state == null) {
            changeContent(MainFragment.newInstance(), false);
        } else {
            // Restores the flag and subscription saved by onSaveInstanceState.
            challengeNotificationReceived = state.getBoolean(Keys.CHALLENGE_NOTIFICATION_RECEIVED);
            subscription = state.getParcelable(Keys.SUBSCRIPTION);
        }

        // Fills the matcher so handleEvent can route events from its callers.
        initializeMatcher();
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        Intent badgeServiceIntent = new Intent(this, BadgeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy.
        bindService(badgeServiceIntent, badgeServiceConn, Context.BIND_AUTO_CREATE);

        badgeReceiver.register();
        licenseExpirationReceiver.register();

        // One receiver covers both the badge and the history-stats alignment actions.
        IntentFilter intentFilter = new IntentFilter(Constants.Actions.BADGES_ALIGNED);
        intentFilter.addAction(Constants.Actions.GENERAL_HISTORY_STATS_ALIGNED);
        LocalBroadcastManager.getInstance(this).registerReceiver(alignBadgesReceiver, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(languageChangedReceiver, new IntentFilter(Constants.Actions.LANGUAGE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(challengesReceiver, new IntentFilter(Constants.Actions.CHALLENGES_ALIGNED));
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver, new IntentFilter(Constants.Actions.REGISTRATION_COMPLETE));

        // Registration starts only when Play services are usable; otherwise checkPlayServices may
        // show a resolution dialog, and registration is skipped for this launch.
        if (checkPlayServices()) {
            startService(new Intent(this, RegistrationIntentService.class));
        }

        // Only a first-access launch can open the configuration wizard. CheckLicenseService also
        // defines the enabled-functions action that conconiEnabledReceiver listens for.
        startConfigurationWizard(userId);
        CheckLicenseService.checkPurchasedFunctions(this);

        /**
         * Shared copy db.
         */
        DatabaseFacade databaseFacade = DatabaseFacade.getInstance(this);
        if (COPY_DATABASE) {

            File storageDir = Utils.getInstance(this).getStorageDir(Environment.DIRECTORY_DOWNLOADS);
            File originalFile = databaseFacade.getUnderlyingDb();
            File copyFile = new File(storageDir, "met_database.db");

            if (copyFile.exists() && !copyFile.delete()) {
                Logging.verbose("unable to delete previous copy of the DB");
            }
            try (InputStream in = new FileInputStream(originalFile);
                 OutputStream out = new FileOutputStream(copyFile)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Bound so startForcedHistorySync can pause and restart the service's schedule; until the
        // connection arrives, a forced sync request does nothing.
        Intent historyUploadServiceIntent = new Intent(this, HistoryUploadService.class);
        bindService(historyUploadServiceIntent, historyUploadServiceConn, Context.BIND_AUTO_CREATE);

        // Must run before onStart, which reads the task fields set here.
        attachRetainedFragments();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            // A stored pause of zero or less, or no stored value, is replaced by 1 second.
            Long pauseSecondsValue = preferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
            if (pauseSecondsValue <= 0) {
                long defaultValue = 1;
                preferences.edit().putLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, defaultValue).apply();
            }

            // Compares the stored version name with the running one. A first-access launch only
            // records it; any other launch with a different or missing stored value records the
            // new one and shows the app-updated dialog once, e.g. stored older name and running
            // newer name gives the dialog now and equal values on the next launch.
            String savedVersionCode = null;
            String currentVersionCode = Utils.getInstance(this).getVersionName();
            // getString throws if the key holds a value of another type; that case is logged and
            // treated as no saved value.
            try {
                savedVersionCode = preferences.getString(Constants.SharedPreferences.VERSION_CODE, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (isFirstAccess()) {
                preferences.edit().putString(Constants.SharedPreferences.VERSION_CODE, currentVersionCode).apply();
            } else {
                if (!currentVersionCode.equals(savedVersionCode)) {
                    preferences.edit().putString(Constants.SharedPreferences.VERSION_CODE, currentVersionCode).apply();
                    showAppUpdatedMessage();
                }
            }
        }
    }

    /**
     * Starts IAB recovery on every start; runs the subscription check only when no subscription is
     * loaded and no check is running, and the contract check unless one is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        iabRecovery();
        if (!getSubscriptionTask.isPending()) {
            if (subscription == null) {
                startSubscriptionCheck();
            }
        }

        if (!loadUserContractsTask.isPending()) {
            startContractAcceptCheck();
        }
    }

    /**
     * State goes into StateFragment rather than outState; onCreate reads it back from there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Keys.CHALLENGE_NOTIFICATION_RECEIVED, challengeNotificationReceived);
        bundle.putParcelable(Keys.SUBSCRIPTION, subscription);
        StateFragment.saveState(bundle, this);
    }

    /**
     * Prompts for history sync only on a fresh creation, not after a recreation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            checkHistoryToUpload();
        }
    }

    /**
     * Undoes everything onCreate registered or bound; each unregister is wrapped so one failure
     * does not stop the rest, and super runs last.
     */
    @Override
    protected void onDestroy() {
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            localBroadcastManager.unregisterReceiver(alignBadgesReceiver);
        } catch (Exception e) {
            //IGNORED
        }
        try {
            localBroadcastManager.unregisterReceiver(languageChangedReceiver);
        } catch (Exception e) {
            //IGNORED
        }
        try {
            localBroadcastManager.unregisterReceiver(challengesReceiver);
        } catch (Exception e) {
            //IGNORED
        }
        try {
            localBroadcastManager.unregisterReceiver(registrationBroadcastReceiver);
        } catch (Exception e) {
            //IGNORED
        }
        unbindService(badgeServiceConn);
        unbindService(historyUploadServiceConn);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        challengeNotificationReceiver.register();
        if (user != null) {
            long trainerId = user.getTrainerId();
            Trainer trainer = TrainerHelper.getInstance(this).getTrainer(trainerId);
            // For trainers of type 2, reloads the shared RealMap from the trainer, recalibrates
            // it, and logs its flattened values, a tab-separated view and their 16-bit CRC.
            if (trainer != null && trainer.getType() == 2) {
                RealMap tmp = RealMap.getInstance(this);
                tmp.load(trainer);
                tmp.recalibrate();
                short[] flattenedMap = tmp.flattenedMap();

                StringBuilder sb = new StringBuilder();
                for (short i : flattenedMap) {
                    sb.append(i).append(" ");
                }
                Logging.debug("flattened map: " + sb.toString());

                Logging.debug("Real map:\n " + RealMap.convertToTsv(flattenedMap, 18));
                short crc = CrcUtils.getInstance().calculate16bitCrc(flattenedMap);
                // Masking with 0xFF removes the sign extension of the short; e.g. crc 0xABCD gives
                // low 0xcd and high 0xab.
                int low = crc & 0xFF;
                int high = (crc >> 8) & 0xFF;

                Logging.debug("crc: " + String.format("[0x%02x] [0x%02x]", low, high));
            }
        }
        // The flag is cleared before use, so the received challenges open only once; if the user
        // is not configured, the request is dropped.
        if (challengeNotificationReceived) {
            challengeNotificationReceived = false;
            if (Utils.getInstance(this).isConfigured(user)) {
                Intent intent = new Intent(this, ChallengeControllerActivity.class);
                intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
                startActivity(intent);
            }
        }
        // Runs after the flag was set by languageChangedReceiver; recreate builds a new instance
        // whose fields start fresh.
        if (hasLanguageChanged) {
            recreate();
        }
        // Both receivers are paired with the unregisters in onPause, so enabled-function and IAB
        // recovery broadcasts are only handled while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(iabRecoveryListener,
                IabRecoveryReceiver.getIntentFilter());
    }

    @Override
    protected void onPause() {
        // Each unregister is wrapped so a failure on one still lets the other run.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            localBroadcastManager.unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            localBroadcastManager.unregisterReceiver(iabRecoveryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        challengeNotificationReceiver.unregister();
        super.onPause();
    }

    /**
     * Reuses task fragments already in the fragment manager, found by tag after a recreation, so a
     * running task keeps its state; missing ones are created. All additions go into one commit.
     */
    private void attachRetainedFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        getSubscriptionTask = (GetSubscriptionTaskFragment) fm.findFragmentByTag(Tags.GET_SUBSCRIPTION_TASK);
        if (getSubscriptionTask == null) {
            getSubscriptionTask = new GetSubscriptionTaskFragment();
            ft.add(getSubscriptionTask, Tags.GET_SUBSCRIPTION_TASK);
        }
        convertSlaveSubscriptionTask = (ConvertSlaveSubscriptionTaskFragment) fm.findFragmentByTag(Tags.CONVERT_SUBSCRIPTION_TASK);
        if (convertSlaveSubscriptionTask == null) {
            convertSlaveSubscriptionTask = new ConvertSlaveSubscriptionTaskFragment();
            ft.add(convertSlaveSubscriptionTask, Tags.CONVERT_SUBSCRIPTION_TASK);
        }
        loadUserContractsTask = (LoadUserContractsTaskFragment) fm.findFragmentByTag(Tags.LOAD_USER_CONTRACTS_TASK);
        if (loadUserContractsTask == null) {
            loadUserContractsTask = new LoadUserContractsTaskFragment();
            ft.add(loadUserContractsTask, Tags.LOAD_USER_CONTRACTS_TASK);
        }
        manageContractsTask = (ManageContractsTaskFragment) fm.findFragmentByTag(Tags.MANAGE_CONTRACTS_TASK);
        if (manageContractsTask == null) {
            manageContractsTask = new ManageContractsTaskFragment();
            ft.add(manageContractsTask, Tags.MANAGE_CONTRACTS_TASK);
        }
        ft.commit();
    }

    /**
     * Replaces whatever is in the content frame and always tags the new fragment MAIN, so
     * getContent finds it; while the changelog occupies the frame, getContent(MainFragment.class)
     * returns null and refreshes are skipped. With addBackStack, back returns to the previous
     * content. Commit failures are logged.
     */
    private void changeContent(Fragment fragment, boolean addBackStack) {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.replace(R.id.content_frame, fragment, Tags.MAIN);
            if (addBackStack) {
                beginTransaction.addToBackStack(BACKSTACK);
            }
            beginTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds help on top of the current content instead of replacing it, so popping the back stack,
     * which HELP_DISMISSED does through onBackPressed, reveals the content unchanged.
     */
    private void showHelp(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, Tags.HELP).addToBackStack(BACKSTACK);
        transaction.commit();
    }

    /**
     * Each add returns the matcher, which allows the chained registration below; every handler
     * ignores its bundle except CONTRACT_ACCEPT.
     */
    private void initializeMatcher() {
        matcher.add(DashboardController.Events.SELECTED_PARAMETERS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        Intent intent = new Intent(DashboardControllerActivity.this, UnifiedSettingsControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        HelpMainFragment fragment = HelpMainFragment.newInstance();
                        showHelp(fragment);
                    }
                })
                .add(DashboardController.Events.NAVIGATION_DRAWER_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Opens the drawer only when it is closed.
                        if (!navigationDrawer.isDrawerOpen()) {
                            navigationDrawer.openDrawer();
                        }
                    }
                })
                .add(DashboardController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Goes through onBackPressed, so help is popped like a back press and the
                        // contract overlay rule still applies.
                        onBackPressed();
                    }
                })
                .add(DashboardController.Events.SELECTED_TRAININGS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // training
                        Intent intent = new Intent(DashboardControllerActivity.this, BaseTrainingControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_GPS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // gps
                        Intent intent = new Intent(DashboardControllerActivity.this, GpsControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_REALVIDEO, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // video
                        Intent intent = new Intent(DashboardControllerActivity.this, RealVideoControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_MY_REALVIDEO, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // eVideo
                        Intent intent = new Intent(DashboardControllerActivity.this, RealVideoControllerActivity.class);
                        // Opens the same screen as SELECTED_REALVIDEO, but with a filter criteria
                        // extra that excludes elite videos.
                        RealVideoSearchCriteria criteria = new RealVideoSearchCriteria.Builder()
                                .withEliteVideo(false)
                                .createAtAnyCost();
                        intent.putExtra(Constants.Extras.FILTER_CRITERIA, criteria);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_MAPS, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // map
                        Intent intent = new Intent(DashboardControllerActivity.this, MapControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_CONCONI_TEST, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // The test, challenge, pedaling and FTP screens open only when Utils
                        // reports the user as configured; otherwise the selection is silently
                        // ignored.
                        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
                            // conconi
                            Intent intent = new Intent(DashboardControllerActivity.this, ConconiControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .add(DashboardController.Events.SELECTED_HISTORY, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // history
                        Intent intent = new Intent(DashboardControllerActivity.this, HistoryControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.SELECTED_TRAINING_TEST, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
                            // test
                            Intent intent = new Intent(DashboardControllerActivity.this, TrainingTestControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .add(DashboardController.Events.SELECTED_CHALLENGES, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
                            // challenge
                            Intent intent = new Intent(DashboardControllerActivity.this, ChallengeControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .add(DashboardController.Events.SELECTED_PEDALING, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
                            // pedaling
                            Intent intent = new Intent(DashboardControllerActivity.this, PedalingControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .add(DashboardController.Events.SELECTED_PREMIUM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // premium

                        Intent intent = new Intent(DashboardControllerActivity.this, PremiumControllerActivity.class);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Same path as the hardware back button.
                        onBackPressed();
                    }
                })
                .add(15, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        Intent intent = new Intent(DashboardControllerActivity.this, PremiumControllerActivity.class);
                        intent.putExtra(PremiumControllerActivity.EXTRA_OPEN_PURCHASE, true);
                        startActivity(intent);
                    }
                })
                .add(16, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        Intent intent = new Intent(DashboardControllerActivity.this, PremiumControllerActivity.class);
                        intent.putExtra(PremiumControllerActivity.EXTRA_OPEN_COUPON, true);
                        startActivity(intent);
                    }
                })
                .add(DashboardController.Events.CONTRACT_ACCEPT, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        try {
                            // First pops the acceptance overlay added by onUserContractsLoaded; a
                            // popping failure is logged and the contract is still handled.
                            getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Without a contract in the bundle, only the overlay is popped.
                        // TERMS_AND_CONDITIONS and PRIVACY each produce one operation; any other
                        // type sends an empty list. onContractsAccepted, the task's callback,
                        // later restarts the contract check so the next pending contract can show.
                        Contract contract = data.getParcelable(DashboardController.Keys.CONTRACT);
                        if (contract != null) {
                            Bundle manageBundle = new Bundle();
                            ArrayList<ManageContractsTaskFragment.OperationInfo> operationInfos = new ArrayList<>();
                            String code = contract.getType();
                            String contractId = contract.getId();
                            if ("TERMS_AND_CONDITIONS".equals(code)) {
                                operationInfos.add(ManageContractsTaskFragment.OperationInfo.eula(contractId));
                            } else if ("PRIVACY".equals(code)) {
                                operationInfos.add(ManageContractsTaskFragment.OperationInfo.privacy(contractId));
                            }
                            manageBundle.putParcelableArrayList(ManageContractsTaskFragment.Keys.OPERATION_INFO_LIST, operationInfos);
                            manageBundle.putParcelable(ManageContractsTaskFragment.Keys.USER, user);
                            manageContractsTask.execute(manageBundle);
                        }
                    }
                })
                .add(DashboardController.Events.SELECTED_FTP_TEST, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
                            // ftp test
                            Intent intent = new Intent(DashboardControllerActivity.this, FtpTestControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                })
        ;
    }

    /**
     * Returns the MAIN-tagged fragment only when it is of the requested class, and null otherwise,
     * so callers must check for null.
     */
    private <T extends Fragment> T getContent(Class<T> clazz) {
        Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        if (clazz.isInstance(fragmentByTag)) {
            return clazz.cast(fragmentByTag);
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Missing extras default to -1, so only intents that carry a non-negative receiver id with
        // type 0 can set the flag.
        int id = intent.getIntExtra(Constants.Extras.GCM_RECEIVER_ID, -1);
        int type = intent.getIntExtra(Constants.Extras.GCM_NOTIFICATION_TYPE, -1);

        // Android calls onNewIntent before onResume, which reads the flag; if the checkout message
        // fragment is already present, the flag stays unchanged.
        if (id > -1 && type == 0) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment dialogFragment = fm.findFragmentByTag(Tags.CHECKOUT_CHALLENGE_MESSAGE);
            if (dialogFragment == null) {
                challengeNotificationReceived = true;
            }
        }
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable error shows the Play services resolution
     * dialog, and any other error is only logged.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Logging.error("The device cannot install Google Play services!");
            }
            return false;
        }
        return true;
    }

    @Override
    public User getCurrentUser() {
        // Null when onCreate found no user for the stored id.
        return user;
    }

    @Override
    public void handleEvent(Bundle event) {
        matcher.process(event);
    }

    @Override
    public StateFragment getState() {
        // The same StateFragment that onCreate and onSaveInstanceState use.
        return StateFragment.get(this);
    }

    @Override
    public void onItemSelected(int position) {
        // The drawer decides what the position means and is given this activity to act on.
        navigationDrawer.handleItemSelection(position, this);
    }

    @Override
    public void onExitConfirmed() {
        // Finishes, runs the session-end hook, then ends the whole process with exit code 0.
        finish();
        MyETraining.onSessionEnd();
        System.exit(0);
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Same guard and intent as the challenge branch of onResume.
        if (Utils.getInstance(DashboardControllerActivity.this).isConfigured(user)) {
            Intent intent = new Intent(this, ChallengeControllerActivity.class);
            intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
            startActivity(intent);
        }
    }

    /*
     * Metodo che controlla se ci sono dati storici
     * da sincronizzare con il webservice.
     */
    private void checkHistoryToUpload() {
        // Uses the user id from preferences, not the user field, and prompts only when records are
        // pending and the newest upload is more than ONE_WEEK old. E.g. a last upload 8 days ago
        // gives a diff of 691,200,000 ms, over 604,800,000, so the prompt shows; with no upload
        // date at all, nothing is shown.
        Context context = getApplicationContext();
        HistoryHelper historyHelper = HistoryHelper.getInstance(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long userId = sp.getLong(Constants.SharedPreferences.USER_ID, 0);

        int toUploadCount = historyHelper.fetchAllToUpload(userId).size();
        Date maxUploadDate = historyHelper.getMaxUploadDate(userId);
        Date currentDate = new Date();

        if (toUploadCount != 0) {
            if (maxUploadDate != null) {
                long diff = currentDate.getTime() - maxUploadDate.getTime();
                if (diff > ONE_WEEK) {
                    try {
                        DialogFragment dialog = HistorySyncPromptDialogFragment.newInstance();
                        dialog.show(this.getSupportFragmentManager(), HistorySyncPromptDialogFragment.TAG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Forza la sincronizzazione delle voci di storico.
     */
    private void startForcedHistorySync() {
        // Works only while the history upload service is bound. It asks the service to stop its
        // regular schedule; once the service reports the interruption, the pending records are
        // processed on a new thread, and the finally block restarts the schedule whatever happens.
        if (historyUploadBinder != null) {
            historyUploadBinder.stopRegularSchedule(
                    new HistoryUploadService.OnInterruptCallback() {
                        @Override
                        public void onHistoryUploadServiceInterrupted() {
                            Thread t = new Thread() {
                                // The helpers inside the thread are built from the application
                                // context.
                                private Context ctx = getApplicationContext();

                                @Override
                                public void run() {
                                    try {
                                        HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);

                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                                        long userId = sp.getLong(Constants.SharedPreferences.USER_ID, 0);

                                        User user = UserHelper.getInstance(ctx).getUser(userId);

                                        List<HistoryRecord> unsynced = historyHelper.fetchAllToUpload(userId);

                                        Logging.verbose("Found " + unsynced.size() + " to upload");

                                        for (HistoryRecord record : unsynced) {

                                            // The current history id is read again for each
                                            // record, so a training whose history is being created
                                            // while the loop runs is still skipped.
                                            long currentHistId = HistoryUploadService.getCurrentHistoryId(ctx);

                                            /**
                                             * Controllo per verificare se e' in corso la creazione dello storico di qualche training.
                                             */
                                            if (record.getId() != currentHistId) {

                                                /**
                                                 * Upload via ws
                                                 */
                                                String wsId = record.getWsId();

                                                // A record that already has a web service id exists
                                                // remotely, so only its references are updated;
                                                // otherwise a zero-duration record is evaluated
                                                // first, so the upload carries computed values.
                                                if (!TextUtils.isEmpty(wsId)) {
                                                    /*
                                                     * Storico creato. Aggiornamento tabelle di riferimento
                                                     */
                                                    updateReferences(record);
                                                } else {
                                                    /*
                                                     * Storico non creato.
                                                     */
                                                    if (record.getDuration() == 0) {
                                                        /*
                                                         * Situazione non consueta
                                                         */
                                                        lateEvaluation(record, user);
                                                    }
                                                    uploadRecord(record, user);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Runs on success and on failure, so the regular schedule
                                        // always resumes after a forced sync.
                                        historyUploadBinder.restartReguarSchedule();
                                    }
                                }

                                // Loads the user again from the stored id; on success the record
                                // is marked uploaded, and on WsException it gets a failure date;
                                // either way the record is saved.
                                private void updateReferences(HistoryRecord record) {
                                    WsFacade wsFacade = WsFacade.getInstance(ctx);

                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                                    Long userId = sp.getLong(Constants.SharedPreferences.USER_ID, 0);

                                    User user = UserHelper.getInstance(ctx).getUser(userId);
                                    HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);

                                    try {

                                        wsFacade.updateHistoryReferences(record, user);
                                        record.setUploaded(true);
                                        historyHelper.updateHistoryRecord(record);

                                    } catch (WsException e) {
                                        e.printStackTrace();
                                        record.setUploadFailureDate(new Date());
                                        historyHelper.updateHistoryRecord(record);
                                    }
                                }

                                // Picks an evaluator by record type 0 to 6; any other type,
                                // including type 7, which uploadRecord sends as pedaling data, is
                                // not evaluated. The record object passed to the evaluator is
                                // saved after evaluate runs on its stored samples; failures are
                                // logged, and the record is uploaded as it stands.
                                private void lateEvaluation(HistoryRecord historyRecord, User user) {
                                    Evaluator evaluator = null;
                                    switch (historyRecord.getType()) {
                                        case 0: {
                                            evaluator = new PowerModeEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 1: {
                                            evaluator = new LevelModeEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 2: {
                                            evaluator = new ProgramModeEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 3: {
                                            evaluator = new CourseMapEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 4: {
                                            evaluator = new ConconiTestEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 5: {
                                            evaluator = new TrainingTestEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        case 6: {
                                            evaluator = new VideoCourseEvaluator(historyRecord, user, ctx);
                                        }
                                        break;
                                        default: {
                                            evaluator = null;
                                        }
                                    }
                                    if (evaluator != null) {
                                        try {
                                            HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);

                                            List<HistoryRecord.Sample> volatileHrSamples = historyHelper.getSamples(historyRecord.getId());
                                            evaluator.setSamples(volatileHrSamples);
                                            evaluator.evaluate();
                                            historyHelper.updateHistoryRecord(historyRecord);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Type 7 records send pedaling data; the others send samples
                                // together with heart rate and power zones. The returned id and
                                // the uploaded flag are saved; on WsException only a failure date
                                // is saved and the uploaded flag stays unset.
                                private void uploadRecord(HistoryRecord closeRecord, User user) {
                                    HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);

                                    try {
                                        WsFacade wsFacade = WsFacade.getInstance(ctx);
                                        long history_id = closeRecord.getId();

                                        /**
                                         * Preparazione dati
                                         */
                                        List<HistoryRecord.Sample> samples = historyHelper.getSamples(history_id);
                                        List<HistoryRecord.HrZone> hrZones = historyHelper.getHrZones(history_id);
                                        List<HistoryRecord.PowerZone> powerZones = historyHelper.getPowerZones(history_id);
                                        List<PedalingPackageData> pedalingSamples = historyHelper.getPedalingPackageData(history_id);

                                        // Deletion needs both lists to be empty; e.g. a type 7
                                        // record with samples but no pedaling data is still
                                        // uploaded through the pedaling call, with an empty list.
                                        if (samples.isEmpty() && pedalingSamples.isEmpty()) {
                                            /*
                                             * Nessun dato: si cancella la voce di storico.
                                             */
                                            historyHelper.deleteHistoryRecord(closeRecord);
                                        } else {
                                            String wsId;
                                            if (closeRecord.getType() == 7) {
                                                wsId = wsFacade.uploadPedalingHistory(closeRecord, pedalingSamples, user);
                                            } else {
                                                wsId = wsFacade.uploadHistory(closeRecord, samples, hrZones, powerZones, user);
                                            }

                                            closeRecord.setWsId(wsId);
                                            closeRecord.setUploaded(true);
                                            historyHelper.updateHistoryRecord(closeRecord);

                                            Logging.info("Caricata voce di storico, ottenuto ID: " + wsId);
                                        }
                                    } catch (WsException e) {
                                        e.printStackTrace();
                                        closeRecord.setUploadFailureDate(new Date());
                                        historyHelper.updateHistoryRecord(closeRecord);
                                    }
                                }
                            };
                            t.start();
                        }
                    }
            );
        }
    }

    /**
     * Called from every onStart; the service's started and ended broadcasts reach
     * IabRecoveryReceiver only while the activity is resumed.
     */
    private void iabRecovery() {
        try {
            Intent intent = new Intent(this, IabConsumeService.class);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same refresh as onRestart, run once IAB recovery has ended: reloads the user, resets the
     * drawer to its first entry and refreshes the main items.
     */
    private void onIabRecoveryEnded() {
        if (user == null) {
            return;
        }
        long userId = user.getId();
        user = UserHelper.getInstance(this).getUser(userId);
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (fragmentById instanceof NavigationDrawerFragment) {
            NavigationDrawerFragment drawer = (NavigationDrawerFragment) fragmentById;
            drawer.refreshItems();
            if (drawer.getSelectedItem() != 0) {
                drawer.setSelectedItem(0);
            }
        }
        MainFragment main = getContent(MainFragment.class);
        if (main != null) {
            main.refreshItems();
        }
    }

    /**
     * The result arrives in onSubscriptionUpdated.
     */
    private void startSubscriptionCheck() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(GetSubscriptionTaskFragment.Keys.USER, user);
        getSubscriptionTask.execute(bundle);
    }

    @Override
    public void onSubscriptionLoadStarted() {
    }

    @Override
    public void onSubscriptionUpdated(User user, Subscription subscription, WsException error) {
        // Also stored for onSaveInstanceState and the onStart guard; the error argument is not
        // used. With no subscription, the activate fragment shows only on a first-access launch,
        // and only once ever, guarded by a preference flag.
        this.subscription = subscription;
        if (this.subscription == null) {
            boolean isFirst = isFirstAccess() ;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean alreadyShown = pref.getBoolean(Constants.SharedPreferences.SUBSCRIPTION_ACTIVATE_SHOWN, false);
            if (isFirst && !alreadyShown) {
                pref.edit().putBoolean(Constants.SharedPreferences.SUBSCRIPTION_ACTIVATE_SHOWN, true).apply();
                showSubscriptionActivateFragment();
            }
            return;
        }
        String master = subscription.getEmail();
        String slave = user.getUsername();

        master = master.trim();
        slave = slave.trim();

        if (slave.equals(master)) {
            List<String> slaves = subscription.getLinkedEmails();
            if (!(slaves == null || slaves.isEmpty())) {

                boolean checked = false;

                // Equal emails mean this user owns the subscription. The linked-emails dialog
                // shows once per TemporaryKeyStore lifetime; when the store is unavailable,
                // checked stays false and the dialog shows on every update.
                TemporaryKeyStore instance = TemporaryKeyStore.getInstance();
                if (instance != null) {
                    checked = instance.getBooleanValueForKey(Constants.SharedPreferences.HAS_CHECKED_MASTER_SUBSCRIPTION);
                }
                if (checked) {
                    // already checked - do nothing.
                    return;
                }
                if (instance != null) {
                    instance.setValueForKey(true, Constants.SharedPreferences.HAS_CHECKED_MASTER_SUBSCRIPTION);
                }
                try {
                    PremiumDialogFactory.getInstance()
                            .newMasterWithSlavesSubscriptionDialogFragment(slaves)
                            .show(getSupportFragmentManager(), Tags.MASTER_WITH_SLAVES_SUBSCRIPTION_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logging.verbose("---> No linked emails for this master subscription");
            }
        } else {
            // A user who does not own the subscription gets the slave dialog each time a check
            // completes with a subscription.
            try {
                PremiumDialogFactory.getInstance()
                        .newSlaveSubscriptionDialogFragment(master, slave)
                        .show(getSupportFragmentManager(), Tags.SLAVE_SUBSCRIPTION_DIALOG);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserContractsLoaded(List<Contract> userContracts, WsException error) {
        // A null list, as with an error, does nothing.
        if (userContracts == null) {
            return;
        }
        Contract contractToAccept = null;
        // Picks the first contract whose accepted version is below its current version, e.g.
        // version 3 with accepted version 2; only one contract is overlaid at a time, and the next
        // one comes after acceptance reloads the list.
        for (Contract contract : userContracts) {
            Date acceptDate = contract.getAcceptDate();
            long version = contract.getVersion();
            long versionAccepted = contract.getAcceptedVersion();
            if (versionAccepted < version) {
                contractToAccept = contract;
                break;
            }
        }
        if (contractToAccept != null) {
            try {
                AgreementAcceptFragment fragment = AgreementAcceptFragment.newInstance(contractToAccept);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Added on the back stack under CONTRACT_ACCEPT, which onBackPressed checks in
                // order to ignore back.
                ft.add(R.id.content_frame, fragment, Tags.CONTRACT_ACCEPT).addToBackStack(BACKSTACK);
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserContractsLoadStarted() {

    }

    @Override
    public void onContractsAccepted() {
        // Reloads the contracts, so any further pending contract is shown next.
        startContractAcceptCheck();
    }

    @Override
    public void onContractsAcceptStarted() {

    }

    @Override
    public void onSlaveSubscritionDisplayed() {
        // Converts the subscription for the current user; MainFragment shows progress through the
        // started and converted callbacks below.
        Bundle bundle = new Bundle();
        bundle.putParcelable(ConvertSlaveSubscriptionTaskFragment.Keys.USER, user);
        convertSlaveSubscriptionTask.execute(bundle);
    }

    @Override
    public void onSlaveSubscriptionConverted(User user, Subscription subscription, WsException error) {
        // Hides the progress whether the conversion succeeded or failed; the returned subscription
        // is not stored here.
        MainFragment fragment = getContent(MainFragment.class);
        if (fragment != null) {
            fragment.hideProgress();
        }
    }

    @Override
    public void onSlaveSubscriptionConvertStarted() {
        MainFragment fragment = getContent(MainFragment.class);
        if (fragment != null) {
            fragment.showProgress();
        }
    }

    private boolean isFirstAccess() {
        // Reads the FIRST_ACCESS extra of the launching intent and returns false when it is
        // absent; onNewIntent does not call setIntent, so this stays the original launch intent.
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(Constants.Extras.FIRST_ACCESS, false);
        }
        return false;
    }

    private void startConfigurationWizard(long userId) {
        // On first access only, opens unified settings in first-access mode when the user's
        // trainer is missing or the parameters have no trainer address; a null user looks up
        // trainer id 0.
        boolean isFirst = isFirstAccess();
        if (isFirst) {
            long trainerId = user != null ? user.getTrainerId() : 0;
            Trainer trainer = TrainerHelper.getInstance(this).getTrainer(trainerId);
            Parameters parameters = ParametersHelper.getInstance(this).getParameters(userId);
            if (trainer == null || TextUtils.isEmpty(parameters.getTrainerAddress())) {
                Intent intent = new Intent(this, UnifiedSettingsControllerActivity.class);
                intent.putExtra(Constants.Extras.FIRST_ACCESS, true);
                startActivity(intent);
            }
        }
    }

    /**
     * The overlay goes on the back stack, so back removes it; failures are logged.
     */
    private void showSubscriptionActivateFragment() {
        try {
            SubscriptionActivateModeFragment frag = SubscriptionActivateModeFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, frag, Tags.SUBCRIPTION_ACTIVATE).addToBackStack(BACKSTACK);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startContractAcceptCheck() {
        // The result arrives in onUserContractsLoaded.
        Bundle bundle = new Bundle();
        bundle.putParcelable(LoadUserContractsTaskFragment.Keys.USER, user);
        loadUserContractsTask.execute(bundle);
    }

    private void showAppUpdatedMessage() {
        // This activity receives the dialog's callback in onViewJsonSelected.
        SettingsDialogFactory.getInstance()
                .newAppUpdateDialogFragment()
                .show(getSupportFragmentManager(), Tags.APP_UPDATED_DIALOG);
    }

    @Override
    public void onViewJsonSelected() {
        // Downloads the changelog for the running version name, in the language given by the lang
        // string resource.
        String version = Utils.getInstance(this).getVersionName();
        String lang = getString(R.string.lang);
        DownloadChangeLogText downloadTask = new DownloadChangeLogText(this, version, lang);
        downloadTask.execute();
    }

    private void showChangelog(String text) {
        // Goes through changeContent with a back-stack entry, so back returns to the previous
        // content.
        ChangelogFragment fragment = ChangelogFragment.newInstance(text);
        changeContent(fragment, true);
    }

    private void showProgress() {
        // The overlay view may be missing from the layout, in which case nothing happens.
        View progressOverlay = findViewById(R.id.progress_overlay);
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        View progressOverlay = findViewById(R.id.progress_overlay);
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * A static nested class, so the system can recreate it without an activity instance; it
     * reaches the activity through getActivity.
     */
    public static class HistorySyncPromptDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * The tag used when checkHistoryToUpload shows the dialog.
         */
        static final String TAG = DashboardControllerActivity.class.getSimpleName() + ".tag.DIALOG_HISTORY_SYNC_PROMPT";

        public static HistorySyncPromptDialogFragment newInstance() {
            Bundle args = new Bundle();
            HistorySyncPromptDialogFragment fragment = new HistorySyncPromptDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
            adb.setTitle(R.string.warning);
            adb.setMessage(R.string.message_history_not_synced);
            adb.setPositiveButton(R.string.button_ok, this);
            adb.setNegativeButton(R.string.button_cancel, this);
            return adb.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button starts the forced sync; cancel just dismisses, and the sync
            // starts only when the host is this activity.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentActivity activity = getActivity();
                    if (activity instanceof DashboardControllerActivity) {
                        ((DashboardControllerActivity) activity).startForcedHistorySync();
                    }
                    break;
            }
        }

        @Override
        public void onStart() {
            // The dialog's buttons exist only after super.onStart shows the dialog, so styling has
            // to wait until this point.
            super.onStart();
            AlertDialog alertDialog = (AlertDialog) getDialog();
            customizeButtons(alertDialog, getContext());
        }

        /**
         * Gives each button that exists the OpenSans font and white text, a grey background for
         * negative and red for positive and neutral; missing buttons are skipped, and this dialog
         * defines no neutral one.
         */
        private static void customizeButtons(AlertDialog alertDialog, Context ctx) {
            if (alertDialog == null || ctx == null) {
                return;
            }
            Typeface externalFont = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", ctx);

            Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTypeface(externalFont);
                negative.setTextColor(ctx.getResources().getColor(android.R.color.white));
                negative.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTypeface(externalFont);
                positive.setTextColor(ctx.getResources().getColor(android.R.color.white));
                positive.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
            Button neutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutral != null) {
                neutral.setTypeface(externalFont);
                neutral.setTextColor(ctx.getResources().getColor(android.R.color.white));
                neutral.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }

    /**
     * Holds the activity weakly, so the task does not keep a finished activity alive: onPreExecute
     * shows progress, doInBackground fetches and parses the changelog, and onPostExecute hides the
     * progress and shows the text.
     */
    static class DownloadChangeLogText extends AsyncTask<Void, Void, String> {

        private final WeakReference<DashboardControllerActivity> ref;
        private final String version;
        private final String lang;

        DownloadChangeLogText(DashboardControllerActivity activity, String version, String lang) {
            this.ref = new WeakReference<>(activity);
            this.version = version;
            this.lang = lang;
        }

        @Override
        protected void onPreExecute() {
            DashboardControllerActivity activity = ref.get();
            if (activity != null) {
                activity.showProgress();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds the address through WsUtils.external from a fixed changelog file location.
            String url = WsUtils.getInstance().external("https://changelog.example/changelog_android.json");
            try {
                URL url1 = new URL(url);
                URLConnection urlConnection = url1.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();

                ChangelogParser parser = new ChangelogParser();

                List<ChangelogParser.Changelog> changelogs;
                try {
                    changelogs = parser.parse(inputStream);
                } finally {
                    inputStream.close();
                }

                String enText = "";
                String langText = "";

                // Scans every changelog whose version equals the running version, keeping the
                // English text and the text in the requested language; later matches overwrite
                // earlier ones.
                for (ChangelogParser.Changelog changelog : changelogs) {
                    if (version.equals(changelog.getVersion())) {
                        List<ChangelogParser.ChangelogMessage> messages = changelog.getMessages();
                        for (ChangelogParser.ChangelogMessage m : messages) {
                            if ("en".equals(m.getLang())) {
                                enText = m.getText();
                            } else if (lang.equals(m.getLang())) {
                                langText = m.getText();
                            }
                        }
                    }
                }

                // Prefers the requested language and falls back to English; e.g. lang "it" with
                // only an "en" message returns the English text, and lang "en" fills only enText,
                // which is returned.
                if (TextUtils.isEmpty(langText)) {
                    return enText;
                }
                return langText;
            } catch (IOException e) {
                // An IOException is logged, and null is returned.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null or empty result only hides the progress; nothing happens if the activity is
            // gone.
            DashboardControllerActivity activity = ref.get();
            if (activity != null) {
                activity.hideProgress();
                if (!TextUtils.isEmpty(s)) {
                    activity.showChangelog(s);
                }
            }
        }
    }

    /**
     * Fragment tags, all built by KEY_CREATOR.
     */
    private static class Tags {
        public static final String MAIN = KEY_CREATOR.tag("MAIN");
        public static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        public static final String HELP = KEY_CREATOR.tag("HELP");
        public static final String CHECKOUT_CHALLENGE_MESSAGE = KEY_CREATOR.tag("MESSAGE");
        public static final String GET_SUBSCRIPTION_TASK = KEY_CREATOR.tag("GET_SUBSCRIPTION_TASK");
        public static final String SLAVE_SUBSCRIPTION_DIALOG = KEY_CREATOR.tag("SLAVE_SUBSCRIPTION_DIALOG");
        public static final String MASTER_WITH_SLAVES_SUBSCRIPTION_DIALOG = KEY_CREATOR.tag("MASTER_WITH_SLAVES_SUBSCRIPTION_DIALOG");
        public static final String CONVERT_SUBSCRIPTION_TASK = KEY_CREATOR.tag("CONVERT_SUBSCRIPTION_TASK");
        public static final String SUBCRIPTION_ACTIVATE = KEY_CREATOR.tag("SUBSCRIPTION_ACTIVATE");
        public static final String LOAD_USER_CONTRACTS_TASK = KEY_CREATOR.tag("LOAD_USER_CONTRACTS_TASK");
        public static final String MANAGE_CONTRACTS_TASK = KEY_CREATOR.tag("MANAGE_CONTRACTS_TASK");
        public static final String CONTRACT_ACCEPT = KEY_CREATOR.tag("CONTRACT_ACCEPT");
        public static final String APP_UPDATED_DIALOG = KEY_CREATOR.tag("APP_UPDATED_DIALOG");
    }

    /**
     * Keys of the bundle saved in StateFragment.
     */
    private static class Keys {
        public static final String CHALLENGE_NOTIFICATION_RECEIVED = KEY_CREATOR.key("CHALLENGE_NOTIFICATION_RECEIVED");
        public static final String SUBSCRIPTION = KEY_CREATOR.key("SUBSCRIPTION");
    }

    /**
     * Static, and holds the activity weakly; it logs when IAB recovery starts and refreshes the
     * user and item lists when it ends.
     */
    private static class IabRecoveryReceiver extends BroadcastReceiver {

        private final WeakReference<DashboardControllerActivity> ref;

        public IabRecoveryReceiver(DashboardControllerActivity activity) {
            ref = new WeakReference<>(activity);
        }

        /**
         * One filter covers both the started and the ended actions.
         */
        static IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter(Constants.Actions.IAB_RECOVERY_ENDED);
            intentFilter.addAction(Constants.Actions.IAB_RECOVERY_STARTED);

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DashboardControllerActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            String action = null;
            // A null intent leaves action null, which matches neither branch.
            if (intent != null) {
                action = intent.getAction();
            }

            if (Constants.Actions.IAB_RECOVERY_STARTED.equals(action)) {
                Logging.debug("IAB recovery service started");
            } else if (Constants.Actions.IAB_RECOVERY_ENDED.equals(action)) {
                Logging.debug("IAB recovery service ended");
                activity.onIabRecoveryEnded();
            }
        }
    }
}
