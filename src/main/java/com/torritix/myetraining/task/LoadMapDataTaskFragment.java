/*
 * Downloads one course map with its points in the background and hands the result to the host
 * activity through Callbacks. execute reads the user, map and challenge from the Bundle and
 * replaces any running LoadMapDataTask with a new one. The task tells the host when it starts and,
 * when it finishes, passes back the map, the challenge unchanged and any WsException. The fragment
 * is retained across host re-creation, so a download keeps running while onAttach and onDetach
 * swap the callbacks.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

public class LoadMapDataTaskFragment extends Fragment implements Task {
    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String MAP = KEY_CREATOR.key("MAP");
        public static final String CHALLENGE = KEY_CREATOR.key("CHALLENGE");

        private Keys() {
        }
    }

    public interface Callbacks {
        void onMapDownloadStarted();

        void onMapDownloaded(WsFacade.CourseMapWithPoints mapWithPoints, Challenge challenge, WsException exception);
    }

    private class LoadMapDataTask extends AsyncTask<Void, Void, WsFacade.CourseMapWithPoints> {
        private final CourseMap map;
        private final User user;
        private final Context context;
        private final Challenge challenge;

        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
         * doInBackground returns.
         */
        private WsException exception;

        LoadMapDataTask(CourseMap map, Challenge challenge, User user, Context context) {
            this.map = map;
            this.user = user;
            this.context = context;
            this.challenge = challenge;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onMapDownloadStarted();
            }
        }

        @Override
        protected void onPostExecute(WsFacade.CourseMapWithPoints mapWithPoints) {
            if (callbacks != null) {
                callbacks.onMapDownloaded(mapWithPoints, challenge, exception);
            }
            // Cleared only after a normal finish; a cancelled task never reaches onPostExecute.
            task = null;
        }

        @Override
        protected WsFacade.CourseMapWithPoints doInBackground(Void... args) {
            final WsFacade wsFacade = WsFacade.getInstance(context);

            WsFacade.CourseMapWithPoints mapWithPoints = null;
            try {
                // A null result or a result without a map is turned into a generic WsException,
                // but a non-null wrapper with a null map is still returned.
                mapWithPoints = wsFacade.getMap(map.getWsId(), user);
                if (mapWithPoints == null || mapWithPoints.getMap() == null) {
                    throw WsException.generic();
                }
                // The downloaded map takes the local id of the map passed in and is marked as
                // uploaded.
                final long mapId = map.getId();
                mapWithPoints.getMap().setId(mapId);
                mapWithPoints.getMap().setUploaded(true);
            } catch (WsException wse) {
                exception = wse;
            } catch (Exception e) {
                exception = WsException.generic();
                return null;
            }
            return mapWithPoints;
        }
    }

    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadMapDataTaskFragment.class);

    private Callbacks callbacks;

    private LoadMapDataTask task;

    /**
     * The reference is kept, so isPending reads the cancelled task's status; a cancelled request
     * delivers no onMapDownloaded.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public void execute(final Bundle args) {
        // The application context is passed to the task, so the task holds no reference to the
        // host activity.
        final Context context = MyETraining.getInstance().getApplicationContext();

        final User user = args.getParcelable(Keys.USER);
        final CourseMap map = args.getParcelable(Keys.MAP);
        final Challenge challenge = args.getParcelable(Keys.CHALLENGE);

        if (user == null) {
            return;
        }

        // Only one download runs at a time; a new request replaces the previous one.
        cancel();
        task = new LoadMapDataTask(map, challenge, user, context);

        task.execute();
    }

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

        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

}
