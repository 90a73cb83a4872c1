/*
 * Fills in cumulative distance and elevation for a course's points on a background AsyncTask: it
 * looks up elevation through GeonamesFacade for a sample of points and passes the rest to
 * fillMissingElevations. execute cancels any running task, copies the list and starts a new task.
 * onPreExecute and onPostExecute report the start and the success or failure to a host that
 * implements Callbacks. The copied list holds the caller's point objects, so their distance and
 * elevation are changed in place.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.network.GeonamesFacade;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

public class UpdateElevationTaskFragment extends Fragment {

    public interface Callbacks {
        void onElevationUpdateStarted();

        void onElevationUpdated(List<CourseMap.Point> points);

        void onElevationUpdateFailed();
    }

    private Callbacks callbacks;
    private UpdateElevationTask updateElevationTask;

    /**
     * A task cancelled with cancel(true) skips onPostExecute, so the host gets neither result
     * callback for it.
     */
    public void cancel() {
        if (this.updateElevationTask != null) {
            this.updateElevationTask.cancel(true);
            this.updateElevationTask = null;
        }
    }

    public void execute(List<CourseMap.Point> points) {
        this.cancel();

        // The list is copied but its points are not, so later changes to the caller's list do not
        // affect the task, while the points themselves are shared.
        final List<CourseMap.Point> newPoints = new ArrayList<>();
        newPoints.addAll(points);

        this.updateElevationTask = new UpdateElevationTask(newPoints);
        this.updateElevationTask.execute();
    }

    public boolean isPending() {
        return this.updateElevationTask != null && this.updateElevationTask.getStatus() != AsyncTask.Status.FINISHED;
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
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        this.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;

        super.onDetach();
    }

    private class UpdateElevationTask extends AsyncTask<Void, Void, Boolean> {

        private final List<CourseMap.Point> points;

        UpdateElevationTask(List<CourseMap.Point> points) {
            this.points = points;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            GeonamesFacade geonamesFacade = GeonamesFacade.getInstance();

            Logging.info("Inizio calcolo dell'altitudine");
            List<Integer> indices = new ArrayList<>();

            // Verifico che l'array non sia vuoto
            if (this.points.isEmpty()) {
                return Boolean.FALSE;
            }

            // Imposto l'altitudine del primo punto
            CourseMap.Point previousPoint = this.points.get(0);
            // getElevation signals an unavailable value with -1; if the first point has none, the
            // task fails as a whole.
            Double elevation = geonamesFacade.getElevation(previousPoint.getLatitude(), previousPoint.getLongitude());

            // Altitudine non disponibile
            if(elevation == -1) {
                return Boolean.FALSE;
            }

            previousPoint.setElevation(elevation);
            indices.add(0);

            // Location.distanceBetween writes the distance in metres into results[0], and the
            // array is reused for every pair.
            float results[] = new float[1];
            double totalDistance = 0;
            double calculatedDistance = 0;
            int i = 1;

            // Covers only the interior points, 1 to size-2; the last point is handled after the
            // loop, and the loop stops early once the task is cancelled.
            for (; i < this.points.size() - 1 && !this.isCancelled(); i++) {
                final CourseMap.Point currentPoint = this.points.get(i);

                Location.distanceBetween(previousPoint.getLatitude(), previousPoint.getLongitude(), currentPoint.getLatitude(), currentPoint.getLongitude(), results);
                previousPoint = currentPoint;

                totalDistance += results[0];
                // Each point stores the running distance from the first point.
                currentPoint.setDistance(totalDistance);
                calculatedDistance += results[0];

                // Calcolare l'altitudine per ogni punto rallenta tantissimo il salvataggio
                // della mappa, quindi l'altitudine viene calcolata sui punti che hanno una
                // distanza >= 750 m
                if (calculatedDistance < 750) {
                    continue;
                }

                // Example with points 300 m apart: calculatedDistance reaches 300, 600, then 900,
                // so the third point gets a lookup; a failed lookup keeps the total growing, so
                // the next point is looked up instead.
                elevation = geonamesFacade.getElevation(currentPoint.getLatitude(), currentPoint.getLongitude());

                // Se l'altitudine è stata calcolata, setto il punto e conto la distanza dal
                // prossimo
                // Altrimenti non faccio niente e vediamo al prossimo loop
                if(elevation != -1) {
                    currentPoint.setElevation(elevation);
                    indices.add(i);
                    // Reset only on success, so the 750 m gap is measured from the last point that
                    // actually got an elevation.
                    calculatedDistance = 0;
                }
            }

            if (!this.isCancelled()) {
                // With a single point, only the first point has been sampled and there is no
                // separate last point.
                if (this.points.size() > 1) {
                    // Calcolo l'altitudine dell'ultimo punto
                    CourseMap.Point lastPoint = this.points.get(this.points.size() - 1);

                    // previousPoint is the last interior point, or the first point when the list
                    // has two points.
                    Location.distanceBetween(previousPoint.getLatitude(), previousPoint.getLongitude(), lastPoint.getLatitude(), lastPoint.getLongitude(), results);
                    totalDistance += results[0];
                    lastPoint.setDistance(totalDistance);

                    elevation = geonamesFacade.getElevation(lastPoint.getLatitude(), lastPoint.getLongitude());

                    // The boxed Double is compared by value with -1.0; a missing elevation for the
                    // last point fails the whole task.
                    if(elevation.equals(-1.0)) {
                        return false;
                    }

                    lastPoint.setElevation(elevation);
                    // indices is ascending, starting at 0 and ending at size-1 whenever the task
                    // gets this far.
                    indices.add(this.points.size() - 1);
                }

                Logging.info("Inviate " + indices.size() + " richieste a GeoNames");

                // Riempio i dislivelli mancanti con valori calcolati
                geonamesFacade.fillMissingElevations(this.points, indices);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (UpdateElevationTaskFragment.this.callbacks != null) {
                if (result) {
                    UpdateElevationTaskFragment.this.callbacks.onElevationUpdated(this.points);
                }else {
                    UpdateElevationTaskFragment.this.callbacks.onElevationUpdateFailed();
                }
            }

            // Clearing the reference makes isPending false and lets the next execute skip
            // cancelling a finished task.
            UpdateElevationTaskFragment.this.updateElevationTask = null;
        }

        @Override
        protected void onPreExecute() {
            if (UpdateElevationTaskFragment.this.callbacks != null) {
                UpdateElevationTaskFragment.this.callbacks.onElevationUpdateStarted();
            }
        }
    }
}
