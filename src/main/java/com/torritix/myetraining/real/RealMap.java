/*
 * Holds a trainer's table of values, loaded through RealMapParser, and rescales it so that the
 * cells at its reference points match the readings stored on the Trainer. Row 0 holds the speed
 * headers and column 0 holds the resistance headers, while the parser's arrays give the
 * resistance, speed and level of up to three reference points. The P getters look up each point's
 * cell, interpolating between rows when the resistance has no exact row. recalibrate compares
 * those cells with the Trainer's values and rewrites the table in place: by inverse-distance
 * weighting over three points, or for the trainers isRTM selects, by a coefficient linear in brake
 * level over two points. load must run before the P getters or recalibrate, since they read
 * trainer; flattenedMap and convertToTsv export the table body.
 */
package com.torritix.myetraining.real;

import android.content.Context;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.parser.json.RealMapParser;
import com.torritix.myetraining.utils.Logging;

import java.util.Arrays;
import java.util.Locale;

public class RealMap {
  /**
   * Shared map handed out by getInstance; newInstance never sets or reads it.
   */
  private static RealMap instance;
  private final Context context;
  /**
   * Cell [0][j] is the speed of column j and cell [i][0] is the resistance of row i; null until a
   * load succeeds, or after a failed one.
   */
  private double[][] table;
  private Trainer trainer;
  /**
   * In resistances, levels and speeds, index 0, 1 and 2 belong to reference points P1, P2 and P3.
   */
  private int[] resistances;
  private int[] levels;
  private double[] speeds;
  /**
   * Indexed by table row minus one; the two-point calibration uses it in place of the row's
   * resistance.
   */
  private int[] brakes;

  private RealMap(Context context) {
    this.context = context;
  }

  /**
   * Created on the first call only, so the context passed on later calls is ignored; the instance
   * starts unloaded with a null trainer until load is called.
   */
  public static RealMap getInstance(Context context) {
    if (instance == null) {
      instance = new RealMap(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Gives an independent, already loaded map; load failures leave it unloaded rather than
   * throwing.
   */
  public static RealMap newInstance(Trainer trainer, Context context) {
    RealMap realMap = new RealMap(context.getApplicationContext());
    realMap.load(trainer);
    return realMap;
  }

  public int getColumnNumber() {
    if (!isLoaded()) {
      return 0;
    }
    return table[0].length;
  }

  /**
   * Requires load to have set trainer, because isRTM reads it; RTM trainers get an exact cell
   * lookup, the others get row interpolation.
   */
  public int getP1() {
    if (isRTM()) {
      return getPAInternal();
    }
    return getP1Internal();
  }

  public int getP2() {
    if (isRTM()) {
      return getPBInternal();
    }
    return getP2Internal();
  }

  /**
   * RTM trainers calibrate on two points only, so the third reading is 0.
   */
  public int getP3() {
    if (isRTM()) {
      return 0;
    }
    return getP3Internal();
  }

  /**
   * Any exception sets table to null, so isLoaded turns false; arrays already assigned before the
   * failure keep their values, and trainer is always replaced.
   */
  public void load(Trainer trainer) {
    this.trainer = trainer;
    try {
      RealMapParser nrm = new RealMapParser(context);
      table = nrm.load(trainer);
      resistances = nrm.getResistances();
      levels = nrm.getLevels();
      speeds = nrm.getSpeeds();
      brakes = nrm.getBrakes();
      Logging.debug("Caricata la mappa di " + trainer.getName());
      Logging.debug("levels: " + Arrays.toString(levels));
      Logging.debug("speeds: " + Arrays.toString(speeds));
      Logging.debug("resistances: " + Arrays.toString(resistances));
    } catch (Exception e) {
      Logging.error("Impossibile caricare la mappa");
      e.printStackTrace();
      table = null;
    }
  }

  /**
   * Expects a loaded map; reference speeds are truncated to int before they are passed on, to
   * match the int header lookups.
   */
  public void recalibrate() {
    if (!isRTM()) {
      int p1_records = trainer.getP1();
      int p2_records = trainer.getP2();
      int p3_records = trainer.getP3();
      int p1_reading = getP1();
      int p2_reading = getP2();
      int p3_reading = getP3();
      int p1_speed = (int) getP1ReferenceSpeed();
      int p2_speed = (int) getP2ReferenceSpeed();
      int p3_speed = (int) getP3ReferenceSpeed();
      int p1_resistance = getP1ReferenceResistance();
      int p2_resistance = getP2ReferenceResistance();
      int p3_resistance = getP3ReferenceResistance();

      // check if reference points are changed
      if (p1_records != p1_reading || p2_records != p2_reading || p3_records != p3_reading) {
        Logging.verbose("Ricalibrazione tabella dei coefficienti");
        threePointsMapCalibration(p1_records, p2_records, p3_records,
            p1_speed, p2_speed, p3_speed,
            p1_resistance, p2_resistance, p3_resistance);
      }
    } else {
      int p1_records = trainer.getP1();
      int p2_records = trainer.getP2();
      int pa_reading = getPAInternal();
      int pb_reading = getPBInternal();
      int pa_speed = (int) getP1ReferenceSpeed();
      int pb_speed = (int) getP2ReferenceSpeed();
      int pa_resistance = getP1ReferenceResistance();
      int pb_resistance = getP2ReferenceResistance();

      // Here both readings must differ from the stored values before the table is rebuilt.
      if (p1_records != pa_reading && p2_records != pb_reading) {
        Logging.verbose("Ricalibrazione tabella dei coefficienti RTM");
        int pa_level = 0;
        int pb_level = 0;
        // The first two levels are the brake levels of PA and PB; with fewer than two levels both
        // stay 0.
        if (levels != null && levels.length >= 2) {
          pa_level = levels[0];
          pb_level = levels[1];
        }
        twoPointsMapCalibration(p1_records, p2_records,
            pa_speed, pb_speed,
            pa_resistance, pb_resistance,
            pa_level, pb_level);
      }
    }
  }

  /**
   * Metodo attivato per il prelievo del valore con Speed e resistenza corrispondente alla riga e
   * colonna richiesta.
   */
  public double getValue(int row, int col) {
    // Failed header lookups return -1, so such lookups read as 0 here instead of throwing.
    if (!isLoaded() || row < 0 || row >= table.length || col < 0 || col >= table[row].length) {
      return 0;
    }
    return table[row][col];
  }

  public boolean isLoaded() {
    return table != null;
  }

  public int getRowNumber() {
    if (!isLoaded()) {
      return 0;
    }
    return table.length;
  }

  /**
   * Skips header row and column, so a 4x5 table gives 3*4 = 12 entries in row-major order, each
   * rounded.
   */
  public short[] flattenedMap() {
    int cols = getColumnNumber() - 1;
    int c = 0;
    short[] flat = new short[Math.max(0, cols) * Math.max(0, getRowNumber() - 1)];
    for (int i = 1; i < getRowNumber(); i++) {
      for (int j = 1; j < getColumnNumber(); j++) {
        // potenza negativa = 0
        flat[c++] = (short) Math.max(0, Math.round(table[i][j]));
      }
    }
    return flat;
  }

  /**
   * Writes ncols values per line, tab separated; e.g. five values with ncols 3 give two lines, the
   * second padded with one 0.
   */
  public static String convertToTsv(short[] flat, int ncols) {
    StringBuilder content = new StringBuilder();
    if (flat == null) {
      return "";
    }
    // riparto dal primo elemento e creo un lettore di colonne
    int col = ncols;
    int lastCol = ncols - 1;
    for (int i = 0; i < flat.length; ++i) {
      col = (i) % ncols;

      content.append(flat[i]);
      if (col == lastCol) {
        content.append(System.getProperty("line.separator"));
      } else {
        content.append("\t");
      }
    }

    // finisco di scrivere se la mappa al fondo è troncata
    if (col < lastCol) {
      while (++col <= lastCol) {
        content.append(0);
        if (col == lastCol) {
          content.append(System.getProperty("line.separator"));
        } else {
          content.append("\t");
        }
      }
    }

    return content.toString();
  }

  /**
   * Each reference getter returns -1 when its array is null or too short.
   */
  public int getP1ReferenceResistance() {
    if (resistances == null || resistances.length < 1) {
      return -1;
    }
    return resistances[0];

  }

  public int getP2ReferenceResistance() {
    if (resistances == null || resistances.length < 2) {
      return -1;
    }
    return resistances[1];
  }

  public int getP3ReferenceResistance() {
    if (resistances == null || resistances.length < 3) {
      return -1;
    }
    return resistances[2];
  }

  public int getP1ReferenceLevel() {
    if (levels == null || levels.length < 1) {
      return -1;
    }
    return levels[0];
  }

  public int getP2ReferenceLevel() {
    if (levels == null || levels.length < 2) {
      return -1;
    }
    return levels[1];
  }

  public int getP3ReferenceLevel() {
    if (levels == null || levels.length < 3) {
      return -1;
    }
    return levels[2];
  }

  public double getP1ReferenceSpeed() {
    if (speeds == null || speeds.length < 1) {
      return -1;
    }
    return speeds[0];
  }

  public double getP2ReferenceSpeed() {
    if (speeds == null || speeds.length < 2) {
      return -1;
    }
    return speeds[1];
  }

  public double getP3ReferenceSpeed() {
    if (speeds == null || speeds.length < 3) {
      return -1;
    }
    return speeds[2];
  }

  /**
   * Needs a loaded table; every row is printed to the width of row 0, and getValue prints 0 for
   * cells a shorter row lacks.
   */
  public void dumpTable() {
    StringBuilder builder = new StringBuilder();
    builder.append("Matrice dei coefficienti:");
    builder.append(System.getProperty("line.separator"));
    for (int i = 0; i < table.length; i++) {
      for (int j = 0; j < table[0].length; j++) {
        builder.append(String.format(Locale.getDefault(), "%.2f", getValue(i, j))).append(" ");
      }
      builder.append(System.getProperty("line.separator"));
    }
    Logging.debug(builder.toString());
  }

  /**
   * Multiplies cell by cell over the body only, so headers in result stay; result may be b itself,
   * since each cell is read before it is written.
   */
  private static void arrayMultiplication(double[][] a, double[][] b, double[][] result) {
    for (int i = 1; i < a.length; i++) {
      for (int j = 1; j < a[0].length; j++) {
        // Cells holding -1 in result keep that value.
        if (result[i][j] != -1) {
          result[i][j] = a[i][j] * b[i][j];
        }
      }
    }

  }

  /**
   * Squared distance, with negatives clamped to 0; e.g. speeds 30 and 60 with resistances 100 and
   * 140 give 900 + 1600 = 2500.
   */
  private static double distanceQuad(double speed1, double speed2, double loadResistance1,
                                     double loadResistance2) {

    // valori negativi di velocità e resistenza trattati come 0
    speed1 = Math.max(0, speed1);
    speed2 = Math.max(0, speed2);
    loadResistance1 = Math.max(0, loadResistance1);
    loadResistance2 = Math.max(0, loadResistance2);

    return Math.pow(speed2 - speed1, 2) + Math.pow(loadResistance2 - loadResistance1, 2);
  }

  /**
   * @param speed velocità di riferimento
   * @return indice della colonna dentro la tabella
   */
  private int getColumnNumberForHeaderValue(int speed) {

    // Matches the first column from 1 whose header, truncated to int, equals speed; -1 when none
    // does.
    int col = -1;
    int i = 1;
    while (col < 0 && i < getColumnNumber()) {
      if ((int) table[0][i] == speed) {
        col = i;
      }
      i++;
    }
    return col;
  }

  private int[] getInterpolationRowIndices(int p1_resistance) {

    int[] rows_target = {-1, -1};
    int c = 1;

    // se la mappa non contiene il valore esatto di resistenza
    // si cercano le due righe tra cui interpolare
    while (c < getRowNumber() && rows_target[1] < 0) {
      rows_target[0] = c;
      if (table[c][0] <= p1_resistance && c < table.length - 1) {
        if (table[c + 1][0] > p1_resistance) {
          rows_target[1] = c + 1;
        }
      }
      c++;
    }
    return rows_target;
  }

  /**
   * Uses the exact row when one exists, else interpolates linearly along the speed column; with no
   * bracketing rows the result is 0.
   */
  private int getP1Internal() {
    int p1_resistance = getP1ReferenceResistance();
    int resistance_row = getRowNumberForHeaderValue(p1_resistance);

    int speed_col = getColumnNumberForHeaderValue((int) getP1ReferenceSpeed());
    int p1 = 0;

    if (resistance_row < 0) {
      int[] interpolationRows = getInterpolationRowIndices(p1_resistance);
      if (interpolationRows[1] >= 0) {

        double xa = getValue(interpolationRows[0], 0);
        double xb = getValue(interpolationRows[1], 0);
        double ya = getValue(interpolationRows[0], speed_col);
        double yb = getValue(interpolationRows[1], speed_col);

        Logging.debug("Interpolazione di P1 con riga tra " + interpolationRows[0] + " e " + interpolationRows[1] + " e colonna " + speed_col);

        // E.g. rows 100 and 150 holding 200 and 300, resistance 120: 200 + 100 * 20 / 50 = 240,
        // truncated to int.
        p1 = (int) (ya + ((yb - ya) * (p1_resistance - xa)) / (xb - xa));
      }
    } else {
      p1 = (int) getValue(resistance_row, speed_col);
    }

    return p1;
  }

  /**
   * Same steps as getP1Internal, on the second reference point.
   */
  private int getP2Internal() {
    int p2_resistance = getP2ReferenceResistance();
    int resistance_row = getRowNumberForHeaderValue(p2_resistance);

    int speed_col = getColumnNumberForHeaderValue((int) getP2ReferenceSpeed());
    int p2 = 0;

    if (resistance_row < 0) {
      int[] interpolationRows = getInterpolationRowIndices(p2_resistance);
      if (interpolationRows[1] >= 0) {

        double xa = getValue(interpolationRows[0], 0);
        double xb = getValue(interpolationRows[1], 0);
        double ya = getValue(interpolationRows[0], speed_col);
        double yb = getValue(interpolationRows[1], speed_col);

        Logging.debug("Interpolazione di P2 con riga tra " + interpolationRows[0] + " e " + interpolationRows[1] + " e colonna " + speed_col);

        p2 = (int) (ya + ((yb - ya) * (p2_resistance - xa)) / (xb - xa));
      }
    } else {
      p2 = (int) getValue(resistance_row, speed_col);
    }

    return p2;
  }

  /**
   * Same steps as getP1Internal, on the third reference point.
   */
  private int getP3Internal() {
    int p3_resistance = getP3ReferenceResistance();
    int resistance_row = getRowNumberForHeaderValue(p3_resistance);

    int speed_col = getColumnNumberForHeaderValue((int) getP3ReferenceSpeed());
    int p3 = 0;

    if (resistance_row < 0) {
      int[] interpolationRows = getInterpolationRowIndices(p3_resistance);
      if (interpolationRows[1] >= 0) {

        double xa = getValue(interpolationRows[0], 0);
        double xb = getValue(interpolationRows[1], 0);
        double ya = getValue(interpolationRows[0], speed_col);
        double yb = getValue(interpolationRows[1], speed_col);

        Logging.debug("Interpolazione di P3 con riga tra " + interpolationRows[0] + " e " + interpolationRows[1] + " e colonna " + speed_col);

        p3 = (int) (ya + ((yb - ya) * (p3_resistance - xa)) / (xb - xa));
      }
    } else {
      p3 = (int) getValue(resistance_row, speed_col);
    }

    return p3;
  }

  /**
   * Matches the first row from 1 whose resistance, truncated to int, equals the argument; -1
   * otherwise.
   */
  private int getRowNumberForHeaderValue(int load_resistance) {
    int row = -1;
    int i = 1;
    while (row < 0 && i < getRowNumber()) {
      if ((int) table[i][0] == load_resistance) {
        row = i;
      }
      i++;
    }
    return row;
  }

  /**
   * True for a fixed set of three trainer codes.
   */
  private boolean isRTM() {
    int code = trainer.getCode();
    return (code == 52 || code == 70 || code == 67);
  }


  /**
   * Exact lookup only: with no matching row or column getValue yields 0.
   */
  private int getPAInternal() {
    return (int) getValue(
        getRowNumberForHeaderValue(getP1ReferenceResistance()),
        getColumnNumberForHeaderValue((int) getP1ReferenceSpeed()));
  }

  private int getPBInternal() {
    return (int) getValue(
        getRowNumberForHeaderValue(getP2ReferenceResistance()),
        getColumnNumberForHeaderValue((int) getP2ReferenceSpeed())) ;
  }

    /*
  Calcolare il coefficiente di calibrazione per la mappa dei coefficienti per i punti di
  riferimento P1, P2 e P3, con una combinazione pesata sull'inverso della distanza.
  */

  private void threePointsMapCalibration(int p1count, int p2count, int p3count,
                                         int v1, int v2, int v3,
                                         int p1resistence, int p2resistence, int p3resistence) {

    // Unloaded maps are left alone.
    if (!isLoaded()) {
      return;
    }

    // Each point's map value is taken from its exact row when one exists, else from the
    // interpolating getter.
    double potenzaPunto1 = getRowNumberForHeaderValue(p1resistence) < 0 ? getP1Internal()
        : getValue(getRowNumberForHeaderValue(p1resistence), getColumnNumberForHeaderValue(v1));
    double potenzaPunto2 = getRowNumberForHeaderValue(p2resistence) < 0 ? getP2Internal()
        : getValue(getRowNumberForHeaderValue(p2resistence), getColumnNumberForHeaderValue(v2));
    double potenzaPunto3 = getRowNumberForHeaderValue(p3resistence) < 0 ? getP3Internal()
        : getValue(getRowNumberForHeaderValue(p3resistence), getColumnNumberForHeaderValue(v3));

    // Each coefficient is recorded value over map value; e.g. 220 recorded against 200 gives 1.1.
    double coeff_point1 = (p1count / potenzaPunto1);
    double coeff_point2 = (p2count / potenzaPunto2);
    double coeff_point3 = (p3count / potenzaPunto3);

    // copio la tabella in una matrice
    double[][] tabellaCoeff = new double[this.table.length][];
    for (int i = 0; i < table.length; i++) {

      // faccio una copia della riga
      tabellaCoeff[i] = new double[table[i].length];
      System.arraycopy(this.table[i], 0, tabellaCoeff[i], 0, this.table[i].length);
    }

    for (int i = 0; i < tabellaCoeff.length; i++) {
      for (int j = 0; j < tabellaCoeff[i].length; j++) {

        // sui punti di riferimento il coefficiente è quello calcolato direttamente
        if (v1 == table[0][j] && p1resistence == table[i][0]) {
          tabellaCoeff[i][j] = coeff_point1;
        } else if (v2 == table[0][j] && p2resistence == table[i][0]) {
          tabellaCoeff[i][j] = coeff_point2;
        } else if (v3 == table[0][j] && p3resistence == table[i][0]) {
          tabellaCoeff[i][j] = coeff_point3;
        } else {

          // Speed differences are scaled by 3 against resistance differences, and each row's
          // resistance is rounded first.
          double distance_point1 =
              distanceQuad(3 * table[0][j], 3 * v1, Math.round(table[i][0]), p1resistence);
          double distance_point2 =
              distanceQuad(3 * table[0][j], 3 * v2, Math.round(table[i][0]), p2resistence);
          double distance_point3 =
              distanceQuad(3 * table[0][j], 3 * v3, Math.round(table[i][0]), p3resistence);

          // This equals the sum of c_k / d_k divided by the sum of 1 / d_k, an average weighted by
          // inverse squared distance; with equal distances it is the plain mean of the three
          // coefficients.
          double coeff = ((coeff_point1 / distance_point1) + (coeff_point2 / distance_point2) + (coeff_point3 / distance_point3)) *
                         (distance_point1 * distance_point2 * distance_point3) /
                         ((distance_point1 * distance_point2) + (distance_point1 * distance_point3) +
                          (distance_point2 * distance_point3));

          coeff = coeff * 1000.0 / 1000.0;
          tabellaCoeff[i][j] = coeff;

        }
      }
    }

    // moltiplico la tabella di partenza con i coefficienti di ricalibrazione
    arrayMultiplication(tabellaCoeff, table, table);

  }

  /* Ricalibrazione sui due punti PA e PB: il coefficiente varia linearmente con il livello
     del freno */

  private void twoPointsMapCalibration(int paRecords, int pbRecords,
                                       int paSpeed, int pbSpeed,
                                       int paResistance, int pbResistance,
                                       int paBrakeLevel, int pbBrakeLevel) {

    if (!isLoaded()) {
      return;
    }

    int paRecordRow = getRowNumberForHeaderValue(paResistance);
    int paRecordCol = getColumnNumberForHeaderValue(paSpeed);
    int pbRecordRow = getRowNumberForHeaderValue(pbResistance);
    int pbRecordCol = getColumnNumberForHeaderValue(pbSpeed);

    // Both coefficients come from exact cells; a point without an exact row or column reads as 0.
    double potenzaPA = getValue(paRecordRow, paRecordCol);
    double coeffPA = (paRecords / potenzaPA);
    double potenzaPB = getValue(pbRecordRow, pbRecordCol);
    double coeffPB = (pbRecords / potenzaPB);

    // Equal levels would make the line below divide by zero, so the table is kept unchanged.
    if (pbBrakeLevel == paBrakeLevel) {
      return;
    }

    // a and b make the coefficient equal coeffPA at paBrakeLevel and coeffPB at pbBrakeLevel; e.g.
    // levels 2 and 6 with coefficients 1.0 and 1.2 give a = 0.05, b = 0.9, so 1.1 at 4.
    double a = (coeffPB - coeffPA) / (pbBrakeLevel - paBrakeLevel);
    double b = (pbBrakeLevel * coeffPA - paBrakeLevel * coeffPB) / (pbBrakeLevel - paBrakeLevel);

    int colNumber = getColumnNumber();
    int rowNumber = getRowNumber();

    // copio la tabella in una matrice per conservare i valori della colonna velocità e resistenza
    double[][] table_backup = new double[this.table.length][];
    for (int i = 0; i < table.length; i++) {

      // faccio una copia della riga
      table_backup[i] = new double[table[i].length];
      System.arraycopy(this.table[i], 0, table_backup[i], 0, this.table[i].length);
    }

    // row&col 0 ha le velocitá supportate e  le resistenze supportate.
    for (int i = 1; i < rowNumber; i++) {
      for (int j = 1; j < colNumber; j++) {

        // Row i uses brakes[i - 1] when present, otherwise its own resistance header, as input to
        // the line.
        int level = i - 1;
        double resistanceByTrainer = table_backup[i][0];
        double resistance = (brakes != null && level < brakes.length) ? brakes[level] : resistanceByTrainer;
        // Unlike the three-point path, results here are rounded to whole numbers.
        double coeff = Math.round(table_backup[i][j] * ((a * resistance) + b));

        table[i][j] = coeff;
      }
    }
  }

}
