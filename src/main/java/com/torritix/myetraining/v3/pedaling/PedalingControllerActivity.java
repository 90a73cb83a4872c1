/*
 * Runs a pedaling-analysis training session. It hosts a swappable content fragment tagged MAIN, a
 * navigation drawer and a headless PedalingAnalysisManager fragment that is looked up again by tag
 * after recreation. UI fragments send event bundles through handleEvent, and the matcher
 * dispatches each one to a handler. The manager reports back through callbacks: the connection
 * starts, first data arrives, each sample is stored under a history record, and the stop leads to
 * a single evaluation. Session fields are kept in a StateFragment bundle rather than the framework
 * bundle, so onSaveInstanceState and onCreate must save and restore the same keys.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.PedalingAnalysisEvaluator;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the controller interface used by the pedaling fragments, the drawer callbacks, the
 * manager's delegate and the confirm-exit dialog callbacks. One activity instance therefore
 * receives UI events, hardware callbacks and dialog answers, and all of them change the same
 * session fields.
 */
public class PedalingControllerActivity extends FragmentActivity
        implements PedalingController, NavigationDrawerFragment.NavigationDrawerCallbacks, PedalingAnalysisManager.Delegate
        , TrainingDialogFactory.ConfirmExitCallbacks, TrainingDialogFactory.ConfirmTrainingExitCallbacks
        , TrainingDialogFactory.TrainingDialogCallbacks {

    /**
     * The help dialog shown on START_PRESSED appears only while the stored show count is below
     * this value. The count rises only after a successful show, so at most 10 successful displays
     * happen per preference store.
     */
    public static final int SHOW_HELP_THRESHOLD = 10;

    /**
     * Builds namespaced tag and key strings for this class, so the fragment tags and state keys
     * below do not clash with those of other activities sharing a FragmentManager or the
     * StateFragment.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingControllerActivity.class);

    /**
     * Fragments taggati per recuperare facilmente figli del FragmentManager
     */
    private static class Tags {
        /**
         * Tag fragment di contenuto principale
         */
        public static final String MAIN = KEY_CREATOR.tag("MAIN");
        /**
         * Tag manager per allenamento
         */
        public static final String PEDALING_MANAGER = KEY_CREATOR.tag("PEDALING_MANAGER");
        /**
         * Tag progress dialog connessione
         */
        public static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
        /**
         * Tag dialog conferma uscita
         */
        public static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        /**
         * Tag fragment di help
         */
        public static final String HELP = KEY_CREATOR.tag("HELP");
        /**
         * Tag dialog di help
         */
        public static final String HELP_DIALOG = KEY_CREATOR.tag("HELP_DIALOG");
    }

    /**
     * Chiavi di bundle
     */
    private static class Keys {
        /**
         * Livello corrente
         */
        public static final String CURRENT_LEVEL = KEY_CREATOR.key("CURRENT_LEVEL");
        /**
         * Contatore dei campioni memorizzati per l'allenamento di pedalata in corso
         */
        public static final String SAMPLE_COUNT = KEY_CREATOR.key("SAMPLE_COUNT");
        /**
         * Record storico relativo all'allenamento di pedalata in corso
         */
        public static final String HISTORY_RECORD = KEY_CREATOR.key("HISTORY_RECORD");
        /**
         * Indicatore di completamento dell'analisi
         */
        public static final String EVALUATED = KEY_CREATOR.key("EVALUATED");
        /**
         * Indice del dato freezato
         */
        public static final String FREEZE_INDEX = KEY_CREATOR.key("FREEZE_INDEX");
        /**
         * Indica se l'activity sia in fase di distruzione
         */
        public static final String IS_BEING_DESTROYED = KEY_CREATOR.key("IS_BEING_DESTROYED");
        /**
         * Nome dello stack di navigazione
         */
        private static final String BACKSTACK = PedalingControllerActivity.class.getName() + ".backstack";
        /**
         * Timestamp inizio sessione
         */
        public static final String START_TIMESTAMP = KEY_CREATOR.key("START_TIMESTAMP");
        /**
         * Timestamp fine sessione
         */
        public static final String END_TIMESTAMP = KEY_CREATOR.key("END_TIMESTAMP");
        /**
         * Secondi correnti della sessione
         */
        public static final String CURRENT_SECONDS = KEY_CREATOR.key("CURRENT_SECONDS");
    }

    /**
     * Loaded in onCreate from the user's trainer id, or from id 0 when there is no user.
     * createHistoryRecord reads its code, so a session can only be recorded when this is non-null.
     */
    private Trainer trainer;
    /**
     * Null when no user matches the id stored in preferences. Handlers that persist parameters and
     * createHistoryRecord call getId on it without a check. Reloaded in onRestart.
     */
    private User user;
    /**
     * Per-user settings, normalised by fixPedalingColors right after loading. The settings and
     * colour handlers change this instance in place and then write it back to the database.
     */
    private Parameters parameters;

    /**
     * Both receivers are created in onCreate, registered in onResume and unregistered in onPause,
     * so they are active only while the activity is in the foreground.
     */
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;

    /**
     * Match di eventi
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    /**
     * Navigation Drawer
     */
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Manager dell'allenamento corrente
     */
    private PedalingAnalysisManager pedalingManager;

    /**
     * Livello corrente
     */
    private int currentLevel;

    /**
     * Campioni memorizzati per l'allenamento in corso
     */
    private int sampleCount;

    /**
     * Record storico relativo all'allenamento in corso
     */
    private HistoryRecord historyRecord;

    /**
     * Indicatore di completamento dell'analisi
     */
    private boolean evaluated;

    /**
     * Indice di freeze area dati
     */
    private int freezeIndex = -1;

    /**
     * Indica se l'activity sia in fase di distruzione
     */
    private boolean isBeingDestroyed;

    /**
     * Timestamp inizio sessione
     */
    private long startTs;

    /**
     * Timestamp fine sessione
     */
    private long endTs;

    /**
     * Secondi correnti della sessione
     */
    private int currentSeconds;

    /**
     * Wraps the base context through LocaleHelper so resources load in the language it applies,
     * before any view or string is created.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Order matters here: parameters must be loaded before fixPedalingColors, and the user before
     * the trainer lookup. Session state comes from StateFragment, not from the framework bundle; a
     * null state means a first launch, which creates the main fragment and the default level. The
     * manager is attached last, after the fields it may call back into have been set.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The user id is read from default shared preferences, with 0 when none has been stored.
        Bundle state = StateFragment.getState(this);
        // recupero id dell'utente dalle preferenze...
        long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.SharedPreferences.USER_ID, 0);

        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_pedaling_controller);

        // recupero informazioni su utente, allenatore e parametri...
        user = UserHelper.getInstance(this).getUser(userId);
        parameters = ParametersHelper.getInstance(this).getParameters(userId);

        fixPedalingColors();

        // Without a user, trainer id 0 is looked up, so trainer may be null and the level falls
        // back to 0.
        long trainerId = user != null ? user.getTrainerId() : 0;
        trainer = TrainerHelper.getInstance(this).getTrainer(trainerId);
        // setup del navigation drawer
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer needs both the drawer layout and the content frame id, so this can only run
        // after setContentView.
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 14);

        // inizializzazione...
        if (state == null) {
            // On first launch no MAIN fragment exists yet, so changeContent adds this one without
            // a back-stack entry, and back from it leaves the activity.
            changeContent(PedalingMainFragment.newInstance(trainer));
            // imposto livello di default al livello minimo dell'allenatore
            currentLevel = 0;
            if (trainer != null) {
                currentLevel = trainer.getMinLevel();
            }
        } else {
            // ripristino lo stato salvato dell'applicazione...
            currentLevel = state.getInt(Keys.CURRENT_LEVEL);
            sampleCount = state.getInt(Keys.SAMPLE_COUNT);
            historyRecord = state.getParcelable(Keys.HISTORY_RECORD);
            evaluated = state.getBoolean(Keys.EVALUATED);
            freezeIndex = state.getInt(Keys.FREEZE_INDEX);
            isBeingDestroyed = state.getBoolean(Keys.IS_BEING_DESTROYED);
            startTs = state.getLong(Keys.START_TIMESTAMP);
            endTs = state.getLong(Keys.END_TIMESTAMP);
            currentSeconds = state.getInt(Keys.CURRENT_SECONDS);
        }
        // inizializzazione match eventi
        initializeMatcher();
        // recupero manager di allenamento dai fragment
        attachRetainedFragments();

        // Both receivers are built once here and only registered and unregistered in the resume
        // and pause callbacks.
        badgeReceiver = new BadgeNotificationReceiver(this);
        licenseExpirationReceiver = new LicenseExpirationReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause, so each registration is balanced while the
        // activity is paused.
        badgeReceiver.register();
        licenseExpirationReceiver.register();
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors onResume, which registers after
        // super.onResume.
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // The user is reloaded from the database when the activity returns from being stopped, so
        // changes made by other screens become visible. Without a user nothing is reloaded.
        super.onRestart();

        // aggiorno l'utente...
        if (user != null) {
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    /**
     * Back first pops the fragment back stack (help, settings, colour list). On the main screen,
     * an unevaluated session asks for confirmation instead of leaving. Otherwise the manager is
     * stopped before the activity is left. Any exception, for example a dialog shown after state
     * was saved, is printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount >= 1) {
                // torno indietro nello stack...
                fragmentManager.popBackStack();
            } else if (mustBeEvaluated()) {
                // chiedo all'utente se uscire...
                DialogFragment dialogFragment = TrainingDialogFactory.getInstance().newConfirmExitDialog();
                // On confirmation, onExitConfirmed sets isBeingDestroyed and stops the manager;
                // once onAnalysisStopped reaches evaluate, this method runs again and takes the
                // last branch because evaluated is now true.
                dialogFragment.show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
            } else {
                if (pedalingManager != null) {
                    pedalingManager.stop();
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results are forwarded to the drawer, since the screens it launches report back through this
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * State is written to the StateFragment bundle rather than the one passed in; the keys must
     * stay in step with the restore block of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // salvo lo stato corrente dell'applicazione...
        Bundle state = new Bundle();
        state.putInt(Keys.CURRENT_LEVEL, currentLevel);
        state.putInt(Keys.SAMPLE_COUNT, sampleCount);
        state.putParcelable(Keys.HISTORY_RECORD, historyRecord);
        state.putBoolean(Keys.EVALUATED, evaluated);
        state.putInt(Keys.FREEZE_INDEX, freezeIndex);
        state.putBoolean(Keys.IS_BEING_DESTROYED, isBeingDestroyed);
        state.putLong(Keys.START_TIMESTAMP, startTs);
        state.putLong(Keys.END_TIMESTAMP, endTs);
        state.putInt(Keys.CURRENT_SECONDS, currentSeconds);
        StateFragment.saveState(state, this);
    }

    /**
     * Drawer navigation closes this activity after the drawer has started its target, so the
     * pedaling screen is not kept underneath.
     */
    @Override
    public void onItemSelected(int position) {
        navigationDrawer.handleItemSelection(position, this);
        // chiudo l'activity corrente...
        finish();
    }

    /**
     * @return se l'analisi debba essere completata o no
     */
    private boolean mustBeEvaluated() {
        Logging.verbose("Record: " + historyRecord + ", evaluated: " + evaluated);
        return historyRecord != null && !evaluated;
    }

    /**
     * Inizializzazione matcher per la gestione degli eventi
     */
    private void initializeMatcher() {
        matcher.add(PedalingController.Events.BACK, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                onBackPressed();
            }
        }).add(PedalingController.Events.HELP_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // The help fragment follows the current content: settings help when the settings
                // screen is shown, main help otherwise.
                PedalingSettingsFragment settingsFragment = getContent(PedalingSettingsFragment.class);
                Fragment fragment = settingsFragment != null ? HelpPedalingSettingsFragment.newInstance() : HelpPedalingMainFragment.newInstance(trainer);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The help fragment is added over the current content, not swapped in, and put on
                // the back stack. A back press or HELP_DISMISSED then pops it and reveals the
                // unchanged screen below.
                fragmentTransaction.add(R.id.content_frame, fragment, Tags.HELP).addToBackStack(Keys.BACKSTACK);
                fragmentTransaction.commit();
            }
        }).add(PedalingController.Events.HELP_DISMISSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                onBackPressed();
            }
        }).add(PedalingController.Events.SETTINGS, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // MAIN already exists here, so changeContent replaces it and records a back-stack
                // entry; the save handlers rely on that entry to pop back.
                Fragment fragment = PedalingSettingsFragment.newInstance(parameters);
                changeContent(fragment);
            }
        }).add(PedalingController.Events.START_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // avvio la connessione...
                pedalingManager.startConnection();

                // mostro l'help se necessario...
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PedalingControllerActivity.this);
                // Example: with a stored count of 9 the dialog shows and the count becomes 10,
                // after which it is never shown again. If show throws, the count is not raised.
                int showCount = preferences.getInt(Constants.SharedPreferences.PEDALING_HELP_SHOWN, 0);
                if (showCount < SHOW_HELP_THRESHOLD) {
                    DialogFragment fragment = PedalingDialogFactory.getInstance().newHelpDialog();
                    try {
                        fragment.show(getSupportFragmentManager(), Tags.HELP_DIALOG);
                        preferences.edit().putInt(Constants.SharedPreferences.PEDALING_HELP_SHOWN, ++showCount).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).add(PedalingController.Events.STOP_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // chiedo all'utente se uscire...
                DialogFragment dialogFragment = TrainingDialogFactory.getInstance().newConfirmTrainingExitDialog();
                try {
                    dialogFragment.show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                } catch (Exception e) {
                    // ignore
                }
            }
        }).add(PedalingController.Events.PAUSE_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // The fragment is told first and the manager after it; the same order is used for
                // resume.
                PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
                if (fragment != null) {
                    fragment.onAnalysisPaused();
                }
                pedalingManager.pause();
            }
        }).add(PedalingController.Events.RESUME_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
                if (fragment != null) {
                    fragment.onAnalysisResumed();
                }
                pedalingManager.resume();
            }
        }).add(PedalingController.Events.COLOR_LIST, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // Opens the colour editor for one pedal count with the current colour array.
                // COLORS_SAVED is the matching return path.
                int pedalNumber = data.getInt(PedalingController.Keys.PEDAL_NUMBER);
                String[] colors = data.getStringArray(PedalingController.Keys.VALUE);
                Fragment fragment = PedalingColorListFragment.newInstance(pedalNumber, colors);
                changeContent(fragment);
            }
        }).add(PedalingController.Events.COLORS_SAVED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                String[] colors = data.getStringArray(PedalingController.Keys.VALUE);
                // The edited colours are stored in the shared parameters, persisted for the
                // current user, and the back-stack entry created by changeContent is popped to
                // return to the previous screen.
                parameters.setPedalingColors(colors);
                long userId = user.getId();
                ParametersHelper.getInstance(PedalingControllerActivity.this).updateParameters(parameters, userId);
                fragmentManager.popBackStack();
            }
        }).add(PedalingController.Events.PARAMETERS_SAVED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Only the four pedaling fields are copied into the held parameters, so other
                // settings in it are kept. A missing payload still persists and pops, leaving the
                // values unchanged.
                Parameters incomingParameters = data.getParcelable(PedalingController.Keys.VALUE);
                if (incomingParameters != null) {
                    parameters.setPedalingNumber(incomingParameters.getPedalingNumber());
                    parameters.setPedalingChartType(incomingParameters.getPedalingChartType());
                    parameters.setPedalingMinimumResistance(incomingParameters.getPedalingMinimumResistance());
                    parameters.setPedalingOffset(incomingParameters.getPedalingOffset());
                }
                long userId = user.getId();
                ParametersHelper.getInstance(PedalingControllerActivity.this).updateParameters(parameters, userId);
                fragmentManager.popBackStack();
            }
        }).add(PedalingController.Events.FREEZE_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // freeze and unfreeze return early without a history record, yet the toast is
                // still shown.
                freeze();
                try {
                    Toast.makeText(PedalingControllerActivity.this, R.string.message_show_latest_pedal_data_enabled, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).add(PedalingController.Events.UNFREEZE_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                unfreeze();
                try {
                    Toast.makeText(PedalingControllerActivity.this, R.string.message_show_latest_pedal_data_disabled, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).add(PedalingController.Events.PREV_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                moveToPrevious();
            }
        }).add(PedalingController.Events.NEXT_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                moveToNext();
            }
        }).add(PedalingController.Events.LEVEL_CHANGED, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                // The level is only stored; the manager or fragments read it through getLevel.
                currentLevel = data.getInt(PedalingController.Keys.VALUE);
                Logging.debug("Impostato livello " + currentLevel);
            }
        }).add(PedalingController.Events.OPEN_FILTERED_HISTORY, new EventController.Handler() {
            @Override
            public void handle(Bundle data) {
                HistorySearchCriteria searchCriteria = null;
                HistorySearchCriteria.Builder builder = new HistorySearchCriteria.Builder();
                try {
                    // Type 7 is the same value createHistoryRecord gives pedaling records, so the
                    // history screen opens filtered to this kind of session. If building the
                    // criteria fails, nothing is opened.
                    searchCriteria = builder.withType(7).create();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (searchCriteria != null) {
                    Intent intent = new Intent(PedalingControllerActivity.this, HistoryControllerActivity.class);
                    intent.putExtra(Constants.Extras.FILTER_CRITERIA, searchCriteria);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Collegamento dei fragment mantenuti...
     */
    private void attachRetainedFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // se già esiste recupero dal tag...
        pedalingManager = (PedalingAnalysisManager) fragmentManager.findFragmentByTag(Tags.PEDALING_MANAGER);
        if (pedalingManager == null) {
            pedalingManager = PedalingAnalysisManager.Factory.INSTANCE.newPedalingAnalysisManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add((Fragment) pedalingManager, Tags.PEDALING_MANAGER).commit();
        }
    }

    /**
     * Cambio del fragment all'interno del placeholder della parte di contenuti...
     *
     * @param fragment fragment da caricare
     */
    private void changeContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(Tags.MAIN) == null) {
            // il main non esiste... lo aggiungo...
            fragmentTransaction.add(R.id.content_frame, fragment, Tags.MAIN);
        } else {
            fragmentTransaction.replace(R.id.content_frame, fragment, Tags.MAIN).addToBackStack(Keys.BACKSTACK);
        }
        fragmentTransaction.commit();
    }

    /**
     * Ottiene il fragment specificato con possibile cast
     *
     * @param clazz classe del fragment da ottenere
     * @param <T>   tipo del fragment
     * @return fragment o null
     */
    private <T> T getContent(Class<T> clazz) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mainFragment = fragmentManager.findFragmentByTag(Tags.MAIN);
        if (clazz.isInstance(mainFragment)) {
            return clazz.cast(mainFragment);
        }
        return null;
    }

    /**
     * Mostra il dialog di progresso nella connessione
     */
    private void showConnectionProgress() {
        try {
            DialogFragment dialog = TrainingDialogFactory.getInstance().newConnectionProgressDialogFragment();
            dialog.show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Nasconde il dialog di progresso nella connessione
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Creazione ed inizio allenamento
     */
    private void startTraining() {
        // creo il record storico e avvio l'allenamento...
        createHistoryRecord();
        evaluated = false;
        sampleCount = 0;
        pedalingManager.start();
        currentSeconds = 0;
        startTs = System.currentTimeMillis();
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.onAnalysisStarted();
        }
        // schermo sempre acceso...
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Creazione record storico
     */
    private void createHistoryRecord() {
        // creo l'elemento dello storico relativo all'allenamento in corso...
        historyRecord = new HistoryRecord();
        historyRecord.setType(7);
        historyRecord.setDate(new Date());
        historyRecord.setTrainerCode(trainer.getCode());
        // setto id interno...
        String internalId = UUID.randomUUID().toString();
        historyRecord.setInternalId(internalId);
        // setto il tipo di connessione...
        int sensorType = parameters.getTrainerSensorType();
        // Both Bluetooth sensor types are recorded as BLE; every other sensor type is recorded as
        // ANT.
        if (sensorType == Constants.SensorType.BLUETOOTH || sensorType == Constants.SensorType.BTLE_TRAINER) {
            historyRecord.setConnectionType("BLE");
        } else {
            historyRecord.setConnectionType("ANT");
        }
        // setto il tipo di sistema operativo...
        historyRecord.setOsType("AND");
        // setto la versione dell'SO...
        historyRecord.setOsVersion(Build.VERSION.SDK_INT + "");
        // setto la versione dell'app...
        String appVersionName = Utils.getInstance(this).getVersionName();
        historyRecord.setAppVersion(appVersionName);
        // setto l'offset...
        double offset = parameters.getPedalingOffset();
        historyRecord.setPedalingOffset(offset);
        // memorizzo il dato nel database...
        long userId = user.getId();
        HistoryHelper.getInstance(this).createHistoryRecord(historyRecord, userId);
        // The current id is also handed to HistoryUploadService through its saveCurrentHistoryId
        // call.
        HistoryUploadService.saveCurrentHistoryId(historyRecord.getId(), this);
        Logging.debug("Created PEDALING history record");
    }

    /**
     * Salvataggio del campione raccolto...
     *
     * @param data dati da salvare
     */
    private void saveSample(Bundle data) {
        PedalingPackageData pedalingPackageData = unfold(data);
        // se il record storico è valorizzato salvo il campione...
        if (historyRecord != null) {
            long historyId = historyRecord.getId();
            HistoryHelper.getInstance(this).createPedalingPackageData(pedalingPackageData, historyId);
            Logging.debug("Collected sample " + pedalingPackageData.getIndex() + " for record with ID " + historyId);
        }
    }

    /**
     * "Spacchetta" i dati dal Bundle nell'oggetto {@link PedalingPackageData}
     *
     * @param data bundle
     * @return {@link PedalingPackageData}
     */
    private static PedalingPackageData unfold(Bundle data) {
        PedalingPackageData pedalingPackageData = new PedalingPackageData();

        // valorizzo il data object...
        pedalingPackageData.setHeartRate(data.getInt(PedalingAnalysisManager.Keys.HR));
        pedalingPackageData.setCadence(data.getInt(PedalingAnalysisManager.Keys.CADENCE));
        pedalingPackageData.setResistance(data.getInt(PedalingAnalysisManager.Keys.RESISTANCE));
        pedalingPackageData.setSpeed(data.getDouble(PedalingAnalysisManager.Keys.SPEED));
        pedalingPackageData.setPowers(data.getIntArray(PedalingAnalysisManager.Keys.POWERS));
        pedalingPackageData.setIndex(data.getInt(PedalingAnalysisManager.Keys.INDEX));
        long timestamp = data.getLong(PedalingAnalysisManager.Keys.TIMESTAMP);
        if (timestamp > 0) {
            pedalingPackageData.setDate(new Date(timestamp));
        }

        return pedalingPackageData;
    }

    /**
     * "Impacchetta" i dati da un oggetto {@link PedalingPackageData} in un {@link Bundle}
     *
     * @param data oggetto {@link PedalingPackageData}
     * @return bundle contenente i dati
     */
    private static Bundle fold(PedalingPackageData data) {
        Bundle bundle = new Bundle();

        double avg = 0.0d;
        double sum = 0.0d;
        int min = 0;
        int max = 0;
        double uniformity = 0.0d;
        int count = 0;
        int[] powers = data.getPowers();
        // Negative powers are skipped. The first loop seeds min with the first non-negative value
        // so that min is not stuck at 0; the second computes min, max, sum and count.
        if (powers != null) {
            for (int power : powers) {
                if (power >= 0) {
                    min = power;
                    break;
                }
            }
            for (int power : powers) {
                if (power >= 0) {
                    // count++ per considerare solo i valori non negativi...
                    min = Math.min(min, power);
                    max = Math.max(max, power);
                    sum += power;
                    count++;
                }
            }
        }
        // Example: powers {-1, 40, 10, 30} give min 10, max 40, sum 80 and count 3, so avg is
        // about 26.67 and uniformity about 66.7. A null or all-negative array leaves everything at
        // 0, and a max of 0 avoids division by zero.
        avg = count > 0 ? sum / count : 0.0;
        uniformity = (max != 0) ? (avg / max) * 100.0 : 0.0;

        bundle.putDouble(PedalingAnalysisManager.Keys.AVG_POWER, avg);
        bundle.putInt(PedalingAnalysisManager.Keys.MIN_POWER, min);
        bundle.putInt(PedalingAnalysisManager.Keys.MAX_POWER, max);
        bundle.putInt(PedalingAnalysisManager.Keys.HR, data.getHeartRate());
        bundle.putInt(PedalingAnalysisManager.Keys.CADENCE, data.getCadence());
        bundle.putDouble(PedalingAnalysisManager.Keys.SPEED, data.getSpeed());
        bundle.putIntArray(PedalingAnalysisManager.Keys.POWERS, data.getPowers());
        bundle.putDouble(PedalingAnalysisManager.Keys.UNIFORMITY, uniformity);
        bundle.putInt(PedalingAnalysisManager.Keys.INDEX, data.getIndex());

        Date date = data.getDate();
        if (date != null) {
            bundle.putLong(PedalingAnalysisManager.Keys.TIMESTAMP, date.getTime());
        }

        return bundle;
    }

    /**
     * Inizio valutazione dell'allenamento
     */
    private void evaluate() {
        if (mustBeEvaluated()) {
            evaluated = true;
            HistoryHelper historyHelper = HistoryHelper.getInstance(this);
            long historyId = historyRecord.getId();
            List<PedalingPackageData> samples = historyHelper.getPedalingPackageData(historyId);
            if (samples == null || samples.isEmpty()) {
                historyHelper.deleteAllPedalingSamples(historyId);
                historyHelper.deleteHistoryRecord(historyRecord);
                historyRecord = null;
            } else {
                // valutazione...
                PedalingAnalysisEvaluator evaluator = new PedalingAnalysisEvaluator(historyRecord, user, this);
                evaluator.setPedalingSamples(samples);
                evaluator.setStartTs(startTs);
                evaluator.setEndTs(endTs);
                evaluator.evaluate();
                // Milliseconds are truncated to whole seconds, for example 125,900 ms gives 125.
                int seconds = (int) ((endTs - startTs) / 1000l);
                Event event = Event.Builder.builder().withType("PEDALING_ANALYSIS_EVENT").withMetric("seconds", seconds).build();
                EventHelper.getInstance(
                        getApplicationContext()).createEvent(event);
            }
        }
        // When the stop came from the confirm-exit dialog, back navigation is resumed here.
        // mustBeEvaluated is now false, so onBackPressed leaves the activity.
        if (isBeingDestroyed) {
            onBackPressed();
        }
    }

    /**
     * Freeze area dati
     */
    private void freeze() {
        if (historyRecord == null) {
            return;
        }
        // recupero l'ultimo record...
        long historyId = historyRecord.getId();
        HistoryHelper historyHelper = HistoryHelper.getInstance(this);
        // freezeIndex is set even when the sample or fragment is missing, so isFreezed becomes
        // true as soon as a record exists.
        freezeIndex = historyHelper.getPedalingPackageDataFreezeIndex(historyId);
        PedalingPackageData data = historyHelper.getPedalingPackageData(historyId, freezeIndex);
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null && data != null) {
            fragment.freeze();
            Bundle bundle = fold(data);
            fragment.showData(bundle);
            // Example: with sampleCount 5 and freezeIndex 4, Previous is enabled and Next is
            // disabled.
            fragment.setPrevButtonEnabled(freezeIndex != 0);
            fragment.setNextButtonEnabled(freezeIndex != sampleCount - 1);
        }
    }

    /**
     * Unfreeze
     */
    private void unfreeze() {
        if (historyRecord == null) {
            return;
        }
        freezeIndex = -1;
        HistoryHelper historyHelper = HistoryHelper.getInstance(this);
        long historyId = historyRecord.getId();
        // mostro gli ultimi 3 record...
        List<PedalingPackageData> packageDatas = new ArrayList<PedalingPackageData>();
        // The scan starts at sampleCount and goes down to 0, skipping indices with no stored data.
        // For example, with sampleCount 5 it tries 5, 4, 3, 2 and stops once three samples are
        // found.
        int index = sampleCount;
        while (index >= 0 && packageDatas.size() < 3) {
            PedalingPackageData data = historyHelper.getPedalingPackageData(historyId, index);
            if (data != null) {
                packageDatas.add(data);
            }
            --index;
        }
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.unfreeze();
            // mostro i dati...
            Bundle[] bundles = new Bundle[packageDatas.size()];
            for (int idx = 0; idx < packageDatas.size(); ++idx) {
                Bundle bundle = fold(packageDatas.get(idx));
                bundles[idx] = bundle;
            }
            fragment.showData(bundles);
            fragment.setPrevButtonEnabled(false);
            fragment.setNextButtonEnabled(false);
        }
    }

    /**
     * Movimento ai dati precedenti
     */
    private void moveToPrevious() {
        if (freezeIndex > 0) {
            --freezeIndex;
            long historyId = historyRecord.getId();
            PedalingPackageData data = HistoryHelper.getInstance(this).getPedalingPackageData(historyId, freezeIndex);
            if (data != null) {
                Bundle bundle = fold(data);
                PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
                if (fragment != null) {
                    fragment.showData(bundle);
                    fragment.setPrevButtonEnabled(freezeIndex != 0);
                    fragment.setNextButtonEnabled(freezeIndex != sampleCount - 1);
                }
            }
        }
    }

    /**
     * Movimento ai dati successivi
     */
    private void moveToNext() {
        if (freezeIndex < sampleCount - 1) {
            ++freezeIndex;
            long historyId = historyRecord.getId();
            PedalingPackageData data = HistoryHelper.getInstance(this).getPedalingPackageData(historyId, freezeIndex);
            if (data != null) {
                Bundle bundle = fold(data);
                PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
                if (fragment != null) {
                    fragment.showData(bundle);
                    fragment.setPrevButtonEnabled(freezeIndex != 0);
                    fragment.setNextButtonEnabled(freezeIndex != sampleCount - 1);
                }
            }
        }
    }

    /**
     * Se il numero di pedalini è diverso dal numero di colori correggo il dato...
     */
    private void fixPedalingColors() {
        if (parameters == null) {
            return;
        }
        int pedalingNumber = parameters.getPedalingNumber();
        if (pedalingNumber == 0) {
            pedalingNumber = 3;
            parameters.setPedalingNumber(3);
        }
        String[] pedalingColors = parameters.getPedalingColors();
        int colorsCount = pedalingColors != null ? pedalingColors.length : 0;
        String[] result = colorsCount != pedalingNumber ? Utils.getInstance(this).getPedalingDefaultColors(pedalingNumber) : pedalingColors;
        parameters.setPedalingColors(result);
    }

    /**
     * The progress dialog stays up until onIncomingData hides it.
     */
    @Override
    public void onConnectionStarted() {
        showConnectionProgress();
    }

    @Override
    public void onConnectionAborted() {
        // Passes the abort back to the manager, which owns the connection.
        pedalingManager.abortConnection();
    }

    @Override
    public void onIncomingData(boolean fine) {
        // nascondo il progress...
        hideConnectionProgress();
        if (fine) {
            try {
                Toast.makeText(this, R.string.message_connection_established, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startTraining();
        } else {
            try {
                int sensorType = parameters.getTrainerSensorType();
                if (sensorType == Constants.SensorType.ANT || sensorType == Constants.SensorType.ANT_FE) {
                    if (AntSupportChecker.hasAntFeature(this)) {
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public int getLevel() {
        return currentLevel;
    }

    /**
     * The end time is taken before evaluate, because the evaluator and the seconds metric both
     * read endTs. The main fragment is reset afterwards.
     */
    @Override
    public void onAnalysisStopped() {
        endTs = System.currentTimeMillis();
        // valutazione...
        evaluate();
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.reset();
        }
    }

    @Override
    public void onTick(int currentSeconds) {
        this.currentSeconds = currentSeconds;
        Logging.debug("onTick: currentSeconds=" + this.currentSeconds);
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.updateTime();
        }
    }

    @Override
    public void onSampleCollected(Bundle data) {
        // The count is raised before saving, so the sample just saved is at index sampleCount - 1
        // for the freeze navigation.
        ++sampleCount;
        saveSample(data);
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            // While frozen, new data is stored but not shown, so the frozen view stays put.
            if (!isFreezed()) {
                fragment.onDataReceived(data);
            }
            // A new sample can make a frozen view no longer the last one. For example, frozen at 4
            // when sampleCount reaches 6 enables Next; when not frozen, Next stays disabled.
            fragment.setNextButtonEnabled(isFreezed() && freezeIndex != sampleCount - 1);
        }
    }

    @Override
    public void handleEvent(Bundle data) {
        // Every UI event passes through the matcher, which picks the handler registered in
        // initializeMatcher.
        matcher.process(data);
    }

    @Override
    public StateFragment getState() {
        // Gives fragments the same StateFragment that stores this activity's session bundle.
        return StateFragment.get(this);
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public boolean isFreezed() {
        // Based on the -1 sentinel of freezeIndex.
        return freezeIndex >= 0;
    }

    @Override
    public int[] getPageOrder() {
        // The default order puts 8 first; chart type 0 swaps the first two entries to give {7, 8,
        // 9}, and the third entry is 9 in both cases.
        int[] pageOrder = new int[] { 8, 7, 9 };
        if (parameters.getPedalingChartType() == 0) {
            pageOrder[0] = 7;
            pageOrder[1] = 8;
        }
        return pageOrder;
    }

    @Override
    public int getCurrentSeconds() {
        return currentSeconds;
    }

    /**
     * Called by the confirm dialog of the back flow. The flag makes evaluate call onBackPressed
     * once the manager reports the stop, which completes the exit.
     */
    @Override
    public void onExitConfirmed() {
        isBeingDestroyed = true;
        pedalingManager.stop();
    }

    /**
     * Called by the dialog from the stop button. Unlike onExitConfirmed, it leaves
     * isBeingDestroyed false, so the session ends and is evaluated while the activity stays open.
     */
    @Override
    public void onTrainingExitConfirmed() {
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.onAnalysisStopped();
        }
        if (pedalingManager != null) {
            pedalingManager.stop();
        }
    }

    @Override
    public void onLog(String data, String level) {
        Logging.debug(data);
        PedalingMainFragment fragment = getContent(PedalingMainFragment.class);
        if (fragment != null) {
            fragment.showLog(data, level);
        }
    }
}
