/*
 * Asks the web service, in the background, to download the available resolutions for a video, then
 * reports success or the WsException to the host. execute needs both a user and a video from the
 * extras, cancels any running task and starts a new one. The outcome reaches whichever Callbacks
 * activity is attached when the task ends. The fragment is retained across recreation and cancels
 * its task in onDestroy. The task takes its context from the application singleton rather than
 * from the fragment.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class LoadRealVideoResolutionTaskFragment extends Fragment implements Task {

    /**
     * Holds the running task, or null after cancel; completion does not clear it, so isPending
     * relies on the FINISHED status.
     */
    private LoadRealVideoResolutionTask loadRealVideoResolutionTask;

    private Callbacks callbacks;

    @Override
    public void cancel() {
        if (loadRealVideoResolutionTask != null) {
            loadRealVideoResolutionTask.cancel(true);
            loadRealVideoResolutionTask = null;
        }
    }

    @Override
    public void execute(Bundle extras) {
        User user = extras.getParcelable(Keys.USER);
        RealVideo realVideo = extras.getParcelable(Keys.REALVIDEO);

        // If either value is missing the call does nothing, and any running task keeps going.
        if (user != null && realVideo != null) {
            // Cancels the earlier request so that only the newest one can report a result.
            cancel();
            loadRealVideoResolutionTask = new LoadRealVideoResolutionTask(realVideo, user);
            loadRealVideoResolutionTask.execute();
        }

    }

    @Override
    public boolean isPending() {
        return loadRealVideoResolutionTask != null && loadRealVideoResolutionTask.getStatus() !=
                AsyncTask.Status.FINISHED;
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

        // Keeps the task and this field alive when the activity is recreated; onAttach rebinds
        // callbacks.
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

    private class LoadRealVideoResolutionTask extends AsyncTask<Void, Void, Boolean> {

        private final RealVideo video;
        private final User user;
        /**
         * Assigned only in the catch block that returns false, so onResolutionLoadFailed always
         * receives a non-null exception.
         */
        private WsException exc;

        public LoadRealVideoResolutionTask(RealVideo realVideo, User user) {
            this.video = realVideo;
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only success or failure comes back from here; no data is passed to the
                // callbacks.
                WsFacade.getInstance(MyETraining.getInstance()).downloadResolutions(video, user);
                return true;
            } catch (WsException e) {
                exc = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread; if no Callbacks activity is attached, the outcome is
            // dropped.
            if (callbacks != null) {
                if (aBoolean) {
                    callbacks.onResolutionLoaded();
                } else {
                    callbacks.onResolutionLoadFailed(exc);
                }
            }
        }
    }

    public interface Callbacks {
        void onResolutionLoaded();
        void onResolutionLoadFailed(WsException exc);
    }

    public static class Keys {
        /**
         * Extras keys that execute reads; each is prefixed with this class's name by create.
         */
        public static final String USER = create("USER");
        public static final String REALVIDEO = create("REALVIDEO");

        /**
         * The class-name prefix keeps these keys apart from other fragments' extras. For example,
         * "USER" becomes
         * "com.torritix.myetraining.task.LoadRealVideoResolutionTaskFragment.key.USER".
         */
        private static String create(String name) {
            return String.format("%s.key.%s", LoadRealVideoResolutionTaskFragment.class.getName(),
                    name);
        }

        private Keys() { }
    }
}
