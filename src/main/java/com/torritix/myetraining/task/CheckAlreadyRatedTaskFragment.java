/*
 * Asks the web service in the background whether a user has already voted on a RealVideo, from a
 * retained fragment with no UI, and passes the answer to the attached activity. The static task
 * holds the fragment weakly and reads its callbacks only when it finishes. The activity attached
 * at that moment gets the answer, and no activity does if the fragment is gone or detached.
 * Calling execute again cancels the previous check.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;

/**
 * Task that asks the web service whether the user already rated a {@link RealVideo}.
 *
 * <p>The bundle used to execute the task must contain {@link Keys#VIDEO} and {@link Keys#USER}.
 * The parent activity implements {@link Callbacks}.
 */
public class CheckAlreadyRatedTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CheckAlreadyRatedTaskFragment.class);

    public static class Keys {
        public static final String VIDEO = KEY_CREATOR.key("VIDEO");
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {
        }
    }

    /**
     * Runs on the main thread while an activity implementing this is attached. A failed call is
     * reported as not rated.
     */
    public interface Callbacks {
        void hasAlreadyRated(boolean hasAlreadyRated);
    }

    private Callbacks callbacks;

    private CheckAlreadyRatedTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its task through configuration changes so onAttach can bind the
        // new activity.
        setRetainInstance(true);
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
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void execute(Bundle args) {
        // Only the latest check reports, since a cancelled AsyncTask skips onPostExecute.
        cancel();

        RealVideo video = args.getParcelable(Keys.VIDEO);
        User user = args.getParcelable(Keys.USER);

        task = new CheckAlreadyRatedTask(video, user, this);
        task.execute();
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public boolean isPending() {
        // False before the first execute and right after cancel, which clears the task.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Static, so it holds no implicit reference to the fragment.
     */
    private static class CheckAlreadyRatedTask extends AsyncTask<Void, Void, Boolean> {

        private final RealVideo video;
        private final User user;
        private final WeakReference<CheckAlreadyRatedTaskFragment> ref;

        CheckAlreadyRatedTask(RealVideo video, User user, CheckAlreadyRatedTaskFragment fragment) {
            this.video = video;
            this.user = user;
            this.ref = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CheckAlreadyRatedTaskFragment fragment = ref.get();
            Context context = fragment != null ? fragment.getContext() : null;
            // Without a context no call is made and the answer is false, the same as when the call
            // throws.
            if (context == null) {
                return false;
            }

            try {
                return WsFacade.getInstance(context).hasAlreadyVoted(video, user);
            } catch (WsException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasAlreadyRated) {
            CheckAlreadyRatedTaskFragment fragment = ref.get();
            // The fragment and its callbacks are both checked at delivery time, not at start.
            if (fragment != null && fragment.callbacks != null) {
                fragment.callbacks.hasAlreadyRated(hasAlreadyRated);
            }
        }
    }
}
