/*
 * Declares the contract a calibration screen uses to drive a calibration manager, together with
 * its shared constants. The Factory builds each concrete manager fragment with the same argument
 * bundle, which the fragment reads back through the Arguments keys. Progress flows back to the
 * screen through Delegate callbacks that carry Phase and FailureReason values.
 */
package com.torritix.myetraining.calibration;

import android.os.Bundle;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;

public interface CalibrationManager {

  class Arguments {

    /**
     * Keys are derived from CalibrationManagerFragment rather than from each subclass, so every
     * manager reads the same keys through the base getters.
     */
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(CalibrationManagerFragment.class);

    static final String USER = KEY_CREATOR.argument("USER");

    static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");

    private Arguments() {
    }
  }

  /**
   * Implemented by the hosting context. onCalibrationSuccess receives the device's calibration
   * offset, and onCalibrationFailed receives a FailureReason value plus a message that may be
   * null.
   */
  interface Delegate {

    void onCalibrationManagerSetup(boolean setupOk);

    void onCalibrationPhaseChanged(int phase);

    void onCalibrationUpdate();

    void onCalibrationSuccess(int offset);

    void onCalibrationFailed(int reason, String message);
  }

  /**
   * A single-constant enum used as a singleton. Each create method pairs a concrete manager with
   * the same bundle layout.
   */
  enum Factory {
    INSTANCE;

    /**
     * User and parameters are stored as parcelables, so they persist with the fragment's
     * arguments.
     */
    private Bundle createArguments(User user, Parameters profileParameters) {
      Bundle arguments = new Bundle();

      arguments.putParcelable(Arguments.USER, user);
      arguments.putParcelable(Arguments.PARAMETERS, profileParameters);

      return arguments;
    }

    public CalibrationManagerFragment createAntFitnessEquipmentCalibrationManager(User user,
                                                                                  Parameters profileParameters) {
      CalibrationManagerFragment calibrationManagerFragment =
          new AntFitnessEquipmentCalibrationManager();

      calibrationManagerFragment.setArguments(createArguments(user, profileParameters));

      return calibrationManagerFragment;
    }

    public CalibrationManagerFragment createAntPowerCalibrationManager(User user,
                                                                       Parameters profileParameters) {
      CalibrationManagerFragment calibrationManagerFragment =
          new AntPlusPowerCalibrationManager();

      calibrationManagerFragment.setArguments(createArguments(user, profileParameters));

      return calibrationManagerFragment;
    }

    public CalibrationManagerFragment createBluetoothTrainerCalibrationManager(User user,
                                                                               Parameters profileParameters) {
      CalibrationManagerFragment calibrationManagerFragment =
          new BluetoothTrainerCalibrationManager();

      calibrationManagerFragment.setArguments(createArguments(user, profileParameters));

      return calibrationManagerFragment;
    }

    public CalibrationManagerFragment createBluetoothPowerCalibrationManager(User user,
                                                                             Parameters profileParameters) {
      CalibrationManagerFragment calibrationManagerFragment =
          new BluetoothPowerCalibrationManager();

      calibrationManagerFragment.setArguments(createArguments(user, profileParameters));

      return calibrationManagerFragment;
    }

  }

  /**
   * Phases run from START to INCREASE or WAIT and then DONE; NONE is the state before
   * startCalibration.
   */
  class Phase {

    public static final int NONE = -1;

    public static final int START = 0;

    public static final int INCREASE = 1;

    public static final int WAIT = 2;

    public static final int DONE = 3;

    private Phase() {
    }
  }

  /**
   * REASON_TRAINER is paired with the trainer's own reason text in notifyFailureInternal, while
   * REASON_NONE is a failure with no identified cause.
   */
  class FailureReason {

    public static final int REASON_NO_DATA = 0;

    public static final int REASON_TARGET_SPEED_NOT_REACHED = 1;

    public static final int REASON_TRAINER = 2;

    public static final int REASON_NONE = -1;

    private FailureReason() {
    }
  }

  void startCalibration();

  int getCalibrationType();

  void setCalibrationType(int calibrationType);

  double getCurrentSpeed();

  double getRequiredSpeed();

  int getCurrentPhase();

  /**
   * True once a speed has been recorded, meaning getLastSpeedTime is above 0.
   */
  boolean isSpeedAvailable();

  long getLastSpeedTime();

  int getOffset();
}
