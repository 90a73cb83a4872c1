package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe che si occupa di parsare i file JSON delle pendenze specifiche di ogni unita'
 * Assegna i livelli in base alla pendenza
 */

public class SlopeParser {

    private static final String KEY_SLOPES = "slopes";

    /**
     * Null when the asset could not be read or parsed. In that case getLevelForCurrentSlope
     * returns -1.
     */
    private final List<SlopeLevel> slopes;
    private final Trainer trainer;

    /**
     * inizializza la lista delle {@link SlopeLevel}
     */
    public SlopeParser(Trainer trainer, Context context) {
        List<SlopeLevel> localSlopes = null;
        // Every failure in here is only logged, including a missing asset or malformed JSON, so
        // the constructor does not throw because of the file.
        try {
            String trainerUnit = trainer.getUnit();

            // se l'unita' e' vuota si usa la serialUnit
            if (TextUtils.isEmpty(trainerUnit)) {
                trainerUnit = trainer.getSerialUnit();
            }

            // Uses the same per-unit file as TernParser, so slopes and terns are read from one
            // JSON file.
            String filename = TernParser.PATH_UNIT + trainerUnit + ".json";
            InputStream is = context.getAssets().open(filename);

            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            try {
                localSlopes = getSlopes(reader);
            } finally {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }

        } catch (Exception e) {
            Logging.error("Errore nella lettura del JSON!");
        }
        this.slopes = localSlopes;
        this.trainer = trainer;
    }

    /**
     * Parsa l'array di array
     *
     * @param reader JsonReader data unita'
     * @return List<SlopeLevel> lista dei livelli con i relativi intervalli di pendenza
     */
    private List<SlopeLevel> getSlopes(JsonReader reader) throws IOException {
        // Other keys are skipped. If "slopes" appears twice, the last one wins.
        List<SlopeLevel> localSlopes = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_SLOPES)) {
                localSlopes = readSlopes(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (localSlopes == null) {
            // nessuna pendenza nel JSON: 1 solo livello con pendenza 0-100
            localSlopes = new ArrayList<>();
            SlopeLevel singleSlope = new SlopeLevel();
            singleSlope.setLowerBound(0);
            singleSlope.setUpperBound(100);
            singleSlope.setLevel(1);

            localSlopes.add(singleSlope);
        }

        return localSlopes;
    }

    private List<SlopeLevel> readSlopes(JsonReader reader) throws IOException {
        List<SlopeLevel> localSlopes = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            localSlopes.add(readSlopeLevel(reader));
        }
        reader.endArray();
        return localSlopes;
    }

    /**
     * Each entry is [lower, upper, level]. A value that is missing stays 0. Every value after the
     * second goes to setLevel, so the last one wins.
     */
    private SlopeLevel readSlopeLevel(JsonReader reader) throws IOException {
        SlopeLevel slope = new SlopeLevel();
        reader.beginArray();
        int x = 0;
        while (reader.hasNext()) {
            if (x == 0) slope.setLowerBound(reader.nextDouble());
            else if (x == 1) slope.setUpperBound(reader.nextDouble());
            else slope.setLevel(reader.nextInt());
            x++;
        }
        reader.endArray();
        return slope;
    }

    /**
     * determina il livello a partire dalla pendenza attuale
     *
     * @param currentSlope double pendenza attuale
     * @return int livello attuale
     */
    public int getLevelForCurrentSlope(double currentSlope) {
        int level = -1;
        // Ranges include the lower bound and exclude the upper one. With [0,5) and [5,10), a slope
        // of 5 gives index 1, and a slope with no matching range gives 0.
        if (slopes != null) {
            level = 0;
            for (int x = 0; x < slopes.size(); x++) {
                // Once a nonzero index is found it is kept. A match at index 0 leaves level at 0,
                // so the later ranges are still tested.
                if (level == 0) {
                    SlopeLevel slopeLevel = slopes.get(x);
                    // se currentSlope e' compresa nell'intervallo
                    if (slopeLevel.getLowerBound() <= currentSlope && currentSlope < slopeLevel.getUpperBound()) {
                        level = x;
                    }
                }
            }
            // se i livelli partono da 1
            if (trainer.getMinLevel() == 1) level++;
        }
        return level;
    }

    /**
     * Rappresenta i dati per un singolo livello
     */
    private static class SlopeLevel {

        private int level;
        private double lowerBound;
        private double upperBound;

        int getLevel() {
            return level;
        }

        void setLevel(int level) {
            this.level = level;
        }

        double getLowerBound() {
            return lowerBound;
        }

        void setLowerBound(double lowerBound) {
            this.lowerBound = lowerBound;
        }

        double getUpperBound() {
            return upperBound;
        }

        void setUpperBound(double upperBound) {
            this.upperBound = upperBound;
        }
    }
}
