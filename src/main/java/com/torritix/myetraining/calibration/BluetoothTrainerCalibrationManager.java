/*
 * Drives calibration of a Bluetooth trainer on the main thread. Once Bluetooth is on, setup builds
 * the trainer in calibration mode from the stored address and tells the delegate whether that
 * worked. startCalibration then connects it, registers this fragment for speed and log callbacks
 * and starts a one-second polling task. Speed callbacks only record the latest value and its time.
 * On each tick, updateValues reads the trainer's calibration status and moves the phase from START
 * to INCREASE or WAIT and then DONE, reporting either the trainer's offset or a failure reason.
 * The base class timeout calls triggerFailure if a phase lasts too long, and onDestroy stops
 * polling and disconnects.
 */
package com.torritix.myetraining.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.bluetooth.BluetoothEliteTrainer;
import com.torritix.myetraining.utils.Utils;

public class BluetoothTrainerCalibrationManager extends CalibrationManagerFragment {

  /**
   * Fallback speed for calibration type 0, used when no trainer record or context is available to
   * look up the target speed.
   */
  private static final double THRESHOLD_SPEED = 23;

  /**
   * Polling period in milliseconds for updateTask.
   */
  private static final long UPDATE_INTERVAL = 1000;
  private static final int ENABLE_BLUETOOTH_REQUEST_ID = 1001;
  /**
   * Bound to the main looper, so updateValues and the delegate calls it makes run on the main
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself after each run, so polling goes on until removeCallbacks in triggerFailure
   * or disconnect.
   */
  private final Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      updateValues();
      handler.postDelayed(this, UPDATE_INTERVAL);
    }
  };
  private FitnessEquipment trainer;
  /**
   * Set by the first speed callback and never cleared here; updateValues waits for it before
   * leaving START.
   */
  private boolean firstSpeedReceived;
  /**
   * Wall-clock time of the last speed callback. A value of 0 after startCalibration means no speed
   * has arrived yet, which notifyFailureInternal reports as missing data.
   */
  private long lastSpeedTime;
  private double currentSpeed;
  /**
   * Phase used by the polling logic. The base class keeps its own copy, updated through
   * notifyPhaseChanged, and getCurrentPhase returns that copy.
   */
  private int currentPhase = Phase.NONE;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ENABLE_BLUETOOTH_REQUEST_ID:
        // If the user declines the enable request, trainer stays unset and the delegate hears
        // nothing about setup; only the toast explains why.
        if (resultCode == Activity.RESULT_CANCELED) {
          Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG)
              .show();
        } else {
          setup();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs only on first creation, because a retained instance keeps the trainer from the earlier
    // setup when the host is recreated. Without a Bluetooth adapter, nothing is set up.
    if (savedInstanceState == null) {
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

      if (bluetoothAdapter != null) {
        if (!bluetoothAdapter.isEnabled()) {
          Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(intent, ENABLE_BLUETOOTH_REQUEST_ID);
        } else {
          setup();
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    disconnect();
    super.onDestroy();
  }

  private void setup() {
    User user = getUser();
    // An id of 0 stands for no user.
    long userId = user != null ? user.getId() : 0;
    Context context = getContext();
    Parameters parameters = getParameters();
    String trainerAddress = null;

    // Any exception, including one from a missing Parameters argument, leaves the address null, so
    // no trainer is built.
    try {
      trainerAddress = parameters.getTrainerAddress();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    if (!TextUtils.isEmpty(trainerAddress)) {
      trainer = new BluetoothEliteTrainer(trainerAddress, -1, userId, context);
      trainer.setCalibrationMode(true);

      int calibrationType = getCalibrationType();
      trainer.setCalibrationType(calibrationType);
    }

    // Reports false when no address was found, since trainer then stays null.
    if (delegate != null) {
      delegate.onCalibrationManagerSetup(trainer != null);
    }
  }

  @Override
  public void startCalibration() {
    super.startCalibration();

    log("Starting calibration");

    // Listeners are set before connect so that early callbacks reach this fragment.
    if (trainer != null) {
      trainer.setSensorListener(this);
      trainer.setLogListener(this);
      trainer.connect();
    }

    // The first poll is queued rather than run inline; super.startCalibration has already armed
    // the failure timeout.
    handler.post(updateTask);

    currentPhase = Phase.START;

    notifyPhaseChanged(currentPhase);

    // A speed of -1 marks that no speed has arrived yet, as does lastSpeedTime 0 until
    // onSpeedChanged runs.
    currentSpeed = -1;
    lastSpeedTime = 0;
  }

  @Override
  public int getOffset() {
    return trainer != null ? trainer.getCalibrationOffset() : 0;
  }

  @Override
  public double getRequiredSpeed() {
    if (trainer != null) {
      return trainer.getCalibrationTargetSpeed();
    }

    // Without a trainer, the base value -1 is returned.
    return super.getRequiredSpeed();
  }

  @Override
  public long getLastSpeedTime() {
    return lastSpeedTime;
  }

  @Override
  public double getCurrentSpeed() {
    return currentSpeed;
  }

  @Override
  protected void triggerFailure() {
    // Called by the base timeout. It stops polling so that no later status can report success
    // after the failure.
    handler.removeCallbacks(updateTask);
    currentPhase = Phase.DONE;
    notifyFailureInternal();
  }

  @Override
  public void onSpeedChanged(double speed, Sensor sensor) {
    if (!firstSpeedReceived) {
      firstSpeedReceived = true;
    }

    log("Calibration current speed " + speed);

    currentSpeed = speed;
    // The timestamp makes isSpeedAvailable true and steers notifyFailureInternal away from
    // REASON_NO_DATA.
    lastSpeedTime = System.currentTimeMillis();
  }

  private void disconnect() {
    handler.removeCallbacks(updateTask);

    if (trainer != null) {
      trainer.disconnect();
      trainer.setSensorListener(null);
    }
  }

  /**
   * Each tick reads the status once and acts on the current phase. Status -2 only logs. Status 2
   * ends in success and status 1 in failure, whether in INCREASE or WAIT. Example: in INCREASE
   * with type 0, a threshold of 30 and a current speed of 27.5, the tick only calls notifyUpdate;
   * once speed reaches 30, the phase moves to WAIT, which restarts the timeout.
   */
  private void updateValues() {
    int status = trainer.getCalibrationStatus();

    log("Update value, firstSpeedReceived " + firstSpeedReceived + ", calibrationStatus " + status);

    if (status == -2) {
      log("Calibration unavailable!");
    } else {
      // Stays in START until a speed has been seen. A trainer that calibrates without pedaling
      // skips INCREASE and goes straight to WAIT.
      if (currentPhase == Phase.START && firstSpeedReceived) {
        if (isWithoutPedaling()) {
          currentPhase = Phase.WAIT;
        } else {
          currentPhase = Phase.INCREASE;
        }

        notifyPhaseChanged(currentPhase);

        log("Calibration started, phase " + currentPhase);
      } else if (currentPhase == Phase.INCREASE) {
        // A final status can arrive before the speed target is met, so it is checked before the
        // speed.
        if (status == 2 || status == 1) {
          currentPhase = Phase.DONE;
          notifyPhaseChanged(currentPhase);
          log("Phase changed to DONE, status " + status);
          if (status == 1) {
            notifyFailureInternal();
          } else {
            notifySuccess(trainer.getCalibrationOffset());
          }
        } else {
          // Type 0 compares the app's own speed reading with a threshold taken from the trainer
          // record. Any other type asks the trainer whether its speed is sufficient.
          if (getCalibrationType() == 0) {
            double thresholdSpeed = THRESHOLD_SPEED;
            Trainer totem = getTrainer();
            Context context = getContext();

            if (totem != null && context != null) {
              thresholdSpeed = Utils
                  .getInstance(context)
                  .getCalibrationTargetSpeed(totem);
            }

            if (currentSpeed >= thresholdSpeed) {
              log("Threshold speed reached");
              currentPhase = Phase.WAIT;
              notifyPhaseChanged(currentPhase);
            } else {
              log("Waiting for speed to increase (speed " + currentSpeed + " < " + thresholdSpeed + ")");
              notifyUpdate();
            }
          } else {
            if (trainer.isCalibrationSpeedOk()) {
              log("Threshold speed reached (spindown");
              currentPhase = Phase.WAIT;
              notifyPhaseChanged(currentPhase);
            } else {
              log("Waiting for speed to increase (spindown)");
              notifyUpdate();
            }
          }
        }
      } else if (currentPhase == Phase.WAIT) {
        // WAIT only watches for a final status and sends no updates meanwhile, so the timeout
        // bounds how long it may last.
        if (status == 2 || status == 1) {
          currentPhase = Phase.DONE;
          notifyPhaseChanged(currentPhase);
          log("Calibration end reached, status = " + status);
          if (status == 1) {
            notifyFailureInternal();
          } else {
            notifySuccess(trainer.getCalibrationOffset());
          }
        }
      }
    }
  }

  /**
   * Picks the most specific reason, checked in this order: no speed ever received, target speed
   * not reached, a reason text from the trainer, and otherwise none.
   */
  private void notifyFailureInternal() {
    if (lastSpeedTime == 0) {
      notifyFailure(FailureReason.REASON_NO_DATA);
    } else if (!trainer.isCalibrationSpeedOk()) {
      notifyFailure(FailureReason.REASON_TARGET_SPEED_NOT_REACHED);
    } else if (!TextUtils.isEmpty(trainer.getCalibrationFailureReason())) {
      notifyFailure(FailureReason.REASON_TRAINER, trainer.getCalibrationFailureReason());
    } else {
      notifyFailure(FailureReason.REASON_NONE);
    }
  }
}
