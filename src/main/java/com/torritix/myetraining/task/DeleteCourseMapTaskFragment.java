/*
 * Deletes a remote course map through WsFacade on a background AsyncTask held by a retained
 * fragment. execute needs a user and a map with a non-empty web service id. It cancels any earlier
 * run and starts a task that tells the host when deletion begins, then hands back the map together
 * with any WsException. The application context is captured up front, so the network call does not
 * depend on an activity being attached while it runs.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

public class DeleteCourseMapTaskFragment extends Fragment implements Task {
    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String MAP = KEY_CREATOR.key("MAP");

        private Keys() {}
    }

    public interface Callbacks {
        void onMapDeleteStarted();
        void onMapDeleted(CourseMap map, WsException exc);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(DeleteCourseMapTaskFragment.class);

    private DeleteCourseMapTask task;
    private Callbacks callbacks;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final CourseMap program = args.getParcelable(Keys.MAP);

        // A map with an empty remote id is not sent to the server, and the request is dropped with
        // no callback.
        if (user == null || program == null
                || TextUtils.isEmpty(program.getWsId())) {
            return;
        }

        cancel();
        // execute must run while the fragment is attached, because getActivity() is dereferenced
        // here.
        task = new DeleteCourseMapTask(program, user, getActivity().getApplicationContext());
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

    private class DeleteCourseMapTask extends AsyncTask<Void, Void, Void> {
        private final CourseMap map;
        private final User user;
        private final Context context;
        /**
         * Null on success; the callback receives the same map in both outcomes and tells them
         * apart by this value.
         */
        private WsException exc;

        DeleteCourseMapTask(CourseMap program, User user, Context context) {
            this.map = program;
            this.user = user;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the start notice always comes
            // before the result.
            super.onPreExecute();
            if (callbacks != null) {
                callbacks.onMapDeleteStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final String remoteId = map.getWsId();
                WsFacade.getInstance(context).deleteMap(remoteId, user);
                Logging.debug("Eliminata mappa remota con ID: " + remoteId);
            } catch (WsException e) {
                exc = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            if (callbacks != null) {
                callbacks.onMapDeleted(map, exc);
            }
            // Cleared after delivery, so isPending reports false and a following execute has
            // nothing to cancel.
            task = null;
        }
    }
}
