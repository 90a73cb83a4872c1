/*
 * A retained fragment that downloads a user's full data on a background thread, using the username
 * and password stored on the user passed in the Bundle. execute does nothing unless both
 * credentials are non-empty. The result reaches a host implementing Callbacks as onUserDataLoaded,
 * or as onUserDataLoadFailed with the exception. The task clears the fragment's reference when it
 * finishes, so isPending turns false.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class GetUserDataTaskFragment extends Fragment implements Task {

    /**
     * The async task that gets the user-related data.
     */
    private GetUserDataTask getUserDataTask;
    /**
     * The callbacks for async operations.
     */
    private GetUserDataTaskFragment.Callbacks callbacks;

    public GetUserDataTaskFragment() { }

    @Override
    public void cancel() {
        if (getUserDataTask != null) {
            getUserDataTask.cancel(true);
            // Clearing the reference makes isPending false straight away.
            getUserDataTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(GetUserDataTaskFragment.Keys.USER);
        // TextUtils.isEmpty treats both null and "" as empty, so blank credentials never reach the
        // server.
        if (user == null || TextUtils.isEmpty(user.getUsername())
                || TextUtils.isEmpty(user.getPassword())) {
            return;
        }
        // Any earlier task reference is replaced here without being cancelled.
        getUserDataTask = new GetUserDataTask(user);
        getUserDataTask.execute();
    }

    @Override
    public boolean isPending() {
        return getUserDataTask != null
                && getUserDataTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts that do not implement Callbacks never receive the result.
        if (context instanceof GetUserDataTaskFragment.Callbacks) {
            callbacks = (GetUserDataTaskFragment.Callbacks) context;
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
        // Stops a pending download when the fragment is finally destroyed.
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    public static class Keys {

        public static final String USER = create("USER");

        private static String create(String str) {
            // For example "com.torritix.myetraining.task.GetUserDataTaskFragment.key.USER".
            return String.format("%s.key.%s", GetUserDataTaskFragment.class.getName(), str);
        }

        private Keys() {}
    }

    public interface Callbacks {

        /**
         * Sent on the main thread before the download starts.
         */
        void onUserDataLoadStarted();

        /**
         * Notifies when the user data has been loaded.
         *
         * @param user the user data.
         */
        void onUserDataLoaded(@NonNull User user);

        /**
         * Notifies about a failing scenario when getting user data.
         *
         * @param e the exception.
         */
        void onUserDataLoadFailed(@NonNull WsException e);
    }

    private class GetUserDataTask extends AsyncTask<Void, Void, User> {

        private final User user;
        /**
         * Written on the background thread and read in onPostExecute; it is null unless the
         * download threw.
         */
        private WsException exception;

        GetUserDataTask(User user) {
            this.user = user;
        }

        @Override
        protected User doInBackground(Void... voids) {
            User data;
            Context ctx = getContext();
            // A detached fragment has no context, so the task ends with null and no exception.
            if (ctx == null) {
                return null;
            }
            WsFacade ws = WsFacade.getInstance(ctx);
            try {
                // The credentials come from the user in the Bundle, which execute has checked are
                // non-empty.
                data = ws.downloadUserData(user.getUsername(), user.getPassword());
            } catch (WsException ex) {
                data = null;
                exception = ex;
            }
            return data;
        }

        @Override
        protected void onPostExecute(@Nullable User user) {
            if (callbacks != null) {
                if (user != null) {
                    callbacks.onUserDataLoaded(user);
                } else {
                    // A null user without an exception happens only when the context was missing;
                    // the host then got the start notice but receives no result call.
                    if (exception != null) {
                        callbacks.onUserDataLoadFailed(exception);
                    }
                }
            }
            // Clearing the reference lets isPending report false once the result is delivered.
            getUserDataTask = null;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onUserDataLoadStarted();
            }
        }
    }
}
