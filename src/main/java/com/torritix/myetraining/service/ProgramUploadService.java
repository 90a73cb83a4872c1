/*
 * Keeps the user's workout programs in sync with the web service in two directions. A
 * HandlerThread loop calls upload every 15 seconds to push one pending local program, then applies
 * the server's answer on the main thread. An ALIGN_PROGRAMS start command runs AlignProgramsTask,
 * which downloads the programs changed since the user's stored timestamp, merges them into the
 * local tables and announces the result with a PROGRAMS_ALIGNED broadcast. Both paths share the
 * local program and history tables through the helper singletons.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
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
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Program.Segment;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.network.ws.WsFacade.ProgramWithSegments;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Service that sends post requests for programs uploading when program table is not empty.
 */

public class ProgramUploadService extends Service {
	private static final long INTERVAL = 15 * 1000;
	/**
	 * Five minutes (300,000 ms); upload passes now minus this value to fetchNextToUpload as a
	 * cutoff, and failed uploads below are stamped with the current time.
	 */
	private static final long FAILURE_TIME_INTERVAL = 5 * 60 * 1000;
	private HandlerThread handlerThread;

	@Override
	public void onCreate() {
		super.onCreate();

		handlerThread = new HandlerThread("ProgramUploadService");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		// The first upload runs immediately on the handler thread; each run then schedules the
		// next one INTERVAL (15 s) after it finishes.
		new UploadHandler(this, looper) //
				.obtainMessage(UploadHandler.WHAT_UPLOAD) //
				.sendToTarget();

		Logging.verbose("Program upload service started");
	}

	@Override
	public void onDestroy() {
		try {
			handlerThread.quit();
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int arg1, final int arg2) {

		// A null intent, as on a sticky restart, or any other action only keeps the service
		// running; alignment needs a stored user that can be loaded.
		if (intent != null && Constants.Actions.ALIGN_PROGRAMS.equals(intent.getAction())) {
			long userId = PreferenceManager.getDefaultSharedPreferences(this) //
					.getLong(Constants.SharedPreferences.USER_ID, 0);

			User user = UserHelper.getInstance(this).getUser(userId);
			if (user != null) {
				new AlignProgramsTask(user).execute();
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private static class UploadHandler extends Handler {

		static final int WHAT_UPLOAD = 1;

		private final WeakReference<ProgramUploadService> reference;

		UploadHandler(final ProgramUploadService service, Looper looper) {
			super(looper);
			reference = new WeakReference<ProgramUploadService>(service);
		}

		@Override
		public void handleMessage(Message msg) {

			ProgramUploadService service = reference.get();
			if (service == null)
				return;

			if (WHAT_UPLOAD == msg.what) {
				service.upload();
				// No removeMessages here, so each delivered message queues exactly one successor.
				sendMessageDelayed(obtainMessage(WHAT_UPLOAD), INTERVAL);
			}
		}
	}

	private class AlignProgramsTask extends AsyncTask<Void, Void, Page<ProgramWithSegments>> {

		private long toTimeStamp;
		private final User user;
		private WsException exception;

		AlignProgramsTask(User user) {
			this.user = user;
		}

		@Override
		protected Page<ProgramWithSegments> doInBackground(Void... params) {

			WsFacade wsFacade = WsFacade.getInstance(ProgramUploadService.this);
			Page<ProgramWithSegments> page = null;
			try {
				// Arguments are evaluated left to right: the stored timestamp is read, then the
				// server's current timestamp is fetched and kept in toTimeStamp, and only then is
				// alignPrograms called. If either call throws, page stays null and the exception
				// is kept for onPostExecute.
				page = wsFacade.alignPrograms(user.getProgramsTimestamp(),
						toTimeStamp = wsFacade.getProgramTimestamp(user), user);
			} catch (WsException e) {
				exception = e;
			}

			return page;
		}

		@Override
		protected void onPostExecute(Page<ProgramWithSegments> result) {

			ProgramHelper programHelper = ProgramHelper.getInstance(ProgramUploadService.this);
			HistoryHelper historyHelper = HistoryHelper.getInstance(ProgramUploadService.this);
			long userId = user.getId();

			if (result != null) {

				for (ProgramWithSegments resultItem : result) {
					Program program = resultItem.getProgram();
					String wsId = program.getWsId();
					List<Segment> segmentList = resultItem.getSegments();
					Program localProgram = programHelper.getProgram(wsId, userId);

					// A program deleted on the server is removed locally if present and otherwise
					// ignored.
					if (program.isDeleted()) {
						if (localProgram != null) {
							programHelper.deleteProgram(localProgram);
						}
						continue;
					}

					Date remoteModifDate = program.getModifyDate();
					Date localModifDate = null;
					if (localProgram != null)
						localModifDate = localProgram.getModifyDate();

					// A local program with changes not yet uploaded wins over the server copy;
					// upload will send it later.
					if (localProgram != null && !localProgram.isUploaded()) {
						// C'è un conflitto di modifica. Il client ha dati non ancora
						// sincronizzati.
						continue;
					}

					// Only a strictly later local date wins; with equal dates, or with either date
					// missing, the server copy overwrites the local one.
					if (localModifDate != null && remoteModifDate != null
							&& localModifDate.after(remoteModifDate)) {
						// Il client ha una versione del programma più recente del server.
						continue;
					}

					// A new program whose name matches a not-uploaded local one is not saved.
					if (localProgram == null
							&& programHelper.existsWithSameNameNotUploaded(program.getName(), userId))
						continue;

					boolean isNew = false;
					if (null == localProgram) {
						isNew = true;
						localProgram = new Program();
					}

					localProgram.setWsId(wsId);
					localProgram.setName(program.getName());
					localProgram.setTotalWork(program.getTotalWork());
					localProgram.setTotalMinutes(program.getTotalMinutes());
					// Marked uploaded because the data now matches the server, so upload will not
					// send it back.
					localProgram.setUploaded(true);
					localProgram.setType(program.getType());
					localProgram.setFolder(program.getFolder());
					if (remoteModifDate != null) {
						localProgram.setModifyDate(remoteModifDate);
					} else {
						// With no remote modify date the current time is used, so later date
						// comparisons never see null for this program.
						localProgram.setModifyDate(new Date());
					}

					if (isNew) {
						programHelper.createProgram(localProgram, userId);
					} else {
						programHelper.updateProgram(localProgram);
					}

					long localId = localProgram.getId();
					// Segments are replaced wholesale rather than merged, so the local segment
					// list always equals the server's list.
					programHelper.deleteAllSegments(localId);
					programHelper.createSegmentBatch(segmentList, localId);

					// Aggiorna le storie senza programId
					if (isNew) {
						// History records saved before the program existed locally are found by
						// the remote id and linked to the new local id.
						List<HistoryRecord> historyRecordsForProgram = historyHelper
								.getHistoryRecordsForProgram(wsId, userId);
						for (HistoryRecord hr : historyRecordsForProgram) {
							historyHelper.updateProgramIdForRecord(hr, localId);
						}
					}

				}
				// Saved only when a page arrived, so after a failure the next alignment asks again
				// from the old timestamp.
				user.setProgramsTimestamp(toTimeStamp);
				UserHelper.getInstance(ProgramUploadService.this).updateUser(user);
			}

			if (exception == null) {
				long nrLocalPrograms = programHelper.countPrograms(userId);
				// Seeds the program table only when the call succeeded, brought nothing and the
				// user has no programs at all.
				if ((result == null || result.isEmpty()) && nrLocalPrograms == 0) {
					DatabaseFacade.getInstance(ProgramUploadService.this)
							.initializeProgramTable(user);
				}
			}
			// Sent whether alignment succeeded or not, so listeners must not treat it as success.
			Intent intent = new Intent(Constants.Actions.PROGRAMS_ALIGNED);
			LocalBroadcastManager.getInstance(ProgramUploadService.this).sendBroadcast(intent);
		}
	}

	/**
	 * Invia al server il prossimo programma non ancora caricato.
	 */
	private void upload() {
		long userId = PreferenceManager.getDefaultSharedPreferences(this)
				.getLong(Constants.SharedPreferences.USER_ID, 0);

		User user = UserHelper.getInstance(this).getUser(userId);

		WsFacade wsFacade = WsFacade.getInstance(this);
		ProgramHelper programHelper = ProgramHelper.getInstance(this);

		long timeLimit = new Date().getTime() - FAILURE_TIME_INTERVAL;
		// Null when nothing is pending, which ends this run without any network call.
		final Program program = programHelper.fetchNextToUpload(userId, timeLimit);

		if (program != null && user != null) {
			if (!user.isInTrialMode()) {
				final long id = program.getId();
				ProgramWithSegments ps;
				final Date modifyDate = program.getModifyDate();
				List<Segment> allSegments = programHelper.getAllSegments(id);

				try {
					// An empty remote id means the server does not know the program yet, so it is
					// created; otherwise the existing remote program is updated.
					if (TextUtils.isEmpty(program.getWsId())) {
						ps = wsFacade.createProgram(program, allSegments, user);
					} else {
						ps = wsFacade.updateProgram(program, allSegments, user);
					}

					// A null reply is treated like a web-service error, so the failure branch
					// below records it.
					if (null == ps)
						throw WsException.generic();

					final String wsId = ps.getProgram().getWsId();

					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {

							ProgramHelper programHelper = ProgramHelper
									.getInstance(ProgramUploadService.this);
							HistoryHelper historyHelper = HistoryHelper
									.getInstance(ProgramUploadService.this);

							Program localProgram = programHelper.getProgram(id);
							if (null != localProgram) {
								// Marked uploaded only if the program was not edited during the
								// call; a newer edit keeps it pending for the next run.
								if (localProgram.getModifyDate().equals(modifyDate)) {
									localProgram.setUploaded(true);
								}
								localProgram.setUploadFailureDate(null);

								// Only on first creation, when the local row still has no remote
								// id: its history records get the new remote program id, and those
								// already on the server are flagged for re-upload.
								if (TextUtils.isEmpty(localProgram.getWsId())) {

									List<HistoryRecord> hrList = historyHelper
											.getHistoryRecordsForProgram(id);
									for (HistoryRecord hr : hrList) {
										hr.setProgramWsId(wsId);
										if (!TextUtils.isEmpty(hr.getWsId())) {
											hr.setUploaded(false);
										}
										historyHelper.updateHistoryRecord(hr);
									}
								}
								localProgram.setWsId(wsId);
								programHelper.updateProgram(localProgram);
								Logging.debug("Salvato programma con ID remoto: " + wsId);
							}
						}
					});

				} catch (WsException e) {
					final WsException error = e;
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ProgramHelper programHelper = ProgramHelper
									.getInstance(ProgramUploadService.this);
							Program localProgram = programHelper.getProgram(id);
							if (null != localProgram) {
								// Error code 10 clears the remote id, so the next attempt creates
								// the program again instead of updating it; any other error stamps
								// the failure time used with the five-minute cutoff.
								if (error.getErrorCode() == 10) {
									localProgram.setWsId(null);
								} else {
									localProgram.setUploadFailureDate(new Date());
								}
								programHelper.updateProgram(localProgram);
							}
						}
					});
				}
			}
		}
	};

}
