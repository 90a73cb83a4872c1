/*
 * Acts as the controller for the profile screens shown in one content frame. Content fragments
 * send event bundles to handleEvent, and the matcher routes them to handlers that swap content,
 * edit and save the user, or start one of the task fragments. Each task answers through its
 * callback interface here. The callbacks refill the shared lists and fields, which fragments read
 * back through the ProfileController getters, then ask the current fragment to refresh. Task
 * fragments are found by tag or created in onCreate before the first content is added. History,
 * the elite group flag and the pending picture file are kept across recreation through
 * StateFragment.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.BadgeHelper;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.social.MapMyRideClient;
import com.torritix.myetraining.social.StravaClient;
import com.torritix.myetraining.social.TrainingPeaksClient;
import com.torritix.myetraining.task.DeleteAccountTaskFragment;
import com.torritix.myetraining.task.EnableGruppoTeachersTaskFragment;
import com.torritix.myetraining.task.GetChallengeStatsTaskFragment;
import com.torritix.myetraining.task.GetTransactionsTaskFragment;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.LoadCountriesTaskFragment;
import com.torritix.myetraining.task.LoadHistoryTaskFragment;
import com.torritix.myetraining.task.LoadProvincesTaskFragment;
import com.torritix.myetraining.task.ManageEliteGruppoGrantTaskFragment;
import com.torritix.myetraining.task.UpdateProfileImageTaskFragment;
import com.torritix.myetraining.task.UpdateUserDataTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.login.LoginControllerActivity;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.profile.QrCodeFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the profile screens: the main profile with its history, purchases and group sections,
 * badges, challenge statistics, social portals, GPS maps, QR code and the user/billing data.
 * Opened with EXTRA_FOR_RESULT it shows the user data form only and returns the saved user.
 */
public class ProfileControllerActivity extends FragmentActivity implements ProfileController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoadHistoryTaskFragment.Callbacks,
        GetTransactionsTaskFragment.Callbacks,
        GetChallengeStatsTaskFragment.Callbacks,
        GetUserDataTaskFragment.Callbacks,
        LoadCountriesTaskFragment.Callbacks,
        LoadProvincesTaskFragment.Delegate,
        UpdateUserDataTaskFragment.Callbacks,
        UpdateProfileImageTaskFragment.Callbacks,
        DeleteAccountTaskFragment.Callbacks,
        ManageEliteGruppoGrantTaskFragment.Callbacks,
        EnableGruppoTeachersTaskFragment.Callbacks,
        ProfileDialogFactory.DeleteAccountCallbacks,
        QrCodeFragment.Delegate {

    /**
     * Source of the extra, tag and key strings used below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProfileControllerActivity.class);

    /**
     * When true, only the user data form is shown, and saving it returns the user with RESULT_OK.
     */
    public static final String EXTRA_FOR_RESULT = KEY_CREATOR.extra("FOR_RESULT");

    /**
     * Every content and help fragment pushed after the first goes on the back stack under this one
     * name.
     */
    private static final String BACKSTACK = ProfileControllerActivity.class.getName() + ".backstack";

    /**
     * Filled once by initializeMatcher in onCreate; handleEvent passes each event bundle to it.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    private NavigationDrawerFragment navigationDrawer;
    private WebView webView;
    private User user;
    private Parameters parameters;
    /**
     * Read once from the intent. It chooses the first screen, skips the history and transaction
     * loads in onStart, and decides how back and endEditing finish.
     */
    private boolean forResult;
    private boolean eliteGruppoEnabled;
    /**
     * Set when the statistics screen is requested and cleared when onChallengeStatsLoaded arrives;
     * the screen reads it through isLoadingChallengeStatistics.
     */
    private boolean loadingChallengeStatistics;
    /** The history total (server and local records) once loaded; below zero before. */
    private double totalDistance = -1;
    private ChallengeStatistics challengeStatistics;
    /**
     * Picture chosen with the last data submit. It is uploaded only after the user data update
     * succeeds, and is set to null once the upload completes.
     */
    private File newPictureFile;
    /**
     * The getters return these same list instances, and the callbacks clear and refill them in
     * place, so a fragment holding one sees each reload.
     */
    private final ArrayList<HistoryRecord> history = new ArrayList<>();
    private final ArrayList<WsTransaction> transactions = new ArrayList<>();
    private final ArrayList<Country> countries = new ArrayList<>();
    private final ArrayList<Province> provinces = new ArrayList<>();

    /**
     * Each task field is assigned in attachRetainedFragments before any handler or callback can
     * use it.
     */
    private LoadHistoryTaskFragment loadHistoryTask;
    private GetTransactionsTaskFragment getTransactionsTask;
    private GetChallengeStatsTaskFragment getChallengeStatsTask;
    private GetUserDataTaskFragment getUserDataTask;
    private LoadCountriesTaskFragment loadCountriesTask;
    private LoadProvincesTaskFragment loadProvincesTask;
    private UpdateUserDataTaskFragment updateUserDataTask;
    private UpdateProfileImageTaskFragment updateProfileImageTask;
    private DeleteAccountTaskFragment deleteAccountTask;
    private ManageEliteGruppoGrantTaskFragment manageEliteGruppoTask;
    private EnableGruppoTeachersTaskFragment enableTeachersTask;
    /**
     * Registered only between onResume and onPause.
     */
    private BadgeNotificationReceiver badgeReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle written by onSaveInstanceState through StateFragment. When it is null, the base
        // content fragment is added at the end of onCreate; otherwise the fragments the manager
        // restores are kept.
        Bundle state = StateFragment.getState(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no id is stored. Several methods below check user for null before
        // using it.
        long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        forResult = getIntent() != null && getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false);

        setContentView(R.layout.v2_activity_profile_controller);
        webView = findViewById(R.id.social_web_view);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, NavigationDrawerFragment.Items.PROFILE);

        if (state != null) {
            ArrayList<HistoryRecord> storedHistory = state.getParcelableArrayList(Keys.HISTORY);
            if (storedHistory != null) {
                history.addAll(storedHistory);
            }
            // Only history, this flag and the picture file are restored; transactions, countries
            // and provinces start empty and are loaded again.
            eliteGruppoEnabled = state.getBoolean(Keys.ELITE_GRUPPO_ENABLED);
            newPictureFile = (File) state.getSerializable(Keys.NEW_PICTURE);
        }

        // Handlers and task fragments are ready before any content fragment is added, so its first
        // events and the tasks' callbacks find their targets.
        initializeMatcher();
        attachRetainedFragments();
        badgeReceiver = new BadgeNotificationReceiver(this);

        if (state == null) {
            if (forResult) {
                changeContent(UserBillingFragment.newInstance(true));
            } else {
                changeContent(ProfileMainFragment.newInstance(parameters));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // History is loaded on each start while the list is empty. NEW_QUERY is true here, whereas
        // the paging event sends false.
        if (!forResult && history.isEmpty() && user != null) {
            Bundle args = new Bundle();
            args.putParcelable(LoadHistoryTaskFragment.Keys.USER, user);
            args.putBoolean(LoadHistoryTaskFragment.Keys.NEW_QUERY, true);
            loadHistoryTask.execute(args);
        }
        // isPending keeps a second start from sending another transactions request while one is
        // still running.
        if (!forResult && transactions.isEmpty() && user != null && !getTransactionsTask.isPending()) {
            Bundle args = new Bundle();
            args.putParcelable(GetTransactionsTaskFragment.Keys.USER, user);
            getTransactionsTask.execute(args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        badgeReceiver.register();
    }

    @Override
    protected void onPause() {
        badgeReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state goes to StateFragment rather than into outState.
        super.onSaveInstanceState(outState);
        Bundle args = new Bundle();
        args.putParcelableArrayList(Keys.HISTORY, history);
        args.putBoolean(Keys.ELITE_GRUPPO_ENABLED, eliteGruppoEnabled);
        args.putSerializable(Keys.NEW_PICTURE, newPictureFile);
        StateFragment.saveState(args, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the navigation drawer handle results of activities it started.
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // An open portal login page is closed first.
        SocialFragment social = getContent(SocialFragment.class);
        if (social != null && social.isWebViewVisible()) {
            social.hideAndResetWebview();
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        // Help or pushed screens are popped first. Only at the base screen does the activity
        // close, and in result mode it reports RESULT_CANCELED.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            if (forResult) {
                setResult(RESULT_CANCELED);
            }
            super.onBackPressed();
        }
    }

    /**
     * Adds every task fragment in one transaction, reusing any the fragment manager already holds
     * under its tag.
     */
    private void attachRetainedFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        loadHistoryTask = (LoadHistoryTaskFragment) attach(manager, transaction, Tags.LOAD_HISTORY_TASK, LoadHistoryTaskFragment.class);
        getTransactionsTask = (GetTransactionsTaskFragment) attach(manager, transaction, Tags.GET_TRANSACTIONS_TASK, GetTransactionsTaskFragment.class);
        getChallengeStatsTask = (GetChallengeStatsTaskFragment) attach(manager, transaction, Tags.GET_CHALLENGE_STATS_TASK, GetChallengeStatsTaskFragment.class);
        getUserDataTask = (GetUserDataTaskFragment) attach(manager, transaction, Tags.GET_USER_DATA_TASK, GetUserDataTaskFragment.class);
        loadCountriesTask = (LoadCountriesTaskFragment) attach(manager, transaction, Tags.LOAD_COUNTRIES_TASK, LoadCountriesTaskFragment.class);
        loadProvincesTask = (LoadProvincesTaskFragment) attach(manager, transaction, Tags.LOAD_PROVINCES_TASK, LoadProvincesTaskFragment.class);
        updateUserDataTask = (UpdateUserDataTaskFragment) attach(manager, transaction, Tags.UPDATE_USER_DATA_TASK, UpdateUserDataTaskFragment.class);
        updateProfileImageTask = (UpdateProfileImageTaskFragment) attach(manager, transaction, Tags.UPDATE_PROFILE_IMAGE_TASK, UpdateProfileImageTaskFragment.class);
        deleteAccountTask = (DeleteAccountTaskFragment) attach(manager, transaction, Tags.DELETE_ACCOUNT_TASK, DeleteAccountTaskFragment.class);
        manageEliteGruppoTask = (ManageEliteGruppoGrantTaskFragment) attach(manager, transaction, Tags.MANAGE_ELITE_GRUPPO_TASK, ManageEliteGruppoGrantTaskFragment.class);
        enableTeachersTask = (EnableGruppoTeachersTaskFragment) attach(manager, transaction, Tags.ENABLE_TEACHERS_TASK, EnableGruppoTeachersTaskFragment.class);
        // Committed now, so the tasks are attached (and have their callbacks) before any event.
        transaction.commitNow();
    }

    /**
     * Creates the fragment through its no-argument constructor when the tag is not found, and adds
     * it without a container. A creation failure becomes an IllegalStateException.
     */
    private Fragment attach(FragmentManager manager, FragmentTransaction transaction, String tag, Class<? extends Fragment> clazz) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {
            try {
                fragment = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            transaction.add(fragment, tag);
        }
        return fragment;
    }

    /**
     * The first content fragment is the base screen; later ones go on the back stack.
     */
    private void changeContent(Fragment fragment) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Every content fragment is tagged MAIN, so getContent always finds the one on screen.
            // Replacing keeps that tag on the newest fragment and puts the old one on the back
            // stack.
            if (manager.findFragmentByTag(Tags.MAIN) == null) {
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            } else {
                transaction.replace(R.id.content_frame, fragment, Tags.MAIN).addToBackStack(BACKSTACK);
            }
            // The commit runs later. Any exception here, such as committing after the state was
            // saved, is printed and the change is dropped.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getContent(Class<T> clazz) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        return clazz.isInstance(fragment) ? (T) fragment : null;
    }

    /**
     * Help is added over the content under its own tag, so MAIN still names the screen below, and
     * HELP_DISMISSED or back pops it.
     */
    private void showHelp(Fragment help) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, help, Tags.HELP).addToBackStack(BACKSTACK).commit();
    }

    /**
     * Only one fragment answers to MAIN, so at most one of the two branches acts; other screens
     * show no progress here.
     */
    private void showProgress() {
        ProfileMainFragment main = getContent(ProfileMainFragment.class);
        if (main != null) {
            main.showProgress();
        }
        UserBillingFragment billing = getContent(UserBillingFragment.class);
        if (billing != null) {
            billing.showProgress();
        }
    }

    private void hideProgress() {
        ProfileMainFragment main = getContent(ProfileMainFragment.class);
        if (main != null) {
            main.hideProgress();
        }
        UserBillingFragment billing = getContent(UserBillingFragment.class);
        if (billing != null) {
            billing.hideProgress();
        }
    }

    private void initializeMatcher() {
        matcher.add(Events.BACK, new Handler() {
            @Override
            public void handle(Bundle e) {
                onBackPressed();
            }
        }).add(Events.BADGE_LIST_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(BadgeListFragment.newInstance());
            }
        }).add(Events.STATS_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(ChallengeStatsFragment.newInstance());
                // Set before the task starts so the new statistics screen can show that it is
                // loading.
                loadingChallengeStatistics = true;
                Bundle args = new Bundle();
                args.putParcelable(GetChallengeStatsTaskFragment.Keys.USER, user);
                getChallengeStatsTask.execute(args);
            }
        }).add(Events.HISTORY_NEW_PAGE_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                Bundle args = new Bundle();
                args.putParcelable(LoadHistoryTaskFragment.Keys.USER, user);
                // onHistoryLoaded replaces the whole list with whatever records this request
                // returns.
                args.putBoolean(LoadHistoryTaskFragment.Keys.NEW_QUERY, false);
                loadHistoryTask.execute(args);
            }
        }).add(Events.LOGOUT, new Handler() {
            @Override
            public void handle(Bundle e) {
                logout();
            }
        }).add(Events.USER_DATA_CHANGE_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(UserBillingFragment.newInstance());
            }
        }).add(Events.REFRESH_USER_DATA, new Handler() {
            @Override
            public void handle(Bundle e) {
                Bundle args = new Bundle();
                args.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
                // User data and countries load side by side; provinces follow from
                // onUserDataLoaded once the remote country code is known.
                getUserDataTask.execute(args);
                Bundle countryArgs = new Bundle();
                countryArgs.putParcelable(LoadCountriesTaskFragment.Keys.USER, user);
                loadCountriesTask.execute(countryArgs);
            }
        }).add(Events.USER_DATA_SUBMIT, new Handler() {
            @Override
            public void handle(Bundle e) {
                User data = e.getParcelable(Keys.USER_DATA);
                // The picture is taken from the event before the null check, so an event without
                // user data still replaces it.
                newPictureFile = (File) e.getSerializable(ProfileController.Keys.PICTURE);
                if (data == null) {
                    return;
                }
                showProgress();
                Bundle args = new Bundle();
                // The stored user goes with the edited fields; the result arrives in
                // onUserDataUpdated or onUserDataUpdateFailed.
                args.putParcelable(UpdateUserDataTaskFragment.Keys.USER, user);
                args.putString(UpdateUserDataTaskFragment.Keys.ADDRESS, data.getAddress());
                args.putString(UpdateUserDataTaskFragment.Keys.CITY, data.getCity());
                args.putString(UpdateUserDataTaskFragment.Keys.COUNTRY, data.getCountryCode());
                args.putString(UpdateUserDataTaskFragment.Keys.NAME, data.getName());
                args.putString(UpdateUserDataTaskFragment.Keys.PROVINCE, data.getProvince());
                args.putString(UpdateUserDataTaskFragment.Keys.SURNAME, data.getSurname());
                args.putString(UpdateUserDataTaskFragment.Keys.ZIP_CODE, data.getZipCode());
                args.putString(UpdateUserDataTaskFragment.Keys.TAX_CODE, data.getTaxCode());
                args.putString(UpdateUserDataTaskFragment.Keys.GENDER, data.getGender());
                updateUserDataTask.execute(args);
            }
        }).add(Events.SOCIAL_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(SocialFragment.newInstance());
            }
        }).add(Events.STRAVA_LOGIN_SUCCESSFUL, new Handler() {
            @Override
            public void handle(Bundle e) {
                StravaClient.Token token = e.getParcelable(Keys.TOKEN);
                if (token != null) {
                    // Each portal login copies the token's fields onto the user, and
                    // saveUserAndRefreshSocial writes it to the database and redraws the social
                    // screen.
                    user.setStravaId(token.getAthleteId());
                    user.setStravaEmail(token.getAthleteEmail());
                    user.setStravaAccessToken(token.getAccessToken());
                    saveUserAndRefreshSocial();
                }
            }
        }).add(Events.STRAVA_DISCONNECT_REQUEST, new Handler() {
            @Override
            public void handle(Bundle e) {
                // Disconnecting clears the same fields, with 0 as the Strava id.
                user.setStravaId(0);
                user.setStravaEmail(null);
                user.setStravaAccessToken(null);
                saveUserAndRefreshSocial();
            }
        }).add(Events.SOCIAL_ENABLED_CHANGED, new Handler() {
            @Override
            public void handle(Bundle e) {
                // Parameters may be null; the flag is then neither changed nor saved.
                if (parameters != null) {
                    parameters.setSocialEnabled(e.getBoolean(Keys.VALUE));
                    ParametersHelper.getInstance(ProfileControllerActivity.this).updateParameters(parameters, user.getId());
                }
            }
        }).add(Events.MAP_MY_RIDE_LOGIN_SUCCESSFUL, new Handler() {
            @Override
            public void handle(Bundle e) {
                MapMyRideClient.Token token = e.getParcelable(Keys.TOKEN);
                if (token != null) {
                    user.setMapMyRideEmail(token.getUserEmail());
                    user.setMapMyRideAccessToken(token.getAccessToken());
                    user.setMapMyRideRefreshToken(token.getRefreshToken());
                    saveUserAndRefreshSocial();
                }
            }
        }).add(Events.MAP_MY_RIDE_DISCONNECT_REQUEST, new Handler() {
            @Override
            public void handle(Bundle e) {
                user.setMapMyRideEmail(null);
                user.setMapMyRideAccessToken(null);
                user.setMapMyRideRefreshToken(null);
                saveUserAndRefreshSocial();
            }
        }).add(Events.TRAINING_PEAKS_LOGIN_SUCCESSFUL, new Handler() {
            @Override
            public void handle(Bundle e) {
                TrainingPeaksClient.Token token = e.getParcelable(Keys.TOKEN);
                if (token != null) {
                    user.setTrainingPeaksAccessToken(token.getAccessToken());
                    user.setTrainingPeaksRefreshToken(token.getRefreshToken());
                    saveUserAndRefreshSocial();
                }
            }
        }).add(Events.TRAINING_PEAKS_DISCONNECT_REQUEST, new Handler() {
            @Override
            public void handle(Bundle e) {
                user.setTrainingPeaksAccessToken(null);
                user.setTrainingPeaksRefreshToken(null);
                saveUserAndRefreshSocial();
            }
        }).add(Events.GPS_MAPS_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(GpsMapListFragment.newInstance(parameters));
            }
        }).add(Events.HELP_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                // Help follows the screen on view; any other screen, or none, gets the main
                // profile help built with the elite group flag.
                Fragment content = getContent(Fragment.class);
                if (content instanceof BadgeListFragment) {
                    showHelp(BadgeListHelpFragment.newInstance());
                } else if (content instanceof SocialFragment) {
                    showHelp(SocialHelpFragment.newInstance());
                } else if (content instanceof UserBillingFragment) {
                    showHelp(UserBillingHelpFragment.newInstance());
                } else {
                    showHelp(HelpProfileMainFragment.newInstance(eliteGruppoEnabled));
                }
            }
        }).add(Events.HELP_DISMISSED, new Handler() {
            @Override
            public void handle(Bundle e) {
                // Pops the top back stack entry, which is the help added by showHelp.
                getSupportFragmentManager().popBackStack();
            }
        }).add(Events.COUNTRY_SELECTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                String code = e.getString(Keys.VALUE);
                // Old provinces are dropped on every country change. An empty code refreshes the
                // form at once with the empty list; otherwise the list is filled by
                // onProvincesLoaded.
                provinces.clear();
                if (TextUtils.isEmpty(code)) {
                    UserBillingFragment billing = getContent(UserBillingFragment.class);
                    if (billing != null) {
                        billing.refreshProvinces();
                    }
                    return;
                }
                Bundle args = new Bundle();
                args.putParcelable(LoadProvincesTaskFragment.Keys.USER, user);
                args.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, code);
                loadProvincesTask.execute(args);
            }
        }).add(Events.OPEN_QR_CODE, new Handler() {
            @Override
            public void handle(Bundle e) {
                changeContent(QrCodeFragment.newInstance());
            }
        }).add(Events.ENABLE_ELITE_GRUPPO_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                Bundle args = new Bundle();
                args.putParcelable(ManageEliteGruppoGrantTaskFragment.Keys.USER, user);
                args.putInt(ManageEliteGruppoGrantTaskFragment.Keys.OPERATION, ManageEliteGruppoGrantTaskFragment.Operation.ENABLE);
                manageEliteGruppoTask.execute(args);
            }
        }).add(Events.DISABLE_ELITE_GRUPPO_REQUESTED, new Handler() {
            @Override
            public void handle(Bundle e) {
                Bundle args = new Bundle();
                args.putParcelable(ManageEliteGruppoGrantTaskFragment.Keys.USER, user);
                args.putInt(ManageEliteGruppoGrantTaskFragment.Keys.OPERATION, ManageEliteGruppoGrantTaskFragment.Operation.DISABLE);
                manageEliteGruppoTask.execute(args);
            }
        }).add(Events.ELITE_GRUPPO_TEACHERS_CONFIRMED, new Handler() {
            @Override
            public void handle(Bundle e) {
                // The selection travels in the event under the task's own keys.
                Bundle args = new Bundle(e);
                // The current user replaces any user the event carries under that key.
                args.putParcelable(EnableGruppoTeachersTaskFragment.Keys.USER, user);
                enableTeachersTask.execute(args);
            }
        }).add(Events.DELETE_ACCOUNT_PRESSED, new Handler() {
            @Override
            public void handle(Bundle e) {
                // The user's answer comes back through onDeleteAccountConfirmed.
                ProfileDialogFactory.getInstance().newDeleteAccountConfirmationDialogFragment()
                        .show(getSupportFragmentManager(), Tags.DELETE_ACCOUNT_DIALOG);
            }
        });
    }

    /**
     * Writes the user to the database first, then redraws the social screen if it is showing.
     */
    private void saveUserAndRefreshSocial() {
        UserHelper.getInstance(this).updateUser(user);
        SocialFragment social = getContent(SocialFragment.class);
        if (social != null) {
            social.refresh();
        }
    }

    private void refreshProfileGroup() {
        ProfileMainFragment main = getContent(ProfileMainFragment.class);
        if (main != null) {
            main.refresh();
        }
    }

    /**
     * Marks the user as logged out, removes the stored id, then starts login in a cleared task and
     * closes this activity.
     */
    private void logout() {
        if (user != null) {
            DatabaseFacade.getInstance(this).markAsUnLogged(user);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the id is removed before the login activity starts.
        sharedPreferences.edit().remove(Constants.SharedPreferences.USER_ID).commit();
        Intent loginIntent = new Intent(this, LoginControllerActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Ends a data submit. On failure the form stays open with an error toast. On success, result
     * mode returns the updated user with RESULT_OK; otherwise it goes back as the back button
     * would.
     */
    private void endEditing(boolean saved) {
        hideProgress();
        if (!saved) {
            // The generic error text is filled in with the support address string.
            Toast.makeText(this, getString(R.string.message_generic_error, getString(R.string.email_myetraining_address)), Toast.LENGTH_LONG).show();
            return;
        }
        if (forResult) {
            Intent data = new Intent();
            data.putExtra(Constants.Extras.USER, user);
            setResult(RESULT_OK, data);
            finish();
        } else {
            onBackPressed();
        }
    }

    // ###################
    // # ProfileController
    // ###################

    @Override
    public void handleEvent(Bundle e) {
        // Events with no registered handler get only what the matcher does with them.
        matcher.process(e);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    @Override
    public boolean isForResult() {
        return forResult;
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
    public List<Country> getCountries() {
        return countries;
    }

    @Override
    public List<Province> getProvinces() {
        return provinces;
    }

    @Override
    public List<HistoryRecord> getHistory() {
        return history;
    }

    @Override
    public List<WsTransaction> getTransactions() {
        return transactions;
    }

    @Override
    public List<CourseMap> getGpsRecordedMaps() {
        // Read from the database on each call; an empty list when there is no user.
        return user != null ? CourseMapHelper.getInstance(this).getAllGpsCourseMaps(user.getId()) : new ArrayList<CourseMap>();
    }

    @Override
    public double getTotalDistance() {
        // Once onStatisticsLoaded has set it, that value is used; before that, the local history
        // total, or 0 without a user.
        if (totalDistance >= 0) {
            return totalDistance;
        }
        return user != null ? HistoryHelper.getInstance(this).getTotalDistance(user.getId()) : 0.0;
    }

    @Override
    public boolean isLoadingChallengeStatistics() {
        return loadingChallengeStatistics;
    }

    @Override
    public ChallengeStatistics getChallengeStatistics() {
        return challengeStatistics;
    }

    @Override
    public List<Badge> getBadges() {
        // Read from the database on each call; an empty list when there is no user.
        return user != null ? BadgeHelper.getInstance(this).getBadges(user.getId()) : new ArrayList<Badge>();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setEliteGruppoEnabled(boolean enabled) {
        eliteGruppoEnabled = enabled;
    }

    @Override
    public void shouldClose() {
        // Closing behaves like back, so a pushed screen is popped rather than the activity
        // finished.
        onBackPressed();
    }

    // ###########################
    // # NavigationDrawerCallbacks
    // ###########################

    @Override
    public void onItemSelected(int itemId) {
        // The drawer handles the navigation, and this activity then finishes, so it does not stay
        // beneath the new screen.
        navigationDrawer.handleItemSelection(itemId, this);
        finish();
    }

    // ###########################
    // # task callbacks
    // ###########################

    @Override
    public void onHistoryLoadStarted() {
        showProgress();
    }

    @Override
    public void onHistoryLoaded(List<HistoryRecord> records) {
        // Records replace the list; null leaves it empty.
        hideProgress();
        history.clear();
        if (records != null) {
            history.addAll(records);
        }
        refreshProfileGroup();
    }

    @Override
    public void onIssuedDetermined(boolean hasIssues) {
    }

    @Override
    public void onHistorySyncStarted() {
        showProgress();
    }

    @Override
    public void onHistorySynced() {
        hideProgress();
    }

    @Override
    public void onStatisticsLoaded(double distance, long duration) {
        // From now on getTotalDistance returns this value instead of reading the database.
        totalDistance = distance;
        ProfileMainFragment main = getContent(ProfileMainFragment.class);
        if (main != null) {
            main.refreshTotalDistance();
        }
    }

    @Override
    public void onTransactionsLoadStarted() {
    }

    @Override
    public void onTransactionsLoaded(Page<WsTransaction> page) {
        // A null page or null records leave the list empty.
        transactions.clear();
        if (page != null && page.getRecords() != null) {
            transactions.addAll(page.getRecords());
        }
        refreshProfileGroup();
    }

    @Override
    public void onChallengeStatsLoaded(ChallengeStatistics statistics, WsException exception) {
        // The exception is not checked. The screen is refreshed with whatever statistics arrived,
        // null included.
        loadingChallengeStatistics = false;
        challengeStatistics = statistics;
        ChallengeStatsFragment stats = getContent(ChallengeStatsFragment.class);
        if (stats != null) {
            stats.hideProgress();
            stats.refresh();
        }
    }

    @Override
    public void onUserDataLoadStarted() {
        showProgress();
    }

    @Override
    public void onUserDataLoaded(User remoteUser) {
        hideProgress();
        UserBillingFragment billing = getContent(UserBillingFragment.class);
        if (billing != null) {
            billing.refreshUserData(remoteUser);
        }
        // remoteUser is dereferenced here, so the task must deliver a user. Provinces for its
        // country are loaded so the form can show the saved province.
        if (!TextUtils.isEmpty(remoteUser.getCountryCode())) {
            Bundle args = new Bundle();
            args.putParcelable(LoadProvincesTaskFragment.Keys.USER, user);
            args.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, remoteUser.getCountryCode());
            loadProvincesTask.execute(args);
        }
    }

    @Override
    public void onUserDataLoadFailed(WsException e) {
        hideProgress();
    }

    @Override
    public void onCountriesLoadStarted() {
    }

    @Override
    public void onCountriesLoaded(List<Country> loaded) {
        countries.clear();
        if (loaded != null) {
            countries.addAll(loaded);
        }
        UserBillingFragment billing = getContent(UserBillingFragment.class);
        if (billing != null) {
            billing.refreshCountries();
        }
    }

    @Override
    public void onProvincesLoadStarted() {
    }

    @Override
    public void onProvincesLoaded(List<Province> loaded) {
        provinces.clear();
        if (loaded != null) {
            provinces.addAll(loaded);
        }
        UserBillingFragment billing = getContent(UserBillingFragment.class);
        if (billing != null) {
            billing.refreshProvinces();
        }
    }

    @Override
    public void onUserDataUpdated(User updated) {
        // The updated user is saved locally first. If a picture was chosen and still exists, its
        // upload runs next and endEditing waits for it; otherwise editing ends now.
        UserHelper.getInstance(this).updateUser(updated);
        user = updated;
        if (newPictureFile != null && newPictureFile.exists()) {
            Bundle args = new Bundle();
            args.putParcelable(UpdateProfileImageTaskFragment.Keys.USER, user);
            args.putSerializable(UpdateProfileImageTaskFragment.Keys.PICTURE, newPictureFile);
            updateProfileImageTask.execute(args);
        } else {
            endEditing(true);
        }
    }

    @Override
    public void onUserDataUpdateFailed(WsException error) {
        endEditing(false);
    }

    @Override
    public void onProfileImageUpdated(File pictureFile) {
        // The previous picture file is deleted unless it is the same file, then the new path is
        // saved.
        String oldPath = user.getPicturePath();
        if (!TextUtils.isEmpty(oldPath) && !oldPath.equals(pictureFile.getPath())) {
            new File(oldPath).delete();
        }
        user.setPicturePath(pictureFile.getPath());
        UserHelper.getInstance(this).updateUser(user);
        // Cleared so a later submit without a new picture does not upload this one again.
        newPictureFile = null;
        endEditing(true);
    }

    @Override
    public void onProfileImageUpdateFailed() {
        endEditing(false);
    }

    @Override
    public void onDeleteAccountConfirmed(boolean isConfirmed) {
        // A refusal, or no user, changes nothing.
        if (isConfirmed && user != null) {
            showProgress();
            Bundle args = new Bundle();
            args.putParcelable(DeleteAccountTaskFragment.Keys.USER, user);
            deleteAccountTask.execute(args);
        }
    }

    @Override
    public void onAccountDeleted(boolean success) {
        hideProgress();
        // On failure only the progress is hidden and the user stays logged in.
        if (success) {
            logout();
        }
    }

    @Override
    public void onEnableEliteGruppoStarted() {
        showProgress();
    }

    @Override
    public void onEnableEliteGruppoFinished(boolean success) {
        // The success flag is not checked; the profile group is refreshed either way.
        hideProgress();
        refreshProfileGroup();
    }

    @Override
    public void onDisableEliteGruppoStarted() {
        showProgress();
    }

    @Override
    public void onDisableEliteGruppoFinished(boolean success) {
        hideProgress();
        refreshProfileGroup();
    }

    @Override
    public void onEnableTeachersTaskStarted() {
        showProgress();
    }

    @Override
    public void onEnableTeachersTaskEnded(boolean completed) {
        hideProgress();
        refreshProfileGroup();
    }

    /**
     * MAIN marks whichever fragment is the current content and HELP marks an overlay. The task
     * tags let attach find the same task fragments again after recreation.
     */
    private static class Tags {
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String HELP = KEY_CREATOR.tag("HELP");
        static final String DELETE_ACCOUNT_DIALOG = KEY_CREATOR.tag("DELETE_ACCOUNT_DIALOG");
        static final String LOAD_HISTORY_TASK = KEY_CREATOR.tag("LOAD_HISTORY_TASK");
        static final String GET_TRANSACTIONS_TASK = KEY_CREATOR.tag("GET_TRANSACTIONS_TASK");
        static final String GET_CHALLENGE_STATS_TASK = KEY_CREATOR.tag("GET_CHALLENGE_STATS_TASK");
        static final String GET_USER_DATA_TASK = KEY_CREATOR.tag("GET_USER_DATA_TASK");
        static final String LOAD_COUNTRIES_TASK = KEY_CREATOR.tag("LOAD_COUNTRIES_TASK");
        static final String LOAD_PROVINCES_TASK = KEY_CREATOR.tag("LOAD_PROVINCES_TASK");
        static final String UPDATE_USER_DATA_TASK = KEY_CREATOR.tag("UPDATE_USER_DATA_TASK");
        static final String UPDATE_PROFILE_IMAGE_TASK = KEY_CREATOR.tag("UPDATE_PROFILE_IMAGE_TASK");
        static final String DELETE_ACCOUNT_TASK = KEY_CREATOR.tag("DELETE_ACCOUNT_TASK");
        static final String MANAGE_ELITE_GRUPPO_TASK = KEY_CREATOR.tag("MANAGE_ELITE_GRUPPO_TASK");
        static final String ENABLE_TEACHERS_TASK = KEY_CREATOR.tag("ENABLE_TEACHERS_TASK");
    }

    /**
     * The first three keys serve only the saved state; the rest are the ProfileController event
     * keys under shorter names.
     */
    private static class Keys {
        static final String HISTORY = KEY_CREATOR.key("HISTORY");
        static final String ELITE_GRUPPO_ENABLED = KEY_CREATOR.key("ELITE_GRUPPO_ENABLED");
        static final String NEW_PICTURE = KEY_CREATOR.key("NEW_PICTURE");
        static final String USER_DATA = ProfileController.Keys.USER_DATA;
        static final String TOKEN = ProfileController.Keys.TOKEN;
        static final String VALUE = ProfileController.Keys.VALUE;
    }
}
