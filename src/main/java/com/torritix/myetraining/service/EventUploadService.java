/*
 * Uploads locally stored events to the web service one at a time. MainHandler runs on the main
 * thread; it checks for the next event at each start command and then every 30 seconds, and passes
 * the event to UploadHandler on a background thread. That handler uploads the event and deletes it
 * locally only on success. The volatile uploadInProgress flag is set on the main thread and
 * cleared on the worker, so a second event is not queued while one is still in flight.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

public class EventUploadService extends Service {
	/**
	 * 30 * 1000 = 30000 ms between checks.
	 */
	private static final long INTERVAL_UPLOAD = 30 * 1000;
	private HandlerThread uploadThread;
	private MainHandler mainHandler;
	private UploadHandler uploadHandler;
	/** Set while an event is queued or being uploaded on the background thread */
	private volatile boolean uploadInProgress;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Creating service thread
		uploadThread = new HandlerThread("EventUploader");
		uploadThread.start();
		
		uploadHandler = new UploadHandler(this, uploadThread.getLooper());
		mainHandler = new MainHandler(this, getMainLooper());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command triggers an immediate check; MainHandler removes any other pending
		// checks, so repeated starts do not multiply the polling.
		mainHandler.obtainMessage(MainHandler.WHAT_UPLOAD_NEXT).sendToTarget();
        return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Polling stops; quitting the thread discards an upload that was queued but not started,
		// and that event stays stored.
		mainHandler.removeMessages(MainHandler.WHAT_UPLOAD_NEXT);
		uploadThread.quit();
		super.onDestroy();
	}
	
	private static class MainHandler extends Handler {
		/** Request a check for the next event to upload */
		static final int WHAT_UPLOAD_NEXT = 0;
		private final WeakReference<EventUploadService> selfRef;
		
		MainHandler(EventUploadService self, Looper looper) {
			super(looper);
			selfRef = new WeakReference<EventUploadService>(self);
		}

		@Override
		public void handleMessage(Message msg) {
			EventUploadService self = selfRef.get();
			if (self == null)
				return;
			
			switch (msg.what) {
			case WHAT_UPLOAD_NEXT:
				Logging.debug("Checking for events to upload");
				// Remove pending messages
				removeMessages(WHAT_UPLOAD_NEXT);
				self.uploadNext();
				
				sendMessageDelayed(obtainMessage(WHAT_UPLOAD_NEXT), INTERVAL_UPLOAD);
				break;
			}
		}
	}
	
	private void uploadNext() {
		// Returns early while an upload is running; the next scheduled check tries again.
		if (uploadInProgress)
			return;
		// Retrieve next event
		Event event = EventHelper.getInstance(this).getNextToUpload();
		if (event != null) {
			Logging.verbose("Found event to upload, type " + event.getType());
			Message msg = uploadHandler.obtainMessage(UploadHandler.WHAT_UPLOAD);
			msg.obj = event;
			// The flag is set before sending, so a check that arrives before the worker picks up
			// the message already sees it.
			uploadInProgress = true;
			msg.sendToTarget();
		} else {
			Logging.verbose("No more events to upload");
		}
	}
	
	private void upload(Event evt) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to 0 when preferences are unavailable or no id is stored.
		final long currentId = preferences != null ? preferences.getLong(Constants.SharedPreferences.USER_ID, 0) : 0;
		final User currentUser = UserHelper.getInstance(this).getUser(currentId);
		try {
			WsFacade.getInstance(this).upload(evt, currentUser);
			// The event is deleted only when the upload returns without throwing; on failure it
			// stays stored and is retried by a later check.
			EventHelper.getInstance(this).delete(evt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally, so a failed upload does not block later ones.
			uploadInProgress = false;
		}
	}
	
	private static class UploadHandler extends Handler {
		/** Upload the event carried by the message */
		static final int WHAT_UPLOAD = 0;
		private final WeakReference<EventUploadService> selfRef; 

		UploadHandler(EventUploadService self, Looper looper) {
			super(looper);
			this.selfRef = new WeakReference<EventUploadService>(self);
		}

		@Override
		public void handleMessage(Message msg) {
			EventUploadService self = selfRef.get();
			if (self == null)
				return;
			
			switch (msg.what) {
			case WHAT_UPLOAD:
				self.upload((Event) msg.obj);
				break;
			}
		}
	}
}
