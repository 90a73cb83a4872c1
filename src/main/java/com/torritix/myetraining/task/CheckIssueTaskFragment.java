/*
 * Asks the web service in the background whether issues are flagged for a user, clears them when
 * there are any, and passes the answer to the attached activity. The work runs from a retained
 * fragment with no UI. The static task holds the fragment weakly and reads its callbacks only when
 * it finishes, so a detached or collected fragment gets no answer. Calling execute again cancels
 * the running check.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;

/**
 * Task that asks the web service whether the user has issues flagged (so that the support mail
 * carries the log) and clears them once read.
 *
 * <p>The bundle used to execute the task must contain {@link Keys#USER}. The parent activity
 * implements {@link Callbacks}.
 */
public class CheckIssueTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CheckIssueTaskFragment.class);

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {
        }
    }

    /**
     * Runs on the main thread while an activity implementing this is attached. A failed call is
     * reported as no issues.
     */
    public interface Callbacks {
        void hasIssues(boolean hasIssues);
    }

    private Callbacks callbacks;

    private CheckIssueTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the running task and its result survive configuration changes.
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
        // Replacing the task this way leaves only the newest check able to report.
        cancel();

        User user = args.getParcelable(Keys.USER);

        task = new CheckIssueTask(user, this);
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
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Static and holding the fragment weakly, so the task doesn't keep a destroyed fragment alive.
     */
    private static class CheckIssueTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;
        private final WeakReference<CheckIssueTaskFragment> ref;

        CheckIssueTask(User user, CheckIssueTaskFragment fragment) {
            this.user = user;
            this.ref = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CheckIssueTaskFragment fragment = ref.get();
            Context context = fragment != null ? fragment.getContext() : null;
            if (context == null) {
                // No context means no call, and the answer is false.
                return false;
            }

            WsFacade wsFacade = WsFacade.getInstance(context);
            try {
                boolean hasIssues = wsFacade.hasIssues(user);
                // Clearing runs only when issues were found; if clearIssues throws, the answer is
                // false even though hasIssues returned true.
                if (hasIssues) {
                    wsFacade.clearIssues(user);
                }
                return hasIssues;
            } catch (WsException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasIssues) {
            CheckIssueTaskFragment fragment = ref.get();
            if (fragment != null && fragment.callbacks != null) {
                // The unboxed value is never null, since doInBackground returns only true or
                // false.
                fragment.callbacks.hasIssues(hasIssues);
            }
        }
    }
}
