/*
 * Drives the sign-in screens: it swaps account, login, signup, password-reset and agreement
 * fragments into one container and turns their events, delivered through handleEvent, into
 * background task runs. Each task sits in a fragment added without a view and found again by tag,
 * and reports back through the callback methods here, which show and hide a shared progress
 * dialog. A login runs the login task, then the subscription task, then login(), which stores the
 * user id, starts services and opens the dashboard. A signup runs the register task and then,
 * inside login(), loads and accepts contracts before the dashboard. The fields user, firstAccess,
 * registerFlow and registerData carry this state between callbacks and are saved to and restored
 * from StateFragment when the activity is recreated.
 */
package com.torritix.myetraining.v2.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckCouponService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.service.EventUploadService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.NotificationService;
import com.torritix.myetraining.service.ProgramUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.service.StatisticsService;
import com.torritix.myetraining.task.AcceptContractTaskFragment;
import com.torritix.myetraining.task.GetSubscriptionTaskFragment;
import com.torritix.myetraining.task.LoadContractTaskFragment;
import com.torritix.myetraining.task.LoadContractsTaskFragment;
import com.torritix.myetraining.task.LoginTaskFragment;
import com.torritix.myetraining.task.ManageContractsTaskFragment;
import com.torritix.myetraining.task.RecoverPasswordTaskFragment;
import com.torritix.myetraining.task.RegisterTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the controller for every login-screen fragment and as the callback target for the eight
 * task fragments it attaches, so each task result lands in one of the on... methods below.
 */
public class LoginControllerActivity extends FragmentActivity
        implements LoginController,
                   LoginTaskFragment.LoginCallbacks,
                   GetSubscriptionTaskFragment.GetSubscriptionCallbacks,
                   RegisterTaskFragment.RegisterCallbacks,
                   RecoverPasswordTaskFragment.RecoverPasswordCallbacks,
                   AcceptContractTaskFragment.Callbacks,
                   LoadContractTaskFragment.Callbacks,
                   LoadContractsTaskFragment.Callbacks,
                   ManageContractsTaskFragment.Callbacks {

    /**
     * Wraps the incoming context with LocaleHelper before handing it to the superclass, so the
     * activity's resources are resolved from the context that helper returns rather than the raw
     * one.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Builds the state-bundle keys and fragment tags below, scoped to this class so they do not
     * collide with keys built for other classes.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(LoginControllerActivity.class);
    /**
     * Every replacement done by changeContent is pushed under this single back-stack name.
     */
    private static final String BACKSTACK = LoginControllerActivity.class.getName() + ".backstack";

    /**
     * Task fragments reused across activity recreation; attachRetainedFragment fills all of them
     * before any event handler can call execute on them.
     */
    private LoginTaskFragment loginTask;
    private RegisterTaskFragment registerTask;
    private RecoverPasswordTaskFragment recoverPasswordTask;
    private GetSubscriptionTaskFragment getSubscriptionTask;
    private AcceptContractTaskFragment acceptContractTask;
    private LoadContractTaskFragment loadContractTaskFragment;
    private LoadContractsTaskFragment loadContractsTaskFragment;
    private ManageContractsTaskFragment manageContractsTaskFragment;
    /**
     * Dialog currently on screen, or null once hideProgress has run.
     */
    private ProgressDialog progress;
    /**
     * True from SIGNUP_CONFIRM until the flow ends and reset by LOGIN_CONFIRM; it picks the branch
     * in login() and in the AGREEMENT_PRIVACY_CONFIRM handler.
     */
    private boolean registerFlow;
    /**
     * Set when the user has no usable local history: a newly created local record, a registration,
     * or a stored record with no last access date. It adds the first-access extra for the
     * dashboard and skips the video download and history cleanup in startServices.
     */
    private boolean firstAccess;
    private User user;
    /**
     * The arguments of the last signup, kept so the registration can be run again from the privacy
     * confirmation and so onContractsLoaded can read the newsletter choice.
     */
    private Bundle registerData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored state comes from StateFragment rather than from savedInstanceState; a null
        // result marks a fresh start.
        Bundle state = StateFragment.getState(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Zero is used when no user id was stored, and that zero is what gets passed to the user
        // lookup.
        long userId = prefs.getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_login_controller);

        // Loads the last stored user; if saved state exists this value is replaced just below by
        // the one saved in onSaveInstanceState.
        user = UserHelper.getInstance(this).getUser(userId);

        // Only a fresh start adds the first screen; after recreation the fragment manager already
        // holds the current screen, and adding it again would stack a second copy.
        if (state == null) {
            changeContent(AccountFragment.newInstance());
        } else {
            user = state.getParcelable(Keys.USER);
            firstAccess = state.getBoolean(Keys.FIRST_ACCESS);
            registerFlow = state.getBoolean(Keys.REGISTER_FLOW);
            registerData = state.getParcelable(Keys.REGISTER_DATA);
        }

        // Must run after the state is restored and before any event can arrive, because every
        // event handler calls execute on these task fields.
        attachRetainedFragment();
        initializeEventMatcher();
    }

    /**
     * For each task it first looks for an existing fragment by tag and only creates and adds one
     * when none is found. After recreation the running instances are reused, so their results
     * still reach this activity and no second copy is added. All additions go into one transaction
     * committed at the end.
     */
    private void attachRetainedFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        ft = fm.beginTransaction();

        loginTask = (LoginTaskFragment) fm.findFragmentByTag(Tags.LOGIN_TASK);

        if (loginTask == null) {
            loginTask = new LoginTaskFragment();
            ft.add(loginTask, Tags.LOGIN_TASK);
        }

        recoverPasswordTask = (RecoverPasswordTaskFragment) fm.findFragmentByTag(Tags.RECOVER_PASSWORD_TASK);

        if (recoverPasswordTask == null) {
            recoverPasswordTask = new RecoverPasswordTaskFragment();
            ft.add(recoverPasswordTask, Tags.RECOVER_PASSWORD_TASK);
        }

        registerTask = (RegisterTaskFragment) fm.findFragmentByTag(Tags.REGISTER_TASK);

        if (registerTask == null) {
            registerTask = new RegisterTaskFragment();
            ft.add(registerTask, Tags.REGISTER_TASK);
        }

        getSubscriptionTask = (GetSubscriptionTaskFragment) fm.findFragmentByTag(Tags.GET_SUBSCRIPTION_TASK);

        if (getSubscriptionTask == null) {
            getSubscriptionTask = new GetSubscriptionTaskFragment();
            ft.add(getSubscriptionTask, Tags.GET_SUBSCRIPTION_TASK);
        }

        acceptContractTask = (AcceptContractTaskFragment) fm.findFragmentByTag(Tags.ACCEPT_CONTRACT_TASK);

        if (acceptContractTask == null) {
            acceptContractTask = new AcceptContractTaskFragment();
            ft.add(acceptContractTask, Tags.ACCEPT_CONTRACT_TASK);
        }

        loadContractTaskFragment = (LoadContractTaskFragment) fm.findFragmentByTag(Tags.LOAD_CONTRACT_TASK);

        if (loadContractTaskFragment == null) {
            loadContractTaskFragment = new LoadContractTaskFragment();
            ft.add(loadContractTaskFragment, Tags.LOAD_CONTRACT_TASK);
        }

        loadContractsTaskFragment = (LoadContractsTaskFragment) fm.findFragmentByTag(Tags.LOAD_CONTRACTS_TASK);

        if (loadContractsTaskFragment == null) {
            loadContractsTaskFragment = new LoadContractsTaskFragment();
            ft.add(loadContractsTaskFragment, Tags.LOAD_CONTRACTS_TASK);
        }

        manageContractsTaskFragment = (ManageContractsTaskFragment) fm.findFragmentByTag(Tags.MANAGE_CONTRACTS_TASK);

        if (manageContractsTaskFragment == null) {
            manageContractsTaskFragment = new ManageContractsTaskFragment();
            ft.add(manageContractsTaskFragment, Tags.MANAGE_CONTRACTS_TASK);
        }

        ft.commit();
    }

    /**
     * Writes the four flow fields into a bundle kept by StateFragment; onCreate reads the same
     * keys back, so keys added here must be read there too.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle arguments = new Bundle();

        arguments.putParcelable(Keys.USER, user);
        arguments.putBoolean(Keys.FIRST_ACCESS, firstAccess);
        arguments.putBoolean(Keys.REGISTER_FLOW, registerFlow);
        arguments.putParcelable(Keys.REGISTER_DATA, registerData);

        StateFragment.saveState(arguments, this);
    }

    /**
     * Pops the fragment back stack only when it holds more than one entry and otherwise falls back
     * to the default back handling. Any exception from either branch is printed and swallowed
     * instead of crashing the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        try {
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every fragment event enters here and is dispatched by matcher to the handler registered
     * under the event's name in initializeEventMatcher.
     */
    @Override
    public void handleEvent(Bundle bundle) {
        matcher.process(bundle);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * Initialized at construction, so it already exists when onCreate registers the handlers.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    /**
     * Registers one handler per LoginController event; add returns the matcher, so the
     * registrations are chained. Handlers that navigate call changeContent, and handlers that
     * contact the server fill a bundle with the task's own keys and call execute on a task
     * fragment.
     */
    private void initializeEventMatcher() {
        matcher.add(LoginController.Events.ACCOUNT_HELP_REQUEST, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        Fragment fragment = ResetPasswordFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(LoginController.Events.ACCOUNT_LOGIN, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        LoginFragment fragment = LoginFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(LoginController.Events.ACCOUNT_SIGNUP, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        SignupFragment fragment = SignupFragment.newInstance();
                        changeContent(fragment);
                    }
                })
                .add(LoginController.Events.LOGIN_CANCEL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        // Hides the keyboard before going back so it does not remain over the
                        // previous screen.
                        Utils.getInstance(LoginControllerActivity.this).tryAndHideSoftKeyBoard(LoginControllerActivity.this);
                        onBackPressed();
                    }
                })
                .add(LoginController.Events.LOGIN_CONFIRM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        // Clears any signup flag left from an earlier attempt, so that after this
                        // login the flow goes straight to the dashboard.
                        registerFlow = false;
                        Utils.getInstance(LoginControllerActivity.this).tryAndHideSoftKeyBoard(LoginControllerActivity.this);
                        String username = params.getString(LoginController.Keys.USERNAME);
                        String password = params.getString(LoginController.Keys.PASSWORD);

                        Bundle arguments = new Bundle();
                        arguments.putString(LoginTaskFragment.Keys.USERNAME, username);
                        arguments.putString(LoginTaskFragment.Keys.PASSWORD, password);

                        // The result arrives later in onLoginStarted and then in onLoginSuccessful
                        // or onLoginFailed.
                        loginTask.execute(arguments);
                    }
                })
                .add(LoginController.Events.LOGIN_RESET_PASSWORD, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        String username = params.getString(LoginController.Keys.USERNAME);
                        // Carries the username typed on the login screen into the reset screen.
                        Fragment fragment = ResetPasswordFragment.newInstanceWithEmail(username);
                        changeContent(fragment);
                    }
                })
                .add(LoginController.Events.RESET_PASSWORD_CANCEL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        onBackPressed();
                    }
                })
                .add(LoginController.Events.RESET_PASSWORD_CONFIRM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        String username = params.getString(LoginController.Keys.USERNAME);
                        Bundle taskArguments = new Bundle();
                        taskArguments.putString(RecoverPasswordTaskFragment.Keys.EMAIL, username);
                        recoverPasswordTask.execute(taskArguments);
                    }
                })
                .add(LoginController.Events.SIGNUP_CANCEL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        Utils.getInstance(LoginControllerActivity.this).tryAndHideSoftKeyBoard(LoginControllerActivity.this);
                        onBackPressed();
                    }
                })
                .add(LoginController.Events.SIGNUP_CONFIRM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        // Marks the signup path so that login() loads contracts after registration
                        // instead of opening the dashboard directly.
                        registerFlow = true;
                        Utils.getInstance(LoginControllerActivity.this).tryAndHideSoftKeyBoard(LoginControllerActivity.this);
                        String username = params.getString(LoginController.Keys.USERNAME);
                        String password = params.getString(LoginController.Keys.PASSWORD);
                        String name = params.getString(LoginController.Keys.NAME);
                        String surname = params.getString(LoginController.Keys.SURNAME);
                        File picture = (File) params.getSerializable(LoginController.Keys.PICTURE);
                        boolean newsletterAccepted = params.getBoolean(LoginController.Keys.NEWSLETTER_CONFIRMED);

                        Bundle registerArguments = new Bundle();
                        registerArguments.putString(RegisterTaskFragment.Keys.NAME, name);
                        registerArguments.putString(RegisterTaskFragment.Keys.SURNAME, surname);
                        registerArguments.putString(RegisterTaskFragment.Keys.USERNAME, username);
                        registerArguments.putString(RegisterTaskFragment.Keys.PASSWORD, password);
                        registerArguments.putSerializable(RegisterTaskFragment.Keys.PICTURE, picture);
                        registerArguments.putBoolean(RegisterTaskFragment.Keys.NEWSLETTER_ACCEPTED, newsletterAccepted);
                        // Kept in registerData so the same request can be run again from the
                        // privacy confirmation and so the newsletter choice can be read once
                        // contracts are loaded.
                        registerData = registerArguments;
                        registerTask.execute(registerData);
                    }
                })
                .add(LoginController.Events.AGREEMENT_LICENSE_CANCEL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        // Declining the license clears the logged-in state and the stored user id
                        // and stops services before the activity closes.
                        logout();
                        finish();
                    }
                })
                .add(LoginController.Events.AGREEMENT_LICENSE_CONFIRM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        String url = "https://docs.example/app/privacy.html";
                        Fragment fragment = AgreementFragment.newInstance(url);
                        changeContent(fragment);
                    }
                })
                .add(LoginController.Events.AGREEMENT_PRIVACY_CANCEL, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        onBackPressed();
                    }
                })
                .add(LoginController.Events.AGREEMENT_PRIVACY_CONFIRM, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        boolean newsletterAccepted = params.getBoolean(LoginController.Keys.NEWSLETTER_CONFIRMED);

                        // During login the agreement is sent with the contract task; during signup
                        // the stored registration request is run again instead.
                        if (!registerFlow) {
                            // Without a user, the parameters lookup runs with id 0.
                            long userId = user != null? user.getId() : 0;

                            Parameters parameters = ParametersHelper.getInstance(LoginControllerActivity.this).getParameters(userId);

                            // When no parameters are stored, a new object stamped with the current
                            // time is sent instead of null.
                            if(parameters == null) {
                                parameters = new Parameters();
                                parameters.setModificationDate(new Date());
                            }

                            Bundle taskArguments = new Bundle();
                            taskArguments.putParcelable(AcceptContractTaskFragment.Keys.USER, user);
                            taskArguments.putParcelable(AcceptContractTaskFragment.Keys.PARAMETERS, parameters);
                            taskArguments.putBoolean(AcceptContractTaskFragment.Keys.NEWSLETTER_ACCEPTED, newsletterAccepted);

                            acceptContractTask.execute(taskArguments);
                        } else {
                            registerTask.execute(registerData);
                        }
                    }
                })
                .add(LoginController.Events.V2_AGREEMENT_OPEN_LICENSE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        Bundle taskArguments = new Bundle();
                        // The task receives a contract type string; the result opens in
                        // onContractLoaded.
                        taskArguments.putString(LoadContractTaskFragment.Keys.TYPE, "TERMS_AND_CONDITIONS");
                        loadContractTaskFragment.execute(taskArguments);
                    }
                })
                .add(LoginController.Events.V2_AGREEMENT_OPEN_PRIVACY, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        Bundle taskArguments = new Bundle();
                        taskArguments.putString(LoadContractTaskFragment.Keys.TYPE, "PRIVACY");
                        loadContractTaskFragment.execute(taskArguments);
                    }
                })
                .add(LoginController.Events.V2_AGREEMENT_CLOSE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle params) {
                        onBackPressed();
                    }
                });
    }

    /**
     * The first call adds the fragment without a back-stack entry; later calls replace the
     * fragment tagged MAIN and record the replacement, so back can return to the previous screen.
     * For example, account then login then signup leaves two entries. Any exception, such as a
     * commit after the state was saved, is dropped and the screen stays unchanged.
     */
    private void changeContent(final Fragment fragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();

            final Fragment mainFragment = fm.findFragmentByTag(Tags.MAIN);
            final FragmentTransaction ft;

            ft = fm.beginTransaction();

            if (mainFragment == null) {
                ft.add(R.id.login_container, fragment, Tags.MAIN);
            } else {
                ft.replace(R.id.login_container, fragment, Tags.MAIN).addToBackStack(BACKSTACK);
            }

            ft.commit();
        } catch (Exception e) {
            /* Failures are ignored */
        }
    }

    /**
     * Creates a new dialog on each call and stores it in progress; the dialog cannot be cancelled
     * by the user, so only hideProgress removes it.
     */
    private void showProgress() {
        try {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.message_please_wait));
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.show();
        } catch (Exception e) {
            /* Failures are ignored */
        }
    }

    /**
     * Cancels and clears the dialog. When progress is already null the resulting exception is
     * swallowed, so extra calls such as the two made during login are harmless.
     */
    private void hideProgress() {
        try {
            progress.cancel();
            progress = null;
        } catch (Exception e) {
            /* Failures are ignored */
        }
    }

    /**
     * The flags start the dashboard in a new task and clear the existing one, which removes this
     * activity along with it.
     */
    private void goToDashboard() {
        Intent intent = new Intent(this, DashboardControllerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (firstAccess) {
            intent.putExtra(Constants.Extras.FIRST_ACCESS, true);
        }

        startActivity(intent);
    }

    /**
     * Stores the user id with a synchronous commit so that the next onCreate loads this user,
     * marks the user as logged in, applies the preferred locale and starts the background
     * services. Then it either opens the dashboard or, on the signup path, keeps the dialog
     * showing and starts loading contracts, whose result arrives in onContractsLoaded.
     */
    private void login() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();

        DatabaseFacade.getInstance(this).markAsLogged(user);

        Locale locale = ParametersHelper.getInstance(this).getPreferredLocale(user.getId());

        // The default locale is changed only when a preferred one is stored and differs from the
        // current default.
        if (locale != null && !locale.equals(Locale.getDefault())) {
            Locale.setDefault(locale);
        }

        startServices();

        if (!registerFlow) {
            hideProgress();
            goToDashboard();
        } else {
            loadContractsTaskFragment.execute(null);
        }
    }

    private void startAgreementFlow() {
        AgreementFragment fragment = AgreementFragment.newInstance("https://docs.example/app/contract.html");
        changeContent(fragment);
    }

    /**
     * Counterpart of login(): it marks the user as logged out when one is known, removes the
     * stored id so the next start finds no user, and stops services.
     */
    private void logout() {
        if (user != null) {
            DatabaseFacade.getInstance(this).markAsUnLogged(user);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove(Constants.SharedPreferences.USER_ID).commit();

        stopServices();
    }

    /**
     * Starts each service with its own Intent. BadgeService is started twice with separate Intent
     * objects so that each request carries its own action. Anything thrown, including errors, is
     * printed and does not stop the login flow.
     */
    private void startServices() {
        try {
            Intent checkLicenseService = new Intent(this, CheckLicenseService.class);
            Intent checkCouponService = new Intent(this, CheckCouponService.class);
            Intent statisticsService = new Intent(this, StatisticsService.class);
            Intent historyUploadService = new Intent(this, HistoryUploadService.class);
            Intent notificationService = new Intent(this, NotificationService.class);
            Intent programUploadService = new Intent(this, ProgramUploadService.class);
            Intent courseMapUploadService = new Intent(this, CourseMapUploadService.class);
            Intent badgeService = new Intent(this, BadgeService.class);
            Intent eventUploadService = new Intent(this, EventUploadService.class);

            startService(checkLicenseService);
            startService(checkCouponService);
            startService(statisticsService);
            startService(historyUploadService);
            startService(notificationService);
            startService(programUploadService);
            startService(courseMapUploadService);

            badgeService.setAction(Constants.Actions.ALIGN_BADGES);
            startService(badgeService);

            Intent badgeService2 = new Intent(this, BadgeService.class);
            badgeService2.setAction(Constants.Actions.ALIGN_GENERAL_HISTORY_STATS);
            startService(badgeService2);

            startService(eventUploadService);

            // On first access the video download and the history-file cleanup are skipped.
            if (!firstAccess) {
                Intent realVideoDownloadService = new Intent(this, RealVideoDownloadService.class);
                startService(realVideoDownloadService);

                Utils.getInstance(this).cleanHistoryFiles();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops seven services; BadgeService, CheckLicenseService and RealVideoDownloadService are not
     * stopped here.
     */
    private void stopServices() {
        Intent statisticsService = new Intent(this, StatisticsService.class);
        Intent historyUploadService = new Intent(this, HistoryUploadService.class);
        Intent notificationService = new Intent(this, NotificationService.class);
        Intent programUploadService = new Intent(this, ProgramUploadService.class);
        Intent courseMapUploadService = new Intent(this, CourseMapUploadService.class);
        Intent checkCouponService = new Intent(this, CheckCouponService.class);
        Intent eventUploadService = new Intent(this, EventUploadService.class);

        stopService(statisticsService);
        stopService(historyUploadService);
        stopService(notificationService);
        stopService(programUploadService);
        stopService(courseMapUploadService);
        stopService(checkCouponService);
        stopService(eventUploadService);
    }

    /**
     * Hides the dialog and maps the error to a message. Code 0 shows the generic login error when
     * the HTTP status is 500 and the no-connection message for any other status; code 14 shows the
     * wrong-credentials message; every other code shows the generic login error.
     */
    @Override
    public void onLoginFailed(int errorCode, int statusCode) {
        hideProgress();

        Logging.warning("Ricevuto codice d'errore " + errorCode);

        switch (errorCode) {
            case 0:
                if (statusCode == 500) {
                    Toast.makeText(this, R.string.message_generic_error_login, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.message_connection_not_active, Toast.LENGTH_LONG).show();
                }
                break;
            case 14:
                Toast.makeText(this, R.string.message_login_wrong_credentials, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, R.string.message_generic_error_login, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onLoginStarted() {
        showProgress();
    }

    /**
     * Looks up the local record by the username returned from the server. With no record, the
     * local database is set up from the server user and parameters and the login counts as a first
     * access. With a record, the local copy is kept, given the server password and has its tables
     * refreshed. Both branches then request the subscription, whose result continues in
     * onSubscriptionUpdated.
     */
    @Override
    public void onLoginSuccessful(User user, Parameters parameters) {
        hideProgress();

        User recoveredUser = UserHelper.getInstance(this).getUser(user.getUsername());

        // Assigned before the null check, so the else branch below works on the local record
        // rather than on the server object.
        this.user = recoveredUser;

        if (recoveredUser == null) {

            DatabaseFacade.getInstance(this).setupDatabaseForUser(user, parameters);

            this.user = user;
            firstAccess = true;

            Bundle arguments = new Bundle();
            arguments.putParcelable(GetSubscriptionTaskFragment.Keys.USER, this.user);
            getSubscriptionTask.execute(arguments);

        } else {

            recoveredUser.setPassword(user.getPassword());

            DatabaseFacade facade = DatabaseFacade.getInstance(this);
            facade.updateTrainerTable(this.user);
            facade.updateFailedTransactionTable(this.user);
            facade.updateChallengeTable(this.user);
            facade.updateCourseMapTable(this.user);
            facade.updateProgramTable(this.user);

            Date lastAccessDate = this.user.getLastAccessDate();
            // A stored user without a last access date is treated as a first access; otherwise
            // firstAccess keeps its current value.
            if (lastAccessDate == null) {
                firstAccess = true;
            } else {
                //Deve controllare se e' iniziata una nuova giornata dalla data di ultimo accesso.

                GregorianCalendar lastAccessCalendar = new GregorianCalendar();
                lastAccessCalendar.setTime(lastAccessDate);

                GregorianCalendar current = new GregorianCalendar();
                current.setTime(new Date());

                if (this.user.isInTrialMode()) {
                    // A new day means a different day-of-year or a different year. Last access on
                    // day 200 at 23:59 and now day 201 at 00:01 counts as changed even though only
                    // two minutes passed, and the same day-of-year in two different years is
                    // caught by the year test.
                    boolean isDayChanged = (current.get(Calendar.DAY_OF_YEAR) != lastAccessCalendar.get(Calendar.DAY_OF_YEAR))
                            || (current.get(Calendar.YEAR) != lastAccessCalendar.get(Calendar.YEAR));

                    if (isDayChanged) {
                        // In trial mode the used-seconds counter restarts on each new calendar
                        // day.
                        this.user.setTotalSecondsUsed(0);
                    }
                }
            }

            UserHelper.getInstance(this).updateUser(this.user);

            Bundle arguments = new Bundle();
            arguments.putParcelable(GetSubscriptionTaskFragment.Keys.USER, this.user);
            getSubscriptionTask.execute(arguments);
        }
    }

    /**
     * Code 0 shows the no-connection message, code 15 the already-registered message, and any
     * other code a generic error that includes the support address string.
     */
    @Override
    public void onRegisterFailed(int errorCode) {
        hideProgress();
        if (errorCode == 0) {
            Toast.makeText(this, R.string.message_connection_not_active, Toast.LENGTH_LONG).show();
        } else if (errorCode == 15) {
            Toast.makeText(this, R.string.message_email_already_registered, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.message_generic_error, getString(R.string.email_myetraining_address)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRegisterStarted() {
        showProgress();
    }

    /**
     * A successful registration always counts as a first access. Because registerFlow is true
     * here, login() continues with the contract steps rather than going to the dashboard.
     */
    @Override
    public void onRegisterSuccessful(User user) {
        DatabaseFacade.getInstance(this).setupDatabaseForUser(user, null);
        this.firstAccess = true;
        this.user = user;
        login();
    }

    @Override
    public void onSubscriptionUpdated(User user, Subscription subscription, WsException e) {
        // With a subscription, the user takes its term date, using the epoch when the term date is
        // missing, and its code as licence. The flag passed to setConconiEnabled is true only when
        // the subscription date is before the cutoff date from Utils.
        if (subscription != null) {
            Date termDate = subscription.getTermDate();

            if(termDate != null) {
                user.setTermDate(termDate);
            } else {
                user.setTermDate(new Date(0));
            }

            user.setLicence(subscription.getCode());

            Date conconiTermDate = Utils.getInstance(this).getConconiTermDate();

            if (subscription.getDate().before(conconiTermDate)) {
                user.setConconiEnabled(true);
            } else {
                user.setConconiEnabled(false);
            }

            UserHelper.getInstance(this).updateUser(user);
        } else if(!FailedTransactionHelper.getInstance(this).isSubscriptionConcernedByTransaction(user.getId())){
            user.setLicence(null);
            user.setTermDate(null);
            user.setConconiEnabled(false);
            UserHelper.getInstance(this).updateUser(user);
        } else {
            Logging.info("Esiste una licenza locale di cui il web service non è a conoscenza");
        }

        this.user = user;
        // Every outcome continues the flow, including when the subscription request failed.
        login();
    }

    @Override
    public void onPasswordRecovered(String password, WsException exception) {
        try {
            hideProgress();

            // An exception with an empty message hides the dialog without showing any message.
            if (exception != null) {
                String message = exception.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // On success the recovered password is formatted into the message shown.
                Toast.makeText(this, getString(R.string.message_password_recovered, password), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            /* Failures are ignored */
        }
    }

    @Override
    public void onPasswordRecoverStarted() {
        showProgress();
    }

    @Override
    public void onAcceptContractStarted() {
        showProgress();
    }

    /**
     * Both outcomes of the acceptance lead to the dashboard.
     */
    @Override
    public void onContractAccepted(boolean isAccepted) {
        hideProgress();
        goToDashboard();
    }

    @Override
    public void onContractLoadStarted() {
        showProgress();
    }

    @Override
    public void onContractLoaded(Contract contract, WsException exception) {
        hideProgress();

        // A null contract only hides the dialog; otherwise the contract URL opens in an agreement
        // screen pushed onto the back stack by changeContent.
        if(contract != null) {
            String url = contract.getUrl();

            Logging.debug("Opening contract with URL: " + url);

            Fragment fragment = com.torritix.myetraining.v3.login.AgreementFragment.newInstance(url);
            changeContent(fragment);
        }
    }

    /**
     * Picks the first terms contract and the first privacy contract from the list and ignores
     * later ones of the same type. It builds the operations in the order eula, privacy, newsletter
     * and runs them for the current user. For example, PRIVACY id 7, TERMS_AND_CONDITIONS id 3 and
     * PRIVACY id 9 give eula(3) and privacy(7). A null list leaves at most the newsletter
     * operation.
     */
    @Override
    public void onContractsLoaded(List<Contract> contractList, WsException exception) {
        ArrayList<ManageContractsTaskFragment.OperationInfo> operationInfoList = new ArrayList<>();

        Contract contractEula = null;
        Contract contractPrivacy = null;

        if(contractList != null) {
            for (Contract contract : contractList) {
                String type = contract.getType();

                if("TERMS_AND_CONDITIONS".equals(type) && contractEula == null) {
                    contractEula = contract;
                }

                if("PRIVACY".equals(type) && contractPrivacy == null) {
                    contractPrivacy = contract;
                }
            }
        }

        if(contractEula != null) {
            operationInfoList.add(ManageContractsTaskFragment.OperationInfo.eula(contractEula.getId()));
        }

        if(contractPrivacy != null) {
            operationInfoList.add(ManageContractsTaskFragment.OperationInfo.privacy(contractPrivacy.getId()));
        }

        // The newsletter operation is added only when the stored signup request recorded the
        // newsletter as accepted.
        if(this.registerData.getBoolean(RegisterTaskFragment.Keys.NEWSLETTER_ACCEPTED)) {
            operationInfoList.add(ManageContractsTaskFragment.OperationInfo.newsletter());
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable(ManageContractsTaskFragment.Keys.USER, user);
        arguments.putParcelableArrayList(ManageContractsTaskFragment.Keys.OPERATION_INFO_LIST, operationInfoList);

        manageContractsTaskFragment.execute(arguments);
    }

    /**
     * End of the signup path: this hides the dialog that has stayed open since registration
     * started and opens the dashboard.
     */
    @Override
    public void onContractsAccepted() {
        hideProgress();
        goToDashboard();
    }

    @Override
    public void onSubscriptionLoadStarted() {
        //Not implemented
    }

    @Override
    public void onContractsAcceptStarted() {
        //Not implemented
    }

    /**
     * Keys of the bundle written in onSaveInstanceState and read in onCreate.
     */
    private static class Keys {
        static final String REGISTER_FLOW = KEY_CREATOR.key("REGISTER_FLOW");
        static final String FIRST_ACCESS = KEY_CREATOR.key("FIRST_ACCESS");
        static final String USER = KEY_CREATOR.key("USER");
        static final String REGISTER_DATA = KEY_CREATOR.key("REGISTER_DATA");
    }

    /**
     * Fragment-manager tags: one per task fragment, plus MAIN, which changeContent uses to find
     * the fragment currently on screen.
     */
    private static class Tags {
        static final String GET_SUBSCRIPTION_TASK = KEY_CREATOR.tag("GET_SUBCRIPTION_TASK");
        static final String LOGIN_TASK = KEY_CREATOR.tag("LOGIN_TASK");
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String RECOVER_PASSWORD_TASK = KEY_CREATOR.tag("RECOVER_PASSWORD_TASK");
        static final String REGISTER_TASK = KEY_CREATOR.tag("REGISTER_TASK");
        static final String ACCEPT_CONTRACT_TASK = KEY_CREATOR.tag("ACCEPT_CONTRACT_TASK");
        static final String LOAD_CONTRACT_TASK = KEY_CREATOR.tag("LOAD_CONTRACT_TASK");
        static final String LOAD_CONTRACTS_TASK = KEY_CREATOR.tag("LOAD_CONTRACTS_TASK");
        static final String MANAGE_CONTRACTS_TASK = KEY_CREATOR.tag("MANAGE_CONTRACTS_TASK");
    }
}
