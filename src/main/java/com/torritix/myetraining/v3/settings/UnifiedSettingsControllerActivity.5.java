package com.torritix.myetraining.v3.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.service.CheckLicenseService;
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
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v2.settings.TrainerPairingStep2Fragment;
import com.torritix.myetraining.v2.settings.WellDoneFragment;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Hosts the settings screens as a single main fragment tagged Tags.MAIN. It receives the callbacks
 * of their dialogs, task fragments and device managers.
 */
public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController, NavigationDrawerFragment.NavigationDrawerCallbacks,
		SensorScanTaskFragment.Callbacks, SettingsDialogFactory.AdvancedSettingsDialogCallbacks,
		SettingsDialogFactory.CalibrationDialogCallbacks, SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks,
		CheckIssueTaskFragment.Callbacks, SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks,
		RealMapRWManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks, PercentCircularProgressDialog.Callbacks, SettingsDialogFactory.SmoothingDialogCallbacks,
		SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks, PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks,
		SettingsDialogFactory.ConfirmDialogCallbacks, LoadCountriesTaskFragment.Callbacks, LoadProvincesTaskFragment.Delegate, ProfileDialogFactory.DeleteAccountCallbacks,
		DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks, UpdateProfileImageTaskFragment.Callbacks,
		SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks, SettingsDialogFactory.ChangePasswordDialogCallbacks,
		UpdateUserPasswordTaskFragment.Callbacks, GetTrainersTaskFragment.Callbacks, WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {

	// Shared by every screen and saved by saveChanges. user may be null, and each use guards it
	// except the trainer change path.
	private Parameters parameters;
	private User user;

	private SensorScanTaskFragment sensorScanTask;

	private UpdateUserSettingsTaskFragment updateUserSettingsTask;

	private RealMapRWManager mapRWManager;

	private PMLManager pmlManager;

	private WholeEepromReadManager eepromReadManager;

	private BluetoothAdapter bluetoothAdapter;


	// Returns the main content fragment only when it is of the requested type. It returns null
	// when it is another type or absent.
	@SuppressWarnings("unchecked")
	private <T> T getContent(Class<T> clazz) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(Tags.MAIN);
		if (clazz.isInstance(fragment)) {
			return (T) fragment;
		} else {
			return null;
		}
	}

	private Fragment getContent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		return fragmentManager.findFragmentByTag(Tags.MAIN);
	}

	private void saveChanges() {
		// Every local save refreshes the modification date.
		parameters.setModificationDate(new Date());
		// Without a user, id 0 is used.
		long userId = (user != null) ? user.getId() : 0;
		ParametersHelper.getInstance(this).updateParameters(parameters, userId);
	}

	private void saveRemoteChanges() {
		// Zones are reread from the local database just before the upload, so the remote copy
		// carries the current zones with the parameters. updateUserSettingsTask must already be
		// set.
		long userId = (user != null) ? user.getId() : 0;
		List<HeartRateZone> hrZones = HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
		parameters.setHrZones(hrZones);
		List<PowerZone> powerZones = PowerZoneHelper.getInstance(this).getPowerZones(userId);
		parameters.setPowerZones(powerZones);
		Bundle arguments = new Bundle();
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS, parameters);
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.USER, user);
		arguments.putParcelable(UpdateUserSettingsTaskFragment.Keys.TRAINER, getTrainer());

		updateUserSettingsTask.execute(arguments);
	}

	// Dependencies are checked in order and only the first missing one is reported. That opens one
	// store page and returns false, so a user may need several passes.
	private boolean isAntSupportedNativelyOrWithAddOn() {
		Utils utils = Utils.getInstance(this);
		if (!utils.isAntRadioServiceInstalled()) {
			utils.openPlayStore("com.dsi.ant.service.socket"); // ANT Radio Service
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			return false;
		}
		if (!utils.isAntPlusPluginsInstalled()) {
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			utils.openPlayStore("com.dsi.ant.plugins.antplus"); // ANT+ Plugins
			return false;
		}
		if (!AntSupportChecker.hasAntFeature(this) && !AntSupportChecker.hasAntAddOn(this)) {
			utils.openPlayStore("com.dsi.ant.usbservice"); // ANT USB Service
			Toast.makeText(this, R.string.message_ant_missing_dependencies, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private boolean isBluetoothLeAvailable() {
		Utils utils = Utils.getInstance(this);
		if (!utils.isBluetoothLeAvailable()) {
			// The message depends on the cause: no adapter at all, API level below 18, or an
			// adapter without LE support.
			if (bluetoothAdapter == null) {
				Toast.makeText(this, R.string.message_bluetooth_unavailable, Toast.LENGTH_LONG).show();
			} else if (Build.VERSION.SDK_INT < 18) {
				Toast.makeText(this, R.string.message_bluetooth_wrong_api_version, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.message_bluetooth_le_unavailable, Toast.LENGTH_LONG).show();
			}
			return false;
		} else {
			return true;
		}
	}

	private void reconfigureMapRWManager() {
		// The managers may not exist yet; a null one is skipped.
		if (mapRWManager != null) {
			mapRWManager.reconfigure(user, parameters);
		}
	}

	private void reconfigurePMLanager() {
		if (pmlManager != null) {
			pmlManager.reconfigure(user, parameters);
		}
	}

	private void reconfigureEepromReadManager() {
		if (eepromReadManager != null) {
			eepromReadManager.reconfigure(user, parameters);
		}
	}

	private void scanSpeedAndCadence() {
		Bundle args = new Bundle();
		// Start and stop actions come in pairs, each stop being the next code: 0/1 heart rate, 2/3
		// speed and cadence, 4/5 power, 6/7 cadence.
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 2);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void scanHeartRate() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 0);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void stopScanHr() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 1);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void stopScanCsc() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 3);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void scanPower() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 4);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void stopScanPower() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 5);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	private void scanCadence() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 6);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		// The trainer's own address is passed as an exclusion. The list is empty, not null, when
		// no trainer address is stored.
		ArrayList<String> excludeAddresses = new ArrayList<>();
		String trainerAddress = (parameters != null) ? parameters.getTrainerAddress() : null;
		if (!TextUtils.isEmpty(trainerAddress)) {
			excludeAddresses.add(trainerAddress);
		}
		args.putStringArrayList(SensorScanTaskFragment.Keys.EXCLUDE_ADDRESSES, excludeAddresses);
		sensorScanTask.execute(args);
	}

	private void stopScanCadence() {
		Bundle args = new Bundle();
		args.putInt(SensorScanTaskFragment.Keys.ACTION, 7);
		long userId = (user != null) ? user.getId() : 0;
		args.putLong(SensorScanTaskFragment.Keys.USER_ID, userId);
		args.putParcelable(SensorScanTaskFragment.Keys.PARAMETERS, parameters);
		sensorScanTask.execute(args);
	}

	// Handles a trainer pick from the pairing flow and always moves on to pairing step 2, even
	// when the same trainer is picked again. trainerId must resolve to a stored trainer, because
	// its code is read without a null check.
	private void onTrainerSelected(long oldTrainerId, long trainerId) {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		UserHelper userHelper = UserHelper.getInstance(this);
		Trainer trainer = trainerHelper.getTrainer(trainerId);
		int trainerCode = trainer.getCode();
		// Code 69 gets the fixed serial "30001" and a serial unit derived from it on every
		// selection, not only when the trainer changes.
		if (trainerCode == 69) {
			trainer.setSerialString("30001");
			TrainerListParser parser = new TrainerListParser(this);
			int serialUnit = parser.determineSerialUnit(trainer.getName(), "30001");
			trainer.setSerialUnit(serialUnit);
			trainerHelper.updateTrainer(trainer);
		}
		// Everything below runs only on a real change, and it dereferences user, so a user must be
		// loaded by then.
		if (oldTrainerId != trainerId) {
			// reset circumference for the new trainer
			parameters.setCircumference(2070);
			user.setTrainerId(trainerId);
			userHelper.updateUser(user);

			// The modification date is stamped and stored locally before the remote upload, which
			// reads the same parameters object.
			saveChanges();
			saveRemoteChanges();

			StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(this);
			Statistics statistics = statisticsHelper.getStatistics(user.getId());
			if (statistics != null) {
				statistics.setTrainerName(trainer.getName());
				statistics.setTrainerType(trainer.getType());
				statisticsHelper.updateStatistics(statistics);
			}
			if (trainer.getType() == 2) {
				// load the trainer's map
				RealMap realMap = RealMap.getInstance(this);
				realMap.load(trainer);
				// update trainer with map parameters
				trainer.setP1(realMap.getP1());
				trainer.setP2(realMap.getP2());
				trainer.setP3(realMap.getP3());
				trainerHelper.updateTrainer(trainer);
				realMap.load(trainer);
				realMap.recalibrate();
			}
			Trainer oldTrainer = trainerHelper.getTrainer(oldTrainerId);
			if (oldTrainer != null) {
				int oldTrainerCode = oldTrainer.getCode();
				// configured power meter is interrelated to the old trainer
				if (Trainer.hasIntegratedErgometer(oldTrainerCode) && trainerCode != oldTrainerCode) {
					// A null power address skips the clearing entirely.
					if (parameters.getPowerAddress() != null
							&& parameters.getPowerAddress().equals(parameters.getTrainerAddress())) {
						// clear power meter settings
						parameters.setPowerAddress(null);
						parameters.setPowerDeviceName(null);
						parameters.setHasPowerOffset(false);
						parameters.setPowerOffset(0);
						parameters.setPowerCTF(false);
					}
				}
			}
			// This second local save stores the power meter clearing done after the upload above.
			saveChanges();
			// The managers are reconfigured after the final save, so they get the final user and
			// parameters.
			reconfigureMapRWManager();
			reconfigurePMLanager();
			reconfigureEepromReadManager();
			
			// A failed broadcast is only printed; the flow still continues to step 2.
			try {
				// broadcast enabled functions updated event
				Intent serviceIntent = new Intent(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED);
				LocalBroadcastManager.getInstance(this).sendBroadcast(serviceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		changeContent(TrainerPairingStep2Fragment.newInstance());
	}

	private void goToWellDone() {
		changeContent(WellDoneFragment.newInstance());
	}

	private void checkCircumference() {
		Trainer trainer = getTrainer();
		Utils utils = Utils.getInstance(this);
		boolean mustShowCircumference = utils.mustShowCircumference(trainer, parameters);
		// When the dialog is shown, the next step comes from its callback. checkRealParameters is
		// only called directly when no circumference is needed. A failure to show the dialog is
		// ignored and nothing follows.
		if (mustShowCircumference) {
			try {
				int currentValue = parameters.getCircumference();
				SettingsDialogFactory.getInstance().newSelectCircumferenceDialog(currentValue)
						.show(getSupportFragmentManager(), Tags.SELECT_CIRCUMFERENCE_DIALOG);
			} catch (Exception ignore) {
			}
		} else {
			checkRealParameters();
		}
	}

	private void checkRealParameters() {
		Trainer trainer = getTrainer();
		if (trainer != null && trainer.getType() == 2) {
			int mapCode = trainer.getCode();
			// Only type 2 trainers with codes 52 or 70 (two values) or 50 (three values) are
			// asked. Every other case goes straight to finalizeQuestions.
			if (mapCode == 52 || mapCode == 70) {
				int p1 = trainer.getP1();
				int p2 = trainer.getP2();
				try {
					SettingsDialogFactory.getInstance().newSelectPAPBDialogFragment(p1, p2, true)
							.show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
				} catch (Exception e) {
				}
			} else if (mapCode == 50) {
				int p1 = trainer.getP1();
				int p2 = trainer.getP2();
				int p3 = trainer.getP3();
				try {
					SettingsDialogFactory.getInstance().newSelectP1P2P3DialogFragment(p1, p2, p3, true)
							.show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
				} catch (Exception e) {
				}
			} else {
				finalizeQuestions();
			}
		} else {
			finalizeQuestions();
		}
	}

	private void askRealParameters() {
		Trainer trainer = getTrainer();
		int mapCode = trainer.getCode();
		// Unlike checkRealParameters, code 67 also gets the two-value dialog here, and every other
		// code gets the three-value one. The trainer must not be null. The false flag marks this
		// as the standalone question, not part of the pairing sequence.
		if (mapCode == 52 || mapCode == 67 || mapCode == 70) {
			int p1 = trainer.getP1();
			int p2 = trainer.getP2();
			try {
				SettingsDialogFactory.getInstance().newSelectPAPBDialogFragment(p1, p2, false)
						.show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int p1 = trainer.getP1();
			int p2 = trainer.getP2();
			int p3 = trainer.getP3();
			try {
				SettingsDialogFactory.getInstance().newSelectP1P2P3DialogFragment(p1, p2, p3, false)
						.show(getSupportFragmentManager(), Tags.SELECT_P_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void finalizeQuestions() {
		Fragment content = getContent();
		// Event 8 is sent only while pairing step 2 is the main content; otherwise this does
		// nothing.
		if (content instanceof TrainerPairingStep2Fragment) {
			Bundle event = SettingsController.Events.make(8);
			handleEvent(event);
		}
	}

	private void showConnectionProgress() {
		try {
			TrainingDialogFactory.getInstance().newConnectionProgressDialogFragment()
					.show(getSupportFragmentManager(), Tags.CONNECTION_PROGRESS_DIALOG);
		} catch (Exception e) {
		}
	}

	private void hideConnectionProgress() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			Fragment prev = fm.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
			FragmentTransaction transaction = fm.beginTransaction();
			if (prev != null) {
				transaction.remove(prev);
			}
			// commit() throws once the activity state has been saved. That failure, and any other,
			// is ignored. An empty transaction is committed when no dialog is shown.
			transaction.commit();
		} catch (Exception e) {
		}
	}

	@Override
	public void onAutoCalibrationWarmup(boolean confirmed) {
		// Declining the warmup does nothing; calibration starts only on confirmation.
		if (confirmed) {
			startCalibration();
		}
	}

}
