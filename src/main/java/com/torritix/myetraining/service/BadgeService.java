/*
 * Keeps the user's badges in step between the local database and the web service. Bound clients
 * call the binder to test thresholds. Each newly won badge is saved as won and pending upload,
 * announced by a local BADGE_WON broadcast, and the upload handler is kicked. A HandlerThread runs
 * the upload loop: uploadNextBadge sends one pending badge and then retriggers itself at once, or
 * after 15 seconds when none is pending. Start commands run badge or general-statistics alignment
 * on a two-thread executor. The statistics task refreshes the user totals that checkTrainingBadges
 * compares, and every part reads the user ID from default shared preferences, defaulting to 0.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.BadgeHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.HistoryStatistics;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Servizio di sincronizzazione dei badge vinti dall'utente
 *
 */
public class BadgeService extends Service {

    /**
     * Interfaccia a cui vincolarsi per il controllo e l'assegnamento dei badge
     */
    public interface Binder {

        /**
         * Controlla se l'utente ha vinto dei badge relativi ai suoi allenamenti
         */
        void checkTrainingBadges();

        /**
         * Controlla se l'utente ha vinto dei badge con valore soglia indicato dai parametri
         *
         * @param type    tipo di badge da controllare
         * @param measure valore della misura da superare
         */
        void checkBadges(int type, int measure);
    }

    /**
     * Local binder
     *
     */
    private class LocalBinder extends android.os.Binder implements Binder {

        /**
         * Runs on the caller's thread and reads the user totals last stored in the database, such
         * as those written by AlignGeneralStatsTask. Only types 0, 2 and 3 are tested and other
         * types are skipped. A badge already won never fires again, so repeated calls broadcast
         * each win once.
         */
        @Override
        public void checkTrainingBadges() {
            Logging.debug("Controllo dei badge di allenamento");

            // Controlla vincita di nuovi badge
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    BadgeService.this);
            UserHelper u = UserHelper.getInstance(BadgeService.this);
            BadgeHelper b = BadgeHelper.getInstance(BadgeService.this);
            long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            User user = u.getUser(userId);
            List<Badge> badges = b.getBadges(userId);

            for (Badge badge : badges) {
                switch (badge.getType()) {
                    // Distanza totale (soglia in km)
                    case 0: {
                        int km = badge.getThreshold();

                        // The km threshold is multiplied by 1000 before comparing, so a threshold
                        // of 100 is won once the stored total distance reaches 100000.
                        if (user.getTotalDistance() >= km * 1000 && !badge.isWon()) {
                            badge.setWon(true);
                            badge.setToUpload(true);
                            b.updateBadge(badge);
                            broadcastNotifyVictory(badge);
                            // Removing then sending leaves exactly one immediate upload request
                            // queued, replacing a delayed poll if there is one. Several wins in
                            // one pass therefore start a single upload run, and that run drains
                            // them all.
                            if (uploadHandler != null) {
                                uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                                uploadHandler.sendEmptyMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                            }
                        }
                    }
                    break;
                    // Durata totale (soglia in ore)
                    case 3: {
                        // The hour threshold is multiplied by 3600, so a threshold of 10 is won
                        // once the stored total duration reaches 36000.
                        if (user.getTotalDuration() >= badge.getThreshold() * 3600
                                && !badge.isWon()) {
                            badge.setWon(true);
                            badge.setToUpload(true);
                            b.updateBadge(badge);
                            broadcastNotifyVictory(badge);
                            if (uploadHandler != null) {
                                uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                                uploadHandler.sendEmptyMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                            }
                        }
                    }
                    break;
                    // Numero di test Conconi
                    case 2: {
                        // Compared directly as a count of Conconi tests, with no scaling.
                        if (user.getTotalConconiTest() >= badge.getThreshold() && !badge.isWon()) {
                            badge.setWon(true);
                            badge.setToUpload(true);
                            b.updateBadge(badge);
                            broadcastNotifyVictory(badge);
                            if (uploadHandler != null) {
                                uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                                uploadHandler.sendEmptyMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void checkBadges(int type, int measure) {
            Logging.debug("Controllo dei badge soglia");

            // Controlla vincita di nuovi badge
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    BadgeService.this);
            BadgeHelper b = BadgeHelper.getInstance(BadgeService.this);
            long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            List<Badge> badges = b.getBadges(userId);

            for (Badge badge : badges) {
                // Any unwon badge of the given type with a threshold at or below measure is won.
                // For example, type 1 with measure 50 wins unwon type-1 badges with thresholds 10
                // and 50 but not 60. Unlike checkTrainingBadges, this needs no user record.
                if (badge.getType() == type && measure >= badge.getThreshold()
                        && !badge.isWon()) {
                    badge.setWon(true);
                    badge.setToUpload(true);
                    b.updateBadge(badge);
                    broadcastNotifyVictory(badge);
                    if (uploadHandler != null) {
                        uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                        uploadHandler.sendEmptyMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                    }
                }
            }
        }
    }

    /**
     * Handler per l'upload dei badge
     *
     */
    private class UploadBadgeHandler extends Handler {

        /**
         * Codice che indica il caricamento di alcuni badge
         */
        static final int WHAT_UPLOAD_BADGES = 1;

        /**
         * Held weakly so a queued message does not by itself keep the service reachable; once the
         * reference is cleared, messages are dropped.
         */
        private final WeakReference<BadgeService> reference;


        /**
         * Costruttore.
         *
         * @param service il servizio che gestisce l'handler
         * @param looper  il looper da utilizzare
         */
        UploadBadgeHandler(BadgeService service, Looper looper) {
            super(looper);
            reference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BadgeService service = reference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_UPLOAD_BADGES: {
                    // Runs on the uploader thread whose looper backs this handler, so the web
                    // service call in uploadNextBadge stays off the main thread.
                    service.uploadNextBadge();
                }
                break;
            }
        }
    }

    /**
     * Costante indicante il numero di thread per l'executor
     */
    private static final int N_THREADS = 2;

    /**
     * Intervallo di controllo dei badge da inviare
     */
    private static final int UPLOAD_INTERVAL = 15000;

    /**
     * Intervallo minimo tra due tentativi di invio del badge
     */
    private static final int UPLOAD_FAILURE_TIME_INTERVAL = 5 * 60 * 1000;

    /**
     * Intervallo di attesa per l'arresto dell'executor
     */
    private static final int SHUTDOWN_INTERVAL = 30000;

    /**
     * Local binder
     */
    private final IBinder localBinder;

    /**
     * Executor utilizzato per la sincronizzazione
     */
    private ExecutorService executor;

    /**
     * Thread di caricamento dei badge
     */
    private HandlerThread uploader;

    /**
     * Handler per l'upload dei badge
     */
    private Handler uploadHandler;

    /**
     * Costruttore.
     */
    public BadgeService() {
        super();

        localBinder = new LocalBinder();
        // The executor lives from construction until onDestroy. With two threads, a badge
        // alignment and a statistics alignment can run together, and further tasks wait in its
        // queue.
        executor = Executors.newFixedThreadPool(N_THREADS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service after killing it and pass a null
        // intent, which this check handles. Unknown actions only keep the service running.
        if (intent != null) {
            String action = intent.getAction();

            if (Constants.Actions.ALIGN_BADGES.equals(action)) {
                executor.execute(new AlignBadgesTask());
            } else if (Constants.Actions.ALIGN_GENERAL_HISTORY_STATS.equals(action)) {
                executor.execute(new AlignGeneralStatsTask());
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logging.verbose("Avviato servizio di sincronizzazione dei badge");

        uploader = new HandlerThread("BadgeServiceUploader");
        // The thread must be started before its looper is read for the handler.
        uploader.start();
        uploadHandler = new UploadBadgeHandler(this, uploader.getLooper());
        // The first request is sent at once, so badges left pending by earlier runs are uploaded
        // at startup.
        uploadHandler.obtainMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES).sendToTarget();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running alignment tasks. Waiting for them happens on a separate
        // thread, so onDestroy does not block the main thread for up to 30 seconds.
        executor.shutdownNow();

        new Thread() {

            @Override
            public void run() {
                try {
                    if (!executor.awaitTermination(SHUTDOWN_INTERVAL, TimeUnit.MILLISECONDS)) {
                        Logging.error("Executor non terminato!");
                    }
                } catch (InterruptedException e) {
                    // If the waiting thread is itself interrupted, shutdown is requested again and
                    // the interrupt flag is restored for that thread.
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }.start();

        if (uploader != null) {
            // quit discards queued messages, including a delayed poll, which ends the upload loop.
            uploader.quit();
        }
        Logging.info("Servizio di allineamento dei badge distrutto");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    /**
     * Esegue l'upload del prossimo badge vinto ma non caricato
     */
    private void uploadNextBadge() {
        // Handles at most one badge per call and then queues the next call, so the uploader thread
        // can process other messages between uploads.
        WsFacade webservice = WsFacade.getInstance(this);
        BadgeHelper b = BadgeHelper.getInstance(this);
        // Now minus 300000 ms, the five-minute gap the failure interval constant describes. It is
        // passed to fetchNextToUpload together with the user ID.
        long failureCutoff = new Date().getTime() - UPLOAD_FAILURE_TIME_INTERVAL;

        // Ottieni l'utente locale
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
        User user = UserHelper.getInstance(this).getUser(userId);

        // Carica il prossimo badge in attesa di upload
        Badge badge = b.fetchNextToUpload(userId, failureCutoff);
        // When nothing is pending, any queued request is replaced by one delayed 15 seconds, so
        // the thread polls instead of looping continuously.
        if (badge == null) {
            if (uploadHandler != null) {
                uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                uploadHandler.sendEmptyMessageDelayed(UploadBadgeHandler.WHAT_UPLOAD_BADGES,
                        UPLOAD_INTERVAL);
            }
        } else {
            try {
                // On success the badge leaves the pending state and its failure time is cleared.
                // On a WsException it stays pending and is stamped with the current time, which is
                // later than each cutoff computed in the next five minutes.
                webservice.winBadge(badge, user);
                badge.setToUpload(false);
                badge.setUploadFailureDate(null);
                b.updateBadge(badge);
            } catch (WsException e) {
                badge.setUploadFailureDate(new Date());
                b.updateBadge(badge);
            }

            // Retriggered at once after either outcome, so further pending badges are sent one
            // after another.
            if (uploadHandler != null) {
                uploadHandler.removeMessages(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
                uploadHandler.sendEmptyMessage(UploadBadgeHandler.WHAT_UPLOAD_BADGES);
            }
        }

    }

    /**
     * Notifica tramite un local broadcast la vincita di un nuovo badge
     *
     * @param badge il badge vinto
     */
    private void broadcastNotifyVictory(Badge badge) {
        Logging.verbose("Notifica vittoria del badge: " + badge.getLocalizedName());

        // Only receivers registered through LocalBroadcastManager in this process get it, with the
        // badge carried as the BADGE extra.
        Intent intent = new Intent(Constants.Actions.BADGE_WON);
        intent.putExtra(Constants.Extras.BADGE, badge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Task di allineamento dei badge.
     *
     */
    private class AlignBadgesTask implements Runnable {

        @Override
        public void run() {
            // Runs on the executor and mirrors the server's badge list into the local table for
            // this user. It creates or updates badges by remote ID, deletes local badges the
            // server no longer lists, then recomputes won flags.
            UserHelper u = UserHelper.getInstance(BadgeService.this);
            BadgeHelper b = BadgeHelper.getInstance(BadgeService.this);
            WsFacade webservice = WsFacade.getInstance(BadgeService.this);

            // Recupera l'ID dell'utente correntemente loggato
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    BadgeService.this);
            long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            User user = u.getUser(userId);

            if (user == null) {
                Logging.warning("Impossibile allineare i badge");
            }

            // Any exception from here on ends the task with a warning and no BADGES_ALIGNED
            // broadcast, and steps already written to the database stay written.
            try {
                // Scarica la lista dei badge dal server
                List<Badge> badges = webservice.getBadges(user);
                // The remote IDs collected here decide the deletions below. If the server returns
                // a null list, this stays empty and every local badge for the user is deleted.
                List<Long> remoteWsIds = new ArrayList<Long>();
                int inserted = 0, updated = 0, deleted = 0;

                // Inserisci o aggiorna i badge nel db locale
                if (badges != null) {
                    for (Badge badge : badges) {
                        // Salva l'ID remoto
                        remoteWsIds.add(badge.getWsId());

                        // Controlla se il badge è già presente nel db locale
                        Badge localBadge = b.findById(badge.getWsId(), userId);

                        if (localBadge == null) {
                            // Crea e inizializza un nuovo badge
                            localBadge = new Badge();
                            localBadge.setWsId(badge.getWsId());
                            inserted++;
                        } else {
                            // Aggiorna i dati
                            updated++;
                        }

                        // Inizializza o aggiorna i campi
                        localBadge.setName(badge.getName());
                        localBadge.setIconUrl(badge.getIconUrl());
                        localBadge.setDescription(badge.getDescription());
                        localBadge.setType(badge.getType());
                        localBadge.setThreshold(badge.getThreshold());

                        // Id 0 marks a badge not yet stored, so it is created for this user; any
                        // other id is updated in place.
                        if (localBadge.getId() == 0) {
                            // Salva il badge
                            b.createBadge(localBadge, userId);
                        } else {
                            // Aggiorna
                            b.updateBadge(localBadge);
                        }
                    }
                }

                // Elimina i badge nel db locale non più presenti nel db remoto
                List<Badge> localBadges = b.getBadges(userId);

                for (Badge localBadge : localBadges) {
                    if (!remoteWsIds.contains(localBadge.getWsId())) {
                        // Elimina il badge dal db locale
                        b.deleteBadge(localBadge);
                        deleted++;
                    }
                }

                // The three counters exist only for this log line.
                Logging.debug("Terminato allineamento dei badge: " + inserted + " inseriti, "
                        + updated + " aggiornati, " + deleted + " eliminati");

                // Scarica gli ID dei badge vinti
                List<Long> itemsWon = webservice.getWonBadges(user);

                // Aggiorna lo stato di vincita dei badge locali
                localBadges = b.getBadges(userId);
                // Won flags from the server list are added to local values, so a badge won
                // locally stays won while its upload is pending, and toUpload is left as it is.
                // A null list throws and is caught below.
                for (Badge badge : localBadges) {
                    // Example: a badge won locally and already uploaded (toUpload false) but
                    // missing from itemsWon becomes not won, and one listed in itemsWon becomes
                    // won whatever its local state.
                    badge.setWon(badge.isWon() && badge.isToUpload() || itemsWon.contains(badge.getWsId()));
                    b.updateBadge(badge);
                }

                // Reached only when both downloads and every database step have succeeded.
                Intent intent = new Intent(Constants.Actions.BADGES_ALIGNED);
                LocalBroadcastManager.getInstance(BadgeService.this).sendBroadcast(intent);
            } catch (Exception ex) {
                Logging.warning("Impossibile allineare i badge: " + ex.getMessage());
            }
        }
    }

    /**
     * Task di allineamento delle statistiche storiche generali
     *
     */
    private class AlignGeneralStatsTask implements Runnable {

        @Override
        public void run() {
            // Builds the user's totals as the server statistics plus every local history record
            // still marked for upload, then saves them on the user.
            WsFacade webservice = WsFacade.getInstance(BadgeService.this);
            UserHelper u = UserHelper.getInstance(BadgeService.this);
            HistoryHelper h = HistoryHelper.getInstance(BadgeService.this);

            // Recupera l'ID dell'utente correntemente loggato
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    BadgeService.this);
            long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            User user = u.getUser(userId);

            // Unlike AlignBadgesTask, a missing user stops the task here, before any network call.
            if (user == null) {
                Logging.warning("Impossibile allineare le statistiche generali");
                return;
            }

            try {
                // Scarica le statistiche generali dal server
                HistoryStatistics stats = webservice.downloadGeneralStatistics(user);
                List<HistoryRecord> historyRecords = h.fetchAllToUpload(userId);

                // Aggiorna le statistiche generali
                for (HistoryRecord record : historyRecords) {
                    // Aggiorna durata e distanza
                    stats.setTotalDuration(stats.getTotalDuration() + record.getDuration());
                    stats.setTotalDistance(stats.getTotalDistance() + record.getDistance());

                    // Aggiorna in base al tipo
                    switch (record.getType()) {
                        case 0:
                            stats.setTotalPowerMode(stats.getTotalPowerMode() + 1);
                            break;
                        case 1:
                            stats.setTotalLevelMode(stats.getTotalLevelMode() + 1);
                            break;
                        case 2:
                            stats.setTotalProgramMode(stats.getTotalProgramMode() + 1);
                            break;
                        case 3:
                            stats.setTotalCourseMap(stats.getTotalCourseMap() + 1);
                            break;
                        case 4:
                            stats.setTotalConconiTest(stats.getTotalConconiTest() + 1);
                            break;
                        case 5:
                            stats.setTotalTrainingTest(stats.getTotalTrainingTest() + 1);
                            break;
                        case 6:
                            stats.setTotalVideoCourse(stats.getTotalVideoCourse() + 1);
                            break;
                    }
                }

                // Aggiorna l'utente
                user.setTotalDuration(stats.getTotalDuration());
                user.setTotalDistance(stats.getTotalDistance());
                user.setTotalConconiTest(stats.getTotalConconiTest());
                user.setTotalCourseMaps(stats.getTotalCourseMap());
                user.setTotalLevelMode(stats.getTotalLevelMode());
                user.setTotalPowerMode(stats.getTotalPowerMode());
                user.setTotalProgramMode(stats.getTotalProgramMode());
                user.setTotalTrainingTest(stats.getTotalTrainingTest());
                user.setTotalVideoCourse(stats.getTotalVideoCourse());
                u.updateUser(user);

                // Notifica il cambiamento
                Intent intent = new Intent(Constants.Actions.GENERAL_HISTORY_STATS_ALIGNED);
                LocalBroadcastManager.getInstance(BadgeService.this).sendBroadcast(intent);

                Logging.debug("Terminato allineamento delle statistiche generali");
            } catch (Exception ex) {
                // A failure before updateUser leaves the stored user unchanged, and no
                // GENERAL_HISTORY_STATS_ALIGNED broadcast is sent.
                Logging.warning("Impossibile allineare le statistiche generali");
            }
        }
    }
}
