/*
 * Defines a small event protocol in which each event is a Bundle carrying an integer id under
 * KEY_EVENT_ID. Events.make creates such bundles. A Matcher maps ids to Handlers, so an
 * implementation of handleEvent can dispatch by calling process.
 */
package com.torritix.myetraining.v2;

import android.os.Bundle;
import android.util.SparseArray;

import com.torritix.myetraining.utils.StateFragment;

public interface EventController {

    /**
     * Prefixed with this interface's class name so it does not clash with other keys in the same
     * bundle.
     */
    public final static String KEY_EVENT_ID = EventController.class.getName() + ".key.EVENT_ID";

    public void handleEvent(Bundle e);

    public StateFragment getState();

    public static abstract class Events {

        public static Bundle make(int eventId) {
            Bundle e = new Bundle();
            e.putInt(KEY_EVENT_ID, eventId);

            return e;
        }
    }

    public static interface Handler {
        public void handle(Bundle e);
    }

    public static class Matcher {

        private final SparseArray<Handler> m = new SparseArray<Handler>();

        /**
         * A second add with the same id replaces the earlier handler. Returning this allows
         * chained adds.
         */
        public Matcher add(int eventId, Handler handler) {
            this.m.put(eventId, handler);
            return this;
        }

        public void process(Bundle e) {
            // A bundle without the id reads as 0 and goes to the handler registered for id 0. Ids
            // with no handler are ignored.
            int eventId = e.getInt(EventController.KEY_EVENT_ID);
            Handler handler = this.m.get(eventId);
            if (handler != null) {
                handler.handle(e);
            }
        }
    }
}
