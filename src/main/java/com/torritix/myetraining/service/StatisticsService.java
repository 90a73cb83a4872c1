/*
 * Uploads the current user's pending statistics to the server at once, then every ten minutes
 * while the service lives. A background HandlerThread runs StatisticsHandler, which checks
 * connectivity, calls sendStatistics and reschedules itself, so the uploads happen off the main
 * thread. Each successful upload is reported to MainHandler on the main looper, which writes the
 * result to the local database: it either stores the global statistics as sent or deletes an
 * uploaded row. Both handlers hold the service weakly, so a message that arrives after the service
 * is gone is dropped.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.Connectivity;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.List;

public class StatisticsService extends Service {

    /** Thread dedicato all'invio delle statistiche. */
    private HandlerThread statisticsThread;

    /** Intervallo di tempo di invio delle statistiche (Ogni 10 minuti). */
    private final static long INTERVAL_SEND_STATISTICS = 1000 * 60 * 10;

    /** Gestore del thread principale dell'applicazione. */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Started first because getLooper returns null for a thread that has not started; the
        // handler built on that looper keeps every upload off the main thread.
        statisticsThread = new HandlerThread("StatisticsThread");
        statisticsThread.start();

        final StatisticsHandler handler = new StatisticsHandler(this,
                statisticsThread.getLooper());
        // Database updates from the uploads are posted here and applied on the main thread, in the
        // order the uploads succeeded.
        mainHandler = new MainHandler(this, getMainLooper());

        Logging.info("Servizio di invio statistiche avviato");

        // Le statistiche vengono inviate immediatamente.
        handler.sendMessage(handler.obtainMessage(StatisticsHandler.WHAT_SEND_STATISTICS));
    }

    @Override
    public void onDestroy() {
        Logging.info("Servizio di invio statistiche distrutto");

        // Quitting the looper discards queued messages, including the pending ten-minute resend,
        // so the periodic cycle ends with the service.
        statisticsThread.quit();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Starting the service again queues nothing extra, because the only send loop is the one
        // begun in onCreate; if the system kills and recreates the service, onCreate runs again
        // and sends at once.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /** Invia al server le statistiche non ancora sincronizzate dell'utente corrente. */
    private void sendStatistics() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a stored user id the lookups use 0; if either the user or the statistics come
        // back null, nothing is sent, but the handler still reschedules the next attempt.
        final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
        final User user = UserHelper.getInstance(this).getUser(userId);
        final Statistics globalStatistics = StatisticsHelper.getInstance(this).getStatistics(userId);
        if (user == null || globalStatistics == null) {
            return;
        }

        final WsFacade wsFacade = WsFacade.getInstance(this);

        // Invio le informazioni generali.
        if (!globalStatistics.isSent()
                && !TextUtils.isEmpty(globalStatistics.getTrainerName())) {
            // Invia le informazioni complessive al server. Se l'invio va a buon fine, queste
            // vengono aggiornate nel database locale. Nel caso l'invio generasse un'eccezione,
            // si prosegue con l'invio delle statistiche delle singole attività.
            try {
                // The SDK level is stored as the version before the upload is attempted, so it is
                // set on the object even if the upload then fails.
                globalStatistics.setVersion(Integer.toString(Build.VERSION.SDK_INT));

                wsFacade.uploadStatistics(globalStatistics, user);

                // Reached only if the upload did not throw; the same object is then handed to the
                // main thread, which persists it.
                globalStatistics.setSent(true);

                // Aggiorno le statistiche globali.
                final Message message = mainHandler.obtainMessage(
                        MainHandler.WHAT_UPDATE_STATISTICS);
                message.obj = globalStatistics;
                message.sendToTarget();
            } catch (final WsException exception) {
                exception.printStackTrace();
            }
        }

        // Prendo tutte le statistiche relative alle attività non sincronizzate.
        final String deviceUuid = globalStatistics.getDeviceUuid();
        // The device UUID is taken from the global statistics whether or not their own upload
        // succeeded, so rows are still sent after a global failure.
        final List<Statistics.Row> rows = StatisticsHelper.getInstance(this)
                .getStatisticRowsToSend(userId);
        boolean rowSent;
        for (final Statistics.Row row : rows) {
            // Reset for each row so that one failed upload neither stops the loop nor deletes that
            // row; only a row whose upload succeeded is removed locally.
            rowSent = false;

            try {
                wsFacade.uploadStatisticRow(row, user, deviceUuid);

                rowSent = true;
            } catch (final WsException exception) {
                exception.printStackTrace();
            }

            if (rowSent) {
                // The deletion is posted to the main thread rather than done here, so every local
                // write made by this class runs on the main looper.
                final Message message = mainHandler.obtainMessage(
                        MainHandler.WHAT_DELETE_STATISTICS_ROW);
                message.obj = row;
                message.sendToTarget();
            }
        }
    }

    /** Gestore del thread di invio delle statistiche. */
    private static class StatisticsHandler extends Handler {

        /** Richiede l'invio delle statistiche al server. */
        static final int WHAT_SEND_STATISTICS = 0;

        private final WeakReference<StatisticsService> reference;

        StatisticsHandler(final StatisticsService service, final Looper looper) {
            super(looper);

            reference = new WeakReference<StatisticsService>(service);
        }

        @Override
        public void handleMessage(final Message message) {
            // Once the service has been collected, messages are ignored and no resend is queued,
            // which ends the cycle.
            final StatisticsService service = reference.get();
            if (service == null) {
                return;
            }

            switch (message.what) {
                case WHAT_SEND_STATISTICS:
                    // Clears any other pending send so that, after the reschedule below, only one
                    // delayed message is queued.
                    removeMessages(WHAT_SEND_STATISTICS);

                    final Connectivity connectivity = Connectivity.getInstance(service);
                    // An offline cycle skips the upload but still falls through to the reschedule,
                    // so sending resumes within 600000 ms (1000 * 60 * 10) of connectivity
                    // returning.
                    if (connectivity.isConnected()) {
                        // Invia le statistiche.
                        service.sendStatistics();
                    }

                    // Invia le statistiche ogni 10 minuti.
                    sendMessageDelayed(obtainMessage(WHAT_SEND_STATISTICS),
                            INTERVAL_SEND_STATISTICS);
                    break;
            }
        }

    }

    /** Gestore che applica al database locale l'esito degli invii. */
    private static class MainHandler extends Handler {

        /** Indica l'aggiornamento delle statistiche. */
        static final int WHAT_UPDATE_STATISTICS = 0;

        /** Indica la cancellazione delle statistiche associate ad un'attività. */
        static final int WHAT_DELETE_STATISTICS_ROW = 1;

        private final WeakReference<StatisticsService> reference;

        MainHandler(final StatisticsService service, final Looper looper) {
            super(looper);

            reference = new WeakReference<StatisticsService>(service);
        }

        @Override
        public void handleMessage(final Message message) {
            final StatisticsService service = reference.get();
            if (service == null) {
                return;
            }

            switch (message.what) {
                case WHAT_UPDATE_STATISTICS:
                    // message.obj carries the same Statistics instance that was marked as sent on
                    // the background thread.
                    final Statistics statistics = (Statistics) message.obj;
                    StatisticsHelper.getInstance(service).updateStatistics(statistics);
                    break;
                case WHAT_DELETE_STATISTICS_ROW:
                    final Statistics.Row row = (Statistics.Row) message.obj;
                    StatisticsHelper.getInstance(service).deleteStatisticsRow(row);
            }
        }

    }

}
