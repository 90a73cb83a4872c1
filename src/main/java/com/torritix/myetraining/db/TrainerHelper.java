/*
 * Stores, finds, counts, updates and deletes trainer records in the "Trainers" SQLite table, with
 * most queries limited to one user through the userId column. A singleton, created on first use,
 * wraps the shared SQLiteOpenHelper from DatabaseHelper. Each data method opens a readable or
 * writable database, runs one insert, update, delete or query, and catches any exception by
 * printing its stack trace. After an error the lookups return a default: null, -1, 0 or an empty
 * list. Every full-row read goes through the private getTrainer(Cursor) mapper. Writes build
 * ContentValues with the same column names and store booleans as 1 or 0.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.Trainer;

import java.util.ArrayList;
import java.util.List;

public class TrainerHelper {

    /**
     * Static, so once set it is reused by every later getInstance call for as long as the class
     * stays loaded.
     */
    private static TrainerHelper instance = null;
    private final SQLiteOpenHelper innerHelper;

    public static TrainerHelper getInstance(Context context) {
        // The application context is passed on so the singleton never keeps a reference to a
        // short-lived Activity context.
        if (instance == null)
            instance = new TrainerHelper(context.getApplicationContext());
        return instance;
    }

    private TrainerHelper(Context context) {
        // The table and column names used in this class must match the schema that this shared
        // helper creates.
        this.innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Inserts a new row owned by userId and writes the generated row id back into the trainer.
     * SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the trainer's id
     * becomes -1. If an exception is thrown before the insert, the id is left unchanged.
     */
    public void createTrainer(Trainer trainer, long userId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", trainer.getName());
            values.put("family", trainer.getFamily());
            // SQLite has no boolean type, so flags are stored as 1 or 0; getTrainer(Cursor) turns
            // any nonzero value back into true.
            values.put("gearCadence", trainer.isGearCadence() ? 1 : 0);
            values.put("unit", trainer.getUnit());
            values.put("type", trainer.getType());
            values.put("levels", trainer.getLevels());
            values.put("a", trainer.getA());
            values.put("b", trainer.getB());
            values.put("bleName", trainer.getBleName());
            values.put("c", trainer.getC());
            values.put("d", trainer.getD());
            values.put("code", trainer.getCode());
            values.put("ftms", trainer.isFtms() ? 1 : 0);
            values.put("ftmsRw", trainer.isFtmsRw() ? 1 : 0);
            values.put("ftpTestLevel", trainer.getFtpTestLevel());
            values.put("minLevel", trainer.getMinLevel());
            values.put("conconi_level", trainer.getConconiLevel());
            values.put("rollDiameter", trainer.getRollDiameter());
            values.put("eventsNumber", trainer.getEventsNumber());
            values.put("p1", trainer.getP1());
            values.put("p2", trainer.getP2());
            values.put("p3", trainer.getP3());
            values.put("serial", trainer.getSerial());
            values.put("serialString", trainer.getSerialString());
            values.put("serialUnit", trainer.getSerialUnit());
            // The owner is not a Trainer field and is only written here; updateTrainer leaves it
            // out, so a row keeps the owner it was created with.
            values.put("userId", userId);
            long id = db.insert("Trainers", null, values);
            trainer.setId(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both the owner and the row id must match, so an id that belongs to another user deletes
     * nothing. The number of deleted rows is not reported.
     */
    public void deleteTrainer(long userId,long id){
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            db.delete("Trainers","userId = ? AND _id = ?",new String[]{Long.toString(userId),Long.toString(id)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no row matches or an exception occurs.
     */
    public Trainer findByCode(int trainerCode, long userId) {
        Trainer trainer = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // Selection arguments are bound as strings, so the int code and the long user id
                // are converted first.
                cursor = db.query("Trainers", null, "code = ? AND userId = ?", new String[]{Integer.toString(trainerCode), Long.toString(userId)}, null, null, null);
                // Every matching row is mapped, but only the last one is kept. There is no ORDER
                // BY, so if several rows share a code, which one is returned is not fixed.
                while (cursor.moveToNext()) {
                    trainer = getTrainer(cursor);
                }
            } finally {
                // The finally block closes the cursor even if mapping throws. The outer catch then
                // logs the error, and the method returns whatever was assigned before the failure.
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trainer;
    }

    /**
     * Looks up by primary key only, with no userId filter, unlike the other lookups here.
     */
    public Trainer getTrainer(long trainerId) {
        Trainer trainer = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("Trainers", null, "_id = ?", new String[]{Long.toString(trainerId)}, null, null, null);
                while (cursor.moveToNext()) {
                    trainer = getTrainer(cursor);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trainer;
    }

    /**
     * Runs the same query as findByCode with the same arguments, so both methods return the same
     * result.
     */
    public Trainer findByTrainerCode(int trainerCode, long userId) {
        Trainer trainer = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("Trainers", null, "code = ? AND userId = ?", new String[]{Integer.toString(trainerCode), Long.toString(userId)}, null, null, null);
                while (cursor.moveToNext()) {
                    trainer = getTrainer(cursor);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trainer;
    }

    /**
     * Maps the current cursor row to a new Trainer. Columns are found by name, so their position
     * in the SELECT * result does not matter. The cursor must already be positioned on a row,
     * which the callers ensure by using moveToNext.
     */
    private static Trainer getTrainer(Cursor cursor) {
        Trainer trainer = new Trainer();
        int index = cursor.getColumnIndex("_id");
        trainer.setId(DatabaseHelper.readLong(cursor, index));
        index = cursor.getColumnIndex("name");
        trainer.setName(DatabaseHelper.readString(cursor, index));
        index = cursor.getColumnIndex("family");
        trainer.setFamily(DatabaseHelper.readString(cursor, index));
        index = cursor.getColumnIndex("ftms");
        // Any nonzero value reads as true, matching the 1 or 0 written by createTrainer and
        // updateTrainer.
        trainer.setFtms(DatabaseHelper.readInt(cursor, index) != 0);
        index = cursor.getColumnIndex("ftmsRw");
        trainer.setFtmsRw(DatabaseHelper.readInt(cursor, index) != 0);
        index = cursor.getColumnIndex("ftpTestLevel");
        trainer.setFtpTestLevel(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("gearCadence");
        trainer.setGearCadence(DatabaseHelper.readInt(cursor, index) != 0);
        index = cursor.getColumnIndex("unit");
        trainer.setUnit(DatabaseHelper.readString(cursor, index));
        index = cursor.getColumnIndex("type");
        trainer.setType(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("levels");
        trainer.setLevels(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("a");
        trainer.setA(DatabaseHelper.readDouble(cursor, index));
        index = cursor.getColumnIndex("b");
        trainer.setB(DatabaseHelper.readDouble(cursor, index));
        index = cursor.getColumnIndex("c");
        trainer.setC(DatabaseHelper.readDouble(cursor, index));
        index = cursor.getColumnIndex("d");
        trainer.setD(DatabaseHelper.readDouble(cursor, index));
        index = cursor.getColumnIndex("minLevel");
        trainer.setMinLevel(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("conconi_level");
        trainer.setConconiLevel(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("code");
        trainer.setCode(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("rollDiameter");
        trainer.setRollDiameter(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("eventsNumber");
        trainer.setEventsNumber(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("p1");
        trainer.setP1(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("p2");
        trainer.setP2(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("p3");
        trainer.setP3(DatabaseHelper.readInt(cursor, index));
        index = cursor.getColumnIndex("serial");
        trainer.setSerial(DatabaseHelper.readLong(cursor, index));
        index = cursor.getColumnIndex("serialString");
        trainer.setSerialString(DatabaseHelper.readString(cursor, index));
        index = cursor.getColumnIndex("serialUnit");
        trainer.setSerialUnit(DatabaseHelper.readString(cursor, index));
        index = cursor.getColumnIndex("bleName");
        trainer.setBleName(DatabaseHelper.readString(cursor, index));
        return trainer;
    }

    /**
     * Loads every column of the user's rows just to read getCount. For example, a user with 3
     * trainers gives 3. No rows, or an error, gives 0.
     */
    public int getTrainerCount(long userId) {
        int count = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("Trainers", null, "userId = ?", new String[]{Long.toString(userId)}, null, null, null);
                count = cursor.getCount();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Projects only _id, so the full-row mapper is not used. The name must match exactly. If
     * several rows share the name, the last one returned wins. If none match, the result is -1. A
     * null name fails when the arguments are bound, and the caught exception also leads to -1.
     */
    public long getTrainerId(String trainerName, long userId) {
        long trainerId = -1;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("Trainers", new String[]{"_id"}, "name = ? AND userId = ?", new String[]{trainerName, Long.toString(userId)}, null, null, null);
                while (cursor.moveToNext()) {
                    trainerId = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id"));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return trainerId;
    }

    public List<Trainer> getTrainers(long userId) {
        List<Trainer> trainers = new ArrayList<Trainer>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // This overload also takes a limit, passed as null. Rows are sorted by the family
                // column in ascending order, and the order among equal families is not fixed.
                cursor = db.query("Trainers", null, "userId = ?", new String[]{Long.toString(userId)}, null, null, "family", null);
                while (cursor.moveToNext()) {
                    Trainer trainer = getTrainer(cursor);
                    trainers.add(trainer);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An error part way through returns the trainers collected so far, which may be an empty
        // list.
        return trainers;
    }

    /**
     * Overwrites every stored column except _id and userId on the row whose _id equals
     * trainer.getId(). A trainer that was never inserted, or whose insert left -1, matches no row
     * and nothing changes.
     */
    public void updateTrainer(Trainer trainer) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", trainer.getName());
            values.put("family", trainer.getFamily());
            values.put("gearCadence", trainer.isGearCadence() ? 1 : 0);
            values.put("unit", trainer.getUnit());
            values.put("type", trainer.getType());
            values.put("levels", trainer.getLevels());
            values.put("a", trainer.getA());
            values.put("b", trainer.getB());
            values.put("bleName", trainer.getBleName());
            values.put("c", trainer.getC());
            values.put("d", trainer.getD());
            values.put("code", trainer.getCode());
            values.put("ftms", trainer.isFtms() ? 1 : 0);
            values.put("ftmsRw", trainer.isFtmsRw() ? 1 : 0);
            values.put("ftpTestLevel", trainer.getFtpTestLevel());
            values.put("minLevel", trainer.getMinLevel());
            values.put("conconi_level", trainer.getConconiLevel());
            values.put("rollDiameter", trainer.getRollDiameter());
            values.put("eventsNumber", trainer.getEventsNumber());
            values.put("p1", trainer.getP1());
            values.put("p2", trainer.getP2());
            values.put("p3", trainer.getP3());
            values.put("serial", trainer.getSerial());
            values.put("serialString", trainer.getSerialString());
            values.put("serialUnit", trainer.getSerialUnit());
            // The number of updated rows is ignored, so callers cannot tell whether any row was
            // changed.
            db.update("Trainers", values, "_id = ?", new String[]{Long.toString(trainer.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
