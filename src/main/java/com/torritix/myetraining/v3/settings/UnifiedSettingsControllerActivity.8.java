package com.torritix.myetraining.v3.settings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.service.CheckCouponService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.service.EventUploadService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.NotificationService;
import com.torritix.myetraining.service.ProgramUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.service.StatisticsService;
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
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TemporaryKeyStore;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.login.LoginControllerActivity;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import java.io.File;
import java.lang.ref.WeakReference;

public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController,
         NavigationDrawerFragment.NavigationDrawerCallbacks, SensorScanTaskFragment.Callbacks,
         SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks,
         SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks, CheckIssueTaskFragment.Callbacks,
         SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate,
         SettingsDialogFactory.AutoCalibrationDialogCallbacks, RealMapRWManager.Delegate,
         TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate,
         RealMapExportTaskFragment.Callbacks, PercentCircularProgressDialog.Callbacks,
         SettingsDialogFactory.SmoothingDialogCallbacks, SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks,
         PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks,
         SettingsDialogFactory.ConfirmDialogCallbacks, LoadCountriesTaskFragment.Callbacks,
         LoadProvincesTaskFragment.Delegate, ProfileDialogFactory.DeleteAccountCallbacks,
         DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks,
         UpdateProfileImageTaskFragment.Callbacks, SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks,
         SettingsDialogFactory.ChangePasswordDialogCallbacks, UpdateUserPasswordTaskFragment.Callbacks,
         GetTrainersTaskFragment.Callbacks, WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {

   private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsControllerActivity.class);
   private File newPictureFile;
   private boolean profileDataDirty;
   // -1 means no pending move, -2 means leave the screen, and any value of 0 or more is a section
   // to open once editing ends.
   private int profileDataDirtySectionToGo = -1;
   private User user;

   private void endEditing(boolean saved) {
      // The dirty flag is cleared whether or not the data was saved, so leaving after this point
      // does not prompt again.
      profileDataDirty = false;
      UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
      if (mainFragment != null) {
         mainFragment.hideProgress();
      }
      // Only an unsaved capture is removed; after a save the picture file is left on disk. A
      // failed delete is only logged, and editing still ends.
      if (!saved && newPictureFile != null && newPictureFile.exists()) {
         boolean deleted = newPictureFile.delete();
         if (!deleted) {
            Logging.warning("Unable to delete image");
         }
      }
      // -2 means the user asked to leave the screen, a value >= 0 is a section to open
      if (profileDataDirtySectionToGo >= 0) {
         UnifiedSettingsMainFragment sectionFragment = getContent(UnifiedSettingsMainFragment.class);
         if (sectionFragment != null) {
            sectionFragment.goToSection(profileDataDirtySectionToGo);
         }
         // Reset after the jump so the same section is not opened again by a later call.
         profileDataDirtySectionToGo = -1;
      } else if (profileDataDirtySectionToGo == -2) {
         // The flag is reset before leaving, so a later call to endEditing starts from -1 and does
         // not go back a second time.
         profileDataDirtySectionToGo = -1;
         onBackPressed();
      }
   }

   @Override
   public TrainerListParser.Unit getUnitFromQrCode() {
      return null;
   }

   // The callbacks below are empty: these start and selection events need no action here.
   @Override
   public void onCountriesLoadStarted() {
   }

   @Override
   public void onEepromReadStarted() {
   }

   @Override
   public void onExitConfirmed() {
   }

   @Override
   public void onLogFragmentOpened() {
   }

   @Override
   public void onP1Selected(int power) {
   }

   @Override
   public void onP2Selected(int power) {
   }

   @Override
   public void onP3Selected(int power) {
   }

   @Override
   public void onProvincesLoadStarted() {
   }

   @Override
   public void onRealMapExportStarted() {
   }

   @Override
   public void onRealMapReadStarted() {
   }

   @Override
   public void onRealMapWriteStarted() {
   }

   @Override
   public void onSerialSelected(String serial) {
   }

   @Override
   public void onUserDataLoadFailed(WsException e) {
   }

   @Override
   public void onUserDataLoadStarted() {
   }

   private void logout() {
      // With no loaded user, the database is left untouched, but preferences and services are
      // still cleared.
      if (user != null) {
         DatabaseFacade.getInstance(this).markAsUnLogged(user);
      }
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // commit() writes synchronously, so the user id is gone before the login screen starts and
      // reads preferences.
      sharedPreferences.edit().remove(Constants.SharedPreferences.USER_ID).commit();
      // Services are stopped before the new task starts; stopService on a service that is not
      // running just returns false.
      stopServices();
      Intent loginIntent = new Intent(UnifiedSettingsControllerActivity.this,
               LoginControllerActivity.class);
      // CLEAR_TASK with NEW_TASK empties the task, so pressing back from the login screen cannot
      // return to screens of the logged-out user.
      loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(loginIntent);
      // The store may not exist; when it does, the master subscription flag is dropped so the next
      // session does not reuse it.
      TemporaryKeyStore keyStore = TemporaryKeyStore.getInstance();
      if (keyStore != null) {
         keyStore.removeValueForKey(Constants.SharedPreferences.HAS_CHECKED_MASTER_SUBSCRIPTION);
      }
      // Calls the inherited back handling directly, not this class's onBackPressed, so the screen
      // closes after the login activity has been started.
      super.onBackPressed();
   }

   private void stopServices() {
      Intent intent = new Intent(this, StatisticsService.class);
      stopService(intent);
      intent = new Intent(this, RealVideoDownloadService.class);
      stopService(intent);
      intent = new Intent(this, HistoryUploadService.class);
      stopService(intent);
      intent = new Intent(this, NotificationService.class);
      stopService(intent);
      intent = new Intent(this, ProgramUploadService.class);
      stopService(intent);
      intent = new Intent(this, CourseMapUploadService.class);
      stopService(intent);
      intent = new Intent(this, CheckCouponService.class);
      stopService(intent);
      intent = new Intent(this, EventUploadService.class);
      stopService(intent);
   }

   // Names used to find the fragments, dialogs and managers this activity hosts.
   private static class Tags {
      static final String MAIN = KEY_CREATOR.tag("MAIN");
      static final String SENSOR_SCAN_TASK = KEY_CREATOR.tag("SENSOR_SCAN_TASK");
      static final String UPDATE_USER_SETTINGS_TASK = KEY_CREATOR.tag("UPDATE_USER_SETTINGS_TASK");
      static final String GET_USER_DATA_TASK = KEY_CREATOR.tag("GET_USER_DATA_TASK");
      static final String UPDATE_USER_DATA_TASK = KEY_CREATOR.tag("UPDATE_USER_DATA_TASK");
      static final String SELECT_CIRCUMFERENCE_DIALOG = KEY_CREATOR.key("SELECT_CIRCUMFERENCE_DIALOG");
      static final String SELECT_P_DIALOG = KEY_CREATOR.key("SELECT_P_DIALOG");
      static final String CHECK_ISSUE_TASK = KEY_CREATOR.key("CHECK_ISSUE_TASK");
      static final String FOUND_TRAINER_DIALOG = KEY_CREATOR.key("FOUND_TRAINER_DIALOG");
      static final String CALIBRATION_MANAGER = KEY_CREATOR.key("CALIBRATION_MANAGER");
      static final String AUTO_CALIBRATION_PROGRESS_DIALOG = KEY_CREATOR.key("AUTO_CALIBRATION_PROGRESS_DIALOG");
      static final String AUTO_CALIBRATION_COMPLETE_DIALOG = KEY_CREATOR.key("AUTO_CALIBRATION_COMPLETE_DIALOG");
      static final String QR_CODE_ERROR_DIALOG = KEY_CREATOR.key("QR_CODE_ERROR_DIALOG");
      static final String MAP_WRITING_MANAGER = KEY_CREATOR.tag("MAP_WRITING_MANAGER");
      static final String CONNECTION_PROGRESS_DIALOG = KEY_CREATOR.tag("CONNECTION_PROGRESS_DIALOG");
      static final String REAL_MAP_EXPORT_TASK = KEY_CREATOR.tag("REAL_MAP_EXPORT_TASK");
      static final String SELECT_SMOOTHING_DIALOG = KEY_CREATOR.tag("SELECT_SMOOTHING_DIALOG");
      static final String SMOOTHING_SUCCESS_FAILURE_DIALOG = KEY_CREATOR.tag("SMOOTHING_SUCCESS_FAILURE_DIALOG");
      static final String SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG = KEY_CREATOR.tag("SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG");
      static final String AUTO_CALIBRATION_WARMUP_DIALOG = KEY_CREATOR.tag("AUTO_CALIBRATION_WARMUP_DIALOG");
      static final String PML_MANAGER = KEY_CREATOR.tag("PML_MANAGER");
      static final String PML_CONFIGURE_DIALOG = KEY_CREATOR.tag("PML_CONFIGURE_DIALOG");
      static final String MESSAGE = KEY_CREATOR.tag("MESSAGE");
      static final String CONFIRM_DIALOG = KEY_CREATOR.tag("CONFIRM_DIALOG");
      static final String UPDATE_USER_PASSWORD_TASK = KEY_CREATOR.tag("UPDATE_USER_PASSWORD_TASK");
      static final String LOAD_COUNTRIES_TASK = KEY_CREATOR.tag("LOAD_COUNTRIES_TASK");
      static final String LOAD_PROVINCES_TASK = KEY_CREATOR.tag("LOAD_PROVINCES_TASK");
      static final String DELETE_ACCOUNT_CONFIRMATION_DIALOG = KEY_CREATOR.tag("DELETE_ACCOUNT_CONFIRMATION_DIALOG");
      static final String DELETE_ACCOUNT_TASK = KEY_CREATOR.tag("DELETE_ACCOUNT_TASK");
      static final String UPDATE_PROFILE_IMAGE_TASK = KEY_CREATOR.tag("UPDATE_PROFILE_IMAGE_TASK");
      static final String QUIT_PROFILE_SECTION_CONFIRM_DIALOG = KEY_CREATOR.tag("QUIT_PROFILE_SECTION_CONFIRM_DIALOG");
      static final String CHANGE_PASSWORD_DIALOG = KEY_CREATOR.tag("CHANGE_PASSWORD_DIALOG");
      static final String GET_TRAINERS_TASK = KEY_CREATOR.tag("GET_TRAINERS_TASK");
      static final String WHOLE_EEPROM_READ_MANAGER = KEY_CREATOR.tag("WHOLE_EEPROM_READ_MANAGER");

   }

   // Keys for values saved across re-creation of the activity.
   private static class Keys {
      static final String UNIT_FROM_QR_CODE = KEY_CREATOR.key("UNIT_FROM_QR_CODE");
      static final String HALF_POWER_WAS_ENABLED = KEY_CREATOR.key("HALF_POWER_WAS_ENABLED");
      static final String COUNTRIES = KEY_CREATOR.key("COUNTRIES");
      static final String PROVINCES = KEY_CREATOR.key("PROVINCES");
      static final String NEW_PICTURE_FILE = KEY_CREATOR.key("NEW_PICTURE_FILE");
      static final String PROFILE_DATA_DIRTY = KEY_CREATOR.key("PROFILE_DATA_DIRTY");
      /**
       * The string passed to key() is the saved-state key. Changing its spelling would stop values
       * saved under the old key from being restored.
       */
      static final String PROFILE_DATA_DIRTY_SECION_TO_GO = KEY_CREATOR.key("PROFILE_DATA_DIRTY_SECION_TO_GO");
      static final String UPGRADO_TRAINERS = KEY_CREATOR.key("UPGRADO_TRAINERS");
      static final String USER_DOWNLOADED = KEY_CREATOR.key("USER_DOWNLOADED");
   }

   private static class InnerBroadcastReceiver extends BroadcastReceiver {

      /**
       * A weak reference lets the activity be collected while the receiver is still registered.
       * When it has been collected, broadcasts are ignored.
       */
      private final WeakReference<UnifiedSettingsControllerActivity> reference;

      InnerBroadcastReceiver(UnifiedSettingsControllerActivity context) {
         reference = new WeakReference<>(context);
      }

      static IntentFilter createIntentFilter() {
         return new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         UnifiedSettingsControllerActivity activity = reference.get();
         if (activity == null) {
            return;
         }
         // The filter only lists this action, but the check keeps other actions from showing the
         // toast if the receiver is registered with a wider filter.
         if (Constants.Actions.CHANNEL_NOT_AVAILABLE.equals(action)) {
            Toast.makeText(activity, R.string.message_ant_usb_stick_unplugged, Toast.LENGTH_LONG).show();
         }
      }
   }

}
