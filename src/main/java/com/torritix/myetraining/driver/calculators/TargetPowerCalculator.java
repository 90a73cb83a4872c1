/*
 * Contract for calculators that derive a power from a reported target and the current power. A
 * serializable memento lets the error history be saved through getState and restored through
 * setState.
 */
package com.torritix.myetraining.driver.calculators;

import java.io.Serializable;

public interface TargetPowerCalculator {
  public interface LogListener {
    void onLog(String message, String tag);
  }

  public interface OnAccelerationChangedListener {
    void onAccelerationChanged(int acceleration);
  }

  /**
   * Memento patten, save the internal state of a target power calculator to be
   * restored later
   * 
   */
  public static class Memento implements Serializable {
    private static final long serialVersionUID = -8672793195493185174L;
    private final double[] errorBuffer;

    private final int indexError;

    /**
     * The array is stored by reference, not copied, so changes the caller makes to it after
     * construction show up in the saved state.
     */
    public Memento(final int indexError, final double[] errorBuffer) {
      this.indexError = indexError;
      this.errorBuffer = errorBuffer;
    }

    public double[] getErrorBuffer() {
      return errorBuffer;
    }

    public int getIndexError() {
      return indexError;
    }
  }

  int calculatePower(int reportedTargetPower, int currentPower);

  int getAccelerationChange();

  Memento getState();

  void setInitialHeartRate(double heartrate);

  void setOnAccelerationChangedListener(OnAccelerationChangedListener listener);

  void setState(Memento memento);
}
