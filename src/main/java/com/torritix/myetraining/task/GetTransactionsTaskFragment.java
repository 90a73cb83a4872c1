/*
 * A retained fragment that loads a page of transactions for a user from the web service on a
 * background thread. Each execute first cancels any running task, then starts a new one with the
 * host activity's application context. The host, through Callbacks, gets a start notice and then a
 * result that is null when the request failed.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

public class GetTransactionsTaskFragment extends Fragment implements Task {

    /**
     * Builds the USER key in Keys, scoped to this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(
            GetTransactionsTaskFragment.class);
    /**
     * The async task that gets the transactions for a user.
     */
    private GetTransactionsTask task;
    /**
     * The callbacks from this async task.
     */
    private Callbacks callbacks;

    public GetTransactionsTaskFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            // callbacks stays null for hosts that do not implement Callbacks.
            callbacks = (Callbacks) context;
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
        // Stops a pending request when the fragment is finally destroyed.
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results that arrive while no activity is attached are dropped by the null check in
        // onPostExecute.
        callbacks = null;
    }

    @Override
    public void execute(Bundle args) {
        // Cancelling comes first, so even a call without a user stops an earlier load.
        cancel();
        User user = args.getParcelable(GetTransactionsTaskFragment.Keys.USER);
        // The application context of the host activity is handed to the task as its context.
        Context ctx = getActivity();
        if (user != null && ctx != null) {
            // No task starts without both a user and an attached activity.
            task = new GetTransactionsTask(user, ctx.getApplicationContext());
            task.execute();
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            // The reference is kept, so isPending still reports on the cancelled task.
            task.cancel(true);
        }
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public interface Callbacks {

        /**
         * Sent on the main thread just before the background request begins.
         */
        void onTransactionsLoadStarted();

        /**
         * Notifies about the transactions loading result.
         *
         * @param transactions the transactions.
         */
        void onTransactionsLoaded(@Nullable Page<WsTransaction> transactions);
    }

    public static class Keys {

        /**
         * The user.
         */
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {}
    }

    /**
     * Utility class to get transactions in background.
     */
    private class GetTransactionsTask extends AsyncTask<Void, Void, Page<WsTransaction>> {

        private final User user;
        private final Context context;

        GetTransactionsTask(User user, Context context) {
            this.user = user;
            this.context = context;
        }

        @Override
        protected Page<WsTransaction> doInBackground(Void... voids) {
            Page<WsTransaction> transactions;
            try {
                WsFacade service = WsFacade.getInstance(context);
                // WsFacade is obtained inside the try, so only a WsException from this call is
                // caught.
                transactions = service.getTransactions(user);
            } catch (WsException e) {
                // The error is printed and turned into a null result for the host.
                e.printStackTrace();
                transactions = null;
            }
            return transactions;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onTransactionsLoadStarted();
            }
        }

        @Override
        protected void onPostExecute(@Nullable Page<WsTransaction> userTasks) {
            if (callbacks != null) {
                // A null page means the request threw a WsException.
                callbacks.onTransactionsLoaded(userTasks);
            }
        }
    }

}
