/*
 * Loads a paged challenge ranking from the web service into an in-memory list and hands the whole
 * list to the host activity. The first request, or one flagged as a new query, clears the list and
 * starts a chain that fetches pages one after another. The chain stops once the page index reaches
 * INITIAL_PAGE_NUMBER - 1 or no page remains, and later requests fetch one further page each.
 * lastCachedPageIndex, totalPages, isInitializing and rankings are shared by execute() and the
 * task's onPostExecute, both on the main thread, and isInitializing makes execute() ignore calls
 * while the chain runs.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.ArrayList;
import java.util.List;

public class GetChallengeRankingTaskFragment extends Fragment implements Task {

    //region Constants
    /**
     * Fixed page size at the moment
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Index bound for the initial chain: pages are fetched automatically while the last cached
     * index is below 2.
     */
    private static final int INITIAL_PAGE_NUMBER = 3;
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GetPublicUsersTaskFragment.class);
    //endregion

    //region Query specific variables - they change on search request
    private long lastCachedPageIndex;
    private long totalPages;
    //endregion

    private boolean isInitializing;
    /**
     * Holds every page of the current query; callbacks receive this same list, not a copy.
     */
    private final List<UserRanking> rankings = new ArrayList<>();

    private Context context;

    private GetChallengeRankingTask task;
    private Callbacks callbacks;

    @Override
    public void execute(Bundle args) {
        this.context = MyETraining.getInstance();

        User user = args.getParcelable(Keys.USER);
        boolean newQuery = args.getBoolean(Keys.NEW_QUERY);

        // A missing user, or an initial chain still running, makes the call a no-op.
        if(user == null || this.isInitializing){
            return;
        }

        if (newQuery) {
            cancel();
            this.lastCachedPageIndex = 0;
            this.rankings.clear();
        }

        // Index 0 with no records means nothing has been cached yet, so loading starts from page 0;
        // otherwise the next page is requested only if one remains.
        if (this.lastCachedPageIndex == 0 && this.rankings.isEmpty()) {
            this.isInitializing = true;
            startRemoteDownload(this.lastCachedPageIndex, user);
        } else if (canFetchMore() && !isPending()) {
            // Later calls do nothing while a page is still being fetched or when the last page is
            // already cached.
            startRemoteDownload(this.lastCachedPageIndex + 1, user);
        }
    }

    @Override
    public void cancel() {
        if(this.task != null){
            this.task.cancel(true);
        }
        // Reopens execute() for a new chain. A cancelled task never reaches onPostExecute, so the
        // flag would otherwise stay set.
        this.isInitializing = false;
    }

    @Override
    public boolean isPending() {
        return this.task != null && this.task.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void startRemoteDownload(long pageNumber, User user){
        // isInitializing is what lets the first request through. With totalPages still 0,
        // canFetchMore() tests 0 < -1 and is false.
        if(canFetchMore() || isInitializing) {
            this.task = new GetChallengeRankingTask(pageNumber, user);
            this.task.execute();
        }
    }

    private boolean canFetchMore(){
        // Example: with totalPages 5, indexes 0 to 3 allow another page and index 4 does not.
        return this.lastCachedPageIndex < (this.totalPages - 1);
    }

    //region Fragment lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Callbacks) {
            this.callbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }
    //endregion

    //region Challenge Ranking task implementation
    private class GetChallengeRankingTask extends AsyncTask<Void, Void, Page<UserRanking>> {

        private final long pageNumber;
        private final User user;

        GetChallengeRankingTask(long pageNumber, User user){
            this.pageNumber = pageNumber;
            this.user = user;
        }

        @Override
        protected Page<UserRanking> doInBackground(Void... voids) {
            Page<UserRanking> page = null;

            try {
                WsFacade facade = WsFacade.getInstance(context);
                page = facade.getChallengeRanking(this.pageNumber, PAGE_SIZE, this.user);
            } catch (WsException e) {
                // The failure is only printed; returning null tells onPostExecute the page is
                // missing.
                e.printStackTrace();
            }

            return page;
        }

        @Override
        protected void onPreExecute() {
            if(callbacks != null){
                callbacks.onRankingLoadStarted();
            }
        }

        @Override
        protected void onPostExecute(Page<UserRanking> page) {
            // A failed request returns null here; nothing is added to rankings, the load ends and the
            // records gathered so far are delivered.
            if(page == null){
                isInitializing = false;
                if(callbacks != null){
                    callbacks.onRankingLoaded(rankings);
                }
                return;
            }

            rankings.addAll(page.getRecords());
            lastCachedPageIndex = page.getCurrentPage();

            // The page count comes from the first page that reports a non-zero value and is kept
            // after that.
            if(totalPages == 0){
                totalPages = page.getTotalPages();
            }

            //don't need to fetch more
            if(!(lastCachedPageIndex < INITIAL_PAGE_NUMBER - 1) || !canFetchMore()){
                // Example with totalPages 5 and pages whose current index comes back as 0, 1 and 2
                // in turn. After 0 and 1 the next page is requested; after 2 the index is no
                // longer below 2, so the chain stops and up to 30 records are delivered. A later
                // single-page fetch at index 3 also lands here.
                if(isInitializing) {
                    isInitializing = false;
                }

                //notify callbacks and reset state
                if(callbacks != null){
                    callbacks.onRankingLoaded(rankings);
                }
            }else{
                //can fetch more - do it
                startRemoteDownload(lastCachedPageIndex + 1, this.user);
            }
        }
    }
    //endregion

    //region Callbacks declaration
    public interface Callbacks{
        void onRankingLoadStarted();
        void onRankingLoaded(List<UserRanking> ranking);
    }
    //endregion

    public static class Keys {

        /**
         * Bundle keys read by execute(), built by KEY_CREATOR from the names below.
         */
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String NEW_QUERY = KEY_CREATOR.key("NEW_QUERY");

        //Disallow instantiation
        private Keys() { }
    }
}
