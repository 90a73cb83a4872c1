/*
 * Turns a user's EliteGruppo setting on or off through the web service on a background AsyncTask
 * owned by a retained, headless fragment. execute reads a User and an int operation from the
 * Bundle, chooses EnableEliteGruppoTask or DisableEliteGruppoTask, cancels any earlier task and
 * starts the new one. Both tasks are inner classes that read the fragment's callbacks field, so
 * the host attached through onAttach gets a started event before the call and a finished event
 * with the outcome after it. Between onDetach and the next onAttach these events are dropped.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

public class ManageEliteGruppoGrantTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ManageEliteGruppoGrantTaskFragment.class);

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String OPERATION = KEY_CREATOR.key("OPERATION");

        private Keys() {
        }
    }

    /**
     * Values for Keys.OPERATION; any other int is ignored by execute.
     */
    public static class Operation {
        public static final int ENABLE = 1;
        public static final int DISABLE = 0;

        private Operation() {
        }
    }

    public interface Callbacks {
        void onEnableEliteGruppoStarted();

        void onEnableEliteGruppoFinished(boolean success);

        void onDisableEliteGruppoStarted();

        void onDisableEliteGruppoFinished(boolean success);
    }


    /**
     * Inner class, so it uses the fragment's current context and callbacks each time it runs.
     */
    private class DisableEliteGruppoTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;

        public DisableEliteGruppoTask(User user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context ctx = getContext();
            try {
                WsFacade wsFacade = WsFacade.getInstance(ctx);
                wsFacade.disableEliteGruppo(this.user);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onDisableEliteGruppoStarted();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Unboxes a null result as false before it reaches the host.
            success = success != null && success;
            if (callbacks != null) {
                callbacks.onDisableEliteGruppoFinished(success);
            }
        }
    }

    /**
     * Same flow as DisableEliteGruppoTask, calling the enable web service method and the enable
     * callbacks.
     */
    private class EnableEliteGruppoTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;

        public EnableEliteGruppoTask(User user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context ctx = getContext();
            try {
                WsFacade wsFacade = WsFacade.getInstance(ctx);
                wsFacade.enableEliteGruppo(this.user);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onEnableEliteGruppoStarted();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            success = success != null && success;
            if (callbacks != null) {
                callbacks.onEnableEliteGruppoFinished(success);
            }
        }
    }

    private Callbacks callbacks;
    /**
     * Wildcard type so either task fits; only one is kept at a time.
     */
    private AsyncTask<Void, Void, ?> task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        // getInt returns 0 when the key is missing, so a Bundle without OPERATION runs DISABLE.
        int operation = args.getInt(Keys.OPERATION);

        if (user == null) {
            // utente non valido
            return;
        }

        // The earlier task is cancelled only once a valid code is matched, so an unknown code
        // leaves it running.
        if (operation == Operation.ENABLE) {
            cancel();
            this.task = new EnableEliteGruppoTask(user);
        } else if (operation == Operation.DISABLE) {
            cancel();
            this.task = new DisableEliteGruppoTask(user);
        }
        else {
            // operazione non valida
            return;
        }

        // Uses AsyncTask's default serial executor.
        this.task.execute();

    }

    @Override
    public void cancel() {
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
    }

    @Override
    public boolean isPending() {
        // False when never started or after cancel; true while pending or running.
        if (this.task == null) {
            return false;
        }
        return this.task.getStatus() != AsyncTask.Status.FINISHED;
    }
}
