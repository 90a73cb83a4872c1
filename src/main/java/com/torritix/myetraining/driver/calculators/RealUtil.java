/*
 * Thin wrapper that routes level-to-resistance, power-to-resistance and display-power requests to
 * the RealCalibration instance obtained for the given context.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.real.RealCalibration;

public class RealUtil {
  // Strumento per la gestione calibratura AXIOM
  private final RealCalibration realCalibration;

  public RealUtil(final Context context) {
    realCalibration = RealCalibration.getInstance(context);
  }

  /**
   * Both conversions pass fixedValue through unchanged, so its meaning is whatever RealCalibration
   * gives it.
   */
  public int axiomParamFromLevel(final double level, final int fixedValue) {
    return realCalibration.getResistanceFromLevel(level, fixedValue);
  }

  public int axiomParamFromPower(final double power, final int fixedValue) {
    return realCalibration.getResistanceFromPower(power, fixedValue);
  }

  /**
   * Restituisce una potenza corretta per visualizzazione AXIOM.
   * 
   * @return
   */
  public int axiomPowerToShow() {
    return realCalibration.getPowerToShow();
  }
}
