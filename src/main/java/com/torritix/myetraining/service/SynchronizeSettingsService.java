/*
 * Reconciles the user's settings, meaning parameters plus heart-rate and power zones, between the
 * local database and the server, one run at a time on a single background thread. onStartCommand
 * records the newest start id and queues a SynchronizeSettingsTask unless one is already pending
 * or running. The task downloads the remote parameters and compares them with the local ones. When
 * they differ, the side with the later modification date wins, either by uploading local data or
 * by overwriting local rows. However the task ends, it clears the pending run, broadcasts
 * SETTINGS_SYNC_FINISHED and stops the service for the latest start id. Bound clients ask through
 * Binder whether a run is in progress; synchronizeFuture and lastStartId are guarded by the
 * service's monitor.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.Connectivity;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Servizio che si occupa della sincronizzazione delle impostazioni utente. */
public class SynchronizeSettingsService extends Service {

    /** Interfaccia di accesso al servizio per i client. */
    public interface Binder {

        /**
         * Controlla lo stato di un'operazione di sincronizzazione.
         * @return true se c'è un'operazione di sincronizzazione in corso, false altrimenti.
         */
        boolean isRunning();

    }

    /** Accesso al servizio. */
    private class BinderImpl extends android.os.Binder implements Binder {

        @Override
        public boolean isRunning() {
            // Delegates to the synchronized check, so a client sees a run as in progress from the
            // moment it is queued until its finally block clears it.
            return SynchronizeSettingsService.this.isRunning();
        }

    }

    /** Task di sincronizzazione. */
    private class SynchronizeSettingsTask implements Runnable {

        @Override
        public void run() {
            try {
                // Prima di eseguire la sincronizzazione, semplicemente controllo nuovamente la
                // connettività al server e, nel caso, consento di eseguire un tentativo di invio dei
                // dati.
                final Connectivity connectivity = Connectivity.getInstance(SynchronizeSettingsService
                        .this);
                // Returning here still runs the finally block, so clients get the finished
                // broadcast and the service stops even when nothing was attempted.
                if (!connectivity.isConnected()) {
                    return;
                }

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        SynchronizeSettingsService.this);

                // Defaults to 0 when no user id is stored.
                final long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);

                // Recupero i parametri dell'utente in locale.
                final ParametersHelper parametersHelper =
                        ParametersHelper.getInstance(SynchronizeSettingsService.this);
                final Parameters localParameters = parametersHelper.getParameters(userId);

                // Recupero il personal trainer di riferimento.
                final User user = UserHelper.getInstance(SynchronizeSettingsService.this)
                        .getUser(userId);
                final long trainerId = user.getTrainerId();
                final Trainer trainer = TrainerHelper.getInstance(SynchronizeSettingsService.this)
                        .getTrainer(trainerId);

                // Recupero l'oggetto remoto.
                final WsFacade wsFacade = WsFacade.getInstance(SynchronizeSettingsService.this);
                // A WsException thrown here or by updateParameters skips the rest of the
                // comparison and lands in the catch below; the finally block still runs.
                final Parameters remoteParameters = wsFacade.downloadParameters(user);

                // Controllo se i dati locali e remoti sono in conflitto.
                if (localParameters != null && remoteParameters != null &&
                        isConflicting(localParameters, remoteParameters)) {
                    // I dati sono diversi. È necessario scegliere quali dati prendere in
                    // considerazione per il prossimo allineamento con il server.
                    final int comparison = localParameters.getModificationDate().compareTo(
                            remoteParameters.getModificationDate());
                    // Only a differing pair reaches this point; if either side is null, the run is
                    // logged as aligned instead. A non-negative result means the local data is at
                    // least as new: strictly newer pushes it to the server, while equal dates
                    // leave both sides unchanged despite the difference.
                    if (comparison >= 0) {
                        if (comparison > 0) {
                            Logging.info("Aggiorna dati remoti");

                            final HeartRateZoneHelper heartRateZoneHelper =
                                    HeartRateZoneHelper.getInstance(SynchronizeSettingsService.this);
                            final List<HeartRateZone> heartRateZones = heartRateZoneHelper
                                    .getHeartRateZones(userId);

                            // The local heart-rate zones are attached to the parameters so that
                            // they reach the server in the same update.
                            localParameters.setHrZones(heartRateZones);

                            // Devo aggiornare le informazioni del server con quelle locali.
                            wsFacade.updateParameters(user, localParameters, trainer);
                        } else {
                            Logging.info("Impostazioni locali e remote allineate");
                        }
                    } else {
                        // The server is newer, so only the fields listed below are copied onto the
                        // local object, which keeps its other values, and the object is then
                        // written back for this user.
                        Logging.info("Aggiorna dati locali");

                        // Assegno al database locale i parametri ottenuti dal server.
                        localParameters.setAge(remoteParameters.getAge());
                        localParameters.setBirthDate(remoteParameters.getBirthDate());
                        localParameters.setLocale(remoteParameters.getLocale());
                        localParameters.setMaxHeartRate(remoteParameters.getMaxHeartRate());
                        localParameters.setWeight(remoteParameters.getWeight());
                        localParameters.setWeightUnits(remoteParameters.getWeightUnits());
                        localParameters.setDistanceUnits(remoteParameters.getDistanceUnits());

                        parametersHelper.updateParameters(localParameters, user.getId());

                        final HeartRateZoneHelper heartRateZoneHelper =
                                HeartRateZoneHelper.getInstance(SynchronizeSettingsService.this);
                        final List<HeartRateZone> heartRateZones = remoteParameters.getHrZones();
                        if (heartRateZones != null) {
                            // Zones are replaced as a whole only when the server sent a list; a
                            // null list keeps the local zones, while an empty list deletes them
                            // all.
                            heartRateZoneHelper.deleteAll(userId);
                            heartRateZoneHelper.createBatch(heartRateZones, userId);
                        }

                        final PowerZoneHelper powerZoneHelper =
                                PowerZoneHelper.getInstance(SynchronizeSettingsService.this);
                        final List<PowerZone> powerZones = remoteParameters.getPowerZones();
                        if (powerZones != null) {
                            powerZoneHelper.deleteAll(userId);
                            powerZoneHelper.createBatch(powerZones, userId);
                        }

                        // If no heart-rate zones remain for the user but a maximum heart rate is
                        // known, they are rebuilt from it; for example, a reply with an empty zone
                        // list and a maximum of 180 ends with regenerated zones.
                        if (heartRateZoneHelper.countForUser(userId) == 0
                                && localParameters.getMaxHeartRate() > 0) {
                            final DatabaseFacade facade =
                                    DatabaseFacade.getInstance(SynchronizeSettingsService.this);
                            facade.regenerateHrZones(userId);
                        }
                    }
                } else {
                    Logging.info("Impostazioni locali e remote allineate");
                }
            } catch (final WsException exception) {
                exception.printStackTrace();
            } finally {
                final int stopId;
                synchronized (SynchronizeSettingsService.this) {
                    // Clearing the future and reading lastStartId in one locked block means a
                    // start arriving afterwards both queues a new run and carries a higher id than
                    // stopId, so the stopSelf below cannot end the service under that new run.
                    synchronizeFuture = null;
                    stopId = lastStartId;
                }

                // Sent on every exit path, including the offline return and upload failures.
                LocalBroadcastManager.getInstance(SynchronizeSettingsService.this)
                        .sendBroadcast(new Intent(Constants.Actions.SETTINGS_SYNC_FINISHED));

                // The service stops itself after each run unless a newer start has arrived. If
                // clients are still bound, it is destroyed only once they unbind.
                stopSelf(stopId);
            }
        }

    }

    /**
     * Non-null from the moment a run is queued until its task finishes; onStartCommand checks it
     * so that a second run is never queued alongside it.
     */
    private FutureTask<Void> synchronizeFuture;

    /**
     * Most recent start id, which the finishing run passes to stopSelf.
     */
    private int lastStartId;

    /**
     * A single worker thread runs the queued tasks one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final IBinder localBinder = new BinderImpl();

    /** Controlla se le informazioni sono in conflitto. */
    private boolean isConflicting(final Parameters localParameters,
            final Parameters remoteParameters) {
        // Languages are compared ignoring case and ignoring country, so locales that differ only
        // in region count as equal. The birth date check handles null: both null means no
        // conflict, a null on one side alone means conflict, and otherwise equals decides.
        return localParameters.getAge() != remoteParameters.getAge() ||
                localParameters.getMaxHeartRate() != remoteParameters.getMaxHeartRate() ||
                localParameters.getWeight() != remoteParameters.getWeight() ||
                !localParameters.getLocale().getLanguage().equalsIgnoreCase(
                        remoteParameters.getLocale().getLanguage()) ||
                localParameters.getWeightUnits() != remoteParameters.getWeightUnits() ||
                localParameters.getDistanceUnits() != remoteParameters.getDistanceUnits() ||
                (localParameters.getBirthDate() != null && !localParameters.getBirthDate()
                        .equals(remoteParameters.getBirthDate())) ||
                (localParameters.getBirthDate() == null &&
                        remoteParameters.getBirthDate() != null);
    }

    /**
     * Synchronized like onStartCommand and the task's finally block, so the read sees their latest
     * write.
     */
    private synchronized boolean isRunning() {
        return synchronizeFuture != null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind returns the same BinderImpl; clients in this process can cast it to Binder to
        // call isRunning.
        return localBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logging.info("Servizio di sincronizzazione delle impostazioni avviato");
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running task, drops any queued one, and leaves the executor
        // refusing further work.
        executor.shutdownNow();

        if (isRunning()) {
            // The wait of up to 500 ms for the task happens on a separate thread so that onDestroy
            // is not held up by it; a timeout is only logged.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                            Logging.error("Executor non terminato");
                        }
                    } catch (final InterruptedException exception) {
                        // If the waiting thread is interrupted, the executor is interrupted again
                        // and the thread's interrupt status is restored.
                        executor.shutdownNow();

                        Thread.currentThread().interrupt();
                    }
                }
            }.start();
        }

        Logging.info("Servizio di sincronizzazione delle impostazioni distrutto");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (this) {
            // Each start records its id even when no new run is queued, so the finishing run stops
            // the service only for the newest start.
            lastStartId = startId;

            if (synchronizeFuture == null) {
                synchronizeFuture = new FutureTask<>(new SynchronizeSettingsTask(), null);
                executor.execute(synchronizeFuture);
            }

            // With START_NOT_STICKY, a service killed by the system is not recreated until it is
            // started again.
            return START_NOT_STICKY;
        }
    }

}
