/*
 * Fetches the user's last expired subscription from the web service in a background task and
 * reports it to the host activity. execute() reads the user from the Bundle under Keys.USER,
 * cancels any task still held and starts a new one. The callbacks get a start event, then the
 * user, the subscription and any WsException. The retained fragment keeps the task across activity
 * re-creation, while onAttach and onDetach swap the listener.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

/**
 * Retain fragment used to start GetSubscription asynchronous task.
 */
public class GetLastExpiredSubscriptionTaskFragment extends Fragment implements Task{

    public static class Keys{
        /**
         * Callers must put the user under this key, since execute() reads nothing else from the
         * Bundle.
         */
        public static final String USER = create("USER");

        //region private methods
        private static String create(String name){
            // Prefixes the name with the fragment class, e.g.
            // "com.torritix.myetraining.task.GetLastExpiredSubscriptionTaskFragment.key.USER", so
            // keys stay distinct from other classes' keys.
            return String.format("%s.key.%s", GetLastExpiredSubscriptionTaskFragment.class.getName(), name);
        }
        //endregion

        private Keys(){
            //avoid instantiation.
        }
    }

    private GetLastExpiredSubscriptionCallbacks callbacks;
    private GetSubscriptionTask getSubscriptionTask;

    @Override
    public void cancel() {
        if(this.getSubscriptionTask != null){
            this.getSubscriptionTask.cancel(true);
            // Dropping the reference makes isPending() false at once, because a cancelled task
            // does not reach onPostExecute to clear it.
            this.getSubscriptionTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);

        // With no user, no task starts and no callback fires.
        if(user == null){
            return;
        }

        if(this.getSubscriptionTask != null){
            // The old task is cancelled and the field overwritten, so only the new task can
            // report.
            this.getSubscriptionTask.cancel(true);
        }

        this.getSubscriptionTask = new GetSubscriptionTask(user);
        this.getSubscriptionTask.execute();
    }

    @Override
    public boolean isPending() {
        return this.getSubscriptionTask != null && this.getSubscriptionTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    //region GetSubscriptionTask implementation
    private class GetSubscriptionTask extends AsyncTask<Void, Void, Subscription>{
        private WsException exception;
        private final User user;

        GetSubscriptionTask(User user){
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if(callbacks != null){
                callbacks.onLastExpiredSubscriptionLoadStarted();
            }
        }

        @Override
        protected Subscription doInBackground(Void... params) {
            Subscription subscription = null;

            try {
                // On failure the subscription stays null and the exception is kept for
                // onPostExecute. After a successful call the exception is still null.
                subscription = WsFacade.getInstance(getActivity()).getUserLastExpiredSubscription(this.user);
            } catch (WsException e) {
                exception = e;
            }

            return subscription;
        }

        @Override
        protected void onPostExecute(Subscription subscription) {
            if(callbacks != null){
                // Receivers tell failure by the exception. A null subscription with a null
                // exception means the service call itself returned null.
                callbacks.onLastExpiredSubscriptionLoaded(this.user, subscription, this.exception);
            }

            // Clearing the field lets isPending() report false and leaves onDestroy nothing to
            // cancel.
            getSubscriptionTask = null;
        }
    }
    //endregion

    //region Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host implementing the interface is registered; otherwise results are discarded.
        if(context instanceof GetLastExpiredSubscriptionCallbacks){
            this.callbacks = (GetLastExpiredSubscriptionCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if(this.getSubscriptionTask != null){
            this.getSubscriptionTask.cancel(true);
            this.getSubscriptionTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }
    //endregion

    //region GetLastExpiredSubscriptionCallbacks declaration
    public interface GetLastExpiredSubscriptionCallbacks{
        void onLastExpiredSubscriptionLoadStarted();
        void onLastExpiredSubscriptionLoaded(User user, Subscription subscription, WsException exception);
    }
    //endregion
}
