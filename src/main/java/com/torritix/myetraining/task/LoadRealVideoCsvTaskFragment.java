/*
 * Downloads a video's elevation CSV in the background into the file that Utils picks for that
 * video, then tells the host activity whether it worked. execute reads a user and a video from the
 * extras, cancels any download in flight and starts a new AsyncTask. The task reports its result
 * through whichever Callbacks activity is attached at that moment. Because the instance is
 * retained, the task outlives activity recreation while onAttach and onDetach swap the callbacks
 * field; onDestroy cancels the download.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;

import java.io.File;

public class LoadRealVideoCsvTaskFragment extends Fragment implements Task {
    /**
     * Builds the extras keys held in Keys from this class.
     */
    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(LoadRealVideoCsvTaskFragment.class);

    /**
     * Holds the current download, or null before the first execute and after cancel; finishing
     * does not clear it.
     */
    private LoadRealVideoDataTask loadRealVideoDataTask;

    /**
     * Holds the attached activity if it implements Callbacks, otherwise null; a result that
     * arrives while this is null is dropped.
     */
    private Callbacks callbacks;

    @Override
    public void execute(Bundle extras) {
        User user = extras.getParcelable(Keys.USER);
        RealVideo realVideo = extras.getParcelable(Keys.REALVIDEO);

        // If either value is missing the call does nothing, and a download already running is left
        // alone.
        if (user != null && realVideo != null) {
            // Cancelling first means only one download is live, so an older download cannot report
            // after a newer one starts.
            cancel();
            loadRealVideoDataTask = new LoadRealVideoDataTask(realVideo, user);
            loadRealVideoDataTask.execute();
        }
    }

    @Override
    public void cancel() {
        if (loadRealVideoDataTask != null) {
            loadRealVideoDataTask.cancel(true);
            loadRealVideoDataTask = null;
        }
    }

    @Override
    public boolean isPending() {
        // A finished task stays referenced, so the status check is what makes this return false
        // once the download is done.
        return loadRealVideoDataTask != null
                && loadRealVideoDataTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its running task when the activity is recreated; onAttach then
        // rebinds callbacks to the new activity.
        setRetainInstance(true);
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

    /**
     * An inner, non-static class, so onPostExecute reads the fragment's callbacks field as it is
     * when the download finishes.
     */
    private class LoadRealVideoDataTask extends AsyncTask<Void, Void, Boolean> {

        private final RealVideo video;
        private final User user;
        /**
         * Set only when the failure is a WsException; any other throwable leaves it null, so
         * onCsvDataLoadFailed can receive null.
         */
        private WsException exc;

        LoadRealVideoDataTask(final RealVideo video, final User user) {
            this.video = video;

            this.user = user;

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                File csvOutputFile = Utils.getInstance(getActivity()).getCsvOutputFile(video);
                WsFacade.getInstance(getActivity())
                        .downloadElevationCsv(video, csvOutputFile, user);
                return true;
            } catch (Throwable e) {
                if (e instanceof WsException) {
                    exc = (WsException) e;

                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the download, so whichever activity is attached now
            // receives the outcome.
            if (callbacks != null) {
                if (result) {
                    callbacks.onCsvDataLoaded();
                } else {
                    callbacks.onCsvDataLoadFailed(exc);
                }
            }
        }
    }

    public interface Callbacks {
        void onCsvDataLoaded();

        void onCsvDataLoadFailed(WsException exc);
    }

    public static class Keys {
        public static final String REALVIDEO = KEY_CREATOR.key("REALVIDEO");
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {
        }

    }

}
