/*
 * Contract that the activity hosting the history screens implements. Fragments read the history,
 * the selected record, zones, map, samples and pedaling data through its getters, and report user
 * actions by building a Bundle with Events.make and passing it to handleEvent. Keys names the
 * extra values such a Bundle may carry.
 */
package com.torritix.myetraining.v2.history;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

public interface HistoryController extends EventController {
    /**
     * Bundle key names for event extras, each built by one KeyCreator made for HistoryController;
     * the private constructor keeps the holder from being instantiated.
     */
    class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryController.class);

        public static final String RECORD = KEY_CREATOR.key("RECORD");
        public static final String CRITERIA = KEY_CREATOR.key("CRITERIA");
        public static final String EXPORT_TYPE = KEY_CREATOR.key("EXPORT_TYPE");
        public static final String SHARING_TYPE = KEY_CREATOR.key("SHARING_TYPE");
        public static final String TRAINING_TYPE = KEY_CREATOR.key("TRAINING_TYPE");
        public static final String TRAINING_PREFIX = KEY_CREATOR.key("TRAINING_PREFIX");
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String VALUE = KEY_CREATOR.key("VALUE");
        public static final String INDEX = KEY_CREATOR.key("INDEX");

        private Keys() {
        }
    }

    /**
     * Integer event codes 0 to 18, all distinct, passed to Events.make to tag the Bundle handed to
     * handleEvent.
     */
    class Events extends EventController.Events {
        public static final int BACK = 0;
        public static final int HISTORY_SELECTED = 1;
        public static final int HISTORY_DELETE_REQUESTED = 2;
        public static final int FILTER_REQUESTED = 3;
        public static final int NEW_PAGE_REQUESTED = 4;
        public static final int RESET_FILTER_REQUESTED = 5;
        public static final int OPEN_FILTER = 6;
        public static final int EXPORT_REQUESTED = 7;
        public static final int SHARING_REQUESTED = 8;
        public static final int GENERATE_PROGRAM_REQUESTED = 9;
        public static final int HELP_REQUESTED = 10;
        public static final int HELP_DISMISSED = 11;
        public static final int PEDAL_STROKE_SELECTED = 12;
        public static final int CHANGE_PEDAL_STROKE_PREV = 13;
        public static final int CHANGE_PEDAL_STROKE_NEXT = 14;
        public static final int PEDAL_STROKE_NOTES_SAVED = 15;
        public static final int CHALLENGE_REQUESTED = 16;
        public static final int FORCE_SYNC_REQUESTED = 17;
        public static final int SET_USING_PARAMETERS_POWER_ZONES = 18;

        private Events() {
        }
    }

    /**
     * Declared only: contents, ordering and whether null can come back depend on the implementing
     * host.
     */
    List<HistoryRecord> getHistory();

    HistoryRecord getRecord();

    List<HistoryRecord.HrZone> getHrZones();

    List<HistoryRecord.PowerZone> getPowerZones();

    List<String> getHistoryNameSuggestions();

    User getCurrentUser();

    Parameters getParameters();

    List<RidePoint> getMapPoints();

    List<CourseMap.Waypoint> getMapWaypoints();

    CourseMap getMap();

    boolean hasIssues();

    List<HistoryRecord.Sample> getSamples();

    /**
     * Counter arrays per zone, returned as the host supplies them with no length fixed here.
     */
    int[] getPowerZoneCounters();

    int[] getHrZoneCounters();

    int getCurrentPedalStrokeIndex();

    List<PedalingPackageData> getPedalingPackageData();

    RealVideo getRealVideo();

    /**
     * The host holds this flag; SET_USING_PARAMETERS_POWER_ZONES is the event code sent to change
     * it.
     */
    boolean isUsingParametersPowerZones();

    boolean mustShowPowerZoneSwitchButton();
}
