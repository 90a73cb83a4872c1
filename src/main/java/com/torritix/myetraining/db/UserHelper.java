/*
 * Stores User objects as rows of the Users table in an on-device SQLite database and reads them
 * back. One lazily created instance wraps the shared open helper from DatabaseHelper, and each
 * public method asks it for a readable or writable database on every call. createUser inserts a
 * partial row and writes the new row id back into the User. The two public getUser lookups query
 * by row id or by username and pass each row to the private cursor mapper, and updateUser rewrites
 * the row whose _id matches the User's id. Exceptions are caught and printed, so callers see a
 * null result or an unchanged object rather than an exception.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.User;

import java.util.Date;

public class UserHelper {

    /**
     * Process-wide cache filled by the first getInstance call; later calls return it and ignore
     * their own context argument.
     */
    private static UserHelper instance;
    /**
     * Shared open helper; the database handles it hands out are fetched again in each method
     * rather than kept in a field.
     */
    private final SQLiteOpenHelper innerHelper;

    /**
     * Private so that getInstance is the only way to build one, keeping a single instance per
     * process.
     */
    private UserHelper(Context context) {
        this.innerHelper = DatabaseHelper.getInstance(context);
    }

    public static UserHelper getInstance(Context context) {
        if (instance == null) {
            // Passing the application context means the cached object does not hold on to an
            // Activity or other short-lived context for the life of the process.
            instance = new UserHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Inserts a new row from the given user and stores the resulting row id in it. Only the
     * columns put below are written: lastAccessDate, logged, trainerId, most usage totals, the
     * linked-account tokens and ids, and contractsAcceptDate get no value from this insert, so
     * those fields reach the table only through a later updateUser.
     */
    public void createUser(User user) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();

            ContentValues userValues = new ContentValues();
            // userId holds the value from getWsId; the local _id column is not set here and is
            // read back later as the User's id.
            userValues.put("userId", user.getWsId());
            userValues.put("license", user.getLicence());
            userValues.put("name", user.getName());
            userValues.put("password", user.getPassword());
            userValues.put("surname", user.getSurname());
            userValues.put("username", user.getUsername());
            userValues.put("picturePath", user.getPicturePath());
            userValues.put("courseMapsTimestamp", user.getCourseMapsTimestamp());
            userValues.put("programsTimestamp", user.getProgramsTimestamp());
            userValues.put("challengesTimestamp", user.getChallengesTimestamp());
            userValues.put("gender", user.getGender());

            // Dates are kept as epoch milliseconds, so new Date(1500) is stored as 1500. A missing
            // term date is stored as SQL NULL so that getUser(Cursor) can tell it apart and return
            // null.
            Date termDate = user.getTermDate();
            if (termDate != null) {
                userValues.put("termDate", termDate.getTime());
            } else {
                userValues.putNull("termDate");
            }

            userValues.put("totalChallengesLaunched", user.getTotalChallengesLaunched());
            userValues.put("totalChallengesWon", user.getTotalChallengesWon());
            // Flags are stored as 1 or 0; the reader treats any nonzero value as true.
            userValues.put("conconiEnabled", user.isConconiEnabled() ? 1 : 0);
            userValues.put("pedalingAnalysisEnabled", user.isPedalingAnalysisEnabled() ? 1 : 0);
            
            // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be
            // inserted, so a failed insert leaves the user with id -1. If an exception is thrown
            // before this line, the id is not touched at all.
            user.setId(db.insert("Users", null, userValues));
        } catch (Exception ex) {
            // The error is only printed; the caller gets no signal beyond the id value.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a User from the cursor's current row by looking up each column by name, so the caller
     * must already have moved the cursor onto a row. It reads more columns than createUser writes,
     * and every column named here must be present in the result, which the SELECT-all queries
     * below provide.
     */
    private static User getUser(Cursor cursor) {
        User user = new User();

        int idColumnIndex = cursor.getColumnIndex("_id");
        user.setId(DatabaseHelper.readLong(cursor, idColumnIndex));

        int wsIdColumnIndex = cursor.getColumnIndex("userId");
        user.setWsId(DatabaseHelper.readLong(cursor, wsIdColumnIndex));

        int lastAccessColumnIndex = cursor.getColumnIndex("lastAccessDate");
        // Unlike termDate and contractsAcceptDate, lastAccessDate is not checked for NULL first;
        // whatever readLong returns for it is wrapped in a Date.
        user.setLastAccessDate(new Date(DatabaseHelper.readLong(cursor, lastAccessColumnIndex)));

        int licenceColumnIndex = cursor.getColumnIndex("license");
        user.setLicence(DatabaseHelper.readString(cursor, licenceColumnIndex));

        int licencePurchaseReceiptColumnIndex = cursor.getColumnIndex("licensePurchaseReceipt");
        user.setLicencePurchaseReceipt(DatabaseHelper.readString(cursor, licencePurchaseReceiptColumnIndex));

        int loggedColumnIndex = cursor.getColumnIndex("logged");
        // logged is stored as an integer, and any nonzero value maps to true.
        user.setLogged(DatabaseHelper.readInt(cursor, loggedColumnIndex) != 0);

        int nameColumnIndex = cursor.getColumnIndex("name");
        user.setName(DatabaseHelper.readString(cursor, nameColumnIndex));

        int passwordColumnIndex = cursor.getColumnIndex("password");
        user.setPassword(DatabaseHelper.readString(cursor, passwordColumnIndex));

        int picturePathColumnIndex = cursor.getColumnIndex("picturePath");
        user.setPicturePath(DatabaseHelper.readString(cursor, picturePathColumnIndex));

        int surnameColumnIndex = cursor.getColumnIndex("surname");
        user.setSurname(DatabaseHelper.readString(cursor, surnameColumnIndex));

        int termDateColumnIndex = cursor.getColumnIndex("termDate");

        // A NULL termDate becomes a null Date, matching how createUser and updateUser write a
        // missing date. Otherwise the stored milliseconds, for example 1500, become new
        // Date(1500).
        if (cursor.isNull(termDateColumnIndex)) {
            user.setTermDate(null);
        } else {
            user.setTermDate(new Date(DatabaseHelper.readLong(cursor, termDateColumnIndex)));
        }

        int trainerIdColumnIndex = cursor.getColumnIndex("trainerId");
        user.setTrainerId(DatabaseHelper.readLong(cursor, trainerIdColumnIndex));

        int usernameColumnIndex = cursor.getColumnIndex("username");
        user.setUsername(DatabaseHelper.readString(cursor, usernameColumnIndex));

        int totalSecondsUsedColumnIndex = cursor.getColumnIndex("totalSecondsUsed");
        user.setTotalSecondsUsed(DatabaseHelper.readInt(cursor, totalSecondsUsedColumnIndex));

        int courseMapsTimestampColumnIndex = cursor.getColumnIndex("courseMapsTimestamp");
        user.setCourseMapsTimestamp(DatabaseHelper.readLong(cursor, courseMapsTimestampColumnIndex));

        int programsTimestampColumnIndex = cursor.getColumnIndex("programsTimestamp");
        user.setProgramsTimestamp(DatabaseHelper.readLong(cursor, programsTimestampColumnIndex));

        int stravaAccessTokenColumnIndex = cursor.getColumnIndex("stravaAccessToken");
        user.setStravaAccessToken(DatabaseHelper.readString(cursor, stravaAccessTokenColumnIndex));

        int stravaEmailColumnIndex = cursor.getColumnIndex("stravaEmail");
        user.setStravaEmail(DatabaseHelper.readString(cursor, stravaEmailColumnIndex));

        int stravaIdColumnIndex = cursor.getColumnIndex("stravaId");
        user.setStravaId(DatabaseHelper.readLong(cursor, stravaIdColumnIndex));

        int totalDistanceColumnIndex = cursor.getColumnIndex("totalDistance");
        user.setTotalDistance(DatabaseHelper.readDouble(cursor, totalDistanceColumnIndex));

        int totalDurationColumnIndex = cursor.getColumnIndex("totalDuration");
        user.setTotalDuration(DatabaseHelper.readLong(cursor, totalDurationColumnIndex));

        int totalConconiTestColumnIndex = cursor.getColumnIndex("totalConconiTest");
        user.setTotalConconiTest(DatabaseHelper.readInt(cursor, totalConconiTestColumnIndex));

        int totalCourseMapsColumnIndex = cursor.getColumnIndex("totalCourseMaps");
        user.setTotalCourseMaps(DatabaseHelper.readInt(cursor, totalCourseMapsColumnIndex));

        int totalLevelModeColumnIndex = cursor.getColumnIndex("totalLevelMode");
        user.setTotalLevelMode(DatabaseHelper.readInt(cursor, totalLevelModeColumnIndex));

        int totalPowerModeColumnIndex = cursor.getColumnIndex("totalPowerMode");
        user.setTotalPowerMode(DatabaseHelper.readInt(cursor, totalPowerModeColumnIndex));

        int totalProgramModeColumnIndex = cursor.getColumnIndex("totalProgramMode");
        user.setTotalProgramMode(DatabaseHelper.readInt(cursor, totalProgramModeColumnIndex));

        int trainingTestColumnIndex = cursor.getColumnIndex("totalTrainingTest");
        user.setTotalTrainingTest(DatabaseHelper.readInt(cursor, trainingTestColumnIndex));

        int videoCourseColumnIndex = cursor.getColumnIndex("totalVideoCourse");
        user.setTotalVideoCourse(DatabaseHelper.readInt(cursor, videoCourseColumnIndex));

        int mapMyRideIdColumnIndex = cursor.getColumnIndex("mapMyRideId");
        user.setMapMyRideId(DatabaseHelper.readLong(cursor, mapMyRideIdColumnIndex));

        int mapMyRideAccessTokenColumnIndex = cursor.getColumnIndex("mapMyRideAccessToken");
        user.setMapMyRideAccessToken(DatabaseHelper.readString(cursor, mapMyRideAccessTokenColumnIndex));

        int mapMyRideEmailColumnIndex = cursor.getColumnIndex("mapMyRideEmail");
        user.setMapMyRideEmail(DatabaseHelper.readString(cursor, mapMyRideEmailColumnIndex));

        int mapMyRideRefreshTokenColumnIndex = cursor.getColumnIndex("mapMyRideRefreshToken");
        user.setMapMyRideRefreshToken(DatabaseHelper.readString(cursor, mapMyRideRefreshTokenColumnIndex));

        int challengesTimestampColumnIndex = cursor.getColumnIndex("challengesTimestamp");
        user.setChallengesTimestamp(DatabaseHelper.readLong(cursor, challengesTimestampColumnIndex));

        int totalChallengesLaunchedColumnIndex = cursor.getColumnIndex("totalChallengesLaunched");
        user.setTotalChallengesLaunched(DatabaseHelper.readInt(cursor, totalChallengesLaunchedColumnIndex));

        int totalChallengesWonColumnIndex = cursor.getColumnIndex("totalChallengesWon");
        user.setTotalChallengesWon(DatabaseHelper.readInt(cursor, totalChallengesWonColumnIndex));

        int trainingPeaksAccessTokenColumnIndex = cursor.getColumnIndex("trainingPeaksAccessToken");
        user.setTrainingPeaksAccessToken(DatabaseHelper.readString(cursor, trainingPeaksAccessTokenColumnIndex));

        int trainingPeaksRefreshTokenColumnIndex = cursor.getColumnIndex("trainingPeaksRefreshToken");
        user.setTrainingPeaksRefreshToken(DatabaseHelper.readString(cursor, trainingPeaksRefreshTokenColumnIndex));

        int contractsAcceptDateIndex = cursor.getColumnIndex("contractsAcceptDate");

        // Same NULL handling as termDate, so an unaccepted contract date round-trips as null and
        // is not turned into a Date at zero.
        if (cursor.isNull(contractsAcceptDateIndex)) {
            user.setContractsAcceptDate(null);
        } else {
            user.setContractsAcceptDate(new Date(DatabaseHelper.readLong(cursor, contractsAcceptDateIndex)));
        }

        int conconiEnabledColumnIndex = cursor.getColumnIndex("conconiEnabled");
        // Both feature flags use the same nonzero-is-true rule that the writers' 1/0 encoding
        // relies on.
        user.setConconiEnabled(DatabaseHelper.readInt(cursor, conconiEnabledColumnIndex) != 0);

        int pedalingAnalysisEnabledColumnIndex = cursor.getColumnIndex("pedalingAnalysisEnabled");
        user.setPedalingAnalysisEnabled(DatabaseHelper.readInt(cursor, pedalingAnalysisEnabledColumnIndex) != 0);

        int genderColumnIndex = cursor.getColumnIndex("gender");
        user.setGender(DatabaseHelper.readString(cursor, genderColumnIndex));

        return user;
    }

    /**
     * Looks up one user by local row id, binding the id as a string argument to the ? placeholder.
     * It returns null when no row matches or when any step throws.
     */
    public User getUser(long userId) {
        User user = null;

        try {
            String selection = "_id = ?";
            String[] selectionArgs = {Long.toString(userId)};

            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = db.query("Users", null, selection, selectionArgs, null, null, null);

                // If several rows match, each one is mapped in turn and only the last is kept.
                while (cursor.moveToNext()) {
                    user = getUser(cursor);
                }

            } finally {
                // Closing in finally releases the cursor even when mapping a row throws. A failure
                // while closing is printed and does not replace the result.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return user;
    }

    /**
     * Same lookup keyed on username, using exact SQL equality on the bound string. A null username
     * makes the argument binding fail, and the outer catch turns that into a null result.
     */
    public User getUser(String username) {
        User user = null;

        try {
            String selection = "username = ?";
            String[] selectionArgs = {username};

            SQLiteDatabase db = innerHelper.getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = db.query("Users", null, selection, selectionArgs, null, null, null);

                // With duplicate usernames, the row the query returns last is the one kept.
                while (cursor.moveToNext()) {
                    user = getUser(cursor);
                }

            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return user;
    }

    /**
     * Overwrites every column it puts on the row whose _id equals user.getId(). userId is never
     * included, so the remote id written by createUser stays as it was.
     */
    public void updateUser(User user) {
        try {
            SQLiteDatabase db = innerHelper.getWritableDatabase();

            ContentValues userValues = new ContentValues();
            userValues.put("license", user.getLicence());

            // Null dates are written as SQL NULL here, which clears any stored value.
            if (user.getLastAccessDate() != null) {
                userValues.put("lastAccessDate", user.getLastAccessDate().getTime());
            } else {
                userValues.putNull("lastAccessDate");
            }

            userValues.put("licensePurchaseReceipt", user.getLicencePurchaseReceipt());
            // logged is passed as a Boolean, which SQLite binds as 1 or 0; the reader compares the
            // stored integer against 0.
            userValues.put("logged", user.isLogged());
            userValues.put("name", user.getName());
            userValues.put("password", user.getPassword());
            userValues.put("picturePath", user.getPicturePath());
            userValues.put("surname", user.getSurname());

            if (user.getTermDate() != null) {
                userValues.put("termDate", user.getTermDate().getTime());
            } else {
                userValues.putNull("termDate");
            }

            userValues.put("trainerId", user.getTrainerId());
            userValues.put("username", user.getUsername());
            userValues.put("totalSecondsUsed", user.getTotalSecondsUsed());
            userValues.put("courseMapsTimestamp", user.getCourseMapsTimestamp());
            userValues.put("programsTimestamp", user.getProgramsTimestamp());
            userValues.put("stravaAccessToken", user.getStravaAccessToken());
            userValues.put("stravaEmail", user.getStravaEmail());
            userValues.put("stravaId", user.getStravaId());
            userValues.put("totalDistance", user.getTotalDistance());
            userValues.put("totalDuration", user.getTotalDuration());
            userValues.put("totalConconiTest", user.getTotalConconiTest());
            userValues.put("totalCourseMaps", user.getTotalCourseMaps());
            userValues.put("totalLevelMode", user.getTotalLevelMode());
            userValues.put("totalPowerMode", user.getTotalPowerMode());
            userValues.put("totalProgramMode", user.getTotalProgramMode());
            userValues.put("totalTrainingTest", user.getTotalTrainingTest());
            userValues.put("totalVideoCourse", user.getTotalVideoCourse());
            userValues.put("mapMyRideId", user.getMapMyRideId());
            userValues.put("mapMyRideAccessToken", user.getMapMyRideAccessToken());
            userValues.put("mapMyRideEmail", user.getMapMyRideEmail());
            userValues.put("mapMyRideRefreshToken", user.getMapMyRideRefreshToken());
            userValues.put("challengesTimestamp", user.getChallengesTimestamp());
            userValues.put("totalChallengesLaunched", user.getTotalChallengesLaunched());
            userValues.put("totalChallengesWon", user.getTotalChallengesWon());
            userValues.put("trainingPeaksAccessToken", user.getTrainingPeaksAccessToken());
            userValues.put("trainingPeaksRefreshToken", user.getTrainingPeaksRefreshToken());

            if (user.getContractsAcceptDate() != null) {
                userValues.put("contractsAcceptDate", user.getContractsAcceptDate().getTime());
            } else {
                userValues.putNull("contractsAcceptDate");
            }

            userValues.put("conconiEnabled", user.isConconiEnabled() ? 1 : 0);

            userValues.put("pedalingAnalysisEnabled", user.isPedalingAnalysisEnabled() ? 1 : 0);

            // Gender is written only when present, so a null gender leaves the stored value
            // unchanged instead of clearing it, unlike the nullable dates above.
            if (user.getGender() != null) {
                userValues.put("gender", user.getGender());
            }

            // When the id is -1 from a failed insert, or was never set, no row matches and nothing
            // changes. The affected-row count returned by update is not checked.
            String selection = "_id= ?";
            String[] selectionArgs = {Long.toString(user.getId())};
            db.update("Users", userValues, selection, selectionArgs);
        } catch (Exception ex) {
            // As with the other methods, errors are printed and not rethrown, so the caller cannot
            // tell whether the row was changed.
            ex.printStackTrace();
        }
    }
}
