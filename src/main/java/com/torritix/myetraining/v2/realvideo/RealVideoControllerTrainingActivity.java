/*
 * Runs a real-video indoor ride. It loads the route points for a video and drives a trainer
 * connection through a Driver fragment. Each sample becomes stored history data, a distance update
 * and a video-rate adjustment. When the ride finishes, the code evaluates it, scores any
 * challenge, checks badges, and offers sharing and a rating prompt. Fragments send UI events as
 * Bundles to handleEvent, and the Matcher built in initalizeMatcher dispatches them. The nullable
 * HistoryRecord is the shared run state: null means no ride, and non-null but not yet evaluated
 * means the ride must be closed before leaving the screen.
 */
package com.torritix.myetraining.v2.realvideo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.DriverFactory;
import com.torritix.myetraining.driver.videocourse.VideoCourseDriverFragment;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.parser.json.PlaylistParser;
import com.torritix.myetraining.parser.json.SlopeParser;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.task.ChallengeManagerTaskFragment;
import com.torritix.myetraining.task.CheckAlreadyRatedTaskFragment;
import com.torritix.myetraining.task.UploadRealVideoCommentTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.IncomingCallListener;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.RacePointSmoother;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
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
import com.torritix.myetraining.v3.realvideo.VideoDetailFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the callback interfaces of the fragments, dialogs and task fragments it hosts, so
 * they all report to this activity, which holds the ride state they act on.
 */
public class RealVideoControllerTrainingActivity extends FragmentActivity implements RealVideoController,
        NavigationDrawerFragment.NavigationDrawerCallbacks, VideoCourseDriverFragment.DriverListener,
        TrainingDialogFactory.TrainingDialogCallbacks, HistoryDialogFactory.ShareCallbacks,
        PlaylistFragment.PlaylistFragmentCallbacks, MusicDisplayFragment.MusicDisplayCallbacks,
        TrainingDialogFactory.LicenseRenewalCallbacks, TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        ChallengeNotificationFragment.Callbacks, TrainingDialogFactory.ChallengeAfterTrainingSelectedCallbacks,
        ChallengeManagerTaskFragment.Callbacks, TrainingDialogFactory.SelectPowerCTFOffsetCallbacks,
        TrainerAdjustmentBar.TrainerAdjustmentBarDelegate, CheckAlreadyRatedTaskFragment.Callbacks,
        TrainingDialogFactory.RateRealVideoCallbacks, UploadRealVideoCommentTaskFragment.Callbacks
{
    /**
     * Every extra, tag and key below is built from this KeyCreator, created for this class.
     */
    private final static KeyCreator KEY_CREATOR = KeyCreator.forClass(RealVideoControllerTrainingActivity.class);
    /**
     * Read in onCreate with a default of 2 when the intent lacks it, then passed to the navigation
     * drawer setup as the selected menu entry.
     */
    public final static String EXTRA_MENU_ID = KEY_CREATOR.extra("EXTRA_MENU_ID");

    /**
     * Shared back stack name for the help overlay and for each content replacement, so the Back
     * key walks back through them in order.
     */
    private static final String BACKSTACK = RealVideoControllerTrainingActivity.class.getName() + ".backstack";
    /**
     * Request code for the storage permissions asked for by the music button;
     * onRequestPermissionsResult matches on it before continuing to the playlist or music screen.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1002;
    /**
     * Request code for choosing an opponent in ChallengeControllerActivity; onActivityResult turns
     * an OK result into a challenge launch.
     */
    private static final int SELECT_USER_TO_CHALLENGE_REQUEST_ID = 1043;
    /**
     * Difficulty coefficient set on a fresh launch. It is stored in every saved sample and offered
     * to the adjustment bar dialog, and only onAdjustmentBarValueChanged changes it afterwards.
     */
    private static final int DEFAULT_START_DIFFICULTY_COEFFICIENT = 100;

    /**
     * Fragment manager tags. The code finds existing fragments and dialogs by these tags, so the
     * same tag must be used to add and to look up each one.
     */
    private static class Tags
    {
        final static String MESSAGE_DIALOG = KEY_CREATOR.tag("MESSAGE_DIALOG");
        final static String CHALLENGE_MESSAGE_DIALOG = KEY_CREATOR.tag("CHALLENGE_MESSAGE_DIALOG");
        final static String CHALLENGE_AFTER_TRAINING = KEY_CREATOR.tag("CHALLENGE_AFTER_TRAINING");
        final static String CHALLENGE_MANAGER_TASK = KEY_CREATOR.tag("CHALLENGE_MANAGER_TASK");
        final static String CONTENT = KEY_CREATOR.tag("CONTENT");
        final static String DRIVER = KEY_CREATOR.tag("DRIVER");
        final static String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        final static String SELECT_SHARING_DIALOG = KEY_CREATOR.tag("SELECT_SHARING_DIALOG");
        final static String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        final static String REQUEST_POWER_OFFSET_DIALOG = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");
        final static String PLAYER_FRAGMENT = KEY_CREATOR.tag("PLAYER_FRAGMENT");
        final static String LICENSE_RENEWAL = KEY_CREATOR.tag("LICENSE_RENEWAL");
        /**
         * Built with key() rather than tag(), but the help transaction and isShowingHelp both use
         * this same constant, so lookup still matches.
         */
        final static String HELP = KEY_CREATOR.key("HELP");
        final static String TRAINER_ADJUSTMENT_BAR_DIALOG = KEY_CREATOR.tag("TRAINER_ADJUSTMENT_BAR_DIALOG");
        final static String CHECK_ALREADY_RATED_TASK = KEY_CREATOR.tag("CHECK_ALREADY_RATED_TASK");
        final static String RATE_VIDEO_DIALOG = KEY_CREATOR.tag("RATE_VIDEO_DIALOG");
        final static String UPLOAD_COMMENT_TASK = KEY_CREATOR.tag("UPLOAD_COMMENT_TASK");
    }

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back through
     * StateFragment; a field persisted on one side must use the same key on the other.
     */
    private static class Keys
    {
        final static String CHALLENGE = KEY_CREATOR.key("CHALLENGE");
        final static String CHALLENGE_ALERT_SHOWN = KEY_CREATOR.key("CHALLENGE_ALERT_SHOWN");
        final static String RECORD = KEY_CREATOR.key("RECORD");
        final static String REAL_VIDEO = KEY_CREATOR.key("REAL_VIDEO");
        final static String IS_PAUSED = KEY_CREATOR.key("IS_PAUSED");
        final static String MECHANICAL_TRAINER_LEVEL = KEY_CREATOR.key("MECHANICAL_TRAINER_LEVEL");
        final static String IS_BEING_DESTROYED = KEY_CREATOR.key("IS_BEING_DESTROYED");
        final static String EVALUATED = KEY_CREATOR.key("EVALUATED");
        final static String CURRENT_DISTANCE = KEY_CREATOR.key("CURRENT_DISTANCE");
        final static String SELECTED_ALBUMS = KEY_CREATOR.key("SELECTED_ALBUMS");
        final static String SELECTED_SONGS = KEY_CREATOR.key("SELECTED_SONGS");
        final static String SELECTED_VIDEOS = KEY_CREATOR.key("SELECTED_VIDEOS");
        final static String WAS_PLAYLIST_CONFIGURED = KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");
        final static String STARTING_KM_DISTANCE_OFFSET = KEY_CREATOR.key("STARTING_KM_DISTANCE_OFFSET");
        final static String MENU_ID = KEY_CREATOR.key("MENU_ID");
        final static String NEXT_NAVIGATION_ITEM_ID = KEY_CREATOR.key("NEXT_NAVIGAION_ITEM_ID");
        final static String CURRENT_DIFFICULTY_COEFFICIENT = KEY_CREATOR.key("CURRENT_DIFFICULTY_COEFFICIENT");
        final static String HAS_ALREADY_RATED = KEY_CREATOR.key("HAS_ALREADY_RATED");
        final static String HAS_RACE_TERMINATED_REGULARLY = KEY_CREATOR.key("HAS_RACE_TERMINATED_REGULARLY");
    }


    /**
     * Maps event names to handlers. It is filled once by initalizeMatcher during onCreate, and
     * every Bundle passed to handleEvent is routed through it.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    /**
     * Route profile of the current video. loadCSV or loadRawCSV clear and refill this same list in
     * place, so holders of the list returned by getPoints see the new content. The distance of its
     * last point marks the end of the ride in onSampleCollected.
     */
    private final ArrayList<RealVideo.Point> points = new ArrayList<>();
    /**
     * Registered for CHANNEL_NOT_AVAILABLE in onResume and removed in onPause, so the warning only
     * appears while this screen is in front.
     */
    private final BroadcastReceiver channelNotAvailableReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                // Warns only when the belt sensor type is ANT and a belt address is set, or the
                // trainer sensor type is ANT and a trainer address is set. Errors are ignored.
                if ((parameters.getBeltSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getBeltAddress())) ||
                        (parameters.getTrainerSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getTrainerAddress()))) {
                    Toast.makeText(RealVideoControllerTrainingActivity.this, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {}
        }
    };
    /**
     * Reused by updateTotalSecondsUsed on every sample to compare the day of year of the ride
     * start with today's.
     */
    private final Calendar calendar = Calendar.getInstance();

    private NavigationDrawerFragment navigationDrawer;
    /**
     * Replaced by initializeDriver on each reset; the instance is also the fragment stored under
     * the DRIVER tag.
     */
    private Driver driver;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    private IncomingCallListener incomingCallListener;
    /**
     * Loaded in onCreate from the stored user id, and reloaded from the database in onRestart and
     * when enabled functions change.
     */
    private User user;
    private PlaylistParser playlistParser;
    private Parameters parameters;
    /**
     * Null while no ride is running. startTraining creates it; reset and onBackPressed clear it.
     * Many callbacks test it to decide whether a ride is in progress.
     */
    private HistoryRecord record;
    private RealVideo realVideo;
    private Challenge challenge;
    /**
     * Maps the current slope to a mechanical trainer level in calculateTrainerLevel; built once in
     * onCreate with the trainer known at that time.
     */
    private SlopeParser mechanicalTrainerSlopeUtil;
    /**
     * Driver distance from the latest sample, without the starting offset added.
     */
    private double currentDistance;
    private boolean isPaused;
    /**
     * Set by onExitConfirmed. It makes stopTraining end by calling onBackPressed instead of
     * offering sharing or a rating.
     */
    private boolean isBeingDestroyed;
    /**
     * Guards against evaluating the same ride twice; mustBeEvaluated reads it together with
     * record.
     */
    private boolean evaluated;
    private int mechanicalTrainerLevel;
    /**
     * Holds the chosen starting kilometre times 1000; for example, 2.5 becomes 2500, which is
     * added to each sample's distance.
     */
    private double startingKmDistanceOffset;
    private int menuId;
    /**
     * Keeps the challenge time dialog in onResume to one showing per activity state; it is saved
     * and restored with the rest of the state.
     */
    private boolean challengeAlertShown;

    private SharingClient facebookClient;
    private SharingClient googlePlusClient;
    private SharingClient twitterClient;
    private PlayerFragment playerFragment;
    private ChallengeManagerTaskFragment challengeManagerTask;
    /**
     * The three selection lists are handed out as live collections to the playlist fragment, saved
     * as long arrays on state save, and seeded from the stored playlist on a fresh start.
     */
    private ArrayList<Long> selectedAlbums = new ArrayList<>();
    private ArrayList<Long> selectedSongs = new ArrayList<>();
    private ArrayList<Long> selectedVideos = new ArrayList<>();
    /**
     * Null until the matching service connection reports connected and again after a disconnect,
     * so each use checks for null first.
     */
    private RealVideoDownloadService.Binder realVideoDownloadServiceBinder;
    private BadgeService.Binder badgeServiceBinder;
    /**
     * Navigation item chosen during a ride, waiting for the exit confirmation; -1 means none.
     * onBackPressed follows it once no ride needs evaluation.
     */
    private int nextNavigationItemId = -1;
    private int currentDifficultyCoefficient;
    /**
     * Set by the already-rated check and by a successful comment upload; while true,
     * checkSuggestRating skips the rating dialog.
     */
    private boolean hasAlreadyRated;
    /**
     * True only after the ride reaches the last route point. reset and onBackPressed then count a
     * successful training before clearing it.
     */
    private boolean hasRaceTerminatedRegularly;
    /**
     * False until the user confirms a playlist. While false, the music button opens the playlist
     * editor rather than the music display.
     */
    private boolean wasPlaylistConfigured;

    /**
     * Reports the activity's own pause flag, which onStartButtonPressed toggles; the incoming call
     * handler checks the driver's pause state instead.
     */
    @Override
    public boolean isPaused() {
        return isPaused;
    }

    private CheckAlreadyRatedTaskFragment checkAlreadyRatedTaskFragment;
    private UploadRealVideoCommentTaskFragment uploadCommentTask;

    /**
     * Offers a challenge after the ride only when a record exists; any exception from showing the
     * dialog is ignored.
     */
    private void showChallengePopup() {
        if (record == null) {
            return;
        }

        try {
            TrainingDialogFactory.getInstance()
                .newChallengeAfterTrainingDialogFragment()
                .show(getSupportFragmentManager(), Tags.CHALLENGE_AFTER_TRAINING);
        }
        catch (Exception e) {}
    }

    /**
     * Shows the rating dialog once the ride covered at least 10% of the video and the user has not
     * rated it yet. For example, a 20000 video distance gives a 2000 threshold, so a record
     * distance of 2500 prompts. With no record the distance is 0, and with no video the threshold
     * is also 0, so the prompt still appears unless already rated. Both branches reset first, so
     * the dialog opens over a fresh ride state.
     */
    private void checkSuggestRating() {
        double currentDistance = record != null ? record.getDistance() : 0d;
        double videoDistance = realVideo != null ? realVideo.getDistance() : 0;

        if (currentDistance >= (.1 * videoDistance) && !hasAlreadyRated) {
            reset();
            TrainingDialogFactory.getInstance()
                .newRateRealvideoDialogFragment(user)
                .show(getSupportFragmentManager(), Tags.RATE_VIDEO_DIALOG);
        }
        else {
            reset();
        }
    }

    /**
     * Returns the screen to its pre-ride state with a new driver. The difficulty coefficient,
     * starting offset, music selections, rating flag and pending navigation item are left
     * untouched.
     */
    private void reset() {
        if (hasRaceTerminatedRegularly) {
            // The success must be counted before the flag is cleared just below; swapping the
            // order would drop the count.
            AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
        }

        hasRaceTerminatedRegularly = false;

        Logging.debug("--- RESETTING! ---");

        initializeDriver();

        wasPlaylistConfigured = false;
        record = null;
        currentDistance = 0;
        isBeingDestroyed = false;
        evaluated = false;
        isPaused = false;
        // A fresh ride starts the mechanical trainer at its minimum level.
        mechanicalTrainerLevel = getTrainer().getMinLevel();
        challenge = null;
        challengeAlertShown = false;

        RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

        if (fragment != null) {
            fragment.reset();
        }
    }

    /**
     * Returns the fragment tagged CONTENT only when it is an instance of the given class,
     * otherwise null; passing Fragment.class returns whatever content is present. The help overlay
     * uses its own tag, so it never shows up here.
     */
    private <T extends Fragment> T getContent(Class<T> contentClass) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tags.CONTENT);

        if (contentClass.isInstance(fragment)) {
            return (T) fragment;
        }

        return null;
    }

    /**
     * Registers one handler per controller event. Each handler runs on the thread that calls
     * handleEvent.
     */
    private void initalizeMatcher() {
        matcher.add(RealVideoController.Events.BACK, new EventController.Handler() {
            @Override
            public void handle(Bundle args) {
                onBackPressed();
            }
        });

        matcher.add(RealVideoController.Events.HELP_REQUESTED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e)
            {
                // The help page matches the current content: training help over the ride screen,
                // list help over anything else.
                Fragment helpFragment;
                Fragment fragment = getContent(Fragment.class);

                if (fragment instanceof RealVideoTrainingFragment) {
                    helpFragment = RealVideoTrainingHelpFragment.newInstance();
                }
                else {
                    helpFragment = RealVideoListHelpFragment.newInstance();
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Added over the content rather than replacing it, and pushed on the back stack,
                // so popping it reveals the untouched content underneath.
                fragmentTransaction.add(R.id.content_frame, helpFragment, Tags.HELP).addToBackStack(BACKSTACK);
                fragmentTransaction.commit();
            }
        });


        matcher.add(RealVideoController.Events.HELP_DISMISSED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e) { onBackPressed();
            }
        });

        matcher.add(RealVideoController.Events.START_BUTTON_PRESSED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e)
            {
                // Trial users who have used up the day's allowance get the license renewal dialog
                // instead of a start, pause or resume.
                if (!canStartTraining()) {
                    try {
                        String message = getString(R.string.message_trial_day_expired);
                        TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message)
                                .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return;
                }

                onStartButtonPressed();
            }
        });

        matcher.add(RealVideoController.Events.STOP_BUTTON_PRESSED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e) {
                try {
                    TrainingDialogFactory.getInstance()
                            .newConfirmTrainingExitDialog()
                            .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Fills points by one of three paths. Elite videos use the raw points. A missing smoothed
        // file is first generated off the main thread. An existing smoothed file is loaded
        // directly. In each path the training fragment then redraws its elevation.
        matcher.add(RealVideoController.Events.ENSURE_SMOOTHED_CSV_LOADED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e) {
                File smoothedFile = Utils.getInstance(RealVideoControllerTrainingActivity.this)
                        .getSmoothedCsvOutputFile(realVideo);

                if (realVideo.isEliteVideo()) {

                    loadRawCSV();

                    RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

                    if (fragment != null) {
                        fragment.updateElevation();
                    }
                }
                else if (smoothedFile == null || !smoothedFile.exists()) {
                    RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

                    if (fragment != null) {
                        fragment.showProgress();
                    }

                    Logging.info("Generating the smoothed CSV");
                    // Reading, smoothing and writing every point runs on a worker thread. The load
                    // and fragment updates are posted back with runOnUiThread because fragments
                    // must be touched on the main thread. The boolean returned by smoothing() is
                    // not checked, so loadCSV runs in either case.
                    Thread runner = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            RealVideoControllerTrainingActivity.this.smoothing();

                            RealVideoControllerTrainingActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    RealVideoControllerTrainingActivity.this.loadCSV();

                                    RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

                                    if (fragment != null) {
                                        fragment.hideProgress();
                                        fragment.updateElevation();
                                    }
                                }
                            });
                        }
                    };

                    runner.start();
                }
                else {
                    loadCSV();

                    RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

                    if (fragment != null) {
                        fragment.updateElevation();
                    }
                }
            }
        });

        matcher.add(RealVideoController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e)
            {
                Utils utils;
                // Both storage permissions are requested together. On success the flow resumes in
                // onRequestPermissionsResult, which takes the same branch as below.
                String[] permissions = {
                        Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                        Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()
                };

                utils = Utils.getInstance(RealVideoControllerTrainingActivity.this);

                if (!utils.hasPermissions(permissions)) {
                    ActivityCompat.requestPermissions(RealVideoControllerTrainingActivity.this, permissions, REQUEST_ID_PERMISSIONS);
                    return;
                }

                // The first press opens the playlist editor; once a playlist has been confirmed,
                // later presses go straight to the music display.
                if (!wasPlaylistConfigured) {
                    PlaylistFragment fragment = PlaylistFragment.newInstance();
                    changeContent(fragment);
                }
                else {
                    displayMusic();
                }
            }
        });

        matcher.add(RealVideoController.Events.SETTINGS_DIALOG_REQUESTED, new EventController.Handler()
        {
            @Override
            public void handle(Bundle e)
            {
                // The adjustment bar is offered only outside a challenge, so a challenge ride
                // keeps the coefficient it started with.
                if (challenge == null) {
                    try {
                        TrainingDialogFactory.getInstance()
                                .newTrainerAdjustmentBarDialogFragment(0, 0,
                                        currentDifficultyCoefficient, 3, getTrainer())
                                .show(getSupportFragmentManager(), Tags.TRAINER_ADJUSTMENT_BAR_DIALOG);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Builds the smoothed CSV from the raw route points and returns true only after the file is
     * written and closed. Each line holds time, distance, speed, elevation and slope. Time and
     * distance are offset by the first smoothed point's values; for example, with a first point at
     * time 12 and distance 30, a point whose getTime is 5 and getDistanceNew is 40 is written as
     * 17.000000 and 70.000000. Empty input from either step returns false before any file is
     * opened.
     */
    private boolean smoothing() {
        RacePointSmoother smoother = RacePointSmoother.getInstance();

        ArrayList<RidePoint> points = Utils.loadRealVideoPoints(this, realVideo);

        if (points == null || points.size() == 0) {
            Logging.info("No points to smooth 1");
            return false;
        }

        List<RidePoint> newPoints = smoother.getSmoothedPoints(points);

        if (newPoints == null || newPoints.isEmpty()) {
            Logging.info("No points to smooth 2");
            return false;
        }

        double initialTime = newPoints.get(0).getTime();
        double initialDistance = newPoints.get(0).getDistance();

        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(Utils.getInstance(this).getSmoothedCsvOutputFile(realVideo)));

            for (RidePoint pt : newPoints) {
                double t = initialTime + pt.getTime();
                double d = initialDistance + pt.getDistanceNew();
                double s = pt.getSpeedCalculated();
                double e = pt.getAltitudeNew();
                double p = pt.getSlopePercent();

                // Locale.US keeps the decimal separator a dot on any device, so the commas only
                // ever separate fields, as in 17.000000,70.000000,8.500000,120.000000,3.200000.
                String line = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f,%.6f\n", t, d, s, e, p);

                writer.write(line);
            }
        }
        catch (Exception e) {
            Logging.error("Error writing the smoothed RealVideo CSV file");
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (Exception e) {
                Logging.error("Error writing the smoothed RealVideo CSV file");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Non-trial users can always start. Trial users can start only while the used seconds times
     * 1000 stay below 600000: 599 seconds gives 599000 and passes, 600 gives 600000 and fails.
     * updateTotalSecondsUsed stops the ride at the same bound.
     */
    private boolean canStartTraining() {
        return !user.isInTrialMode() ||
                user.getTotalSecondsUsed() * 1000 < 600000L;
    }


    /**
     * Without a selected trainer, shows a message, finishes the activity and leaves the driver as
     * it was. Otherwise a new driver replaces any DRIVER-tagged fragment in a single transaction.
     * The factory's result must be a Fragment for the cast below.
     */
    private void initializeDriver() {
        Trainer trainer = getTrainer();

        if (trainer == null) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {}

            finish();

            return;
        }

        driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 6);

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment old = fragmentManager.findFragmentByTag(Tags.DRIVER);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (old != null) {
                fragmentTransaction.remove(old);
            }
            // The commit is asynchronous, so the fragment is attached later while initialize runs
            // right away. Exceptions from the transaction are swallowed and the driver is still
            // initialized.
            fragmentTransaction.add((Fragment) driver, Tags.DRIVER).commit();
        } catch (Exception ex) {
        }

        driver.initialize(getApplicationContext());
    }


    /**
     * Uses the fragment of each tag when the fragment manager already has one, and otherwise
     * creates and adds it. After recreation the existing headless fragments and driver are reused
     * rather than rebuilt. Only a missing driver goes through initializeDriver.
     */
    private void attachRetainedFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        playerFragment = (PlayerFragment) fragmentManager.findFragmentByTag(Tags.PLAYER_FRAGMENT);

        if (playerFragment == null) {
            playerFragment = new PlayerFragment();

            fragmentManager
                    .beginTransaction()
                    .add(playerFragment, Tags.PLAYER_FRAGMENT)
                    .commit();
        }

        challengeManagerTask = (ChallengeManagerTaskFragment) fragmentManager.findFragmentByTag(Tags.CHALLENGE_MANAGER_TASK);

        if (challengeManagerTask == null) {
            challengeManagerTask = new ChallengeManagerTaskFragment();

            fragmentManager
                    .beginTransaction()
                    .add(challengeManagerTask, Tags.CHALLENGE_MANAGER_TASK)
                    .commit();
        }

        checkAlreadyRatedTaskFragment = (CheckAlreadyRatedTaskFragment) fragmentManager.findFragmentByTag(Tags.CHECK_ALREADY_RATED_TASK);

        if (checkAlreadyRatedTaskFragment == null) {
            checkAlreadyRatedTaskFragment = new CheckAlreadyRatedTaskFragment();

            fragmentManager
                    .beginTransaction()
                    .add(checkAlreadyRatedTaskFragment, Tags.CHECK_ALREADY_RATED_TASK)
                    .commit();
        }

        uploadCommentTask = (UploadRealVideoCommentTaskFragment) fragmentManager.findFragmentByTag(Tags.UPLOAD_COMMENT_TASK);

        if (uploadCommentTask == null) {
            uploadCommentTask = new UploadRealVideoCommentTaskFragment();

            fragmentManager
                    .beginTransaction()
                    .add(uploadCommentTask, Tags.UPLOAD_COMMENT_TASK)
                    .commit();
        }

        driver = (Driver) fragmentManager.findFragmentByTag(Tags.DRIVER);

        if (driver == null) {
            initializeDriver();
        }
    }


    private void showConnectionProgress() {
        try {
            TrainingDialogFactory.getInstance()
                .newConnectionProgressDialogFragment()
                .show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the progress dialog found by tag. When none is present an empty transaction is
     * committed, and any exception is ignored.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment progressDialogFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (progressDialogFragment != null) {
                transaction.remove(progressDialogFragment);
            }

            transaction.commit();
        }
        catch (Exception e) {
        }
    }


    /**
     * Stores one sample per driver tick for the current record. Trial rides keep no samples,
     * matching startTraining, which persists the record only for non-trial users. The sample is
     * linked through record.getId(), which createHistoryRecord assigns.
     */
    private void saveSample(Bundle data) {
        if (record == null) {
            return;
        }

        if (user.isInTrialMode()) {
            return;
        }

        int seconds = data.getInt(Driver.Keys.SECONDS);
        double speed = data.getDouble(Driver.Keys.SPEED);
        int cadence = data.getInt(Driver.Keys.CADENCE);
        int cadenceTarget = data.getInt(Driver.Keys.CADENCE_TARGET);
        int heartRate = data.getInt(Driver.Keys.HEART_RATE);
        double distance = data.getDouble(Driver.Keys.DISTANCE);
        int power = data.getInt(Driver.Keys.POWER);

        HistoryRecord.Sample sample = new HistoryRecord.Sample();

        // A cadence the driver calculated rather than measured is stored as 0, so the history only
        // keeps measured cadence.
        if (data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED)) {
            sample.setCadence(0);
        }
        else {
            sample.setCadence(cadence);
        }

        sample.setCadenceTarget(cadenceTarget);
        sample.setTime(seconds);
        sample.setDistance(distance);
        sample.setHeartRate(heartRate);
        sample.setPower(power);
        sample.setSpeed(speed);
        sample.setDifficultyCoefficient(currentDifficultyCoefficient);

        HistoryHelper.getInstance(this).createSample(sample, record.getId());
    }

    /**
     * Counts trial usage one second per call, and it is called once per collected sample. When the
     * limit is reached it stops the ride and offers a license renewal.
     */
    private void updateTotalSecondsUsed() {
        if (user == null || record == null || record.getDate() == null) {
            return;
        }

        if (!user.isInTrialMode()) {
            // The user does not need this function
            return;
        }

        UserHelper helper = UserHelper.getInstance(this);

        // Compares the day of year of the ride start with today's. When they differ, for example a
        // ride started on day 100 checked on day 101, the counter is saved as 0 before the
        // increment below.
        calendar.setTime(record.getDate());

        int dayStartedTraining = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(new Date());
        int dayNow = calendar.get(Calendar.DAY_OF_YEAR);

        if (dayStartedTraining != dayNow) {
            user.setTotalSecondsUsed(0);
            helper.updateUser(user);
        }

        user.setTotalSecondsUsed(user.getTotalSecondsUsed() + 1);

        helper.updateUser(user);

        // The same 600000 bound as canStartTraining: once 600 seconds are counted, the ride stops
        // and the dialog appears.
        if (user.getTotalSecondsUsed() * 1000 >= 600000L) {
            stopTraining();

            try {
                String message = getString(R.string.message_trial_day_expired);
                TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
            }
            catch (Exception e) {}
        }
    }


    /**
     * Does one of three things. With no record it starts the connection, and the ride itself
     * begins later in onIncomingData or onPowerOffsetSelected. A paused ride resumes; a running
     * one pauses. Auto-pause and the incoming call handler reach this through the same event,
     * which pauses a running ride.
     */
    private void onStartButtonPressed() {
        if (record == null) {
            Toast.makeText(this, R.string.message_start_pedaling, Toast.LENGTH_SHORT).show();
            driver.startConnection();
        }
        else if (isPaused) {
            isPaused = false;
            driver.resumeTraining();

            RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

            if (fragment != null) {
                fragment.onTrainingStarted();
            }
        }
        else {
            isPaused = true;
            driver.pauseTraining();

            RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

            if (fragment != null) {
                fragment.onTrainingPaused();
            }
        }
    }


    /**
     * Opens a new ride record from the video, parameters and trainer. The type value 6 set here is
     * the one onActivityResult checks before attaching the video and time to a challenge.
     */
    private void startTraining() {
        hasRaceTerminatedRegularly = false;

        record = new HistoryRecord();
        record.setDate(new Date());
        record.setType(6);
        record.setTitle(realVideo.getName());
        record.setRealVideoWsId(realVideo.getWsId());

        // The record always stores the weight in kilograms; a pound value is converted first.
        double weight = parameters.getWeight();
        if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
            weight = Converters.convertPoundsToKilograms(weight);
        }
        record.setWeight(weight);

        record.setTrainerCode(getTrainer().getCode());

        // A random id is set for every record, including trial records, which are never saved to
        // the database and so never get a database id.
        String internalId = UUID.randomUUID().toString();
        record.setInternalId(internalId);

        int t = parameters.getTrainerSensorType();

        // Both Bluetooth sensor types are recorded as BLE; every other trainer sensor type is
        // recorded as ANT.
        if (t == Constants.SensorType.BLUETOOTH || t == Constants.SensorType.BTLE_TRAINER) {
            record.setConnectionType("BLE");
        }
        else {
            record.setConnectionType("ANT");
        }

        record.setOsType("AND");
        record.setOsVersion("" + Build.VERSION.SDK_INT);

        Utils utils = Utils.getInstance(this);

        String version = utils.getVersionName();
        record.setAppVersion(version);

        record.setFtp(parameters.getFtp());

        // Only non-trial rides are persisted. The user's current heart rate and power zones are
        // saved against the new history id, and that id is handed to the upload service.
        if (!user.isInTrialMode()) {
            long uid = user.getId();
            HistoryHelper helper = HistoryHelper.getInstance(this);
            helper.createHistoryRecord(record, uid);

            long historyId = record.getId();

            HeartRateZoneHelper heartRateZoneHelper = HeartRateZoneHelper.getInstance(this);
            helper.saveHrZones(heartRateZoneHelper.getHeartRateZones(uid), historyId);

            PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(this);
            helper.savePowerZones(powerZoneHelper.getPowerZones(uid), historyId);

            HistoryUploadService.saveCurrentHistoryId(historyId, this);
        }

        driver.startTraining();

        RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

        if (fragment != null) {
            fragment.onTrainingStarted();
        }
    }


    /**
     * Stops the screen, fragment and driver on every call. Evaluation, uploads, badges and
     * challenge scoring run only once per ride, when mustBeEvaluated holds. It ends either by
     * leaving the screen, when an exit was confirmed, or by offering sharing or a rating.
     */
    private void stopTraining() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

        if (fragment != null) {
            fragment.onTrainingStopped();
        }

        driver.stopTraining();

        if (!mustBeEvaluated()) {
            return;
        }

        // Marked before evaluating, so any call that arrives while this one runs skips the
        // evaluation block.
        evaluated = true;

        Evaluator evaluator = driver.createTrainingEvaluator(record);

        HistoryHelper helper = HistoryHelper.getInstance(this);

        // The evaluator reads back the samples saved under this record's id by saveSample.
        evaluator.setSamples(helper.getSamples(record.getId()));
        evaluator.evaluate();

        if (!user.isInTrialMode()) {
            Evaluator.Uploader uploader = new Evaluator.Uploader(user, record, this);
            uploader.start();

            // Post event training duration
            int duration = record.getDuration();

            Event event = Event.Builder.builder()
                    .withType("VIDEO_RIDE_EVENT")
                    .withMetric("seconds", duration)
                    .build();

            EventHelper eh = EventHelper.getInstance(getApplicationContext());
            eh.createEvent(event);
        }

        checkBadgeWin();

        // Only a ride that reached the last route point has challenge scoring enabled, set in
        // onSampleCollected, so an abandoned ride leaves the challenge unscored. A lower time
        // wins: against a challenger time of 1800, a result of 1750 wins while 1800 loses.
        if (challenge != null && record.isChallengeEnabled()) {
            // Save the challenge accordingly
            int time = record.getDuration();
            challenge.setResult(time);

            if (challenge.hasExpired()) {
                // The user was too slow
                challenge.setWon(false);
            }
            else if (challenge.getResult() >= challenge.getChallengerResult()) {
                // The user was slower than the challenger
                challenge.setWon(false);
            }
            else {
                // The user is faster
                challenge.setWon(true);
            }

            // Queued for upload with any earlier failure date cleared.
            challenge.setToUpload(true);
            challenge.setUploadFailureDate(null);
            ChallengeHelper challengeHelper = ChallengeHelper.getInstance(this);
            challengeHelper.updateChallenge(challenge);

            if (challenge.isWon()) {
                try {
                    String message = getString(R.string.message_challenge_won);
                    HistoryDialogFactory.getInstance()
                        .newMessageDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                }
                catch (Exception e) {
                }

                if (user != null) {
                    int found = user.getTotalChallengesWon();
                    found++;
                    user.setTotalChallengesWon(found);
                    UserHelper.getInstance(this).updateUser(user);

                    if (badgeServiceBinder != null) {
                        // The incremented total of won challenges is passed along with the fixed
                        // value 7 to the badge check.
                        badgeServiceBinder.checkBadges(7, found);
                    }
                }
            }
            else {
                try {
                    String message = getString(R.string.message_challenge_lost);
                    HistoryDialogFactory.getInstance()
                        .newMessageDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                }
                catch (Exception e) {}
            }
        }

        // When an exit was confirmed, onBackPressed now sees an evaluated record and leaves.
        // Otherwise the sharing dialog opens when social features are on, and the rating prompt
        // follows after a sharing choice.
        if (!isBeingDestroyed) {
            if (record != null) {
                if (parameters.isSocialEnabled()) {
                    try {
                        showSelectSharingDialog();
                    }
                    catch (Exception e) {}
                }
                else {
                    checkSuggestRating();
                }
            }
            else {
                checkSuggestRating();
            }
        }
        else {
            onBackPressed();
        }
    }

    /**
     * Loads the stored user by id and adds the ride's duration, distance and one video course to
     * its totals before asking the badge service, when connected, to check training badges.
     */
    private void checkBadgeWin(){

        UserHelper uh = UserHelper.getInstance(this);
        User u = uh.getUser(user.getId());
        u.setTotalDuration(u.getTotalDuration() + record.getDuration());
        u.setTotalDistance(u.getTotalDistance() + record.getDistance());
        u.setTotalVideoCourse(u.getTotalVideoCourse() + 1);
        uh.updateUser(u);

        if (badgeServiceBinder != null){
            badgeServiceBinder.checkTrainingBadges();
        }
    }

    /**
     * Exceptions from showing propagate; the caller in stopTraining catches them.
     */
    private void showSelectSharingDialog() {
        HistoryDialogFactory.getInstance()
            .newSelectSharingDialogFragment()
            .show(getSupportFragmentManager(), Tags.SELECT_SHARING_DIALOG);
    }


    private void showConfirmExitDialog() {
        TrainingDialogFactory.getInstance()
            .newConfirmExitDialog()
            .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
    }


    /**
     * Exit confirmed from the Back key or a navigation choice. The flag makes stopTraining finish
     * by calling onBackPressed, which then leaves or follows the pending navigation item.
     */
    @Override
    public void onExitConfirmed() {
        isBeingDestroyed = true;
        stopTraining();
    }

    /**
     * Confirmation from the stop button: the ride ends but the screen stays, continuing with
     * sharing or the rating prompt.
     */
    @Override
    public void onTrainingExitConfirmed() {
        stopTraining();
    }

    /**
     * Selections 0, 1 and 2 publish through the three sharing clients in that order. Any other
     * value, or a null message when there is no record, publishes nothing.
     */
    @Override
    public void onSharingTypeSelected(int selection) {
        String message = getSocialMessage();

        if (!TextUtils.isEmpty(message)) {
            switch (selection) {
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

        // When the challenge-after-training dialog is showing, its own callback leads to
        // checkSuggestRating, so the prompt is skipped here to avoid a second one.
        if (!isBeingDestroyed &&
                getSupportFragmentManager().findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING) == null){
            checkSuggestRating();
        }
    }


    /**
     * Builds the share text from whole minutes and average speed. For example, 125 seconds gives 2
     * minutes, and in miles mode 32.18688 km/h becomes 20 mph.
     */
    private String getSocialMessage() {
        if (record == null) {
            return null;
        }

        String unit = getString(R.string.unit_km_h);

        double avgSpeed = record.getAverageSpeed();

        if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
            avgSpeed = avgSpeed / 1.609344;
            unit = getString(R.string.unit_miles_h);
        }

        int minutes = record.getDuration() / 60;
        return getString(R.string.message_social_base_training, minutes, avgSpeed, unit);
    }


    /**
     * The first content is added without a back stack entry. Each later one replaces it and is
     * pushed, so Back restores the previous screen, such as the ride screen under the music
     * display.
     */
    private void changeContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment old = fragmentManager.findFragmentByTag(Tags.CONTENT);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (old == null) {
            fragmentTransaction.add(R.id.content_frame, fragment, Tags.CONTENT);
        }
        else {
            fragmentTransaction.replace(R.id.content_frame, fragment, Tags.CONTENT).addToBackStack(BACKSTACK);
        }

        fragmentTransaction.commit();
    }


    /**
     * True while a ride record exists that has not been evaluated; the Back key and navigation use
     * it to ask for confirmation first.
     */
    private boolean mustBeEvaluated() {
        return record != null && !evaluated;
    }


    /**
     * Clears first so a reload never duplicates points; a null result leaves the list empty.
     */
    private void loadCSV() {
        points.clear();

        ArrayList<RealVideo.Point> loaded = Utils.loadRealVideoSmoothedPoints(this, realVideo);

        if (loaded != null) {
            points.addAll(loaded);
        }

        Logging.debug("Caricamento CSV completato, " + points.size() + " punti");
    }

    /**
     * Keeps only the loaded elements that are RealVideo.Point instances; any other RidePoint is
     * dropped.
     */
    private void loadRawCSV() {
        points.clear();

        ArrayList<RidePoint> loaded = Utils.loadRealVideoPoints(this, realVideo);

        if (loaded != null) {
            for (RidePoint point : loaded) {
                if (point instanceof RealVideo.Point) {
                    points.add((RealVideo.Point) point);
                }
            }
        }

        Logging.debug("Caricamento CSV completato, " + points.size() + " punti");
    }

    // Activity lifecycle

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A chosen opponent becomes a challenge launched through the task fragment when the
            // user, trainer and record are present; the result arrives in onChallengeLaunched. A
            // cancelled choice goes straight to the rating prompt.
            case SELECT_USER_TO_CHALLENGE_REQUEST_ID:
                if (resultCode == RESULT_OK) {
                    Trainer trainer = getTrainer();
                    User user1 = data.getParcelableExtra(Constants.Extras.USER);

                    if (user1 != null && trainer != null && record != null) {
                        Challenge challenge = new Challenge();

                        challenge.setUserWsId(user1.getWsId());
                        challenge.setTrainerCode(trainer.getCode());

                        // Video and time are attached only for records of type 6, which
                        // startTraining always sets.
                        if (record.getType() == 6) {
                            challenge.setRealvideoWsId(realVideo.getWsId());
                            challenge.setChallengerResult(record.getDuration());
                        }

                        Bundle args = new Bundle();
                        args.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 1);
                        // The field user, the current rider, goes in as the task's user, while the
                        // challenge carries the chosen opponent's web id.
                        args.putParcelable(ChallengeManagerTaskFragment.Keys.USER, user);
                        args.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);

                        challengeManagerTask.execute(args);
                    }
                }
                else {
                    checkSuggestRating();
                }
                break;

        }

        // Every result, whatever its request code, is also forwarded to the Facebook client and
        // the navigation drawer.
        facebookClient.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context through LocaleHelper so the activity resolves resources with the
        // locale it supplies.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * The order matters. User and parameters are loaded first because getTrainer, the slope parser
     * and the sharing clients depend on them. The matcher is built before fragments can send
     * events, and the headless fragments are attached before the fresh-start path uses the rating
     * check task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on the first creation; after recreation it holds the bundle saved by
        // onSaveInstanceState.
        Bundle state = StateFragment.getState(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DrawerLayout drawerLayout;

        // With no stored user id, 0 is used for both the user and parameters lookups.
        long userId = prefs.getLong(Constants.SharedPreferences.USER_ID, 0);

        setContentView(R.layout.v2_activity_realvideo_controller);

        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        mechanicalTrainerSlopeUtil = new SlopeParser(getTrainer(), this);
        playlistParser = new PlaylistParser(user, this);

        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();

        facebookClient = factory.createFacebookClient(this, user);
        twitterClient = factory.createTwitterClient(this, (WebView) findViewById(R.id.twitter_webview), user);
        googlePlusClient = factory.createGooglePlusClient(this, user);

        initalizeMatcher();

        attachRetainedFragments();

        // Only a fresh start creates the training content, since after recreation the fragment
        // manager already restores the CONTENT fragment.
        if (state == null) {
            menuId = 2;

            Intent intent = getIntent();

            if (intent != null) {
                menuId = intent.getIntExtra(EXTRA_MENU_ID, 2);

                // Both branches read the video; only a challenge start also reads the challenge to
                // ride against.
                if (Constants.Actions.START_CHALLENGE.equals(intent.getAction())) {
                    realVideo = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
                    challenge = intent.getParcelableExtra(Constants.Extras.CHALLENGE);
                }
                else {
                    realVideo = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
                }
            }

            RealVideoTrainingFragment fragment = RealVideoTrainingFragment.newInstance(parameters);
            changeContent(fragment);

            currentDifficultyCoefficient = DEFAULT_START_DIFFICULTY_COEFFICIENT;
            PlaylistParser.PlaylistInfo playlistInfo = playlistParser.loadPlaylist();

            if (playlistInfo != null) {
                selectedAlbums.addAll(playlistInfo.getAlbumIds());
                selectedSongs.addAll(playlistInfo.getSongIds());
                selectedVideos.addAll(playlistInfo.getVideoIds());
            }

            Bundle args = new Bundle();

            args.putParcelable(CheckAlreadyRatedTaskFragment.Keys.USER, user);
            args.putParcelable(CheckAlreadyRatedTaskFragment.Keys.VIDEO, realVideo);

            // Asks whether this user already rated this video; the answer arrives in
            // hasAlreadyRated.
            checkAlreadyRatedTaskFragment.execute(args);
        }
        else {
            // Restores every field that onSaveInstanceState wrote, including a running ride's
            // record, so a ride survives recreation.
            realVideo = state.getParcelable(Keys.REAL_VIDEO);
            currentDistance = state.getDouble(Keys.CURRENT_DISTANCE);
            evaluated = state.getBoolean(Keys.EVALUATED);
            isBeingDestroyed = state.getBoolean(Keys.IS_BEING_DESTROYED);
            record = state.getParcelable(Keys.RECORD);
            mechanicalTrainerLevel = state.getInt(Keys.MECHANICAL_TRAINER_LEVEL);
            isPaused = state.getBoolean(Keys.IS_PAUSED);
            wasPlaylistConfigured = state.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
            startingKmDistanceOffset = state.getDouble(Keys.STARTING_KM_DISTANCE_OFFSET);
            menuId = state.getInt(Keys.MENU_ID);
            challenge = state.getParcelable(Keys.CHALLENGE);
            challengeAlertShown = state.getBoolean(Keys.CHALLENGE_ALERT_SHOWN);
            nextNavigationItemId = state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            currentDifficultyCoefficient = state.getInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT);
            hasAlreadyRated = state.getBoolean(Keys.HAS_ALREADY_RATED);
            hasRaceTerminatedRegularly = state.getBoolean(Keys.HAS_RACE_TERMINATED_REGULARLY);

            {
                // onSaveInstanceState always writes the three arrays, possibly empty. Each is
                // boxed back into the live selection list.
                long[] a = state.getLongArray(Keys.SELECTED_ALBUMS);
                List<Long> k = new ArrayList<>(a.length);

                for (long l : a) {
                    k.add(l);
                }

                selectedAlbums.addAll(k);
            }

            {
                long[] a = state.getLongArray(Keys.SELECTED_SONGS);
                List<Long> k = new ArrayList<>(a.length);

                for (long l : a) {
                    k.add(l);
                }

                selectedSongs.addAll(k);
            }

            {
                long[] a = state.getLongArray(Keys.SELECTED_VIDEOS);
                List<Long> k = new ArrayList<>(a.length);

                for (long l : a) {
                    k.add(l);
                }

                selectedVideos.addAll(k);
            }
        }

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Uses the menu id from the intent or the restored state to mark the current drawer entry.
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, menuId);

        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        {
            // Both services stay bound for the activity's lifetime and are unbound in onDestroy;
            // their binders stay null until the connections report in.
            Intent service = new Intent(this, RealVideoDownloadService.class);
            bindService(service, realVideoDownloadServiceConn, BIND_AUTO_CREATE);
        }

        {
            Intent service = new Intent(this, BadgeService.class);
            bindService(service, badgeServiceConn, BIND_AUTO_CREATE);
        }

        incomingCallListener = IncomingCallListener.newInstance(this);
        incomingCallListener.setDelegate(new IncomingCallListener.Delegate()
        {
            @Override
            public void onIncomingCall()
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RealVideoControllerTrainingActivity.this);
                boolean enabled = false;

                if (preferences != null) {
                    enabled = preferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, false);
                }

                // A call pauses the ride only when the preference is on, a ride is running and the
                // driver is not already paused, so a call never resumes a paused ride.
                if (enabled && record != null && driver != null && !driver.isPaused()) {
                    Bundle b = Events.make(Events.START_BUTTON_PRESSED);
                    handleEvent(b);
                }
            }
        });

        incomingCallListener.attach();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reloads the user so changes made while the activity was stopped are seen.
        if (user != null) {
            UserHelper uh = UserHelper.getInstance(this);
            user = uh.getUser(user.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils utils;

        if (requestCode == REQUEST_ID_PERMISSIONS) {
            utils = Utils.getInstance(this);
            boolean granted = utils.checkPermissionResults(grantResults);

            // A denial does nothing; granted permissions continue exactly as the music button
            // would.
            if (!granted) {
                return;
            }

            if (!wasPlaylistConfigured) {
                PlaylistFragment fragment = PlaylistFragment.newInstance();
                changeContent(fragment);
            }
            else {
                displayMusic();
            }
        }
    }

    /**
     * Checks in order: pop the music or playlist screen, close help, ask for confirmation when a
     * ride still needs evaluation, or else leave. Leaving counts a successful training when the
     * ride finished regularly and clears the record.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getContent(Fragment.class);

        if (fragment instanceof MusicDisplayFragment || fragment instanceof PlaylistFragment) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        if (isShowingHelp()) {
            hideHelp();
            return;
        }

        if (mustBeEvaluated()) {
            showConfirmExitDialog();
        }
        else {
            if (hasRaceTerminatedRegularly) {
                AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
            }

            record = null;

            // A navigation item chosen during the ride is followed now that the ride is closed,
            // and this activity finishes.
            if (nextNavigationItemId != -1) {
                navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                finish();
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            Utils.getInstance(this).setOrientation(this);

            // Pops only when more than one entry is stacked; otherwise the default back handling
            // applies, with any exception it throws printed and ignored.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            }
            else {
                try {
                    super.onBackPressed();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pops the top back stack entry, which is the help overlay when isShowingHelp reported it.
     */
    private void hideHelp() {
        FragmentManager manager = getSupportFragmentManager();

        if (manager.getBackStackEntryCount() >= 1) {
            manager.popBackStack();
        }
    }

    private boolean isShowingHelp() {
        FragmentManager manager = getSupportFragmentManager();

        Fragment helpFragment = manager.findFragmentByTag(Tags.HELP);

        return helpFragment != null;
    }

    /**
     * Each receiver registered here is removed in onPause, so the registrations stay balanced
     * across pause and resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        broadcastManager.registerReceiver(channelNotAvailableReceiver,
                new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE));

        broadcastManager.registerReceiver(historyPostedReceiver,
                new IntentFilter(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING));

        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();

        // Shows the challenger's time once per activity state. For example, 3725 seconds splits
        // into 1 hour, 2 minutes and 5 seconds and reads 01:02:05.
        if (challenge != null && !challengeAlertShown) {
            int time = challenge.getChallengerResult();
            int hours = time / 3600;

            time = time % 3600;

            int minutes = time / 60;
            int seconds = time % 60;

            String sHours, sMinutes, sSeconds;

            if (hours < 10) {
                sHours = String.format("%02d", hours);
            }
            else {
                sHours = "" + hours;
            }

            sMinutes = String.format("%02d", minutes);
            sSeconds = String.format("%02d", seconds);

            String s = sHours + ":" + sMinutes + ":" + sSeconds;
            String message = getString(R.string.message_challenge_time) + " " + s;

            ChallengeDialogFactory.getInstance()
                .newMessageDialogFragment(message)
                .show(getSupportFragmentManager(), Tags.CHALLENGE_MESSAGE_DIALOG);
            challengeAlertShown = true;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver,
                new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    /**
     * Each unregister sits in its own try, so one failure does not leave the others registered.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        try {
            broadcastManager.unregisterReceiver(channelNotAvailableReceiver);
        }
        catch (Exception ex) {
        }

        try {
            broadcastManager.unregisterReceiver(historyPostedReceiver);
        }
        catch (Exception ex) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        super.onPause();
    }

    /**
     * Undoes the two service bindings and the call listener set up in onCreate.
     */
    @Override
    protected void onDestroy() {
        unbindService(realVideoDownloadServiceConn);
        unbindService(badgeServiceConn);

        if (incomingCallListener != null) {
            incomingCallListener.detach();
            incomingCallListener = null;
        }

        super.onDestroy();
    }

    /**
     * Every controller event goes through the matcher filled in initalizeMatcher.
     */
    @Override
    public void handleEvent(Bundle data)
    {
        matcher.process(data);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * The state goes to StateFragment, not the passed Bundle, and onCreate reads it back from
     * there. The lists are flattened to long arrays because a Bundle stores primitive arrays
     * directly.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        Bundle out = new Bundle();
        out.putParcelable(Keys.RECORD, record);
        out.putParcelable(Keys.REAL_VIDEO, realVideo);
        out.putDouble(Keys.CURRENT_DISTANCE, currentDistance);
        out.putBoolean(Keys.EVALUATED, evaluated);
        out.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        out.putParcelable(Keys.RECORD, record);
        out.putInt(Keys.MECHANICAL_TRAINER_LEVEL, mechanicalTrainerLevel);
        out.putBoolean(Keys.IS_PAUSED, isPaused);
        out.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED, wasPlaylistConfigured);
        out.putDouble(Keys.STARTING_KM_DISTANCE_OFFSET, startingKmDistanceOffset);
        out.putInt(Keys.MENU_ID, menuId);
        out.putParcelable(Keys.CHALLENGE, challenge);
        out.putBoolean(Keys.CHALLENGE_ALERT_SHOWN, challengeAlertShown);
        out.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        out.putInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT, currentDifficultyCoefficient);
        out.putBoolean(Keys.HAS_ALREADY_RATED, hasAlreadyRated);
        out.putBoolean(Keys.HAS_RACE_TERMINATED_REGULARLY, hasRaceTerminatedRegularly);

        {
            long[] a = new long[selectedAlbums.size()];

            for (int k = 0; k < selectedAlbums.size(); ++k) {
                a[k] = selectedAlbums.get(k);
            }

            out.putLongArray(Keys.SELECTED_ALBUMS, a);
        }

        {
            long[] a = new long[selectedSongs.size()];

            for (int k = 0; k < selectedSongs.size(); ++k) {
                a[k] = selectedSongs.get(k);
            }

            out.putLongArray(Keys.SELECTED_SONGS, a);
        }

        {
            long[] a = new long[selectedVideos.size()];

            for (int k = 0; k < selectedVideos.size(); ++k) {
                a[k] = selectedVideos.get(k);
            }

            out.putLongArray(Keys.SELECTED_VIDEOS, a);
        }

        StateFragment.saveState(out, this);
    }

    // Service connections

    private final ServiceConnection badgeServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Null while disconnected; the challenge and badge code checks for null before asking
            // it to check badges.
            badgeServiceBinder = (BadgeService.Binder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            badgeServiceBinder = null;
        }
    };

    private final ServiceConnection realVideoDownloadServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Used by isDownloading and pause, which do nothing useful while this is null.
            realVideoDownloadServiceBinder = (RealVideoDownloadService.Binder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            realVideoDownloadServiceBinder = null;
        }
    };

    // Broadcast receivers

    private final BroadcastReceiver historyPostedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Offers a challenge after the upload only for a ride whose challenge was enabled,
            // meaning it reached the end, and only when that dialog is not already open.
            if (!Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING.equals(intent.getAction())) {
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            if (record != null && fragmentManager.findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING) == null) {
                if (record.isChallengeEnabled()) {
                    showChallengePopup();
                }
            }
        }
    };

    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the user and refreshes the drawer entries when the enabled functions change.
            UserHelper uh = UserHelper.getInstance(RealVideoControllerTrainingActivity.this);
            user = uh.getUser(user.getId());

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }
        }
    };

    // Public interface

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public boolean isDownloading(RealVideo realVideo) {
        // Reports false while the download service is not bound.
        return realVideoDownloadServiceBinder != null && realVideoDownloadServiceBinder.isDownloading(realVideo);
    }

    @Override
    public void pause(RealVideo realVideo) {
        if (realVideoDownloadServiceBinder != null) {
            realVideoDownloadServiceBinder.pause(realVideo);
        }
    }

    /**
     * During a ride, the chosen item is stored and an exit confirmation is requested;
     * onBackPressed follows the item after the ride is closed. With no ride, navigation happens at
     * once and this activity finishes.
     */
    @Override
    public void onItemSelected(int itemId) {
        if (mustBeEvaluated()) {
            nextNavigationItemId = itemId;
            TrainingDialogFactory.getInstance()
                    .newConfirmExitDialog()
                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        }
        else {
            navigationDrawer.handleItemSelection(itemId, this);
            finish();
        }
    }

 // Driver listener

    @Override
    public List<RealVideo.Point> getPoints() {
        // Returns the live list itself, so later loads are seen by the caller.
        return points;
    }

    @Override
    public Trainer getTrainer() {
        TrainerHelper helper = TrainerHelper.getInstance(this);
        // Looks the trainer up on every call; with no user the id 0 is used.
        return helper.getTrainer(user != null ? user.getTrainerId() : 0);
    }

    @Override
    public boolean isTrainingRunning() {
        // Stays true while paused and until reset or onBackPressed clears the record.
        return record != null;
    }

    @Override
    public RealVideo getRealVideo() {
        return realVideo;
    }

    @Override
    public double getCurrentSlope() {
        // Must ask the current Realvideo point
        double slope = 0d;
        // Returns 0 when no training fragment is shown or it has no current point.
        RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

        if (fragment != null && fragment.getRealVideoPoint() != null) {
            slope = fragment.getRealVideoPoint().getSlopePercent();
        }

        return slope;
    }

    @Override
    public void calculateTrainerLevel(double slope) {
        // The fragment is told only when the level actually changes, not on every call.
        int currentLevel = mechanicalTrainerSlopeUtil.getLevelForCurrentSlope(slope);

        if (mechanicalTrainerLevel != currentLevel) {
            mechanicalTrainerLevel = currentLevel;
            RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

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
    public int getDifficultyCoefficient() {
        return currentDifficultyCoefficient;
    }

    @Override
    public void onAdjustmentBarValueChanged(int difficultyCoefficient) {
        // The chosen coefficient is stored with every later sample and is kept across reset.
        currentDifficultyCoefficient = difficultyCoefficient;
    }

    @Override
    public void onConnectionStarted() {
        showConnectionProgress();
    }

    @Override
    public void onConnectionAborted() {}

    /**
     * Hides the connection progress in any case. On a connection it saves the power CTF flag and
     * either asks for a power offset, with the ride starting in onPowerOffsetSelected, or starts
     * the ride now. Otherwise it shows a message chosen by sensor type and device ANT support.
     */
    @Override
    public void onIncomingData(boolean connected) {
        hideConnectionProgress();

        if (connected) {
            if (parameters != null) {
                parameters.setPowerCTF(driver.isPowerCtf());
            }

            if (driver.mustRequestPowerOffset()) {
                requestPowerOffset();
            }
            else {
                startTraining();
            }

            // Parameters are saved whichever way the ride starts, so the CTF flag set above is
            // persisted.
            if (parameters != null) {
                long uid = user != null ? user.getId() : 0;
                ParametersHelper.getInstance(this).updateParameters(parameters, uid);
            }
        }
        else {
            try {
                int sensorType = parameters.getTrainerSensorType();

                if (sensorType == Constants.SensorType.ANT || sensorType == Constants.SensorType.ANT_FE) {
                    if (AntSupportChecker.hasAntFeature(this)) {
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {}
        }

    }

    /**
     * Saves the offset, marks it as set, passes it to the driver and then starts the ride that was
     * waiting for it.
     */
    @Override
    public void onPowerOffsetSelected(int offset) {
        if (parameters != null) {
            long uid = user != null ? user.getId() : 0;
            parameters.setPowerOffset(offset);
            parameters.setHasPowerOffset(true);
            ParametersHelper.getInstance(this).updateParameters(parameters, uid);
        }

        if (driver != null) {
            driver.setPowerOffset(offset);
        }

        startTraining();
    }

    @Override
    public void onPowerOffsetRejected() {
        // Without an offset the connection is dropped and no record is created, so the next start
        // button press connects again.
        if (driver != null) {
            driver.abortConnection();
        }
    }

    /**
     * The dialog starts from the stored offset, or 0 without parameters.
     */
    private void requestPowerOffset() {
        try {
            int offset = 0;
            if (parameters != null) {
                offset = parameters.getPowerOffset();
            }

            TrainingDialogFactory.getInstance().newSelectPowerCTFOffsetDialogFragment(offset)
                    .show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        }
        catch (Exception e) {}
    }

    /**
     * Only the offset changes here; the driver's own distance is unaffected.
     */
    @Override
    public void onStartingKilometerSelected(double km)
    {
        startingKmDistanceOffset = km * 1000;
    }

    /**
     * Handles one driver sample in this order: auto-pause check, sample storage, trial time,
     * record totals, fragment updates, end-of-route detection and music display.
     */
    @Override
    public void onSampleCollected(Bundle data) {
        // Seconds since the speed was last non-zero, per the driver; 0 when there is no driver.
        long idleTime = driver != null ? driver.getSecondsSinceLastNonNullSpeeed() : 0l;
        boolean enabled = false;
        boolean needsToShowPausedDialog = true;
        long time = 0;
        SharedPreferences prefs = null;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs != null) {
            enabled = prefs.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, false);
            time = prefs.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0l);
            // Despite its name, this holds whether the auto-pause notice has already been shown,
            // defaulting to false.
            needsToShowPausedDialog = prefs.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SHOWN, false);
        }

        // With the preference on and a limit of 30 seconds, an idle time of 31 triggers; a limit
        // of 0 disables the check. The ride is paused through the same event as the start button.
        if (enabled && time != 0 && idleTime > time) {
            // The notice appears only once, because the preference is set to true before it is
            // shown the first time.
            if (!needsToShowPausedDialog) {
                prefs.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SHOWN, true).apply();

                try {
                    String message = getString(R.string.autopausedialog_message);

                    HistoryDialogFactory.getInstance()
                            .newMessageDialogFragment(message)
                            .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Bundle params = Events.make(Events.START_BUTTON_PRESSED);
            handleEvent(params);
        }

        saveSample(data);
        // Runs after the sample is saved, and may stop the ride when the trial limit is reached.
        updateTotalSecondsUsed();

        currentDistance = data.getDouble(Driver.Keys.DISTANCE);
        int calories = data.getInt(Driver.Keys.CALORIES);
        double normalizedPower = data.getDouble(Driver.Keys.NORMALIZED_POWER);

        if (record != null) {
            record.setCalories(calories);
            record.setNormalizedPower(normalizedPower);
        }

        // The position along the route: for example, a driver distance of 1200 with a 2500 offset
        // gives 3700.
        double effectiveDistance = currentDistance + startingKmDistanceOffset;

        RealVideoTrainingFragment fragment = getContent(RealVideoTrainingFragment.class);

        if (fragment != null) {
            fragment.onDistanceChanged(effectiveDistance);
            fragment.displayData(data);
            fragment.adjustVideoRate(
                    data.getDouble(Driver.Keys.SPEED),
                    data.getInt(Driver.Keys.SECONDS),
                    effectiveDistance,
                    startingKmDistanceOffset
            );
        }

        // The ride ends when the effective distance reaches the distance of the last loaded point.
        // The flags are set before stopTraining() so that reset() and onBackPressed() count this
        // ride as a regularly finished one and its challenge result is saved. With no points
        // loaded, this never triggers.
        if (!points.isEmpty() && effectiveDistance >= points.get(points.size() - 1).getDistance()) {
            hasRaceTerminatedRegularly = true;
            record.setChallengeEnabled(true);
            stopTraining();
        }

        // The music display gets the same sample data when it is the current content.
        MusicDisplayFragment musicFragment = getContent(MusicDisplayFragment.class);

        if (musicFragment != null) {
            musicFragment.displayData(data);
        }
    }

    @Override
    public void onGoToPremiumSelected() {
        // Opens the premium screen through the drawer and closes this activity.
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, this);
        finish();
    }

 // Playlist management

    @Override
    public Collection<Long> getSelectedAlbums() {
        // Returns the live selection lists so the playlist fragment edits them in place.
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
     * Marks the playlist as configured, reloads the player and stores the selection. The
     * popBackStack inside onBackPressed and the commit in displayMusic are queued in that order,
     * so the music display replaces the screen under the playlist.
     */
    @Override
    public void onPlaylistConfirmed() {
        wasPlaylistConfigured = true;

        playerFragment.refreshPlaylist(selectedSongs, selectedVideos);

        PlaylistParser.PlaylistInfo i = new PlaylistParser.PlaylistInfo(selectedAlbums, selectedSongs, selectedVideos);
        playlistParser.savePlaylist(i);

        onBackPressed();
        displayMusic();
    }


    private void displayMusic()
    {
        MusicDisplayFragment fragment = MusicDisplayFragment.newInstance(parameters);
        // The player sends its updates to the new display through this delegate.
        playerFragment.setDelegate(fragment);
        changeContent(fragment);
    }

    /**
     * The player is closed and its delegate cleared before the display is popped, so no updates
     * reach a removed fragment.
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
    public void onSurfaceLoaded(SurfaceView surfaceView) {
        // Hands the surface view to the player fragment to draw on.
        playerFragment.setSurface(surfaceView);
    }

    @Override
    public void onPlaylistCanceled() {
        onBackPressed();
    }

 // Player
    @Override
    public TrackInfo getCurrentTrackInfo() {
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

    @Override
    public boolean isInChallengeMode() {
        // True whenever a challenge was passed in by the intent or restored, until reset clears
        // it.
        return challenge != null;
    }


    // Challenge support

    @Override
    public void onChallengeOperationStarted() {
    }

    @Override
    public void onChallengeAccepted(Challenge challenge, WsException exception) {
        // Nothing to do for now with the RealVideo controller activity
    }

    @Override
    public void onChallengeRejected(Challenge challenge, WsException exception) {
        // Nothing to do for now with the RealVideo controller activity
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Opens the received challenges list and finishes this activity.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onChallengeAfterTrainingSelected(boolean positive) {
        // Yes opens the opponent picker, whose result comes back to onActivityResult; no goes
        // straight to the rating prompt.
        if (positive) {
            Intent intent = new Intent(this, ChallengeControllerActivity.class);
            intent.putExtra(ChallengeControllerActivity.EXTRA_TO_SELECT_USER, true);
            startActivityForResult(intent, SELECT_USER_TO_CHALLENGE_REQUEST_ID);
        }
        else {
            checkSuggestRating();
        }
    }

    @Override
    public void onChallengeLaunched(Challenge challenge, WsException exception)
    {
        // A failure shows the exception's message when it has one, or a default message otherwise.
        // A success adds one launched challenge, saves the user and checks badges. Both outcomes
        // end with the rating prompt and reset.
        if (exception != null) {
            try {
                String message = getString(R.string.message_challenge_launch_failed);

                if (!TextUtils.isEmpty(exception.getMessage())) {
                    message = exception.getMessage();
                }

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
                int found = user.getTotalChallengesLaunched();
                found++;
                user.setTotalChallengesLaunched(found);
                UserHelper.getInstance(this).updateUser(user);

                if (badgeServiceBinder != null) {
                    // The incremented total of launched challenges is passed along with the fixed
                    // value 6 to the badge check.
                    badgeServiceBinder.checkBadges(6, found);
                }
            }
        }

        checkSuggestRating();
    }

    @Override
    public boolean canBeRated() {
        return false;
    }

    @Override
    public RealVideoSearchCriteria getCriteria()
    {
        // Not needed here
        return null;
    }

    @Override
    public boolean isLoadingVideoList()
    {
        return false;
    }

    @Override
    public void onCommentUploadStarted() {}

    @Override
    public void hasAlreadyRated(boolean hasAlreadyRated) {
        // Result of the already-rated check started in onCreate.
        this.hasAlreadyRated = hasAlreadyRated;
    }

    @Override
    public void onRatingAdded(RealVideo.Comment comment) {
        Bundle args = new Bundle();

        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.COMMENT, comment);
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        VideoDetailFragment fragment2 = getContent(VideoDetailFragment.class);

        // A detail screen's video is used when one is the current content, otherwise the video
        // ridden here.
        RealVideo video = fragment != null ? fragment.getRealVideo() : realVideo;

        // VideoDetailFragment takes precedence. If neither detail screen is the current content,
        // the video ridden here is rated.
        if (fragment2 != null) {
            video = fragment2.getRealVideo();
        }

        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.REALVIDEO, video);
        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.USER, user);

        // The upload result returns through onCommentUploaded.
        uploadCommentTask.execute(args);
    }

    @Override
    public void onCommentUploaded(RealVideo.Comment comment, boolean success) {
        // Only a successful upload marks the video as rated; the screen is reset either way.
        if (success) {
            hasAlreadyRated = true;
        }

        reset();
    }
}
