/*
 * Runs one heart-rate and power training test on an indoor trainer and keeps its session state. UI
 * events from the content fragments pass through handleEvent to a matcher of handlers. Those
 * handlers start the driver connection, stop the test, change the level or open music and help.
 * The driver answers through the listener callbacks: onIncomingData leads to startTraining, which
 * creates a HistoryRecord, and onSampleCollected stores samples, counts trial time and forwards
 * data to the visible content. stopTraining evaluates the record at most once, uploads it for
 * licensed users, then offers a generated training or calls reset. Session fields are copied to a
 * StateFragment bundle in onSaveInstanceState and read back in onCreate, while the driver, task
 * and player fragments are found again by tag.
 */
package com.torritix.myetraining.v2.trainingtest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.DriverFactory;
import com.torritix.myetraining.driver.trainingtest.TrainingTestDriverFragment;
import com.torritix.myetraining.entities.Event;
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
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.task.GenerateTrainingTaskFragment;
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
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.apprating.AppRateHelper;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TrainingTestControllerActivity extends FragmentActivity implements TrainingTestController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        TrainingTestDriverFragment.DriverListener,
        TrainingDialogFactory.TrainingDialogCallbacks,
        TrainingDialogFactory.GenerateTrainingDialogCallbacks,
        GenerateTrainingTaskFragment.Callbacks,
        HistoryDialogFactory.ShareCallbacks,
        PlaylistFragment.PlaylistFragmentCallbacks,
        MusicDisplayFragment.MusicDisplayCallbacks,
        TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        TrainingDialogFactory.LicenseRenewalCallbacks,
        ChallengeNotificationFragment.Callbacks,
        TrainingDialogFactory.SelectPowerCTFOffsetCallbacks {

    /**
     * Request code passed to ActivityCompat.requestPermissions by the music handler;
     * onRequestPermissionsResult acts only when it receives this same value.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1002;

    /**
     * Single back stack name shared by content replacements and help overlays, so one popBackStack
     * removes whichever of them was pushed last.
     */
    private static final String BACKSTACK = TrainingTestControllerActivity.class.getName() + ".backstack";
    /**
     * Source of every state key in Keys and every fragment tag in Tags, each built from this
     * class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainingTestControllerActivity.class);

    /**
     * Reused by updateTotalSecondsUsed to read the day of year of the record date and of the
     * current time, one after the other.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Maps TrainingTestController event identifiers to handlers; filled once in initializeMatcher
     * and consulted by handleEvent for each incoming bundle.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    /**
     * Receives CHANNEL_NOT_AVAILABLE local broadcasts; registered in onResume and unregistered in
     * onPause, so it reacts only while the activity is in the foreground.
     */
    private final BroadcastReceiver channelNotAvailableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The toast is shown only when the belt sensor type is ANT and a belt address is
                // set, or the trainer sensor type is ANT and a trainer address is set. Exceptions
                // are printed and dropped.
                if ((parameters.getBeltSensorType() == Constants.SensorType.ANT &&
                        !android.text.TextUtils.isEmpty(parameters.getBeltAddress())) ||
                        (parameters.getTrainerSensorType() == Constants.SensorType.ANT &&
                                !android.text.TextUtils.isEmpty(parameters.getTrainerAddress()))) {
                    Toast.makeText(TrainingTestControllerActivity.this, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Registered for CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED while resumed; it
     * reloads the user so enabled functions are current, then asks the drawer to rebuild its
     * items.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Dereferences the current user to get its id, so user must already have been loaded
            // in onCreate when this broadcast arrives.
            user = UserHelper.getInstance(TrainingTestControllerActivity.this).getUser(user.getId());

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }
        }
    };

    /**
     * These three helper receivers are created in onCreate and registered and unregistered in step
     * with onResume and onPause.
     */
    private BadgeNotificationReceiver badgeReceiver;
    /**
     * Set when BadgeService connects and cleared on disconnect; checkBadgeWin skips the badge
     * check while it is null.
     */
    private BadgeService.Binder badgeServiceBinder;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    /**
     * Connection handed to bindService in onCreate and to unbindService in onDestroy.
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

    /**
     * Media ids chosen on the playlist screen. They come from the saved playlist on first creation
     * or from the state bundle on recreation, and are handed out as live collections by
     * getSelectedAlbums, getSelectedSongs and getSelectedVideos.
     */
    private ArrayList<Long> selectedAlbums = new ArrayList<>();
    private ArrayList<Long> selectedSongs = new ArrayList<>();
    private ArrayList<Long> selectedVideos = new ArrayList<>();

    /**
     * Drawer fragment taken from the layout; it performs item navigation, receives activity
     * results and refreshes its items when enabled functions change.
     */
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Headless fragments found by tag or created in attachRetainedFragments, so the same instances
     * stay in the fragment manager across activity recreation.
     */
    private GenerateTrainingTaskFragment generateTrainingTask;
    private PlayerFragment playerFragment;

    private User user;

    /**
     * Also a Fragment, since initializeDriver casts it to Fragment to add it. It talks to the
     * trainer and reports back through the DriverListener callbacks.
     */
    private Driver driver;

    /**
     * Built in onCreate; onSharingTypeSelected picks one of them by index, and facebookClient also
     * receives onActivityResult.
     */
    private SharingClient facebookClient;
    private SharingClient twitterClient;
    private SharingClient googlePlusClient;

    /**
     * Loaded per user in onCreate; changed and saved back when the connection succeeds or a power
     * offset is chosen.
     */
    private Parameters parameters;

    private PlaylistParser playlistParser;

    /**
     * True once a playlist was confirmed; the music button then opens the music display directly
     * instead of the playlist editor.
     */
    private boolean wasPlaylistConfigured;

    /**
     * evaluated keeps stopTraining from evaluating the same record twice and is cleared by reset.
     * isBeingDestroyed is set by onExitConfirmed so stopTraining leaves through onBackPressed
     * instead of staying on the screen.
     */
    private boolean evaluated;
    private boolean isBeingDestroyed;

    /**
     * The level starts at the trainer minimum and follows MECHANICAL_LEVEL_CHANGED events. The
     * phase is the last one reported by the driver, and reset sets it to 0.
     */
    private int mechanicalTrainerLevel;
    private int currentPhase;

    /**
     * Record of the running test; it is non-null from startTraining until reset. Its presence
     * while evaluated is false is what mustBeEvaluated checks.
     */
    private HistoryRecord record;

    /**
     * debugMode lets a start skip the belt pairing check. sampleCount mirrors the driver's SECONDS
     * value. secondsOfPhase counts samples since the last phase change.
     */
    private boolean debugMode;
    private int sampleCount;
    private int secondsOfPhase;

    /**
     * Set by onTestTerminated; when true, both reset and a final back press credit a successful
     * training to AppRateHelper.
     */
    private boolean hasTestTerminatedRegularly;

    /**
     * Drawer position chosen while a test still needed evaluation, with -1 meaning none.
     * onBackPressed carries it out once no evaluation is pending.
     */
    private int nextNavigationItemId = -1;

    /**
     * Returns the screen to the idle state after a test: it clears session fields, rebuilds the
     * driver and resets the test fragment. Called after sharing, after a generated training is
     * declined or finished, and from stopTraining when the test ended before phase 3.
     */
    private void reset() {

        // The rating credit is taken here, before the record and phase are cleared.
        if (hasTestTerminatedRegularly) {
            AppRateHelper
                    .getInstance()
                    .addSuccessfulTraining(this, getSupportFragmentManager());
        }

        // Resetto i dati usati
        this.record = null;

        this.secondsOfPhase = 0;
        this.wasPlaylistConfigured = false;
        this.sampleCount = 0;
        this.isBeingDestroyed = false;
        this.evaluated = false;
        this.currentPhase = 0;
        // Level goes back to the trainer minimum, the same starting value onCreate uses on first
        // launch.
        this.mechanicalTrainerLevel = getTrainer().getMinLevel();

        // Ripristino il driver
        initializeDriver();

        // Ripristino il contenuto
        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        // getContent returns null while the music or playlist screen holds the MAIN tag, and the
        // fragment reset is then skipped.
        if (fragment != null) {
            fragment.reset();
        }
    }

    /**
     * A belt counts as paired when a belt address is stored; with no parameters loaded it counts
     * as not paired.
     */
    private boolean isHrConfigured() {
        boolean result = false;
        if (parameters != null) {
            result = !TextUtils.isEmpty(parameters.getBeltAddress());
        }

        return result;
    }

    /**
     * The first fragment is added without a back stack entry, so back from it leaves the activity.
     * Later fragments replace it and push an entry under BACKSTACK, so back restores the previous
     * content. A failing transaction is printed and the change is dropped.
     */
    private void changeContent(Fragment fragment) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (manager.findFragmentByTag(Tags.MAIN) == null) {
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            } else {
                transaction.replace(R.id.content_frame, fragment, Tags.MAIN)
                        .addToBackStack(BACKSTACK);
            }

            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the fragment tagged MAIN cast to type, or null when none is shown or it has another
     * type; passing Fragment.class returns whatever is shown.
     */
    private <T> T getContent(Class<T> type) {
        T result = null;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        if (type.isInstance(fragment)) {
            result = type.cast(fragment);
        }

        return result;
    }

    @Override
    public Trainer getTrainer() {
        // Looks the trainer up by the user's trainer id, using 0 when no user is loaded;
        // initializeDriver handles a null result by closing the activity.
        return TrainerHelper.getInstance(this).getTrainer(user != null ? user.getTrainerId() : 0);
    }

    @Override
    public int getLevel() {
        return mechanicalTrainerLevel;
    }

    /**
     * Builds a new driver for the current trainer and adds it under the DRIVER tag, removing any
     * previous one in the same transaction, then initializes it. Without a trainer it shows a
     * toast and finishes, leaving driver unchanged.
     */
    private void initializeDriver() {
        Trainer trainer = getTrainer();
        if (trainer == null) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finish();
            return;
        }

        // 5: tipo di allenamento del training test
        driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 5);

        try {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(Tags.DRIVER);
            FragmentTransaction transaction = manager.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }

            // The driver is added without a container, so it stays in the fragment manager with no
            // view and attachRetainedFragments can find it after recreation.
            transaction.add((Fragment) driver, Tags.DRIVER)
                    .commit();
        } catch (Exception ignored) {
        }

        // commit only schedules the transaction, so initialize runs before the fragment is
        // attached; it receives the application context rather than the activity.
        driver.initialize(getApplicationContext());
    }

    /**
     * Registers one handler per TrainingTestController event. Called once from onCreate, before
     * handleEvent can receive any event.
     */
    private void initializeMatcher() {
        matcher
                .add(TrainingTestController.Events.START_BUTTON_PRESSED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        // Start checks the trial limit first, then belt pairing, which debug mode
                        // skips, and only then calls driver.startConnection. The outcome arrives
                        // in onConnectionStarted and onIncomingData.
                        if (!canStartTraining()) {
                            String message = getString(R.string.message_trial_day_expired);
                            TrainingDialogFactory.getInstance()
                                    .newLicenseRenewalDialogFragment(message)
                                    .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                        } else {
                            if (!isHrConfigured() && !debugMode) {
                                try {
                                    String message = getString(R.string.message_belt_not_paired);
                                    HistoryDialogFactory.getInstance()
                                            .newMessageDialogFragment(message)
                                            .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                driver.startConnection();
                            }
                        }
                    }
                })
                .add(TrainingTestController.Events.STOP_BUTTON_PRESSED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        // Stop only asks for confirmation; onTrainingExitConfirmed then calls
                        // driver.stopTraining.
                        try {
                            TrainingDialogFactory.getInstance()
                                    .newConfirmTrainingExitDialog()
                                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .add(TrainingTestController.Events.MECHANICAL_LEVEL_CHANGED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        // The new level comes from the LEVEL key, and Bundle.getInt yields 0 when
                        // the key is missing.
                        mechanicalTrainerLevel = input.getInt(TrainingTestController.Keys.LEVEL);
                    }
                })
                .add(TrainingTestController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle input) {
                        // Storage permissions are asked for first; when they are granted,
                        // onRequestPermissionsResult makes the same choice between the playlist
                        // editor and the music display.
                        String[] requiredPermissions = new String[]{
                                Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()
                        };

                        Utils utils = Utils.getInstance(TrainingTestControllerActivity.this);
                        if (!utils.hasPermissions(requiredPermissions)) {
                            ActivityCompat.requestPermissions(TrainingTestControllerActivity.this, requiredPermissions, REQUEST_ID_PERMISSIONS);
                        } else {
                            if (!wasPlaylistConfigured) {
                                PlaylistFragment fragment = PlaylistFragment.newInstance();
                                changeContent(fragment);
                            } else {
                                displayMusic();
                            }
                        }
                    }
                })
                .add(TrainingTestController.Events.HELP_REQUESTED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        // Help is added on top of the content through showHelp rather than
                        // replacing it, so the test screen stays underneath.
                        HelpTrainingTestFragment fragment = HelpTrainingTestFragment.newInstance();
                        showHelp(fragment);
                    }
                })
                .add(TrainingTestController.Events.DETAILED_HELP_REQUESTED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle extras) {
                        // showHelpDetail swaps the basic help overlay for the detailed one in a
                        // single transaction.
                        HelpTrainingTestDetailFragment fragment = HelpTrainingTestDetailFragment.newInstance();
                        showHelpDetail(fragment);
                    }
                })
                .add(TrainingTestController.Events.HELP_DISMISSED, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        hideHelp();
                    }
                })
                .add(TrainingTestController.Events.BACK, new EventController.Handler() {

                    @Override
                    public void handle(Bundle input) {
                        // A BACK event goes through the same onBackPressed logic as the hardware
                        // back key.
                        onBackPressed();
                    }
                })
                .add(TrainingTestController.Events.ENABLE_DEBUG_MODE, new EventController.Handler() {

                    @Override
                    public void handle(Bundle extras) {
                        // Debug mode is switched on only when a driver exists; afterwards a start
                        // no longer requires a paired belt.
                        if (driver != null) {
                            driver.enableDebugMode();
                            debugMode = true;
                            try {
                                Toast.makeText(TrainingTestControllerActivity.this, "Debug mode enabled", Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Only trial users are limited. The limit is 10 * 60 * 1000 = 600000 ms and seconds used are
     * scaled by 1000, so 599 seconds still allows a start and 600 refuses it; licensed users can
     * always start.
     */
    private boolean canStartTraining() {
        boolean result = true;
        if (user.isInTrialMode()) {
            long trainingLimit = 10 * 60 * 1000;
            result = user.getTotalSecondsUsed() * 1000 < trainingLimit;
        }
        return result;
    }

    /**
     * A record exists only between startTraining and reset, so this is true exactly while a
     * started test is not yet evaluated. It decides whether exit asks for confirmation and whether
     * stopTraining evaluates.
     */
    private boolean mustBeEvaluated() {
        boolean hasSamples = (record != null);
        return hasSamples && !evaluated;
    }

    @Override
    public void handleEvent(Bundle extras) {
        // Every event bundle from the content fragments is handed to the matcher built in
        // initializeMatcher.
        matcher.process(extras);
    }

    @Override
    public StateFragment getState() {
        // Exposes the StateFragment attached to this activity, the same store onCreate and
        // onSaveInstanceState use.
        return StateFragment.get(this);
    }

    /**
     * Shows the sharing choice; onSharingTypeSelected receives the answer.
     */
    private void showSelectSharingDialog() {
        try {
            HistoryDialogFactory.getInstance()
                    .newSelectSharingDialogFragment()
                    .show(getSupportFragmentManager(), Tags.SELECT_SHARING_DIALOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(int position) {
        // With a test pending, the position is kept and exit is confirmed first. onExitConfirmed
        // stops the driver, and stopTraining then calls onBackPressed, which navigates to this
        // stored position.
        if (mustBeEvaluated()) {
            nextNavigationItemId = position;
            TrainingDialogFactory.getInstance()
                    .newConfirmExitDialog()
                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } else {
            // With nothing pending, the drawer navigates at once and this activity closes.
            navigationDrawer.handleItemSelection(position, this);
            finish();
        }
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to both the Facebook client and the drawer.
        facebookClient.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handled in order: music or playlist content is popped, then an open help overlay is
     * hidden, then a pending evaluation asks for confirmation. After that a stored drawer choice
     * is carried out, and otherwise the back stack is popped or the activity closes.
     */
    @Override
    public void onBackPressed() {
        Fragment content = getContent(Fragment.class);
        if (content instanceof MusicDisplayFragment || content instanceof PlaylistFragment) {
            try {
                // Rimuove il fragment dal backstack
                getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (isShowingHelp()) {
            hideHelp();
        } else {
            if (mustBeEvaluated()) {
                TrainingDialogFactory.getInstance()
                        .newConfirmExitDialog()
                        .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
            } else {
                if (nextNavigationItemId != -1) {
                    navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                    finish();
                } else {
                    // Rating credit is taken when back follows a regular completion and the record
                    // has not yet been cleared by reset.
                    if (hasTestTerminatedRegularly && record != null) {
                        AppRateHelper
                                .getInstance()
                                .addSuccessfulTraining(this, getSupportFragmentManager());
                    }

                    FragmentManager manager = getSupportFragmentManager();
                    // With more than one entry the top screen is popped. Otherwise
                    // FragmentActivity's back runs, which pops a single remaining entry or closes
                    // the activity.
                    if (manager.getBackStackEntryCount() > 1) {
                        try {
                            manager.popBackStack();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    } else {
                        try {
                            super.onBackPressed();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors onResume, so no receiver stays registered while the activity is paused.
     */
    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(channelNotAvailableReceiver);
        } catch (Exception ignored) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        super.onPause();
    }

    /**
     * Registers the local broadcast receivers and the helper receivers that onPause removes again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter channelFilter = new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
        LocalBroadcastManager.getInstance(this).registerReceiver(channelNotAvailableReceiver, channelFilter);
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();

        IntentFilter conconiFilter = new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, conconiFilter);
    }

    /**
     * Resources resolve through the context that LocaleHelper.onAttach returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * On first launch it shows the test fragment and loads the saved playlist; on recreation it
     * restores session fields from the StateFragment bundle. Both paths then build the matcher and
     * the retained fragments, create receivers, bind BadgeService and warn when no belt is paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first launch and holds what onSaveInstanceState stored after
        // recreation; the two branches below depend on it.
        Bundle state = StateFragment.getState(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // User id from the default shared preferences, 0 when none was saved.
        long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);

        setContentView(R.layout.v2_activity_training_test_controller);

        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);

        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();
        facebookClient = factory.createFacebookClient(this, user);
        // The Twitter client needs the WebView from the layout, so setContentView must come first.
        twitterClient = factory.createTwitterClient(this, (WebView) findViewById(R.id.twitter_webview), user);
        googlePlusClient = factory.createGooglePlusClient(this, user);

        playlistParser = new PlaylistParser(user, this);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 8);

        if (state == null) {
            // The test fragment becomes the first MAIN content, added without a back stack entry.
            changeContent(TrainingTestFragment.newInstance(userId));
            mechanicalTrainerLevel = 0;

            Trainer trainer = getTrainer();
            if (trainer != null) {
                mechanicalTrainerLevel = trainer.getMinLevel();
            }

            // A null playlist leaves the three selection lists empty.
            PlaylistParser.PlaylistInfo info = playlistParser.loadPlaylist();
            if (info != null) {
                selectedAlbums.addAll(info.getAlbumIds());
                selectedSongs.addAll(info.getSongIds());
                selectedVideos.addAll(info.getVideoIds());
            }
        } else {
            evaluated = state.getBoolean(Keys.EVALUATED);
            isBeingDestroyed = state.getBoolean(Keys.IS_BEING_DESTROYED);
            mechanicalTrainerLevel = state.getInt(Keys.MECHANICAL_TRAINER_LEVEL);
            currentPhase = state.getInt(Keys.CURRENT_PHASE);
            record = state.getParcelable(Keys.RECORD);
            sampleCount = state.getInt(Keys.SAMPLE_COUNT);
            wasPlaylistConfigured = state.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
            secondsOfPhase = state.getInt(Keys.SECONDS_OF_PHASE);
            nextNavigationItemId = state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            hasTestTerminatedRegularly = state.getBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY);

            // onSaveInstanceState always writes these arrays, empty when nothing is selected, so
            // they can be iterated directly.
            long[] albums = state.getLongArray(Keys.SELECTED_ALBUMS);
            List<Long> tmpAlbums = new ArrayList<>(albums.length);
            for (long album : albums) {
                tmpAlbums.add(album);
            }

            selectedAlbums.addAll(tmpAlbums);

            long[] songs = state.getLongArray(Keys.SELECTED_SONGS);
            List<Long> tmpSongs = new ArrayList<>(songs.length);
            for (long song : songs) {
                tmpSongs.add(song);
            }

            selectedSongs.addAll(tmpSongs);

            long[] videos = state.getLongArray(Keys.SELECTED_VIDEOS);
            List<Long> tmpVideos = new ArrayList<>(videos.length);
            for (long video : videos) {
                tmpVideos.add(video);
            }
            selectedVideos.addAll(tmpVideos);
        }

        // Runs after the fields are restored, since initializeDriver reads user, parameters and
        // the trainer.
        initializeMatcher();
        attachRetainedFragments();

        // Created here so they exist before onResume registers them.
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // Collego al servizio per ottenere le coppe
        bindService(new Intent(this, BadgeService.class), badgeServiceConn, Context.BIND_AUTO_CREATE);

        // The pairing warning appears on every creation, recreation included, while no belt
        // address is stored.
        if (!isHrConfigured()) {
            try {
                String message = getString(R.string.message_belt_not_paired);
                HistoryDialogFactory.getInstance()
                        .newMessageDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Aggiorno l'utente
        if (user != null) {
            // Reloads the user so seconds used and other stored values changed elsewhere are
            // current.
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        switch (requestCode) {
            case REQUEST_ID_PERMISSIONS: {
                Utils utils = Utils.getInstance(this);
                // Only when the permission results pass the check does it open the playlist editor
                // or the music display; otherwise nothing is shown.
                if (utils.checkPermissionResults(results)) {
                    if (!wasPlaylistConfigured) {
                        PlaylistFragment fragment = PlaylistFragment.newInstance();
                        changeContent(fragment);
                    } else {
                        displayMusic();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(badgeServiceConn);
        super.onDestroy();
    }

    /**
     * Finds the task, driver and player fragments the manager kept across recreation by tag and
     * creates any that are missing. The driver is rebuilt only when none was found, so a running
     * test keeps its driver through rotation.
     */
    private void attachRetainedFragments() {
        FragmentManager manager = getSupportFragmentManager();

        generateTrainingTask = (GenerateTrainingTaskFragment) manager.findFragmentByTag(Tags.GENERATE_TRAINING_TASK);
        if (generateTrainingTask == null) {
            generateTrainingTask = new GenerateTrainingTaskFragment();
            manager.beginTransaction()
                    .add(generateTrainingTask, Tags.GENERATE_TRAINING_TASK)
                    .commit();
        }

        driver = (Driver) manager.findFragmentByTag(Tags.DRIVER);
        if (driver == null) {
            initializeDriver();
        }

        playerFragment = (PlayerFragment) manager.findFragmentByTag(Tags.PLAYER_FRAGMENT);
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            manager.beginTransaction()
                    .add(playerFragment, Tags.PLAYER_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Session state goes into a separate bundle kept by StateFragment, under the same Keys
     * onCreate reads. The selection lists are copied into long arrays so the bundle can hold them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Se l'activity viene distrutta salvo i dati necessari nel framework
        Bundle state = new Bundle();
        state.putInt(Keys.CURRENT_PHASE, currentPhase);
        state.putInt(Keys.MECHANICAL_TRAINER_LEVEL, mechanicalTrainerLevel);
        state.putParcelable(Keys.RECORD, record);
        state.putBoolean(Keys.EVALUATED, evaluated);
        state.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        state.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED, wasPlaylistConfigured);
        state.putInt(Keys.SECONDS_OF_PHASE, secondsOfPhase);
        state.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        state.putBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY, hasTestTerminatedRegularly);

        long[] tmpAlbums = new long[selectedAlbums.size()];
        for (int i = 0; i < selectedAlbums.size(); i++) {
            tmpAlbums[i] = selectedAlbums.get(i);
        }

        state.putLongArray(Keys.SELECTED_ALBUMS, tmpAlbums);

        long[] tmpSongs = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            tmpSongs[i] = selectedSongs.get(i);
        }

        state.putLongArray(Keys.SELECTED_SONGS, tmpSongs);

        long[] tmpVideos = new long[selectedVideos.size()];
        for (int i = 0; i < selectedVideos.size(); i++) {
            tmpVideos[i] = selectedVideos.get(i);
        }

        state.putLongArray(Keys.SELECTED_VIDEOS, tmpVideos);

        StateFragment.saveState(state, this);
    }

    /**
     * Each phase change sets the per-phase counter to -1, so the next sample raises it to 0. On
     * entering phase 2, end is sampleCount - 30; for example, 300 collected seconds give 270,
     * passed to both averaging helpers. The record must already exist at this point.
     */
    @Override
    public void onPhaseUpdated(int phase) {
        currentPhase = phase;
        secondsOfPhase = -1;

        if (currentPhase == 2) {
            // Calcolo i valori iniziali utilizzando gli ultimi 30 secondi del test somministrato
            long end = sampleCount - 30;

            HistoryHelper helper = HistoryHelper.getInstance(this);
            double initialHeartRate = helper.getAverageHeartRate(record, end);
            double initialPower = helper.getAveragePower(record, end);

            record.setInitialHeartRate(initialHeartRate);
            record.setInitialPower(initialPower);

            Logging.verbose("Impostata initialHr: " + initialHeartRate);
            Logging.verbose("Impostata initialPower: " + initialPower);
            // Only licensed users have a stored record to update; a trial record keeps these
            // values in memory only.
            if (!user.isInTrialMode()) {
                helper.updateHistoryRecord(record);
            }
        }

        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        if (fragment != null) {
            fragment.onPhaseUpdated(phase);
        }
    }

    @Override
    public int getMechanicalLevel() {
        return mechanicalTrainerLevel;
    }

    @Override
    public double getInitialHeartRate() {
        // Returns 0 before any test has started or after reset.
        if (record == null) {
            return 0d;
        } else {
            return record.getInitialHeartRate();
        }
    }

    /*
     * Eventi relativi al driver
     */

    @Override
    public void onTestTerminated(boolean completed) {
        // completed says whether the test ended regularly; it decides the later rating credit.
        hasTestTerminatedRegularly = completed;
        stopTraining();
    }

    @Override
    public void onConnectionStarted() {
        // Shows the connection progress dialog that onIncomingData removes.
        showConnectionProgress();
    }

    /**
     * First answer after startConnection; the progress dialog is removed in both cases. On success
     * it stores the power CTF flag, either asks for a power offset or starts, then saves
     * parameters. On failure it picks a toast by trainer sensor type and device ANT support.
     */
    @Override
    public void onIncomingData(boolean success) {
        hideConnectionProgress();

        if (success) {

            if (parameters != null) {
                parameters.setPowerCTF(driver.isPowerCtf());
            }
            // When an offset is needed, training starts from onPowerOffsetSelected instead, and a
            // rejection aborts the connection.
            if (driver.mustRequestPowerOffset()) {
                requestPowerOffset();
            } else {
                startTraining();
            }

            if (parameters != null) {
                long userId = user != null ? user.getId() : 0;
                // Saved after setPowerCTF so the stored parameters carry the driver's value; user
                // id 0 is used when no user is loaded.
                ParametersHelper.getInstance(this).updateParameters(parameters, userId);
            }
        } else {
            try {
                int sensorType = parameters.getTrainerSensorType();
                if (sensorType == Constants.SensorType.ANT || sensorType == Constants.SensorType.ANT_FE) {
                    // ANT trainers get one message on devices with ANT support and another on
                    // devices without it; every other sensor type gets the Bluetooth message.
                    if (AntSupportChecker.hasAntFeature(this)) {
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // pass
            }
        }
    }

    @Override
    public void onConnectionAborted() {
    }

    /**
     * The chosen offset is stored and flagged in the parameters, handed to the driver, and then
     * training starts.
     */
    @Override
    public void onPowerOffsetSelected(int offset) {
        if (parameters != null) {
            long userId = user != null ? user.getId() : 0;
            parameters.setPowerOffset(offset);
            parameters.setHasPowerOffset(true);
            ParametersHelper.getInstance(this).updateParameters(parameters, userId);
        }
        if (driver != null) {
            driver.setPowerOffset(offset);
        }
        startTraining();
    }

    @Override
    public void onPowerOffsetRejected() {
        // Declining the offset aborts the connection, so no training starts.
        if (driver != null) {
            driver.abortConnection();
        }
    }

    private void requestPowerOffset() {
        try {
            // The dialog opens with the stored offset, or 0 when no parameters are loaded.
            int offset = 0;
            if (parameters != null) {
                offset = parameters.getPowerOffset();
            }
            TrainingDialogFactory.getInstance()
                    .newSelectPowerCTFOffsetDialogFragment(offset)
                    .show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showConnectionProgress() {
        try {
            TrainingDialogFactory.getInstance()
                    .newConnectionProgressDialogFragment()
                    .show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the progress dialog by tag; when none is shown an empty transaction is committed.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction transaction = manager.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }

            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new record with date, test type 5, weight in kilograms, trainer code, a random
     * internal id, connection type, system and app versions and FTP. For licensed users it saves
     * the record with the user's heart-rate and power zones and marks it as the current upload id.
     * It then starts the driver, tells the test fragment and keeps the screen on.
     */
    private void startTraining() {
        Logging.verbose("TrainingTestControllerActivity#startTraining()");

        hasTestTerminatedRegularly = false;
        record = new HistoryRecord();
        record.setDate(new Date());
        // 5: tipo di allenamento del training test
        record.setType(5);
        double weight = parameters.getWeight();
        // Weight is stored in kilograms: a value in pounds is converted with Converters, and any
        // other unit is kept as is.
        double convertedWeight = parameters.getWeightUnits() == Constants.WeightUnits.POUNDS ? Converters.convertPoundsToKilograms(weight) : weight;
        record.setWeight(convertedWeight);

        Trainer trainer = getTrainer();
        record.setTrainerCode(trainer.getCode());

        String internalId = UUID.randomUUID().toString();
        record.setInternalId(internalId);

        int sensorType = parameters.getTrainerSensorType();
        // BLUETOOTH and BTLE_TRAINER are labelled BLE; every other sensor type, ANT_FE included,
        // is labelled ANT.
        if (sensorType == Constants.SensorType.BLUETOOTH || sensorType == Constants.SensorType.BTLE_TRAINER) {
            record.setConnectionType("BLE");
        } else {
            record.setConnectionType("ANT");
        }

        record.setOsType("AND");
        record.setOsVersion("" + Build.VERSION.SDK_INT);

        String version = Utils.getInstance(this).getVersionName();
        record.setAppVersion(version);
        record.setFtp(parameters.getFtp());

        if (!user.isInTrialMode()) {
            long userId = user.getId();
            HistoryHelper helper = HistoryHelper.getInstance(this);
            helper.createHistoryRecord(record, userId);

            // Zones and the current upload id are keyed by record.getId(), read only after
            // createHistoryRecord.
            long historyRecordId = record.getId();

            HeartRateZoneHelper heartRateHelper = HeartRateZoneHelper.getInstance(this);
            helper.saveHrZones(heartRateHelper.getHeartRateZones(userId), historyRecordId);

            PowerZoneHelper powerHelper = PowerZoneHelper.getInstance(this);
            helper.savePowerZones(powerHelper.getPowerZones(userId), historyRecordId);

            HistoryUploadService.saveCurrentHistoryId(historyRecordId, this);
        }

        // The record exists before the driver starts, so the first sample already finds it.
        driver.startTraining();

        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        if (fragment != null) {
            fragment.onTrainingStarted();
        }

        // imposto il flag per tenere lo schermo sempre acceso
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called per sample by the driver. sampleCount takes the driver's elapsed seconds and
     * secondsOfPhase counts up by one. In phases 1 and 3 the value shown is the time left: a 120
     * second phase after 30 samples shows 90. The extras, with SECONDS_OF_PHASE added, go to
     * whichever content fragment is visible.
     */
    @Override
    public void onSampleCollected(Bundle extras) {
        sampleCount = extras.getInt(Driver.Keys.SECONDS);
        secondsOfPhase++;

        saveSample(extras);
        // Trial time is counted on every sample, and reaching the limit stops the driver from
        // inside this call.
        updateTotalSecondsUsed();

        int calories = extras.getInt(Driver.Keys.CALORIES);
        double normalizedPower = extras.getDouble(Driver.Keys.NORMALIZED_POWER);

        if (record != null) {
            record.setCalories(calories);
            record.setNormalizedPower(normalizedPower);
        }

        // Local copy, so converting to remaining seconds leaves the field counting up.
        int secondsOfPhase = this.secondsOfPhase;

        // Nella prima e nella terza fase vengono indicati i secondi rimanenti
        if (currentPhase == 1) {
            if (driver instanceof TrainingTestDriverFragment) {
                long duration = ((TrainingTestDriverFragment) driver).getFirstPhaseDurationSeconds();
                secondsOfPhase = (int) (duration - secondsOfPhase);
            }
        } else if (currentPhase == 3) {
            if (driver instanceof TrainingTestDriverFragment) {
                long duration = ((TrainingTestDriverFragment) driver).getThirdPhaseDurationSeconds();
                secondsOfPhase = (int) (duration - secondsOfPhase);
            }
        }

        // The value is written into the same bundle the driver supplied before it is passed on.
        extras.putInt(Driver.Keys.SECONDS_OF_PHASE, secondsOfPhase);

        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        if (fragment != null) {
            fragment.onTrainingDataReceived(extras);
        }

        MusicDisplayFragment musicFragment = getContent(MusicDisplayFragment.class);
        if (musicFragment != null) {
            musicFragment.displayData(extras);
        }
    }

    /**
     * Stores one sample per call, keyed by the record id. When the driver reports the cadence as
     * calculated, 0 is stored in place of the reported value.
     */
    private void saveSample(Bundle extras) {

        // salvo solo se c'è il record e l'utente ha la licenza
        if (record != null && !user.isInTrialMode()) {
            int time = extras.getInt(Driver.Keys.SECONDS);
            double currentSpeed = extras.getDouble(Driver.Keys.SPEED);
            int currentCadence = extras.getInt(Driver.Keys.CADENCE);
            int currentCadenceTarget = extras.getInt(Driver.Keys.CADENCE_TARGET);
            int currentHeartRate = extras.getInt(Driver.Keys.HEART_RATE);
            double currentDistance = extras.getDouble(Driver.Keys.DISTANCE);
            int currentPower = extras.getInt(Driver.Keys.POWER);

            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            boolean isCalculated = extras.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);
            if (isCalculated) {
                sample.setCadence(0);
            } else {
                sample.setCadence(currentCadence);
            }

            sample.setCadenceTarget(currentCadenceTarget);
            sample.setTime(time);
            sample.setDistance(currentDistance);
            sample.setHeartRate(currentHeartRate);
            sample.setPower(currentPower);
            sample.setSpeed(currentSpeed);

            HistoryHelper helper = HistoryHelper.getInstance(this);
            helper.createSample(sample, record.getId());
        }
    }

    /**
     * For trial users each sample adds one second to the stored total. If the record's day of year
     * differs from today's, the total is first set to 0; for example, a record from day 45 seen on
     * day 46 restarts the count. At 600 seconds the driver is stopped and the renewal dialog is
     * shown.
     */
    private void updateTotalSecondsUsed() {
        if (user != null && record != null && record.getDate() != null && driver != null) {

            // Le informazioni vengono salvate solo se l'utente ha la licenza di prova
            if (user.isInTrialMode()) {
                UserHelper helper = UserHelper.getInstance(this);

                // Se è passato un giorno già dal primo allenamento svolto resetta il tempo trascorso
                calendar.setTime(record.getDate());
                // Only the day of year is compared, not the year.
                int historyRecordDay = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTime(new Date());
                int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                if (historyRecordDay != currentDay) {
                    user.setTotalSecondsUsed(0);
                    helper.updateUser(user);
                }

                // Aggiorna il tempo trascorso con user
                int totalSecondsUsed = user.getTotalSecondsUsed() + 1;
                user.setTotalSecondsUsed(totalSecondsUsed);
                helper.updateUser(user);

                long trainingLimit = 10 * 60 * 1000;
                // With 599 seconds already used, this sample makes 600, and 600 * 1000 reaches the
                // 600000 limit.
                if (user.getTotalSecondsUsed() * 1000 >= trainingLimit) {
                    driver.stopTraining();
                    try {
                        String message = getString(R.string.message_trial_day_expired);
                        TrainingDialogFactory.getInstance()
                                .newLicenseRenewalDialogFragment(message)
                                .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                    } catch (Exception ex) {
                        // pass
                    }
                }
            }
        }
    }

    /**
     * Called from onTestTerminated. It clears keep-screen-on and tells the test fragment. While
     * evaluation is pending it stores the driver's targets, evaluates the stored samples, uploads
     * and logs an event for licensed users, and updates badges. It then offers a generated
     * training after phase 3, resets after an earlier phase, or leaves when exit was confirmed.
     */
    private void stopTraining() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TrainingTestFragment content = getContent(TrainingTestFragment.class);
        if (content != null) {
            content.onTrainingStopped();
        }

        if (mustBeEvaluated()) {
            // Set before anything else, so a repeated call skips evaluation and the onBackPressed
            // below sees no pending evaluation.
            evaluated = true;

            // The driver must be a TrainingTestDriverFragment here, since the targets are read
            // through that cast.
            double targetHeartRate = ((TrainingTestDriverFragment) driver).getTargetHeartRate();
            int targetPower = ((TrainingTestDriverFragment) driver).getTargetPower();
            record.setTargetPower(targetPower);
            record.setTargetHeartRate(targetHeartRate);

            Evaluator evaluator = driver.createTrainingEvaluator(record);
            evaluator.setSamples(HistoryHelper.getInstance(this).getSamples(record.getId()));
            evaluator.evaluate();

            // Utente con licenza normale, carica il test in remoto e registra l'evento
            if (!user.isInTrialMode()) {
                // The upload is started, and the test duration is logged as a TRAINING_TEST_EVENT
                // with a seconds metric.
                new Evaluator.Uploader(user, record, this).start();

                int duration = record.getDuration();
                Event event = Event.Builder.builder()
                        .withType("TRAINING_TEST_EVENT")
                        .withMetric("seconds", duration)
                        .build();
                EventHelper.getInstance(getApplicationContext()).createEvent(event);
            }

            // Badge totals are updated for trial users as well as licensed ones.
            checkBadgeWin();

            if (!isBeingDestroyed) {
                // Only a test that reached phase 3 offers a generated training; reset then happens
                // later in onGeneratedTrainingRejected or onTrainingGenerated.
                if (currentPhase == 3) {
                    try {
                        showGenerateTrainingDialog();
                    } catch (Exception ex) {
                        // pass
                    }
                } else {
                    reset();
                }
            } else {
                // After a confirmed exit, onBackPressed finds no pending evaluation and either
                // uses the stored drawer position or goes back.
                onBackPressed();
            }
        }
    }

    /**
     * Reloads the user from the database and adds the record's duration, distance and one more
     * training test to its totals before saving. The user field itself is not changed here. The
     * badge service is asked to check badges only while it is bound.
     */
    private void checkBadgeWin() {
        UserHelper helper = UserHelper.getInstance(this);
        User refreshedUser = helper.getUser(user.getId());

        refreshedUser.setTotalDuration(refreshedUser.getTotalDuration() + record.getDuration());
        refreshedUser.setTotalDistance(refreshedUser.getTotalDistance() + record.getDistance());
        refreshedUser.setTotalTrainingTest(refreshedUser.getTotalTrainingTest() + 1);
        helper.updateUser(refreshedUser);

        if (badgeServiceBinder != null) {
            badgeServiceBinder.checkTrainingBadges();
        }
    }

    /**
     * Confirms leaving during a test; isBeingDestroyed makes the resulting stopTraining exit
     * through onBackPressed.
     */
    @Override
    public void onExitConfirmed() {
        isBeingDestroyed = true;
        driver.stopTraining();
    }

    /**
     * Stops the test but stays on the screen, since isBeingDestroyed stays false.
     */
    @Override
    public void onTrainingExitConfirmed() {
        driver.stopTraining();
    }

    /**
     * An unknown type or an empty message publishes nothing, and reset runs in every case.
     */
    @Override
    public void onSharingTypeSelected(int type) {

        String message = getSocialMessage();
        if (!TextUtils.isEmpty(message)) {
            // 0: Facebook, 1: Google+, 2: Twitter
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

        reset();
    }

    /**
     * Builds the sharing text from the cyclist class that Utils derives from the record's biker
     * category; returns null when there is no record.
     */
    private String getSocialMessage() {
        String result = null;
        if (record != null) {
            double power = record.getBikerCategory();
            String categoryName = Utils.getInstance(this).getCyclistClass(power);
            Resources resources = getResources();

            result = resources.getString(R.string.message_social_training_test, categoryName);
        }

        return result;
    }

    /**
     * Declining the generated training leads to the same end as a finished generation: sharing
     * when enabled, reset otherwise.
     */
    @Override
    public void onGeneratedTrainingRejected() {

        if (parameters.isSocialEnabled()) {
            showSelectSharingDialog();
        } else {
            // Se l'utente non ha abilitato le condivisioni social, azzero questa istanza
            reset();
        }
    }

    /**
     * The objective is uppercased with the default locale and the task receives the evaluated
     * record and the user. Progress and result arrive in onTrainingGenerationStarted and
     * onTrainingGenerated.
     */
    @Override
    public void onGeneratedTrainingSelected(int duration, String objective) {
        // Converto su uppercase
        objective = objective.toUpperCase(Locale.getDefault());
        GenerateTrainingTaskFragment.GeneratedTrainingInfo params = new GenerateTrainingTaskFragment
                .GeneratedTrainingInfo(duration, objective);

        generateTrainingTask.execute(params, record, user);
    }

    /**
     * Hides the progress, reports the outcome in a toast, then either offers sharing or resets;
     * sharing itself ends in reset.
     */
    @Override
    public void onTrainingGenerated(boolean success) {
        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        if (fragment != null) {
            fragment.hideProgress();
        }

        try {
            if (success) {
                Toast.makeText(this, R.string.message_training_generated, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.message_training_not_generated, Toast.LENGTH_LONG).show();
            }
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        if (parameters.isSocialEnabled()) {
            showSelectSharingDialog();
        } else {
            // Se l'utente non ha abilitato le condivisioni social, azzero questa istanza
            reset();
        }
    }

    @Override
    public void onTrainingGenerationStarted() {
        // Shows progress on the test fragment if it is the visible content.
        TrainingTestFragment fragment = getContent(TrainingTestFragment.class);
        if (fragment != null) {
            fragment.showProgress();
        }
    }

    /**
     * The answer arrives in onGeneratedTrainingSelected or onGeneratedTrainingRejected.
     */
    private void showGenerateTrainingDialog() {
        try {
            TrainingDialogFactory.getInstance()
                    .newGenerateTrainingDialogFragment()
                    .show(getSupportFragmentManager(), Tags.GENERATE_TRAINING_DIALOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGoToPremiumSelected() {
        // Navigates to the premium item and closes this activity.
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, this);
        finish();
    }

    /*
     * Gestione visualizzazione Help
     */

    private void showHelp(Fragment fragment) {
        // Help is added over the content with its own back stack entry, so one pop removes it and
        // the content is untouched.
        try {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, Tags.HELP)
                    .addToBackStack(BACKSTACK)
                    .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the basic help and adds the detail in one transaction with a back stack entry;
     * popping it restores the basic help.
     */
    private void showHelpDetail(Fragment fragment) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            Fragment helpFragment = manager.findFragmentByTag(Tags.HELP);
            FragmentTransaction transaction = manager.beginTransaction();
            if (helpFragment != null) {
                transaction.remove(helpFragment);
            }

            transaction.add(R.id.content_frame, fragment, Tags.HELP_DETAIL)
                    .addToBackStack(BACKSTACK);

            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pops only the top entry; with the detail shown, the first pop brings back the basic help and
     * a second pop closes it.
     */
    private void hideHelp() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() >= 1) {
                manager.popBackStack();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Help counts as shown while either help tag is present in the fragment manager.
     */
    private boolean isShowingHelp() {
        Fragment help = getSupportFragmentManager().findFragmentByTag(Tags.HELP);
        Fragment detail = getSupportFragmentManager().findFragmentByTag(Tags.HELP_DETAIL);

        return help != null || detail != null;
    }

    /*
     * PlaylistFragmentCallbacks
     */

    @Override
    public Collection<Long> getSelectedAlbums() {
        // Returns the live list, so changes made by the playlist fragment land directly in the
        // activity's selection.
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
     * Marks the playlist as configured, gives songs and videos to the player and saves all three
     * lists. The playlist screen is popped before the music display is pushed, so back from music
     * returns to the test screen.
     */
    @Override
    public void onPlaylistConfirmed() {
        wasPlaylistConfigured = true;

        playerFragment.refreshPlaylist(selectedSongs, selectedVideos);

        PlaylistParser.PlaylistInfo info = new PlaylistParser.PlaylistInfo(selectedAlbums, selectedSongs, selectedVideos);
        playlistParser.savePlaylist(info);

        onBackPressed();

        displayMusic();
    }

    /**
     * A new display fragment becomes the player's delegate and replaces the current content.
     */
    private void displayMusic() {
        MusicDisplayFragment fragment = MusicDisplayFragment.newInstance(parameters);
        playerFragment.setDelegate(fragment);
        changeContent(fragment);
    }

    /**
     * The player is closed and its delegate cleared before popping, so it stops pointing at the
     * display being removed.
     */
    private void hideMusic() {
        playerFragment.onClosed();
        playerFragment.setDelegate(null);

        onBackPressed();
    }

    /*
     * Music Display Callbacks
     */

    @Override
    public void onMusicBackPressed() {
        // Leaving the music screen closes the player and pops the display.
        Logging.verbose("Premuto indietro dalla musica");
        hideMusic();
    }

    @Override
    public void onSurfaceLoaded(SurfaceView surface) {
        // Hands the display's surface to the player.
        playerFragment.setSurface(surface);
    }

    @Override
    public int getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Pops the playlist screen without marking it configured, so the next music press opens the
     * editor again.
     */
    @Override
    public void onPlaylistCanceled() {
        onBackPressed();
    }

    /*
     * Metodi playerFragment
     */
    @Override
    public TrackInfo getCurrentTrackInfo() {
        // This and the next player methods pass straight through to playerFragment.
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
    public void onGoToReceivedChallengesSelected() {
        // Opens the challenge screen on its received challenges and closes this activity.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);

        finish();
    }

    /**
     * Keys of the StateFragment bundle that onSaveInstanceState writes and onCreate reads.
     */
    private static class Keys {
        static final String EVALUATED = KEY_CREATOR.key("EVALUATED");
        static final String IS_BEING_DESTROYED = KEY_CREATOR.key("IS_BEING_EVALUATED");

        static final String CURRENT_PHASE = KEY_CREATOR.key("CURRENT_PHASE");
        static final String MECHANICAL_TRAINER_LEVEL = KEY_CREATOR.key("MECHANICAL_TRAINER_LEVEL");
        static final String RECORD = KEY_CREATOR.key("RECORD");
        static final String SAMPLE_COUNT = KEY_CREATOR.key("SAMPLE_COUNT");

        static final String SELECTED_ALBUMS = KEY_CREATOR.key("SELECTED_ALBUMS");
        static final String SELECTED_SONGS = KEY_CREATOR.key("SELECTED_SONGS");
        static final String SELECTED_VIDEOS = KEY_CREATOR.key("SELECTED_VIDEOS");
        static final String WAS_PLAYLIST_CONFIGURED = KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");

        static final String SECONDS_OF_PHASE = KEY_CREATOR.key("SECONDS_OF_PHASE");
        static final String NEXT_NAVIGATION_ITEM_ID = KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");
        static final String HAS_TEST_TERMINATED_REGULARLY = KEY_CREATOR.key("HAS_TEST_TERMINATED_REGULARLY");
    }

    /**
     * Fragment tags; MAIN marks the current content, HELP and HELP_DETAIL the overlays, the others
     * dialogs and headless fragments.
     */
    private static class Tags {
        static final String MAIN = KEY_CREATOR.tag("MAIN");

        static final String DRIVER = KEY_CREATOR.tag("DRIVER");
        static final String SELECT_SHARING_DIALOG = KEY_CREATOR.tag("SELECT_SHARING_DIALOG");
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String MESSAGE_DIALOG = KEY_CREATOR.tag("MESSAGE_DIALOG");
        static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        static final String REQUEST_POWER_OFFSET_DIALOG = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");

        static final String GENERATE_TRAINING_TASK = KEY_CREATOR.tag("GENERATE_TRAINING_TASK");
        static final String GENERATE_TRAINING_DIALOG = KEY_CREATOR.tag("GENERATE_TRAINING_DIALOG");
        static final String LICENSE_RENEWAL = KEY_CREATOR.tag("LICENSE_RENEWAL");
        static final String PLAYER_FRAGMENT = KEY_CREATOR.tag("PLAYER_FRAGMENT");

        static final String HELP = KEY_CREATOR.tag("HELP");
        static final String HELP_DETAIL = KEY_CREATOR.tag("HELP_DETAIL");
    }
}
