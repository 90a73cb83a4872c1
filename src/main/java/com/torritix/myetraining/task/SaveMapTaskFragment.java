/*
 * Saves a course map, with its points and waypoints, to the local database on a background
 * AsyncTask and reports the start and the result to a host that implements Callbacks. The host is
 * bound in onAttach and dropped in onDetach, and setRetainInstance keeps this fragment and its
 * task reference across activity recreation. A call to execute builds a SaveMapTask: onPreExecute
 * calls onMapSaveStarted, doInBackground runs save(), and onPostExecute calls onMapSaved only if
 * that task is still the current one. isPending is true from execute until the current task
 * finishes or its reference is cleared.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveMapTaskFragment extends Fragment {

    public interface Callbacks {
        void onMapSaveStarted();

        void onMapSaved(boolean success);
    }

    /**
     * Host activity if it implements Callbacks, otherwise null; it is also null while detached, so
     * every notification checks it first.
     */
    private Callbacks callbacks;
    /**
     * The current task; onPostExecute compares itself against this reference to tell a live task
     * from a replaced or cancelled one.
     */
    private SaveMapTask saveMapTask;

    /**
     * A new save replaces the previous task. Its writes still run in the background, so replacing
     * it only stops its onMapSaved callback.
     */
    public void execute(CourseMap map, List<CourseMap.Point> points, List<CourseMap.Waypoint> waypoints, User user) {
        this.saveMapTask = new SaveMapTask(map, points, waypoints, user);
        this.saveMapTask.execute();
    }

    /**
     * False after cancel() or after the current task's onPostExecute, because both clear the
     * reference.
     */
    public boolean isPending() {
        return this.saveMapTask != null && this.saveMapTask.getStatus() != AsyncTask.Status.FINISHED;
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
        // The retained instance outlives activity recreation, so a running task delivers its
        // result here and onAttach rebinds the new activity as host.
        this.setRetainInstance(true);

    }

    @Override
    public void onDestroy() {
        this.cancel();
        super.onDestroy();
    }

    public void cancel() {
        // The writes are not stopped, only the onMapSaved callback.
        this.saveMapTask = null;
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    private class SaveMapTask extends AsyncTask<Void, Void, Boolean> {

        private final CourseMap map;
        private final List<CourseMap.Point> points;
        private final List<CourseMap.Waypoint> waypoints;
        private final User user;
        private final CourseMapHelper courseMapHelper;

        SaveMapTask(CourseMap map, List<CourseMap.Point> points, List<CourseMap.Waypoint> waypoints, User user) {
            this.map = map;
            // Copied, so the background save writes the lists as they are now.
            this.points = new ArrayList<>(points);
            this.waypoints = new ArrayList<>(waypoints);
            this.user = user;
            // The helper is resolved once, on the thread that calls execute, rather than inside
            // doInBackground.
            this.courseMapHelper = CourseMapHelper.getInstance(SaveMapTaskFragment.this.getActivity());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Il salvataggio viene eseguito in background
            try {
                this.save();
                return true;
            } catch (Exception e) {
                Logging.info("Errore salvataggio mappa: " + e);
                return false;
            }
        }

        private void save() {
            Date now = new Date();

            // An id of 0 marks a map not yet stored: it is inserted with both dates set; otherwise
            // it is updated with a new modify date and marked as not uploaded.
            if (this.map.getId() == 0) {
                Logging.info("Inizio creazione mappa");
                this.map.setCreationDate(now);
                this.map.setModifyDate(now);
                this.courseMapHelper.createCourseMap(this.map, this.user.getId());
                Logging.info("Fine creazione mappa");
            } else {
                Logging.info("Inizio aggiornamento mappa");
                this.map.setModifyDate(now);
                this.map.setUploaded(false);
                this.courseMapHelper.updateCourseMap(this.map);
                Logging.info("Fine aggiornamento mappa");
            }

            Logging.info("Inizio cancellazione punti");
            // Read only after the branch so that, on the create path, it picks up whatever id
            // createCourseMap left on the map.
            long mapId = this.map.getId();
            // Points and waypoints are replaced wholesale: all old rows are deleted, then the
            // copied lists are batch-inserted, so an empty list leaves the map with none.
            this.courseMapHelper.deleteAllCourseMapPoints(mapId);
            Logging.info("Fine cancellazione punti");

            Logging.info("Inizio creazione punti");
            this.courseMapHelper.createCourseMapPointBatch(this.points, mapId);
            Logging.info("Fine creazione punti");

            Logging.info("Inizio cancellazione waypoint");
            this.courseMapHelper.deleteAllWayPoints(mapId);
            Logging.info("Fine cancellazione waypoint");

            Logging.info("Inizio creazione waypoint");
            this.courseMapHelper.createWaypointBatch(this.waypoints, mapId);
            Logging.info("Fine creazione waypoint");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (SaveMapTaskFragment.this.saveMapTask != this) {
                return;
            }
            if (SaveMapTaskFragment.this.callbacks != null) {
                SaveMapTaskFragment.this.callbacks.onMapSaved(result);
            }

            // Cleared so isPending reports false. A replaced or cancelled task returns above, so a
            // newer task's reference is never cleared by an older one.
            SaveMapTaskFragment.this.saveMapTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            if (SaveMapTaskFragment.this.callbacks != null) {
                SaveMapTaskFragment.this.callbacks.onMapSaveStarted();
            }
        }
    }
}
