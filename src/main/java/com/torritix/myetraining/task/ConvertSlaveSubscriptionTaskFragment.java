/*
 * Converts a user's slave subscription into a master one through WsFacade on a background
 * AsyncTask, inside a retained fragment that outlives activity recreation. execute starts a task
 * for the user in the Bundle after cancelling any earlier one. The task notifies the host activity
 * when it starts, and when it ends hands back the user, the resulting Subscription and any
 * WsException. The task field is cleared once the result is delivered, so isPending then turns
 * false.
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
import com.torritix.myetraining.utils.KeyCreator;

public class ConvertSlaveSubscriptionTaskFragment extends Fragment implements Task {
    public interface ConvertSlaveSubscriptionCallbacks {
        void onSlaveSubscriptionConvertStarted();
        void onSlaveSubscriptionConverted(User user, Subscription subscription, WsException exc);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(ConvertSlaveSubscriptionTaskFragment.class);

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys() {}
    }

    private ConvertSlaveSubscriptionCallbacks callbacks;
    private ConvertSlaveSubscriptionTask convertSubscriptionTask;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        // A missing user is ignored, and no callback fires.
        if (user != null) {
            cancel();
            convertSubscriptionTask = new ConvertSlaveSubscriptionTask(user);
            convertSubscriptionTask.execute();
        }
    }

    @Override
    public void cancel() {
        if (convertSubscriptionTask != null) {
            convertSubscriptionTask.cancel(true);
            convertSubscriptionTask = null;
        }
    }

    @Override
    public boolean isPending() {
        return convertSubscriptionTask != null && convertSubscriptionTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Callbacks are bound only when the host implements the interface; otherwise the task
        // still runs but reports nothing.
        if (context instanceof ConvertSlaveSubscriptionCallbacks) {
            callbacks = (ConvertSlaveSubscriptionCallbacks) context;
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

    private class ConvertSlaveSubscriptionTask extends AsyncTask<Void, Void, Subscription> {
        private final User user;
        /**
         * Set only when the web service call throws; in that case the subscription passed to the
         * callback is null.
         */
        private WsException exception;

        ConvertSlaveSubscriptionTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onSlaveSubscriptionConvertStarted();
            }
        }

        @Override
        protected Subscription doInBackground(Void... voids) {
            Subscription subscription = null;
            try {
                // getContext() is evaluated on the background thread when the call runs, so it
                // reflects whatever host is attached at that moment.
                subscription = WsFacade.getInstance(getContext())
                        .convertSlaveSubsriptionIntoMaster(user);
            } catch (WsException e) {
                exception = e;
            }

            return subscription;
        }

        @Override
        protected void onPostExecute(Subscription subscription) {
            if (callbacks != null) {
                // Passes back the same User the task was created with, along with either the
                // subscription or the exception.
                callbacks.onSlaveSubscriptionConverted(user, subscription, exception);
            }
            // Cleared after delivery, so a later execute has nothing to cancel and isPending
            // reports false without needing the status check.
            convertSubscriptionTask = null;
        }
    }
}
