package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.ConconiTestEvaluator;
import com.torritix.myetraining.evaluator.CourseMapEvaluator;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.LevelModeEvaluator;
import com.torritix.myetraining.evaluator.PowerModeEvaluator;
import com.torritix.myetraining.evaluator.ProgramModeEvaluator;
import com.torritix.myetraining.evaluator.TrainingTestEvaluator;
import com.torritix.myetraining.evaluator.VideoCourseEvaluator;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service used to upload all training histories that are saved in local
 * database but that have not been uploaded in remote server yet.
 */
public class HistoryUploadService extends Service {
	
	/** Time (in milliseconds) between two upload tasks. */
	private static final long INTERVAL_UPLOAD = 10000;
	
	/** Time (in milliseconds) laid between two retries of failed uploads. */
	private static final long FAILURE_TIME_INTERVAL = 300000;
	
	/** Binder to interact with this service. */
	private final MyBinder myBinder = new MyBinder();
	
	/** Toggle used by some components to stop uploading {@link HistoryRecord}s. */
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	
	/** Helper used to manage training {@link HistoryRecord}s. */
	private HistoryHelper historyHelper;
	
	/** Handler running on the upload thread, used to upload single histories. */
	private Handler uploadHistoryHandler;
	/**
	 * Thread that backs uploadHistoryHandler, so network and database work stay off the main
	 * thread. It is quit in onDestroy().
	 */
	private HandlerThread uploadThread;
	
	/** Main-thread handler that runs the periodic tick. Its messages are removed in onDestroy(). */
	private Handler localHandler;
	
	/** True while a record is queued or being uploaded on uploadThread. */
	private final AtomicBoolean uploadQueued = new AtomicBoolean(false);
	
	/**
	 * Removes the ID of the current training history from
	 * {@link SharedPreferences}.<br/>
	 * 
	 * @param context
	 *            context used to access {@link SharedPreferences}
	 */
	public static void removeCurrentHistoryId(Context context) {
		Logging.debug("[HistoryUploadService] removing current history ID");
		// commit() writes synchronously, so a read made right after this call no longer finds the
		// ID.
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.remove(Constants.SharedPreferences.CURRENT_HISTORY_RECORD_ID)
				.commit();
	}

	/**
	 * Returns the ID of the current training history.
	 * 
	 * @param context
	 *            context used to access {@link SharedPreferences}
	 * 
	 * @return the ID of the current training history
	 */
	public static long getCurrentHistoryId(Context context) {
		// Returns 0 when no ID is saved. doUploadRecords() compares record IDs against this value.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				Constants.SharedPreferences.CURRENT_HISTORY_RECORD_ID, 0);
	}
	
	/**
	 * Saves the ID of the current training history.<br/>
	 * 
	 * @param currentHistoryId
	 *            the ID of the current training history
	 * @param context
	 *            context used to access {@link SharedPreferences}
	 */
	public static void saveCurrentHistoryId(long currentHistoryId, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(Constants.SharedPreferences.CURRENT_HISTORY_RECORD_ID, currentHistoryId)
				.commit();
		Logging.debug("[HistoryUploadService] current history ID saved");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared so that a newly created instance uploads even if an earlier instance was stopped
		// through the binder.
		stopRequested.set(false);
		// Set up components.
		historyHelper = HistoryHelper.getInstance(this);
		uploadThread = new HandlerThread("HistoryUploader");
		// The thread must be started before getLooper() is called, otherwise there is no looper to
		// bind uploadHistoryHandler to.
		uploadThread.start();
		// The periodic tick runs on the main looper and only picks the next record. The upload
		// itself is posted to uploadThread.
		localHandler = new UploadHandler(this, Looper.getMainLooper());
		uploadHistoryHandler = new UploadHistoryHandler(this, uploadThread.getLooper());
		// First tick. UploadHandler reposts itself every INTERVAL_UPLOAD from then on.
		localHandler.obtainMessage(UploadHandler.WHAT_UPLOAD_HISTORY).sendToTarget();
		Logging.verbose("HistoryUploadService creato");
	}
	
	@Override
	public void onDestroy() {
		// quit() discards upload messages still queued. Pending main-thread ticks are removed so
		// the tick stops with the service.
		localHandler.removeCallbacksAndMessages(null);
		uploadThread.quit();
		Logging.verbose("HistoryUploadService distrutto");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after a kill, and onCreate() then
		// restarts the tick.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}
	
	/**
	 * Cleans the application's database, deleting the histories marked for
	 * deletion together with their samples.
	 */
	private void cleanUp() {
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sharedPreferences == null)
			return;
		// A user ID of 0 is used when none is saved.
		Long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
		List<HistoryRecord> toCancel = historyHelper.getHistoryRecordsToDelete(userId);
		for (HistoryRecord hr : toCancel) {
			// Samples and pedaling samples are removed before the record that owns them.
			historyHelper.deleteAllSamples(hr.getId());
			historyHelper.deleteAllPedalingSamples(hr.getId());
			historyHelper.deleteHistoryRecord(hr);
		}
	}
	
	/**
	 * Uploads {@link HistoryRecord}s that have not been uploaded yet.
	 */
	private void doUploadRecords() {
		// While stopped, the callback fires once and is then cleared, so a single stop request
		// notifies only once. Nothing is fetched, but the tick keeps running.
		if (stopRequested.get()) {
			if (myBinder.interruptCallback != null) {
				myBinder.interruptCallback.onHistoryUploadServiceInterrupted();
				myBinder.interruptCallback = null;
			}
			return;
		}
		
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sharedPreferences == null)
			return;
		Long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
		
		// Cutoff five minutes (300000 ms) before now, per FAILURE_TIME_INTERVAL. For example, now
		// = 1,000,000 ms gives 700,000 ms. It is passed with the user ID to select the next
		// record.
		long failureTimeLimit = new Date().getTime() - FAILURE_TIME_INTERVAL;
		HistoryRecord hr = historyHelper.fetchNextToUpload(userId, failureTimeLimit);
		if (hr == null) {
			Logging.verbose("No more histories to upload");
		}
		else {
			Logging.verbose("Found history to upload");
			long currentHistoryId = getCurrentHistoryId(this);
			// The training that is currently being recorded is never uploaded. At most one record
			// is queued per tick.
			if (hr.getId() != currentHistoryId && uploadQueued.compareAndSet(false, true))
				uploadHistoryHandler.obtainMessage(UploadHistoryHandler.WHAT_UPLOAD_HISTORY, hr).sendToTarget();
		}
	}
	
	/**
	 * Updates the references of an already uploaded {@link HistoryRecord} on
	 * the remote server.
	 * 
	 * @param historyRecord
	 *            the {@link HistoryRecord} to operate on
	 */
	private void updateReferences(HistoryRecord historyRecord) {
		WsFacade wsFacade = WsFacade.getInstance(this);
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sharedPreferences == null)
			return;
		Long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
		User user = UserHelper.getInstance(this).getUser(userId);
		
		try {
			// On success the record is marked uploaded. On failure a failure date is stamped
			// instead, which feeds the retry cutoff in doUploadRecords().
			wsFacade.updateHistoryReferences(historyRecord, user);
			historyRecord.setUploaded(true);
			historyHelper.updateHistoryRecord(historyRecord);
		} catch (WsException wse) {
			wse.printStackTrace();
			historyRecord.setUploadFailureDate(new Date());
			historyHelper.updateHistoryRecord(historyRecord);
		}
	}
	
	/**
	 * Evaluates an {@link HistoryRecord} from its stored samples and saves the
	 * result.
	 * 
	 * @param historyRecord
	 *            the {@link HistoryRecord} to operate on
	 * @param user
	 *            the logged User
	 */
	private void lateEvaluation(HistoryRecord historyRecord, User user) {
		Evaluator evaluator = null;
		// Type codes 0 to 6 each have an evaluator. Any other type, including 7 (pedaling), gets
		// none and is left as it is.
		int type = historyRecord.getType();
		switch (type) {
			case 0:
				evaluator = new PowerModeEvaluator(historyRecord, user, this);
				break;
			case 1:
				evaluator = new LevelModeEvaluator(historyRecord, user, this);
				break;
			case 2:
				evaluator = new ProgramModeEvaluator(historyRecord, user, this);
				break;
			case 3:
				evaluator = new CourseMapEvaluator(historyRecord, user, this);
				break;
			case 4:
				evaluator = new ConconiTestEvaluator(historyRecord, user, this);
				break;
			case 5:
				evaluator = new TrainingTestEvaluator(historyRecord, user, this);
				break;
			case 6:
				evaluator = new VideoCourseEvaluator(historyRecord, user, this);
				break;
		}
		if (evaluator != null) {
			// If loading samples or evaluating throws, the record is not saved, so its stored
			// values stay unchanged.
			try {
				evaluator.setSamples(historyHelper.getSamples(historyRecord.getId()));
				evaluator.evaluate();
				historyHelper.updateHistoryRecord(historyRecord);
			} catch (Exception ce) {}
		}
	}
	
	/**
	 * Uploads an {@link HistoryRecord} on remote server.
	 * 
	 * @param historyRecord
	 *            the {@link HistoryRecord} to operate on
	 * @param user
	 *            the logged User
	 */
	private void uploadRecord(HistoryRecord historyRecord, User user) {
		try {
			WsFacade wsFacade = WsFacade.getInstance(this);
			long hrId = historyRecord.getId();
			List<HistoryRecord.Sample> samples = historyHelper.getSamples(hrId);
			List<HistoryRecord.HrZone> hrZones = historyHelper.getHrZones(hrId);
			List<HistoryRecord.PowerZone> powerZones = historyHelper.getPowerZones(hrId);
			
			String wsId;
			// Type 7 uploads pedaling package data instead of samples and zones. Samples and zones
			// are still loaded for every type.
			if (historyRecord.getType() == 7) {
				wsId = wsFacade.uploadPedalingHistory(historyRecord, historyHelper.getPedalingPackageData(hrId), user);
			}
			else 
				wsId = wsFacade.uploadHistory(historyRecord, samples, hrZones, powerZones, user);
			
			// Storing the server ID makes later passes take the updateReferences() path instead of
			// uploading again.
			historyRecord.setWsId(wsId);
			Logging.debug("---> [HistoryUploadService] got history ID " + wsId);
			historyRecord.setUploaded(true);
			historyHelper.updateHistoryRecord(historyRecord);
			Logging.info("Caricata voce di storico, ottenuto id: " + wsId);
		} catch (WsException wse) {
			wse.printStackTrace();
			// Same failure handling as updateReferences(): the date drives the retry cutoff.
			historyRecord.setUploadFailureDate(new Date());
			historyHelper.updateHistoryRecord(historyRecord);
		}
	}
	
	/**
	 * Specialized {@link Handler} for managing intensive operations on training
	 * histories.
	 */
	private static class UploadHistoryHandler extends Handler {
		
		/** Code for triggering a new upload operation. */
		static final int WHAT_UPLOAD_HISTORY = 0;
		
		/** Reference to the {@link HistoryUploadService}. */
		private WeakReference<HistoryUploadService> reference;

		/**
		 * Default constructor.
		 * 
		 * @param service
		 *            reference to the {@link HistoryUploadService}
		 * @param looper
		 *            a {@link Looper} object for putting this handler on a
		 *            background thread
		 */
		UploadHistoryHandler(HistoryUploadService service, Looper looper) {
			super(looper);
			reference = new WeakReference<HistoryUploadService>(service);
		}

		@Override
		public void dispatchMessage(Message msg) {
			try {
				super.dispatchMessage(msg);
			} finally {
				HistoryUploadService service = reference.get();
				if (service != null) service.uploadQueued.set(false);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			HistoryUploadService service = reference.get();
			if (service == null) return;
			if (msg.what == WHAT_UPLOAD_HISTORY) {
				HistoryRecord historyRecord = (HistoryRecord) msg.obj;
				SharedPreferences sharedPreferences = null;
				try {
					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sharedPreferences == null)
					return;
				Long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
				User user = UserHelper.getInstance(service).getUser(userId);
				// Without a logged user nothing is sent, and the record stays not uploaded.
				if (user == null) return;
				// A non-empty server ID means the record already exists remotely, so only its
				// references are updated.
				if (!TextUtils.isEmpty(historyRecord.getWsId())) {
					service.updateReferences(historyRecord);
				}
				else {
					// A duration of 0 marks a record that was never evaluated. It is evaluated
					// here before upload.
					if (historyRecord.getDuration() == 0)
						service.lateEvaluation(historyRecord, user);
					HistoryHelper historyHelper = HistoryHelper.getInstance(service);
					int nSamples = historyHelper.getSamples(historyRecord.getId()).size();
					int nPedalingSamples = historyHelper.getPedalingPackageData(historyRecord.getId()).size();
					// Records with neither samples nor pedaling data are deleted locally rather
					// than uploaded.
					if (nSamples == 0 && nPedalingSamples == 0) {
						historyHelper.deleteHistoryRecord(historyRecord);
					}
					else
						service.uploadRecord(historyRecord, user);
				}
			}
		}

	}
	
	/**
	 * Specialized {@link Handler} for managing low priority operations that can
	 * be performed decently on main thread.
	 */
	private static class UploadHandler extends Handler {
		
		/** Code for triggering a new upload operation. */
		static final int WHAT_UPLOAD_HISTORY = 0;
		
		/** Reference to the {@link HistoryUploadService}. */
		private WeakReference<HistoryUploadService> reference;

		/**
		 * Default constructor.
		 * 
		 * @param service
		 *            reference to the {@link HistoryUploadService}
		 * @param looper
		 *            a {@link Looper} object for putting this handler on
		 *            main thread
		 */
		UploadHandler(HistoryUploadService service, Looper looper) {
			super(looper);
			reference = new WeakReference<HistoryUploadService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			HistoryUploadService service = reference.get();
			if (service == null) return;
			if (msg.what == WHAT_UPLOAD_HISTORY) {
				// Drops any other pending tick (0 equals WHAT_UPLOAD_HISTORY), so at most one
				// delayed tick is queued at a time.
				removeMessages(WHAT_UPLOAD_HISTORY);
				service.doUploadRecords();
				// cleanUp() runs on every tick, even while uploading is stopped.
				service.cleanUp();
				// Next tick after INTERVAL_UPLOAD (10000 ms, ten seconds).
				sendMessageDelayed(obtainMessage(WHAT_UPLOAD_HISTORY), INTERVAL_UPLOAD);
			}
		}
		
	}
	
	/**
	 * Callback to notify State objects that the service has been requested to
	 * stop uploading {@link HistoryRecord}s.
	 */
	public interface OnInterruptCallback {
		
		/**
		 * Notifies the Object that the {@link HistoryUploadService} has been
		 * interrupted.
		 */
		public void onHistoryUploadServiceInterrupted();
		
	}
	
	/**
	 * {@link Binder} for accessing the {@link HistoryUploadService} and
	 * requesting it to pause current operations.
	 */
	public class MyBinder extends Binder {
		
		/**
		 * Set from the binder caller and read and cleared on the main thread by doUploadRecords().
		 */
		private OnInterruptCallback interruptCallback;
		
		/**
		 * Requests the service to stop uploading {@link HistoryRecord}s.
		 * 
		 * @param callback
		 *            {@link OnInterruptCallback} that will be notified when
		 *            service interruption has been successful
		 */
		public void stopRegularSchedule(OnInterruptCallback callback) {
			this.interruptCallback = callback;
			Logging.verbose("Requested to pause upload service");
			// The callback is assigned before the flag is set, so the tick that sees the flag also
			// finds the callback. That can be up to ten seconds later, and a record already queued
			// on uploadThread is still uploaded.
			stopRequested.set(true);
		}
		
		/**
		 * Requests the service to continue uploading {@link HistoryRecord}s.
		 */
		public void restartReguarSchedule() {
			Logging.verbose("Requested to restart upload service");
			// No new message is needed to resume, because the tick kept running while stopped.
			stopRequested.set(false);
		}
		
	} // ~ MyBinder

}
