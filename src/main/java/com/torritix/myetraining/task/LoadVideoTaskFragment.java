/*
 * Loads one page of videos from the web service in the background, merges in each video's locally
 * stored id, resolution and file size, and hands the page to the host. execute reads the page
 * number, user, search text, category, new-only flag and an optional RealVideoSearchCriteria from
 * the extras. The criteria go into a fragment field, which the new task copies when it is
 * constructed. With criteria the detailed query is sent; without them, only the category decides
 * the elite filter. A WsException is printed and yields a null page. RealVideoHelper, obtained in
 * onCreate, is used from the background task.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class LoadVideoTaskFragment extends Fragment implements Task {
    /**
     * The number of videos requested per page in both forms of the query.
     */
    public static final int PAGE_SIZE = 10;

    private LoadVideoTask loadVideoTask;

    private Callbacks callbacks;

    /**
     * Set in onCreate; the task uses it for every video, so execute has to follow onCreate.
     */
    private RealVideoHelper realVideoHelper;

    /**
     * Holds the criteria from the latest execute that got past the user check; null selects the
     * simple query.
     */
    private RealVideoSearchCriteria criteria;

    @Override
    public void cancel() {
        if (loadVideoTask != null) {
            loadVideoTask.cancel(true);
            loadVideoTask = null;
        }
    }

    @Override
    public void execute(Bundle extras) {
        // Missing keys give Bundle defaults: page 0, null search text, category 0 and a new-only
        // flag of false.
        long pageNumber = extras.getLong(Keys.PAGE_NUMBER);
        final User user = extras.getParcelable(Keys.USER);
        final String searchText = extras.getString(Keys.SEARCH_TEXT);
        final int category = extras.getInt(Keys.REAL_VIDEO_CATEGORY);
        final boolean onlyNewVideo = extras.getBoolean(Keys.ONLY_NEW_VIDEO);
        // Returning here, before the criteria are read, leaves the previous criteria and any
        // running task untouched.
        if (user == null) return;

        // Stored on the fragment and copied by the task when it is created.
        criteria = extras.getParcelable(Keys.CRITERIA);

        // Cancelling first leaves only one page load running, so an older page cannot be delivered
        // after a newer request.
        cancel();
        loadVideoTask = new LoadVideoTask(pageNumber, category, onlyNewVideo,
                searchText, user, getContext());
        loadVideoTask.execute();
    }

    @Override
    public boolean isPending() {
        return loadVideoTask != null && loadVideoTask.getStatus() != AsyncTask.Status.FINISHED;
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

        setRetainInstance(true);

        realVideoHelper = RealVideoHelper.getInstance(getActivity());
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

    private class LoadVideoTask extends AsyncTask<Void, Void, Page<RealVideo>> {

        private final long pageNumber;
        private final int category;
        private final User user;
        private final String searchText;
        private final boolean onlyNewVideo;
        private final Context context;
        /**
         * Field initialisers run at construction, so this snapshot is unaffected by a later
         * execute that replaces the fragment's criteria.
         */
        private final RealVideoSearchCriteria criteria = LoadVideoTaskFragment.this.criteria;


        LoadVideoTask(final long pageNumber, final int category,
                      final boolean onlyNewVideo, final String searchText,
                      final User user, final Context context) {

            this.pageNumber = pageNumber;
            this.category = category;
            this.searchText = searchText;
            this.user = user;
            this.onlyNewVideo = onlyNewVideo;
            this.context = context;
        }

        @Override
        protected Page<RealVideo> doInBackground(Void... voids) {
            Page<RealVideo> result = null;

            try {
                WsFacade wsFacade = WsFacade.getInstance(context);

                if (criteria != null) {
                    // getEliteVideo may be null, and null counts as false.
                    boolean eliteOnly = (criteria.getEliteVideo() != null)
                            ? criteria.getEliteVideo() : false;
                    // Minimum size is multiplied by 1000000 and minimum distance by 1000 in long
                    // arithmetic; for example, 5 becomes 5000000 and 20 becomes 20000.
                    result = wsFacade.downloadVideoList(true,
                            pageNumber,
                            criteria.getOrderBy(), PAGE_SIZE, searchText,
                            onlyNewVideo, eliteOnly, criteria.getName(),
                            criteria.getCountry(), criteria.getMinSize() * 1000000L,
                            criteria.getMinDistance() * 1000L, criteria.isPurchased(),
                            user, criteria.getFrom(), criteria.getTo());
                } else {
                    // Only category 0 turns the elite filter on; any other value, such as 3, sends
                    // false.
                    boolean onlyElite = category == 0;
                    // Fixed values stand in for the criteria: -1 for ordering, null for name,
                    // country and dates, 0 for size and distance, and false for purchased.
                    result = wsFacade.downloadVideoList(true, pageNumber,
                            -1, PAGE_SIZE, searchText,
                            onlyNewVideo, onlyElite, null, null, 0L, 0L, false, user, null, null);
                }
                if (result != null) {
                    for (RealVideo video : result) {

                        // The local id is looked up from the web-service id and the user, then
                        // written onto the downloaded video.
                        long realVideoId = realVideoHelper.getRealVideoId(video.getWsId(),
                                user.getId());

                        video.setId(realVideoId);

                        RealVideo recoveredRealVideo = realVideoHelper.getRealVideo(realVideoId);
                        if (recoveredRealVideo != null) {
                            // Local values replace the service's resolution and file size only
                            // when a non-empty resolution is stored; otherwise both keep the
                            // service values.
                            if (!TextUtils.isEmpty(recoveredRealVideo.getResolution())) {
                                video.setResolution(recoveredRealVideo.getResolution());
                                video.setFileSize(recoveredRealVideo.getFileSize());
                            }
                        }
                    }
                }
            } catch (WsException e) {
                // Any WsException discards the whole page, including videos already merged, and
                // the host receives null.
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Page<RealVideo> realVideoPage) {
            if (callbacks != null) {
                // A null page here means the query threw or the service returned no page.
                callbacks.onVideoPageLoaded(realVideoPage);
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                // Runs on the main thread before the download, so the host can show that loading
                // began.
                callbacks.onVideoPageLoadStarted();
            }
        }
    }

    public interface Callbacks {
        void onVideoPageLoadStarted();

        void onVideoPageLoaded(Page<RealVideo> page);
    }

    public static class Keys {
        public static final String PAGE_NUMBER = create("PAGE_NUMBER");
        public static final String REAL_VIDEO_CATEGORY = create("REAL_VIDEO_CATEGORY");
        public static final String ONLY_NEW_VIDEO = create("ONLY_NEW_VIDEO");
        public static final String SEARCH_TEXT = create("SEARCH_TEXT");
        public static final String USER = create("USER");
        public static final String CRITERIA = create("CRITERIA");


        /**
         * For example, "PAGE_NUMBER" becomes
         * "com.torritix.myetraining.task.LoadVideoTaskFragment.key.PAGE_NUMBER", which keeps these
         * keys apart from other fragments' extras.
         */
        private static String create(String name) {
            return String.format("%s.key.%s", LoadVideoTaskFragment.class.getName(), name);
        }

        private Keys() {

        }
    }
}
