package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.HistoryStatistics;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Task headless fragment per la gestione del download dello storico remoto.
 *
 */
public class LoadHistoryTaskFragment extends Fragment implements Task {
    /**
     * Pagine di max {@value #PAGE_SIZE} elementi.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * During initialization pages 0 to 3 are downloaded one after another. With 10 records a page
     * that is at most 40 remote records before onHistoryLoaded fires and isInitializing is
     * cleared. Later pages come one at a time through tryAndFetchMore.
     */
    private static final int INITIAL_PAGE_NUMBER = 4;
    private static final KeyCreator KEY_CREATOR = KeyCreator
            .forClass(LoadHistoryRecordTaskFragment.class);
    /**
     * Criteri di ricerca corrente.
     */
    private HistorySearchCriteria criteria;
    /**
     * Set in onAttach only when the host implements Callbacks, and cleared in onDetach. Every call
     * is guarded because results can arrive while no host is attached.
     */
    private Callbacks callbacks;
    /**
     * Limita l'esecuzione di un task di richiesta dati finchè ne esiste uno già avviato.
     */
    private LoadRemoteHistoryTask loadRemoteHistoryTask;
    /**
     * Numero totale di pagine disponibili sul server.
     */
    private long totalPages;
    /**
     * Contiene l'indice dell'ultima pagina chiesta al server. Si inizia sempre da zero
     * (per l'indicizzazione della paginazione DB)
     */
    private long lastCachedPageIndex;
    /**
     * Contiene l'insieme degli elementi di tipo {@link HistoryRecord} trovati in locale e
     * restituiti dal server. Accumula i valori di ogni richiesta.
     */
    private final List<HistoryRecord> records = new ArrayList<>();
    /**
     * Istanza del wrapper applicativo del db.
     */
    private HistoryHelper historyHelper;
    /**
     * Istanza del facade verso i servizi web di ElitE.
     */
    private WsFacade wsFacade;
    /**
     * Indica che è in corso l'inizializzazione dello storico (sincronizzazione, ricerca locale
     * e download delle prime pagine remote).
     */
    private boolean isInitializing;
    /**
     * Data minima delle voci locali, passata al server nelle richieste.
     */
    private Date minLocalDate;
    /**
     * Wrapper di accesso al database di ElitE.
     */
    private DatabaseFacade dbFacade;
    /**
     * Tipo di storico corrente.
     */
    private int type;
    /**
     * Indica se la sincronizzazione dello storico è già stata eseguita.
     */
    private boolean hasBeenSynchronized;

    /**
     * Interfaccia di callback per il passaggio alle activity dei dati richiesti e quindi per
     * aggiornare l'UI dell'activity.
     */
    public interface Callbacks {
        void onHistoryLoadStarted();

        void onHistoryLoaded(List<HistoryRecord> records);

        void onIssuedDetermined(boolean hasIssues);

        void onHistorySyncStarted();

        void onHistorySynced();

        void onStatisticsLoaded(double distance, long duration);
    }

    /**
     * Cancelling interrupts the running page download. Its onCancelled then clears isInitializing,
     * so execute accepts requests again.
     */
    @Override
    public void cancel() {
        if (loadRemoteHistoryTask != null) {
            loadRemoteHistoryTask.cancel(true);
            loadRemoteHistoryTask = null;
        }
    }

    @Override
    public boolean isPending() {
        return loadRemoteHistoryTask != null
                && loadRemoteHistoryTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the accumulated records, paging state and
        // running tasks survive. The new host is picked up in onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // execute and the tasks use these helpers, so execute must not be called before this
        // point.
        historyHelper = HistoryHelper.getInstance(getContext());
        dbFacade = DatabaseFacade.getInstance(getContext());
        wsFacade = WsFacade.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void execute(final Bundle args) {
        //Se ho gia' iniziato la query non posso piu' iniziare;
        if (isInitializing) {
            // While a query is initializing, new queries and requests for more pages are both
            // ignored, not queued.
            return;
        }

        final User user = args.getParcelable(Keys.USER);
        // A missing NEW_QUERY reads as false, so the call only tries to fetch the next page.
        final boolean newQuery = args.getBoolean(Keys.NEW_QUERY);
        //Se passo l'utente nullo non posso fare nulla, non ho parametri di ricerca
        if (user == null) {
            return;
        }

        if (!newQuery) {
            //Non mi chiedono una nuova query, tento di fetchare nuovi dati
            tryAndFetchMore(user);
        } else {
            // A missing criteria sets type to -1, which is passed unchanged to the server
            // requests.
            criteria = args.getParcelable(Keys.CRITERIA);
            if (criteria != null) {
                type = criteria.getType();
            } else {
                type = -1;
            }

            minLocalDate = null;
            // Paging restarts from page 0. With totalPages at 0, canFetchMore stays false until
            // the first page answers.
            isInitializing = true;
            lastCachedPageIndex = 0;
            totalPages = 0;
            minLocalDate = historyHelper.getMinLocalDate();

            //Con voci locali presenti si sincronizza una sola volta prima della ricerca
            if (minLocalDate != null && !hasBeenSynchronized) {
                //Esecuzione in parallelo
                new SynchronizeHistoryTask(user)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[]{});
            } else {
                // Without local records, or after the first synchronization, the search starts at
                // once. Otherwise the synchronization calls searchAndNotify itself when done. It
                // runs on the thread pool executor so it is not queued behind the serial
                // AsyncTasks.
                searchAndNotify(user);
            }

        }
    }

    //Parte la richiesta locale e aggiorna le statistiche
    private void searchAndNotify(final User user) {
        // Local results replace the list, and the remote pages then append to the same list.
        // onHistoryLoaded fires here only if something was found locally.
        records.clear();
        if (callbacks != null) {
            callbacks.onHistoryLoadStarted();
        }

        final List<HistoryRecord> localRecords = dbFacade.localHistorySearch(criteria,
                user);
        records.addAll(localRecords);

        if (callbacks != null && !records.isEmpty()) {
            callbacks.onHistoryLoaded(records);
        }

        /*
          Aggiorno le statistiche e faccio partire il download remoto
         */
        new UpdateStatisticsTask(user).execute();
        // Both tasks use the default serial executor, so the page download runs after the
        // statistics request has run.
        startRemoteDownload(0, user);
    }

    private boolean canFetchMore() {
        // Page indexes start at 0. With totalPages 5, pages 0 to 4 exist, and more can be fetched
        // while the last cached index is below 4. With totalPages 0 this is always false.
        return lastCachedPageIndex < totalPages - 1;
    }

    /**
     * Raccoglie una serie di dati con cui calcola la distanza totale e la durata totale e lo
     * notifica tramite callback.
     */
    private class UpdateStatisticsTask extends AsyncTask<Void, Void, HistoryStatistics> {
        private User user;

        UpdateStatisticsTask(User user) {
            this.user = user;
        }

        @Override
        protected HistoryStatistics doInBackground(Void... params) {
            // Stays null when the web service fails, which makes onPostExecute fall back to local
            // totals only.
            HistoryStatistics historyStatistics = null;
            try {
                historyStatistics = wsFacade.downloadStatistics(type, criteria, minLocalDate,
                        user);
            } catch (WsException e) {
                // statistiche remote non disponibili: si usano solo quelle locali
            }
            return historyStatistics;
        }

        @Override
        protected void onPostExecute(HistoryStatistics historyStatistics) {
            double totalDistance = 0.0;
            long totalDuration = 0;
            Logging.debug("Distanza ottenuta da voci solo locali: " + totalDistance);
            Logging.debug("Durata ottenuta da voci solo locali: " + totalDuration);

            if (historyStatistics != null) {
                double wsTotalDistance = historyStatistics.getTotalDistance();
                long wsTotalDuration = historyStatistics.getTotalDuration();
                Logging.debug("Distanza ottenuta dal web service: " + wsTotalDistance);
                Logging.debug("Durata ottenuta dal web service: " + wsTotalDuration);

                // The total is the server totals plus local records without a wsId, which the
                // server does not count yet. For example, 40.0 remote plus an unsent 12.0 gives
                // 52.0.
                totalDistance += wsTotalDistance;
                totalDuration += wsTotalDuration;
                for (HistoryRecord record : records) {
                    //Si aggiungono solo le voci locali non ancora presenti sul server
                    if (TextUtils.isEmpty(record.getWsId())) {
                        totalDistance += record.getDistance();
                        totalDuration += (long) record.getDuration();
                    }
                }
            } else {
                // Without a user the local totals are read for id 0.
                final long userId = user != null ? user.getId() : 0;
                totalDistance += historyHelper.getTotalDistance(userId);
                totalDuration += historyHelper.getTotalDuration(userId);
                Logging.debug("Distanza e durata calcolate solo da voci locali");
            }

            if (callbacks != null) {
                callbacks.onStatisticsLoaded(totalDistance, totalDuration);
            }
        }
    }

    /**
     * Sincronizza lo storico locale con quello remoto: inserisce le voci remote mancanti in
     * locale ed elimina le voci locali non più presenti sul server.
     *
     */
    private class SynchronizeHistoryTask extends AsyncTask<Void, Void, List<HistoryRecord>> {
        /**
         * Stays false when the issues request fails.
         */
        private boolean hasIssues;
        private User user;

        SynchronizeHistoryTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onHistorySyncStarted();
            }
        }

        @Override
        protected List<HistoryRecord> doInBackground(Void... args) {
            // Null on failure. onPostExecute then changes nothing in the database, but still marks
            // the history synchronized and runs the search.
            List<HistoryRecord> retList = null;
            try {
                hasIssues = wsFacade.hasIssues(user);
            } catch (WsException ignored) {
            }
            try {
                retList = wsFacade.synchronizeHistory(minLocalDate, user);
            } catch (WsException ignored) {
            }

            return retList;
        }

        @Override
        protected void onPostExecute(final List<HistoryRecord> remoteRecords) {
            if (callbacks != null) {
                callbacks.onIssuedDetermined(hasIssues);
            }

            int updated = 0, deleted = 0;
            if (remoteRecords != null) {
                Logging.debug("Ottenute " + remoteRecords.size() + " voci remote dalla sincronizzazione");
                final List<String> localIds = new ArrayList<>();
                final List<String> validIds = new ArrayList<>();
                final long userId = user.getId();
                final List<HistoryRecord> localRecords = historyHelper
                        .getAllHistoryRecords(userId);

                // Only local records already known to the server (non-empty wsId) take part in the
                // deletion step below.
                for (HistoryRecord localRecord : localRecords) {
                    final String wsId = localRecord.getWsId();
                    if (!TextUtils.isEmpty(wsId)) {
                        localIds.add(wsId);
                    }
                }

                // A remote record is inserted only if its wsId is unknown locally and no local
                // record matches it through shouldBeConsideredTheSameAs. This keeps local records
                // not yet sent from being duplicated.
                for (HistoryRecord remoteRecord : remoteRecords) {
                    boolean found = false;
                    for (final Iterator<HistoryRecord> it = localRecords.iterator(); it.hasNext()
                            && !found; ) {
                        final HistoryRecord localRecord = it.next();
                        found = remoteRecord.shouldBeConsideredTheSameAs(localRecord);
                    }

                    if (!localIds.contains(remoteRecord.getWsId()) && !found) {
                        //abilito il caricamento di nuovi samples
                        remoteRecord.setUploaded(true);
                        historyHelper.createHistoryRecord(remoteRecord, userId);
                        updated++;
                    }

                    // Every remote wsId counts as valid, whether inserted or not, so matched
                    // records are never deleted below.
                    validIds.add(remoteRecord.getWsId());
                }

                // A local record whose wsId the server no longer returns is deleted. Its samples
                // and pedaling samples go first, looked up by its local id.
                for (final String wsId : localIds) {
                    if (!validIds.contains(wsId)) {
                        final HistoryRecord hr = historyHelper.getHistoryRecord(wsId);
                        if (hr != null) {
                            historyHelper.deleteAllSamples(hr.getId());
                            historyHelper.deleteAllPedalingSamples(hr.getId());
                            historyHelper.deleteHistoryRecord(hr);
                            deleted++;
                        }
                    }
                }
            }

            Logging.info("Fine sincronizzazione dello storico: " + updated + " inseriti, "
                    + deleted + " eliminati");

            if (callbacks != null) {
                callbacks.onHistorySynced();
            }

            //Ripartiamo con una normale query.
            hasBeenSynchronized = true;
            // Runs even if synchronization failed. hasBeenSynchronized stays true, so later new
            // queries skip synchronization.
            searchAndNotify(user);
        }
    }

    /**
     * Task per il download di una pagina dello storico remoto.
     * <OL>
     * <LI>Durante l'inizializzazione vengono scaricate fino a {@value #INITIAL_PAGE_NUMBER}
     * pagine.</LI>
     * <LI>Le voci degli ultimi 30 giorni non presenti in locale vengono salvate nel db interno.</LI>
     * <LI>Le voci accumulate vengono ordinate per data decrescente.</LI>
     * </OL>
     *
     */
    private class LoadRemoteHistoryTask extends AsyncTask<Void, Void, Page<HistoryRecord>> {
        /**
         * Indice della pagina richiesta.
         * Quando vogliamo interrogare la pagina iniziale, passiamo 0, altrimenti passiamo
         * l'indice di paginazione.
         */
        private long pageNumber;
        /**
         * Utente sotto di cui gireranno le richieste.
         *
         */
        private User user;

        LoadRemoteHistoryTask(long pageNumber, User user) {
            this.pageNumber = pageNumber;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onHistoryLoadStarted();
            }
        }

        @Override
        protected Page<HistoryRecord> doInBackground(Void... params) {
            Page<HistoryRecord> historyPage = null;
            try {
                historyPage = wsFacade.downloadHistoryPage(pageNumber, PAGE_SIZE,
                        type, criteria, minLocalDate, user);
            } catch (WsException e) {
                e.printStackTrace();
            }
            return historyPage;
        }

        @Override
        protected void onCancelled(Page<HistoryRecord> historyPage) {
            // A download cancelled through cancel() ends the initialization, so execute accepts
            // requests again. A download replaced by a newer one leaves the flag alone.
            if (loadRemoteHistoryTask == null) {
                isInitializing = false;
            }
        }

        @Override
        protected void onPostExecute(Page<HistoryRecord> historyPage) {
            // Cleared first so isPending reports false, letting the chained startRemoteDownload
            // below or tryAndFetchMore start the next page.
            loadRemoteHistoryTask = null;
            if (historyPage != null) {
                /*
                Nel DB interno vengono salvate solo le voci nuove degli ultimi 30 giorni,
                non tutta la cronologia
                */
                int noImported = 0;
                for (HistoryRecord record : historyPage.getRecords()) {
                    // Duplicates across pages and with the local results are dropped through the
                    // records' equality.
                    if (!records.contains(record)) {
                        records.add(record);
                        // Only records absent from the database by wsId and dated within the last
                        // 30 days are stored; older ones stay in the list only. user must be
                        // non-null here.
                        HistoryRecord localRecord = historyHelper.getHistoryRecord(record.getWsId());

                        Calendar lastMonth = Calendar.getInstance();
                        lastMonth.add(Calendar.DAY_OF_YEAR, -30);
                        Date thirtyDaysAgo = lastMonth.getTime();

                        if (localRecord == null && record.getDate().after(thirtyDaysAgo)) {
                            //abilito il caricamento di nuovi samples
                            record.setUploaded(true);
                            historyHelper.createHistoryRecord(record,
                                    user.getId());
                            noImported++;
                        }
                    }
                }

                Logging.verbose("Inserite " + noImported
                        + " voci di storico più recenti di 30 giorni");

                // Paging state advances only on success. After a failed download the previous
                // index is kept.
                lastCachedPageIndex = historyPage.getCurrentPage();
                totalPages = historyPage.getTotalPages();

                // Newest first; null records and null dates go last.
                Collections.sort(records, new Comparator<HistoryRecord>() {
                    public int compare(HistoryRecord firstRecord, HistoryRecord secondRecord) {
                        Date recordDate1 = firstRecord != null ? firstRecord.getDate()
                                : null;
                        Date recordDate2 = secondRecord != null ? secondRecord.getDate()
                                : null;

                        if (recordDate1 == null && recordDate2 == null)
                            return 0;
                        else if (recordDate1 != null && recordDate2 == null)
                            return -1;
                        else if (recordDate1 == null)
                            return 1;
//CHECKSTYLE:OFF
                        return -recordDate1.compareTo(recordDate2);
//CHECKSTYLE:ON
                    }
                });
            }

            // Durante l'inizializzazione scarichiamo al massimo le prime INITIAL_PAGE_NUMBER pagine
            if (historyPage == null || !(lastCachedPageIndex < INITIAL_PAGE_NUMBER - 1 && canFetchMore())) {
                // Stops after a failed page, once page index 3 is cached or the server has no more
                // pages. For example,
                // totalPages 2 stops after page 1, with at most 20 remote records. Only here does
                // onHistoryLoaded carry the remote records.
                Logging.info("Download storico completato: " + records.size() + " voci");
                if (callbacks != null) {
                    callbacks.onHistoryLoaded(records);
                }
                isInitializing = false;
            } else {
                startRemoteDownload(lastCachedPageIndex + 1, user);
            }
        }
    }

    /**
     * Attiva un {@link LoadRemoteHistoryTask}, annullando quello eventualmente in corso.
     *
     * @param pageNumber Numero della pagina da richiedere
     * @param user       Utente con cui agire, non null
     */
    private void startRemoteDownload(long pageNumber, User user) {
        // Any download still running is cancelled, so only one page request is active at a time.
        cancel();
        Logging.debug("Richiesta pagina: " + pageNumber);
        loadRemoteHistoryTask = new LoadRemoteHistoryTask(pageNumber, user);
        loadRemoteHistoryTask.execute();
    }

    /**
     * Richiede al server la pagina successiva dello storico, se ce ne sono ancora e se non è
     * già in esecuzione un task di download.
     *
     * @param user l'utente che sta facendo partire la richiesta. non deve essere null.
     */
    private void tryAndFetchMore(User user) {
        // Ignored while a download is pending, so repeated requests do not ask for the same page
        // twice.
        if (canFetchMore() && !isPending()) {
            long lastCached = lastCachedPageIndex;
            startRemoteDownload(lastCached + 1, user);
        }
    }

    /**
     * Chiavi per la definizione del comportamento:
     * Criteri di ricerca {@link #CRITERIA}:
     * criterio utilizzato per la ricerca delle voci di storico in locale e in remoto.
     * <p>
     * Nuova query {@link #NEW_QUERY}:
     * True -> avvio una nuova ricerca
     * False -> recupero la pagina successiva da remoto.
     * <p>
     * Utente {@link #USER}:
     * utente per cui eseguire le richieste.
     */
    public static class Keys {
        /**
         * Bundle keys read by execute. USER is required, and CRITERIA is read only for a new
         * query.
         */
        public static String CRITERIA = KEY_CREATOR.key("CRITERIA");
        public static String NEW_QUERY = KEY_CREATOR.key("NEW_QUERY");
        public static String USER = KEY_CREATOR.key("USER");

        private Keys() {

        }
    }

}
