/*
 * Reads a per-unit JSON asset from the real-map folder and turns its "table" key, an array of
 * number arrays, into a jagged double matrix. It also collects the "levels", "speeds",
 * "resistances" and "brakes" arrays into instance fields. Call load first: it resets those lists
 * each time, and the getters copy them into primitive arrays. Before any load the getters return
 * empty arrays.
 */
package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.util.JsonReader;

import com.torritix.myetraining.entities.Trainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RealMapParser {
    private static class Keys {
        public static final String TABLE = "table";
        public static final String LEVELS = "levels";
        public static final String SPEEDS = "speeds";
        public static final String RESISTANCES = "resistances";
        public static final String BRAKES = "brakes";
    }

    /**
     * Asset-relative folder; load appends the trainer unit and ".json", so a unit "U" opens
     * "trainer/real_maps/U.json" (with the platform separator).
     */
    private static final String PATH_REAL_MAP = "trainer" + File.separator + "real_maps" + File.separator;

    private List<Integer> levels;
    private List<Integer> resistances;
    private List<Double> speeds;
    private List<Integer> brakes;
    private final Context context;

    public RealMapParser(Context c) {
        context = c;
    }

    /**
     * Throws IOException if the asset is missing or the JSON does not match the expected shape.
     * Only the table is returned; the other arrays are read back through the getters.
     */
    public double[][] load(Trainer t) throws IOException {

        String trainerUnit = t.getUnit();
        String filename = PATH_REAL_MAP + trainerUnit + ".json";

        InputStream is = context.getAssets().open(filename);
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

        List<List<Double>> tables = new ArrayList<>();

        // Fresh lists on every call keep a second load from appending to the first one's values. A
        // key absent from the file leaves its list empty rather than null.
        speeds = new ArrayList<>();
        levels = new ArrayList<>();
        resistances = new ArrayList<>();
        brakes = new ArrayList<>();

        try {
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (Keys.TABLE.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each inner array becomes one row, and rows may differ in length:
                        // [[1,2],[3]] yields rows of 2 and 1 values.
                        List<Double> tmp = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            double d = reader.nextDouble();
                            tmp.add(d);
                        }
                        reader.endArray();
                        tables.add(tmp);
                    }
                    reader.endArray();
                } else if (Keys.LEVELS.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        int level = reader.nextInt();
                        levels.add(level);
                    }
                    reader.endArray();
                } else if (Keys.SPEEDS.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Speeds are read as integers and widened to double, so a value 12 is
                        // stored as 12.0.
                        int speed = reader.nextInt();
                        speeds.add(speed + 0.0);
                    }
                    reader.endArray();
                } else if (Keys.RESISTANCES.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        int resistance = reader.nextInt();
                        resistances.add(resistance);
                    }
                    reader.endArray();
                } else if (Keys.BRAKES.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        int brake = reader.nextInt();
                        brakes.add(brake);
                    }
                    reader.endArray();
                } else {
                    // Any other key is skipped whole, including nested arrays or objects, so extra
                    // data in the file does not break parsing.
                    reader.skipValue();
                }
            }

            reader.endObject();
        } finally {
            // Close failures are only printed, so they never replace the parsed result or an
            // exception already thrown by the parsing block.
            try {
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return convertToArray(tables);
    }

    /**
     * Copies list by list into a jagged array. An empty table gives a zero-length outer array, and
     * an empty row gives a zero-length inner array.
     */
    private static double[][] convertToArray(List<List<Double>> tables) {
        int rows = tables.size();
        double[][] result = new double[rows][];
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            List<Double> rowList = tables.get(rowIndex);
            int colsCount = rowList.size();
            double[] rowArray = new double[colsCount];
            for (int colIndex = 0; colIndex < colsCount; colIndex++) {
                rowArray[colIndex] = rowList.get(colIndex);
            }
            result[rowIndex] = rowArray;
        }
        return result;
    }

    public double[] getSpeeds() {
        // Before the first load the list is null and the result has length 0. A null element would
        // leave its slot at 0.0, though parsing never adds one.
        double[] result = new double[speeds != null ? speeds.size() : 0];
        for (int x = 0, n = result.length; x < n; x++) {
            Double d = speeds.get(x);
            if (d != null) {
                result[x] = d;
            }
        }
        return result;
    }

    public int[] getResistances() {
        int[] result = new int[resistances != null ? resistances.size() : 0];
        for (int x = 0, n = result.length; x < n; x++) {
            Integer r = resistances.get(x);
            if (r != null) {
                result[x] = r;
            }
        }
        return result;
    }

    public int[] getLevels() {
        int[] result = new int[levels != null ? levels.size() : 0];
        for (int x = 0, n = result.length; x < n; x++) {
            Integer r = levels.get(x);
            if (r != null) {
                result[x] = r;
            }
        }
        return result;
    }

    public int[] getBrakes() {
        // Same copy pattern as the other getters: empty before load, and one int per parsed
        // "brakes" entry afterwards.
        int[] result = new int[brakes != null ? brakes.size() : 0];
        for (int x = 0, n = result.length; x < n; x++) {
            Integer r = brakes.get(x);
            if (r != null) {
                result[x] = r;
            }
        }
        return result;
    }
}
