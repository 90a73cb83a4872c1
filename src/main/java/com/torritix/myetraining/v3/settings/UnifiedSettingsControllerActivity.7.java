package com.torritix.myetraining.v3.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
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
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Settings screen that acts as the callback target for its dialogs, background task fragments and
 * the trainer managers (calibration, map read and write, PML, EEPROM read).
 */
public class UnifiedSettingsControllerActivity extends FragmentActivity implements SettingsController, NavigationDrawerFragment.NavigationDrawerCallbacks, SensorScanTaskFragment.Callbacks, SettingsDialogFactory.AdvancedSettingsDialogCallbacks, SettingsDialogFactory.CalibrationDialogCallbacks, SerialHelpFragment.SerialHelpCallacks, ChallengeNotificationFragment.Callbacks, CheckIssueTaskFragment.Callbacks, SettingsDialogFactory.FoundTrainerDialogCallbacks, CalibrationManager.Delegate, SettingsDialogFactory.AutoCalibrationDialogCallbacks, RealMapRWManager.Delegate, TrainingDialogFactory.TrainingDialogCallbacks, LogOverlayFragment.Delegate, RealMapExportTaskFragment.Callbacks, PercentCircularProgressDialog.Callbacks, SettingsDialogFactory.SmoothingDialogCallbacks, SettingsDialogFactory.AutoCalibrationWarmupDialogCallbacks, PMLManager.Delegate, SettingsDialogFactory.PmlConfigureDialogCallbacks, GetUserDataTaskFragment.Callbacks, SettingsDialogFactory.ConfirmDialogCallbacks, LoadCountriesTaskFragment.Callbacks, LoadProvincesTaskFragment.Delegate, ProfileDialogFactory.DeleteAccountCallbacks, DeleteAccountTaskFragment.Callbacks, UpdateUserDataTaskFragment.Callbacks, UpdateProfileImageTaskFragment.Callbacks, SettingsDialogFactory.QuitProfileSectionConfirmDialogFragmentCallbacks, SettingsDialogFactory.ChangePasswordDialogCallbacks, UpdateUserPasswordTaskFragment.Callbacks, GetTrainersTaskFragment.Callbacks, WholeEepromReadManager.Delegate, HistoryDialogFactory.MessageDialogCallbacks {

	/**
	 * Holds the half power choice from onPmlConfigured until onPmlEnabledWritten sends it, since
	 * the two writes happen in separate callbacks.
	 */
	private boolean halfPowerWasEnabled;
	private UpdateUserDataTaskFragment updateUserDataTask;
	private WholeEepromReadManager eepromReadManager;

	private PMLManager pmlManager;
	private RealMapRWManager mapRWManager;
	private Parameters parameters;
	private User user;

	@Override
	public void onSmoothingWriteEnded(boolean success) {
		// Either result dialog is shown only while mapRWManager is set; otherwise nothing is
		// shown.
		if(success) {

			/* show success */
			if(mapRWManager != null) {
				try {
					final String title = getString(R.string.trainer_smoothing);
					final String message = getString(R.string.message_operation_completed);
					final FragmentManager fragmentManager = getSupportFragmentManager();
					final FragmentTransaction transaction = fragmentManager.beginTransaction();

					// The progress dialog is removed in the same transaction that shows the
					// result, so the two are swapped in one commit.
					final Fragment connectionProgressDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
					if(connectionProgressDialog != null)
						transaction.remove(connectionProgressDialog);

					SettingsDialogFactory.getInstance().newSmoothingSuccessFailureDialogFragment(title, message, false)
							.show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

		} else {

			/* show failure */
			if(mapRWManager != null) {
				try {
					final String message1 = mapRWManager.getErrorMessage();
					final String title1 = getString(R.string.error);
					// Falls back to the generic message when the manager's message is null or
					// empty.
					final String message2 = TextUtils.isEmpty(message1) ? getString(R.string.message_generic_error) : message1;
					final FragmentManager fragmentManager = getSupportFragmentManager();
					final FragmentTransaction transaction = fragmentManager.beginTransaction();

					final Fragment connectionProgressDialog = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
					if(connectionProgressDialog != null)
						transaction.remove(connectionProgressDialog);

					SettingsDialogFactory.getInstance().newSmoothingSuccessFailureDialogFragment(title1, message2, true)
							.show(transaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}
	
	/*
	EEPROM Read
	*/
	
	private void startWholeEepromReading() {
		// A trainer must be selected. Without a read manager nothing starts and no message is
		// shown.
		if(getTrainer() != null) {
			if(eepromReadManager != null)
				eepromReadManager.startReading();
		} else {
			try {
				Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onEepromReadConnectionStarted() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		PercentCircularProgressDialog.show(getString(com.torritix.myetraining.R.string.message_please_wait), fragmentManager);
	}
	
	@Override
	public void onEepromReadIncomingData(boolean started) {
		// false means no data arrived in time, so the read is treated as timed out.
		if(!started) {
			PercentCircularProgressDialog.hide(getSupportFragmentManager());

			try {
				Toast.makeText(this, getString(R.string.message_operation_timed_out), Toast.LENGTH_SHORT).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onEepromReadLog(String msg) {
		LogOverlayFragment.log(msg, this);
	}
	
	@Override
	public void onEepromReadProgress(int read, int total) {
		PercentCircularProgressDialog.updateProgress(read, total, getSupportFragmentManager());
	}
	
	@Override
	public void onEepromReadEnded(boolean sendData, byte[] eepromData) {
		// The progress is hidden first, on both success and failure.
		PercentCircularProgressDialog.hide(getSupportFragmentManager());
		
		if(!sendData) {
			try {
				Toast.makeText(this, getString(R.string.message_eeprom_read_failed), Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			final WholeEepromReadManager.Formatter formatter = WholeEepromReadManager.FormatterFactory.getInstance().create();
			final String formatted = formatter.format(eepromData);
			final File eepromFile = formatter.getEepromFile(this);
			
			final String path = eepromFile.getAbsolutePath();
			Logging.debug("Writing EEPROM to " + path);
			
			Writer writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(eepromFile));
				writer.write(formatted);
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				// The writer is closed in finally even if the write failed; close errors are
				// ignored.
				if(writer != null) {
					try {
						writer.close();
					} catch(Exception ex) {}
				}
			}
			
			try {
				HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.message_eeprom_read_success))
						.show(this.getSupportFragmentManager(), Tags.MESSAGE);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onCapabilitiesReadStarted() {
		showConnectionProgress();
	}

	/**
	 * First step of the PML read chain: capabilities, then PML enabled, then half power, then
	 * address. Every failure hides the progress and stops the manager, so none of the later reads
	 * start.
	 */
	@Override
	public void onCapabilitiesReadEnded(boolean success) {
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_power_meter_link_read_error, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		if(!pmlManager.supportsVirtualPowerSensor()) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_power_meter_link_not_supported, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readPmlEnabled();
	}

	@Override
	public void onPmlEnabledRead(boolean success) {
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readHalfPowerEnabled();
	}

	@Override
	public void onHalfPowerEnabledRead(boolean success) {
		if(!success) {
			hideConnectionProgress();
			pmlManager.stop();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		pmlManager.readPmlAddress();
	}

	@Override
	public void onAddressRead(boolean success) {
		// Address read is the last step of the chain, so the progress is hidden and the manager
		// stopped whether or not the read succeeded.
		hideConnectionProgress();
		pmlManager.stop();

		if(!success) {
			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Throwable ex) {
				ex.printStackTrace();
			}

			return;
		}

		try {
			final boolean pmlEnabled = pmlManager.isVirtualPowerSensorEnabled();
			final boolean halfPowerEnabled = pmlManager.isHalfPowerEnabled();
			final String antAddress = Integer.toString(pmlManager.getPmlAntAddress());
			final String bleAddress = pmlManager.getPmlBleAddress();

			SettingsDialogFactory.getInstance().newPmlConfigureDialogFragment(pmlEnabled, halfPowerEnabled, antAddress, bleAddress)
					.show(getSupportFragmentManager(), Tags.PML_CONFIGURE_DIALOG);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onAddressWritten(boolean success) {
		hideConnectionProgress();
		pmlManager.stop();

		try {
			Toast.makeText(this, R.string.message_pml_write, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {

		}
	}

	@Override
	public void onAddressErased(boolean success) {
		hideConnectionProgress();
		pmlManager.stop();

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.PML_CONFIGURE_DIALOG);
		// The configure dialog may already be gone; instanceof is also false for null, so a
		// missing dialog is skipped and only the toast is shown.
		if(dialogFragment instanceof SettingsDialogFactory.PmlConfigureDialogFragment)
			((SettingsDialogFactory.PmlConfigureDialogFragment) dialogFragment).resetAddresses();

		try {
			Toast.makeText(this, R.string.message_pml_erase, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {

		}
	}

	@Override
	public void onPmlConfigured(boolean enableVps, boolean enableHalfPower) {
		// The half power choice is kept in a field because the write happens in two steps: VPS is
		// written first, and only its success callback writes half power using this stored value.
		this.halfPowerWasEnabled = enableHalfPower;
		showConnectionProgress();
		pmlManager.enableVps(enableVps);
	}

	@Override
	public void onAddressResetRequired() {
		showConnectionProgress();
		pmlManager.resetPmlAddress();
	}

	@Override
	public void onAddressWriteRequired(int antAddress) {
		final String title = getString(R.string.warning);
		final String message = getString(R.string.message_pml_address_warning);
		final Bundle arguments = new Bundle();
		// The address travels in the dialog arguments under "address" and is read back in
		// onConfirmDialogClosed; the key and the "pml_address_warning" id must match there.
		arguments.putInt("address", antAddress);

		SettingsDialogFactory.getInstance().newConfirmDialogFragment(title, message, "pml_address_warning", arguments)
				.show(getSupportFragmentManager(), Tags.CONFIRM_DIALOG);
	}

	@Override
	public void onConfirmDialogClosed(boolean confirmed, String id, Bundle arguments) {
		// Other dialog ids are ignored here, and a cancelled warning writes nothing.
		if("pml_address_warning".equals(id)) {
			if(confirmed) {
				showConnectionProgress();
				final int antAddress = arguments.getInt("address");
				pmlManager.writePmlAddress(antAddress);
			}
		}
	}

	@Override
	public void onPmlEnabledWritten(boolean success) {
		if(!success) {
			pmlManager.stop();
			hideConnectionProgress();

			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		// Second step of the write chain; onHalfPowerEnabledWritten ends it and stops the manager.
		pmlManager.enableHalfPower(halfPowerWasEnabled);
	}

	@Override
	public void onHalfPowerEnabledWritten(boolean success) {
		hideConnectionProgress();
		pmlManager.stop();

		if(!success) {
			try {
				Toast.makeText(this, R.string.message_operation_nack, Toast.LENGTH_LONG).show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return;
		}

		try {
			Toast.makeText(this, R.string.message_power_meter_link_completed, Toast.LENGTH_LONG).show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Support
	 */

	private void openSupportEmail(boolean attachZipLog) {
		final Resources resources = getResources();
		final StringBuilder stringBuilder = new StringBuilder();
		final String uriString = stringBuilder.append("mailto:")
				.append(resources.getString(R.string.email_myetraining_address))
				.toString();
		final Uri uri = Uri.parse(uriString);

		// One builder is reused for the URI, the version info, the subject and the body, so it is
		// cleared before each part.
		stringBuilder.setLength(0);
		final String phoneInfo = stringBuilder.append(com.torritix.myetraining.utils.Utils.getInstance(this).getVersionName()).append(", Android ")
				.append(Build.VERSION.RELEASE).append(", ").toString();
		final String phoneManufacturer = Build.MANUFACTURER;
		final String phoneModel = Build.MODEL;

		stringBuilder.setLength(0);
		stringBuilder.append(phoneInfo);
		// The manufacturer is added only when the model does not already start with it. Example:
		// "Maker" with "Tab 5" gives "Maker Tab 5", while "Maker" with "Maker 5" gives just "Maker
		// 5".
		if(!phoneModel.startsWith(phoneManufacturer)) {
			stringBuilder.append(phoneManufacturer)
					.append(" ");
		}

		final String subject = resources.getString(R.string.email_subject_support, stringBuilder.append(phoneModel).toString());

		stringBuilder.setLength(0);
		stringBuilder.append("\n\n");
		// This assumes parameters is already set when the support email is built.
		stringBuilder.append("Circumference: ").append(this.parameters.getCircumference()).append("mm\n");
		stringBuilder.append("Trainer: ");
		final Trainer trainer = getTrainer();
		if(trainer != null && !TextUtils.isEmpty(trainer.getName()))
			stringBuilder.append(trainer.getName());
		else
			stringBuilder.append("N/A");

		stringBuilder.append("\n");
		stringBuilder.append("HR sensor type: ");
		if(this.parameters.getBeltSensorType() == Constants.SensorType.ANT)
			stringBuilder.append("ANT");
		else
			stringBuilder.append("BTLE");

		stringBuilder.append("\n");
		stringBuilder.append("CSC sensor type: ");
		// ANT_FE is reported as ANT; any other type is reported as BTLE.
		if(this.parameters.getTrainerSensorType() == Constants.SensorType.ANT || this.parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE)
			stringBuilder.append("ANT");
		else
			stringBuilder.append("BTLE");

		stringBuilder.append("\n");
		// The username line is added only when a username exists, but the newline below is always
		// added.
		if(this.user != null && !TextUtils.isEmpty(this.user.getUsername()))
			stringBuilder.append("Username: ").append(this.user.getUsername());

		stringBuilder.append("\n");
		stringBuilder.append("Example Sensor: ");
		if(trainer != null && trainer.isGearCadence())
			stringBuilder.append(getString(R.string.button_yes));
		else
			stringBuilder.append(getString(R.string.button_no));

		stringBuilder.append("\n");

		final String text = stringBuilder.toString();
		
		final Intent intent = new Intent(Intent.ACTION_SEND, uri);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { resources.getString(R.string.email_myetraining_address) });
		// A wildcard type lets any sending app accept the body with or without the zip attachment.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		final ArrayList<Uri> attachments = new ArrayList<>();
		
		/* create a zip with logs */
		final File zippedLogs = TransactionLogger.getZipLog(attachZipLog);
		if(zippedLogs != null) {
			zippedLogs.setReadable(true, false);
			// The authority must match the FileProvider declared by the app, or getUriForFile
			// throws.
			final Uri zippedLogsUri = FileProvider.getUriForFile(this, "com.torritix.myetraining.provider", zippedLogs);
			attachments.add(zippedLogsUri);
		}
		
		/* if the list contains at least one attachment, add the attachments to the intent */
		if(attachments.size() > 0) {
			// Only the first attachment is sent, because ACTION_SEND carries a single EXTRA_STREAM
			// Uri.
			intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
			// Lets the receiving app read the content Uri of the zip.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		/* create the chooser and start the activity */
		startActivity(Intent.createChooser(intent, null));
	}

	/*
	 * Profile and Account
	 */

	private void updateUserData(User data) {
		// The current user goes with the edited fields taken from data; updateUserDataTask and
		// user must already be set.
		final Bundle arguments = new Bundle();
		arguments.putParcelable(UpdateUserDataTaskFragment.Keys.USER, this.user);
		arguments.putString(UpdateUserDataTaskFragment.Keys.ADDRESS, data.getAddress());
		arguments.putString(UpdateUserDataTaskFragment.Keys.CITY, data.getCity());
		arguments.putString(UpdateUserDataTaskFragment.Keys.COUNTRY, data.getCountryCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.NAME, data.getName());
		arguments.putString(UpdateUserDataTaskFragment.Keys.PROVINCE, data.getProvince());
		arguments.putString(UpdateUserDataTaskFragment.Keys.SURNAME, data.getSurname());
		arguments.putString(UpdateUserDataTaskFragment.Keys.ZIP_CODE, data.getZipCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.TAX_CODE, data.getTaxCode());
		arguments.putString(UpdateUserDataTaskFragment.Keys.GENDER, data.getGender());
		this.updateUserDataTask.execute(arguments);

		/* apply the selected country code */
		this.user.setCountryCode(data.getCountryCode());
	}
}
