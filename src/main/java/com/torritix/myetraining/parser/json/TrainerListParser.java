/*
 * Answers lookups against the bundled asset trainer/trainers.json, a JSON object whose "trainers"
 * array holds trainer objects, each with an optional "units" array of serial ranges. Every public
 * method opens the asset afresh and streams it with JsonReader, so nothing parsed is cached
 * between calls and the only shared state is the application context. determineSerialUnit walks
 * the array through findUnits and readUnit to pick a unit name for a serial number. getTrainerList
 * and getTrainer build full objects through readTrainer, which reuses readUnit and
 * readCoefficients, and determineTrainer searches getTrainerList by QR code.
 */
package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TrainerListParser {
    /**
     * Path inside the app's assets, opened with AssetManager.open by every public reader.
     */
    private static final String PATH_TRAINER = "trainer" + File.separator + "trainers.json";

    private final Context context;

    // =============================================================================================

    public TrainerListParser(Context context) {
        // Only the application context is kept, and each read goes through its AssetManager.
        this.context = context.getApplicationContext();
    }

    // =============================================================================================

    public String determineSerialUnit(String trainerName, String serialNumber) {
        // Returns the unit name of the first unit, among those of the trainer named trainerName,
        // whose range covers the serial. It returns null when nothing matches or the asset cannot
        // be read.
        String      unit            = null;
        InputStream inputStream;
        JsonReader  jsonReader;
        String      prefix;
        long        serialNumberLong = -1;

        try {
            inputStream = this.context.getAssets().open(PATH_TRAINER);
            jsonReader  = new JsonReader(new InputStreamReader(inputStream));

            // A leading letter becomes the prefix, upper-cased, and the rest becomes the number:
            // "a1234" gives prefix "A" and 1234, while "5678" gives prefix "" and 5678.
            if (serialNumber.substring(0, 1).matches("[a-zA-Z]")) {
                prefix =
                    serialNumber.substring(0, 1).toUpperCase(Locale.US);
                try {
                    // If the remainder is not a long, e.g. "A12x", the number stays -1, which only
                    // a unit whose from is -1 or lower can contain.
                    serialNumberLong = Long.parseLong(serialNumber.substring(1).trim());
                }
                catch (NumberFormatException ex) {
                    // serial number stays -1
                }
            }
            else {
                prefix = "";
                try {
                    serialNumberLong = Long.parseLong(serialNumber.trim());
                }
                catch (NumberFormatException ex) {
                    // serial number stays -1
                }
            }

            List<Unit> units = null;

            jsonReader.beginObject();

            // Units are read only when the first name in the root object is the trainers key;
            // otherwise units stays null and no unit can be chosen.
            if (jsonReader.nextName().equals(Keys.ROOT)) {
                jsonReader.beginArray();
                // findUnits consumes every trainer object in the array, so the reader sits at the
                // array's end when endArray runs.
                units = findUnits(trainerName, jsonReader);
                jsonReader.endArray();
            }
            jsonReader.endObject();
            jsonReader.close();

            // When no trainer has this name, findUnits returns an empty list, so the loop finds
            // nothing and unit stays null.
            if (units != null) {
                for (Unit singleUnit : units) {
                    // The null check keeps the first matching unit in file order; later matches
                    // are ignored.
                    if (unit == null) {
                        // A match needs from ≤ number, to equal to 0 (no upper bound) or ≥ number,
                        // exactly the same prefix, and a number not listed in invalids. For
                        // example, {from 1000, to 0, prefix "A"} accepts "A1234" but neither
                        // "1234" (prefix "") nor "B1234". The prefix test is case-sensitive
                        // against the upper-cased serial letter.
                        if (singleUnit.from            <= serialNumberLong                &&
                           (singleUnit.to              == 0 || serialNumberLong <= singleUnit.to) &&
                            singleUnit.prefix.equals(prefix)  &&
                            !singleUnit.invalids.contains(serialNumberLong)) {

                            unit = singleUnit.unit;
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // Read failures are only logged, and the method then returns null just as it does when
            // nothing matches.
            Logging.warning("Impossibile determinare il serialUnit");
        }

        return unit;
    }

    /**
     * Finds the trainer whose own QR code equals qrCode, or failing that, the trainer owning a
     * unit with that code, searching in file order. For a unit match the unit is also stored in
     * unitRef[0], so the caller must pass an array with at least one slot. For a direct trainer
     * match, unitRef is left untouched.
     */
    public Trainer determineTrainer(int qrCode, Unit[] unitRef) {
        boolean          found   = false;
        TrainerWithUnits trainer = null;

        // Zero or negative codes return null without reading the asset, and this also stops a QR
        // code of 0 from ever matching.
        if (qrCode > 0) {
            List<TrainerWithUnits> trainers = this.getTrainerList();

            for (TrainerWithUnits singleTrainer : trainers) {
                // found ends the search at the first match, so the earliest trainer in file order
                // wins, and a trainer's own code is tested before its units.
                if (!found) {
                    if (qrCode == singleTrainer.getQrCode()) {
                        trainer = singleTrainer;
                        found   = true;
                    }
                    else {
                        List<Unit> units = singleTrainer.getUnits();

                        // units is null for a trainer whose JSON has no units array.
                        if (units != null) {
                            for (Unit singleUnit : units) {
                                if (!found) {
                                    if (qrCode == singleUnit.getQrCode()) {
                                        unitRef[0] = singleUnit;
                                        trainer    = singleTrainer;
                                        found      = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return trainer;
    }

    // =============================================================================================

    private List<Unit> findUnits(String trainerName, JsonReader jsonReader) throws IOException {
        // Reads the whole trainers array and returns the units of the trainer whose name equals
        // trainerName. With duplicate names the last one wins, and with no match the empty list is
        // returned. The name is tested only after the object is closed, so units may appear before
        // or after name.
        List<Unit> units = new ArrayList<>();
        List<Unit> trainerUnits;
        String     name;  
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();

            name         = null;
            // A fresh list for each trainer keeps the units of a non-matching trainer out of the
            // result.
            trainerUnits = new ArrayList<>();

            while (jsonReader.hasNext()) {
                switch (jsonReader.nextName()) {
                    case Keys.NAME:
                        name = jsonReader.nextString();
                        break;

                    case Keys.UNITS:
                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            trainerUnits.add(this.readUnit(jsonReader));
                        }
                        jsonReader.endArray();
                        break;

                    default:
                        // Every other field is skipped so the reader stays in step with the
                        // object.
                        jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

            // name stays null for an object with no name field, and equals(null) is false.
            if (trainerName.equals(name)) {
                units = trainerUnits;
            }
        }

        return units;
    }

    /**
     * Reads one unit object. The defaults are an empty invalids list and a "" prefix, so the
     * comparisons in determineSerialUnit never meet null; from, to and qrCode stay 0, and a to of
     * 0 means open-ended there.
     */
    private Unit readUnit(JsonReader jsonReader) throws IOException {
        Unit unit = new Unit();
        unit.invalids = new ArrayList<>();
        unit.prefix   = "";

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            switch (jsonReader.nextName()) {
                case Keys.FROM:
                    unit.from = jsonReader.nextInt();
                    break;

                case Keys.TO:
                    unit.to = jsonReader.nextInt();
                    break;

                case Keys.PREFIX:
                    unit.prefix = jsonReader.nextString();
                    break;

                case Keys.INVALIDS:
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // Serials excluded from the range are read as longs so that they compare
                        // with the parsed serial number.
                        long invalid = jsonReader.nextLong();
                        unit.invalids.add(invalid);
                    }
                    jsonReader.endArray();
                    break;

                case Keys.UNIT:
                    unit.unit = jsonReader.nextString();
                    break;

                case Keys.QR_CODE:
                    unit.qrCode = jsonReader.nextInt();
                    break;

                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();

        return unit;
    }

    /**
     * Builds every trainer in the asset, units and coefficients included. It never returns null:
     * on an IOException the stack trace is printed and the trainers read so far are returned,
     * possibly none.
     */
    public List<TrainerWithUnits> getTrainerList() {
        JsonReader             jsonReader;
        List<TrainerWithUnits> trainers;
        trainers = new ArrayList<>();
        jsonReader = null;
        try {
            InputStream inputStream;
            inputStream = this.context.getAssets().open(PATH_TRAINER);
            // Unlike determineSerialUnit, this reader decodes the asset explicitly as UTF-8.
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            jsonReader.beginObject();
            // This literal is the same key as Keys.ROOT, and the value of any other first name is
            // skipped.
            if (jsonReader.nextName().equals("trainers"))
            {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    trainers.add(this.readTrainer(jsonReader));
                }
                jsonReader.endArray();
            }
            else
            {
                jsonReader.skipValue();
            }

            jsonReader.endObject();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        finally {
            // Closing the JsonReader also closes the asset stream; jsonReader is still null only
            // if opening the asset or building the reader failed.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                }
                catch (IOException iOException3) {}
            }
        }

        return trainers;
    }

    /**
     * Returns the trainer whose code equals trainerCode, or null. Entries with code 0 are never
     * compared, so a trainerCode of 0 always yields null. The loop reads every entry without
     * stopping, so with duplicate codes the last one wins.
     */
    public Trainer getTrainer(int trainerCode) {
        JsonReader  jsonReader;
        Trainer     tmpTrainer       = null;
        Trainer     searchedTrainer  = null;

        jsonReader = null;
        try {
            InputStream inputStream;
            inputStream = this.context.getAssets().open(PATH_TRAINER);
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            jsonReader.beginObject();
            if (jsonReader.nextName().equals("trainers"))
            {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    tmpTrainer = this.readTrainer(jsonReader);
                    if (tmpTrainer.getCode() != 0) {
                        if (tmpTrainer.getCode() == trainerCode) {
                            searchedTrainer = tmpTrainer;
                        }
                    }
                }
                jsonReader.endArray();
            }
            else
            {
                jsonReader.skipValue();
            }

            jsonReader.endObject();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                }
                catch (IOException iOException3) {}
            }
        }

        return searchedTrainer;
    }

    /**
     * Reads one trainer object into a TrainerWithUnits; unknown keys are skipped and absent keys
     * leave the Trainer fields unset.
     */
    private TrainerWithUnits readTrainer(JsonReader jsonReader) throws IOException {
        TrainerWithUnits trainer;
        trainer = new TrainerWithUnits();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            switch (jsonReader.nextName()) {

                case Keys.CODE:
                    trainer.setCode(jsonReader.nextInt());
                    break;

                case Keys.NAME:
                    trainer.setName(jsonReader.nextString());
                    break;

                case Keys.FAMILY:
                    trainer.setFamily(jsonReader.nextString());
                    break;

                case Keys.LEVELS:
                    trainer.setLevels(jsonReader.nextInt());
                    break;

                case Keys.MIN_LEVEL:
                    trainer.setMinLevel(jsonReader.nextInt());
                    break;

                case Keys.CONCONI_LEVEL:
                    trainer.setConconiLevel(jsonReader.nextInt());
                    break;

                case Keys.TYPE:
                    trainer.setType(jsonReader.nextInt());
                    break;

                case Keys.UNIT:
                    trainer.setUnit(jsonReader.nextString());
                    break;

                case Keys.ROLL_DIAMETER:
                    trainer.setRollDiameter(jsonReader.nextInt());
                    break;

                case Keys.EVENTS_NUMBER:
                    trainer.setEventsNumber(jsonReader.nextInt());
                    break;

                case Keys.QR_CODE:
                    trainer.setQrCode(jsonReader.nextInt());
                    break;

                case Keys.BLE_NAME:
                    // The four optional fields from here on are checked with peek, so a value of
                    // another type, such as JSON null, is skipped instead of making the read
                    // throw.
                    if (jsonReader.peek() == JsonToken.STRING) {
                        trainer.setBleName(jsonReader.nextString());
                    }
                    else {
                        jsonReader.skipValue();
                    }
                    break;

                case Keys.FTMS:
                    if (jsonReader.peek() == JsonToken.BOOLEAN) {
                        trainer.setFtms(jsonReader.nextBoolean());
                    }
                    else {
                        jsonReader.skipValue();
                    }
                    break;

                case Keys.FTMS_RW:
                    if (jsonReader.peek() == JsonToken.BOOLEAN) {
                        trainer.setFtmsRw(jsonReader.nextBoolean());
                    }
                    else {
                        jsonReader.skipValue();
                    }
                    break;

                case Keys.FTP_TEST_LEVEL:
                    if (jsonReader.peek() == JsonToken.NUMBER) {
                        trainer.setFtpTestLevel(jsonReader.nextInt());
                    }
                    else {
                        jsonReader.skipValue();
                    }
                    break;

                case Keys.UNITS:
                    // An empty units array gives an empty list, while a trainer with no units key
                    // keeps null.
                    List<Unit> units = new ArrayList<>();
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        units.add(this.readUnit(jsonReader));
                    }
                    jsonReader.endArray();
                    trainer.setUnits(units);
                    break;

                case Keys.COEFFICIENTS:
                    // The array maps in order onto A, B, C and D.
                    double[] coeffs = readCoefficients(jsonReader);
                    trainer.setA(coeffs[0]);
                    trainer.setB(coeffs[1]);
                    trainer.setC(coeffs[2]);
                    trainer.setD(coeffs[3]);
                    break;

                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();

        return trainer;
    }

    /**
     * Reads up to four numbers, and any missing ones stay 0.0: for example, [1.5, 2] gives {1.5,
     * 2.0, 0.0, 0.0}.
     */
    private double[] readCoefficients(JsonReader jsonReader) throws IOException {
        double[] coeffs = new double[4];

        jsonReader.beginArray();

        for (int i = 0; i < coeffs.length && jsonReader.hasNext(); i++) {
            coeffs[i] = jsonReader.nextDouble();
        }

        jsonReader.endArray();

        return coeffs;
    }

    // =============================================================================================
    // == INNER CLASSES ============================================================================
    // =============================================================================================

    public static class TrainerWithUnits extends Trainer {
        // == PROPERTIES ===========================================================================

        private List<Unit> units;

        // == METHODS ==============================================================================

        public List<Unit> getUnits() {
            return units;
        }

        public void setUnits(List<Unit> units) {
            this.units = units;
        }
    }

    /**
     * Maps a serial-number range, with an optional letter prefix and excluded serials, to a unit
     * name, plus an optional QR code. It is Parcelable, and the field order in writeToParcel must
     * match the order in from.
     */
    public static class Unit implements Parcelable {

        /**
         * Used when Units are rebuilt from a Parcel; it delegates to from.
         */
        public static final Creator<Unit> CREATOR            = new Creator<Unit>() {
            @Override
            public Unit createFromParcel(Parcel parcel) {
                return Unit.from(parcel);
            }

            @Override
            public Unit[] newArray(int size) {
                return new Unit[size];
            }
        };

        // == PROPERTIES ===========================================================================

        private long         from;
        /**
         * A value of 0 means the range has no upper end, as tested in determineSerialUnit.
         */
        private long         to;
        private String       prefix;
        /**
         * Serial numbers inside the range that are still rejected for this unit.
         */
        private List<Long>   invalids;
        private String       unit;
        private int          qrCode;

        // == METHODS ==============================================================================

        public long getFrom() {
            return from;
        }

        public void setFrom(long from) {
            this.from = from;
        }

        public long getTo() {
            return to;
        }

        public void setTo(long to) {
            this.to = to;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public List<Long> getInvalids() {
            return invalids;
        }

        public void setInvalids(List<Long> invalids) {
            this.invalids = invalids;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public int getQrCode() {
            return qrCode;
        }

        public void setQrCode(int qrCode) {
            this.qrCode = qrCode;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, and the count written
         * before the long array sizes the buffer that readLongArray fills.
         */
        static Unit from(Parcel parcel) {
            Unit       unit = new Unit();
            List<Long> invalids;
            int        size;
            long[]     atomicUnits;

            unit.from     = parcel.readLong();
            unit.to       = parcel.readLong();
            unit.prefix   = parcel.readString();
            size          = parcel.readInt();
            atomicUnits   = new long[size];
            invalids      = new ArrayList<>();

            parcel.readLongArray(atomicUnits);

            for (int i = 0; i < size; i++) {
                invalids.add(atomicUnits[i]);
            }
            unit.setInvalids(invalids);
            unit.unit   = parcel.readString();
            unit.qrCode = parcel.readInt();

            return unit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            long[] atomicUnits;

            dest.writeLong(this.from);
            dest.writeLong(this.to);
            dest.writeString(this.prefix);

            // A null invalids list is written as an empty array, so a Unit read back has an empty
            // list instead of null.
            if (this.invalids != null) {
                atomicUnits = new long[this.invalids.size()];
            }
            else {
                atomicUnits = new long[0];
            }

            for (int i = 0; i < atomicUnits.length; i++) {
                atomicUnits[i] = this.invalids.get(i);;
            }
            // The explicit length goes before the array so that from can allocate a buffer of the
            // right size.
            dest.writeInt(atomicUnits.length);
            dest.writeLongArray(atomicUnits);
            dest.writeString(this.unit);
            dest.writeInt(this.qrCode);
        }
    }

    /**
     * Field names used in trainers.json; NAME, UNIT and QR_CODE appear both in trainer objects and
     * in unit objects.
     */
    private static class Keys {
        // == PROPERTIES ===========================================================================

        public static final String COEFFICIENTS       = "coefficients";
        /**
         * getTrainerList and getTrainer also write this key as a literal, so the two must stay
         * equal.
         */
        public static final String ROOT               = "trainers";
        public static final String QR_CODE            = "qr_code";
        public static final String BLE_NAME           = "ble_name";
        public static final String FTMS               = "ftms";
        public static final String FTMS_RW            = "ftms_rw";
        public static final String FTP_TEST_LEVEL     = "ftp_test_level";
        public static final String CODE               = "code";
        public static final String NAME               = "name";
        public static final String PREFIX             = "prefix";
        public static final String FROM               = "from";
        public static final String TO                 = "to";
        public static final String INVALIDS          = "invalids";
        public static final String FAMILY             = "family";
        public static final String UNIT               = "unit";
        public static final String UNITS              = "units";
        public static final String LEVELS             = "levels";
        public static final String MIN_LEVEL          = "min_level";
        public static final String CONCONI_LEVEL      = "conconi_level";
        public static final String TYPE               = "type";
        public static final String ROLL_DIAMETER      = "roll_diameter";
        public static final String EVENTS_NUMBER      = "events_number";
    }
}
