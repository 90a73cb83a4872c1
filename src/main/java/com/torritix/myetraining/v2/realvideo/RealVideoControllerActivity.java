/*
 * Hosts the video browsing screens (an intro, a filtered video list, a filter form, a video detail
 * page and help overlays) and swaps them in one content frame under a shared CONTENT tag.
 * Fragments send requests as Bundles to handleEvent. There the matcher built in initalizeMatcher
 * picks a handler that changes the content, updates the search criteria or starts one of the
 * headless task fragments attached in attachRetainedFragments. Each task reports back through a
 * Callbacks method here, which forwards the result to the fragment holding the CONTENT tag if it
 * has the expected type. The criteria, the selected video, its comments and the rating and
 * permission flags survive recreation through StateFragment. Two bound services answer download
 * and badge queries while they are connected.
 */
package com.torritix.myetraining.v2.realvideo;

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
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.dialog.ConfirmPurchaseDialogFragment;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.task.CheckAlreadyRatedTaskFragment;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.IabPurchaseRealVideoTaskFragment;
import com.torritix.myetraining.task.LoadPurchasedVideoTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoCommentTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoCsvTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoDataTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoResolutionTaskFragment;
import com.torritix.myetraining.task.LoadVideoTaskFragment;
import com.torritix.myetraining.task.PurchaseVideoTaskFragment;
import com.torritix.myetraining.task.UploadRealVideoCommentTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realvideo.HelpRealvideoFilterFragment;
import com.torritix.myetraining.v3.realvideo.HelpVideoDetailFragment;
import com.torritix.myetraining.v3.realvideo.HelpVideoIntroFragment;
import com.torritix.myetraining.v3.realvideo.HelpVideoListFragment;
import com.torritix.myetraining.v3.realvideo.VideoDetailFragment;
import com.torritix.myetraining.v3.realvideo.VideoIntroFragment;
import com.torritix.myetraining.v3.realvideo.VideoListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the single controller for all hosted fragments and tasks. onCreate must register the
 * event handlers and attach the task fragments before any event or task callback can be served,
 * because the handlers call execute on those task fields directly.
 */
public class RealVideoControllerActivity
        extends FragmentActivity
        implements RealVideoController, NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoadVideoTaskFragment.Callbacks, LoadPurchasedVideoTaskFragment.Callbacks, UploadRealVideoCommentTaskFragment.Callbacks, LoadRealVideoDataTaskFragment.Callbacks,
        LoadRealVideoResolutionTaskFragment.Callbacks, LoadRealVideoCsvTaskFragment.Callbacks, ConfirmPurchaseDialogFragment.OnPurchaseConfirmedListener, GetUserDataTaskFragment.Callbacks,
        IabPurchaseRealVideoTaskFragment.Callbacks, LoadRealVideoCommentTaskFragment.Callbacks, TrainingDialogFactory.RateRealVideoCallbacks,
        TrainingDialogFactory.LicenseRenewalCallbacks, PurchaseVideoTaskFragment.Callbacks, ChallengeNotificationFragment.Callbacks, CheckAlreadyRatedTaskFragment.Callbacks {


    /**
     * Builds every extra, action, tag and key string in this class from this class, so the names
     * used here come from one source.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealVideoControllerActivity.class);
    public static final String EXTRA_MY_REAL_VIDEO = KEY_CREATOR.extra("EXTRA_MY_REAL_VIDEO");
    public static final String EXTRA_MY_PURCHASES = KEY_CREATOR.extra("EXTRA_MY_PURCHASES");
    /**
     * When a fresh launch carries this action, onCreate skips the intro and list and opens the
     * detail page for the video in the Constants.Extras.REALVIDEO extra.
     */
    public static final String ACTION_OPEN_DETAIL = KEY_CREATOR.action("EXTRA_OPEN_DETAIL");
    /**
     * Content replacements and help overlays share this back stack name, so onBackPressed counts
     * and pops them together.
     */
    private static final String BACKSTACK = RealVideoControllerActivity.class.getName() + ".backstack";
    /**
     * Request code for the permission prompt made when a training is requested; on grant,
     * onRequestPermissionsResult starts the same training the handler would have started.
     */
    private static final int REQUEST_ID_VIDEO_RACE_PERMISSIONS = 1001;
    /**
     * Request code for the storage prompt made in onStart; a denial of it finishes the activity.
     */
    private static final int REQUEST_ID_VIDEO_LIST = 1002;

    /**
     * Maps event ids from handleEvent to handlers. It is filled once, in initalizeMatcher, during
     * onCreate.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    /**
     * Returned as the same instance by getPoints; nothing in this class adds to it.
     */
    private final ArrayList<RealVideo.Point> points = new ArrayList<RealVideo.Point>();
    /**
     * Registered with the local broadcast manager only between onResume and onPause, for
     * CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the user row by the current id, so the old object only supplies the id and
            // the drawer refresh below works on freshly stored data.
            user = UserHelper.getInstance(RealVideoControllerActivity.this).getUser(user.getId());
            // The instanceof test also covers a missing drawer fragment, in which case only the
            // user is reloaded.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (fragment instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) fragment).refreshItems();
            }

        }
    };
    /**
     * Loaded in onCreate from the stored USER_ID preference. It is replaced in onRestart, by the
     * broadcast receiver above and by the user extra returned for request code 1042 in
     * onActivityResult.
     */
    private User user;
    /**
     * Loaded once per onCreate for the same user id and handed to every VideoDetailFragment built
     * by the DETAIL handler.
     */
    private Parameters parameters;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * All task fields below are set in attachRetainedFragments, either to an instance the fragment
     * manager already holds under the matching tag or to a new one, and are non-null from then on.
     */
    private LoadVideoTaskFragment loadVideoTaskFragment;
    private LoadPurchasedVideoTaskFragment loadPurchasedVideoTaskFragment;
    private PurchaseVideoTaskFragment purchaseVideoTaskFragment;
    private LoadRealVideoCsvTaskFragment loadRealVideoCsvTaskFragment;
    private LoadRealVideoDataTaskFragment loadRealVideoDataTaskFragment;
    private LoadRealVideoResolutionTaskFragment loadRealVideoResolutionTaskFragment;
    private GetUserDataTaskFragment getUserDataTaskFragment;
    private LoadRealVideoCommentTaskFragment loadCommentsTask;
    private UploadRealVideoCommentTaskFragment uploadCommentTask;
    private CheckAlreadyRatedTaskFragment checkAlreadyRatedTaskFragment;
    private IabPurchaseRealVideoTaskFragment iabPurchaseRealVideoTaskFragment;
    /**
     * The video most recently chosen through DETAIL or REAL_VIDEO_TRAINING_REQUESTED. It is saved
     * and restored with the state and read by canBeRated, the comment reload after an upload and
     * the purchase started from onActivityResult.
     */
    private RealVideo realVideo;
    /**
     * Stored together with realVideo when a training is requested, so the permission callback can
     * launch the training with the same menu id after the prompt.
     */
    private int menuId;
    /**
     * Current filter. When null at a fresh start the intro is shown instead of a list, and
     * PAGE_REQUESTED loads nothing.
     */
    private RealVideoSearchCriteria criteria;
    /**
     * Value that RESET_FILTER_REQUESTED returns criteria to. The intent, DOWNLOAD,
     * PRESET_FILTER_REQUESTED and OPEN_LIST set it together with criteria; FILTER_REQUESTED
     * changes criteria alone.
     */
    private RealVideoSearchCriteria originalCriteria;
    /**
     * Points at the latest list fragment created here so filter events can refresh it without
     * keeping it alive. It stays null after recreation until a new list is created, so filter
     * changes then skip the refresh.
     */
    private WeakReference<VideoListFragment> weakList;
    private BadgeNotificationReceiver badgeReceiver;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use checks it
     * first.
     */
    private BadgeService.Binder badgeServiceBinder;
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
     * Same null rule as the badge binder; isDownloading and pause treat a missing binder as not
     * downloading and nothing to pause.
     */
    private RealVideoDownloadService.Binder realVideoDownloadServiceBinder;
    private final ServiceConnection realVideoDownloadServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            realVideoDownloadServiceBinder = (RealVideoDownloadService.Binder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            realVideoDownloadServiceBinder = null;
        }
    };
    /**
     * The three notification receivers are created in onCreate and registered only while the
     * activity is resumed.
     */
    private LicenseExpirationReceiver licenseExpirationReceiver;
    /**
     * Persisted through StateFragment, so the startup storage prompt in onStart is made at most
     * once, even across recreation.
     */
    private boolean permissionsRequested;
    /**
     * Latest comments for realVideo. The DETAIL handler clears the list, onCommentsLoaded refills
     * it, canBeRated scans it for the user's own vote, and it is saved and restored with the
     * state.
     */
    private final ArrayList<RealVideo.Comment> comments = new ArrayList<RealVideo.Comment>();
    /**
     * Reset to false when a detail page opens. It is set from the CheckAlreadyRatedTaskFragment
     * result or after a successful comment upload, and pushed into the VideoDetailFragment.
     */
    private boolean hasAlreadyRated;
    private ChallengeNotificationReceiver challengeNotificationReceiver;

    /**
     * Entry point for all fragment requests; the extras carry the event id the matcher dispatches
     * on, plus the handler's own arguments.
     */
    @Override
    public void handleEvent(Bundle extras) {
        matcher.process(extras);
    }

    /**
     * Gives fragments the same StateFragment that onSaveInstanceState writes to and onCreate reads
     * from.
     */
    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * Registers one handler per event id. Each add returns the matcher, which lets the calls
     * chain. It must run before the first handleEvent, and onCreate calls it before it may
     * dispatch DETAIL itself.
     */
    private void initalizeMatcher() {
        matcher
                .add(RealVideoController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        onBackPressed();
                    }
                })
                .add(RealVideoController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Fragment.class matches any type, so this returns whatever holds the
                        // CONTENT tag, or null when nothing does.
                        Fragment fragment = getContent(Fragment.class);
                        Fragment helpFragment;

                        // The help page follows the type of the current content; null content and
                        // any type not listed fall through to the list help.
                        if (fragment instanceof RealVideoTrainingFragment) {
                            helpFragment = RealVideoTrainingHelpFragment.newInstance();
                        } else if (fragment instanceof RealVideoFilterFragment) {
                            helpFragment = HelpRealvideoFilterFragment.newInstance();
                        } else if (fragment instanceof VideoIntroFragment) {
                            helpFragment = HelpVideoIntroFragment.newInstance();
                        } else if (fragment instanceof VideoDetailFragment) {

                            VideoDetailFragment videoDetailFragment = (VideoDetailFragment) fragment;

                            // The detail help is built from the detail fragment's bottom button
                            // state and whether that button is visible and enabled at this moment.
                            int bottomButtonState = videoDetailFragment.getBottomButtonState();
                            boolean bottomButtonVisibleAndEnabled = videoDetailFragment.isBottomButtonVisibleAndEnabled();

                            helpFragment = HelpVideoDetailFragment.newInstance(bottomButtonVisibleAndEnabled, bottomButtonState);
                        } else {
                            helpFragment = HelpVideoListFragment.newInstance();
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // The help page is added on top rather than replacing the content, so the
                        // CONTENT tag keeps pointing at the page below and task callbacks still
                        // reach it. The back stack entry lets back remove the overlay.
                        transaction.add(R.id.content_frame, helpFragment, Tags.HELP).addToBackStack(BACKSTACK);
                        transaction.commit();
                    }
                })
                .add(RealVideoController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Dismissal goes through onBackPressed, so whether the overlay is popped
                        // here or default back handling runs depends on the back stack count rule
                        // there.
                        onBackPressed();
                    }
                })
                .add(RealVideoController.Events.DETAIL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // The field is overwritten even when the extra is missing; a null video
                        // then leaves the screen unchanged and starts no tasks.
                        realVideo = extras.getParcelable(RealVideoController.Keys.REAL_VIDEO);
                        // Cleared before the check task answers, so a flag from a previously
                        // viewed video is never shown on the new one.
                        hasAlreadyRated = false;

                        if (realVideo != null) {
                            VideoDetailFragment fragment = VideoDetailFragment.newInstance(realVideo, parameters);
                            changeContent(fragment);

                            // Emptied before reloading so canBeRated never scans comments of the
                            // previous video; it also returns false while this load is still
                            // pending.
                            comments.clear();
                            Bundle args = new Bundle();
                            args.putParcelable(LoadRealVideoCommentTaskFragment.Keys.REALVIDEO, realVideo);
                            args.putParcelable(LoadRealVideoCommentTaskFragment.Keys.USER, user);
                            // Comment loading and the already-rated check run side by side; their
                            // results come back through onCommentsLoaded and hasAlreadyRated.
                            loadCommentsTask.execute(args);

                            args = new Bundle();
                            args.putParcelable(CheckAlreadyRatedTaskFragment.Keys.VIDEO, realVideo);
                            args.putParcelable(CheckAlreadyRatedTaskFragment.Keys.USER, user);
                            checkAlreadyRatedTaskFragment.execute(args);
                        }
                    }
                })
                .add(RealVideoController.Events.DOWNLOAD, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Builds the criteria from section value 4 and makes the same object the
                        // reset target, then shows a new list tracked through weakList.
                        criteria = RealVideoSearchCriteria.fromVideoSection(4);
                        originalCriteria = criteria;
                        VideoListFragment fragment = VideoListFragment.newInstance();
                        weakList = new WeakReference<VideoListFragment>(fragment);
                        changeContent(fragment);
                    }
                })
                .add(RealVideoController.Events.REAL_VIDEO_TRAINING_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // When the user is not configured, the request is dropped without a
                        // message and realVideo and menuId stay unchanged.
                        if (Utils.getInstance(RealVideoControllerActivity.this).isConfigured(user)) {
                            // Stored in fields rather than locals because
                            // onRequestPermissionsResult needs both to start the training after
                            // the prompt.
                            realVideo = extras.getParcelable(RealVideoController.Keys.REAL_VIDEO);
                            menuId = extras.getInt(RealVideoController.Keys.VALUE);

                            String[] permissions = new String[]{
                                    Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                                    Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
                            };

                            // With both storage permissions already granted the training activity
                            // starts at once; otherwise the prompt is made with
                            // REQUEST_ID_VIDEO_RACE_PERMISSIONS and the start waits for the
                            // answer.
                            if (Utils.getInstance(RealVideoControllerActivity.this).hasPermissions(permissions)) {
                                Intent i = new Intent(RealVideoControllerActivity.this, RealVideoControllerTrainingActivity.class);
                                i.putExtra(Constants.Extras.REALVIDEO, realVideo);
                                i.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, menuId);
                                startActivity(i);
                            } else {
                                ActivityCompat.requestPermissions(RealVideoControllerActivity.this, permissions, REQUEST_ID_VIDEO_RACE_PERMISSIONS);
                            }
                        }
                    }
                })
                .add(7, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Shows the confirmation dialog; a confirmation returns through
                        // onPurchaseConfirmed, which forwards it to the detail fragment.
                        showConfirmPurchaseDialog();
                    }
                })
                .add(RealVideoController.Events.RATE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The rating dialog is built for the current user and shown under
                        // RATE_REALVIDEO_DIALOG.
                        TrainingDialogFactory.getInstance().newRateRealvideoDialogFragment(user)
                                .show(fragmentManager, Tags.RATE_REALVIDEO_DIALOG);
                    }
                })
                .add(RealVideoController.Events.OPEN_FILTER, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        RealVideoFilterFragment fragment = RealVideoFilterFragment.newInstance();
                        // The filter page starts from the current criteria, which may be null if
                        // no list has been opened yet.
                        fragment.setCriteria(criteria);
                        changeContent(fragment);
                    }
                })
                .add(RealVideoController.Events.RESET_FILTER_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Returns to the last base criteria; a null weakList or a collected list
                        // fragment skips the refresh, but the criteria still change.
                        criteria = originalCriteria;
                        VideoListFragment fragment = (weakList != null) ? weakList.get() : null;

                        if (fragment != null) {
                            fragment.refresh();
                        }
                    }
                })
                .add(RealVideoController.Events.FILTER_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Only criteria changes here, so a later reset still goes back to the
                        // value from OPEN_LIST, DOWNLOAD, PRESET_FILTER_REQUESTED or the intent.
                        criteria = extras.getParcelable(RealVideoController.Keys.CRITERIA);
                        VideoListFragment fragment = (weakList != null) ? weakList.get() : null;

                        if (fragment != null) {
                            fragment.refresh();
                        }
                    }
                })
                .add(RealVideoController.Events.PRESET_FILTER_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Sets both criteria and the reset target without changing the content; a
                        // later filter page or page load uses the new value.
                        criteria = extras.getParcelable(RealVideoController.Keys.CRITERIA);
                        originalCriteria = criteria;
                    }
                })
                .add(RealVideoController.Events.OPEN_LIST, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Opening a list makes its criteria the new reset target and replaces the
                        // content with a fresh list fragment.
                        criteria = extras.getParcelable(RealVideoController.Keys.CRITERIA);
                        originalCriteria = criteria;
                        VideoListFragment fragment = VideoListFragment.newInstance();
                        weakList = new WeakReference<VideoListFragment>(fragment);
                        changeContent(fragment);
                    }
                })
                .add(RealVideoController.Events.PAGE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // A missing page value loads page 0.
                        long page = extras.getLong(RealVideoController.Keys.VALUE, 0);

                        Bundle args = new Bundle();
                        if (criteria != null) {
                            // Sections 0 and 1 use the paged loader: section 1 with page 3 sends
                            // user, page 3 and criteria to LoadVideoTaskFragment. Any other
                            // section uses the purchased loader.
                            if (criteria.toVideoSection() == 0 || criteria.toVideoSection() == 1) {
                                args.putParcelable(LoadVideoTaskFragment.Keys.USER, user);
                                args.putLong(LoadVideoTaskFragment.Keys.PAGE_NUMBER, page);
                                args.putParcelable(LoadVideoTaskFragment.Keys.CRITERIA, criteria);

                                loadVideoTaskFragment.execute(args);
                            } else {
                                // The purchased loader takes no page number; its result comes back
                                // whole through onPurchasedVideosLoaded, which wraps it as a
                                // single page.
                                args.putParcelable(LoadPurchasedVideoTaskFragment.Keys.USER, user);
                                args.putParcelable(LoadPurchasedVideoTaskFragment.Keys.CRITERIA, criteria);

                                loadPurchasedVideoTaskFragment.execute(args);
                            }
                        }
                    }
                })
                .add(18, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // This local shadows the realVideo field, so the purchase target here
                        // never changes the selected video. A missing transaction extra passes
                        // null on to the task.
                        RealVideo realVideo = extras.getParcelable(RealVideoController.Keys.REAL_VIDEO);
                        FailedTransaction failedTransaction = extras.getParcelable(RealVideoController.Keys.TRANSACTION);

                        Bundle args = new Bundle();
                        args.putParcelable(PurchaseVideoTaskFragment.Keys.USER, user);
                        args.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, realVideo);
                        args.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, failedTransaction);

                        purchaseVideoTaskFragment.execute(args);
                    }
                })
                .add(RealVideoController.Events.RESOLUTIONS_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extras) {
                        // Local video again shadows the field; the task answers through
                        // onResolutionLoaded or onResolutionLoadFailed.
                        RealVideo realVideo = extras.getParcelable(RealVideoController.Keys.REAL_VIDEO);

                        Bundle args = new Bundle();
                        args.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.USER, user);
                        args.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.REALVIDEO, realVideo);

                        loadRealVideoResolutionTaskFragment.execute(args);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The training intent uses the realVideo and menuId stored by the
        // REAL_VIDEO_TRAINING_REQUESTED handler before it asked; a denial leaves the user on the
        // current screen.
        if (requestCode == REQUEST_ID_VIDEO_RACE_PERMISSIONS) {

            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {

                Intent i = new Intent(RealVideoControllerActivity.this, RealVideoControllerTrainingActivity.class);
                i.putExtra(Constants.Extras.REALVIDEO, realVideo);
                i.putExtra(RealVideoControllerTrainingActivity.EXTRA_MENU_ID, menuId);
                startActivity(i);
            }
        } else if (requestCode == REQUEST_ID_VIDEO_LIST) {

            // Denying the startup storage prompt closes this activity.
            if (!Utils.getInstance(this).checkPermissionResults(grantResults)) {

                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase task sees every result before anything else, whatever the request code.
        iabPurchaseRealVideoTaskFragment.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 1042 with RESULT_OK the user is replaced by the returned extra; the
        // purchase of realVideo starts only if the purchase task reports its setup complete,
        // otherwise nothing starts here.
        if (requestCode == 1042 && resultCode == Activity.RESULT_OK) {
            user = data.getParcelableExtra(Constants.Extras.USER);

            if (iabPurchaseRealVideoTaskFragment.isSetupComplete()) {
                iabPurchaseRealVideoTaskFragment.startPurchase(realVideo, user);
            }
        }

        // The drawer also receives every result, after the purchase handling above.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start; a non-null one means recreation with the values saved
        // in onSaveInstanceState.
        Bundle fragmentState = StateFragment.getState(this);

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored id the lookups below use 0.
        long userId = appPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils utils = Utils.getInstance(this);
        utils.setOrientation(this);

        // The layout must be set before the drawer fragment and drawer layout are looked up below.
        setContentView(R.layout.v2_activity_realvideo_controller);

        if (fragmentState == null) {
            Intent intent = getIntent();
            // Intent criteria are read only on a fresh start; after recreation the saved criteria
            // take over, including any filter applied since launch.
            if (intent != null && intent.hasExtra(Constants.Extras.FILTER_CRITERIA)) {
                criteria = intent.getParcelableExtra(Constants.Extras.FILTER_CRITERIA);
                originalCriteria = criteria;
            }
        } else {
            criteria = fragmentState.getParcelable(Keys.CRITERIA);
            originalCriteria = fragmentState.getParcelable(Keys.ORIGINAL_CRITERIA);
            permissionsRequested = fragmentState.getBoolean(Keys.PERMISSIONS_REQUESTED);
        }

        // User and parameters are reloaded from storage on every onCreate rather than saved with
        // the state.
        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 2);

        // Handlers and task fragments must exist before the DETAIL event below, because its
        // handler calls execute on loadCommentsTask and checkAlreadyRatedTaskFragment.
        initalizeMatcher();
        attachRetainedFragments();

        // On a fresh start the first content is chosen here. After recreation the fragment manager
        // restores the content itself, so only the rating flag and the comments are reapplied.
        // weakList is not set on that path and stays null until a new list is created.
        if (fragmentState == null) {
            // Opening a detail page reuses the DETAIL handler, so the comment and rating tasks
            // start the same way as for an in-app request.
            if (ACTION_OPEN_DETAIL.equals(getIntent().getAction())) {
                Bundle event = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
                event.putParcelable(RealVideoController.Keys.REAL_VIDEO, getIntent().getParcelableExtra(Constants.Extras.REALVIDEO));
                handleEvent(event);
            } else if (criteria == null) {
                // Without criteria the intro is the first content; with criteria a list is shown
                // and tracked through weakList.
                changeContent(VideoIntroFragment.newInstance());
            } else {
                VideoListFragment fragment = VideoListFragment.newInstance();
                weakList = new WeakReference<VideoListFragment>(fragment);
                changeContent(fragment);
            }
            // The drawer selection is set only on a fresh start.
            navigationDrawer.setSelectedItem(2);
        } else {
            // After recreation the fragment manager restores the content fragment itself, so only
            // the fields are restored and the rating flag is pushed into a restored detail page.
            realVideo = fragmentState.getParcelable(Keys.REAL_VIDEO);
            hasAlreadyRated = fragmentState.getBoolean(Keys.HAS_ALREADY_RATED);
            comments.addAll(fragmentState.<RealVideo.Comment>getParcelableArrayList(Keys.COMMENTS));

            VideoDetailFragment fragment = getContent(VideoDetailFragment.class);

            if (fragment != null) {
                fragment.setHasAlreadyRated(hasAlreadyRated);
            }
        }

        // The receivers are created here and registered in onResume.
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // Both services are bound with BIND_AUTO_CREATE and unbound in onDestroy; their binders
        // arrive asynchronously, so early queries see null binders.
        Intent intent = new Intent(this, RealVideoDownloadService.class);
        bindService(intent, realVideoDownloadServiceConn, BIND_AUTO_CREATE);
        bindService(new Intent(this, BadgeService.class), badgeServiceConn, BIND_AUTO_CREATE);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Setting the flag before the check means the prompt is considered at most once, even when
        // the permissions turn out to be already granted.
        if (!permissionsRequested) {
            permissionsRequested = true;

            String[] permissions = new String[]{
                    Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName(),
                    Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
            };

            if (!Utils.getInstance(this).hasPermissions(permissions)) {

                // The answer arrives with REQUEST_ID_VIDEO_LIST, where a denial finishes the
                // activity.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_VIDEO_LIST);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads the user on return to this activity, so data changed by an activity opened from
        // here is picked up.
        if (user != null)
            user = UserHelper.getInstance(this).getUser(user.getId());
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();

        try {
            // With more than one entry the latest content replacement or help overlay is popped;
            // with one or none the default back behaviour runs. Exceptions thrown by either path
            // are dropped.
            if (manager.getBackStackEntryCount() > 1) {
                manager.popBackStack();
            }
            else {
                super.onBackPressed();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with unregistration in onPause, so the receivers run only while
        // the activity is resumed.
        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    protected void onPause() {
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        // A failed unregistration of the local receiver is printed, and the rest of onPause still
        // runs.
        try {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the two bindService calls in onCreate.
        unbindService(realVideoDownloadServiceConn);
        unbindService(badgeServiceConn);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The state goes to StateFragment rather than outState; onCreate reads it back through
        // StateFragment.getState.
        Bundle fragmentState = new Bundle();

        fragmentState.putParcelable(Keys.REAL_VIDEO, realVideo);
        fragmentState.putParcelableArrayList(Keys.COMMENTS, comments);
        fragmentState.putParcelable(Keys.CRITERIA, criteria);
        fragmentState.putParcelable(Keys.ORIGINAL_CRITERIA, originalCriteria);
        fragmentState.putBoolean(Keys.PERMISSIONS_REQUESTED, permissionsRequested);
        fragmentState.putBoolean(Keys.HAS_ALREADY_RATED, hasAlreadyRated);

        StateFragment.saveState(fragmentState, this);
    }

    @Override
    public boolean canBeRated() {

        // The rating requires history records for realVideo's getWsId under the current user's id.
        List<HistoryRecord> records = HistoryHelper.getInstance(this).getHistoryRecordsForRealVideo(realVideo.getWsId(), user.getId());

        // Without any record the user is told to run the video first and the method returns false.
        if (records == null || records.isEmpty()) {

            try {

                Toast.makeText(this, R.string.message_run_at_least_once_before_rating, Toast.LENGTH_LONG).show();
                return false;
            } catch (Exception e) {
            }
        }

        // While comments are still loading the list may be empty or stale, so rating is refused
        // until they arrive.
        if (loadCommentsTask.isPending()) {

            return false;
        }

        boolean alreadyVoted = false;

        Iterator<RealVideo.Comment> iterator = comments.iterator();

        // The scan stops at the first comment whose getUserId equals the user's getWsId: comment
        // user ids 5 and 9 with getWsId 9 stop at the second comment and return false.
        while (iterator.hasNext() && !alreadyVoted) {

            alreadyVoted = iterator.next().getUserId() == user.getWsId();
        }

        return !alreadyVoted;
    }

    /**
     * These getters hand out the task instances set in attachRetainedFragments, so fragments can
     * query them or start them directly.
     */
    LoadVideoTaskFragment getLoadVideoTaskFragment() {
        return loadVideoTaskFragment;
    }

    LoadPurchasedVideoTaskFragment getLoadPurchasedVideoTaskFragment() {
        return loadPurchasedVideoTaskFragment;
    }

    public PurchaseVideoTaskFragment getPurchaseVideoTaskFragment() {
        return purchaseVideoTaskFragment;
    }

    public IabPurchaseRealVideoTaskFragment getIabPurchaseRealVideoTaskFragment() {
        return iabPurchaseRealVideoTaskFragment;
    }

    public GetUserDataTaskFragment getGetUserDataTaskFragment() {
        return getUserDataTaskFragment;
    }

    public LoadRealVideoResolutionTaskFragment getLoadRealVideoResolutionTaskFragment() {
        return loadRealVideoResolutionTaskFragment;
    }

    public LoadRealVideoCsvTaskFragment getLoadRealVideoCsvTaskFragment() {
        return loadRealVideoCsvTaskFragment;
    }

    public LoadRealVideoDataTaskFragment getLoadRealVideoDataTaskFragment() {
        return loadRealVideoDataTaskFragment;
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public List<RealVideo.Point> getPoints() {
        return points;
    }

    @Override
    public Trainer getTrainer() {
        // Reads the trainer from storage on each call, using the current user's trainer id.
        return TrainerHelper.getInstance(this).getTrainer(user.getTrainerId());
    }

    @Override
    public RealVideo getRealVideo() {
        return realVideo;
    }

    @Override
    public RealVideoSearchCriteria getCriteria() {
        return criteria;
    }

    @Override
    public int getCurrentLevel() {
        // These controller answers are fixed here; training runs in
        // RealVideoControllerTrainingActivity, which this activity starts.
        return 0;
    }

    @Override
    public boolean isInChallengeMode() {
        return false;
    }

    @Override
    public boolean isDownloading(RealVideo realVideo) {
        // Reports false while the download service is not connected.
        return realVideoDownloadServiceBinder != null && realVideoDownloadServiceBinder.isDownloading(realVideo);
    }

    @Override
    public boolean isLoadingVideoList() {

        // True while either list loader has a pending request, whichever section started it.
        if (loadVideoTaskFragment != null && loadVideoTaskFragment.isPending())
            return true;

        if (loadPurchasedVideoTaskFragment != null && loadPurchasedVideoTaskFragment.isPending())
            return true;

        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isTrainingRunning() {
        return false;
    }

    /**
     * Download progress callbacks take no action in this activity.
     */
    @Override
    public void onRealVideoDownloadStarted() {
    }

    @Override
    public void onRealVideoDownloaded(RealVideo realVideo, Challenge challenge, WsException exception) {
    }

    @Override
    public void pause(RealVideo realVideo) {
        // Without a connected service the pause request is dropped.
        if (realVideoDownloadServiceBinder != null) {
            realVideoDownloadServiceBinder.pause(realVideo);
        }
    }

    public boolean isMyRV() {
        // True only when the criteria say getEliteVideo is false: false gives true, true gives
        // false, and null criteria or a null value give false.
        if (criteria != null && criteria.getEliteVideo() != null) {
            return !criteria.getEliteVideo();
        } else return false;
    }

    public boolean isMyPurchases() {
        // Null criteria count as not showing purchases.
        if (criteria != null) {
            return criteria.isPurchased();
        } else return false;
    }

    public ArrayList<RealVideo.Comment> getComments() {
        // Returns the same list instance that the DETAIL handler clears and onCommentsLoaded
        // refills, not a copy.
        return comments;
    }

    @Override
    public void onItemSelected(int id) {
        // Drawer navigation is ignored while a purchase operation is in progress, so the activity
        // is not finished mid-purchase.
        if (iabPurchaseRealVideoTaskFragment.isAsyncOperationInProgress()) {

            return;
        }

        // The drawer performs the navigation, then this activity finishes and leaves the back
        // stack.
        navigationDrawer.handleItemSelection(id, this);
        finish();
    }

    @Override
    public void onStartingKilometerSelected(double startingKm) {
    }

    @Override
    public void onVideoPageLoadStarted() {
        Fragment list = getContent(RealVideoListFragment.class);
        if (list != null) {
            ((RealVideoListFragment) list).onVideoPageLoadStarted();
        }

        list = getContent(VideoListFragment.class);
        if (list != null) {
            ((VideoListFragment) list).onVideoPageLoadStarted();
        }
    }

    @Override
    public void onVideoPageLoaded(Page<RealVideo> page) {
        Fragment list = getContent(RealVideoListFragment.class);
        if (list != null) {
            ((RealVideoListFragment) list).onVideoPageLoaded(page);
        }

        list = getContent(VideoListFragment.class);
        if (list != null) {
            ((VideoListFragment) list).onVideoPageLoaded(page);
        }
    }

    @Override
    public void onPurchasedVideosLoadStarted() {
        // Purchased loads start the same progress state on the download list and on the newer list
        // page.
        RealVideoDownloadListFragment fragment = getContent(RealVideoDownloadListFragment.class);
        if (fragment != null) {
            fragment.onPurchasedVideoLoadStarted();
        }

        VideoListFragment list = getContent(VideoListFragment.class);
        if (list != null) {
            list.onVideoPageLoadStarted();
        }
    }

    @Override
    public void onPurchasedVideosLoaded(List<RealVideo> videos) {
        // Badge counts come from all videos stored for the user, not from the loaded list: 3 elite
        // and 2 other stored videos send 2 with code 4 and 3 with code 1.
        int myVideos = 0;
        int rvVideos = 0;

        List<RealVideo> realVideos = RealVideoHelper.getInstance(this).getAllRealVideos(user.getId());

        for (RealVideo realVideo : realVideos) {
            if (realVideo.isEliteVideo())
                rvVideos++;
            else
                myVideos++;
        }

        // Without a connected badge service the badge check is skipped for this load.
        if (badgeServiceBinder != null) {
            Logging.verbose("Controllo vittorie con " + myVideos + " myRV e " + rvVideos + " RV");
            badgeServiceBinder.checkBadges(4, myVideos);
            badgeServiceBinder.checkBadges(1, rvVideos);
        }

        if (criteria != null) {
            Utils utils = Utils.getInstance(this);
            List<RealVideo> removeList = new ArrayList<RealVideo>();

            for (RealVideo video : videos) {
                // A true getDownloading removes videos not currently downloading; a true getReady
                // removes those not completely downloaded. With both true only videos meeting both
                // remain, and the contains checks keep each video in removeList once.
                if (criteria.getDownloading() != null && criteria.getDownloading()) {
                    if (!isDownloading(video) && !removeList.contains(video)) {
                        removeList.add(video);
                    }
                }
                if (criteria.getReady() != null && criteria.getReady()) {
                    if (!utils.isCompletelyDownloaded(video) && !removeList.contains(video)) {
                        removeList.add(video);
                    }
                }
            }

            // Removal changes the list passed in by the loader itself.
            videos.removeAll(removeList);
        }

        RealVideoDownloadListFragment fragment = getContent(RealVideoDownloadListFragment.class);
        if (fragment != null) {
            fragment.onPurchasedVideosLoaded(videos);
        }

        VideoListFragment list = getContent(VideoListFragment.class);
        if (list != null) {
            // The filtered result is wrapped as page 0 of 1 with the remaining count, so the list
            // can use its paged callback: 5 videos minus 2 removed give totalElements 3.
            Page<RealVideo> page = new Page<RealVideo>();
            page.setCurrentPage(0);
            page.setTotalPages(1);
            page.setTotalElements(videos.size());
            page.setRecords(videos);

            list.onVideoPageLoaded(page);
        }
    }

    @Override
    public void onUserDataLoaded(User user) {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onUserDataLoaded(user);
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onUserDataLoaded(user);
        }
    }

    @Override
    public void onUserDataLoadStarted() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onUserDataLoadStarted();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onUserDataLoadStarted();
        }
    }

    @Override
    public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success) {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onIabPurchaseFlowEnded(transaction, success);
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onIabPurchaseFlowEnded(transaction, success);
        }
    }

    @Override
    public void onPurchaseConfirmed() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onPurchaseConfirmed();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onPurchaseConfirmed();
        }
    }

    @Override
    public void onVideoPurchaseNotified(RealVideo video, boolean success) {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onVideoPurchaseNotified();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onVideoPurchaseNotified();
        }
    }

    @Override
    public void onCsvDataLoadFailed(WsException exception) {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onCsvDataLoadFailed(exception);
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onCsvDataLoadFailed(exception);
        }
    }

    @Override
    public void onResolutionLoadFailed(WsException exception) {
        RealVideoDownloadListFragment fragment = getContent(RealVideoDownloadListFragment.class);
        if (fragment != null) {
            fragment.onResolutionLoadFailed(exception);
        }

        VideoListFragment list = getContent(VideoListFragment.class);
        if (list != null) {
            list.onResolutionLoadFailed(exception);
        }


        RealVideoDetailFragment detailFragment = getContent(RealVideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onResolutionLoadFailed(exception);
        }

        VideoDetailFragment videoDetailFragment = getContent(VideoDetailFragment.class);
        if (videoDetailFragment != null) {
            videoDetailFragment.onResolutionLoadFailed(exception);
        }

    }

    @Override
    public void onIabPurchaseFlowStarted() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onIabPurchaseFlowStarted();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onIabPurchaseFlowStarted();
        }
    }

    @Override
    public void onCsvDataLoaded() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onCsvDataLoaded();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onCsvDataLoaded();
        }
    }

    @Override
    public void onResolutionLoaded() {
        RealVideoDownloadListFragment fragment = getContent(RealVideoDownloadListFragment.class);
        if (fragment != null) {
            fragment.onResolutionLoaded();
        }

        VideoListFragment list = getContent(VideoListFragment.class);
        if (list != null) {
            list.onResolutionLoaded();
        }

        RealVideoDetailFragment detailFragment = getContent(RealVideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onResolutionLoaded();
        }

        VideoDetailFragment videoDetailFragment = getContent(VideoDetailFragment.class);
        if (videoDetailFragment != null) {
            videoDetailFragment.onResolutionLoaded();
        }
    }

    @Override
    public void onIabSetupEnded() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onIabSetupEnded();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onIabSetupEnded();
        }
    }

    @Override
    public void onUserDataLoadFailed(WsException exception) {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.onUserDataLoadFailed(exception);
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.onUserDataLoadFailed(exception);
        }
    }

    @Override
    public void onGoToPremiumSelected() {
        // Premium navigation goes through the drawer like a menu choice and then finishes this
        // activity.
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, RealVideoControllerActivity.this);

        finish();
    }

    @Override
    public void onCommentUploaded(RealVideo.Comment comment, boolean success) {
        // On success comments are reloaded for realVideo and the rating flag is set; on failure
        // both stay unchanged. Progress is hidden in either case.
        if (success) {
            Bundle args = new Bundle();
            args.putParcelable(LoadRealVideoCommentTaskFragment.Keys.REALVIDEO, realVideo);
            args.putParcelable(LoadRealVideoCommentTaskFragment.Keys.USER, user);
            loadCommentsTask.execute(args);
            hasAlreadyRated = true;
        }

        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.hideProgress();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.hideProgress();
        }
    }

    @Override
    public void onCommentsLoaded(List<RealVideo.Comment> comments, int numberOfVote, int numberOfScaleOne, int numberOfScaleTwo, int numberOfScaleThree, String averageRating) {
        // The stored list is replaced, not merged; a null list leaves it empty. The counts and
        // average are passed to the detail page unchanged.
        this.comments.clear();
        if (comments != null) {
            this.comments.addAll(comments);
        }

        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.refreshRating(numberOfVote, numberOfScaleOne, numberOfScaleTwo, numberOfScaleThree, averageRating);
            fragment.hideProgress();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.refreshRating(numberOfVote, numberOfScaleOne, numberOfScaleTwo, numberOfScaleThree, averageRating);
            detailFragment.hideProgress();
        }
    }

    @Override
    public void onCommentsLoadStarted() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.showProgress();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.showProgress();
        }
    }

    @Override
    public void onCommentUploadStarted() {
        RealVideoDetailFragment fragment = getContent(RealVideoDetailFragment.class);
        if (fragment != null) {
            fragment.showProgress();
        }

        VideoDetailFragment detailFragment = getContent(VideoDetailFragment.class);
        if (detailFragment != null) {
            detailFragment.showProgress();
        }
    }

    @Override
    public void onRatingAdded(RealVideo.Comment comment) {
        Bundle args = new Bundle();

        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.COMMENT, comment);

        // The upload target comes from the detail page on screen rather than the realVideo field;
        // with no detail page the upload is sent with a null video.
        RealVideo realVideo = null;
        RealVideoDetailFragment realVideoDetailFragment = getContent(RealVideoDetailFragment.class);
        if (realVideoDetailFragment != null) {
            realVideo = realVideoDetailFragment.getRealVideo();
        }

        VideoDetailFragment videoDetailFragment = getContent(VideoDetailFragment.class);
        if (videoDetailFragment != null) {
            realVideo = videoDetailFragment.getRealVideo();
        }

        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.REALVIDEO, realVideo);
        args.putParcelable(UploadRealVideoCommentTaskFragment.Keys.USER, user);

        uploadCommentTask.execute(args);
    }

    @Override
    public void hasAlreadyRated(boolean hasAlreadyRated) {
        // Keeps the flag for saving and pushes it into a shown detail page; any other content just
        // keeps the stored value.
        this.hasAlreadyRated = hasAlreadyRated;
        VideoDetailFragment videoDetailFragment = getContent(VideoDetailFragment.class);
        if (videoDetailFragment != null) {
            videoDetailFragment.setHasAlreadyRated(this.hasAlreadyRated);
        }
    }

    @Override
    public void onGoToReceivedChallengesSelected() {

        // Opens the challenges screen on its received list and finishes this activity.
        Intent i = new Intent(this, ChallengeControllerActivity.class);
        i.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(i);
        finish();
    }

    private void showConfirmPurchaseDialog() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // A previous confirmation dialog is removed in the same transaction that shows the new
        // one, so at most one stays under this tag.
        Fragment previous = manager.findFragmentByTag(Tags.CONFIRM_PURCHASE_DIALOG);

        if (previous != null) {
            fragmentTransaction.remove(previous);
        }

        ConfirmPurchaseDialogFragment.newInstance().show(fragmentTransaction, Tags.CONFIRM_PURCHASE_DIALOG);
    }

    private <T extends Fragment> T getContent(Class<T> type) {
        // Returns the fragment under the CONTENT tag cast to the requested type, or null when it
        // is missing or of another type; help overlays carry another tag and are never returned.
        Fragment content = getSupportFragmentManager().findFragmentByTag(Tags.CONTENT);

        return (type.isInstance(content)) ? type.cast(content) : null;
    }

    /**
     * Each task is looked up by tag first, so an instance the fragment manager already holds after
     * recreation is reused with its pending work. Otherwise a new headless instance is added under
     * that tag.
     */
    private void attachRetainedFragments() {
        FragmentManager manager = getSupportFragmentManager();

        loadVideoTaskFragment = (LoadVideoTaskFragment) manager.findFragmentByTag(Tags.LOAD_VIDEO_TASK);
        if (loadVideoTaskFragment == null) {
            loadVideoTaskFragment = new LoadVideoTaskFragment();

            // The commit is asynchronous, so the tag lookup would not find the new instance yet,
            // but the field already holds it for immediate use.
            manager.beginTransaction()
                    .add(loadVideoTaskFragment, Tags.LOAD_VIDEO_TASK)
                    .commit();
        }

        loadPurchasedVideoTaskFragment = (LoadPurchasedVideoTaskFragment) manager.findFragmentByTag(Tags.LOAD_PURCHASED_VIDEOS_TASK);
        if (loadPurchasedVideoTaskFragment == null) {
            loadPurchasedVideoTaskFragment = new LoadPurchasedVideoTaskFragment();

            manager.beginTransaction()
                    .add(loadPurchasedVideoTaskFragment, Tags.LOAD_PURCHASED_VIDEOS_TASK)
                    .commit();
        }

        purchaseVideoTaskFragment = (PurchaseVideoTaskFragment) manager.findFragmentByTag(Tags.PURCHASE_VIDEO_TASK);
        if (purchaseVideoTaskFragment == null) {
            purchaseVideoTaskFragment = new PurchaseVideoTaskFragment();

            manager.beginTransaction()
                    .add(purchaseVideoTaskFragment, Tags.PURCHASE_VIDEO_TASK)
                    .commit();
        }

        loadRealVideoCsvTaskFragment = (LoadRealVideoCsvTaskFragment) manager.findFragmentByTag(Tags.LOAD_REALVIDEO_CSV_TASK);
        if (loadRealVideoCsvTaskFragment == null) {
            loadRealVideoCsvTaskFragment = new LoadRealVideoCsvTaskFragment();

            manager.beginTransaction()
                    .add(loadRealVideoCsvTaskFragment, Tags.LOAD_REALVIDEO_CSV_TASK)
                    .commit();
        }

        loadRealVideoDataTaskFragment = (LoadRealVideoDataTaskFragment) manager.findFragmentByTag(Tags.LOAD_REALVIDEO_DATA_TASK);
        if (loadRealVideoDataTaskFragment == null) {
            loadRealVideoDataTaskFragment = new LoadRealVideoDataTaskFragment();

            manager.beginTransaction()
                    .add(loadRealVideoDataTaskFragment, Tags.LOAD_REALVIDEO_DATA_TASK)
                    .commit();
        }

        loadRealVideoResolutionTaskFragment = (LoadRealVideoResolutionTaskFragment) manager.findFragmentByTag(Tags.LOAD_REALVIDEO_RESOLUTION_TASK);
        if (loadRealVideoResolutionTaskFragment == null) {
            loadRealVideoResolutionTaskFragment = new LoadRealVideoResolutionTaskFragment();

            manager.beginTransaction()
                    .add(loadRealVideoResolutionTaskFragment, Tags.LOAD_REALVIDEO_RESOLUTION_TASK)
                    .commit();
        }

        getUserDataTaskFragment = (GetUserDataTaskFragment) manager.findFragmentByTag(Tags.GET_USER_DATA_TASK);
        if (getUserDataTaskFragment == null) {
            getUserDataTaskFragment = new GetUserDataTaskFragment();

            manager.beginTransaction()
                    .add(getUserDataTaskFragment, Tags.GET_USER_DATA_TASK)
                    .commit();
        }

        iabPurchaseRealVideoTaskFragment = (IabPurchaseRealVideoTaskFragment) manager.findFragmentByTag(Tags.IAB_PURCHASE_REAL_VIDEO_TASK);
        if (iabPurchaseRealVideoTaskFragment == null) {
            iabPurchaseRealVideoTaskFragment = new IabPurchaseRealVideoTaskFragment();

            manager.beginTransaction()
                    .add(iabPurchaseRealVideoTaskFragment, Tags.IAB_PURCHASE_REAL_VIDEO_TASK)
                    .commit();
        }

        loadCommentsTask = (LoadRealVideoCommentTaskFragment) manager.findFragmentByTag(Tags.LOAD_REALVIDEO_COMMENTS_TASK);
        if (loadCommentsTask == null) {

            loadCommentsTask = new LoadRealVideoCommentTaskFragment();
            manager.beginTransaction().add(loadCommentsTask, Tags.LOAD_REALVIDEO_COMMENTS_TASK).commit();
        }

        uploadCommentTask = (UploadRealVideoCommentTaskFragment) manager.findFragmentByTag(Tags.UPLOAD_REALVIDEO_COMMENT_TASK);
        if (uploadCommentTask == null) {

            uploadCommentTask = new UploadRealVideoCommentTaskFragment();
            manager.beginTransaction().add(uploadCommentTask, Tags.UPLOAD_REALVIDEO_COMMENT_TASK).commit();
        }

        checkAlreadyRatedTaskFragment = (CheckAlreadyRatedTaskFragment) manager.findFragmentByTag(Tags.CHECK_ALREADY_RATED_TASK);
        if (checkAlreadyRatedTaskFragment == null) {

            checkAlreadyRatedTaskFragment = new CheckAlreadyRatedTaskFragment();
            manager.beginTransaction().add(checkAlreadyRatedTaskFragment, Tags.CHECK_ALREADY_RATED_TASK).commit();
        }
    }

    /**
     * Replaces the main content under the CONTENT tag; any exception from the transaction is
     * dropped and the old content stays.
     */
    private void changeContent(Fragment fragment) {
        try {

            FragmentManager manager = getSupportFragmentManager();
            Fragment contentFragment = manager.findFragmentByTag(Tags.CONTENT);

            FragmentTransaction transaction = manager.beginTransaction();

            // The first content is added without a back stack entry, so onBackPressed never pops
            // the screen empty; each later change is a replacement that back can undo.
            if (contentFragment == null) {
                transaction.add(R.id.content_frame, fragment, Tags.CONTENT);
            } else {
                transaction.replace(R.id.content_frame, fragment, Tags.CONTENT).addToBackStack(BACKSTACK);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Tags under which the fragment manager stores content, dialogs, the help overlay and task
     * fragments; attachRetainedFragments and getContent find instances only through them.
     */
    private static class Tags {
        static final String CONTENT = KEY_CREATOR.tag("CONTENT");
        static final String LOAD_REALVIDEO_RESOLUTION_TASK = KEY_CREATOR.tag("LOAD_REALVIDEO_RESOLUTION_TASK");
        static final String LOAD_VIDEO_TASK = KEY_CREATOR.tag("LOAD_VIDEO_TASK");
        static final String LOAD_PURCHASED_VIDEOS_TASK = KEY_CREATOR.tag("LOAD_PURCHASED_VIDEOS_TASK");
        static final String PURCHASE_VIDEO_TASK = KEY_CREATOR.tag("PURCHASE_VIDEO_TASK");
        static final String LOAD_REALVIDEO_DATA_TASK = KEY_CREATOR.tag("LOAD_REALVIDEO_DATA_TASK");
        static final String LOAD_REALVIDEO_CSV_TASK = KEY_CREATOR.tag("LOAD_REALVIDEO_CSV_TASK");
        static final String CONFIRM_PURCHASE_DIALOG = KEY_CREATOR.tag("CONFIRM_PURCHASE_DIALOG");
        static final String GET_USER_DATA_TASK = KEY_CREATOR.tag("GET_USER_DATA_TASK");
        static final String IAB_PURCHASE_REAL_VIDEO_TASK = KEY_CREATOR.tag("IAB_PURCHASE_REAL_VIDEO_TASK");
        static final String UPLOAD_REALVIDEO_COMMENT_TASK = KEY_CREATOR.tag("UPLOAD_REALVIDEO_COMMENT_TASK");
        static final String LOAD_REALVIDEO_COMMENTS_TASK = KEY_CREATOR.tag("LOAD_REALVIDEO_COMMENTS_TASK");
        static final String RATE_REALVIDEO_DIALOG = KEY_CREATOR.tag("RATE_REALVIDEO_DIALOG");
        static final String HELP = KEY_CREATOR.key("HELP");
        static final String CHECK_ALREADY_RATED_TASK = KEY_CREATOR.tag("CHECK_ALREADY_RATED_TASK");
    }

    /**
     * Keys of the Bundle written in onSaveInstanceState and read back in onCreate after
     * recreation.
     */
    private static class Keys {
        static final String REAL_VIDEO = KEY_CREATOR.key("REAL_VIDEO");
        static final String COMMENTS = KEY_CREATOR.key("COMMENTS");
        static final String CRITERIA = KEY_CREATOR.key("CRITERIA");
        static final String ORIGINAL_CRITERIA = KEY_CREATOR.key("ORIGINAL_CRITERIA");
        static final String PERMISSIONS_REQUESTED = KEY_CREATOR.key("PERMISSIONS_REQUESTED");
        static final String HAS_ALREADY_RATED = KEY_CREATOR.key("HAS_ALREADY_RATED");
    }
}
