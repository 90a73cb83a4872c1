/*
 * Hosts the course-map feature: a list of stored maps, a map editor and a map ride, swapped in one
 * content frame, with every UI request routed through the event matcher built in
 * initializeMatcher. Background work runs in headless task fragments that call back into this
 * activity: Drive KML import, boundary, route and elevation computation, saving, loading, deleting
 * and challenge launches. The activity then refreshes the shared map, point, smoothed-point and
 * waypoint state. A ride runs from START_BUTTON_PRESSED through the driver connection,
 * onIncomingData and startTraining, then onSampleCollected once per sample until the finish or the
 * trial limit calls stopTraining, which evaluates, uploads and settles any challenge before reset.
 * All mutable state is copied into a StateFragment bundle on save and read back in onCreate.
 */
package com.torritix.myetraining.v2.maps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.DriverFactory;
import com.torritix.myetraining.driver.coursemap.CourseMapDriverFragment;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.DriveFile;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.InternalPoint;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.network.Connectivity;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.parser.json.PlaylistParser;
import com.torritix.myetraining.parser.json.SlopeParser;
import com.torritix.myetraining.parser.xml.KmlParser;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.task.ChallengeManagerTaskFragment;
import com.torritix.myetraining.task.DeleteCourseMapTaskFragment;
import com.torritix.myetraining.task.DownloadFromDriveTaskFragment;
import com.torritix.myetraining.task.FillMapInformationTaskFragment;
import com.torritix.myetraining.task.GetMapBoundariesTaskFragment;
import com.torritix.myetraining.task.LoadMapDataTaskFragment;
import com.torritix.myetraining.task.QueryForKmlFilesTaskFragment;
import com.torritix.myetraining.task.SaveMapTaskFragment;
import com.torritix.myetraining.task.UpdateElevationTaskFragment;
import com.torritix.myetraining.task.UpdateRouteTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.IncomingCallListener;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.RacePointSmoother;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.MapDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v2.music.MusicDisplayFragment;
import com.torritix.myetraining.v2.music.PlayerFragment;
import com.torritix.myetraining.v2.music.PlaylistFragment;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.apprating.AppRateHelper;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequestInitializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the controller interface used by the content fragments plus one callback interface
 * per task fragment, dialog and music component, so every asynchronous result lands on a method of
 * this single object and changes the same shared fields.
 */
public class MapControllerActivity extends FragmentActivity implements MapController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        MapDialogFactory.CreateMapDialogCallbacks,
        GetMapBoundariesTaskFragment.Callbacks,
        DownloadFromDriveTaskFragment.Callbacks,
        QueryForKmlFilesTaskFragment.Callbacks,
        FillMapInformationTaskFragment.Callbacks,
        UpdateElevationTaskFragment.Callbacks,
        UpdateRouteTaskFragment.Callbacks,
        SaveMapTaskFragment.Callbacks,
        CourseMapDriverFragment.DriverListener,
        TrainingDialogFactory.TrainingDialogCallbacks,
        LoadMapDataTaskFragment.Callbacks,
        DeleteCourseMapTaskFragment.Callbacks,
        HistoryDialogFactory.ShareCallbacks,
        PlaylistFragment.PlaylistFragmentCallbacks,
        MusicDisplayFragment.MusicDisplayCallbacks,
        TrainingDialogFactory.LicenseRenewalCallbacks,
        TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        ChallengeDialogFactory.ChallengeMessageCallbacks, ChallengeNotificationFragment.Callbacks,
        TrainingDialogFactory.ChallengeAfterTrainingSelectedCallbacks,
        ChallengeManagerTaskFragment.Callbacks,
        TrainingDialogFactory.SelectPowerCTFOffsetCallbacks,
        TrainerAdjustmentBar.TrainerAdjustmentBarDelegate {
    /**
     * Fragment tags used to find dialogs, task fragments, the driver and the main content in the
     * fragment manager. Each value comes from KEY_CREATOR, so a lookup after recreation uses the
     * same string that was used when the fragment was added.
     */
    private static class Tags {
        public static final String MESSAGE_DIALOG
                = KEY_CREATOR.tag("MESSAGE_DIALOG");

        public static final String CHALLENGE_MESSAGE_DIALOG
                = KEY_CREATOR.tag("CHALLENGE_MESSAGE_DIALOG");

        public static final String CHALLENGE_AFTER_TRAINING
                = KEY_CREATOR.tag("CHALLENGE_AFTER_TRAINING");

        public static final String CHALLENGE_MANAGER_TASK
                = KEY_CREATOR.tag("CHALLENGE_MANAGER_TASK");

        /**
         * Tag of the single content fragment; getContent only ever inspects the fragment under
         * this tag, so any screen that must react to ride or import callbacks has to be placed
         * under it by changeContent.
         */
        static final String MAIN
                = KEY_CREATOR.tag("MAIN");
        static final String SELECT_MAP_SOURCE_DIALOG
                = KEY_CREATOR.tag("SELECT_MAP_SOURCE_DIALOG");
        static final String CONFIRM_MAP_DATA_DIALOG
                = KEY_CREATOR.tag("CONFIRM_MAP_DATA_DIALOG");
        static final String CREATE_MAP_DIALOG
                = KEY_CREATOR.tag("CREATE_MAP_DIALOG");
        static final String DOWNLOAD_FROM_DRIVE_TASK
                = KEY_CREATOR.tag("DOWNLOAD_FROM_DRIVE_TASK");
        static final String FILL_MAP_INFORMATION_TASK
                = KEY_CREATOR.tag("FILL_MAP_INFORMATION_TASK");
        static final String GET_BOUNDARIES_TASK
                = KEY_CREATOR.tag("GET_BOUNDARIES_TASK");
        static final String QUERY_FOR_KML_FILES_TASK
                = KEY_CREATOR.tag("QUERY_FOR_KML_FILES_TASK");
        static final String SELECT_KML_DIALOG
                = KEY_CREATOR.tag("SELECT_KML_DIALOG");
        static final String UPDATE_ROUTE_TASK
                = KEY_CREATOR.tag("UPDATE_ROUTE_TASK");
        static final String UPDATE_ELEVATION_TASK
                = KEY_CREATOR.tag("UPDATE_ELEVATION_TASK");
        static final String SAVE_MAP_TASK
                = KEY_CREATOR.tag("SAVE_MAP_TASK");
        /**
         * Tag of the Driver, which is added as a headless fragment by initializeDriver; a new
         * driver first removes whatever fragment is stored under this tag.
         */
        static final String DRIVER
                = KEY_CREATOR.tag("DRIVER");
        static final String CONNECTION_PROGRESS_DIALOG
                = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        static final String REQUEST_POWER_OFFSET_DIALOG
                = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");
        static final String SELECT_SHARING_DIALOG
                = KEY_CREATOR.tag("SELECT_SHARING_DIALOG");
        static final String CONFIRM_EXIT_DIALOG
                = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String LOAD_MAP_DATA_TASK
                = KEY_CREATOR.tag("LOAD_MAP_DATA_TASK");
        static final String DELETE_MAP_TASK
                = KEY_CREATOR.tag("DELETE_MAP_TASK");
        static final String LICENSE_RENEWAL
                = KEY_CREATOR.tag("LICENSE_RENEWAL");
        static final String PLAYER_FRAGMENT
                = KEY_CREATOR.tag("PLAYER_FRAGMENT");
        /**
         * Help is added on top of the content under its own tag instead of MAIN, so getContent
         * keeps returning the underlying content while help is visible, and isShowingHelp detects
         * it by this tag.
         */
        static final String HELP
                = KEY_CREATOR.tag("HELP");
        static final String TRAINER_ADJUSTMENT_BAR_DIALOG
                = KEY_CREATOR.tag("TRAINER_ADJUSTMENT_BAR_DIALOG");
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; every
     * key here is used by both methods, so a new persisted field needs a key plus a put and a get.
     */
    private static class Keys {
        static final String IS_ALIGNING_MAPS
                = KEY_CREATOR.key("IS_ALIGNING_MAPS");
        static final String CHALLENGE
                = KEY_CREATOR.key("CHALLENGE");
        static final String CHALLENGE_ALERT_SHOWN
                = KEY_CREATOR.key("CHALLENGE_ALERT_SHOWN");
        static final String MAP
                = KEY_CREATOR.key("MAP");
        static final String POINTS
                = KEY_CREATOR.key("POINTS");
        static final String SMOOTHED_POINTS
                = KEY_CREATOR.key("SMOOTHED_POINTS");
        static final String WAYPOINTS
                = KEY_CREATOR.key("WAYPOINTS");
        static final String IS_WAITING_FOR_CONFIRMATION
                = KEY_CREATOR.key("IS_WAITING_FOR_CONFIRMATION");
        static final String CURRENT_DISTANCE
                = KEY_CREATOR.key("CURRENT_DISTANCE");
        static final String EVALUATED
                = KEY_CREATOR.key("EVALUATED");
        static final String IS_BEING_DESTROYED
                = KEY_CREATOR.key("IS_BEING_DESTROYED");
        static final String RECORD
                = KEY_CREATOR.key("RECORD");
        static final String MECHANICAL_TRAINER_LEVEL
                = KEY_CREATOR.key("MECHANICAL_TRAINER_LEVEL");
        static final String IS_PAUSED
                = KEY_CREATOR.key("IS_PAUSED");
        static final String INTERNAL_POINT
                = KEY_CREATOR.key("INTERNAL_POINT");
        static final String SELECTED_ALBUMS
                = KEY_CREATOR.key("SELECTED_ALBUMS");
        static final String SELECTED_SONGS
                = KEY_CREATOR.key("SELECTED_SONGS");
        static final String SELECTED_VIDEOS
                = KEY_CREATOR.key("SELECTED_VIDEOS");
        static final String WAS_PLAYLIST_CONFIGURED
                = KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");
        static final String STOPPED
                = KEY_CREATOR.key("STOPPED");
        static final String ELEVATION_OUT_OF_DATE
                = KEY_CREATOR.key("ELEVATION_OUT_OF_DATE");
        static final String SAVE_REQUESTED
                = KEY_CREATOR.key("SAVE_REQUESTED");
        static final String NEXT_NAVIGATION_ITEM_ID
                = KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");
        static final String CURRENT_DIFFICULTY_COEFFICIENT
                = KEY_CREATOR.key("CURRENT_DIFFICULTY_COEFFICIENT");
        static final String HAS_RACE_TERMINATED_REGULARLY
                = KEY_CREATOR.key("HAS_RACE_TERMINATED_REGULARLY");
    }

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell the Drive,
     * map edit, map ride, music and opponent-selection flows apart; the values must stay distinct
     * from each other.
     */
    private static final int REQUEST_ID_CHOOSE_ACCOUNT_REQUEST = 1001;
    private static final int REQUEST_ID_COMPLETE_AUTHORIZATION = 1002;
    private static final int REQUEST_ID_DRIVE_PERMISSIONS = 1003;
    private static final int REQUEST_ID_MAP_EDIT_PERMISSIONS = 1004;
    private static final int REQUEST_ID_MAP_RACE_PERMISSIONS = 1005;
    private static final int REQUEST_ID_PERMISSIONS = 1006;
    private static final int SELECT_USER_TO_CHALLENGE_REQUEST_ID = 1043;
    /**
     * Name given to every back-stack entry pushed by changeContent and by the help handler.
     */
    private static final String BACKSTACK
            = MapControllerActivity.class.getName() + ".backstack";
    /**
     * Static so the nested Tags and Keys classes can build their strings from it when they are
     * first loaded.
     */
    private static final KeyCreator KEY_CREATOR
            = KeyCreator.forClass(MapControllerActivity.class);

    /**
     * Background looper for the confirmation runnables posted in onTrackImported. The runnables
     * run one after another on this single thread, so a runnable blocked in wait also holds back
     * every later imported track until the pending dialog is answered.
     */
    private HandlerThread confirmThread;
    private android.os.Handler messageHandler;
    /**
     * Maps event types to the handlers registered in initializeMatcher; handleEvent pushes every
     * incoming Bundle through it.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    private User user;
    private Parameters parameters;
    private NavigationDrawerFragment navigationDrawer;
    private CourseMap map;
    /**
     * Route points of the current map. The three lists are final and refilled in place with clear
     * and addAll, so code that keeps the list returned by getWaypoints sees later changes without
     * asking again.
     */
    private final ArrayList<CourseMap.Point> points = new ArrayList<>();
    /**
     * Filled only for GPS-recorded maps, from RacePointSmoother. For those maps it is the list
     * getIndexBoundaries scans, and whenever it is non-empty it supplies the altitudes used by
     * getCurrentPoint.
     */
    private final ArrayList<RidePoint> smoothedPoints = new ArrayList<>();
    private final ArrayList<CourseMap.Waypoint> waypoints = new ArrayList<>();
    /**
     * Built by fetchKmlFilesFromDrive and returned by getDriveService; null until the first Drive
     * import in this activity instance has reached that method.
     */
    private Drive driveService;
    private DownloadFromDriveTaskFragment downloadFromDriveTaskFragment;
    private GetMapBoundariesTaskFragment getMapBoundariesTaskFragment;
    private QueryForKmlFilesTaskFragment queryForKmlFilesTaskFragment;
    private FillMapInformationTaskFragment fillMapInformationTaskFragment;
    private UpdateRouteTaskFragment updateRouteTaskFragment;
    private UpdateElevationTaskFragment updateElevationTaskFragment;
    private SaveMapTaskFragment saveMapTaskFragment;
    private LoadMapDataTaskFragment loadMapDataTask;
    private DeleteCourseMapTaskFragment deleteMapTask;
    /**
     * True while a map confirmation dialog is pending. Guarded by the activity's monitor and
     * paired with wait and notify between the confirm thread and onMapDataConfirmed or
     * showConfirmMapDataDialog.
     */
    private boolean isWaitingForConfirmation;
    /**
     * Distance reached in the current ride, taken from the latest sample; onDistanceChanged
     * compares it with map.getDistance() to end the ride, and stopTraining uses it to enable the
     * challenge result.
     */
    private double currentDistance;
    /**
     * Set once stopTraining has evaluated the current record, which makes mustBeEvaluated false so
     * Back and drawer selection stop asking for confirmation.
     */
    private boolean evaluated;
    /**
     * Set by onExitConfirmed when the user leaves during a ride; stopTraining then calls
     * onBackPressed instead of offering sharing or resetting, and onSharingTypeSelected skips its
     * reset.
     */
    private boolean isBeingDestroyed;
    /**
     * History record of the ride. Non-null means a ride is running or has ended without a reset;
     * isTrainingRunning reports exactly this, and the start button toggles pause instead of
     * connecting while it is set.
     */
    private HistoryRecord record;
    /**
     * Last trainer level computed by calculateTrainerLevel; set to the trainer's minimum level
     * when the start button is accepted and in reset.
     */
    private int mechanicalTrainerLevel;
    private Driver driver;
    /**
     * Pause state as tracked by this activity; onStartButtonPressed flips it and reset clears it.
     */
    private boolean isPaused;
    private SlopeParser mechanicalTrainerSlopeUtil;
    private SharingClient facebookClient;
    private SharingClient twitterClient;
    private SharingClient googlePlusClient;
    private InternalPoint internalPoint;
    private ArrayList<Long> selectedAlbums = new ArrayList<>();
    private ArrayList<Long> selectedSongs = new ArrayList<>();
    private ArrayList<Long> selectedVideos = new ArrayList<>();
    private PlayerFragment playerFragment;
    private boolean wasPlaylistConfigured;
    private PlaylistParser playlistParser;
    /**
     * Once true, onSampleCollected drops incoming samples; cleared when the start button begins a
     * new connection and in reset.
     */
    private boolean stopped;
    /**
     * Raised by onRouteUpdated and lowered by onElevationUpdated; while it is set, a save request
     * first refreshes elevation instead of saving.
     */
    private boolean elevationOutOfDate;
    /**
     * Remembers a save asked for while elevation was stale, so onElevationUpdated can carry it out
     * once the altitudes are fresh.
     */
    private boolean saveRequested;
    /**
     * True from onPostCreate until the MAPS_ALIGNED broadcast reaches onCourseMapsAligned; exposed
     * to the fragments through isAligning.
     */
    private boolean isAligningMaps;
    /**
     * Challenge being ridden, taken from the START_CHALLENGE intent or from saved state. While
     * set, the difficulty bar is not offered, onResume shows the challenger's time once and
     * stopTraining settles the outcome.
     */
    private Challenge challenge;
    /**
     * Keeps onResume from showing the challenger's time more than once for the same challenge,
     * including across recreation since it is part of the saved state.
     */
    private boolean challengeAlertShown;
    private ChallengeManagerTaskFragment challengeManagerTask;
    /**
     * Drawer item chosen during a ride, held until the exit is confirmed and the ride evaluated,
     * then followed by onBackPressed; -1 means no pending navigation.
     */
    private int nextNavigationItemId = -1;
    /**
     * Written into every stored sample. The constant used here is a compile-time constant, so
     * referring to it above its declaration is legal Java.
     */
    private int currentDifficultyCoefficient = DEFAULT_START_DIFFICULTY_COEFFICIENT;
    /**
     * Reused by updateTotalSecondsUsed to read day-of-year values; it is only touched there.
     */
    private final Calendar calendar = Calendar.getInstance();
    private static final int DEFAULT_START_DIFFICULTY_COEFFICIENT = 100;
    /**
     * True only when the ride reached the map's distance; reset and onBackPressed use it to count
     * a successful training for the rating prompt.
     */
    private boolean hasRaceTerminatedRegularly;
    /**
     * Google account used for Drive, set by the single-account path or by the account chooser
     * result before fetchKmlFilesFromDrive runs.
     */
    private String accountName;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    private IncomingCallListener incomingCallListener;
    /**
     * Closed in onDestroy; transactionLog itself sends its messages to Logging.debug.
     */
    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("kml_import_");

    /**
     * Entry point for events from the content fragments and from this class; dispatch depends on
     * initializeMatcher, which onCreate runs before the challenge path sends its first
     * MAP_SELECTED.
     */
    @Override
    public void handleEvent(Bundle event) {
        matcher.process(event);
    }

    @Override
    public StateFragment getState() {
        // The retained state holder looked up for this activity; onCreate and onSaveInstanceState
        // use the same StateFragment helpers to read and write the bundle.
        return StateFragment.get(this);
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    /**
     * A ride that still needs evaluation must be confirmed first: the id is parked in
     * nextNavigationItemId, and after onExitConfirmed stops and evaluates the ride, onBackPressed
     * follows it. Otherwise the drawer handles the item at once and this activity finishes.
     */
    @Override
    public void onItemSelected(int id) {
        if (mustBeEvaluated()) {
            nextNavigationItemId = id;
            showConfirmExitDialog();
        } else {
            navigationDrawer.handleItemSelection(id, this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sharing client and the drawer see every result before the request code is examined,
        // so their own request codes keep working alongside the ones below.
        facebookClient.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);

        // Ritorno dalla richiesta di permessi da parte di Google Drive
        if (requestCode == REQUEST_ID_COMPLETE_AUTHORIZATION) {
            // Success retries the whole Drive query; failure restarts from account selection,
            // whose result comes back here as REQUEST_ID_CHOOSE_ACCOUNT_REQUEST and again ends in
            // fetchKmlFilesFromDrive.
            if (resultCode == RESULT_OK) {
                transactionLog("Completato processo di autorizzazione, passa a chiedere i file a Drive");
                fetchKmlFilesFromDrive();
            } else {
                transactionLog("REQUEST_ID_COMPLETE_AUTHORIZATION terminata senza sucesso, chiede nuovamente l'account");

                // L'operazione di autorizzazione non è andata a buon fine, chiede nuovamente
                // l'account al quale si vuole collegare l'app
                Intent intent = AccountManager.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(intent, REQUEST_ID_CHOOSE_ACCOUNT_REQUEST);
            }
        } else if (requestCode == REQUEST_ID_CHOOSE_ACCOUNT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Abbiamo ricevuto l'account che si sta utilizzando
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                transactionLog("Determinato account da utilizzare tramite selezione multipla: "
                        + accountName);
                // The chosen name is stored before fetching, because fetchKmlFilesFromDrive reads
                // accountName to build the credential.
                fetchKmlFilesFromDrive();
            } else {
                // Non riusciamo a determinare l'account di Google che si sta utilizzando
                Logging.warning("Impossibile determinare l'account");
                transactionLog("Impossibile determinare l'account da utilizzare");
            }
        } else if (requestCode == SELECT_USER_TO_CHALLENGE_REQUEST_ID) {
            // Ritorno dalla selezione dell'utente da sfidare
            if (resultCode == RESULT_OK) {
                // The opponent comes back as a Parcelable user extra; nothing is launched, and no
                // reset happens, unless the opponent, the trainer and the finished record are all
                // present.
                Trainer trainer = getTrainer();
                User opponent = data.getParcelableExtra(Constants.Extras.USER);

                if (opponent != null && trainer != null && record != null) {
                    // A fresh challenge carries what the challenger side knows: the opponent's
                    // wsId and the trainer code, plus the map and the finishing time for map
                    // rides.
                    Challenge challenge = new Challenge();

                    challenge.setUserWsId(opponent.getWsId());
                    challenge.setTrainerCode(trainer.getCode());

                    // Only map records (type 3) carry the map id and a time-based result.
                    if (record.getType() == 3) {
                        // startTraining always sets type 3 on records made here, so this branch
                        // holds for rides of this screen; the ride duration becomes the time the
                        // opponent is measured against.
                        challenge.setMapWsId(map.getWsId());
                        challenge.setChallengerResult(record.getDuration());
                    }

                    // ACTION 1 is passed unchanged to ChallengeManagerTaskFragment; its outcome
                    // returns through onChallengeLaunched, which always ends in reset.
                    Bundle params = new Bundle();
                    params.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 1);
                    params.putParcelable(ChallengeManagerTaskFragment.Keys.USER, user);
                    params.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);

                    challengeManagerTask.execute(params);
                }
            } else {
                // Utente ha scelto di annullare
                reset();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unwinds in priority order: music or playlist screen, then help, then a ride still needing
     * evaluation, which asks for confirmation, then pending drawer navigation, then the back
     * stack. Clearing record here discards a finished ride on the way out.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getContent(Fragment.class);

        // The music screens are popped directly so a running ride underneath keeps going without
        // an exit prompt.
        if (currentFragment instanceof MusicDisplayFragment
                || currentFragment instanceof PlaylistFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (isShowingHelp()) {
            hideHelp();
        } else {
            if (mustBeEvaluated()) {
                showConfirmExitDialog();
            } else {
                // Counts a successful training toward the rating prompt only for rides that
                // reached the finish and still hold their record.
                if (hasRaceTerminatedRegularly && record != null) {
                    AppRateHelper appRateHelper = AppRateHelper.getInstance();
                    appRateHelper.addSuccessfulTraining(this, getSupportFragmentManager());
                }

                record = null;
                // Set by onItemSelected during a ride; this branch is reached through stopTraining
                // after the exit was confirmed, once evaluated is true.
                if (nextNavigationItemId != -1) {
                    navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                    finish();
                } else {
                    try {
                        FragmentManager manager = getSupportFragmentManager();

                        // The first content is added without a back-stack entry, so more than one
                        // entry means an earlier content screen can be restored; otherwise the
                        // default handling runs. Failures are swallowed so Back never crashes the
                        // screen.
                        if (manager.getBackStackEntryCount() > 1) {
                            manager.popBackStack();
                        } else {
                            super.onBackPressed();
                        }
                    } catch (Exception exception) {
                        // Ignored
                    }
                }
            }
        }
    }

    /**
     * Help is present exactly when a fragment with the HELP tag exists, whatever sits under MAIN.
     */
    private boolean isShowingHelp() {
        return getSupportFragmentManager().findFragmentByTag(Tags.HELP) != null;
    }

    /**
     * Help was pushed with its own back-stack entry, so popping once removes it and leaves the
     * content below unchanged.
     */
    private void hideHelp() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStack();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleHelper before anything resolves resources, so layouts
        // and strings load through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Order matters here: the user and parameters load before the sharing clients, parsers and
     * drawer that take them, and initializeMatcher plus attachRetainedFragments run before the
     * challenge path fires MAP_SELECTED, whose handler may need the load task fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recupera lo stato memorizzato
        Bundle savedState = StateFragment.getState(this);

        // A missing stored user id falls back to 0, which is then passed to the user and
        // parameters helpers like any other id.
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        long id = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);

        setContentView(R.layout.v2_activity_map_controller);

        user = UserHelper.getInstance(this).getUser(id);
        parameters = ParametersHelper.getInstance(this).getParameters(id);
        // Started here and stopped in onDestroy; its looper backs messageHandler, which runs the
        // import confirmation runnables off the UI thread.
        confirmThread = new HandlerThread("ConfirmThread");
        confirmThread.start();
        messageHandler = new android.os.Handler(confirmThread.getLooper());
        // Converts slopes into trainer levels for calculateTrainerLevel; built once with the
        // trainer known at creation time.
        mechanicalTrainerSlopeUtil = new SlopeParser(getTrainer(), this);
        playlistParser = new PlaylistParser(user, this);

        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();

        facebookClient = factory.createFacebookClient(this, user);
        // The Twitter client needs the WebView from the layout, so setContentView must have run
        // first.
        twitterClient = factory.createTwitterClient(this,
                (WebView) findViewById(R.id.twitter_webview), user);
        googlePlusClient = factory.createGooglePlusClient(this, user);

        FragmentManager fragmentManager = getSupportFragmentManager();

        navigationDrawer = (NavigationDrawerFragment)
                fragmentManager.findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationDrawer.setup(drawerLayout,
                R.id.navigation_drawer, R.id.content_frame, 5);

        initializeMatcher();
        attachRetainedFragments();

        // No saved bundle means a fresh start: the content is chosen from the intent, the
        // difficulty is reset and the stored playlist loaded. Otherwise every field written by
        // onSaveInstanceState is restored and the content comes back with the fragment manager.
        if (savedState == null) {
            // Verifica se siamo stati invocati per iniziare una sfida
            // con una mappa in particolare
            Intent intent = getIntent();

            // Only the START_CHALLENGE action carries a challenge; any other intent opens the map
            // list.
            if (intent != null && Constants.Actions.START_CHALLENGE.equals(intent.getAction())) {
                challenge = intent.getParcelableExtra(Constants.Extras.CHALLENGE);
            }

            // A challenge whose map is stored locally for this user goes straight to the ride
            // through the MAP_SELECTED handler; a missing map falls back to the list.
            if (challenge != null) {
                String mapWsId = challenge.getMapWsId();
                CourseMapHelper helper = CourseMapHelper.getInstance(this);
                CourseMap selectedMap = helper.getCourseMap(mapWsId, id);
                if (selectedMap != null) {
                    Bundle event = MapController.Events.make(MapController.Events.MAP_SELECTED);

                    event.putParcelable(MapController.Keys.MAP, selectedMap);

                    handleEvent(event);
                } else {
                    changeContent(MapListFragment.newInstance(parameters));
                }
            } else {
                changeContent(MapListFragment.newInstance(parameters));
            }

            currentDifficultyCoefficient = DEFAULT_START_DIFFICULTY_COEFFICIENT;

            // A null result means no stored playlist, leaving all three selections empty until the
            // user picks songs.
            PlaylistParser.PlaylistInfo playlistInfo
                    = playlistParser.loadPlaylist();

            if (playlistInfo != null) {
                selectedAlbums.addAll(playlistInfo.getAlbumIds());
                selectedSongs.addAll(playlistInfo.getSongIds());
                selectedVideos.addAll(playlistInfo.getVideoIds());
            }
        } else {
            // Ripristino dello stato
            map = savedState.getParcelable(Keys.MAP);

            // Restored lists are appended to the final lists rather than replacing them; the lists
            // start empty on creation, so the result equals the saved content.
            ArrayList<CourseMap.Point> points1
                    = savedState.getParcelableArrayList(Keys.POINTS);

            if (points1 != null) {
                points.addAll(points1);
            }

            ArrayList<RidePoint> smoothedPoints1
                    = savedState.getParcelableArrayList(Keys.SMOOTHED_POINTS);

            if (smoothedPoints1 != null) {
                smoothedPoints.addAll(smoothedPoints1);
            }

            ArrayList<CourseMap.Waypoint> waypoints1
                    = savedState.getParcelableArrayList(Keys.WAYPOINTS);
            // Cleared before refilling, matching how every other code path replaces the waypoints.
            waypoints.clear();

            if (waypoints1 != null) {
                waypoints.addAll(waypoints1);
            }

            isWaitingForConfirmation
                    = savedState.getBoolean(Keys.IS_WAITING_FOR_CONFIRMATION);
            currentDistance = savedState.getDouble(Keys.CURRENT_DISTANCE);
            evaluated = savedState.getBoolean(Keys.EVALUATED);
            isBeingDestroyed = savedState.getBoolean(Keys.IS_BEING_DESTROYED);
            record = savedState.getParcelable(Keys.RECORD);
            mechanicalTrainerLevel = savedState.getInt(Keys.MECHANICAL_TRAINER_LEVEL);
            isPaused = savedState.getBoolean(Keys.IS_PAUSED);
            internalPoint = savedState.getParcelable(Keys.INTERNAL_POINT);
            wasPlaylistConfigured = savedState.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
            stopped = savedState.getBoolean(Keys.STOPPED);
            elevationOutOfDate = savedState.getBoolean(Keys.ELEVATION_OUT_OF_DATE);
            saveRequested = savedState.getBoolean(Keys.SAVE_REQUESTED);
            isAligningMaps = savedState.getBoolean(Keys.IS_ALIGNING_MAPS);
            challenge = savedState.getParcelable(Keys.CHALLENGE);
            challengeAlertShown = savedState.getBoolean(Keys.CHALLENGE_ALERT_SHOWN);
            nextNavigationItemId = savedState.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            currentDifficultyCoefficient = savedState.getInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT);
            hasRaceTerminatedRegularly = savedState.getBoolean(Keys.HAS_RACE_TERMINATED_REGULARLY);

            // onSaveInstanceState always writes the three id arrays, even when empty, so they are
            // read here without a null check and copied into the Long lists.
            long[] selectedAlbums1 = savedState.getLongArray(Keys.SELECTED_ALBUMS);

            List<Long> ids = new ArrayList<>(selectedAlbums1.length);

            for (long l : selectedAlbums1) {
                ids.add(l);
            }

            selectedAlbums.addAll(ids);

            long[] selectedSongs1 = savedState.getLongArray(Keys.SELECTED_SONGS);
            ids = new ArrayList<>(selectedSongs1.length);

            for (long l : selectedSongs1) {
                ids.add(l);
            }

            selectedSongs.addAll(ids);

            long[] selectedVideos1 = savedState.getLongArray(Keys.SELECTED_VIDEOS);
            ids = new ArrayList<>(selectedVideos1.length);

            for (long l : selectedVideos1) {
                ids.add(l);
            }

            selectedVideos.addAll(ids);
        }

        // Created here but only registered in onResume and unregistered in onPause.
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // Bound with BIND_AUTO_CREATE and unbound in onDestroy; badgeServiceBinder stays null
        // until onServiceConnected runs, which is why every badge check tests it first.
        Intent intent = new Intent(this, BadgeService.class);

        bindService(intent, badgeServiceConn, BIND_AUTO_CREATE);

        incomingCallListener = IncomingCallListener.newInstance(this);
        // On an incoming call, if the user enabled call pauses and a ride is running that the
        // driver does not report as paused, the start-button event is sent, which pauses the ride
        // through onStartButtonPressed when isPaused is false.
        incomingCallListener.setDelegate(new IncomingCallListener.Delegate() {
            @Override
            public void onIncomingCall() {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(MapControllerActivity.this);
                boolean enabled = false;

                if (preferences != null) {
                    enabled = preferences.getBoolean(
                            Constants.SharedPreferences
                                    .AUTOMATIC_TRAINING_PAUSE_CALL, false);
                }

                if (enabled && record != null && driver != null && !driver.isPaused()) {
                    Bundle event = MapController.Events.make(MapController.Events.START_BUTTON_PRESSED);

                    handleEvent(event);
                }
            }
        });
        // Detached and cleared in onDestroy, so calls stop reaching the delegate when the activity
        // goes away.
        incomingCallListener.attach();
    }

    /**
     * Map alignment runs only on first creation; a recreated activity keeps the restored
     * isAligningMaps flag instead of starting the service again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // L'utente sta accedendo per la prima volta a questa activity
            showProgress();

            // The service reports back through the MAPS_ALIGNED local broadcast, which
            // mapsAlignedReceiver turns into onCourseMapsAligned while the activity is resumed.
            Intent intent = new Intent(this, CourseMapUploadService.class);
            intent.setAction(Constants.Actions.ALIGN_MAPS);

            startService(intent);

            isAligningMaps = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Si assicura che l'utente sia aggiornato
        if (user != null) {
            // The stored user is reread so counters changed in the database while the activity was
            // stopped, such as trial seconds, are current.
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    /**
     * The first content is added without a back-stack entry, so Back from it leaves the activity;
     * later ones replace it and push an entry, so Back restores the previous screen. A failing
     * commit, for instance after state has been saved, is swallowed and the old content stays.
     */
    private void changeContent(Fragment fragment) {
        try {
            FragmentManager fragmentManager
                    = getSupportFragmentManager();

            FragmentTransaction transaction
                    = fragmentManager.beginTransaction();

            if (fragmentManager.findFragmentByTag(Tags.MAIN) == null) {
                transaction
                        .add(R.id.content_frame, fragment, Tags.MAIN)
                        .commit();
            } else {
                transaction
                        .replace(R.id.content_frame, fragment, Tags.MAIN)
                        .addToBackStack(BACKSTACK)
                        .commit();
            }
        } catch (Exception exception) {
            // Ignored
        }
    }

    /**
     * Registers one handler per MapController event; add returns the matcher, so the registrations
     * chain, and an event type without a handler here reaches none.
     */
    private void initializeMatcher() {
        matcher
                .add(MapController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // BACK and HELP_DISMISSED reuse onBackPressed, so they follow the same
                        // priority order as the hardware button.
                        onBackPressed();
                    }
                })
                .add(MapController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Help content follows the screen under MAIN: ride or edit screens get the
                        // training help, anything else the list help.
                        Fragment currentFragment
                                = getContent(Fragment.class);
                        Fragment fragment;

                        if (currentFragment instanceof MapTrainingFragment) {
                            fragment = HelpMapTrainingFragment.newInstance();
                        } else {
                            fragment = HelpMapListFragment.newInstance();
                        }

                        try {
                            FragmentTransaction transaction
                                    = getSupportFragmentManager().beginTransaction();

                            // Added rather than replaced so the content keeps its state and
                            // getContent still finds it under MAIN.
                            transaction
                                    .add(R.id.content_frame, fragment, Tags.HELP)
                                    .addToBackStack(BACKSTACK)
                                    .commit();
                        } catch (Exception exception) {
                            // Ignored
                        }
                    }
                })
                .add(MapController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        onBackPressed();
                    }
                })
                .add(MapController.Events.MAP_DELETE_REQUETED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Maps with a wsId also exist remotely, so the remote delete runs first
                        // and onMapDeleted removes the local copy when it succeeds; local-only
                        // maps are deleted immediately.
                        CourseMap selectedMap
                                = event.getParcelable(MapController.Keys.MAP);

                        if (selectedMap != null) {
                            if (!TextUtils.isEmpty(selectedMap.getWsId())) {
                                // Richiede la cancellazione della mappa anche remota
                                Bundle deleteParams = new Bundle();
                                deleteParams.putParcelable(DeleteCourseMapTaskFragment.Keys.MAP,
                                        selectedMap);
                                deleteParams.putParcelable(DeleteCourseMapTaskFragment.Keys.USER, user);

                                deleteMapTask.execute(deleteParams);

                                Logging.debug("Richiesta cancellazione mappa remota");
                            } else {
                                deleteMap(selectedMap);
                            }
                        }
                    }
                })
                .add(MapController.Events.MAP_EDIT_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // The map is stored before the permission check so the
                        // REQUEST_ID_MAP_EDIT_PERMISSIONS branch can finish the same loading once
                        // access is granted.
                        map = event.getParcelable(MapController.Keys.MAP);

                        String[] permissions = {
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                        };

                        if (!Utils.getInstance(MapControllerActivity.this).hasPermissions(permissions)) {
                            // Richiede i permessi al sistema operativo
                            ActivityCompat.requestPermissions(
                                    MapControllerActivity.this,
                                    permissions,
                                    REQUEST_ID_MAP_EDIT_PERMISSIONS);
                        } else {
                            // Edit mode loads raw points and waypoints only; smoothed points are
                            // cleared since they are built only when a GPS-recorded map is opened
                            // for riding.
                            points.clear();
                            smoothedPoints.clear();

                            CourseMapHelper helper = CourseMapHelper.getInstance(MapControllerActivity.this);

                            points.addAll(helper.getAllCourseMapPoints(map.getId()));

                            waypoints.clear();
                            waypoints.addAll(helper.getAllWaypoints(map.getId()));

                            MapTrainingFragment fragment = MapTrainingFragment.newInstance(parameters);
                            fragment.setEditMode(true);

                            changeContent(fragment);
                            // A new driver is created each time a map is opened, replacing any
                            // previous driver fragment.
                            initializeDriver();
                        }
                    }
                })
                .add(MapController.Events.MAP_CREATE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        SelectMapSourceFragment.show(R.id.content_frame,
                                getSupportFragmentManager());
                    }
                })
                .add(MapController.Events.MAP_SELECTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Stored before the permission check so the
                        // REQUEST_ID_MAP_RACE_PERMISSIONS branch can reuse it.
                        map = event.getParcelable(MapController.Keys.MAP);

                        String[] permissions = {
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                        };

                        if (!Utils.getInstance(MapControllerActivity.this)
                                .hasPermissions(permissions)) {
                            // Richiede i permessi al sistema operativo
                            ActivityCompat.requestPermissions(
                                    MapControllerActivity.this,
                                    permissions,
                                    REQUEST_ID_MAP_RACE_PERMISSIONS);
                        } else {
                            CourseMapHelper helper =
                                    CourseMapHelper.getInstance(MapControllerActivity.this);

                            // A new ride starts from distance zero with no current point, so the
                            // first computed point has zero slope and no pending save or stale
                            // elevation carries over from another map.
                            saveRequested = false;
                            elevationOutOfDate = false;
                            currentDistance = 0;
                            internalPoint = null;
                            points.clear();
                            smoothedPoints.clear();

                            // Legge i punti dal database
                            if (map.isGpsRecorded()) {
                                // The smoother takes RidePoint, so the points are copied into a
                                // list of that type. Smoothing runs on the raw distances, and only
                                // afterwards are both lists shifted to start at zero by
                                // distanceFixup.
                                List<RidePoint> points1 = new ArrayList<>();

                                points.addAll(helper.getAllCourseMapPoints(map.getId()));
                                points1.addAll(points);

                                List<RidePoint> smoothedPoints1 = RacePointSmoother
                                        .getInstance().getSmoothedPoints(points1);

                                smoothedPoints.addAll(smoothedPoints1);
                                distanceFixup(points);
                                distanceFixup(smoothedPoints);
                            } else {
                                points.addAll(helper.getAllCourseMapPoints(map.getId()));
                            }
                            waypoints.clear();
                            waypoints.addAll(helper.getAllWaypoints(map.getId()));

                            // Empty local points mean the map still has to be fetched; the load
                            // task reports through onMapDownloaded, which opens the ride screen
                            // once points exist.
                            if (points.size() != 0) {
                                MapTrainingFragment fragment
                                        = MapTrainingFragment.newInstance(parameters);

                                changeContent(fragment);
                                initializeDriver();
                            } else {
                                Bundle loadParams = new Bundle();
                                loadParams.putParcelable(LoadMapDataTaskFragment.Keys.MAP, map);
                                loadParams.putParcelable(LoadMapDataTaskFragment.Keys.USER, user);

                                loadMapDataTask.execute(loadParams);
                            }
                        }
                    }
                })
                .add(MapController.Events.ROUTE_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Recomputes the route through the current waypoints; onRouteUpdated then
                        // replaces the points and marks elevation stale.
                        updateRouteTaskFragment.execute(map, waypoints);
                    }
                })
                .add(MapController.Events.MAP_SAVE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Stale elevation defers the save: the request is remembered and
                        // onElevationUpdated performs it once fresh altitudes have replaced the
                        // points.
                        if (elevationOutOfDate) {
                            saveRequested = true;
                            updateElevationTaskFragment.execute(points);
                        } else {
                            // Recupera l'ultimo wsId memorizzato
                            CourseMapHelper helper = CourseMapHelper.getInstance(MapControllerActivity.this);
                            // The map in memory takes the wsId last stored for its id before being
                            // handed to the save task together with points, waypoints and user.
                            String wsId = helper.getLatestWsId(map.getId());
                            map.setWsId(wsId);

                            saveMapTaskFragment.execute(map, points, waypoints, user);
                        }
                    }
                })
                .add(MapController.Events.START_BUTTON_PRESSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Trial users past the daily limit get the renewal dialog instead; users
                        // that are not configured are ignored without any message.
                        if (!canStartTraining()) {
                            try {
                                String message = getString(R.string.message_trial_day_expired);
                                TrainingDialogFactory
                                        .getInstance()
                                        .newLicenseRenewalDialogFragment(message)
                                        .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else if (!Utils.getInstance(MapControllerActivity.this).isConfigured(user)) {
                            // Utente non configurato: non fa nulla
                        } else {
                            if (getTrainer() != null) {
                                // Each accepted press puts the displayed level back to the
                                // trainer's minimum before starting, pausing or resuming.
                                mechanicalTrainerLevel = getTrainer().getMinLevel();
                            }

                            // The same button starts, pauses or resumes, depending on record and
                            // isPaused.
                            onStartButtonPressed();
                        }
                    }
                })
                .add(MapController.Events.STOP_BUTTON_PRESSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Chiede conferma dell'uscita dall'allenamento
                        try {
                            // Confirmation leads to onTrainingExitConfirmed, which stops the ride
                            // without leaving the screen.
                            TrainingDialogFactory
                                    .getInstance()
                                    .newConfirmTrainingExitDialog()
                                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                        } catch (Exception exception) {
                            // Ignored
                        }
                    }
                })
                .add(MapController.Events.ELEVATION_HAS_BEEN_SHOWN, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Elevation is refreshed lazily, only when the elevation view is actually
                        // shown after a route change.
                        if (elevationOutOfDate) {
                            updateElevationTaskFragment.execute(points);
                        }
                    }
                })
                .add(MapController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Storage access is needed before any music screen opens; without it the
                        // request goes out and onRequestPermissionsResult continues with
                        // REQUEST_ID_PERMISSIONS.
                        String[] permissions = {
                                Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
                        };

                        if (!Utils.getInstance(MapControllerActivity.this).hasPermissions(permissions)) {
                            // Richiede i permessi al sistema operativo
                            ActivityCompat.requestPermissions(MapControllerActivity.this,
                                    permissions, REQUEST_ID_PERMISSIONS);
                        } else {
                            // The playlist editor appears until a playlist is confirmed;
                            // afterwards the player display opens directly. reset clears the flag,
                            // so the editor returns after each ride.
                            if (!wasPlaylistConfigured) {
                                PlaylistFragment fragment = PlaylistFragment.newInstance();
                                changeContent(fragment);
                            } else {
                                displayMusic();
                            }
                        }
                    }
                })
                .add(MapController.Events.SETTINGS_DIALOG_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle event) {
                        // Mostra la trainer adjustment bar solo se non ci sono sfide collegate
                        if (challenge == null) {
                            try {
                                FragmentManager fragmentManager = getSupportFragmentManager();

                                // The dialog starts from the current coefficient and reports each
                                // change through onAdjustmentBarValueChanged, which only updates
                                // the field.
                                TrainingDialogFactory.getInstance()
                                        .newTrainerAdjustmentBarDialogFragment
                                                (0, 0, currentDifficultyCoefficient,
                                                        3,
                                                        getTrainer())
                                        .show(fragmentManager, Tags.TRAINER_ADJUSTMENT_BAR_DIALOG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Non-trial users may always start. Trial users may start while seconds used times 1000 stays
     * under 600000, that is under 600 seconds: at 599 seconds 599000 passes, at 600 seconds 600000
     * does not.
     */
    private boolean canStartTraining() {
        return !user.isInTrialMode() || user.getTotalSecondsUsed() * 1000 < 10 * 60 * 1000;
    }

    private void deleteMap(CourseMap map) {
        // The id is read before deletion so it can still be passed to the list afterwards.
        long id = map.getId();
        CourseMapHelper helper = CourseMapHelper.getInstance(this);

        // Rimuove la mappa e i punti associati
        helper.deleteAllCourseMapPoints(id);
        helper.deleteCourseMap(map);

        // Indica alla lista l'id della mappa che è stata cancellata
        MapListFragment listFragment = getContent(MapListFragment.class);

        if (listFragment != null) {
            listFragment.onMapDeleted(id);
        }
    }

    /**
     * Without a record this only begins the sensor connection; the ride itself starts when
     * onIncomingData reports data. With a record it flips between pause and resume and tells the
     * ride screen, if it is under MAIN.
     */
    private void onStartButtonPressed() {
        if (record == null) {
            // Lancia il tentativo di connettersi ai sensori. Al completamento del
            // tentativo di connessione verrà lanciata la corsa
            stopped = false;
            // The prompt asks the user to pedal, because the connection completes only when the
            // sensors deliver data.
            Toast.makeText(this, R.string.message_start_pedaling, Toast.LENGTH_SHORT).show();
            driver.startConnection();
        } else if (isPaused) {
            // Riprende l'esecuzione
            isPaused = false;
            driver.resumeTraining();

            MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

            if (fragment != null) {
                fragment.onTrainingStarted();
            }
        } else {
            // Mette in pausa l'esecuzione
            isPaused = true;
            driver.pauseTraining();

            MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

            if (fragment != null) {
                fragment.onTrainingPaused();
            }
        }
    }

    /**
     * Returns the MAIN fragment only if it is of the requested type, otherwise null, so every
     * caller must null-check; dialogs, help and task fragments are never returned.
     */
    @SuppressWarnings("unchecked")
    private <T> T getContent(Class<T> type) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(Tags.MAIN);

        if (type.isInstance(fragment)) {
            return (T) fragment;
        }

        return null;
    }

    @Override
    public void onDestroy() {
        // quit stops the confirm looper, and interrupt ends a runnable blocked in wait; its
        // InterruptedException is caught and the runnable returns without showing a dialog.
        confirmThread.quit();
        confirmThread.interrupt();
        unbindService(badgeServiceConn);

        if (transactionLogger != null) {
            transactionLogger.close();
        }

        // Se necessario si sgancia dal sistema telefonico
        if (incomingCallListener != null) {
            incomingCallListener.detach();
            incomingCallListener = null;
        }

        super.onDestroy();
    }

    /**
     * State goes to StateFragment rather than outState, and onCreate reads it from there; every
     * field written here must have a matching read under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle stateToSave = new Bundle();

        stateToSave.putParcelable(Keys.MAP, map);
        stateToSave.putParcelableArrayList(Keys.POINTS, points);
        stateToSave.putParcelableArrayList(Keys.SMOOTHED_POINTS, smoothedPoints);
        stateToSave.putParcelableArrayList(Keys.WAYPOINTS, waypoints);
        stateToSave.putBoolean(Keys.IS_WAITING_FOR_CONFIRMATION, isWaitingForConfirmation);
        stateToSave.putDouble(Keys.CURRENT_DISTANCE, currentDistance);
        stateToSave.putBoolean(Keys.EVALUATED, evaluated);
        stateToSave.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        stateToSave.putParcelable(Keys.RECORD, record);
        stateToSave.putInt(Keys.MECHANICAL_TRAINER_LEVEL, mechanicalTrainerLevel);
        stateToSave.putBoolean(Keys.IS_PAUSED, isPaused);
        stateToSave.putParcelable(Keys.INTERNAL_POINT, internalPoint);
        stateToSave.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED, wasPlaylistConfigured);
        stateToSave.putBoolean(Keys.STOPPED, stopped);
        stateToSave.putBoolean(Keys.ELEVATION_OUT_OF_DATE, elevationOutOfDate);
        stateToSave.putBoolean(Keys.SAVE_REQUESTED, saveRequested);
        stateToSave.putBoolean(Keys.IS_ALIGNING_MAPS, isAligningMaps);
        stateToSave.putParcelable(Keys.CHALLENGE, challenge);
        stateToSave.putBoolean(Keys.CHALLENGE_ALERT_SHOWN, challengeAlertShown);
        stateToSave.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        stateToSave.putInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT, currentDifficultyCoefficient);
        stateToSave.putBoolean(Keys.HAS_RACE_TERMINATED_REGULARLY, hasRaceTerminatedRegularly);

        // The Long lists are unboxed into long arrays because a Bundle stores long[] directly;
        // empty lists give empty arrays, which onCreate relies on.
        long[] ids = new long[selectedAlbums.size()];

        for (int i = 0; i < selectedAlbums.size(); i++) {
            ids[i] = selectedAlbums.get(i);
        }

        stateToSave.putLongArray(Keys.SELECTED_ALBUMS, ids);
        ids = new long[selectedSongs.size()];

        for (int i = 0; i < selectedSongs.size(); i++) {
            ids[i] = selectedSongs.get(i);
        }

        stateToSave.putLongArray(Keys.SELECTED_SONGS, ids);
        ids = new long[selectedVideos.size()];

        for (int i = 0; i < selectedVideos.size(); i++) {
            ids[i] = selectedVideos.get(i);
        }

        stateToSave.putLongArray(Keys.SELECTED_VIDEOS, ids);

        // Memorizza lo stato
        StateFragment.saveState(stateToSave, this);
    }

    /**
     * Each task fragment is looked up by tag and created only if absent, so a recreated activity
     * reuses the instances the fragment manager restored instead of adding duplicates. The driver
     * is only looked up here; initializeDriver creates it.
     */
    private void attachRetainedFragments() {
        FragmentManager manager = getSupportFragmentManager();

        getMapBoundariesTaskFragment = (GetMapBoundariesTaskFragment) manager
                .findFragmentByTag(Tags.GET_BOUNDARIES_TASK);

        if (getMapBoundariesTaskFragment == null) {
            getMapBoundariesTaskFragment = new GetMapBoundariesTaskFragment();
            manager.beginTransaction()
                    .add(getMapBoundariesTaskFragment, Tags.GET_BOUNDARIES_TASK)
                    .commit();
        }

        downloadFromDriveTaskFragment = (DownloadFromDriveTaskFragment) manager
                .findFragmentByTag(Tags.DOWNLOAD_FROM_DRIVE_TASK);

        if (downloadFromDriveTaskFragment == null) {
            downloadFromDriveTaskFragment = new DownloadFromDriveTaskFragment();
            manager.beginTransaction()
                    .add(downloadFromDriveTaskFragment, Tags.DOWNLOAD_FROM_DRIVE_TASK)
                    .commit();
        }

        queryForKmlFilesTaskFragment = (QueryForKmlFilesTaskFragment) manager
                .findFragmentByTag(Tags.QUERY_FOR_KML_FILES_TASK);

        if (queryForKmlFilesTaskFragment == null) {
            queryForKmlFilesTaskFragment = new QueryForKmlFilesTaskFragment();
            manager.beginTransaction()
                    .add(queryForKmlFilesTaskFragment, Tags.QUERY_FOR_KML_FILES_TASK)
                    .commit();
        }

        fillMapInformationTaskFragment = (FillMapInformationTaskFragment) manager
                .findFragmentByTag(Tags.FILL_MAP_INFORMATION_TASK);

        if (fillMapInformationTaskFragment == null) {
            fillMapInformationTaskFragment = new FillMapInformationTaskFragment();
            manager.beginTransaction()
                    .add(fillMapInformationTaskFragment, Tags.FILL_MAP_INFORMATION_TASK)
                    .commit();
        }

        updateRouteTaskFragment = (UpdateRouteTaskFragment) manager
                .findFragmentByTag(Tags.UPDATE_ROUTE_TASK);

        if (updateRouteTaskFragment == null) {
            updateRouteTaskFragment = new UpdateRouteTaskFragment();
            manager.beginTransaction()
                    .add(updateRouteTaskFragment, Tags.UPDATE_ROUTE_TASK)
                    .commit();
        }

        updateElevationTaskFragment = (UpdateElevationTaskFragment) manager
                .findFragmentByTag(Tags.UPDATE_ELEVATION_TASK);

        if (updateElevationTaskFragment == null) {
            updateElevationTaskFragment = new UpdateElevationTaskFragment();
            manager.beginTransaction()
                    .add(updateElevationTaskFragment, Tags.UPDATE_ELEVATION_TASK)
                    .commit();
        }

        saveMapTaskFragment = (SaveMapTaskFragment) manager
                .findFragmentByTag(Tags.SAVE_MAP_TASK);

        if (saveMapTaskFragment == null) {
            saveMapTaskFragment = new SaveMapTaskFragment();
            manager.beginTransaction()
                    .add(saveMapTaskFragment, Tags.SAVE_MAP_TASK)
                    .commit();
        }

        loadMapDataTask = (LoadMapDataTaskFragment) manager
                .findFragmentByTag(Tags.LOAD_MAP_DATA_TASK);

        if (loadMapDataTask == null) {
            loadMapDataTask = new LoadMapDataTaskFragment();
            manager.beginTransaction()
                    .add(loadMapDataTask, Tags.LOAD_MAP_DATA_TASK)
                    .commit();
        }

        deleteMapTask = (DeleteCourseMapTaskFragment) manager
                .findFragmentByTag(Tags.DELETE_MAP_TASK);

        if (deleteMapTask == null) {
            deleteMapTask = new DeleteCourseMapTaskFragment();
            manager.beginTransaction()
                    .add(deleteMapTask, Tags.DELETE_MAP_TASK)
                    .commit();
        }

        playerFragment = (PlayerFragment) manager.findFragmentByTag(Tags.PLAYER_FRAGMENT);

        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            manager.beginTransaction()
                    .add(playerFragment, Tags.PLAYER_FRAGMENT)
                    .commit();
        }

        challengeManagerTask = (ChallengeManagerTaskFragment) manager
                .findFragmentByTag(Tags.CHALLENGE_MANAGER_TASK);

        if (challengeManagerTask == null) {
            challengeManagerTask = new ChallengeManagerTaskFragment();
            manager.beginTransaction()
                    .add(challengeManagerTask, Tags.CHALLENGE_MANAGER_TASK)
                    .commit();
        }

        driver = (Driver) manager.findFragmentByTag(Tags.DRIVER);
    }

    /**
     * Builds a read-only Drive client for accountName and starts the KML query, which reports
     * through onKmlQueryStarted, onKmlQueryFinished or onAuthorizationException.
     */
    private void fetchKmlFilesFromDrive() {
        final String API_KEY = "YOUR_API_KEY";

        transactionLog("Avviata procedura di importazione da Drive");

        DriveRequestInitializer initializer = new DriveRequestInitializer(API_KEY);
        List<String> scopes = new ArrayList<>();

        // Only read access is requested, which covers listing and downloading KML files.
        scopes.add("https://www.googleapis.com/auth/drive.readonly");

        GoogleAccountCredential credential
                = GoogleAccountCredential
                .usingOAuth2(this, scopes);

        // The credential must name the account before the client is built, otherwise it has no
        // account to authorize.
        credential.setSelectedAccountName(accountName);

        this.driveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), credential)
                .setApplicationName("com.torritix.myetraining")
                .setDriveRequestInitializer(initializer)
                .build();

        transactionLog("creato Drive service");

        // The query receives an empty bundle; the Drive client is exposed through getDriveService.
        queryForKmlFilesTaskFragment.execute(new Bundle());
    }

    @Override
    public void onAuthorizationException(final UserRecoverableAuthIOException e) {
        // Posting through runOnUiThread makes the consent activity start on the UI thread whatever
        // thread reports the exception; its result returns as REQUEST_ID_COMPLETE_AUTHORIZATION.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(e.getIntent(), REQUEST_ID_COMPLETE_AUTHORIZATION);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onKmlQueryFinished(List<DriveFile> files, boolean myMapFound) {
        // Null or empty results show one of two messages, depending on whether a Google My Maps
        // file was seen; otherwise the files are offered for selection, with the list cast to
        // ArrayList for the dialog factory.
        hideProgress();

        if (files == null) {
            transactionLog("files == null");
        }

        if (files != null && files.isEmpty()) {
            transactionLog("files is empty");
        }

        // Toasts are wrapped because IllegalStateException from showing them must not break the
        // import flow.
        if (files == null || files.isEmpty()) {
            try {
                if (myMapFound) {
                    Toast.makeText(this, R.string.message_google_my_maps_found,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.message_no_kml_to_import,
                            Toast.LENGTH_LONG).show();
                }
            } catch (IllegalStateException exception) {
                // Ignored
            }
        } else {
            try {
                MapDialogFactory
                        .getInstance()
                        .newSelectKmlDialogFragment((ArrayList<DriveFile>) files)
                        .show(getSupportFragmentManager(), Tags.SELECT_KML_DIALOG);
            } catch (IllegalStateException exception) {
                // Ignored
            }
        }
    }

    @Override
    public void onKmlQueryStarted() {
        showProgress();
    }

    @Override
    public void onBoundariesDetermined(CourseMap map) {
        // Clearing all three lists drops the previous map's data; the route task then fills points
        // and waypoints through onRouteUpdated.
        this.map = map;
        points.clear();
        smoothedPoints.clear();
        waypoints.clear();

        // The new map opens in edit mode; the route is computed right after, with no waypoints.
        MapTrainingFragment fragment = MapTrainingFragment.newInstance(parameters);
        fragment.setEditMode(true);
        changeContent(fragment);

        // Aggiorna la route
        updateRouteTaskFragment.execute(this.map, waypoints);
        initializeDriver();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFailedToDetermineBoundaries() {
        // Reported when the boundaries task cannot build the map from the entered start and end
        // names.
        try {
            Toast.makeText(this, R.string.message_unable_to_create_map, Toast.LENGTH_LONG).show();
        } catch (IllegalStateException exception) {
            // Ignored
        }
    }

    @Override
    public Drive getDriveService() {
        // Null until fetchKmlFilesFromDrive has built the client.
        return driveService;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onImportFinished(List<KmlParser.CourseMapData> courseMaps) {
        // Three outcomes: null means the import failed, empty means the files held no tracks,
        // otherwise the parsed maps go to FillMapInformationTaskFragment so the user can name
        // them.
        hideProgress();

        if (courseMaps == null) {
            try {
                Toast.makeText(this, R.string.message_kml_import_error, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException exception) {
                // Ignored
            }
        } else if (courseMaps.isEmpty()) {
            try {
                Toast.makeText(this, R.string.message_no_kml_tracks_imported,
                        Toast.LENGTH_LONG).show();
            } catch (IllegalStateException exception) {
                // Ignored
            }
        } else {
            // Chiede all'utente di compilare il nome e la descrizione inizio/fine
            Bundle params = new Bundle();
            params.putParcelableArrayList(FillMapInformationTaskFragment.Keys.MAP_DATA_LIST,
                    (ArrayList<? extends Parcelable>) courseMaps);

            fillMapInformationTaskFragment.execute(params);
        }
    }

    /**
     * Both content types can show progress; whichever sits under MAIN gets the call, and nothing
     * happens if neither does.
     */
    private void hideProgress() {
        MapListFragment mapListFragment = getContent(MapListFragment.class);

        if (mapListFragment != null) {
            mapListFragment.hideProgress();
        }

        MapTrainingFragment trainingFragment =
                getContent(MapTrainingFragment.class);

        if (trainingFragment != null) {
            trainingFragment.hideProgress();
        }
    }

    @Override
    public void onImportStarted() {
        showProgress();
    }

    private void showProgress() {
        MapListFragment mapListFragment =
                getContent(MapListFragment.class);

        if (mapListFragment != null) {
            mapListFragment.showProgress();
        }

        MapTrainingFragment trainingFragment =
                getContent(MapTrainingFragment.class);

        if (trainingFragment != null) {
            trainingFragment.showProgress();
        }
    }

    @Override
    public void onCreateNewMapSelected() {
        // The dialog answers through onNewMapDataInserted with the map, start and end names.
        try {
            // Presenta all'utente una dialog per l'inserimento dei dati della mappa
            MapDialogFactory
                    .getInstance()
                    .newCreateMapDialog()
                    .show(getSupportFragmentManager(), Tags.CREATE_MAP_DIALOG);
        } catch (Exception exception) {
            // Ignored
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onImportMapSelected() {
        // Verifica che sia disponibile una connessione prima di procedere con la richiesta
        if (!Connectivity.getInstance(this).isConnected()) {
            try {
                Toast.makeText(this, R.string.message_connection_not_active, Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
                // Ignored
            }
        } else {
            String[] permissions = {
                    Constants.Permissions.GET_ACCOUNTS.qualifiedName(),
                    Constants.Permissions.USE_CREDENTIALS.qualifiedName(),
                    Constants.Permissions.READ_PHONE_STATE.qualifiedName(),
                    Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                    Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
            };

            // Missing permissions end this call; onRequestPermissionsResult with
            // REQUEST_ID_DRIVE_PERMISSIONS repeats the account step when they are granted.
            if (!Utils.getInstance(this).hasPermissions(permissions)) {
                // Richiede l'abilitazione dei permessi al sistema operativo
                ActivityCompat.requestPermissions(this, permissions,
                        REQUEST_ID_DRIVE_PERMISSIONS);
                // Bisognera' attendere il controllo dei permessi per procedere
            } else {
                // Vediamo quanti account utilizzabili ci sono
                Account[] accounts = AccountManager.get(this).
                        getAccountsByType("com.google");

                // Se non c'e' esattamente un account, ne chiediamo uno con una dialog, altrimenti
                // procediamo direttamente
                if (accounts.length <= 1 && accounts.length != 0) {
                    if (accounts.length == 1) {
                        accountName = accounts[0].name;
                        transactionLog("Selezionato account " + accountName);
                        fetchKmlFilesFromDrive();
                    } else {
                        // Non c'e' nessun account disponibile! Mandiamo un messaggio all'utente
                        // e usciamo
                        Logging.warning("Nessun account disponibile");
                        transactionLog("Nessun account disponibile");

                        Toast toast = Toast.makeText(this, R.string.message_no_accounts,
                                Toast.LENGTH_LONG);

                        try {
                            toast.show();
                        } catch (Exception exception) {
                            // Ignored
                        }
                    }
                } else {
                    Intent intent = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, true, null, null, null, null);

                    startActivityForResult(intent, REQUEST_ID_CHOOSE_ACCOUNT_REQUEST);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Each branch repeats the work its request interrupted: Drive account selection, edit-mode
        // loading, ride loading or music display. A denied result does nothing, leaving the screen
        // as it was.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_ID_DRIVE_PERMISSIONS) {
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                // Vediamo quanti account utilizzabili ci sono
                Account[] accounts = AccountManager.get(this).
                        getAccountsByType("com.google");

                // Se non c'e' esattamente un account, ne chiediamo uno con una dialog, altrimenti
                // procediamo direttamente
                if (accounts.length <= 1 && accounts.length != 0) {
                    if (accounts.length == 1) {
                        accountName = accounts[0].name;
                        transactionLog("Selezionato account " + accountName);
                        fetchKmlFilesFromDrive();
                    } else {
                        // Non c'e' nessun account disponibile! Mandiamo un messaggio all'utente
                        // e usciamo
                        Logging.warning("Nessun account disponibile");
                        transactionLog("Nessun account disponibile");

                        Toast toast = Toast.makeText(this, R.string.message_no_accounts,
                                Toast.LENGTH_LONG);

                        try {
                            toast.show();
                        } catch (Exception exception) {
                            // Ignored
                        }
                    }
                } else {
                    Intent intent = AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, true, null, null, null, null);

                    startActivityForResult(intent, REQUEST_ID_CHOOSE_ACCOUNT_REQUEST);
                }
            }
        } else if (requestCode == REQUEST_ID_MAP_EDIT_PERMISSIONS) {
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                // Same loading as the MAP_EDIT_REQUESTED handler, using the map it stored before
                // asking.
                points.clear();
                smoothedPoints.clear();
                CourseMapHelper helper = CourseMapHelper.getInstance(MapControllerActivity.this);
                points.addAll(helper.getAllCourseMapPoints(map.getId()));

                waypoints.clear();
                waypoints.addAll(helper.getAllWaypoints(map.getId()));

                MapTrainingFragment fragment = MapTrainingFragment.newInstance(parameters);
                fragment.setEditMode(true);

                changeContent(fragment);
                initializeDriver();
            }
        } else if (requestCode == REQUEST_ID_MAP_RACE_PERMISSIONS) {
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                CourseMapHelper helper = CourseMapHelper.getInstance(this);

                // Same loading as the MAP_SELECTED handler, using the map it stored before asking;
                // the ride state is reset exactly as there.
                saveRequested = false;
                elevationOutOfDate = false;
                currentDistance = 0;
                internalPoint = null;
                points.clear();
                smoothedPoints.clear();

                if (map != null) {
                    // Legge i punti dal database
                    if (map.isGpsRecorded()) {
                        List<RidePoint> points1 = new ArrayList<>();

                        points.addAll(helper.getAllCourseMapPoints(map.getId()));
                        points1.addAll(points);

                        List<RidePoint> smoothedPoints1 = RacePointSmoother
                                .getInstance().getSmoothedPoints(points1);

                        smoothedPoints.addAll(smoothedPoints1);
                        distanceFixup(points);
                        distanceFixup(smoothedPoints);
                    } else {
                        points.addAll(helper.getAllCourseMapPoints(map.getId()));
                    }
                    waypoints.clear();
                    waypoints.addAll(helper.getAllWaypoints(map.getId()));
                }

                if (points.size() != 0) {
                    changeContent(MapTrainingFragment.newInstance(parameters));
                    initializeDriver();
                } else {
                    Bundle params = new Bundle();

                    params.putParcelable(LoadMapDataTaskFragment.Keys.MAP, map);
                    params.putParcelable(LoadMapDataTaskFragment.Keys.USER, user);

                    loadMapDataTask.execute(params);
                }
            }
        } else if (requestCode == REQUEST_ID_PERMISSIONS) {
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                // Same choice as the MUSIC_BUTTON_PRESSED handler once storage access is granted.
                if (!wasPlaylistConfigured) {
                    PlaylistFragment fragment = PlaylistFragment.newInstance();
                    changeContent(fragment);
                } else {
                    displayMusic();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onNewMapDataInserted(String mapName,
                                     String startName,
                                     String endName) {
        // All three names are required; any empty one aborts with a toast. The boundaries task
        // reports to onBoundariesDetermined or onFailedToDetermineBoundaries.
        if (TextUtils.isEmpty(mapName) || TextUtils.isEmpty(startName)
                || TextUtils.isEmpty(endName)) {
            try {
                Toast.makeText(this, R.string.message_unable_to_create_map, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException exception) {
                // Ignored
            }
        } else {
            // Calcola i confini della mappa e passa nella modalità
            // modifica mappa
            getMapBoundariesTaskFragment.execute(mapName, startName, endName);
        }
    }

    @Override
    public void onKmlSelected(DriveFile file) {
        // The chosen file goes to the download task inside a bundle; the task handles download and
        // parsing.
        Logging.verbose("Selezionato: " + file);

        // Scarica e importa il file KML
        Bundle params = new Bundle();

        params.putParcelable(DownloadFromDriveTaskFragment.Keys.DRIVE_FILE, file);

        downloadFromDriveTaskFragment.execute(params);
    }

    @Override
    public void onMapDataConfirmed(long mapId, String mapName,
                                   String startName, String endName,
                                   boolean confirmed) {
        // Answer to the dialog from showConfirmMapDataDialog. Rejection deletes the waypoints,
        // points and map written by onTrackImported; acceptance stores the edited names. Either
        // way the list is refreshed and the pending flag released.
        if (!confirmed) {
            // L'utente ha scelto di non confermare l'inserimento della mappa. Rimuove
            // la mappa con i punti associati
            CourseMapHelper helper = CourseMapHelper.getInstance(this);
            CourseMap courseMap = helper.getCourseMap(mapId);

            if (courseMap != null) {
                helper.deleteAllWayPoints(courseMap.getId());
                helper.deleteAllCourseMapPoints(courseMap.getId());
                helper.deleteCourseMap(courseMap);
            }
        } else {
            // Aggiorna i dati della mappa
            CourseMapHelper helper = CourseMapHelper.getInstance(this);
            CourseMap courseMap = helper.getCourseMap(mapId);

            // On acceptance the stored map is updated in place with the names the user confirmed.
            courseMap.setName(mapName);
            courseMap.setStartName(startName);
            courseMap.setEndName(endName);
            helper.updateCourseMap(courseMap);

            Logging.verbose("Mappa " + mapName + " importata");
        }

        // Ricarica la lista delle mappe
        MapListFragment mapListFragment = getContent(MapListFragment.class);

        if (mapListFragment != null) {
            mapListFragment.refresh();
        }

        // L'operazione è terminata
        synchronized (this) {
            // Releasing the flag and calling notify wakes the confirm thread, whose next queued
            // track can then show its own dialog.
            isWaitingForConfirmation = false;
            notify();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onMapInformationFillingEnded() {
        // Called when all imported maps have been handled; the progress started in
        // onMapInformationFillingStarted ends here.
        hideProgress();

        try {
            Toast.makeText(this, R.string.message_kml_imported, Toast.LENGTH_LONG).show();
        } catch (IllegalStateException exception) {
            // Ignored
        }
    }

    @Override
    public void onMapInformationFillingStarted() {
        showProgress();
    }

    /**
     * Writes the map and its points at once, then queues a confirmation on the confirm thread. The
     * runnable waits while another confirmation is pending, so several imported tracks are
     * confirmed one at a time in arrival order.
     */
    @Override
    public void onTrackImported(final CourseMap map,
                                final List<CourseMap.Point> points) {
        CourseMapHelper helper = CourseMapHelper.getInstance(this);

        // A freshly imported track gets identical creation and modification dates.
        map.setCreationDate(new Date());
        map.setModifyDate(map.getCreationDate());

        // Memorizza la traccia
        helper.createCourseMap(map, user.getId());
        // The point batch is keyed by map.getId() read after createCourseMap, so the map row must
        // be written first.
        helper.createCourseMapPointBatch(points, map.getId());

        DatabaseFacade.getInstance(this).incrementGpsDataImport(user);

        // Si collega alla coda e chiede di confermare l'importazione della mappa
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapControllerActivity.this) {
                        // Se il thread dell'interfaccia utente sta ancora chiedendo all'utente
                        // se gradisce o meno la mappa, attende la conclusione dell'elaborazione
                        while (isWaitingForConfirmation) {
                            // wait releases the monitor so the UI thread can enter
                            // onMapDataConfirmed; the loop re-checks the flag after every wake-up.
                            MapControllerActivity.this.wait();
                        }

                        // The slot is claimed before leaving the synchronized block, so no other
                        // confirmation can slip in between the check and the dialog.
                        isWaitingForConfirmation = true;
                    }

                    // Shown outside the synchronized block, so the answer's callback can take the
                    // monitor and release the flag.
                    showConfirmMapDataDialog(map);
                } catch (InterruptedException exception) {
                    // Ignored
                }
            }
        });
    }

    @Override
    public void onRouteUpdateStarted() {
        showProgress();
    }

    /**
     * Only a successful save switches the editor to training mode; a failed save leaves the user
     * editing.
     */
    @Override
    public void onMapSaved(boolean saved) {
        hideProgress();

        if (saved) {
            MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

            if (fragment != null) {
                fragment.switchToTrainingMode();
            }
        }
    }

    /**
     * Replaces points and waypoints with the routed result and sets the map's distance; the
     * altitudes are now stale, so elevationOutOfDate stays raised until ELEVATION_HAS_BEEN_SHOWN
     * or a save refreshes them.
     */
    @Override
    public void onRouteUpdated(double distance,
                               List<CourseMap.Point> points,
                               List<CourseMap.Waypoint> waypoints) {
        hideProgress();
        map.setDistance(distance);
        this.points.clear();
        this.points.addAll(points);
        this.waypoints.clear();
        this.waypoints.addAll(waypoints);
        elevationOutOfDate = true;

        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            // The fragment takes RidePoint, so the new route points are copied into a list of that
            // type before redrawing.
            List<RidePoint> points1 = new ArrayList<>();

            points1.addAll(points);
            fragment.updateMap(points1);
        }
    }

    @Override
    public void onRouteUpdateFailed() {
        hideProgress();
    }

    @Override
    public void onElevationUpdateStarted() {
        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            fragment.updateElevaionStarted();
        }
    }

    @Override
    public void onElevationUpdated(List<CourseMap.Point> points) {
        // Fresh altitudes clear the stale flag before anything else, so a save triggered from here
        // does not loop back into another elevation update.
        elevationOutOfDate = false;
        hideProgress();
        this.points.clear();
        this.points.addAll(points);

        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            // The map and the elevation profile are redrawn from the same list getElevationPoints
            // returns.
            List<RidePoint> points1 = getElevationPoints();

            fragment.updateMap(points1);
            fragment.updateElevation(points1);
        }

        // Completes a save that MAP_SAVE_REQUESTED deferred because elevation was stale; the flag
        // is cleared first so it runs once.
        if (saveRequested) {
            saveRequested = false;

            // Recupera l'ultimo wsId memorizzato
            CourseMapHelper helper = CourseMapHelper.getInstance(this);
            String wsId = helper.getLatestWsId(map.getId());
            map.setWsId(wsId);

            saveMapTaskFragment.execute(map, points, waypoints, user);
        }
    }

    @Override
    public void onElevationUpdateFailed() {

    }

    @Override
    public void onMapSaveStarted() {

    }

    /**
     * Runs on the confirm thread. If showing the dialog fails, the flag is released here, because
     * onMapDataConfirmed will never run for this track and the next queued track would otherwise
     * wait forever.
     */
    private void showConfirmMapDataDialog(CourseMap map) {
        try {
            long mapId = map.getId();
            String startName = map.getStartName();
            String endName = map.getEndName();
            String mapName = map.getName();

            MapDialogFactory
                    .getInstance()
                    .newConfirmMapDialog(mapId, mapName, startName, endName)
                    .show(getSupportFragmentManager(), Tags.CONFIRM_MAP_DATA_DIALOG);
        } catch (Exception exception) {
            synchronized (this) {
                isWaitingForConfirmation = false;
                notify();
            }
        }
    }

    @Override
    public List<CourseMap.Waypoint> getWaypoints() {
        // Returns the live list, so callers see and share later changes.
        return waypoints;
    }

    @Override
    public List<CourseMap> getMaps() {
        CourseMapHelper helper = CourseMapHelper.getInstance(this);

        // Without a user the maps of user id 0 are returned.
        return helper.getAllCourseMaps(user != null ? user.getId() : 0);
    }

    @Override
    public List<RidePoint> getPoints() {
        // A copy, so callers cannot change the activity's route points through the result.
        List<RidePoint> courseMapPoints = new ArrayList<>();

        courseMapPoints.addAll(points);

        return courseMapPoints;
    }

    /**
     * GPS-recorded maps return the live smoothed list; other maps return a copy of the raw points.
     */
    public List<RidePoint> getElevationPoints() {
        if (map.isGpsRecorded()) {
            return smoothedPoints;
        } else {
            List<RidePoint> courseMapPoints = new ArrayList<>();

            courseMapPoints.addAll(points);

            return courseMapPoints;
        }
    }

    @Override
    public CourseMap getMap() {
        return map;
    }

    @Override
    public boolean isTrainingRunning() {
        // A record exists from startTraining until reset, so a finished but not yet reset ride
        // still counts as running.
        return record != null;
    }

    @Override
    public Trainer getTrainer() {
        // Read from the database on every call, using trainer id 0 when there is no user.
        TrainerHelper trainerHelper = TrainerHelper.getInstance(this);

        return trainerHelper.getTrainer(user != null ? user.getTrainerId() : 0);
    }

    /**
     * Creates a new Driver for the current parameters, user and trainer, replaces any driver
     * fragment under Tags.DRIVER and initializes it with the application context. Runs when a map
     * opens and after every ride; initialize is called even if the fragment transaction throws.
     */
    private void initializeDriver() {
        Trainer trainer = getTrainer();

        driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 3);

        try {
            FragmentManager fragmentManager
                    = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(Tags.DRIVER);
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (fragment != null) {
                transaction.remove(fragment);
            }

            transaction.add((Fragment) driver, Tags.DRIVER)
                    .commit();
        } catch (Exception e) {
            // Ignorato
        }

        driver.initialize(getApplicationContext());
    }

    @Override
    public void calculateTrainerLevel(double currentSlope) {
        // The level is redrawn only when it changes, so samples on the same gradient do not touch
        // the screen.
        int newLevel = mechanicalTrainerSlopeUtil.getLevelForCurrentSlope(currentSlope);

        if (mechanicalTrainerLevel != newLevel) {
            mechanicalTrainerLevel = newLevel;

            MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

            if (fragment != null) {
                fragment.showLevel(mechanicalTrainerLevel);
            }
        }
    }

    @Override
    public int getCurrentLevel() {
        return mechanicalTrainerLevel;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public double getCurrentSlope() {
        // Zero until the first current point has been computed.
        if (internalPoint != null) {
            return internalPoint.slope;
        }

        return 0;
    }

    @Override
    public int getDifficultyCoefficient() {
        return currentDifficultyCoefficient;
    }

    @Override
    public void onAdjustmentBarValueChanged(int newValue) {
        // The new value takes effect from the next stored sample, since saveSample reads the field
        // each time.
        currentDifficultyCoefficient = newValue;
    }

    /**
     * Indexes smoothedPoints for GPS-recorded maps and points otherwise; getIndexBoundaries
     * chooses its length by the same rule, so the index always stays in range.
     */
    private RidePoint getPointAtIndex(int idx) {
        if (map.isGpsRecorded()) {
            return smoothedPoints.get(idx);
        } else {
            return points.get(idx);
        }
    }

    /**
     * Scans for the first point whose distance is at least currentDistance. With distances 0, 50,
     * 100 and currentDistance 70 it returns the points at 50 and 100; at 120 both entries are the
     * last point; with one point both are that point; with none it returns null.
     */
    private RidePoint[] getIndexBoundaries(double currentDistance) {
        int pointsLen;

        if (map.isGpsRecorded()) {
            pointsLen = smoothedPoints.size();
        } else {
            pointsLen = points.size();
        }

        if (pointsLen == 0) {
            return null;
        }

        RidePoint point1 = getPointAtIndex(0);
        RidePoint point2 = null;

        // Cerca i due punti tra i quali si trova la posizione corrente:
        // punto1.distance <= currentDistance <= punto2.distance
        for (int i = 1; i < pointsLen; i++) {
            point2 = getPointAtIndex(i);

            // The points must be ordered by increasing distance, otherwise the scan stops at the
            // wrong pair.
            if (point2.getDistance() >= currentDistance) {
                break;
            }

            point1 = point2;
        }

        // Con un solo punto nella traccia, il punto2 è nullo e si usa l'ultimo punto
        if (point2 == null) {
            point2 = getPointAtIndex(pointsLen - 1);
        }

        return new RidePoint[]{point1, point2};
    }

    /**
     * Se sono disponibili i punti della traccia ammorbidita, recupera i punti attuali da
     * questi. Altrimenti, anche l'elevazione è presa dalla traccia originale
     *
     * @param currentDistance Distanza corrente
     * @return Punti tra i quali si trova quello attuale
     */
    private RidePoint[] getIndexBoundariesForElevation(double currentDistance) {
        // Cerca i due punti della traccia tra i quali si trova la posizione corrente
        if (!smoothedPoints.isEmpty()) {
            // Same scan as getIndexBoundaries, but smoothed points are preferred whenever any
            // exist, whatever the map type, with raw points as fallback; null only when both lists
            // are empty.
            RidePoint point1 = smoothedPoints.get(0);
            RidePoint point2 = null;

            for (int i = 1; i < smoothedPoints.size(); i++) {
                point2 = smoothedPoints.get(i);

                if (point2.getDistance() >= currentDistance) {
                    break;
                }

                point1 = point2;
            }

            if (point2 == null) {
                point2 = smoothedPoints.get(smoothedPoints.size() - 1);
            }

            return new RidePoint[]{point1, point2};
        } else if (!points.isEmpty()) {
            RidePoint point1 = points.get(0);
            RidePoint point2 = null;

            for (int i = 1; i < points.size(); i++) {
                point2 = points.get(i);

                if (point2.getDistance() >= currentDistance) {
                    break;
                }

                point1 = point2;
            }

            if (point2 == null) {
                point2 = points.get(points.size() - 1);
            }

            return new RidePoint[]{point1, point2};
        }

        return null;
    }

    /**
     * Calcola il punto attuale della mappa interpolando tra i punti tra i quali si
     * trova quello attuale. La traccia originale viene utilizzata per la latitudine e la longitudine
     * mentre la traccia ammorbidita viene utilizzata per l'elevazione. Se però non ci sono punti
     * relativi alla traccia ammorbidita, si utilizzano ancora i punti della traccia originale
     *
     * @param currentDistance Distanza attuale
     * @return La posizione della traccia corrente
     */
    private InternalPoint getCurrentPoint(double currentDistance) {
        // Calcola i punti della traccia tra i quali si trova quello attuale
        RidePoint[] boundaries = getIndexBoundaries(currentDistance);
        // The route pair gives position and distances, while the elevation pair, which may come
        // from the smoothed track, gives the altitudes.
        RidePoint[] elevationBoundaries = getIndexBoundariesForElevation(currentDistance);

        // Without any points the result sits at the given distance with zero altitude, coordinates
        // and slope.
        if (boundaries == null) {
            return new InternalPoint(currentDistance, 0, 0, 0, 0);
        }

        RidePoint point1 = boundaries[0];
        RidePoint point2 = boundaries[1];
        RidePoint elevationPoint1;
        RidePoint elevationPoint2;

        if (elevationBoundaries != null) {
            elevationPoint1 = elevationBoundaries[0];
            elevationPoint2 = elevationBoundaries[1];
        } else {
            elevationPoint1 = point1;
            elevationPoint2 = point2;
        }

        double elevation = elevationPoint1.getAltitude();
        double distance1 = point1.getDistance();
        double distance2 = point2.getDistance();
        double pointElevation = elevationPoint2.getAltitude();
        double latitude = point1.getLatitude();
        double longitude = point1.getLongitude();
        double pointLatitude = point2.getLatitude();
        double pointLongitude = point2.getLongitude();

        // Se i due punti della traccia sono uguali, non è necessario eseguire nessuna interpolazione.
        // Altrimenti interpola:
        // elevation2 * (currentDistance - distance1) / (distance2 - distance1)
        // + elevation1 * (distance2 - currentDistance) / (distance2 - distance1)
        if (latitude != pointLatitude || longitude != pointLongitude) {
            // Equal coordinates mean both ends are the same point, as past the finish or on a
            // one-point track, where the distance difference would be zero; then the first point's
            // values are used unchanged.
            elevation = interpolate(currentDistance, distance1, distance2, elevation,
                    pointElevation);
            latitude = interpolate(currentDistance, distance1, distance2, latitude,
                    pointLatitude);
            longitude = interpolate(currentDistance, distance1, distance2, longitude,
                    pointLongitude);
        }

        double slope;

        // The first point of a ride has no predecessor, so its slope is zero.
        if (internalPoint == null) {
            slope = 0;
        } else {
            // Calcola il grado di pendenza in percentuale
            slope = (elevation - internalPoint.elevation)
                    / (currentDistance - internalPoint.distance) * 100;

            // Two samples at the same distance divide by zero, giving NaN or infinity, and the
            // previous slope is kept. Example: altitude 102 after 100 between distances 500 and
            // 540 gives 2 / 40 * 100 = 5 percent.
            if (Double.isNaN(slope) || Double.isInfinite(slope)) {
                slope = internalPoint.slope;
            }
        }

        return new InternalPoint(currentDistance, elevation,
                latitude, longitude, slope);
    }

    private void showConnectionProgress() {
        // Shown when the driver starts connecting and removed by hideConnectionProgress once
        // onIncomingData reports the outcome.
        TrainingDialogFactory
                .getInstance()
                .newConnectionProgressDialogFragment()
                .show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
    }

    /**
     * Removes the progress dialog by tag if present; the commit runs either way, and failures are
     * ignored.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment connectionProgress = fragmentManager
                    .findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (connectionProgress != null) {
                transaction.remove(connectionProgress);
            }

            transaction.commit();
        } catch (Exception exception) {
            // Ignored
        }
    }

    @Override
    public void onConnectionStarted() {
        // Called back by the driver after startConnection.
        showConnectionProgress();
    }

    @Override
    public void onConnectionAborted() {

    }

    /**
     * Creates the ride's history record and starts the driver; reached only through onIncomingData
     * or onPowerOffsetSelected once the sensors delivered data.
     */
    private void startTraining() {
        evaluated = false;
        hasRaceTerminatedRegularly = false;
        record = new HistoryRecord();
        record.setDate(new Date());
        // Type 3 is the value onActivityResult checks before attaching the map and time to a new
        // challenge.
        record.setType(3);
        record.setCourseMapWsId(map.getWsId());
        record.setTitle(map.getName());

        double weight = parameters.getWeight();

        // Se l'utente ha impostato il peso in libbre, lo converte in chilogrammi
        if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
            // Stored weight is always in kilograms, whatever unit the user entered.
            weight = Converters.convertPoundsToKilograms(weight);
        }

        record.setWeight(weight);
        record.setTrainerCode(getTrainer().getCode());

        // A random internal id per ride, separate from the database id assigned when the record is
        // stored.
        String id = UUID.randomUUID().toString();
        record.setInternalId(id);

        int sensorType = parameters.getTrainerSensorType();

        // Both Bluetooth sensor types are labelled BLE; every other type, including ANT and
        // ANT_FE, is labelled ANT.
        if (sensorType == Constants.SensorType.BLUETOOTH || sensorType == Constants.SensorType.BTLE_TRAINER) {
            record.setConnectionType("BLE");
        } else {
            record.setConnectionType("ANT");
        }

        record.setOsType("AND");
        record.setOsVersion("" + Build.VERSION.SDK_INT);

        String appVersion = Utils.getInstance(this).getVersionName();

        record.setAppVersion(appVersion);
        record.setFtp(parameters.getFtp());

        // Trial rides are not stored, which matches saveSample skipping their samples.
        if (!user.isInTrialMode()) {
            // La memorizza solo se l'utente non é in prova
            long userId = user.getId();
            HistoryHelper helper = HistoryHelper.getInstance(this);

            helper.createHistoryRecordForMap(record, userId, map.getId());

            long historyId = record.getId();
            HeartRateZoneHelper hrzHelper = HeartRateZoneHelper.getInstance(this);
            // The user's current heart-rate and power zones are copied to the ride, so later zone
            // changes do not alter it.
            helper.saveHrZones(hrzHelper.getHeartRateZones(userId), historyId);

            PowerZoneHelper pzHelper = PowerZoneHelper.getInstance(this);
            helper.savePowerZones(pzHelper.getPowerZones(userId), historyId);

            // The id of the stored ride is handed to the upload service for later use.
            HistoryUploadService.saveCurrentHistoryId(historyId, this);
        }

        // The driver starts before the screen is told, so the screen already sees a running
        // driver.
        driver.startTraining();
        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            fragment.onTrainingStarted();
        }
    }

    /**
     * Mirrors onResume; each unregister has its own try so one failure cannot leave later
     * receivers registered.
     */
    @Override
    protected void onPause() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        try {
            broadcastManager.unregisterReceiver(channelNotAvailableReceiver);
        } catch (Exception exception) {
            // Ignored
        }

        try {
            broadcastManager.unregisterReceiver(mapsAlignedReceiver);
        } catch (Exception exception) {
            // Ignored
        }

        try {
            broadcastManager
                    .unregisterReceiver(historyPostedReceiver);
        } catch (Exception exception) {
            // Ignored
        }

        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The three receiver objects unregister themselves, paired with register in onResume.
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Local broadcasts reach these receivers only between onResume and onPause.
        broadcastManager.registerReceiver(channelNotAvailableReceiver, new IntentFilter(
                Constants.Actions.CHANNEL_NOT_AVAILABLE));
        broadcastManager.registerReceiver(mapsAlignedReceiver, new IntentFilter(
                Constants.Actions.MAPS_ALIGNED));
        broadcastManager
                .registerReceiver(historyPostedReceiver,
                        new IntentFilter(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING));

        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();

        // Shows the time to beat once when a challenge ride screen first resumes.
        if (challenge != null && !challengeAlertShown) {
            challengeAlertShown = true;

            // Formats the challenger's seconds as hours:minutes:seconds with at least two hour
            // digits: 3725 gives 1 hour, 2 minutes, 5 seconds, shown as 01:02:05; 36000 gives
            // 10:00:00.
            int seconds = challenge.getChallengerResult();
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int secs = (seconds % 3600) % 60;
            String timeAsString = hours < 10
                    ? String.format("%02d", hours) : "" + hours;

            timeAsString += ":" + String.format("%02d", minutes)
                    + ":" + String.format("%02d", secs);

            String message = getString(R.string.message_challenge_time)
                    + " " + timeAsString;

            ChallengeDialogFactory
                    .getInstance()
                    .newMessageDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.CHALLENGE_MESSAGE_DIALOG);
        }

        // Registered after the others and removed in onPause; it reloads the user and the drawer
        // items when enabled functions change.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(conconiEnabledReceiver, new IntentFilter(
                        CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    /**
     * With data, the CTF flag reported by the driver is stored, then either the power offset
     * dialog or the ride starts, and the parameters are persisted. Without data, a toast is chosen
     * by sensor type and by whether the device reports ANT support.
     */
    @Override
    public void onIncomingData(boolean started) {
        // In ogni caso rimuove la schermata di collegamento corrente
        hideConnectionProgress();

        if (started) {
            // Ha rilevato dati
            if (parameters != null) {
                parameters.setPowerCTF(driver.isPowerCtf());
            }

            // When an offset is needed, the ride waits for onPowerOffsetSelected or
            // onPowerOffsetRejected.
            if (driver.mustRequestPowerOffset()) {
                requestPowerOffset();
            } else {
                startTraining();
            }

            // Se necessario, memorizza l'eventuale cambio del tipo di CTF
            if (parameters != null) {
                User user = this.user;
                long userId = user != null ? user.getId() : 0;

                ParametersHelper.getInstance(MapControllerActivity.this)
                        .updateParameters(parameters, userId);
            }
        } else {
            // Indica che non è stato possibile collegarsi
            try {
                int type = parameters.getTrainerSensorType();

                // For ANT trainers, devices with ANT support get the general message and the
                // others an ANT-specific one; every other sensor type gets the Bluetooth message.
                if (type == Constants.SensorType.ANT || type == Constants.SensorType.ANT_FE) {
                    if (AntSupportChecker.hasAntFeature(MapControllerActivity.this)) {
                        Toast.makeText(MapControllerActivity.this, R.string.message_not_running,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MapControllerActivity.this, R.string.message_not_running_ant,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MapControllerActivity.this,
                            R.string.message_not_running_bt,
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception exception) {
                // Ignored
            }
        }
    }

    /**
     * Persists the offset and marks it as set before starting, so it is kept for later rides; the
     * driver gets the offset even when parameters are missing.
     */
    @Override
    public void onPowerOffsetSelected(int offset) {
        if (parameters != null) {
            User user = this.user;
            long userId = user != null ? user.getId() : 0;

            parameters.setPowerOffset(offset);
            parameters.setHasPowerOffset(true);

            ParametersHelper.getInstance(MapControllerActivity.this)
                    .updateParameters(parameters, userId);
        }

        if (driver != null) {
            driver.setPowerOffset(offset);
        }

        startTraining();
    }

    @Override
    public void onPowerOffsetRejected() {
        // No record has been created, so aborting the connection leaves the next start press to
        // connect again.
        if (driver != null) {
            driver.abortConnection();
        }
    }

    private void requestPowerOffset() {
        try {
            // The dialog preselects the stored offset, or 0 without parameters.
            int powerOffset = 0;

            if (parameters != null) {
                powerOffset = parameters.getPowerOffset();
            }

            TrainingDialogFactory
                    .getInstance()
                    .newSelectPowerCTFOffsetDialogFragment(powerOffset)
                    .show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        } catch (Exception exception) {
            // Ignored
        }
    }

    /**
     * Moves the rider along the course and ends the ride at the finish. The finish check follows
     * the screen update, so the final position is drawn before stopTraining runs.
     */
    private void onDistanceChanged(double currentDistance) {
        this.currentDistance = currentDistance;
        internalPoint = getCurrentPoint(currentDistance);

        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            LatLng position
                    = new LatLng(internalPoint.latitude, internalPoint.longitude);
            fragment.onDistanceChanged(this.currentDistance, position);
        }

        // Reaching or passing the map's distance counts as a regular finish, which also lets
        // stopTraining enable the challenge result.
        if (this.currentDistance >= map.getDistance()) {
            // Arrivati al traguardo, si termina
            Logging.info("Corsa con mappa terminata");
            hasRaceTerminatedRegularly = true;

            stopTraining();
        }
    }

    @Override
    public double getCurrentDistance() {
        return currentDistance;
    }

    @Override
    public LatLng getCurrentPosition() {
        double latitude;
        double longitude;

        // Before the first sample the start of the raw route is used; null only when the map has
        // no points.
        if (internalPoint == null) {
            if (points.isEmpty()) {
                return null;
            }

            latitude = points.get(0).getLatitude();
            longitude = points.get(0).getLongitude();
        } else {
            latitude = internalPoint.latitude;
            longitude = internalPoint.longitude;
        }

        LatLng currentPosition = new LatLng(latitude, longitude);

        return currentPosition;
    }

    /**
     * Per-sample pipeline: auto-pause check, storage, trial-time accounting, record totals, screen
     * updates and finally the distance step, which may stop the ride. Samples arriving after
     * stopTraining are dropped through stopped.
     */
    @Override
    public void onSampleCollected(Bundle data) {
        if (stopped) {
            return;
        }

        long lastNonNullSpeedInterval;

        // Without a driver the idle time counts as zero, so auto-pause cannot trigger.
        if (driver != null) {
            lastNonNullSpeedInterval = driver.getSecondsSinceLastNonNullSpeeed();
        } else {
            lastNonNullSpeedInterval = 0;
        }

        // These defaults keep auto-pause off when no preferences are available.
        boolean automaticPauseEnabled = false;
        long automaticPauseInterval = 0;
        boolean automaticPauseShown = true;
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences != null) {
            automaticPauseEnabled = preferences
                    .getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, false);
            automaticPauseInterval = preferences.getLong(
                    Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
            automaticPauseShown = preferences.getBoolean(
                    Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SHOWN, false);
        }

        // Mette in pausa se necessario
        if (automaticPauseEnabled && automaticPauseInterval != 0
                && lastNonNullSpeedInterval > automaticPauseInterval) {
            // The explanation dialog is shown only the first time auto-pause triggers, tracked by
            // a stored preference flag.
            if (!automaticPauseShown) {
                // Memorizza il fatto che il messaggio della pausa
                // automatica è stato mostrato
                preferences.edit()
                        .putBoolean(Constants.SharedPreferences
                                .AUTOMATIC_TRAINING_PAUSE_SHOWN, true)
                        .apply();

                try {
                    HistoryDialogFactory.getInstance()
                            .newMessageDialogFragment
                                    (getString(R.string.autopausedialog_message))
                            .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Mette in pausa l'esecuzione
            Bundle event = MapController.Events.make(MapController.Events.START_BUTTON_PRESSED);
            // Goes through the start-button path, which pauses through onStartButtonPressed when
            // isPaused is false.
            handleEvent(event);
        }

        // Storage comes before the trial check, so the sample that reaches the trial limit is
        // still saved.
        saveSample(data);
        updateTotalSecondsUsed();

        // Calories and normalized power are totals from the driver, overwritten on the record with
        // every sample.
        int calories = data.getInt(Driver.Keys.CALORIES);
        double normalizedPower = data.getDouble(Driver.Keys.NORMALIZED_POWER);

        if (record != null) {
            record.setCalories(calories);
            record.setNormalizedPower(normalizedPower);
        }

        MapTrainingFragment fragment = getContent(MapTrainingFragment.class);

        if (fragment != null) {
            fragment.displayData(data);
        }

        MusicDisplayFragment musicDisplay = getContent(MusicDisplayFragment.class);

        if (musicDisplay != null) {
            musicDisplay.displayData(data);
        }

        // Si ricalcola il punto del percorso raggiunto
        double currentDistance = data.getDouble(Driver.Keys.DISTANCE);
        // Last step, because it may call stopTraining, which sets stopped and replaces the driver.
        onDistanceChanged(currentDistance);
    }

    /**
     * Salva il campione raccolto associandolo alla corsa corrente. Se l'utente è in prova il
     * campione non viene memorizzato
     */
    private void saveSample(Bundle data) {
        // Nothing is stored before the record exists or for trial users.
        if (record != null && !user.isInTrialMode()) {
            int seconds = data.getInt(Driver.Keys.SECONDS);
            double speed = data.getDouble(Driver.Keys.SPEED);
            int cadence = data.getInt(Driver.Keys.CADENCE);
            int cadenceTarget = data.getInt(Driver.Keys.CADENCE_TARGET);
            int heartRate = data.getInt(Driver.Keys.HEART_RATE);
            double distance = data.getDouble(Driver.Keys.DISTANCE);
            int power = data.getInt(Driver.Keys.POWER);

            HistoryRecord.Sample sample = new HistoryRecord.Sample();

            // La cadenza calcolata non viene memorizzata
            if (data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED)) {
                // A calculated cadence is stored as zero, so only measured cadence is kept.
                sample.setCadence(0);
            } else {
                sample.setCadence(cadence);
            }

            sample.setCadenceTarget(cadenceTarget);
            sample.setTime(seconds);
            sample.setDistance(distance);
            sample.setHeartRate(heartRate);
            sample.setPower(power);
            sample.setSpeed(speed);
            // The coefficient in effect when the sample arrived, so later bar changes leave
            // earlier samples alone.
            sample.setDifficultyCoefficient(currentDifficultyCoefficient);

            HistoryHelper.getInstance(this).createSample(sample, record.getId());
        }
    }

    /**
     * Se siamo in prova, si incrementa il totale dei secondi utilizzati e si controlla che
     * l'utente non abbia raggiunto il limite -- al raggiungimento del limite la corsa viene
     * terminata. Il conteggio viene azzerato al cambio di giorno
     */
    private void updateTotalSecondsUsed() {
        // Only trial rides with a dated record and a driver are counted.
        if (user != null && record != null && record.getDate() != null
                && driver != null && user.isInTrialMode()) {
            UserHelper helper = UserHelper.getInstance(this);

            // The ride's start day and today are compared by day of year: a ride started on day 45
            // that runs past midnight reads day 46 here and zeroes the count before adding.
            calendar.setTime(record.getDate());
            int recordDay = calendar.get(Calendar.DAY_OF_YEAR);

            // Recupera il giorno dell'anno
            calendar.setTime(new Date());

            /// Valuta se è un nuovo giorno
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

            if (recordDay != currentDay) {
                user.setTotalSecondsUsed(0);
                helper.updateUser(user);
            }

            // Incrementa il totale dei secondi utilizzati
            user.setTotalSecondsUsed(user.getTotalSecondsUsed() + 1);
            // One second is added per collected sample and written to the database at once.
            helper.updateUser(user);

            // Same threshold as canStartTraining: the ride stops on the sample that brings the
            // count to 600 seconds, and the renewal dialog follows.
            if (user.getTotalSecondsUsed() * 1000 >= 10 * 60 * 1000) {
                // Termina la corsa e lo comunica all'utente
                stopTraining();

                try {
                    String message = getString(R.string.message_trial_day_expired);
                    TrainingDialogFactory
                            .getInstance()
                            .newLicenseRenewalDialogFragment(message)
                            .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                } catch (Exception exception) {
                    // Ignored
                }
            }
        }
    }

    private boolean mustBeEvaluated() {
        // A ride needs evaluation once it has a record and stopTraining has not yet evaluated it.
        return record != null && !evaluated;
    }

    /**
     * Stops the ride and, the first time for a record, evaluates it, uploads it outside trial
     * mode, updates badges and any challenge, then offers sharing, resets, or continues the
     * confirmed exit.
     */
    private void stopTraining() {
        // The screen may sleep again once the ride is over.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MapTrainingFragment mapTrainingFragment = getContent(MapTrainingFragment.class);

        if (mapTrainingFragment != null) {
            mapTrainingFragment.onTrainingStopped();
        }

        stopped = true;
        // stopped is set before the driver stops, so samples arriving meanwhile are ignored.
        driver.stopTraining();

        // Evaluation runs once per record; later calls only stop the driver and create a new one.
        if (mustBeEvaluated()) {
            evaluated = true;

            // Valuta se la sfida può essere spedita per determinare il vincitore
            if (currentDistance >= map.getDistance()) {
                // Only a finished course can settle a challenge; an early stop leaves
                // challengeEnabled false and skips the challenge block below.
                record.setChallengeEnabled(true);
            }

            // Imposta il wsId della mappa che è stata completata (se presente)
            if (map != null) {
                // Rereads the stored map so the record carries the wsId currently in the database
                // rather than the one copied when the ride started.
                CourseMapHelper helper = CourseMapHelper.getInstance(this);
                CourseMap courseMap = helper.getCourseMap(map.getId());

                if (courseMap != null) {
                    String mapWsId = courseMap.getWsId();
                    record.setCourseMapWsId(mapWsId);
                }
            }

            // Valuta l'allenamento
            Evaluator evaluator = driver.createTrainingEvaluator(record);
            // The evaluator reads the samples back from the database; trial rides stored none.
            HistoryHelper helper = HistoryHelper.getInstance(MapControllerActivity.this);

            evaluator.setSamples(helper.getSamples(record.getId()));
            evaluator.evaluate();

            // E' stato valutato l'allenamento: ora memorizza la corsa SOLO se l'utente non è
            // in trial
            if (!user.isInTrialMode()) {
                Evaluator.Uploader uploader
                        = new Evaluator.Uploader(user, record, MapControllerActivity.this);

                // The uploader runs in the background with the evaluated record.
                uploader.start();

                // Registra un evento con il tempo trascorso in allenamento
                int duration = record.getDuration();
                // Logs the ride duration in seconds as an event for non-trial users.
                Event event
                        = Event.Builder.builder()
                        .withType("MAP_RIDE_EVENT")
                        .withMetric("seconds", duration)
                        .build();

                EventHelper.getInstance(getApplicationContext()).createEvent(event);
            }

            // Runs for every evaluated ride, trial or not.
            checkBadgeWin();

            // Valuta se per caso la mappa è una sfida
            if (challenge != null && record.isChallengeEnabled()) {
                // Lower time wins: with a challenger time of 1800 seconds, 1750 wins while 1800 or
                // 1850 lose; an expired challenge loses whatever the time.
                int duration = record.getDuration();

                challenge.setResult(duration);

                if (challenge.hasExpired()) {
                    challenge.setWon(false);
                } else if (challenge.getResult() >= challenge.getChallengerResult()) {
                    challenge.setWon(false);
                } else {
                    challenge.setWon(true);
                }

                // Segna la sfida come da caricare
                challenge.setToUpload(true);
                // Flagged for upload with no failure date, then written back to the database.
                challenge.setUploadFailureDate(null);
                ChallengeHelper challengeHelper = ChallengeHelper.getInstance(this);
                challengeHelper.updateChallenge(challenge);

                // Comunica all'utente come è andata la sfida
                if (challenge.isWon()) {
                    try {
                        String message = getString(R.string.message_challenge_won);

                        HistoryDialogFactory
                                .getInstance()
                                .newMessageDialogFragment(message)
                                .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                    } catch (Exception exception) {
                        // Ignored
                    }

                    if (user != null) {
                        int totalChallengesWon = user.getTotalChallengesWon() + 1;

                        user.setTotalChallengesWon(totalChallengesWon);
                        UserHelper.getInstance(this).updateUser(user);

                        if (badgeServiceBinder != null) {
                            // The badge service gets the new total of challenges won.
                            badgeServiceBinder.checkBadges(7,
                                    totalChallengesWon);
                        }
                    }
                } else {
                    try {
                        String message = getString(R.string.message_challenge_lost);

                        HistoryDialogFactory
                                .getInstance()
                                .newMessageDialogFragment(message)
                                .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                    } catch (Exception exception) {
                        // Ignored
                    }
                }

                // Once ridden to the finish, the map's challenge flag is cleared and stored.
                if (map != null && map.isChallenge()) {
                    map.setChallenge(false);
                    CourseMapHelper.getInstance(this).updateCourseMap(map);
                }
            }

            // A confirmed exit skips sharing and reset and continues in onBackPressed, which now
            // finds the ride evaluated and can navigate away or pop the back stack.
            if (!isBeingDestroyed) {
                if (record != null) {
                    if (parameters.isSocialEnabled()) {
                        try {
                            showSelectSharingDialog();
                        } catch (Exception exception) {
                            // Ignored
                        }
                    } else {
                        reset();
                    }
                } else {
                    reset();
                }
            } else {
                onBackPressed();
            }
        }

        // Runs on every stop, evaluated or not, so the next start uses a fresh driver.
        initializeDriver();
    }

    /**
     * Adds the ride to the user's stored totals and asks the badge service to check training
     * badges.
     */
    private void checkBadgeWin() {
        // Seleziona l'utente aggiornato
        UserHelper userHelper = UserHelper.getInstance(this);
        // Reads a fresh copy from the database rather than the user kept in memory.
        User updatedUser = userHelper.getUser(user.getId());

        updatedUser.setTotalDuration(updatedUser.getTotalDuration() + record.getDuration());
        updatedUser.setTotalDistance(updatedUser.getTotalDistance() + record.getDistance());
        updatedUser.setTotalCourseMaps(updatedUser.getTotalCourseMaps() + 1);

        // Aggiorna il totale delle mappe completate e verifica l'ottenimento dei badge relativi
        userHelper.updateUser(updatedUser);

        if (badgeServiceBinder != null) {
            badgeServiceBinder.checkTrainingBadges();
        }
    }

    private void showSelectSharingDialog() {
        HistoryDialogFactory
                .getInstance()
                .newSelectSharingDialogFragment()
                .show(getSupportFragmentManager(), Tags.SELECT_SHARING_DIALOG);
    }

    private void showConfirmExitDialog() {
        // Confirmation arrives as onExitConfirmed, which stops the ride and then leaves through
        // onBackPressed.
        TrainingDialogFactory
                .getInstance()
                .newConfirmExitDialog()
                .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
    }

    @Override
    public void onExitConfirmed() {
        // Set before stopping so stopTraining hands control to onBackPressed instead of sharing or
        // resetting.
        isBeingDestroyed = true;
        stopTraining();
    }

    @Override
    public void onTrainingExitConfirmed() {
        // Unlike onExitConfirmed, the screen stays and stopTraining goes on to sharing or reset.
        stopTraining();
    }

    @Override
    public void onSharingTypeSelected(int type) {
        // Values 0, 1 and 2 select the Facebook, Google+ and Twitter clients; other values share
        // nothing, and nothing is shared without a message.
        String message = getSocialMessage();

        if (!TextUtils.isEmpty(message)) {
            switch (type) {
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

        // Reset is skipped during a confirmed exit and while the post-training challenge dialog is
        // showing, whose own callback resets instead.
        if (!isBeingDestroyed && getSupportFragmentManager()
                .findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING) == null) {
            reset();
        }
    }

    /**
     * Returns the screen to its pre-ride state at the course start, counting a successful training
     * for the rating prompt first when the ride reached the finish.
     */
    private void reset() {
        if (hasRaceTerminatedRegularly) {
            AppRateHelper appRateHelper = AppRateHelper.getInstance();
            appRateHelper.addSuccessfulTraining(this, getSupportFragmentManager());
        }

        stopped = false;
        elevationOutOfDate = false;
        saveRequested = false;
        wasPlaylistConfigured = false;
        isPaused = false;
        evaluated = false;
        isBeingDestroyed = false;
        currentDistance = 0;
        record = null;
        // The point is recomputed at distance zero, so the ride screen is reset to the start of
        // the course.
        internalPoint = getCurrentPoint(currentDistance);
        // Restores the trainer's minimum level; a trainer is expected to be available here.
        mechanicalTrainerLevel = getTrainer().getMinLevel();
        challenge = null;
        challengeAlertShown = false;
        currentDifficultyCoefficient = DEFAULT_START_DIFFICULTY_COEFFICIENT;

        // Dopo aver terminato l'allenamento bisogna di nuovo reinizializzare il driver e
        // collegare il contenuto
        initializeDriver();
        // The ride screen, if shown, is reset to the start position computed above.
        MapTrainingFragment currentFragment = getContent(MapTrainingFragment.class);

        if (currentFragment != null) {
            LatLng current = new LatLng(internalPoint.latitude, internalPoint.longitude);
            currentFragment.reset(current);
        }
    }

    /**
     * Returns the formatted sharing text or null when there is no record or formatting fails.
     */
    private String getSocialMessage() {
        if (record == null) {
            return null;
        }

        try {
            // Speeds are stored in km/h and converted for users set to miles: 30 km/h becomes 30 /
            // 1.609344, about 18.64. Duration is passed in whole minutes, so 3725 seconds becomes
            // 62.
            double averageSpeed = record.getAverageSpeed();
            String units = getString(R.string.unit_km_h);

            if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                averageSpeed /= 1.609344;
                units = getString(R.string.unit_miles_h);
            }

            return getString(R.string.message_social_base_training,
                    record.getDuration() / 60, averageSpeed, units);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Linear interpolation between two points by distance. Example: distances 100 and 200, values
     * 10 and 20, current 150: (150 - 200) / (100 - 200) * 10 = 5, minus (150 - 100) / (100 - 200)
     * * 20 = -10, giving 15.
     */
    private static double interpolate(double currentDistance,
                                      double distance1, double distance2,
                                      double elevation1, double elevation2) {
        return (currentDistance - distance2) / (distance1 - distance2) * elevation1
                - (currentDistance - distance1) / (distance1 - distance2) * elevation2;
    }

    /**
     * Created in onCreate and registered only while the activity is resumed.
     */
    private BadgeNotificationReceiver badgeReceiver;

    /**
     * Reports an unplugged ANT stick only when the belt or the trainer is configured as ANT with
     * an address; other setups ignore the broadcast.
     */
    private final BroadcastReceiver channelNotAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ((parameters.getBeltSensorType() == Constants.SensorType.ANT
                        && !TextUtils.isEmpty(parameters.getBeltAddress()))
                        || (parameters.getTrainerSensorType() == Constants.SensorType.ANT
                        && !TextUtils.isEmpty(parameters.getTrainerAddress()))) {
                    Toast.makeText(MapControllerActivity.this, R.string.message_ant_usb_stick_unplugged,
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception exception) {
                // Ignored
            }
        }
    };

    /**
     * Reloads the user and refreshes the drawer items when the enabled functions change.
     */
    private final BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aggiorna l'utente e le voci del menu di navigazione
            user = UserHelper.getInstance(MapControllerActivity.this).getUser(user.getId());

            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);

            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }
        }
    };

    /**
     * Turns the alignment result, with any WsException extra, into onCourseMapsAligned.
     */
    private final BroadcastReceiver mapsAlignedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.Actions.MAPS_ALIGNED)) {
                WsException exception = (WsException) intent
                        .getSerializableExtra(Constants.Extras.EXCEPTION);

                onCourseMapsAligned(exception);
            }
        }
    };

    /**
     * After the ride's upload, offers to challenge someone when the record enabled challenges and
     * the dialog is not already showing.
     */
    private final BroadcastReceiver historyPostedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING.equals(intent.getAction())) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (record != null && record.isChallengeEnabled()
                        && fragmentManager.findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING) == null) {
                    TrainingDialogFactory.getInstance().newChallengeAfterTrainingDialogFragment()
                            .show(fragmentManager, Tags.CHALLENGE_AFTER_TRAINING);
                }
            }
        }
    };

    /**
     * Errors are only printed; alignment always ends, progress hides and the list reloads. The
     * distances of GPS-recorded maps are summed and rounded for the badge check: maps of 12.4 and
     * 30.3 give 42.7, passed as 43.
     */
    private void onCourseMapsAligned(WsException exception) {
        if (exception != null) {
            exception.printStackTrace();
        }

        isAligningMaps = false;
        hideProgress();

        MapListFragment mapListFragment = getContent(MapListFragment.class);

        if (mapListFragment != null) {
            mapListFragment.refresh();
        }

        // Calcola la distanza totale delle mappe
        List<CourseMap> mapList = getMaps();
        double totalDistance = 0;

        for (CourseMap map : mapList) {
            if (map.isGpsRecorded()) {
                totalDistance += map.getDistance();
            }
        }

        if (badgeServiceBinder != null) {
            badgeServiceBinder.checkBadges(5,
                    (int) Math.round(totalDistance));
        }
    }

    /**
     * Null until the service connects and again after it disconnects; every use checks it.
     */
    private BadgeService.Binder badgeServiceBinder;

    /**
     * Keeps badgeServiceBinder in step with the binding made in onCreate.
     */
    private final ServiceConnection badgeServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            badgeServiceBinder = (BadgeService.Binder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            badgeServiceBinder = null;
        }
    };

    @Override
    public void onMapDownloadStarted() {
        showProgress();
    }

    /**
     * A null map means the download failed and only a toast is shown. Otherwise the downloaded map
     * becomes current, its points and waypoints are stored if none exist yet, and the ride opens
     * once points are available.
     */
    @Override
    public void onMapDownloaded(WsFacade.CourseMapWithPoints map, Challenge challenge, WsException exception) {
        hideProgress();

        if (map != null) {
            CourseMapHelper helper = CourseMapHelper.getInstance(this);

            // The downloaded map replaces the current one and its stored row is updated.
            this.map = map.getMap();
            helper.updateCourseMap(this.map);

            // Memorizza i punti della mappa
            this.points.clear();

            List<CourseMap.Point> points = map.getPoints();
            long id = this.map.getId();

            // Points and waypoints are written only when none are stored yet, so a repeated
            // download does not duplicate rows.
            if (!points.isEmpty()) {
                List<CourseMap.Point> dbPoints = helper.getAllCourseMapPoints(id);

                // Memorizza solo se ancora non sono stati memorizzati
                if (dbPoints.isEmpty()) {
                    helper.createCourseMapPointBatch(points, id);
                    Logging.debug("Inseriti " + points.size() + " punti della mappa");
                }
            }

            List<CourseMap.Waypoint> waypoints = map.getWaypoints();

            if (!waypoints.isEmpty()) {
                List<CourseMap.Waypoint> dbWaypoints = helper.getAllWaypoints(id);

                if (dbWaypoints.isEmpty()) {
                    helper.createWaypointBatch(waypoints, id);
                }
            }

            // Determina se ci sono punti disponibili per mostrare la mappa
            boolean waiting;

            // GPS-recorded maps are smoothed and shifted to start at zero, like in the
            // MAP_SELECTED handler; the ride waits when the relevant list is empty.
            if (this.map.isGpsRecorded()) {
                List<RidePoint> points1 = new ArrayList<>();

                points1.addAll(points);

                List<RidePoint> smoothedPoints = RacePointSmoother
                        .getInstance().getSmoothedPoints(points1);

                this.points.addAll(points);
                this.smoothedPoints.addAll(smoothedPoints);

                distanceFixup(this.points);
                distanceFixup(this.smoothedPoints);

                waiting = smoothedPoints.isEmpty();
            } else {
                this.points.addAll(points);
                waiting = points.isEmpty();
            }

            // Aggiorna le coordinate della mappa
            if (!points.isEmpty()) {
                // The stored start and end coordinates are taken from the first and last
                // downloaded points.
                CourseMap.Point startPoint = points.get(0);
                CourseMap.Point endPoint = points.get(points.size() - 1);

                this.map.setStartLatitude(startPoint.getLatitude());
                this.map.setStartLongitude(startPoint.getLongitude());
                this.map.setEndLatitude(endPoint.getLatitude());
                this.map.setEndLongitude(endPoint.getLongitude());

                helper.updateCourseMap(this.map);
            }

            // When no usable points arrived the current content stays as it is.
            if (!waiting) {
                changeContent(MapTrainingFragment.newInstance(parameters));
                initializeDriver();
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_unable_to_download_map,
                        Toast.LENGTH_LONG).show();
            } catch (Exception exception1) {
                // Ignored
            }
        }
    }

    @Override
    public void onGoToPremiumSelected() {
        // Opens the premium item through the drawer and leaves this activity.
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, this);
        finish();
    }

    @Override
    public Collection<Long> getSelectedAlbums() {
        // Returns the live list, so changes made through it are what onPlaylistConfirmed saves.
        return selectedAlbums;
    }

    @Override
    public Collection<Long> getSelectedSongs() {
        return selectedSongs;
    }

    @Override
    public Collection<Long> getSelectedVideos() {
        return selectedVideos;
    }

    /**
     * Saves the selection, refreshes the player and stores the playlist; onBackPressed then pops
     * the playlist screen and displayMusic pushes the player display.
     */
    @Override
    public void onPlaylistConfirmed() {
        wasPlaylistConfigured = true;

        playerFragment.refreshPlaylist(selectedSongs, selectedVideos);

        PlaylistParser.PlaylistInfo playlistInfo = new PlaylistParser.PlaylistInfo(selectedAlbums,
                selectedSongs, selectedVideos);

        playlistParser.savePlaylist(playlistInfo);

        onBackPressed();
        displayMusic();
    }

    /**
     * The new display fragment becomes the player's delegate before it is shown, so playback
     * updates reach it.
     */
    private void displayMusic() {
        MusicDisplayFragment musicDisplayFragment
                = MusicDisplayFragment.newInstance(parameters);

        playerFragment.setDelegate(musicDisplayFragment);
        changeContent(musicDisplayFragment);
    }

    /**
     * The delegate is cleared before leaving so the closed display no longer receives updates.
     */
    private void hideMusic() {
        playerFragment.onClosed();
        playerFragment.setDelegate(null);

        onBackPressed();
    }

    @Override
    public void onMusicBackPressed() {
        Logging.verbose("Premuto indietro dalla musica");
        hideMusic();
    }

    @Override
    public void onSurfaceLoaded(SurfaceView surface) {
        // Video output goes to the surface provided by the music display.
        playerFragment.setSurface(surface);
    }

    @Override
    public void onPlaylistCanceled() {
        onBackPressed();
    }

    @Override
    public TrackInfo getCurrentTrackInfo() {
        // These music callbacks forward to the player fragment and return its values unchanged.
        return playerFragment.getCurrentTrackInfo();
    }

    @Override
    public void onToggleButtonPressed() {
        playerFragment.onToggleButtonPressed();
    }

    @Override
    public void onPrevButtonPressed() {
        playerFragment.onPreviousButtonPressed();
    }

    @Override
    public void onNextButtonPressed() {
        playerFragment.onNextButtonPressed();
    }

    @Override
    public int getElapsedTime() {
        return playerFragment.getElapsedTime();
    }

    @Override
    public int getTotalTime() {
        return playerFragment.getTotalTime();
    }

    @Override
    public int getPlayerStatus() {
        return playerFragment.getCurrentState();
    }

    /**
     * A successful remote delete, or a 404 meaning the map is already gone remotely, removes the
     * local copy; any other error keeps it.
     */
    @Override
    public void onMapDeleted(final CourseMap map, WsException exception) {
        Logging.debug("Ricevuto callback di cancellazione mappa");

        hideProgress();

        if (exception == null || exception.getStatusCode() == 404) {
            // La mappa è stata correttamente rimossa a livello remoto: si rimuove e
            // si comunica all'utente la cancellazione
            deleteMap(map);
        }
    }

    @Override
    public boolean isAligning() {
        // Reflects the alignment started in onPostCreate.
        return isAligningMaps;
    }

    @Override
    public void onMapDeleteStarted() {
        showProgress();
    }

    /**
     * Shifts every distance so the first point sits at zero, changing the points in place:
     * distances 120, 150, 200 become 0, 30, 80. Empty or null lists are left alone.
     */
    private void distanceFixup(List<? extends RidePoint> points) {
        if (points == null || points.isEmpty()) {
            return;
        }

        double firstDistance = points.get(0).getDistance();

        for (RidePoint point : points) {
            point.setDistance(point.getDistance() - firstDistance);
        }
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Opens the received challenges screen and finishes this activity.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);

        finish();
    }

    @Override
    public boolean isInEditMode() {
        // False whenever no editor or ride screen is under MAIN.
        MapTrainingFragment mapTrainingFragment = getContent(MapTrainingFragment.class);

        if (mapTrainingFragment != null) {
            return mapTrainingFragment.isInEditMode();
        }

        return false;
    }

    @Override
    public void transactionLog(String message) {
        // Sends the message to Logging.debug.
        Logging.debug(message);
    }

    /**
     * Accepting opens opponent selection, whose result returns as
     * SELECT_USER_TO_CHALLENGE_REQUEST_ID; declining resets the screen at once.
     */
    @Override
    public void onChallengeAfterTrainingSelected(boolean selected) {
        if (selected) {
            Intent intent = new Intent(this, ChallengeControllerActivity.class);
            intent.putExtra(ChallengeControllerActivity.EXTRA_TO_SELECT_USER, true);
            startActivityForResult(intent, SELECT_USER_TO_CHALLENGE_REQUEST_ID);
        } else {
            reset();
        }
    }

    /**
     * Failures show the server's message, or a default one when it is empty. Success counts the
     * launch, stores the user and checks badges. Either way the screen resets.
     */
    @Override
    public void onChallengeLaunched(Challenge challenge, WsException exception) {
        if (exception != null) {
            try {
                String defaultErrorMessage = getString(R.string.message_challenge_launch_failed);
                String message;

                if (!TextUtils.isEmpty(exception.getMessage())) {
                    message = exception.getMessage();
                } else {
                    message = defaultErrorMessage;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // Ignored
            }
        } else {
            try {
                Toast.makeText(this, R.string.challenge_launched, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
                // Ignored
            }

            if (user != null) {
                int totalChallengesLaunched = user.getTotalChallengesLaunched() + 1;

                user.setTotalChallengesLaunched(totalChallengesLaunched);
                UserHelper.getInstance(this).updateUser(user);

                if (badgeServiceBinder != null) {
                    badgeServiceBinder.checkBadges(6,
                            totalChallengesLaunched);
                }
            }
        }

        reset();
    }

    @Override
    public void onChallengeOperationStarted() {
    }

    @Override
    public void onChallengeAccepted(Challenge challenge, WsException exception) {
    }

    @Override
    public void onChallengeRejected(Challenge challenge, WsException wsException) {

    }
}
