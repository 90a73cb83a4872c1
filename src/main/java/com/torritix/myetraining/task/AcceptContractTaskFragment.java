/*
 * Runs the contract acceptance on a background thread from a retained fragment with no UI. It
 * posts the user's parameters as accepted contracts, then the newsletter acceptance when asked,
 * and reports start and outcome to the attached activity. The task holds the fragment only through
 * a weak reference and looks up its callbacks at each step, so after a configuration change the
 * new activity gets the result. A result that arrives while no activity is attached is dropped.
 * Calling execute again cancels the running task first.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;

/**
 * Task that tells the web service that the user accepted the contracts (sending the user's
 * {@link Parameters}) and, when asked, the newsletter.
 *
 * <p>The bundle used to execute the task must contain {@link Keys#USER}, {@link Keys#PARAMETERS}
 * and {@link Keys#NEWSLETTER_ACCEPTED}. The parent activity implements {@link Callbacks}.
 */
public class AcceptContractTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AcceptContractTaskFragment.class);

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String PARAMETERS = KEY_CREATOR.key("PARAMETERS");
        public static final String NEWSLETTER_ACCEPTED = KEY_CREATOR.key("NEWSLETTER_ACCEPTED");

        private Keys() {
        }
    }

    /**
     * Both methods run on the main thread while an activity implementing this is attached.
     * onContractAccepted gets false when the call failed or the fragment had no context.
     */
    public interface Callbacks {
        void onAcceptContractStarted();

        void onContractAccepted(boolean isAccepted);
    }

    private Callbacks callbacks;

    private AcceptContractTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, and so its task, across configuration changes; onAttach then binds
        // the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that doesn't implement Callbacks leaves callbacks null, and the results are
        // dropped.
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
        // Cancelling first means a second execute replaces the running task; a cancelled AsyncTask
        // skips onPostExecute, so only the last task reports.
        cancel();

        // Missing keys give null objects and false, and these are passed on unchecked.
        User user = args.getParcelable(Keys.USER);
        Parameters parameters = args.getParcelable(Keys.PARAMETERS);
        boolean newsletterAccepted = args.getBoolean(Keys.NEWSLETTER_ACCEPTED);

        task = new AcceptContractTask(user, parameters, newsletterAccepted, this);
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
     * Static and holding the fragment weakly, so a running task doesn't keep a destroyed fragment
     * alive.
     */
    private static class AcceptContractTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;
        private final Parameters parameters;
        private final boolean newsletterAccepted;
        private final WeakReference<AcceptContractTaskFragment> ref;

        AcceptContractTask(User user, Parameters parameters, boolean newsletterAccepted,
                           AcceptContractTaskFragment fragment) {
            this.user = user;
            this.parameters = parameters;
            this.newsletterAccepted = newsletterAccepted;
            this.ref = new WeakReference<>(fragment);
        }

        private Callbacks getCallbacks() {
            AcceptContractTaskFragment fragment = ref.get();
            return fragment != null ? fragment.callbacks : null;
        }

        @Override
        protected void onPreExecute() {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.onAcceptContractStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AcceptContractTaskFragment fragment = ref.get();
            Context context = fragment != null ? fragment.getContext() : null;
            // When the fragment is detached, no call is made and the result is false.
            if (context == null) {
                return false;
            }

            WsFacade wsFacade = WsFacade.getInstance(context);
            try {
                // The newsletter is sent only after the contracts call succeeds; if it throws, the
                // result is false although the contracts were posted.
                wsFacade.postUserAcceptContracts(parameters, user);
                if (newsletterAccepted) {
                    wsFacade.acceptNewsletter(user);
                }
                return true;
            } catch (WsException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean accepted) {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                // doInBackground only returns true or false, so the unboxed value is never null.
                callbacks.onContractAccepted(accepted);
            }
        }
    }
}
