/*
 * Produces a counting tick at a fixed interval on a background HandlerThread and delivers each
 * tick on the main thread to the host's OnTickListener. The fragment is retained, so the thread,
 * handlers and count survive configuration changes, and the listener is set again in onAttach.
 * start sends the first message. Each handled message waits while paused, posts notifyTick to the
 * main handler, then schedules the next message after the interval from the arguments. pause and
 * resume toggle a flag under pauseLock, and resume wakes the waiting background thread.
 */
package com.torritix.myetraining.v2.gps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;

public class TickerFragment extends Fragment {
    private Handler tickerHandler;
    private Handler mainHandler;
    private HandlerThread tickerThread;
    private OnTickListener callbacks;
    /**
     * Keeps a second start call from launching a parallel message chain.
     */
    private boolean started;
    private boolean paused;
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(TickerFragment.class);
    /**
     * Counts delivered ticks starting at 1; it changes only on the main thread inside notifyTick.
     */
    private int tickValue;
    private final Object pauseLock = new Object();
    public static TickerFragment newInstance(long intervalMillis){
        Bundle args = new Bundle();
        args.putLong(Arguments.INTERVAL, intervalMillis);
        TickerFragment fragment = new TickerFragment();
        fragment.setArguments(args);
        return fragment;
    }
    public TickerFragment() {}
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTickListener) {
            callbacks = (OnTickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onDestroy and thread shutdown happen only on real
        // removal, not on rotation.
        setRetainInstance(true);
        mainHandler = new Handler();
        tickerThread = new HandlerThread("tickerThread");
        tickerThread.start();
        tickerHandler = new TickerHandler(this, tickerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // quit stops further message handling. interrupt breaks a wait on pauseLock, which
        // handleMessage catches without rescheduling.
        tickerThread.quit();
        tickerThread.interrupt();
        super.onDestroy();
    }

    private void notifyTick(){
        tickValue++;
        if (callbacks != null) {
            callbacks.onTick(tickValue);
        }
    }

    public void start(){
        if (!started) {
            started = true;
            Message msg = tickerHandler.obtainMessage(TickerHandler.WHAT_TICK);
            msg.sendToTarget();
        }
    }

    public void pause(){
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume(){
        synchronized (pauseLock) {
            paused = false;
            // Wakes the ticker thread if it is blocked in the pause loop.
            pauseLock.notify();
        }
    }

    public interface OnTickListener{
        void onTick(int tickNumber);
    }

    private static class TickerHandler extends Handler {

        static final int WHAT_TICK = 0;

        /**
         * A weak reference lets queued messages not keep the fragment alive. Once it is collected,
         * no new message is sent and the chain ends.
         */
        private final WeakReference<TickerFragment> reference;

        TickerHandler(TickerFragment tickerFragment, Looper looper){
            super(looper);
            reference = new WeakReference<>(tickerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final TickerFragment outer = reference.get();
            if (outer == null) {
                return;
            }
            switch (msg.what){
                case WHAT_TICK:{
                    try {
                        synchronized (outer.pauseLock) {
                            // The flag is rechecked after each wake-up, so a spurious wake-up or a
                            // pause set again goes straight back to waiting.
                            while (outer.paused){
                                outer.pauseLock.wait();
                            }
                        }
                        outer.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                outer.notifyTick();
                            }
                        });
                        // The delay counts from after any pause wait, so a 1000 ms interval paused
                        // for three seconds delays the next tick by about four.
                        Message nextMessage = obtainMessage(WHAT_TICK);
                        sendMessageDelayed(nextMessage, outer.getArguments().getLong(Arguments.INTERVAL));
                    } catch (InterruptedException ex) {
                        // Do nothing
                    }
                    break;
                }
                default:break;
            }
        }
    }

    private static class Arguments {
        static final String INTERVAL = KEY_CREATOR.argument("INTERVAL");
    }
}
