/*
 * Sends a user's parameters and trainer to the web service on a dedicated HandlerThread, with no
 * result callback. onCreate starts the thread and binds an UpdateUserSettingsHandler to its
 * Looper. execute posts the Bundle as a message, and handleMessage reads the user, parameters and
 * trainer from it and calls WsFacade.updateParameters. Messages are handled one at a time in
 * posting order, and isPending reports the running flag, which is set only while one is being
 * processed.
 */
package com.torritix.myetraining.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateUserSettingsTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UpdateUserSettingsTaskFragment.class);

    /**
     * Set and cleared by handleMessage on the worker thread and read by isPending on the caller's
     * thread, hence atomic.
     */
    private final AtomicBoolean          running                        = new AtomicBoolean(false);
    private final HandlerThread          updateUserSettingsHandlerThread = new HandlerThread("UpdateUserSettingsHandlerThread");
    private       Handler                updateUserSettingsHandler;

    @Override
    public void execute(Bundle args) {
        // The trainer is not checked, so a missing trainer arrives in handleMessage as null.
        if (args.containsKey(Keys.USER) && args.containsKey(Keys.PARAMETERS)) {
            // The handler is assigned in onCreate, so execute needs onCreate to have run first.
            final Message message = this.updateUserSettingsHandler.obtainMessage(UpdateUserSettingsHandler.WHAT_UPDATE_USER_DATA);
            message.setData(args);
            message.sendToTarget();
        }
    }

    @Override
    public void cancel() {
        // quit drops queued messages that have not started yet; a message already inside
        // handleMessage runs to its end.
        updateUserSettingsHandlerThread.quit();
    }

    @Override
    public boolean isPending() {
        return this.running.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.updateUserSettingsHandlerThread.start();
        // The looper exists only after start, so the thread must be started before the handler is
        // built on it.
        this.updateUserSettingsHandler = new UpdateUserSettingsHandler(this, updateUserSettingsHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    private static class UpdateUserSettingsHandler extends Handler {

        static final int WHAT_UPDATE_USER_DATA = 0;

        /**
         * Holds the fragment weakly so queued messages do not keep it in memory; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<UpdateUserSettingsTaskFragment> reference;

        UpdateUserSettingsHandler(UpdateUserSettingsTaskFragment fragment, Looper looper) {
            super(looper);
            this.reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final UpdateUserSettingsTaskFragment fragment = this.reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_UPDATE_USER_DATA:
                    fragment.running.set(true);
                    final Bundle args = msg.getData();
                    final Parameters params = args.getParcelable(Keys.PARAMETERS);
                    final User user = args.getParcelable(Keys.USER);
                    final Trainer trainer = args.getParcelable(Keys.TRAINER);
                    try {
                        final WsFacade facade = WsFacade.getInstance(fragment.getActivity());
                        facade.updateParameters(user, params, trainer);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    fragment.running.set(false);
                    break;
                default:
                    break;
            }
        }
    }

    public static class Keys {
        public static final String PARAMETERS = KEY_CREATOR.key("PARAMETERS");
        public static final String USER       = KEY_CREATOR.key("USER");
        public static final String TRAINER    = KEY_CREATOR.key("TRAINER");

        private Keys() {
        }
    }
}
