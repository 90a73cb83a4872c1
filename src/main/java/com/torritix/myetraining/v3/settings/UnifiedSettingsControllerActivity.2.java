package com.torritix.myetraining.v3.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.UpgradoTrainer;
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
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.settings.CadencePairingFragment;
import com.torritix.myetraining.v2.settings.HrPairingStep2Fragment;
import com.torritix.myetraining.v2.settings.PowerPairingFragment;
import com.torritix.myetraining.v2.settings.QrCodeScanFragment;
import com.torritix.myetraining.v2.settings.SerialHelpFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v2.settings.TrainerPairingStep2Fragment;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.realcalibration.LogOverlayFragment;
import com.torritix.myetraining.v3.realcalibration.PercentCircularProgressDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController, NavigationDrawerFragment.NavigationDrawerCallbacks, SensorScanTaskFragment.Callbacks, SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks,
																				   SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks, CheckIssueTaskFragment.Callbacks, SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks,
																				   RealMapRWManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks, PercentCircularProgressDialog.Callbacks,
																				   SettingsDialogFactory.SmoothingDialogCallbacks, SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks, PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks, SettingsDialogFactory.ConfirmDialogCallbacks,
																				   LoadCountriesTaskFragment.Callbacks, LoadProvincesTaskFragment.Delegate, ProfileDialogFactory.DeleteAccountCallbacks, DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks,
																				   UpdateProfileImageTaskFragment.Callbacks, SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks, SettingsDialogFactory.ChangePasswordDialogCallbacks, UpdateUserPasswordTaskFragment.Callbacks,
																				   GetTrainersTaskFragment.Callbacks, WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {

	private final EventController.Matcher matcher = new EventController.Matcher();
	private User user;
	private Parameters parameters;
	private NavigationDrawerFragment navigationDrawer;
	private BluetoothAdapter bluetoothAdapter;
	private TrainerListParser.Unit unitFromQrCode;
	private CheckIssueTaskFragment checkIssueTask;
	private boolean halfPowerWasEnabled;
	private PMLManager pmlManager;
	private RealMapRWManager mapRWManager;
	// These lists are final and handed out as they are, so callers share and change the same
	// instances that are saved in the state bundle.
	private final ArrayList<Country> countries = new ArrayList<>();
	private final ArrayList<Province> provinces = new ArrayList<>();
	private User remoteUser;
	private File newPictureFile;
	private boolean profileDataDirty;
	private int profileDataDirtySectionToGo = -1;
	private ArrayList<UpgradoTrainer> upgradoTrainers = new ArrayList<UpgradoTrainer>();
	private boolean userDonwloaded;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// All transient state goes into one bundle held by StateFragment. Any field added here has
		// to be restored under the same key.
		super.onSaveInstanceState(outState);
		Bundle b = new Bundle();
		b.putParcelable(Keys.UNIT_FROM_QR_CODE, unitFromQrCode);
		b.putBoolean(Keys.HALF_POWER_WAS_ENABLED, halfPowerWasEnabled);
		b.putParcelableArrayList(Keys.COUNTRIES, countries);
		b.putParcelableArrayList(Keys.PROVINCES, provinces);
		b.putSerializable(Keys.NEW_PICTURE_FILE, newPictureFile);
		b.putBoolean(Keys.PROFILE_DATA_DIRTY, profileDataDirty);
		b.putInt(Keys.PROFILE_DATA_DIRTY_SECION_TO_GO, profileDataDirtySectionToGo);
		b.putParcelableArrayList(Keys.UPGRADO_TRAINERS, upgradoTrainers);
		b.putBoolean(Keys.USER_DOWNLOADED, userDonwloaded);
		StateFragment.saveState(b, this);
	}

	@Override
	protected void onRestart() {
		// The user is reloaded by id, so changes stored while the activity was stopped are picked
		// up. When no user is set, nothing is reloaded.
		super.onRestart();
		if (user != null) {
			user = UserHelper.getInstance(this).getUser(user.getId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// The request codes 1001 to 1007 are matched here and must stay in step with the calls
		// that asked for the permissions.
		if (requestCode == 1004) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				// The change of content is posted, so it runs on a later main-thread turn and not
				// inside this callback.
				final Handler h = new Handler(getMainLooper());
				h.post(new Runnable() {

					@Override
					public void run() {

						QrCodeScanFragment qr = QrCodeScanFragment.newInstance();
						changeContent(qr);
					}

				});
			}
			
		} else if (requestCode == 1001) {
			
			// If Bluetooth is off, the enable request reuses the same code as the permission
			// request, and the scan starts only once the adapter is on.
			if (!bluetoothAdapter.isEnabled()) {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, 1001);
			} else {
				TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
				if (fragment != null) {
					fragment.onStartScan();
				}
				scanSpeedAndCadence();
			}
			
		} else if (requestCode == 1002) {
			
			if (!bluetoothAdapter.isEnabled()) {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, 1002);
			} else {
				HrPairingStep2Fragment fragment = getContent(HrPairingStep2Fragment.class);
				if (fragment != null) {
					fragment.onStartScan();
				}
				scanHeartRate();
			}
			
		} else if (requestCode == 1003) {
			
			if (!bluetoothAdapter.isEnabled()) {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, 1003);
			} else {
				PowerPairingFragment fragment = getContent(PowerPairingFragment.class);
				if (fragment != null) {
					fragment.onStartScan();
				}
				scanPower();
			}
			
		} else if (requestCode == 1005) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				Bundle b = new Bundle();
				b.putParcelable(CheckIssueTaskFragment.Keys.USER, user);
				// checkIssueTask must already exist when this code is granted.
				checkIssueTask.execute(b);
			}
		} else if (requestCode == 1006) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				startReadingMap();
			}
			
		} else if (requestCode == 1007) {
			
			if (Utils.getInstance(this).checkPermissionResults(grantResults)) {
				ZendeskFragment fragment = ZendeskFragment.newInstance();
				changeContent(fragment);
			}
		}
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public Trainer getTrainer() {
		if (user != null) {
			long trainerId = user.getTrainerId();
			return TrainerHelper.getInstance(this).getTrainer(trainerId);
		} else {
			return null;
		}
	}

	@Override
	public List<Trainer> getAllTrainers() {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		// With no user, id 0 is queried. Trainers whose code is 70 are always left out of the
		// list.
		long userId = user != null ? user.getId() : 0;
		List<Trainer> trainers = trainerHelper.getTrainers(userId);
		List<Trainer> validTrainers = new ArrayList<Trainer>();
		for (Trainer tr : trainers) {
			if (tr.getCode() != 70) {
				validTrainers.add(tr);
			}
		}
		return validTrainers;
	}

	@Override
	public List<HeartRateZone> getHrZoneList() {
		long userId = user != null ? user.getId() : 0;
		return HeartRateZoneHelper.getInstance(this).getHeartRateZones(userId);
	}

	@Override
	public HeartRateZone getOverlapping(HeartRateZone z) {
		// Unlike the list getters, this needs a non-null user.
		long userId = user.getId();
		return HeartRateZoneHelper.getInstance(this).getOverlappingZones(z, userId);
	}

	@Override
	public PowerZone getOverlapping(PowerZone z) {
		long userId = user.getId();
		return PowerZoneHelper.getInstance(this).getOverlappingZones(z, userId);
	}

	@Override
	public List<PowerZone> getPowerZones() {
		long userId = user != null ? user.getId() : 0;
		return PowerZoneHelper.getInstance(this).getPowerZones(userId);
	}

	@Override
	public void handleEvent(Bundle b) {
		matcher.process(b);
	}

	@Override
	public StateFragment getState() {
		return StateFragment.get(this);
	}

	@Override
	public ArrayList<Country> getCountries() {
		return countries;
	}

	@Override
	public ArrayList<Province> getProvinces() {
		return provinces;
	}

	@Override
	public boolean isProfileDataDirty() {
		return profileDataDirty;
	}

	@Override
	public boolean isUpgradoSupported() {
		Trainer trainer = getTrainer();
		if (trainer == null) return false;
		String trainerType = trainer.getBleName();
		boolean supportsUpgrado = false;
		Iterator<UpgradoTrainer> iter = upgradoTrainers.iterator();
		while (iter.hasNext() && !supportsUpgrado) {
			UpgradoTrainer item = iter.next();
			if (trainerType != null && trainerType.equalsIgnoreCase(item.getUnitType()) && !item.getFirmwares().isEmpty()) {
				supportsUpgrado = true;
			}
		}
		//noinspection UnnecessaryLocalVariable
		boolean result = supportsUpgrado;
		return result;
	}

	@Override
	public boolean isUpgradoInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		// getPackageInfo throws when the package is absent, and any exception counts as not
		// installed.
		try {
			pm.getPackageInfo("com.torritix.android.fota", 0);
			app_installed = true;
		} catch (Exception e) { }
		return app_installed;
	}

	@Override
	public boolean isFirstAccess() {
		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to false when it is missing.
			boolean firstAccess = intent.getBooleanExtra(Constants.Extras.FIRST_ACCESS, false);
			return firstAccess;
		}
		return false;
	}

	@Override
	public Map<String, Boolean> isFirstAccessComplete() {
		// This returns null, not an empty map, outside first access. Callers read the keys weight,
		// country and birthDate.
		if (!isFirstAccess()) return null;
		Map<String, Boolean> complete = new HashMap<String, Boolean>();
		complete.put("weight", isWeightComplete());
		complete.put("country", isCountryComplete());
		complete.put("birthDate", isBirthDateComplete());
		//noinspection UnnecessaryLocalVariable
		Map<String, Boolean> result = complete;
		return result;
	}

	@Override
	public void onItemSelected(int position) {
		navigationDrawer.handleItemSelection(position, this);
		// The activity closes once the drawer has handled the selection.
		finish();
	}

	@Override
	public void onDeviceFound(SensorScanner.DeviceInfo info) {
		// Only the pairing fragment currently shown gets the device; any other content ignores it.
		Fragment f = getContent();
		if (f instanceof HrPairingStep2Fragment) {
			HrPairingStep2Fragment fragment = (HrPairingStep2Fragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof TrainerPairingStep2Fragment) {
			TrainerPairingStep2Fragment fragment = (TrainerPairingStep2Fragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof PowerPairingFragment) {
			PowerPairingFragment fragment = (PowerPairingFragment) f;
			fragment.onDeviceFound(info);
		} else if (f instanceof CadencePairingFragment) {
			CadencePairingFragment fragment = (CadencePairingFragment) f;
			fragment.onDeviceFound(info);
		}
	}

	@Override
	public void onCircumferenceSelected(int circunference) {
		parameters.setCircumference(circunference);
		// Parameters are saved before the real parameters are checked, so that check sees the new
		// circumference.
		saveChanges();
		checkRealParameters();
	}

	@Override
	public void onRealMapExportEnded(final boolean success, final File file) {
		// A failed export only shows a toast and returns. A success with a null file does nothing.
		if (!success) {
			try {
				Toast.makeText(this, "Unable to export map", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (file != null) {
			Uri data = Uri.parse("mailto:" + getString(R.string.email_myetraining_address));
			Intent i = new Intent(Intent.ACTION_SEND, data);
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_SUBJECT, "Real Map");
			i.putExtra(Intent.EXTRA_TEXT, "");
			// The authority must match the FileProvider declared for the app, and the read grant
			// lets the chosen app open the file.
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", file));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(i, null));
		}
	}

	@Override
	public void percentCircularProgressDidCancel() {
		if (mapRWManager != null) {
			mapRWManager.stop();
		}
	}

	@Override
	public void onCalibrationParametersSelected(boolean finalize, int...params) {
		if (params == null) return;
		
		TrainerHelper trainerHelper = TrainerHelper.getInstance(this);
		Trainer trainer = trainerHelper.getTrainer(user.getTrainerId());
		if (params.length == 3) {
			int p1 = params[0], p2 = params[1], p3 = params[2];
			trainer.setP1(p1);
			trainer.setP2(p2);
			trainer.setP3(p3);
		} else if (params.length == 2) {
			int p1 = params[0], p2 = params[1];
			trainer.setP1(p1);
			trainer.setP2(p2);
		}
		trainerHelper.updateTrainer(trainer);
		
		RealMap map = RealMap.getInstance(this);
		map.load(trainer);
		map.recalibrate();
		
		if (finalize) {
			finalizeQuestions();
		} else {
			UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
			if (mainFragment != null) {
				// The trainer fragment is expected whenever the main fragment is showing, because
				// its result is used without a null check.
				UnifiedSettingsTrainerFragment trainerFragment = mainFragment.getContent(UnifiedSettingsTrainerFragment.class);
				trainerFragment.refresh();
			}
			// The recalibrated map is written back only when the questions are not being
			// finalized.
			startWritingMap();
		}
	}

	@Override
	public void onSerialHelpOkButtonPressed() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			// The root entry is never popped. Any exception is swallowed so that the pairing
			// checks still resume.
			if (fm.getBackStackEntryCount() > 1) {
				fm.popBackStackImmediate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TrainerPairingStep2Fragment fragment = getContent(TrainerPairingStep2Fragment.class);
		if (fragment != null) {
			fragment.resumeChecks();
		}
	}

	@Override
	public void onGoToReceivedChallengesSelected() {
		Intent intent = new Intent(this, ChallengeControllerActivity.class);
		intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
		startActivity(intent);
		finish();
	}

	@Override
	public void hasIssues(boolean show) {
		openSupportEmail(show);
	}

	@Override
	public void onQrCodeReadAgainSelected() {
		// The unit read from the QR code is cleared only while the scan fragment is showing.
		QrCodeScanFragment qrCodeScanFragment = getContent(QrCodeScanFragment.class);
		if (qrCodeScanFragment != null) {
			unitFromQrCode = null;
			qrCodeScanFragment.clear();
		}
	}

	@Override
	public void onQrCodeConfirmed(long trainerId) {
		// The current trainer id is passed first and the confirmed one second.
		onTrainerSelected(user.getTrainerId(), trainerId);
	}

	@Override
	public void onAutoCalibrationCancelled() {
		stopCalibration();
	}

	@Override
	public void onConnectionAborted() {
		// Either manager may be null, so each is stopped on its own.
		if (mapRWManager != null) {
			mapRWManager.stop();
		}
		if (pmlManager != null) {
			pmlManager.stop();
		}
	}

	@Override
	public void onLogFragmentClosed() {
		if (mapRWManager != null) {
			mapRWManager.stop();
		}
		if (pmlManager != null) {
			pmlManager.stop();
		}
	}

	@Override
	public void onSmoothingConfirmed() {
		readSmoothing();
	}

	@Override
	public void onSmoothingSelected(int value) {
		if (mapRWManager != null) {
			showConnectionProgress();
			// The value is narrowed to short, so anything outside -32768..32767 wraps; 40000, for
			// example, is written as -25536. The progress is shown before the write starts, and
			// nothing happens when no map manager exists.
			mapRWManager.startWriteSmoothing((short)value);
		}
	}

	// The previous remoteUser is read before it is overwritten, so a null value marks the first
	// download; only then, and only on first access, are the first-time fields checked. Only the
	// country code is copied into the local user, and this.user must already be set.
	@Override
	public void onUserDataLoaded(User user) {
		User _user = this.remoteUser;
		this.remoteUser = user;
		this.user.setCountryCode(user.getCountryCode());
		userDonwloaded = true;
		if (_user == null && isFirstAccess()) {
			isCompleteFirstTimeFields(true);
		}

		UnifiedSettingsMainFragment mainFragment = getContent(UnifiedSettingsMainFragment.class);
		if (mainFragment != null) {
			UnifiedSettingsProfileFragment profileFragment = mainFragment.getContent(UnifiedSettingsProfileFragment.class);
			if (profileFragment != null) {
				profileFragment.refreshUserData(user);
			}
		}
	}
}
