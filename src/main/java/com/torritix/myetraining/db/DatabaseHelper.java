/*
 * Creates and evolves the app's local SQLite schema through one shared SQLiteOpenHelper, and
 * offers Cursor readers that tolerate NULL. getInstance builds the helper lazily. Android's open
 * logic then calls onCreate for a database with no stored version, or onUpgrade when the stored
 * version is below DATABASE_VERSION. onCreate runs the CREATE statements from Statements in one
 * transaction, while onUpgrade chains the migrateFrom steps starting from the stored version.
 * Those steps mostly issue ALTER TABLE ADD COLUMN built from the Defines fragments, plus a few
 * CREATE TABLE statements and row updates. Both paths print a SQLiteException after rolling back
 * instead of rethrowing it, and a downgrade only logs a warning.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.utils.Logging;

import java.util.Date;

/**
 * Package-private and reachable only through getInstance, because the constructor is private; the
 * nested Defines and Statements classes hold nothing but SQL text.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory; a
     * different name makes the app start from an empty database under that name instead of
     * upgrading this one.
     */
    private static final String DATABASE_NAME = "myetraining.db";
    /**
     * Compared with the version stored in the file on open: a smaller stored value triggers
     * onUpgrade, a larger one onDowngrade. It must stay equal to the last step reached in
     * onUpgrade; going to 22 needs a migrateFromVersion21ToVersion22 call under oldVersion <= 21
     * and the same change in the Statements text, or new and upgraded databases end up with
     * different schemas.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Single helper for the whole process, created on the first getInstance call and never
     * cleared, so every caller shares the same underlying connections.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so that two threads racing on the first call cannot build two helpers. Only the
     * first caller's context reaches the constructor, and later contexts are ignored. Building the
     * helper does not open the file; onCreate or onUpgrade run later, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    static synchronized SQLiteOpenHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    /**
     * Maps SQL NULL to 0.0 instead of relying on what getDouble does with NULL, so a missing value
     * and a stored zero read the same. index is the column's position in the cursor's projection.
     */
    static double readDouble(Cursor cursor, int index) {
        return cursor.isNull(index) ? 0.d : cursor.getDouble(index);
    }

    /**
     * Same NULL-to-zero rule for int columns: a stored 1 reads as 1 and a NULL reads as 0. Columns
     * added by the upgrade steps without a default therefore read 0 on rows that existed before
     * the step.
     */
    static int readInt(Cursor cursor, int index) {
        return cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    /**
     * Suits the INTEGER millisecond timestamps this schema stores (the 3→4 step writes
     * System.currentTimeMillis into modifyDate); a NULL timestamp reads as 0L rather than as a
     * missing date.
     */
    static long readLong(Cursor cursor, int index) {
        return cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    /**
     * Unlike the numeric readers, keeps NULL as null, so callers reading TEXT columns must handle
     * null themselves.
     */
    static String readString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Called by SQLiteOpenHelper only when the file has no stored version yet. It builds the
     * current schema directly, so none of the migrate steps run for a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table is created inside this one transaction, so a failure part-way leaves no
        // half-built schema behind.
        db.beginTransaction();
        // The foreign keys do not force this table order: SQLite accepts a REFERENCES clause that
        // names a table not created yet. That is why Users can point at Trainers and History can
        // point at CourseMaps and Programs, even though those tables are created later.
        try {
            // Tabella Utenti.
            db.execSQL(Statements.CREATE_USERS);

            // Tabella Trainer.
            db.execSQL(Statements.CREATE_TRAINERS);

            // Tabella Parameters.
            db.execSQL(Statements.CREATE_PARAMETERS);

            // Tabella HeartRateZones
            db.execSQL(Statements.CREATE_HEART_ZONES);

            // Tabella Samples.
            db.execSQL(Statements.CREATE_SAMPLES);

            // Tabella History.
            db.execSQL(Statements.CREATE_HISTORY);

            // Tabella CourseMaps.
            db.execSQL(Statements.CREATE_COURSE_MAPS);

            // CourseMapPoints and Waypoints both belong to a course map through courseMapId and
            // carry cascade deletes from CourseMaps.
            db.execSQL(Statements.CREATE_COURSE_MAP_POINTS);

            db.execSQL(Statements.CREATE_WAYPOINTS);
            // Tabella Programs.
            db.execSQL(Statements.CREATE_PROGRAMS);

            // Tabella Program segments.
            db.execSQL(Statements.CREATE_SEGMENTS);

            // Tabella Stats.
            db.execSQL(Statements.CREATE_STATS);

            // Tabella Stats rows.
            db.execSQL(Statements.CREATE_STAT_ROWS);

            // Tabella Videos.
            db.execSQL(Statements.CREATE_VIDEOS);

            // Tabella Failed transations.
            db.execSQL(Statements.CREATE_FAILED_TRANSACTIONS);

            // Tabella Badges.
            db.execSQL(Statements.CREATE_BADGES);

            // Tabella Challenges.
            db.execSQL(Statements.CREATE_CHALLENGES);

            // Tabella Pedaling package data.
            db.execSQL(Statements.CREATE_PEDALING_PACKAGE_DATA);

            // Tabella HistoryHrZones.
            db.execSQL(Statements.CREATE_HISTORY_HR_ZONES);

            // Tabella PowerZones.
            db.execSQL(Statements.CREATE_POWER_ZONES);

            // Tabella HistoryPowerZones.
            db.execSQL(Statements.CREATE_HISTORY_POWER_ZONES);

            // Events comes before EventAttributes and EventMetrics; both of those keep key/value
            // rows tied to one event through eventId.
            db.execSQL(Statements.CREATE_EVENTS);
            db.execSQL(Statements.CREATE_EVENT_ATTRIBUTES);
            db.execSQL(Statements.CREATE_EVENT_METRICS);

            // Reached only if every CREATE above succeeded; without this call endTransaction rolls
            // back.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The exception is only printed, not rethrown, so no error reaches the code that
            // opened the database.
            e.printStackTrace();
        } finally {
            // Runs on both paths: it commits when the transaction was marked successful, and
            // otherwise discards every table created above.
            db.endTransaction();
        }
    }

    /**
     * Overrides SQLiteOpenHelper's default downgrade handling, which throws. Opening a file whose
     * stored version is above 21 therefore only logs a warning, and no table or column is touched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logging.warning("Impossibile eseguire il downgrade");
    }

    /**
     * Called when the stored version is below 21. The checks are separate ifs, not else-ifs, so
     * every step from the stored version onward runs in ascending order: oldVersion 18 runs 18→19,
     * 19→20 and 20→21, while oldVersion 1 runs all twenty steps. newVersion is never read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All steps share this one transaction, so an uncaught SQLiteException in a later step
        // also rolls back the steps this upgrade already applied.
        db.beginTransaction();
        // Each step assumes the tables and columns of the steps before it, so new steps go at the
        // end and existing ones must keep their order.
        try {
            // NB: codice di aggiornamento per le vecchie versioni.
            if (oldVersion <= 1)
                migrateFromVersion1ToVesion2(db);
            // A stored version of 2 skips the step above and starts here; each later check works
            // the same way.
            if (oldVersion <= 2)
                migrateFromVersion2ToVersion3(db);
            if (oldVersion <= 3)
                migrateFromVersion3ToVersion4(db);
            if (oldVersion <= 4)
                migrateFromVersion4ToVersion5(db);
            if (oldVersion <= 5)
                migrateFromVersion5ToVersion6(db);
            if (oldVersion <= 6)
                migrateFromVersion6ToVersion7(db);
            if (oldVersion <= 7)
                migrateFromVersion7ToVersion8(db);
            if (oldVersion <= 8)
                migrateFromVersion8ToVersion9(db);
            if (oldVersion <= 9)
                migrateFromVersion9ToVersion10(db);
            if (oldVersion <= 10)
                migrateFromVersion10ToVersion11(db);
            // 10→11 and 11→12 both add History.ftp. The second step wraps each ALTER in its own
            // catch, so a database passing through both only prints the duplicate-column error and
            // still gets internalId.
            if (oldVersion <= 11)
                migrateFromVersion11ToVersion12(db);
            if (oldVersion <= 12)
                migrateFromVersion12ToVersion13(db);
            if (oldVersion <= 13)
                migrateFromVersion13ToVersion14(db);
            if (oldVersion <= 14)
                migrateFromVersion14ToVersion15(db);
            if (oldVersion <= 15)
                migrateFromVersion15ToVersion16(db);
            if (oldVersion <= 16)
                migrateFromVersion16ToVersion17(db);
            if (oldVersion <= 17)
                migrateFromVersion17ToVersion18(db);
            if (oldVersion <= 18)
                migrateFromVersion18ToVersion19(db);
            // 18→19 and 19→20 both add Samples.difficultyCoefficient. When both run, the second
            // ALTER fails inside its own catch and the upgrade goes on.
            if (oldVersion <= 19)
                migrateFromVersion19ToVersion20(db);
            // Last step; its target version must match DATABASE_VERSION.
            if (oldVersion <= 20)
                migrateFromVersion20ToVersion21(db);

            // Reached only if no step let a SQLiteException escape. The per-step catches in 2→3,
            // 3→4, 11→12, 19→20 and 20→21 keep some failures from stopping the commit.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Only SQLiteException is caught here; any other exception propagates to the caller
            // after the finally block ends the transaction without committing.
            e.printStackTrace();
        } finally {
            // Without a preceding setTransactionSuccessful, this rolls back every step of this
            // upgrade.
            db.endTransaction();
        }
    }

    /**
     * The null factory makes the database use the default cursor class; version 21 is what
     * SQLiteOpenHelper compares with the stored version.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Adds FailedTransactions.state with DEFAULT 1, so every row already stored reads state 1
     * after the upgrade, while new inserts can set their own value. The built SQL is ALTER TABLE
     * FailedTransactions ADD COLUMN state INTEGER DEFAULT  1; SQLite ignores the doubled space.
     */
    private void migrateFromVersion1ToVesion2(SQLiteDatabase db) {
        db.execSQL(Defines.ALTER_TABLE + "FailedTransactions" +
                Defines.ADD_COLUMN + "state" +
                Defines.INTEGER_TYPE +
                Defines.DEFAULT + " 1");
    }

    /**
     * Adds Trainers.serialString, then rewrites maxHeartRate and modificationDate on every
     * Parameters row, deriving maxHeartRate from that row's stored age.
     */
    private void migrateFromVersion2ToVersion3(SQLiteDatabase db) {
        // Colonna serialString nella tabella Trainers.
        db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "serialString" + Defines.STRING_TYPE);

        final String column1 = "_id";
        final String column2 = "age";
        // Base from which each row's age is subtracted in the loop.
        final int FC_MAX = 220;

        // No selection, so every Parameters row is visited; only _id and age are projected, at
        // cursor positions 0 and 1.
        Cursor cursor = db.query("Parameters", new String[]{column1, column2}, null, null, null, null, null);
        // Sum of the update() results, used only for the log line.
        int rowsUpdated = 0;
        while (cursor.moveToNext()) {
            long itemId = cursor.getLong(0);
            int age = cursor.getInt(1);

            // A fresh ContentValues per row; both columns are overwritten even if maxHeartRate
            // already held a value.
            ContentValues values = new ContentValues();
            // 220 minus age, clamped at zero: age 45 gives 175, and age 230 gives 0 rather than
            // -10.
            values.put("maxHeartRate", Math.max(0, FC_MAX - age));
            // new Date() is evaluated once per row, so rows can get slightly different timestamps.
            values.put("modificationDate", new Date().getTime());
            try {
                // Matches the row by its _id as a bound argument. An exception here is printed and
                // the loop moves on, so one failed row does not stop the others.
                rowsUpdated += db.update("Parameters", values, column1 + " = ?", new String[]{Long.toString(itemId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Closed once the loop has read every row.
        cursor.close();

        Logging.verbose("Aggiornate " + rowsUpdated + " righe dei parametri a default FC max");
    }

    /**
     * Adds wsId, uploaded, uploadFailureDate and modifyDate to CourseMaps and Programs, plus more
     * CourseMaps and CourseMapPoints columns. It also adds account and total columns to Users,
     * link and upload columns to History, sensor columns to Parameters, code and gearCadence to
     * Trainers, and resolution to Videos, and creates Badges. Columns without DEFAULT read NULL on
     * existing rows; those with one, such as uploaded, trainerCode or resolution, read the
     * default.
     */
    private void migrateFromVersion3ToVersion4(SQLiteDatabase db) {
        // Colonne per CourseMaps. //
        // Colonna gpsRecorded.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "gpsRecorded" + Defines.INTEGER_TYPE);
        // Colonna averageSpeed.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "averageSpeed" + Defines.REAL_TYPE);
        // Colonna duration.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "duration" + Defines.INTEGER_TYPE);
        // Colonna notes.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "notes" + Defines.STRING_TYPE);
        // Colonna creationDate.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "creationDate" + Defines.INTEGER_TYPE);
        // Colonna modifyDate.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "modifyDate" + Defines.INTEGER_TYPE);
        // Colonna uploadFailureDate.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "uploadFailureDate" + Defines.INTEGER_TYPE);
        // Colonna uploaded.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "uploaded" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna wsId.
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "wsId" + Defines.STRING_TYPE);

        // Colonne per CourseMapPoints. //
        // Colonna speed.
        db.execSQL(Defines.ALTER_TABLE + "CourseMapPoints" + Defines.ADD_COLUMN + "speed" + Defines.REAL_TYPE);
        // Colonna time.
        db.execSQL(Defines.ALTER_TABLE + "CourseMapPoints" + Defines.ADD_COLUMN + "time" + Defines.REAL_TYPE);

        // Tabella Badges.
        db.execSQL(Statements.CREATE_BADGES);

        // Colonne per i Programs. //
        // Colonna wsId.
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "wsId" + Defines.STRING_TYPE);
        // Colonna uploaded.
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "uploaded" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna uploadFailureDate.
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "uploadFailureDate" + Defines.INTEGER_TYPE);
        // Colonna modifyDate.
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "modifyDate" + Defines.INTEGER_TYPE);

        // Colonne per Users. //
        // Colonna courseMapsTimestamp.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "courseMapsTimestamp" + Defines.INTEGER_TYPE);
        // Colonna programsTimestamp.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "programsTimestamp" + Defines.INTEGER_TYPE);
        // Colonna stravaAccessToken.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "stravaAccessToken" + Defines.STRING_TYPE);
        // Colonna stravaEmail.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "stravaEmail" + Defines.STRING_TYPE);
        // Colonna stravaId.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "stravaId" + Defines.INTEGER_TYPE);
        // Colonna totalDistance.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalDistance" + Defines.REAL_TYPE);
        // Colonna totalDuration.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalDuration" + Defines.INTEGER_TYPE);
        // Colonna totalConconiTest.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalConconiTest" + Defines.INTEGER_TYPE);
        // Colonna totalCourseMaps.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalCourseMaps" + Defines.INTEGER_TYPE);
        // Colonna totalLevelMode.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalLevelMode" + Defines.INTEGER_TYPE);
        // Colonna totalPowerMode.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalPowerMode" + Defines.INTEGER_TYPE);
        // Colonna totalProgramMode.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalProgramMode" + Defines.INTEGER_TYPE);
        // Colonna totalTrainingTest.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalTrainingTest" + Defines.INTEGER_TYPE);
        // Colonna totalVideoCourse.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalVideoCourse" + Defines.INTEGER_TYPE);
        // Colonna mapMyRideId.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "mapMyRideId" + Defines.INTEGER_TYPE);
        // Colonna mapMyRideAccessToken.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "mapMyRideAccessToken" + Defines.STRING_TYPE);
        // Colonna mapMyRideEmail.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "mapMyRideEmail" + Defines.STRING_TYPE);
        // Colonna mapMyRideRefreshToken.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "mapMyRideRefreshToken" + Defines.STRING_TYPE);

        //History
        // Colonna courseMapWsId.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "courseMapWsId" + Defines.STRING_TYPE);

        // Colonna programWsId.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "programWsId" + Defines.STRING_TYPE);

        // Colonna videoWsId.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "videoWsId" + Defines.INTEGER_TYPE);

        // Colonna uploaded.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "uploaded" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");

        // Colonna uploadFailureDate.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "uploadFailureDate" + Defines.INTEGER_TYPE);

        // Colonna trainerCode.
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "trainerCode" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");

        //Colonne per Parameters. //
        // Colonna beltDeviceName.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "beltDeviceName" + Defines.STRING_TYPE);
        // Colonna cadenceAddress.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "cadenceAddress" + Defines.STRING_TYPE);
        // Colonna cadenceDeviceName.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "cadenceDeviceName" + Defines.STRING_TYPE);
        // Colonna cadenceSensorType.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "cadenceSensorType" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna powerAddress.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "powerAddress" + Defines.STRING_TYPE);
        // Colonna powerDeviceName.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "powerDeviceName" + Defines.STRING_TYPE);
        // Colonna powerSensorType.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "powerSensorType" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");

        // Colonne per i trainers. //
        // colonna code.
        db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "code" + Defines.INTEGER_TYPE);
        // colonna gearCadence.
        db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "gearCadence" + Defines.INTEGER_TYPE);

        // Colonne per i videos. //
        // colonna resolution.
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "resolution" + Defines.STRING_TYPE + Defines.DEFAULT + " 'high'");

        // modifyDate was just added without a default, so every existing CourseMaps and Programs
        // row has NULL there. Both tables get this one shared timestamp.
        long currentTimestamp = System.currentTimeMillis();
        // One ContentValues is reused for both updates.
        ContentValues values = new ContentValues();
        values.put("modifyDate", currentTimestamp);
        try {
            // The selection has no placeholders, so the arguments are null. A failure is printed,
            // and the Programs update still runs.
            db.update("CourseMaps", values, "modifyDate IS NULL", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clear() empties the map so the Programs update carries only what is put below.
        values.clear();
        values.put("modifyDate", currentTimestamp);
        try {
            db.update("Programs", values, "modifyDate IS NULL", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds three INTEGER Parameters columns without a default; existing rows read NULL, which
     * readInt returns as 0.
     */
    private void migrateFromVersion4ToVersion5(SQLiteDatabase db) {
        // Colonna hasPowerOffset.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "hasPowerOffset" + Defines.INTEGER_TYPE);
        // Colonna powerOffset.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "powerOffset" + Defines.INTEGER_TYPE);
        // Colonna isPowerCTF.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "isPowerCTF" + Defines.INTEGER_TYPE);
    }

    /**
     * Adds Users.conconiEnabled and the Parameters isSpeedOnly and isCadenceOnly columns; with no
     * default they are NULL, read as 0, on existing rows.
     */
    private void migrateFromVersion5ToVersion6(SQLiteDatabase db) {
        // Colonna conconiEnabled
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "conconiEnabled" + Defines.INTEGER_TYPE);
        // Colonna isSpeedOnly.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "isSpeedOnly" + Defines.INTEGER_TYPE);
        // Colonna isCadenceOnly.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "isCadenceOnly" + Defines.INTEGER_TYPE);
    }

    /**
     * Adds the pedaling settings and trainingTemplates to Parameters and color to HeartRateZones,
     * and creates PedalingPackageData and HistoryHrZones, both tied to History through historyId.
     * CREATE TABLE here has no IF NOT EXISTS, so it throws if the table is already present.
     */
    private void migrateFromVersion6ToVersion7(SQLiteDatabase db) {
        // Colonna pedalingChartType.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingChartType" + Defines.INTEGER_TYPE);
        // Colonna pedalingColors.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingColors" + Defines.STRING_TYPE);
        // Colonna pedalingHfAnalysis.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingHfAnalysis" + Defines.INTEGER_TYPE);
        // Colonna pedalingMinimumResistance.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingMinimumResistance" + Defines.REAL_TYPE);
        // Colonna pedalingNumber.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingNumber" + Defines.INTEGER_TYPE);

        // Tabella PedalingPakageData.
        db.execSQL(Statements.CREATE_PEDALING_PACKAGE_DATA);

        // Colonna trainingTemplates.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "trainingTemplates" + Defines.STRING_TYPE);

        // Tabella HistoryHrZones.
        db.execSQL(Statements.CREATE_HISTORY_HR_ZONES);

        // Colonna color HeartRateZones
        db.execSQL(Defines.ALTER_TABLE + "HeartRateZones" + Defines.ADD_COLUMN + "color" + Defines.STRING_TYPE);

    }

    /**
     * Adds columns to six tables: Videos, Parameters, History, Users, FailedTransactions and
     * Stats. None has a default, so existing rows read NULL.
     */
    private void migrateFromVersion7ToVersion8(SQLiteDatabase db) {
        // Colonna averageSlope Videos
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "averageSlope" + Defines.REAL_TYPE);

        // Colonna creationDate Videos
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "creationDate" + Defines.INTEGER_TYPE);

        // Colonna pedalingOffset Parameters
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "pedalingOffset" + Defines.REAL_TYPE);

        // Colonna pedalingOffset History
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "pedalingOffset" + Defines.REAL_TYPE);

        // Colonna pedalingAnalysisEnabled
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "pedalingAnalysisEnabled" + Defines.INTEGER_TYPE);

        // Colonna itemCode FailedTransactions
        db.execSQL(Defines.ALTER_TABLE + "FailedTransactions" + Defines.ADD_COLUMN + "itemCode" + Defines.STRING_TYPE);

        //Colonna totalTimePedaling Stats
        db.execSQL(Defines.ALTER_TABLE + "Stats" + Defines.ADD_COLUMN + "totalTimePedaling" + Defines.INTEGER_TYPE);
    }

    /**
     * Creates Challenges and adds challenge columns to History, Users, Programs and CourseMaps.
     * Columns with DEFAULT 0 give existing rows 0, while Users.challengesTimestamp stays NULL.
     */
    private void migrateFromVersion8ToVersion9(SQLiteDatabase db) {
        // Table Challenges
        db.execSQL(Statements.CREATE_CHALLENGES);

        // Colonna challengeEnabled
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "challengeEnabled" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");

        // Colonna challengesTimestamp
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "challengesTimestamp" + Defines.INTEGER_TYPE);
        // Colonna totalChallengesLaunched
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalChallengesLaunched" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna totalChallengesWon
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "totalChallengesWon" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");

        // Colonna challenge programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "challenge" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna challenge courseMaps
        db.execSQL(Defines.ALTER_TABLE + "CourseMaps" + Defines.ADD_COLUMN + "challenge" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
    }

    /**
     * Adds two TEXT Users columns, NULL on existing rows.
     */
    private void migrateFromVersion9ToVersion10(SQLiteDatabase db) {
        // Colonna trainingPeaksAccessToken
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "trainingPeaksAccessToken" + Defines.STRING_TYPE);

        // Colonna trainingPeaksRefreshToken
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "trainingPeaksRefreshToken" + Defines.STRING_TYPE);
    }

    /**
     * Adds ftp to Parameters and History as INTEGER. The Statements text spells the Parameters
     * column FTP; SQLite column names ignore case, so both name the same column.
     */
    private void migrateFromVersion10ToVersion11(SQLiteDatabase db) {
        // Colonna FTP
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "ftp" + Defines.INTEGER_TYPE);

        // Column FTP
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "ftp" + Defines.INTEGER_TYPE);
    }

    /**
     * Each ALTER has its own catch of android.database.SQLException, the parent of
     * SQLiteException. A database that ran 10→11 already has History.ftp, so that failure is
     * printed and internalId is still attempted.
     */
    private void migrateFromVersion11ToVersion12(SQLiteDatabase db) {
        // Colonna ftp
        try {
            db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "ftp" + Defines.INTEGER_TYPE);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Colonna internalId
        try {
            // Separate try, so this column is added even when the one above fails.
            db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "internalId" + Defines.STRING_TYPE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One INTEGER column, NULL for existing users.
     */
    private void migrateFromVersion12ToVersion13(SQLiteDatabase db) {
        // Colonna contractsAcceptDate
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "contractsAcceptDate" + Defines.INTEGER_TYPE);
    }

    /**
     * Adds four TEXT History columns and Trainers.ftms; with no defaults, all are NULL on existing
     * rows.
     */
    private void migrateFromVersion13ToVersion14(SQLiteDatabase db) {
        // Colonna connectionType
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "connectionType" + Defines.STRING_TYPE);
        // Colonna osType
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "osType" + Defines.STRING_TYPE);
        // Colonna osVersion
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "osVersion" + Defines.STRING_TYPE);
        // Colonna appVersion
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "appVersion" + Defines.STRING_TYPE);
        // Column ftms colonna ftms trainer
        db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "ftms" + Defines.INTEGER_TYPE);
    }

    /**
     * DEFAULT 0 gives every existing program type 0.
     */
    private void migrateFromVersion14ToVersion15(SQLiteDatabase db) {
        // Column type to Programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "type" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
    }

    /**
     * Adds five Programs columns and two ProgramSegments columns. totalDistance, distance and
     * slope default to 0, and the rest are NULL on existing rows.
     */
    private void migrateFromVersion15ToVersion16(SQLiteDatabase db) {
        // Colonna totalDistance nella table programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "totalDistance" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Colonna notes nella table programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "notes" + Defines.STRING_TYPE);
        // Colonna folder nella table programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "folder" + Defines.STRING_TYPE);
        // Colonna averagePower nella table programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "averagePower" + Defines.REAL_TYPE);
        // Colonna averageSlope nella table programs
        db.execSQL(Defines.ALTER_TABLE + "Programs" + Defines.ADD_COLUMN + "averageSlope" + Defines.REAL_TYPE);
        // Column distance nella table programSegments
        db.execSQL(Defines.ALTER_TABLE + "ProgramSegments" + Defines.ADD_COLUMN + "distance" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        // Column slope nella table programSegments
        db.execSQL(Defines.ALTER_TABLE + "ProgramSegments" + Defines.ADD_COLUMN + "slope" + Defines.REAL_TYPE + Defines.DEFAULT + " 0.0");
    }

    /**
     * Creates five tables and changes no columns. Events is created before its child tables here,
     * though SQLite would accept the reverse order too.
     */
    private void migrateFromVersion16ToVersion17(SQLiteDatabase db) {
        // Create Power zones Table
        db.execSQL(Statements.CREATE_POWER_ZONES);
        // Create HistoryPowerZones Table
        db.execSQL(Statements.CREATE_HISTORY_POWER_ZONES);
        // Create events Table
        db.execSQL(Statements.CREATE_EVENTS);
        // Create events metrics Table
        db.execSQL(Statements.CREATE_EVENT_METRICS);
        // Create events attributes
        db.execSQL(Statements.CREATE_EVENT_ATTRIBUTES);
    }

    /**
     * DEFAULT 0 gives every existing History row programType 0.
     */
    private void migrateFromVersion17ToVersion18(SQLiteDatabase db) {
        // Update program type column on history table
        db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "programType" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
    }

    /**
     * Unlike the steps that follow, none of these ALTERs is guarded, so any failure escapes to
     * onUpgrade and rolls back the whole upgrade.
     */
    private void migrateFromVersion18ToVersion19(SQLiteDatabase db) {
        // DEFAULT NULL behaves the same as no default; existing users read NULL.
        db.execSQL(Defines.ALTER_TABLE + "Users" + Defines.ADD_COLUMN + "gender" + Defines.STRING_TYPE + Defines.DEFAULT + " NULL");
        // The next step adds this same column again inside a catch.
        db.execSQL(Defines.ALTER_TABLE + "Samples" + Defines.ADD_COLUMN + "difficultyCoefficient" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "minSlope" + Defines.REAL_TYPE + Defines.DEFAULT + " 0");
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "maxSlope" + Defines.REAL_TYPE + Defines.DEFAULT + " 0");
        db.execSQL(Defines.ALTER_TABLE + "Videos" + Defines.ADD_COLUMN + "elevationGain" + Defines.REAL_TYPE + Defines.DEFAULT + " 0");
        // No default, so existing Parameters rows read NULL for birthDate.
        db.execSQL(Defines.ALTER_TABLE + "Parameters" + Defines.ADD_COLUMN + "birthDate" + Defines.INTEGER_TYPE);
    }

    /**
     * For any database that just ran 18→19 the column already exists, so this ALTER fails, is
     * printed and the upgrade moves on.
     */
    private void migrateFromVersion19ToVersion20(SQLiteDatabase db) {
        try {
            db.execSQL(Defines.ALTER_TABLE + "Samples" + Defines.ADD_COLUMN + "difficultyCoefficient" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
        } catch (Exception e) {
            // Catches every Exception, so nothing from this ALTER reaches onUpgrade's catch or
            // stops the commit.
            e.printStackTrace();
        }
    }

    /**
     * The five ALTERs share one try. Once one throws, the ones after it are skipped while
     * onUpgrade still commits; for example, a failure on ftpTestLevel leaves ftmsRw and bleName
     * unadded.
     */
    private void migrateFromVersion20ToVersion21(SQLiteDatabase db) {
        try {
            db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "calories" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
            db.execSQL(Defines.ALTER_TABLE + "History" + Defines.ADD_COLUMN + "normalizedPower" + Defines.REAL_TYPE + Defines.DEFAULT + " 0");
            // DEFAULT -1 gives existing trainers ftpTestLevel -1, not 0.
            db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "ftpTestLevel" + Defines.INTEGER_TYPE + Defines.DEFAULT + " -1");
            db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "ftmsRw" + Defines.INTEGER_TYPE + Defines.DEFAULT + " 0");
            // No default, so bleName is NULL for existing trainers.
            db.execSQL(Defines.ALTER_TABLE + "Trainers" + Defines.ADD_COLUMN + "bleName" + Defines.STRING_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // STATEMENTS UTILITY
    private static final class Defines {
        /**
         * The fragments are joined with bare table and column names, so each one carries its own
         * spaces: ALTER_TABLE + "Trainers" + ADD_COLUMN + "code" + INTEGER_TYPE yields ALTER TABLE
         * Trainers ADD COLUMN code INTEGER.
         */
        public static final String ALTER_TABLE = "ALTER TABLE ";
        public static final String ADD_COLUMN = " ADD COLUMN ";
        public static final String AUTO_INCREMENT = " AUTOINCREMENT";
        public static final String INTEGER_TYPE = " INTEGER";
        public static final String PRIMARY_KEY_CONSTRAINT = " PRIMARY KEY";
        public static final String REAL_TYPE = " REAL";
        public static final String STRING_TYPE = " TEXT";
        public static final String NOT_NULL_CONSTRAINT = " NOT NULL";
        public static final String UNIQUE_CONSTRAINT = " UNIQUE";
        /**
         * The trailing space here plus the leading space in callers' values such as " 0" gives
         * DEFAULT  0, which SQLite accepts.
         */
        public static final String DEFAULT = " DEFAULT ";
        /**
         * Joins column names inside a constraint list, as in the Videos UNIQUE(identifier, userId)
         * clause.
         */
        public static final String SEP = ", ";
    }

    // DEFINIZIONE DEGLI STATEMENTS

    private static class Statements {
        /**
         * Users and Trainers reference each other: deleting a trainer sets Users.trainerId to
         * NULL, while deleting a user removes its Trainers rows. These ON DELETE actions, like all
         * the others in this schema, only act on connections where SQLite foreign-key enforcement
         * is on, and this class does not switch it on. username is UNIQUE, so a second user with
         * the same name cannot be inserted.
         */
        public static final String CREATE_USERS =
                "CREATE TABLE Users" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, license TEXT, lastAccessDate INTEGER, username TEXT UNIQUE, name TEXT, surname TEXT, password TEXT, termDate INTEGER, picturePath TEXT, logged INTEGER DEFAULT 0, trainerId INTEGER, licensePurchaseReceipt TEXT, programsTimestamp INTEGER, courseMapsTimestamp INTEGER, totalSecondsUsed INTEGER, stravaAccessToken TEXT, stravaEmail TEXT, stravaId INTEGER, totalDistance REAL, totalDuration INTEGER, totalConconiTest INTEGER, totalCourseMaps INTEGER, totalLevelMode INTEGER, totalPowerMode INTEGER, totalProgramMode INTEGER, totalTrainingTest INTEGER, totalVideoCourse INTEGER, mapMyRideId INTEGER, mapMyRideAccessToken TEXT, mapMyRideEmail TEXT, mapMyRideRefreshToken TEXT, challengesTimestamp INTEGER, totalChallengesLaunched INTEGER, totalChallengesWon INTEGER, conconiEnabled INTEGER, pedalingAnalysisEnabled INTEGER, trainingPeaksAccessToken TEXT, trainingPeaksRefreshToken TEXT, contractsAcceptDate INTEGER, gender TEXT, " +
                        " FOREIGN KEY (trainerId) REFERENCES Trainers(_id) ON DELETE SET NULL);";

        /**
         * Already includes every column the upgrade steps add to Trainers: serialString, code,
         * gearCadence, ftms, ftmsRw, ftpTestLevel and bleName.
         */
        public static final String CREATE_TRAINERS =
                "CREATE TABLE Trainers" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, a REAL, b REAL, bleName TEXT, c REAL, d REAL, code INTEGER, conconi_level INTEGER, eventsNumber INTEGER, family TEXT, ftms INTEGER, ftmsRw INTEGER, ftpTestLevel INTEGER, gearCadence INTEGER, levels INTEGER, minLevel INTEGER," +
                        " name TEXT, p1 INTEGER, p2 INTEGER, p3 INTEGER, rollDiameter INTEGER, serial INTEGER, serialString TEXT," +
                        " serialUnit TEXT, type INTEGER, unit TEXT, userId INTEGER, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * userId is NOT NULL, so a Parameters row needs an owning user id. age and maxHeartRate
         * are the pair the 2→3 step derives from, and FTP here names the same column that 10→11
         * adds as ftp.
         */
        public static final String CREATE_PARAMETERS =
                "CREATE TABLE Parameters" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT, age INTEGER, beltAddress TEXT, beltDeviceName TEXT," +
                        " heartRateSensorType INTEGER, birthDate INTEGER, cadenceAddress TEXT," +
                        " cadenceDeviceName TEXT, cadenceSensorType INTEGER, chainringTeeth INTEGER," +
                        " circumference INTEGER, cogTeeth INTEGER, distanceUnit INTEGER, hasPowerOffset INTEGER," +
                        " isCadenceOnly INTEGER, isPowerCTF INTEGER, isSpeedOnly INTEGER, language TEXT, lastDayUsed INTEGER," +
                        " maxHeartRate INTEGER, modificationDate INTEGER, pedalingChartType INTEGER, pedalingColors TEXT," +
                        " pedalingHfAnalysis INTEGER, pedalingMinimumResistance REAL, pedalingNumber INTEGER, pedalingOffset REAL, powerAddress TEXT, powerDeviceName TEXT, powerOffset INTEGER, powerSensorType INTEGER," +
                        " socialEnabled INTEGER, totalSecondsUsed INTEGER, trainerAddress TEXT," +
                        " trainerDeviceName TEXT, trainingTemplates TEXT, trial INTEGER, weight INTEGER, weightUnit INTEGER," +
                        " userId INTEGER NOT NULL, speedCadenceSensorType INTEGER, FTP INTEGER, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Per-user heart-rate bands bounded by lowerBound and upperBound; userId is required.
         */
        public static final String CREATE_HEART_ZONES =
                "CREATE TABLE HeartRateZones" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, lowerBound INTEGER, upperBound INTEGER, name TEXT, color TEXT, userId INTEGER NOT NULL, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Samples belong to one History row through historyId, and difficultyCoefficient is
         * present from the start here.
         */
        public static final String CREATE_SAMPLES =
                "CREATE TABLE Samples(_id INTEGER PRIMARY KEY AUTOINCREMENT, cadence INTEGER," +
                        " cadenceTarget INTEGER, distance REAL, heartRate INTEGER," +
                        " power INTEGER, speed REAL, time INTEGER, difficultyCoefficient INTEGER, historyId INTEGER, FOREIGN KEY(historyId) REFERENCES History(_id)" +
                        " ON DELETE CASCADE);";

        /**
         * History has three cascading parents: deleting its user, course map or program removes
         * the History rows. Their own cascades then remove the matching Samples,
         * PedalingPackageData, HistoryHrZones and HistoryPowerZones rows. historyId is a TEXT
         * column separate from _id.
         */
        public static final String CREATE_HISTORY =
                "CREATE TABLE History(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " averageCadence REAL, averageHeartRate REAL, averageSpeed REAL, averagePower REAL, bikerCategory REAL," +
                        " cadence INTEGER, calories INTEGER, criticalHeartRate REAL, criticalPower REAL, date INTEGER, distance REAL," +
                        " duration INTEGER, heartRate INTEGER, initialHeartRate REAL, initialPower REAL, internalId TEXT," +
                        " maxAnaerobicPower INTEGER, maxCadence INTEGER, maxHeartRate INTEGER," +
                        " maxPower INTEGER, maxSpeed INTEGER," +
                        " maxVox REAL, maxVoxWeight REAL, normalizedPower REAL, power INTEGER," +
                        " speed REAL, targetHeartRate REAL," +
                        " targetPower INTEGER, thresholdHeartRate REAL, thresholdPower REAL," +
                        " thresholdVox REAL, thresholdVoxWeight REAL," +
                        " title TEXT, type INTEGER, vote REAL, weight REAL, userId INTEGER," +
                        " programId INTEGER, courseMapId INTEGER, historyId TEXT, programWsId TEXT, courseMapWsId TEXT, videoWsId INTEGER," +
                        " uploaded INTEGER DEFAULT  0, uploadFailureDate INTEGER, trainerCode INTEGER, challengeEnabled INTEGER, pedalingOffset REAL, ftp INTEGER, connectionType TEXT, osType TEXT, osVersion TEXT, appVersion TEXT, programType INTEGER, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE, " +
                        " FOREIGN KEY(courseMapId) REFERENCES CourseMaps(_id) ON DELETE CASCADE, " +
                        " FOREIGN KEY(programId) REFERENCES Programs(_id) ON DELETE CASCADE);";

        /**
         * StatRows rows hold date, time, trainingType and sent per user and are deleted with that
         * user.
         */
        public static final String CREATE_STAT_ROWS =
                "CREATE TABLE StatRows(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, sent INTEGER, time INTEGER, trainingType INTEGER, userId INTEGER, " +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Stats holds totalTime and the per-type totalTime columns, including totalTimePedaling
         * from the 7→8 step; deviceType, deviceUuid and version are TEXT.
         */
        public static final String CREATE_STATS =
                "CREATE TABLE Stats(_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceType TEXT, deviceUuid TEXT, sent INTEGER," +
                        " totalTime INTEGER, totalTimeConconiTest INTEGER, totalTimeCourseMap TEXT, totalTimeLevelMode INTEGER," +
                        " totalTimePowerMode INTEGER, totalTimeProgramMode INTEGER, totalTimeTrainingTest INTEGER, totalTimeVideoCourse INTEGER, totalTimePedaling INTEGER, trainerName TEXT, trainerType INTEGER, userId INTEGER, " +
                        "version TEXT,  FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * CourseMaps has the same wsId, modifyDate, uploadFailureDate and uploaded set as
         * Programs; uploaded and challenge default to 0.
         */
        public static final String CREATE_COURSE_MAPS =
                "CREATE TABLE CourseMaps" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, distance REAL, endLat REAL, endLng REAL, end TEXT, name TEXT," +
                        " startLat REAL, startLng REAL, start TEXT, gpsRecorded INTEGER," +
                        " averageSpeed REAL, duration INTEGER, notes TEXT, creationDate INTEGER, userId INTEGER, wsId TEXT," +
                        " modifyDate INTEGER, uploadFailureDate INTEGER, uploaded INTEGER DEFAULT  0, challenge INTEGER DEFAULT  0," +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Waypoints keep ind, lat and lng for one course map, referenced by courseMapId.
         */
        public static final String CREATE_WAYPOINTS =
                "CREATE TABLE Waypoints" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ind INTEGER, lat REAL, lng REAL, courseMapId INTEGER," +
                        " FOREIGN KEY (courseMapId) REFERENCES CourseMaps(_id) ON DELETE CASCADE);";

        /**
         * CourseMapPoints keep distance, elevation, lat, lng, speed and time for each point of one
         * course map.
         */
        public static final String CREATE_COURSE_MAP_POINTS =
                "CREATE TABLE CourseMapPoints(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " distance REAL, elevation REAL, lat REAL, lng REAL, courseMapId INTEGER," +
                        " speed REAL, time REAL," +
                        " FOREIGN KEY (courseMapId) REFERENCES CourseMaps(_id) ON DELETE CASCADE);";

        /**
         * SQLite ignores the leading space before CREATE. uploaded, challenge and type default to
         * 0 here.
         */
        public static final String CREATE_PROGRAMS =
                " CREATE TABLE Programs" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT," +
                        " progressive INTEGER, totalMinutes REAL, totalWork INTEGER, totalDistance INTEGER," +
                        " userId INTEGER, wsId TEXT," +
                        " uploaded INTEGER DEFAULT  0, uploadFailureDate INTEGER," +
                        " modifyDate INTEGER, challenge INTEGER DEFAULT  0, type INTEGER DEFAULT  0" +
                        ", notes TEXT, folder TEXT, averagePower REAL, averageSlope REAL, " +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Each segment belongs to one program through programId. This statement has no trailing
         * semicolon, which execSQL does not need.
         */
        public static final String CREATE_SEGMENTS =
                "CREATE TABLE ProgramSegments" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, duration REAL, heartRate INTEGER, ind INTEGER," +
                        " power INTEGER, slope REAL, distance INTEGER," +
                        " programId INTEGER,  FOREIGN KEY (programId) REFERENCES Programs(_id) ON DELETE CASCADE)";

        /**
         * The UNIQUE(identifier, userId) ON CONFLICT REPLACE table constraint changes what a
         * clashing insert does. An insert whose identifier and userId pair already exists deletes
         * the old row and inserts the new one with a new _id, instead of failing.
         */
        public static final String CREATE_VIDEOS =
                "CREATE TABLE Videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, altitudeProfile TEXT, country TEXT," +
                        " distance INTEGER, eliteVideo INTEGER, end TEXT, fileSize INTEGER, frame TEXT, height INTEGER," +
                        " identifier INTEGER, inAppItemCode TEXT, map TEXT, price REAL, purchaseReceipt TEXT," +
                        " purchased INTEGER, ratesCount INTEGER, segmentsCount INTEGER, start TEXT, title TEXT, totalRate INTEGER," +
                        " uploadDate INTEGER, creationDate INTEGER, userId INTEGER, width INTEGER, averageSlope REAL, resolution TEXT, minSlope REAL, maxSlope REAL, elevationGain REAL, " +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE , " +
                        " UNIQUE(" + "identifier" + Defines.SEP + "userId) ON CONFLICT REPLACE);";

        /**
         * FailedTransactions rows keep orderId, receipt and developerPayload text, plus state,
         * type and uploadFailed values, for one user.
         */
        public static final String CREATE_FAILED_TRANSACTIONS =
                "CREATE TABLE FailedTransactions(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " date INTEGER, inAppItemCode TEXT, itemCode TEXT, developerPayload TEXT, orderId TEXT," +
                        " itemId INTEGER, itemWsId INTEGER, receipt TEXT," +
                        " state INTEGER, type INTEGER, uploadFailed INTEGER, userId INTEGER, " +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Badges keep wsId, threshold, won, toUpload and uploadFailureDate per user.
         */
        public static final String CREATE_BADGES = "CREATE TABLE Badges(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " wsId INTEGER, description TEXT, iconUrl TEXT, name TEXT, threshold INTEGER, type INTEGER, won INTEGER," +
                " userId INTEGER, toUpload INTEGER, uploadFailureDate INTEGER," +
                " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * Challenges keep challenger and user name columns and both results in one row. mapWsId
         * and programWsId are TEXT while videoWsId is INTEGER, the same types History uses for its
         * matching columns.
         */
        public static final String CREATE_CHALLENGES =
                "CREATE TABLE Challenges (_id INTEGER PRIMARY KEY AUTOINCREMENT, challengeLaunchDate INTEGER, challengeResultDate INTEGER, challengerIdentifier INTEGER," +
                        " challengerLastName TEXT, challengerFirstName TEXT, challengerResult INTEGER, wsId INTEGER, mapWsId TEXT," +
                        " programWsId TEXT, refused INTEGER, result INTEGER, toUpload INTEGER, trainerCode INTEGER, uploadFailureDate INTEGER," +
                        " userFirstName TEXT, userId INTEGER, userLastName TEXT, userWsId INTEGER, videoWsId INTEGER, won INTEGER," +
                        " FOREIGN KEY (userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * PedalingPackageData rows belong to History through historyId; powerValues is TEXT, so a
         * set of values is stored as a single string.
         */
        static final String CREATE_PEDALING_PACKAGE_DATA = "CREATE TABLE PedalingPackageData(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " cadence INTEGER, heartRate INTEGER, historyId INTEGER, pedalingIndex INTEGER," +
                " speed REAL, powerValues TEXT, resistance INTEGER, notes TEXT, date INTEGER," +
                " FOREIGN KEY (historyId) REFERENCES History (_id) ON DELETE CASCADE);";

        /**
         * HistoryHrZones use min and max where HeartRateZones use lowerBound and upperBound.
         */
        public static final String CREATE_HISTORY_HR_ZONES = "CREATE TABLE HistoryHrZones(_id INTEGER PRIMARY KEY AUTOINCREMENT, color TEXT, name TEXT, min INTEGER, max INTEGER, historyId INTEGER," +
                " FOREIGN KEY(historyId) REFERENCES History(_id) ON DELETE CASCADE);";

        /**
         * PowerZones have the same min, max, name and color columns as HistoryPowerZones but are
         * owned by a user instead of a History row.
         */
        public static final String CREATE_POWER_ZONES =
                "CREATE TABLE PowerZones" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, min INTEGER, max INTEGER, name TEXT, color TEXT, userId INTEGER NOT NULL, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * historyId is NOT NULL, so every saved power zone must belong to a History row.
         */
        public static final String CREATE_HISTORY_POWER_ZONES =
                "CREATE TABLE HistoryPowerZones(_id INTEGER PRIMARY KEY AUTOINCREMENT, min INTEGER, max INTEGER, name TEXT, color TEXT, historyId INTEGER NOT NULL, " +
                        " FOREIGN KEY(historyId) REFERENCES History(_id) ON DELETE CASCADE);";

        /**
         * Events is the parent of EventMetrics and EventAttributes; date is INTEGER while
         * localDate is TEXT.
         */
        public static final String CREATE_EVENTS =
                "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT, type TEXT, date INTEGER, " +
                        "localDate TEXT, userId INTEGER, userWsId INTEGER, " +
                        " FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE);";

        /**
         * EventMetrics stores REAL values under a TEXT key for one event.
         */
        public static final String CREATE_EVENT_METRICS =
                "CREATE TABLE EventMetrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value REAL, eventId INTEGER, " +
                        " FOREIGN KEY(eventId) REFERENCES Events(_id) ON DELETE CASCADE);";

        /**
         * EventAttributes is the TEXT-valued counterpart of EventMetrics, with the same key, value
         * and eventId layout.
         */
        public static final String CREATE_EVENT_ATTRIBUTES =
                "CREATE TABLE EventAttributes (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, eventId INTEGER, " +
                        " FOREIGN KEY(eventId) REFERENCES Events(_id) ON DELETE CASCADE);";

    }
}
