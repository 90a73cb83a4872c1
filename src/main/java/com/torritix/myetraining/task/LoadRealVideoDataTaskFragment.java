/*
 * Fetches a video's details from the web service in the background and passes them to the host,
 * along with the caller's challenge and any WsException. execute takes the user, video and
 * challenge from the extras and the application context from the activity. It then cancels the
 * previous task and starts a new one. The task announces the start in onPreExecute and delivers
 * the result in onPostExecute, where it also clears the task field. The instance is retained
 * across recreation, onAttach and onDetach swap callbacks, and onDestroy cancels the task.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

public class LoadRealVideoDataTaskFragment extends Fragment implements Task {

    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadRealVideoDataTaskFragment.class);

    /**
     * Set by execute and cleared in onPostExecute; cancel leaves it set.
     */
    private LoadRealVideoDataTask task;

    private Callbacks callbacks;



    @Override
    public void execute(Bundle extras) {
        // The task keeps the application context rather than the activity itself.
        Context context = getActivity().getApplicationContext();
        User user = extras.getParcelable(Keys.USER);
        RealVideo video = extras.getParcelable(Keys.REALVIDEO);
        Challenge challenge = extras.getParcelable(Keys.CHALLENGE);

        // Only a missing user makes this a no-op; video and challenge are passed on whatever they
        // are.
        if (user != null) {
            cancel();
            task = new LoadRealVideoDataTask(video, challenge, user, context);
            task.execute();
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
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

    /**
     * An inner class, so it reads the fragment's callbacks and clears the fragment's task field
     * directly.
     */
    private class LoadRealVideoDataTask extends AsyncTask<Void, Void, RealVideo> {

        private final RealVideo video;
        private final User user;
        private final Challenge challenge;
        private final Context context;
        /**
         * Set when the download throws or returns null; in both cases the returned video is null.
         */
        private WsException exception;

        LoadRealVideoDataTask(final RealVideo video, Challenge challenge, final User user, Context context) {

            this.video = video;
            this.user = user;
            this.context = context;
            this.challenge = challenge;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onRealVideoDownloadStarted();
            }
        }

        @Override
        protected void onPostExecute(RealVideo realVideo) {
            if (callbacks != null) {
                // The challenge is handed back unchanged, so the host gets back what it passed to
                // execute.
                callbacks.onRealVideoDownloaded(realVideo, challenge, exception);
            }
            // Clearing the field makes isPending false and releases the finished task.
            task = null;
        }

        @Override
        protected RealVideo doInBackground(Void... voids) {
            WsFacade wsFacade = WsFacade.getInstance(context);
            RealVideo result = null;
            try {
                result = wsFacade.downloadVideoDetails(video.getWsId(), user);
                // A null response becomes a generic WsException, so a null video reaches the
                // callback together with an exception.
                if (result == null) {
                    throw WsException.generic();
                }
                // The service is queried by web-service id; copying the local id gives the
                // returned object the same local id as the one passed in.
                result.setId(video.getId());
            } catch (WsException e) {
                exception = e;
            }
            return result;
        }
    }

    public interface Callbacks {
        void onRealVideoDownloadStarted();

        void onRealVideoDownloaded(RealVideo realVideo, Challenge challenge, WsException e);
    }

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String REALVIDEO = KEY_CREATOR.key("REALVIDEO");
        public static final String CHALLENGE = KEY_CREATOR.key("CHALLENGE");

        private Keys() {
        }
    }
}
