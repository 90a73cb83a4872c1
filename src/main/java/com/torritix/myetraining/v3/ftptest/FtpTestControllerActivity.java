/*
 * Runs one FTP test session and the music, help and navigation screens around it. Main content is
 * swapped in the content frame under one tag. Headless fragments for the driver, player and
 * settings upload are found again by tag after recreation. UI events arrive through handleEvent
 * and the matcher. One handler asks the driver to connect; onIncomingData then starts training
 * directly or after a power-offset dialog. Each driver sample is stored against the HistoryRecord,
 * advances the phase and total counters and is forwarded to the visible fragment. On reaching
 * phase 6 the FTP is computed from stored samples, and stopTraining evaluates, uploads and resets
 * once per record.
 */
package com.torritix.myetraining.v3.ftptest;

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
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.DriverFactory;
import com.torritix.myetraining.driver.ftptest.FtpTestDriverFragment;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.parser.json.PlaylistParser;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.task.UpdateUserSettingsTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.music.MusicDisplayFragment;
import com.torritix.myetraining.v2.music.PlayerFragment;
import com.torritix.myetraining.v2.music.PlaylistFragment;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.trainingtest.TrainingTestController;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.apprating.AppRateHelper;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.dialog.FtpTestDialogFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FtpTestControllerActivity extends FragmentActivity implements FtpTestController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        ChallengeNotificationFragment.Callbacks,
        PlaylistFragment.PlaylistFragmentCallbacks,
        MusicDisplayFragment.MusicDisplayCallbacks,
        FtpTestDriverFragment.DriverListener,
        TrainingDialogFactory.SelectPowerCTFOffsetCallbacks,
        TrainingDialogFactory.TrainingDialogCallbacks,
        TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        FtpTestDialogFactory.FtpResultCallbacks, TrainingDialogFactory.LicenseRenewalCallbacks {
    /**
     * Back stack name shared by changeContent and showHelp, so content swaps and help overlays are
     * pushed under the same entry name.
     */
    private static final String BACKSTACK = FtpTestControllerActivity.class.getName() + ".backstack";
    /**
     * Derives the Keys and Tags strings below from this class, so they cannot clash with keys of
     * other screens using the same StateFragment or FragmentManager.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(FtpTestControllerActivity.class);
    /**
     * Request code for the storage permission request made by the music handler;
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1002;
    /**
     * Reused by updateTotalSecondsUsed to turn the record date and the current date into
     * day-of-year values; each call resets its time before reading.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Dispatches the bundles passed to handleEvent to the handlers registered in
     * initializeMatcher.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    /**
     * Registered in onResume and unregistered in onPause. It warns only when the belt or the
     * trainer is configured as an ANT sensor with a non-empty address.
     */
    private final BroadcastReceiver channelNotAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception, including one raised while parameters is not yet loaded, is printed
            // and dropped, so a late broadcast cannot crash the screen.
            try {
                if ((parameters.getBeltSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getBeltAddress())) || (parameters.getTrainerSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getTrainerAddress()))) {
                    Toast.makeText(FtpTestControllerActivity.this, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * -1 means no phase has been reported by the driver yet; reset puts it back to -1 for the next
     * test.
     */
    private int currentPhase = -1;
    /**
     * Fires when the license service reports changed enabled functions. It reloads the user from
     * the database first, so refreshItems builds the drawer from the new user data.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            user = UserHelper.getInstance(FtpTestControllerActivity.this).getUser(user.getId());
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }
        }
    };
    /**
     * Loaded in onCreate for the stored user id. It is shared with the driver factory, the music
     * display and the settings upload, and its FTP and power offset are changed and persisted
     * here.
     */
    private Parameters parameters;
    /**
     * The current test's history record. It is non-null from startTraining until stopTraining
     * evaluates and reset clears it; together with evaluated it decides whether leaving needs
     * confirmation.
     */
    private HistoryRecord record;
    private PlaylistParser playlistParser;
    /**
     * Headless fragment that owns playback. All music callbacks below delegate to it, so it must
     * be attached before any of them run.
     */
    private PlayerFragment playerFragment;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    private UpdateUserSettingsTaskFragment updateUserSettingsTask;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * The binder is stored only while the badge service is connected; checkBadgeWin skips the
     * badge check while it is null.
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
    private BadgeService.Binder badgeServiceBinder;
    /**
     * Drawer item chosen while a test was still unevaluated, or -1. onBackPressed performs the
     * pending navigation once the test no longer needs evaluation.
     */
    private int nextNavigationItemId = -1;
    /**
     * Set by stopTraining before evaluating, so one record is evaluated at most once even if
     * stopTraining runs again.
     */
    private boolean evaluated;
    /**
     * Set by onExitConfirmed. It makes stopTraining leave the screen through onBackPressed instead
     * of resetting for another test.
     */
    private boolean isBeingDestroyed;
    private boolean wasPlaylistConfigured;
    /**
     * Resistance level shown for mechanical trainers. It starts at the trainer's minimum level,
     * may be replaced by the trainer's FTP test level, and is changed by the level-changed event.
     */
    private int mechanicalTrainerLevel;
    /**
     * Last SECONDS value reported by the driver; it is kept across recreation in the saved state.
     */
    private int sampleCount;
    /**
     * Samples received since the last phase change. It is counted up once per sample and set to 0
     * by onPhaseUpdated and reset.
     */
    private int secondsOfPhase;
    /**
     * Countdown for the whole test. startTraining seeds it with the duration without recovery,
     * each sample lowers it by one without going below 0, and phase 6 replaces it with that
     * phase's duration.
     */
    private int remainingSeconds;
    private boolean hasTestTerminatedRegularly = false;
    /**
     * When set, the connect handler no longer refuses to start because no heart-rate belt is
     * paired.
     */
    private boolean debugMode;
    /**
     * Either the retained fragment found by tag or a new one from initializeDriver; getDriver
     * exposes it only when it is an FtpTestDriverFragment.
     */
    private Driver driver;
    private User user;

    /**
     * Playlist selection as ids. It is filled from the saved playlist on a fresh start or from
     * saved state on recreation, and persisted by onPlaylistConfirmed.
     */
    private ArrayList<Long> selectedAlbums = new ArrayList<>();
    private ArrayList<Long> selectedSongs = new ArrayList<>();
    private ArrayList<Long> selectedVideos = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity, such as getString, goes through the context
        // returned by LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is kept in StateFragment, not in savedInstanceState. It is null on a first
        // launch, which selects the fresh-start branch below.
        Bundle state = StateFragment.getState(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no user id has been stored, 0 is used as the id for both the user and the parameter
        // lookups.
        long userId = prefs.getLong(Constants.SharedPreferences.USER_ID, 0);

        // Orientation is applied before the layout is inflated.
        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v3_activity_ftp_test_controller);
        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        playlistParser = new PlaylistParser(user, this);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, -1);

        // Fresh start: changeContent adds FtpTestFragment without a back stack entry because no
        // MAIN fragment exists yet. The level falls back to 0 when no trainer is selected.
        if (state == null) {
            changeContent(FtpTestFragment.newInstance(userId));
            mechanicalTrainerLevel = 0;
            Trainer trainer = getTrainer();

            if (null != trainer) {
                mechanicalTrainerLevel = trainer.getMinLevel();
            }
            // A null playlist leaves all three selections empty.
            PlaylistParser.PlaylistInfo playlistInfo = playlistParser.loadPlaylist();

            if (playlistInfo != null) {
                this.selectedAlbums.addAll(playlistInfo.getAlbumIds());
                this.selectedSongs.addAll(playlistInfo.getSongIds());
                this.selectedVideos.addAll(playlistInfo.getVideoIds());
            }
        } else {
            // Restores each field with the same keys written by onSaveInstanceState. The id lists
            // come back as long arrays, and onSaveInstanceState writes all three arrays even when
            // they are empty.
            evaluated = state.getBoolean(Keys.EVALUATED);
            isBeingDestroyed = state.getBoolean(Keys.IS_BEING_DESTROYED);
            mechanicalTrainerLevel = state.getInt(Keys.MECHANICAL_TRAINER_LEVEL);
            currentPhase = state.getInt(Keys.CURRENT_PHASE);
            record = state.getParcelable(Keys.RECORD);
            sampleCount = state.getInt(Keys.SAMPLE_COUNT);
            wasPlaylistConfigured = state.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
            nextNavigationItemId = state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            secondsOfPhase = state.getInt(Keys.SECONDS_OF_PHASE);
            remainingSeconds = state.getInt(Keys.REMAINING_SECONDS);
            hasTestTerminatedRegularly = state.getBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY);

            long[] selectedAlbumsArray = state.getLongArray(Keys.SELECTED_ALBUMS);
            List<Long> selectedAlbumsList = null;

            if (null != selectedAlbumsArray) {
                selectedAlbumsList = new ArrayList<>(selectedAlbumsArray.length);
                for (long id : selectedAlbumsArray) {
                    selectedAlbumsList.add(id);
                }
            }
            this.selectedAlbums.addAll(selectedAlbumsList);

            long[] songIdsArray = state.getLongArray(Keys.SELECTED_SONGS);
            List<Long> songIdsList = null;

            if (songIdsArray != null) {
                songIdsList = new ArrayList<>(songIdsArray.length);
                for (long id : songIdsArray) {
                    songIdsList.add(id);
                }
            }
            this.selectedSongs.addAll(songIdsList);

            long[] videoIdsArray = state.getLongArray(Keys.SELECTED_VIDEOS);
            List<Long> videoIdsList = null;

            if (videoIdsArray != null) {
                videoIdsList = new ArrayList<>(videoIdsArray.length);

                for (long id : videoIdsArray) {
                    videoIdsList.add(id);
                }
            }

            this.selectedVideos.addAll(videoIdsList);
        }
        // Handlers are registered before any fragment can send events. attachRetainedFragments
        // runs after state restore, and its call to initializeDriver can finish the activity when
        // no trainer is selected.
        initializeMatcher();
        attachRetainedFragments();
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);
        // Binding creates the badge service if needed; onDestroy unbinds with the same connection
        // object.
        bindService(new Intent(this, BadgeService.class), badgeServiceConn, BIND_AUTO_CREATE);

        // Warns at start-up when no belt is paired; the connect handler repeats this check before
        // every test.
        if (!isHrConfigured()) {
            try {
                String message = getString(R.string.message_belt_not_paired);
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when parameters exist and hold a non-empty belt address; no other sensor is
     * checked.
     */
    private boolean isHrConfigured() {
        return this.parameters != null && !TextUtils.isEmpty(this.parameters.getBeltAddress());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reloads the user from the database when the activity comes back, so values such as trial
     * seconds used match what is stored.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (user != null) {
            UserHelper userHelper = UserHelper.getInstance(this);
            user = userHelper.getUser(user.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is granted only if Utils.checkPermissionResults accepts the results. Then the
        // first request opens playlist selection, and later ones open the music display; a denial
        // changes nothing.
        switch (requestCode) {
            case REQUEST_ID_PERMISSIONS:
                if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                    if (!wasPlaylistConfigured) {
                        changeContent(PlaylistFragment.newInstance());
                    } else {
                        displayMusic();
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Fields go into a separate Bundle stored in StateFragment; onCreate reads them back
        // through StateFragment.getState.
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();

        state.putInt(Keys.CURRENT_PHASE, currentPhase);
        state.putInt(Keys.MECHANICAL_TRAINER_LEVEL, mechanicalTrainerLevel);
        state.putParcelable(Keys.RECORD, record);
        state.putBoolean(Keys.EVALUATED, evaluated);
        state.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        state.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED, wasPlaylistConfigured);
        state.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        state.putInt(Keys.SAMPLE_COUNT, sampleCount);
        state.putInt(Keys.SECONDS_OF_PHASE, secondsOfPhase);
        state.putInt(Keys.REMAINING_SECONDS, remainingSeconds);
        state.putBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY, hasTestTerminatedRegularly);

        // Bundles hold primitive long arrays, so each list is unboxed into a new array; onCreate
        // boxes them back.
        long[] albumIds = new long[selectedAlbums.size()];
        for (int i = 0; i < selectedAlbums.size(); i++) {
            albumIds[i] = selectedAlbums.get(i);
        }
        state.putLongArray(Keys.SELECTED_ALBUMS, albumIds);

        long[] songIds = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            songIds[i] = selectedSongs.get(i);
        }
        state.putLongArray(Keys.SELECTED_SONGS, songIds);

        long[] videoIds = new long[selectedVideos.size()];
        for (int i = 0; i < selectedVideos.size(); i++) {
            videoIds[i] = selectedVideos.get(i);
        }
        state.putLongArray(Keys.SELECTED_VIDEOS, videoIds);

        StateFragment.saveState(state, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the drawer fragment, which handles requests started from its
        // items.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, balancing the bindService call in onCreate.
        unbindService(badgeServiceConn);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back handling in order: leave the music or playlist screen, close help, confirm exit
        // while the test is unevaluated, perform pending navigation, then pop content or leave.
        // For example, during a test record is non-null and evaluated is false, so the confirm
        // dialog shows; after onExitConfirmed, stopTraining marks it evaluated and calls back in
        // here, reaching the later branches.
        Fragment fragment = getContent(Fragment.class);

        if (fragment instanceof MusicDisplayFragment || fragment instanceof PlaylistFragment) {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isShowingHelp()) {
            hideHelp();
        } else {
            if (mustBeEvaluated()) {
                try {
                    TrainingDialogFactory.getInstance().newConfirmExitDialog()
                            .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (this.nextNavigationItemId != -1) {
                    this.navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                    finish();
                } else {
                    // A successful training is counted for app rating only when the test ended
                    // regularly and the record survived evaluation.
                    if (hasTestTerminatedRegularly && record != null) {
                        AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
                    }
                    FragmentManager manager = getSupportFragmentManager();

                    // More than one entry means content was pushed over FtpTestFragment, so it is
                    // popped; otherwise the default handling closes the screen.
                    if (manager.getBackStackEntryCount() > 1) {
                        try {
                            getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            super.onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered can throw; this first failure is ignored
        // silently.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(channelNotAvailableReceiver);
        } catch (Exception ignored) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These helpers are registered in onResume, so each pause and resume pair keeps them
        // balanced.
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
        // Local broadcasts only; both receivers registered here are removed again in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(channelNotAvailableReceiver, intentFilter);
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    public Trainer getTrainer() {
        TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
        // Without a user, trainer id 0 is looked up; callers such as onCreate and initializeDriver
        // handle a null trainer.
        long trainerId = user != null ? user.getTrainerId() : 0;

        return trainerHelper.getTrainer(trainerId);
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public int getLevel() {
        return mechanicalTrainerLevel;
    }

    @Override
    public int getCurrentPhase() {
        return currentPhase;
    }

    @Override
    public void handleEvent(Bundle bundle) {
        // Routes UI events to the handler registered for the event id in initializeMatcher.
        matcher.process(bundle);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    @Override
    public User getCurrentUser() {
        return this.user;
    }

    @Override
    public void onItemSelected(int itemId) {
        // Navigation during an unevaluated test is deferred: the id is stored and performed from
        // onBackPressed after the exit is confirmed and evaluation has run.
        if (mustBeEvaluated()) {
            this.nextNavigationItemId = itemId;
            TrainingDialogFactory.getInstance().newConfirmExitDialog()
                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } else {
            this.navigationDrawer.handleItemSelection(itemId, this);
            finish();
        }
    }

    @Override
    public int getRemainingSecondsOfCurrentPhase() {
        // Phase duration minus samples counted in this phase, never below 0. For example, duration
        // 300 and secondsOfPhase 120 give 180; secondsOfPhase 320 gives 0, and no driver gives 0.
        FtpTestDriverFragment driver = getDriver();
        int duration = driver != null ? driver.getPhaseDuration(currentPhase) : 0;
        int remainingSeconds = duration - secondsOfPhase;

        return remainingSeconds >= 0 ? remainingSeconds : 0;
    }

    @Override
    public int getTotalRemainingSeconds() {
        // Maintained by startTraining, onSampleCollected and onPhaseUpdated rather than computed
        // from the driver.
        return remainingSeconds;
    }

    @Override
    public int getTotalSeconds() {
        FtpTestDriverFragment driver = getDriver();
        return driver != null ? driver.getTotalSeconds() : 0;
    }

    private int getTotalSecondsWithoutRecovery() {
        // Used only to seed remainingSeconds in startTraining; without an FTP test driver it is 0.
        FtpTestDriverFragment driver = getDriver();
        return driver != null ? driver.getTotalSecondsWithoutRecovery() : 0;
    }

    @Override
    public boolean hasSavedFtp() {
        // A saved FTP counts only when it is positive; 0 or negative values read as none.
        return this.parameters != null && this.parameters.getFtp() > 0;
    }

    @Override
    public int[] getPhaseDelimiters() {
        // Without an FTP test driver no segments exist, so an empty array is returned.
        FtpTestDriverFragment driver = getDriver();

        if (driver == null) {
            return new int[0];
        }

        // Twelve segments: phase 0, six sprint durations in place of phase 1, then phases 2 to 6.
        int[] phaseDurations = new int[]{
                driver.getPhaseDuration(0),
                driver.getSprintDuration(),
                driver.getSprintDuration(),
                driver.getSprintDuration(),
                driver.getSprintDuration(),
                driver.getSprintDuration(),
                driver.getSprintDuration(),
                driver.getPhaseDuration(2),
                driver.getPhaseDuration(3),
                driver.getPhaseDuration(4),
                driver.getPhaseDuration(5),
                driver.getPhaseDuration(6)
        };
        int[] phaseDelimiters = new int[phaseDurations.length];
        int elapsedSeconds = 0;

        // Each entry is the running total, that is the second at which that segment ends. For
        // example, durations 600, 60, 60 give delimiters 600, 660, 720.
        for (int i = 0; i < phaseDelimiters.length; i++) {
            elapsedSeconds += phaseDurations[i];
            phaseDelimiters[i] = elapsedSeconds;
        }

        return phaseDelimiters;
    }

    @Override
    public int[] getPhaseColors() {
        // One color per segment, in the same order as getPhaseDelimiters; both arrays have twelve
        // entries, and the six sprint segments alternate between max and low colors.
        return new int[]{
                FtpTestDriverFragment.getMediumPhaseBackgroundColor(),
                FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor(),
                FtpTestDriverFragment.getMaxPhaseBackgroundColor(),
                FtpTestDriverFragment.getLowPhaseBackgroundColor()
        };
    }

    @Override
    public int getLowPower() {
        // Lower power bound from the driver's bounds array, or -1 when there is no FTP test driver
        // or no bounds.
        FtpTestDriverFragment driver = getDriver();

        if (driver != null) {
            int[] powerBounds = driver.getPowerBounds();

            if (powerBounds != null) {
                return powerBounds[0];
            }
        }

        return -1;
    }

    @Override
    public int getHighPower() {
        // Upper bound, the second element of the same array used by getLowPower, or -1 under the
        // same conditions.
        FtpTestDriverFragment driver = getDriver();

        if (driver != null) {
            int[] powerBounds = driver.getPowerBounds();

            if (powerBounds != null) {
                return powerBounds[1];
            }
        }

        return -1;
    }

    @Override
    public Collection<Long> getSelectedAlbums() {
        // These getters return the activity's own lists, not copies, so any change made through
        // them alters the selection that onPlaylistConfirmed persists.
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

    @Override
    public void onPlaylistConfirmed() {
        // The player is refreshed and the selection saved before the playlist screen is popped.
        // Because the playlist fragment is the current content, onBackPressed only pops the back
        // stack; displayMusic then pushes the music display.
        this.wasPlaylistConfigured = true;
        this.playerFragment.refreshPlaylist(this.selectedSongs, this.selectedVideos);

        PlaylistParser.PlaylistInfo playlistInfo = new PlaylistParser.PlaylistInfo(this.selectedAlbums, this.selectedSongs, this.selectedVideos);
        this.playlistParser.savePlaylist(playlistInfo);
        this.onBackPressed();
        displayMusic();
    }

    @Override
    public void onPlaylistCanceled() {
        // Pops the playlist screen without saving; edits made through the getters stay in memory.
        this.onBackPressed();
    }

    @Override
    public void onToggleButtonPressed() {
        // These controls and queries delegate to the retained PlayerFragment and assume
        // attachRetainedFragments has set it.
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
    public void onMusicBackPressed() {
        // Goes through hideMusic so the player is closed and detached before the display is
        // popped.
        hideMusic();
    }

    @Override
    public void onSurfaceLoaded(SurfaceView surface) {
        playerFragment.setSurface(surface);
    }

    @Override
    public TrackInfo getCurrentTrackInfo() {
        return playerFragment.getCurrentTrackInfo();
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
    public int getMechanicalLevel() {
        return mechanicalTrainerLevel;
    }

    @Override
    public void onPhaseUpdated(int phase) {
        // The phase counter restarts at 0 before the content fragment is told, so its
        // remaining-time queries use the new phase.
        currentPhase = phase;
        secondsOfPhase = 0;
        FtpTestFragment fragment = getContent(FtpTestFragment.class);

        if (fragment != null) {
            fragment.onPhaseUpdated(phase);
        }

        // On reaching phase 6 the countdown switches to that phase's duration, and the FTP is
        // computed from the samples stored up to now.
        if (currentPhase == 6) {
            FtpTestDriverFragment driver = getDriver();
            if (driver != null) {
                remainingSeconds = driver.getPhaseDuration(currentPhase);
            }
            onTestPhaseEnded();
        }
    }

    @Override
    public void onTestTerminated(boolean success) {
        // The flag is set before stopTraining so reset and back handling can count the run as
        // successful.
        hasTestTerminatedRegularly = success;
        stopTraining();
    }

    @Override
    public void onConnectionStarted() {
        // Shows the connection progress dialog under a tag; onIncomingData removes it by that tag.
        showConnectionProgress();
    }

    @Override
    public void onConnectionAborted() {

    }

    @Override
    public void onIncomingData(boolean connected) {
        // The progress dialog is removed whether or not the connection came up.
        hideConnectionProgress();

        // When connected, the driver's power CTF flag is copied into the parameters. Training then
        // starts now, or later from onPowerOffsetSelected if an offset must be chosen. The
        // parameters are saved after either path.
        if (connected) {
            if (parameters != null) {
                parameters.setPowerCTF(driver.isPowerCtf());
            }

            if (driver.mustRequestPowerOffset()) {
                requestPowerOffset();
            } else {
                startTraining();
            }

            if (parameters != null) {
                long userId = this.user != null ? this.user.getId() : 0L;
                ParametersHelper parametersHelper = ParametersHelper.getInstance(this);

                parametersHelper.updateParameters(parameters, userId);
            }
        } else {
            // On failure the message depends on the trainer sensor type and on whether the device
            // reports ANT support; any exception, for example from null parameters, is ignored.
            try {
                int sensorType = this.parameters.getTrainerSensorType();
                if (sensorType == Constants.SensorType.ANT || sensorType == Constants.SensorType.ANT_FE) {
                    if (AntSupportChecker.hasAntFeature(this)) {
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onSampleCollected(Bundle data) {
        // Sample order: counters, stored sample, trial-time accounting, record totals, then
        // forwarding to the visible fragment.
        sampleCount = data.getInt(Driver.Keys.SECONDS);
        secondsOfPhase++;
        // Total countdown drops by one per sample and stays at 0 once reached.
        remainingSeconds = Math.max(0, remainingSeconds - 1);

        saveSample(data);
        updateTotalSecondsUsed();

        int calories = data.getInt(Driver.Keys.CALORIES);
        double normalizedPower = data.getDouble(Driver.Keys.NORMALIZED_POWER);

        // Calories and normalized power in the bundle are taken as totals; the record is
        // overwritten with the latest values.
        if (record != null) {
            record.setCalories(calories);
            record.setNormalizedPower(normalizedPower);
        }

        int maxTestTime = 0;
        FtpTestDriverFragment driver = getDriver();

        if (driver != null) {
            maxTestTime = driver.getPhaseDuration(currentPhase);
        }
        // The local value is the remaining time of the current phase, shadowing the total
        // countdown field. SECONDS_OF_PHASE therefore carries remaining seconds, for example 300
        // minus 120 gives 180.
        int remainingSeconds = Math.max(0, maxTestTime - secondsOfPhase);
        data.putInt(Driver.Keys.SECONDS_OF_PHASE, remainingSeconds);

        FtpTestFragment ftpTestFragment = getContent(FtpTestFragment.class);

        if (ftpTestFragment != null) {
            ftpTestFragment.onTrainingDataReceived(data);
        }
        MusicDisplayFragment musicDisplayFragment = getContent(MusicDisplayFragment.class);

        if (musicDisplayFragment != null) {
            musicDisplayFragment.displayData(data);
        }
    }

    private FtpTestDriverFragment getDriver() {
        // Null for any other driver type, which makes the phase queries above fall back to 0, -1
        // or an empty array.
        return this.driver instanceof FtpTestDriverFragment ? (FtpTestDriverFragment) this.driver : null;
    }

    @Override
    public void onTrainingExitConfirmed() {
        // Only asks the driver to stop. isBeingDestroyed stays false here, so if stopTraining then
        // runs for this record it resets the screen instead of leaving it.
        driver.stopTraining();
    }

    @Override
    public void onExitConfirmed() {
        // The flag is set before stopping, so stopTraining takes the onBackPressed path after
        // evaluation.
        isBeingDestroyed = true;
        driver.stopTraining();
    }

    @Override
    public void onFtpRecoverySkip() {
        // Skipping recovery counts as a regular end and stops immediately without waiting for the
        // driver.
        hasTestTerminatedRegularly = true;
        stopTraining();
    }

    private boolean canStartTraining() {
        boolean canStart;

        // Trial users may train while the seconds used stay below 600000 ms, ten minutes. For
        // example, 599 s gives 599000, so start is allowed; 600 s does not. Non-trial users are
        // never limited.
        if (user.isInTrialMode()) {
            long totalMsUsed = user.getTotalSecondsUsed() * 1000;
            canStart = totalMsUsed < 600000L;
        } else {
            canStart = true;
        }

        return canStart;
    }

    private boolean mustBeEvaluated() {
        // True only between startTraining and the evaluation in stopTraining.
        return record != null && !evaluated;
    }

    private void changeContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first content is added without a back stack entry, and later content replaces it
        // under BACKSTACK. Every content fragment carries the MAIN tag so getContent finds
        // whatever is current.
        Fragment main = fragmentManager.findFragmentByTag(Tags.MAIN);

        if (main == null) {
            transaction.add(R.id.content_frame, fragment, Tags.MAIN);
        } else {
            transaction.replace(R.id.content_frame, fragment, Tags.MAIN).addToBackStack(BACKSTACK);
        }
        transaction.commit();
    }

    @SuppressWarnings("unchecked")
    private <T> T getContent(Class<T> type) {
        // Returns the current MAIN fragment only if it has the requested type, else null, so
        // callers null-check instead of casting.
        Fragment content = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        return type.isInstance(content) ? (T) content : null;
    }

    private void reset() {
        // Prepares a new test after stopTraining. The selection lists are kept, but the playlist
        // must be confirmed again.
        if (hasTestTerminatedRegularly) {
            AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
        }
        secondsOfPhase = 0;
        record = null;
        wasPlaylistConfigured = false;
        sampleCount = 0;
        isBeingDestroyed = false;
        evaluated = false;
        currentPhase = -1;
        // Level becomes the trainer's FTP test level when it is 0 or more, else its minimum. For
        // example, minimum 1 and test level 5 give 5; test level -1 gives 1.
        mechanicalTrainerLevel = getTrainer().getMinLevel();
        if (getTrainer().getFtpTestLevel() >= 0) {
            mechanicalTrainerLevel = getTrainer().getFtpTestLevel();
        }

        // A fresh driver replaces the old one before the content fragment resets its display.
        initializeDriver();

        FtpTestFragment ftpTestFragment = getContent(FtpTestFragment.class);
        if (ftpTestFragment != null) {
            ftpTestFragment.reset();
        }
    }

    private void initializeDriver() {
        Trainer trainer = getTrainer();

        // Without a selected trainer no driver can be created, so the screen closes after the
        // message.
        if (trainer == null) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            this.driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 8);

            try {
                // Any old driver fragment is removed and the new one added in one transaction,
                // keeping a single fragment under the DRIVER tag; a failing commit is ignored.
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment driverFragment = fragmentManager.findFragmentByTag(Tags.DRIVER);
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (driverFragment != null) {
                    transaction.remove(driverFragment);
                }
                transaction.add((Fragment) this.driver, Tags.DRIVER).commit();
            } catch (Exception ignored) {
            }
            // Initialized with the application context, after the fragment transaction has been
            // committed.
            driver.initialize(getApplicationContext());
        }
    }

    private void initializeMatcher() {
        // Each event id is bound to one handler by the chained add calls.
        matcher
                .add(FtpTestController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        FtpTestControllerActivity.this.onBackPressed();
                    }
                })
                .add(2, new EventController.Handler() {
                    // This handler checks the trial allowance first, then belt pairing unless
                    // debug mode is on, and only then asks the driver to connect. The flow
                    // continues in onConnectionStarted and onIncomingData.
                    @Override
                    public void handle(Bundle data) {
                        if (!canStartTraining()) {
                            try {
                                String message = getString(R.string.message_trial_day_expired);
                                TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message)
                                        .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!isHrConfigured() && !debugMode) {
                            try {
                                String message = getString(R.string.message_belt_not_paired);
                                HistoryDialogFactory.getInstance().newMessageDialogFragment(message)
                                        .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            driver.startConnection();
                        }
                    }
                })
                .add(FtpTestController.Events.STOP_BUTTON_PRESSED, new EventController.Handler() {
                    // Stopping needs confirmation; a confirmed stop arrives in
                    // onTrainingExitConfirmed.
                    @Override
                    public void handle(Bundle data) {
                        try {
                            TrainingDialogFactory.getInstance().newConfirmTrainingExitDialog()
                                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .add(FtpTestController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Both read and write storage access are required. When either is missing
                        // the request continues in onRequestPermissionsResult; otherwise the first
                        // press opens playlist selection and later presses open the music display.
                        String[] permissions = new String[]{Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()};

                        if (!Utils.getInstance(FtpTestControllerActivity.this).hasPermissions(permissions)) {
                            ActivityCompat.requestPermissions(FtpTestControllerActivity.this, permissions, REQUEST_ID_PERMISSIONS);
                        } else {
                            if (!wasPlaylistConfigured) {
                                PlaylistFragment playlistFragment = PlaylistFragment.newInstance();
                                changeContent(playlistFragment);
                            } else {
                                displayMusic();
                            }
                        }
                    }
                })
                .add(FtpTestController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Help is added over the current content with a back stack entry, so back
                        // or the dismiss event pops it.
                        HelpFtpTestFragment help = HelpFtpTestFragment.newInstance("file:///android_res/raw/help_ftp_test.html");
                        showHelp(help);
                    }
                })
                .add(FtpTestController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        hideHelp();
                    }
                })
                .add(FtpTestController.Events.MECHANICAL_LEVEL_CHANGED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Level comes from the bundle under the training-test level key, not from
                        // this controller's keys.
                        mechanicalTrainerLevel = data.getInt(TrainingTestController.Keys.LEVEL);
                    }
                })
                .add(FtpTestController.Events.ENABLE_DEBUG_MODE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // The driver may still be null here, so only the flag is guaranteed to
                        // change.
                        if (driver != null) {
                            driver.enableDebugMode();
                        }
                        debugMode = true;

                        try {
                            Toast.makeText(FtpTestControllerActivity.this, "Debug mode enabled", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void attachRetainedFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the driver, player and settings task are reused by tag; each one is
        // created only when missing.
        this.driver = (Driver) fragmentManager.findFragmentByTag(Tags.DRIVER);

        if (driver == null) {
            initializeDriver();
        }

        // Player and settings task are headless fragments added without a container and found
        // again by tag.
        if ((this.playerFragment = (PlayerFragment) fragmentManager.findFragmentByTag(Tags.PLAYER_FRAGMENT)) == null) {
            this.playerFragment = new PlayerFragment();
            fragmentManager.beginTransaction().add(this.playerFragment, Tags.PLAYER_FRAGMENT).commit();
        }

        if ((updateUserSettingsTask = (UpdateUserSettingsTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_SETTINGS_TASK)) == null) {
            updateUserSettingsTask = new UpdateUserSettingsTaskFragment();
            fragmentManager.beginTransaction().add(updateUserSettingsTask, Tags.UPDATE_USER_SETTINGS_TASK).commit();
        }
    }

    private void showConnectionProgress() {
        try {
            // Shown under a tag so hideConnectionProgress can find and remove it.
            TrainingDialogFactory.getInstance().newConnectionProgressDialogFragment()
                    .show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideConnectionProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment connectionProgressFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The transaction is committed even when no dialog is found, in which case it removes
            // nothing.
            if (connectionProgressFragment != null) {
                transaction.remove(connectionProgressFragment);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTotalSecondsUsed() {
        // Runs only for trial users during a test with a dated record and a driver.
        if (this.user != null && record != null && record.getDate() != null && driver != null && user.isInTrialMode()) {
            final UserHelper userHelper = UserHelper.getInstance(this);

            calendar.setTime(record.getDate());
            int recordDay = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTime(new Date());
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

            // If the record's day of year differs from today's, the counter starts again at 0
            // before this second is added.
            if (recordDay != currentDay) {
                user.setTotalSecondsUsed(0);
                userHelper.updateUser(user);
            }

            // Adds one second per sample and saves the user immediately, so the limit holds across
            // restarts.
            user.setTotalSecondsUsed(user.getTotalSecondsUsed() + 1);
            userHelper.updateUser(user);

            // At 600 seconds the product reaches 600000, the same limit canStartTraining uses, so
            // the driver is stopped and renewal is offered.
            if (user.getTotalSecondsUsed() * 1000 >= 600000L) {
                driver.stopTraining();

                try {
                    String message = getString(R.string.message_trial_day_expired);
                    TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message)
                            .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void checkBadgeWin() {
        UserHelper userHelper = UserHelper.getInstance(this);
        // The user is reloaded from the database so totals are added to stored values; the user
        // field of the activity is not updated here.
        User user = userHelper.getUser(this.user.getId());
        user.setTotalDuration(user.getTotalDuration() + record.getDuration());
        user.setTotalDistance(user.getTotalDistance() + record.getDistance());
        user.setTotalTrainingTest(user.getTotalTrainingTest() + 1);

        UserHelper.getInstance(this).updateUser(user);

        // The badge check is skipped when the service is not bound yet; the updated totals are
        // already saved.
        if (this.badgeServiceBinder != null) {
            badgeServiceBinder.checkTrainingBadges();
        }
    }

    private void showHelp(Fragment help) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Added over, not replacing, the main content, so the test view stays underneath;
            // isShowingHelp detects help by its tag.
            fragmentManager.beginTransaction().add(R.id.content_frame, help, Tags.HELP).addToBackStack(BACKSTACK).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideHelp() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Pops only when an entry exists; with an empty back stack nothing changes.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isShowingHelp() {
        return getSupportFragmentManager().findFragmentByTag(Tags.HELP) != null;
    }

    private void displayMusic() {
        // The new display becomes the player's delegate before it is shown, so playback updates
        // reach it from the start.
        MusicDisplayFragment musicDisplayFragment = MusicDisplayFragment.newInstance(this.parameters);
        playerFragment.setDelegate(musicDisplayFragment);
        changeContent(musicDisplayFragment);
    }

    private void hideMusic() {
        // The player is closed and its delegate cleared before the display is popped, so it no
        // longer refers to the fragment being removed.
        this.playerFragment.onClosed();
        this.playerFragment.setDelegate(null);
        this.onBackPressed();
    }

    @Override
    public void onGoToPremiumSelected() {
        // Opens drawer item 11 and closes this screen directly, without the exit confirmation used
        // by onItemSelected.
        navigationDrawer.handleItemSelection(11, this);
        finish();
    }

    /**
     * Power ctf calibration
     */
    @Override
    public void onPowerOffsetSelected(int offset) {
        // Continues the offset path of onIncomingData: the offset is stored and saved for the
        // user, applied to the driver, then training starts.
        if (this.parameters != null) {
            long userId = this.user != null ? this.user.getId() : 0L;

            this.parameters.setPowerOffset(offset);
            this.parameters.setHasPowerOffset(true);
            ParametersHelper.getInstance(this).updateParameters(parameters, userId);
        }

        if (this.driver != null) {
            this.driver.setPowerOffset(offset);
        }
        startTraining();
    }

    @Override
    public void onPowerOffsetRejected() {
        // Declining the offset aborts the connection, and training is not started.
        if (this.driver != null) {
            this.driver.abortConnection();
        }
    }

    private void requestPowerOffset() {
        try {
            // The dialog is prefilled with the saved offset, or 0 when no parameters are loaded.
            int powerOffset = 0;

            if (this.parameters != null) {
                powerOffset = this.parameters.getPowerOffset();
            }
            TrainingDialogFactory.getInstance().newSelectPowerCTFOffsetDialogFragment(powerOffset)
                    .show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveSample(Bundle data) {
        // Samples are stored only for non-trial users with an active record; in trial mode the
        // record is never written, so nothing is stored.
        if (record != null && !user.isInTrialMode()) {
            int seconds = data.getInt(Driver.Keys.SECONDS);
            double speed = data.getDouble(Driver.Keys.SPEED);
            int cadence = data.getInt(Driver.Keys.CADENCE);
            int cadenceTarget = data.getInt(Driver.Keys.CADENCE_TARGET);
            int hearRate = data.getInt(Driver.Keys.HEART_RATE);
            double distance = data.getDouble(Driver.Keys.DISTANCE);
            int power = data.getInt(Driver.Keys.POWER);

            HistoryRecord.Sample sample = new HistoryRecord.Sample();

            // Cadence the driver calculated instead of measured is stored as 0.
            if (data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED)) {
                sample.setCadence(0);
            } else {
                sample.setCadence(cadence);
            }

            sample.setCadenceTarget(cadenceTarget);
            sample.setTime(seconds);
            sample.setDistance(distance);
            sample.setHeartRate(hearRate);
            sample.setPower(power);
            sample.setSpeed(speed);

            // Samples are keyed by record id; determineFtp and the evaluator in stopTraining read
            // them back by that id.
            HistoryHelper.getInstance(this).createSample(sample, record.getId());
        }
    }

    private void startTraining() {
        Logging.verbose("FtpTestControllerActivity#startTraining()");
        // A new record is built for each start, with date, type, weight in kilograms, trainer
        // code, a random internal id, the current FTP and client details.
        this.hasTestTerminatedRegularly = false;
        this.record = new HistoryRecord();
        this.record.setDate(new Date());
        this.record.setType(8);

        double weight = parameters.getWeight();

        // Weight is always stored in kilograms, converting when the user works in pounds.
        if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
            weight = Converters.convertPoundsToKilograms(weight);
        }
        this.record.setWeight(weight);

        Trainer trainer = getTrainer();
        this.record.setTrainerCode(trainer.getCode());
        String uuid = UUID.randomUUID().toString();
        this.record.setInternalId(uuid);

        if (this.parameters != null) {
            this.record.setFtp(this.parameters.getFtp());
        }

        int trainerSensorType = this.parameters.getTrainerSensorType();

        // Bluetooth and BLE trainer sensor types are labeled BLE; every other type is labeled ANT.
        if (trainerSensorType == Constants.SensorType.BLUETOOTH
                || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
            this.record.setConnectionType("BLE");
        } else {
            this.record.setConnectionType("ANT");
        }

        this.record.setOsType("AND");
        this.record.setOsVersion("" + Build.VERSION.SDK_INT);
        Utils utils = Utils.getInstance(this);
        this.record.setAppVersion(utils.getVersionName());

        // Only non-trial users get a stored record with an id, snapshots of their heart-rate and
        // power zones, and the current history id marked for upload.
        if (!user.isInTrialMode()) {
            long userId = user.getId();
            HistoryHelper historyHelper = HistoryHelper.getInstance(this);
            historyHelper.createHistoryRecord(record, userId);

            long recordId = record.getId();
            List<HeartRateZone> hrZones = HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);

            historyHelper.saveHrZones(hrZones, recordId);
            historyHelper.savePowerZones(PowerZoneHelper.getInstance(this).getPowerZones(userId), recordId);

            HistoryUploadService.saveCurrentHistoryId(recordId, this);
        }

        // mechanical trainer: the user has to set the resistance level by hand
        if (trainer.getType() == 1) {

            // The preset level and its prompt apply only when the trainer defines an FTP test
            // level of 0 or more.
            if (trainer.getFtpTestLevel() >= 0) {
                mechanicalTrainerLevel = trainer.getFtpTestLevel();

                try {
                    String message = getString(R.string.message_please_set_level, mechanicalTrainerLevel);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        }
        driver.startTraining();
        // The countdown is seeded after the driver starts, so it uses the started driver's
        // durations.
        remainingSeconds = getTotalSecondsWithoutRecovery();

        FtpTestFragment fragment = getContent(FtpTestFragment.class);
        if (fragment != null) {
            fragment.onTrainingStarted();
        }
        // The screen stays on until stopTraining clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopTraining() {
        // The screen flag is cleared and the fragment informed even when there is nothing to
        // evaluate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FtpTestFragment fragment = getContent(FtpTestFragment.class);

        if (fragment != null) {
            fragment.onTrainingStopped();
        }

        if (mustBeEvaluated()) {
            // Marked before evaluating, so a repeated stop for the same record skips this block.
            evaluated = true;
            Evaluator evaluator = driver.createTrainingEvaluator(record);

            // A null evaluator means the run is discarded: the record is deleted and cleared, so
            // no upload, event or badge check follows.
            if (evaluator != null) {
                List<HistoryRecord.Sample> samples = HistoryHelper.getInstance(this).getSamples(record.getId());
                evaluator.setSamples(samples);
                evaluator.evaluate();

                if (!user.isInTrialMode()) {
                    Evaluator.Uploader uploader = new Evaluator.Uploader(user, record, this);
                    uploader.start();

                    // Non-trial results are uploaded and logged as an event carrying the record's
                    // duration in seconds.
                    int seconds = record.getDuration();
                    Event event = Event.Builder.builder()
                            .withType("FTP_TEST_EVENT")
                            .withMetric("seconds", seconds)
                            .build();

                    EventHelper eventHelper = EventHelper.getInstance(getApplicationContext());
                    eventHelper.createEvent(event);
                }
            } else {
                HistoryHelper.getInstance(this).deleteHistoryRecord(record);
                record = null;
            }

            if (record != null) {
                checkBadgeWin();
            }

            // When leaving, onBackPressed now sees no pending evaluation; otherwise the screen
            // resets for another test, with a completion message only if phase 6 was reached.
            if (isBeingDestroyed) {
                onBackPressed();
            } else {
                if (currentPhase == 6) {
                    try {
                        Toast.makeText(this, R.string.message_training_completed, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
                reset();
            }
        }
    }

    private int determineFtp() {
        FtpTestDriverFragment driver = getDriver();
        int ftpTestTime = 0;
        HistoryHelper historyHelper = HistoryHelper.getInstance(this);
        // Reads the stored samples of the current record; trial runs have none, which yields 0.
        List<HistoryRecord.Sample> samples = historyHelper.getSamples(record.getId());

        if (driver != null) {
            int durationLowPower1 = driver.getPhaseDuration(0);
            int durationHighPower = driver.getPhaseDuration(1);
            int durationLowPower2 = driver.getPhaseDuration(2);
            int durationThreshold = driver.getPhaseDuration(3);
            int durationLowPower3 = driver.getPhaseDuration(4);
            int durationHighPower2 = driver.getPhaseDuration(5);

            // Window starts after phases 0 to 4 and ends after phase 5. For example, if phases 0
            // to 4 sum to 1500 and phase 5 lasts 1200, samples with time 1500 to 2699 are
            // averaged.
            int startTime = durationLowPower1 + durationHighPower + durationLowPower2 + durationThreshold + durationLowPower3;
            int endTime = startTime + durationHighPower2;
            int powerSum = 0;
            int count = 0;

            for (HistoryRecord.Sample sample : samples) {
                if (sample.getTime() >= startTime && sample.getTime() < endTime) {
                    powerSum += sample.getPower();
                    count++;
                }
            }
            double averagePower = 0;
            if (count > 0) {
                averagePower = powerSum / (double) count;
            }
            // FTP is 95 percent of the average power, rounded. For example, an average of 250 W
            // gives 237.5, rounded to 238; with no samples in the window the average stays 0.
            int ftp = (int) Math.round(averagePower * .95);
            ftpTestTime = ftp;
        }
        return ftpTestTime;
    }

    private void onTestPhaseEnded() {
        int ftp = determineFtp();

        // A result of 0 is treated as no result: nothing is saved and no dialog appears.
        if (ftp != 0) {
            record.setFtp(ftp);
            parameters.setFtp(ftp);

            try {
                String message = getString(R.string.message_ftp_result, ftp);
                FtpTestDialogFactory.getInstance().newFtpResultDialog(message)
                        .show(getSupportFragmentManager(), Tags.FTP_RESULT_DIALOG);
            } catch (Exception ignored) {
            }

            // Parameters are saved locally first, then the upload task is started with the same
            // values.
            saveChanges();
            saveRemoteChanges();
        }
    }

    private void saveChanges() {
        // The modification date is stamped before saving.
        parameters.setModificationDate(new Date());

        ParametersHelper parametersHelper = ParametersHelper.getInstance(this);
        parametersHelper.updateParameters(parameters, user.getId());
    }

    private void saveRemoteChanges() {
        HeartRateZoneHelper heartRateZoneHelper = HeartRateZoneHelper.getInstance(this);
        long userId = user != null ? user.getId() : 0;
        // The user's current heart-rate zones are attached to the parameters before they are
        // handed to the upload task.
        List<HeartRateZone> hrZones = heartRateZoneHelper.getHeartRateZones(userId);

        parameters.setHrZones(hrZones);

        Bundle data = new Bundle();
        data.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS, parameters);
        data.putParcelable(UpdateUserSettingsTaskFragment.Keys.USER, user);
        data.putParcelable(UpdateUserSettingsTaskFragment.Keys.TRAINER, getTrainer());
        // The retained task fragment runs the upload with parameters, user and trainer in one
        // bundle.
        updateUserSettingsTask.execute(data);
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Opens the challenge screen on its received list and closes this one.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);

        finish();
    }

    /**
     * Keys for the StateFragment bundle; onSaveInstanceState and onCreate must use the same key
     * for each field.
     */
    private static class Keys {
        static final String EVALUATED = KEY_CREATOR.key("EVALUATED");
        static final String IS_BEING_DESTROYED = KEY_CREATOR.key("IS_BEING_EVALUATED");
        static final String MECHANICAL_TRAINER_LEVEL = KEY_CREATOR.key("MECHANICAL_TRAINER_LEVEL");
        static final String CURRENT_PHASE = KEY_CREATOR.key("CURRENT_PHASE");
        static final String RECORD = KEY_CREATOR.key("RECORD");
        static final String SAMPLE_COUNT = KEY_CREATOR.key("SAMPLE_COUNT");
        static final String SELECTED_ALBUMS = KEY_CREATOR.key("SELECTED_ALBUMS");
        static final String SELECTED_SONGS = KEY_CREATOR.key("SELECTED_SONGS");
        static final String SELECTED_VIDEOS = KEY_CREATOR.key("SELECTED_VIDEOS");
        static final String WAS_PLAYLIST_CONFIGURED = KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");
        static final String NEXT_NAVIGATION_ITEM_ID = KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");
        static final String SECONDS_OF_PHASE = KEY_CREATOR.key("SECONDS_OF_PHASE");
        static final String REMAINING_SECONDS = KEY_CREATOR.key("REMAINING_SECONDS");
        static final String HAS_TEST_TERMINATED_REGULARLY = KEY_CREATOR.key("HAS_TEST_TERMINATED_REGULARLY");
    }

    /**
     * Fragment tags. MAIN marks the current content, and the headless and dialog fragments are
     * looked up again by these tags.
     */
    private static class Tags {
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String DRIVER = KEY_CREATOR.tag("DRIVER");
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String REQUEST_POWER_OFFSET_DIALOG = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");
        static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        static final String LICENSE_RENEWAL = KEY_CREATOR.tag("LICENSE_RENEWAL");
        static final String PLAYER_FRAGMENT = KEY_CREATOR.tag("PLAYER_FRAGMENT");
        static final String HELP = KEY_CREATOR.tag("HELP");
        static final String UPDATE_USER_SETTINGS_TASK = KEY_CREATOR.tag("UPDATE_USER_SETTINGS_TASK");
        static final String FTP_RESULT_DIALOG = KEY_CREATOR.tag("FTP_RESULT_DIALOG");
        static final String MESSAGE_DIALOG = KEY_CREATOR.tag("MESSAGE_DIALOG");
    }
}
