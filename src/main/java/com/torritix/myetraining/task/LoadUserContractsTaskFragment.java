/*
 * Loads the user's contracts from the web service in the background and hands the list, with any
 * WsException, to the host. Unlike an inner-class task, this task is a static nested class that
 * reaches the fragment only through a WeakReference. It reads the fragment's callbacks and context
 * at each step, so if the fragment has been collected there is no context and no one to notify.
 * The fragment is retained across recreation. execute always cancels the previous task before
 * starting a new one.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoadUserContractsTaskFragment extends Fragment implements Task {
    private static KeyCreator KEY_CREATOR =  KeyCreator.forClass(LoadUserContractsTaskFragment
            .class);

    private LoadUserContractsTask task;

    private Callbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
    public void execute(Bundle extras) {
        // A null user is still passed on; the task then skips the service call and reports a null
        // list with no exception.
        final User user = extras.getParcelable(Keys.USER);

        // Cancelling first means only the newest task can report back.
        cancel();
        task = new LoadUserContractsTask(user, this);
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

    public interface Callbacks {
        void onUserContractsLoadStarted();

        void onUserContractsLoaded(List<Contract> contracts, WsException exc);
    }

    /**
     * Being static with a weak reference, the task does not keep the fragment reachable by itself.
     */
    private static class LoadUserContractsTask extends AsyncTask<Void, Void, List<Contract>> {

        private final User user;
        /**
         * Returns null once the fragment has been garbage collected; every use below checks for
         * that.
         */
        private final WeakReference<LoadUserContractsTaskFragment> ref;
        /**
         * Set only when getUserContracts throws; it stays null when the call succeeds or is
         * skipped.
         */
        private WsException exc;

        public LoadUserContractsTask(User user, LoadUserContractsTaskFragment fragment) {
            this.user = user;
            this.ref = new WeakReference<>(fragment);
        }

        /**
         * Looks the callbacks up on each call, so a detach between the start and the end of the
         * task yields null and that step is silent.
         */
        private Callbacks getCallbacks() {
            LoadUserContractsTaskFragment fragment = ref.get();
            return (fragment == null) ? null : fragment.callbacks;
        }

        @Override
        protected void onPreExecute() {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.onUserContractsLoadStarted();
            }
        }

        @Override
        protected List<Contract> doInBackground(Void... voids) {
            LoadUserContractsTaskFragment fragment = ref.get();
            // getContext() returns null for a detached fragment, and the service call is then
            // skipped.
            Context ctx = (fragment != null) ? fragment.getContext() : null;
            List<Contract> result = null;

            if ((ctx != null) && (user != null)) {
                WsFacade facade = WsFacade.getInstance(ctx);
                try {
                    result = facade.getUserContracts(user);
                } catch (WsException e) {
                    exc = e;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Contract> contracts) {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                // A null list together with a non-null exc means the service call failed.
                callbacks.onUserContractsLoaded(contracts, exc);
            }
        }
    }

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() { }
    }

}
