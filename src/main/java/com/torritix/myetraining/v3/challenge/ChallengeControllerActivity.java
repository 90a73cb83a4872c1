/*
 * Hosts the challenge screens: list, filter, public-user and help fragments are swapped in one
 * content frame, and their events become work for headless task fragments. Fragments send event
 * Bundles to handleEvent, where the Matcher built in initializeMatcher picks a handler. Each
 * handler fills a parameter Bundle and calls execute on a task. The task callbacks in this class
 * store results in the shared lists (challenges, publicUsers, rankings) and stats, then ask the
 * current content fragment to refresh. Running a challenge first checks the trainer, then starts
 * program, map or video training, either at once or after a download. State survives recreation
 * through StateFragment, and badge checks go through a bound service.
 */
package com.torritix.myetraining.v3.challenge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.ChallengeSearchCriteria;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.task.ChallengeManagerTaskFragment;
import com.torritix.myetraining.task.GetChallengeRankingTaskFragment;
import com.torritix.myetraining.task.GetPublicUsersTaskFragment;
import com.torritix.myetraining.task.LoadChallengesTaskFragment;
import com.torritix.myetraining.task.LoadMapDataTaskFragment;
import com.torritix.myetraining.task.LoadProgramDataTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoDataTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v2.maps.MapControllerActivity;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerTrainingActivity;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the ChallengeController that its content fragments query and send events to, and
 * implements the callback interface of each task fragment attached below, plus the navigation
 * drawer and the challenge notification fragment callbacks.
 */
public class ChallengeControllerActivity extends FragmentActivity implements ChallengeController, LoadChallengesTaskFragment.Callbacks, GetPublicUsersTaskFragment.Callbacks,
                                                                                ChallengeManagerTaskFragment.Callbacks, NavigationDrawerFragment.NavigationDrawerCallbacks,
                                                                                LoadMapDataTaskFragment.Callbacks, LoadProgramDataTaskFragment.Callbacks,
                                                                                LoadRealVideoDataTaskFragment.Callbacks, GetChallengeRankingTaskFragment.Callbacks, ChallengeNotificationFragment.Callbacks {

    /**
     * Built from this class; every extra name, fragment tag and state key below is derived from
     * it.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeControllerActivity.class);
    /**
     * One shared name for every back-stack entry that changeContent and showHelp push. The pops in
     * hideHelp and onBackPressed remove only the top entry and do not use the name.
     */
    private static final String BACKSTACK = ChallengeControllerActivity.class.getName() + ".backstack";

    /**
     * Matched in onRequestPermissionsResult so that only the storage request made by
     * startVideoTraining launches a video race.
     */
    private static final int REQUEST_ID_VIDEO_RACE_PERMISSIONS = 1001;
    /**
     * Matched in onActivityResult to pick up the history record chosen in
     * HistoryControllerActivity when a new challenge is being created.
     */
    private static final int REQUEST_ID_SELECT_HISTORY         = 1042;

    /**
     * Boolean extra read only on first creation in onCreate. True opens section 2 (received),
     * absent or false opens section 1. onGoToReceivedChallengesSelected sets it when it restarts
     * this activity.
     */
    public static final String EXTRA_OPEN_RECEIVED_CHALLENGES = KEY_CREATOR.extra("OPEN_RECEIVED_CHALLENGES");
    /**
     * Boolean extra. When true, onCreate opens the public user list directly, and USER_SELECTED
     * returns the chosen user to the caller instead of launching a challenge.
     */
    public static final String EXTRA_TO_SELECT_USER           = KEY_CREATOR.extra("TO_SELECT_USER");

    /**
     * Maps event ids to handlers. It is filled once per onCreate by initializeMatcher and
     * consulted by handleEvent for each incoming event Bundle.
     */
    private EventController.Matcher matcher = new EventController.Matcher();

    /**
     * The three lists are final and are only ever cleared and refilled. Fragments that obtained
     * them through getChallenges, getPublicUsers or getRankings keep seeing current contents and
     * only need a refresh call.
     */
    private final ArrayList<Challenge>     challenges      = new ArrayList<>();
    private final ArrayList<User>          publicUsers     = new ArrayList<>();
    private final ArrayList<UserRanking>   rankings        = new ArrayList<>();
    /**
     * Last statistics delivered by the challenge loader, possibly null. onChallengeRejected also
     * bumps its lost and refused counters locally without a reload.
     */
    private       ChallengeStatistics      stats;
    /**
     * Filter sent with every challenge load. It stays null until FILTER_REQUESTED stores the one
     * chosen in the filter fragment, and it is restored from state.
     */
    private       ChallengeSearchCriteria  criteria;
    /**
     * History record chosen for a new challenge. USER_SELECTED reads its type, resource id and
     * result to build the challenge for the picked opponent.
     */
    private       HistoryRecord            challengeRecord;
    private       User                     user;
    /**
     * Remembers which list type the last load asked for, so FILTER_REQUESTED reloads the same type
     * with new criteria.
     */
    private       boolean                  isShowingLaunchedChallenges;
    /**
     * Set by runChallenge only when training must wait for a program or map download.
     * onProgramDownloaded and onMapDownloaded clear it and start training, so a download started
     * by acceptance alone just stores the data.
     */
    private       boolean                  mustStartTrainingAfterDownload;
    /**
     * Chooses between returning the picked user as an activity result and launching a challenge
     * against them. It is saved and restored with the other state.
     */
    private       boolean                  toSelectUser;

    /**
     * Headless task fragments looked up by tag in attachRetainedFragments. After recreation the
     * instances the fragment manager restored are reused, so a load that was pending keeps
     * running.
     */
    private LoadChallengesTaskFragment         loadChallengesTask;
    private GetPublicUsersTaskFragment         getPublicUsersTask;
    private ChallengeManagerTaskFragment       challengeManagerTask;
    private LoadProgramDataTaskFragment        loadProgramDataTask;
    private LoadMapDataTaskFragment            loadMapDataTask;
    private LoadRealVideoDataTaskFragment      loadRealVideoDataTask;
    private GetChallengeRankingTaskFragment    getChallengeRankingTask;
    private NavigationDrawerFragment           navigationDrawer;
    /**
     * The three receivers are created in onCreate, registered in onResume and unregistered in
     * onPause.
     */
    private BadgeNotificationReceiver          badgeReceiver;
    /**
     * Null until badgeServiceConn connects and again after a disconnect. Every badge check below
     * tests for null first, so a result that arrives before the bind completes skips the check.
     */
    private BadgeService.Binder                badgeServiceBinder;
    private LicenseExpirationReceiver          licenseExpirationReceiver;
    private ChallengeNotificationReceiver      challengeNotificationReceiver;

    /**
     * Held across the runtime permission dialog so that onRequestPermissionsResult can launch the
     * video race that startVideoTraining could not start yet.
     */
    private Challenge  challengeToStart;
    private RealVideo  videoToStart;

    /**
     * Fragment tags. MAIN marks the single current content fragment, HELP marks the overlay, and
     * the task tags let retained tasks be found again.
     */
    private static class Tags {

        static final String MAIN                    = KEY_CREATOR.tag("MAIN");
        static final String HELP                    = KEY_CREATOR.tag("HELP");
        static final String LOAD_CHALLENGES_TASK    = KEY_CREATOR.tag("LOAD_CHALLENGES_TASK");
        static final String GET_PUBLIC_USERS_TASK   = KEY_CREATOR.tag("GET_PUBLIC_USERS_TASK");
        static final String CHALLENGE_MANAGER_TASK  = KEY_CREATOR.tag("CHALLENGE_MANAGER_TASK");
        static final String LOAD_PRORAM_DATA_TASK   = KEY_CREATOR.tag("LOAD_PRORAM_DATA_TASK");
        static final String LOAD_MAP_DATA_TASK      = KEY_CREATOR.tag("LOAD_MAP_DATA_TASK");
        static final String LOAD_REALVIDEO_DATA_TASK   = KEY_CREATOR.tag("LOAD_REALVIDEO_DATA_TASK");
        static final String GET_CHALLENGE_RAKING_TASK  = KEY_CREATOR.tag("GET_CHALLENGE_RANKING_TASK");
    }

    /**
     * Each task fragment is looked up by tag and created and added without a container only if it
     * is missing. It must run before any handler calls execute; onCreate calls it before the
     * first-launch loads. The commits are asynchronous, but each field already holds the new
     * instance, so it can be used at once.
     */
    private void attachRetainedFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        loadChallengesTask = (LoadChallengesTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_CHALLENGES_TASK);
        if (loadChallengesTask == null){
            loadChallengesTask = new LoadChallengesTaskFragment();
            fragmentManager.beginTransaction().add(loadChallengesTask, Tags.LOAD_CHALLENGES_TASK).commit();
        }
        getPublicUsersTask = (GetPublicUsersTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_PUBLIC_USERS_TASK);
        if (getPublicUsersTask == null){
            getPublicUsersTask = new GetPublicUsersTaskFragment();
            fragmentManager.beginTransaction().add(getPublicUsersTask, Tags.GET_PUBLIC_USERS_TASK).commit();
        }
        challengeManagerTask = (ChallengeManagerTaskFragment) fragmentManager.findFragmentByTag(Tags.CHALLENGE_MANAGER_TASK);
        if (challengeManagerTask == null) {
            challengeManagerTask = new ChallengeManagerTaskFragment();
            fragmentManager.beginTransaction().add(challengeManagerTask, Tags.CHALLENGE_MANAGER_TASK).commit();
        }
        loadMapDataTask = (LoadMapDataTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_MAP_DATA_TASK);
        if (loadMapDataTask == null) {
            loadMapDataTask = new LoadMapDataTaskFragment();
            fragmentManager.beginTransaction().add(loadMapDataTask, Tags.LOAD_MAP_DATA_TASK).commit();
        }
        loadProgramDataTask = (LoadProgramDataTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_PRORAM_DATA_TASK);
        if (loadProgramDataTask == null) {
            loadProgramDataTask = new LoadProgramDataTaskFragment();
            fragmentManager.beginTransaction().add(loadProgramDataTask, Tags.LOAD_PRORAM_DATA_TASK).commit();
        }
        loadRealVideoDataTask = (LoadRealVideoDataTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_REALVIDEO_DATA_TASK);
        if (loadRealVideoDataTask == null) {
            loadRealVideoDataTask = new LoadRealVideoDataTaskFragment();
            fragmentManager.beginTransaction().add(loadRealVideoDataTask, Tags.LOAD_REALVIDEO_DATA_TASK).commit();
        }
        getChallengeRankingTask = (GetChallengeRankingTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_CHALLENGE_RAKING_TASK);
        if (getChallengeRankingTask == null) {
            getChallengeRankingTask = new GetChallengeRankingTaskFragment();
            fragmentManager.beginTransaction().add(getChallengeRankingTask, Tags.GET_CHALLENGE_RAKING_TASK).commit();
        }
    }

    /**
     * Registers one handler per ChallengeController event on the shared matcher. Handlers read
     * fields such as user, criteria and challengeRecord when they run, not when they are
     * registered.
     */
    private void initializeMatcher() {
        matcher
            // Back
            .add(ChallengeController.Events.BACK, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    onBackPressed();
                }

            })
            // Close help
            .add(ChallengeController.Events.HELP_DISMISSED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    hideHelp();
                }

            })
            // Show help
            .add(ChallengeController.Events.HELP_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    Fragment help;

                    // getContent returns null when the main fragment is not of the asked class. So
                    // the public user list, or no content at all, falls to the challenge list
                    // help.
                    Fragment currentContent = getContent(Fragment.class);
                    if ( currentContent instanceof ChallengeFilterFragment ) {
                        help = HelpChallengeFilterFragment.newInstance();
                    }
                    else {
                        help = HelpChallengeListFragment.newInstance();
                    }
                    showHelp(help);
                }

            })
            // Load launched challenges
            .add(ChallengeController.Events.LAUNCHED_CHALLENGES_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // The cached list is emptied before the load, so a refresh during loading
                    // shows nothing stale. onChallengesLoaded refills it when the task completes.
                    challenges.clear();
                    isShowingLaunchedChallenges = true;

                    // USER, type and CRITERIA form the full parameter set for the challenge
                    // loader. The received handler and FILTER_REQUESTED build the same Bundle and
                    // differ only in the type.
                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.USER      , user);
                    pars.putInt(LoadChallengesTaskFragment.Keys.RECEIVED_OR_LAUNCHED, LoadChallengesTaskFragment.TYPE_LAUNCHED);
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.CRITERIA  , criteria);
                    loadChallengesTask.execute(pars);
                }

            })
            // Load received challenges
            .add(ChallengeController.Events.RECEIVED_CHALLENGES_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    challenges.clear();
                    isShowingLaunchedChallenges = false;

                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.USER      , user);
                    pars.putInt(LoadChallengesTaskFragment.Keys.RECEIVED_OR_LAUNCHED, LoadChallengesTaskFragment.TYPE_RECEIVED);
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.CRITERIA  , criteria);
                    loadChallengesTask.execute(pars);
                }

            })
            // New challenge: pick a history record first
            .add(ChallengeController.Events.CHALLENGE_FLOW_STARTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // The challenge-mode history picker returns a record under
                    // REQUEST_ID_SELECT_HISTORY. onActivityResult then shows the public users of
                    // that record's trainer code.
                    Intent intent = new Intent(ChallengeControllerActivity.this, HistoryControllerActivity.class);
                    intent.putExtra(HistoryControllerActivity.EXTRA_CHALLENGE_MODE , true);
                    startActivityForResult(intent, REQUEST_ID_SELECT_HISTORY);
                }

            })
            // Load more public users
            .add(ChallengeController.Events.USER_NEW_PAGE_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // Unlike the reset and search handlers, this one neither clears publicUsers
                    // nor sets NEW_QUERY, so the task is asked to go on from its current query.
                    int trainerCode = args.getInt(ChallengeController.Keys.TRAINER_CODE);

                    Bundle pars = new Bundle();
                    pars.putInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE, trainerCode);
                    pars.putParcelable(GetPublicUsersTaskFragment.Keys.USER, user);
                    getPublicUsersTask.execute(pars);
                }

            })
            // New public users query
            .add(ChallengeController.Events.USER_SEARCH_RESET, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // Sends NEW_QUERY with no search text, restarting the user list for the given
                    // trainer code.
                    publicUsers.clear();

                    int trainerCode = args.getInt(ChallengeController.Keys.TRAINER_CODE);

                    Bundle pars = new Bundle();
                    pars.putInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE, trainerCode);
                    pars.putBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY, true);
                    pars.putParcelable(GetPublicUsersTaskFragment.Keys.USER, user);
                    getPublicUsersTask.execute(pars);
                }

            })
            // New public users query by text
            .add(ChallengeController.Events.USER_SEARCH, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // The same as USER_SEARCH_RESET but with SEARCH_TEXT added. A null text from
                    // the event is passed on as null.
                    publicUsers.clear();

                    int trainerCode = args.getInt(ChallengeController.Keys.TRAINER_CODE);
                    String searchText = args.getString(ChallengeController.Keys.USER_SEARCH_TEXT);

                    Bundle pars = new Bundle();
                    pars.putInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE, trainerCode);
                    pars.putBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY, true);
                    pars.putString(GetPublicUsersTaskFragment.Keys.SEARCH_TEXT, searchText);
                    pars.putParcelable(GetPublicUsersTaskFragment.Keys.USER, user);
                    getPublicUsersTask.execute(pars);
                }

            })
            // Public user selected
            .add(ChallengeController.Events.USER_SELECTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    User publicUserSelected = args.getParcelable(ChallengeController.Keys.USER);

                    // In selection mode the picked user goes back to the caller under
                    // Constants.Extras.USER with RESULT_OK, and the activity closes without
                    // creating anything.
                    if (toSelectUser) {
                        Intent data = new Intent();
                        data.putExtra(Constants.Extras.USER, publicUserSelected);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                    else {
                        Trainer trainer = getTrainer();
                        // All three must be present: the picked user, the history record from
                        // onActivityResult and the user's trainer. Otherwise the selection does
                        // nothing.
                        if (publicUserSelected != null && challengeRecord != null && trainer != null) {
                            Challenge challenge = new Challenge();
                            challenge.setUserWsId   (publicUserSelected.getWsId());
                            challenge.setTrainerCode(trainer.getCode());

                            // The record type chooses which resource id and result the challenge
                            // carries. Type 2 truncates the distance, so 5234.9 becomes 5234. Any
                            // other type still sends a challenge with only user and trainer set.
                            int sportType = challengeRecord.getType();
                            if (sportType == 6) {
                                // Video and map results are durations, program results are distances
                                challenge.setRealvideoWsId     (challengeRecord.getRealVideoWsId());
                                challenge.setChallengerResult  (challengeRecord.getDuration());
                            }
                            else if (sportType == 3) {
                                challenge.setMapWsId    (challengeRecord.getCourseMapWsId());
                                challenge.setChallengerResult   (challengeRecord.getDuration());
                            }
                            else if (sportType == 2) {
                                challenge.setProgramWsId (challengeRecord.getProgramWsId());
                                challenge.setChallengerResult   ((int) challengeRecord.getDistance());
                            }

                            Bundle pars = new Bundle();
                            // Action 1 is the code this path sends to the challenge manager task;
                            // accept sends 2 and reject sends 3.
                            pars.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 1);
                            pars.putParcelable(ChallengeManagerTaskFragment.Keys.USER, user);
                            pars.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);
                            challengeManagerTask.execute(pars);
                        }
                    }
                }

            })
            // Accept challenge
            .add(ChallengeController.Events.CHALLENGE_ACCEPTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // A null challenge leaves trainerId at 0, and a user without a trainer gives
                    // loggedTrainerId 0. The codes then compare equal and the accept request is
                    // sent.
                    int trainerId = 0;
                    Challenge challenge = args.getParcelable(ChallengeController.Keys.CHALLENGE);

                    if (challenge != null) {
                        trainerId = challenge.getTrainerCode();
                    }

                    long loggedUserId = 0;
                    if (user != null) {
                        loggedUserId = user.getId();
                    }

                    Trainer myTrainer = getTrainer();
                    Trainer challengeTrainer = TrainerHelper.getInstance(ChallengeControllerActivity.this).findByCode(trainerId, loggedUserId);

                    int loggedTrainerId = myTrainer != null ? myTrainer.getCode() : 0;

                    // A challenge can be accepted only with the same trainer it was recorded on.
                    // Otherwise the toast names that trainer, or shows "(null)" when its code is
                    // not found locally for this user.
                    if (loggedTrainerId != trainerId) {
                        String message = getString(R.string.message_challenge_trainer, challengeTrainer == null ? "(null)" : challengeTrainer.getName());
                        try {
                            // Failures while showing the toast are swallowed so that the handler
                            // returns normally.
                            Toast.makeText(ChallengeControllerActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        catch(Exception ignored) { }
                    }
                    else {
                        Bundle pars = new Bundle();
                        pars.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 2);
                        pars.putParcelable(ChallengeManagerTaskFragment.Keys.USER, user);
                        pars.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);
                        challengeManagerTask.execute(pars);
                    }
                }

            })
            // Reject challenge
            .add(ChallengeController.Events.CHALLENGE_REJECTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // No trainer check here, unlike accept and run. The reject request is sent for
                    // whatever challenge the event carries.
                    Challenge challenge = args.getParcelable(ChallengeController.Keys.CHALLENGE);
                    Bundle pars = new Bundle();
                    pars.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 3);
                    pars.putParcelable(ChallengeManagerTaskFragment.Keys.USER, user);
                    pars.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE, challenge);
                    challengeManagerTask.execute(pars);
                }

            })
            // Show filter
            .add(ChallengeController.Events.OPEN_FILTER, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    ChallengeFilterFragment filter = ChallengeFilterFragment.newInstance();
                    // The filter starts from the current criteria. Because a main fragment already
                    // exists, changeContent replaces it and pushes a back-stack entry, so back
                    // returns to the list.
                    filter.setCriteria(criteria);
                    changeContent(filter);
                }

            })
            // Apply filter
            .add(ChallengeController.Events.FILTER_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    challenges.clear();

                    // The new criteria replace the old ones even when null, and they are kept for
                    // later loads and for saved state.
                    criteria = args.getParcelable(ChallengeController.Keys.CRITERIA);
                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.USER   , user);
                    if (isShowingLaunchedChallenges) {
                        pars.putInt(LoadChallengesTaskFragment.Keys.RECEIVED_OR_LAUNCHED, LoadChallengesTaskFragment.TYPE_LAUNCHED);
                    }
                    else {
                        pars.putInt(LoadChallengesTaskFragment.Keys.RECEIVED_OR_LAUNCHED, LoadChallengesTaskFragment.TYPE_RECEIVED);
                    }
                    pars.putParcelable(LoadChallengesTaskFragment.Keys.CRITERIA, criteria);
                    loadChallengesTask.execute(pars);
                }

            })
            // Run challenge
            .add(ChallengeController.Events.RUN_RECEIVED_CHALLENGE, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    Challenge challenge = args.getParcelable(ChallengeController.Keys.CHALLENGE);
                    // An event without a challenge is ignored. runChallenge dereferences its
                    // argument.
                    if (challenge == null) return;
                    runChallenge(challenge);
                }

            })
            // Open the challenge video details
            .add(ChallengeController.Events.REQUESTED_VIDEO_DETAILS, new EventController.Handler() {

                @Override public void handle(Bundle args) {

                    // VALUE carries the video's web-service id. It is turned into a local row id
                    // for this user before the row is read.
                    long realVideoWsId = args.getLong(ChallengeController.Keys.VALUE);
                    Challenge challenge = args.getParcelable(ChallengeController.Keys.CHALLENGE);

                    long loggedUserId = user.getId();

                    RealVideoHelper helper = RealVideoHelper.getInstance(ChallengeControllerActivity.this);
                    long id = helper.getRealVideoId(realVideoWsId, loggedUserId);
                    RealVideo rv = helper.getRealVideo(id);

                    // If the video was already downloaded, use it as is, otherwise download again
                    if (rv != null) {
                        goToVideoDetails(rv);
                    }
                    else {
                        RealVideo realVideo = new RealVideo();
                        realVideo.setWsId(realVideoWsId);
                        Bundle pars = new Bundle();
                        pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.REALVIDEO, realVideo);
                        pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.USER, user);
                        pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.CHALLENGE, challenge);
                        loadRealVideoDataTask.execute(pars);
                    }
                }

            })
            // Show ranking
            .add(ChallengeController.Events.RANKINGS_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // The ranking is queried only while the cached list is empty. Event 16 asks
                    // for the next page.
                    if (rankings.size() == 0) {
                        Bundle pars = new Bundle();
                        pars.putParcelable(GetChallengeRankingTaskFragment.Keys.USER, user);
                        // NEW_QUERY restarts paging on the task side. The next-page handler sends
                        // only USER.
                        pars.putBoolean(GetChallengeRankingTaskFragment.Keys.NEW_QUERY, true);
                        getChallengeRankingTask.execute(pars);
                    }
                }

            })
            // Next ranking page
            .add(ChallengeController.Events.RANKINGS_NEW_PAGE_REQUESTED, new EventController.Handler() {

                @Override public void handle(Bundle args) {
                    // Only a ranking already loaded by event 6 gets further pages.
                    if (rankings.size() > 0) {
                        Bundle pars = new Bundle();
                        pars.putParcelable(GetChallengeRankingTaskFragment.Keys.USER, user);
                        getChallengeRankingTask.execute(pars);
                    }
                }

            })
        ;
    }

    /**
     * Runs a challenge after the same trainer check as accept. The resource is picked by the first
     * one set: a non-empty program id, then a non-empty map id, then a non-zero video id. Stored
     * resources start training at once; missing ones are downloaded first. A challenge with none
     * of the three does nothing.
     */
    private void runChallenge(Challenge challenge) {
        Trainer myTrainer = getTrainer();
        int loggedTrainerId = myTrainer != null ? myTrainer.getCode() : 0;

        long loggedUserId = 0;
        if (user != null) {
            loggedUserId = user.getId();
        }

        int trainerId = challenge.getTrainerCode();
        Trainer challengeTrainer = TrainerHelper.getInstance(ChallengeControllerActivity.this).findByCode(trainerId, loggedUserId);

        // Mismatched trainers stop here with a toast that names the challenge's trainer, or
        // "(null)" when no trainer with that code is found for this user.
        if (loggedTrainerId != trainerId) {
            String message = getString(R.string.message_challenge_trainer, challengeTrainer == null ? "(null)" : challengeTrainer.getName());
            try {
                Toast.makeText(ChallengeControllerActivity.this, message, Toast.LENGTH_LONG).show();
            }
            catch(Exception ignored) { }
        }
        else {
            Logging.debug("runChallenge(), challenge ID: " + challenge.getId());
            String programWsId = challenge.getProgramWsId();
            String mapWsId     = challenge.getMapWsId();
            long realVideoWsId = challenge.getRealvideoWsId();

            if (!TextUtils.isEmpty(programWsId)) {
                // If the program was already downloaded - use it as is, otherwise download again
                Program p = ProgramHelper.getInstance(ChallengeControllerActivity.this).getProgram(programWsId, loggedUserId);
                if (p == null) {
                    // The flag tells onProgramDownloaded to start training once the program is
                    // saved, rather than only storing it.
                    mustStartTrainingAfterDownload = true;
                    Program pg = new Program();
                    pg.setWsId(programWsId);
                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadProgramDataTaskFragment.Keys.PROGRAM, pg);
                    pars.putParcelable(LoadProgramDataTaskFragment.Keys.USER, user);
                    pars.putParcelable(LoadProgramDataTaskFragment.Keys.CHALLENGE, challenge);
                    loadProgramDataTask.execute(pars);
                }
                else {
                    startProgramTraining(challenge);
                }
            }
            else if (!TextUtils.isEmpty(mapWsId)) {
                // If the map was already downloaded - use it as is, otherwise download again
                CourseMap m = CourseMapHelper.getInstance(ChallengeControllerActivity.this).getCourseMap(mapWsId, loggedUserId);
                if (m == null) {
                    // The flag tells onMapDownloaded to start training once the map and its points
                    // are saved.
                    mustStartTrainingAfterDownload = true;
                    CourseMap cm = new CourseMap();
                    cm.setWsId(mapWsId);
                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadMapDataTaskFragment.Keys.MAP, cm);
                    pars.putParcelable(LoadMapDataTaskFragment.Keys.USER, user);
                    pars.putParcelable(LoadMapDataTaskFragment.Keys.CHALLENGE, challenge);
                    loadMapDataTask.execute(pars);
                }
                else {
                    startMapTraining(challenge);
                }
            }
            else if (realVideoWsId != 0) {
                // If the video was already completely downloaded - use it as is, otherwise download again
                RealVideoHelper helper = RealVideoHelper.getInstance(ChallengeControllerActivity.this);
                long id = helper.getRealVideoId(realVideoWsId, user.getId());
                RealVideo rv = helper.getRealVideo(id);

                // A stored video must also be completely downloaded. Otherwise it is fetched
                // again, and because the flag is not set on this path, the download callback opens
                // the video details instead of the race.
                if (rv != null && Utils.getInstance(ChallengeControllerActivity.this).isCompletelyDownloaded(rv)) {
                    startVideoTraining(challenge, rv);
                }
                else {
                    RealVideo realVideo = new RealVideo();
                    realVideo.setWsId(realVideoWsId);
                    Bundle pars = new Bundle();
                    pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.USER, user);
                    pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.CHALLENGE, challenge);
                    pars.putParcelable(LoadRealVideoDataTaskFragment.Keys.REALVIDEO, realVideo);
                    loadRealVideoDataTask.execute(pars);
                }
            }
        }
    }

    /**
     * Loads the trainer linked to the current user from the local database. The result may be
     * null, and callers check for that. user must already be loaded.
     */
    private Trainer getTrainer() {
        long trainerId = user.getTrainerId();
        return TrainerHelper.getInstance(ChallengeControllerActivity.this).getTrainer(trainerId);
    }

    /**
     * The help page is added on top of the current content rather than replacing it, and is tagged
     * HELP so isShowingHelp can find it. The back-stack entry lets a pop remove it.
     */
    private void showHelp(Fragment help) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, help, Tags.HELP);
        ft.addToBackStack(BACKSTACK);
        ft.commit();
    }

    private void hideHelp() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops only the top entry, which is the help overlay when showHelp made the last
        // transaction. With an empty stack nothing happens.
        if (fm.getBackStackEntryCount() >= 1) {
            fm.popBackStack();
        }
    }

    /**
     * Help is shown exactly while a fragment tagged HELP exists in the manager.
     */
    private boolean isShowingHelp() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment help = fm.findFragmentByTag(Tags.HELP);
        return (help != null);
    }

    private void showProgress() {
        // Only the challenge list and the public user list have progress indicators. With other
        // content, such as the filter, nothing is shown.
        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null) {
            listFragment.showProgress();
        }
        PublicUserListFragment publicUserListFragment = getContent(PublicUserListFragment.class);
        if (publicUserListFragment != null) {
            publicUserListFragment.showProgress();
        }
    }

    /**
     * Mirrors showProgress. Each load-finished callback calls it, so only the current list
     * fragment's indicator is touched.
     */
    private void hideProgress() {
        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null) {
            listFragment.hideProgress();
        }
        PublicUserListFragment publicUserListFragment = getContent(PublicUserListFragment.class);
        if (publicUserListFragment != null) {
            publicUserListFragment.hideProgress();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a confirmed pick from the history picker counts. Cancelling leaves challengeRecord
        // unchanged and keeps the current content.
        if (requestCode == REQUEST_ID_SELECT_HISTORY && resultCode == RESULT_OK) {
            HistoryRecord record = intent.getParcelableExtra(Constants.Extras.HISTORY_RECORD);
            challengeRecord = record;

            // The opponents offered are public users of the record's trainer code. USER_SELECTED
            // later builds the challenge from this record.
            int trainerCode = challengeRecord.getTrainerCode();

            publicUsers.clear();
            Bundle pars = new Bundle();
            pars.putParcelable(GetPublicUsersTaskFragment.Keys.USER, user);
            pars.putInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE, trainerCode);
            pars.putBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY, true);
            getPublicUsersTask.execute(pars);

            // The list fragment is created after the query starts. It reads publicUsers through
            // getPublicUsers and is refreshed when onPublicUsersLoaded runs.
            changeContent( PublicUserListFragment.newInstance(trainerCode) );
        }
    }

    @Override
    public void onBackPressed() {
        // An open help overlay takes back first. Its entry is popped and nothing else happens.
        if ( isShowingHelp() ) {
            hideHelp();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // More than one entry is popped here. With one or none, the default back handling runs.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources and strings resolve through the context returned by LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The layout must exist before the drawer fragment is looked up, and
        // the matcher and task fragments must exist before the first-launch loads call execute.
        super.onCreate(savedInstanceState);

        // State comes from StateFragment, not from savedInstanceState. A null result is treated as
        // a first start.
        Bundle state = StateFragment.getState(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The logged-in user's id is read from default preferences, with 0 when none is stored.
        long id = prefs.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_challenge_controller);

        user = UserHelper.getInstance(this).getUser(id);

        navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 1);

        initializeMatcher();
        attachRetainedFragments();

        // First start: the intent extras choose the initial content. On a restore, content already
        // exists in the fragment manager, and only fields are refilled from the stored Bundle.
        if (state == null) {
            int section = 1; // 1 launched challenges, 2 received challenges

            Intent intent = getIntent();
            if (intent != null) {
                boolean openReceivedChallenges = intent.getBooleanExtra(EXTRA_OPEN_RECEIVED_CHALLENGES, false);
                section = openReceivedChallenges ? 2 : 1;
                toSelectUser = intent.getBooleanExtra(EXTRA_TO_SELECT_USER, false);
            }

            // In selection mode a trainer is required. Without one the activity falls back to the
            // challenge list for the chosen section.
            if (toSelectUser && getTrainer() != null) {
                int trainerCode = getTrainer().getCode();

                Bundle pars = new Bundle();
                pars.putParcelable(GetPublicUsersTaskFragment.Keys.USER, user);
                pars.putInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE, trainerCode);
                pars.putBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY, true);
                getPublicUsersTask.execute(pars);

                changeContent( PublicUserListFragment.newInstance(trainerCode) );
            }
            else {
                changeContent(ChallengeListFragment.newInstance(section));
            }

        }
        else {
            // Keys mirror onSaveInstanceState. Missing booleans read as false, and missing
            // parcelables read as null.
            stats                         = state.getParcelable(Keys.STATS);
            criteria                      = state.getParcelable(Keys.CRITERIA);
            isShowingLaunchedChallenges   = state.getBoolean (Keys.IS_SHOWING_LAUNCHED_CHALLENGES);
            mustStartTrainingAfterDownload= state.getBoolean (Keys.MUST_START_TRAINING_AFTER_DOWNLOAD);
            toSelectUser                  = state.getBoolean (Keys.TO_SELECT_USER);
            ArrayList<Challenge> list1    = state.getParcelableArrayList(Keys.CHALLENGES);
            // challengeRecord is restored only together with the challenge list.
            // onSaveInstanceState always stores that list, so state written there always brings
            // the record back.
            if (list1 != null) {
                challenges.addAll(list1);
                challengeRecord           = state.getParcelable (Keys.CHALLENGE_RECORD);
            }
            ArrayList<User> list2 = state.getParcelableArrayList(Keys.PUBLIC_USERS);
            if (list2 != null) {
                publicUsers.addAll(list2);
            }
            ArrayList<UserRanking> list3 = state.getParcelableArrayList(Keys.RANKINGS);
            if (list3 != null) {
                rankings.addAll(list3);
            }
        }

        // Each receiver is given this activity, and each is registered only between onResume and
        // onPause.
        badgeReceiver                 = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver     = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // The binder arrives asynchronously in badgeServiceConn. The unbind in onDestroy pairs
        // with this bind.
        bindService( new Intent(this, BadgeService.class), badgeServiceConn, Context.BIND_AUTO_CREATE );
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, pairing with the bindService in onCreate.
        unbindService(badgeServiceConn);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // super stores the fragment state as usual. The activity's own fields go into
        // StateFragment through the Bundle built below.
        super.onSaveInstanceState(savedInstanceState);

        // Each key here is read back in onCreate. A field added to one side must be added to the
        // other, or it will not survive recreation.
        Bundle state = new Bundle();
        state.putParcelableArrayList(Keys.CHALLENGES, challenges);
        state.putParcelable         (Keys.STATS, stats);
        state.putParcelable         (Keys.CRITERIA, criteria);
        state.putParcelable         (Keys.CHALLENGE_RECORD, challengeRecord);
        state.putParcelableArrayList(Keys.PUBLIC_USERS, publicUsers);
        state.putBoolean            (Keys.IS_SHOWING_LAUNCHED_CHALLENGES, isShowingLaunchedChallenges);
        state.putBoolean            (Keys.MUST_START_TRAINING_AFTER_DOWNLOAD, mustStartTrainingAfterDownload);
        state.putParcelableArrayList(Keys.RANKINGS, rankings);
        state.putBoolean            (Keys.TO_SELECT_USER, toSelectUser);

        StateFragment.saveState(state, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads the user from the database on each restart, so totals written elsewhere while
        // this screen was stopped are picked up.
        if (user != null) {
            long id = user.getId();
            user = UserHelper.getInstance(this).getUser(id);
        }

        // Only the received list is reloaded on restart, through the same event a fragment would
        // send. The launched list is kept as cached.
        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null && listFragment.getSection() == ChallengeListFragment.SECTION_RECEIVED) {
            handleEvent(ChallengeController.Events.make(ChallengeController.Events.RECEIVED_CHALLENGES_REQUESTED));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A challenge load still running when the screen becomes visible gets its progress
        // indicator shown again.
        if ( loadChallengesTask.isPending() ) {
            showProgress();
        }
    }

    /**
     * The first content is added without a back-stack entry. Each later one replaces it under the
     * same MAIN tag and pushes an entry, so back returns to the previous content.
     */
    private void changeContent(Fragment fragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.findFragmentByTag(Tags.MAIN) == null) {
                ft.add(R.id.content_frame, fragment, Tags.MAIN);
            }
            else {
                ft.replace(R.id.content_frame, fragment, Tags.MAIN)
                    .addToBackStack(BACKSTACK);
            }
            ft.commit();
        }
        catch(Exception ignored) {

        }
    }

    /**
     * Returns the MAIN fragment cast to clazz, or null when there is none or it has another type.
     * The help overlay has its own tag and is never returned.
     */
    private <T> T getContent(Class<T> clazz) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(Tags.MAIN) ;
        if (clazz.isInstance(f)) {
            return clazz.cast(f);
        }
        return null;
    }

    /**
     * State keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static class Keys {

        public static final String CHALLENGES                     = KEY_CREATOR.key("CHALLENGES");
        public static final String STATS                          = KEY_CREATOR.key("STATS");
        public static final String CRITERIA                       = KEY_CREATOR.key("CRITERIA");
        public static final String CHALLENGE_RECORD               = KEY_CREATOR.key("CHALLENGE_RECORD");
        public static final String PUBLIC_USERS                   = KEY_CREATOR.key("PUBLIC_USERS");
        public static final String IS_SHOWING_LAUNCHED_CHALLENGES = KEY_CREATOR.key("IS_SHOWING_LAUNCHED_CHALLENGES");
        public static final String MUST_START_TRAINING_AFTER_DOWNLOAD = KEY_CREATOR.key("MUST_START_TRAINING_AFTER_DOWNLOAD");
        public static final String RANKINGS                       = KEY_CREATOR.key("RANKINGS");
        public static final String TO_SELECT_USER                 = KEY_CREATOR.key("TO_SELET_USER");
    }

    @Override
    protected void onPause() {
        // Each unregister mirrors a register in onResume, so broadcasts are handled only while the
        // activity is in the foreground.
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Any exception from unregistering the local receiver is swallowed so that onPause always
        // reaches super.onPause.
        try {
            manager.unregisterReceiver(refreshReceivedNotificationsReceiver);
        }
        catch(Exception ignored) { }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers on every resume. The local receiver reloads the received list when a
        // challenge notification is broadcast with CHALLENGE_NOTIFICATION.
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Constants.Actions.CHALLENGE_NOTIFICATION);
        manager.registerReceiver(refreshReceivedNotificationsReceiver, filter);
    }


    @Override
    public void handleEvent(Bundle args) {
        // Single entry point for fragment events. The matcher dispatches on the event id inside
        // args, and Events.make builds such Bundles here too.
        matcher.process(args);
    }


    @Override
    public StateFragment  getState() {
        // Returns the StateFragment attached to this activity, the same store used to save and
        // restore state.
        return StateFragment.get(this);
    }


    @Override
    public void onChallengesLoadStarted() {
        // Called when a challenge load begins, so the current list fragment shows its indicator
        // until onChallengesLoaded hides it.
        showProgress();
    }

    @Override
    public void onChallengeStatisticsLoaded(ChallengeStatistics stats) {
        // Stored even when null. The user's totals and the badge checks are updated only when
        // statistics arrived.
        this.stats = stats;
        if (stats != null) {
            // The server counts overwrite the local user totals and are persisted. For launched 12
            // and won 5, the user gets 12 and 5, and the badge service gets checkBadges(6, 12) and
            // checkBadges(7, 5).
            if (user != null) {
                // Update user's statistics with data loaded from the Web Service
                user.setTotalChallengesLaunched(stats.getLaunched());
                user.setTotalChallengesWon(stats.getWon());
                UserHelper.getInstance(this).updateUser(user);
            }
            if (badgeServiceBinder != null) {
                badgeServiceBinder.checkBadges(6, stats.getLaunched());
                badgeServiceBinder.checkBadges(7, stats.getWon());
            }
        }
        // The list fragment reads the new values back through getChallengeStatistics.
        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null) {
            listFragment.refreshStatistics();
        }
    }

    @Override
    public void onChallengeOperationStarted() {
        // Covers the accept, reject and launch requests sent to the challenge manager task.
        showProgress();
    }

    @Override
    public void onChallengeAccepted(Challenge challenge, WsException error) {
        // Progress is hidden before either branch, so a failed accept also clears the indicator.
        hideProgress();
        // A failure shows the server's message when it has one, and the generic accept/reject
        // failure text otherwise. Local data stays unchanged.
        if (error != null) {
            try {
                String message = getString(R.string.message_challenge_accept_reject_failed);
                Toast.makeText(this, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : message,
                               Toast.LENGTH_LONG).show();
            }
            catch(Exception ignored) { }
        }
        else {
            ChallengeHelper helper = ChallengeHelper.getInstance(this);

            long id = user.getId();
            try {
                Toast.makeText(this, R.string.message_challenge_accepted, Toast.LENGTH_LONG).show();
                // The list entry is found with indexOf, so matching depends on Challenge.equals.
                // The list copy is marked not refused, stored if no row has its web-service id
                // yet, and redrawn.
                int index = challenges.indexOf(challenge);
                if (index >= 0) {
                    Challenge upd = challenges.get(index);
                    upd.setRefused(false);
                    if (helper.findByWsId( challenge.getWsId(), id ) == null) {
                        Logging.debug("Sfida creata");
                        helper.createChallenge(upd, id);
                    }
                    ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
                    if (listFragment != null) {
                        listFragment.refresh(upd);
                    }
                }
                // A second lookup then makes sure a row exists whether or not the challenge was in
                // the list. If the block above just created it, this branch finds it and updates
                // it again with refused false.
                Challenge stored = helper.findByWsId( challenge.getWsId(), id );
                if (stored == null) {
                    challenge.setRefused(false);
                    helper.createChallenge(challenge, id);
                }
                else {
                    stored.setRefused(false);
                    helper.updateChallenge(stored);
                }
                // Check if the program or the map must be downloaded
                String programWsId = challenge.getProgramWsId();
                String mapWsId     = challenge.getMapWsId();

                // The resource is fetched ahead of time, program first and then map.
                // mustStartTrainingAfterDownload is not set here, so the callback only stores the
                // data unless a pending run had already set the flag.
                if (!TextUtils.isEmpty(programWsId)) {
                    // Download the training program only if it's not downloaded yet
                    Program p = ProgramHelper.getInstance(ChallengeControllerActivity.this).getProgram(programWsId, id);
                    if (p == null) {
                        Program pg = new Program();
                        pg.setWsId(programWsId);
                        Bundle pars = new Bundle();
                        pars.putParcelable(LoadProgramDataTaskFragment.Keys.PROGRAM, pg);
                        pars.putParcelable(LoadProgramDataTaskFragment.Keys.USER, user);
                        pars.putParcelable(LoadProgramDataTaskFragment.Keys.CHALLENGE, challenge);
                        loadProgramDataTask.execute(pars);
                    }
                }
                else if (!TextUtils.isEmpty(mapWsId)) {
                    // Download the course map only if it's not downloaded yet
                    CourseMap m = CourseMapHelper.getInstance(ChallengeControllerActivity.this).getCourseMap(mapWsId, id);
                    if (m == null) {
                        CourseMap cm = new CourseMap();
                        cm.setWsId(mapWsId);
                        Bundle pars = new Bundle();
                        pars.putParcelable(LoadMapDataTaskFragment.Keys.MAP, cm);
                        pars.putParcelable(LoadMapDataTaskFragment.Keys.USER, user);
                        pars.putParcelable(LoadMapDataTaskFragment.Keys.CHALLENGE, challenge);
                        loadMapDataTask.execute(pars);
                    }
                }
            }
            catch(Exception ignored) { }
        }
    }

    @Override
    public void onChallengeRejected(Challenge challenge, WsException error) {
        // Progress is hidden first. Errors only produce a toast, and local data changes only for a
        // challenge found in the cached list.
        hideProgress();
        try {
            if (error != null) {
                String message = getString(R.string.message_challenge_accept_reject_failed);
                Toast.makeText(this, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : message,
                               Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.rejected_challenge, Toast.LENGTH_LONG).show();
                int index = challenges.indexOf(challenge);
                if (index >= 0) {
                    Challenge upd = challenges.get(index);
                    // The rejected challenge is stored as refused and not won. The statistics
                    // count it as both: lost 3 and refused 1 become 4 and 2.
                    upd.setRefused(true);
                    upd.setWon(false);
                    ChallengeHelper.getInstance(this).updateChallenge(upd);
                    if (stats != null) {
                        stats.setLost(stats.getLost() + 1);
                        stats.setRefused(stats.getRefused() + 1);
                    }
                    ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
                    if (listFragment != null) {
                        listFragment.refresh(upd);
                    }
                }
            }
        }
        catch(Exception ignored) { }
    }

    @Override
    public void onChallengesLoaded(List<Challenge> c, WsException error) {
        // The previous list is dropped even on error, so a failed load with no data leaves the
        // screen empty after the refresh.
        challenges.clear();

        try {
            // Only errors that carry a message are shown. A silent error just yields an empty or
            // partial list.
            if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ignored) { }

        if (c != null) {
            challenges.addAll(c);
        }

        hideProgress();

        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null) {
            listFragment.refresh();
        }
    }

    @Override
    public void onChallengeLaunched(Challenge challenge, WsException error) {
        // Failure shows the server message or the generic launch-failed text, and the current
        // screen stays in place.
        if (error != null) {
            try {
                String message = getString(R.string.message_challenge_launch_failed);
                Toast.makeText(this, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : message,
                               Toast.LENGTH_LONG).show();
            }
            catch(Exception ignored) { }
        }
        else {
            try {
                Toast.makeText(this, R.string.challenge_launched, Toast.LENGTH_LONG).show();
            }
            catch(Exception ignored) { }

            // Increment total launched challenges
            if (user != null) {
                int totLaunched = user.getTotalChallengesLaunched() + 1;
                user.setTotalChallengesLaunched(totLaunched);
                UserHelper.getInstance(this).updateUser(user);
                if (badgeServiceBinder != null) {
                    badgeServiceBinder.checkBadges(6, totLaunched);
                }
            }
            try {
                // Leaves the public user list by the normal back path.
                onBackPressed();
            }
            catch(Exception ignored) { }
        }
        // Whether the launch succeeded or not, the launched list is reloaded, which also sets
        // isShowingLaunchedChallenges.
        handleEvent( ChallengeController.Events.make(ChallengeController.Events.LAUNCHED_CHALLENGES_REQUESTED) );
    }

    @Override
    public List<Challenge> getChallenges() {
        // Returns the live list, not a copy. Fragments see every later clear and refill.
        return challenges;
    }

    @Override
    public ChallengeStatistics getChallengeStatistics() {
        // May return null before the first statistics load or after a load that delivered none.
        return stats;
    }

    @Override
    public List<User> getPublicUsers() {
        // Live list, filled by onPublicUsersLoaded after excluding the current user.
        return publicUsers;
    }

    @Override
    public void onPublicUsersLoadStarted() {
        // Shows the indicator on whichever list fragment is current while the user query runs.
        showProgress();
    }

    @Override
    public void onPublicUsersLoaded(List<User> u) {
        hideProgress();

        // The list is rebuilt from the task result, dropping any entry whose username equals the
        // current user's. For u1, u2 and the current user, only u1 and u2 remain.
        publicUsers.clear();
        for (User pu : u) {
            if (!user.getUsername().equals(pu.getUsername())) {
                this.publicUsers.add(pu);
            }
        }

        PublicUserListFragment listFragment = getContent(PublicUserListFragment.class);
        if (listFragment != null) {
            listFragment.refresh();
        }
    }

    @Override
    public boolean isLoadingPublicUsers() {
        // Delegates to the task fragment's pending state, so a recreated activity still reports a
        // load that is still running.
        return getPublicUsersTask.isPending();
    }

    @Override
    public User getCurrentUser() {
        // Returns the user loaded in onCreate and reloaded in onRestart.
        return user;
    }


//NavigationDrawerCallbacks Implementation

    @Override
    public void onItemSelected(int menuId) {
        // The drawer performs the navigation for the chosen item, and this screen then closes in
        // every case.
        navigationDrawer.handleItemSelection(menuId, this);
        finish();
    }


//LoadMapDataTaskFragment.Callbacks Implementation

    @Override
    public void onMapDownloaded(WsFacade.CourseMapWithPoints cm, Challenge relatedChallenge, WsException error) {
        // Progress is hidden first. Errors show only a non-empty message, and a deleted map shows
        // the unavailable text without storing anything.
        hideProgress();

        if (error != null) {
            String message = error.getMessage();
            if (!TextUtils.isEmpty(message)) {
                try {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                catch(Exception ignored) { }
            }
        }
        else {
            CourseMap map = cm.getMap();
            if (map.isDeleted()) {
                try {
                    Toast.makeText(this, R.string.unavailable, Toast.LENGTH_LONG).show();
                }
                catch(Exception ignored) { }
            }
            else {
                // The stored map is flagged as a challenge map, not uploaded, with the challenge's
                // map id as its web-service id. That is the id runChallenge looks up next time.
                map.setChallenge(true);
                map.setUploaded(false);
                map.setWsId(relatedChallenge.getMapWsId());
                List<CourseMap.Waypoint> wpl    = cm.getWaypoints();
                List<CourseMap.Point> pl = cm.getPoints();
                CourseMapHelper helper = CourseMapHelper.getInstance(this);
                // The map row must be created first: its new id, read from map.getId(), is the
                // parent key for the waypoint and point batches.
                helper.createCourseMap(map, user.getId());
                long mapId = map.getId();
                helper.createWaypointBatch(wpl, mapId);
                helper.createCourseMapPointBatch(pl, mapId);
                // The map actually arrived - start the training only if the user has already
                // requested to run the challenge
                if (mustStartTrainingAfterDownload) {
                    mustStartTrainingAfterDownload = false;
                    startMapTraining(relatedChallenge);
                }
            }
        }
    }

    private void startMapTraining(Challenge challenge) {
        // Opens map training with the START_CHALLENGE action and the challenge as an extra.
        Intent intent = new Intent(ChallengeControllerActivity.this, MapControllerActivity.class);
        intent.setAction(Constants.Actions.START_CHALLENGE);
        intent.putExtra(Constants.Extras.CHALLENGE, challenge);
        startActivity(intent);
    }


//LoadProgramDataTaskFragment.Callbacks Implementation

    @Override
    public void onProgramDownloaded(WsFacade.ProgramWithSegments pg, Challenge relatedChallenge, WsException error) {
        // Same flow as onMapDownloaded for programs: progress hidden, error message or unavailable
        // text, otherwise store and start only if a run was pending.
        hideProgress();

        if (error != null) {
            String message = error.getMessage();
            if (!TextUtils.isEmpty(message)) {
                try {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                catch(Exception ignored) { }
            }
        }
        else {
            Program program = pg.getProgram();
            if (program.isDeleted()) {
                try {
                    Toast.makeText(this, R.string.unavailable, Toast.LENGTH_LONG).show();
                }
                catch(Exception ignored) { }
            }
            else {
                // The stored program is flagged as a challenge program, not uploaded, and keyed by
                // the challenge's program id, so later lookups by that id find it.
                program.setChallenge(true);
                program.setUploaded(false);
                program.setWsId(relatedChallenge.getProgramWsId());
                List<Program.Segment> sl    = pg.getSegments();
                ProgramHelper helper = ProgramHelper.getInstance(this);
                // The program row is created before the segments, because its new id is their
                // parent key.
                helper.createProgram(program, user.getId());
                long programId = program.getId();
                helper.createSegmentBatch(sl, programId);
                // The program actually arrived - start the training only if the user has already
                // requested to run the challenge
                if (mustStartTrainingAfterDownload) {
                    mustStartTrainingAfterDownload = false;
                    startProgramTraining(relatedChallenge);
                }
            }
        }
    }

    private void startProgramTraining(Challenge challenge) {
        // Opens base training with the START_CHALLENGE action and the challenge as an extra.
        Intent intent = new Intent(ChallengeControllerActivity.this, BaseTrainingControllerActivity.class);
        intent.setAction(Constants.Actions.START_CHALLENGE);
        intent.putExtra(Constants.Extras.CHALLENGE, challenge);
        startActivity(intent);
    }


//LoadRealVideoDataTaskFragment.Callbacks Implementation

    @Override
    public void onRealVideoDownloaded(RealVideo r, Challenge challenge, WsException error) {
        // Both the error and the challenge are ignored, and the result always goes to the details
        // screen. A null video only logs a warning in goToVideoDetails.
        goToVideoDetails(r);
    }

    private void startVideoTraining(Challenge challenge, RealVideo video) {
        boolean permissionsGranted;
        // The video and challenge are stored before the permission check, so the permission
        // callback can launch the race with them.
        videoToStart = video;
        challengeToStart = challenge;
        String[] permissions = {Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()};

        // Both storage permissions are needed for the race. If any is missing the system dialog is
        // shown, and the launch moves to onRequestPermissionsResult.
        permissionsGranted = Utils.getInstance(this).hasPermissions(permissions);
        if ( !permissionsGranted ) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_VIDEO_RACE_PERMISSIONS);
        }
        else {
            Intent intent = new Intent(ChallengeControllerActivity.this, RealVideoControllerTrainingActivity.class);
            intent.setAction(Constants.Actions.START_CHALLENGE);
            // The training screen gets menu id 2 for elite videos and 3 for others.
            // onRequestPermissionsResult repeats the same choice.
            if (video.isEliteVideo()) {
                intent.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, 2);
            }
            else {
                intent.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, 3);
            }
            intent.putExtra(Constants.Extras.REALVIDEO, video);
            intent.putExtra(Constants.Extras.CHALLENGE, challenge);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If permission was granted - just launch the race
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The race starts only for this request code, when the results pass checkPermissionResults
        // and a video is pending. A denial leaves the pending fields set and does nothing.
        if (requestCode == REQUEST_ID_VIDEO_RACE_PERMISSIONS && Utils.getInstance(this).checkPermissionResults(grantResults) && videoToStart != null) {
            Intent intent = new Intent(ChallengeControllerActivity.this, RealVideoControllerTrainingActivity.class);
            intent.setAction(Constants.Actions.START_CHALLENGE);
            if (videoToStart.isEliteVideo()) {
                intent.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, 2);
            }
            else {
                intent.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, 3);
            }
            intent.putExtra(Constants.Extras.REALVIDEO, videoToStart);
            intent.putExtra(Constants.Extras.CHALLENGE, challengeToStart);
            startActivity(intent);
        }
    }

    /**
     * Keeps badgeServiceBinder in step with the connection. It is set when the service connects
     * and nulled when it disconnects.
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
        // The map, program and video download callbacks below each just show the current list
        // fragment's indicator.
        showProgress();
    }

    @Override
    public void onProgramDownloadStarted() {
        showProgress();
    }

    @Override
    public void onRealVideoDownloadStarted() {
        showProgress();
    }

    private void  goToVideoDetails(RealVideo realVideo) {
        // Opens the video details screen with ACTION_OPEN_DETAIL. A null video only logs a
        // warning, so callers may pass an unchecked download result.
        if (realVideo != null) {
            Intent intent = new Intent(this, RealVideoControllerActivity.class);
            intent.setAction(RealVideoControllerActivity.ACTION_OPEN_DETAIL);
            intent.putExtra(Constants.Extras.REALVIDEO, realVideo);
            startActivity(intent);
        }
        else {
            Logging.warning("Unable to open details: video == null");
        }
    }

    private BroadcastReceiver refreshReceivedNotificationsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, although the receiver is registered with a filter for
            // that action alone.
            if (Constants.Actions.CHALLENGE_NOTIFICATION.equals(intent.getAction())) {
                ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
                // A challenge notification reloads the received list only while that section is
                // shown. Other content is left alone.
                if (listFragment != null && listFragment.getSection() == ChallengeListFragment.SECTION_RECEIVED) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.RECEIVED_CHALLENGES_REQUESTED);
                    handleEvent(event);
                }
            }
        }

    };


    @Override
    public void onRankingLoadStarted() {
        // Shows the list indicator while the ranking query runs. onRankingLoaded hides it.
        showProgress();
    }

    @Override
    public void onRankingLoaded(List<UserRanking> u) {
        hideProgress();

        // The task result replaces the whole cached ranking. A non-empty result lets the next-page
        // handler ask for further pages.
        rankings.clear();
        rankings.addAll(u);

        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null) {
            listFragment.refresh();
        }
    }

    @Override
    public List<UserRanking> getRankings() {
        // Live list shared with the fragments, the same instance that onRankingLoaded refills.
        return rankings;
    }

    @Override
    public boolean isShowingReceivedChallenges() {
        // True only while the main content is the challenge list showing its received section. Any
        // other content, including the launched list, gives false.
        ChallengeListFragment listFragment = getContent(ChallengeListFragment.class);
        if (listFragment != null && listFragment.getSection() == ChallengeListFragment.SECTION_RECEIVED) {
            return true;
        }
        return false;
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Switch to the received challenge list
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);
        finish();
    }

}
