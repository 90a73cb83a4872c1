package com.torritix.myetraining.v3.settings;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.task.CheckIssueTaskFragment;
import com.torritix.myetraining.task.DeleteAccountTaskFragment;
import com.torritix.myetraining.task.GetTrainersTaskFragment;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.LoadCountriesTaskFragment;
import com.torritix.myetraining.task.LoadProvincesTaskFragment;
import com.torritix.myetraining.task.RealMapExportTaskFragment;
import com.torritix.myetraining.task.SensorScanTaskFragment;
import com.torritix.myetraining.task.UpdateProfileImageTaskFragment;
import com.torritix.myetraining.task.UpdateUserDataTaskFragment;
import com.torritix.myetraining.task.UpdateUserPasswordTaskFragment;
import com.torritix.myetraining.task.UpdateUserSettingsTaskFragment;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings host activity. It keeps the shared state (user, parameters, countries, provinces,
 * trainers), owns the retained task and manager fragments, and receives the callbacks of dialogs
 * and tasks. It passes the results on to the main fragment and to the profile or trainer fragment
 * nested inside it. Each of these fragments may be absent, and then that step is skipped.
 */
public class UnifiedSettingsControllerActivity extends FragmentActivity
        implements SettingsController,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        SensorScanTaskFragment.Callbacks,
        SettingsDialogFactory.AdvancedSettingsDialogCallbacks,
        SettingsDialogFactory.CalibrationDialogCallbacks,
        SerialHelpFragment.SerialHelpCallacks,
        ChallengeNotificationFragment.Callbacks,
        CheckIssueTaskFragment.Callbacks,
        SettingsDialogFactory.FoundTrainerDialogCallbacks,
        CalibrationManager.Delegate,
        SettingsDialogFactory.AutoCalibrationDialogCallbacks,
        RealMapRWManager.Delegate,
        TrainingDialogFactory.TrainingDialogCallbacks,
        LogOverlayFragment.Delegate,
        RealMapExportTaskFragment.Callbacks,
        PercentCircularProgressDialog.Callbacks,
        SettingsDialogFactory.SmoothingDialogCallbacks,
        SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks,
        PMLManager.Delegate,
        SettingsDialogFactory.PmlConfigureDialogCallbacks,
        GetUserDataTaskFragment.Callbacks,
        SettingsDialogFactory.ConfirmDialogCallbacks,
        LoadCountriesTaskFragment.Callbacks,
        LoadProvincesTaskFragment.Delegate,
        ProfileDialogFactory.DeleteAccountCallbacks,
        DeleteAccountTaskFragment.Callbacks,
        UpdateUserDataTaskFragment.Callbacks,
        UpdateProfileImageTaskFragment.Callbacks,
        SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks,
        SettingsDialogFactory.ChangePasswordDialogCallbacks,
        UpdateUserPasswordTaskFragment.Callbacks,
        GetTrainersTaskFragment.Callbacks,
        WholeEepromReadManager.Delegate,
        HistoryDialogFactory.MessageDialogCallbacks {

    // Every entry that changeContent pushes uses this one name, so back stack entries cannot be
    // told apart by name.
    private static final String BACKSTACK = UnifiedSettingsControllerActivity.class.getName() + ".backstack";

    private User user;
    private Parameters parameters;
    private final ArrayList<Country> countries = new ArrayList<>();
    private final ArrayList<Province> provinces = new ArrayList<>();
    // Set while the profile has unsaved edits. The quit dialog clears it only when the user
    // discards them.
    private boolean profileDataDirty;
    // -1 means no pending move. -2 means there is no target section and the screen goes back
    // instead. Any other value is passed to goToSection.
    private int profileDataDirtySectionToGo = -1;
    // If this is set and the file exists when user data is saved, it is uploaded as the next step.
    private File newPictureFile;
    private ArrayList<UpgradoTrainer> upgradoTrainers = new ArrayList<>();

    // TASK E MANAGER RETAINED
    private SensorScanTaskFragment sensorScanTask;
    // These stay null until attachRetainedFragments runs. Callbacks that call execute on them
    // assume it has run.
    private UpdateUserSettingsTaskFragment updateUserSettingsTask;
    private UpdateUserDataTaskFragment updateUserDataTask;
    private GetUserDataTaskFragment getUserDataTask;
    private CheckIssueTaskFragment checkIssueTask;
    private RealMapRWManager mapRWManager;
    private RealMapExportTaskFragment realMapExportTaskFragment;
    private PMLManager pmlManager;
    private WholeEepromReadManager eepromReadManager;
    private UpdateUserPasswordTaskFragment updateUserPasswordTask;
    private LoadCountriesTaskFragment loadCountriesTask;
    private LoadProvincesTaskFragment loadProvincesTaskFragment;
    private DeleteAccountTaskFragment deleteAccountTask;
    private UpdateProfileImageTaskFragment updateProfileImageTask;
    private GetTrainersTaskFragment getTrainersTask;

    // -1 means no redirect. A value of 0 or more is used once, when the "CompleteFirstTimeFields"
    // message is dismissed.
    private int sectionToRedirectToIfIncomplete = -1;

    // #####################################
    // # LoadCountriesTaskFragment.Callbacks
    // #####################################

    @Override
    public void onCountriesLoaded(List<Country> countries) {
        // The list is replaced, not appended to. ArrayList.addAll throws on a null argument, so
        // unlike the provinces callback a null list is not accepted here.
        this.countries.clear();
        this.countries.addAll(countries);
    }

    // ###################################
    // # LoadProvincesTaskFragment.Delegate
    // ###################################

    @Override
    public void onProvincesLoaded(List<Province> provinces) {
        // The list is cleared first, so a null result leaves it empty rather than stale. The
        // profile fragment is then refreshed, if it is showing.
        this.provinces.clear();

        if (provinces != null) {
            this.provinces.addAll(provinces);
        }

        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);

            if (profileFragment != null) {
                profileFragment.refresh();
            }
        }
    }

    // #######################################
    // # DeleteAccountTaskFragment.Callbacks #
    // #######################################

    @Override
    public void onAccountDeleted(boolean success) {
        // Progress is hidden for any outcome. Only a successful deletion logs out; after a failure
        // the user stays on the screen.
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            mainFragment.hideProgress();
        }

        if (success) {
            logout();
        }
    }

    // ##############################################
    // # ProfileDialogFactory.DeleteAccountCallbacks #
    // ##############################################

    @Override
    public void onDeleteAccountConfirmed(boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // L'utente ha confermato l'eliminazione, procedo con le operazioni necessarie
        // mostro il progresso nel main fragment e lancio il task per l'eliminazione dell'account
        if (deleteAccountTask != null && user != null) {
            UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

            if (mainFragment != null) {
                mainFragment.showProgress();
            }
            Bundle args = new Bundle();
            args.putParcelable(DeleteAccountTaskFragment.Keys.USER, user);
            deleteAccountTask.execute(args);
        }
    }

    // #######################################
    // # UpdateUserDataTaskFragment.Callbacks #
    // #######################################

    @Override
    public void onUserDataUpdated(User user) {
        Logging.verbose("Dati dell'utente aggiornati");
        // The returned user is stored first. endEditing then runs exactly once in this chain: here
        // when there is no picture, otherwise in one of the profile image callbacks.
        UserHelper.getInstance(this).updateUser(user);

        // se ho una nuova foto profilo la carico
        if (newPictureFile != null && newPictureFile.exists()) {
            Bundle args = new Bundle();
            // The upload is built from the stored user field, not from the instance this callback
            // received.
            args.putParcelable(UpdateProfileImageTaskFragment.Keys.USER, this.user);
            args.putSerializable(UpdateProfileImageTaskFragment.Keys.PICTURE, newPictureFile);
            updateProfileImageTask.execute(args);
        } else {
            // ho terminato le operazioni perché non ho una nuova immagine profilo
            endEditing(true);
        }
    }

    @Override
    public void onUserDataUpdateFailed(WsException exception) {

        // The exception may be null. The edit still ends as a failure.
        if (exception != null) {
            exception.printStackTrace();
        }

        Logging.warning("Impossibile aggiornare i dati dell'utente");
        endEditing(false);
    }

    // ####################################
    // # UpdateProfileImageTaskFragment.Callbacks    #
    // ####################################

    @Override
    public void onProfileImageUpdated(File picture) {
        Logging.verbose("Aggiornata immagine profilo");
        // delete the old picture if exists
        String realPath = user.getPicturePath();
        if (!TextUtils.isEmpty(realPath)) {
            File file = new File(realPath);

            if (file.exists()) {
                if (!file.delete()) {
                    Logging.warning("Unable to delete image");
                }
            }
        }

        // save new picture path
        user.setPicturePath(picture.getPath());
        UserHelper.getInstance(this).updateUser(user);
        endEditing(true);
    }

    @Override
    public void onProfileImageUpdateFailed() {
        Logging.warning("Impossibile aggiornare immagine profilo");
        endEditing(false);
    }

    // ###############################################################################
    // # SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks     #
    // ###############################################################################

    @Override
    public void onQuitProfileSectionSelected(boolean save) {
        // L'utente ha dati del profilo editati che non ha salvato.
        // Entra in questo metodo quando ha risposto alla domanda se vuole salvare o no.
        // Se vuole salvare forzo il salvataggio nel fragment del profilo,
        // altrimenti scarto le modifiche e vado nella sezione scelta (o torno indietro).
            if (save) {

                UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);
                    if (profileFragment != null) {
                        profileFragment.forceSave();
                    }
                }
            } else {
                // caso in cui non voglio salvare i dati
                profileDataDirty = false;

                // -2 indica che non ho una sezione in cui andare
                if (profileDataDirtySectionToGo != -2) {
                    UnifiedSettingsMainFragment mainFragment  = getContent(UnifiedSettingsMainFragment.class);
                    if (mainFragment != null) {
                        mainFragment.goToSection(profileDataDirtySectionToGo);
                    }

                    // This is reset so that a later discard does not move to the same section
                    // again. In the -2 branch the value is left as it is.
                    profileDataDirtySectionToGo = -1;
                } else {
                    // non ho una sezione in cui andare, torno indietro
                    onBackPressed();
                }
            }

    }

    // #########################################################
    // # SettingsDialogFactory.ChangePasswordDialogCallbacks   #
    // #########################################################

    @Override
    public void onPasswordChangeConfirmed(User user, String oldPassword) {
        // l'istanza di User con la nuova password viene passata al task
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.showProgress();
        }
        Bundle args = new Bundle();
        args.putParcelable(UpdateUserPasswordTaskFragment.Keys.USER, user);
        args.putString(UpdateUserPasswordTaskFragment.Keys.OLD_PASSWORD, this.user.getPassword());
        updateUserPasswordTask.execute(args);
    }

    // ####################################
    // # UpdateUserPasswordTaskFragment.Callbacks    #
    // ####################################

    @Override
    public void onPasswordUpdated(User user) {
        Logging.verbose("Password cambiata correttamente");
        // Only the password is copied from the returned user into the stored instance, and that
        // instance is what gets persisted.
        this.user.setPassword(user.getPassword());
        UserHelper.getInstance(this).updateUser(this.user);
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.hideProgress();
        }
    }

    @Override
    public void onPasswordUpdateFailed(User user, String oldPassword) {
        // On failure the stored user is left unchanged and only the progress indicator is hidden.
        Logging.warning("Impossibile cambiare la password");
        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
        if (mainFragment != null) {
            mainFragment.hideProgress();
        }
    }

    // ####################################
    // # GetTrainersTaskFragment.Callbacks    #
    // ####################################
    @Override
    public void onTrainersLoaded(List<UpgradoTrainer> trainers) {
        if (trainers != null) {
            // The trainers are added to the existing list. A null result only triggers the
            // refresh.
            upgradoTrainers.addAll(trainers);
        }

        UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);

        if (mainFragment != null) {
            UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);

            if (trainerFragment != null) {
                trainerFragment.refresh();
            }
        }


    }

    // #################################
    // # HistoryDialogFactory.MessageDialogCallbacks #
    // #################################
    @Override
    public void onMessageDismissed(String tag) {
        // Controllo che sia una dialog per me, poi se devo muovere l'utente di sezione
        // lo faccio
        if ("CompleteFirstTimeFields".equals(tag)) {
            // Only the dialog tagged "CompleteFirstTimeFields" can move the user, and only when a
            // section was recorded. Other tags are ignored.
            if (sectionToRedirectToIfIncomplete >= 0) {
                UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    mainFragment.moveToSection(sectionToRedirectToIfIncomplete);
                }
                // This is reset so that a later dismissal of the same dialog does not redirect
                // again.
                sectionToRedirectToIfIncomplete = -1;
            }
        }
    }

    // #######ATTACH RETAIN FRAGM#########

    // fa il bind dei task
    private void attachRetainedFragments()
    {
        // For each tag, reuse the fragment the FragmentManager already holds, and create one only
        // if none is found. After recreation, work that is running keeps its instance and no
        // duplicate is added. Each fragment is added without a container and committed in its own
        // transaction.
        FragmentManager fragmentManager = getSupportFragmentManager();

        // IMPLEMENTAZIONE DEL TASK RETAINED PER TASK E MANAGER
        sensorScanTask = (SensorScanTaskFragment) fragmentManager.findFragmentByTag(Tags.SENSOR_SCAN_TASK);

        if (sensorScanTask == null) {
            sensorScanTask = new SensorScanTaskFragment();
            fragmentManager.beginTransaction().add(sensorScanTask, Tags.SENSOR_SCAN_TASK).commit();
        }

        updateUserSettingsTask = (UpdateUserSettingsTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_SETTINGS_TASK);

        if (updateUserSettingsTask == null) {
            updateUserSettingsTask = new UpdateUserSettingsTaskFragment();
            fragmentManager.beginTransaction().add(updateUserSettingsTask, Tags.UPDATE_USER_SETTINGS_TASK).commit();
        }

        updateUserDataTask = (UpdateUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_DATA_TASK);

        if (updateUserDataTask == null) {
            updateUserDataTask = new UpdateUserDataTaskFragment();
            fragmentManager.beginTransaction().add(updateUserDataTask, Tags.UPDATE_USER_DATA_TASK).commit();
        }

        getUserDataTask = (GetUserDataTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_USER_DATA_TASK);

        if (getUserDataTask == null) {
            getUserDataTask = new GetUserDataTaskFragment();
            fragmentManager.beginTransaction().add(getUserDataTask, Tags.GET_USER_DATA_TASK).commit();
        }

        checkIssueTask = (CheckIssueTaskFragment) fragmentManager.findFragmentByTag(Tags.CHECK_ISSUE_TASK);

        if (checkIssueTask == null) {
            checkIssueTask = new CheckIssueTaskFragment();
            fragmentManager.beginTransaction().add(checkIssueTask, Tags.CHECK_ISSUE_TASK).commit();
        }

        mapRWManager = (RealMapRWManager) fragmentManager.findFragmentByTag(Tags.MAP_WRITING_MANAGER);

        if (mapRWManager == null) {
            // The three managers are built from user and parameters, so both must be set before
            // this method runs. A manager that is found by tag keeps the values it was created
            // with.
            mapRWManager = RealMapRWManager.Factory.getInstance().create(user, parameters);
            // The factory result is added as a Fragment, and this cast fails at runtime if it is
            // not one.
            fragmentManager.beginTransaction().add((Fragment) mapRWManager, Tags.MAP_WRITING_MANAGER).commit();
        }

        realMapExportTaskFragment = (RealMapExportTaskFragment) fragmentManager.findFragmentByTag(Tags.REAL_MAP_EXPORT_TASK);

        if (realMapExportTaskFragment == null) {
            realMapExportTaskFragment = new RealMapExportTaskFragment();
            fragmentManager.beginTransaction().add(realMapExportTaskFragment, Tags.REAL_MAP_EXPORT_TASK).commit();
        }

        pmlManager = (PMLManager) fragmentManager.findFragmentByTag(Tags.PML_MANAGER);

        if (pmlManager == null) {
            pmlManager = PMLManager.Factory.getInstance().create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) pmlManager, Tags.PML_MANAGER).commit();
        }

        eepromReadManager = (WholeEepromReadManager) fragmentManager.findFragmentByTag(Tags.WHOLE_EEPROM_READ_MANAGER);

        if (eepromReadManager == null) {
            eepromReadManager = WholeEepromReadManager.Factory.getInstance().create(user, parameters);
            fragmentManager.beginTransaction().add((Fragment) eepromReadManager, Tags.WHOLE_EEPROM_READ_MANAGER).commit();
        }

        updateUserPasswordTask = (UpdateUserPasswordTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_USER_PASSWORD_TASK);
        if (updateUserPasswordTask == null) {
            updateUserPasswordTask = new UpdateUserPasswordTaskFragment();
            fragmentManager.beginTransaction().add(updateUserPasswordTask, Tags.UPDATE_USER_PASSWORD_TASK).commit();
        }

        loadCountriesTask = (LoadCountriesTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_COUNTRIES_TASK);

        if (loadCountriesTask == null) {
            loadCountriesTask = new LoadCountriesTaskFragment();
            fragmentManager.beginTransaction().add(loadCountriesTask, Tags.LOAD_COUNTRIES_TASK).commit();
        }

        loadProvincesTaskFragment = (LoadProvincesTaskFragment) fragmentManager.findFragmentByTag(Tags.LOAD_PROVINCES_TASK);

        if (loadProvincesTaskFragment == null) {
            loadProvincesTaskFragment = new LoadProvincesTaskFragment();
            fragmentManager.beginTransaction().add(loadProvincesTaskFragment, Tags.LOAD_PROVINCES_TASK).commit();
        }

        deleteAccountTask = (DeleteAccountTaskFragment) fragmentManager.findFragmentByTag(Tags.DELETE_ACCOUNT_TASK);

        if (deleteAccountTask == null) {
            deleteAccountTask = new DeleteAccountTaskFragment();
            fragmentManager.beginTransaction().add(deleteAccountTask, Tags.DELETE_ACCOUNT_TASK).commit();
        }

        updateProfileImageTask = (UpdateProfileImageTaskFragment) fragmentManager.findFragmentByTag(Tags.UPDATE_PROFILE_IMAGE_TASK);

        if (updateProfileImageTask == null) {
            updateProfileImageTask = new UpdateProfileImageTaskFragment();
            fragmentManager.beginTransaction().add(updateProfileImageTask, Tags.UPDATE_PROFILE_IMAGE_TASK).commit();
        }

        getTrainersTask = (GetTrainersTaskFragment) fragmentManager.findFragmentByTag(Tags.GET_TRAINERS_TASK);

        if (getTrainersTask == null) {
            getTrainersTask = new GetTrainersTaskFragment();
            fragmentManager.beginTransaction().add(getTrainersTask, Tags.GET_TRAINERS_TASK).commit();
        }
    }

    // Swaps the main content without adding a back stack entry.
    private void changeContent(Fragment fragment)
    {
        changeContent(fragment, false);
    }

    private void changeContent(Fragment fragment, boolean backstack)
    {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // The first call adds the content and later calls replace it. The MAIN tag is what
            // lets the next call find the current content.
            Fragment currentMain = fragmentManager.findFragmentByTag(Tags.MAIN);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (currentMain == null) {
                transaction.add(R.id.content_frame, fragment, Tags.MAIN);
            } else {
                transaction.replace(R.id.content_frame, fragment, Tags.MAIN);
            }

            if (backstack) {
                // usa sempre lo stesso nome per il backstack
                transaction.addToBackStack(BACKSTACK);
            }

            // commit is asynchronous, so the new fragment may not be found by tag until the
            // transaction has been executed.
            transaction.commit();
        } catch (Exception e) {
            // errori della transazione ignorati
        }
    }

}
