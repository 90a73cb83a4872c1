/*
 * Reports a paid video purchase to the web service on a pooled worker thread and records the
 * outcome on the main thread. execute reads the video, user and transaction from a bundle and
 * queues a PurchaseVideoTask on the executor. The task calls WsFacade.purchaseVideo and posts
 * messages to CallbackHandler, which runs on the activity's main looper. Notify messages reach the
 * attached Callbacks, while success and failure messages set the transaction's upload flag and
 * store it through FailedTransactionHelper. The handler and helper are created in
 * onActivityCreated, and the instance is retained so running work outlives a recreated activity.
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
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Invia alla piattaforma la segnalazione che l'utente ha appena pagato per visionare un certo video e chiede di
 * associare il suddetto video al suo account.
 */
public class PurchaseVideoTaskFragment extends Fragment {

    /**
     * Bundle keys for execute(). Each key is prefixed with the class name, e.g.
     * "com.torritix.myetraining.task.PurchaseVideoTaskFragment.key.USER", so it cannot clash with
     * keys that other fragments put in the same bundle.
     */
    public static class Keys {
        public static final String TRANSACTION = create("TRANSACTION");
        public static final String USER = create("USER");
        public static final String REALVIDEO = create("REAL_VIDEO");

        private static String create(String key) {
            return String.format("%s.key.%s", PurchaseVideoTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }

    /**
     * Set in onActivityCreated and used only on the main thread, by handleSuccess and
     * handleFailure.
     */
    private FailedTransactionHelper failedTransactionHelper;
    /**
     * Moves results from pool threads to the main looper. The fragment is held weakly, so a queued
     * message does not keep a destroyed fragment in memory; if the fragment has been collected,
     * the message is dropped.
     */
    private static class CallbackHandler extends Handler {

        /**
         * The success and failure codes carry the FailedTransaction and update its stored upload
         * state even without attached callbacks. The notify codes carry the RealVideo and reach
         * the activity only while callbacks are set.
         */
        static final int WHAT_FAILURE = 0;
        static final int WHAT_NOTIFY_FAILURE = 1;
        static final int WHAT_NOTIFY_SUCCESS = 2;
        static final int WHAT_SUCCESS = 3;

        private final WeakReference<PurchaseVideoTaskFragment> reference;

        CallbackHandler(PurchaseVideoTaskFragment fragment, Looper l) {
            super(l);
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PurchaseVideoTaskFragment fragment = reference.get();
            if (fragment == null)
                return;
            switch (msg.what) {
                case WHAT_NOTIFY_SUCCESS: {
                    if (fragment.callbacks != null) {
                        RealVideo v = (RealVideo) msg.obj;
                        fragment.callbacks.onVideoPurchaseNotified(v, true);
                    }
                    break;
                }
                case WHAT_NOTIFY_FAILURE: {
                    if (fragment.callbacks !=  null) {
                        RealVideo v = (RealVideo) msg.obj;
                        fragment.callbacks.onVideoPurchaseNotified(v, false);
                    }
                    break;
                }
                case WHAT_SUCCESS:{
                    fragment.handleSuccess((FailedTransaction) msg.obj);
                    break;
                }
                case WHAT_FAILURE: {
                    fragment.handleFailure((FailedTransaction)msg.obj);
                    break;
                }
            }
        }
    }

    /**
     * An inner class, so run() can reach getActivity() and callbackHandler of the owning fragment;
     * execute builds one instance per call.
     */
    private class PurchaseVideoTask implements Runnable {

        private final User user;
        private final RealVideo video;
        private final FailedTransaction transaction;

        PurchaseVideoTask(RealVideo video, FailedTransaction transaction, User user) {
            this.user = user;
            this.video = video;
            this.transaction = transaction;
        }

        @Override
        public void run() {
            try {
                // Blocks this pool thread until the web service answers or throws WsException.
                WsFacade.getInstance(getActivity()).purchaseVideo(transaction, user);
                // shutdownNow in cancel interrupts pool threads. If the call returned after that,
                // no notification is sent and the transaction is stored as failed.
                if (!Thread.currentThread().isInterrupted()){
                    // The activity is told first, then the transaction is stored as uploaded; both
                    // messages go to the same looper, so they are handled in this order.
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_NOTIFY_SUCCESS, video).sendToTarget();
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_SUCCESS, transaction).sendToTarget();
                } else {
                    callbackHandler.obtainMessage(CallbackHandler.WHAT_FAILURE, transaction).sendToTarget();
                }
            } catch (WsException ex) {
                ex.printStackTrace();
                // The failure state is stored even after an interrupt; only the activity
                // notification depends on the interrupt flag.
                callbackHandler.obtainMessage(CallbackHandler.WHAT_FAILURE, transaction).sendToTarget();
                if (!Thread.currentThread().isInterrupted()) {
                    Message msg = callbackHandler.obtainMessage(CallbackHandler.WHAT_NOTIFY_FAILURE);
                    msg.obj = video;
                    msg.sendToTarget();
                }
            }
      }
    }
    private Handler callbackHandler;
    private Callbacks callbacks;
    private final ExecutorService executor;

    public PurchaseVideoTaskFragment() {
        // Up to ten purchases run at once; further ones wait in the pool's queue.
        executor = Executors.newFixedThreadPool(10);
    }


    public interface Callbacks {
        void onVideoPurchaseNotified(RealVideo video, boolean successful);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. The wait for termination runs on
     * a separate thread, so the caller (onDestroy on the main thread) is not blocked for up to 30
     * seconds.
     */
    public void cancel() {
        executor.shutdownNow();
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                    // 1000 * 30 ms is 30 seconds; false means some task was still running when the
                    // wait ended.
                    boolean effettivamenteTerminato  = executor.awaitTermination(1000 * 30, TimeUnit.MILLISECONDS);
                    if (!effettivamenteTerminato) {
                        Logging.error("Executor non terminato!");
                    }
                } catch (InterruptedException e) {
                    // If the waiting thread is itself interrupted, the tasks are interrupted again
                    // and the thread's interrupt flag is restored.
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        };
        t.start();
    }

    /**
     * Recupera video, utente e transazione dal bundle, se esistono. Successivamente avvia l'esecuzione del task su un
     * thread appartenente ad un pool.
     * @param arguments bundle contenente video, utente e transazione.
     */
    public void execute(Bundle arguments) {
        RealVideo video = arguments.getParcelable(Keys.REALVIDEO);
        User user = arguments.getParcelable(Keys.USER);
        FailedTransaction transaction = arguments.getParcelable(Keys.TRANSACTION);
        // If any of the three values is missing, nothing is queued and no callback is ever sent.
        if (video != null && user != null && transaction != null) {
            Runnable task = new PurchaseVideoTask(video, transaction, user);
            executor.execute(task);
        }
    }

    /**
     * Runs on the main thread through CallbackHandler; marks the transaction as not uploaded and
     * writes it back.
     */
    private void handleFailure(FailedTransaction transaction) {
        transaction.setUploadFailed(true);
        failedTransactionHelper.updateFailedTransaction(transaction);
    }

    /**
     * Same path as handleFailure, with the flag cleared after the purchase call returned without
     * an exception.
     */
    private void handleSuccess(FailedTransaction transaction) {
        transaction.setUploadFailed(false);
        failedTransactionHelper.updateFailedTransaction(transaction);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tasks post to callbackHandler, so execute has to come after this point. Binding the
        // handler to the main looper makes callbacks and database updates run there.
        callbackHandler = new CallbackHandler(this, getActivity().getMainLooper());
        failedTransactionHelper = FailedTransactionHelper.getInstance(getActivity());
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
        // The retained instance keeps the executor and its running tasks when the activity is
        // recreated; only callbacks is swapped, through onDetach and onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Notify messages that arrive while detached are dropped; success and failure messages
        // still update the transaction.
        callbacks = null;
        super.onDetach();
    }
}
