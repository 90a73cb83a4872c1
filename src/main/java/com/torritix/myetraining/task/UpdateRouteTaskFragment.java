/*
 * Computes a route for a course map through MapDirectionsFacade on a background AsyncTask held by
 * a retained fragment. execute copies the waypoints, cancels any request still running and starts
 * a new one. onPreExecute reports the start. doInBackground fetches the points and reads back the
 * total distance and the waypoints. onPostExecute passes them, or a failure, to the attached
 * activity through Callbacks.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.network.MapDirectionsFacade;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

public class UpdateRouteTaskFragment extends Fragment {

    private UpdateRouteTask updateRouteTask;

    private Callbacks callbacks;

    public void cancel() {
        if (this.updateRouteTask != null) {
            // cancel(true) may interrupt the worker thread; a cancelled task never reaches
            // onPostExecute.
            this.updateRouteTask.cancel(true);
            this.updateRouteTask = null;
        }
    }

    public void execute(CourseMap map, List<CourseMap.Waypoint> waypoints) {
        cancel();
        // The task gets its own list, so later adds or removes on the caller's list do not reach
        // the background thread.
        List<CourseMap.Waypoint> list = new ArrayList<>();
        list.addAll(waypoints);
        this.updateRouteTask = new UpdateRouteTask(map, list);
        this.updateRouteTask.execute();
    }

    public boolean isPending() {
        return this.updateRouteTask != null && this.updateRouteTask.getStatus() != AsyncTask.Status.FINISHED;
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
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    public interface Callbacks {
        void onRouteUpdateStarted();
        void onRouteUpdated(double totalDistance, List<CourseMap.Point> points, List<CourseMap.Waypoint> waypoints);
        void onRouteUpdateFailed();
    }

    private class UpdateRouteTask extends AsyncTask<Void, Void, Boolean> {

        private final CourseMap map;

        private double distance;

        private List<CourseMap.Point> points;

        private List<CourseMap.Waypoint> waypoints;

        UpdateRouteTask(CourseMap map, List<CourseMap.Waypoint> waypoints) {
            this.map = map;
            this.waypoints = waypoints;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final MapDirectionsFacade facade = MapDirectionsFacade.getInstance();
            this.points = facade.getDirections(this.map, this.waypoints);
            // Distance and waypoints are not returned by getDirections; they are read from the
            // facade instance right after that call.
            this.distance = facade.getTotalDistance();
            // Replaces the copied input with the facade's waypoint list, and this is the list the
            // success callback receives.
            this.waypoints = facade.getWaypoints();
            // A null or empty route is a failure, which also keeps the last-element access below
            // in range.
            if (this.points == null || this.points.isEmpty()) {
                Logging.error("Impossibile ottenere indicazioni stradali!");
                return false;
            }
            // The total distance is written onto the last point only; for points A, B, C it goes
            // on C.
            this.points.get(this.points.size() - 1).setDistance(this.distance);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callbacks != null) {
                if (success) {
                    callbacks.onRouteUpdated(this.distance, this.points, this.waypoints);
                } else {
                    callbacks.onRouteUpdateFailed();
                }
            }
            // Clearing the field lets isPending report false and turns a later cancel into a
            // no-op.
            updateRouteTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Called on the main thread before doInBackground, once for each task that execute
            // starts.
            if (callbacks != null) {
                callbacks.onRouteUpdateStarted();
            }
        }
    }
}
