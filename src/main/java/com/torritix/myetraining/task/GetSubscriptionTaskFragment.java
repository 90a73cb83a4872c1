/*
 * A retained fragment that loads a user's subscription from the web service on a background thread
 * and reports it to a host implementing GetSubscriptionCallbacks. execute cancels any earlier task
 * before starting one for the user in the Bundle, so only the latest request reports a result. A
 * finished task clears the fragment's reference itself. Errors reach the host as an exception
 * argument alongside a null subscription, not as a thrown exception.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class GetSubscriptionTaskFragment extends Fragment implements Task {

    /**
     * The async task that gets the subscription for a user.
     */
    private GetSubscriptionTask getSubscriptionTask;
    /**
     * The callbacks for async operations.
     */
    private GetSubscriptionCallbacks callbacks;

    public GetSubscriptionTaskFragment() {
    }

    @Override
    public void cancel() {
        if (getSubscriptionTask != null) {
            getSubscriptionTask.cancel(true);
            // Dropping the reference makes isPending false at once.
            getSubscriptionTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(GetSubscriptionTaskFragment.Keys.USER);
        // A Bundle without a user leaves any running task untouched.
        if (user != null) {
            if (getSubscriptionTask != null) {
                // A cancelled AsyncTask does not run onPostExecute, so the old task can neither
                // report nor clear the new reference.
                getSubscriptionTask.cancel(true);
            }
            getSubscriptionTask = new GetSubscriptionTask(user);
            getSubscriptionTask.execute();
        }
    }

    @Override
    public boolean isPending() {
        return getSubscriptionTask != null
                && getSubscriptionTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a host that implements GetSubscriptionCallbacks gets notifications; otherwise they
        // are skipped.
        if (context instanceof GetSubscriptionCallbacks) {
            callbacks = (GetSubscriptionCallbacks) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its running task across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if (getSubscriptionTask != null) {
            getSubscriptionTask.cancel(true);
            getSubscriptionTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    private class GetSubscriptionTask extends AsyncTask<Void, Void, Subscription> {

        private final User user;
        /**
         * Set on the background thread and read in onPostExecute; it stays null when the request
         * succeeds.
         */
        private WsException exception;

        GetSubscriptionTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onSubscriptionLoadStarted();
            }
        }

        @Override
        protected Subscription doInBackground(Void... voids) {
            WsFacade ws = WsFacade.getInstance(getContext());
            try {
                // On a WsException this returns null and the exception is kept for the callback.
                return ws.getSubscription(user);
            } catch (WsException ex) {
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Subscription subscription) {
            if (callbacks != null) {
                // On failure the subscription is null and the exception is set, so the host must
                // check which one it got.
                callbacks.onSubscriptionUpdated(user, subscription, exception);
            }
            // Clears the reference so isPending turns false once the result is delivered.
            getSubscriptionTask = null;
        }
    }

    public interface GetSubscriptionCallbacks {

        void onSubscriptionLoadStarted();

        void onSubscriptionUpdated(User user, Subscription sub, WsException e);
    }

    public static class Keys {

        public static final String USER = create("USER");

        private static String create(String str) {
            // For example "com.torritix.myetraining.task.GetSubscriptionTaskFragment.key.USER". The
            // class name keeps these keys apart from other fragments' keys.
            return String.format("%s.key.%s", GetSubscriptionTaskFragment.class.getName(), str);
        }

        private Keys() {}
    }
}
