/*
 * Persists badges for a user in the SQLite "Badges" table and turns its rows back into Badge
 * objects. Each call gets its database from the shared DatabaseHelper through the singleton below.
 * Writes turn booleans into 0/1 and the upload failure date into epoch milliseconds or NULL, and
 * getBadge reverses that on read. fetchNextToUpload returns one pending badge at a time. A caller
 * marks the badge uploaded or stamps a failure date, then saves it with updateBadge so the next
 * fetch moves on.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.Badge;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BadgeHelper
{
	/**
	 * Created on the first getInstance call and reused after that; the wrapped helper is never
	 * replaced.
	 */
	private static BadgeHelper instance;
	private final SQLiteOpenHelper innerHelper;
	
	private BadgeHelper(Context context)
	{
		super();
		this.innerHelper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * Only the first call's context matters: its application context is kept, so a later call with
	 * another context gets the same instance.
	 */
	public static BadgeHelper getInstance(Context context)
	{
		if (BadgeHelper.instance == null)
		{
			BadgeHelper.instance = new BadgeHelper(context.getApplicationContext());
		}
		return BadgeHelper.instance;
	}
	
	/**
	 * Inserts a new row tied to userId and writes the row id SQLite assigns back into the badge.
	 * If an exception is thrown, the badge's id is left as it was.
	 */
	public void createBadge(Badge badge, long userId)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("description", badge.getDescription());
			values.put("iconUrl", badge.getIconUrl());
			values.put("name", badge.getName());
			values.put("threshold", badge.getThreshold());
			values.put("type", badge.getType());
			values.put("userId", userId);
			// Booleans are stored as 1 or 0, which getBadge turns back into true only when the
			// value is non-zero.
			values.put("won", badge.isWon() ? 1 : 0);
			values.put("wsId", badge.getWsId());
			values.put("toUpload", badge.isToUpload() ? 1 : 0);
			// A date is stored as epoch milliseconds and no date as NULL, which is what the IS
			// NULL test in fetchNextToUpload looks for.
			if (badge.getUploadFailureDate() != null)
			{
				values.put("uploadFailureDate", badge.getUploadFailureDate().getTime());
			}
			else
			{
				values.putNull("uploadFailureDate");
			}
			// Android's insert returns -1 when the row could not be added, so the badge can end up
			// with id -1.
			long badgeId = db.insert("Badges", null, values);
			badge.setId(badgeId);
		}
		catch (Exception e)
		{
		}
	}
	
	public void deleteBadge(Badge badge)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			db.delete("Badges", "_id = ?", new String[]
			{ Long.toString(badge.getId()) });
		}
		catch (Exception localException)
		{
		}
	}
	
	/**
	 * Rewrites the row found by its local _id. userId and wsId are not in the values, so those
	 * columns keep what createBadge stored.
	 */
	public void updateBadge(Badge badge)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("description", badge.getDescription());
			values.put("iconUrl", badge.getIconUrl());
			values.put("name", badge.getName());
			values.put("threshold", badge.getThreshold());
			values.put("type", badge.getType());
			values.put("won", badge.isWon() ? 1 : 0);
			values.put("toUpload", badge.isToUpload() ? 1 : 0);
			if (badge.getUploadFailureDate() != null)
			{
				values.put("uploadFailureDate", badge.getUploadFailureDate().getTime());
			}
			else
			{
				values.putNull("uploadFailureDate");
			}
			db.update("Badges", values, "_id = ?", new String[]
			{ Long.toString(badge.getId()) });
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
	
	/**
	 * Matches the wsId column, not _id, and is scoped to userId, so badgeId must be the
	 * server-side id.
	 */
	public Badge findById(long badgeId, long userId)
	{
		Badge badge = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				String selection = "wsId = ? AND userId = ?";
				String[] selectionArgs =
				{ Long.toString(badgeId), Long.toString(userId) };
				cursor = db.query("Badges", null, selection, selectionArgs, null, null, null);
				// If several rows match, each one overwrites the previous, so the last row read is
				// returned; with none, null is returned.
				while (cursor.moveToNext())
				{
					badge = getBadge(cursor);
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return badge;
	}
	
	/**
	 * Reads columns by name, so the query must return all of them (every query here passes null
	 * for columns).
	 */
	private static Badge getBadge(Cursor cursor)
	{
		Badge badge = new Badge();
		badge.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
		badge.setDescription(DatabaseHelper.readString(cursor, cursor.getColumnIndex("description")));
		badge.setIconUrl(DatabaseHelper.readString(cursor, cursor.getColumnIndex("iconUrl")));
		badge.setName(DatabaseHelper.readString(cursor, cursor.getColumnIndex("name")));
		badge.setThreshold(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("threshold")));
		badge.setType(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("type")));
		badge.setWon(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("won")) != 0);
		badge.setWsId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("wsId")));
		long uploadFailureDate = DatabaseHelper.readLong(cursor,
				cursor.getColumnIndex("uploadFailureDate"));
		// A stored 0 is treated the same as no date, so the badge's failure date stays unset.
		if (uploadFailureDate != 0L)
		{
			badge.setUploadFailureDate(new Date(uploadFailureDate));
		}
		badge.setToUpload(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("toUpload")) != 0);
		return badge;
	}
	
	public List<Badge> getBadges(long userId)
	{
		List<Badge> badges = new ArrayList<Badge>();
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				String selection = "userId = ?";
				String[] selectionArgs =
				{ Long.toString(userId) };
				cursor = db.query("Badges", null, selection, selectionArgs, null, null, null);
				while (cursor.moveToNext())
				{
					Badge badge = getBadge(cursor);
					badges.add(badge);
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return badges;
	}
	
	/**
	 * Picks one badge still flagged for upload that has never failed, or whose last failure is
	 * older than retryDate. Example: a failure stamped at 1000 is picked when retryDate is 2000,
	 * but skipped when retryDate is 500.
	 */
	public Badge fetchNextToUpload(long userId, long retryDate)
	{
		Badge badge = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				String selection = "userId = ? AND toUpload = 1 AND (uploadFailureDate IS NULL OR uploadFailureDate < ?)";
				String[] selectionArgs =
				{ Long.toString(userId), Long.toString(retryDate) };
				// There is no ORDER BY, so which eligible row comes back first is left to SQLite;
				// the limit of 1 means only one row is read.
				cursor = db.query("Badges", null, selection, selectionArgs, null, null, null, "1");
				while (cursor.moveToNext())
				{
					badge = getBadge(cursor);
					return badge;
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
		return badge;
	}
}
