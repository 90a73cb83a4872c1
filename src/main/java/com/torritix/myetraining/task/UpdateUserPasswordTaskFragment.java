/*
 * Changes a user's password through the web service on a background AsyncTask held by a retained
 * fragment. execute reads the user and the old password from a Bundle under Keys, cancels any
 * request still running and starts a new one. doInBackground calls WsFacade.updateUserPassword.
 * onPostExecute reports the result through Callbacks to the activity attached at that moment. A
 * failure is logged, and the caller gets back the same user and old password.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

public class UpdateUserPasswordTaskFragment extends Fragment implements Task {

    private UpdateUserPasswordTask updateUserPasswordTask;

    private Callbacks callbacks;

    @Override
    public void cancel() {
        if (this.updateUserPasswordTask != null) {
            // cancel(true) may interrupt the worker; a cancelled task skips onPostExecute, so
            // neither callback fires.
            this.updateUserPasswordTask.cancel(true);
            this.updateUserPasswordTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final String oldPassword = args.getString(Keys.OLD_PASSWORD);
        // Requires a user and an old password that is neither null nor empty; otherwise nothing
        // starts and a running task is left alone.
        if (user != null && !TextUtils.isEmpty(oldPassword)) {
            cancel();
            this.updateUserPasswordTask = new UpdateUserPasswordTask(user, oldPassword);
            this.updateUserPasswordTask.execute();
        }
    }

    @Override
    public boolean isPending() {
        return this.updateUserPasswordTask != null && this.updateUserPasswordTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the task it owns, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    private class UpdateUserPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;

        private final String oldPassword;

        UpdateUserPasswordTask(User user, String oldPassword) {
            this.user = user;
            this.oldPassword = oldPassword;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final WsFacade facade = WsFacade.getInstance(getActivity());
            try {
                facade.updateUserPassword(this.user, this.oldPassword);
                return true;
            } catch (WsException e) {
                // The failure is only logged, with its message and error code; the callback does
                // not receive the exception.
                Logging.error(e.getMessage() + " (" + e.getErrorCode() + ")");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callbacks != null) {
                if (result) {
                    callbacks.onPasswordUpdated(this.user);
                } else {
                    // On failure the same user and old password given to execute are handed back.
                    callbacks.onPasswordUpdateFailed(this.user, this.oldPassword);
                }
            }
            // Clearing the field lets isPending report false and makes a later cancel a no-op.
            updateUserPasswordTask = null;
        }
    }

    public interface Callbacks {
        void onPasswordUpdated(final User user);
        void onPasswordUpdateFailed(final User user, final String oldPassword);
    }

    public static class Keys {
        public static final String USER = create("USER_DATA");
        public static final String OLD_PASSWORD = create("OLD_PASSWORD");

        private static String create(final String key) {
            // For example, OLD_PASSWORD becomes
            // "com.torritix.myetraining.task.UpdateUserPasswordTaskFragment.key.OLD_PASSWORD".
            return String.format("%s.key.%s", UpdateUserPasswordTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }
}
