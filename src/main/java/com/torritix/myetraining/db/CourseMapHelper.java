/*
 * Stores and loads a user's course maps, each map's GPS points and its waypoints in the
 * CourseMaps, CourseMapPoints and Waypoints tables, with the database reached through
 * DatabaseHelper's shared instance. Create methods copy entity fields into ContentValues and write
 * the new row id back onto the entity. Read methods run a query, turn each cursor row into an
 * entity through a private static mapper, and always close the cursor. Points and waypoints are
 * tied to a map only by the courseMapId column, so the map must be inserted first to have an id
 * for them. Every public method catches and prints its exceptions: writes fail silently, list
 * reads return an empty list and single reads return null or false.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.CourseMap.Point;
import com.torritix.myetraining.entities.CourseMap.Waypoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton access to the stored course maps, their gps points and their waypoints.
 */
public class CourseMapHelper {

	/**
	 * Obtained once in the constructor and used for every call; the class never opens or closes
	 * the database itself.
	 */
	private final SQLiteOpenHelper innerHelper;
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static CourseMapHelper instance;
	
	/**
	 * The first call fixes the instance; later calls ignore their context and return the same
	 * object.
	 */
	public static CourseMapHelper getInstance(Context context) {
		if (instance == null) {
			// Taking the application context keeps the long-lived singleton from holding on to
			// whatever shorter-lived context the caller passed.
			instance = new CourseMapHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	
	private CourseMapHelper(Context context) {
		innerHelper = DatabaseHelper.getInstance(context);
	}


	/**
	 * On success the map's id becomes the new row id, which the point and waypoint methods then
	 * need as courseMapId. SQLiteDatabase.insert returns -1 when a row cannot be inserted, and
	 * that -1 is what gets set; if an exception is thrown first, the id is left as it was.
	 */
	public void createCourseMap(CourseMap courseMap, long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("distance", courseMap.getDistance());
			contentValues.put("endLat", courseMap.getEndLatitude());
			contentValues.put("endLng", courseMap.getEndLongitude());
			contentValues.put("end", courseMap.getEndName());
			contentValues.put("name", courseMap.getName());
			contentValues.put("startLat", courseMap.getStartLatitude());
			contentValues.put("startLng", courseMap.getStartLongitude());
			contentValues.put("start", courseMap.getStartName());
			contentValues.put("userId", userId);
			contentValues.put("gpsRecorded", courseMap.isGpsRecorded());
			contentValues.put("averageSpeed", courseMap.getAverageSpeed());
			contentValues.put("duration", courseMap.getDuration());
			// An empty string and null are both stored as SQL NULL, so reading the row back gives
			// no notes rather than an empty string.
			if (!TextUtils.isEmpty(courseMap.getNotes())) {
				contentValues.put("notes", courseMap.getNotes());
			} else {
				contentValues.putNull("notes");
			}
			if (!TextUtils.isEmpty(courseMap.getWsId())) {
				contentValues.put("wsId", courseMap.getWsId());
			} else {
				contentValues.putNull("wsId");
			}
			// A null modifyDate is left out of the insert entirely, so the column gets whatever
			// default the table declares; fetchNextToUpload only considers rows where this column
			// is not null.
			if (courseMap.getModifyDate() != null) {
				// Dates are stored as epoch milliseconds from Date.getTime and turned back into
				// Date objects by getCourseMap(Cursor).
				contentValues.put("modifyDate", courseMap.getModifyDate().getTime());
			}
			if (courseMap.getUploadFailureDate() != null) {
				contentValues.put("uploadFailureDate", courseMap.getUploadFailureDate().getTime());
			} else {
				contentValues.putNull("uploadFailureDate");
			}
			// Stored as 1 or 0; queries here test it with "uploaded = 0", and the mapper reads any
			// nonzero value as true.
			contentValues.put("uploaded", courseMap.isUploaded() ? 1 : 0);
			if (courseMap.getCreationDate() != null) {
				contentValues.put("creationDate", courseMap.getCreationDate().getTime());
			}
			contentValues.put("challenge", courseMap.isChallenge() ? 1 : 0);
			long id = db.insert("CourseMaps", null, contentValues);
			courseMap.setId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}


	/**
	 * Inserts one point for the given map outside any transaction and writes the row id, or -1
	 * from a failed insert, back onto the point.
	 */
	public void createCourseMapPoint(Point courseMapPoint, long courseMapId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("courseMapId", courseMapId);
			contentValues.put("distance", courseMapPoint.getDistance());
			contentValues.put("elevation", courseMapPoint.getElevation());
			contentValues.put("lat", courseMapPoint.getLatitude());
			contentValues.put("lng", courseMapPoint.getLongitude());
			contentValues.put("speed", courseMapPoint.getSpeed());
			contentValues.put("time", courseMapPoint.getTime());
			long id = db.insert("CourseMapPoints", null, contentValues);
			courseMapPoint.setId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * All inserts share one transaction: if any insert throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls every row back. An insert that only returns -1 does not throw, so
	 * that point gets id -1 and the rest still commit. An empty list commits nothing.
	 */
	public void createCourseMapPointBatch(List<Point> courseMapPoints, long courseMapId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			// One ContentValues object is reused across the loop and cleared after each insert, so
			// no column from one point carries over to the next.
			ContentValues contentValues = new ContentValues();
			try {
				db.beginTransaction();
				for (Point courseMapPoint : courseMapPoints) {
					contentValues.put("courseMapId", courseMapId);
					contentValues.put("distance", courseMapPoint.getDistance());
					contentValues.put("elevation", courseMapPoint.getElevation());
					contentValues.put("lat", courseMapPoint.getLatitude());
					contentValues.put("lng", courseMapPoint.getLongitude());
					contentValues.put("speed", courseMapPoint.getSpeed());
					contentValues.put("time", courseMapPoint.getTime());
					long id = db.insert("CourseMapPoints", null, contentValues);
					courseMapPoint.setId(id);
					contentValues.clear();
				}
				db.setTransactionSuccessful();
			} finally {
				// Runs even when an insert throws, so the transaction is always ended; the
				// exception then reaches the outer catch.
				db.endTransaction();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	

	/**
	 * Same transactional pattern as the point batch: all waypoints are committed together or, if
	 * an insert throws, none are. Each waypoint gets its new row id.
	 */
	public void createWaypointBatch(List<Waypoint> waypoints, long courseMapId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			try {
				db.beginTransaction();
				for (Waypoint waypoint : waypoints) {
					contentValues.put("courseMapId", courseMapId);
					// The position is stored in the "ind" column, which getAllWaypoints uses for
					// ordering.
					contentValues.put("ind", waypoint.getIndex());
					contentValues.put("lat", waypoint.getLatitude());
					contentValues.put("lng", waypoint.getLongitude());
					long id = db.insert("Waypoints", null, contentValues);
					waypoint.setId(id);
					contentValues.clear();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	public void deleteAllCourseMapPoints(long courseMapId) {
		try {
    		SQLiteDatabase db = innerHelper.getWritableDatabase();
    		db.delete("CourseMapPoints", "courseMapId= ?", new String[] {Long.toString(courseMapId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Removes every waypoint whose courseMapId equals the argument.
	 */
	public void deleteAllWayPoints(long wayPointId) {
		try {
    		SQLiteDatabase db = innerHelper.getWritableDatabase();
    		db.delete("Waypoints", "courseMapId= ?", new String[] {Long.toString(wayPointId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Removes only the CourseMaps row with this map's id; its points and waypoints stay until
	 * deleteAllCourseMapPoints and deleteAllWayPoints are called with the same id.
	 */
	public void deleteCourseMap(CourseMap courseMap) {
		try {
    		SQLiteDatabase db = innerHelper.getWritableDatabase();
    		db.delete("CourseMaps", "_id = ?", 
    				new String[] {Long.toString(courseMap.getId())});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	

	/**
	 * Returns the map's points ordered by their distance column, or an empty list when there are
	 * none or the query fails.
	 */
	public List<Point> getAllCourseMapPoints(long courseMapId) {
		List<Point> retval = new ArrayList<Point>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMapPoints", null, "courseMapId = ?", new String[] {Long.toString(courseMapId)}, null, null, "distance");
				while (cursor.moveToNext()) {
					retval.add(getPoint(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}	
		
		
	/**
	 * Columns are found by name, so this works with any cursor whose query selects all point
	 * columns, as the null projection here does.
	 */
	private static Point getPoint(Cursor cursor) {
		Point courseMapPoint = new Point();
		courseMapPoint.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
		courseMapPoint.setDistance(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("distance")));
		courseMapPoint.setElevation(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("elevation")));
		courseMapPoint.setLatitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("lat")));
		courseMapPoint.setLongitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("lng")));
		courseMapPoint.setSpeed(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("speed")));
		courseMapPoint.setTime(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("time")));
		return courseMapPoint;
	}	


	/**
	 * Lists the user's maps sorted by name, leaving out rows marked as challenges.
	 */
	public List<CourseMap> getAllCourseMaps(long userId) {
		List<CourseMap> retval = new ArrayList<CourseMap>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null, "userId = ? AND challenge = 0", new String[] {Long.toString(userId)}, null,
						null, "name");
				while (cursor.moveToNext()) {
					retval.add(getCourseMap(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	
	/**
	 * Lists the user's GPS-recorded maps sorted by name; unlike getAllCourseMaps, challenge rows
	 * are not filtered out.
	 */
	public List<CourseMap> getAllGpsCourseMaps(long userId) {
		List<CourseMap> retval = new ArrayList<CourseMap>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null, "userId = ? AND gpsRecorded <> 0", new String[] {Long.toString(userId)}, null, null, "name");
				while (cursor.moveToNext()) {
					retval.add(getCourseMap(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	

	/**
	 * True when at least one not-yet-uploaded map of this user has exactly this name. Uploaded
	 * maps with the same name do not count, and a failed query yields false.
	 */
	public boolean existsWithSameNameNotUploaded(String name, long userId) {
		boolean exists = false;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null, "name = ? AND userId = ? AND uploaded = 0", new String[] {name, Long.toString(userId)},
						null, null, null);
				exists = cursor.getCount() != 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
	

	/**
	 * Returns the map's waypoints sorted by their stored index, or an empty list.
	 */
	public List<Waypoint> getAllWaypoints(long courseMapId) {
		List<Waypoint> retval = new ArrayList<Waypoint>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("Waypoints", null, "courseMapId= ?", new String[] {Long.toString(courseMapId)}, null,
						null, "ind");
				while (cursor.moveToNext()) {
					retval.add(getWaypoint(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	

	/**
	 * Returns null when no row has this id; if the loop ever saw several rows, the last one read
	 * would win.
	 */
	public CourseMap getCourseMap(long id) {
		CourseMap retval = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null, "_id = ?", new String[] {Long.toString(id)}, null, null, null, null);
				while (cursor.moveToNext()) {
					retval = getCourseMap(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * A stored date of 0 is treated as no date, so the matching field stays unset; for example,
	 * creationDate 0 leaves the creation date null, while 1000 becomes a Date one second after the
	 * epoch.
	 */
	private static CourseMap getCourseMap(Cursor cursor) {
		CourseMap course = new CourseMap();
		course.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
		course.setName(DatabaseHelper.readString(cursor, cursor.getColumnIndex("name")));
		course.setDistance(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("distance")));
		course.setStartName(DatabaseHelper.readString(cursor, cursor.getColumnIndex("start")));
		course.setStartLatitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("startLat")));
		course.setStartLongitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("startLng")));
		course.setEndName(DatabaseHelper.readString(cursor, cursor.getColumnIndex("end")));
		course.setEndLatitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("endLat")));
		course.setEndLongitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("endLng")));
		// Booleans are stored as integers and read back as true for any nonzero value.
		course.setGpsRecorded(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("gpsRecorded")) != 0);
		course.setAverageSpeed(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("averageSpeed")));
		course.setDuration(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("duration")));
		course.setNotes(DatabaseHelper.readString(cursor, cursor.getColumnIndex("notes")));
		long creationDate = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("creationDate"));
		if (creationDate != 0) {
			course.setCreationDate(new Date(creationDate));
		}
		course.setWsId(DatabaseHelper.readString(cursor, cursor.getColumnIndex("wsId")));
		long modifyDate = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("modifyDate"));
		if (modifyDate != 0) {
			course.setModifyDate(new Date(modifyDate));
		}
		long failureDate = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("uploadFailureDate"));
		if (failureDate != 0) {
			course.setUploadFailureDate(new Date(failureDate));
		}
		course.setUploaded(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("uploaded")) != 0);
		course.setChallenge(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("challenge")) != 0);
		return course;
	}	


	/**
	 * Includes every map of the user, challenges too. With no ORDER BY the order is whatever
	 * SQLite returns.
	 */
	public List<String> getCourseMapNames(long userId) {
		List<String> retval = new ArrayList<String>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", new String[] {"name"}, "userId = ?", new String[] {Long.toString(userId)}, null, null, null);
				while (cursor.moveToNext()) {
					// Column 0 is "name" because the projection asks for that single column.
					retval.add(DatabaseHelper.readString(cursor, 0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	

	/**
	 * Returns the waypoint with this row id, or null when none exists or the query fails.
	 */
	public Waypoint getWaypoint(long id) {
		Waypoint retval = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("Waypoints", null, "_id = ?", new String[] {Long.toString(id)}, null, null, null);
				while (cursor.moveToNext()) {
					retval = getWaypoint(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	
	/**
	 * Reads a waypoint from a cursor that selects all Waypoints columns, finding each column by
	 * name.
	 */
	private static Waypoint getWaypoint(Cursor cursor) {
		Waypoint wayPoint = new Waypoint();
		wayPoint.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
		wayPoint.setIndex(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("ind")));
		wayPoint.setLatitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("lat")));
		wayPoint.setLongitude(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("lng")));
		return wayPoint;
	}

	
	/**
	 * Rewrites every stored field of the row whose _id equals the map's id; userId is not in the
	 * values, so a map cannot change owner here. Null creation or modify dates are left out, so
	 * the stored values stay as they were, while a null upload failure date or empty notes or wsId
	 * clears the column.
	 */
	public void updateCourseMap(CourseMap courseMap) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			String args[] = new String[] { Long.toString(courseMap.getId()) };
			ContentValues values = new ContentValues();
    		values.put("distance", courseMap.getDistance());
    		values.put("endLat", courseMap.getEndLatitude());
    		values.put("endLng", courseMap.getEndLongitude());
    		values.put("end", courseMap.getEndName());
    		values.put("name", courseMap.getName());
    		values.put("startLat", courseMap.getStartLatitude());
    		values.put("startLng", courseMap.getStartLongitude());
    		values.put("start", courseMap.getStartName());
    		values.put("gpsRecorded", courseMap.isGpsRecorded());
			values.put("averageSpeed", courseMap.getAverageSpeed());
			values.put("duration", courseMap.getDuration());
			if (!TextUtils.isEmpty(courseMap.getNotes())) {
				values.put("notes", courseMap.getNotes());
			} else {
				values.putNull("notes");
			}
			if (!TextUtils.isEmpty(courseMap.getWsId())) {
				values.put("wsId", courseMap.getWsId());
			} else {
				values.putNull("wsId");
			}
			if (courseMap.getCreationDate() != null) {
				values.put("creationDate", courseMap.getCreationDate().getTime());
			}
			if (courseMap.getModifyDate() != null) {
				values.put("modifyDate", courseMap.getModifyDate().getTime());
			}
			if (courseMap.getUploadFailureDate() != null) {
				values.put("uploadFailureDate", courseMap.getUploadFailureDate().getTime());
			} else {
				values.putNull("uploadFailureDate");
			}
			values.put("uploaded", courseMap.isUploaded() ? 1 : 0);
			if (courseMap.getCreationDate() != null) {
				values.put("creationDate", courseMap.getCreationDate().getTime());
			}
			values.put("challenge", courseMap.isChallenge() ? 1 : 0);
			// No rows change when the id matches nothing, and the method gives no sign of that.
			db.update("CourseMaps", values, "_id= ?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	
	/**
	 * Finds the user's map with the given wsId; rows whose wsId is NULL never match "=", so maps
	 * without a wsId are never returned here.
	 */
	public CourseMap getCourseMap(String wsId, long userId) {
		CourseMap retval = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null, "wsId = ? AND userId = ?", new String[] {wsId, Long.toString(userId)}, null, null, null);
				while (cursor.moveToNext()) {
					retval = getCourseMap(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	
	/**
	 * Reads only the wsId column of one map straight from the table, returning null when the row
	 * is missing or its wsId is NULL.
	 */
	public String getLatestWsId(long courseId) {
		String retval = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", new String[] {"wsId"}, "_id = ?", new String[] {Long.toString(courseId)}, null, null, null);
				while (cursor.moveToNext()) {
					retval = DatabaseHelper.readString(cursor, 0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	
	/**
	 * Picks one map of the user that has a modify date, is not yet uploaded, and either never
	 * failed to upload or last failed before cutoffDate. With cutoffDate 10000, a map that failed
	 * at 9000 can be returned, while one that failed at 12000 is skipped. The limit "1" with no
	 * ORDER BY means which eligible map comes back is not defined, and null means none is
	 * eligible.
	 */
	public CourseMap fetchNextToUpload(long userId, long cutoffDate) {
		CourseMap retval = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("CourseMaps", null,
						"userId = ? AND modifyDate IS NOT NULL AND uploaded = 0 " +
								"AND (uploadFailureDate IS NULL OR uploadFailureDate < ?)", 
						new String[] {Long.toString(userId), Long.toString(cutoffDate)}, 
						null, null, null, "1");
				while (cursor.moveToNext()) {
					retval = getCourseMap(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

}
