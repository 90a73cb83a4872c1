/*
 * Stores, reads and edits each user's power zones in the PowerZones table of the shared database
 * helper. A power zone is a named min–max power range with an optional color. One instance is kept
 * per process, and every method opens the database through that helper on each call. Creating,
 * listing, looking up, counting and bulk deleting are scoped by userId, while update and single
 * delete match on _id alone. Each method catches any exception, prints it and falls back to a
 * default: no change, null, an empty list or 0.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.PowerZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for PowerZones table
 */
public class PowerZoneHelper {
    private static PowerZoneHelper instance;
    /**
     * Database helper shared with the other table helpers; it owns the connection that each method
     * opens on demand.
     */
    private final SQLiteOpenHelper innerHelper;

    private PowerZoneHelper(Context context) {
	innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * The instance is built on the first call and returned afterwards, so the Context given on
     * later calls is not used.
     */
    public static PowerZoneHelper getInstance(Context context) {
	if (instance == null) {
	    instance = new PowerZoneHelper(context);
	}
	return instance;
    }

    public void createPowerZone(PowerZone zone, long userId) {
	try {
	    SQLiteDatabase db = innerHelper.getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put("min", zone.getMin());
	    values.put("max", zone.getMax());
	    values.put("name", zone.getName());
	    values.put("userId", userId);
	    String color = zone.getColor();
	    // TextUtils.isEmpty is true for both null and "", so either one is stored as SQL NULL
	    // rather than as an empty string.
	    if (TextUtils.isEmpty(color)) {
		values.putNull("color");
	    } else {
		values.put("color", color);
	    }
	    // insert returns the new row id, or -1 if the row could not be written, and that value is
	    // copied onto the zone either way.
	    long id = db.insert("PowerZones", null, values);
	    zone.setId(id);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void deletePowerZone(PowerZone zone) {
	try {
	    SQLiteDatabase db = innerHelper.getWritableDatabase();
	    String selection = "_id= ?";
	    // Only _id is matched, so the owner of the row is not checked here.
	    String[] selectionArgs = { Long.toString(zone.getId()) };
	    db.delete("PowerZones", selection, selectionArgs);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Get the PowerZone that encloses given value of power
     * 
     * @param value
     *            Power value
     * @param userId
     *            Athlete identifier
     * @return A {@code PowerZone} instance or null if no PowerZone encloses the specified value
     */
    public PowerZone getPowerZoneEnclosingValue(int value, long userId) {
	PowerZone z = null;
	try {
	    SQLiteDatabase db = innerHelper.getReadableDatabase();
	    // Both bounds are inclusive. For value 200, a zone from 150 to 200 matches, and so does a
	    // zone from 200 to 300.
	    String selection = "min <= ? AND max >= ? AND userId = ?";
	    String[] selectionArgs = { Integer.toString(value), Integer.toString(value), Long.toString(userId) };
	    Cursor cursor = null;
	    try {
		cursor = db.query("PowerZones", null, selection, selectionArgs, null, null, null);
		// If several zones enclose the value, each row overwrites z. The one returned is the last
		// in cursor order, because the query has no ORDER BY.
		while (cursor.moveToNext()) {
		    z = getPowerZone(cursor);
		}
	    } finally {
		if (cursor != null) {
		    cursor.close();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return z;
    }

    public List<PowerZone> getPowerZones(long userId) {
	List<PowerZone> zones = new ArrayList<PowerZone>();
	try {
	    SQLiteDatabase db = innerHelper.getReadableDatabase();
	    String selection = "userId= ?";
	    String[] selectionArgs = { Long.toString(userId) };
	    // Highest zone comes first. Zones 0–150, 151–250 and 251–400 come back as 251–400,
	    // 151–250, 0–150.
	    String orderBy = "min DESC";
	    Cursor cursor = null;
	    try {
		cursor = db.query("PowerZones", null, selection, selectionArgs, null, null, orderBy);
		while (cursor.moveToNext()) {
		    zones.add(getPowerZone(cursor));
		}

	    } finally {
		if (cursor != null) {
		    cursor.close();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return zones;
    }

    /**
     * Get a PowerZone whose interval overlap with the given zone
     * 
     * @param currentZone
     *            The zone that must be checked
     * @return Returns a PowerZone whose interval overlaps with the given zone or null
     */
    public PowerZone getOverlappingZones(PowerZone currentZone, long userId) {
	List<PowerZone> zones = getPowerZones(userId);
	for (PowerZone z : zones) {
	    // Skips the row with the same id, so a stored zone that is being edited is not compared
	    // with itself.
	    if (z.getId() != currentZone.getId()) {

		// Reports z when the current zone reaches up to z's min and down to z's max. For current
		// 100–200 and z 150–250: max 200 ≥ 150 and min 100 ≤ 250, so z is returned. For current
		// 300–400, neither 300 nor 400 is ≤ 250, so that z is skipped.
		if ((currentZone.getMin() >= z.getMin() || currentZone.getMax() >= z.getMin())
			&& (currentZone.getMin() <= z.getMax() || currentZone.getMax() <= z.getMax())) {
		    return z;
		}
	    }
	}
	return null;
    }

    public void updatePowerZone(PowerZone zone) {
	try {
	    SQLiteDatabase db = innerHelper.getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put("min", zone.getMin());
	    values.put("max", zone.getMax());
	    values.put("name", zone.getName());
	    String color = zone.getColor();
	    if (TextUtils.isEmpty(color)) {
		values.putNull("color");
	    } else {
		values.put("color", color);
	    }
	    String whereClause = "_id= ?";
	    String[] whereArgs = { Long.toString(zone.getId()) };
	    // userId is not in the values, so the row keeps its owner. Only the row whose _id equals
	    // the zone's id is changed.
	    db.update("PowerZones", values, whereClause, whereArgs);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void deleteAll(long userId) {
	try {
	    SQLiteDatabase db = innerHelper.getWritableDatabase();
	    String whereClause = "userId = ?";
	    String[] whereArgs = { Long.toString(userId) };
	    db.delete("PowerZones", whereClause, whereArgs);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void createBatch(List<PowerZone> zones, long userId) {
	try {
	    SQLiteDatabase db = innerHelper.getWritableDatabase();
	    try {
		// All inserts share one transaction. If any of them throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row of the batch.
		db.beginTransaction();
		for (PowerZone z : zones) {
		    ContentValues values = new ContentValues();
		    values.put("min", z.getMin());
		    values.put("max", z.getMax());
		    values.put("name", z.getName());
		    values.put("userId", userId);
		    String color = z.getColor();
		    if (TextUtils.isEmpty(color)) {
			values.putNull("color");
		    } else {
			values.put("color", color);
		    }
		    long id = db.insert("PowerZones", null, values);
		    z.setId(id);
		}
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public long countForUser(long userId) {
	long result = 0;
	try {
	    SQLiteDatabase db = innerHelper.getReadableDatabase();
	    String selection = "userId = ?";
	    String[] selectionArgs = { Long.toString(userId) };
	    // queryNumEntries runs a row count filtered by the bound userId. The method also returns 0
	    // if this throws.
	    result = DatabaseUtils.queryNumEntries(db, "PowerZones", selection, selectionArgs);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. Every caller
     * queries with all columns.
     */
    private static PowerZone getPowerZone(Cursor cursor) {
	PowerZone zone = new PowerZone();
	int index = cursor.getColumnIndex("_id");
	zone.setId(DatabaseHelper.readLong(cursor, index));
	index = cursor.getColumnIndex("name");
	zone.setName(DatabaseHelper.readString(cursor, index));
	index = cursor.getColumnIndex("max");
	zone.setMax(DatabaseHelper.readInt(cursor, index));
	index = cursor.getColumnIndex("min");
	zone.setMin(DatabaseHelper.readInt(cursor, index));
	index = cursor.getColumnIndex("color");
	zone.setColor(DatabaseHelper.readString(cursor, index));
	return zone;
    }

}
