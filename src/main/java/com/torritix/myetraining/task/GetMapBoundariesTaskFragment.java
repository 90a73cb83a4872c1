/*
 * Turns the start and end names of a course map into coordinates by geocoding them in a background
 * task, then builds a CourseMap for the host activity. execute() cancels any earlier task and
 * starts one holding the map name and both place names. onPostExecute reports either the filled
 * map or a failure through Callbacks. The fragment is retained across activity re-creation, and
 * the listener is set in onAttach and cleared in onDetach.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.network.GeocodingFacade;
import com.google.android.gms.maps.model.LatLng;

public class GetMapBoundariesTaskFragment extends Fragment{

    //region Declarations
    private Callbacks callbacks;
    private GetBoundariesCoordinatesTask getBoundariesCoordinatesTask;
    //endregion

    public void execute(String name, String start, String end){
        // Cancels a previous task, if any, before replacing the reference.
        if(this.getBoundariesCoordinatesTask != null){
            this.getBoundariesCoordinatesTask.cancel(true);
        }
        this.getBoundariesCoordinatesTask = new GetBoundariesCoordinatesTask(name, start, end);
        this.getBoundariesCoordinatesTask.execute();
    }

    //region Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Callbacks){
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
        if(this.getBoundariesCoordinatesTask != null){
            this.getBoundariesCoordinatesTask.cancel(true);
            // Cancelling keeps the task from reaching onPostExecute, so no callback fires after
            // destruction.
            this.getBoundariesCoordinatesTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }
    //endregion

    //region GetBoundariesCoordinatesTask implementation
    private class GetBoundariesCoordinatesTask extends AsyncTask<Void, Void, LatLng[]>{

        private final String mapName;
        private final String mapFromName;
        private final String mapToName;
        GetBoundariesCoordinatesTask(String name, String start, String end){
            this.mapFromName = start;
            this.mapToName = end;
            this.mapName = name;
        }

        @Override
        protected LatLng[] doInBackground(Void... voids) {
            GeocodingFacade facade = GeocodingFacade.getInstance();
            // Index 0 holds the start and index 1 the end, and onPostExecute reads them by these
            // positions. The map name itself is not geocoded.
            LatLng[] results = new LatLng[]{
                facade.encodeAddress(mapFromName),
                facade.encodeAddress(mapToName)
            };

            return results;
        }

        @Override
        protected void onPostExecute(LatLng[] latLongs) {
            LatLng start = latLongs[0];
            LatLng end = latLongs[1];

            if(callbacks != null){
                // Both addresses must resolve. If either geocoding call returned null, no map is
                // built and the failure callback fires.
                if(start != null && end != null) {
                    CourseMap courseMap = new CourseMap();
                    courseMap.setEndLatitude(end.latitude);
                    courseMap.setEndLongitude(end.longitude);
                    // Start and end names are the strings given to execute(), not names returned
                    // by the geocoder.
                    courseMap.setEndName(this.mapToName);

                    courseMap.setName(this.mapName);

                    courseMap.setStartLatitude(start.latitude);
                    courseMap.setStartLongitude(start.longitude);
                    courseMap.setStartName(this.mapFromName);

                    callbacks.onBoundariesDetermined(courseMap);
                }else{
                    callbacks.onFailedToDetermineBoundaries();
                }
            }

            // Cleared even when no listener is attached, in which case the result is lost.
            getBoundariesCoordinatesTask = null;
        }
    }
    //endregion

    //region Callbacks definition
    public interface Callbacks{
        void onBoundariesDetermined(CourseMap courseMap);
        void onFailedToDetermineBoundaries();
    }
    //endregion
}
