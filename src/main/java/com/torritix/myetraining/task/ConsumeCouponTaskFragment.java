/*
 * Redeems a coupon code for a user through WsFacade on a background AsyncTask, hosted in a
 * retained fragment so the work survives the host activity being recreated. execute reads the user
 * and code from its Bundle, cancels any earlier run and starts a new task, which reports its start
 * and its result through Callbacks on the main thread. The host activity becomes the listener in
 * onAttach when it implements Callbacks and stops being one in onDetach, so a result that arrives
 * while detached is dropped.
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
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

public class ConsumeCouponTaskFragment extends Fragment implements Task {
    public interface Callbacks {
        void onCouponConsumeStarted();
        void onCouponConsumed(WsFacade.CouponActivated coupon, WsException exc);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(ConsumeCouponTaskFragment.class);

    /**
     * Keys of the Bundle that execute reads; both entries must be present and the code non-empty,
     * or nothing runs.
     */
    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String CODE = KEY_CREATOR.key("CODE");

        private Keys() {}
    }

    private Callbacks callbacks;
    /**
     * Kept after the task completes, so isPending relies on the task's status rather than on this
     * field being cleared.
     */
    private ConsumeCouponTask task;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final String code = args.getString(Keys.CODE);

        // Missing input only logs a warning; no callback fires, so the caller sees neither a start
        // nor a result.
        if (user == null || TextUtils.isEmpty(code)) {
            Logging.warning("Impossibile consumare coupon, dati mancanti");
            return;
        }

        // Only one redemption runs at a time; once cancelled, an AsyncTask calls onCancelled
        // instead of onPostExecute, so the replaced run never reports.
        cancel();
        task = new ConsumeCouponTask(code, user, getActivity());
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the running task, across configuration changes;
        // onAttach then rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    /**
     * As an inner class it reads the fragment's callbacks field when it starts and when it
     * finishes, so it reports to whichever activity is attached at those moments.
     */
    private class ConsumeCouponTask extends AsyncTask<Void, Void, WsFacade.CouponActivated> {
        private final String code;
        private final User user;
        private final Context context;

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs
         * afterwards on the main thread. On failure the coupon passed is null and this is
         * non-null.
         */
        private WsException exc;

        ConsumeCouponTask(String code, User user, Context context) {
            this.code = code;
            this.user = user;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onCouponConsumeStarted();
            }
        }

        @Override
        protected WsFacade.CouponActivated doInBackground(Void... voids) {
            WsFacade.CouponActivated couponActivated = null;
            try {
                couponActivated =
                        WsFacade.getInstance(context).consumeCoupon(code, user);
            } catch (WsException e) {
                exc = e;
            }

            return couponActivated;
        }

        @Override
        protected void onPostExecute(WsFacade.CouponActivated couponActivated) {
            if (callbacks != null) {
                callbacks.onCouponConsumed(couponActivated, exc);
            }
        }
    }
}
