/*
 * Runs a Conconi test session on an indoor trainer. It builds a Driver for the user's trainer and
 * steps through connecting, an optional power-offset dialog, training and stopping by way of
 * dialog and driver callbacks, while one content frame switches between the training, playlist,
 * music and help screens. A successful connection creates a HistoryRecord. Each sample then passes
 * through onSampleCollected to the visible screen, to the database while the phase is 5, and to
 * the trial-time counter. When the test ends, stopTraining evaluates the record once, hands
 * results and badge totals on for non-trial users, and shows a sharing dialog, a toast or an
 * invalid-test notice before reset prepares a new driver. Flags, media selections and a pending
 * drawer item survive recreation through StateFragment, while user and parameters are reloaded
 * from the database in onCreate.
 */
package com.torritix.myetraining.v2.conconi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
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
import com.torritix.myetraining.driver.conconitest.ConconiTestDriverFragment;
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
import java.util.UUID;

/**
 * Activity principale per la gestione dei test di Conconi.
 */
public class ConconiControllerActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ConconiController, TrainingDialogFactory.TrainingDialogCallbacks, TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        ConconiTestDriverFragment.DriverListener, TrainingDialogFactory.GearTeethSelectedCallbacks,
        HistoryDialogFactory.ShareCallbacks, PlaylistFragment.PlaylistFragmentCallbacks,
        MusicDisplayFragment.MusicDisplayCallbacks, TrainingDialogFactory.LicenseRenewalCallbacks,
        ChallengeNotificationFragment.Callbacks, TrainingDialogFactory.SelectPowerCTFOffsetCallbacks{
    /**
     * Name attached to the back stack entries added by changeContent and showHelp.
     */
    private static final String BACKSTACK = ConconiControllerActivity.class.getName() + ".backstack";
    /**
     * Request code for the storage permission request made by the music button handler;
     * onRequestPermissionsResult acts only when this code comes back.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1002;
    /**
     * Builds the class-scoped tag and key strings used in Tags and Keys below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ConconiControllerActivity.class);

    /**
     * Reused by updateTotalSecondsUsed to turn the record date and the current date into
     * day-of-year values; no other method uses it.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * evaluated turns true in stopTraining once the record is evaluated or leaving is confirmed,
     * and after that exit confirmation no longer applies; isBeingDestroyed, set by
     * onExitConfirmed, makes the end of the test go to onBackPressed instead of the result
     * dialogs; wasPlaylistConfigured chooses between the playlist and music screens;
     * hasTestTerminatedRegularly marks a test ended through onTestTerminated and feeds the
     * app-rating counter.
     */
    private boolean isBeingDestroyed, evaluated, wasPlaylistConfigured, hasTestTerminatedRegularly;
    /**
     * Counts samples since the last phase change. onPhaseUpdated sets it to -1 and
     * onSampleCollected increments it before attaching it, so the first sample of a phase carries
     * 0.
     */
    private int secondsOfPhase;
    /**
     * Record of the running test, created in startTraining and cleared in reset; while it is
     * non-null and not evaluated, leaving needs confirmation.
     */
    private HistoryRecord record;
    private NavigationDrawerFragment navigationDrawer;
    private SharingClient facebookClient, twitterClient, googlePlusClient;
    /**
     * Drawer position chosen while a test needed confirmation. -1 means none; any other value
     * makes onBackPressed open that item and finish once no confirmation is pending.
     */
    private int nextNavigationItemId = -1;
    /**
     * Set on a fresh start so that onResume asks for gear teeth when cadence is calculated, and
     * cleared by onGearTeehSelected. It is not in the state bundle, so a restored activity starts
     * with false.
     */
    private boolean mustRequestToothCount;
    private Parameters parameters;
    private PlayerFragment playerFragment;
    /**
     * Dispatches the payloads received by handleEvent to the handlers registered in
     * initializeMatcher.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();
    /**
     * Set and cleared by badgeServiceConn; it stays null until the bound service connects, and
     * checkBadgeWin allows for that.
     */
    private BadgeService.Binder badgeServiceBinder;
    /**
     * Both the training engine and a fragment: initializeDriver adds it to the fragment manager
     * under Tags.DRIVER, and attachRetainedFragments looks it up there in onCreate.
     */
    private Driver driver;
    private User user;
    private PlaylistParser playlistParser;
    private BadgeNotificationReceiver badgeReceiver;
    /**
     * Phase last reported through onPhaseUpdated, and 0 after reset. Samples are stored and a test
     * is evaluated only while it is 5.
     */
    private int currentPhase;
    private ChallengeNotificationReceiver challengeNotificationReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;

    /**
     * Fragment-manager tags for the dialogs and fragments, so later code can find, remove or
     * replace them with findFragmentByTag.
     */
    private static class Tags {
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String CONFIRM_TRAINING_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_TRAINING_EXIT_DIALOG");
        static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        static final String REQUEST_POWER_OFFSET_DIALOG = KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");
        static final String DRIVER = KEY_CREATOR.tag("DRIVER");
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String SELECT_SHARING_DIALOG = KEY_CREATOR.tag("SELECT_SHARING_DIALOG");
        static final String SELECT_GEAR_TEETH_DIALOG = KEY_CREATOR.tag("SELECT_GEAR_TEETH_DIALOG");
        static final String LICENSE_RENEWAL = KEY_CREATOR.tag("LICENSE_RENEWAL");
        static final String PLAYER_FRAGMENT = KEY_CREATOR.tag("PLAYER_FRAGMENT");
        static final String HELP = KEY_CREATOR.tag("HELP");
        static final String MESSAGE = KEY_CREATOR.tag("MESSAGE");
    }

    /**
     * Entries of the bundle that onSaveInstanceState stores in StateFragment and onCreate reads
     * back.
     */
    private static class Keys {
        static final String EVALUATED = KEY_CREATOR.key("EVALUATED");
        static final String IS_BEING_DESTROYED = KEY_CREATOR.key("IS_BEING_DESTROYED");
        static final String SELECTED_ALBUMS = KEY_CREATOR.key("SELECTED_ALBUMS");
        static final String SELECTED_SONGS = KEY_CREATOR.key("SELECTED_SONGS");
        static final String SELECTED_VIDEOS = KEY_CREATOR.key("SELECTED_VIDEOS");
        static final String WAS_PLAYLIST_CONFIGURED = KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");
        static final String SECONDS_OF_PHASE = KEY_CREATOR.key("SECONDS_OF_PHASE");
        static final String NEXT_NAVIGATION_ITEM_ID = KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");
        static final String HAS_TEST_TERMINATED_REGULARLY = KEY_CREATOR.key("HAS_TEST_TERMINATED_REGULARLY ");
    }

    /** Riporta l'activity allo stato iniziale e reinizializza il driver. */
    public void reset() {
        // A test that ended through onTestTerminated is counted here for the app-rating prompt.
        // reset leaves the flag set and startTraining clears it. For example, a valid test without
        // social sharing reaches reset from stopTraining and adds one successful training. Because
        // reset then clears record, the count in onBackPressed, which needs a record, does not add
        // it again.
        if(hasTestTerminatedRegularly) {
            // Incrementiamo il contatore che viene utilizzato dall'app per far scrivere
            // la valutazione all'utente
            AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
        }
        // Clears the per-test state. Setting currentPhase back to 0 keeps mustBeEvaluated false
        // until the driver reports phase 5 again.
        secondsOfPhase = 0;
        wasPlaylistConfigured = false;
        record = null;
        evaluated = false;
        isBeingDestroyed = false;
        currentPhase = 0;
        // Builds a fresh driver and swaps its fragment in for the old one, then lets the training
        // screen clear its own display.
        initializeDriver();
        ConconiTrainingFragment fragment = getContent(ConconiTrainingFragment.class);
        if (fragment != null)
            fragment.reset();
    }

    /** Viene invocato quando viene selezionato un nuovo elemento */
    @Override
    public void onItemSelected(int position) {
        // Confirmation is needed here only for an unevaluated test in phase 5. The chosen position
        // is kept so that onBackPressed can open it once the exit is settled; in any other state
        // the item opens at once and the activity finishes.
        if (mustBeEvaluated()) {
            // mostriamo una popup che chiede conferma dell'uscita
            this.nextNavigationItemId = position;
            TrainingDialogFactory.getInstance().newConfirmExitDialog()
                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } else {
            // chiudiamo l'activity e visualizziamo il nuovo elemento
            navigationDrawer.handleItemSelection(position, this);
            finish();
        }
    }

    /**
     * Hands the payload to matcher, which runs the handler that initializeMatcher registered for
     * it.
     */
    @Override
    public void handleEvent(Bundle payload) {
        matcher.process(payload);
    }

    /**
     * Returns the StateFragment kept for this activity; onCreate reads its bundle to tell a fresh
     * start from a restore.
     */
    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    @Override
    public void onConnectionStarted() {
        // Starts the connection step that onIncomingData ends; the dialog shown under
        // CONNECTION_PROGRESS_DIALOG is removed there by its tag.
        showConnectionProgress(); // mostra la progress bar
    }

    /**
     * Invocato al termine della connessione tra smartphone e trainer
     *
     * @param success lo stato della connessione. true se riuscita, false altrimenti
     */
    @Override
    public void onIncomingData(boolean success) {
        // The progress dialog is removed whether the connection succeeded or failed.
        hideConnectionProgress();

        if (success) {
            // The driver's power-CTF setting is copied into the parameters before they are saved
            // below.
            if (parameters != null)
                parameters.setPowerCTF(driver.isPowerCtf());

            // se il driver lo richiede, chiediamo l'offset di potenza prima di iniziare
            if (driver.mustRequestPowerOffset()) {
                // When the driver needs an offset, training starts only after
                // onPowerOffsetSelected; onPowerOffsetRejected aborts the connection instead.
                requestPowerOffset();
            }
            else
                startTraining();

            // Saves the parameters under user id 0 when no user is loaded. This runs right after
            // the offset dialog opens or training begins; the offset choice later saves again on
            // its own.
            if (parameters != null) {
                long userId = user != null ? user.getId() : 0;
                ParametersHelper
                        .getInstance(this)
                        .updateParameters(parameters, userId);
            }
        } else {
            // Chooses the failure message by trainer sensor. ANT and ANT_FE trainers get the
            // general message when the device has ANT support and the ANT-specific one when it
            // does not; any other sensor gets the Bluetooth message. A null parameters object
            // throws here, and the catch drops the message.
            try {
                int sensor = this.parameters.getTrainerSensorType();
                if (sensor == Constants.SensorType.ANT || sensor == Constants.SensorType.ANT_FE) {
                    // controllo se ant funziona
                    if (AntSupportChecker.hasAntFeature(this))
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    else Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPowerOffsetSelected(int powerOffset) {
        // Stores the chosen offset and marks it as set, then saves the parameters, using user id 0
        // when no user is loaded.
        if (parameters != null) {
            long userId = user != null ? user.getId() : 0;
            parameters.setPowerOffset(powerOffset);
            parameters.setHasPowerOffset(true);
            ParametersHelper
                    .getInstance(this)
                    .updateParameters(parameters, userId);
        }

        if (driver != null)
            driver.setPowerOffset(powerOffset);

        // Training begins only after the offset has reached both the parameters and the driver.
        startTraining();
    }

    @Override
    public void onPowerOffsetRejected() {
        // Ends the pending connection without starting training, so no record is created.
        if (driver != null)
            driver.abortConnection();
    }

    /**
     * Opens the offset dialog preset to the saved offset, or to 0 without parameters. Its answer
     * comes back through onPowerOffsetSelected or onPowerOffsetRejected.
     */
    private void requestPowerOffset() {
        try {
            int current = 0;
            if (parameters != null)
                current = parameters.getPowerOffset();
            TrainingDialogFactory.getInstance()
                    .newSelectPowerCTFOffsetDialogFragment(current)
                    .show(getSupportFragmentManager(), Tags.REQUEST_POWER_OFFSET_DIALOG);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the connection progress dialog by tag if it is present. The transaction is committed
     * even when empty, and any failure, such as committing after state was saved, is ignored.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment dialogFragment = fm.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction ft = fm.beginTransaction();

            if (dialogFragment != null)
                ft.remove(dialogFragment);

            ft.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns a successful connection into a running test. It shows a level hint when needed, builds
     * the record, stores it with the user's zones for non-trial users, starts the driver, tells
     * the training screen and keeps the screen on until stopTraining clears that flag.
     */
    private void startTraining() {
        Trainer trainer = getTrainer();

        // For a trainer of type 1 with a positive Conconi level, a message asks the user to set
        // that level; failing to show it does not stop the test.
        if (trainer.getType() == 1 && trainer.getConconiLevel() > 0) {
            try {
                //mostra messaggio
                String message = getString(R.string.message_please_set_level, trainer.getConconiLevel());
                HistoryDialogFactory.getInstance().newMessageDialogFragment(message)
                        .show(getSupportFragmentManager(), Tags.MESSAGE);
            } catch (Exception e) {
            }
        }
        // istanziamo un nuovo record
        hasTestTerminatedRegularly = false; // resettiamo il valore
        // A new record is built for every start; reset clears it again.
        record = new HistoryRecord();
        record.setDate(new Date());
        record.setType(4);
        // Weight is stored in kilograms. A value entered in pounds is converted first; any other
        // unit is taken as it is.
        double weight = parameters.getWeight();
        if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
            weight = Converters.convertPoundsToKilograms(weight);
        }
        record.setWeight(weight);
        record.setTrainerCode(getTrainer().getCode());
        // A random UUID gives the record an internal id that does not depend on the database id.
        String uuid = UUID.randomUUID().toString();
        record.setInternalId(uuid);
        record.setFtp(parameters.getFtp());

        // creiamo il training nel database e salviamo anche l'id associato nelle shared preferences
        if (!user.isInTrialMode()) {
            // Trial users get no stored record, zones or current-history id, and saveSample also
            // skips their samples.
            long userId = user.getId();
            HistoryHelper helper = HistoryHelper.getInstance(this);
            helper.createHistoryRecord(record, userId); // salviamo le informazioni nella tabella history
            // The id is read after createHistoryRecord, and the zones and the saved
            // current-history id are keyed by it, so these steps must stay in this order.
            long recordId = record.getId();

            // salviamo le zone dell'utente all'interno del database
            helper.saveHrZones(HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId), recordId);
            helper.savePowerZones(PowerZoneHelper.getInstance(this).getPowerZones(userId), recordId);

            // salviamo l'id all'interno delle preferenze
            HistoryUploadService.saveCurrentHistoryId(recordId, this);
        }

        // The driver starts only after the record exists, so samples arriving in onSampleCollected
        // can already update it.
        driver.startTraining();

        ConconiTrainingFragment trainingFragment = getContent(ConconiTrainingFragment.class);
        if (trainingFragment != null)
            trainingFragment.onTrainingStarted();

        // impediamo la messa in stand-by del dispositivo
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns the fragment tagged MAIN in the content frame when it is an instance of the
     * requested type, else null. For example, while the music screen is shown, asking for
     * ConconiTrainingFragment gives null and asking for Fragment gives the music screen.
     */
    private <T> T getContent(Class<T> type) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tags.MAIN);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    @Override
    public void onSampleCollected(Bundle sample) {
        // Phase seconds are counted here, one per sample, and written into the sample before any
        // screen sees it.
        secondsOfPhase++;
        sample.putInt(Driver.Keys.SECONDS_OF_PHASE, secondsOfPhase);

        // Only the fragment currently tagged MAIN gets the sample, so either the training screen
        // or the music screen shows it.
        ConconiTrainingFragment fragment1 = getContent(ConconiTrainingFragment.class);
        if (fragment1 != null) {
            // inviamo il campione al fragment di training
            fragment1.onTrainingDataReceived(sample);
        }
        MusicDisplayFragment fragment2 = getContent(MusicDisplayFragment.class);
        if (fragment2 != null) {
            fragment2.displayData(sample);
        }
        // Storing and trial counting run on every sample, whichever screen is visible.
        saveSample(sample);
        updateTotalSecondsUsed();
        // Calories and normalized power are copied into the record on each sample, so the record
        // holds the values of the latest one.
        int calories = sample.getInt(Driver.Keys.CALORIES);
        double normalizedPower = sample.getDouble(Driver.Keys.NORMALIZED_POWER);
        // aggiorniamo i dati dell'activity
        if (record != null) {
            record.setCalories(calories);
            record.setNormalizedPower(normalizedPower);
        }
    }

    /**
     * Writes one history row per sample under record.getId(), but only during phase 5, only while
     * a record exists and only for a non-trial user.
     */
    private void saveSample(Bundle sample) {
        // non salvare i campioni se non in fase di test
        if (currentPhase != 5)
            return;

        if (record == null)
            return;

        if (user.isInTrialMode())
            return;

        // salviamo il sample nel db per l'history
        int seconds = sample.getInt(Driver.Keys.SECONDS);
        double speed = sample.getDouble(Driver.Keys.SPEED);
        int raw_cadence = sample.getInt(Driver.Keys.CADENCE);
        int target_cadence = sample.getInt(Driver.Keys.CADENCE_TARGET);
        int hr = sample.getInt(Driver.Keys.HEART_RATE);
        double distance = sample.getDouble(Driver.Keys.DISTANCE);
        int power = sample.getInt(Driver.Keys.POWER);

        HistoryRecord.Sample historySample = new HistoryRecord.Sample();
        boolean is_cadence_calculated = sample.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);

        // A cadence computed by the driver is stored as 0, so history keeps only sensor readings;
        // the target cadence is stored in both cases.
        if (is_cadence_calculated) // e' stata calcolata -> inseriamo 0
            historySample.setCadence(0);
        else
            historySample.setCadence(raw_cadence); // ha restituito un valore il sensore

        historySample.setCadenceTarget(target_cadence);
        historySample.setTime(seconds);
        historySample.setDistance(distance);
        historySample.setHeartRate(hr);
        historySample.setPower(power);
        historySample.setSpeed(speed);
        HistoryHelper.getInstance(this).createSample(historySample, record.getId());
    }

    /**
     * Adds one second of trial use per sample and stops the test at the daily limit. It does
     * nothing without a user, a dated record or a driver, and nothing for non-trial users.
     */
    private void updateTotalSecondsUsed() {
        // salviamo i secondi usati nella licenza di tipo trial
        // se i secondi superano la durata della sessione trial
        // il driver viene stoppato
        if (user == null) return;
        if (record == null || record.getDate() == null) return;
        if (driver == null) return;

        if (user.isInTrialMode()) {
            UserHelper userHelper = UserHelper.getInstance(this);

            // otteniamo il giorno dell'allenamento corrente
            calendar.setTime(record.getDate());
            // Days are compared by day of year only. When the record's day differs from today, the
            // stored count is reset to 0 and saved before the increment.
            int recordDay = calendar.get(Calendar.DAY_OF_YEAR);

            // otteniamo il giorno corrente
            calendar.setTime(new Date());
            int today = calendar.get(Calendar.DAY_OF_YEAR);

            // se è passato un giorno , azzeriamo i secondi utilizzati
            if (recordDay != today) {
                // resettiamo il numero di secondi
                user.setTotalSecondsUsed(0);
                userHelper.updateUser(user);
            }

            // aggiorniamo i secondi effettivamente utilizzati
            int seconds = user.getTotalSecondsUsed() + 1;
            // The count is saved after each increment, so a restarted activity reads the same
            // total from the database.
            user.setTotalSecondsUsed(seconds);
            userHelper.updateUser(user);

            // The limit is 600000 ms, that is 600 seconds. With 599 seconds used, the next sample
            // makes 600; 600 * 1000 = 600000 reaches the limit, so the driver stops and the
            // renewal dialog opens. canStartTraining uses the same threshold.
            if((user.getTotalSecondsUsed() * 1000) >= 600000L){
                driver.stopTraining();
                //mostra messaggio
                try {
                    String message = getString(R.string.message_trial_day_expired);
                    TrainingDialogFactory.getInstance()
                            .newLicenseRenewalDialogFragment(message)
                            .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reached only through onTestTerminated. It ends the test on screen and evaluates a phase-5
     * record once. It then either shows the outcome and resets, or continues through onBackPressed
     * when leaving was confirmed.
     */
    private void stopTraining() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // annulla impostazione

        ConconiTrainingFragment fragment = getContent(ConconiTrainingFragment.class);
        if (fragment != null)
            fragment.onTrainingStopped();

        //se voglio valutare la tappa
        if (mustBeEvaluated()) {
            // evaluated is set before evaluation, so exit confirmation no longer applies to this
            // record.
            Logging.verbose("Starting conconi test evaluation");
            evaluated = true;
            // effettuiamo una valutazione
            Evaluator evaluator = driver.createTrainingEvaluator(record);
            evaluator.setSamples(HistoryHelper.getInstance(this).getSamples(record.getId()));
            evaluator.evaluate();

            if (!user.isInTrialMode()) {
                // For non-trial users the results go to an Evaluator.Uploader, and a CONCONI_EVENT
                // carrying the record duration in seconds is stored.
                Evaluator.Uploader uploader = new Evaluator.Uploader(user, record, this);
                uploader.start();

                // crea evento conconi
                int seconds = record.getDuration();
                Event event = Event.Builder.builder()
                        .withType("CONCONI_EVENT")
                        .withMetric("seconds", seconds)
                        .build();
                EventHelper.getInstance(getApplicationContext()).createEvent(event);
            }

            // Badge totals are updated after evaluate, so the badge check sees the evaluated
            // record.
            checkBadgeWin();

            // While the activity stays open, an invalid test only shows a notice and this branch
            // does not reset. A valid test opens the sharing dialog when social sharing is on, and
            // onSharingTypeSelected resets after the choice. Otherwise it shows a toast and resets
            // at once. If the sharing dialog cannot be shown, reset runs here instead.
            if (!isBeingDestroyed) { //se non distruggo
                try {
                    if (!evaluator.isValid()) {
                        showInvalidTestNotice();
                    } else {
                        if (parameters.isSocialEnabled() && record != null) {
                            // faccio vedere la schermata per la condivisione (il reset avviene dopo la scelta)
                            try {
                                showSelectSharingDialog();
                            } catch (Exception e) {
                                reset();
                            }
                        } else {
                            Toast.makeText(this, R.string.message_test_completed, Toast.LENGTH_LONG).show();

                            // resettiamo tutto
                            reset();
                        }
                    }
                } catch (Exception e) {
                }
            } else // altrimenti distruggo
                onBackPressed();
        } else {
            // With no phase-5 record to evaluate, a confirmed exit marks the record as handled so
            // that onBackPressed stops asking for confirmation; any other stop simply resets.
            if (isBeingDestroyed) {
                evaluated = true;
                onBackPressed();
            } else {
                reset();
            }
        }
    }

    private void checkBadgeWin() {
        // controllo la win del badge qui per fare in modo che sia presente anche la valutazione
        UserHelper userHelper = UserHelper.getInstance(this);
        // Totals are added onto the user reloaded from the database, not the in-memory user. Each
        // evaluated test adds one to the Conconi-test counter.
        User updatedUser = userHelper.getUser(user.getId());
        // Totals are summed on the stored user. For example, a stored total duration of 3600 plus
        // a record duration of 600 is saved as 4200, and distance is summed the same way.
        updatedUser.setTotalDuration(updatedUser.getTotalDuration() + record.getDuration());
        updatedUser.setTotalDistance(updatedUser.getTotalDistance() + record.getDistance());
        updatedUser.setTotalConconiTest(updatedUser.getTotalConconiTest() + 1);
        userHelper.updateUser(updatedUser);

        // If the service has not connected yet, the totals are still saved and only the badge
        // check is skipped.
        if (badgeServiceBinder != null)
            badgeServiceBinder.checkTrainingBadges();
    }

    /**
     * Broader than mustBeEvaluated: on back, any started and unevaluated record needs
     * confirmation, whatever the phase.
     */
    private boolean mustConfirmExit() {
        return record != null && !evaluated;
    }

    /**
     * True only for a started, unevaluated record in phase 5. It gates both evaluation in
     * stopTraining and the confirmation in onItemSelected.
     */
    private boolean mustBeEvaluated() {
        return record != null && !evaluated && currentPhase == 5;
    }

    private void showSelectSharingDialog() {
        HistoryDialogFactory
                .getInstance()
                .newSelectSharingDialogFragment()
                .show(getSupportFragmentManager(), Tags.SELECT_SHARING_DIALOG);
    }

    /**
     * Checks run in this order: close the music or playlist screen, then the help overlay, then
     * ask for confirmation while a record is unevaluated. Only after these does it open a pending
     * drawer item or leave.
     */
    @Override
    public void onBackPressed() {
        // Per lasciare l'utente come prima decidiamo di controllare se c'è il music
        // fragment e ripristinare quello, da capire se bisogna aggiungere anche
        // qualche altro controllo
        Fragment content = getContent(Fragment.class);

        // Prima di qualsiasi cosa controllare il playlist fragment e il music fragment
        if (content instanceof MusicDisplayFragment || content instanceof PlaylistFragment) {
            // These screens were added by changeContent with a back stack entry, so popping
            // returns to the previous content.
            getSupportFragmentManager().popBackStack();
        }
        // Se è visualizzata la schermata di aiuto, la nascondo
        else if(isShowingHelp()){
           hideHelp();
        }
        // Conferma per l'uscita
        else if (mustConfirmExit()) {
            // mostra conferma di uscita
            TrainingDialogFactory.getInstance().newConfirmExitDialog()
                    .show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } else {
            // controllo che ci sia la navigation item e in questo caso naviga sul nuovo elemento selezionato
            if (nextNavigationItemId != -1) {
                // A position kept by onItemSelected is opened now that no confirmation is pending,
                // and the activity finishes.
                navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                finish();
                return;
            }

            // Counts a regularly ended test for app rating when leaving while its record is still
            // set.
            if (hasTestTerminatedRegularly && record != null) {
                // Incrementiamo il contatore che viene utilizzato dall'app per far scrivere
                // la valutazione all'utente
                AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
            }

            FragmentManager fm = getSupportFragmentManager();
            // With more than one back stack entry, one entry is popped; otherwise the default back
            // handling runs.
            if (fm.getBackStackEntryCount() > 1)
                fm.popBackStack();
            else super.onBackPressed();
        }
    }

    @Override
    public Trainer getTrainer() {
        // Looks up the trainer saved for the current user, or trainer id 0 when no user is loaded;
        // initializeDriver finishes the activity when the result is null.
        TrainerHelper helper = TrainerHelper.getInstance(this);
        long trainerId = user != null ? user.getTrainerId() : 0;
        return helper.getTrainer(trainerId);
    }

    @Override
    public int getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Creates a driver for the current trainer and puts it in place of any previous driver
     * fragment. Without a trainer it shows a message and finishes the activity.
     */
    private void initializeDriver() {
        Trainer trainer = getTrainer();
        if (trainer == null) {
            // Mostro un messaggio e chiudo l'activity
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
            finish();
            return;
        }

        // istanziamo il driver
        driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 4);

        // The driver is also a Fragment, so it is added under Tags.DRIVER, where
        // attachRetainedFragments finds it again. Any older driver fragment is removed in the same
        // transaction, so only one is kept.
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment lastDriverFragment = fm.findFragmentByTag(Tags.DRIVER);
            FragmentTransaction ft = fm.beginTransaction();

            if (lastDriverFragment != null)
                ft.remove(lastDriverFragment);

            ft.add((Fragment) driver, Tags.DRIVER).commit();
        } catch (Exception ignored) {
        }

        // Initialization runs with the application context after the fragment transaction has been
        // committed.
        driver.initialize(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the Facebook client first, then to the navigation drawer.
        super.onActivityResult(requestCode, resultCode, data);

        // facebook activity result
        facebookClient.onActivityResult(requestCode, resultCode, data);

        // in modo da modificare il listener del navigation drawer
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through LocaleHelper, so the activity's resources come from the
        // context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Inizializza l'activity, ripristinando lo stato salvato se presente.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // User and parameters are loaded before the social clients, the playlist parser and the
        // driver created in attachRetainedFragments, all of which use them.
        super.onCreate(savedInstanceState);
        // A null state means a fresh start rather than a restore; the bundle comes from
        // StateFragment, not from savedInstanceState.
        Bundle state = StateFragment.getState(this);
        // User id 0 is used when none is stored in preferences.
        long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.SharedPreferences.USER_ID, 0);
        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_conconi_controller);

        // istanza utente e preferenze
        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);

        // creazione clienti per social network
        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();
        facebookClient = factory.createFacebookClient(this, user);
        twitterClient = factory.createTwitterClient(this, (WebView) findViewById(R.id.twitter_webview), user);
        googlePlusClient = factory.createGooglePlusClient(this, user);

        // playlist parser
        playlistParser = new PlaylistParser(user, this);

        // navigation drawer
        navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 9);

        // Fresh start: ask for gear teeth, add the training screen as first content without a back
        // stack entry, and fill the media lists from the saved playlist if there is one.
        if (state == null) { // se state è a null

            // definiamo che va fatta una richiesta del numero di denti
            this.mustRequestToothCount = true;

            changeContent(ConconiTrainingFragment.newInstance(userId));

            // carichiamo la playlist già salvata
            PlaylistParser.PlaylistInfo savedPlaylist = playlistParser.loadPlaylist();

            if (savedPlaylist != null) {
                // prendo le liste attuali della playlist (selectedAlbums, selectedSongs,
                // selectedVideos vuote)
                selectedAlbums.addAll(savedPlaylist.getAlbumIds());
                selectedSongs.addAll(savedPlaylist.getSongIds());
                selectedVideos.addAll(savedPlaylist.getVideoIds());
            }
        } else { // altrimenti lo stato viene ripristinato
            // Restore: the flags and counters saved by onSaveInstanceState are read back; record
            // and currentPhase are not in the bundle.
            this.evaluated = state.getBoolean(Keys.EVALUATED);
            this.isBeingDestroyed = state.getBoolean(Keys.IS_BEING_DESTROYED);
            this.wasPlaylistConfigured = state.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
            this.secondsOfPhase = state.getInt(Keys.SECONDS_OF_PHASE);
            this.nextNavigationItemId = state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            this.hasTestTerminatedRegularly = state.getBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY);

            // recuperiamo le liste di strutture all'interno di state
            // 1. recupero album list
            long[] rawAlbums = state.getLongArray(Keys.SELECTED_ALBUMS);
            // Each long array is boxed into its selection list. onSaveInstanceState always writes
            // all three arrays, so they are present on restore.
            List<Long> albums = new ArrayList<Long>(rawAlbums.length);
            for (long id : rawAlbums)
                albums.add(id);
            selectedAlbums.addAll(albums);

            // 2. recupero song list
            long[] rawSongs = state.getLongArray(Keys.SELECTED_SONGS);
            List<Long> songs = new ArrayList<Long>(rawSongs.length);
            for (long id : rawSongs)
                songs.add(id);
            selectedSongs.addAll(songs);

            // 3. recupero video list
            long[] rawVideos = state.getLongArray(Keys.SELECTED_VIDEOS);
            List<Long> videos = new ArrayList<Long>(rawVideos.length);
            for (long id : rawVideos)
                videos.add(id);
            selectedVideos.addAll(videos);
        }

        // Event handlers are registered before the retained fragments are attached;
        // attachRetainedFragments creates the driver if the manager holds none.
        initializeMatcher();
        attachRetainedFragments();

        // The receivers are created here but registered only between onResume and onPause.
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
        challengeNotificationReceiver = new ChallengeNotificationReceiver(this);

        // Binding is asynchronous: badgeServiceConn fills badgeServiceBinder once the service
        // connects, and onDestroy unbinds.
        Intent intent = new Intent(this, BadgeService.class);
        bindService(intent, badgeServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reuses the driver and player fragments that the fragment manager already holds and creates
     * them only when they are absent.
     */
    private void attachRetainedFragments() {
        FragmentManager fm = getSupportFragmentManager();

        // Driver
        driver = (Driver) fm.findFragmentByTag(Tags.DRIVER);
        if (driver == null)
            initializeDriver();

        // Player fragment
        playerFragment = (PlayerFragment) fm.findFragmentByTag(Tags.PLAYER_FRAGMENT);

        // The player fragment is added without a container, under its tag only.
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            fm.beginTransaction()
                    .add(playerFragment, Tags.PLAYER_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the user on restart so the in-memory copy matches the stored one.
        if (user != null) {
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call made in onCreate.
        super.onDestroy();
        unbindService(badgeServiceConn);
    }

    /**
     * The first content fragment is added without a back stack entry; each later one replaces it
     * and adds an entry, so back returns to the previous one. For example, training screen then
     * playlist: back pops the playlist and shows the training screen again.
     */
    private void changeContent(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // se il fragment non c'è 
        if (fm.findFragmentByTag(Tags.MAIN) == null) {
            ft.add(R.id.content_frame, fragment, Tags.MAIN);
        } else { // altrimenti lo sostituisco
            ft.replace(R.id.content_frame, fragment, Tags.MAIN).addToBackStack(BACKSTACK);
        }
        ft.commit();
    }

    /**
     * Non-trial users may always start. Trial users may start only while used seconds * 1000 stays
     * below 600000: 599 seconds give 599000 and may start, 600 give 600000 and may not.
     */
    private boolean canStartTraining() {
        return !user.isInTrialMode() || (user.getTotalSecondsUsed() * 1000) < 600000L;
    }

    /**
     * Registers one handler per controller event; handleEvent feeds payloads to the matcher.
     */
    private void initializeMatcher() {
        this.matcher

                .add(ConconiController.Events.START_BUTTON_PRESSED, new EventController.Handler() {
                    // The trial limit is checked first. Only then does the driver begin
                    // connecting, which goes on through onConnectionStarted and onIncomingData.
                    @Override
                    public void handle(Bundle extra) {
                        // fa iniziare il training solo se i secondi di utilizzo trial lo permettono
                        if (!canStartTraining()) {
                            //mostra messaggio
                            String message = getString(R.string.message_trial_day_expired);
                            TrainingDialogFactory.getInstance()
                                    .newLicenseRenewalDialogFragment(message)
                                    .show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                        } else {
                            // fa iniziare il test
                            driver.startConnection();
                        }
                    }
                })

                .add(ConconiController.Events.STOP_BUTTON_PRESSED, new EventController.Handler() {
                    // Stop only asks for confirmation; the driver is stopped in
                    // onTrainingExitConfirmed.
                    @Override
                    public void handle(Bundle extra) {
                        TrainingDialogFactory.getInstance()
                                .newConfirmTrainingExitDialog()
                                .show(getSupportFragmentManager(), Tags.CONFIRM_TRAINING_EXIT_DIALOG);
                    }
                })

                .add(ConconiController.Events.BACK, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extra) {
                        // quando l'utente vuole tornare indietro
                        onBackPressed();
                    }
                })

                .add(ConconiController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler() {
                    // Storage permissions are needed before any media screen opens. When they are
                    // missing they are requested, and onRequestPermissionsResult then makes the
                    // same choice between playlist and music.
                    @Override
                    public void handle(Bundle extra) {
                        // controlla se ha i permessi

                        Constants.Permissions[] permissions = new Constants.Permissions[]{
                                Constants.Permissions.WRITE_EXTERNAL_STORAGE,
                                Constants.Permissions.READ_EXTERNAL_STORAGE,
                        };

                        // The permission enum values are turned into their qualified names, the
                        // form that the check and the request take.
                        String[] identifiers = new String[permissions.length];
                        for (int i = 0; i < identifiers.length; i++)
                            identifiers[i] = permissions[i].qualifiedName();

                        if (!Utils.getInstance(ConconiControllerActivity.this).hasPermissions(identifiers))
                            ActivityCompat.requestPermissions(ConconiControllerActivity.this, identifiers, REQUEST_ID_PERMISSIONS);
                        else { // se li ha si mostra la musica se la playlist è stata
                            // configurata, altrimenti si mostra la playlist

                            if (!wasPlaylistConfigured) {
                                // visualizzamo la schermata della playlist
                                PlaylistFragment fragment = PlaylistFragment.newInstance();
                                changeContent(fragment);
                            } else {
                                // visualizzamo la schermata di riproduzione
                                displayMusic();
                            }
                        }
                    }
                })

                .add(ConconiController.Events.ENABLE_DEBUG_MODE, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extra) {
                        // Does nothing while no driver exists.
                        if (driver != null) {
                            driver.enableDebugMode();
                            Toast.makeText(ConconiControllerActivity.this, "Debug mode enabled", Toast.LENGTH_LONG).show();
                        }
                    }
                })

                .add(ConconiController.Events.HELP_REQUESTED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extra) {
                        // Help opens as an overlay on top of the content frame and is closed by
                        // HELP_DISMISSED or by back.
                        HelpConconiFragment fragment = HelpConconiFragment.newInstance();
                        showHelp(fragment);
                    }
                })

                .add(ConconiController.Events.HELP_DISMISSED, new EventController.Handler() {
                    @Override
                    public void handle(Bundle extra) {
                        hideHelp();
                    }
                })

                ;
    }

    @Override
    protected void onPause() {
        // Unregisters what onResume registered. Each local receiver has its own try block, so a
        // failed unregister does not skip the others.
        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(channelNotAvailableReceiver);
        } catch (Exception ignored) {
        }

        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // se la cadenza viene calcolata, chiediamo il numero di denti di corona e pignone
        if (Utils.getInstance(this).isCadenceCalculated(user, 4)) {
            // While the tooth count is still due, the dialog opens on every resume, preset with
            // the stored teeth values; the answer arrives in onGearTeehSelected.
            if (mustRequestToothCount) {
                ParametersHelper helper = ParametersHelper.getInstance(this);
                // Teeth values are read from the database rather than from the in-memory
                // parameters.
                int chainringTeeth = helper.getParameters(user.getId()).getChainringTeeth();
                int cogTeeth = helper.getParameters(user.getId()).getCogTeeth();
                try {
                    TrainingDialogFactory
                            .getInstance()
                            .newSelectGearTeethDialogFragment(chainringTeeth, cogTeeth)
                            .show(getSupportFragmentManager(), Tags.SELECT_GEAR_TEETH_DIALOG);
                } catch (Exception ignored) {
                }
            }
        }

        // per segnalare la disconnessione del canale ANT
        IntentFilter filter1 = new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
        // Local broadcasts for channel loss and for updates of enabled functions; both are
        // unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(channelNotAvailableReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver,
                filter2);

        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the storage request from the music handler. If the results pass the check,
        // the playlist or music screen opens as it would have without the request.
        if (requestCode == REQUEST_ID_PERMISSIONS)
            if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
                if (!wasPlaylistConfigured) {
                    // visualizzamo la schermata della playlist
                    changeContent(PlaylistFragment.newInstance());
                } else {
                    displayMusic();
                }
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // salviamo le seguenti informazioni
        super.onSaveInstanceState(outState);

        // State goes into StateFragment rather than outState, and onCreate reads it back through
        // StateFragment.getState.
        Bundle state = new Bundle();
        state.putBoolean(Keys.EVALUATED, evaluated);
        state.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        state.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED, wasPlaylistConfigured);
        state.putInt(Keys.SECONDS_OF_PHASE, secondsOfPhase);
        state.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        state.putBoolean(Keys.HAS_TEST_TERMINATED_REGULARLY, hasTestTerminatedRegularly);

        // Each list is unboxed into a long array for the bundle; an empty list gives an empty
        // array, so the restore loops always get an array.
        long[] selectedAlbumsList = new long[selectedAlbums.size()];
        for (int i = 0; i < selectedAlbums.size(); i++) {
            selectedAlbumsList[i] = selectedAlbums.get(i);
        }
        state.putLongArray(Keys.SELECTED_ALBUMS, selectedAlbumsList);

        long[] selectedSongsList = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            selectedSongsList[i] = selectedSongs.get(i);
        }
        state.putLongArray(Keys.SELECTED_SONGS, selectedSongsList);

        long[] selectedVideosList = new long[selectedVideos.size()];
        for (int i = 0; i < selectedVideos.size(); i++) {
            selectedVideosList[i] = selectedVideos.get(i);
        }
        state.putLongArray(Keys.SELECTED_VIDEOS, selectedVideosList);

        StateFragment.saveState(state, this);
    }

    // BroadcastReceiver per controllo disconnessione device
    private final BroadcastReceiver channelNotAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A toast is shown only when the belt sensor is ANT and the belt address is set,
                // or the trainer sensor is ANT and the trainer address is set. Any exception is
                // swallowed.
                if ((parameters.getBeltSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getBeltAddress())) ||
                        (parameters.getTrainerSensorType() == Constants.SensorType.ANT && !TextUtils.isEmpty(parameters.getTrainerAddress()))) {
                    Toast.makeText(ConconiControllerActivity.this, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }
        }
    };

    // BroadcastReceiver per monitorare la riattivazione delle funzionalità
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the user after the enabled functions change, then has the drawer refresh its
            // items.
            UserHelper userHelper = UserHelper.getInstance(ConconiControllerActivity.this);
            user = userHelper.getUser(user.getId());

            // refresh navigation items
            FragmentManager fm = getSupportFragmentManager();
            Fragment navigationFragment = fm.findFragmentById(R.id.navigation_drawer);
            if (navigationFragment instanceof NavigationDrawerFragment)
                ((NavigationDrawerFragment) navigationFragment).refreshItems();
        }
    };

    /**
     * Shown under its tag so that hideConnectionProgress can find and remove it; failures to show
     * it are ignored.
     */
    private void showConnectionProgress() {
        try {
            TrainingDialogFactory
                    .getInstance()
                    .newConnectionProgressDialogFragment()
                    .show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onExitConfirmed() {
        // Marks the confirmed exit before stopping the driver, so the end of the test goes to
        // onBackPressed instead of the result dialogs.
        isBeingDestroyed = true;
        driver.stopTraining();
    }

    /* ----------------------------DialogCallbacks-------------------------------------------- */
    @Override
    public void onTrainingExitConfirmed() {
        // Stops the driver once the user has confirmed the stop dialog.
        driver.stopTraining();
    }

    /* ---------------------------Social Network----------------------------------------------- */
    @Override
    public void onSharingTypeSelected(int type) {
        // Type 0 posts to Facebook, 1 to Google+ and 2 to Twitter; any other type, or an empty
        // message, posts nothing. reset runs in every case and ends the flow that stopTraining
        // left open for the sharing choice.
        String socialMessage = getSocialMessage(); // ottiene il messaggio
        if (!TextUtils.isEmpty(socialMessage)) {
            switch (type) {
                case 0:
                    facebookClient.publish(socialMessage);
                    break;
                case 1:
                    googlePlusClient.publish(socialMessage);
                    break;
                case 2:
                    twitterClient.publish(socialMessage);
                    break;
            }
        }

        // resettiamo tutto
        reset();
    }

    private String getSocialMessage() {
        // Builds the message around record.getVote(), or returns null without a record, and
        // nothing is then posted.
        if (record == null) return null;
        return getResources().getString(R.string.message_social_conconi_test, record.getVote());
    }

    /* ------------------------- HELPERS  ---------------------------------------------- */
    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public void onGearTeehSelected(int chainringTeeth, int cogTeeth) {
        // cambia e salva i valori della corona
        this.mustRequestToothCount = false;
        // Clearing the flag first stops onResume from asking again. The new teeth go to memory, to
        // the database and into a PARAMETERS_CHANGED local broadcast carrying the parameters.
        parameters.setChainringTeeth(chainringTeeth);
        parameters.setCogTeeth(cogTeeth);

        // salvataggio dei parametri all'interno del database
        long userId = user.getId();
        ParametersHelper helper = ParametersHelper.getInstance(this);
        helper.updateParameters(parameters, userId);
        Intent intent = new Intent(Constants.Actions.PARAMETERS_CHANGED);
        intent.putExtra(Constants.Extras.PARAMETERS, parameters);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPhaseUpdated(int phase) {
        // secondsOfPhase becomes -1, so after the increment in onSampleCollected the first sample
        // of the new phase carries 0.
        this.currentPhase = phase;
        this.secondsOfPhase = -1; // va incrementato a partire da ora
        // The phase number is reused to hold a string id. 1, 2 and 3 map to their phase messages,
        // 4 to message_conconi_phase_3_2 and 5 to message_conconi_phase_4. Any other value maps to
        // no_value, which shows no toast.
        switch (phase) {
            case 1:
                phase = R.string.message_conconi_phase_1;
                break;
            case 2:
                phase = R.string.message_conconi_phase_2;
                break;
            case 3:
                phase = R.string.message_conconi_phase_3;
                break;
            case 4:
                phase = R.string.message_conconi_phase_3_2;
                break;
            case 5:
                phase = R.string.message_conconi_phase_4;
                break;
            default:
                phase = R.string.no_value;
                break;
        }

        if (phase != R.string.no_value) {
            Toast.makeText(this, phase, Toast.LENGTH_SHORT).show();
        }
    }

    // mostra un messaggio nel caso in cui il test non sia stato valido
    // ed in particolare l'accelerazione non sia stata individuata
    private void showInvalidTestNotice() {
        // The toast view is assumed to be a ViewGroup whose first child is the message TextView.
        // When it is not, or there is no view, the exception is dropped and the toast, already
        // shown, keeps its normal text size.
        try {
            // creo un messaggio di tipo toast e lo mostro
            Toast toast = Toast.makeText(this, R.string.message_conconi_acceleration_not_found, Toast.LENGTH_LONG);
            // Shown before its text is enlarged: a text toast has no view to enlarge (getView() is
            // null) when the app targets Android 11 or later.
            toast.show();

            //ottengo layout Toast
            ViewGroup group = (ViewGroup) toast.getView();

            // prendo la prima TextView del layout Toast (che contiene il messaggio)
            TextView messageTextView = (TextView) group.getChildAt(0);

            // modifico la grandezza del testo
            messageTextView.setTextSize(getResources().getDimension(R.dimen.message_conconi_invalid_text_size));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConnectionAborted() {
    }

    @Override
    public void onTestTerminated() {
        // Set before stopTraining, so that the reset it may call counts the test for app rating.
        hasTestTerminatedRegularly = true; // impostiamo il flag
        stopTraining();
    }

    @Override
    public void onGoToPremiumSelected() {
        // chiudiamo l'activity e visualizziamo il nuovo elemento
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, this);
        finish();
    }

    // inizio - Aggiunta schermata di aiuto
    private void showHelp(Fragment fragment) {
        // Added rather than replaced, so the content below stays; the back stack entry lets
        // hideHelp pop it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment, Tags.HELP)
                .addToBackStack(BACKSTACK).commit();
    }

    private void hideHelp() {
        // toglie il back stack
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back stack entry, which is the help overlay whenever isShowingHelp has
        // found it.
        if (fm.getBackStackEntryCount() >= 1) {
            fm.popBackStack();
        }
    }

    private boolean isShowingHelp() {
        // Help counts as shown while a fragment with the HELP tag exists.
        Fragment helpFragment = getSupportFragmentManager().findFragmentByTag(Tags.HELP);
        return helpFragment != null;
    }
    // fine - Aggiunta schermata di aiuto

    /* --------------------------------Music------------------------------------------------- */
    private ArrayList<Long> selectedAlbums = new ArrayList<Long>();
    /**
     * Ids of the media the user picked. The getters return these lists themselves, so the playlist
     * screen edits them in place, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    private ArrayList<Long> selectedSongs = new ArrayList<Long>();
    private ArrayList<Long> selectedVideos = new ArrayList<Long>();

    @Override
    public Collection<Long> getSelectedAlbums() {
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
        // The playlist is marked configured, so later music requests go straight to the music
        // screen.
        this.wasPlaylistConfigured = true;

        // aggiorna le strutture dati interne
        // utilizzate per riprodurre le tracce audio/video
        playerFragment.refreshPlaylist(selectedSongs, selectedVideos);
        // The confirmed selection is saved so that a fresh start can reload it in onCreate.
        PlaylistParser.PlaylistInfo playlist = new PlaylistParser.PlaylistInfo(selectedAlbums, selectedSongs, selectedVideos);
        playlistParser.savePlaylist(playlist);
        // Back pops the playlist screen, then the music screen replaces the content.
        onBackPressed();
        displayMusic();
    }

    // visualizza la schermata della musica
    private void displayMusic() {
        // The new music screen becomes the player's delegate; hideMusic removes that link.
        MusicDisplayFragment fragment = MusicDisplayFragment.newInstance(parameters);
        playerFragment.setDelegate(fragment);
        changeContent(fragment);
    }

    // nasconde la schermata della musica
    private void hideMusic() {
        // The player is closed and its delegate dropped before back pops the music screen.
        playerFragment.onClosed();
        playerFragment.setDelegate(null);
        onBackPressed();
    }

    /* -------------------------------MusicDisplayCallbacks---------------------------------- */
    @Override
    public void onMusicBackPressed() {
        Logging.verbose("Premuto indietro dalla musica");
        hideMusic();
    }

    @Override
    public void onSurfaceLoaded(SurfaceView surface) {
        // Hands the music screen's surface to the player for rendering.
        playerFragment.setSurface(surface);
    }

    /* -----------------------------PlaylistFragmentCallbacks-------------------------------- */
    @Override
    public void onPlaylistCanceled() {
        // Back pops the playlist screen without marking the playlist configured or saving it.
        onBackPressed();
    }

    @Override
    public TrackInfo getCurrentTrackInfo() {
        // This and the music display methods below forward to the retained player fragment.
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
        // Opens the challenge screen on its received-challenges view and finishes this activity.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);
        finish();
    }

    /**
     * Tracks the BadgeService binding made in onCreate: the binder is set between connect and
     * disconnect and is null otherwise.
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
}
