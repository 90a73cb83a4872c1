/*
 * A retained fragment with no UI that downloads a paged list of public users from the web service
 * and gathers them across pages into one list. execute reads the user, trainer code, new-query
 * flag and search text from a Bundle. A new query resets the paging state and starts at page 0,
 * and onPostExecute then chains downloads of further pages until the initial set is loaded or no
 * pages remain. A later execute without a new query fetches one more page, if there is one and
 * none is pending. Progress goes to the attached activity through Callbacks, which receives the
 * fragment's own users list, not a copy.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.ArrayList;
import java.util.List;

public class GetPublicUsersTaskFragment extends Fragment implements Task {
    /**
     * Number of records requested per web-service call.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * onPostExecute keeps chaining while the last loaded index is below this value minus 1. With
     * pages numbered from 0, a fresh query loads pages 0, 1 and 2 when totalPages is at least 3.
     */
    private static final int INITIAL_PAGE_NUMBER = 3;
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
            GetPublicUsersTaskFragment.class);
    /**
     * Stores the context to be used in the async tasks.
     */
    private Context context;
    /**
     * The async task that gets the list of users.
     */
    private GetPublicUserTask task;
    /**
     * Callback features for the fragment.
     */
    private Callbacks callbacks;
    /**
     * Determines if the task is initializing or fetching more
     * pages.
     */
    private boolean isInitializing;
    /**
     * Marks the last page that was downloaded.
     */
    private long lastCachedPageIndex;
    /**
     * Holds the total number of pages for the search results.
     */
    private long totalPages;
    /**
     * Stores the list of remote users that have been downloaded.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * Stores the search parameter.
     */
    private String searchText;

    public GetPublicUsersTaskFragment() {
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // callbacks is set only when the host activity implements Callbacks; otherwise every
        // notification below is skipped by its null check.
        if (activity instanceof GetPublicUsersTaskFragment.Callbacks) {
            this.callbacks = (GetPublicUsersTaskFragment.Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its users list, its paging state and any running task survive
        // configuration changes, while onAttach and onDetach swap the callbacks to the new
        // activity.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        this.cancel();
        super.onDestroy();
    }

    @Override
    public void execute(Bundle args) {
        // The background task reads this field in doInBackground, and the application context
        // outlives any activity.
        this.context = MyETraining.getInstance().getApplicationContext();
        User user = args.getParcelable(GetPublicUsersTaskFragment.Keys.USER);
        int trainerCode = args.getInt(GetPublicUsersTaskFragment.Keys.TRAINER_CODE);
        boolean newQuery = args.getBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY);
        // Without a user nothing starts and no callback fires.
        if (user == null) {
            return;
        }
        // While the initial chain of pages is loading, every call is ignored, new queries
        // included.
        if (isInitializing) {
            return;
        }
        // Handle query parameters.
        long requestedPageNumber;
        if (newQuery) {
            // cancel aborts the running fetch and clears isInitializing before the paging state is
            // reset.
            cancel();
            lastCachedPageIndex = 0;
            totalPages = 0;
            users.clear();
            requestedPageNumber = 0;
            // The search text is replaced only on a new query; later page requests reuse the
            // stored one.
            searchText = args.getString(GetPublicUsersTaskFragment.Keys.SEARCH_TEXT);
        } else {
            requestedPageNumber = lastCachedPageIndex;
        }
        // A zero index and zero total mean nothing has been loaded yet, which also holds after a
        // first download that failed.
        if (lastCachedPageIndex == 0 && totalPages == 0) {
            isInitializing = true;
            startRemoteDownload(trainerCode, requestedPageNumber, user, searchText);
        } else if (canFetchMore() && !isPending()) {
            // For example, with lastCachedPageIndex 2 and totalPages 5, page 3 is requested.
            startRemoteDownload(trainerCode, lastCachedPageIndex + 1, user, searchText);
        }
    }

    private void startRemoteDownload(
            int trainerCode, long pageNumber, @NonNull User user, String searchText) {
        // isInitializing lets the first request through while totalPages is still 0, when
        // canFetchMore is false because 0 < -1 fails.
        if (canFetchMore() || isInitializing) {
            task = new GetPublicUserTask(trainerCode, pageNumber, user, searchText);
            task.execute();
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            // The task reference is kept, so isPending still reports on it.
            task.cancel(true);
        }
        isInitializing = false;
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    private boolean canFetchMore() {
        // Pages are indexed from 0, so the last index is totalPages - 1. With totalPages 5, index
        // 3 gives true and index 4 gives false. With totalPages 0 the result is always false.
        return lastCachedPageIndex < totalPages - 1;
    }

    /**
     * Async task to fetch the public users from the remote server.
     */
    private class GetPublicUserTask extends AsyncTask<Void, Void, Page<User>> {

        /**
         * Stores the page number to fetch.
         */
        private final long pageNumber;

        /**
         * The user.
         */
        private final User user;

        /**
         * The trainer code.
         */
        private final int trainerCode;

        /**
         * The search text.
         */
        private final String searchText;

        public GetPublicUserTask(
                int trainerCode, long pageNumber, User user, String searchText) {
            this.trainerCode = trainerCode;
            this.user = user;
            this.pageNumber = pageNumber;
            this.searchText = searchText;
        }

        @Override
        protected Page<User> doInBackground(Void... voids) {
            Page<User> page;
            WsFacade webService = WsFacade.getInstance(context);
            try {
                // A WsException is logged and becomes a null page, which onPostExecute treats as a
                // failed download.
                page = webService.getPublicUsers(
                        pageNumber, PAGE_SIZE, trainerCode, user, searchText);
            } catch (WsException e) {
                e.printStackTrace();
                page = null;
            }
            return page;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onPublicUsersLoadStarted();
            }
        }

        @Override
        protected void onPostExecute(@Nullable Page<User> page) {
            if (page == null) {
                // Allow later requests after a failed download, and end the host's loading state
                // with the users loaded so far.
                isInitializing = false;
                if (callbacks != null) {
                    callbacks.onPublicUsersLoaded(users);
                }
                return;
            }
            // Records are appended, so the list grows over successive pages until a new query
            // clears it.
            users.addAll(page.getRecords());
            // The page number reported by the server becomes the cache index used for the next
            // request.
            lastCachedPageIndex = page.getCurrentPage();

            // Initialize pagination parameters.
            if (totalPages == 0) {
                // totalPages is taken only from the first page of a query; a new query resets it
                // to 0.
                totalPages = page.getTotalPages();
            }

            // Initialize multiple fetches.
            if (lastCachedPageIndex < INITIAL_PAGE_NUMBER - 1 && canFetchMore()) {
                // No loaded callback is sent here; the host is notified once the chain stops.
                startRemoteDownload(trainerCode, lastCachedPageIndex + 1, user, searchText);
            } else {
                if (isInitializing) {
                    isInitializing = false;
                }
                if (callbacks != null) {
                    // Hosts receive the fragment's own list, which later pages keep adding to.
                    callbacks.onPublicUsersLoaded(users);
                }
            }
        }
    }

    public interface Callbacks {

        void onPublicUsersLoadStarted();

        void onPublicUsersLoaded(List<User> users);
    }


    /**
     * Bundle keys that execute reads, built per class by KEY_CREATOR.
     */
    public static class Keys {

        /**
         * The user making the request.
         */
        public static final String USER = KEY_CREATOR.key("USER");

        public static final String TRAINER_CODE = KEY_CREATOR.key("TRAINER_CODE");

        /**
         * When true, execute discards the cached users and starts again from page 0.
         */
        public static final String NEW_QUERY = KEY_CREATOR.key("NEW_QUERY");

        /**
         * The text being searched.
         */
        public static final String SEARCH_TEXT = KEY_CREATOR.key("SEARCH_TEXT");

        private Keys() {}
    }
}
