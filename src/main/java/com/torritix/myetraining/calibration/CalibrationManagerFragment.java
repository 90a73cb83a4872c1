/*
 * Base fragment shared by the calibration managers. It holds the delegate, the calibration type,
 * the reported phase and a session log, and supplies empty sensor callbacks and default getters
 * for subclasses to override. A 60-second failure timer is armed by startCalibration and re-armed
 * by each notifyPhaseChanged into START, INCREASE or WAIT. Changing to DONE, notifySuccess,
 * notifyFailure and onDestroy all cancel it. When the timer fires it calls triggerFailure, which
 * does nothing here, so a subclass must override it for the timeout to have any effect.
 */
package com.torritix.myetraining.calibration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;

public class CalibrationManagerFragment extends Fragment implements CalibrationManager,
                                                                    Sensor.SensorListener,
                                                                    Sensor.LogListener {

  /**
   * Milliseconds a phase may last before triggerFailure runs.
   */
  private static final int OFFICIAL_FAILURE_TIMEOUT = 60 * 1000;

  /**
   * Opened in onCreate and closed in onDestroy; log writes to it in between.
   */
  private final TransactionLogger transactionLogger =
      TransactionLogger.newInstance("calibration_");
  protected Delegate delegate;
  private int calibrationType;
  /**
   * Phase returned by getCurrentPhase, changed only in notifyPhaseChanged.
   */
  private int currentPhase;
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted on the main-looper handler, so triggerFailure runs on the main thread.
   */
  private Runnable notificationAfterTimeout = new Runnable() {
    @Override
    public void run() {
      triggerFailure();
    }
  };

  public CalibrationManagerFragment() {
    this.currentPhase = Phase.NONE;
  }

  @Override
  public int getCurrentPhase() {
    return currentPhase;
  }

  @Override
  public int getOffset() {
    return 0;
  }

  @Override
  public double getRequiredSpeed() {
    return -1;
  }

  @Override
  public void startCalibration() {
    startNotificationAfterTimeout();
  }

  @Override
  public double getCurrentSpeed() {
    return -1;
  }

  @Override
  public int getCalibrationType() {
    return calibrationType;
  }

  @Override
  public void setCalibrationType(int calibrationType) {
    this.calibrationType = calibrationType;
  }

  @Override
  public boolean isSpeedAvailable() {
    // With the base getLastSpeedTime of 0, this is false unless a subclass overrides it.
    return getLastSpeedTime() > 0;
  }

  @Override
  public long getLastSpeedTime() {
    return 0;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeps the same instance, with its device connection and timers, when the host is recreated.
    setRetainInstance(true);

    transactionLogger.open();
    transactionLogger.log("Starting calibration...");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement Delegate gets no callbacks, and every notify method checks
    // for null.
    if (context instanceof Delegate) {
      delegate = (Delegate) context;
    }
  }

  @Override
  public void onDetach() {
    // Cleared so that callbacks arriving after detach are dropped instead of reaching a host that
    // has gone.
    delegate = null;

    super.onDetach();
  }

  @Override
  public void onDestroy() {
    cancelNotificationAfterTimeout();
    transactionLogger.close();
    super.onDestroy();
  }

  @Override
  public void onCadenceChanged(int nrev, Sensor sensor) {

  }

  @Override
  public void onSpeedChanged(double nspeed, Sensor sensor) {

  }

  @Override
  public void onHeartRateChanged(int hr, Sensor sensor) {

  }

  @Override
  public void onPowerChanged(int npower, Sensor sensor) {

  }

  @Override
  public void onDistanceChanged(double distance, Sensor sensor) {

  }

  @Override
  public void onDisconnected(Sensor sensor) {

  }

  @Override
  public void onPowerSentChanged(byte[] data) {

  }

  @Override
  public void onLog(String name, String message) {
    log(name);
  }

  protected void notifyPhaseChanged(int newPhase) {
    this.currentPhase = newPhase;

    // Every phase change stops the running timer, which restarts only for phases still in
    // progress, so DONE and NONE leave it off.
    cancelNotificationAfterTimeout();

    if (newPhase == Phase.WAIT || newPhase == Phase.INCREASE || newPhase == Phase.START) {
      startNotificationAfterTimeout();
    }

    if (delegate != null) {
      delegate.onCalibrationPhaseChanged(newPhase);
    }
  }

  protected void notifyUpdate() {
    if (delegate != null) {
      delegate.onCalibrationUpdate();
    }
  }

  protected User getUser() {
    // Reads the bundle set by CalibrationManager.Factory; the user may be null.
    return getArguments().getParcelable(Arguments.USER);
  }

  protected Trainer getTrainer() {
    User user = getUser();
    // Without a user the lookup uses id 0, and callers handle a null trainer.
    long trainerId = user != null ? user.getTrainerId() : 0;

    return TrainerHelper.getInstance(getContext()).getTrainer(trainerId);
  }

  protected Parameters getParameters() {
    return getArguments().getParcelable(Arguments.PARAMETERS);
  }

  protected void notifySuccess(int offset) {
    cancelNotificationAfterTimeout();

    if (delegate != null) {
      delegate.onCalibrationSuccess(offset);
    }
  }

  protected void notifyFailure(int reason) {
    notifyFailure(reason, null);
  }

  protected void notifyFailure(int reason, String message) {
    cancelNotificationAfterTimeout();

    if (delegate != null) {
      delegate.onCalibrationFailed(reason, message);
    }
  }

  protected boolean isWithoutPedaling() {
    Trainer trainer = getTrainer();

    // Trainer code 98 calibrates without pedaling
    return trainer != null && trainer.getCode() == 98;
  }

  /**
   * Each message goes both to debug output and to the session log opened in onCreate.
   */
  protected void log(String message) {
    Logging.debug(message);

    transactionLogger.log(message);
  }

  private void startNotificationAfterTimeout() {
    handler.postDelayed(notificationAfterTimeout, OFFICIAL_FAILURE_TIMEOUT);
  }

  private void cancelNotificationAfterTimeout() {
    handler.removeCallbacks(notificationAfterTimeout);
  }

  /**
   * Timeout hook that subclasses override to stop their work and report failure.
   */
  protected void triggerFailure() {
  }
}
