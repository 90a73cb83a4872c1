/*
 * Stores and loads a user's settings row in the SQLite table Parameters, converting between a
 * Parameters object and column values. A single shared instance is built once from the application
 * context and gets its database from DatabaseHelper. createParameters inserts a row and
 * updateParameters rewrites it by userId. The two read methods query by userId and turn the row
 * back into a full object or just a Locale. Booleans are stored as 1 or 0, dates as epoch
 * milliseconds, the locale as its toString text, and pedaling colors and training templates as
 * JSON array text. Every method catches and prints its own exceptions, so callers see a failure
 * only as a null result or a write that did not happen.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.utils.Logging;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ParametersHelper
{
    /**
     * Source of readable and writable database connections, obtained once in the constructor from
     * DatabaseHelper.
     */
    private final SQLiteOpenHelper innerHelper;

    /**
     * Lazily created shared instance; once set it is never replaced.
     */
    private static ParametersHelper instance;

    /**
     * Returns the shared helper and creates it on the first call. Only the first caller's context
     * is used, and only through its application context, so later calls ignore the context they
     * pass.
     */
    public static ParametersHelper getInstance(final Context context)
    {
        if(ParametersHelper.instance == null)
        {
            ParametersHelper.instance = new ParametersHelper(context.getApplicationContext());
        }

        return ParametersHelper.instance;
    }

    private ParametersHelper(final Context context)
    {
        this.innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Inserts a new settings row for userId. It changes the argument as well: lastDayUsed is set
     * to the current time before the values are built. Training templates are not written here;
     * only updateParameters stores them.
     */
    void createParameters(final Parameters parameters, final long userId)
    {
        try
        {
            final SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            final ContentValues values = new ContentValues();

            // This must come before the lastDayUsed put below, which reads the value back from the
            // object.
            parameters.setLastDayUsed(new Date());

            values.put("age", parameters.getAge());
            values.put("beltAddress", parameters.getBeltAddress());
            values.put("beltDeviceName", parameters.getBeltDeviceName());
            values.put("heartRateSensorType", parameters.getBeltSensorType());

            // A missing birth date becomes SQL NULL. getParameters(Cursor) checks that with isNull
            // and leaves the date unset.
            if(parameters.getBirthDate() != null)
            {
                values.put("birthDate", parameters.getBirthDate().getTime());
            }
            else
            {
                values.putNull("birthDate");
            }

            values.put("cadenceAddress", parameters.getCadenceAddress());
            values.put("cadenceDeviceName", parameters.getCadenceDeviceName());
            values.put("cadenceSensorType", parameters.getCadenceSensorType());
            values.put("chainringTeeth", parameters.getChainringTeeth());
            values.put("circumference", parameters.getCircumference());
            values.put("cogTeeth", parameters.getCogTeeth());
            // Booleans are stored as 1 or 0, and the reader turns any nonzero value back into
            // true.
            values.put("hasPowerOffset", parameters.isHasPowerOffset() ? 1 : 0);
            values.put("isCadenceOnly", parameters.isCadenceOnly() ? 1 : 0);
            values.put("isPowerCTF", parameters.isPowerCTF() ? 1 : 0);
            values.put("isSpeedOnly", parameters.isSpeedOnly() ? 1 : 0);
            values.put("distanceUnit", parameters.getDistanceUnits());
            // getLocale must not be null here. A locale such as en_US is stored as the text en_US
            // and parsed back by localeFromString.
            values.put("language", parameters.getLocale().toString());
            values.put("lastDayUsed", parameters.getLastDayUsed().getTime());
            values.put("maxHeartRate", parameters.getMaxHeartRate());

            // With no modification date, the column is left out of the insert, so SQLite fills it
            // with the column's default.
            if(parameters.getModificationDate() != null)
            {
                values.put("modificationDate", parameters.getModificationDate().getTime());
            }

            values.put("powerAddress", parameters.getPowerAddress());
            values.put("powerDeviceName", parameters.getPowerDeviceName());
            values.put("powerOffset", parameters.getPowerOffset());
            values.put("powerSensorType", parameters.getPowerSensorType());
            values.put("socialEnabled", parameters.isSocialEnabled() ? 1 : 0);
            values.put("totalSecondsUsed", parameters.getTotalSecondsUsed());
            values.put("trainerAddress", parameters.getTrainerAddress());
            values.put("trainerDeviceName", parameters.getTrainerDeviceName());
            values.put("trial", parameters.isTrial() ? 1 : 0);
            values.put("userId", userId);
            values.put("weight", parameters.getWeight());
            values.put("weightUnit", parameters.getWeightUnits());
            values.put("speedCadenceSensorType", parameters.getTrainerSensorType());
            values.put("pedalingChartType", parameters.getPedalingChartType());

            // Serializes the color array to JSON text; for example, the array {"a","b"} becomes
            // ["a","b"]. A null array becomes SQL NULL. An empty array gives "[]", which is not
            // empty text, so it is stored as is.
            final String pedalingColorsString = (parameters.getPedalingColors() != null)
                ? new JSONArray(Arrays.asList(parameters.getPedalingColors())).toString()
                : null;

            if(!TextUtils.isEmpty(pedalingColorsString))
            {
                values.put("pedalingColors", pedalingColorsString);
            }
            else
            {
                values.putNull("pedalingColors");
            }

            values.put("pedalingHfAnalysis", parameters.isPedalingHfAnalysis() ? 1 : 0);
            values.put("pedalingMinimumResistance", parameters.getPedalingMinimumResistance());
            values.put("pedalingNumber", parameters.getPedalingNumber());
            values.put("pedalingOffset", parameters.getPedalingOffset());

            values.put("FTP", parameters.getFtp());

            // Any exception above is printed and swallowed, and the row id from insert is not
            // returned, so the caller cannot tell whether the row was written.
            db.insert("Parameters", null, values);
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the settings row for userId, or returns null when no row matches or reading fails. All
     * columns are queried, and getParameters(Cursor) maps them.
     */
    public Parameters getParameters(final long userId)
    {
        Cursor cursor = null;
        Parameters parameters = null;

        try
        {
            final SQLiteDatabase db = this.innerHelper.getReadableDatabase();

            try
            {
                cursor = db.query("Parameters", null, "userId= ?",
                    new String[]{Long.toString(userId)}, null, null, null, null);

                // If several rows share the userId, each replaces the previous result, so the last
                // row returned wins.
                while(cursor.moveToNext())
                {
                    parameters = getParameters(cursor);
                    Logging.debug("---> Read FTP from parameters: " + parameters.getFtp());
                }
            }
            finally
            {
                // The cursor is closed even when mapping a row throws. The exception then reaches
                // the outer catch, and the method returns whatever was read before it, possibly
                // null.
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }

        return parameters;
    }

    /**
     * Reads a locale stored by Locale.toString: language, then country and variant after
     * underscores.
     */
    private static Locale localeFromString(String language)
    {
        // The limit of 3 keeps later underscores inside the variant. For example, "de_DE_X_Y"
        // gives language de, country DE and variant X_Y, while "fr" gives language fr with an
        // empty country and variant.
        final String[] parts = language.split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "",
            parts.length > 2 ? parts[2] : "");
    }

    /**
     * Builds a Parameters object from the cursor's current row. Each column is looked up by name,
     * so the column order of the query does not matter. Values go through DatabaseHelper's read
     * helpers, and a few columns get extra handling for NULL, empty or unparseable text.
     */
    private static Parameters getParameters(Cursor cursor)
    {
        final Parameters parameters = new Parameters();
        int col;

        col = cursor.getColumnIndex("age");
        parameters.setAge(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("beltAddress");
        parameters.setBeltAddress(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("beltDeviceName");
        parameters.setBeltDeviceName(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("heartRateSensorType");
        parameters.setBeltSensorType(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("birthDate");

        // The birth date is set only when the column is not NULL, which matches the putNull
        // written for a missing date.
        if(!cursor.isNull(col))
        {
            final long birthDate = DatabaseHelper.readLong(cursor, col);

            parameters.setBirthDate(new Date(birthDate));
        }

        col = cursor.getColumnIndex("cadenceAddress");
        parameters.setCadenceAddress(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("cadenceDeviceName");
        parameters.setCadenceDeviceName(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("cadenceSensorType");
        parameters.setCadenceSensorType(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("chainringTeeth");
        parameters.setChainringTeeth(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("circumference");
        parameters.setCircumference(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("cogTeeth");
        parameters.setCogTeeth(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("distanceUnit");
        parameters.setDistanceUnits(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("hasPowerOffset");
        // Any nonzero stored value reads as true, and the same holds for the other flag columns
        // below.
        parameters.setHasPowerOffset(DatabaseHelper.readInt(cursor, col) != 0);

        col = cursor.getColumnIndex("isCadenceOnly");
        parameters.setCadenceOnly(DatabaseHelper.readInt(cursor, col) != 0);

        col = cursor.getColumnIndex("isPowerCTF");
        parameters.setPowerCTF(DatabaseHelper.readInt(cursor, col) != 0);

        col = cursor.getColumnIndex("isSpeedOnly");
        parameters.setSpeedOnly(DatabaseHelper.readInt(cursor, col) != 0);

        final String language = DatabaseHelper.readString(cursor, cursor.getColumnIndex("language"));

        // Empty or null language text falls back to the device's default locale instead of being
        // parsed.
        if(!TextUtils.isEmpty(language))
        {
            parameters.setLocale(localeFromString(language));
        }
        else
        {
            parameters.setLocale(Locale.getDefault());
        }

        col = cursor.getColumnIndex("lastDayUsed");
        parameters.setLastDayUsed(new Date(DatabaseHelper.readLong(cursor, col)));

        col = cursor.getColumnIndex("maxHeartRate");
        parameters.setMaxHeartRate(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("modificationDate");
        parameters.setModificationDate(new Date(DatabaseHelper.readLong(cursor, col)));

        col = cursor.getColumnIndex("powerAddress");
        parameters.setPowerAddress(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("powerDeviceName");
        parameters.setPowerDeviceName(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("powerOffset");
        parameters.setPowerOffset(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("powerSensorType");
        parameters.setPowerSensorType(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("socialEnabled");
        parameters.setSocialEnabled(DatabaseHelper.readInt(cursor, col) != 0);

        col = cursor.getColumnIndex("totalSecondsUsed");
        parameters.setTotalSecondsUsed(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("trainerAddress");
        parameters.setTrainerAddress(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("trainerDeviceName");
        parameters.setTrainerDeviceName(DatabaseHelper.readString(cursor, col));

        col = cursor.getColumnIndex("trial");
        parameters.setTrial(DatabaseHelper.readInt(cursor, col) != 0);

        col = cursor.getColumnIndex("weight");
        parameters.setWeight(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("weightUnit");
        parameters.setWeightUnits(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("speedCadenceSensorType");
        parameters.setTrainerSensorType(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("pedalingChartType");
        parameters.setPedalingChartType(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("pedalingColors");
        final String colorsString = DatabaseHelper.readString(cursor, col);

        // If the stored text is not a parseable JSON array, the exception is caught and printed
        // here. The pedaling colors then keep whatever the new Parameters gave them, and the
        // remaining columns are still read.
        try
        {
            final JSONArray colorsArray = new JSONArray(colorsString);
            final String[] colors = new String[colorsArray.length()];

            for(int i = 0; i < colors.length; i++)
            {
                colors[i] = colorsArray.getString(i);
            }

            parameters.setPedalingColors(colors);
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }

        col = cursor.getColumnIndex("pedalingHfAnalysis");
        final int pedalingHf = DatabaseHelper.readInt(cursor, col);

        parameters.setPedalingHfAnalysis(pedalingHf != 0);

        col = cursor.getColumnIndex("pedalingMinimumResistance");
        // Minimum resistance and offset are read as doubles; the other numeric fields in this
        // method use int or long.
        parameters.setPedalingMinimumResistance(DatabaseHelper.readDouble(cursor, col));

        col = cursor.getColumnIndex("pedalingNumber");
        parameters.setPedalingNumber(DatabaseHelper.readInt(cursor, col));

        col = cursor.getColumnIndex("pedalingOffset");
        parameters.setPedalingOffset(DatabaseHelper.readDouble(cursor, col));

        // Template JSON is written only by updateParameters, so a row that was only ever created
        // holds the column's default here. The text is handed to TrainingTemplate.fromJsonArray
        // exactly as read.
        col = cursor.getColumnIndex("trainingTemplates");
        final String templatesJson = DatabaseHelper.readString(cursor, col);
        parameters.setTrainingTemplates(TrainingTemplate.fromJsonArray(templatesJson));

        col = cursor.getColumnIndex("FTP");
        parameters.setFtp(DatabaseHelper.readInt(cursor, col));

        return parameters;
    }

    /**
     * Reads just the language column for userId and returns it as a Locale. It returns the default
     * locale when the stored text is empty, and null when no row matches or the query fails.
     */
    public Locale getPreferredLocale(final long userId)
    {
        Cursor cursor = null;
        Locale user = null;

        try
        {
            final SQLiteDatabase db = this.innerHelper.getReadableDatabase();

            try
            {
                final String[] projection = new String[]{"language"};
                cursor = db.query("Parameters", projection, "userId= ?",
                    new String[]{Long.toString(userId)}, null, null, null, null);

                // As in getParameters(long), each matching row overwrites the result, so the last
                // one decides it.
                while(cursor.moveToNext())
                {
                    // Index 0 is the language column, because the projection asks for that column
                    // only.
                    final String language = DatabaseHelper.readString(cursor, 0);

                    if(!TextUtils.isEmpty(language))
                    {
                        user = localeFromString(language);
                    }
                    else
                    {
                        user = Locale.getDefault();
                    }
                }
            }
            finally
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Rewrites every row whose userId matches with the object's current values; if no row matches,
     * nothing is inserted. Locale, lastDayUsed and modificationDate are dereferenced without null
     * checks, so all three must be set. Otherwise the exception is caught and the whole update is
     * skipped. Unlike createParameters, this method does not refresh lastDayUsed.
     */
    public void updateParameters(final Parameters parameters, final long userId)
    {
        try
        {
            final SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            final ContentValues values = new ContentValues();

            values.put("age", parameters.getAge());
            values.put("beltAddress", parameters.getBeltAddress());
            values.put("beltDeviceName", parameters.getBeltDeviceName());
            values.put("heartRateSensorType", parameters.getBeltSensorType());

            if(parameters.getBirthDate() != null)
            {
                values.put("birthDate", parameters.getBirthDate().getTime());
            }
            else
            {
                values.putNull("birthDate");
            }

            values.put("cadenceAddress", parameters.getCadenceAddress());
            values.put("cadenceDeviceName", parameters.getCadenceDeviceName());
            values.put("cadenceSensorType", parameters.getCadenceSensorType());
            values.put("chainringTeeth", parameters.getChainringTeeth());
            values.put("circumference", parameters.getCircumference());
            values.put("cogTeeth", parameters.getCogTeeth());
            values.put("distanceUnit", parameters.getDistanceUnits());
            values.put("hasPowerOffset", parameters.isHasPowerOffset() ? 1 : 0);
            values.put("isCadenceOnly", parameters.isCadenceOnly() ? 1 : 0);
            values.put("isPowerCTF", parameters.isPowerCTF() ? 1 : 0);
            values.put("isSpeedOnly", parameters.isSpeedOnly() ? 1 : 0);
            values.put("language", parameters.getLocale().toString());
            values.put("lastDayUsed", parameters.getLastDayUsed().getTime());
            values.put("maxHeartRate", parameters.getMaxHeartRate());
            values.put("modificationDate", parameters.getModificationDate().getTime());
            values.put("powerAddress", parameters.getPowerAddress());
            values.put("powerDeviceName", parameters.getPowerDeviceName());
            values.put("powerOffset", parameters.getPowerOffset());
            values.put("powerSensorType", parameters.getPowerSensorType());
            values.put("socialEnabled", parameters.isSocialEnabled() ? 1 : 0);
            values.put("totalSecondsUsed", parameters.getTotalSecondsUsed());
            values.put("trainerAddress", parameters.getTrainerAddress());
            values.put("trainerDeviceName", parameters.getTrainerDeviceName());
            values.put("trial", parameters.isTrial() ? 1 : 0);
            values.put("weight", parameters.getWeight());
            values.put("weightUnit", parameters.getWeightUnits());
            values.put("speedCadenceSensorType", parameters.getTrainerSensorType());
            values.put("FTP", parameters.getFtp());

            Logging.debug("---> FTP set in parameters helper: " + parameters.getFtp());

            values.put("pedalingChartType", parameters.getPedalingChartType());

            // Uses the same JSON encoding as createParameters, so getParameters(Cursor) can parse
            // it back into a String array.
            final String pedalingColorsString = (parameters.getPedalingColors() != null)
                ? new JSONArray(Arrays.asList(parameters.getPedalingColors())).toString()
                : null;

            if(!TextUtils.isEmpty(pedalingColorsString))
            {
                values.put("pedalingColors", pedalingColorsString);
            }
            else
            {
                values.putNull("pedalingColors");
            }

            values.put("pedalingHfAnalysis", parameters.isPedalingHfAnalysis() ? 1 : 0);
            values.put("pedalingMinimumResistance", parameters.getPedalingMinimumResistance());
            values.put("pedalingNumber", parameters.getPedalingNumber());
            values.put("pedalingOffset", parameters.getPedalingOffset());

            final List<TrainingTemplate> trainingTemplates = parameters.getTrainingTemplates();

            // With a null template list, the column is left out of the update, so the stored
            // templates stay as they were rather than being cleared.
            if(trainingTemplates != null)
            {
                final String trainingTemplatesJson = TrainingTemplate.toJsonArray(trainingTemplates);

                values.put("trainingTemplates", trainingTemplatesJson);
            }

            // The count of changed rows is not returned, so callers cannot tell an update that
            // matched a row from one that matched none.
            db.update("Parameters", values, "userId= ?",
                new String[]{Long.toString(userId)});
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }
    }
}
