/*
 * Persists video entries in the Videos table of the shared database helper and maps rows back to
 * RealVideo objects. createVideo and updateVideo flatten the object: booleans become 1/0, dates
 * become epoch milliseconds and absent optional numbers become SQL NULL. getVideo reverses that
 * mapping for every read. getRealVideoId and isExisting look a video up by web service identifier
 * and userId, and isEligibleForRemoval uses the identifier across all users. getRealVideo and
 * updateVideo use the local _id alone. A single instance is created on first use, and each method
 * swallows exceptions and returns an empty list, null, 0 or false.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access object for Video
 */
public class RealVideoHelper {
	private static RealVideoHelper instance;
	private final SQLiteOpenHelper innerHelper;

	public static RealVideoHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is handed on, so the singleton does not hold an Activity.
			// Contexts passed on later calls are ignored.
			instance = new RealVideoHelper(context.getApplicationContext());
		}
		return instance;
	}

	private RealVideoHelper(Context context) {
		innerHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Create a row on Videos table
	 * 
	 * @param video
	 *            A Video object
	 * @param userId
	 *            The user identifier
	 */
	public void createVideo(RealVideo video, long userId) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("altitudeProfile",
					video.getAltitudeProfile());
			values.put("country", video.getCountry());
			values.put("distance",
					video.getDistance());
			values.put("eliteVideo",
					video.isEliteVideo() ? 1 : 0);
			values.put("end", video.getEnd());
			values.put("fileSize",
					video.getFileSize());
			values.put("frame", video.getFrame());
			values.put("height", video.getHeight());
			// identifier holds the web service id (wsId). It is separate from the local _id that
			// insert assigns.
			values.put("identifier", video.getWsId());
			values.put("inAppItemCode",
					video.getInAppItemCode());
			values.put("map", video.getMap());
			values.put("price", video.getPrice());
			values.put("purchaseReceipt",
					video.getPurchaseReceipt());
			values.put("purchased",
					video.isPurchased() ? 1 : 0);
			values.put("ratesCount",
					video.getRatesCount());
			values.put("segmentsCount",
					video.getSegmentsCount());
			values.put("start", video.getStart());
			// The video's name is kept in the title column.
			values.put("title", video.getName());
			values.put("totalRate",
					video.getTotalRate());
			if (video.getUploadDate() != null) {
				// Dates are stored as milliseconds since the epoch using Date.getTime, and
				// getVideo rebuilds them with new Date(long).
				values.put("uploadDate", video
						.getUploadDate().getTime());
			} else {
				values.putNull("uploadDate");
			}
			if (video.getCreationDate() != null) {
				values.put("creationDate", video
						.getCreationDate().getTime());
			} else {
				values.putNull("creationDate");
			}
			values.put("userId", userId);
			values.put("width", video.getWidth());
			values.put("resolution",
					video.getResolution());
			// The slope and elevation values are boxed Floats, so null means unknown and is
			// written as SQL NULL. One local variable is reused for the three slopes.
			Float slope = video.getAverageSlope();
			if (slope != null) {
				values.put("averageSlope", slope);
			} else {
				values.putNull("averageSlope");
			}
			slope = video.getMinSlope();
			if (slope != null) {
				values.put("minSlope", slope);
			} else {
				values.putNull("minSlope");
			}
			slope = video.getMaxSlope();
			if (slope != null) {
				values.put("maxSlope", slope);
			} else {
				values.putNull("maxSlope");
			}
			Float elevationGain = video.getElevationGain();
			if (elevationGain != null) {
				values.put("elevationGain",
						elevationGain);
			} else {
				values.putNull("elevationGain");
			}
			// The row id returned here, or -1 if insert failed, becomes the video's local id.
			// getRealVideo, updateVideo and deleteRealVideo all use that id.
			long id = db.insert("Videos", null, values);

			video.setId(id);
			Logging.debug("Video creato con id: " + id);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void deleteRealVideo(RealVideo video, long userId) {
		try {
			// Both the local id and the owner must match, so nothing is removed when the row
			// belongs to another user.
			String whereClause = "_id = ? AND userId = ?";
			String[] whereArgs = { Long.toString(video.getId()),
					Long.toString(userId) };
			innerHelper.getWritableDatabase().delete(
					"Videos", whereClause, whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Common query used by the getAllRealVideos overloads. It fetches all columns, maps each row,
	 * and returns whatever was read before a failure, or an empty list.
	 */
	private List<RealVideo> doGetVideos(String whereClause,
			String[] whereSelectionArgs) {
		List<RealVideo> videos = new ArrayList<RealVideo>();
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("Videos", null,
						whereClause, whereSelectionArgs, null, null, null);
				while (cursor.moveToNext()) {
					videos.add(getVideo(cursor));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	/**
	 * Columns are found by name. Nullable columns are checked with isNull first, so a NULL leaves
	 * the field as the new RealVideo set it instead of becoming 0 or the epoch.
	 */
	private static RealVideo getVideo(Cursor cursor) {
		RealVideo video = new RealVideo();
		int index = cursor.getColumnIndex("_id");
		video.setId(DatabaseHelper.readLong(cursor, index));
		index = cursor
				.getColumnIndex("altitudeProfile");
		video.setAltitudeProfile(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("country");
		video.setCountry(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("distance");
		video.setDistance(DatabaseHelper.readInt(cursor, index));
		index = cursor.getColumnIndex("eliteVideo");
		video.setEliteVideo((DatabaseHelper.readInt(cursor, index) != 0));
		index = cursor.getColumnIndex("end");
		video.setEnd(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("fileSize");
		video.setFileSize(DatabaseHelper.readLong(cursor, index));
		index = cursor.getColumnIndex("frame");
		video.setFrame(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("height");
		video.setHeight(DatabaseHelper.readInt(cursor, index));
		index = cursor.getColumnIndex("identifier");
		video.setWsId(DatabaseHelper.readLong(cursor, index));
		index = cursor
				.getColumnIndex("inAppItemCode");
		video.setInAppItemCode(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("map");
		video.setMap(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("price");
		video.setPrice(DatabaseHelper.readDouble(cursor, index));
		index = cursor
				.getColumnIndex("purchaseReceipt");
		video.setPurchaseReceipt(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("purchased");
		video.setPurchased(DatabaseHelper.readInt(cursor, index) != 0);
		index = cursor.getColumnIndex("ratesCount");
		video.setRatesCount(DatabaseHelper.readInt(cursor, index));
		index = cursor
				.getColumnIndex("segmentsCount");
		video.setSegmentsCount(DatabaseHelper.readInt(cursor, index));
		index = cursor.getColumnIndex("start");
		video.setStart(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("title");
		video.setName(DatabaseHelper.readString(cursor, index));
		index = cursor.getColumnIndex("totalRate");
		video.setTotalRate(DatabaseHelper.readInt(cursor, index));
		index = cursor.getColumnIndex("uploadDate");
		if (!cursor.isNull(index)) {
			long date = DatabaseHelper.readLong(cursor, index);
			video.setUploadDate(new Date(date));
		}
		index = cursor.getColumnIndex("creationDate");
		if (!cursor.isNull(index)) {
			long date = DatabaseHelper.readLong(cursor, index);
			video.setCreationDate(new Date(date));
		}
		index = cursor.getColumnIndex("width");
		video.setWidth(DatabaseHelper.readInt(cursor, index));
		index = cursor.getColumnIndex("resolution");
		video.setResolution(DatabaseHelper.readString(cursor, index));
		index = cursor
				.getColumnIndex("averageSlope");
		if (!cursor.isNull(index)) {
			// Slopes and elevation gain are read as double and cast back to float.
			video.setAverageSlope((float) DatabaseHelper.readDouble(cursor,
					index));
		}
		index = cursor.getColumnIndex("minSlope");
		if (!cursor.isNull(index)) {
			video.setMinSlope((float) DatabaseHelper.readDouble(cursor, index));
		}
		index = cursor.getColumnIndex("maxSlope");
		if (!cursor.isNull(index)) {
			video.setMaxSlope((float) DatabaseHelper.readDouble(cursor, index));
		}

		index = cursor
				.getColumnIndex("elevationGain");
		if (!cursor.isNull(index)) {
			video.setElevationGain((float) DatabaseHelper.readDouble(cursor,
					index));
		}
		return video;
	}

	/**
	 * Get all videos for a specific user matching given criteria.
	 */
	public List<RealVideo> getAllRealVideos(long userId,
			RealVideoSearchCriteria criteria) {
		// userId is bound as an argument, while the elite filter is written as a literal 1 or 0.
		// For userId 7 and eliteVideo true, the clause is "userId = ? AND eliteVideo = 1" with
		// args {"7"}. A null criteria or a null eliteVideo returns every video of the user.
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("userId").append(" = ?");
		if (criteria != null) {
			Boolean e = criteria.getEliteVideo();
			if (e != null) {
				whereClause.append(" AND ")
						.append("eliteVideo")
						.append(" = ");
				if (e) {
					whereClause.append("1");
				} else {
					whereClause.append("0");
				}
			}
		}
		String[] whereSelectionArgs = { Long.toString(userId) };
		return doGetVideos(whereClause.toString(), whereSelectionArgs);
	}

	/**
	 * Same as the two-argument form with no filter beyond the user.
	 */
	public List<RealVideo> getAllRealVideos(long userId) {
		return getAllRealVideos(userId, null);
	}

	public RealVideo getRealVideo(long videoId) {
		RealVideo v = null;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			// Selects by local _id only, with no user filter. If no row matches the result is
			// null; if several rows match, the last one read wins.
			String selection = "_id = ?";
			String[] selectionArgs = { Long.toString(videoId) };
			Cursor cursor = null;
			try {
				cursor = db.query("Videos", null, selection,
						selectionArgs, null, null, null);
				while (cursor.moveToNext()) {
					v = getVideo(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Get the internal identifier for a video
	 * 
	 * @param videoId
	 *            The web service identifier
	 * @param userId
	 *            The user identifier
	 * @return The internal identifier to be used in referring to this video
	 */
	public long getRealVideoId(long videoId, long userId) {
		// 0 is returned when no row matches or the query fails.
		long id = 0;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String[] columns = { "_id" };

			String selection = "identifier = ? AND userId = ?";
			String[] selectionArgs = { Long.toString(videoId),
					Long.toString(userId) };
			Cursor cursor = null;
			try {
				cursor = db.query("Videos", columns,
						selection, selectionArgs, null, null, null);
				while (cursor.moveToNext()) {
					// Column 0 is _id because it is the only column projected. If several rows
					// match, the id of the last one read is returned.
					id = DatabaseHelper.readLong(cursor, 0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Check if a video is eligible for removal
	 * 
	 * @param wsId
	 *            The video identifier on the web service
	 * @return A boolean value indicating if this reference can be safely
	 *         removed from local database
	 */
	public boolean isEligibleForRemoval(long wsId) {
		// Stays false if the query throws, so a failure does not report the video as removable.
		boolean result = false;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String[] selectionArgs = { Long.toString(wsId) };
			Cursor cursor = null;
			try {
				// Counts rows with this web service id for all users, not just one. The video is
				// eligible only when no user still has a row for it. COUNT(*) yields exactly one
				// row, so the loop body runs once.
				cursor = db
						.rawQuery(
								"SELECT COUNT(*) FROM Videos WHERE identifier = ?",
								selectionArgs);
				while (cursor.moveToNext()) {
					result = (DatabaseHelper.readInt(cursor, 0) == 0);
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
	 * Verify if a video is already in database
	 * 
	 * @param videoId
	 *            Web service identifier
	 * @param userId
	 *            User identifier
	 */
	public boolean isExisting(long videoId, long userId) {
		boolean result = false;
		try {
			SQLiteDatabase db = innerHelper.getReadableDatabase();
			String selection = "identifier = ? AND userId = ?";
			String[] selectionArgs = { Long.toString(videoId),
					Long.toString(userId) };
			Cursor cursor = null;
			try {
				cursor = db.query("Videos", null, selection,
						selectionArgs, null, null, null);
				// True when at least one row matches both the web service id and the user.
				result = (cursor.getCount() != 0);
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
	 * Writes the same columns as createVideo except userId, so the row keeps its owner. The row is
	 * matched by local _id only.
	 */
	public void updateVideo(RealVideo video) {
		try {
			SQLiteDatabase db = innerHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("altitudeProfile",
					video.getAltitudeProfile());
			values.put("country", video.getCountry());
			values.put("distance",
					video.getDistance());
			values.put("eliteVideo",
					video.isEliteVideo() ? 1 : 0);
			values.put("end", video.getEnd());
			values.put("fileSize",
					video.getFileSize());
			values.put("frame", video.getFrame());
			values.put("height", video.getHeight());
			values.put("identifier", video.getWsId());
			values.put("inAppItemCode",
					video.getInAppItemCode());
			values.put("map", video.getMap());
			values.put("price", video.getPrice());
			values.put("purchaseReceipt",
					video.getPurchaseReceipt());
			values.put("purchased", video
					.isPurchased() ? 1 : 0);
			values.put("ratesCount",
					video.getRatesCount());
			values.put("segmentsCount",
					video.getSegmentsCount());
			values.put("start", video.getStart());
			values.put("title", video.getName());
			values.put("totalRate",
					video.getTotalRate());
			// Same epoch-millisecond encoding as createVideo, with NULL when there is no date.
			if (video.getUploadDate() != null) {
				values.put("uploadDate", video
						.getUploadDate().getTime());
			} else {
				values.putNull("uploadDate");
			}

			if (video.getCreationDate() != null) {
				values.put("creationDate", video
						.getCreationDate().getTime());
			} else {
				values.putNull("creationDate");
			}
			values.put("width", video.getWidth());
			values.put("resolution",
					video.getResolution());
			Float slope = video.getAverageSlope();
			if (slope != null) {
				values.put("averageSlope", slope);
			} else {
				values.putNull("averageSlope");
			}

			values.put("minSlope",
					video.getMinSlope());
			values.put("maxSlope",
					video.getMaxSlope());
			values.put("elevationGain",
					video.getElevationGain());

			String whereClause = "_id= ?";
			String[] whereArgs = { Long.toString(video.getId()) };
			db.update("Videos", values, whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
