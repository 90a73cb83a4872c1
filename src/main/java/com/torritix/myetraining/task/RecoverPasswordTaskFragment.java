/*
 * Asks the web service to start a password change for an e-mail address on a background AsyncTask
 * and reports the outcome to the attached activity. execute starts a RecoverPasswordTask, which
 * calls WsFacade.recoverPassword off the main thread and keeps any WsException. onPostExecute then
 * hands the e-mail and that exception to RecoverPasswordCallbacks.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

/**
 * Incaricato di contattare l'applicazione web gestionale per richiedere il cambio della password
 * dell'utente identificato dall'indirizzo di posta elettronica passato come argomento.
 */
public class RecoverPasswordTaskFragment extends Fragment implements Task {

    /**
     * Bundle key for execute(), e.g.
     * "com.torritix.myetraining.task.RecoverPasswordTaskFragment.key.EMAIL".
     */
    public static class Keys {

        public static final String EMAIL = create("EMAIL");

        private static String create(String key) {
            return String.format("%s.key.%s", RecoverPasswordTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }

    public interface RecoverPasswordCallbacks {
        void onPasswordRecoverStarted();
        /**
         * error is null when the request completed without a WsException.
         */
        void onPasswordRecovered(String email, WsException error);
    }

    private class RecoverPasswordTask extends AsyncTask<Void, Void, Void> {

        private final String email;
        /**
         * Stays null unless recoverPassword throws.
         */
        private WsException exception;

        RecoverPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onPasswordRecoverStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                WsFacade f = WsFacade.getInstance(getActivity());
                f.recoverPassword(email);
            } catch (WsException ex) {
                // Only WsException is caught; it is kept for onPostExecute instead of being
                // thrown.
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void x) {
            if (callbacks != null) {
                callbacks.onPasswordRecovered(email, exception);
            }
            // Cleared even without callbacks, so isPending turns false once the result is ready.
            task = null;
        }
    }

    private RecoverPasswordTask task;
    private RecoverPasswordCallbacks callbacks;

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void execute(Bundle arguments) {
        String email = arguments.getString(Keys.EMAIL);
        // A missing e-mail leaves any running request untouched; otherwise the previous request is
        // cancelled before the new one starts.
        if (email != null) {
            cancel();
            task = new RecoverPasswordTask(email);
            task.execute();
        }
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecoverPasswordCallbacks) {
            callbacks = (RecoverPasswordCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation so a running request survives; the new activity
        // receives the result after onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // A result arriving while detached is dropped, but the task field is still cleared.
        callbacks = null;
        super.onDetach();
    }
}
