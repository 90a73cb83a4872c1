/*
 * Deletes a user's account through WsFacade on a background AsyncTask held by a retained fragment.
 * execute takes the user from its Bundle, cancels any earlier deletion and starts a new one. When
 * the deletion ends, the host activity learns only whether the call succeeded, provided it
 * implements Callbacks and is attached. No start notification is sent.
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
import com.torritix.myetraining.utils.Logging;

public class DeleteAccountTaskFragment extends Fragment implements Task {
    public static class Keys {
        /**
         * Keys is a separate nested class, so reading USER initialises the outer class first, and
         * KEY_CREATOR is set even though it is declared below.
         */
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {}
    }

    public interface Callbacks {
        void onAccountDeleted(boolean success);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(DeleteAccountTaskFragment.class);

    private DeleteAccountTask deleteTask;
    private Callbacks callbacks;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        // A null user returns without notifying the host.
        if (user == null) {
            return;
        }

        cancel();
        deleteTask = new DeleteAccountTask(user);
        deleteTask.execute();
    }

    @Override
    public void cancel() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }

    @Override
    public boolean isPending() {
        return deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED;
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

    private class DeleteAccountTask extends AsyncTask<Void, Void, Boolean> {
        private final User user;

        DeleteAccountTask(User user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays false unless deleteAccount returns normally; a WsException is caught and only
            // false is passed on, not the error itself.
            boolean result = false;
            try {
                // getActivity() is read on the background thread at call time, so the context
                // comes from whichever activity is attached then.
                WsFacade.getInstance(getActivity()).deleteAccount(user);
                result = true;
                Logging.debug("Eliminato utente con ID: " + user.getWsId());
            } catch (WsException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callbacks != null) {
                callbacks.onAccountDeleted(result);
            }
            // Clearing the field makes isPending false, and the next execute has no finished task
            // to cancel.
            deleteTask = null;
        }
    }
}
