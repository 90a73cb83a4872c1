/*
 * Stores and reads workout history in SQLite, using one History row per session and four child
 * tables keyed to that row: Samples, PedalingPackageData, HistoryHrZones and HistoryPowerZones. A
 * History row has to be inserted first, because its generated _ID is the historyId the child
 * tables use; inside History itself, the column named historyId holds the server id instead. Write
 * methods copy entity getters into ContentValues and, where they insert, set the new row id back
 * on the object. Read methods run a query, pass each cursor row through a static mapper for that
 * table, and close the cursor in a finally block. Each method that opens the database catches any
 * exception and prints it, so on failure readers return an empty list, null or 0 and writers leave
 * no row.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.PowerZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class HistoryHelper {
    /**
     * Set by the first getInstance call and returned on every later call.
     */
    private static HistoryHelper instance;
    /**
     * Shared open helper from DatabaseHelper; each method asks it for a readable or writable
     * database when it runs instead of holding one open.
     */
    private final SQLiteOpenHelper innerHelper;

    /**
     * Builds the instance from the application context, so it never keeps an activity or service
     * alive. Once the instance exists, the context passed on later calls is ignored.
     */
    public static HistoryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryHelper(context.getApplicationContext());
        }
        return instance;
    }

    private HistoryHelper(Context context) {
        innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Stores a session linked to neither a course map nor a program, so both link columns get 0.
     * On success record.getId() returns the new row id, which is the historyId that createSample,
     * createPedalingPackageData and the zone methods expect.
     */
    public void createHistoryRecord(HistoryRecord record, long userId) {
        doCreateHistoryRecord(record, userId, 0, 0);
    }

    /**
     * Shared insert for the three public create methods; a courseMapId or programId of 0 means no
     * link. It writes the record's fields to a new History row and sets the generated id on the
     * record. Any exception, including a null date, is caught and printed, so in that case no row
     * is written and the record's id stays as it was.
     */
    private void doCreateHistoryRecord(HistoryRecord record, long userId, long courseMapId, long programId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Dates are stored as epoch milliseconds. A null date throws here, before anything
            // reaches the database.
            values.put("date", record.getDate().getTime());
            values.put("averageCadence", record.getAverageCadence());
            values.put("averageHeartRate", record.getAverageHeartRate());
            values.put("averagePower", record.getAveragePower());
            values.put("averageSpeed", record.getAverageSpeed());
            values.put("bikerCategory", record.getBikerCategory());
            values.put("cadence", record.getCadence());
            values.put("criticalHeartRate", record.getCriticalHeartRate());
            values.put("criticalPower", record.getCriticalPower());
            values.put("distance", record.getDistance());
            values.put("duration", record.getDuration());
            values.put("heartRate", record.getHeartRate());
            values.put("initialHeartRate", record.getInitialHeartRate());
            values.put("initialPower", record.getInitialPower());
            values.put("internalId", record.getInternalId());
            values.put("maxAnaerobicPower", record.getMaxAnaerobicPower());
            values.put("maxCadence", record.getMaxCadence());
            values.put("maxHeartRate", record.getMaxHeartRate());
            values.put("maxPower", record.getMaxPower());
            values.put("maxSpeed", record.getMaxSpeed());
            values.put("maxVox", record.getMaxVox());
            values.put("maxVoxWeight", record.getMaxVoxWeight());
            values.put("power", record.getPower());
            values.put("speed", record.getSpeed());
            values.put("targetHeartRate", record.getTargetHeartRate());
            values.put("targetPower", record.getTargetPower());
            values.put("thresholdHeartRate", record.getThresholdHeartRate());
            values.put("thresholdPower", record.getThresholdPower());
            values.put("thresholdVox", record.getThresholdVox());
            values.put("thresholdVoxWeight", record.getThresholdVoxWeight());
            values.put("title", record.getTitle());
            values.put("type", record.getType());
            values.put("vote", record.getVote());
            values.put("weight", record.getWeight());
            // In History, the column named historyId holds the server id (wsId) exactly as given.
            // In Samples and the zone tables, historyId is the local _ID of a History row.
            values.put("historyId", record.getWsId());
            values.put("userId", userId);
            values.put("courseMapId", courseMapId);
            values.put("programId", programId);
            values.put("videoWsId", record.getRealVideoWsId());
            values.put("trainerCode", record.getTrainerCode());
            // The boolean is stored through ContentValues; getHistoryRecord(Cursor) reads it back
            // with readInt and treats any non-zero value as true.
            values.put("challengeEnabled", record.isChallengeEnabled());
            values.put("pedalingOffset", record.getPedalingOffset());
            values.put("ftp", record.getFtp());
            values.put("connectionType", record.getConnectionType());
            values.put("osType", record.getOsType());
            values.put("osVersion", record.getOsVersion());
            values.put("appVersion", record.getAppVersion());
            values.put("programType", record.getProgramType());
            values.put("calories", record.getCalories());
            values.put("normalizedPower", record.getNormalizedPower());

            // Empty server ids become NULL rather than an empty string, so queries matching on
            // programWsId or courseMapWsId never match a record saved without one.
            String programWsId = record.getProgramWsId();
            if (!TextUtils.isEmpty(programWsId)) {
                values.put("programWsId", programWsId);
            } else {
                values.putNull("programWsId");
            }
            String courseMapWsId = record.getCourseMapWsId();
            if (!TextUtils.isEmpty(courseMapWsId)) {
                values.put("courseMapWsId", courseMapWsId);
            } else {
                values.putNull("courseMapWsId");
            }
            // NULL means the upload has never failed; fetchNextToUpload treats a NULL failure date
            // as always eligible.
            Date uploadFailureDate = record.getUploadFailureDate();
            if (uploadFailureDate != null) {
                values.put("uploadFailureDate", uploadFailureDate.getTime());
            } else {
                values.putNull("uploadFailureDate");
            }
            // Stored as 1 or 0; the upload queries test uploaded = 0 or uploaded <> 0.
            values.put("uploaded", record.isUploaded() ? 1 : 0);
            // db.insert returns -1 rather than throwing when SQLite rejects the row, and setId
            // receives that -1.
            long recordId = db.insert("History", null, values);
            record.setId(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same insert with a local course-map link; programId is stored as 0.
     */
    public void createHistoryRecordForMap(HistoryRecord record, long userId, long courseMapId) {
        doCreateHistoryRecord(record, userId, courseMapId, 0);
    }

    /**
     * Same insert with a local program link; courseMapId is stored as 0.
     */
    public void createHistoryRecordForProgram(HistoryRecord record, long userId, long programId) {
        doCreateHistoryRecord(record, userId, 0, programId);
    }

    /**
     * Inserts a single sample for the History row whose local id is historyId and sets the new row
     * id on the sample. For many samples, createSamplesBatch does the same work inside one
     * transaction.
     */
    public void createSample(HistoryRecord.Sample sample, long historyId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("cadence", sample.getCadence());
            values.put("cadenceTarget", sample.getCadenceTarget());
            values.put("distance", sample.getDistance());
            values.put("heartRate", sample.getHeartRate());
            values.put("power", sample.getPower());
            values.put("speed", sample.getSpeed());
            values.put("time", sample.getTime());
            values.put("difficultyCoefficient", sample.getDifficultyCoefficient());
            values.put("historyId", historyId);
            long recordId = db.insert("Samples", null, values);
            sample.setId(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts all samples in a single transaction. Either every row is committed, or an exception
     * from any insert skips setTransactionSuccessful and endTransaction rolls the whole batch
     * back. An empty list commits an empty transaction.
     */
    public void createSamplesBatch(List<HistoryRecord.Sample> samples, long historyId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            // One ContentValues is reused for the whole loop; clear() after each insert keeps any
            // column of the previous sample from carrying over.
            ContentValues values = new ContentValues();
            try {
                db.beginTransaction();
                for (HistoryRecord.Sample sample : samples) {
                    values.put("cadence", sample.getCadence());
                    values.put("cadenceTarget", sample.getCadenceTarget());
                    values.put("distance", sample.getDistance());
                    values.put("heartRate", sample.getHeartRate());
                    values.put("power", sample.getPower());
                    values.put("speed", sample.getSpeed());
                    values.put("time", sample.getTime());
                    values.put("difficultyCoefficient", sample.getDifficultyCoefficient());
                    values.put("historyId", historyId);
                    long recordId = db.insert("Samples", null, values);
                    // Ids are assigned in list order as each row is inserted.
                    sample.setId(recordId);
                    values.clear();
                }
                // Without this mark, endTransaction in the finally block rolls back every insert
                // made in the loop.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every sample keyed to the local History id. The History row, its pedaling data and
     * its zones are not touched.
     */
    public void deleteAllSamples(long historyId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            String cmd = "historyId = ?";
            String[] params = {Long.toString(historyId)};
            db.delete("Samples", cmd, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pedaling package keyed to the local History id; the History row and its
     * samples stay.
     */
    public void deleteAllPedalingSamples(long historyId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            String cmd = "historyId = ?";
            String[] params = {Long.toString(historyId)};
            db.delete("PedalingPackageData", cmd, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the History row whose _ID equals record.getId(). Child rows in Samples,
     * PedalingPackageData and the zone tables are not touched here.
     */
    public void deleteHistoryRecord(HistoryRecord record) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            String cmd = BaseColumns._ID + "= ?";
            String[] params = {Long.toString(record.getId())};
            db.delete("History", cmd, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All of one user's records, in whatever order SQLite returns them;
     * getGenericHistoryRecordsForUser returns the same set newest first.
     */
    public List<HistoryRecord> getAllHistoryRecords(long userId) {
        String selection = "userId = ?";
        String[] selectionArgs = {Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Shared reader for every list query on History. It runs the selection with its bound
     * arguments, maps each row with getHistoryRecord(Cursor) and closes the cursor in finally. A
     * null sortOrder leaves the order to SQLite. On an exception the records read so far are
     * returned, so an empty list can mean either no match or a failure.
     */
    private List<HistoryRecord> doGetHistoryRecords(String selection, String[] selectionArgs, String sortOrder) {
        List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // The null projection selects every column, which the mapper needs because it
                // looks each column up by name.
                cursor = db.query("History", null, selection, selectionArgs, null, null,
                        sortOrder);
                while (cursor.moveToNext()) {
                    HistoryRecord record = getHistoryRecord(cursor);
                    records.add(record);
                }
            } finally {
                // The cursor stays null when query itself throws, hence the check before closing.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Maps the current row of a History cursor to a new HistoryRecord; it expects a cursor opened
     * with all columns. The userId and programId columns are not copied onto the record. Most
     * columns are found with getColumnIndex, but normalizedPower uses getColumnIndexOrThrow, so a
     * cursor without that column throws IllegalArgumentException, which the calling reader
     * catches.
     */
    private static HistoryRecord getHistoryRecord(Cursor cursor) {
        HistoryRecord record = new HistoryRecord();
        record.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex(BaseColumns._ID)));
        record.setAverageCadence(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("averageCadence")));
        record.setAverageHeartRate(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("averageHeartRate")));
        record.setAveragePower(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("averagePower")));
        record.setAverageSpeed(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("averageSpeed")));
        record.setBikerCategory(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("bikerCategory")));
        record.setCadence(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("cadence")));
        record.setCriticalHeartRate(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("criticalHeartRate")));
        record.setCriticalPower(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("criticalPower")));
        // When readLong yields 0, setDate is skipped, so the record's date is whatever a new
        // HistoryRecord starts with.
        long time = DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("date"));
        if (time != 0)
            record.setDate(new Date(time));
        record.setDistance(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("distance")));
        record.setDuration(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("duration")));
        record.setHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("heartRate")));
        record.setInitialHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("initialHeartRate")));
        record.setInitialPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("initialPower")));
        record.setInternalId(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("internalId")));
        record.setMaxAnaerobicPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("maxAnaerobicPower")));
        record.setMaxCadence(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("maxCadence")));
        record.setMaxHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("maxHeartRate")));
        record.setMaxPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("maxPower")));
        record.setMaxSpeed(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("maxSpeed")));
        record.setMaxVox(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("maxVox")));
        record.setMaxVoxWeight(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("maxVoxWeight")));
        record.setPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("power")));
        record.setSpeed(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("speed")));
        record.setTargetHeartRate(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("targetHeartRate")));
        record.setTargetPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("targetPower")));
        record.setThresholdHeartRate(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("thresholdHeartRate")));
        record.setThresholdPower(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("thresholdPower")));
        record.setThresholdVox(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("thresholdVox")));
        record.setThresholdVoxWeight(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("thresholdVoxWeight")));
        record.setTitle(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("title")));
        record.setType(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("type")));
        record.setVote(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("vote")));
        record.setWeight(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("weight")));
        // The server id is read back from the History column named historyId.
        record.setWsId(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("historyId")));
        record.setProgramWsId(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("programWsId")));
        record.setCourseMapWsId(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("courseMapWsId")));
        record.setRealVideoWsId(DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("videoWsId")));
        // A value of 0 from readLong counts as no failure and leaves the failure date unset; the
        // writers store NULL in that case.
        long uploadFailureTime = DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("uploadFailureDate"));
        if (uploadFailureTime != 0) {
            record.setUploadFailureDate(new Date(uploadFailureTime));
        }
        // Written as 1 or 0, so any non-zero value reads as uploaded.
        record.setUploaded(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("uploaded")) != 0);

        record.setCourseMapId(DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("courseMapId")));

        record.setTrainerCode(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("trainerCode")));

        record.setChallengeEnabled(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("challengeEnabled")) != 0);

        record.setPedalingOffset(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("pedalingOffset")));

        record.setFtp(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("ftp")));

        record.setConnectionType(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("connectionType")));
        record.setOsType(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("osType")));
        record.setOsVersion(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("osVersion")));
        record.setAppVersion(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("appVersion")));

        record.setProgramType(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("programType")));
        record.setCalories(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("calories")));
        record.setNormalizedPower(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndexOrThrow("normalizedPower")));
        return record;
    }

    /**
     * Averages heartRate over the record's samples whose time is at least totalTime, so totalTime
     * works as a lower bound and 0 includes every sample. For samples at times 0, 30, 60 and 90
     * with heart rates 100, 110, 120 and 130, a totalTime of 60 keeps only 120 and 130, giving
     * 125.
     */
    public double getAverageHeartRate(HistoryRecord record, long totalTime) {
        double average = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String query = "SELECT AVG(heartRate) FROM Samples WHERE historyId = ? AND time >= ?";
            String[] selectionArgs = {Long.toString(record.getId()), Long.toString(totalTime)};
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);
                // An aggregate without GROUP BY always returns exactly one row, so the loop reads
                // once. With no matching samples that row holds NULL, and the result is what
                // readDouble gives for it.
                while (cursor.moveToNext()) {
                    average = DatabaseHelper.readDouble(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return average;
    }

    /**
     * Same filter as getAverageHeartRate, applied to power. For powers 150, 200 and 250 at times
     * 0, 60 and 120, a totalTime of 60 averages 200 and 250 into 225.
     */
    public double getAveragePower(HistoryRecord record, long totalTime) {
        double average = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String query = "SELECT AVG(power) FROM Samples WHERE historyId = ? AND time >= ?";
            String[] selectionArgs = {Long.toString(record.getId()), Long.toString(totalTime)};
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                while (cursor.moveToNext()) {
                    average = DatabaseHelper.readDouble(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return average;
    }

    /**
     * Averages speed over all of the record's samples with no time bound. It passes the aggregate
     * expression as the projection to query() instead of using rawQuery.
     */
    public double getAverageSpeed(HistoryRecord record) {
        double average = 0.0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"AVG(speed)"};
            String selection = "historyId= ?";
            String[] selectionArgs = {Long.toString(record.getId())};
            Cursor cursor = null;
            try {

                cursor = db.query("Samples", columns, selection, selectionArgs,
                        null, null, null);
                while (cursor.moveToNext()) {
                    average = DatabaseHelper.readDouble(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return average;
    }

    /**
     * All of the user's records, newest first by the stored millisecond date.
     */
    public List<HistoryRecord> getGenericHistoryRecordsForUser(long userId) {
        String selection = "userId= ? ";
        String[] selectionArgs = {Long.toString(userId)};
        String sortOrder = "date DESC";
        return doGetHistoryRecords(selection, selectionArgs, sortOrder);
    }

    /**
     * Looks up by local row id; returns null when no row matches or the read fails.
     */
    public HistoryRecord getHistoryRecord(long recordId) {
        String selection = BaseColumns._ID + " = ?";
        String[] selectionArgs = {Long.toString(recordId)};
        return doGetHistoryRecord(selection, selectionArgs);
    }

    /**
     * Single-record reader. If several rows match, the last one the cursor yields wins; null is
     * returned when none matches or an exception is caught.
     */
    private HistoryRecord doGetHistoryRecord(String selection, String[] selectionArgs) {
        HistoryRecord result = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("History", null, selection, selectionArgs, null,
                        null, null);
                while (cursor.moveToNext()) {
                    result = getHistoryRecord(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up by server id, which is stored in the History column named historyId. A null wsId as
     * a bind argument makes the query throw; the catch absorbs it and the result is null.
     */
    public HistoryRecord getHistoryRecord(String wsId) {
        String selection = "historyId = ?";
        String[] selectionArgs = {wsId};
        return doGetHistoryRecord(selection, selectionArgs);
    }

    /**
     * Selects the user's records dated more than one month before now that carry a server id, and
     * only returns them; nothing is deleted here. Calendar.add clamps the day of month when the
     * previous month is shorter. Records without a server id are never returned, however old they
     * are.
     */
    public List<HistoryRecord> getHistoryRecordsToDelete(long userId) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        long timeInMillis = calendar.getTimeInMillis();
        String selection = "date < ? AND historyId IS NOT NULL AND userId = ?";
        String[] selectionArgs = {Long.toString(timeInMillis), Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Returns a single record of the user that is not yet uploaded and has either never failed or
     * last failed before failureDateLimit, in epoch ms. With a limit of now minus one hour, a
     * record that failed two hours ago qualifies and one that failed ten minutes ago does not.
     * Null when nothing qualifies or on failure.
     */
    public HistoryRecord fetchNextToUpload(long userId, long failureDateLimit) {
        HistoryRecord result = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String selection = "userId = ? AND uploaded = 0 AND "
                    + "(uploadFailureDate IS NULL OR uploadFailureDate < ?)";
            String[] selectionArgs = {Long.toString(userId), Long.toString(failureDateLimit)};
            Cursor cursor = null;
            try {

                // The last argument is the LIMIT clause. There is no ORDER BY, so which qualifying
                // row comes back is not fixed.
                cursor = db.query("History", null, selection, selectionArgs, null,
                        null, null, "1");
                while (cursor.moveToNext()) {
                    result = getHistoryRecord(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every record of the user with uploaded = 0, whatever its upload failure date; compare
     * fetchNextToUpload, which skips recent failures.
     */
    public List<HistoryRecord> fetchAllToUpload(long userId) {
        List<HistoryRecord> result = new ArrayList<HistoryRecord>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String selection = "userId = ? AND uploaded = 0";
            String[] selectionArgs = {Long.toString(userId)};
            Cursor cursor = null;
            try {

                cursor = db.query("History", null, selection, selectionArgs, null,
                        null, null);
                while (cursor.moveToNext()) {
                    result.add(getHistoryRecord(cursor));

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filters on the stored millisecond date. A null dateTo means now, and a null dateFrom drops
     * the lower bound. BETWEEN includes both ends, so a dateFrom later than dateTo gives an empty
     * list.
     */
    List<HistoryRecord> getHistoryRecordsWithDateBetween(Date dateFrom, Date dateTo, long userId) {
        String selection;
        String[] selectionArgs;
        if (dateTo == null) {
            dateTo = new Date();
        }
        if (dateFrom != null) {
            selection = "userId = ? AND date BETWEEN ? AND ?";
            selectionArgs = new String[]{Long.toString(userId), Long.toString(dateFrom.getTime()),
                    Long.toString(dateTo.getTime())};
        } else {
            selection = "userId = ? AND date <= ?";
            selectionArgs = new String[]{Long.toString(userId), Long.toString(dateTo.getTime())};
        }
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * The bounds are in km and are converted to metres for the distance column, so 3 and 10
     * become 3000 and 10000. A distanceTo of -1 means there is no upper bound, and a negative
     * distanceFrom is raised to 0. BETWEEN includes both ends. Any other negative distanceTo gives
     * an empty range.
     */
    List<HistoryRecord> getHistoryRecordsWithDistanceBetween(int distanceFrom, int distanceTo,
                                                             long userId) {
        String selection;
        String[] selectionArgs;
        if (distanceFrom < 0) {
            distanceFrom = 0;
        }
        if (distanceTo != -1) {
            selection = "userId = ? AND distance BETWEEN ? AND ?";
            // Kilometres are multiplied by 1000 as int, so bounds above 2147483 km wrap around
            // before they are bound.
            selectionArgs = new String[]{Long.toString(userId), Integer.toString(distanceFrom * 1000),
                    Integer.toString(distanceTo * 1000)};
        } else {
            selection = "userId= ? AND distance >= ?";

            selectionArgs = new String[]{Long.toString(userId), Integer.toString(distanceFrom * 1000)};
        }
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Bounds are in minutes and are converted to seconds for the duration column, so 5 and 20
     * become 300 and 1200. A durationTo of -1 removes the upper bound and a negative durationFrom
     * is raised to 0. BETWEEN includes both ends, and any other negative durationTo gives an empty
     * range. The int multiplication wraps for bounds above 35791394 minutes.
     */
    List<HistoryRecord> getHistoryRecordsWithDurationBetween(int durationFrom, int durationTo,
                                                             long userId) {
        String selection;
        String[] selectionArgs;
        if (durationFrom < 0) {
            durationFrom = 0;
        }
        if (durationTo != -1) {
            selection = "userId= ? AND duration BETWEEN ? AND ?";
            selectionArgs = new String[]{Long.toString(userId),
                    Integer.toString(durationFrom * 60), Integer.toString(durationTo * 60)};
        } else {
            selection = "userId= ? AND duration >= ?";
            selectionArgs = new String[]{Long.toString(userId),
                    Integer.toString(durationFrom * 60)};
        }
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Substring match on the title: "hill" becomes "%hill%". The text is not escaped, so % or _
     * inside likeString act as wildcards, and SQLite's LIKE ignores case for ASCII letters. A null
     * likeString becomes "%null%" through string concatenation. Rows whose title is NULL are
     * excluded.
     */
    List<HistoryRecord> getHistoryRecordsWithTitleLike(String likeString, long userId) {
        String selection = "userId = ? AND title IS NOT NULL AND title LIKE ?";
        String[] selectionArgs = {Long.toString(userId), "%" + likeString + "%"};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Highest heartRate among all of the record's samples, with no time bound. The aggregate
     * always returns one row; with no samples its value is NULL and the result is what readInt
     * gives for it.
     */
    public int getMaxHeartRate(HistoryRecord record) {
        int maxHr = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"MAX(heartRate)"};
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(record.getId())};
            Cursor cursor = null;
            try {
                cursor = db.query("Samples", columns, selection, selectionArgs,
                        null, null, null);

                while (cursor.moveToNext()) {
                    maxHr = DatabaseHelper.readInt(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxHr;
    }

    /**
     * Sums distance over every History row of the user. The sum is in the column's own unit, the
     * metres that getHistoryRecordsWithDistanceBetween compares against.
     */
    public double getTotalDistance(long userId) {
        double result = 0.0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"SUM(distance)"};
            String selection = "userId = ?";
            String[] selectionArgs = {Long.toString(userId)};
            Cursor cursor = null;
            try {
                cursor = db.query("History", columns, selection, selectionArgs, null,
                        null, null);
                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readDouble(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sums duration over every History row of the user, in the column's own unit, which
     * getHistoryRecordsWithDurationBetween compares against minutes times 60.
     */
    public long getTotalDuration(long userId) {
        long result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"SUM(duration)"};
            String selection = "userId = ?";
            String[] selectionArgs = {Long.toString(userId)};
            Cursor cursor = null;
            try {
                cursor = db.query("History", columns, selection, selectionArgs, null,
                        null, null);
                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readLong(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Highest power among all of the record's samples; it reads the single aggregate row the same
     * way getMaxHeartRate does.
     */
    public int getMaxPower(HistoryRecord record) {
        int maxPower = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"MAX(power)"};
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(record.getId())};
            Cursor cursor = null;
            try {
                cursor = db.query("Samples", columns, selection, selectionArgs,
                        null, null, null);

                while (cursor.moveToNext()) {
                    maxPower = DatabaseHelper.readInt(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxPower;
    }

    /**
     * Earliest stored date in the whole History table, across every user. Returns null when the
     * table is empty, when the minimum reads as 0, or on failure.
     */
    public Date getMinLocalDate() {
        Date date = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            // String.format only inserts constant column and table names, so no caller input
            // reaches the query text.
            String query = String.format("SELECT MIN(%s) FROM %s;",
                    "date", "History");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[0]);
                while (cursor.moveToNext()) {
                    long temp = DatabaseHelper.readLong(cursor, 0);
                    if (temp != 0) {
                        date = new Date(temp);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Samples of one History row, sorted by the time column ascending; empty when there are none
     * or the read fails.
     */
    public List<HistoryRecord.Sample> getSamples(long recordId) {
        List<HistoryRecord.Sample> samples = new ArrayList<HistoryRecord.Sample>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(recordId)};
            Cursor cursor = null;
            try {
                cursor = db.query("Samples", null, selection, selectionArgs,
                        null, null, "time");
                while (cursor.moveToNext()) {
                    samples.add(getSample(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return samples;
    }

    /**
     * Maps a Samples row to a new Sample; it expects the all-column cursor that getSamples opens.
     */
    private static HistoryRecord.Sample getSample(Cursor cursor) {
        HistoryRecord.Sample sample = new HistoryRecord.Sample();
        sample.setId(DatabaseHelper.readInt(cursor, cursor.getColumnIndex(BaseColumns._ID)));
        sample.setCadence(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("cadence")));
        sample.setCadenceTarget(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("cadenceTarget")));
        sample.setDistance(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("distance")));
        sample.setHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("heartRate")));
        sample.setPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("power")));
        sample.setSpeed(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("speed")));
        sample.setTime(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("time")));
        sample.setDifficultyCoefficient(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("difficultyCoefficient")));
        return sample;
    }

    /**
     * The user's records with the given type code, newest first.
     */
    public List<HistoryRecord> getSpecificHistoryRecordsForUser(int type, long userId) {
        String selection = "userId= ? AND type= ?";
        String[] selectionArgs = {Long.toString(userId), Integer.toString(type)};
        String sortOrder = "date DESC";
        return doGetHistoryRecords(selection, selectionArgs, sortOrder);
    }

    /**
     * Writes the record back to the row with its local id. Not every column the insert writes is
     * set here: title, type, userId, courseMapId, programId, connectionType, osType, osVersion and
     * appVersion keep their stored values, and courseMapId and programId have their own update
     * methods. An id that matches no row updates nothing without error. A null date throws before
     * the update and is caught.
     */
    public void updateHistoryRecord(HistoryRecord record) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("averageCadence", record.getAverageCadence());
            values.put("averageHeartRate", record.getAverageHeartRate());
            values.put("averagePower", record.getAveragePower());
            values.put("averageSpeed", record.getAverageSpeed());
            values.put("bikerCategory", record.getBikerCategory());
            values.put("cadence", record.getCadence());
            values.put("criticalHeartRate", record.getCriticalHeartRate());
            values.put("criticalPower", record.getCriticalPower());
            values.put("date", record.getDate().getTime());
            values.put("distance", record.getDistance());
            values.put("duration", record.getDuration());
            values.put("heartRate", record.getHeartRate());
            values.put("initialHeartRate", record.getInitialHeartRate());
            values.put("initialPower", record.getInitialPower());
            values.put("internalId", record.getInternalId());
            values.put("maxAnaerobicPower", record.getMaxAnaerobicPower());
            values.put("maxCadence", record.getMaxCadence());
            values.put("maxHeartRate", record.getMaxHeartRate());
            values.put("maxPower", record.getMaxPower());
            values.put("maxSpeed", record.getMaxSpeed());
            values.put("maxVox", record.getMaxVox());
            values.put("maxVoxWeight", record.getMaxVoxWeight());
            values.put("power", record.getPower());
            values.put("speed", record.getSpeed());
            values.put("targetHeartRate", record.getTargetHeartRate());
            values.put("targetPower", record.getTargetPower());
            values.put("thresholdHeartRate", record.getThresholdHeartRate());
            values.put("thresholdPower", record.getThresholdPower());
            values.put("thresholdVox", record.getThresholdVox());
            values.put("thresholdVoxWeight", record.getThresholdVoxWeight());
            values.put("vote", record.getVote());
            values.put("weight", record.getWeight());
            values.put("videoWsId", record.getRealVideoWsId());

            // Unlike the insert path, an empty server id is stored here as NULL, which is what the
            // IS NOT NULL test in getHistoryRecordsToDelete checks.
            String wsId = record.getWsId();
            if (!TextUtils.isEmpty(wsId)) {
                values.put("historyId", wsId);
            } else {
                values.putNull("historyId");
            }
            String programWsId = record.getProgramWsId();
            if (!TextUtils.isEmpty(programWsId)) {
                values.put("programWsId", programWsId);
            } else {
                values.putNull("programWsId");
            }
            String courseMapWsId = record.getCourseMapWsId();
            if (!TextUtils.isEmpty(courseMapWsId)) {
                values.put("courseMapWsId", courseMapWsId);
            } else {
                values.putNull("courseMapWsId");
            }
            Date uploadFailureDate = record.getUploadFailureDate();
            if (uploadFailureDate != null) {
                values.put("uploadFailureDate", uploadFailureDate.getTime());
            } else {
                values.putNull("uploadFailureDate");
            }
            values.put("uploaded", record.isUploaded() ? 1 : 0);
            values.put("trainerCode", record.getTrainerCode());
            values.put("challengeEnabled", record.isChallengeEnabled());
            values.put("pedalingOffset", record.getPedalingOffset());
            values.put("ftp", record.getFtp());
            values.put("programType", record.getProgramType());
            values.put("calories", record.getCalories());
            values.put("normalizedPower", record.getNormalizedPower());

            String selection = BaseColumns._ID + " = ?";
            String[] reference = {Long.toString(record.getId())};
            db.update("History", values, selection, reference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the courseMapId column of the record's row. Returns 0 when no row matches or on
     * failure, the same value stored for a record created without a map link.
     */
    public long getCourseMapIdForRecord(HistoryRecord record) {
        long result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = {"courseMapId"};
            String selection = BaseColumns._ID + " = ?";
            String[] selectionArgs = {Long.toString(record.getId())};
            Cursor cursor = null;
            try {
                cursor = db.query("History", columns, selection, selectionArgs, null,
                        null, null);
                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readLong(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes only the courseMapId column of the record's row; the in-memory record is not
     * updated.
     */
    public void updateCourseMapIdForRecord(HistoryRecord record, long courseMapId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("courseMapId", courseMapId);
            String selection = BaseColumns._ID + " = ?";
            String[] reference = {Long.toString(record.getId())};
            db.update("History", values, selection, reference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the programId column of the record's row. getHistoryRecord(Cursor) does not
     * read programId, so the value is visible only through getHistoryRecordsForProgram(long).
     */
    public void updateProgramIdForRecord(HistoryRecord record, long programId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("programId", programId);
            String selection = BaseColumns._ID + " = ?";
            String[] reference = {Long.toString(record.getId())};
            db.update("History", values, selection, reference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the course map's server id stored in courseMapWsId, limited to one user. Records
     * saved without one hold NULL and never match.
     */
    public List<HistoryRecord> getHistoryRecordsForMap(String mapId, long userId) {
        String selection = "courseMapWsId = ? AND userId = ?";
        String[] selectionArgs = {mapId, Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Matches the program's server id stored in programWsId, limited to one user.
     */
    public List<HistoryRecord> getHistoryRecordsForProgram(String programId, long userId) {
        String selection = "programWsId = ? AND userId = ?";
        String[] selectionArgs = {programId, Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Matches the local programId link across all users. Passing 0 returns every record created
     * without a program link.
     */
    public List<HistoryRecord> getHistoryRecordsForProgram(long programId) {
        String selection = "programId = ?";
        String[] selectionArgs = {Long.toString(programId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Matches the local courseMapId link across all users; 0 returns every record created without
     * a map link.
     */
    public List<HistoryRecord> getHistoryRecordsForCourseMap(long courseMapId) {
        String selection = "courseMapId = ?";
        String[] selectionArgs = {Long.toString(courseMapId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Records of one user whose videoWsId equals the given id.
     */
    public List<HistoryRecord> getHistoryRecordsForRealVideo(long videoId, long userId) {
        String selection = "videoWsId = ? AND userId = ?";
        String[] selectionArgs = {Long.toString(videoId), Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Latest date among the user's uploaded records. Returns null when none is uploaded, when the
     * maximum reads as 0, or on failure; the 0 check runs after the try block, so a failed query
     * also ends in null.
     */
    public Date getMaxUploadDate(long userId) {
        Date resultDate = null;
        long result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            String[] selectionArgs = {Long.toString(userId)};

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT MAX(date) FROM History WHERE userId = ? AND uploaded <> 0",
                        selectionArgs);

                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readLong(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != 0) {
            resultDate = new Date(result);
        }
        return resultDate;
    }

    /**
     * challengeEnabled is written from a boolean and compared against 1 here, so only records
     * saved with true match.
     */
    public List<HistoryRecord> getChallengeEnabledOnlyHistoryRecords(long userId) {
        String selection = "challengeEnabled = 1 AND userId = ?";
        String[] selectionArgs = {Long.toString(userId)};
        return doGetHistoryRecords(selection, selectionArgs, null);
    }

    /**
     * Only the user's rows whose type is one of the three codes bound below, newest first.
     */
    public List<HistoryRecord> getChallengableHistoryRecordsForUser(long userId) {
        String selection = "userId = ?  AND (type = ? OR type = ? OR type = ?)";
        String[] selectionArgs = {Long.toString(userId), Integer.toString(2), Integer.toString(3), Integer.toString(6)};
        String sortOrder = "date DESC";
        return doGetHistoryRecords(selection, selectionArgs, sortOrder);
    }

    /**
     * Maps a HistoryHrZones row. The row id is not read, so zones returned by getHrZones carry no
     * id.
     */
    private static HistoryRecord.HrZone getHistoryHRZone(Cursor cursor) {
        HistoryRecord.HrZone hrZone = new HistoryRecord.HrZone();
        hrZone.setMax(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("max")));
        hrZone.setMin(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("min")));
        String name = DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("name"));
        hrZone.setColor(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("color")));
        hrZone.setName(name);
        return hrZone;
    }

    /**
     * Heart-rate zones stored for a local History id, in the order SQLite returns them; empty when
     * none or on failure.
     */
    public List<HistoryRecord.HrZone> getHrZones(long historyId) {
        List<HistoryRecord.HrZone> result = new ArrayList<HistoryRecord.HrZone>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(historyId)};
            try {
                cursor = db.query("HistoryHrZones", null, selection, selectionArgs,
                        null, null, null);
                while (cursor.moveToNext()) {
                    result.add(getHistoryHRZone(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the heart-rate zones stored for a record with the given HeartRateZone list, mapping
     * upperBound to max and lowerBound to min. A null or empty list does nothing, so stored zones
     * cannot be cleared through this method. Unlike createHrZonesBatch, the new row ids are not
     * set on the zones.
     */
    public void saveHrZones(List<HeartRateZone> hrZones, long recordId) {
        if (hrZones != null && !hrZones.isEmpty()) {
            try {
                SQLiteDatabase db = innerHelper.getWritableDatabase();
                String selection = "historyId = ?";
                String[] params = {Long.toString(recordId)};
                // The old zones are deleted before the transaction begins; only the inserts below
                // are committed together.
                db.delete("HistoryHrZones", selection, params);
                ContentValues values = new ContentValues();
                try {
                    db.beginTransaction();
                    for (HeartRateZone hrZone : hrZones) {
                        String name = hrZone.getName();
                        // Empty names and colors are stored as NULL instead of an empty string.
                        if (TextUtils.isEmpty(name)) {
                            values.putNull("name");
                        } else {
                            values.put("name", name);
                        }
                        values.put("max", hrZone.getUpperBound());
                        values.put("min", hrZone.getLowerBound());
                        String color = hrZone.getColor();
                        if (TextUtils.isEmpty(color)) {
                            values.putNull("color");
                        } else {
                            values.put("color", color);
                        }
                        values.put("historyId", recordId);
                        db.insert("HistoryHrZones", null, values);
                        values.clear();
                    }
                    // Without this mark, endTransaction rolls back every zone inserted in the
                    // loop.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-then-insert as saveHrZones, but taking HistoryRecord.HrZone objects, and each
     * zone receives its new row id. A null or empty list leaves the stored zones untouched.
     */
    public void createHrZonesBatch(List<HistoryRecord.HrZone> hrZones, long recordId) {
        if (hrZones != null && !hrZones.isEmpty()) {
            try {
                SQLiteDatabase db = innerHelper.getWritableDatabase();
                String selection = "historyId = ?";
                String[] params = {Long.toString(recordId)};
                db.delete("HistoryHrZones", selection, params);
                ContentValues values = new ContentValues();
                try {
                    db.beginTransaction();
                    for (HistoryRecord.HrZone hrZone : hrZones) {
                        String name = hrZone.getName();
                        if (TextUtils.isEmpty(name)) {
                            values.putNull("name");
                        } else {
                            values.put("name", name);
                        }
                        values.put("max", hrZone.getMax());
                        values.put("min", hrZone.getMin());
                        String color = hrZone.getColor();
                        if (TextUtils.isEmpty(color)) {
                            values.putNull("color");
                        } else {
                            values.put("color", color);
                        }
                        values.put("historyId", recordId);
                        long zoneId = db.insert("HistoryHrZones", null, values);
                        hrZone.setId(zoneId);
                        values.clear();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a PedalingPackageData row. powerValues holds a JSON array of integers written by
     * createPedalingPackageData. When that value is NULL or not a valid array of numbers, the
     * parse throws, the exception is printed and the powers stay unset, while the remaining fields
     * are still read.
     */
    private static PedalingPackageData getPedalingPackageData(Cursor cursor) {
        PedalingPackageData result = new PedalingPackageData();
        result.setId(DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex(BaseColumns._ID)));
        result.setCadence(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("cadence")));
        result.setHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("heartRate")));
        result.setSpeed(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("speed")));
        result.setIndex(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("pedalingIndex")));
        String powerString = DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("powerValues"));
        try {
            // The stored text "[120,135,150]" becomes the int array {120, 135, 150}.
            JSONArray jsonArray = new JSONArray(powerString);
            int length = jsonArray.length();
            int[] powers = new int[length];
            for (int i = 0; i < length; i++) {
                powers[i] = jsonArray.getInt(i);
            }
            result.setPowers(powers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.setResistance(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("resistance")));
        result.setNotes(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("notes")));
        // A date of 0 leaves the date unset; the insert stores NULL when the package has no date.
        int columnIndex = cursor.getColumnIndex("date");
        long time = DatabaseHelper.readLong(cursor, columnIndex);
        if (time != 0) {
            result.setDate(new Date(time));
        }
        return result;
    }

    /**
     * All pedaling packages of a History row, sorted by pedalingIndex ascending; empty when none
     * or on failure.
     */
    public List<PedalingPackageData> getPedalingPackageData(long historyId) {
        List<PedalingPackageData> result = new ArrayList<PedalingPackageData>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(historyId)};

            try {
                cursor = db.query("PedalingPackageData", null, selection, selectionArgs,
                        null, null, "pedalingIndex");
                while (cursor.moveToNext()) {
                    result.add(getPedalingPackageData(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one pedaling package for a local History id and sets the new row id on it. Empty
     * notes are stored as NULL.
     */
    public void createPedalingPackageData(PedalingPackageData data, long historyId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("cadence", data.getCadence());
            values.put("heartRate", data.getHeartRate());
            values.put("speed", data.getSpeed());
            values.put("pedalingIndex", data.getIndex());
            values.put("historyId", historyId);
            values.put("resistance", data.getResistance());
            if (TextUtils.isEmpty(data.getNotes())) {
                values.putNull("notes");
            } else {
                values.put("notes", data.getNotes());
            }
            String powers = null;
            int[] powerValues = data.getPowers();
            // The powers are serialized as JSON text, so {120, 135} is stored as "[120,135]". A
            // null array gives NULL, while an empty array is stored as "[]" because that text is
            // not empty.
            if (powerValues != null) {
                JSONArray array = new JSONArray();
                for (int powerValue : powerValues) {
                    array.put(powerValue);
                }
                powers = array.toString();
            }
            if (!TextUtils.isEmpty(powers)) {
                values.put("powerValues", powers);
            } else {
                values.putNull("powerValues");
            }
            if (data.getDate() != null) {
                values.put("date", data.getDate().getTime());
            } else {
                values.putNull("date");
            }
            long dataId = db.insert("PedalingPackageData", null, values);
            data.setId(dataId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package at one pedalingIndex of a History row. If several rows share that index, the
     * last one read wins; null means none matched or the read failed.
     */
    public PedalingPackageData getPedalingPackageData(long historyId, int index) {
        PedalingPackageData result = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            String selection = "historyId = ? AND pedalingIndex = ?";
            String[] selectionArgs = {Long.toString(historyId), Integer.toString(index)};

            try {
                cursor = db.query("PedalingPackageData", null, selection,
                        selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    result = getPedalingPackageData(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Highest pedalingIndex stored for the History row. The aggregate always returns one row, and
     * with no packages that row is NULL and the result is what readInt gives for it. The 0 the
     * method starts with remains only when the query fails.
     */
    public int getPedalingPackageDataFreezeIndex(long historyId) {
        int result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String query = "SELECT MAX(pedalingIndex) FROM PedalingPackageData WHERE historyId = ?";
            String[] selectionArgs = {Long.toString(historyId)};
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readInt(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates only the notes column of the row with the package's id. Unlike
     * createPedalingPackageData, empty notes are written as given instead of being turned into
     * NULL.
     */
    public void updatePedalingPackageDataNotes(PedalingPackageData data) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("notes", data.getNotes());
            String selection = BaseColumns._ID + " = ?";
            String[] reference = {Long.toString(data.getId())};
            db.update("PedalingPackageData", values, selection, reference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a HistoryPowerZones row. The row id is not read, so zones returned by getPowerZones
     * carry no id.
     */
    private static HistoryRecord.PowerZone getHistoryPowerZone(Cursor cursor) {
        HistoryRecord.PowerZone powerZone = new HistoryRecord.PowerZone();
        powerZone.setMax(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("max")));
        powerZone.setMin(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("min")));
        String name = DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("name"));
        powerZone.setName(name);
        powerZone.setColor(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("color")));
        return powerZone;
    }

    /**
     * Power zones stored for a local History id, in the order SQLite returns them; empty when none
     * or on failure.
     */
    public List<HistoryRecord.PowerZone> getPowerZones(long historyId) {
        List<HistoryRecord.PowerZone> result = new ArrayList<HistoryRecord.PowerZone>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;
            String selection = "historyId = ?";
            String[] selectionArgs = {Long.toString(historyId)};
            try {
                cursor = db.query("HistoryPowerZones", null, selection, selectionArgs,
                        null, null, null);
                while (cursor.moveToNext()) {
                    result.add(getHistoryPowerZone(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the power zones stored for a record with the given PowerZone list: the old rows are
     * deleted first, then the new ones are inserted in one transaction. A null or empty list does
     * nothing, and the new row ids are not set on the zones.
     */
    public void savePowerZones(List<PowerZone> powerZones, long recordId) {
        if (powerZones != null && !powerZones.isEmpty()) {
            try {
                SQLiteDatabase db = innerHelper.getWritableDatabase();
                String selection = "historyId = ?";
                String[] params = {Long.toString(recordId)};
                db.delete("HistoryPowerZones", selection, params);
                ContentValues values = new ContentValues();
                try {
                    db.beginTransaction();
                    for (PowerZone powerZone : powerZones) {
                        String name = powerZone.getName();
                        // Empty names and colors are stored as NULL.
                        if (TextUtils.isEmpty(name)) {
                            values.putNull("name");
                        } else {
                            values.put("name", name);
                        }
                        values.put("max", powerZone.getMax());
                        values.put("min", powerZone.getMin());
                        String color = powerZone.getColor();
                        if (TextUtils.isEmpty(color)) {
                            values.putNull("color");
                        } else {
                            values.put("color", color);
                        }
                        values.put("historyId", recordId);
                        db.insert("HistoryPowerZones", null, values);
                        values.clear();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-then-insert as savePowerZones, but taking HistoryRecord.PowerZone objects, and
     * each zone receives its new row id. A null or empty list leaves the stored zones untouched.
     */
    public void createPowerZonesBatch(List<HistoryRecord.PowerZone> powerZones, long recordId) {
        if (powerZones != null && !powerZones.isEmpty()) {
            try {
                SQLiteDatabase db = innerHelper.getWritableDatabase();
                String selection = "historyId = ?";
                String[] params = {Long.toString(recordId)};
                db.delete("HistoryPowerZones", selection, params);
                ContentValues values = new ContentValues();
                try {
                    db.beginTransaction();
                    for (HistoryRecord.PowerZone powerZone : powerZones) {
                        String name = powerZone.getName();
                        if (TextUtils.isEmpty(name)) {
                            values.putNull("name");
                        } else {
                            values.put("name", name);
                        }
                        values.put("max", powerZone.getMax());
                        values.put("min", powerZone.getMin());
                        String color = powerZone.getColor();
                        if (TextUtils.isEmpty(color)) {
                            values.putNull("color");
                        } else {
                            values.put("color", color);
                        }
                        values.put("historyId", recordId);
                        long dbId = db.insert("HistoryPowerZones", null, values);
                        powerZone.setId(dbId);
                        values.clear();
                    }
                    // Without this mark, endTransaction rolls back every zone inserted in the
                    // loop, although the earlier delete has already run outside the transaction.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
