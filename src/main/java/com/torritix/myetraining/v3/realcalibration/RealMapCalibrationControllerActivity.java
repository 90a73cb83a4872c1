/*
 * Runs a step-by-step calibration wizard for a trainer. It shows one screen at a time in a single
 * content slot tagged MAIN. Screens send events through handleEvent to the matcher, which changes
 * screens or calls the managers. Two headless manager fragments, one for calibration and one for
 * map read/write, call back through the delegate methods. Those callbacks copy phase, setup and
 * warm-up state into fields, which are saved to StateFragment and restored in onCreate. onCreate
 * must load the user and parameters before attaching the managers, because their factories are
 * given both.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.RealCalibrationManager;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.service.CheckLicenseService;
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
import com.torritix.myetraining.v3.dialog.RealCalibrationDialogFactory;

/**
 * Acts as the controller the wizard screens talk to, the delegate of both managers, and the
 * callback target for the exit, connection, parameter and power-offset dialogs, so all screen
 * changes go through changeContent here.
 */
public class RealMapCalibrationControllerActivity extends FragmentActivity
        implements RealMapCalibrationController, RealCalibrationManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks,
        RealMapRWManager.Delegate, RealCalibrationDialogFactory.GetParameterCallbacks, TrainingDialogFactory.SelectPowerCTFOffsetCallbacks {

    /**
     * Builds every fragment tag in Tags and every state key in Keys from this class, through tag()
     * and key().
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealMapCalibrationControllerActivity.class);

    /**
     * Maps event names to handlers. It is filled once by initalizeMatcher during onCreate and fed
     * only through handleEvent.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    /**
     * Loaded in onCreate from the stored user id. Several methods check it for null before use.
     */
    private User user;
    private Parameters parameters;

    /**
     * Both managers are fragments held by the support fragment manager. attachRetainedFragments
     * re-binds these fields on every onCreate, reusing an instance already registered under its
     * tag.
     */
    private RealCalibrationManager calibrationManager;
    private RealMapRWManager mapWritingManager;

    /**
     * Set to true by onRealCalibrationManagerSetup whatever its success flag. It is saved and
     * restored with the other progress fields.
     */
    private boolean setupComplete;
    /**
     * Stays -1 until the first phase callback. onRealCalibrationPhaseChanged acts on 0 to 5 and
     * only logs any other value, including -1.
     */
    private int currentPhase = -1;

    private NavigationDrawerFragment navigationDrawer;
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;

    /**
     * Holds the last count reported by onRealCalibrationWarmUpSecondsElapsed. It survives
     * recreation through the state bundle.
     */
    private int warmupElapsedSeconds;

    @Override
    protected void attachBaseContext(Context context) {
        // Passes the incoming context through LocaleHelper.onAttach before the framework attaches
        // it, so every resource lookup here uses the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first. A null bundle means there is no earlier progress, which decides further down
        // whether the welcome screen is added.
        final Bundle state = StateFragment.getState(this);

        // Basic initialization
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to 0 when no user id is stored. The helpers below are then queried with 0.
        final long userId = sp.getLong(Constants.SharedPreferences.USER_ID, 0);
        Utils.getInstance(this).setOrientation(this);

        setContentView(R.layout.v2_activity_settings_controller);
        // These two loads must come before attachRetainedFragments, which hands user and
        // parameters to the manager factories.
        parameters = ParametersHelper.getInstance(this).getParameters(userId);
        user = UserHelper.getInstance(this).getUser(userId);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Wires the drawer to the layout's drawer and content frame. The same content_frame id is
        // the one changeContent fills.
        navigationDrawer.setup(
                (DrawerLayout) findViewById(R.id.drawer_layout),
                R.id.navigation_drawer,
                R.id.content_frame,
                12
        );

        // Receivers
        badgeReceiver = new BadgeNotificationReceiver(this);
        // The receivers are only created here. They are registered in onResume and unregistered in
        // onPause.
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // building matcher
        initalizeMatcher();

        // retained fragment attachment
        attachRetainedFragments();

        // if the activity was killed, restoring state from the state fragment
        if (state != null) {
            // Bundle getters return 0 or false for a missing key. An older bundle without these
            // keys therefore restores phase 0 rather than -1.
            currentPhase = state.getInt(Keys.CURRENT_PHASE);
            setupComplete = state.getBoolean(Keys.SETUP_COMPLETE);
            warmupElapsedSeconds = state.getInt(Keys.WARM_UP_ELAPSED_SECONDS);
        }

        // first launch: showing the welcome screen
        if (state == null) {
            // Added only when nothing was saved. On recreation the fragment manager restores the
            // last MAIN content itself, so adding welcome again would stack a second screen.
            final Fragment welcome = RealMapCalibrationWelcomeFragment.newInstance();
            changeContent(welcome, "welcome");
        }

        // Keeps the display on for as long as this window is shown, because calibration runs
        // without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // saving the current progress into the state fragment
        final Bundle state = new Bundle();
        // Progress goes into StateFragment rather than outState, and onCreate reads it back
        // through StateFragment.getState.
        state.putInt(Keys.CURRENT_PHASE, currentPhase);
        state.putBoolean(Keys.SETUP_COMPLETE, setupComplete);
        state.putInt(Keys.WARM_UP_ELAPSED_SECONDS, warmupElapsedSeconds);

        StateFragment.saveState(state, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Wrapped in try so that a failure here cannot skip the unregister calls below or
        // super.onPause.
        try {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // unregistering broadcast receivers
        badgeReceiver.unregister();
        // Each of these pairs with a register call in onResume.
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // registering broadcast receivers
        badgeReceiver.register();
        // Registered on every resume and unregistered on every pause, so the refresh below only
        // runs while the activity is in the foreground.
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    public void onBackPressed() {
        // if it's in the welcome screen, the activity can safely be closed
        final Fragment content = getContent(Fragment.class);
        // Leaving from the welcome screen needs no confirmation because no calibration has started
        // yet.
        if (content instanceof RealMapCalibrationWelcomeFragment) {
            finish();
            return;
        }

        // otherwise a dialog is shown
        try {
            // The answer comes back through onExitConfirmed. A failure to show the dialog is
            // printed and the back press is ignored.
            TrainingDialogFactory.getInstance().newConfirmExitDialog().show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//    -------------
//    RealMapCalibrationController ---------------------------------------------------------------------------------------------------------
//    -------------

    @Override
    public void handleEvent(Bundle eventBundle) {
        // Hands the bundle to the matcher, which runs whichever handler initalizeMatcher
        // registered for the event it carries.
        this.matcher.process(eventBundle);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    @Override
    public int getP1() {
        // These getters return 0 while no calibration manager is attached, so screens can read
        // them at any time.
        return this.calibrationManager != null ? this.calibrationManager.getP1() : 0;
    }

    @Override
    public int getP2() {
        return this.calibrationManager != null ? this.calibrationManager.getP2() : 0;
    }

    @Override
    public int getP3() {
        return this.calibrationManager != null ? this.calibrationManager.getP3() : 0;
    }

    @Override
    public int getNumberOfStages() {
        return this.calibrationManager != null ? this.calibrationManager.getNumberOfStages() : 0;
    }

    @Override
    public boolean isSetupComplete() {
        return setupComplete;
    }

    @Override
    public int getCurrentPhase() {
        return currentPhase;
    }

    @Override
    public Pair<Double, Double> getToleranceSpeedRange() {
        // Never returns null. With no manager or no range, callers get (0.0, 0.0) and can read
        // first and second directly.
        Pair<Double, Double> toleranceSpeedRange = calibrationManager != null ? calibrationManager.getToleranceSpeedRange() : null;

        if (toleranceSpeedRange != null) {
            return toleranceSpeedRange;
        } else {
            return new Pair<>(0.0, 0.0);
        }
    }

    @Override
    public int getWarmUpElapsedSeconds() {
        return warmupElapsedSeconds;
    }

    @Override
    public boolean isDebugMode() {
        return calibrationManager != null && calibrationManager.isDebugMode();
    }

    @Override
    public Trainer getTrainer() {
        final TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
        // With no user it looks up trainer id 0, so the result depends on what the helper returns
        // for that id.
        return trainerHelper.getTrainer(user != null ? user.getTrainerId() : 0);
    }

    @Override
    public String getErrorMessage() {

        // The calibration manager's message is used only while it is in phase 5. If that message
        // is null or empty, the writing manager's message is used instead. Example: in phase 3 the
        // first lookup yields null, so the map writer's message is returned, which may itself be
        // null.
        String message = null;

        // fetching error string from calibration manager if it occoured in this context
        if (calibrationManager != null) {
            message = calibrationManager.getCurrentPhase() == 5 ? calibrationManager.getErrorMessage() : null;
        }

        // if no error message has been found, fetching from writing manager
        if (TextUtils.isEmpty(message)) {
            if (mapWritingManager != null) {
                message = mapWritingManager.getErrorMessage();
            }
        }

        return message;
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

//    ------------------------------
//    RealCalibrationManager.Delegate ---------------------------------------------------------------------------------------------------------
//    ------------------------------

    @Override
    public void onRealCalibrationManagerSetup(boolean success) {
        // The success flag is not checked. Any setup callback marks setup as complete.
        setupComplete = true;

        // Only the welcome screen shows setup progress. On any other screen nothing needs hiding.
        final RealMapCalibrationWelcomeFragment welcome = getContent(RealMapCalibrationWelcomeFragment.class);
        if (welcome != null) {
            welcome.hideProgress();
        }
    }

    @Override
    public void onRealCalibrationPhaseChanged(int newPhase) {
        // Stored before branching, so a screen refreshed below already reads the new phase through
        // getCurrentPhase.
        currentPhase = newPhase;

        // if we're done, stop it
        if (currentPhase == 4) {
            // Phase 4 ends sampling. The manager is stopped before the done screen replaces the
            // phase screen.
            if (calibrationManager != null) {
                calibrationManager.stop();
            }

            changeContent(RealMapCalibrationDoneFragment.newInstance(), "done");
        }
        // on phase 0, show the phase fragment
        else if (currentPhase == 0) {
            // Phase 0 is the entry into sampling, so the phase screen is swapped in here. Later
            // phases only refresh it.
            changeContent(RealMapCalibrationPhaseFragment.newInstance(), "phase");
        }
        // if we're in the first phase, refresh the current fragment
        else if (currentPhase == 1) {
            // Phase 1 keeps the same screen and only asks it to redraw.
            final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
            if (phase != null) {
                phase.refresh();
            }
        }
        // if we're in the second or in the third, show a temporary page
        else if (currentPhase == 2 || currentPhase == 3) {
            // Shows a transition overlay over the content frame and removes it 1000 ms later on
            // the main thread. The phase screen underneath is refreshed straight away, not after
            // the delay.
            NextStepFragment.show(R.id.content_frame, getSupportFragmentManager());
            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            NextStepFragment.hide(getSupportFragmentManager());
                        }
                    },
                    1000
            );

            final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
            if (phase != null) {
                phase.refresh();
            }
        }
        // if something went wrong, go to error
        else if (currentPhase == 5) {
            // Phase 5 is the failure phase. getErrorMessage also reads the calibration manager's
            // message only in this phase.
            goToError();
        }
        else {
            // Any other value, such as -1, changes neither the screen nor anything else beyond
            // currentPhase.
            Logging.verbose("Phase not handled");
        }
    }

    @Override
    public void onRealCalibrationWarmUpSecondsElapsed(int seconds) {
        // Stores the count, then refreshes the phase screen when it is showing so it can display
        // the new value.
        warmupElapsedSeconds = seconds;

        final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
        if (phase != null) {
            phase.refresh();
        }
    }

    @Override
    public void onConnectionStarted() {
        // The progress dialog shown here is removed by hideConnectionProgress as soon as
        // onIncomingData reports.
        showConnectionProgress();
    }

    @Override
    public void onIncomingData(boolean started) {
        // Hidden before either branch, so the dialog closes whether the connection started or
        // failed.
        hideConnectionProgress();
        if (started) {
            try {
                Toast.makeText(this, R.string.message_connection_established, Toast.LENGTH_SHORT).show();

                // save power ctf parameter
                if (parameters != null) {
                    // Copies the manager's power CTF flag into the in-memory parameters. It is
                    // only written to the database when onPowerOffsetSelected later saves them.
                    parameters.setPowerCTF(calibrationManager.isPowerCtf());
                }

                // power offset eventually lacking
                if (calibrationManager != null && calibrationManager.mustRequestPowerOffset()) {
                    // Opens the offset dialog. Its answer arrives in onPowerOffsetSelected or
                    // onPowerOffsetRejected.
                    requestPowerOffset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Picks the failure message from the trainer sensor type. ANT and ANT_FE also check
            // whether the device has ANT support at all, and every other type gets the Bluetooth
            // message.
            try {
                // delivering a precise message to the user whether ant or ble have failed to startup
                switch (parameters.getTrainerSensorType()) {
                    case Constants.SensorType.ANT:
                    case Constants.SensorType.ANT_FE: {
                        // if ant is supported
                        if (AntSupportChecker.hasAntFeature(this)) {
                            Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    default: {
                        Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSampleCollected(Bundle sample) {
        final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
        if (phase != null) {
            phase.onSampleCollected(sample);
        }
    }

    @Override
    public boolean isPowerFromUnit() {
        // Reports whether the manager can read power itself, and false with no manager. The TEXT_1
        // handler uses the same check to choose between text1 and text2.
        return this.calibrationManager != null ? this.calibrationManager.canReadPower() : false;
    }

    @Override
    public void onManualPowerInsertRequired() {
        final RealCalibrationDialogFactory dialogFactory = RealCalibrationDialogFactory.getInstance();

        if (calibrationManager != null) {
            // Chooses which value the dialog asks for. Phase 1 with 2 stages gives 3. Phase 2
            // gives 4 with 2 stages, otherwise 1. Phase 3 gives 2, and anything else stays 0.
            // Example: phase 2 with 3 stages gives 1, which onParameterInserted routes to setP2.
            int parameterType = 0;

            if (calibrationManager.getCurrentPhase() == 1 && calibrationManager.getNumberOfStages() == 2) {
                parameterType = 3;
            }

            if (calibrationManager.getCurrentPhase() == 2) {
                parameterType = calibrationManager.getNumberOfStages() == 2
                        ? 4
                        : 1;
            } else if (calibrationManager.getCurrentPhase() == 3) {
                parameterType = 2;
            }

            try {
                // The entered value comes back through onParameterInserted along with this same
                // type code.
                dialogFactory.newGetParameterDialogFragment(parameterType).show(getSupportFragmentManager(), Tags.GET_PARAMETER_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStabilityAreaEntered() {
        // The stability label is shown or hidden on the phase screen only. If another screen is
        // showing, the event is dropped.
        final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
        if (phase != null) {
            phase.setStabilityLabelVisible(true);
        }
    }

    @Override
    public void onStabilityAreaExited() {
        final RealMapCalibrationPhaseFragment phase = getContent(RealMapCalibrationPhaseFragment.class);
        if (phase != null) {
            phase.setStabilityLabelVisible(false);
        }
    }

//    -----------------
//    RealMapRWManager.Delegate ---------------------------------------------------------------------------------------------------------
//    -----------------

    @Override
    public void onRealMapRWLog(String s) {
    }

    /**
     * Only the write-end and write-progress callbacks below act. The log, connection, read and
     * smoothing callbacks are left empty.
     */
    @Override
    public void onRealMapRWConnectionStarted(int i) {
    }

    @Override
    public void onRealMapRWIncomingData(boolean b) {
    }

    @Override
    public void onSmoothingReadEnded(boolean b, short i) {

    }

    @Override
    public void onRealMapReadStarted() {

    }

    @Override
    public void onRealMapReadEnded(boolean b, short[] map) {

    }

    @Override
    public void onRealMapReadProgress(int i, int i1) {

    }

    @Override
    public void onSmoothingWriteEnded(boolean b) {

    }

    @Override
    public void onRealMapWriteStarted() {

    }

    @Override
    public void onRealMapWriteEnded(boolean success) {
        // Ends the map write. Failure goes to the failed screen and success to the well-done
        // screen.
        if (!success) {
            goToError();
        } else {
            changeContent(RealMapCalibrationWellDoneFragment.newInstance(), "wellDone");
        }
    }

    @Override
    public void onRealMapWriteProgress(int amount, int total) {
        // Progress is forwarded only while the read/write screen is the current content.
        final RealMapCalibrationRWFragment fragment = getContent(RealMapCalibrationRWFragment.class);
        if (fragment != null) {
            fragment.updateProgress(amount, total);
        }
    }

//    ---------------------------------------
//    TrainingDialogFactory.TrainingDialogCallbacks ---------------------------------------------------------------------------------------------------------
//    ---------------------------------------

    @Override
    public void onConnectionAborted() {
        // Stops the calibration when the user aborts the connection.
        if (calibrationManager != null) {
            calibrationManager.abort();
        }
    }

    @Override
    public void onExitConfirmed() {
        // Both managers are stopped only when leaving from the phase screen. Other screens return
        // to welcome without stopping anything.
        final Fragment fragment = getContent(Fragment.class);

        if (fragment instanceof RealMapCalibrationPhaseFragment) {
            if (calibrationManager != null) {
                calibrationManager.stop();
            }

            if (mapWritingManager != null) {
                mapWritingManager.stop();
            }
        }

        // With flag 0, pops every entry above the one named welcome and keeps welcome itself, so
        // the wizard restarts from its first screen.
        getSupportFragmentManager().popBackStack("welcome", 0);
    }

//    ----------------------------------------
//    RealCalibrationDialogFactory.GetParameterCallbacks ---------------------------------------------------------------------------------------------------------
//    ----------------------------------------

    @Override
    public void onParameterInserted(int parameterValue, int parameterType) {
        if (calibrationManager != null) {
            // Maps the type codes from onManualPowerInsertRequired to setters. 0 and 3 go to P1, 1
            // and 4 go to P2, and anything else, such as 2, goes to P3. Example: phase 1 with 2
            // stages sends type 3, which sets P1.
            switch (parameterType) {
                case 0:
                case 3: {
                    calibrationManager.setP1(parameterValue);
                    break;
                }
                case 1:
                case 4: {
                    calibrationManager.setP2(parameterValue);
                    break;
                }
                default: {
                    calibrationManager.setP3(parameterValue);
                    break;
                }
            }
        }
    }

//    -----------------------------------------------
//    SelectPowerCTFOffsetCallbacks ---------------------------------------------------------------------------------------------------------
//    -----------------------------------------------

    @Override
    public void onPowerOffsetSelected(int powerOffset) {
        if (parameters != null) {
            // The updated parameters are stored under the current user id, or 0 when there is no
            // user.
            final long userId = user != null ? user.getId() : 0;

            parameters.setPowerOffset(powerOffset);
            parameters.setHasPowerOffset(true);
            ParametersHelper.getInstance(this).updateParameters(parameters, userId);
        }

        if (calibrationManager != null) {
            // The manager receives the offset even when there are no parameters to save it into.
            calibrationManager.setPowerOffset(powerOffset);
        }
    }

    @Override
    public void onPowerOffsetRejected() {
        if (calibrationManager != null) {
            // Turning down the offset aborts calibration, the same as a connection abort.
            calibrationManager.abort();
        }
    }

    // workers
    private void initalizeMatcher() {
        // Registers one handler per wizard event. Each add returns the matcher, so the calls
        // chain.
        this.matcher
                .add(RealMapCalibrationController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        onBackPressed();
                    }
                })

                // GO TO TEXT0
                .add(RealMapCalibrationController.Events.TEXT_0, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        final Fragment fragment = RealMapCalibrationText0Fragment.newInstance();
                        changeContent(fragment, "text0");
                    }
                })

                // GO TO TEXT1 OR TEXT2
                .add(RealMapCalibrationController.Events.TEXT_1, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Screens that can read power from the unit get text2, the others get
                        // text1. With no manager this counts as not able to read power.
                        final boolean powerFromUnit = calibrationManager != null ? calibrationManager.canReadPower() : false;

                        // show fragments according to power source
                        if (!powerFromUnit) {
                            final Fragment fragment = RealMapCalibrationText1Fragment.newInstance();
                            changeContent(fragment, "text1");
                        } else {
                            final Fragment fragment = RealMapCalibrationText2Fragment.newInstance();
                            changeContent(fragment, "text2");
                        }
                    }
                })

                // START THE PROCESS
                .add(RealMapCalibrationController.Events.WIZARD_START, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        startCalibration();
                    }
                })

                // RECALIBRATION
                .add(RealMapCalibrationController.Events.PARAM_SAVE_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Missing keys read as 0. The three values are saved on the stored
                        // trainer, and the shared RealMap is then reloaded from that trainer and
                        // recalibrated.
                        final int p1 = data.getInt(RealMapCalibrationController.Keys.VALUE0);
                        final int p2 = data.getInt(RealMapCalibrationController.Keys.VALUE1);
                        final int p3 = data.getInt(RealMapCalibrationController.Keys.VALUE2);

                        final TrainerHelper trainerHelper = TrainerHelper.getInstance(RealMapCalibrationControllerActivity.this);
                        final Trainer trainer = getTrainer();
                        if (trainer != null) {
                            trainer.setP1(p1);
                            trainer.setP2(p2);
                            trainer.setP3(p3);

                            trainerHelper.updateTrainer(trainer);

                            RealMap realMap = RealMap.getInstance(RealMapCalibrationControllerActivity.this);

                            realMap.load(trainer);
                            realMap.recalibrate();
                        }
                    }
                })

                // P1 PARAMETER INSERTION
                .add(RealMapCalibrationController.Events.MANUAL_SET_P1, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        int newP1 = data.getInt(RealMapCalibrationController.Keys.VALUE0);

                        if (calibrationManager != null) {
                            calibrationManager.setP1(newP1);
                        }
                    }
                })

                // P2 PARAMETER INSERTION
                .add(RealMapCalibrationController.Events.MANUAL_SET_P2, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        int newP2 = data.getInt(RealMapCalibrationController.Keys.VALUE0);

                        if (calibrationManager != null) {
                            calibrationManager.setP2(newP2);
                        }
                    }
                })

                // P3 PARAMETER INSERTION
                .add(RealMapCalibrationController.Events.MANUAL_SET_P3, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        int newP3 = data.getInt(RealMapCalibrationController.Keys.VALUE0);

                        if (calibrationManager != null) {
                            calibrationManager.setP3(newP3);
                        }
                    }
                })

                // MOVING TO RW PAGE
                .add(RealMapCalibrationController.Events.PHASE_END, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Trainers that support map read/write start the write and show its
                        // progress screen, which is then driven by onRealMapWriteProgress and
                        // onRealMapWriteEnded. The others go straight to well-done.
                        final Trainer trainer = getTrainer();
                        if (trainer.supportsRealMapRW()) {
                            startWritingMap();

                            final RealMapCalibrationRWFragment rwFragment = RealMapCalibrationRWFragment.newInstance();
                            changeContent(rwFragment, "rwFragment");
                        } else {
                            final RealMapCalibrationWellDoneFragment wellDone = RealMapCalibrationWellDoneFragment.newInstance();
                            changeContent(wellDone, "wellDone");
                        }

                    }
                })

                // DEBUG MODE
                .add(RealMapCalibrationController.Events.ENABLE_DEBUG, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // A missing value reads as false, which turns debug mode off.
                        final boolean enabled = data.getBoolean(RealMapCalibrationController.Keys.VALUE0);

                        if (calibrationManager != null) {
                            calibrationManager.setDebugMode(enabled);
                        }
                    }
                })

                .add(RealMapCalibrationController.Events.WIZARD_END, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        finish();
                    }
                })

                .add(RealMapCalibrationController.Events.WIZARD_RETRY, new EventController.Handler() {
                    @Override
                    public void handle(Bundle data) {
                        // Retry does the same as back: it either closes from welcome or asks to
                        // confirm the exit.
                        onBackPressed();
                    }
                })

        ;
    }

    private void attachRetainedFragments() {

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Each manager is reused if it is already registered under its tag. Otherwise it is
        // created from the current user and parameters and added without a view, both in the same
        // transaction.
        calibrationManager = (RealCalibrationManager) fm.findFragmentByTag(Tags.CALIBRATION_MANAGER);
        if (calibrationManager == null) {
            calibrationManager = RealCalibrationManager.Factory.getInstance().create(user, parameters);
            ft.add((Fragment) calibrationManager, Tags.CALIBRATION_MANAGER);
        }

        mapWritingManager = (RealMapRWManager) fm.findFragmentByTag(Tags.MAP_WRITING_MANAGER);
        if (mapWritingManager == null) {
            mapWritingManager = RealMapRWManager.Factory.getInstance().create(user, parameters);
            ft.add((Fragment) mapWritingManager, Tags.MAP_WRITING_MANAGER);
        }

        try {
            // The commit only schedules the transaction, and a failure is only printed. The fields
            // are set either way, so the getters use the new instances before they are attached.
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeContent(Fragment to, String tag) {
        try {

            final FragmentManager fm = getSupportFragmentManager();

            // fetching current content
            Fragment current = fm.findFragmentByTag(Tags.MAIN);

            // Keeps exactly one screen in content_frame under the MAIN tag. The first screen is
            // added and every later one replaces it.
            final FragmentTransaction transaction = fm.beginTransaction();

            // adding the content if not existant yet
            if (current == null) {
                // Each change records a back stack entry named after the screen tag.
                // onExitConfirmed depends on the entry named welcome.
                transaction.add(R.id.content_frame, to, Tags.MAIN).addToBackStack(tag);
            } else {
                transaction.replace(R.id.content_frame, to, Tags.MAIN).addToBackStack(tag);
            }

            // Allowing state loss lets phase and write callbacks change screens even after
            // onSaveInstanceState. If the activity is then recreated, that change is lost.
            transaction.commitAllowingStateLoss();
            getFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private <T> T getContent(Class<T> _class) {
        // Returns the current screen cast to the requested type, or null when it is missing or of
        // another type. Example: asking for the phase screen while the done screen is shown
        // returns null, so callers skip their refresh.
        final Fragment f = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        return _class.isInstance(f) ? _class.cast(f) : null;
    }

    private void showConnectionProgress() {
        try {
            final TrainingDialogFactory dialogFactory = TrainingDialogFactory.getInstance();
            // Tagged so that hideConnectionProgress can find it again by the same tag.
            dialogFactory.newConnectionProgressDialogFragment().show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideConnectionProgress() {

        final FragmentManager fm = getSupportFragmentManager();
        // Does nothing when no progress dialog is found, so calling it twice is harmless.
        final Fragment f = fm.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);

        if (f != null) {
            try {
                fm.beginTransaction().remove(f).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startCalibration() {
        if (calibrationManager != null) {
            calibrationManager.start();
        }
    }

    private void startWritingMap() {
        // Writes the shared RealMap instance to the trainer. The outcome comes back through the
        // RealMapRWManager delegate methods.
        final RealMap realMap = RealMap.getInstance(this);
        if (mapWritingManager != null) {
            mapWritingManager.startWriteOperation(realMap);
        }
    }

    private void goToError() {
        // Every failure path, whether a phase-5 calibration or a failed map write, ends on this
        // same screen.
        changeContent(RealMapCalibrationFailedFragment.newInstance(), "failed");
    }

    /**
     * Runs when enabled functions are updated. It reloads the user from the database and refreshes
     * the drawer items so their availability matches.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            user = UserHelper.getInstance(RealMapCalibrationControllerActivity.this).getUser(user.getId());

            // the conconi button needs to be refreshed
            final Fragment f = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if (f instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) f).refreshItems();
            }
        }
    };

    private void requestPowerOffset() {

        // Offers the stored offset as the default, or 0 without parameters. If the dialog cannot
        // be shown, the exception is swallowed and no offset is requested.
        int defaultOffset = 0;
        try {
            defaultOffset = parameters != null ? parameters.getPowerOffset() : defaultOffset;
            TrainingDialogFactory.getInstance().newSelectPowerCTFOffsetDialogFragment(defaultOffset).show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        } catch (Exception e) {
        }
    }

//    ------------
//    Constants ---------------------------------------------------------------------------------------------------------
//    ------------

    private static class Tags {
        /**
         * Fragment tags built by KEY_CREATOR. MAIN marks the one visible wizard screen, and the
         * other tags mark the managers and dialogs looked up again later.
         */
        public static final String MAIN = KEY_CREATOR.tag("MAIN");
        public static final String CALIBRATION_MANAGER = KEY_CREATOR.tag("CALIBRATION_MANAGER");
        public static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        public static final String MAP_WRITING_MANAGER = KEY_CREATOR.tag("MAP_WRITING_MANAGER");
        public static final String GET_PARAMETER_DIALOG = KEY_CREATOR.tag("GET_PARAMETER_DIALOG");
        public static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        public static final String REQUEST_POWER_OFFSET_DIALOG = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");
    }

    private static class Keys {
        /**
         * Keys for the progress bundle that onSaveInstanceState writes and onCreate reads back.
         */
        public static final String CURRENT_PHASE = KEY_CREATOR.key("CURRENT_PHASE");
        public static final String SETUP_COMPLETE = KEY_CREATOR.key("SETUP_COMPLETE");
        public static final String WARM_UP_ELAPSED_SECONDS = KEY_CREATOR.key("WARM_UP_ELAPSED_SECONDS");
    }
}
