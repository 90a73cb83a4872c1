package com.torritix.myetraining.real;

import android.content.Context;

import com.torritix.myetraining.utils.Logging;

/**
 * Singleton over RealMap. Row 0 holds speeds from column 1 on, column 0 holds resistances from row
 * 1 on, and the other cells hold power, with -1 marking an empty cell.
 */
public class RealCalibration {

  private static RealCalibration instance;
  /**
   * Mapa de referencia.
   *
   * @see RealMap
   */
  private final RealMap map;
  private int powerToShow;
  /**
   * Indica si la resistencia calculada está fuera del rango del mapa.
   */
  private boolean levelOutOfRange;
  /**
   * Indica el factor de corrección para utilizar en la resistencia calculada. Se inicia a 1 ya que
   * por defecto no va a modificar los valores calculados a partir del mapa.
   */
  private double calibration = 1;

  /**
   * Indica el factor de corrección para aplicar en los valores calculados.
   */
  private double resistanceReducer = 1;

  /**
   * Indica si el factor de corrección se va a aplicar de forma automática en los valores
   * calculados.
   */
  private boolean resistanceReducerAutoApply;

  private RealCalibration(RealMap map) {
    this.map = map;
  }

  public static RealCalibration getInstance(Context context) {
    // Built on first call without locking. Later contexts are ignored.
    if (instance == null) {
      RealMap map = RealMap.getInstance(context);

      instance = new RealCalibration(map);
    }

    return instance;
  }

  /**
   * Potencia a mostrar en la interfaz.
   *
   * @return Potencia.
   */
  public int getPowerToShow() {
    return powerToShow;
  }

  /**
   * Calcula la resistencia a aplicar al simulador a partir de una velocidad y un nivel.
   *
   * @param readSpeed Velocidad actual.
   * @param level Nivel seleccionado.
   * @return Resistencia a aplicar al simulador.
   */
  public int getResistanceFromLevel(double readSpeed, int level) {
    int maxRowNotEmpty = map.getRowNumber() - 1;
    // Level 1 maps to 0 and level 16 to the full top resistance. With a top value of 300, level 6
    // gives 300*5/15 = 100, truncated by integer division.
    int levelResistance = (int) map.getValue(maxRowNotEmpty, 0) * (level - 1) / 15;

    // Columnas (velocidades) entre las que se encuentra la velocidad actual
    int j = map.getColumnNumber() - 1;
    int j1 = 1;

    // Scans from the highest speed. j is the lower bracketing column and j1 the upper one.
    for (; j >= 1; j--) {
      if (readSpeed >= map.getValue(0, j)) {
        if (readSpeed != map.getValue(0, 1) && j != map.getColumnNumber() - 1) {
          j1 = j + 1;
        }
        else {
          j1 = j;
        }
        break;
      }
    }

    // A speed below the first column clamps both brackets to column 1.
    if (j < 1) {
      j = 1;
      j1 = 1;
    }

    // Filas (resistencias) entre las que se encuentra la resistencia del nivel
    int i = map.getRowNumber() - 1;
    int i1 = 1;

    for (; i >= 1; i--) {
      if (levelResistance >= map.getValue(i, 0)) {
        if (levelResistance != map.getValue(i, 0) && i != map.getRowNumber() - 1) {
          i1 = i + 1;
        }
        else {
          i1 = i;
        }
        break;
      }
    }

    if (i < 1) {
      i = 1;
      i1 = 1;
    }

    levelOutOfRange = false;

    // Equal brackets mean the value sits on or beyond an edge of the map.
    if (j1 == j || i1 == i) {
      levelOutOfRange = true;
    }

    int v1 = (int) map.getValue(maxRowNotEmpty, j);
    int i2 = maxRowNotEmpty;

    // Climbs from the last row to the first non-empty cell. The column must hold at least one
    // value.
    while (v1 == -1) {
      i2--;
      v1 = (int) map.getValue(i2, j);
    }

    int v2 = (int) map.getValue(maxRowNotEmpty, j1);
    int i3 = maxRowNotEmpty;

    while (v2 == -1) {
      i3--;
      v2 = (int) map.getValue(i3, j1);
    }

    int v1Low;

    if (map.getValue(i, j) == -1) {
      v1Low = v1;
    }
    else {
      v1Low = (int) map.getValue(i, j);
    }

    int v2Low;

    if (map.getValue(i, j1) == -1) {
      v2Low = v2;
    }
    else {
      v2Low = (int) map.getValue(i, j1);
    }

    if (map.getValue(i1, j) != -1) {
      v1 = (int) map.getValue(i1, j);
    }

    if (map.getValue(i1, j1) != -1) {
      v2 = (int) map.getValue(i1, j1);
    }

    if (v1Low == v1 || v2Low == v2) {
      levelOutOfRange = true;
    }

    // Power is interpolated across resistance in each speed column, then across speed.
    // proportionAbs also accepts descending ranges.
    int pv1 =
        (int) proportionAbs(levelResistance, map.getValue(i, 0), map.getValue(i1, 0), v1Low, v1);
    int pv2 =
        (int) proportionAbs(levelResistance, map.getValue(i, 0), map.getValue(i1, 0), v2Low, v2);
    powerToShow = (int) proportionAbs(readSpeed, map.getValue(0, j), map.getValue(0, j1), pv1, pv2);

    // Integer.MIN_VALUE signals that no map is loaded, though powerToShow is still updated.
    if (map.isLoaded()) {
      return levelResistance;
    }
    else {
      return Integer.MIN_VALUE;
    }
  }

  /**
   * Obtiene la resistencia a aplicar al simulador a partir de una velocidad y una potencia.
   *
   * @param readSpeed Velocidad actual.
   * @param aWatts Potencia objetivo.
   * @return Resistencia a aplicar.
   */
  public int getResistanceFromPower(double readSpeed, int aWatts) {
    // Zero speed returns 0 without consulting the map.
    if (readSpeed == 0.0D) {
      powerToShow = 0;

      return 0;
    }

    int j1 = 1;
    int j2 = 1;

    for (int j = map.getColumnNumber() - 1; j >= 1; j--) {
      if (readSpeed >= map.getValue(0, j)) {
        if (readSpeed != map.getValue(0, j)
            && j != map.getColumnNumber() - 1) {
          j1 = j + 1;
          j2 = j;
        }
        else {
          j1 = j;
          j2 = j;
        }

        break;
      }
    }

    // Última fila con valor en la columna superior
    int i = map.getRowNumber() - 1;
    double v2 = map.getValue(i, j1);

    while (v2 == -1) {
      i--;
      v2 = map.getValue(i, j1);
    }

    double v1 = map.getValue(i, j2);

    double pvx =
        proportion(readSpeed, map.getValue(0, j2), map.getValue(0, j1), v1, v2);
    int i2 = i;

    // Baja de fila mientras la potencia interpolada no sea menor que la objetivo
    while (pvx >= aWatts && i2 != 1) {
      i2--;
      v1 = map.getValue(i2, j2);
      v2 = map.getValue(i2, j1);
      pvx = proportion(readSpeed, map.getValue(0, j2), map.getValue(0, j1), v1, v2);
    }

    int resistance = 0;

    // No step down means the top non-empty row already gives less than the target, so its
    // resistance is used.
    if (i2 == i) {
      powerToShow = (int) Math.round(proportion(readSpeed, map.getValue(0, j2),
              map.getValue(0, j1), v1, v2));
      resistance = (int) map.getValue(i, 0);
      Logging.verbose("i == maxRowNotEmpty");
    }
    else if (pvx < aWatts) {
      double r1 = Math.round(map.getValue(i2, 0));
      int i3 = i2 + 1;
      double r2 = Math.round(map.getValue(i3, 0));
      double v3 = map.getValue(i3, j2);
      double v4 = map.getValue(i3, j1);
      double pvx1 = proportion(readSpeed, map.getValue(0, j2),
              map.getValue(0, j1), v3, v4);
      powerToShow = aWatts;
      resistance = (int) Math.round(proportion(aWatts, pvx, pvx1, r1, r2));
      Logging.verbose("i != maxRowNotEmpty && pvx < aWatts");
    }
    else {
      powerToShow = (int) Math.round(proportion(readSpeed, map.getValue(0, j2),
              map.getValue(0, j1), v1, v2));
      Logging.verbose("i != maxRowNotEmpty && pvx >= aWatts");
    }

    int result;

    if (map.isLoaded()) {
      // Calibration always applies and the reducer applies only when auto-apply is on. The cast
      // truncates toward zero.
      if (resistanceReducerAutoApply) {
        result = (int) (resistance * calibration * resistanceReducer);
      }
      else {
        result = (int) (resistance * calibration);
      }
    }
    else {
      result = Integer.MIN_VALUE;
    }

    return result;
  }

  /**
   * Determina si el nivel está fuera de rango.
   *
   * @return {@code true} si el nivel está fuera de rango. En caso contrario, {@code false}.
   */
  boolean isLevelOutOfRange() {
    return levelOutOfRange;
  }

  void setCalibration(double calibration) {
    this.calibration = calibration;
  }

  void setResistanceReducer(double resistanceReducer) {
    this.resistanceReducer = resistanceReducer;
  }

  void setResistanceReducerAutoApply(boolean resistanceReducerAutoApply) {
    this.resistanceReducerAutoApply = resistanceReducerAutoApply;
  }

  /**
   * Maps p linearly from [p1,p2] onto [p3,p4] without clamping, so it extrapolates. p=15 on 10..20
   * onto 100..200 gives 150. A descending range returns 0, and p1 == p2 returns p3.
   */
  private static double proportion(double p, double p1, double p2, double p3, double p4) {
    if ((p1 > p2) || (p3 > p4)) {
      return 0.0D;
    }

    if (p1 == p2) {
      return p3;
    }

    return (p - p1) / (p2 - p1) * (p4 - p3) + p3;
  }

  /**
   * Same mapping, but without the ordering check.
   */
  private static double proportionAbs(double p, double p1, double p2, double p3, double p4) {
    if (p1 == p2) {
      return p3;
    }

    return (p - p1) / (p2 - p1) * (p4 - p3) + p3;
  }
}
