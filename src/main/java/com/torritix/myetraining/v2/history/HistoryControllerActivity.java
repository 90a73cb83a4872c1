/*
 * Runs the training-history screens: it loads the user's history through task fragments, shows
 * list, filter, detail, pedaling and help fragments in one content frame, and holds the selected
 * record's samples, zones, pedaling packages and map or video data, which those fragments read
 * back through the HistoryController getters. Fragments send requests as Bundles to handleEvent,
 * where the Matcher filled once in onCreate routes each event key to a handler. Slow work runs in
 * task fragments whose callbacks land back here, update the shared state and toggle the progress
 * indicator of whatever fragment is on screen. Selecting a record gets its data locally or through
 * a load task, then ends in the additional-data task, whose callback opens the detail view. The
 * same state is packed into StateFragment on save and unpacked in onCreate, so a recreated
 * activity resumes without reloading.
 */
package com.torritix.myetraining.v2.history;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.social.MapMyRideClient;
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.social.StravaClient;
import com.torritix.myetraining.social.TrainingPeaksClient;
import com.torritix.myetraining.task.ChallengeManagerTaskFragment;
import com.torritix.myetraining.task.DeleteHistoryRecordTaskFragment;
import com.torritix.myetraining.task.GenerateTrainingTaskFragment;
import com.torritix.myetraining.task.HistoryExportTaskFragment;
import com.torritix.myetraining.task.LoadHistoryRecordAdditionalDataTaskFragment;
import com.torritix.myetraining.task.LoadHistoryRecordTaskFragment;
import com.torritix.myetraining.task.LoadHistoryTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.RescueUploader;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.challenge.PublicUserListFragment;
import com.torritix.myetraining.v3.history.HelpHistoryDetailPedalingChartsFragment;
import com.torritix.myetraining.v3.history.HelpHistoryDetailPedalingFragment;
import com.torritix.myetraining.v3.history.HelpHistoryDetailPedalingInfoFragment;
import com.torritix.myetraining.v3.history.HelpHistoryFilterFragment;
import com.torritix.myetraining.v3.history.HistoryDetailPedalStrokeFragment;
import com.torritix.myetraining.v3.history.HistoryDetailPedalingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * With EXTRA_CHALLENGE_MODE set, the activity works as a picker: a selected record goes back to
 * the caller as the activity result instead of opening its detail. It also serves as delegate for
 * the upload clients and the task fragments listed here, so every asynchronous result reaches the
 * same instance and the same shared fields.
 */
public class HistoryControllerActivity extends FragmentActivity implements HistoryController,
    NavigationDrawerFragment.NavigationDrawerCallbacks,
    LoadHistoryTaskFragment.Callbacks,
    LoadHistoryRecordTaskFragment.Callbacks,
    DeleteHistoryRecordTaskFragment.Callbacks,
    HistoryExportTaskFragment.Callbacks,
    StravaClient.UploadDelegate,
    GenerateTrainingTaskFragment.Callbacks,
    LoadHistoryRecordAdditionalDataTaskFragment.Callbacks,
    MapMyRideClient.UploadDelegate,
    TrainingPeaksClient.UploadDelegate,
    ChallengeNotificationFragment.Callbacks,
    ChallengeManagerTaskFragment.Callbacks {

    /**
     * Created for this class; every intent extra, saved-state key and fragment tag below is
     * produced from it, so the same name is produced wherever it is needed.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryControllerActivity.class);
    /**
     * Request code for the storage permission request made before a file export;
     * onRequestPermissionsResult checks it before resuming the export with selectedExportType.
     * exportEmail also passes it when starting the chooser.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1042;
    /**
     * Request code for picking the user to challenge in ChallengeControllerActivity;
     * onActivityResult builds and sends the challenge only when this code returns with RESULT_OK.
     */
    private static final int SELECT_USER_TO_CHALLENGE_REQUEST_ID = 1043;

    /**
     * Boolean extra read in onCreate on a first launch only; a restored activity takes the flag
     * from saved state instead. When true, the default filter keeps challenge-enabled records and
     * a selection ends the activity with the record as result.
     */
    public static final String EXTRA_CHALLENGE_MODE = KEY_CREATOR.extra("CHALLENGE_MODE");

    /**
     * Name given to every back-stack entry pushed by changeContent and by the help handler;
     * onBackPressed pops entries while more than one remains.
     */
    private static final String BACKSTACK = HistoryControllerActivity.class.getName() + ".backstack";

    /**
     * Filled once by initializeMatcher in onCreate and consulted by handleEvent for every event
     * Bundle sent by the fragments.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Sharing clients built in onCreate for the user loaded there; SHARING_REQUESTED picks one of
     * them by sharing type 0, 1 or 2.
     */
    private SharingClient facebookClient;
    private SharingClient twitterClient;
    private SharingClient googlePlusClient;
    /**
     * Each task field is set in attachRetainedFragments, which finds an existing fragment by its
     * tag before creating a new one, so the fields are non-null from onCreate on and may point at
     * a task already running.
     */
    private LoadHistoryTaskFragment loadHistoryTask;
    private DeleteHistoryRecordTaskFragment deleteRecordTask;
    private LoadHistoryRecordTaskFragment loadRecordTask;
    private HistoryExportTaskFragment historyExportTask;
    private GenerateTrainingTaskFragment generateTrainingTask;
    private LoadHistoryRecordAdditionalDataTaskFragment loadAdditionalDataTask;
    private ChallengeManagerTaskFragment challengeManagerTask;
    /**
     * One WebView shared by the Twitter client and by the Strava, MapMyRide and TrainingPeaks
     * login flows; onBackPressed closes it first whenever it is visible.
     */
    private WebView webView;
    private User user;
    /**
     * Records delivered by LoadHistoryTaskFragment and shown by HistoryListFragment through
     * getHistory(); onStart starts a new query only while this list is empty, so a restored list
     * is not reloaded.
     */
    private ArrayList<HistoryRecord> history = new ArrayList<>();
    /**
     * These final lists belong to currentRecord and are only cleared and refilled in place, never
     * reassigned, so a fragment that kept a list from a getter keeps seeing the current contents.
     */
    private final ArrayList<HistoryRecord.Sample> currentRecordSamples = new ArrayList<>();
    private final ArrayList<PedalingPackageData> currentPedalingPackageData = new ArrayList<>();
    private final ArrayList<HistoryRecord.HrZone> currentRecordHrZones = new ArrayList<>();
    private final ArrayList<HistoryRecord.PowerZone> currentRecordPowerZones = new ArrayList<>();
    private final ArrayList<RidePoint> currentPoints = new ArrayList<>();
    private final ArrayList<CourseMap.Waypoint> currentWaypoints = new ArrayList<>();
    /**
     * Record whose detail is shown; it is set only once its samples or pedaling data are
     * available, either from the local cache or from onHistoryRecordLoaded.
     */
    private HistoryRecord currentRecord;
    /**
     * Filter for history queries: taken from the intent or built with a default type in onCreate,
     * replaced by FILTER_REQUESTED, and passed with every new query.
     */
    private HistorySearchCriteria criteria;
    private boolean challengeMode;
    private CourseMap currentMap;
    private RealVideo currentRealVideo;
    /**
     * Sample counts per heart-rate zone, index-aligned with currentRecordHrZones; set to an empty
     * array when either the zones or the samples are empty.
     */
    private int[] hrZoneCounters = new int[0];
    /**
     * Sample counts per power zone, index-aligned with currentRecordPowerZones; set to an empty
     * array when either the zones or the samples are empty.
     */
    private int[] powerZoneCounters = new int[0];
    /**
     * Index into currentPedalingPackageData of the pedal stroke on screen; the PREV and NEXT
     * handlers move it by one only while it stays inside the list.
     */
    private int currentPedalStrokeIndex;
    /**
     * Set by the history load task through onIssuedDetermined and exposed to the fragments through
     * hasIssues().
     */
    private boolean hasIssues;
    /**
     * Source of the power zones: true takes the user's current zones from PowerZoneHelper, false
     * the zones stored with the record. Each HISTORY_SELECTED event resets it to true before
     * loading.
     */
    private boolean usingParametersPowerZones = true;
    /**
     * Export type kept while the storage permission dialog is open, so onRequestPermissionsResult
     * can resume the same export; it is also saved with the instance state.
     */
    private int selectedExportType;
    /**
     * Registered with LocalBroadcastManager in onResume for
     * CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED and unregistered in onPause; on each
     * broadcast it rereads the user and refreshes the drawer items.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the user by id so the drawer sees the stored values rather than the copy
            // held since onCreate or onRestart.
            user = UserHelper.getInstance(HistoryControllerActivity.this).getUser(user.getId());
            final FragmentManager manager = getSupportFragmentManager();
            final Fragment fragment = manager.findFragmentById(R.id.navigation_drawer);

            // The instanceof check also covers a null result, so nothing is refreshed when the
            // drawer fragment is not found.
            if (fragment instanceof NavigationDrawerFragment)
                ((NavigationDrawerFragment) fragment).refreshItems();
        }
    };

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so they only
     * receive while the activity is in the foreground.
     */
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;

    /**
     * Set when the BadgeService binding connects and cleared on disconnect; binding is
     * asynchronous, so onChallengeLaunched checks it for null and skips the badge check when it is
     * not yet connected.
     */
    private BadgeService.Binder badgeServiceBinder;
    private final ServiceConnection badgeServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            badgeServiceBinder = (BadgeService.Binder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            badgeServiceBinder = null;
        }
    };

    /**
     * The base context is replaced by the one LocaleHelper returns before the activity sees it, so
     * every resource lookup in this activity goes through that context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StateFragment returns the Bundle stored by onSaveInstanceState; null means a first
        // launch, where mode and criteria come from the intent instead.
        Bundle state = StateFragment.getState(this);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // User id kept in the default shared preferences; 0 when none is stored, and that id is
        // then passed as is to UserHelper.
        final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
        Utils utils = Utils.getInstance(this);
        utils.setOrientation(this);
        setContentView(R.layout.v2_activity_history_controller);
        user = UserHelper.getInstance(this).getUser(userId);

        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();
        facebookClient = factory.createFacebookClient(this, user);
        webView = findViewById(R.id.tw_webview);
        twitterClient = factory.createTwitterClient(this, webView, user);
        googlePlusClient = factory.createGooglePlusClient(this, user);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Runs after setContentView because the drawer needs the drawer layout and the content
        // frame id from the inflated layout.
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 10);

        if (state == null) {
            Intent intent = getIntent();

            if (intent != null) {
                // Both extras are optional: without the mode extra challengeMode is false, and
                // without the criteria extra criteria stays null for the default built below.
                challengeMode = intent.getBooleanExtra(EXTRA_CHALLENGE_MODE, false);
                criteria = intent.getParcelableExtra(Constants.Extras.FILTER_CRITERIA);
            }
            // No MAIN fragment exists yet on a first launch, so changeContent adds the list
            // without a back-stack entry; it becomes the root that back never pops.
            changeContent(HistoryListFragment.newInstance(challengeMode));

            // Default filter when the intent brings none: challenge mode asks for type -3 limited
            // to challenge-enabled records, the normal mode for type -2.
            if (criteria == null) {
                HistorySearchCriteria.Builder builder = new HistorySearchCriteria.Builder();

                if (challengeMode) {
                    builder.withType(-3);
                    builder.withChallengeEnabledOnly(true);
                }
                else {
                    builder.withType(-2);
                }

                // If create() throws, the exception is swallowed and criteria stays null, which
                // onStart then passes to the load task as is.
                try {
                    criteria = builder.create();
                }
                catch (Exception e) {}
            }
        }
        else {
            // Restoring: the final lists are refilled with addAll, and list entries that come back
            // null are skipped, leaving the list empty.
            ArrayList<HistoryRecord> storedHistory = state.getParcelableArrayList(Keys.HISTORY);

            if (storedHistory != null)
                history.addAll(storedHistory);

            currentRecord = state.getParcelable(Keys.CURRENT_RECORD);
            ArrayList<HistoryRecord.Sample> samples = state.getParcelableArrayList(Keys.CURRENT_RECORD_SAMPLES);

            if (samples != null)
                currentRecordSamples.addAll(samples);

            ArrayList<PedalingPackageData> tmp = state.getParcelableArrayList(Keys.CURRENT_PEDALING_PACKAGE_DATA);
            currentPedalingPackageData.addAll(tmp);
            ArrayList<HistoryRecord.HrZone> hrZones = state.getParcelableArrayList(Keys.CURRENT_RECORD_HR_ZONES);

            if (hrZones != null)
                currentRecordHrZones.addAll(hrZones);

            ArrayList<HistoryRecord.PowerZone> powerZones = state.getParcelableArrayList(Keys.CURRENT_RECORD_POWER_ZONES);

            if (powerZones != null)
                currentRecordPowerZones.addAll(powerZones);

            currentMap = state.getParcelable(Keys.CURRENT_MAP);
            currentRealVideo = state.getParcelable(Keys.CURRENT_REALVIDEO);
            ArrayList<RidePoint> mapPoints = state.getParcelableArrayList(Keys.CURRENT_MAP_POINTS);

            if (mapPoints != null)
                currentPoints.addAll(mapPoints);

            ArrayList<CourseMap.Waypoint> waypoints = state.getParcelableArrayList(Keys.CURRENT_MAP_WAYPOINTS);

            if (waypoints != null)
                currentWaypoints.addAll(waypoints);

            // Scalar and array state is read back under the same Keys used in onSaveInstanceState;
            // the counters return as saved, without being recomputed.
            challengeMode = state.getBoolean(Keys.CHALLENGE_MODE);
            criteria = state.getParcelable(Keys.CRITERIA);
            hrZoneCounters = state.getIntArray(Keys.HR_ZONE_COUNTERS);
            powerZoneCounters = state.getIntArray(Keys.POWER_ZONE_COUNTERS);
            currentPedalStrokeIndex = state.getInt(Keys.CURRENT_PEDAL_STROKE_INDEX);
            hasIssues = state.getBoolean(Keys.HAS_ISSUES);
            usingParametersPowerZones = state.getBoolean(Keys.USING_PARAMETERS_POWER_ZONES);
            selectedExportType = state.getInt(Keys.SELECTED_EXPORT_TYPE);
        }

        // The matcher and task fragments must exist before onStart, which may execute
        // loadHistoryTask, and before any fragment sends an event.
        initializeMatcher();
        attachRetainedFragments();
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        Intent badgeIntent = new Intent(this, BadgeService.class);
        // The binding completes later through badgeServiceConn; onDestroy unbinds with the same
        // connection object.
        bindService(badgeIntent, badgeServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the BadgeService connection made in onCreate before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unbindService(badgeServiceConn);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If a load started before recreation is still pending, only its progress is shown;
        // otherwise a fresh query runs only when no records are held.
        if (loadHistoryTask.isPending()) {
            showProgress();
        }
        else if (history.isEmpty()) {
            Bundle args = new Bundle();
            args.putParcelable(LoadHistoryTaskFragment.Keys.USER, user);
            args.putParcelable(LoadHistoryTaskFragment.Keys.CRITERIA, criteria);
            // NEW_QUERY true starts the query over with the current criteria, unlike
            // NEW_PAGE_REQUESTED, which passes only the user.
            args.putBoolean(LoadHistoryTaskFragment.Keys.NEW_QUERY, true);
            loadHistoryTask.execute(args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered here and unregistered in onPause, so broadcasts reach the
        // activity only while it is resumed.
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the export permission request resumes here; when checkPermissionResults accepts
        // grantResults, the export runs for currentRecord with the type saved before asking. A
        // denial does nothing.
        if (requestCode == REQUEST_ID_PERMISSIONS && Utils.getInstance(this).checkPermissionResults(grantResults)) {
            Parameters parameters = getParameters();
            Bundle args = new Bundle();
            args.putParcelable(HistoryExportTaskFragment.Keys.HISTORY_RECORD, currentRecord);
            args.putInt(HistoryExportTaskFragment.Keys.EXPORT_TYPE, selectedExportType);
            args.putParcelable(HistoryExportTaskFragment.Keys.PARAMETERS, parameters);
            historyExportTask.execute(args);
        }
    }

    @Override
    protected void onPause() {
        // Unregistration mirrors onResume; the local receiver is removed inside a try, and any
        // exception there is only logged so super.onPause still runs.
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(conconiEnabledReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Coming back from another screen, the user is reread by id, so values stored while this
     * activity was stopped are used by later exports and uploads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (user != null)
            user = UserHelper.getInstance(this).getUser(user.getId());
    }

    @Override
    public void onBackPressed() {
        // Back first closes the WebView, loading a blank page so the login or share page stops,
        // before any fragment is popped.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
        } else {
            FragmentManager manager = getSupportFragmentManager();

            // More than one entry means a pushed screen is on top, so it is popped; with one or
            // none the press goes to the default handling.
            if (manager.getBackStackEntryCount() > 1) {
                manager.popBackStack();
            } else {
                // In challenge mode leaving through back reports RESULT_CANCELED, so the caller
                // knows no record was picked.
                if (challengeMode)
                    setResult(RESULT_CANCELED);

                // Any exception from the default back handling is logged and swallowed.
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the screens goes into one Bundle handed to StateFragment;
        // onCreate reads it back under the same Keys, so a key added here must be read there too.
        super.onSaveInstanceState(outState);
        Bundle args = new Bundle();
        args.putParcelableArrayList(Keys.HISTORY, history);
        args.putParcelable(Keys.CURRENT_RECORD, currentRecord);
        args.putParcelableArrayList(Keys.CURRENT_RECORD_SAMPLES, currentRecordSamples);
        args.putParcelableArrayList(Keys.CURRENT_PEDALING_PACKAGE_DATA, currentPedalingPackageData);
        args.putParcelableArrayList(Keys.CURRENT_RECORD_HR_ZONES, currentRecordHrZones);
        args.putParcelableArrayList(Keys.CURRENT_RECORD_POWER_ZONES, currentRecordPowerZones);
        args.putParcelable(Keys.CRITERIA, criteria);
        args.putParcelable(Keys.CURRENT_MAP, currentMap);
        args.putParcelable(Keys.CURRENT_REALVIDEO, currentRealVideo);
        args.putParcelableArrayList(Keys.CURRENT_MAP_POINTS, currentPoints);
        args.putParcelableArrayList(Keys.CURRENT_MAP_WAYPOINTS, currentWaypoints);
        args.putBoolean(Keys.CHALLENGE_MODE, challengeMode);
        args.putIntArray(Keys.HR_ZONE_COUNTERS, hrZoneCounters);
        args.putIntArray(Keys.POWER_ZONE_COUNTERS, powerZoneCounters);
        args.putInt(Keys.CURRENT_PEDAL_STROKE_INDEX, currentPedalStrokeIndex);
        args.putBoolean(Keys.HAS_ISSUES, hasIssues);
        args.putBoolean(Keys.USING_PARAMETERS_POWER_ZONES, usingParametersPowerZones);
        args.putInt(Keys.SELECTED_EXPORT_TYPE, selectedExportType);
        StateFragment.saveState(args, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Builds a challenge when the user picker returns: the picked user is the opponent, the
        // trainer code comes from the current user's trainer, and nothing is sent unless the
        // picked user, the trainer and currentRecord all exist.
        if (requestCode == SELECT_USER_TO_CHALLENGE_REQUEST_ID && resultCode == RESULT_OK) {
            Trainer trainer = getTrainer();
            // This local user is the picked opponent and shadows the field; this.user, the current
            // user, is the one sent to the task below.
            User user = data.getParcelableExtra(Constants.Extras.USER);

            if (user != null && trainer != null && currentRecord != null) {
                Challenge challenge = new Challenge();
                challenge.setUserWsId(user.getWsId());
                challenge.setTrainerCode(trainer.getCode());

                // Target and result depend on the record type: type 2 uses the program id with the
                // distance cast to int, type 6 the real video id with the duration, type 3 the map
                // id with the duration; other types leave them unset.
                switch (currentRecord.getType()) {
                    case 2:
                        challenge.setProgramWsId(currentRecord.getProgramWsId());
                        challenge.setChallengerResult((int) currentRecord.getDistance());
                        break;
                    case 6:
                        // currentRealVideo and currentMap come from the additional-data task, so a
                        // challenge needs the record's detail to have been loaded.
                        challenge.setRealvideoWsId(currentRealVideo.getWsId());
                        challenge.setChallengerResult(currentRecord.getDuration());
                        break;
                    case 3:
                        challenge.setMapWsId(currentMap.getWsId());
                        challenge.setChallengerResult(currentRecord.getDuration());
                        break;
                }

                Bundle args = new Bundle();
                // The task reports through the ChallengeManagerTaskFragment callbacks implemented
                // in this class.
                args.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 1);
                args.putParcelable(ChallengeManagerTaskFragment.Keys.USER, this.user);
                args.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);
                challengeManagerTask.execute(args);
            }
        }

        // Every result, whatever its request code, is also handed to the Facebook client and to
        // the drawer, so their own flows can complete.
        facebookClient.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * Single entry point for fragment events; matcher.process decides which registered handler, if
     * any, runs for the Bundle.
     */
    @Override
    public void handleEvent(Bundle data) {
        matcher.process(data);
    }

    /**
     * Drawer navigation always leaves this screen: the drawer handles the item with this activity
     * as context, then the activity finishes.
     */
    @Override
    public void onItemSelected(int itemId) {
        navigationDrawer.handleItemSelection(itemId, this);
        finish();
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public void onHistoryLoadStarted() {
        showProgress();
    }

    /**
     * Kept only for hasIssues(); the flag is also saved with the instance state.
     */
    @Override
    public void onIssuedDetermined(boolean hasIssues) {
        this.hasIssues = hasIssues;
    }

    @Override
    public void onHistorySyncStarted() {
        showProgress();
    }

    @Override
    public void onHistorySynced() {
        hideProgress();
    }

    /**
     * The aggregate distance and duration are shown only when the history list is the current
     * content; otherwise they are dropped.
     */
    @Override
    public void onStatisticsLoaded(double distanceInKm, long durationInSeconds) {
        HistoryListFragment fragment = getContent(HistoryListFragment.class);

        if (fragment != null)
            fragment.updateAggregateData(distanceInKm, durationInSeconds);
    }

    /**
     * Called by LoadHistoryRecordTaskFragment with the record's data: it replaces all per-record
     * state, recounts the zones, caches the data locally for recent records and then starts the
     * additional-data load that opens the detail.
     */
    @Override
    public void onHistoryRecordLoaded(HistoryRecord record, List<HistoryRecord.Sample> samples,
                                      List<HistoryRecord.HrZone> hrZones, List<HistoryRecord.PowerZone> dbPowerZones,
                                      List<PedalingPackageData> dataList) {
        hideProgress();
        currentRecord = record;
        currentRecordSamples.clear();

        if (samples != null)
            currentRecordSamples.addAll(samples);

        currentRecordHrZones.clear();

        if (hrZones != null) {
            // Zones are sorted by ascending minimum so counter indices follow zone order; for
            // example zones with minimum 140, 100 and 120 end up as 100, 120, 140.
            Collections.sort(hrZones, new Comparator<HistoryRecord.HrZone>() {

                @Override
                public int compare(HistoryRecord.HrZone lhs, HistoryRecord.HrZone rhs) {
                    return lhs.getMin() > rhs.getMin() ? 1 : lhs.getMin() == rhs.getMin() ? 0 : -1;
                }
            });

            currentRecordHrZones.addAll(hrZones);
        }

        recalculateHrZoneCounters();
        List<HistoryRecord.PowerZone> powerZones = null;

        // usingParametersPowerZones was reset to true by HISTORY_SELECTED before this load, so
        // unless it changed in between the user's current zones are shown and dbPowerZones are
        // only cached.
        if (usingParametersPowerZones)
            powerZones = getParametersPowerZones();
        else
            powerZones = dbPowerZones;

        currentRecordPowerZones.clear();
        Collections.sort(powerZones, new Comparator<HistoryRecord.PowerZone>() {

            @Override
            public int compare(HistoryRecord.PowerZone lhs, HistoryRecord.PowerZone rhs) {
                return lhs.getMin() > rhs.getMin() ? 1 : lhs.getMin() == rhs.getMin() ? 0 : -1;
            }
        });

        currentRecordPowerZones.addAll(powerZones);
        recalculatePowerZoneCounters();
        currentPedalingPackageData.clear();

        if (dataList != null)
            currentPedalingPackageData.addAll(dataList);

        HistoryHelper helper = HistoryHelper.getInstance(this);
        // Looks the record up by its web-service id; only a record already stored locally gets its
        // samples and zones saved.
        HistoryRecord existingRecord = helper.getHistoryRecord(record.getWsId());
        Calendar calendar = Calendar.getInstance();
        // lowestAllowedDate is now minus 30 days: a record dated 10 days ago is saved, one dated
        // 45 days ago is not.
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        Date lowestAllowedDate = calendar.getTime();

        // Samples are cached locally only for records of the last 30 days
        if (existingRecord != null && existingRecord.getDate() != null && existingRecord.getDate().after(lowestAllowedDate)) {
            // The local row id, not the web-service id, links the saved samples and zones, which
            // HISTORY_SELECTED later reads by that same id.
            long id = existingRecord.getId();

            if (samples != null)
                helper.createSamplesBatch(samples, id);

            // The record's own dbPowerZones are stored, not the parameter zones, so
            // getHistoryPowerZones can later return them for the switch button.
            helper.createHrZonesBatch(hrZones, id);
            helper.createPowerZonesBatch(dbPowerZones, id);
            Logging.verbose("Salvati i campioni di uno storico più recente di un mese");
        }

        // Every path that loads a record's data ends here, so the detail screen opens only from
        // the additional-data callback.
        checkAdditionalData();
    }

    /**
     * Replaces the whole held list with what the task delivers and asks the list fragment, if on
     * screen, to redraw from getHistory().
     */
    @Override
    public void onHistoryLoaded(List<HistoryRecord> newHistory) {
        hideProgress();
        history.clear();
        history.addAll(newHistory);
        HistoryListFragment fragment = getContent(HistoryListFragment.class);

        if (fragment != null)
            fragment.refresh();
    }

    /**
     * The remote delete has succeeded at this point; the local rows are removed the same way as
     * for a record that never had a web-service id.
     */
    @Override
    public void onHistoryRecordDeleted(HistoryRecord record) {
        deleteRecord(record);
    }

    @Override
    public void onHistoryRecordLoadStarted() {
        showProgress();
    }

    @Override
    public void onHistoryRecordLoadAdditionalDataStarted() {
        showProgress();
    }

    /**
     * Map, waypoints, points and real video are replaced as a set; null lists leave the stored
     * lists empty and null objects clear the old map or video.
     */
    @Override
    public void onHistoryRecordAdditionalDataLoaded(HistoryRecord record, CourseMap map,
                                                    List<CourseMap.Waypoint> waypoints,
                                                    List<RidePoint> points, RealVideo realVideo) {
        currentMap = map;
        currentWaypoints.clear();

        if (waypoints != null)
            currentWaypoints.addAll(waypoints);

        currentPoints.clear();

        if (points != null)
            currentPoints.addAll(points);

        currentRealVideo = realVideo;

        try {
            // Records of type 7 open HistoryDetailPedalingFragment and all others
            // HistoryDetailFragment; any exception here is swallowed and no detail screen appears.
            changeContent(currentRecord.getType() == 7 ? HistoryDetailPedalingFragment.newInstance() : HistoryDetailFragment.newInstance());
        }
        catch (Exception e) {}
    }

    /**
     * The getters below return the live fields, not copies, so callers see later clears and
     * refills.
     */
    @Override
    public List<HistoryRecord> getHistory() {
        return history;
    }

    @Override
    public List<HistoryRecord.Sample> getSamples() {
        return currentRecordSamples;
    }

    @Override
    public List<PedalingPackageData> getPedalingPackageData() {
        return currentPedalingPackageData;
    }

    @Override
    public int getCurrentPedalStrokeIndex() {
        return currentPedalStrokeIndex;
    }

    @Override
    public boolean hasIssues() {
        return hasIssues;
    }

    @Override
    public List<HistoryRecord.HrZone> getHrZones() {
        return currentRecordHrZones;
    }

    @Override
    public List<HistoryRecord.PowerZone> getPowerZones() {
        return currentRecordPowerZones;
    }

    @Override
    public int[] getHrZoneCounters() {
        return hrZoneCounters;
    }

    @Override
    public int[] getPowerZoneCounters() {
        return powerZoneCounters;
    }

    @Override
    public HistoryRecord getRecord() {
        return currentRecord;
    }

    @Override
    public CourseMap getMap() {
        return currentMap;
    }

    @Override
    public List<RidePoint> getMapPoints() {
        return currentPoints;
    }

    @Override
    public List<CourseMap.Waypoint> getMapWaypoints() {
        return currentWaypoints;
    }

    @Override
    public RealVideo getRealVideo() {
        return currentRealVideo;
    }

    /**
     * Parameters are read fresh from ParametersHelper on each call; with no user the id 0 is used.
     */
    @Override
    public Parameters getParameters() {
        long userId = user != null ? user.getId() : 0;
        return ParametersHelper.getInstance(this).getParameters(userId);
    }

    /**
     * Trainer of the current user, read on each call with id 0 when no user is set;
     * onActivityResult checks the result for null before building a challenge.
     */
    public Trainer getTrainer() {
        long trainerId = user != null ? user.getTrainerId() : 0;
        return TrainerHelper.getInstance(this).getTrainer(trainerId);
    }

    @Override
    public List<String> getHistoryNameSuggestions() {
        return DatabaseFacade.getInstance(this).getPossibleTrainingNames(user);
    }

    /**
     * Success shows a message dialog and failure a long toast; exceptions while showing either are
     * swallowed.
     */
    @Override
    public void onTrainingGenerated(boolean generated) {
        hideProgress();

        try {
            if (generated) {
                String message = getString(R.string.message_training_generated);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            } else {
                Toast.makeText(this, R.string.message_training_not_generated, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onTrainingGenerationStarted() {
        showProgress();
    }

    /**
     * Opens the challenge screen on its received-challenges list and closes this one.
     */
    @Override
    public void onGoToReceivedChallengesSelected() {
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);
        finish();
    }

    /**
     * On failure the web-service message is shown when non-empty, otherwise a generic text. On
     * success the user's launched-challenge counter goes up by one and is stored; with 4 launched
     * before, 5 is stored and passed to the badge check with code 6.
     */
    @Override
    public void onChallengeLaunched(Challenge challenge, WsException wsException) {
        hideProgress();

        if (wsException != null) {
            try {
                String message = getString(R.string.message_challenge_launch_failed);

                if (!TextUtils.isEmpty(wsException.getMessage()))
                    message = wsException.getMessage();

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {}
        }
        else {
            try {
                Toast.makeText(this, R.string.challenge_launched, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {}

            if (user != null) {
                int totalChallenges = user.getTotalChallengesLaunched() + 1;
                user.setTotalChallengesLaunched(totalChallenges);
                UserHelper.getInstance(this).updateUser(user);

                if (badgeServiceBinder != null)
                    badgeServiceBinder.checkBadges(6, totalChallenges);
            }
        }
    }

    /**
     * Accepting and rejecting challenges produce no effect on this screen; only launches are
     * handled.
     */
    @Override
    public void onChallengeAccepted(Challenge challenge, WsException wsException) {
        // NO OP
    }

    @Override
    public void onChallengeRejected(Challenge challenge, WsException wsException) {
        // NO OP
    }

    @Override
    public boolean isUsingParametersPowerZones() {
        return usingParametersPowerZones;
    }

    /**
     * Each task fragment is first looked up by tag and only created and added when missing, so a
     * recreated activity reattaches to the existing task instead of starting a second one; each
     * add is its own committed transaction.
     */
    private void attachRetainedFragments() {
        FragmentManager manager = getSupportFragmentManager();
        loadHistoryTask = (LoadHistoryTaskFragment) manager.findFragmentByTag(Tags.LOAD_HISTORY_TASK);

        if (loadHistoryTask == null) {
            loadHistoryTask = new LoadHistoryTaskFragment();
            manager.beginTransaction().add(loadHistoryTask, Tags.LOAD_HISTORY_TASK).commit();
        }

        loadRecordTask = (LoadHistoryRecordTaskFragment) manager.findFragmentByTag(Tags.LOAD_RECORD_TASK);

        if (loadRecordTask == null) {
            loadRecordTask = new LoadHistoryRecordTaskFragment();
            manager.beginTransaction().add(loadRecordTask, Tags.LOAD_RECORD_TASK).commit();
        }

        deleteRecordTask = (DeleteHistoryRecordTaskFragment) manager.findFragmentByTag(Tags.DELETE_RECORD_TASK);

        if (deleteRecordTask == null) {
            deleteRecordTask = new DeleteHistoryRecordTaskFragment();
            manager.beginTransaction().add(deleteRecordTask, Tags.DELETE_RECORD_TASK).commit();
        }

        historyExportTask = (HistoryExportTaskFragment) manager.findFragmentByTag(Tags.HISTORY_EXPORT_TASK);

        if (historyExportTask == null) {
            historyExportTask = new HistoryExportTaskFragment();
            manager.beginTransaction().add(historyExportTask, Tags.HISTORY_EXPORT_TASK).commit();
        }

        generateTrainingTask = (GenerateTrainingTaskFragment) manager.findFragmentByTag(Tags.GENERATE_TRAINING_TASK);

        if (generateTrainingTask == null) {
            generateTrainingTask = new GenerateTrainingTaskFragment();
            manager.beginTransaction().add(generateTrainingTask, Tags.GENERATE_TRAINING_TASK).commit();
        }

        loadAdditionalDataTask = (LoadHistoryRecordAdditionalDataTaskFragment) manager.findFragmentByTag(Tags.LOAD_RECORD_ADDITIONAL_DATA_TASK);

        if (loadAdditionalDataTask == null) {
            loadAdditionalDataTask = new LoadHistoryRecordAdditionalDataTaskFragment();
            manager.beginTransaction().add(loadAdditionalDataTask, Tags.LOAD_RECORD_ADDITIONAL_DATA_TASK).commit();
        }

        challengeManagerTask = (ChallengeManagerTaskFragment) manager.findFragmentByTag(Tags.CHALLENGE_MANAGER_TASK);

        if (challengeManagerTask == null) {
            challengeManagerTask = new ChallengeManagerTaskFragment();
            manager.beginTransaction().add(challengeManagerTask, Tags.CHALLENGE_MANAGER_TASK).commit();
        }
    }

    /**
     * Shows a fragment as the MAIN content: the first one is added with no back-stack entry, and
     * each later one replaces MAIN and pushes a BACKSTACK entry, which is what lets back return to
     * the previous screen. Exceptions are logged and swallowed.
     */
    private void changeContent(Fragment fragment) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // A missing MAIN fragment marks the first content of this activity instance.
            if (manager.findFragmentByTag(Tags.MAIN) == null)
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            else
                transaction = transaction.replace(R.id.content_frame, fragment, Tags.MAIN).addToBackStack(BACKSTACK);

            transaction.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fragment tagged MAIN when it is an instance of clazz, otherwise null; passing
     * Fragment.class returns whatever content is present, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    private <T> T getContent(Class<T> clazz) {
        final FragmentManager manager = getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentByTag(Tags.MAIN);
        return clazz.isInstance(fragment) ? (T) fragment : null;
    }

    private void initializeMatcher() {
        // Each handler below is keyed by a HistoryController.Events name; BACK behaves like the
        // hardware back key.
        matcher.add(HistoryController.Events.BACK, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                onBackPressed();
            }
        }).add(HistoryController.Events.HELP_REQUESTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // The help page matches the current content; on the pedal-stroke screen it depends
                // on whether charts are showing, and any other content falls back to the detail
                // help.
                Fragment fragment = getContent(Fragment.class);
                Fragment help;

                if (fragment instanceof HistoryListFragment)
                    help = HelpHistoryListFragment.newInstance();
                else if (fragment instanceof HistoryFilterFragment)
                    help = HelpHistoryFilterFragment.newInstance();
                else if (fragment instanceof HistoryDetailPedalingFragment)
                    help = HelpHistoryDetailPedalingFragment.newInstance();
                else if (fragment instanceof HistoryDetailPedalStrokeFragment)
                    help = ((HistoryDetailPedalStrokeFragment) fragment).isShowingCharts() ? HelpHistoryDetailPedalingChartsFragment.newInstance() : HelpHistoryDetailPedalingInfoFragment.newInstance();
                else
                    help = HelpHistoryDetailFragment.newInstance();

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Help is added on top of MAIN under its own tag rather than replacing it, with a
                // back-stack entry, so HELP_DISMISSED's back press removes it and the content
                // underneath stays in place.
                transaction.add(R.id.content_frame, help, Tags.HELP).addToBackStack(BACKSTACK);
                transaction.commit();
            }
        }).add(HistoryController.Events.HELP_DISMISSED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                onBackPressed();
            }
        }).add(HistoryController.Events.HISTORY_DELETE_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // A record with a web-service id is first deleted remotely by the task, whose
                // callback then deletes it locally; a record without one exists only locally and
                // is deleted at once.
                HistoryRecord record = data.getParcelable(HistoryController.Keys.RECORD);

                if (record != null) {
                    if (record.getWsId() != null) {
                        Bundle args = new Bundle();
                        args.putParcelable(DeleteHistoryRecordTaskFragment.Keys.HISTORY_RECORD, record);
                        args.putParcelable(DeleteHistoryRecordTaskFragment.Keys.USER, user);
                        deleteRecordTask.execute(args);
                    }
                    else {
                        deleteRecord(record);
                    }
                }
            }
        }).add(HistoryController.Events.HISTORY_SELECTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // Samples and pedaling data are cleared and the zone source reset before the null
                // check, so even an event without a record clears them.
                currentRecordSamples.clear();
                currentPedalingPackageData.clear();
                usingParametersPowerZones = true;
                HistoryRecord historyRecord = data.getParcelable(HistoryController.Keys.RECORD);

                if (historyRecord == null)
                    return;

                // In challenge mode the picked record is returned to the caller and the activity
                // ends without loading any detail.
                if (challengeMode) {
                    Intent intent = new Intent();
                    intent.putExtra(Constants.Extras.HISTORY_RECORD, historyRecord);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    long recordId = historyRecord.getId();
                    HistoryHelper helper = HistoryHelper.getInstance(HistoryControllerActivity.this);
                    // Local cache first: samples, heart-rate zones and pedaling data are read by
                    // the record's local id.
                    List<HistoryRecord.Sample> samples = helper.getSamples(recordId);
                    List<HistoryRecord.HrZone> hrZones = helper.getHrZones(recordId);
                    List<HistoryRecord.PowerZone> powerZones = null;

                    // usingParametersPowerZones was set to true above, so this always takes the
                    // user's current parameter zones.
                    if (usingParametersPowerZones)
                        powerZones = getParametersPowerZones();
                    else
                        powerZones = getHistoryPowerZones();

                    List<PedalingPackageData> pedalingPackageData = helper.getPedalingPackageData(recordId);

                    // Type 7 records need pedaling packages and all others need samples; an empty
                    // local result means nothing is cached, so the whole record is fetched through
                    // loadRecordTask and onHistoryRecordLoaded fills the state.
                    if (historyRecord.getType() == 7) {
                        if (pedalingPackageData.isEmpty()) {
                            Bundle args = new Bundle();
                            args.putParcelable(LoadHistoryRecordTaskFragment.Keys.RECORD, historyRecord);
                            args.putParcelable(LoadHistoryRecordTaskFragment.Keys.USER, user);
                            loadRecordTask.execute(args);
                        }
                        else {
                            // Cached pedaling data is enough for a type 7 record; samples stay
                            // empty and the additional-data load follows directly.
                            currentRecord = historyRecord;
                            currentPedalingPackageData.clear();
                            currentPedalingPackageData.addAll(pedalingPackageData);
                            checkAdditionalData();
                        }
                    }
                    else {
                        if (samples.isEmpty()) {
                            Bundle args = new Bundle();
                            args.putParcelable(LoadHistoryRecordTaskFragment.Keys.RECORD, historyRecord);
                            args.putParcelable(LoadHistoryRecordTaskFragment.Keys.USER, user);
                            loadRecordTask.execute(args);
                        }
                        else {
                            currentRecord = historyRecord;
                            currentRecordSamples.clear();
                            currentRecordSamples.addAll(samples);
                            currentRecordHrZones.clear();

                            // Same ascending sort by minimum as in onHistoryRecordLoaded, so
                            // counter indices and the first-match rule agree with zone order.
                            Collections.sort(hrZones, new Comparator<HistoryRecord.HrZone>() {

                                @Override
                                public int compare(HistoryRecord.HrZone lhs, HistoryRecord.HrZone rhs) {
                                    return lhs.getMin() > rhs.getMin() ? 1 : lhs.getMin() == rhs.getMin() ? 0 : -1;
                                }
                            });

                            currentRecordHrZones.addAll(hrZones);
                            recalculateHrZoneCounters();
                            currentRecordPowerZones.clear();

                            Collections.sort(powerZones, new Comparator<HistoryRecord.PowerZone>() {

                                @Override
                                public int compare(HistoryRecord.PowerZone lhs, HistoryRecord.PowerZone rhs) {
                                    return lhs.getMin() > rhs.getMin() ? 1 : lhs.getMin() == rhs.getMin() ? 0 : -1;
                                }
                            });

                            currentRecordPowerZones.addAll(powerZones);
                            recalculatePowerZoneCounters();
                            checkAdditionalData();
                        }
                    }
                }
            }
        }).add(HistoryController.Events.NEW_PAGE_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // A further page is asked for with only the user, without criteria or NEW_QUERY,
                // unlike onStart and FILTER_REQUESTED.
                Bundle args = new Bundle();
                args.putParcelable(LoadHistoryTaskFragment.Keys.USER, user);
                loadHistoryTask.execute(args);
            }
        }).add(HistoryController.Events.OPEN_FILTER, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // The filter screen starts from the current criteria and is pushed through
                // changeContent, so back returns to the list.
                HistoryFilterFragment fragment = HistoryFilterFragment.newInstance(challengeMode);
                fragment.setCriteria(criteria);
                changeContent(fragment);
            }
        }).add(HistoryController.Events.FILTER_REQUESTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // The new criteria replace the old ones at once and start a fresh query; the list
                // refreshes when onHistoryLoaded arrives.
                criteria = data.getParcelable(HistoryController.Keys.CRITERIA);
                Bundle args = new Bundle();
                args.putParcelable(LoadHistoryTaskFragment.Keys.USER, user);
                args.putParcelable(LoadHistoryTaskFragment.Keys.CRITERIA, criteria);
                args.putBoolean(LoadHistoryTaskFragment.Keys.NEW_QUERY, true);
                loadHistoryTask.execute(args);
            }
        }).add(HistoryController.Events.EXPORT_REQUESTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                int exportType = data.getInt(HistoryController.Keys.EXPORT_TYPE);

                // Type 3 uploads the loaded samples through MapMyRideClient without building a
                // file, so it needs no storage permission; other types build a file with
                // HistoryExportTaskFragment, which first needs both storage permissions.
                if (exportType == 3) {
                    exportMapMyRide();
                }
                else {
                    String[] permissions = {Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(), Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()};
                    boolean alreadyGranted = Utils.getInstance(HistoryControllerActivity.this).hasPermissions(permissions);

                    if (alreadyGranted) {
                        Parameters parameters = getParameters();
                        Bundle args = new Bundle();
                        args.putParcelable(HistoryExportTaskFragment.Keys.HISTORY_RECORD, currentRecord);
                        args.putInt(HistoryExportTaskFragment.Keys.EXPORT_TYPE, exportType);
                        args.putParcelable(HistoryExportTaskFragment.Keys.PARAMETERS, parameters);
                        historyExportTask.execute(args);
                    }
                    else {
                        // The type is kept because the permission answer arrives later in
                        // onRequestPermissionsResult, which resumes the export with it.
                        selectedExportType = exportType;
                        ActivityCompat.requestPermissions(HistoryControllerActivity.this, permissions, REQUEST_ID_PERMISSIONS);
                    }
                }
            }
        }).add(HistoryController.Events.SHARING_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                int sharingType = data.getInt(HistoryController.Keys.SHARING_TYPE);
                // The message is built from currentRecord before the switch, so a record must be
                // selected; sharing types other than 0, 1 and 2 do nothing.
                String message = getSocialMessage();

                switch (sharingType) {
                    case 0:
                        facebookClient.publish(message);
                        break;
                    case 1:
                        googlePlusClient.publish(message);
                        break;
                    case 2:
                        twitterClient.publish(message);
                        break;
                }
            }
        }).add(HistoryController.Events.GENERATE_PROGRAM_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // Generation uses the chosen type and name prefix together with the current record
                // and user; the result comes back through onTrainingGenerated.
                int type = data.getInt(HistoryController.Keys.TRAINING_TYPE);
                String name = data.getString(HistoryController.Keys.TRAINING_PREFIX);
                GenerateTrainingTaskFragment.GeneratedTrainingInfo info = new GenerateTrainingTaskFragment.GeneratedTrainingInfo(type, name);
                generateTrainingTask.execute(info, currentRecord, user);
            }
        }).add(HistoryController.Events.CHALLENGE_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                Intent intent = new Intent(HistoryControllerActivity.this, ChallengeControllerActivity.class);
                intent.putExtra(ChallengeControllerActivity.EXTRA_TO_SELECT_USER, true);
                startActivityForResult(intent, SELECT_USER_TO_CHALLENGE_REQUEST_ID);
            }
        }).add(HistoryController.Events.PEDAL_STROKE_SELECTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // INDEX must be a valid 0-based position in currentPedalingPackageData; the stroke
                // screen is then pushed through changeContent, so back returns to the pedaling
                // detail.
                int index = data.getInt(HistoryController.Keys.INDEX);
                currentPedalStrokeIndex = index;
                PedalingPackageData pedalingPackageData = currentPedalingPackageData.get(index);
                HistoryDetailPedalStrokeFragment fragment = HistoryDetailPedalStrokeFragment.newInstance(pedalingPackageData);
                changeContent(fragment);
            }
        }).add(HistoryController.Events.CHANGE_PEDAL_STROKE_PREV, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // Stops at the first stroke: from index 0 the new index -1 fails the check and
                // nothing changes. The shown fragment is updated in place, so the back stack does
                // not grow.
                int index = currentPedalStrokeIndex - 1;

                if (index >= 0 && index < currentPedalingPackageData.size()) {
                    currentPedalStrokeIndex = index;
                    PedalingPackageData pedalingPackageData = currentPedalingPackageData.get(currentPedalStrokeIndex);
                    HistoryDetailPedalStrokeFragment fragment = getContent(HistoryDetailPedalStrokeFragment.class);

                    if (fragment != null)
                        fragment.showData(pedalingPackageData);
                }
            }
        }).add(HistoryController.Events.CHANGE_PEDAL_STROKE_NEXT, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // Stops at the last stroke: with 5 strokes and index 4, the new index 5 fails the
                // check and nothing changes.
                int index = currentPedalStrokeIndex + 1;

                if (index >= 0 && index < currentPedalingPackageData.size()) {
                    currentPedalStrokeIndex = index;
                    PedalingPackageData pedalingPackageData = currentPedalingPackageData.get(currentPedalStrokeIndex);
                    HistoryDetailPedalStrokeFragment fragment = getContent(HistoryDetailPedalStrokeFragment.class);

                    if (fragment != null)
                        fragment.showData(pedalingPackageData);
                }
            }
        }).add(HistoryController.Events.PEDAL_STROKE_NOTES_SAVED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // This INDEX is 1-based and decremented before use, so INDEX 1 updates element 0;
                // the note is saved locally first, then sent to the web service on a background
                // thread.
                int index = data.getInt(HistoryController.Keys.INDEX);
                final String value = data.getString(HistoryController.Keys.VALUE);
                index--;

                if (index >= 0 && index < currentPedalingPackageData.size()) {
                    final PedalingPackageData pedalingData = currentPedalingPackageData.get(index);
                    pedalingData.setNotes(value);
                    HistoryHelper.getInstance(HistoryControllerActivity.this).updatePedalingPackageDataNotes(pedalingData);
                    Logging.debug("Note aggiornate in locale");
                    // The record's web-service id is read on the calling thread before the thread
                    // starts, so the upload targets the record that was current when the note was
                    // saved.
                    final String historyWsId = currentRecord.getWsId();

                    // Remote update runs only with a user and a non-empty web-service id; failures
                    // are only logged, so the local note stays even when the remote one is not
                    // updated.
                    new Thread() {
                        @Override
                        public void run() {
                            if (user != null && !TextUtils.isEmpty(historyWsId)) {
                                try {
                                    WsFacade.getInstance(getApplicationContext()).updatePedalingPackageData(pedalingData, historyWsId, user);
                                    Logging.debug("Note aggiornate in remoto");
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
            }
        }).add(HistoryController.Events.FORCE_SYNC_REQUESTED, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                // Starts a RescueUploader for the current record; with no record selected the
                // request does nothing.
                if (currentRecord != null) {
                    RescueUploader rescueUploader = new RescueUploader(getApplicationContext(), currentRecord, null);
                    rescueUploader.start();
                }
            }
        }).add(HistoryController.Events.SET_USING_PARAMETERS_POWER_ZONES, new EventController.Handler() {

            @Override
            public void handle(Bundle data) {
                boolean usingParameters = data.getBoolean(HistoryController.Keys.VALUE);
                setUsingParametersPowerZones(usingParameters);
            }
        });
    }

    /**
     * Text for social sharing, chosen by record type: type 4 uses the record's vote, type 5 a
     * rider class from the biker category, and every other type the duration and average speed.
     * Requires currentRecord to be set.
     */
    private String getSocialMessage() {
        String message = null;

        switch (currentRecord.getType()) {
            case 4:
                message = getResources().getString(R.string.message_social_conconi_test_history, currentRecord.getVote());
                break;
            case 5:
                // Category bands are below 1.5, below 3, below 4.5 and the rest: 2.0 gives
                // class_cyclist and 4.5 gives class_agonist.
                double category = currentRecord.getBikerCategory();
                String categoryString;

                if (category < 1.5)
                    categoryString = getResources().getString(R.string.class_sedentary);
                else if (category < 3)
                    categoryString = getResources().getString(R.string.class_cyclist);
                else if (category < 4.5)
                    categoryString = getResources().getString(R.string.class_amateur);
                else
                    categoryString = getResources().getString(R.string.class_agonist);

                message = getResources().getString(R.string.message_social_training_test, categoryString);
                break;
            default:
                // Integer division drops the seconds: a duration of 3725 seconds gives 62 minutes.
                int minutes = currentRecord.getDuration() / 60;
                double speed = currentRecord.getAverageSpeed();
                String unit = getResources().getString(R.string.unit_km_h);

                // For mile units the km/h speed is divided by 1.609344: 32.2 km/h becomes about
                // 20.0 miles/h.
                if (getParameters().getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    speed /= 1.609344;
                    unit = getResources().getString(R.string.unit_miles_h);
                }

                message = getResources().getString(R.string.message_social_base_training_history, minutes, speed, unit);
                break;
        }

        return message;
    }

    /**
     * Only the list, detail and public-user list fragments have a progress indicator; with any
     * other content, or none, nothing is shown.
     */
    private void showProgress() {
        Fragment fragment = getContent(Fragment.class);

        if (fragment instanceof HistoryListFragment)
            ((HistoryListFragment) fragment).showProgress();
        else if (fragment instanceof HistoryDetailFragment)
            ((HistoryDetailFragment) fragment).showProgress();
        else if (fragment instanceof PublicUserListFragment)
            ((PublicUserListFragment) fragment).showProgress();
    }

    private void hideProgress() {
        Fragment fragment = getContent(Fragment.class);

        if (fragment instanceof HistoryListFragment)
            ((HistoryListFragment) fragment).hideProgress();
        else if (fragment instanceof HistoryDetailFragment)
            ((HistoryDetailFragment) fragment).hideProgess();
        else if (fragment instanceof PublicUserListFragment)
            ((PublicUserListFragment) fragment).hideProgress();
    }

    /**
     * Removes a record's local data: samples and pedaling samples by local id first, then the
     * record row, then tells the list fragment, if on screen, to drop the item.
     */
    private void deleteRecord(HistoryRecord record) {
        HistoryHelper helper = HistoryHelper.getInstance(HistoryControllerActivity.this);
        long recordId = record.getId();
        helper.deleteAllSamples(recordId);
        helper.deleteAllPedalingSamples(recordId);
        helper.deleteHistoryRecord(record);
        HistoryListFragment fragment = getContent(HistoryListFragment.class);

        if (fragment != null)
            fragment.onItemDeleted(record);
    }

    /**
     * Builds a send intent with a mailto Uri from the user's username, a subject, a body and the
     * file as a FileProvider content Uri with read permission granted, shown through a chooser.
     */
    private void exportEmail(File file) {
        Uri uri = Uri.parse("mailto:" + user.getUsername());
        Intent intent = new Intent(Intent.ACTION_SEND, uri);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_history_record));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text_history_record));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A content Uri from the app's FileProvider is used in place of a file path, so the
        // receiving app can read the attachment through the granted read permission.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent = Intent.createChooser(intent, null);
        startActivityForResult(intent, REQUEST_ID_PERMISSIONS);
    }

    /**
     * Shows the Strava login in the shared WebView; on result 0 it hides the WebView, stores the
     * athlete id, email and access token on the user, persists them and uploads the same file, and
     * on any other result hides the WebView and shows a toast.
     */
    private void loginToStrava(final File file) {
        final StravaClient client = StravaClient.getInstance();
        client.login(webView, this, new StravaClient.LoginDelegate() {

            @Override
            public void onStravaLoginStarted() {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStravaLoginCompleted(int result, StravaClient.Token token) {
                if (result == 0) {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    // Token values are saved on the user before the upload, so later exports skip
                    // the login through exportStrava.
                    long id = token.getAthleteId();
                    String email = token.getAthleteEmail();
                    String accessToken = token.getAccessToken();
                    user.setStravaId(id);
                    user.setStravaEmail(email);
                    user.setStravaAccessToken(accessToken);
                    UserHelper.getInstance(HistoryControllerActivity.this).updateUser(user);
                    client.uploadTcx(accessToken, file, HistoryControllerActivity.this);
                } else {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                        Toast.makeText(HistoryControllerActivity.this, R.string.message_strava_login_failed, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * A stored access token leads straight to the upload; an empty or null one leads through
     * loginToStrava first. The outcome arrives in onStravaUploadCompleted.
     */
    private void exportStrava(File file) {
        StravaClient client = StravaClient.getInstance();
        String accessToken = user.getStravaAccessToken();

        if (TextUtils.isEmpty(accessToken)) {
            loginToStrava(file);
        } else {
            client.uploadTcx(accessToken, file, this);
        }
    }

    /**
     * Types 0, 1 and 5 go to email, 2 to Strava and 4 to TrainingPeaks; type 3 is uploaded before
     * any file exists, so it never reaches here, and other types get no delivery.
     */
    @Override
    public void onExportFileCreated(File file, int exportType) {
        switch (exportType) {
            case 0:
                exportEmail(file);
                break;
            case 1:
                exportEmail(file);
                break;
            case 2:
                exportStrava(file);
                break;
            case 4:
                exportTrainingPeaks(file);
                break;
            case 5:
                exportEmail(file);
                break;
        }

        // The export counter goes up for every created file, whatever the type and whether or not
        // the later delivery succeeds.
        DatabaseFacade.getInstance(this).incrementDataExport(user);
    }

    @Override
    public void onExportFailed() {
        try {
            Toast.makeText(this, R.string.message_export_failed, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {}
    }

    @Override
    public void onStravaUploadStarted() {
        Logging.verbose("Avviato upload su Strava");
        showProgress();
    }

    /**
     * Result 1 shows a failure dialog, 2 an unauthorized dialog and 3 a duplicate dialog; any
     * other value counts as success. The stored token is kept on 2, unlike the TrainingPeaks
     * handling.
     */
    @Override
    public void onStravaUploadCompleted(int result) {
        hideProgress();

        if (result == 1) {
            try {
                String message = getString(R.string.message_upload_failed);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (result == 2) {
            try {
                String message = getString(R.string.message_upload_unauthorized);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (result == 3) {
            try {
                String message = getString(R.string.message_upload_duplicate);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Toast.makeText(this, R.string.message_history_upload_successful, Toast.LENGTH_LONG).show();
            }
            catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the MapMyRide login in the shared WebView; on result 0 it stores the user id, email
     * and both tokens on the user, persists them and uploads currentRecord with its samples under
     * the title taken before login.
     */
    private void loginToMapMyRide() {
        final MapMyRideClient client = MapMyRideClient.getInstance();
        final String title = getHistoryTitle();
        client.login(webView, new MapMyRideClient.LoginDelegate() {
            @Override
            public void onMapMyRideLoginStarted() {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMapMyRideLoginCompleted(int result, MapMyRideClient.Token token) {
                if (result == 0) {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    long id = token.getUserId();
                    String email = token.getUserEmail();
                    String accessToken = token.getAccessToken();
                    String refreshToken = token.getRefreshToken();
                    user.setMapMyRideId(id);
                    user.setMapMyRideEmail(email);
                    user.setMapMyRideAccessToken(accessToken);
                    user.setMapMyRideRefreshToken(refreshToken);
                    UserHelper.getInstance(HistoryControllerActivity.this).updateUser(user);
                    // Uploads the record and its samples directly instead of a file, so
                    // currentRecordSamples must already be loaded.
                    client.upload(accessToken, refreshToken, currentRecord, title, currentRecordSamples, HistoryControllerActivity.this);
                } else {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                        Toast.makeText(HistoryControllerActivity.this, R.string.message_map_my_ride_login_failed, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * With a stored access token the record is uploaded at once with both tokens; an empty or null
     * one leads through loginToMapMyRide first.
     */
    private void exportMapMyRide() {
        MapMyRideClient client = MapMyRideClient.getInstance();
        String title = getHistoryTitle();

        String accessToken = user.getMapMyRideAccessToken();
        String refreshToken = user.getMapMyRideRefreshToken();

        if (TextUtils.isEmpty(accessToken)) {
            loginToMapMyRide();
        } else {
            client.upload(accessToken, refreshToken, currentRecord, title, currentRecordSamples, this);
        }
    }

    /**
     * Shows the TrainingPeaks login in the shared WebView; on result 0 it stores both tokens on
     * the user, persists them and uploads the file under the record title, and on any other result
     * hides the WebView and shows a toast.
     */
    private void loginToTrainingPeaks(final File file) {
        final TrainingPeaksClient client = TrainingPeaksClient.getInstance();
        final String title = getHistoryTitle();
        client.login(webView, new TrainingPeaksClient.LoginDelegate() {
            @Override
            public void onTrainingPeaksLoginStarted() {
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTrainingPeaksLoginCompleted(int result, TrainingPeaksClient.Token token) {
                if (result == 0) {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    String accessToken = token.getAccessToken();
                    String refreshToken = token.getRefreshToken();
                    user.setTrainingPeaksAccessToken(accessToken);
                    user.setTrainingPeaksRefreshToken(refreshToken);
                    UserHelper.getInstance(HistoryControllerActivity.this).updateUser(user);
                    // The upload is passed the title and file only, not the tokens just stored on
                    // the user.
                    client.uploadTcx(title, file, HistoryControllerActivity.this);
                } else {
                    try {
                        webView.loadUrl("about:blank");
                        webView.setVisibility(View.GONE);
                        Toast.makeText(HistoryControllerActivity.this, R.string.message_training_peaks_login_failed, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * With no stored access token the login runs first; otherwise the file is uploaded at once
     * under the record title.
     */
    private void exportTrainingPeaks(File file) {
        final TrainingPeaksClient client = TrainingPeaksClient.getInstance();
        final String accessToken = user.getTrainingPeaksAccessToken();
        final String title = getHistoryTitle();

        if (TextUtils.isEmpty(accessToken)) {
            loginToTrainingPeaks(file);
        } else {
            client.uploadTcx(title, file, this);
        }
    }

    @Override
    public void onTrainingPeaksUploadStarted() {
        Logging.verbose("Avviato upload su Training Peaks");
        showProgress();
    }

    /**
     * Result 1 shows a failure dialog and 0 a success toast; on 2 both stored tokens are cleared,
     * so the next export goes through loginToTrainingPeaks, and any other value only hides the
     * progress.
     */
    @Override
    public void onTrainingPeaksUploadCompleted(int result) {
        hideProgress();

        if (result == 1) {
            try {
                String message = getString(R.string.message_upload_failed);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (result == 2) {
            // Tokens are cleared only when a user is loaded; the unauthorized dialog is shown
            // either way.
            if (user != null) {
                user.setTrainingPeaksAccessToken(null);
                user.setTrainingPeaksRefreshToken(null);
                UserHelper.getInstance(this).updateUser(user);
            }

            try {
                String message = getString(R.string.message_upload_unauthorized);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (result == 0) {
            try {
                Toast.makeText(this, R.string.message_history_upload_successful, Toast.LENGTH_LONG).show();
            }
            catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists tokens the client reports as refreshed, so the next upload uses them.
     */
    @Override
    public void onTrainingPeaksTokenRefreshed(TrainingPeaksClient.Token token) {
        String accessToken = token.getAccessToken();
        String refreshToken = token.getRefreshToken();
        user.setTrainingPeaksAccessToken(accessToken);
        user.setTrainingPeaksRefreshToken(refreshToken);
        UserHelper.getInstance(this).updateUser(user);
    }

    @Override
    public void onMapMyRideUploadStarted() {
        Logging.verbose("Avviato upload su MapMyRide");
        showProgress();
    }

    /**
     * Result 1 shows a failure dialog and 2 an unauthorized dialog; any other value counts as
     * success. Any exception while showing these is swallowed.
     */
    @Override
    public void onMapMyRideUploadCompleted(int result) {
        hideProgress();

        try {
            if (result == 1) {
                String message = getString(R.string.message_upload_failed);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            else if (result == 2) {
                HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.message_upload_unauthorized)).show(getSupportFragmentManager(), Tags.MESSAGE);
            }
            else {
                Toast.makeText(this, R.string.message_history_upload_successful, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Persists the MapMyRide tokens reported by the client, so the next exportMapMyRide uses them.
     */
    @Override
    public void onMapMyRideTokenRefreshed(MapMyRideClient.Token token) {
        String accessToken = token.getAccessToken();
        String refreshToken = token.getRefreshToken();
        user.setMapMyRideAccessToken(accessToken);
        user.setMapMyRideRefreshToken(refreshToken);
        UserHelper.getInstance(this).updateUser(user);
    }

    @Override
    public void onChallengeOperationStarted() {
        showProgress();
    }

    /**
     * Upload title for the current record: types 2, 3 and 6 use the record's own title, types 0,
     * 1, 4 and 5 a localized mode name, and any other type, or no record, an empty string.
     */
    private String getHistoryTitle() {
        String name = "";
        if (currentRecord != null) {
            switch (currentRecord.getType()) {
                case 2:
                    name = currentRecord.getTitle();
                    break;
                case 1:
                    name = getString(R.string.level_mode);
                    break;
                case 0:
                    name = getString(R.string.power_mode);
                    break;
                case 4:
                    name = getString(R.string.conconi_test);
                    break;
                case 5:
                    name = getString(R.string.training_test);
                    break;
                case 3:
                case 6:
                    name = currentRecord.getTitle();
                    break;
            }
        }

        return name;
    }

    /**
     * Counts each sample in the first zone whose inclusive minimum to maximum range holds its
     * heart rate; samples outside every zone are not counted. With zones 100-120 and 121-140 and
     * samples 110, 121 and 150, the counters become 1 and 1.
     */
    private void recalculateHrZoneCounters() {
        if (currentRecordHrZones.isEmpty() || currentRecordSamples.isEmpty()) {
            hrZoneCounters = new int[0];
            return;
        }

        // A new array each time, sized to the zone list, so its indices match
        // currentRecordHrZones.
        hrZoneCounters = new int[currentRecordHrZones.size()];

        for (HistoryRecord.Sample sample : currentRecordSamples) {
            int heartRate = sample.getHeartRate();
            int zone = -1;

            // The loop stops at the first match, so on a shared boundary the lower zone wins: with
            // zones 100-120 and 120-140, a heart rate of 120 counts in the first.
            for (int i = 0; i < currentRecordHrZones.size() && zone < 0; i++) {
                HistoryRecord.HrZone hrZone = currentRecordHrZones.get(i);

                if (heartRate >= hrZone.getMin() && heartRate <= hrZone.getMax())
                    zone = i;
            }

            if (zone >= 0)
                hrZoneCounters[zone]++;
        }
    }

    /**
     * Same first-match counting for power: with zones 150-200 and 200-250, a sample of 200 watts
     * counts in the first zone and one of 260 in none.
     */
    private void recalculatePowerZoneCounters() {
        if (currentRecordPowerZones.isEmpty() || currentRecordSamples.isEmpty()) {
            powerZoneCounters = new int[0];
            return;
        }

        powerZoneCounters = new int[currentRecordPowerZones.size()];

        for (HistoryRecord.Sample sample : currentRecordSamples) {
            int power = sample.getPower();
            int zone = -1;

            for (int i = 0; i < currentRecordPowerZones.size() && zone < 0; i++) {
                HistoryRecord.PowerZone powerZone = currentRecordPowerZones.get(i);

                if (power >= powerZone.getMin() && power <= powerZone.getMax())
                    zone = i;
            }

            if (zone >= 0)
                powerZoneCounters[zone]++;
        }

        Logging.debug("Power zones recalculated");
    }

    /**
     * Copies the user's current power zones into HistoryRecord.PowerZone objects with min, max,
     * name, color and id; a null result from the helper gives an empty list. A new list is built
     * on every call, so callers may sort it.
     */
    private List<HistoryRecord.PowerZone> getParametersPowerZones() {
        long userId = user != null ? user.getId() : 0;
        List<PowerZone> zones = PowerZoneHelper.getInstance(this).getPowerZones(userId);
        List<HistoryRecord.PowerZone> powerZones = new ArrayList<>();

        if (zones != null) {
            for (PowerZone zone : zones) {
                HistoryRecord.PowerZone powerZone = new HistoryRecord.PowerZone();
                powerZone.setMin(zone.getMin());
                powerZone.setMax(zone.getMax());
                powerZone.setName(zone.getName());
                powerZone.setColor(zone.getColor());
                powerZone.setId(zone.getId());
                powerZones.add(powerZone);
            }
        }

        return powerZones;
    }

    /**
     * Zones stored with the current record, read by its local id, or by id 0 when no record is
     * selected.
     */
    private List<HistoryRecord.PowerZone> getHistoryPowerZones() {
        long recordId = currentRecord != null ? currentRecord.getId() : 0;

        return HistoryHelper.getInstance(this).getPowerZones(recordId);
    }

    /**
     * Zones differ when the counts differ or any pair at the same position fails PowerZone.equals;
     * the lists are compared in the order the helpers return them, without sorting. Five parameter
     * zones against six stored ones differ at once.
     */
    private boolean areParametersAndHistoryZonesDifferent() {
        boolean areDifferent = false;
        List<HistoryRecord.PowerZone> paramsZones = getParametersPowerZones();
        List<HistoryRecord.PowerZone> historyZones = getHistoryPowerZones();
        areDifferent = paramsZones.size() != historyZones.size();

        if (!areDifferent) {
            for (int i = 0; i < paramsZones.size(); i++) {
                HistoryRecord.PowerZone paramsZone = paramsZones.get(i);
                HistoryRecord.PowerZone historyZone = historyZones.get(i);

                if (!paramsZone.equals(historyZone)) {
                    areDifferent = true;
                    break;
                }
            }
        }

        return areDifferent;
    }

    /**
     * Switches the zone source, then re-sorts, recounts and refreshes the power-zone chart when
     * the detail fragment is on screen.
     */
    private void setUsingParametersPowerZones(boolean val) {
        usingParametersPowerZones = val;
        List<HistoryRecord.PowerZone> powerZones;

        if (usingParametersPowerZones)
            powerZones = getParametersPowerZones();
        else
            powerZones = getHistoryPowerZones();

        currentRecordPowerZones.clear();
        Collections.sort(powerZones, new Comparator<HistoryRecord.PowerZone>() {
            @Override
            public int compare(HistoryRecord.PowerZone lhs, HistoryRecord.PowerZone rhs) {
                return lhs.getMin() > rhs.getMin() ? 1 : lhs.getMin() == rhs.getMin() ? 0 : -1;
            }
        });

        currentRecordPowerZones.addAll(powerZones);
        recalculatePowerZoneCounters();
        HistoryDetailFragment fragment = getContent(HistoryDetailFragment.class);

        if (fragment != null)
            fragment.refreshPowerZonesChart();
    }

    /**
     * The switch button is hidden when the record has no stored zones; otherwise it appears only
     * when those differ from the user's current zones.
     */
    @Override
    public boolean mustShowPowerZoneSwitchButton() {
        if (getHistoryPowerZones().isEmpty())
            return false;
        else
            return areParametersAndHistoryZonesDifferent();
    }

    /**
     * Starts the additional-data load for currentRecord; its callback stores the map, points and
     * video, then opens the detail fragment.
     */
    private void checkAdditionalData() {
        Bundle args = new Bundle();
        args.putParcelable(LoadHistoryRecordAdditionalDataTaskFragment.Keys.RECORD, currentRecord);
        args.putParcelable(LoadHistoryRecordAdditionalDataTaskFragment.Keys.USER, user);
        loadAdditionalDataTask.execute(args);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same key.
     */
    private interface Keys {
        String HISTORY = KEY_CREATOR.key("HISTORY");
        String CURRENT_RECORD = KEY_CREATOR.key("CURRENT_RECORD");
        String CURRENT_RECORD_SAMPLES = KEY_CREATOR.key("CURRENT_RECORD_SAMPLES");
        String CURRENT_PEDALING_PACKAGE_DATA = KEY_CREATOR.key("CURRENT_PEDALING_PACKAGE_DATA");
        String CURRENT_RECORD_HR_ZONES = KEY_CREATOR.key("CURRENT_RECORD_HR_ZONES");
        String CURRENT_RECORD_POWER_ZONES = KEY_CREATOR.key("CURRENT_RECORD_POWER_ZONES");
        String CRITERIA = KEY_CREATOR.key("CRITERIA");
        String CURRENT_MAP = KEY_CREATOR.key("CURRENT_MAP");
        String CURRENT_MAP_POINTS = KEY_CREATOR.key("CURRENT_MAP_POINTS");
        String CURRENT_MAP_WAYPOINTS = KEY_CREATOR.key("CURRENT_MAP_WAYPOINTS");
        String CURRENT_REALVIDEO = KEY_CREATOR.key("CURRENT_REALVIDEO");
        String CHALLENGE_MODE = KEY_CREATOR.key("CHALLENGE_MODE");
        String HR_ZONE_COUNTERS = KEY_CREATOR.key("HR_ZONE_COUNTERS");
        String POWER_ZONE_COUNTERS = KEY_CREATOR.key("POWER_ZONE_COUNTERS");
        String CURRENT_PEDAL_STROKE_INDEX = KEY_CREATOR.key("CURRENT_PEDAL_STROKE_INDEX");
        String HAS_ISSUES = KEY_CREATOR.key("HAS_ISSUES");
        String USING_PARAMETERS_POWER_ZONES = KEY_CREATOR.key("USING_PARAMETERS_POWER_ZONES");
        String SELECTED_EXPORT_TYPE = KEY_CREATOR.key("SELECTED_EXPORT_TYPE");
    }

    /**
     * MAIN marks the single content fragment that getContent looks up and HELP the overlay above
     * it; the task tags let attachRetainedFragments find existing tasks, and MESSAGE names the
     * message dialogs.
     */
    private interface Tags {
        String MAIN = KEY_CREATOR.tag("MAIN");
        String LOAD_HISTORY_TASK = KEY_CREATOR.tag("LOAD_HISTORY_TASK");
        String LOAD_RECORD_TASK = KEY_CREATOR.tag("LOAD_RECORD_TASK");
        String LOAD_RECORD_ADDITIONAL_DATA_TASK = KEY_CREATOR.tag("LOAD_RECORD_ADDITIONAL_DATA_TASK");
        String DELETE_RECORD_TASK = KEY_CREATOR.tag("DELETE_RECORD_TASK");
        String HISTORY_EXPORT_TASK = KEY_CREATOR.tag("HISTORY_EXPORT_TASK");
        String GENERATE_TRAINING_TASK = KEY_CREATOR.tag("GENERATE_TRAINING_TASK");
        String MESSAGE = KEY_CREATOR.tag("MESSAGE");
        String HELP = KEY_CREATOR.tag("HELP");
        String CHALLENGE_MANAGER_TASK = KEY_CREATOR.tag("CHALLENGE_MANAGER_TASK");
    }
}
