/*
 * Hosts any of the app's task fragments in Robolectric tests and turns each callback into an entry
 * of a public map. A callback stores its arguments as an array under a short name, replacing what
 * that name held before, so a test clears the name, starts a task and polls until the name
 * reappears. Several failure callbacks put null where the success value would go, so slot 0 tells
 * success from failure. Started callbacks record nothing.
 */
package com.torritix.myetraining.task;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.network.ws.WsException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test activity hosting the task fragments: each callback records its arguments by name. */
public class TaskHostActivity extends FragmentActivity implements
        RegisterTaskFragment.RegisterCallbacks, LoginTaskFragment.LoginCallbacks,
        RecoverPasswordTaskFragment.RecoverPasswordCallbacks, UpdateUserPasswordTaskFragment.Callbacks,
        UpdateUserDataTaskFragment.Callbacks, GetUserDataTaskFragment.Callbacks,
        UpdateProfileImageTaskFragment.Callbacks, DeleteAccountTaskFragment.Callbacks,
        AcceptContractTaskFragment.Callbacks, LoadContractTaskFragment.Callbacks,
        LoadContractsTaskFragment.Callbacks, LoadUserContractsTaskFragment.Callbacks,
        ManageContractsTaskFragment.Callbacks, LoadCountriesTaskFragment.Callbacks,
        LoadProvincesTaskFragment.Delegate, GetTrainersTaskFragment.Callbacks,
        GetTransactionsTaskFragment.Callbacks, EnableGruppoTeachersTaskFragment.Callbacks,
        ManageEliteGruppoGrantTaskFragment.Callbacks, CheckIssueTaskFragment.Callbacks,
        CheckAlreadyRatedTaskFragment.Callbacks, ZendeskUploadTaskFragment.Callbacks,
        GetChallengeRankingTaskFragment.Callbacks, GetPublicUsersTaskFragment.Callbacks,
        LoadPackageTaskFragment.Callbacks {

    /**
     * Keyed by callback name; the value is the argument array exactly as passed to record. Public
     * so tests can remove a name before a run and read it afterwards.
     */
    public final Map<String, Object[]> results = new HashMap<>();

    /**
     * With no arguments, as onContractsAccepted calls it, an empty array is stored and containsKey
     * still becomes true.
     */
    private void record(String name, Object... args) {
        results.put(name, args);
    }

    /** Adds the fragment to this activity and returns it. */
    public <T extends Fragment> T add(T fragment) {
        // commitNow attaches the fragment at once, so the caller can start it on the returned
        // instance; the tag is the class name.
        getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commitNow();
        return fragment;
    }

    @Override public void onRegisterStarted() { }
    @Override public void onRegisterSuccessful(User user) { record("register", user); }
    /**
     * Shares the success name with a null user first, so a test reads the error code at slot 1.
     */
    @Override public void onRegisterFailed(int errorCode) { record("register", null, errorCode); }
    /**
     * Slots are user, params, error code, HTTP status; failure fills the first two with null so
     * both login callbacks share one layout.
     */
    @Override public void onLoginFailed(int errorCode, int statusCode) { record("login", null, null, errorCode, statusCode); }
    @Override public void onLoginStarted() { }
    @Override public void onLoginSuccessful(User user, Parameters params) { record("login", user, params); }
    @Override public void onPasswordRecoverStarted() { }
    @Override public void onPasswordRecovered(String email, WsException error) { record("recover", email, error); }
    /**
     * Both password callbacks store the user first and a boolean second; the boolean is the only
     * sign of success.
     */
    @Override public void onPasswordUpdated(User user) { record("password", user, true); }
    @Override public void onPasswordUpdateFailed(User user, String oldPassword) { record("password", user, false); }
    /**
     * updateUser and userData both keep slot 1 for the WsException, null on success.
     */
    @Override public void onUserDataUpdated(User user) { record("updateUser", user, null); }
    @Override public void onUserDataUpdateFailed(WsException error) { record("updateUser", null, error); }
    @Override public void onUserDataLoadStarted() { }
    @Override public void onUserDataLoaded(User user) { record("userData", user, null); }
    @Override public void onUserDataLoadFailed(WsException e) { record("userData", null, e); }
    @Override public void onProfileImageUpdated(File pictureFile) { record("image", pictureFile); }
    /**
     * The cast makes the varargs array hold one null element; a bare null would be passed as the
     * array itself and the stored entry would be null rather than an array.
     */
    @Override public void onProfileImageUpdateFailed() { record("image", (Object) null); }
    @Override public void onAccountDeleted(boolean success) { record("delete", success); }
    @Override public void onAcceptContractStarted() { }
    @Override public void onContractAccepted(boolean isAccepted) { record("acceptContract", isAccepted); }
    @Override public void onContractLoadStarted() { }
    @Override public void onContractLoaded(Contract contract, WsException exception) { record("contract", contract, exception); }
    @Override public void onContractsLoaded(List<Contract> contracts, WsException e) { record("contracts", contracts, e); }
    @Override public void onUserContractsLoadStarted() { }
    @Override public void onUserContractsLoaded(List<Contract> contracts, WsException exc) { record("userContracts", contracts, exc); }
    @Override public void onContractsAcceptStarted() { }
    @Override public void onContractsAccepted() { record("contractsAccepted"); }
    @Override public void onCountriesLoadStarted() { }
    @Override public void onCountriesLoaded(List<Country> countries) { record("countries", countries); }
    @Override public void onProvincesLoadStarted() { }
    @Override public void onProvincesLoaded(List<Province> provinces) { record("provinces", provinces); }
    @Override public void onTrainersLoaded(List<UpgradoTrainer> trainers) { record("trainers", trainers); }
    @Override public void onTransactionsLoadStarted() { }
    @Override public void onTransactionsLoaded(Page<WsTransaction> transactions) { record("transactions", transactions); }
    @Override public void onEnableTeachersTaskStarted() { }
    @Override public void onEnableTeachersTaskEnded(boolean completed) { record("teachers", completed); }
    @Override public void onEnableEliteGruppoStarted() { }
    /**
     * Enable and disable share one name: slot 0 is true for enable and false for disable, slot 1
     * is the outcome.
     */
    @Override public void onEnableEliteGruppoFinished(boolean success) { record("eliteGruppo", true, success); }
    @Override public void onDisableEliteGruppoStarted() { }
    @Override public void onDisableEliteGruppoFinished(boolean success) { record("eliteGruppo", false, success); }
    @Override public void hasIssues(boolean hasIssues) { record("issues", hasIssues); }
    @Override public void hasAlreadyRated(boolean hasAlreadyRated) { record("rated", hasAlreadyRated); }
    @Override public void onZendeskUploadStarted() { }
    @Override public void onZendeskuploadEnded(boolean success, String requestId) { record("zendesk", success, requestId); }
    @Override public void onRankingLoadStarted() { }
    /**
     * Only the size is kept, not the list.
     */
    @Override public void onRankingLoaded(List<UserRanking> ranking) { record("ranking", ranking.size()); }
    @Override public void onPublicUsersLoadStarted() { }
    @Override public void onPublicUsersLoaded(List<User> users) { record("publicUsers", users.size()); }
    @Override public void onPackagePageLoadStarted() { }
    @Override public void onPackagePageLoaded(Page<VideoPackage> page) { record("packages", page); }
}
