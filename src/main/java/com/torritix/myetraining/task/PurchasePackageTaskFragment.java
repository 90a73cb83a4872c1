/*
 * Reports a package purchase to the web service and records the outcome on a FailedTransaction in
 * the local database. execute submits a PurchasePackageTask to a pool of ten threads; the worker
 * calls purchasePackage and posts messages to a CallbackHandler on the main looper. The handler
 * then updates the transaction's failed flag through FailedTransactionHelper and tells the
 * attached host whether the notification succeeded. Both the handler and the helper are created in
 * onActivityCreated and are used by every worker and message. The handler holds the fragment
 * weakly, and the host set in onAttach is cleared in onDetach.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Task headless retained who takes care of the purchase of the package
 */
public class PurchasePackageTaskFragment extends Fragment {

    /**
     * Keys for the arguments to pass to the task
     */
    public static class Keys {

        /**
         * The class-name prefix keeps these keys apart from other extras in the same Bundle.
         */
        private static String create(String key) {
            return String.format("%s.key.%s", PurchasePackageTaskFragment.class.getName(), key);
        }

        public static final String TRANSACTION = create("TRANSACTION");

        public static final String USER = create("USER");

        private Keys() {
        }

    }

    /**
     * Interface implemented by the activity who uses the task
     */
    public interface Callbacks {

        /**
         * Called when the task is completed
         * @param success true if the purchase has been successully notified.
         */
        void onPackagePurchaseNotified(boolean success);

    }

    /**
     * Handles messages on the looper passed in, the main one here, so database updates and host
     * callbacks run on the main thread in the order they were posted.
     */
    private static class CallbackHandler extends Handler {

        /**
         * FAILURE and SUCCESS carry the FailedTransaction in obj and update the database; the
         * NOTIFY codes carry nothing and only reach the host.
         */
        static final int WHAT_FAILURE = 0;

        static final int WHAT_NOTIFY_FAILURE = 1;

        static final int WHAT_NOTIFY_SUCCESS = 2;

        static final int WHAT_SUCCESS = 3;

        private final WeakReference<PurchasePackageTaskFragment> reference;

        CallbackHandler(PurchasePackageTaskFragment fragment, Looper looper) {
            super(looper);
            this.reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            PurchasePackageTaskFragment fragment = reference.get();
            // With the fragment gone the message is dropped, including any database update it
            // carried.
            if (fragment == null) {
                // fragment already destroyed
                return;
            }
            switch (message.what) {
                case WHAT_FAILURE:
                    fragment.handleFailure((FailedTransaction) message.obj);
                    break;
                case WHAT_NOTIFY_FAILURE:
                    if (fragment.callbacks != null) {
                        fragment.callbacks.onPackagePurchaseNotified(false);
                    }
                    break;
                case WHAT_NOTIFY_SUCCESS:
                    if (fragment.callbacks != null) {
                        fragment.callbacks.onPackagePurchaseNotified(true);
                    }
                    break;
                case WHAT_SUCCESS:
                    fragment.handleSuccess((FailedTransaction) message.obj);
                    break;
            }
        }

    }

    /**
     * Inner class, so it reads the fragment's activity and callbackHandler when it runs on a pool
     * thread.
     */
    private class PurchasePackageTask implements Runnable {

        private final User user;
        private final FailedTransaction transaction;

        PurchasePackageTask(FailedTransaction transaction, User user) {
            this.user = user;
            this.transaction = transaction;
        }

        @Override
        public void run() {

            try {
                // try to notify the purchase
                WsFacade client = WsFacade.getInstance(getActivity());
                // Blocking network call made on the pool thread.
                client.purchasePackage(transaction, user);
                // cancel interrupts workers; if the flag is set after the call returns, the
                // purchase is stored as failed and the host is not told. On success the host hears
                // first, then the database update follows in queue order.
                if (!Thread.currentThread().isInterrupted()) {
                    // notify success
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_NOTIFY_SUCCESS).sendToTarget();
                    // enqueue transaction update
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_SUCCESS, transaction).sendToTarget();
                } else {
                    // operation cancelled, we have still an opportunity to push the failed transaction
                    // in the database
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_FAILURE, transaction).sendToTarget();
                }
            } catch (WsException e) {
                e.printStackTrace();
                // The failure is always recorded, but the host is told only when the worker was
                // not interrupted.
                callbackHandler.obtainMessage(CallbackHandler.WHAT_FAILURE, transaction).sendToTarget();
                if (!Thread.currentThread().isInterrupted()) {
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_NOTIFY_FAILURE).sendToTarget();
                }
            }
        }
    }

    private Callbacks callbacks;

    /**
     * Created in onActivityCreated on the activity's main looper; workers post to it from pool
     * threads.
     */
    private Handler callbackHandler;

    private FailedTransactionHelper failedTransactionHelper;

    /**
     * Up to ten purchases are notified at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Cancel the task
     */
    public void cancel() {
        // shutdownNow interrupts running workers, and queued tasks that never started do not run
        // or post any message.
        executor.shutdownNow();
        // The wait of up to 30 seconds runs on its own thread so the caller, often the main
        // thread, is not blocked.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!executor.awaitTermination(30000, TimeUnit.MILLISECONDS)) {
                        Logging.error("Executor non terminato!");
                    }
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the pool is shut down again and the thread's
                    // interrupt flag is restored.
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }.start();
    }

    /**
     * Create and launches the task
     */
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        FailedTransaction transaction = args.getParcelable(Keys.TRANSACTION);

        // Without a user or a transaction nothing is submitted and the host receives no callback.
        if (user == null || transaction == null) {
            return;
        }

        PurchasePackageTask task = new PurchasePackageTask(transaction, user);
        executor.execute(task);
    }

    /*
     * Mark the transaction as failed in the internal database
     */
    private void handleFailure(FailedTransaction transaction) {
        // Runs on the main thread from CallbackHandler; sets the failed flag before saving.
        transaction.setUploadFailed(true);
        failedTransactionHelper.updateFailedTransaction(transaction);
    }

    /*
     * Mark the transaction as uploaded in the internal database
     */
    private void handleSuccess(FailedTransaction transaction) {
        transaction.setUploadFailed(false);
        failedTransactionHelper.updateFailedTransaction(transaction);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilt each time an activity is created, so workers post to the handler of the current
        // activity.
        callbackHandler = new CallbackHandler(this, getActivity().getMainLooper());
        failedTransactionHelper = FailedTransactionHelper.getInstance(getActivity());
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
        // retained fragment without UI
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Retained, so this runs only when the fragment is really removed, not on a configuration
        // change.
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // NOTIFY messages handled while detached reach no host, while database updates still
        // happen.
        this.callbacks = null;
        super.onDetach();
    }

}
