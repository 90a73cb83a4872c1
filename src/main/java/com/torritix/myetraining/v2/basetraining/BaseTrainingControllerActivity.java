package com.torritix.myetraining.v2.basetraining;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.ProgramSearchCriteria;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.DriverFactory;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.driver.levelmode.LevelModeDriverFragment;
import com.torritix.myetraining.driver.powermode.PowerModeDriverFragment;
import com.torritix.myetraining.driver.programmode.ProgramModeDriverFragment;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.parser.json.PlaylistParser;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.ProgramUploadService;
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.task.ChallengeManagerTaskFragment;
import com.torritix.myetraining.task.DeleteMultipleProgramsTaskFragment;
import com.torritix.myetraining.task.DeleteProgramTaskFragment;
import com.torritix.myetraining.task.UpdateUserSettingsTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.IncomingCallListener;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.basetraining.levelmode.LevelModeFragment;
import com.torritix.myetraining.v2.basetraining.powermode.PowerModeFragment;
import com.torritix.myetraining.v2.basetraining.programmode.HelpProgramEditFragment;
import com.torritix.myetraining.v2.basetraining.programmode.HelpProgramListFragment;
import com.torritix.myetraining.v2.basetraining.programmode.ProgramListFragment;
import com.torritix.myetraining.v2.basetraining.programmode.ProgramModeFragment;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v2.music.MusicDisplayFragment;
import com.torritix.myetraining.v2.music.PlayerFragment;
import com.torritix.myetraining.v2.music.PlaylistFragment;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.apprating.AppRateHelper;
import com.torritix.myetraining.v3.basetraining.BaseTrainingIntroFragment;
import com.torritix.myetraining.v3.basetraining.HelpBaseTrainingIntroFragment;
import com.torritix.myetraining.v3.basetraining.programmode.EditProgramFragment;
import com.torritix.myetraining.v3.basetraining.programmode.HelpEditProgramFragment;
import com.torritix.myetraining.v3.basetraining.programmode.ProgramFilterFragment;
import com.torritix.myetraining.v3.basetraining.programmode.ProgramTypeSelectFragment;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardControllerActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Allenamento di base.
 */

public class BaseTrainingControllerActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        BaseTrainingController, LevelModeDriverFragment.DriverListener,
        ProgramModeDriverFragment.DriverListener,
        PowerModeDriverFragment.DriverListener,
        TrainingDialogFactory.TrainingDialogCallbacks,
        PowerCalculator.LogListener,Sensor.LogListener,
        DeleteProgramTaskFragment.Callbacks, HistoryDialogFactory.ShareCallbacks,
        PlaylistFragment.PlaylistFragmentCallbacks,
        MusicDisplayFragment.MusicDisplayCallbacks,
        TrainingDialogFactory.LicenseRenewalCallbacks,
        TrainingDialogFactory.ConfirmTrainingExitCallbacks,
        TrainingDialogFactory.ChallengeAfterTrainingSelectedCallbacks,
        TrainerAdjustmentBar.TrainerAdjustmentBarDelegate,
        ChallengeManagerTaskFragment.Callbacks,
        TrainingDialogFactory.SelectPowerCTFOffsetCallbacks,
        ChallengeNotificationFragment.Callbacks,PremiumDialogFactory.UnlockCallbacks,
        TrainingDialogFactory.SelectFtpCallbacks, DeleteMultipleProgramsTaskFragment.Callbacks {
    /*
    Tags.
     */
    private static class Tags {

        /**
         * Each tag is built through KEY_CREATOR so it is scoped to this class; the tags let
         * dialogs and task fragments be found again with findFragmentByTag after the activity is
         * recreated, which is how duplicates are avoided.
         */
        static final String CONFIRM_EXIT_DIALOG =
                KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");

        static final String CONNECTION_PROGRESS_DIALOG =
                KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");

        static final String REQUEST_POWER_OFFSET_DIALOG =
                KEY_CREATOR.tag("REQUEST_POWER_OFFSET_DIALOG");

        /**
         * The Driver lives as a headless fragment under this tag; attachRetainedFragments looks it
         * up after recreation and initializeDriver removes and replaces it.
         */
        static final String DRIVER =
                KEY_CREATOR.tag("DRIVER");

        /**
         * changeContent adds or replaces the content-frame fragment under this single tag, so
         * getContent always inspects whatever screen is current; help uses its own tag and is not
         * seen here.
         */
        static final String MAIN =
                KEY_CREATOR.tag("MAIN");

        static final String SELECT_SHARING_DIALOG =
                KEY_CREATOR.tag("SELECT_SHARING_DIALOG");

        static final String ALIGN_PROGRAMS_TASK =
                KEY_CREATOR.tag("ALIGN_PROGRAMS_TASK");

        static final String DELETE_PROGRAM_TASK =
                KEY_CREATOR.tag("DELETE_PROGRAM_TASK");

        static final String DELETE_MULTIPLE_PROGRAMS_TASK =
                KEY_CREATOR.tag("DELETE_MULTIPLE_PROGRAMS_TASK");

        static final String PLAYER_FRAGMENT =
                KEY_CREATOR.tag("PLAYER_FRAGMENT");

        static final String LICENSE_RENEWAL =
                KEY_CREATOR.tag("LICENSE_RENEWAL");

        /**
         * showHelp adds help on top of the current screen under this tag, and isShowingHelp tests
         * for it to decide how back behaves.
         */
        static final String HELP =
                KEY_CREATOR.tag("HELP");

        static final String TRAINER_ADJUSTMENT_BAR_DIALOG =
                KEY_CREATOR.tag("TRAINER_ADJUSTMENT_BAR_DIALOG");

        static final String UPDATE_USER_SETTINGS_TASK =
                KEY_CREATOR.tag("UPDATE_USER_SETTINGS_TASK");

        static final String MESSAGE_DIALOG =
                KEY_CREATOR.tag("MESSAGE_DIALOG");

        static final String CHALLENGE_MESSAGE_DIALOG =
                KEY_CREATOR.tag("CHALLENGE_MESSAGE_DIALOG");

        static final String CHALLENGE_AFTER_TRAINING =
                KEY_CREATOR.tag("CHALLENGE_AFTER_TRAINING");

        static final String CHALLENGE_MANAGER_TASK =
                KEY_CREATOR.tag("CHALLENGE_MANAGER_TASK");

        static final String SELECT_FTP_DIALOG =
                KEY_CREATOR.tag("SELECT_FTP_DIALOG");

    }
    /*
    Keys.
     */
    private static class Keys {
        /**
         * Bundle keys for the fields written into the StateFragment bundle by onSaveInstanceState
         * and read back under the same keys in onCreate; a key missing on either side makes that
         * field fall back to its Bundle default.
         */
        static final String CURRENT_LEVEL =
                KEY_CREATOR.key("CURRENT_LEVEL");

        static final String CURRENT_POWER =
                KEY_CREATOR.key("CURRENT_POWER");

        static final String CURRENT_TRAINING_TYPE =
                KEY_CREATOR.key("CURRENT_TRAINING_TYPE");

        static final String EVALUATED =
                KEY_CREATOR.key("EVALUATED");

        static final String IS_BEING_DESTROYED =
                KEY_CREATOR.key("IS_BEING_DESTROYED");

        static final String CURRENT_DIFFICULTY_COEFFICIENT =
                KEY_CREATOR.key("CURRENT_DIFFICULTY_COEFFICIENT");

        static final String CURRENT_PROGRAM =
                KEY_CREATOR.key("CURRENT_PROGRAM");

        static final String CURRENT_PROGRAM_SEGMENTS =
                KEY_CREATOR.key("CURRENT_PROGRAM_SEGMENTS");

        static final String ACTIVE_SEGMENT =
                KEY_CREATOR.key("ACTIVE_SEGMENT");

        static final String SELECTED_ALBUMS =
                KEY_CREATOR.key("SELECTED_ALBUMS");

        static final String SELECTED_SONGS =
                KEY_CREATOR.key("SELECTED_SONGS");

        static final String SELECTED_VIDEOS =
                KEY_CREATOR.key("SELECTED_VIDEOS");

        static final String WAS_PLAYLIST_CONFIGURED =
                KEY_CREATOR.key("WAS_PLAYLIST_CONFIGURED");

        static final String IS_ALIGNING_PROGRAMS =
                KEY_CREATOR.key("IS_ALIGNING_PROGRAMS");

        static final String HAS_PROGRAM_TERMINATED_REGULARLY =
                KEY_CREATOR.key("HAS_PROGRAM_TERMINATED_REGULARLY");

        static final String CHALLENGE =
                KEY_CREATOR.key("CHALLENGE");

        static final String CHALLENGE_ALERT_SHOWN =
                KEY_CREATOR.key("CHALLENGE_ALERT_SHOWN");

        static final String DIFFICULTY_COEFFICIENT_CHANGED=
                KEY_CREATOR.key("DIFFICULTY_COEFFICIENT_CHANGED");

        static final String NEXT_NAVIGATION_ITEM_ID =
                KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");

        static final String CUSTOM_DISPLAY_CONFIGURATION =
                KEY_CREATOR.key("CUSTOM_DISPLAY_CONFIGURATION");

        static final String RECORD =
                KEY_CREATOR.key("RECORD");

        static final String CURRENT_SEARCH_CRITERIA =
                KEY_CREATOR.key("CURRENT_SEARCH_CRITERIA");
    }

    /**
     * Name of every back-stack entry pushed by changeContent and showHelp.
     */
    private static final String BACKSTACK =
            BaseTrainingControllerActivity.class.getName() + ".backstack";

    /**
     * Tags and Keys read this field in their own static initializers; being nested classes they
     * are initialized on first use, which happens after this class is initialized, so the field is
     * set by then.
     */
    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(BaseTrainingControllerActivity.class);

    /**
     * Power applied on a fresh launch and after every reset, before the user moves the adjustment
     * bar.
     */
    private static final int DEFAULT_START_POWER=100;

    /**
     * Coefficient applied on a fresh launch and after every reset; saveSample writes whatever
     * value is current into each stored sample.
     */
    private static final int DEFAULT_START_DIFFICULTY_COEFFICIENT=100;

    /*
    Codice di richiesta per la configurazione del display personalizzato.
     */

    private static final int REQUEST_CODE_CUSTOM_DISPLAY_CONFIGURATION=1001;

    /*
    Codice di richiesta dei permessi.
     */

    private static final int REQUEST_ID_PERMISSIONS=1002;

    /*
    Navigatore usato con il menu laterale.
     */

    private NavigationDrawerFragment navigationDrawer;

    /*
    Allenamento in esecuzione corrente (se ne esiste uno).
     */

    private Driver driver;
    /*
    Registrazione dell'allenamento.
     */

    private HistoryRecord record;

    /*
    Valore di livello corrente (utilizzato per l'allenamento a livello).
     */

    private int currentLevel;

    /*
    Valore di potenza corrente (utilizzato per l'allenamento a potenza).
     */

    private int currentPower;

    /*
    Coefficiente di difficoltà corrente (utilizzato per i programmi)
     */

    private int currentDifficultyCoefficient;

    /*
    Tipo di allenamento corrente.
     */

    private int currentTrainingType;

    /*
    Programma corrente.
     */

    private Program currentProgram;

    /*
    Criteri di selezione del programma.
     */

    private ProgramSearchCriteria currentProgramSearchCriteria;

    /*
    Calendario utilizzato per il confronto dei giorni di utilizzo in trial.
     */
    private final Calendar calendar=Calendar.getInstance();

    /*
    Flag interno che indica se l'allenamento corrente è stato valutato.
     */

    private boolean evaluated;

    /*
    Utente corrente.
     */

    private User user;

    /*
    Matcher che utilizza la coda degli eventi per richiamare l'handler appropriato.
     */

    private final EventController.Matcher matcher=new EventController.Matcher();

    /**
     * Set by onExitConfirmed before the driver is stopped, so stopTraining leaves through
     * onBackPressed instead of toasting and offering to share; cleared again whenever a new
     * training screen is opened.
     */
    private boolean isBeingDestroyed;

    /**
     * Request code for the recipient picker opened from onChallengeAfterTrainingSelected;
     * onActivityResult turns a picked user into a challenge.
     */
    private static final int SELECT_USER_TO_CHALLENGE_REQUEST_ID=1043;

    /*
    Ricevitore utilizzato per la gestione della perdita di connessione ANT+ (USB stick).
     */

    private final BroadcastReceiver channelNotAvailableReceiver=new BroadcastReceiver() {
        // Warns only when the belt or the trainer is configured for ANT and has a non-empty
        // address, so users with other sensors are not bothered when the stick goes away.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception, including the NullPointerException from a null parameters, is
            // swallowed so a late broadcast cannot crash the activity.
            try{
                if((parameters.getBeltSensorType()== Constants.SensorType.ANT&&!TextUtils.isEmpty(parameters.getBeltAddress()))||(parameters.getTrainerSensorType()== Constants.SensorType.ANT&&!TextUtils.isEmpty(parameters.getTrainerAddress())))
                {
                    Toast.makeText(BaseTrainingControllerActivity.this,R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
                }
            }catch (Exception ignored){
            }
        }
    };

    /*
    Segmenti del programma corrente.
     */

    private final ArrayList<Program.Segment> currentProgramSegments=new ArrayList<>();

    /*
    Indice del segmento attivo.
     */

    private int activeSegment;

    /*
    Parametri utente.
     */

    private Parameters parameters;

    /**
     * Saves and reloads the last chosen album, song and video ids for the user; onCreate builds it
     * and restores the lists from it on a fresh launch.
     */
    private PlaylistParser playlistParser;

    /**
     * While true the music button goes straight to the music display instead of the playlist
     * picker; reset and MODE_SELECTED clear it so the picker is offered again in the next session.
     */
    private boolean wasPlaylistConfigured;

    /*
    Client utilizzati per la condivisione a fine allenamento.
     */

    private SharingClient facebookClient;

    private SharingClient twitterClient;

    private SharingClient googlePlusClient;

    /*
    Task utilizzato per la eliminazione di un programma.
     */

    private DeleteProgramTaskFragment deleteProgramTask;

    /*
    Task utilizzato per la eliminazione di multipli programmi.
     */

    private DeleteMultipleProgramsTaskFragment deleteMultipleProgramsTask;

    /*
    Frammento utilizzato per la gestione della lista di brani da utilizzare
    o attualmente in riproduzione.
     */

    private PlayerFragment playerFragment;

    /*
    Flag che indica se l'attività è in fase di allineamento dei programmi.
     */

    private boolean isAligningPrograms;

    /*
    Flag che indica se l'utente ha terminato regolarmente la fase di training.
     */

    private boolean hasProgramTerminatedRegularly;

    /*
    Indice che identifica il prossimo elemento del menu laterale che l'utente ha selezionato.
     */

    private int nextNavigationItemId=-1;

    /*
    Ascoltatore delle chiamate in arrivo.
     */
    private IncomingCallListener incomingCallListener;

    /*
    External data.
     */

    private ArrayList<Long> selectedAlbums=new ArrayList<>();
    /**
     * The getters below return these same list objects rather than copies; onPlaylistConfirmed
     * reads them back right after the picker confirms.
     */
    private ArrayList<Long> selectedSongs=new ArrayList<>();
    private ArrayList<Long> selectedVideos=new ArrayList<>();

    /*
    Sfida a cui l'utente partecipa.
     */

    private Challenge challenge;

    /*
    Controllo utilizzato per la visualizzazione del messaggio
    che permette all'utente di visualizzare la distanza della
    sfida.
     */

    private boolean challengeAlertShown;

    /*
    Task per la gestione della finalizzazione della sfida.
     */

    private ChallengeManagerTaskFragment challengeManagerTask;

    /*
    Template con le configurazioni dei componenti del display.
     */

    private TrainingTemplate trainingTemplate;

    /*
    Task utilizzato per la gestione integrata delle operazioni di aggiornamento
    delle impostazioni di vari parametri.
     */

    private UpdateUserSettingsTaskFragment updateUserSettingsTask;

    /*
    Indica se l'utente ha modificato il coefficiente di difficoltà
    (e quindi il livello imposto al trainer) durante l'allenamento.
     */

    private boolean difficultyCoefficientChanged;

    /*
    Ascoltatore utilizzato per la ricezione di notifiche
    riguardanti le conquiste.
     */

    private BadgeNotificationReceiver badgeNotificationReceiver;

    /*
    Ricevitore utilizzato per la ricezione di notifiche
    riguardo le sfide.
     */

    private ChallengeNotificationReceiver challengeNotificationReceiver;

    /*
    Ricevitore per la ricezione di notifiche riguardo le
    scadenze.
     */

    private LicenseExpirationReceiver licenseExpirationReceiver;

    /*
    Binder utilizzato per l'accesso al servizio di calcolo
    delle conquiste.
     */

    private BadgeService.Binder badgeServiceBinder;
    /**
     * Reloads the user and refreshes the drawer items when CheckLicenseService reports changed
     * enabled functions; it does nothing before a user has been loaded in onCreate.
     */
    private BroadcastReceiver conconiEnabledReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(user!=null)
            {
                user=UserHelper.getInstance(BaseTrainingControllerActivity.this).getUser(user.getId());
                /*
                Aggiorno la lista di elementi, in virtù della presenza del pulsante
                  "conconi".
                 */
                Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                // The drawer is found again by id and the cast is guarded, so the refresh is
                // skipped if another fragment occupies that slot.
                if(fragment instanceof NavigationDrawerFragment)
                {
                    ((NavigationDrawerFragment)fragment).refreshItems();
                }
            }
        }

    };

    /*
    Connessione con il servizio di calcolo delle conquiste.
     */

    private final ServiceConnection badgeServiceConn=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder stays null until the asynchronous bind started in onCreate completes, and
            // again after disconnection, which is why every badge check tests it before use.
            badgeServiceBinder=(BadgeService.Binder)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            badgeServiceBinder=null;
        }
    };

    /*
    Ricevitore utilizzato per la ricezione di notfiche
    di allineamento dei programmi avvenuto.
     */

    private BroadcastReceiver programsAlignedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is sent on completion of the ALIGN_PROGRAMS request started from
            // MODE_SELECTED; its exception extra is passed on as it is, null or not.
            if(Constants.Actions.PROGRAMS_ALIGNED.equals(intent.getAction()))
            {
                WsException cause=(WsException)intent.getSerializableExtra(Constants.Extras.EXCEPTION);
                onProgramsAligned(cause);
            }
        }
    };

    /*
    Ricevitore utilizzato per la ricezione di notifiche
    di upload dell'allenamento terminato.
     */

    private final BroadcastReceiver historyPostedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING.equals(intent.getAction()))
            {
                // The challenge prompt appears only when the finished record allows challenges and
                // no prompt is already shown, so a repeated broadcast does not stack two dialogs.
                if(record!=null&&record.isChallengeEnabled()&&getSupportFragmentManager().findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING)==null)
                {
                    showChallengePopup();
                }
            }
        }
    };

    /**
     * Finds each headless task fragment by tag and creates and adds it only when missing, so after
     * recreation the existing instance, with any work it is still doing, is reused instead of
     * duplicated. It must run in onCreate before any handler calls execute on these tasks. The
     * driver is only looked up here, never created, so it may stay null until initializeDriver
     * runs.
     */
    private void attachRetainedFragments() {
        FragmentManager fm=getSupportFragmentManager();
        deleteProgramTask=(DeleteProgramTaskFragment)fm.findFragmentByTag(Tags.DELETE_PROGRAM_TASK);
        if(deleteProgramTask==null)
        {
            deleteProgramTask=new DeleteProgramTaskFragment();
            fm.beginTransaction().add(deleteProgramTask,Tags.DELETE_PROGRAM_TASK).commit();
        }
        deleteMultipleProgramsTask=(DeleteMultipleProgramsTaskFragment)fm.findFragmentByTag(Tags.DELETE_MULTIPLE_PROGRAMS_TASK);
        if(deleteMultipleProgramsTask==null)
        {
            deleteMultipleProgramsTask=new DeleteMultipleProgramsTaskFragment();
            fm.beginTransaction().add(deleteMultipleProgramsTask,Tags.DELETE_MULTIPLE_PROGRAMS_TASK).commit();
        }
                // After this block playerFragment is never null, which all the music and player
                // forwarding methods below depend on.
                playerFragment=(PlayerFragment)fm.findFragmentByTag(Tags.PLAYER_FRAGMENT);
        if(playerFragment==null)
        {
            playerFragment=new PlayerFragment();
            fm.beginTransaction().add(playerFragment,Tags.PLAYER_FRAGMENT).commit();
        }
        challengeManagerTask=(ChallengeManagerTaskFragment)fm.findFragmentByTag(Tags.CHALLENGE_MANAGER_TASK);
        if(challengeManagerTask==null)
        {
            challengeManagerTask=new ChallengeManagerTaskFragment();
            fm.beginTransaction().add(challengeManagerTask,
                    Tags.CHALLENGE_MANAGER_TASK).commit();
        }
        updateUserSettingsTask=(UpdateUserSettingsTaskFragment)fm.findFragmentByTag(Tags.UPDATE_USER_SETTINGS_TASK);
        if(updateUserSettingsTask==null)
        {
            updateUserSettingsTask=new UpdateUserSettingsTaskFragment();
            fm.beginTransaction().add(updateUserSettingsTask,
                    Tags.UPDATE_USER_SETTINGS_TASK).commit();
        }
        driver=(Driver) fm.findFragmentByTag(Tags.DRIVER);
    }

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

    /**
     * Marks the playlist configured, hands songs and videos to the player and saves all three id
     * lists, then onBackPressed pops the picker through its PlaylistFragment branch before the
     * music display is pushed in its place.
     */
    @Override
    public void onPlaylistConfirmed() {
        wasPlaylistConfigured=true;
        playerFragment.refreshPlaylist(selectedSongs,selectedVideos);
        PlaylistParser.PlaylistInfo info=new PlaylistParser.PlaylistInfo(selectedAlbums,selectedSongs,selectedVideos);
        playlistParser.savePlaylist(info);
        onBackPressed();
        displayMusic();
    }

    /**
     * The new music display becomes the player's delegate so playback state reaches it, then it is
     * shown as the main content.
     */
    private void displayMusic() {
        MusicDisplayFragment musicDisplayFragment=MusicDisplayFragment.newInstance(getParameters());
        playerFragment.setDelegate(musicDisplayFragment);
        changeContent(musicDisplayFragment);
    }

    /**
     * Reverses displayMusic: the player is told the display closed and loses its delegate before
     * the screen is popped, so it stops reporting to a fragment that is going away.
     */
    private void hideMusic() {
        playerFragment.onClosed();
        playerFragment.setDelegate(null);
        onBackPressed();
    }

    @Override
    public void onMusicBackPressed() {
        Logging.verbose("Premuto indietro dalla musica");
                hideMusic();
    }

    /**
     * The player draws video onto the surface that the music display supplies once its view is
     * ready.
     */
    @Override
    public void onSurfaceLoaded(SurfaceView surfaceView) {
                playerFragment.setSurface(surfaceView);
    }

    @Override
    public void onPlaylistCanceled() {
                onBackPressed();
    }

    /**
     * Track, timing and state queries from the music display are answered by playerFragment, which
     * attachRetainedFragments guarantees to exist.
     */
    @Override
    public TrackInfo getCurrentTrackInfo() {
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
        return  playerFragment.getTotalTime();
    }

    @Override
    public int getPlayerStatus() {
        return playerFragment.getCurrentState();
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    /**
     * Leaving through the drawer during an unevaluated session asks for confirmation first and
     * parks the chosen item in nextNavigationItemId, which onBackPressed acts on once
     * mustBeEvaluated turns false. With no session open the drawer handles the item at once and
     * this activity finishes.
     */
    @Override
    public void onItemSelected(int navigationItemId) {
        if(mustBeEvaluated())
        {
            nextNavigationItemId=navigationItemId;
            DialogFragment confirmExitDialogFragment= TrainingDialogFactory.getInstance().newConfirmExitDialog();
            confirmExitDialogFragment.show(getSupportFragmentManager(),Tags.CONFIRM_EXIT_DIALOG);
        }
else {
                        navigationDrawer.handleItemSelection(navigationItemId,this);
                        finish();
                    }
    }

    /**
     * Single entry point for UI events; the matcher dispatches on the event type to a handler
     * registered in initializeMatcher, and the activity itself also routes adjustment-bar and
     * pause events through here.
     */
    @Override
    public void handleEvent(Bundle event)
    {
        matcher.process(event);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    /**
     * Driver callback that shows the connection progress dialog; onIncomingData removes it whether
     * the connection succeeded or not.
     */
    @Override
    public void onConnectionStarted() {
        showConnectionProgress();
    }

    /**
     * Driver callback once the connection yields data or fails. When started, it stores whether
     * power CTF applies, then either asks for a power offset, in which case training starts from
     * onPowerOffsetSelected, or starts training directly, and saves parameters under the user id,
     * 0 without a user. When not started it picks the failure toast by trainer sensor type: ANT
     * and ANT_FE get one of two messages depending on whether the device has the ANT feature,
     * every other type gets the Bluetooth message.
     */
    @Override
    public void onIncomingData(boolean started) {
        hideConnectionProgress();
        if(started)
        {
            if(parameters!=null){
                parameters.setPowerCTF(driver.isPowerCtf());
            }
            if(driver.mustRequestPowerOffset()) {
                requestPowerOffset();
            }
            else
            {
                startTraining();
            }
            if(parameters!=null)
            {
                long userId=user!=null?user.getId():0;
                ParametersHelper.getInstance(this).updateParameters(parameters,userId);
            }
        }
        else {
                    // A null parameters or a failing toast ends here silently, so a failed
                    // connection at worst loses its message.
                    try {
            int type=parameters.getTrainerSensorType();
                if(type==Constants.SensorType.ANT||type==Constants.SensorType.ANT_FE)
                {
                    if(AntSupportChecker.hasAntFeature(this))
                        Toast.makeText(this, R.string.message_not_running, Toast.LENGTH_LONG).show();
                    else
                    Toast.makeText(this,R.string.message_not_running_ant, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this,R.string.message_not_running_bt, Toast.LENGTH_LONG).show();
}catch (Exception e)
{

}
        }
}

    /**
     * Removes the progress dialog when present; committing an empty transaction when it is absent
     * is harmless, and exceptions such as a commit after state was saved are ignored.
     */
    private void hideConnectionProgress() {
        try {
            FragmentManager fm=getSupportFragmentManager();
            Fragment progressDialog=fm.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
            FragmentTransaction ft=fm.beginTransaction();
            if(progressDialog!=null){
                ft.remove(progressDialog);
            }
            ft.commit();
        }catch (Exception ignored)
        {

        }
    }

    /**
     * Second route into startTraining after onIncomingData: the offset is saved and flagged as
     * set, so a later session can find it, and given to the driver before training starts.
     */
    @Override
    public void onPowerOffsetSelected(int powerOffset) {
        if(parameters!=null){
            long userId=user!=null?user.getId():0;
            parameters.setPowerOffset(powerOffset);
            parameters.setHasPowerOffset(true);
            ParametersHelper.getInstance(this).updateParameters(parameters,userId);
        }
        if(driver!=null)
        {
            driver.setPowerOffset(powerOffset);
        }
        startTraining();
    }

    /**
     * Declining the offset abandons the connection rather than starting without one, so no record
     * is created.
     */
    @Override
    public void onPowerOffsetRejected() {
        if(driver!=null){
            driver.abortConnection();
        }
    }

    /**
     * The dialog opens on the stored offset, or 0 when parameters are missing; a failure to show
     * it is ignored and the connection then waits.
     */
    private void requestPowerOffset() {
        try{
            int powerOffset=0;
            if(parameters!=null){
                powerOffset=parameters.getPowerOffset();
            }
        DialogFragment powerCTFOffsetDialogFragment= TrainingDialogFactory.getInstance().newSelectPowerCTFOffsetDialogFragment(powerOffset);
        powerCTFOffsetDialogFragment.show(getSupportFragmentManager(),Tags.REQUEST_POWER_OFFSET_DIALOG);
    }catch (Exception ignored)
        {
        }

    }

    /**
     * Answer to the FTP dialog raised by START_BUTTON_PRESSED for a type 5 program with no FTP. A
     * 0 reply does nothing, leaving the connection unopened. Otherwise the FTP and modification
     * date are saved locally, synced through saveRemoteChanges, and the connection that the start
     * button skipped is opened now. With null parameters nothing happens.
     */
    @Override
    public void onFtpSelected(int ftp) {
        if(ftp==0)
        {
            return;
        }
        if(parameters!=null){
            long userId=user!=null?user.getId():0;
            parameters.setFtp(ftp);
            parameters.setModificationDate(new Date());
            ParametersHelper.getInstance(this).updateParameters(parameters,userId);
            saveRemoteChanges();
            Toast.makeText(this, R.string.message_start_pedaling, Toast.LENGTH_SHORT).show();
            driver.startConnection();
        }
    }

    /**
     * Opens a session: clears the evaluated and regular-end flags and creates the HistoryRecord
     * whose presence mustBeEvaluated, saveSample and onSampleCollected test. Weight is stored in
     * kilograms, converted when the user works in pounds. BLUETOOTH and BTLE_TRAINER sensors are
     * labelled BLE and every other type ANT. The record also gets a random internal id, OS, SDK
     * and app version and the current FTP. Finally the driver starts, the current training screen
     * is notified and the screen is kept on until stopTraining clears the flag.
     */
    private void startTraining() {
        evaluated=false;
        hasProgramTerminatedRegularly=false;
        record=new HistoryRecord();
        record.setDate(new Date());
        record.setType(currentTrainingType);
        double weight=parameters.getWeight();
        if(parameters.getWeightUnits()==Constants.WeightUnits.POUNDS)
        {
            weight= Converters.convertPoundsToKilograms(weight);
        }
        record.setWeight(weight);
        int code=0;
        Trainer trainer=getTrainer();
        if(trainer!=null)
        {
            code=trainer.getCode();
        }
        record.setTrainerCode(code);
        record.setInternalId(UUID.randomUUID().toString());
        if(parameters.getTrainerSensorType()==Constants.SensorType.BLUETOOTH||parameters.getTrainerSensorType()==Constants.SensorType.BTLE_TRAINER)
        {
            record.setConnectionType("BLE");
        }
        else
        {
            record.setConnectionType("ANT");
        }
        record.setOsType("AND");
        record.setOsVersion(Build.VERSION.SDK_INT+"");
        String appVersion= Utils.getInstance(this).getVersionName();
        record.setAppVersion(appVersion);

        /*
        Salvo l'FTP, in caso si tratti di un programma con l'FTP.
         */

        record.setFtp(getFtp());
        // Trial users may only persist level-mode sessions (type 1); for the other types the
        // record is kept in memory but nothing is written to the database, the same rule
        // saveSample and stopTraining apply.
        if(user.isInTrialMode()&&currentTrainingType!=1)
        {
            /*
            Nel caso sia in modalità trial e l'allenamento non è a livello,
            l'allenamento non viene salvato.
             */

                }
        else
        {
            long userId=user.getId();
            HistoryHelper historyHelper=HistoryHelper.getInstance(this);
            // Program sessions (type 2) also copy the program's web id, title and type into the
            // record and tie it to the program id; without a current program these stay empty
            // strings, 0 and 0.
            if(currentTrainingType!=2)
            {
                historyHelper.createHistoryRecord(record,userId);
            }else {
                String programWsId="";
                String programTitle="";
                int programType=0;
                long programId=0;
                    if(currentProgram!=null){
                            programWsId=currentProgram.getWsId();
                            programTitle=currentProgram.getName();
                            programType=currentProgram.getType();
                            programId=currentProgram.getId();
                        }
                record.setTitle(programTitle);
                record.setProgramWsId(programWsId);
                record.setProgramType(programType);
                historyHelper.createHistoryRecordForProgram(record,userId,programId);
            }
            // The id read after the create call keys the heart-rate and power zone snapshots and
            // is stored as the upload service's current history entry.
            long recordId=record.getId();
            List<HeartRateZone> heartRateZones=HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
            historyHelper.saveHrZones(heartRateZones,recordId);
            historyHelper.savePowerZones(PowerZoneHelper.getInstance(this).getPowerZones(userId),recordId);
            HistoryUploadService.saveCurrentHistoryId(recordId,this);
        }
        driver.startTraining();
        BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
        if(baseTrainingMode!=null){
            baseTrainingMode.onTrainingStarted();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns the MAIN fragment cast to the requested type when it is an instance of it, otherwise
     * null, so callers test and use a screen in one step; passing Fragment.class returns any
     * current screen.
     */
    private <T>T getContent(Class<T> type)
    {
        Fragment f=getSupportFragmentManager().findFragmentByTag(Tags.MAIN);
        if(type.isInstance(f))
        {
            return type.cast(f);
        }
        else
        {
            return null;
        }
    }

    /**
     * Driver callback for each collected sample. It forwards the sample to the current training
     * screen or music display, checks auto-pause, stores the sample, advances the trial usage
     * counter and copies calories and normalized power into the record.
     */
    @Override
    public void onSampleCollected(Bundle sample) {
        /*
        Condivido i dati del campionamento con i componenti dell'interfaccia utente
        che ne hanno bisogno.
         */
        BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
        if(baseTrainingMode!=null)
        {
            baseTrainingMode.onTrainingDataReceived(sample);
        }
        MusicDisplayFragment musicDisplayFragment=getContent(MusicDisplayFragment.class);
        if(musicDisplayFragment!=null){
            musicDisplayFragment.displayData(sample);
        }

        // Seconds without movement as reported by the driver; it stays 0 when there is no driver,
        // so auto-pause cannot fire then.
        long elapsedMillis=0;
        if(driver!=null)
        {
            elapsedMillis=driver.getSecondsSinceLastNonNullSpeeed();
        }
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        long automaticTrainingPauseSeconds=0;
        boolean isAutoPauseEnabled=false;
        // Defaults leave auto-pause off unless both the preference flag and a non-zero threshold
        // are set.
        boolean automaticTrainingPauseShown=true;
        if(sharedPreferences!=null)
        {
            isAutoPauseEnabled=sharedPreferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE,false);
            automaticTrainingPauseSeconds=sharedPreferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS,0);
            automaticTrainingPauseShown=sharedPreferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SHOWN,false);
        }
        // The test is strictly greater: with a 30 second threshold, 31 idle seconds pause but 30
        // do not. TRAINING_PAUSED is sent on every qualifying sample, while the explanatory dialog
        // appears only once ever, because its shown flag is written to preferences first.
        if(isAutoPauseEnabled&&automaticTrainingPauseSeconds!=0&&elapsedMillis>automaticTrainingPauseSeconds)
        {
            if(!automaticTrainingPauseShown)
            {
                sharedPreferences.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SHOWN,true).apply();
                try
                {
                    HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.autopausedialog_message)).show(getSupportFragmentManager(),Tags.MESSAGE_DIALOG);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_PAUSED);
            handleEvent(event);
        }
        /*
        Salvo il campionamento.
         */
        saveSample(sample);

        /*
        Aggiorno il tempo complessivo trascorso da quest'utente
        in allenamento (valido nel caso si tratti di un utente in trial).
         */
        updateTotalSecondsUsed();
        /*
        Aggiorno calorie e potenza normalizzata del record.
         */
        int calories=sample.getInt(Driver.Keys.CALORIES);
        double normalizedPower=sample.getDouble(Driver.Keys.NORMALIZED_POWER);
// Outside a session record is null and these totals are simply dropped.
if(record!=null){
        record.setCalories(calories);
        record.setNormalizedPower(normalizedPower);
}
    }

    /**
     * Copies the current heart-rate zones into parameters so the background task need not read the
     * database, then hands parameters, user and trainer to the retained update task; called after
     * local changes to FTP or display templates have been saved.
     */
    private void saveRemoteChanges() {
        /*
        Inserisco nel record dei parametri i valori attualmente corretti
         delle zone della frequenza cardiaca, da non dover nuovamente
          recuperare dal database in attività asincrona.
         */
        HeartRateZoneHelper heartRateZoneHelper=HeartRateZoneHelper.getInstance(this);
        long userId=user!=null?user.getId():0;
        List<HeartRateZone> heartRateZones=heartRateZoneHelper.getHeartRateZones(userId);
        parameters.setHrZones(heartRateZones);
        Bundle args=new Bundle();
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS,parameters);
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.USER,user);
        args.putParcelable(UpdateUserSettingsTaskFragment.Keys.TRAINER,getTrainer());
        updateUserSettingsTask.execute(args);
    }

    /**
     * Skips when no session is open or when the session is not persisted (trial user outside level
     * mode), matching startTraining. Cadence is stored as 0 when the driver marks it as calculated
     * instead of measured. Each stored sample also carries the difficulty coefficient in force at
     * that moment, so later coefficient changes show up in the history.
     */
    private void saveSample(Bundle sample) {
        if(record==null||(user.isInTrialMode()&&currentTrainingType!=1))
        {
            return;
        }
            int seconds=sample.getInt(Driver.Keys.SECONDS);
            double speed=sample.getDouble(Driver.Keys.SPEED);
            int cadence=sample.getInt(Driver.Keys.CADENCE);
            int cadenceTarget=sample.getInt(Driver.Keys.CADENCE_TARGET);
            int heartRate=sample.getInt(Driver.Keys.HEART_RATE);
            double distance=sample.getDouble(Driver.Keys.DISTANCE);
            int power=sample.getInt(Driver.Keys.POWER);
            HistoryRecord.Sample internalSample=new HistoryRecord.Sample();
            if(sample.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED))
            {
               internalSample.setCadence(0);
            }
            else
            {
                internalSample.setCadence(cadence);
            }
            internalSample.setCadenceTarget(cadenceTarget);
            internalSample.setTime(seconds);
            internalSample.setDistance(distance);
            internalSample.setHeartRate(heartRate);
            internalSample.setPower(power);
            internalSample.setSpeed(speed);
            internalSample.setDifficultyCoefficient(currentDifficultyCoefficient);

            HistoryHelper.getInstance(this).createSample(internalSample,record.getId());

    }

    /**
     * No user refuses. Level mode (1) is always allowed; other modes need a full user or a trial
     * user under the daily cap, compared in milliseconds: 599 used seconds give 599000 < 600000
     * and allow a start, 600 seconds give 600000 and refuse it.
     */
    private boolean canStartTraining() {
        if (user == null) {
            return false;
        }
        return currentTrainingType == 1 ||
                !user.isInTrialMode() || (user.getTotalSecondsUsed()*1000)< 600000L;
    }

    /**
     * Adds one to the trial user's totalSecondsUsed for each collected sample outside level mode,
     * saving after each step. Before adding, the count is zeroed when the day of year of the
     * record start differs from today's. Once the count reaches the cap the driver is stopped and
     * the renewal dialog shown; full users and level mode never count.
     */
    private void updateTotalSecondsUsed() {
        if (user != null)
        {
            if (currentTrainingType == 1) {
                return;
            }
            if (record != null && record.getDate() != null) {
                if (driver != null) {
                    if (user.isInTrialMode()) {
                        UserHelper userHelper = UserHelper.getInstance(this);
                        /*
                     Se il record è di un giorno diverso rispetto ad oggi,
                     azzero i secondi totali usati da quest'utente.
                         */
                        calendar.setTime(record.getDate());
                        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
                        calendar.setTime(new Date());
                        int day2 = calendar.get(Calendar.DAY_OF_YEAR);
                        if (day1 != day2) {
                            user.setTotalSecondsUsed(0);
                            userHelper.updateUser(user);
                        }
                        int secondsUsed = user.getTotalSecondsUsed() + 1;
                        user.setTotalSecondsUsed(secondsUsed);
                        userHelper.updateUser(user);
                        // Example: with 599 seconds used, this sample makes 600, and 600 * 1000 >=
                        // 600000 stops training.
                        if ((user.getTotalSecondsUsed()*1000) >= 600000L) {
                        driver.stopTraining();
                            String message = getString(R.string.message_trial_day_expired);
                            try {
                                TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message).show(getSupportFragmentManager(), Tags.LICENSE_RENEWAL);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the session. While mustBeEvaluated holds it marks the record evaluated, runs the
     * driver's evaluator over the stored samples, uploads and logs an event for persisted
     * sessions, updates user totals and badges, and settles any challenge. Then a normal stop
     * toasts and either offers sharing or resets, while a confirmed exit (isBeingDestroyed) leaves
     * through onBackPressed.
     */
    private void stopTraining() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
        if(baseTrainingMode!=null){
            baseTrainingMode.onTrainingStopped();
        }
    if(mustBeEvaluated())
    {
        /*
        Valuto il record ottenuto.
         */

        evaluated=true;
        if(currentProgram!=null)
        {
            // The web id is reloaded from the database instead of taken from currentProgram, whose
            // copy was captured when the program was selected.
            String wsId=ProgramHelper.getInstance(this).getProgram(currentProgram.getId()).getWsId();
            record.setProgramWsId(wsId);
        }
        Evaluator evaluator=driver.createTrainingEvaluator(record);
        evaluator.setSamples(HistoryHelper.getInstance(this).getSamples(record.getId()));
        evaluator.evaluate();
        // Same persistence rule as startTraining: only full users, or any user in level mode,
        // upload the record and log an event.
        if(!user.isInTrialMode()||currentTrainingType==1){
            Evaluator.Uploader uploader=new Evaluator.Uploader(user,record,this);
            uploader.start();
            /*
            Genero dati relativi all'evento dell'allenamento terminato.
             */

            int duration=record.getDuration();
            Event event=null;
            // Level mode (1) and power mode (0) log fixed event types with the duration; program
            // mode also records the program type as an attribute and logs nothing when no program
            // is set.
            if(currentTrainingType==1)
            {
                event=Event.Builder.builder().withType("LEVEL_MODE_EVENT").withMetric("seconds",duration).build();
                EventHelper.getInstance(getApplicationContext()).createEvent(event);
            }
            else if(currentTrainingType==0)
            {
                event=Event.Builder.builder().withType("POWER_MODE_EVENT").withMetric("seconds",duration).build();
                EventHelper.getInstance(getApplicationContext()).createEvent(event);
            }
            else
            {
                if(currentProgram!=null){
                    event=Event.Builder.builder().withType("FREE_TRAINING_EVENT").withAttribute("freeTrainingType",Integer.toString(currentProgram.getType())).withMetric("seconds",duration).build();
                    EventHelper.getInstance(getApplicationContext()).createEvent(event);
                }
            }
        }

        checkBadgeWin();
        if(challenge!=null&&record.isChallengeEnabled())
        {
            /*
            Imposto la vittoria o sconfitta della sfida.
             */

            double result=record.getDistance();
            // The distance is truncated to an int before comparing. An expired challenge is lost
            // regardless; otherwise it is won only by strictly beating the challenger: 5000.9
            // becomes 5000, which against a challenger result of 5000 loses.
            challenge.setResult((int)result);
            if(challenge.hasExpired())
            {
                challenge.setWon(false);
            }
            else if(challenge.getResult()>challenge.getChallengerResult())
            {
                challenge.setWon(true);
            }
            else
            {
                challenge.setWon(false);
            }
            /*
            Imposto che la sfida dovrebbe essere caricata al server.
             */

            challenge.setToUpload(true);
            challenge.setUploadFailureDate(null);
            ChallengeHelper challengeHelper=ChallengeHelper.getInstance(this);
            challengeHelper.updateChallenge(challenge);
            /*
            Visualizzo un messaggio alternativo per l'utente indicando se
            abbia vinto o meno la sfida.
             */

            if(challenge.isWon())
            {
                try{
                    String challengeWonMessage=getString(R.string.message_challenge_won);
                    HistoryDialogFactory.getInstance().newMessageDialogFragment(challengeWonMessage).show(getSupportFragmentManager(),Tags.MESSAGE_DIALOG);
                }catch (Exception ignored)
                {

                }
                /*
                Aggiorno il numero di sfide vinte.
                 */

                if(user!=null)
                {
                    int totalChallengesWon=user.getTotalChallengesWon()+1;
                    user.setTotalChallengesWon(totalChallengesWon);
                    UserHelper.getInstance(this).updateUser(user);
                    // The won-badge check runs only when the service is bound; otherwise it is
                    // skipped for this win.
                    if(badgeServiceBinder!=null)
                    {
                        badgeServiceBinder.checkBadges(7,totalChallengesWon);
                    }
                }
            }
            else
            {
                try{
                    String challengeLostMessage=getString(R.string.message_challenge_lost);
                    HistoryDialogFactory.getInstance().newMessageDialogFragment(challengeLostMessage).show(getSupportFragmentManager(),Tags.MESSAGE_DIALOG);
                }catch (Exception ignored)
                {
                }
            }
            /*
            Rimuovo il contrassegno di sfida dal programma.
             */

            if(currentProgram!=null&&currentProgram.isChallenge())
            {
                currentProgram.setChallenge(false);
                ProgramHelper.getInstance(this).updateProgram(currentProgram);
            }
        }
    }
        /*
        Notifico l'utente che l'allenamento è terminato.
         */

            if(!isBeingDestroyed){
                try {
                Toast toast=null;
            if(currentTrainingType!=2)
            {
                toast=Toast.makeText(this, R.string.message_training_completed, Toast.LENGTH_LONG); }
            else
            {
                toast=Toast.makeText(this, R.string.message_program_completed, Toast.LENGTH_LONG);

            };
            toast.show();
}catch (Exception ignored){

                }
            // Without a record, or with social sharing disabled, the controller resets at once;
            // otherwise the sharing dialog's choice leads to reset in onSharingTypeSelected.
            if(record!=null)
            {
                if(parameters.isSocialEnabled())
            {
                try {
                    DialogFragment selectSharingTypeDialogFragment = HistoryDialogFactory.getInstance().newSelectSharingDialogFragment();
                    selectSharingTypeDialogFragment.show(getSupportFragmentManager(), Tags.SELECT_SHARING_DIALOG);
                }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
                else
                {
                    reset();

                }}
                else
                {
                    reset();
                }}
            else
            {
                onBackPressed();
            }
    }

    /**
     * Offered only while a record exists; the user's answer comes back in
     * onChallengeAfterTrainingSelected.
     */
    private void showChallengePopup() {
        if(record!=null)
        {
            try {
                DialogFragment challengeAfterTrainingDialogFragment=TrainingDialogFactory.getInstance().newChallengeAfterTrainingDialogFragment();
                challengeAfterTrainingDialogFragment.show(getSupportFragmentManager(),Tags.CHALLENGE_AFTER_TRAINING);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the user from the database, adds this record's duration and distance, bumps the
     * counter for the training type (1 level, 0 power, 2 program; any other value bumps none),
     * saves, and then asks the badge service to check training badges when it is bound.
     */
    private void checkBadgeWin() {
        UserHelper userHelper=UserHelper.getInstance(this);
        /*
        Ricavo il riferimento aggiornato all'utente dal database.
         */
        User reloaded=userHelper.getUser(user.getId());
        long totalDuration=reloaded.getTotalDuration();
        totalDuration+=record.getDuration();
        reloaded.setTotalDuration(totalDuration);
        double totalDistance=reloaded.getTotalDistance();
        totalDistance+=record.getDistance();
        reloaded.setTotalDistance(totalDistance);
        /*
        Aggiorno in base al tipo di allenamento un contatore dedicato.
         */
        switch (currentTrainingType)
        {
            case 1:
                int totalLevelMode=reloaded.getTotalLevelMode();
                totalLevelMode+=1;
                reloaded.setTotalLevelMode(totalLevelMode);
                break;
            case 0:
                int totalPowerMode=reloaded.getTotalPowerMode();
                totalPowerMode+=1;
                reloaded.setTotalPowerMode(totalPowerMode);
                break;
            case 2:
                int totalProgramMode=reloaded.getTotalProgramMode();
                totalProgramMode+=1;
                reloaded.setTotalProgramMode(totalProgramMode);
                break;
        }
        UserHelper.getInstance(this).updateUser(reloaded);
        /*
        Effettuo il controllo delle conquiste per l'atleta.
         */

        if(badgeServiceBinder!=null)
        {
            badgeServiceBinder.checkTrainingBadges();
        }
    }

    /**
     * True exactly while a session has been started (record set) and not yet evaluated; this gates
     * exit confirmations and the evaluation block in stopTraining.
     */
    private boolean mustBeEvaluated() {
        Logging.verbose("Record: "+record+", evaluated: "+evaluated);
        return record != null && !evaluated;
    }

    /**
     * Returns the controller to idle after a session. A regular end is counted for app rating
     * first, then record and evaluated are cleared, level, power and coefficient go back to
     * defaults, challenge state and the coefficient-changed flag are cleared, the driver is
     * rebuilt and whichever mode screen is current resets itself. Clearing wasPlaylistConfigured
     * offers the picker again in the next session.
     */
    private void reset() {
        if(hasProgramTerminatedRegularly)
        {
            AppRateHelper.getInstance().addSuccessfulTraining(this,getSupportFragmentManager());
        }
        evaluated = false;
        record = null;
        /*
        Indice del segmento attivo.
         */
        activeSegment=0;
        /*
    Potenza corrente di default.
    */
        currentPower=DEFAULT_START_POWER;
        /*
Livello corrente di default.
 */
        currentLevel=0;
        // The level starts at the trainer's minimum and stays 0 only when no trainer is found.
        Trainer trainer=getTrainer();
        if(trainer!=null) {
            /*
            Imposto il livello iniziale per il trainer corrente.
             */

            currentLevel=trainer.getMinLevel();
        }
        /*
Coefficiente di difficoltà di default.
 */
        currentDifficultyCoefficient=DEFAULT_START_DIFFICULTY_COEFFICIENT;
        /*
        Imposto che si può nuovamente richiedere la musica,
        in caso l'utente effettivamente non la selezioni.
         */
        wasPlaylistConfigured=false;
        /*
        Azzero le informazioni di alcuni campi relativi alla sfida.
         */
        challenge=null;
        challengeAlertShown=false;
        difficultyCoefficientChanged=false;
        /*
        Ricreo il driver.
         */
        initializeDriver();
        LevelModeFragment levelModeFragment=getContent(LevelModeFragment.class);
        if(levelModeFragment!=null){
            levelModeFragment.reset();
        }
        ProgramModeFragment programModeFragment=getContent(ProgramModeFragment.class);
        if(programModeFragment!=null){
            programModeFragment.reset();
        }
        PowerModeFragment powerModeFragment=getContent(PowerModeFragment.class);
        if(powerModeFragment!=null){
            powerModeFragment.reset();
        }
    }


    /**
     * Handles back in priority order: a music or playlist screen pops; visible help is hidden;
     * leaving a training screen releases the player and continues; an editor with unsaved changes
     * asks to save and stops; in the program list an open folder is cleared. Then an unevaluated
     * session asks for exit confirmation; otherwise a parked drawer choice runs and finishes, or
     * one back-stack entry is popped.
     */
    @Override
    public void onBackPressed() {
        Fragment content=getContent(Fragment.class);
        if(content instanceof MusicDisplayFragment||content instanceof PlaylistFragment)
        {
           getSupportFragmentManager().popBackStack();
           return;
        }
        if(isShowingHelp())
        {
            hideHelp();
            return;
        }
        if((content instanceof LevelModeFragment)||(content instanceof PowerModeFragment)||(content instanceof ProgramModeFragment))
        {
            playerFragment.release();
        }
        if(content instanceof EditProgramFragment)
        {
            EditProgramFragment editProgramFragment=(EditProgramFragment)content;
            if(editProgramFragment.needsSaving()){
                editProgramFragment.askSave();
                return;
            }
        }
        // Backing out of a folder view removes the folder from the search criteria, so the list is
        // no longer filtered by it.
        if(currentProgramSearchCriteria!=null)
        {
            String currentFolder=currentProgramSearchCriteria.getFolder();
            if(content instanceof ProgramListFragment)
            {
                if(!TextUtils.isEmpty(currentFolder))
                {
                    currentProgramSearchCriteria.setFolder(null);
                }
            }
        }
        if (mustBeEvaluated()) {
            try {
                DialogFragment confirmExitDialogFragment = TrainingDialogFactory.getInstance().newConfirmExitDialog();
                confirmExitDialogFragment.show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // -1 means no drawer choice is pending.
            if (nextNavigationItemId != -1) {
                navigationDrawer.handleItemSelection(nextNavigationItemId, this);
                finish();
            } else {
                if (hasProgramTerminatedRegularly&&record!=null) {
                    AppRateHelper.getInstance().addSuccessfulTraining(this, getSupportFragmentManager());
                }
                FragmentManager fm = getSupportFragmentManager();
                try {
                    // With one entry or none left, super.onBackPressed takes over, popping that
                    // entry or finishing when the stack is empty.
                    if (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStack();
                    } else {
                        super.onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The trainer is read from the database on every call, by the user's trainer id or 0 without a
     * user, so callers always see the current choice.
     */
    @Override
    public Trainer getTrainer() {
        TrainerHelper trainerHelper=TrainerHelper.getInstance(this);
        return trainerHelper.getTrainer(user!=null?user.getTrainerId():0);
    }

    @Override
    public int getLevel() {
        return currentLevel;
    }

    @Override
    public int getPower() {
        return currentPower;
    }

    @Override
    public int getProgramType() {
        return currentProgram!=null?currentProgram.getType():0;
    }

    @Override
    public String getCurrentFolderName() {
        return currentProgramSearchCriteria!=null?currentProgramSearchCriteria.getFolder():null;
    }

    @Override
    public int getFtp() {
        return parameters!=null?parameters.getFtp():0;
    }

    /**
     * Searches with the current criteria and the user's distance units, kilometres when parameters
     * are missing.
     */
    @Override
    public List<Program> getPrograms() {
        long userId=user!=null?user.getId():0;
        ProgramHelper programHelper=ProgramHelper.getInstance(this);
        int distanceUnits= Constants.DistanceUnits.KILOMETERS;
                if(parameters!=null){
                    distanceUnits=parameters.getDistanceUnits();
                }
        return programHelper.searchPrograms(userId,currentProgramSearchCriteria,distanceUnits);
    }

    @Override
    public List<Program.Segment> getSegments(Program p) {
        ProgramHelper programHelper=ProgramHelper.getInstance(this);
        return programHelper.getAllSegments(p.getId());
    }

    @Override
    public Program getProgram() {
        return currentProgram;
    }

    /**
     * Page indexes the training screen shows: a custom template adds page 0 in front and program
     * mode adds page 3. Program mode with a template gives 0,1,2,3; level mode without one gives
     * 1,2.
     */
    @Override
    public int[] getPageOrder() {
                /*
        Guardo se è attivo un template di visualizzazione dei dati.
         */
        if(trainingTemplate!=null)
        {
            if(currentTrainingType!=2)
            {
                return new int[]{0,1,2};
            }
            else
            {
                return new int[]{0,1,2,3};
            }
        }
        if(currentTrainingType!=2)
        {
            return new int[]{1,2};
        }
        else
        {
            return new int[]{1,2,3};
        }
    }

    @Override
    public int getTrainingType() {
        return currentTrainingType;
    }

    /**
     * A session counts as a challenge exactly while a challenge is attached, from the launching
     * intent or from restored state; reset clears it.
     */
    @Override
    public boolean isChallengeMode() {
        return challenge!=null;
    }

    @Override
    public int getCurrentProgramType() {
        return currentProgramSearchCriteria!=null?currentProgramSearchCriteria.getType():0;
    }

    @Override
    public TrainingTemplate getTrainingTemplate() {
        return trainingTemplate;
    }

    /**
     * Builds a driver for the current parameters, user, trainer and training type, swaps it in as
     * the DRIVER fragment, removing any earlier one in the same transaction, and initializes it
     * with the application context. With no trainer it warns and finishes instead, leaving the old
     * driver in place.
     */
    private void initializeDriver() {
        Trainer t = getTrainer();
        if (t == null) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
            finish();
            return;
        }
        driver = DriverFactory.getInstance().createDriver(parameters, user, t, currentTrainingType);
        /*
        Se è già presente un driver lo rimuovo.
         */
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment existingDriver = fm.findFragmentByTag(Tags.DRIVER);
            FragmentTransaction ft = fm.beginTransaction();
            if (existingDriver != null) {
                ft.remove(existingDriver);
            }
            ft.add((Fragment) driver, Tags.DRIVER).commit();
        } catch (Exception ignored) {
        }
        // initialize runs even when the commit above threw, because that exception is swallowed.
        driver.initialize(getApplicationContext());
    }

    /**
     * Handles results from the challenge-recipient picker and the custom display wizard; the
     * Facebook client and the navigation drawer are handed every result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_USER_TO_CHALLENGE_REQUEST_ID)
        {

            // A picked recipient, with a trainer and a finished record, becomes a challenge sent
            // through the retained task with action 1; only program-mode records carry the program
            // web id and the truncated distance as the challenger result. Cancelling the picker
            // resets the controller, while a result without a recipient leaves it as it is.
            if (resultCode == RESULT_OK) {
                Trainer trainer = getTrainer();
                User recipient = data.getParcelableExtra(Constants.Extras.USER);
                if (recipient != null) {
                    if (trainer != null) {
                        if(record!=null){
                            /*
                            Genero la sfida.
                             */

                            Challenge challenge=new Challenge();
                            challenge.setUserWsId(recipient.getWsId());
                            challenge.setTrainerCode(trainer.getCode());
                            if(record.getType()==2)
                            {
                                challenge.setProgramWsId(record.getProgramWsId());
                                challenge.setChallengerResult((int)record.getDistance());
                            }
                            Bundle args=new Bundle();
                            args.putInt(ChallengeManagerTaskFragment.Keys.ACTION, 1);
                            args.putParcelable(ChallengeManagerTaskFragment.Keys.USER,user);
                            args.putParcelable(ChallengeManagerTaskFragment.Keys.CHALLENGE,challenge);
                            // onChallengeLaunched reports the outcome and resets the controller.
                            challengeManagerTask.execute(args);
                        }
                    }
                }
            } else {
                reset();
            }
        }
// A confirmed wizard result replaces the display template; cancelling keeps the current one.
if(requestCode==REQUEST_CODE_CUSTOM_DISPLAY_CONFIGURATION)
{
    if(resultCode==RESULT_OK)
    {
        TrainingTemplate trainingTemplate=data.getParcelableExtra(CustomDisplayWizardControllerActivity.EXTRA_CUSTOM_DISPLAY_CONFIGURATION);
        changeCustomDisplayConfiguration(trainingTemplate);
    }
}
        facebookClient.onActivityResult(requestCode,resultCode,data);
        navigationDrawer.handleActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.onAttach before the activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Loads user and parameters by the user id stored in preferences, then builds sharing clients,
     * the drawer, the matcher and the retained fragments before either starting fresh or restoring
     * from StateFragment. initializeMatcher must precede the fresh-start branch, which may
     * dispatch PROGRAM_SELECTED at once. Receivers are created here but registered only in
     * onResume; the badge service is bound here and unbound in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
        Se sono presenti metadati li estraggo correttamente.
         */

        Bundle state = StateFragment.getState(this);
        // 0 when no user id has been stored.
        long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.SharedPreferences.USER_ID, 0L);
        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_base_training_controller);
        UserHelper userHelper = UserHelper.getInstance(this);
        user = userHelper.getUser(userId);
        /*
        Recupero i parametri del profilo corrente.
         */
        ParametersHelper parametersHelper = ParametersHelper.getInstance(this);
        parameters = parametersHelper.getParameters(userId);
        SharingClient.DefaultFactory factory = SharingClient.DefaultFactory.getInstance();
        facebookClient = factory.createFacebookClient(this, user);
        twitterClient = factory.createTwitterClient(this, (WebView) findViewById(R.id.twitter_webview), user);
        googlePlusClient = factory.createGooglePlusClient(this, user);
        playlistParser = new PlaylistParser(user, this);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().
                findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 7);
        initializeMatcher();
        attachRetainedFragments();

        /*
        Se non esistono metadati imposto di default il primo controller.
         */
        if (state == null) {
            /*
            Gestisco la ricezione di un intento mediante cui è stato avviato questo
            controller, in quanto deve avviare una sfida.
             */
            Intent intent = getIntent();
            // A START_CHALLENGE launch goes straight to program mode with the challenge's program;
            // when the challenge or its program is missing the mode list opens instead.
            if (intent != null && Constants.Actions.START_CHALLENGE.equals(intent.getAction())) {
                challenge = intent.getParcelableExtra(Constants.Extras.CHALLENGE);
                if (challenge == null) {
                    changeContent(ModeListFragment.newInstance());
                } else {
                    ProgramHelper programHelper = ProgramHelper.getInstance(this);
                    String wsId = challenge.getProgramWsId();
                    Program p = programHelper.getProgram(wsId, userId);
                    if (p != null) {
                        currentTrainingType = 2;
                        wasPlaylistConfigured = false;
                        isBeingDestroyed=false;
                        Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_SELECTED);
                        event.putParcelable(BaseTrainingController.Keys.PROGRAM, p);
                        handleEvent(event);
                    }
                    else
                    {
                        changeContent(ModeListFragment.newInstance());
                    }
                }
            } else {
                // An ordinary launch opens the intro screen.
                changeContent(BaseTrainingIntroFragment.newInstance());
            }
            currentLevel=0;
            Trainer trainer=getTrainer();
            if(trainer!=null) {
                /*
                Imposto il livello iniziale per il trainer corrente.
                 */

                currentLevel=trainer.getMinLevel();
            }
            currentDifficultyCoefficient=DEFAULT_START_DIFFICULTY_COEFFICIENT;
            currentPower=DEFAULT_START_POWER;
            /*
            Ripristino l'insieme di musica caricato per ultimo.
             */
            PlaylistParser.PlaylistInfo playlistInfo=playlistParser.loadPlaylist();
            if(playlistInfo!=null){
                selectedAlbums.addAll(playlistInfo.getAlbumIds());
                selectedSongs.addAll(playlistInfo.getSongIds());
                selectedVideos.addAll(playlistInfo.getVideoIds());
            }
                // Search criteria are created only on a fresh launch; on recreation they come from
                // the saved state.
                currentProgramSearchCriteria=new ProgramSearchCriteria();
        }
            else {
                // Restores each field written by onSaveInstanceState under the same key. Segments
                // and the long arrays are copied into the existing lists, so the list objects
                // already returned by the getters stay the same.
                record=state.getParcelable(Keys.RECORD);
                currentLevel=state.getInt(Keys.CURRENT_LEVEL);
                currentPower=state.getInt(Keys.CURRENT_POWER);
                currentDifficultyCoefficient=state.getInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT);
                currentTrainingType=state.getInt(Keys.CURRENT_TRAINING_TYPE);
                evaluated= state.getBoolean(Keys.EVALUATED);
                isBeingDestroyed=state.getBoolean(Keys.IS_BEING_DESTROYED);
                currentProgram=(Program)state.getParcelable(Keys.CURRENT_PROGRAM);
                ArrayList<Program.Segment> segs=state.getParcelableArrayList(Keys.CURRENT_PROGRAM_SEGMENTS);
                currentProgramSegments.clear();
                if(segs!=null){
                    currentProgramSegments.addAll(segs);
                }
                activeSegment=state.getInt(Keys.ACTIVE_SEGMENT);
                wasPlaylistConfigured=state.getBoolean(Keys.WAS_PLAYLIST_CONFIGURED);
                isAligningPrograms=state.getBoolean(Keys.IS_ALIGNING_PROGRAMS);
                hasProgramTerminatedRegularly=state.getBoolean(Keys.HAS_PROGRAM_TERMINATED_REGULARLY);
                challenge=(Challenge)state.getParcelable(Keys.CHALLENGE);
                challengeAlertShown=state.getBoolean(Keys.CHALLENGE_ALERT_SHOWN);
                nextNavigationItemId=state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
                difficultyCoefficientChanged=state.getBoolean(Keys.DIFFICULTY_COEFFICIENT_CHANGED);
                trainingTemplate=(TrainingTemplate)state.getParcelable(Keys.CUSTOM_DISPLAY_CONFIGURATION);
                currentProgramSearchCriteria=(ProgramSearchCriteria)state.getParcelable(Keys.CURRENT_SEARCH_CRITERIA);
                long[] albums=state.getLongArray(Keys.SELECTED_ALBUMS);
                if(albums!=null)
                {
                    List<Long> l=new ArrayList<>(albums.length);
                    for (long album : albums) {
                        l.add(album);
                    }
                    selectedAlbums.addAll(l);
                }
                long[] songs=state.getLongArray(Keys.SELECTED_SONGS);
                if(songs!=null)
                {
                    List<Long> l=new ArrayList<>(songs.length);
                    for (long song : songs) {
                        l.add(song);
                    }
                    selectedSongs.addAll(l);
                }
                long[] videos=state.getLongArray(Keys.SELECTED_VIDEOS);
                if(videos!=null)
                {
                    List<Long> l=new ArrayList<>(videos.length);
                    for (long video : videos) {
                        l.add(video);
                    }
                    selectedVideos.addAll(l);
                }
            }
            /*
            Creo il ricevitore per la ricezione di notifiche riguardanti badge appena
            conquistati.
             */

            badgeNotificationReceiver=new BadgeNotificationReceiver(this);
            /*
            Creo il ricevitore per la ricezione di notifiche
            di scadenza di riferimento all'utente corrente.
             */
            licenseExpirationReceiver=new LicenseExpirationReceiver(this);
            /*
            Creo il ricevitore per la gestione di notifiche
            di ricezione di una nuova sfida.
             */

            challengeNotificationReceiver=new ChallengeNotificationReceiver(this);
        /*
        Avvio il componente preposto al calcolo delle conquiste.
         */

            Intent badgeIntent=new Intent(this,BadgeService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
            // badgeServiceConn, so it may still be null for early sessions.
            bindService(badgeIntent,badgeServiceConn,BIND_AUTO_CREATE);
        /*
        Configuro il meccanismo di intercettamento delle chiamate.
         */

            incomingCallListener=IncomingCallListener.newInstance(this);
            // On an incoming call, an open and unpaused session is paused when the user enabled
            // the call-pause preference; it dispatches TRAINING_PAUSED so the same handler as the
            // UI runs.
            incomingCallListener.setDelegate(new IncomingCallListener.Delegate() {
                @Override
                public void onIncomingCall() {
                    SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(BaseTrainingControllerActivity.this);
                    boolean mustPauseOnIncomingCall=false;
                    if(sharedPreferences!=null)
                    {
                        mustPauseOnIncomingCall=sharedPreferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL,false);
                    }
                    if(mustPauseOnIncomingCall&&record!=null&&driver!=null&&!driver.isPaused())
                    {
                        Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_PAUSED);
                        handleEvent(event);

                    }
                }
            });
            incomingCallListener.attach();
        }

    /**
     * Reloads the user from the database so values changed while the activity was stopped are
     * picked up.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(user!=null){
            /*
            Ricarico l'utente dal database.
             */
            UserHelper userHelper=UserHelper.getInstance(this);
            user=userHelper.getUser(user.getId());
        }
    }

    /**
     * Releases what onCreate acquired: the badge service binding and the call listener.
     */
    @Override
    protected void onDestroy() {
        unbindService(badgeServiceConn);
        if(incomingCallListener!=null)
        {
            incomingCallListener.detach();
            incomingCallListener=null;
        }
        super.onDestroy();
    }

    /**
     * Hides the debug view and shows content as the MAIN fragment. The first screen is added
     * without a back-stack entry; later ones replace it and are pushed under BACKSTACK, so back
     * returns to the previous screen. Exceptions, such as a commit after state was saved, are
     * printed and the change is dropped.
     */
    private void changeContent(Fragment content)
        {
        findViewById(R.id.debug_scroll_view).setVisibility(View.GONE);
        try
        {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentByTag(Tags.MAIN)==null) {
            ft.add(R.id.content_frame, content, Tags.MAIN);
        }
        else {
            ft.replace(R.id.content_frame, content, Tags.MAIN).addToBackStack(BACKSTACK);
        }
        ft.commit();
        }catch (Exception e)
        {
        e.printStackTrace();
        }
        }

    /**
     * Registers one handler per event type; UI fragments reach this activity only through these
     * handlers via handleEvent.
     */
    private void initializeMatcher() {
        matcher.add(BaseTrainingController.Events.MODE_SELECTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Stores the chosen training type and picks the first saved template whose mode
                // matches: program (2) maps to mode 3, power (0) to mode 0, anything else to mode
                // 1. When parameters carry no template list the previous template is kept.
                currentTrainingType = event.getInt(BaseTrainingController.Keys.TRAINING_TYPE);
                wasPlaylistConfigured = false;
                /*
                Ricavo l'elenco di template di training presenti nei parametri.
                 */

                List<TrainingTemplate> list=parameters!=null?parameters.getTrainingTemplates():null;
                if(list!=null)
                {
                    trainingTemplate=null;
                    int mode;
                    if(currentTrainingType==2)
                    {
                        mode=3;
                    }
                    else if(currentTrainingType==0)
                    {
                        mode=0;
                    }
                    else
                    {
                        mode=1;
                    }
                    /*
                    Cerco ora nella lista di template il primo che presenti la
                    modalità corretta.
                     */
                    for(TrainingTemplate t:list)
                    {
                        if(t.getMode()==mode)
                        {
                            trainingTemplate=t;
                            break;
                        }
                    }
                }
                Utils utils = Utils.getInstance(BaseTrainingControllerActivity.this);
                // Program mode needs a configured user; otherwise the handler returns before
                // opening any screen.
                if (currentTrainingType == 2 && utils != null && !utils.isConfigured(user)) {
                    return;
                }
                if (user == null) {
                    return;
                }
                // Level mode is open to everyone; power and program mode show the unlock dialog to
                // trial users instead of opening.
                if (currentTrainingType == 1) {
                    initializeDriver();
                    LevelModeFragment levelModeFragment = LevelModeFragment.newInstance(user.getId());
                    changeContent(levelModeFragment);
                    isBeingDestroyed = false;
                } else if (currentTrainingType == 0) {
                    if (user.isInTrialMode()) {
                        try {
                            DialogFragment appUnlockDialog = PremiumDialogFactory.getInstance().newAppUnlockDialogFragment();
                            appUnlockDialog.show(getSupportFragmentManager(), "APP_UNLOCK_DIALOG");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        initializeDriver();
                        PowerModeFragment powerModeFragment = PowerModeFragment.newInstance(user.getId());
                        changeContent(powerModeFragment);
                        isBeingDestroyed = false;
                    }
                } else if (currentTrainingType == 2) {
                    if (user.isInTrialMode()) {
                        try {
                            DialogFragment appUnlockDialog = PremiumDialogFactory.getInstance().newAppUnlockDialogFragment();
                            appUnlockDialog.show(getSupportFragmentManager(), "APP_UNLOCK_DIALOG");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        /*
                        Avvio l'allineamento dei programmi verso il server.
                         */

                        Intent intent = new Intent(BaseTrainingControllerActivity.this, ProgramUploadService.class);
                        intent.setAction(Constants.Actions.ALIGN_PROGRAMS);
                        startService(intent);
                        isAligningPrograms = true;
                        isBeingDestroyed = false;
                        ProgramTypeSelectFragment programTrainingSelectFragment = ProgramTypeSelectFragment.newInstance();
                        changeContent(programTrainingSelectFragment);
                    }
                }
            }
        }).add(BaseTrainingController.Events.BACK, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                onBackPressed();
            }
        }).add(BaseTrainingController.Events.START_BUTTON_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // When the trial cap allows, the driver connection opens, except for a type 5
                // program with no FTP, where the FTP dialog appears and onFtpSelected opens the
                // connection. A refused start shows the trial-expired renewal dialog.
                if (canStartTraining()) {
                    if(currentTrainingType==2&&currentProgram!=null&&
                            (currentProgram.getType()== 5&&parameters.getFtp()==0))
                    {
                        try {

                            DialogFragment SelectFtpDialogFragment= TrainingDialogFactory.getInstance().newSelectFtpDialogFragment(1,500);
                            SelectFtpDialogFragment.show(getSupportFragmentManager(), Tags.SELECT_FTP_DIALOG);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(BaseTrainingControllerActivity.this, R.string.message_start_pedaling, Toast.LENGTH_SHORT).show();
                        driver.startConnection();
                    }
                } else {
                     try {
            String trialExpiredMessage=getString(R.string.message_trial_day_expired);
            TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(trialExpiredMessage).show(getSupportFragmentManager(),Tags.LICENSE_RENEWAL);
        } catch (Exception e) {
                e.printStackTrace();
            }
                }
            }
        }).add(BaseTrainingController.Events.STOP_BUTTON_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Only asks for confirmation; onTrainingExitConfirmed does the stopping.
                DialogFragment dialogFragment = TrainingDialogFactory.getInstance().newConfirmTrainingExitDialog();
                try {
                    dialogFragment.show(getSupportFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                } catch (Exception ignored) {
                }
            }
        }).add(BaseTrainingController.Events.LEVEL_CHANGED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // The level, power and coefficient handlers only store the new value, which the
                // getters return; they do not talk to the driver.
                int level = event.getInt(BaseTrainingController.Keys.CURRENT_LEVEL);
                currentLevel = level;
                Logging.verbose("Aggiornato valore di livello corrente: " + level);
            }
        }).add(BaseTrainingController.Events.POWER_CHANGED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                int power = event.getInt(BaseTrainingController.Keys.CURRENT_POWER);
                currentPower = power;
                Logging.verbose("Aggiornato valore di potenza corrente: " + power);
            }
        }).add(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                int difficultyCoefficient = event.getInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT);
                currentDifficultyCoefficient = difficultyCoefficient;
                // Records that the coefficient was changed during the session; reset clears it.
                difficultyCoefficientChanged=true;
                Logging.verbose("Aggiornato valore del coefficiente di difficoltà: " + difficultyCoefficient);
            }
        }).add(BaseTrainingController.Events.PROGRAM_DELETE_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                Program p = event.getParcelable(BaseTrainingController.Keys.PROGRAM);
                if (p == null) {
                    return;
                }
                // Programs with a web id are deleted on the server first through the retained
                // task, which reports to onProgramDeleted; local-only programs are deleted at
                // once.
                if (!TextUtils.isEmpty(p.getWsId())) {
                    Bundle args = new Bundle();
                    args.putParcelable(DeleteProgramTaskFragment.Keys.USER, user);
                    args.putParcelable(DeleteProgramTaskFragment.Keys.PROGRAM, p);
                    deleteProgramTask.execute(args);
                } else {
                    deleteProgram(p);
                }
            }
        }).add(BaseTrainingController.Events.PROGRAM_DELETE_FOLDER_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                String folderName = event.getString(BaseTrainingController.Keys.VALUE);
                ProgramHelper programHelper = ProgramHelper.getInstance(BaseTrainingControllerActivity.this);
                long userId = user != null ? user.getId() : 0;
                // Collects all of the user's programs in the folder and deletes them in one
                // retained task; onProgramsDeleted completes the local side.
                List<Program> programs = programHelper.getByFolder(userId, folderName);
                ArrayList<Program> foldersPrograms = new ArrayList<>(programs);
                Bundle args = new Bundle();
                args.putParcelableArrayList(DeleteMultipleProgramsTaskFragment.Keys.PROGRAMS, foldersPrograms);
                args.putParcelable(DeleteMultipleProgramsTaskFragment.Keys.USER, user);
                deleteMultipleProgramsTask.execute(args);
            }
        }).add(BaseTrainingController.Events.PROGRAM_SELECTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Requires a configured user. The program is stored, its segments reloaded from
                // the database, a fresh driver built and the program screen opened; for a type 5
                // program without a positive FTP a warning appears at once, ahead of the start
                // button.
                if (!(Utils.getInstance(BaseTrainingControllerActivity.this)).isConfigured(user)) {
                    return;
                }
                Program program = event.getParcelable(BaseTrainingController.Keys.PROGRAM);
                currentProgram = program;
                ProgramHelper programHelper = ProgramHelper.getInstance(BaseTrainingControllerActivity.this);
                currentProgramSegments.clear();
                if (program != null) {
                    long id = program.getId();
                    List<Program.Segment> segs = programHelper.getAllSegments(id);
                    currentProgramSegments.addAll(segs);
                }
                initializeDriver();
                ProgramModeFragment programModeFragment = ProgramModeFragment.newInstance(user.getId());
                changeContent(programModeFragment);
                isBeingDestroyed = false;
                if(currentProgram.getType()==5)
                {
                    if(parameters!=null&&parameters.getFtp()<=0) {
                        /*
                        Avviso l'utente della necessità di inserimento dell'FTP.
                         */

                        HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.message_missing_ftp)).show(getSupportFragmentManager(), Tags.MESSAGE_DIALOG);
                    }
                }
            }
        }).add(BaseTrainingController.Events.PROGRAM_EDIT_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                Program program = (Program) event.getParcelable(BaseTrainingController.Keys.PROGRAM);
                if (program == null) {
                    return;
                }
                // Opens the editor for the program with the current type filter, 0 without
                // criteria.
                EditProgramFragment editProgramFragment = EditProgramFragment.newInstance(program.getId(), currentProgramSearchCriteria != null ? currentProgramSearchCriteria.getType() : 0);
                changeContent(editProgramFragment);
            }
        }).add(BaseTrainingController.Events.PROGRAM_ADD_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                EditProgramFragment editProgramFragment = EditProgramFragment.newInstance(currentProgramSearchCriteria != null ? currentProgramSearchCriteria.getType() : 0);
                changeContent(editProgramFragment);
            }
        }).add(BaseTrainingController.Events.PROGRAM_SAVE_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                ProgramHelper programHelper = ProgramHelper.getInstance(BaseTrainingControllerActivity.this);
                Program program = event.getParcelable(BaseTrainingController.Keys.PROGRAM);
                if (program == null) {
                    return;
                }
                // Marks the program modified and not uploaded. A new program (id 0) is created; an
                // existing one takes its latest web id from the database, is updated and loses all
                // segments. Either way the event's segments are then inserted, so saving replaces
                // the segment list instead of merging it.
                program.setModifyDate(new Date());
                program.setUploaded(false);
                ArrayList<Program.Segment> segments = event.getParcelableArrayList(BaseTrainingController.Keys.SEGMENTS);
                if (program.getId() == 0) {
                    programHelper.createProgram(program, user.getId());
                } else {
                    String wsId = programHelper.getLatestWsId(program.getId());
                    program.setWsId(wsId);
                    programHelper.updateProgram(program);
                    programHelper.deleteAllSegments(program.getId());
                }
                programHelper.createSegmentBatch(segments, program.getId());
            }
        }).add(BaseTrainingController.Events.PROGRAM_SEARCH, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {

            }
        }).add(BaseTrainingController.Events.MUSIC_BUTTON_PRESSED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Needs both storage permissions; if any is missing they are requested and
                // onRequestPermissionsResult continues with the same choice between picker and
                // music display.
                String[] permissions={Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()};
                Utils utils=Utils.getInstance(BaseTrainingControllerActivity.this);
                if(!utils.hasPermissions(permissions))
                {
                    ActivityCompat.requestPermissions(BaseTrainingControllerActivity.this,permissions,REQUEST_ID_PERMISSIONS);
                }else
                {
                    if(!wasPlaylistConfigured)
                    {
                        PlaylistFragment playlistFragment=PlaylistFragment.newInstance();
                        changeContent(playlistFragment);
                    }else
                    {
                        displayMusic();
                    }
                }
            }
        }).add(BaseTrainingController.Events.HELP_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                              Fragment f=getContent(Fragment.class);
              Fragment helpFragment;
              // Picks help for the current screen in order: program list, either editor, intro,
              // then FTP help when the current program is type 5, else general training help given
              // the settings-button margin of a training screen. The v2 editor is named in full
              // because EditProgramFragment here is the v3 class.
              if(f instanceof ProgramListFragment)
              {
                  helpFragment=HelpProgramListFragment.newInstance();
              }else if(f instanceof com.torritix.myetraining.v2.basetraining.programmode.EditProgramFragment)
              {
                  helpFragment=HelpProgramEditFragment.newInstance();
              }
              else if(f instanceof EditProgramFragment)
              {
                  helpFragment=HelpEditProgramFragment.newInstance();
              }
              else if(f instanceof  BaseTrainingIntroFragment)
              {
                  helpFragment=HelpBaseTrainingIntroFragment.newInstance();
              }
              else if(currentProgram!=null&&currentProgram.getType()== 5)
              {
                  helpFragment=HelpBaseTrainingFtpFragment.newInstance();
              }
                    else
                  {
                      int rightMargin=0;
                      if(f instanceof BaseTrainingMode)
                      {
                          rightMargin=((BaseTrainingMode)f).getTrainerSettingsButtonTabletRightMargin();
                      }
                      helpFragment=HelpBaseTrainingFragment.newInstance(rightMargin);
              }
              showHelp(helpFragment);
            }
        }).add(BaseTrainingController.Events.HELP_DISMISSED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                hideHelp();
            }
        }).add(BaseTrainingController.Events.TRAINING_PAUSED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Pause and resume go to the driver and the current training screen; either may be
                // absent, and each is skipped then.
                if(driver!=null)
                {
                    driver.pauseTraining();
                }
                BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
                if(baseTrainingMode!=null)
                {
                    baseTrainingMode.onTrainingPaused();
                }
            }
        }).add(BaseTrainingController.Events.TRAINING_RESUMED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                if(driver!=null)
                {
                    driver.resumeTraining();
                }
                BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
                if(baseTrainingMode!=null)
                {
                    baseTrainingMode.onTrainingResumed();
                }
            }
        }).add(BaseTrainingController.Events.CUSTOM_DISPLAY_CONFIGURATION_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
        Intent intent=new Intent(BaseTrainingControllerActivity.this, CustomDisplayWizardControllerActivity.class);
        // Training type maps to the wizard's mode as in MODE_SELECTED for types 0, 1 and 2 (power
        // 0, level 1, program 3); the result returns in onActivityResult.
        int mode=0;
        switch(currentTrainingType)
        {
            case 1:
                mode=1;
                break;
            case 2:
                mode=3;
                break;

        }
        intent.putExtra(CustomDisplayWizardControllerActivity.EXTRA_TRAINING_MODE,mode);
        startActivityForResult(intent,REQUEST_CODE_CUSTOM_DISPLAY_CONFIGURATION);
            }
        }).add(BaseTrainingController.Events.SETTINGS_DIALOG_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                /*
                Mostro l'interfaccia di regolazione dei parametri del trainer
                se l'evento ne permette la gestione.
                 */
                if(currentTrainingType!=1||canChangeLevel())
                {
                    if(!isChallengeMode())
                    {
                        try
                        {
                            DialogFragment trainerAdjustmentBarDialogFragment=TrainingDialogFactory.getInstance().newTrainerAdjustmentBarDialogFragment(currentLevel,currentPower,currentDifficultyCoefficient,currentTrainingType,getTrainer());
                            trainerAdjustmentBarDialogFragment.show(getSupportFragmentManager(),Tags.TRAINER_ADJUSTMENT_BAR_DIALOG);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).add(BaseTrainingController.Events.PROGRAM_TYPE_FILTER_CHANGED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Updates the type in the criteria and refreshes the list in place; it expects the
                // program list to be the current screen.
                int type = event.getInt(BaseTrainingController.Keys.VALUE);
                if (currentProgramSearchCriteria != null) {
                    currentProgramSearchCriteria.setType(type);
                }
                ProgramListFragment programListFragment = getContent(ProgramListFragment.class);
                programListFragment.refresh();
            }
        }).add(BaseTrainingController.Events.PROGRAM_TYPE_SELECTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Sets the type and opens a new program list for it.
                int type = event.getInt(BaseTrainingController.Keys.VALUE);
                if (currentProgramSearchCriteria != null) {
                    currentProgramSearchCriteria.setType(type);
                }
                ProgramListFragment programListFragment = ProgramListFragment.newInstance();
                changeContent(programListFragment);
            }
        }).add(BaseTrainingController.Events.FOLDER_SELECTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Sets the folder in the criteria and opens a list for it; onBackPressed clears
                // the folder again.
                String name = event.getString(BaseTrainingController.Keys.VALUE);
                if (currentProgramSearchCriteria != null) {
                    currentProgramSearchCriteria.setFolder(name);
                }
                ProgramListFragment programListFragment = ProgramListFragment.newInstance(true);
                changeContent(programListFragment);
            }
        }).add(BaseTrainingController.Events.SEARCH_REQUESTED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // Opens the filter screen on the current criteria; a search from it arrives as
                // SEARCH_TRIGGERED.
                ProgramFilterFragment programFilterFragment = ProgramFilterFragment.newInstance(currentProgramSearchCriteria);
                changeContent(programFilterFragment);
            }
        }).add(BaseTrainingController.Events.SEARCH_TRIGGERED, new EventController.Handler() {
            @Override
            public void handle(Bundle event) {
                // The query replaces the criteria, and the results go to the list only when it is
                // the current screen.
                ProgramSearchCriteria criteria = event.getParcelable(BaseTrainingController.Keys.QUERY);
                currentProgramSearchCriteria = criteria;
                ProgramHelper programHelper = ProgramHelper.getInstance(BaseTrainingControllerActivity.this);
                long userId = user != null ? user.getId() : 0;
                int distanceUnits = Constants.DistanceUnits.KILOMETERS;
                if (parameters != null) {
                    distanceUnits = parameters.getDistanceUnits();
                }
                List<Program> selectProgram = programHelper.searchPrograms(userId, currentProgramSearchCriteria, distanceUnits);
                ProgramListFragment programListFragment = getContent(ProgramListFragment.class);
                if (programListFragment != null) {
                    programListFragment.refresh(selectProgram);

                }
            }
        });
    }

    /**
     * False when no trainer is found.
     */
    private boolean canChangeLevel() {
        Trainer trainer=getTrainer();
        return trainer!=null&&trainer.canChangeLevel();
    }

    /**
     * Applies a template from the wizard and stores it per mode in parameters (program 3, power 0,
     * level 1). A non-null template overwrites the field types and index of the saved one for that
     * mode or is appended; null removes the saved one for that mode. Parameters are then saved
     * locally and remotely and the current training screen redraws.
     */
    private void changeCustomDisplayConfiguration(TrainingTemplate trainingTemplate) {
        this.trainingTemplate=trainingTemplate;
        int mode;
        if(currentTrainingType==2)
        {
            mode=3;
        }
        else if(currentTrainingType==0)
        {
            mode=0;
        }
        else
        {
            mode=1;
        }
        TrainingTemplate toRemove=null;
       if(trainingTemplate!=null)
       {
           /*
           Salvo il template selezionato, analizzando eventuali template precedentemente salvati.
            */
           if(parameters.getTrainingTemplates()==null)
           {
               parameters.setTrainingTemplates(new ArrayList<TrainingTemplate>());
           }
           for(TrainingTemplate t:parameters.getTrainingTemplates())
           {
               if(t.getMode()==mode)
               {
                   toRemove=t;
                   break;
               }
           }
           /*
           Se ho trovato un template, ne salvo correttamente il contenuto, altrimenti lo aggiungo all'elenco.
            */
           if(toRemove!=null)
           {
               // Updating the existing entry in place keeps at most one template per mode in the
               // list.
               toRemove.setFieldTypes(trainingTemplate.getFieldTypes());
               toRemove.setTemplateIndex(trainingTemplate.getTemplateIndex());
           }
           else
           {
               parameters.getTrainingTemplates().add(trainingTemplate);
           }
       }else
       {
           /*
           Elimino il template precedentemente configurato per la modalità selezionata.
            */

           if(parameters.getTrainingTemplates()!=null)
           {
               for(TrainingTemplate t:parameters.getTrainingTemplates())
               {
                   if(t.getMode()==mode)
                   {
                       toRemove=t;
                       break;
                   }
               }
               /*
               Se ho trovato un template precedentemente salvato, posso quindi eliminarlo
               e salvare il parametro dei template.
                */
               if(toRemove!=null)
               {
                   parameters.getTrainingTemplates().remove(toRemove);

               }
           }
       }
        long userId=user!=null?user.getId():0;
        parameters.setModificationDate(new Date());
        ParametersHelper.getInstance(this).updateParameters(parameters,userId);
        saveRemoteChanges();
        BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
        if(baseTrainingMode!=null)
        {
            baseTrainingMode.onCustomDisplayConfigurationChanged();
        }
    }

    /**
     * Help is added over the current screen rather than replacing it and is pushed to the back
     * stack, so hideHelp or back pops just the help.
     */
    private void showHelp(Fragment helpFragment) {
        try
        {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame,helpFragment,Tags.HELP).addToBackStack(BACKSTACK).commit();
        }catch (Exception e)
        {
        e.printStackTrace();
        }
        }

    private void hideHelp()
        {
        try
        {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top entry, which is the help when it was the last thing pushed.
        if(fm.getBackStackEntryCount() >= 1) {
        fm.popBackStack();
        }
        }catch (Exception e)
        {
        e.printStackTrace();
        }

        }

    private boolean isShowingHelp() {
        Fragment helpFragment=getSupportFragmentManager().findFragmentByTag(Tags.HELP);
        return helpFragment!=null;
    }

    /**
     * Local delete: segments first, then the program, then the list drops the row when it is
     * shown.
     */
    private void deleteProgram(Program p) {
        long id = p.getId();
        ProgramHelper programHelper = ProgramHelper.getInstance(this);
        programHelper.deleteAllSegments(id);
        programHelper.deleteProgram(p);
        ProgramListFragment programListFragment = getContent(ProgramListFragment.class);
        if (programListFragment != null) {
            programListFragment.onProgramDeleted(id);
        }
    }

    private void showConnectionProgress() {
        try {
            DialogFragment DialogFragment=TrainingDialogFactory.getInstance().newConnectionProgressDialogFragment();
            DialogFragment.show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
        } catch (Exception ignored) {
        }
    }

    /**
     * Confirmed leave during a session: isBeingDestroyed is set first so the stop path exits
     * through onBackPressed instead of offering to share.
     */
    @Override
    public void onExitConfirmed() {
        isBeingDestroyed=true;
        if(driver!=null)
        {
            driver.stopTraining();
        }
    }

    /**
     * Confirmed stop from the stop button: the stop path runs normally, ending in sharing or
     * reset.
     */
    @Override
    public void onTrainingExitConfirmed() {
        driver.stopTraining();
    }

    @Override
    public void onConnectionAborted() {
        driver.abortConnection();
    }

    @Override
    public void onSharingTypeSelected(int type) {
        // Publishes the summary to network 0, 1 or 2 as in the switch; other values and a null or
        // empty message publish nothing. Afterwards the controller resets unless exiting or the
        // challenge prompt is up, whose answer resets instead.
        String message = getSocialMessage();
        if (!TextUtils.isEmpty(message)) {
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
        /*
        Se non è visualizzata la richiesta di sfida dopo l'allenamento,
        ripristino lo stato del controller.
         */

        if(!isBeingDestroyed)
        {
            Fragment f=getSupportFragmentManager().findFragmentByTag(Tags.CHALLENGE_AFTER_TRAINING);
            if(f==null)
            {
                reset();
            }
        }
    }

    @Override
    public void onGoToPremiumSelected() {
        // Opens the premium item through the drawer and closes this screen.
        navigationDrawer.handleItemSelection(NavigationDrawerFragment.Items.PREMIUM, this);
        finish();
    }

    @Override
    protected void onPause() {
        // Unregisters everything onResume registered; each local unregister is wrapped so a
        // receiver that is not registered cannot abort the rest.
        LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(this);
        try {
            lbm.unregisterReceiver(channelNotAvailableReceiver);
        } catch (Exception ignored) {
        }
        /*
        Deregistro il ricevitore per il controllo dell'allineamento
        dei programmi.
         */
        try
        {
        lbm.unregisterReceiver(programsAlignedReceiver);
        }catch (Exception ignored){}
       /*
       Deregistro il ricevitore in grado di intercettare upload avvenuti degli allenamenti.
        */

        try
        {
            lbm.unregisterReceiver(historyPostedReceiver);
        }catch (Exception ignored)
        {

        }
try {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
}catch (Exception e)
        {
            e.printStackTrace();
        }
        /*
        Deregistro il ricevitore per la gestione delle nuove conquiste.
         */

        badgeNotificationReceiver.unregister();
        /*
        Deregistro un ricevitore utilizzato per l'ascolto delle scadenze.
         */

        licenseExpirationReceiver.unregister();
        /*
        Deregistro il ricevitore per la ricezione di notifiche di ricezione di una sfida.
         */

        challengeNotificationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        /*
        Registro il ricevitore per la gestione dello stato del ricevitore USB
        del trainer o della cintura.
         */

        LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(this);
        // Local broadcasts only; onPause removes every receiver registered here.
        lbm.registerReceiver(channelNotAvailableReceiver,new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE));
        /*
        Registro il ricevitore per l'ascolto della conclusione del task di allineamento
        dei singoli programmi.
         */

        lbm.registerReceiver(programsAlignedReceiver,new IntentFilter(Constants.Actions.PROGRAMS_ALIGNED));
        /*
        Registro un ricevitore per l'ascolto di caricamenti dei singoli allenamenti in
        background.
         */

        lbm.registerReceiver(historyPostedReceiver,new IntentFilter(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING));
        /*
    Registro il ricevitore per la gestione degli aggiornamenti relativi alla funzionalità "conconi".
     */

        lbm.registerReceiver(conconiEnabledReceiver,new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
        /*
        Registro il ricevitore per la gestione delle
        conquiste.
         */

        badgeNotificationReceiver.register();
        /*
        Registro il ricevitore per la gestione delle scadenze.
         */

        licenseExpirationReceiver.register();
        /*
        Registro il ricevitore per la gestione della ricezione di una nuova sfida.
         */

        challengeNotificationReceiver.register();
        /*
        Se esiste una sfida, avviso l'utente della distanza della stessa
        in modo da poterla raggiungere.
         */

        if(challenge!=null&&!challengeAlertShown)
        {
            // Shown once per challenge, with the flag kept in state. The challenger result is
            // divided by 1000 and labelled in km, or converted and labelled in miles; 12345 gives
            // 12.345 km with the #.### pattern.
            challengeAlertShown=true;
            double distance=challenge.getChallengerResult();
            distance/=1000;
            String append="";
            append=getString(R.string.unit_km);
            if(parameters.getDistanceUnits()==Constants.DistanceUnits.MILES)
            {
                distance=Converters.convertKilometersToMiles(distance);
                append=getString(R.string.unit_miles);
            }
            String result=new DecimalFormat("#.###").format(distance)+append;
            String message=getString(R.string.message_challenge_distance)+" "+result;
            ChallengeDialogFactory.getInstance().newMessageDialogFragment(message).show(getSupportFragmentManager(),Tags.CHALLENGE_MESSAGE_DIALOG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case REQUEST_ID_PERMISSIONS:
                Utils utils = Utils.getInstance(this);
                // After the grant the music flow continues as in MUSIC_BUTTON_PRESSED; a denial
                // does nothing.
                if (utils.checkPermissionResults(grantResults))
                {
                    if(!wasPlaylistConfigured)
                    {
                        PlaylistFragment playlistFragment=PlaylistFragment.newInstance();
                        changeContent(playlistFragment);
                    }
                    else
                    {
                        displayMusic();
                    }
                }
                break;
        }
    }

    /**
     * Writes all session fields into a bundle kept by StateFragment rather than into outState;
     * onCreate reads them with the same keys. The id lists are unboxed into long arrays, empty
     * when the lists are empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle toSave=new Bundle();
        toSave.putParcelable(Keys.RECORD,record);
        toSave.putInt(Keys.CURRENT_LEVEL,currentLevel);
        toSave.putInt(Keys.CURRENT_POWER,currentPower);
        toSave.putInt(Keys.CURRENT_DIFFICULTY_COEFFICIENT,currentDifficultyCoefficient);
        toSave.putBoolean(Keys.EVALUATED,evaluated);
        toSave.putInt(Keys.CURRENT_TRAINING_TYPE,currentTrainingType);
        toSave.putBoolean(Keys.IS_BEING_DESTROYED,isBeingDestroyed);
        toSave.putParcelable(Keys.CURRENT_PROGRAM,currentProgram);
        toSave.putParcelableArrayList(Keys.CURRENT_PROGRAM_SEGMENTS,currentProgramSegments);
        toSave.putInt(Keys.ACTIVE_SEGMENT,activeSegment);
        toSave.putBoolean(Keys.WAS_PLAYLIST_CONFIGURED,wasPlaylistConfigured);
        toSave.putBoolean(Keys.IS_ALIGNING_PROGRAMS,isAligningPrograms);
        toSave.putBoolean(Keys.HAS_PROGRAM_TERMINATED_REGULARLY,hasProgramTerminatedRegularly);
        toSave.putParcelable(Keys.CHALLENGE,challenge);
        toSave.putBoolean(Keys.CHALLENGE_ALERT_SHOWN,challengeAlertShown);
        toSave.putInt(Keys.NEXT_NAVIGATION_ITEM_ID,nextNavigationItemId);
        toSave.putBoolean(Keys.DIFFICULTY_COEFFICIENT_CHANGED,difficultyCoefficientChanged);
        toSave.putParcelable(Keys.CUSTOM_DISPLAY_CONFIGURATION,trainingTemplate);
        toSave.putParcelable(Keys.CURRENT_SEARCH_CRITERIA,currentProgramSearchCriteria);
        long[] data=new long[selectedAlbums.size()];
        for(int i=0;i<selectedAlbums.size();++i)
        {
            data[i]=selectedAlbums.get(i);
        }
        toSave.putLongArray(Keys.SELECTED_ALBUMS,data);
        data=new long[selectedSongs.size()];
        for(int i=0;i<selectedSongs.size();++i)
        {
            data[i]=selectedSongs.get(i);
        }
        toSave.putLongArray(Keys.SELECTED_SONGS,data);
        data=new long[selectedVideos.size()];
        for(int i=0;i<selectedVideos.size();++i)
        {
            data[i]=selectedVideos.get(i);

        }
        toSave.putLongArray(Keys.SELECTED_VIDEOS,data);
        StateFragment.saveState(toSave,this);

    }

    /**
     * Speed is divided by 1.60934 for miles and the duration is given in whole minutes by integer
     * division, so 125 seconds give 2. A missing string resource gives null, which
     * onSharingTypeSelected treats as nothing to publish.
     */
    private String getSocialMessage() {
        if (record == null) {
            return null;
        }
        try {
            String mString = "";
            double speed = 0.0;
            if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                mString = getResources().getString(R.string.unit_miles_h);
                speed = record.getAverageSpeed() / 1.60934;
            } else {
                mString = getResources().getString(R.string.unit_km_h);
                speed = record.getAverageSpeed();
            }
            int trainingTime = (record != null ? record.getDuration() / 60 : 0);
            return getResources().getString(R.string.message_social_base_training, trainingTime, speed, mString);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void onLog(String message, String fileName) {
        // Driver log lines are written at debug level.
        Logging.debug(message);

    }



    @Override
    public int getDifficultyCoefficient() {
        return currentDifficultyCoefficient;
    }

    @Override
    public List<Program.Segment> getSegments() {
        return currentProgramSegments;
    }

    /**
     * The driver reports the program's end, regular or not; the flag decides whether reset and
     * onBackPressed count it for app rating.
     */
    @Override
    public void onProgramTerminated(boolean regularly) {
        /*
        Segnalo il termine regolare di un allenamento a programma.
         */
        hasProgramTerminatedRegularly=regularly;
        /*
        Concludo lo stesso qualsiasi sia il motivo.
         */
        stopTraining();
    }

    /**
     * Non-program sessions always count as a regular end; for programs the flag set by
     * onProgramTerminated is kept.
     */
    @Override
    public void onTrainingStopped() {
        if(currentTrainingType!=2)
        {
            hasProgramTerminatedRegularly=true;
        }
        stopTraining();
    }

    @Override
    public void onSegmentChanged(int segment) {
        /*
        Mostro un avviso di cambiamento di segmento all'utente.
         */
         final MediaPlayer mp=MediaPlayer.create(this,R.raw.beep);
        // The beep player releases itself on completion. The toast shows the 1-based segment out
        // of the total: index 2 of 5 segments reads as 3 and 5.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                mp.reset();
                mp.release();
            }
        });
        mp.start();
        String message=getString(R.string.message_program_starting_segment,(segment+1),currentProgramSegments.size());
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
        activeSegment=segment;
    }

    /**
     * Runs on the alignment broadcast, success or failure alike: re-enables program features,
     * recomputes the program averages and refreshes the list when shown.
     */
    private void onProgramsAligned(WsException cause) {
        if(cause!=null){
            cause.printStackTrace();
        }
        /*
        Abilito nuovamente le funzionalità relative ai singoli programmi.
         */

        isAligningPrograms=false;
        long userId=user!=null?user.getId():0;
        /*
        Aggiorno le medie dei singoli programmi.
         */
        DatabaseFacade facade=DatabaseFacade.getInstance(this);
        facade.updateAverages(userId);
        /*
        Visualizzo la lista aggiornata dei singoli programmi.
         */

        ProgramListFragment programListFragment=getContent(ProgramListFragment.class);
        if(programListFragment!=null){
            programListFragment.hideProgress();
            programListFragment.refresh();
        }

    }

    @Override
    public int getActiveSegment() {
        return activeSegment;
    }

    @Override
    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public void onProgramDeleted(Program program, WsException cause) {
        ProgramListFragment pf=getContent(ProgramListFragment.class);
        if(pf!=null)
        {
            pf.hideProgress();
        }
        // Deletes locally when the server succeeded or answered 404, the HTTP status for a
        // resource not found; other errors keep the local copy.
        if(cause==null||cause.getStatusCode()==404)
        {
            deleteProgram(program);
        }
    }

    @Override
    public void onProgramsDeleted(List<Program> programs) {
        ProgramListFragment pf=getContent(ProgramListFragment.class);
        /*
        Nascondo l'indicatore di attesa, in quanto l'operazione di
        eliminazione è terminata.
         */

        if(pf!=null)
        {
            pf.hideProgress();
        }
        // Each returned program is deleted locally and the list refreshed once at the end.
        for(Program p:programs)
        {
            deleteProgram(p);
        }
        if(pf!=null)
        {
            pf.refresh();
        }
        /*
        Notifico l'utente che ha correttamente eliminato
        la directory dei programmi.
         */
        try {
            Toast.makeText(this, R.string.message_program_folder_deleted, Toast.LENGTH_LONG).show();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAligning() {
        return isAligningPrograms;
    }

    @Override
    public void onGoToReceivedChallengesSelected() {
        // Opens the received challenges and closes this screen.
        Intent intent=new Intent(this,ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES,true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onChallengeAfterTrainingSelected(boolean toChallenge) {
        // Yes opens the recipient picker, answered in onActivityResult; no resets the controller.
        if(toChallenge)
        {
            Intent intent=new Intent(this,ChallengeControllerActivity.class);
            intent.putExtra(ChallengeControllerActivity.EXTRA_TO_SELECT_USER,true);
            startActivityForResult(intent,SELECT_USER_TO_CHALLENGE_REQUEST_ID);
        }
        else
        {
            reset();
        }
    }

    @Override
    public void onProgramDeleteStarted() {
        ProgramListFragment pf=getContent(ProgramListFragment.class);
        if(pf!=null)
        {
            pf.showProgress();
        }
    }

    @Override
    public void onProgramsDeleteStarted() {
        ProgramListFragment pf=getContent(ProgramListFragment.class);
        if(pf!=null)
        {
            pf.showProgress();
        }
    }

    @Override
    public void onChallengeOperationStarted() {

    }

    /**
     * A failure toast prefers the server's message over the default text; success increments the
     * launched count, saves it and runs the badge check when bound. Both paths end in reset.
     */
    @Override
    public void onChallengeLaunched(Challenge c, WsException cause) {
        /*
        Se il lancio della sfida non è riuscito, lo comunico all'utente, altrimenti
        notifico l'avvenuto lancio della stessa.
         */
        if(cause!=null)
        {
            try {
                String message = getString(R.string.message_challenge_launch_failed);
                Toast.makeText(this, TextUtils.isEmpty(cause.getMessage()) ? message : cause.getMessage(), Toast.LENGTH_LONG).show();
            }catch (Exception ignored)
            {

            }
        }
        else
        {
            /*
            Notifico il lancio avvenuto correttamente.
             */

            try {
                Toast.makeText(this, R.string.challenge_launched, Toast.LENGTH_LONG).show();
            }catch (Exception ignored){}
            if (user != null) {
                int challengesLaunched = user.getTotalChallengesLaunched() + 1;
                user.setTotalChallengesLaunched(challengesLaunched);
                UserHelper.getInstance(this).updateUser(user);
                /*
                Verifico il verificarsi della possibilità dell'assegnazione della conquista.
                 */
                if(badgeServiceBinder!=null)
                {
                    badgeServiceBinder.checkBadges(6,challengesLaunched);
                }
            }
        }
        /*
        Ripristino lo stato del controller, dato che
        l'operazione di sfida è del tutto conclusa.
         */
        reset();
    }

    @Override
    public void onChallengeAccepted(Challenge challenge, WsException cause) {

    }

    @Override
    public void onChallengeRejected(Challenge challenge, WsException cause) {

    }

    @Override
    public void onAdjustmentBarValueChanged(int newValue) {
        // Routes the bar's value by mode: program mode without level control changes the
        // coefficient; level mode the level; program mode with a level-capable trainer of type 1
        // the level, otherwise the coefficient; power mode the power. Each change goes through
        // handleEvent so the registered handlers run, then the bar redraws.
        if(currentTrainingType==2&&!canChangeLevel())
        {

            Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
            event.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT,newValue);
            handleEvent(event);
        }
        else if(currentTrainingType==1) {
            Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
            event.putInt(BaseTrainingController.Keys.CURRENT_LEVEL,newValue);
            handleEvent(event);
}else if(currentTrainingType==2)
        {
            /*
            Con un trainer di tipo 1 che consente la regolazione modifico il livello,
            altrimenti il coefficiente di difficoltà.
             */

            Trainer trainer=getTrainer();
            if(trainer!=null&&trainer.getType()==1&&canChangeLevel()) {
                Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                event.putInt(BaseTrainingController.Keys.CURRENT_LEVEL,newValue);
                handleEvent(event);

            }
            else
            {
                Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
                event.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT,newValue);
                handleEvent(event);
            }

        }
        else if(currentTrainingType==0){
            Bundle event=BaseTrainingController.Events.make(BaseTrainingController.Events.POWER_CHANGED);
            event.putInt(BaseTrainingController.Keys.CURRENT_POWER,newValue);
            handleEvent(event);
        }
        /*
        Aggiorno immediatamente il display.
         */

        BaseTrainingMode baseTrainingMode=getContent(BaseTrainingMode.class);
        if(baseTrainingMode!=null)
        {
            baseTrainingMode.refreshTrainerAdjustmentBar();

        }
    }

    @Override
    public void onUnlockSelected() {
                // finish only schedules the close, so the premium screen is still started by the
                // lines after it.
                finish();
                Intent intent=new Intent(this, PremiumControllerActivity.class);
                startActivity(intent);
    }
}
