/*
 * Reads and writes usage statistics through the shared DatabaseHelper: summary records keyed by
 * userId in the Stats table, and individual training entries in StatRows. One process-wide
 * instance is kept, built from the application context. The insert, update and delete methods
 * catch and print any exception, so their failures are silent to the caller, while getDeviceUuid
 * and getStatisticRowsToSend let exceptions propagate. Dates are stored as epoch milliseconds, and
 * the cursor readers turn the stored sent flag back into a boolean.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Statistics.Row;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatisticsHelper {

	private static StatisticsHelper instance;

	/**
	 * Creates the singleton on the first call using the application context, so it does not hold a
	 * shorter-lived caller context. Later calls ignore their context argument.
	 */
	public static StatisticsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsHelper(context.getApplicationContext());
		}
		return instance;
	}

	private final SQLiteOpenHelper innerHelper;

	private StatisticsHelper(Context context) {
		innerHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Inserts a new Stats row and writes the generated id back into r. Android's insert returns -1
	 * on failure, and that value is then stored as r's id. If an exception is thrown instead, r
	 * keeps its old id.
	 */
	public void createStatistics(Statistics r, long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("deviceType", r.getDeviceType());
			cv.put("deviceUuid", r.getDeviceUuid());
			cv.put("sent", r.isSent() ? 1 : 0);
			cv.put("totalTime", r.getTotalTime());
			cv.put("totalTimeConconiTest", r.getTotalTimeConconiTest());
			cv.put("totalTimeCourseMap", r.getTotalTimeCourseMap());
			cv.put("totalTimeLevelMode", r.getTotalTimeLevelMode());
			cv.put("totalTimePowerMode", r.getTotalTimePowerMode());
			cv.put("totalTimeProgramMode", r.getTotalTimeProgramMode());
			cv.put("totalTimeTrainingTest", r.getTotalTimeTrainingTest());
			cv.put("totalTimeVideoCourse", r.getTotalTimeVideoCourse());
			cv.put("totalTimePedaling", r.getTotalTimePedaling());
			cv.put("trainerName", r.getTrainerName());
			cv.put("trainerType", r.getTrainerType());
			cv.put("userId", userId);
			cv.put("version", r.getVersion());
			long id = db.insert("Stats", null, cv);
			r.setId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createStatisticsRow(Row r, long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// Dates are stored as milliseconds since the epoch. A null date throws here, so the
			// row is not inserted and the error is only printed.
			cv.put("date", r.getDate().getTime());
			// Put as a Boolean rather than the explicit 1/0 used for Stats. getStatisticRow reads
			// it as an int and treats any nonzero value as sent, and getStatisticRowsToSend
			// selects sent = 0.
			cv.put("sent", r.isSent());
			cv.put("time", r.getTime());
			cv.put("trainingType", r.getType());
			cv.put("userId", userId);
			long id = db.insert("StatRows", null, cv);
			r.setId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteStatisticsRow(Row r) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			String where = "_id= ?";
			String[] whereArgs = new String[] { Long.toString(r.getId()) };
			// Deletes by primary key; an id that matches no row deletes nothing and raises no
			// error.
			db.delete("StatRows", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first non-null deviceUuid from any Stats row, whatever its user, or null if the
	 * table is empty or every value is null. Example: rows holding null, "a", "b" return "a".
	 */
	String getDeviceUuid() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String[] selection = new String[] { "deviceUuid" };
			cursor = db.query("Stats", selection, null, null, null, null, null);
			boolean found = false;
			String result = null;
			// moveToNext is evaluated before !found, so the cursor advances once more after a
			// match. The loop then exits without overwriting result.
			while (cursor.moveToNext() && !found) {
				result = DatabaseHelper.readString(cursor, 0);
				found = (result != null);
			}
			return result;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Collects the user's rows with sent = 0 in query order, and returns an empty list when none
	 * match.
	 */
	public List<Row> getStatisticRowsToSend(long userId) {
		List<Row> rows = new ArrayList<Row>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String where = new StringBuilder().append("userId").append(" = ? AND ").append("sent").append(" = 0")
					.toString();
			String[] whereArgs = new String[] { Long.toString(userId) };
			cursor = db.query("StatRows", null, where, whereArgs, null, null, null);
			while (cursor.moveToNext()) {
				Row row = getStatisticRow(cursor);
				rows.add(row);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	public Statistics getStatistics(long userId) {
		Cursor cursor = null;
		Statistics result = null;
		String where = "userId= ?";
		String[] whereArgs = new String[] { Long.toString(userId) };
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			// If the same user has several Stats rows, each overwrites result, so the last row the
			// cursor returns wins. No row, or any error, gives null.
			cursor = db.query("Stats", null, where, whereArgs, null, null, null);
			while (cursor.moveToNext()) {
				result = getStatistics(cursor);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Columns are looked up by name, so the result does not depend on column order. The sent
	 * column's 0/1 value becomes a boolean.
	 */
	private static Statistics getStatistics(Cursor cursor) {
		Statistics s = new Statistics();
		int position = cursor.getColumnIndex("_id");
		s.setId(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("deviceType");
		s.setDeviceType(DatabaseHelper.readString(cursor, position));
		position = cursor.getColumnIndex("deviceUuid");
		s.setDeviceUuid(DatabaseHelper.readString(cursor, position));
		position = cursor.getColumnIndex("sent");
		int sentAsInt = DatabaseHelper.readInt(cursor, position);
		s.setSent(sentAsInt != 0);
		position = cursor.getColumnIndex("totalTime");
		s.setTotalTime(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeConconiTest");
		s.setTotalTimeConconiTest(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeCourseMap");
		s.setTotalTimeCourseMap(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeLevelMode");
		s.setTotalTimeLevelMode(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimePowerMode");
		s.setTotalTimePowerMode(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeProgramMode");
		s.setTotalTimeProgramMode(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeTrainingTest");
		s.setTotalTimeTrainingTest(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimeVideoCourse");
		s.setTotalTimeVideoCourse(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("totalTimePedaling");
		s.setTotalTimePedaling(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("trainerName");
		s.setTrainerName(DatabaseHelper.readString(cursor, position));
		position = cursor.getColumnIndex("trainerType");
		s.setTrainerType(DatabaseHelper.readInt(cursor, position));
		position = cursor.getColumnIndex("version");
		s.setVersion(DatabaseHelper.readString(cursor, position));
		return s;
	}

	private static Row getStatisticRow(Cursor cursor) {
		Row r = new Row();
		int position = cursor.getColumnIndex("_id");
		r.setId(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("date");
		// Rebuilds the date from the epoch milliseconds written by createStatisticsRow.
		Date d = new Date(DatabaseHelper.readLong(cursor, position));
		r.setDate(d);
		position = cursor.getColumnIndex("sent");
		int sentAsInt = DatabaseHelper.readInt(cursor, position);
		r.setSent(sentAsInt != 0);
		position = cursor.getColumnIndex("time");
		r.setTime(DatabaseHelper.readLong(cursor, position));
		position = cursor.getColumnIndex("trainingType");
		r.setType(DatabaseHelper.readInt(cursor, position));
		return r;
	}

	/**
	 * Rewrites every data column of the Stats row whose _id is s.getId(). userId is not included,
	 * so the row stays with its original user. An id that matches no row updates nothing, without
	 * error.
	 */
	public void updateStatistics(Statistics s) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("deviceType", s.getDeviceType());
			cv.put("deviceUuid", s.getDeviceUuid());
			cv.put("sent", s.isSent() ? 1 : 0);
			cv.put("totalTime", s.getTotalTime());
			cv.put("totalTimeConconiTest", s.getTotalTimeConconiTest());
			cv.put("totalTimeCourseMap", s.getTotalTimeCourseMap());
			cv.put("totalTimeLevelMode", s.getTotalTimeLevelMode());
			cv.put("totalTimePowerMode", s.getTotalTimePowerMode());
			cv.put("totalTimeProgramMode", s.getTotalTimeProgramMode());
			cv.put("totalTimeTrainingTest", s.getTotalTimeTrainingTest());
			cv.put("totalTimeVideoCourse", s.getTotalTimeVideoCourse());
			cv.put("totalTimePedaling", s.getTotalTimePedaling());
			cv.put("trainerName", s.getTrainerName());
			cv.put("trainerType", s.getTrainerType());
			cv.put("version", s.getVersion());
			String where = "_id= ?";
			String[] whereArgs = new String[] { Long.toString(s.getId()) };
			db.update("Stats", cv, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
