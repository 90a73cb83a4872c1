/*
 * Stores and loads training programs and their ordered segments in a local SQLite database, for
 * one user at a time, through a single shared helper. Write methods turn a Program or
 * Program.Segment into ContentValues, and read methods map cursor rows back into objects through
 * the private getProgram(Cursor) and getSegment(Cursor) mappers. Booleans are stored as 1/0 and
 * dates as epoch milliseconds. A stored 0 date reads back as no date. Every public method catches
 * any Exception, prints its stack trace and returns its default: null, false, 0, an empty list, or
 * the list built so far.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.utils.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds all SQL on the Programs and ProgramSegments tables, passing values as "?" arguments
 * instead of splicing them into the SQL text.
 */
public class ProgramHelper {

    /**
     * Lazily created on the first getInstance call and then reused by every later caller.
     */
    private static ProgramHelper instance;

    /**
     * Connection source shared with DatabaseHelper's own singleton; each method asks it for a
     * readable or writable database per call and does not cache the database.
     */
    private final SQLiteOpenHelper innerHelper;

    /**
     * The instance is built from the application context, so the cached helper does not keep a
     * reference to whichever Activity or Service asked first.
     */
    public static ProgramHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ProgramHelper(context.getApplicationContext());
        }
        return instance;
    }

    private ProgramHelper(Context context) {
        this.innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Inserts one Programs row owned by userId and writes the new row id back into the program.
     * Segments are not written here; they go in separately through createSegmentBatch with that
     * id.
     */
    public void createProgram(Program program, long userId)  {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", program.getName());
            values.put("progressive", program.getProgressive());
            values.put("totalMinutes", program.getTotalMinutes());
            values.put("totalWork", program.getTotalWork());
            values.put("averagePower", program.getAveragePower());
            values.put("averageSlope", program.getAverageSlope());
            values.put("totalDistance", program.getTotalDistance());
            values.put("notes", program.getNotes());
            values.put("folder", program.getFolder());
            values.put("userId", userId);
            // An empty or null wsId is stored as SQL NULL, not as an empty string.
            // getProgram(String, long) and getLatestWsId therefore never match or return "".
            if (!TextUtils.isEmpty(program.getWsId())) {
                values.put("wsId", program.getWsId());
            } else {
                values.putNull("wsId");
            }
            // The booleans are stored as integers; getProgram(Cursor) reads any nonzero value as
            // true.
            values.put("uploaded", program.isUploaded() ? 1 : 0);
            Date date = program.getUploadFailureDate();
            if (date != null) {
                // Failure time is kept as epoch milliseconds so fetchNextToUpload can compare it
                // numerically with its failedBefore cutoff.
                values.put("uploadFailureDate", Long.valueOf(date.getTime()));
            } else {
                values.putNull("uploadFailureDate");
            }
            date = program.getModifyDate();
            // With no modify date the column is left out of the insert entirely, unlike
            // uploadFailureDate, which is written as NULL.
            if (date != null) {
                values.put("modifyDate", date.getTime());
            }
            values.put("challenge", program.isChallenge() ? 1 : 0);
            values.put("type", program.getType());
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the program's
            // id becomes -1 in that case instead of an exception reaching this catch.
            long newId = db.insert("Programs", null, values);

            program.setId(newId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when this user already has at least one not-yet-uploaded program whose name
     * equals name exactly; uploaded programs with the same name do not count.
     */
    public boolean existsWithSameNameNotUploaded(String name, long userId) {
        boolean ret = false;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] selectionArgs = new String[2];
            selectionArgs[0] = name;
            selectionArgs[1] = Long.toString(userId);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs",
                        null,
                        "name = ? AND userId = ? AND uploaded = 0",
                        selectionArgs,
                        null,
                        null,
                        null);

                // Only the row count is used, so the query selects all columns but never reads
                // them.
                int count = cursor.getCount();
                ret = count != 0;

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Single-row version of createSegmentBatch, using the same column mapping but without a
     * transaction. The segment index goes into the "ind" column, which getAllSegments sorts by.
     */
    @Deprecated
    public void createSegment(Program.Segment segment, long programId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("duration", segment.getDuration());
            values.put("heartRate", segment.getHeartRate());
            values.put("ind", segment.getIndex());
            values.put("power", segment.getPower());
            values.put("distance", segment.getDistance());
            values.put("slope", segment.getSlope());
            values.put("programId", programId);

            long newId = db.insert("ProgramSegments", null, values);
            segment.setId(newId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts every segment of the list for programId inside one transaction and gives each
     * segment its new row id. An empty list commits an empty transaction and changes nothing.
     */
    public void createSegmentBatch(List<Program.Segment> list, long programId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            try {
                db.beginTransaction();
                for (Program.Segment segment : list) {
                    values.put("duration", segment.getDuration());
                    values.put("heartRate", segment.getHeartRate());
                    values.put("ind", segment.getIndex());
                    values.put("power", segment.getPower());
                    values.put("distance", segment.getDistance());
                    values.put("slope", segment.getSlope());
                    values.put("programId", programId);

                    long newId = db.insert("ProgramSegments", null, values);
                    segment.setId(newId);
                    // The one ContentValues object is reused across iterations, so it is cleared
                    // after each insert before the next segment's values are put.
                    values.clear();

                }
                // Marking success before endTransaction is what commits the inserts. If any insert
                // or getter throws first, the finally block ends the transaction unmarked and
                // every insert of this batch is rolled back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every segment row whose programId matches. It can be used before createSegmentBatch
     * to replace a program's segments wholesale.
     */
    public void deleteAllSegments(long programId) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            db.delete("ProgramSegments", "programId= ?",
                    new String[]{Long.toString(programId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the Programs row whose _id equals the program's id; this method issues no delete
     * against ProgramSegments.
     */
    public void deleteProgram(Program program) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            db.delete("Programs", "_id= ?",
                    new String[]{Long.toString(program.getId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one segment row by its _id, as set by createSegment or createSegmentBatch or read by
     * getAllSegments.
     */
    public void deleteSegment(Program.Segment segment) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();
            db.delete("ProgramSegments", "_id= ?",
                    new String[]{Long.toString(segment.getId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all of the user's programs except those flagged as challenges, ordered by name
     * through SQL ORDER BY.
     */
    public List<Program> getAllPrograms(long userId) {
        List<Program> list = new ArrayList<Program>();
         try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(userId);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", null, "userId= ? AND challenge = 0",
                        selectionArgs, null, null, "name");

                while (cursor.moveToNext()) {
                    Program program = getProgram(cursor);
                    list.add(program);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as getAllPrograms but limited to one folder by exact match, still excluding challenges
     * and ordered by name.
     */
    public List<Program> getByFolder(long userId, String folder) {
        List<Program> list = new ArrayList<Program>();
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            String[] selectionArgs = new String[2];
            selectionArgs[0] = Long.toString(userId);
            selectionArgs[1] = folder;

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", null, "userId = ? AND folder = ? AND challenge = 0",
                        selectionArgs, null, null, "name");

                while (cursor.moveToNext()) {
                    Program program = getProgram(cursor);
                    list.add(program);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Maps the cursor's current row to a Program by looking up each column by name, so the column
     * order of the query does not matter. The caller must already have moved the cursor onto a
     * row.
     */
    private static Program getProgram(Cursor cursor) {
        Program program = new Program();
        program.setId(DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("_id")));
        program.setName(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("name")));
        program.setProgressive(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("progressive")));
        program.setTotalMinutes(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("totalMinutes")));
        program.setTotalWork(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("totalWork")));
        program.setWsId(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("wsId")));
        int uploaded = DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("uploaded"));
        program.setUploaded(uploaded != 0);
        long time = DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("uploadFailureDate"));
        // A failure or modify time of 0 is treated as no date and the field is left unset, so a
        // date at exactly epoch 0 cannot round-trip.
        if (time != 0) {
            program.setUploadFailureDate(new Date(time));
        }
        time = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("modifyDate"));
        if (time != 0) {
            program.setModifyDate(new Date(time));
        }
        int challenge = DatabaseHelper.readInt(cursor, cursor.getColumnIndex("challenge"));
        program.setChallenge(challenge != 0);
        program.setType(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("type")));
        program.setTotalDistance(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("totalDistance")));
        program.setNotes(DatabaseHelper.readString(cursor, cursor.getColumnIndex("notes")));
        program.setFolder(DatabaseHelper.readString(cursor, cursor.getColumnIndex("folder")));
        program.setAveragePower(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("averagePower")));
        program.setAverageSlope(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("averageSlope")));

        return program;
    }

    /**
     * Loads a program's segments ordered by their "ind" column, so the list comes back in segment
     * order regardless of insertion order.
     */
    public List<Program.Segment> getAllSegments(long programId) {
        List<Program.Segment> list = new ArrayList<Program.Segment>();
         try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(programId);

            Cursor cursor = null;
            try {
                cursor = db.query("ProgramSegments", null, "programId= ?",
                        selectionArgs, null, null, "ind");

                while (cursor.moveToNext()) {
                    Program.Segment segment = getSegment(cursor);
                    list.add(segment);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counterpart of the segment insert mapping: "ind" maps back to the segment index, and the
     * caller must have positioned the cursor on a row.
     */
    private static Program.Segment getSegment(Cursor cursor) {
        Program.Segment segment = new Program.Segment();
        segment.setId(DatabaseHelper.readLong(cursor,
                cursor.getColumnIndex("_id")));
        segment.setDuration(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("duration")));
        segment.setHeartRate(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("heartRate")));
        segment.setIndex(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("ind")));
        segment.setPower(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("power")));
        segment.setDistance(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("distance")));
        segment.setSlope(DatabaseHelper.readDouble(cursor,
                cursor.getColumnIndex("slope")));
        return segment;
    }

    /**
     * Builds a placeholder name from the highest row id this user owns plus one, for example a
     * largest _id of 41 gives "#42". If the query throws, maxId stays -1 and the name is "#0".
     */
    public String getDefaultNameForNewProgram(long userId) {
        long maxId = -1;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(userId);
            Cursor cursor = null;
            try {
                // MAX is an aggregate, so the loop below reads at most one row, from column 0.
                String query = "SELECT MAX (_id) FROM Programs WHERE userId= ?";
                cursor = db.rawQuery(query, selectionArgs);
                while (cursor.moveToNext()) {
                    maxId = DatabaseHelper.readLong(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#" + Long.toString(maxId + 1);
    }

    /**
     * Loads a program by row id, or null when no row has that id. If several rows were returned,
     * the loop would keep the last one.
     */
    public Program getProgram(long id) {
        Program program = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(id);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", null, "_id= ?",
                        selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    program = getProgram(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return program;
    }

    /**
     * Finds the user's program carrying the given wsId, returning null when none matches. Because
     * empty wsIds are stored as NULL, the "=" comparison never matches those rows.
     */
    public Program getProgram(String wsId, long userId) {
        Program program = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] selectionArgs = new String[2];
            selectionArgs[0] = wsId;
            selectionArgs[1] = Long.toString(userId);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", null, "wsId = ? AND userId = ?",
                        selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    program = getProgram(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return program;
    }

    /**
     * Reads only the wsId column of the row with this id. The result stays null when the row is
     * missing or its wsId is NULL.
     */
    public String getLatestWsId(long id) {
        String result = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            String[] columns = new String[1];
            columns[0] = "wsId";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(id);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", columns, "_id = ?",
                        selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    result = DatabaseHelper.readString(cursor, 0);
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
     * Returns every name the user has, challenges included, in no guaranteed order, since the
     * query passes no ORDER BY.
     */
    public List<String> getProgramNames(long userId) {
        List<String> list = new ArrayList<String>();
         try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            String[] columns = new String[1];
            columns[0] = "name";

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(userId);

            Cursor cursor = null;
            try {
                cursor = db.query("Programs", columns, "userId= ?",
                        selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    list.add(DatabaseHelper.readString(cursor, 0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Rewrites the row whose _id equals program.getId(), using the same column rules as
     * createProgram but leaving userId untouched. Nothing happens when no row has that id.
     */
    public void updateProgram(Program program) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", program.getName());
            values.put("progressive", program.getProgressive());
            values.put("totalMinutes", program.getTotalMinutes());
            values.put("totalWork", program.getTotalWork());
            values.put("totalDistance", program.getTotalDistance());
            if (!TextUtils.isEmpty(program.getWsId())) {
                values.put("wsId", program.getWsId());
            } else {
                values.putNull("wsId");
            }
            values.put("uploaded", program.isUploaded() ? 1 : 0);
            Date date = program.getUploadFailureDate();
            if (date != null) {
                values.put("uploadFailureDate", Long.valueOf(date.getTime()));
            } else {
                values.putNull("uploadFailureDate");
            }
            date = program.getModifyDate();
            // A null modify date leaves the stored modifyDate unchanged instead of clearing it,
            // because the column is simply absent from the update.
            if (date != null) {
                values.put("modifyDate", date.getTime());
            }
            values.put("challenge", program.isChallenge() ? 1 : 0);
            values.put("type", program.getType());
            values.put("notes", program.getNotes());
            values.put("folder", program.getFolder());
            values.put("averagePower", program.getAveragePower());
            values.put("averageSlope", program.getAverageSlope());

            String[] whereArgs = new String[1];
            whereArgs[0] = Long.toString(program.getId());
            // The affected-row count returned by update is not checked.
            db.update("Programs", values, "_id = ?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks one of the user's programs still waiting for upload. Eligible rows have never failed,
     * or failed at a time, in epoch milliseconds, earlier than failedBefore. For example, a cutoff
     * one hour back skips programs that failed within the last hour.
     */
    public Program fetchNextToUpload(long userId, long failedBefore) {
        Program program = null;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

           String[] whereArgs = new String[2];
            whereArgs[0] = Long.toString(userId);
            whereArgs[1] = Long.toString(failedBefore);

            Cursor cursor = null;
           try {
                // The final "1" is the LIMIT argument, and no ORDER BY is given, so which eligible
                // program comes back is left to SQLite. The loop therefore runs at most once.
                cursor = db.query("Programs", null,
                        "userId = ? AND uploaded = 0 AND " +
                                "(uploadFailureDate IS NULL OR uploadFailureDate < ?)",
                        whereArgs, null, null, null, "1");

                while (cursor.moveToNext()) {
                    program = getProgram(cursor);
                }
           } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return program;
    }

    /**
     * Builds a WHERE clause from the criteria, where -1 marks an unused numeric bound and an empty
     * string marks an unused text filter. When no folder is given, the matches are regrouped so
     * that each folder appears once.
     */
    public List<Program> searchPrograms(long userId, ProgramSearchCriteria criteria, int currentDistanceUnits) {
        int type = criteria.getType();
        String name = criteria.getName();
        String folder = criteria.getFolder();
        int maxAvgPower = criteria.getMaxAveragePower();
        int minAvgPower = criteria.getMinAveragePower();
        int minDistance = criteria.getMinDistance();
        int maxDistance = criteria.getMaxDistance();
        int minTime = criteria.getMinTime();
        int maxTime = criteria.getMaxTime();

        List<Program> list = new ArrayList<Program>();
         try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();

            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<String>();

            // User and type are always filtered. Every other clause is appended with " AND " only
            // when its criterion is set, keeping each "?" aligned with the argument added on the
            // next line.
            selection.append("userId").append(" = ?");
            selectionArgs.add(Long.toString(userId));

            selection.append(" AND ").append("type = ?");
            selectionArgs.add(Integer.toString(type));

            if (!TextUtils.isEmpty(name)) {
                selection.append(" AND ").append("name").append(" LIKE ?");
                // The name is wrapped in "%" on both sides, so it matches anywhere in the program
                // name. Any "%" or "_" inside it keeps its LIKE wildcard meaning.
                selectionArgs.add("%" + name + "%");
            }

            if (!TextUtils.isEmpty(folder)) {
                selection.append(" AND ").append("folder").append(" = ?");
                selectionArgs.add(folder);
            }

            //max average power
            if (maxAvgPower != -1) {
                // All range bounds are strict, so a program whose average power equals the bound
                // is excluded; the same holds for distance and time.
                selection.append(" AND ").append("averagePower").append(" < ?");
                selectionArgs.add(Integer.toString(maxAvgPower));
            }
            //min average power
            if (minAvgPower != -1) {
                selection.append(" AND ").append("averagePower").append(" > ?");
                selectionArgs.add(Integer.toString(minAvgPower));
            }

            //max distance
            if (maxDistance != -1) {
                selection.append(" AND ").append("totalDistance").append(" < ?");
                // When the current units are MILES, the bound is passed through
                // Converters.convertFeetToMeters and truncated to an int before comparing with
                // totalDistance. Otherwise the raw value is used.
                if (currentDistanceUnits == Constants.DistanceUnits.MILES){
                    maxDistance = (int) Converters.convertFeetToMeters(maxDistance);
                }
                selectionArgs.add(maxDistance + "");
            }
            //min distance
            if (minDistance != -1) {
                selection.append(" AND ").append("totalDistance").append(" > ?");

                if (currentDistanceUnits == Constants.DistanceUnits.MILES){
                    minDistance = (int) Converters.convertFeetToMeters(minDistance);
                }

                selectionArgs.add(minDistance + "");
            }

            //min time
            if (minTime != -1) {
                selection.append(" AND ").append("totalMinutes").append(" > ?");
                // The time bound is divided by 60 before it is compared with totalMinutes, for
                // example a minTime of 1800 becomes "30.0". The bound goes in as that decimal
                // string.
                double val = minTime;
                val /= 60.0;
                selectionArgs.add(val + "");
            }
            //max time
            if (maxTime != -1) {
                selection.append(" AND ").append("totalMinutes").append(" < ?");
                double val = maxTime;
                val /= 60.0;
                selectionArgs.add(val + "");
            }

            Cursor cursor = null;
            try {
                // Challenge rows are not filtered out here, unlike in getAllPrograms and
                // getByFolder.
                cursor = db.query("Programs", null,
                        selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                        null, null, "name");
                while (cursor.moveToNext()) {
                    Program program = getProgram(cursor);
                    list.add(program);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a folder filter, programs outside any folder are kept as they are. Every program
        // that has a folder is dropped in favour of one entry per distinct folder name. With a
        // folder filter, the SQL result is returned unchanged.
        if (TextUtils.isEmpty(folder)){
            List<Program> result = new ArrayList<Program>();
            List<String> folders = new ArrayList<String>();
            for (Program program : list){
                String prgFolder = program.getFolder();
                if (TextUtils.isEmpty(prgFolder)){
                    result.add(program);
                } else {
                    // The folder list keeps the first-seen order and skips duplicates, so five
                    // matches in one folder produce a single folder entry.
                    if (!folders.contains(prgFolder)){
                        folders.add(prgFolder);
                    }
                }
            }

            for (String folderName : folders){
                Program.FolderModel folderModel = new Program.FolderModel();
                folderModel.setName(folderName);
                // This placeholder has only a name and a FolderModel set; no id or other fields
                // are filled in. Callers can tell it from a real program by its FolderModel.
                Program fakeProgram = new Program();
                fakeProgram.setName(folderName);
                fakeProgram.setFolderModel(folderModel);

                result.add(fakeProgram);
            }

            // Merges folders and programs into one case-insensitive name order, with any entry
            // whose name is empty or null sorted to the end. For example "bike", "Climb", "" gives
            // "bike", "Climb", "".
            Collections.sort(result, new Comparator<Program>() {
                @Override
                public int compare(Program lhs, Program rhs) {
                    if (TextUtils.isEmpty(rhs.getName()) && !TextUtils.isEmpty(lhs.getName())){
                        return -1;
                    } else if (TextUtils.isEmpty(lhs.getName())){
                        return TextUtils.isEmpty(rhs.getName()) ? 0 : 1;
                    }

                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            return result;
        }



        return list;
    }

    /**
     * Counts all of the user's rows, challenges included, in one COUNT query through
     * DatabaseUtils. The result is 0 if that query throws.
     */
    public long countPrograms(long userId) {
        long result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            result = DatabaseUtils.queryNumEntries(db, "Programs", "userId = ?", new String[]{Long.toString(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts the user's rows in one folder by exact match, challenges included.
     */
    public long countPrograms(String folder, long userId) {
        long result = 0;
        try {
            SQLiteDatabase db = innerHelper.getReadableDatabase();
            result = DatabaseUtils.queryNumEntries(db, "Programs", "userId = ? AND folder = ?",
                    new String[]{Long.toString(userId), folder});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
