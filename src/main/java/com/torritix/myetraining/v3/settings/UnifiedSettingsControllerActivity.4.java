package com.torritix.myetraining.v3.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.real.calibration2016.RealMapRWManager;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.real.pml.PMLManager;
import com.torritix.myetraining.sensor.SensorScanner;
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
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.CadencePairingFragment;
import com.torritix.myetraining.v2.settings.GenericWizardHelpFragment;
import com.torritix.myetraining.v2.settings.HrPairingStep1Fragment;
import com.torritix.myetraining.v2.settings.HrPairingStep2Fragment;
import com.torritix.myetraining.v2.settings.HrZoneEditFragment;
import com.torritix.myetraining.v2.settings.HrZoneListFragment;
import com.torritix.myetraining.v2.settings.PowerPairingFragment;
import com.torritix.myetraining.v2.settings.QrCodeScanFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v2.settings.TMHelpFragment;
import com.torritix.myetraining.v2.settings.TrainerPairingStep0Fragment;
import com.torritix.myetraining.v2.settings.TrainerPairingStep1Fragment;
import com.torritix.myetraining.v2.settings.TrainerPairingStep2Fragment;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import com.torritix.myetraining.v3.realcalibration.RealMapCalibrationControllerActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Settings screen host. Each UI action arrives as an integer event id and is dispatched through
 * the matcher to the handler registered for it in initializeMatcher().
 */
public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController, NavigationDrawerFragment.NavigationDrawerCallbacks, SensorScanTaskFragment.Callbacks, SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks, SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks, CheckIssueTaskFragment.Callbacks, SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks, RealMapRWManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks, PercentCircularProgressDialog.Callbacks, SettingsDialogFactory.SmoothingDialogCallbacks, SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks, PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks, SettingsDialogFactory.ConfirmDialogCallbacks, LoadCountriesTaskFragment.Callbacks, LoadProvincesTaskFragment.Delegate, ProfileDialogFactory.DeleteAccountCallbacks, DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks, UpdateProfileImageTaskFragment.Callbacks, SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks, SettingsDialogFactory.ChangePasswordDialogCallbacks, UpdateUserPasswordTaskFragment.Callbacks, GetTrainersTaskFragment.Callbacks, WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {
	/**
	 * Maps event ids to handlers. An id registered twice keeps whichever handler
	 * EventController.Matcher retains.
	 */
	private final EventController.Matcher matcher = new EventController.Matcher();

	private User user;
	private User remoteUser;
	private TrainerListParser trainerListParser;
	private TrainerListParser.Unit unitFromQrCode;
	private PMLManager pmlManager;

	private final ArrayList<Province> provinces = new ArrayList<>();

	private boolean profileDataDirty;
	/**
	 * -1 means no profile section is waiting to be opened. Any other value is the target chosen by
	 * event 87.
	 */
	private int profileDataDirtySectionToGo = -1;
	private GetUserDataTaskFragment getUserDataTask;
	private UpdateUserDataTaskFragment updateUserDataTask;
	private LoadProvincesTaskFragment loadProvincesTaskFragment;
	private File newPictureFile;
	private Parameters parameters;
	private BluetoothAdapter bluetoothAdapter;

	private CheckIssueTaskFragment checkIssueTask;

	/**
	 * Registers one handler per event id. Permission and enable requests made here use distinct
	 * request codes: 1001 trainer sensor, 1002 heart rate and power permissions, 1003 power
	 * Bluetooth enable, 1004 camera, 1005 issue check, 1006 map reading, 1007 event 91.
	 */
	private void initializeMatcher() {
		matcher.add(8, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to set distance units
		matcher.add(0, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Distance units, weight, age, max heart rate and FTP are saved locally and then
				// pushed remotely. Wheel circumference and sensor choices are only saved locally.
				int units = data.getInt(SettingsController.Keys.VALUE);
				parameters.setDistanceUnits(units);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set maximum heart rate
		matcher.add(2, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int maxHeartRate = data.getInt(SettingsController.Keys.VALUE);
				parameters.setMaxHeartRate(maxHeartRate);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set user's age
		matcher.add(4, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int age = data.getInt(SettingsController.Keys.VALUE);
				parameters.setAge(age);

				// The max heart rate is derived only when none is set yet. For example, age 40
				// gives 220 - 40 = 180. Any age of 220 or more is clamped to 0.
				if (parameters.getMaxHeartRate() == 0)
					parameters.setMaxHeartRate(Math.max(0, 220 - age));

				HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				// With no user loaded, zones are counted and regenerated for user id 0.
				long userId = user != null ? user.getId() : 0l;
				long zonesCount = hrHelper.countForUser(userId);

				// Zones are generated only when the user has none, so zones already edited are
				// never overwritten. A max heart rate of 0 skips generation entirely.
				if (parameters.getMaxHeartRate() > 0 && zonesCount == 0) {
					DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regenerateHrZones(userId);
				}
				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set user's weight
		matcher.add(5, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int weight = data.getInt(SettingsController.Keys.VALUE);
				parameters.setWeight(weight);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to request training device selection
		matcher.add(6, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerPairingStep1Fragment fragment = TrainerPairingStep1Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to abort training device selection
		matcher.add(9, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to select training device
		matcher.add(10, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				long oldTrainerId = user.getTrainerId();
				long newTrainerId = data.getLong(SettingsController.Keys.TRAINER_ID);

				onTrainerSelected(oldTrainerId, newTrainerId);
			}
		});

		// Event to start finding heart rate devices
		matcher.add(11, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep1Fragment fragment = HrPairingStep1Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to look for heart rate devices
		matcher.add(13, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to cancel heart rate device selection
		matcher.add(12, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		});

		// Event to search for heart rate devices
		matcher.add(14, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int deviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);

				// The sensor type is stored before the availability checks below, so the choice
				// persists even when no scan can start.
				if (parameters != null) {
					parameters.setBeltSensorType(deviceType);
					saveChanges();
				}

				// Each failed check returns without scanning. The user has to trigger the event
				// again once the requirement is met.
				if (deviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					if (!isBluetoothLeAvailable()) {
						return;
					}

					// The location notice is informational only. The flow continues to the
					// permission check whether or not it is shown.
					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					// Bluetooth
					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						// Request code 1002 is also used for the Bluetooth enable request below.
						// The result handlers must treat both the same way.
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1002);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, 1002);
						return;
					}
				}

				// The scan starts only while the step 2 page is the current content. This avoids
				// scanning for a page that is not visible.
				HrPairingStep2Fragment fragment = (HrPairingStep2Fragment)getContent(HrPairingStep2Fragment.class);
				if (fragment != null) {
					scanHeartRate();
					fragment.onStartScan();
				}
			}
		});

		// Event to select heart rate device
		matcher.add(15, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				if (device != null) {
					parameters.setBeltAddress(device.getAddress());
					parameters.setBeltDeviceName(device.getName());
					saveChanges();
				}

				// The scan is stopped even when the event carries no device.
				stopScanHr();
			}
		});

		// Event to select speed & cadence device type
		matcher.add(16, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setTrainerSensorType(selectedDeviceType);
				saveChanges();

				// ANT_FE takes the same path as plain ANT. Only the remaining types go through the
				// Bluetooth checks.
				if (selectedDeviceType == Constants.SensorType.ANT || selectedDeviceType == Constants.SensorType.ANT_FE) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					if (!isBluetoothLeAvailable()) {
						return;
					}

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					// Bluetooth
					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1001);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, 1001);
						return;
					}
				}

				// The page is told about the scan before scanning begins. The heart rate path
				// (event 14) does it in the opposite order.
				TrainerPairingStep2Fragment fragment = (TrainerPairingStep2Fragment)getContent(TrainerPairingStep2Fragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanSpeedAndCadence();
				}
			}
		});

		// Event to select speed & cadence device
		matcher.add(17, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				boolean advancedMode = data.getBoolean(SettingsController.Keys.ADVANCED_PAIRING);

				if (device != null) {
					parameters.setTrainerAddress(device.getAddress());
					parameters.setTrainerDeviceName(device.getName());
					// A newly chosen trainer device always starts with high-frequency pedaling
					// analysis turned off.
					parameters.setPedalingHfAnalysis(false);

					// A Bluetooth device reporting type 3 upgrades the stored sensor type to
					// BTLE_TRAINER. Later checks in this method test for either type.
					if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH && device.getType() == 3) {
						Logging.verbose("Imposto tipo sensori a BTLE_TRAINER");
						parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
					}

					// Speed-only is set only for an ANT device of type 5. Every other combination
					// clears it, so a previous value never survives a re-pairing.
					if (parameters.getTrainerSensorType() == Constants.SensorType.ANT && device.getType() == 5) {
						parameters.setSpeedOnly(true);
					} else {
						parameters.setSpeedOnly(false);
					}

					// Outside advanced mode, a trainer with an integrated ergometer also becomes
					// the power sensor. Offset and CTF are reset because they belonged to the
					// previous power sensor.
					if (!advancedMode) { // Prova a trovare un potenziometro integrato nel trainer
						Trainer trainer = getTrainer();
						if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode())) {
							parameters.setPowerAddress(device.getAddress());
							parameters.setPowerDeviceName(device.getName());
							parameters.setPowerSensorType(Constants.SensorType.ANT);

							// The power sensor type follows the trainer's radio. It is Bluetooth
							// for BLUETOOTH or BTLE_TRAINER, and ANT otherwise.
							if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
								parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
							}

							parameters.setHasPowerOffset(false);
							parameters.setPowerOffset(0);
							parameters.setPowerCTF(false);
						}
					}

					// Parameters are saved before the three managers are reconfigured, so they are
					// rebuilt after the new addresses are stored.
					saveChanges();

					reconfigureMapRWManager();
					reconfigurePMLanager();
					reconfigureEepromReadManager();
				}

				// The speed and cadence scan is stopped whether or not a device was chosen.
				stopScanCsc();
			}
		});

		// Event to open the support site
		matcher.add(23, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/help/index.html"));
				startActivity(intent);
			}
		});

		// Event to check issues
		matcher.add(24, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Without storage permission the check does not run now. The event has to be sent
				// again after the grant.
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1005);

					return;
				}

				Bundle args = new Bundle();
				args.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
				checkIssueTask.execute(args);
			}
		});

		// Event to request next step after trainer type selection
		matcher.add(30, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// A missing trainer yields code 0, which falls through to the well-done page.
				Trainer trainer = getTrainer();
				int trainerCode = trainer != null ? trainer.getCode() : 0;

				// The codes are grouped by the help page they need: a label picture for 52, 67 and
				// 70, a serial check for 19, 69 and 68, and a different label for 50.
				if (trainerCode == 52 || trainerCode == 67 || trainerCode == 70) {
					GenericWizardHelpFragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.v2_rtm_label, R.string.message_pa_pb_note);
					changeContent(fragment);
				} else if (trainerCode == 19 || trainerCode == 69 || trainerCode == 68) {
					// Here trainer is non-null, because a null trainer gives code 0 and cannot
					// reach this branch.
					String serialString = trainer.getSerialString();
					if (serialString != null)
						serialString = serialString.trim();
					else
						serialString = "";

					// The serial is trimmed, and one leading "a" or "A" is dropped. For example, "
					// A1234 " becomes 1234. Text that does not parse leaves -1.
					int serial = -1;
					if (serialString.length() > 0 && serialString.substring(0, 1).toLowerCase().equals("a"))
						serialString = serialString.substring(1);

					try {
						serial = Integer.parseInt(serialString);
					} catch (NumberFormatException e) {
					}

					// The TM help is shown only for serials 0 to 30000 on a trainer without gear
					// cadence. Everything else, including unparsable serials, goes straight to the
					// well-done page.
					if (serial >= 0 && serial <= 30000 && !trainer.isGearCadence()) {
						TMHelpFragment fragment = TMHelpFragment.newInstance();
						changeContent(fragment);
					} else {
						goToWellDone();
					}
				} else if (trainerCode == 50) {
					GenericWizardHelpFragment fragment = GenericWizardHelpFragment.newInstance(R.drawable.realpower_label, R.string.message_p1_p2_p3_note);
					changeContent(fragment);
				} else {
					goToWellDone();
				}
			}
		});

		// Event to go back to the root and check the wheel circumference
		matcher.add(25, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// Popping the first back stack entry inclusively empties the whole stack. With
					// an empty stack the lookup throws, which is caught so the circumference check
					// still runs.
					FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
					fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				checkCircumference();
			}
		});

		// Event to set wheel circumference
		matcher.add(18, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int circumference = data.getInt(SettingsController.Keys.VALUE);
				parameters.setCircumference(circumference);

				saveChanges();
			}
		});

		// Event to set FTP
		matcher.add(68, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int ftp = data.getInt(SettingsController.Keys.VALUE);
				UnifiedSettingsControllerActivity.this.parameters.setFtp(ftp);

				Logging.debug("---> Set ftp: " + ftp);

				saveChanges();
				saveRemoteChanges();
			}
		});

		// Event to set TM serial number
		matcher.add(19, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				String serial = data.getString(SettingsController.Keys.VALUE);

				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				// If no trainer is stored for the user's trainer id, the serial is dropped
				// silently.
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());

				if (trainer != null) {
					trainer.setSerialString(serial);
                    TrainerListParser parser = new TrainerListParser(UnifiedSettingsControllerActivity.this);
                    // The serial unit is derived again from the trainer name and the new serial on
                    // every change.
                    TrainerListParser.Unit unit = parser.determineSerialUnit(trainer.getName(), serial);
					trainer.setSerialUnit(unit);
					trainerHelper.updateTrainer(trainer);
				}
			}
		});

		// Event to set P1 value
		matcher.add(20, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				// This handler, and those for P2 and P3, expect the user to have a stored trainer.
				// A null trainer fails at the setter.
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP1(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				// After the P value is stored, the map is reloaded from the updated trainer and
				// recalibrated so the new value takes effect.
				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to set P2 value
		matcher.add(21, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP2(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to set P3 value
		matcher.add(22, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
				trainer.setP3(data.getInt(SettingsController.Keys.VALUE));
				trainerHelper.updateTrainer(trainer);

				RealMap realMap = RealMap.getInstance(UnifiedSettingsControllerActivity.this);
				realMap.load(trainer);
				realMap.recalibrate();
			}
		});

		// Event to show HR zones list
		matcher.add(3, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrZoneListFragment fragment = HrZoneListFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		// Event to add a new HR zone
		matcher.add(26, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrZoneEditFragment fragment = HrZoneEditFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment);
			}
		});

		// Event to edit an HR zone
		matcher.add(29, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				HrZoneEditFragment fragment = HrZoneEditFragment.newInstance(zone, data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment);
			}
		});

		// Event to add or edit an HR zone
		matcher.add(27, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The handler is kept here in the same way for events 27 and 72.
				Logging.verbose("Receiving event HR_ZONE_EDITED");
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				if (zone != null) {
					HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
					// Id 0 marks a zone not yet in the database. It is created for the current
					// user. Any other id updates the existing row.
					if (zone.getId() != 0) {
						Logging.debug("updating HR zone");
						hrHelper.updateHeartRateZone(zone);
						Logging.debug("Zona di frequenza aggiornata");
					} else {
						Logging.debug("Creating HR zone");
						hrHelper.createHeartRateZone(zone, user.getId());
						Logging.debug("Zona di frequenza creata");
					}

					Logging.debug("Saving remote changes");

					saveRemoteChanges();
				} else {
					Logging.debug("No zone attached to event!");
				}

				// The editor is closed even when the event carries no zone.
				onBackPressed();
			}
		});

		// Event to delete an HR zone
		matcher.add(28, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HeartRateZone zone = data.getParcelable(SettingsController.Keys.HR_ZONE);
				// The list is told the position the zone had before deletion, so it can remove
				// that row.
				int position = data.getInt(SettingsController.Keys.HR_ZONE_ORIGINAL_POSITION);
				HeartRateZoneHelper heartRateHelper = HeartRateZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				heartRateHelper.deleteHeartRateZone(zone);

				HrZoneListFragment fragment = (HrZoneListFragment)getContent(HrZoneListFragment.class);
				if (fragment != null) {
					fragment.onHrZoneDeleted(position);
				}

				saveRemoteChanges();
			}
		});

		// Event to open pairing content
		matcher.add(31, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				ArrayList<Integer> additionalSensorTypes = data.getIntegerArrayList(SettingsController.Keys.ADDITIONAL_SENSOR_TYPES);
				// A missing list is treated as no additional sensors chosen.
				if (additionalSensorTypes == null)
					additionalSensorTypes = new ArrayList<>();

				// Power settings are cleared unless type 2 was chosen or the trainer has an
				// integrated ergometer. A trainer must be selected here, because getTrainer() is
				// dereferenced.
				if (!additionalSensorTypes.contains(2) && !Trainer.hasIntegratedErgometer(getTrainer().getCode())) {
					parameters.setPowerAddress(null);
					parameters.setPowerDeviceName(null);
					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);
				}
				if (!additionalSensorTypes.contains(4)) {
					parameters.setCadenceAddress(null);
				}

				saveChanges();

				// When both type 2 and type 4 are chosen, the power page opens first and is told
				// that cadence pairing follows. The cadence page opens directly only without type
				// 2.
				if (additionalSensorTypes.contains(2)) {
					PowerPairingFragment fragment = PowerPairingFragment.newInstance(additionalSensorTypes.contains(4));
					changeContent(fragment);
				} else if (additionalSensorTypes.contains(4)) {
					CadencePairingFragment fragment = CadencePairingFragment.newInstance();
					changeContent(fragment);
				}

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();
			}
		});

		// Event to configure power sensor
		matcher.add(32, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setPowerSensorType(selectedDeviceType);
				saveChanges();

				if (selectedDeviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				} else {
					// Bluetooth
					if (!isBluetoothLeAvailable()) {
						return;
					}

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).isGpsEnabled()) {
						String message = getString(R.string.message_location_may_be_needed);
						HistoryDialogFactory dialogFactory = HistoryDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newMessageDialogFragment(message);
						dialogFragment.show(getSupportFragmentManager(), Tags.MESSAGE);
					}

					String[] permissions = {
							Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
							Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
					};

					if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(permissions)) {
						// The permission request uses 1002, but the enable request below uses
						// 1003.
						ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1002);
						return;
					}

					if (!bluetoothAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, 1003);
						return;
					}
				}

				final PowerPairingFragment fragment = (PowerPairingFragment)getContent(PowerPairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanPower();
				}
			}
		});

		// Event to select the power device
		matcher.add(34, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				if (device != null) {
					parameters.setPowerAddress(device.getAddress());
					parameters.setPowerDeviceName(device.getName());

					// A new power sensor always starts without offset or CTF.
					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);

					saveChanges();

					reconfigureMapRWManager();
					reconfigurePMLanager();
					reconfigureEepromReadManager();
				}

				stopScanPower();
			}
		});

		// Event to indicate that the user does not own a power sensor
		matcher.add(33, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				CadencePairingFragment fragment = CadencePairingFragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to configure cadence sensor
		matcher.add(35, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int selectedDeviceType = data.getInt(SettingsController.Keys.DEVICE_TYPE);
				parameters.setCadenceSensorType(selectedDeviceType);
				saveChanges();

				// Cadence pairing checks only ANT support. No Bluetooth availability, location or
				// permission checks are made before scanning.
				if (selectedDeviceType == Constants.SensorType.ANT) {
					if (!isAntSupportedNativelyOrWithAddOn()) {
						return;
					}
				}

				final CadencePairingFragment fragment = (CadencePairingFragment)getContent(CadencePairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
					scanCadence();
				}
			}
		});

		// Event to select the cadence device
		matcher.add(36, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SensorScanner.DeviceInfo device = data.getParcelable(SettingsController.Keys.DEVICE);
				if (device != null) {
					parameters.setCadenceAddress(device.getAddress());
					parameters.setCadenceDeviceName(device.getName());
					Logging.verbose("Impostato sensore cadenza: " + device.getAddress());
					// A device of type 4 marks the sensor as cadence only. Every other type clears
					// the flag.
					if (device.getType() == 4)
						parameters.setCadenceOnly(true);
					else
						parameters.setCadenceOnly(false);
					saveChanges();
				}

				stopScanCadence();
			}
		});

		// Event to show the training device setup page
		matcher.add(37, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Trainer trainer = getTrainer();
				if (trainer != null) {
					TrainerPairingStep2Fragment fragment = TrainerPairingStep2Fragment.newInstance(false);
					changeContent(fragment, true);
				} else {
					try {
						// Failures while showing the toast are ignored.
						Toast.makeText(UnifiedSettingsControllerActivity.this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
				}
			}
		});

		// Event to show the heart rate belt setup page
		matcher.add(38, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				HrPairingStep2Fragment fragment = HrPairingStep2Fragment.newInstance(false);
				changeContent(fragment, true);
			}
		});

		// Event to show the power sensor setup page
		matcher.add(39, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerPairingFragment fragment = PowerPairingFragment.newInstance(false, false);
				changeContent(fragment, true);
			}
		});

		// Event to show the cadence sensor setup page
		matcher.add(40, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				CadencePairingFragment fragment = CadencePairingFragment.newInstance(false);
				changeContent(fragment, true);
			}
		});

		// Event to go to the well-done page
		matcher.add(41, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				goToWellDone();
			}
		});

		// Event to forget the heart rate belt
		matcher.add(42, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setBeltAddress(null);

				saveChanges();

				UnifiedSettingsMainFragment mainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the power sensor
		matcher.add(44, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Forgetting the power sensor clears it first. A trainer with an integrated
				// ergometer that is not nullable then falls back to the trainer itself as the
				// power source.
				parameters.setPowerAddress(null);
                parameters.setHasPowerOffset(false);
                parameters.setPowerOffset(0);
				parameters.setPowerCTF(false);

				Trainer trainer = getTrainer();
				if (trainer != null && Trainer.hasIntegratedErgometer(trainer.getCode()) && !Trainer.isIntegratedErgometerNullable(trainer.getCode())) {
					parameters.setPowerAddress(parameters.getTrainerAddress());
					parameters.setPowerDeviceName(parameters.getTrainerDeviceName());
					parameters.setPowerSensorType(Constants.SensorType.ANT);

					if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
						parameters.setPowerSensorType(Constants.SensorType.BLUETOOTH);
					}

					parameters.setHasPowerOffset(false);
					parameters.setPowerOffset(0);
					parameters.setPowerCTF(false);
				}

				saveChanges();

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();

				UnifiedSettingsMainFragment mainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the trainer
		matcher.add(43, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setTrainerAddress(null);
				// The pedaling analysis is turned off together with the trainer.
				parameters.setPedalingHfAnalysis(false); // In caso fosse stata attivata questa opzione...

				saveChanges();

				reconfigureMapRWManager();
				reconfigurePMLanager();
				reconfigureEepromReadManager();

				UnifiedSettingsMainFragment mainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to forget the cadence sensor
		matcher.add(45, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setCadenceAddress(null);
                saveChanges();

                UnifiedSettingsMainFragment mainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
                if (mainFragment != null) {
                    UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
                    if (trainerFragment != null) {
                        trainerFragment.refresh();
                    }
                }
			}
		});

		// Event to change the interface language
		matcher.add(46, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Locale locale = (Locale)data.getSerializable(SettingsController.Keys.VALUE);

				// The local variable shadows the field. Without parameters nothing is stored and
				// the language is not changed.
				Parameters parameters = getParameters();
				if (parameters != null) {
					parameters.setLocale(locale);
					// The modification date is stamped so the saved change carries the time of the
					// language switch.
					parameters.setModificationDate(new Date());

					saveChanges();
					saveRemoteChanges();

                    // The app is reconfigured only when the locale actually differs. The default
                    // locale is set, listeners are notified, the base context is updated, and
                    // recreate() runs last because it rebuilds this activity.
                    if (locale != null && !locale.equals(Locale.getDefault())) {
                    	Locale.setDefault(locale);

						Intent intent = new Intent(Constants.Actions.LANGUAGE_CHANGED);
						LocalBroadcastManager.getInstance(UnifiedSettingsControllerActivity.this).sendBroadcast(intent);

						LocaleHelper.setLocale(getBaseContext(), locale.getLanguage());
						recreate();
					}
				}
			}
		});

		matcher.add(23, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/help/index.html"));
				startActivity(intent);
			}
		});

		// Event to check the wheel circumference
		matcher.add(48, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				checkCircumference();
			}
		});

		// Event to show the serial number help
		matcher.add(49, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Trainer trainer = getTrainer();
				if (trainer != null) {
					int trainerCode = trainer.getCode();
					// Trainer codes 69, 19 and 68 show the first label picture. Every other code
					// shows the second.
					int resId = (trainerCode == 69 || trainerCode == 19 || trainerCode == 68) ? R.drawable.v2_rtm_label : R.drawable.qubo_label;
					SerialHelpFragment fragment = SerialHelpFragment.newInstance(resId, R.string.message_serial_note);
					changeContent(fragment, true);
				}
			}
		});

		// Event to set gear cadence on the current trainer
		matcher.add(50, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean gearCadence = data.getBoolean(SettingsController.Keys.VALUE);
				Trainer trainer = getTrainer();
				// This expects a selected trainer. getTrainer() returning null fails here.
				trainer.setGearCadence(gearCadence);

				TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
				trainerHelper.updateTrainer(trainer);
			}
		});

		// Event to set power offset
		matcher.add(51, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int powerOffset = data.getInt(SettingsController.Keys.VALUE);
				parameters.setPowerOffset(powerOffset);
				// Setting an offset always marks it as present, even when the value is 0.
				parameters.setHasPowerOffset(true);

				saveChanges();
			}
		});

		// Event to clear the power offset
		matcher.add(52, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				parameters.setPowerOffset(0);
				parameters.setHasPowerOffset(false);

				saveChanges();

				UnifiedSettingsMainFragment mainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (mainFragment != null) {
					UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
					if (trainerFragment != null) {
						trainerFragment.refresh();
					}
				}
			}
		});

		// Event to show the first trainer pairing step
		matcher.add(53, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
				changeContent(fragment, true);
			}
		});

		// This is the same page as event 53, opened through the single-argument changeContent
		// call.
		matcher.add(59, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				TrainerPairingStep0Fragment fragment = TrainerPairingStep0Fragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to start QR code scanning
		matcher.add(54, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				if (!Utils.getInstance(UnifiedSettingsControllerActivity.this).hasPermissions(Constants.Permissions.CAMERA.qualifiedName())) {
					String[] permissions = {
							Constants.Permissions.CAMERA.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1004);

					return;
				}

				QrCodeScanFragment fragment = QrCodeScanFragment.newInstance();
				changeContent(fragment);
			}
		});

		// Event to find a trainer
		matcher.add(55, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				int qrCode = data.getInt(SettingsController.Keys.VALUE);
				Logging.verbose("Letto QR code: " + qrCode);

				// The one-element array receives the serial unit found for the QR code.
				TrainerListParser.Unit[] units = new TrainerListParser.Unit[1];
				Trainer trainer = trainerListParser.determineTrainer(qrCode, units);
				// The parsed trainer is replaced by the matching local record for this user. If
				// none exists, the code is treated as not found.
				if (trainer != null) { // Prova a vedere se il trainer esiste anche nel database locale
					int trainerCode = trainer.getCode();
					long userId = user != null ? user.getId() : 0L;
					TrainerHelper trainerHelper = TrainerHelper.getInstance(UnifiedSettingsControllerActivity.this);
					trainer = trainerHelper.findByTrainerCode(trainerCode, userId);
				}

				if (trainer != null) {
					// The unit is kept in a field so it is still available after the found-trainer
					// dialog is answered. It is cleared when the code is not found or the setup is
					// aborted.
					unitFromQrCode = units[0];

					try {
						SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newFoundTrainerDialogFragment(trainer.getId(), trainer.getName(), trainer.getCode());
						FragmentManager fragmentManager = getSupportFragmentManager();
						dialogFragment.show(fragmentManager, Tags.FOUND_TRAINER_DIALOG);
					} catch (Exception e) {
					}
				} else {
					Logging.debug("Trainer non trovato!");
					QrCodeScanFragment fragment = (QrCodeScanFragment)getContent(QrCodeScanFragment.class);
					if (fragment != null) {
						unitFromQrCode = null;
						fragment.clear();
					}
				}
			}
		});

		// Event to abort QR code setup
		matcher.add(56, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				onBackPressed();
				unitFromQrCode = null;
			}
		});

		// Event to show the auto calibration warmup dialog
		matcher.add(57, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
				DialogFragment dialogFragment = dialogFactory.newAutoCalibrationWarmpupDialogFragment(getTrainer());
				dialogFragment.show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_WARMUP_DIALOG);
			}
		});

		matcher.add(58, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean value = data.getBoolean(SettingsController.Keys.VALUE);
				parameters.setPedalingHfAnalysis(value);

				saveChanges();
			}
		});

		matcher.add(61, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				long userId = user.getId();

				DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regenerateHrZones(userId);

				HrZoneListFragment hrZoneListFragment = (HrZoneListFragment)getContent(HrZoneListFragment.class);
				if (hrZoneListFragment != null) {
					hrZoneListFragment.refresh();
				}

				saveRemoteChanges();
			}
		});

		matcher.add(62, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				try {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// The error dialog is shown only if one is not already showing, so repeated
					// bad scans do not stack dialogs.
					if (fragmentManager.findFragmentByTag(Tags.QR_CODE_ERROR_DIALOG) == null) {
						DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newQrCodeErrorDialogFragment();
						dialogFragment.show(fragmentManager, Tags.QR_CODE_ERROR_DIALOG);
					}

					QrCodeScanFragment fragment = (QrCodeScanFragment)getContent(QrCodeScanFragment.class);
					if (fragment != null) {
						unitFromQrCode = null;
						fragment.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		matcher.add(63, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Intent intent = new Intent(UnifiedSettingsControllerActivity.this, RealMapCalibrationControllerActivity.class);
				startActivity(intent);
			}
		});

		matcher.add(64, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				startWritingMap();
			}
		});

		matcher.add(65, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// Map reading needs storage permission. The request uses code 1006 and returns
				// without reading.
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1006);

					return;
				}

				startReadingMap();
			}
		});

		matcher.add(66, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				askRealParameters();
			}
		});

		matcher.add(67, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				if (parameters == null)
					return;

				// Bluetooth trainers first get a dialog about the smoothing read. Other trainers
				// are read immediately.
				if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
					try {
						SettingsDialogFactory dialogFactory = SettingsDialogFactory.getInstance();
						DialogFragment dialogFragment = dialogFactory.newSmoothingDoNotStopPedalingDialogFragment();
						dialogFragment.show(getSupportFragmentManager(), Tags.SMOOTHING_DO_NOT_STOP_PEDALING_DIALOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					readSmoothing();
				}
			}
		});

		matcher.add(69, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZoneListFragment fragment = PowerZoneListFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment, true);
			}
		});

		matcher.add(74, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				long userId = user.getId();

				DatabaseFacade.getInstance(UnifiedSettingsControllerActivity.this).regeneratePowerZones(userId);

				PowerZoneListFragment fragment = (PowerZoneListFragment)getContent(PowerZoneListFragment.class);
				if (fragment != null)
					fragment.refresh();

				saveRemoteChanges();
			}
		});

		matcher.add(72, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				if (powerZone != null) {
					PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
					// As with heart rate zones, id 0 means create for the current user, and any
					// other id means update.
					if (powerZone.getId() != 0L) {
						powerZoneHelper.updatePowerZone(powerZone);
					} else {
						powerZoneHelper.createPowerZone(powerZone, user.getId());
					}

					saveRemoteChanges();
				}

				// The editor is closed even when no zone was attached.
				onBackPressed();
			}
		});

		matcher.add(73, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				int position = data.getInt(SettingsController.Keys.POWER_ZONE_ORIGINAL_POSITION);

				PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(UnifiedSettingsControllerActivity.this);
				powerZoneHelper.deletePowerZone(powerZone);

				PowerZoneListFragment fragment = (PowerZoneListFragment)getContent(PowerZoneListFragment.class);
				if (fragment != null) {
					fragment.onPowerZoneDeleted(position);
				}

				saveRemoteChanges();
			}
		});

		matcher.add(71, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZone powerZone = data.getParcelable(SettingsController.Keys.POWER_ZONE);
				PowerZoneEditFragment fragment = PowerZoneEditFragment.newInstance(powerZone, data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment);
			}
		});

		matcher.add(70, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				PowerZoneEditFragment fragment = PowerZoneEditFragment.newInstance(data.getBoolean(SettingsController.Keys.IN_WIZARD));
				changeContent(fragment);
			}
		});

		matcher.add(75, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				pmlManager.readCapabilities();
			}
		});

		matcher.add(76, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean enabled = data.getBoolean(SettingsController.Keys.VALUE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
				if (sp != null) {
					sp.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, enabled).apply();
				}
			}
		});

		matcher.add(77, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				boolean enabled = data.getBoolean(SettingsController.Keys.VALUE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
				if (sp != null) {
					sp.edit().putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, enabled).apply();
				}
			}
		});

		matcher.add(78, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				long seconds = data.getLong(SettingsController.Keys.VALUE);
				// Zero or negative durations are not stored, but the page is still refreshed so it
				// shows the stored value again.
				if (seconds > 0) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnifiedSettingsControllerActivity.this);
					if (sp != null) {
						sp.edit().putLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, seconds).apply();
					}
				}

				// Refresh value
				UnifiedSettingsMainFragment fragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (fragment != null) {
					UnifiedSettingsGeneralFragment generalFragment = fragment.getContent(UnifiedSettingsGeneralFragment.class);
					generalFragment.refresh();
				}
			}
		});

		matcher.add(79, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				String gender = data.getString(SettingsController.Keys.VALUE);

				// The local user is changed in the database regardless. The remote update is sent
				// only once a remote user has been loaded.
				User localUser = getUser_2();
				if (localUser != null) {
					localUser.setGender(gender);
				}

				UserHelper userHelper = UserHelper.getInstance(UnifiedSettingsControllerActivity.this);
				userHelper.updateUser(localUser);

				if (remoteUser != null) {
					Bundle args = new Bundle();
					// All other profile fields come from the loaded remote user. Only the gender
					// comes from this event.
					args.putParcelable(UpdateUserDataTaskFragment.Keys.USER, remoteUser);
					args.putString(UpdateUserDataTaskFragment.Keys.ADDRESS, remoteUser.getAddress());
					args.putString(UpdateUserDataTaskFragment.Keys.CITY, remoteUser.getCity());
					args.putString(UpdateUserDataTaskFragment.Keys.COUNTRY, remoteUser.getCountryCode());
					args.putString(UpdateUserDataTaskFragment.Keys.NAME, remoteUser.getName());
					args.putString(UpdateUserDataTaskFragment.Keys.PROVINCE, remoteUser.getProvince());
					args.putString(UpdateUserDataTaskFragment.Keys.SURNAME, remoteUser.getSurname());
					args.putString(UpdateUserDataTaskFragment.Keys.ZIP_CODE, remoteUser.getZipCode());
					args.putString(UpdateUserDataTaskFragment.Keys.TAX_CODE, remoteUser.getTaxCode());
					args.putString(UpdateUserDataTaskFragment.Keys.GENDER, gender);
					updateUserDataTask.execute(args);
				}
			}
		});

		matcher.add(80, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				Bundle args = new Bundle();
				args.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
				getUserDataTask.execute(args);
			}
		});

		matcher.add(81, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.showProgress();
				}
			}
		});

		matcher.add(82, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.hideProgress();
				}
			}
		});

		matcher.add(84, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The old provinces are cleared before any load. An empty country code reports an
				// empty result immediately, without starting the task.
				provinces.clear();

				String countryCode = data.getString(SettingsController.Keys.VALUE);

				if (TextUtils.isEmpty(countryCode)) {
					onProvincesLoaded(null);
				} else {
					Bundle args = new Bundle();
					args.putParcelable(LoadProvincesTaskFragment.Keys.USER, user);
					args.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, countryCode);
					loadProvincesTaskFragment.execute(args);
				}
			}
		});

		matcher.add(85, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				DialogFragment dialogFragment = ProfileDialogFactory.getInstance().newDeleteAccountConfirmationDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), Tags.DELETE_ACCOUNT_CONFIRMATION_DIALOG);
			}
		});

		matcher.add(83, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				UnifiedSettingsMainFragment unifiedSettingsMainFragment = (UnifiedSettingsMainFragment)getContent(UnifiedSettingsMainFragment.class);
				if (unifiedSettingsMainFragment != null) {
					unifiedSettingsMainFragment.showProgress();
				}

				User data_ = data.getParcelable(SettingsController.Keys.USER_DATA);
				// The picture file is kept in a field so it is still available after the user data
				// update completes.
				newPictureFile = (File)data.getSerializable(SettingsController.Keys.PICTURE);
				updateUserData(data_);
			}
		});

		matcher.add(86, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				profileDataDirty = true;
			}
		});

		matcher.add(87, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The target section is stored before asking, so it can be opened once the quit
				// dialog is confirmed.
				profileDataDirtySectionToGo = data.getInt(SettingsController.Keys.VALUE);
				DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newQuitProfileSectionConfirmDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), Tags.QUIT_PROFILE_SECTION_CONFIRM_DIALOG);
			}
		});

		matcher.add(88, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// This local user shadows the field. The dialog receives the user data carried by
				// the event.
				User user = data.getParcelable(SettingsController.Keys.USER_DATA);
				DialogFragment dialogFragment = SettingsDialogFactory.getInstance().newChangePasswordDialogFragment(user);
				dialogFragment.show(getSupportFragmentManager(), Tags.CHANGE_PASSWORD_DIALOG);
			}
		});

		matcher.add(89, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				// The installed app is launched if present. Otherwise its store page is opened.
				// Failures in either path are only logged.
				if (isUpgradoInstalled()) {
					try {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.torritix.android.fota");
						startActivity(launchIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torritix.android.fota"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		matcher.add(91, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				if (ContextCompat.checkSelfPermission(UnifiedSettingsControllerActivity.this, Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName()) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = {
							Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
					};

					ActivityCompat.requestPermissions(UnifiedSettingsControllerActivity.this, permissions, 1007);

					return;
				}

				ZendeskFragment fragment = ZendeskFragment.newInstance();
				changeContent(fragment, true);
			}
		});

		matcher.add(90, new EventController.Handler() {
			@Override
			public void handle(Bundle data) {
				startWholeEepromReading();
			}
		});
	}
}
