package com.torritix.myetraining.v3.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.calibration.CalibrationManager;
import com.torritix.myetraining.calibration.CalibrationManagerFragment;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;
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
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Logging;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen that hosts many dialog and task callbacks. This part covers automatic
 * calibration, reading and writing the trainer's real map, and reading smoothing.
 */
public class UnifiedSettingsControllerActivity
    extends FragmentActivity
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
    // Pattern "#.#" keeps at most one decimal and drops a trailing zero, so 12.34 shows as "12.3"
    // and 20.0 as "20". The decimal separator follows the default locale at class load.
    private static final DecimalFormat oneDigitFormat = new DecimalFormat("#.#");

    // Set by startCalibration and cleared by stopCalibration. Every callback checks it before use
    // because callbacks can arrive after it is cleared.
    private CalibrationManagerFragment calibrationManager;

    private Parameters parameters;
    private User user;

    private RealMapRWManager mapRWManager;
    private RealMapExportTaskFragment realMapExportTaskFragment;

    // Picks a calibration manager for the selected trainer and sensor type, shows the progress
    // dialog, then attaches the manager as a fragment.
    private void startCalibration() {
        Trainer trainer = getTrainer();
        int trainerCode = trainer.getCode();

        // Trainer codes in this list and the later group choose between ANT FE and Bluetooth
        // trainer calibration. Code 73 uses power sensor calibration. Other codes create no
        // manager here.
        if (trainerCode == 72 ||
                trainerCode == 86 ||
                trainerCode == 94 ||
                trainerCode == 98 ||
                trainerCode == 99 ||
                trainerCode == 102 ||
                trainerCode == 104) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 73) {
            // Power sensor calibration, over ANT or Bluetooth
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntPowerCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothPowerCalibrationManager(user, parameters);
            }
        } else if (trainerCode == 96 ||
                trainerCode == 95 ||
                trainerCode == 100 ||
                trainerCode == 101 ||
                trainerCode == 103) {
            if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
            } else {
                calibrationManager = CalibrationManager.Factory.INSTANCE.createBluetoothTrainerCalibrationManager(user, parameters);
            }

            // Only this group switches the manager to calibration type 1, which later makes
            // onCalibrationSuccess use the spindown text instead of the offset text.
            calibrationManager.setCalibrationType(1);
        }

        if (calibrationManager != null) {
            try {
                // The progress dialog is registered under AUTO_CALIBRATION_PROGRESS_DIALOG.
                // Message updates and the success and failure handlers find it by that tag.
                SettingsDialogFactory.getInstance()
                        .newAutoCalibrationProgressDialogFragment(trainerCode)
                        .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Adding the manager fragment begins its setup. Calibration itself only starts
                // from onCalibrationManagerSetup on success.
                ft.add(calibrationManager, Tags.CALIBRATION_MANAGER).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopCalibration() {
        if (calibrationManager != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(calibrationManager).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The field is cleared even if the removal throws, so a later startCalibration always
            // assigns a fresh manager for the supported codes.
            calibrationManager = null;
        }
    }

    @Override
    public void onCalibrationManagerSetup(boolean success) {
        // Calibration starts only after a successful setup. A failed setup is only logged.
        if (success) {
            if (calibrationManager != null) {
                calibrationManager.startCalibration();
            }
        } else {
            Logging.error("Calibration manager setup failed!");
        }
    }

    @Override
    public void onCalibrationPhaseChanged(int phase) {
        Logging.debug("Calibration phase changed " + phase);
        switch (phase) {
            case 1: {
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            }
            case 2: {
                String stopAndWaitMessage = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                // Trainer code 98 gets the plain "wait" text instead of "stop and wait". Phases
                // other than 1 and 2 leave the message unchanged.
                if (trainer != null && trainer.getCode() == 98) {
                    stopAndWaitMessage = getString(R.string.message_calibration_wait);
                }
                updateCalibrationAlertMessage(stopAndWaitMessage);
                break;
            }
        }
    }

    @Override
    public void onCalibrationUpdate() {
        // With no manager the phase is -1, so no case matches and nothing is updated.
        int calibrationPhase = calibrationManager != null ? calibrationManager.getCurrentPhase() : -1;

        switch (calibrationPhase) {
            case 1: {
                updateCalibrationAlertMessage(getString(R.string.message_calibration_increase_speed));
                break;
            }
            case 2: {
                String stopAndWaitMessage = getString(R.string.message_calibration_stop_and_wait);
                Trainer trainer = getTrainer();
                if (trainer != null && trainer.getCode() == 98) {
                    stopAndWaitMessage = getString(R.string.message_calibration_wait);
                }
                updateCalibrationAlertMessage(stopAndWaitMessage);
                break;
            }
        }
    }

    // Pushes text to the open auto-calibration dialog. In phase 1 it adds the current and target
    // speed in the user's distance units.
    private void updateCalibrationAlertMessage(final String message) {
        if (calibrationManager == null) {
            return;
        }

        String updatedMessage;

        // The phase is read again from the manager, so speed lines are only added while it reports
        // phase 1, whatever message the caller passed.
        int calibrationPhase = calibrationManager.getCurrentPhase();
        if (calibrationPhase == 1) {
            List<String> messageLines = new ArrayList<>();

            messageLines.add(message);

            //Add speed
            int distanceUnits = Constants.DistanceUnits.KILOMETERS;
            if (parameters != null) {
                distanceUnits = parameters.getDistanceUnits();
            }

            long now = System.currentTimeMillis();
            String unitText = getString(R.string.unit_km_h);
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                unitText = getString(R.string.unit_miles_h);
            }

            //Update current speed and target speed
            if (calibrationManager.isSpeedAvailable()) {
                long lastSpeedTime = calibrationManager.getLastSpeedTime();
                double speed = calibrationManager.getCurrentSpeed();

                if (distanceUnits == Constants.DistanceUnits.MILES) {
                    speed = Converters.convertKilometersToMiles(speed);
                }

                long diff = now - lastSpeedTime;
                // Live speed is shown only if the last reading is at most 5000 ms old and
                // positive. Otherwise a dash is shown, so a stalled sensor does not leave an old
                // value on screen.
                if (diff <= 5000 && !(speed <= 0)) {
                    String currentSpeedString = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.speed), oneDigitFormat.format(speed), unitText);
                    messageLines.add(currentSpeedString);
                } else {
                    String currentSpeedString = String.format(Locale.getDefault(), "%s: - %s", getString(R.string.speed), unitText);
                    messageLines.add(currentSpeedString);
                }
            }

            // If the manager reports no required speed, the target falls back to the value for the
            // trainer. Only that fallback is converted with convertKilometersToMiles when miles
            // are selected.
            double targetSpeed = calibrationManager.getRequiredSpeed();
            if (targetSpeed <= 0) {
                Trainer trainer = getTrainer();
                if (trainer != null) {
                    targetSpeed = Utils.getInstance(this).getCalibrationTargetSpeed(trainer);
                }

                if (distanceUnits == Constants.DistanceUnits.MILES) {
                    targetSpeed = Converters.convertKilometersToMiles(targetSpeed);
                }
            }

            if (targetSpeed > 0) {
                String feedbackMessage = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.target_speed), oneDigitFormat.format(targetSpeed), unitText);
                messageLines.add(feedbackMessage);
            }


            //Compose message
            //<message>
            //Speed: XXXX KM/H
            //Target speed: XXXX KM/H
            StringBuilder sb = new StringBuilder();
            // Lines are joined with a blank line between them and no trailing separator, for
            // example "message\n\nSpeed: 12.3 km/h\n\nTarget speed: 20 km/h".
            for (Iterator<String> iterator = messageLines.iterator(); iterator.hasNext(); ) {
                String line = iterator.next();
                sb.append(line);
                if (iterator.hasNext()) {
                    sb.append("\n\n");
                }
            }

            updatedMessage = sb.toString();
        } else {
            updatedMessage = message;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.updateMessage(updatedMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCalibrationSuccess(int trainerCode) {
        Logging.debug("Calibration succeeded");

        // Close the progress dialog before showing the completion dialog, so the two are not
        // stacked.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Read the offset before stopCalibration below clears calibrationManager. Math.round
            // gives an int here, so 12.5 becomes 13 and 12.4 becomes 12.
            int rpm = Math.round(calibrationManager.getOffset());

            String message;
            if (calibrationManager.getCalibrationType() == 1) {
                message = getString(R.string.message_calibration_done_spindown, rpm);
            } else {
                message = getString(R.string.message_calibration_done_offset, "" + rpm);
            }

            SettingsDialogFactory.getInstance()
                    .newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs last because stopCalibration nulls calibrationManager, and the result message
        // above still reads its offset and calibration type.
        stopCalibration();
    }

    @Override
    public void onCalibrationFailed(int trainerCode, String rawNotification) {
        Logging.debug("Calibration failed " + rawNotification);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag(Tags.AUTO_CALIBRATION_PROGRESS_DIALOG);
        if (dialogFragment instanceof SettingsDialogFactory.AutoCalibrationDialogFragment) {
            try {
                SettingsDialogFactory.AutoCalibrationDialogFragment fragment = (SettingsDialogFactory.AutoCalibrationDialogFragment) dialogFragment;
                fragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String message;
        // The value passed as trainerCode picks the failure reason: 2 is the trainer message, 1 is
        // target speed not reached, 0 is no data, and anything else is the generic failure text.
        switch (trainerCode) {
            case 2:
                message = getString(R.string.message_calibration_failed_trainer);
                break;
            case 1:
                message = getString(R.string.message_calibration_failed_target_not_reached);
                break;
            case 0:
                message = getString(R.string.message_calibration_failed_no_data);
                break;
            default:
                message = getString(R.string.message_calibration_failed);
                break;

        }

        try {
            SettingsDialogFactory.getInstance()
                    .newAutoCalibrationCompleteDialogFragment(message)
                    .show(getSupportFragmentManager(), Tags.AUTO_CALIBRATION_COMPLETE_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopCalibration();
    }

    private void startWritingMap() {
        RealMap map = RealMap.getInstance(this);

        Trainer trainer = getTrainer();
        if (trainer != null) {
            // Trainers without map read/write support are skipped silently. Only a missing trainer
            // shows a toast.
            if (trainer.supportsRealMapRW()) {
                // Load the trainer's map, recalibrate it, then write it. dumpTable logs the table
                // after each step for comparison.
                map.load(trainer);
                Logging.verbose("Map loaded");
                map.dumpTable();

                map.recalibrate();
                Logging.verbose("Map calibrated");
                map.dumpTable();

                if (mapRWManager != null) {
                    mapRWManager.startWriteOperation(map);
                }
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // A read only starts for trainers that support map read/write and when mapRWManager exists.
    // The read table arrives in onRealMapReadEnded.
    private void startReadingMap() {
        Trainer trainer = getTrainer();
        if (trainer != null) {

            if (trainer.supportsRealMapRW()) {
                if (mapRWManager != null) {
                    mapRWManager.startReadOperation();
                }
            }
        } else {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reads the trainer's smoothing value. The result arrives in onSmoothingReadEnded.
    private void readSmoothing() {
        Trainer trainer = getTrainer();

        int trainerCode = 0;
        if (trainer != null) {
            trainerCode = trainer.getCode();
        }

        if (trainerCode == 0) {
            try {
                Toast.makeText(this, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // trainer is non-null here, because a null trainer leaves trainerCode at 0 and returns
        // above. A trainer whose code is 0 is treated as not selected.
        if (trainer.supportsSmoothing()) {
            if (mapRWManager != null) {
                // The connection progress dialog is only shown when a read actually starts.
                // onSmoothingReadEnded removes it again by its tag.
                showConnectionProgress();
                mapRWManager.startReadSmoothing();
            }
        }
    }

    @Override
    public void onRealMapRWConnectionStarted(int state) {
        // Only states 1 and 2 open the percent progress dialog. Other states show nothing.
        if (state == 2 || state == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.show(getString(R.string.message_please_wait), fragmentManager);
        }
    }

    @Override
    public void onRealMapRWIncomingData(boolean started) {
        // false means no data arrived, which is reported as a timeout after the progress dialog is
        // hidden.
        if (!started) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PercentCircularProgressDialog.hide(fragmentManager);

            try {
                Toast.makeText(this, getString(R.string.message_operation_timed_out), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRealMapRWLog(String message) {
        LogOverlayFragment.log(message, this);
    }

    @Override
    public void onRealMapWriteProgress(int step, int stepsCount) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Read and write progress drive the same percent dialog, which is why the two never run at
        // once from this screen.
        PercentCircularProgressDialog.updateProgress(step, stepsCount, fragmentManager);
    }

    @Override
    public void onRealMapWriteEnded(boolean success) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            try {
                Toast.makeText(this, getString(R.string.message_map_write_failed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(this, getString(R.string.message_operation_completed), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRealMapReadProgress(int step, int stepsCount) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.updateProgress(step, stepsCount, fragmentManager);
    }

    @Override
    public void onRealMapReadEnded(boolean success, short[] table) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PercentCircularProgressDialog.hide(fragmentManager);

        if (!success) {
            try {
                Toast.makeText(this, getString(R.string.message_map_read_failed), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (realMapExportTaskFragment != null) {
                Bundle params = new Bundle();
                // The table read from the trainer is exported as rows of 18 values.
                params.putShortArray(RealMapExportTaskFragment.Keys.VALUES, table);
                params.putInt(RealMapExportTaskFragment.Keys.COLUMN_COUNT, 18);
                realMapExportTaskFragment.execute(params);
            }
        }
    }

    // On success it offers the read value in a selection dialog. On failure it shows the manager's
    // error.
    @Override
    public void onSmoothingReadEnded(boolean success, short smoothing) {
        if (success) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Fragment connectionProgressDialogFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                if (connectionProgressDialogFragment != null) {
                    fragmentTransaction.remove(connectionProgressDialogFragment);
                }

                String smoothingTitle = getString(R.string.trainer_smoothing);
                // show(transaction, tag) commits the transaction, so removing the connection
                // progress dialog and adding the smoothing dialog happen in one commit.
                SettingsDialogFactory.getInstance()
                        .newSelectSmoothingDialogFragment(smoothing, smoothingTitle)
                        .show(fragmentTransaction, Tags.SELECT_SMOOTHING_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mapRWManager != null) {
                try {
                    String errorMessage = mapRWManager.getErrorMessage();

                    String errorTitle = getString(R.string.error);
                    // An empty or null error from the manager falls back to the generic error
                    // text.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.message_generic_error);
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Fragment connectionProgressDialogFragment = fragmentManager.findFragmentByTag(Tags.CONNECTION_PROGRESS_DIALOG);
                    if (connectionProgressDialogFragment != null) {
                        fragmentTransaction.remove(connectionProgressDialogFragment);
                    }

                    // This uses the same single transaction as the success branch, so the progress
                    // dialog is never left under the error dialog.
                    SettingsDialogFactory.getInstance()
                            .newSmoothingSuccessFailureDialogFragment(errorTitle, errorMessage, true)
                            .show(fragmentTransaction, Tags.SMOOTHING_SUCCESS_FAILURE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
