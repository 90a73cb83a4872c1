/*
 * Declares what a host activity provides to the map fragments: read access to maps, route points,
 * waypoints, trainer and training state. It also holds the event codes and bundle keys used with
 * the handleEvent it inherits from EventController. A fragment builds an event with Events.make
 * and one of the codes below, adds a CourseMap under Keys.MAP when the event concerns one map, and
 * passes the bundle to handleEvent.
 */
package com.torritix.myetraining.v2.maps;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface MapController extends EventController {
    class Events extends EventController.Events {
        /**
         * Each code is a distinct int so that handlers can tell events apart; a new event needs an
         * unused value, the next free one being 14.
         */
        public static final int MAP_SELECTED = 0;
        public static final int MAP_DELETE_REQUETED = 1;
        public static final int MAP_EDIT_REQUESTED = 2;
        public static final int BACK = 3;
        public static final int MAP_CREATE_REQUESTED = 4;
        public static final int ROUTE_CHANGED = 5;
        public static final int MAP_SAVE_REQUESTED = 6;
        public static final int START_BUTTON_PRESSED = 7;
        public static final int STOP_BUTTON_PRESSED = 8;

        public static final int MUSIC_BUTTON_PRESSED = 9;

        public static final int ELEVATION_HAS_BEEN_SHOWN = 10;

        public static final int HELP_REQUESTED = 11;
        public static final int HELP_DISMISSED = 12;

        public static final int SETTINGS_DIALOG_REQUESTED = 13;

        private Events() {
            // prevent instantiation
        }
    }

    class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(MapController.class);

        /**
         * Key under which the MAP_SELECTED, MAP_EDIT_REQUESTED and MAP_DELETE_REQUETED events sent
         * by MapListFragment carry the parcelable CourseMap.
         */
        public static final String MAP = KEY_CREATOR.key("MAP");

        private Keys() {
            // prevent instantiation
        }
    }

    List<CourseMap> getMaps();

    List<RidePoint> getPoints();

    List<CourseMap.Waypoint> getWaypoints();

    Trainer getTrainer();

    boolean isInEditMode();

    boolean isTrainingRunning();

    boolean isAligning();

    CourseMap getMap();

    LatLng getCurrentPosition();

    boolean isPaused();

    double getCurrentDistance();

    int getCurrentLevel();

}
