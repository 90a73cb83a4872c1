/*
 * Downloads the list of real videos in a video package and gives it to the host activity through
 * Callbacks. execute needs both a user and a package in the Bundle and replaces any running
 * LoadPackageContentTask. In the background, the task fetches the page of videos from WsFacade. It
 * then gives each video the local database id that RealVideoHelper finds for its web service id
 * and the user. On the main thread the records go to onPackageContentLoaded, or an empty list if
 * the download failed. The fragment is retained, so the work outlives a re-created host.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

import java.util.ArrayList;
import java.util.List;

public class LoadPackageContentTaskFragment extends Fragment implements Task {
    public static class Keys {
        public static final String PACKAGE = create("PACKAGE");
        public static final String USER = create("USER");

        /**
         * Keys look like "com.torritix.myetraining.task.LoadPackageContentTaskFragment.key.USER", so
         * they cannot clash with other fragments' keys.
         */
        private static String create(String which) {
            return String.format("%s.key.%s", LoadPackageContentTaskFragment.class
                    .getName(), which);
        }

        private Keys() {
        }
    }

    public interface Callbacks {
        void onPackageContentLoadStarted();

        void onPackageContentLoaded(List<RealVideo> videos);
    }

    /**
     * Non-null only while a request is tracked; cancel clears it, so isPending returns false right
     * after a cancel.
     */
    private LoadPackageContentTask loadPackageContentTask;
    private RealVideoHelper realVideoHelper;
    /**
     * Set in onAttach only if the host implements Callbacks, and cleared in onDetach; results that
     * arrive while it is null are dropped.
     */
    private Callbacks callbacks;

    public void cancel() {
        if (loadPackageContentTask != null) {
            loadPackageContentTask.cancel(true);

            loadPackageContentTask = null;
        }
    }

    public void execute(final Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final VideoPackage vp = args.getParcelable(Keys.PACKAGE);

        // A missing user or package starts nothing and leaves any running task alone.
        if (user == null || vp == null) {
            return;
        }

        // Cancelling with cancel(true) keeps the old task's onPostExecute from running, so the
        // host never gets results from a superseded request.
        cancel();

        loadPackageContentTask = new LoadPackageContentTask(user, vp);
        loadPackageContentTask.execute();
    }

    public boolean isPending() {
        return loadPackageContentTask != null
                && loadPackageContentTask.getStatus() != AsyncTask.Status.FINISHED;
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

        // Because the instance is retained, onCreate runs once, and the helper stays available to
        // later tasks even after the activity changes.
        realVideoHelper = RealVideoHelper.getInstance(getActivity());
    }

    @Override
    public void onDestroy() {
        if (loadPackageContentTask != null) {
            cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callbacks = null;

        super.onDetach();
    }

    private class LoadPackageContentTask extends AsyncTask<Void, Void, Page<RealVideo>> {
        private final User user;
        private final VideoPackage videoPackage;

        public LoadPackageContentTask(User user, VideoPackage vp) {
            this.user = user;
            this.videoPackage = vp;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onPackageContentLoadStarted();
            }
        }

        @Override
        protected Page<RealVideo> doInBackground(Void... params) {
            Page<RealVideo> realVideoPage = null;
            try {
                realVideoPage = WsFacade.getInstance(MyETraining.getInstance())
                        .downloadPackageContent(videoPackage, user);

                // Each video id is looked up by web service id and user id, so a video that is
                // stored locally is matched to its local row.
                for (RealVideo realVideo : realVideoPage) {
                    long realVideoId = realVideoHelper.getRealVideoId(realVideo.getWsId(),
                            user.getId());
                    realVideo.setId(realVideoId);
                }
            } catch (WsException e) {
                // On failure null is returned and onPostExecute delivers an empty list, so the host
                // still gets a finished notification.
                e.printStackTrace();
                realVideoPage = null;
            }

            return realVideoPage;
        }

        @Override
        protected void onPostExecute(Page<RealVideo> realVideos) {
            // The host always gets a list, never null, so it can clear any loading state in the
            // same way after a success or a failure.
            if (callbacks != null) {
                callbacks.onPackageContentLoaded(realVideos != null ? realVideos.getRecords()
                        : new ArrayList<RealVideo>());
            }
        }
    }
}
