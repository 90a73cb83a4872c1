/*
 * Runs a background loop that every 15 seconds takes the next local course map due for upload for
 * the user stored in default preferences, sends it to the web service as a create or an update,
 * and writes the server's id back to the local database on the main thread. The cut-off time
 * passed to fetchNextToUpload is five minutes before now. An ALIGN_MAPS start command separately
 * runs AlignCourseMapTask, which fetches server changes between the user's saved timestamp and the
 * server's current one, merges them into local maps, points, waypoints and history records, and
 * then broadcasts MAPS_ALIGNED. Both paths share only the database helpers and the user record.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.network.ws.WsFacade.CourseMapWithPoints;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class CourseMapUploadService extends Service {
	/** Minimum interval for modifying the status of a map */
	private static final long FAILURE_TIME_INTERVAL = 1000 * 60 * 5;
	
	/** Milliseconds elapsed between each upload operation necessary to keep route information synched to server */
	private static final long INTERVAL = 1000 * 15;
	/**
	 * Owns the looper that runs UploadHandler; quitting it in onDestroy drops the pending delayed
	 * request and so ends the periodic loop.
	 */
	private HandlerThread handlerThread;

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Start handler thread
		handlerThread = new HandlerThread("CourseMapUploadService");
		handlerThread.start();
		
		// Obtain handler thread execution Looper
		Looper looper = handlerThread.getLooper();
		
		// Instantiate handler
		Handler handler = new UploadHandler(this, looper);
		
		// Begin periodical updates to server
		handler.obtainMessage(UploadHandler.WHAT_UPLOAD).sendToTarget();
		
		Logging.verbose("Map upload service started");
	}
	
	@Override
	public void onDestroy() {
		try {
			// quit discards queued messages, including the delayed next upload; any exception is
			// ignored so super.onDestroy still runs.
			handlerThread.quit();
		} catch (Exception e) {
			// Ignore.
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts this sticky service; only the upload loop
		// started in onCreate runs then.
		if (intent != null && Constants.Actions.ALIGN_MAPS.equals(intent.getAction())) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// 0 is used when no user id is stored; alignment starts only if getUser finds a user
			// for the id.
			final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
			final UserHelper userHelper = UserHelper.getInstance(this);
			final User user = userHelper.getUser(userId);
			if (user != null)
				new AlignCourseMapTask(user).execute();
		}
		// START_STICKY makes the system recreate the service after killing it, which restarts the
		// upload loop through onCreate.
		return START_STICKY;
	}

	private static class UploadHandler extends Handler {
		/** Request map upload */
		static final int WHAT_UPLOAD = 1;
		/**
		 * A weak reference keeps a queued message from holding a destroyed service; handleMessage
		 * drops the message once the service is gone.
		 */
		private final WeakReference<CourseMapUploadService> reference;
		
		UploadHandler(CourseMapUploadService service, Looper looper) {
			super(looper);
			reference = new WeakReference<CourseMapUploadService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CourseMapUploadService service = reference.get();
			if (service == null)
				return;
			
			switch (msg.what) {
			case WHAT_UPLOAD:
				// upload runs synchronously on the handler thread, network calls included.
				service.upload();
				
				// Re-enqueue next upload request
				Message request = obtainMessage(WHAT_UPLOAD);
				sendMessageDelayed(request, INTERVAL);
				break;
			}
		}
	}
	
	private void upload() {
		final WsFacade wsFacade = WsFacade.getInstance(this);
		final CourseMapHelper courseMapHelper = CourseMapHelper.getInstance(this);
		// Example: if now is 1,000,000 ms, the cut-off is 1,000,000 - 300,000 = 700,000 ms.
		final Date cutOffDate = new Date(new Date().getTime() - FAILURE_TIME_INTERVAL);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
		
		final UserHelper userHelper = UserHelper.getInstance(this);
		final User user = userHelper.getUser(userId);
		
		// Get the next map starved for upload
		final CourseMap targetMap = courseMapHelper.fetchNextToUpload(userId, cutOffDate.getTime());
		
		// Exists such a map?
		if (targetMap != null && user != null && !user.isInTrialMode()) {
			// Nothing is sent when there is no due map, no user, or the user is in trial mode.
			final long id = targetMap.getId();
			// Captured before the network call so the main-thread callback can detect edits made
			// while the upload was running.
			final Date modifyDate = targetMap.getModifyDate();
			final List<CourseMap.Point> allPoints = courseMapHelper.getAllCourseMapPoints(id);
			final List<CourseMap.Waypoint> allWaypoints = courseMapHelper.getAllWaypoints(id);
			// Try to upload
			try {
				CourseMapWithPoints result;
				// An empty server id means the server has never stored this map, so it is created;
				// otherwise it is updated.
				if (TextUtils.isEmpty(targetMap.getWsId())) {
					// Case of new map
					result = wsFacade.createMap(targetMap, allPoints, allWaypoints, user);
				} else {
					// Case of modified map
					result = wsFacade.updateMap(targetMap, allPoints, allWaypoints, user);
				}
				// A null result is handled like a web-service failure, so it reaches the catch
				// block below.
				if (result == null)
					throw WsException.generic();
				
				final CourseMap resultMap = result.getMap();
				final String result_ws_id = resultMap.getWsId();
				
				// Perform result map saving
				Handler handler = new Handler(getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						final CourseMapHelper courseMapHelper = CourseMapHelper.getInstance(CourseMapUploadService.this);
						final HistoryHelper historyHelper = HistoryHelper.getInstance(CourseMapUploadService.this);
						
						// The map is re-read by its local id; if it was deleted meanwhile, the
						// result is discarded.
						final CourseMap toUpdate = courseMapHelper.getCourseMap(id);
						if (toUpdate != null) {
							// Get target map modify date
							Date targetDate = toUpdate.getModifyDate();
							// Example: if the user edits the map during the upload, the dates
							// differ, the map stays not uploaded and a later cycle sends the newer
							// version as an update, because its server id is set below.
							if (targetDate.equals(modifyDate)) {
								toUpdate.setUploaded(true);
							} 
							toUpdate.setUploadFailureDate(null);
							// Case of new course map
							if (TextUtils.isEmpty(toUpdate.getWsId())) {
								for (HistoryRecord record : historyHelper.getHistoryRecordsForCourseMap(id)) {
									record.setCourseMapWsId(result_ws_id);
									if (!TextUtils.isEmpty(record.getWsId()))
										record.setUploaded(false);
									historyHelper.updateHistoryRecord(record);
								}
							}
							// Set ws id, this is fundamental!							
							toUpdate.setWsId(result_ws_id);
							courseMapHelper.updateCourseMap(toUpdate);
							Logging.debug("Salvata mappa con ID remoto: " + result_ws_id);
						}
					}
				});
			} catch (WsException e) {
				// Both failure branches save the map on the handler thread, whereas the success
				// path saves on the main thread.
				if (e.getErrorCode() == 10) {
					// Not on server, need to upload again the map with no id
					targetMap.setWsId(null);
				} else {
					// There has been a failure, store upload failure date
					targetMap.setUploadFailureDate(new Date());
				}
				courseMapHelper.updateCourseMap(targetMap);
			}
		}
	}
	
	/**
	 * Fetches server-side map changes in doInBackground and merges them on the main thread in
	 * onPostExecute, which always sends MAPS_ALIGNED.
	 */
	private class AlignCourseMapTask extends AsyncTask<Void, Void, Page<CourseMapWithPoints>> {
		/**
		 * Set when the web service fails; sent in the completion broadcast, and null on success.
		 */
		private WsException exception;
		private final User user;
		/**
		 * The server's current timestamp is read first, so it bounds the fetched window and
		 * becomes the user's new baseline after a merge.
		 */
		private long toTimeStamp;
		
		AlignCourseMapTask(User user) {
			this.user = user;
		}

		@Override
		protected Page<CourseMapWithPoints> doInBackground(Void... params) {
			WsFacade facade = WsFacade.getInstance(CourseMapUploadService.this);
			
			Page<CourseMapWithPoints> result = null;
			try {
				// If this call throws, alignMaps is skipped and the result stays null.
				toTimeStamp = facade.getMapTimestamp(user);
				result = facade.alignMaps(user.getCourseMapsTimestamp(), toTimeStamp, user);
			} catch (WsException e) {
				exception = e;	
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Page<CourseMapWithPoints> result) {
			final CourseMapHelper helper = CourseMapHelper.getInstance(CourseMapUploadService.this);
			final HistoryHelper historyHelper = HistoryHelper.getInstance(CourseMapUploadService.this);
			final long userId = user.getId();

			// With a null result nothing is merged and the saved timestamp is left unchanged, so
			// the next alignment retries the same window.
			if (result != null) {
				for (CourseMapWithPoints mapWithPoints : result) {
					final CourseMap remoteMap = mapWithPoints.getMap();
					final String wsId = remoteMap.getWsId();
					
					final List<CourseMap.Waypoint> waypoints = mapWithPoints.getWaypoints();
					
					// Look up the local copy of this map
					CourseMap localMap = helper.getCourseMap(wsId, userId);
					
					// A server deletion removes the local copy even when it has local changes.
					if (remoteMap.isDeleted()) {
						if (localMap != null)
							helper.deleteCourseMap(localMap);
						continue;
					}
					
					final Date remoteDate = remoteMap.getModifyDate();
					// The map is skipped when the local copy has unsent changes or is newer than
					// the server's; because && binds tighter than ||, either condition on its own
					// is enough.
					Date localDate = localMap != null ? localMap.getModifyDate() : null;
					
					// Local map has been modified, should not overwrite it
					if (localMap != null && !localMap.isUploaded() || localDate != null && remoteDate != null && localDate.after(remoteDate))
						continue;
					
					final boolean isNew = localMap == null;
					if (isNew) {
						// Only create new if no such map has been locally created
						localMap = new CourseMap();
						// A remote map that is new locally is skipped when a not-yet-uploaded
						// local map with the same name exists.
						if (helper.existsWithSameNameNotUploaded(remoteMap.getName(), userId))
							continue;
					}
					
					// Update domain
					localMap.setWsId(wsId);
					localMap.setName(remoteMap.getName());
					localMap.setStartName(remoteMap.getStartName());
					localMap.setEndName(remoteMap.getEndName());
					localMap.setDistance(remoteMap.getDistance());
					// The copy now matches the server version.
					localMap.setUploaded(true);
					localMap.setGpsRecorded(remoteMap.isGpsRecorded());
					localMap.setCreationDate(remoteMap.getCreationDate());
					// If the server gives no modify date, the current time is used.
					localMap.setModifyDate(remoteDate != null ? remoteDate : new Date());
					
					// Save map
					if (isNew)
						helper.createCourseMap(localMap, userId);
					else
						helper.updateCourseMap(localMap);
					
					final long mapId = localMap.getId();
					
					// Remove previously saved points
					helper.deleteAllCourseMapPoints(mapId);
					// Points and waypoints are replaced as a whole rather than merged.
					helper.deleteAllWayPoints(mapId);
					
					// Save points
					helper.createCourseMapPointBatch(mapWithPoints.getPoints(), mapId);
					helper.createWaypointBatch(waypoints, mapId);
					
					if (isNew) {
						// Map id changed, keeping history records consistency
						for (HistoryRecord record : historyHelper.getHistoryRecordsForMap(wsId, userId)) {
							// History records that point to this server id are linked to the new
							// local row id.
							historyHelper.updateCourseMapIdForRecord(record, mapId);
						}
					}
				}
				
				// Save aligned timestamp in user
				user.setCourseMapsTimestamp(toTimeStamp);
				// The timestamp moves forward even when some maps were skipped, so later
				// alignments do not fetch those skipped maps again.
				UserHelper.getInstance(CourseMapUploadService.this).updateUser(user);
			}
			
			Intent completed = new Intent(Constants.Actions.MAPS_ALIGNED);
			// The extra is null when the fetch succeeded.
			completed.putExtra(Constants.Extras.EXCEPTION, exception);
			LocalBroadcastManager.getInstance(CourseMapUploadService.this).sendBroadcast(completed);
		}
	}
}
