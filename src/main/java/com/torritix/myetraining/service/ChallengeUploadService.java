/*
 * Runs a background loop that, every five seconds, uploads at most one pending challenge result
 * for the user whose id is stored in the default shared preferences. On the align action it also
 * downloads received challenges and stores the new ones locally. onCreate starts a HandlerThread
 * and posts the first upload message; UploadHandler calls upload and re-posts itself, so the loop
 * lasts until the thread quits or the service is collected. Alignment runs in AlignChallengesTask:
 * the web call happens off the main thread, while the local writes, the user's new challenge
 * timestamp and the result broadcast happen in onPostExecute.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class ChallengeUploadService extends Service {

    private static final long INTERVAL = 1000 * 5L;
    /**
     * Five minutes, 300,000 ms, subtracted from the current time to form the cutoff passed to
     * fetchNextToUpload.
     */
    private static final long FAILURE_TIME_INTERVAL = 1000 * 60 * 5L;

    private HandlerThread uploader;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent; that case, like
        // any other action, does nothing here, because onCreate has already started the upload
        // loop.
        if (intent != null) {
            String action = intent.getAction();
            if (Constants.Actions.ALIGN_CHALLENGES.equals(action)) {
                android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                long userId = p.getLong(Constants.SharedPreferences.USER_ID, 0L);
                UserHelper uh = UserHelper.getInstance(this);
                User currentUser = uh.getUser(userId);
                if (currentUser != null) {
                    long fromTimestamp = currentUser.getChallengesTimestamp();
                    new AlignChallengesTask(fromTimestamp, currentUser).execute();
                }
            }
        }
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The looper thread keeps the upload loop's network and database work off the main thread,
		// and sending the first message here starts the loop without waiting for a start command.
		uploader = new HandlerThread("ChallengeUploader");
		uploader.start();
        Looper looper = uploader.getLooper();
        UploadHandler handler = new UploadHandler(this, looper);
        Message msg = handler.obtainMessage(UploadHandler.WHAT_UPLOAD);
        msg.sendToTarget();
	}

	@Override
	public void onDestroy() {
        try {
            // Quitting drops the queued upload message, which ends the loop; any exception from
            // quitting is ignored.
            uploader.quit();
        } catch (Exception e) {

        }
		super.onDestroy();
	}

    private void upload() {
        ChallengeHelper ch = ChallengeHelper.getInstance(this);
        WsFacade wsFacade = WsFacade.getInstance(this);
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        long userId = p.getLong(Constants.SharedPreferences.USER_ID, 0L);
        UserHelper uh = UserHelper.getInstance(this);
        User currentUser = uh.getUser(userId);
        Long now = new Date().getTime();
        // The cutoff is now minus five minutes, e.g. at 12:00:00 it is 11:55:00.
        Challenge toUpload = ch.fetchNextToUpload(userId, now - FAILURE_TIME_INTERVAL);
        boolean upload = toUpload != null && currentUser != null;
        // Users in trial mode never upload, so their pending challenges stay in the table
        // untouched.
        if (upload && !currentUser.isInTrialMode()) {
            try {
                wsFacade.uploadChallengeResult(toUpload, currentUser);
                toUpload.setToUpload(false);
                ch.deleteChallenge(toUpload);
            }
            catch (WsException ex) {
                // Stamping the failure date and saving keeps the challenge queued, with a record
                // of when the last attempt failed.
                toUpload.setUploadFailureDate(new Date());
                toUpload.setToUpload(true);
                ch.updateChallenge(toUpload);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages don't keep the service alive;
     * once the service is gone the message is dropped and no new one is scheduled.
     */
    private static class UploadHandler extends Handler {
        public static final int WHAT_UPLOAD = 1;

        private final WeakReference<ChallengeUploadService> ref;

        UploadHandler(ChallengeUploadService service, Looper looper) {
            super(looper);
            ref = new WeakReference<ChallengeUploadService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ChallengeUploadService service = ref.get();
            if (service == null)
                return;
            switch (msg.what) {
                case WHAT_UPLOAD: {
                    service.upload();
                    // Rescheduling happens after every pass, whether the upload succeeded, failed
                    // or was skipped.
                    sendMessageDelayed(obtainMessage(WHAT_UPLOAD), INTERVAL);
                    break;
                }
            }
        }
    }

    private class AlignChallengesTask extends AsyncTask<Void, Void, List<Challenge>> {
        private final long fromTimestamp;
        private final User user;
        private WsException exception;

        public AlignChallengesTask(long fromTimestamp, User user) {
            this.user = user;
            this.fromTimestamp = fromTimestamp;
        }

        @Override
        protected void onPreExecute() {
            Logging.debug("Starting challenge alignment");
        }

        @Override
        protected List<Challenge> doInBackground(Void... voids) {
            WsFacade wsFacade = WsFacade.getInstance(ChallengeUploadService.this);
            List<Challenge> aligned = null;
            try {
                aligned = wsFacade.alignReceivedChallenges(fromTimestamp, user);
            } catch (WsException e) {
                // The exception is kept so that onPostExecute can forward it in the broadcast; the
                // returned list stays null.
                exception = e;
            }
            return aligned;
        }

        @Override
        protected void onPostExecute(List<Challenge> challenges) {
            ChallengeHelper ch = ChallengeHelper.getInstance(ChallengeUploadService.this);
            boolean thereAreNewChallenges = false;
            // On failure the list is null, so nothing is stored and the user's timestamp is
            // unchanged, but the broadcast is still sent, carrying the exception.
            if (challenges != null) {
                long maxFound = this.fromTimestamp;
                for (Challenge challenge : challenges) {
                    long wsId = challenge.getWsId();
                    long userId = this.user.getId();
                    Challenge stored = ch.findByWsId(wsId, userId);
                    // Challenges already stored under the same web-service id for this user are
                    // skipped, so repeated alignments don't duplicate rows.
                    if (stored == null) {
                        // An expired new challenge is recorded as lost and queued for upload with
                        // no failure date, so the upload loop can send it on a following pass.
                        if (challenge.hasExpired()) {
                            challenge.setWon(false);
                            challenge.setToUpload(true);
                            challenge.setUploadFailureDate(null);
                        }
                        Date chalLaunch = challenge.getChallengeLaunchDate();
                        if (chalLaunch != null) {
                            long launchStamp = chalLaunch.getTime();
                            // maxFound keeps the latest launch time among new challenges, e.g.
                            // starting from 1000 with launches 1500 and 1200 it ends at 1500;
                            // challenges without a launch date don't move it.
                            if (launchStamp > maxFound)
                                maxFound = launchStamp;
                        }
                        ch.createChallenge(challenge, userId);
                    }
                    // This test covers every challenge in the list, stored or not, so one with no
                    // refusal value sets the flag even if it was already saved.
                    if (challenge.isRefused() == null)
                        thereAreNewChallenges = true;
                }
                user.setChallengesTimestamp(maxFound);
                UserHelper.getInstance(ChallengeUploadService.this).updateUser(user);
            }
            Intent broadcast = new Intent(Constants.Actions.CHALLENGES_ALIGNED);
            broadcast.putExtra(Constants.Extras.NEW_CHALLENGES_FOUND, thereAreNewChallenges);
            broadcast.putExtra(Constants.Extras.EXCEPTION, exception);
            LocalBroadcastManager.getInstance(ChallengeUploadService.this).sendBroadcast(broadcast);
        }
    }

}
