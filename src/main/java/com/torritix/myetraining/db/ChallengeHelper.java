/*
 * Persists challenges for a user in the SQLite "Challenges" table and rebuilds Challenge objects
 * from its rows. Create and update write the same columns with the same encodings: dates as epoch
 * milliseconds or NULL, booleans as 0/1. The nullable refused and won flags are stored as NULL
 * when unknown. readChallenge is the single decoder for every query, and it keeps those NULLs, so
 * an undecided challenge reads back with null rather than false. fetchNextToUpload and
 * updateChallenge work as a pair: fetch one pending row, then save it with its toUpload flag or
 * failure date changed so the next fetch moves on.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.Challenge;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChallengeHelper
{
	/**
	 * Created on the first getInstance call and reused for the life of the process.
	 */
	private static ChallengeHelper instance;
	private final SQLiteOpenHelper innerHelper;
	
	private ChallengeHelper(Context context)
	{
		super();
		this.innerHelper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * The context given on the first call decides the database; its application context is kept so
	 * no Activity is held.
	 */
	public static ChallengeHelper getInstance(Context context)
	{
		if (ChallengeHelper.instance == null)
		{
			ChallengeHelper.instance = new ChallengeHelper(context.getApplicationContext());
		}
		return ChallengeHelper.instance;
	}
	
	/**
	 * Inserts a row owned by userId and writes the new row id into the challenge; Android's insert
	 * returns -1 if the row could not be added.
	 */
	public void createChallenge(Challenge challenge, long userId)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Dates go in as epoch milliseconds, and a missing date goes in as NULL.
			if (challenge.getChallengeLaunchDate() != null)
			{
				values.put("challengeLaunchDate", challenge.getChallengeLaunchDate().getTime());
			}
			else
			{
				values.putNull("challengeLaunchDate");
			}
			if (challenge.getChallengeResultDate() != null)
			{
				values.put("challengeResultDate", challenge.getChallengeResultDate().getTime());
			}
			else
			{
				values.putNull("challengeResultDate");
			}
			values.put("challengerFirstName", challenge.getChallengerFirstName());
			values.put("challengerLastName", challenge.getChallengerLastName());
			// The challenger's web service id is stored in the challengerIdentifier column, and
			// readChallenge reads it back from that column.
			values.put("challengerIdentifier", challenge.getChallengerWsId());
			values.put("challengerResult", challenge.getChallengerResult());
			values.put("mapWsId", challenge.getMapWsId());
			values.put("programWsId", challenge.getProgramWsId());
			// refused and won have three states: NULL for not yet known, 1 for true and 0 for
			// false. findByStatus filters on exactly that NULL.
			if (challenge.isRefused() == null)
			{
				values.putNull("refused");
			}
			else
			{
				values.put("refused", challenge.isRefused().booleanValue() ? 1 : 0);
			}
			values.put("result", challenge.getResult());
			values.put("toUpload", challenge.isToUpload() ? 1 : 0);
			values.put("trainerCode", challenge.getTrainerCode());
			if (challenge.getUploadFailureDate() != null)
			{
				values.put("uploadFailureDate", challenge.getUploadFailureDate().getTime());
			}
			else
			{
				values.putNull("uploadFailureDate");
			}
			values.put("userFirstName", challenge.getUserFirstName());
			values.put("userLastName", challenge.getUserLastName());
			values.put("userWsId", challenge.getUserWsId());
			// The value from getRealvideoWsId goes into videoWsId; readChallenge passes it back to
			// setRealvideoWsId.
			values.put("videoWsId", challenge.getRealvideoWsId());
			if (challenge.isWon() == null)
			{
				values.putNull("won");
			}
			else
			{
				values.put("won", challenge.isWon().booleanValue() ? 1 : 0);
			}
			values.put("wsId", challenge.getWsId());
			values.put("userId", userId);
			long challengeId = db.insert("Challenges", null, values);
			challenge.setId(challengeId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes by local _id only, so a challenge never inserted, or whose id is -1, removes
	 * nothing.
	 */
	public void deleteChallenge(Challenge challenge)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			db.delete("Challenges", "_id = ?", new String[]
			{ Long.toString(challenge.getId()) });
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
	
	/**
	 * Writes the same columns as createChallenge except userId, so a row keeps the owner it was
	 * created with; wsId is rewritten here.
	 */
	public void updateChallenge(Challenge challenge)
	{
		try
		{
			SQLiteDatabase db = this.innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (challenge.getChallengeLaunchDate() != null)
			{
				values.put("challengeLaunchDate", challenge.getChallengeLaunchDate().getTime());
			}
			else
			{
				values.putNull("challengeLaunchDate");
			}
			if (challenge.getChallengeResultDate() != null)
			{
				values.put("challengeResultDate", challenge.getChallengeResultDate().getTime());
			}
			else
			{
				values.putNull("challengeResultDate");
			}
			values.put("challengerFirstName", challenge.getChallengerFirstName());
			values.put("challengerLastName", challenge.getChallengerLastName());
			values.put("challengerIdentifier", challenge.getChallengerWsId());
			values.put("challengerResult", challenge.getChallengerResult());
			values.put("mapWsId", challenge.getMapWsId());
			values.put("programWsId", challenge.getProgramWsId());
			if (challenge.isRefused() == null)
			{
				values.putNull("refused");
			}
			else
			{
				values.put("refused", challenge.isRefused().booleanValue() ? 1 : 0);
			}
			values.put("result", challenge.getResult());
			if (challenge.isToUpload())
			{
				values.put("toUpload", 1);
			}
			else
			{
				values.put("toUpload", 0);
			}
			values.put("toUpload", challenge.isToUpload() ? 1 : 0);
			values.put("trainerCode", challenge.getTrainerCode());
			if (challenge.getUploadFailureDate() != null)
			{
				values.put("uploadFailureDate", challenge.getUploadFailureDate().getTime());
			}
			else
			{
				values.putNull("uploadFailureDate");
			}
			values.put("userFirstName", challenge.getUserFirstName());
			values.put("userLastName", challenge.getUserLastName());
			values.put("userWsId", challenge.getUserWsId());
			values.put("videoWsId", challenge.getRealvideoWsId());
			if (challenge.isWon() == null)
			{
				values.putNull("won");
			}
			else
			{
				values.put("won", challenge.isWon().booleanValue() ? 1 : 0);
			}
			values.put("wsId", challenge.getWsId());
			// The row is matched by local _id, so the challenge must have been created or read
			// from this table first.
			db.update("Challenges", values, "_id = ?", new String[]
			{ Long.toString(challenge.getId()) });
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
	
	/**
	 * Rows come newest launch date first; in SQLite, NULL launch dates sort last under DESC. With
	 * no rows, an empty list is returned.
	 */
	public List<Challenge> findAll(long userId)
	{
		List<Challenge> challenges = new ArrayList<Challenge>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			cursor = db.query("Challenges", null, "userId = ?",
					new String[]
					{ Long.toString(userId) }, null, null, "challengeLaunchDate DESC");
			while (cursor.moveToNext())
			{
				Challenge challenge = readChallenge(cursor);
				challenges.add(challenge);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return challenges;
	}
	
	/**
	 * Returns one challenge flagged for upload (any non-zero toUpload) that has never failed, or
	 * whose last failure is before retryDate. With none, it returns null.
	 */
	public Challenge fetchNextToUpload(long userId, long retryDate)
	{
		Challenge challenge = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				String selection = "userId = ? AND toUpload <> 0 AND (uploadFailureDate IS NULL OR uploadFailureDate < ?)";
				String[] selectionArgs =
				{ Long.toString(userId), Long.toString(retryDate) };
				// There is no ORDER BY, so which eligible challenge comes first depends on
				// SQLite's scan order.
				cursor = db.query("Challenges", null, selection, selectionArgs, null, null, null,
						"1");
				while (cursor.moveToNext())
				{
					challenge = readChallenge(cursor);
					return challenge;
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
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return challenge;
	}
	
	/**
	 * Same rows as findAll, but in no set order.
	 */
	public List<Challenge> fetchAll(long userId)
	{
		List<Challenge> challenges = new ArrayList<Challenge>();
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = db.query("Challenges", null,
					"userId = ?", new String[]
					{ Long.toString(userId) }, null, null, null);
			while (cursor.moveToNext())
			{
				Challenge challenge = readChallenge(cursor);
				challenges.add(challenge);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return challenges;
	}
	
	/**
	 * Looks up by the local _id alone, without checking userId.
	 */
	public Challenge findById(long challengeId)
	{
		Challenge challenge = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = db.query("Challenges", null, "_id = ?", new String[]
			{ Long.toString(challengeId) }, null, null, null, "1");
			while (cursor.moveToNext())
			{
				challenge = readChallenge(cursor);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return challenge;
	}
	
	/**
	 * Looks up by server id within one user; the limit and the early return give the first match.
	 */
	public Challenge findByWsId(long challengeId, long userId)
	{
		Challenge challenge = null;
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				cursor = db.query("Challenges", null, "wsId = ? AND userId = ?", new String[]
				{ Long.toString(challengeId), Long.toString(userId) }, null, null, null, "1");
				while (cursor.moveToNext())
				{
					challenge = readChallenge(cursor);
					return challenge;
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
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return challenge;
	}
	
	/**
	 * Builds the filter from fixed SQL fragments, and only userId is bound, so selectionArgs has
	 * one entry. type 3, 2 and 1 narrow to program, map or video challenges; any other type adds
	 * no filter. When isWon is true, state is ignored and only rows with a recorded outcome pass.
	 * Otherwise state 1 keeps rows whose refused is still NULL and state 2 keeps rows where it is
	 * set; any other value adds nothing. Results come newest launch date first.
	 */
	public List<Challenge> findByStatus(int state, int type, boolean isWon, long userId)
	{
		List<Challenge> challenges = new ArrayList<Challenge>();
		try
		{
			SQLiteDatabase db = this.innerHelper.getReadableDatabase();
			String selection = "userId = ?";
			if (type == 3)
			{
				selection = selection + " AND programWsId IS NOT NULL";
			}
			else if (type == 2)
			{
				selection = selection + " AND mapWsId IS NOT NULL";
			}
			else if (type == 1)
			{
				// A video filter also excludes 0, which is the id stored for a challenge with no
				// video.
				selection = selection + " AND (videoWsId IS NOT NULL AND videoWsId <> 0)";
			}
			if (isWon)
			{
				selection = selection + " AND won IS NOT NULL";
			}
			else if (state == 1)
			{
				selection = selection + " AND refused IS NULL";
			}
			else if (state == 2)
			{
				selection = selection + " AND refused IS NOT NULL";
			}
			String[] selectionArgs =
			{ Long.toString(userId) };
			Cursor cursor = null;
			try
			{
				cursor = db.query("Challenges", null, selection, selectionArgs, null, null,
						"challengeLaunchDate DESC");
				while (cursor.moveToNext())
				{
					Challenge challenge = readChallenge(cursor);
					challenges.add(challenge);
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
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return challenges;
	}
	
	/**
	 * Rebuilds a challenge from the current cursor row by column name, so the cursor must include
	 * every column read here.
	 */
	private static Challenge readChallenge(Cursor cursor)
	{
		Challenge challenge = new Challenge();
		challenge.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
		// A launch or result date read as 0 is treated as absent, and the field is left unset.
		long launchDate = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("challengeLaunchDate"));
		if (launchDate != 0L)
		{
			challenge.setChallengeLaunchDate(new Date(launchDate));
		}
		long resultDate = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("challengeResultDate"));
		if (resultDate != 0L)
		{
			challenge.setChallengeResultDate(new Date(resultDate));
		}
		challenge.setChallengerFirstName(DatabaseHelper.readString(cursor,
				cursor.getColumnIndex("challengerFirstName")));
		challenge.setChallengerLastName(DatabaseHelper.readString(cursor,
				cursor.getColumnIndex("challengerLastName")));
		challenge.setChallengerWsId(DatabaseHelper.readLong(cursor,
				cursor.getColumnIndex("challengerIdentifier")));
		challenge.setChallengerResult(DatabaseHelper.readInt(cursor,
				cursor.getColumnIndex("challengerResult")));
		challenge.setMapWsId(DatabaseHelper.readString(cursor, cursor.getColumnIndex("mapWsId")));
		challenge.setProgramWsId(DatabaseHelper.readString(cursor,
				cursor.getColumnIndex("programWsId")));
		// isNull is checked first so that an unknown refused flag comes back as null rather than
		// false.
		int refusedIndex = cursor.getColumnIndex("refused");
		if (cursor.isNull(refusedIndex))
		{
			challenge.setRefused(null);
		}
		else
		{
			challenge.setRefused(DatabaseHelper.readInt(cursor, refusedIndex) != 0);
		}
		challenge.setResult(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("result")));
		challenge.setToUpload(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("toUpload")) != 0);
		challenge.setTrainerCode(DatabaseHelper.readInt(cursor,
				cursor.getColumnIndex("trainerCode")));
		long uploadFailureDate = DatabaseHelper.readLong(cursor,
				cursor.getColumnIndex("uploadFailureDate"));
		if (uploadFailureDate != 0L)
		{
			challenge.setUploadFailureDate(new Date(uploadFailureDate));
		}
		challenge.setUserFirstName(DatabaseHelper.readString(cursor,
				cursor.getColumnIndex("userFirstName")));
		challenge.setUserLastName(DatabaseHelper.readString(cursor,
				cursor.getColumnIndex("userLastName")));
		challenge.setUserWsId(DatabaseHelper.readLong(cursor,
				cursor.getColumnIndex("userWsId")));
		challenge.setRealvideoWsId(DatabaseHelper.readLong(cursor,
				cursor.getColumnIndex("videoWsId")));
		// won is decoded the same way: NULL stays null, any non-zero value is true and 0 is false.
		int wonIndex = cursor.getColumnIndex("won");
		if (cursor.isNull(wonIndex))
		{
			challenge.setWon(null);
		}
		else
		{
			challenge.setWon(DatabaseHelper.readInt(cursor, wonIndex) != 0);
		}
		challenge.setWsId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("wsId")));
		return challenge;
	}
}
