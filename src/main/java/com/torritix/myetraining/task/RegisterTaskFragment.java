/*
 * Sends registration data to the backend on a background AsyncTask and reports the new User or an
 * error code to the attached activity. execute reads the picture file from the bundle and builds a
 * RegisterTask, whose constructor copies name, surname, username and password from the same
 * bundle. doInBackground calls WsFacade.register, and onPostExecute picks the success or failure
 * callback. The fragment is retained so a registration in progress survives activity recreation.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

import java.io.File;

/**
 * Invia i dati inseriti dall'utente per la registrazione al backend.
 */
public class RegisterTaskFragment extends Fragment {

    public static class Keys {
        public static final String NAME = create("NAME");
        public static final String SURNAME = create("SURNAME");
        public static final String PASSWORD = create("PASSWORD");
        public static final String USERNAME = create("USERNAME");
        public static final String PICTURE = create("PICTURE");
        public static final String NEWSLETTER_ACCEPTED = create("NEWSLETTER_ACCEPTED");

        /**
         * Prefixes each key with the class name, e.g.
         * "com.torritix.myetraining.task.RegisterTaskFragment.key.NAME", so it cannot clash with
         * keys of other fragments in the same bundle.
         */
        private static String create(String key) {
            return String.format("%s.key.%s", RegisterTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, User> {
        /**
         * Stays 0 unless register throws; read only when the returned user is null.
         */
        private int errorCode;
        private final String name;
        private final String surname;
        private final String username;
        private final String password;
        private final File pictureFile;

        /**
         * The values are copied on the calling thread; a missing key gives null.
         */
        RegisterTask(Bundle arguments, File pictureFile) {
            super();
            this.name = arguments.getString(Keys.NAME);
            this.surname = arguments.getString(Keys.SURNAME);
            this.username = arguments.getString(Keys.USERNAME);
            this.password = arguments.getString(Keys.PASSWORD);
            this.pictureFile = pictureFile;
        }

        @Override
        protected User doInBackground(Void... params) {
            WsFacade wsFacade = WsFacade.getInstance(getActivity());
            User user;
            try {
                user = wsFacade.register(name, surname, username, password, pictureFile);
            } catch (WsException ex) {
                // A null user is the failure signal for onPostExecute.
                user = null;
                errorCode = ex.getErrorCode();
            }
            return user;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onRegisterStarted();
            }
        }

        @Override
        protected void onPostExecute(User user) {
            if (callbacks != null) {
                if (user != null) {
                    callbacks.onRegisterSuccessful(user);
                } else {
                    // errorCode here comes from the WsException caught in doInBackground.
                    callbacks.onRegisterFailed(errorCode);
                }
            }
            // Cleared after delivery, so isPending turns false.
            registerTask = null;
        }
    }

    public interface RegisterCallbacks {
        void onRegisterStarted();
        void onRegisterSuccessful(User user);
        void onRegisterFailed(int errorCode);
    }

    private RegisterTask registerTask;
    private RegisterCallbacks callbacks;

    public void execute(Bundle arguments) {
        // A running registration is cancelled and replaced. A cancelled AsyncTask never reaches
        // onPostExecute, so only the newest request reports a result.
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        // getSerializable returns null when PICTURE is absent; the value is passed to the task as
        // it is.
        File pictureFile = (File) arguments.getSerializable(Keys.PICTURE);
        registerTask = new RegisterTask(arguments, pictureFile);
        registerTask.execute();
    }

    public boolean isPending() {
        return registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegisterCallbacks) {
            callbacks = (RegisterCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override public void onDestroy() {
        // Cancelling stops a pending result from reaching a destroyed fragment's callbacks.
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // A result arriving while detached is dropped; registerTask is still cleared in
        // onPostExecute.
        callbacks = null;
        super.onDetach();
    }

}
