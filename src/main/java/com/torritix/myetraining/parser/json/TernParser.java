package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.util.JsonReader;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe che si occupa di parsare i file JSON contenenti le terne specifiche di ogni unita'
 */

public class TernParser {

	private static final String KEY_TERNS = "terns";

	/**
	 * Each entry holds four coefficients. Shorter arrays in the JSON are padded with zeros.
	 */
	private static final int TERN_LENGTH = 4;

	static final String PATH_UNIT = "trainer" + File.separator + "units" + File.separator;

	private final List<double[]> terns;
	private final Context context;
	private final Trainer trainer;

	/**
	 * inizializza la lista delle terne per l'unita' del trainer
	 */
	public TernParser(Trainer trainer, Context context) {
        // Holds the application context so the parser does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.trainer = trainer;

        List<double[]> localTerns = null;
        // Only IOException is caught here. In that case terns stays null and isLoaded returns
        // false.
        try {
            localTerns = getTerns(trainer);
        } catch (IOException e) {
            Logging.warning("Impossibile leggere il JSON delle terne!");
        }
		this.terns = localTerns;
	}

	public boolean isLoaded() {
		return terns != null;
	}

	/**
	 * ottiene i coefficienti per la terna del livello specificato.
	 *
	 * @param level livello interessato
	 * @return array con i coefficienti della terna
	 */
	public double[] getCoefficientsForLevel(int level) {
		if (isLoaded()) {
			// -1 is what SlopeParser returns when it has no slope data.
			if (level == -1) {
				// livello non valido, uso il primo
				level = 0;
			} else {
				// se i livelli partono da 1, l'indice va ridotto di uno
				if (trainer.getMinLevel() == 1) level -= 1;
			}

			// For example, with minimum level 1, level 3 reads index 2.
			if (level >= 0 && level < terns.size()) {
				return terns.get(level);
			}
			Logging.warning("Livello non trovato");
		} else {
			Logging.error("Impossibile determinare i coefficienti");
		}

		// se la terna non e' stata trovata, restituisco coefficienti nulli
		double[] coefficients = new double[TERN_LENGTH];
		for (int x = 0; x < TERN_LENGTH; x++) {
			coefficients[x] = 0;
		}

		return coefficients;
	}

	public int getMaxLevel() {
		// For example, 10 levels with minimum 0 gives a maximum of 9, and with minimum 1 gives 10.
		int maxLevel = trainer.getLevels();
		// devo tenere conto del livello 0
		if (trainer.getMinLevel() == 0) maxLevel -= 1;
		return maxLevel;
	}

	/**
	 * Legge la lista dal file JSON.
	 *
	 * @param trainer l'unita' per cui si intende ottenere le terne
	 * @return List<double[]> lista di terne, ognuna delle quali e' un array di double
	 * @throws IOException nel caso non riesca a leggere il JSON
	 */
	private List<double[]> getTerns(Trainer trainer) throws IOException {
		if (trainer == null) {
			throw new IOException("Impossibile leggere l'unit\u00e0 (trainer == null)");
		}

		String trainerUnit = trainer.getUnit();
		// A null or empty unit falls back to the serial unit.
		if (trainerUnit == null || trainerUnit.isEmpty()) {
			trainerUnit = trainer.getSerialUnit();
		}

		String filename = PATH_UNIT + trainerUnit + ".json";

		InputStream is = context.getAssets().open(filename);
		// No charset is given, so the platform default is used.
		JsonReader reader = new JsonReader(new InputStreamReader(is));

		List<double[]> localTerns = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(KEY_TERNS)) {
				localTerns = readTerns(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		reader.close();

		// Null when the "terns" key is absent, which makes isLoaded false.
		return localTerns;
	}

	/**
	 * Legge una terna di double
	 *
	 * @param reader JsonReader per leggere una parte del JSON (array di 4 double)
	 * @return double[], la terna di numeri decimali
	 */
	private double[] readTern(JsonReader reader) throws IOException {
		reader.beginArray();
		double[] tern = new double[TERN_LENGTH];

		int x = 0;
		// A missing value stays 0, so [1,2] gives [1,2,0,0].
		while (reader.hasNext() && x < TERN_LENGTH) {
			tern[x++] = reader.nextDouble();
		}
		while (reader.hasNext()) {
			reader.skipValue();
		}
		reader.endArray();
		return tern;
	}

	/**
	 * Parsa l'array di array
	 *
	 * @param reader JsonReader data unita'
	 * @return List<double[]> lista delle terne dei vari livelli
	 */
	private List<double[]> readTerns(JsonReader reader) throws IOException {
		List<double[]> tmpTerns = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			tmpTerns.add(readTern(reader));
		}
		reader.endArray();
		return tmpTerns;
	}

}
