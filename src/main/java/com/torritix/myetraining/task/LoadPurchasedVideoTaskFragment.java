/*
 * Lists a user's purchased videos in two stages. First it reads the local database on the calling
 * thread and reports that list right away. Then, only for criteria with no downloading or ready
 * filter, it starts a background download of the full purchased list. In the background, server
 * records receive their local ids, and local Elite videos missing on the server are broadcast as
 * deleted. Back on the main thread, server videos not already local are stored and reported. The
 * callback can therefore fire twice: first with the local list, then with only the additions.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

public class LoadPurchasedVideoTaskFragment extends Fragment implements Task {

    public static class Keys {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadPurchasedVideoTaskFragment.class);
        private Keys() {}

        public static final String USER                = KEY_CREATOR.key("USER");
        public static final String REAL_VIDEO_CATEGORY = KEY_CREATOR.key("REAL_VIDEO_CATEGORY");
        public static final String CRITERIA            = KEY_CREATOR.key("CRITERIA");
    }

    public interface Callbacks {
        void onPurchasedVideosLoadStarted();
        void onPurchasedVideosLoaded(List<RealVideo> videoList);

    }

    private Callbacks callbacks;
    private LoadPurchasedVideoTask loadPurchasedVideoTask;


    @Override
    public void cancel() {
        if(loadPurchasedVideoTask != null) {
            loadPurchasedVideoTask.cancel(true);
            loadPurchasedVideoTask = null;
        }
    }


    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        // getInt returns 0 when the key is absent, so a missing category builds Elite-only
        // criteria.
        int category = args.getInt(Keys.REAL_VIDEO_CATEGORY);

        if(user == null) return;

        // Criteria supplied in the arguments take precedence, and the category is then ignored.
        RealVideoSearchCriteria criteria = args.getParcelable(Keys.CRITERIA);

        if(criteria == null) {
            RealVideoSearchCriteria.Builder builder = new RealVideoSearchCriteria.Builder();

            // Category 0 keeps Elite videos, 1 keeps non-Elite videos, and any other value leaves
            // the Elite filter unset.
            if(category == 0) {
                builder.withEliteVideo(true);
            }
            else if(category == 1) {
                builder.withEliteVideo(false);
            }

            criteria = builder.createAtAnyCost();
        }

        startSearch(user, criteria);
    }


    @Override
    public boolean isPending() {
        return loadPurchasedVideoTask != null
                && loadPurchasedVideoTask.getStatus() != AsyncTask.Status.FINISHED;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Callbacks) callbacks = (Callbacks) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }


    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }


    /**
     * The database query runs on the thread that calls execute, so the first report comes back
     * synchronously within execute.
     */
    private void startSearch(User user, RealVideoSearchCriteria criteria) {
        long userId = user.getId();
        RealVideoHelper realVideoHelper = RealVideoHelper.getInstance(getContext());
        List<RealVideo> videoList = realVideoHelper.getAllRealVideos(userId, criteria);

        Logging.debug("Trovati " + videoList.size() + " video locali");

        // Report immediato: devo mostrare subito i video dal db
        if(callbacks != null) {
            callbacks.onPurchasedVideosLoaded(videoList);
        }

        // Interrogo il server solo quando né getDownloading() né getReady()
        // sono impostati nei criteri di ricerca.

        if(criteria.getDownloading() == null && criteria.getReady() == null) {
            // Cancellation happens only on this path, so criteria with a downloading or ready
            // filter leave a previous server task running.
            cancel();
            // The local list is handed to the task so both of its stages can compare the server
            // records against it.
            loadPurchasedVideoTask = new LoadPurchasedVideoTask(videoList, user, criteria);
            loadPurchasedVideoTask.execute();
        }
    }


    private class LoadPurchasedVideoTask extends AsyncTask<Void, Void, Page<RealVideo>> {

        private final List<RealVideo> localVideos;
        private final User user;
        private final RealVideoSearchCriteria criteria;


        public LoadPurchasedVideoTask(List<RealVideo> localVideos, User user, RealVideoSearchCriteria criteria) {
            this.localVideos = localVideos;
            this.user = user;
            this.criteria = criteria;
        }


        @Override
        protected Page<RealVideo> doInBackground(Void... voids) {
            // If getContext() returns null, the Page created below is returned without its records
            // being set.
            Page<RealVideo> page = null;

            try {
                page = new Page<>();
                Context context = getContext();

                // Controllo in locale se ci sono video che sul backend non ci
                // sono più. Escludo quelli coinvolti in transazioni fallite
                // e quelli non Elite

                if(context != null) {
                    RealVideoHelper realVideoHelper = RealVideoHelper.getInstance(context);
                    FailedTransactionHelper failedTransactionHelper = FailedTransactionHelper.getInstance(context);

                    Page<RealVideo> receivedPage = WsFacade.getInstance(context)
                            .downloadPurchasedVideoList(0, 0, user);

                    page.setRecords(new ArrayList<RealVideo>());

                    if(receivedPage != null) {

                        // Creo una copia della pagina ricevuta dal servizio
                        // web settando un id dal database.

                        for(RealVideo rv : receivedPage) {
                            // Each server record takes the database id looked up by its server id
                            // and the user, so the records can be compared with local ones.
                            long dbid = realVideoHelper.getRealVideoId(rv.getWsId(), user.getId());
                            rv.setId(dbid);
                            page.getRecords().add(rv);
                        }

                        page.setCurrentPage(0);
                        page.setTotalElements(page.getRecords().size());
                        page.setElementsPerPage(page.getRecords().size());

                        // Controllo quali video locali non sono più
                        // disponibili sul backend

                        ArrayList<RealVideo> deletedRealVideos = new ArrayList<>();

                        for(RealVideo lv : localVideos) {
                            boolean videoInFailedTransactions = failedTransactionHelper
                                    .isVideoConcernedByFailedTransactions(lv.getWsId());

                            // The match relies on RealVideo.equals between a local record and a
                            // server record that now carries a local id.
                            boolean foundLocalVideoOnSite = page.getRecords().contains(lv);
                            boolean isEliteVideo = lv.isEliteVideo();

                            // Example: a local Elite video absent from the server and not in a
                            // failed transaction is marked deleted. A non-Elite one, or one tied
                            // to a failed transaction, is kept even when absent.
                            if(!foundLocalVideoOnSite && !videoInFailedTransactions && isEliteVideo) {
                                deletedRealVideos.add(lv);
                            }
                        }

                        // Notifico gli altri fragment tramite broadcast
                        // dei video locali non più presenti sul backend

                        Intent intent = new Intent(Constants.Actions.REALVIDEO_PURCHASE_DELETED);
                        intent.putParcelableArrayListExtra(Constants.Extras.DELETED_REALVIDEOS, deletedRealVideos);

                        // Sent even when no video was deleted; receivers get an empty list in that
                        // case.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
            catch(WsException e) {
                e.printStackTrace();
                // On a web-service error the null page makes onPostExecute report an empty list.
                page = null;
            }

            return page;
        }


        @Override
        protected void onPostExecute(Page<RealVideo> page) {
            if(callbacks != null) {
                // Holds only server videos not already in the local list.
                List<RealVideo> newElements = new ArrayList<>();

                RealVideoHelper realVideoHelper =
                        RealVideoHelper.getInstance(getContext());

                if(page != null) {
                    List<RealVideo> videoList = page.getRecords();

                    if(videoList != null) {
                        for(RealVideo v : videoList)
                        {
                            // Example: local A and B, server A, B and C. Only C is written to the
                            // database, on the main thread, and reported.
                            if(!localVideos.contains(v)) {
                                realVideoHelper.createVideo(v, user.getId());
                                newElements.add(v);
                            }
                        }
                    }
                }

                // Receives only additions, possibly none, so the host must append to the list it
                // got from the first report.
                callbacks.onPurchasedVideosLoaded(newElements);
            }

            // Cleared even when no host is attached, so isPending turns false once the task has
            // finished.
            loadPurchasedVideoTask = null;
        }

        @Override
        protected void onPreExecute() {
            if(callbacks != null) {
                callbacks.onPurchasedVideosLoadStarted();
            }
        }
    }
}
