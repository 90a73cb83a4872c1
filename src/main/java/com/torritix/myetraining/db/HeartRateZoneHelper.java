/*
 * Stores and reads a user's heart rate zones in the "HeartRateZones" SQLite table, mapping each
 * row to a HeartRateZone and back. A single lazily created instance wraps the shared
 * DatabaseHelper, and every method opens the database through it per call. Inserts, updates and
 * deletes are keyed by the zone's "_id", while reads, counts and bulk deletes filter by "userId".
 * Every method catches its own exceptions and prints them, so callers get an empty list, null, 0
 * or an unchanged object instead of a thrown error.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

public class HeartRateZoneHelper {
	/**
	 * Shared helper obtained from DatabaseHelper.getInstance; this class never closes it, so every
	 * call reuses the same open database.
	 */
	private final SQLiteOpenHelper innerHelper;

	private static HeartRateZoneHelper instance;

	/**
	 * Creates the instance on the first call and returns it on every later call; the application
	 * context is passed so the singleton does not keep a shorter-lived context such as an Activity
	 * alive.
	 */
	public static HeartRateZoneHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new HeartRateZoneHelper(ctx.getApplicationContext());
		}

		return instance;
	}

	private HeartRateZoneHelper(Context ctx) {
		this.innerHelper = DatabaseHelper.getInstance(ctx);
	}
	
	/**
	 * Maps the cursor's current row to a new HeartRateZone; the cursor must already be positioned
	 * on a row, and columns are looked up by name, so column order in the query does not matter.
	 */
	private static HeartRateZone getHeartRateZone(Cursor cursor) {
		int idIdx = cursor.getColumnIndex("_id");
		int lowerBoundIdx = cursor.getColumnIndex("lowerBound");
		int upperBoundIdx = cursor.getColumnIndex("upperBound");
		int nameIdx = cursor.getColumnIndex("name"); 
		int colorIdx = cursor.getColumnIndex("color");
		
		HeartRateZone hrd = new HeartRateZone();
		hrd.setId(DatabaseHelper.readLong(cursor, idIdx));
		hrd.setLowerBound(DatabaseHelper.readInt(cursor, lowerBoundIdx));
		hrd.setUpperBound(DatabaseHelper.readInt(cursor, upperBoundIdx));
		hrd.setName(DatabaseHelper.readString(cursor, nameIdx));
		hrd.setColor(DatabaseHelper.readString(cursor, colorIdx));
		
		return hrd;
	}
	
	/**
	 * Inserts the zone for the given user and writes the new row id back into the passed object,
	 * so callers read the id from hrd afterwards.
	 */
	public void createHeartRateZone(HeartRateZone hrd, long userId) {
		try {
			Logging.debug("HeartRateZoneHelper#createHeartRateZone");
			SQLiteDatabase db = innerHelper.getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put("lowerBound", hrd.getLowerBound());
			values.put("upperBound", hrd.getUpperBound());
			values.put("name", hrd.getName());
			values.put("userId", userId);
			
			String chartColor = hrd.getColor();
			Logging.debug("zone color: " + chartColor);
			
			// An empty or null color is stored as SQL NULL rather than an empty string.
			if (TextUtils.isEmpty(chartColor)) {
				values.putNull("color");
			} else {
				values.put("color", chartColor);
			}
	
			Logging.debug("Inserting...");
			long rowId = db.insert("HeartRateZones", null, values);
	
			// SQLiteDatabase.insert returns -1 when the insert fails, so hrd then carries id -1.
			hrd.setId(rowId);
			Logging.debug("Inserted, got ID: " + rowId);
			
		} catch (Exception e) {
			Logging.debug("Exception while inserting: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void deleteHeartRateZone(HeartRateZone hrd) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			
			db.delete("HeartRateZones", "_id= ?", new String[] { Long.toString(hrd.getId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the zone of this user whose inclusive range contains hrValue, or null when none
	 * matches or the query fails.
	 */
	public HeartRateZone getHeartRateZoneEnclosingValue(int hrValue, long userId) {
		Cursor cursor = null;
		HeartRateZone hrZone = null;
		
		try {
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			String[] whereArgs = {Integer.toString(hrValue), Integer.toString(hrValue), Long.toString(userId)};
			// Both bounds are inclusive: with zones 100-120 and 120-140, a value of 120 matches
			// both, and the loop below keeps whichever row the query returns last.
			cursor = db.query("HeartRateZones", null, "lowerBound <= ? AND upperBound >= ? AND userId = ?", whereArgs, null, null, null);
			
			// The last matching zone wins
			while (cursor.moveToNext()) {
				hrZone = getHeartRateZone(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return hrZone;
	} 
	
	/**
	 * Returns all zones of the user ordered by lowerBound from highest to lowest; on failure, the
	 * list holds the rows read before the error.
	 */
	public List<HeartRateZone> getHeartRateZones(long userId) {
		List<HeartRateZone> zonesList = new ArrayList<HeartRateZone>();

		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();

			Cursor cursor = null;
			String orderBy = "lowerBound DESC";
			String selection = "userId= ?";
		    String[] selectionArgs = { Long.toString(userId) };
			
			try {
				cursor = db.query("HeartRateZones", null, selection, selectionArgs, null, null, orderBy);
				
				while (cursor.moveToNext()) {
					zonesList.add(getHeartRateZone(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return zonesList;
	}
	
	/**
	 * Returns the first stored zone, in the descending lowerBound order above, whose range the
	 * test below treats as overlapping newZone, or null if none does.
	 */
	public HeartRateZone getOverlappingZones(HeartRateZone newZone, long userId) {
		List<HeartRateZone> zonesList = getHeartRateZones(userId);
		
		for (HeartRateZone zone : zonesList) {
			// Skips the stored copy of newZone itself, so an existing zone being edited is not
			// reported as overlapping with itself.
			if (zone.getId() != newZone.getId()) {
				// Example: newZone 100-120 against 110-130 gives 120 >= 110 and 100 <= 130, so it
				// is returned; against 130-150, neither 100 nor 120 reaches 130, so it is skipped.
				if ((newZone.getLowerBound() >= zone.getLowerBound() ||
					 newZone.getUpperBound() >= zone.getLowerBound()) &&
					(newZone.getLowerBound() <= zone.getUpperBound() ||
					 newZone.getUpperBound() <= zone.getUpperBound())) {
					return zone;
				}
			}
		}
		
		return null;	
	}
	
	/**
	 * Updates bounds, name and color of the row with hrd's id; userId is not written, so the zone
	 * stays with its owner.
	 */
	public void updateHeartRateZone(HeartRateZone hrd) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("lowerBound", hrd.getLowerBound());
			values.put("upperBound", hrd.getUpperBound());
			values.put("name", hrd.getName());
			
			String chartColor = hrd.getColor();
			
			if (TextUtils.isEmpty(chartColor)) {
				values.putNull("color");
			} else {
				values.put("color", chartColor);
			}

			db.update("HeartRateZones", values, "_id= ?", new String[] { Long.toString(hrd.getId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAll(long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			
			db.delete("HeartRateZones", "userId = ?", new String[] { Long.toString(userId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts all zones for the user in one transaction and sets each object's id from its insert.
	 */
	public void createBatch(List<HeartRateZone> heartRateZones, long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			
			try {
				db.beginTransaction();

				for (HeartRateZone hrd : heartRateZones) {
					ContentValues values = new ContentValues();
					values.put("lowerBound", hrd.getLowerBound());
					values.put("upperBound", hrd.getUpperBound());
					values.put("name", hrd.getName());
					values.put("userId", userId);
					
					String chartColor = hrd.getColor();
					
					if (TextUtils.isEmpty(chartColor)) {
						values.putNull("color");
					} else {
						values.put("color", chartColor);
					}

					long rowId = db.insert("HeartRateZones", null, values);

					hrd.setId(rowId);
				}

				// Marking success only after the loop means an exception in any insert skips this
				// call, and endTransaction then rolls back every insert of the batch.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of zones stored for the user, or 0 if the count fails.
	 */
	public long countForUser(long userId) {
		long result = 0;
		
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String selection = "userId = ?";
		    String[] selectionArgs = { Long.toString(userId) };
			
			result = DatabaseUtils.queryNumEntries(db, "HeartRateZones", selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
