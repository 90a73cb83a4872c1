/*
 * Links or unlinks subscription accounts through WsFacade on background AsyncTasks and reports
 * each outcome to a host that implements Callbacks. execute reads the user, the action code and
 * the linked email from a Bundle. Link requests share one task slot and unlink requests share
 * another, so a new request cancels the pending one of the same kind, while a link and an unlink
 * can run at the same time. Each task keeps any WsException from its call; onPostExecute passes
 * either the email or that exception to the host, then clears its slot. onDestroy cancels both.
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

public class SubscriptionLinkTaskFragment extends Fragment {

    /**
     * Codes for Keys.ACTION; because Bundle.getInt defaults to 0, a Bundle without ACTION acts as
     * LINK.
     */
    public static class Action {
        public static final int LINK = 0;
        public static final int UNLINK = 1;
        public static final int UNLINK_ME = 2;

        private Action() {}
    }

    public static class Keys {
        public static final String ACTION = create("ACTION");
        public static final String LINKED_EMAIL = create("LINKED_EMAIL");
        public static final String USER = create("USER");

        /**
         * Produces keys of the form "<fully qualified class name>.key.<name>", for example ending
         * in ".SubscriptionLinkTaskFragment.key.USER".
         */
        private static String create(String name) {
            return String.format("%s.key.%s", SubscriptionLinkTaskFragment.class.getName(), name);
        }

        private Keys() {}
    }

    public interface Callbacks {
        void onLinkFailed(WsException exception);

        void onLinkSuccessful(String linkedEmail);

        void onUnlinkFailed(WsException exception);

        void onUnlinkSuccessful(String email);
    }

    private Callbacks callbacks;

    private SubscriptionLinkTask subscriptionLinkTask;

    private SubscriptionUnlinkTask subscriptionUnlinkTask;

    /**
     * cancel(true) may interrupt the running thread, and a cancelled AsyncTask skips
     * onPostExecute, so the host gets no callback for it.
     */
    private void cancelLink() {
        if (this.subscriptionLinkTask != null) {
            this.subscriptionLinkTask.cancel(true);
            this.subscriptionLinkTask = null;
        }
    }

    private void cancelUnlink() {
        if (this.subscriptionUnlinkTask != null) {
            this.subscriptionUnlinkTask.cancel(true);
            this.subscriptionUnlinkTask = null;
        }
    }

    public void execute(Bundle params) {
        User user = params.getParcelable(Keys.USER);
        int action = params.getInt(Keys.ACTION);
        String linkedEmail = params.getString(Keys.LINKED_EMAIL);

        // Every action needs a user; without one the request is ignored.
        if (user == null) {
            return;
        }

        switch (action) {
            case Action.LINK:
                // TextUtils.isEmpty is true for both null and "", so LINK and UNLINK need a real
                // address.
                if (TextUtils.isEmpty(linkedEmail)) {
                    return;
                }

                this.cancelLink();
                this.subscriptionLinkTask = new SubscriptionLinkTask(linkedEmail, user);
                this.subscriptionLinkTask.execute();
                break;
            case Action.UNLINK:
                if (TextUtils.isEmpty(linkedEmail)) {
                    return;
                }

                this.cancelUnlink();
                this.subscriptionUnlinkTask = new SubscriptionUnlinkTask(linkedEmail, user);
                this.subscriptionUnlinkTask.execute();
                break;
            // UNLINK_ME ignores any email and passes null, which tells the task to call unlinkMe;
            // it uses the unlink slot, so it cancels a pending UNLINK and is cancelled by one.
            case Action.UNLINK_ME:
                this.cancelUnlink();
                this.subscriptionUnlinkTask = new SubscriptionUnlinkTask(null, user);
                this.subscriptionUnlinkTask.execute();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callbacks)
            this.callbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        this.cancelLink();
        this.cancelUnlink();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    private class SubscriptionLinkTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;
        private final String linkedEmail;

        /**
         * Set only when the call throws WsException, and then handed to the failure callback.
         */
        private WsException exception;

        SubscriptionLinkTask(String linkedEmail, User user) {
            this.user = user;
            this.linkedEmail = linkedEmail;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The facade is obtained on the background thread from the activity current at
                // that moment.
                WsFacade wsFacade = WsFacade.getInstance(SubscriptionLinkTaskFragment.this.getActivity());
                wsFacade.linkSubscription(linkedEmail, user);
            } catch (WsException e) {
                this.exception = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (SubscriptionLinkTaskFragment.this.callbacks != null) {
                if (result) {
                    SubscriptionLinkTaskFragment.this.callbacks.onLinkSuccessful(this.linkedEmail);
                } else {
                    SubscriptionLinkTaskFragment.this.callbacks.onLinkFailed(this.exception);
                }
            }

            SubscriptionLinkTaskFragment.this.subscriptionLinkTask = null;
        }
    }

    private class SubscriptionUnlinkTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;
        private final String linkedEmail;

        private WsException exception;

        public SubscriptionUnlinkTask(String linkedEmail, User user) {
            this.user = user;
            this.linkedEmail = linkedEmail;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A null email selects unlinkMe; otherwise the named subscription is unlinked.
                if (this.linkedEmail == null)  {
                    WsFacade wsFacade = WsFacade.getInstance(SubscriptionLinkTaskFragment.this.getActivity());
                    wsFacade.unlinkMe(user);
                } else {
                    WsFacade wsFacade = WsFacade.getInstance(SubscriptionLinkTaskFragment.this.getActivity());
                    wsFacade.unlinkSubscription(this.linkedEmail, user);
                }
            } catch (WsException e) {
                this.exception = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (SubscriptionLinkTaskFragment.this.callbacks != null) {
                if (result) {
                    // For unlinkMe there is no linked email, so the success callback receives the
                    // user's username.
                    String email = this.linkedEmail == null ? this.user.getUsername() : this.linkedEmail;
                    SubscriptionLinkTaskFragment.this.callbacks.onUnlinkSuccessful(email);
                } else {
                    SubscriptionLinkTaskFragment.this.callbacks.onUnlinkFailed(this.exception);
                }
            }

            // Clearing the slot lets the next unlink request start without cancelling anything.
            SubscriptionLinkTaskFragment.this.subscriptionUnlinkTask = null;
        }
    }
}
