/*
 * Robolectric tests that drive the GPS recording screen end to end. Before each test, a rider is
 * stored, made the current user in the default shared preferences, and given a hand-made collector
 * service to bind. Each test builds GpsControllerActivity, clicks its buttons and idles the main
 * looper; two of them feed simulated fixes through the shadow LocationManager. The first test
 * checks the map's polyline and camera, the recorded points, the saved GPS course map and its row
 * in the profile's list. The second checks that recreating the screen while recording and while
 * saving keeps a single map fragment and still saves. The third checks that a denied location
 * permission finishes the screen.
 */
package com.torritix.myetraining.v2.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.GpsCollectorService;
import com.torritix.myetraining.v2.profile.ProfileController;
import com.torritix.myetraining.v2.profile.ProfileControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** Recording a ride with GPS: positions fed to the device's GPS reach the screen and are saved as a course map. */
@RunWith(RobolectricTestRunner.class)
public class GpsRecordingTest {
    private Application app;
    /**
     * The stored rider; saved GPS course maps are looked up under its id.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        user = SensorsTestRider.create(app, SensorsTestRider.trainer(0, 1), new Parameters());
        // commit() writes synchronously, so the user id is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        // Robolectric runs no service on bind: the collector service is made here and handed to binders.
        GpsCollectorService service = Robolectric.buildService(GpsCollectorService.class).create().get();
        // Any bindService to this component receives this one service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpsCollectorService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Empties the database so the next test starts with no rider and no maps.
        TestDatabase.reset();
    }

    /**
     * Five passes give messages posted from other threads between passes a chance to run before
     * the test inspects the screen.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a GPS-provider fix stamped with both wall-clock time and elapsed realtime, so it
     * looks current whichever clock the app compares.
     */
    private void feed(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered on the shadow location manager.
        shadowOf(manager).simulateLocation(location);
        // Fixes come at most once a second, as the app asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void recordedRideIsSavedAsGpsCourseMap() {
        // Fine location is granted up front, so the screen does not stop to ask as it does in the
        // last test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<GpsControllerActivity> controller =
                Robolectric.buildActivity(GpsControllerActivity.class).setup();
        GpsControllerActivity activity = controller.get();
        idle();
        assertTrue(activity.isTrackingPosition());
        // The help closes with a tap.
        activity.findViewById(R.id.help_button).performClick();
        idle();
        activity.findViewById(R.id.help_main_layout).performClick();
        idle();
        // The closed help overlay is removed from the hierarchy, so the lookup returns null.
        assertNull(activity.findViewById(R.id.help_main_layout));

        activity.findViewById(R.id.start_stop_button).performClick();
        idle();
        assertTrue(activity.isRecording());
        // Consecutive fixes differ by 0.001° in latitude and longitude: about 111 m north and 111
        // km·cos 45.67° × 0.001 ≈ 78 m east, roughly 135 m a step.
        feed(45.6669, 12.2430, 5f);
        feed(45.6679, 12.2440, 6f);
        feed(45.6689, 12.2450, 7f);

        // The line on the map follows the ride.
        GoogleMap map = null;
        // The map is a child of the recording fragment, so the search goes two fragment levels
        // deep.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GpsRecordingFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof SupportMapFragment) {
                        map = ((SupportMapFragment) child).getMap();
                    }
                }
            }
        }
        assertNotNull(map);
        assertEquals(1, map.getPolylines().size());
        // One point per fed fix.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // The camera is centred on the last fix.
        assertEquals(45.6689, map.getCameraPosition().target.latitude, 1e-9);
        List<CourseMap.Point> recorded = activity.getCourseMapPoints();
        assertEquals(3, recorded.size());
        // Two steps of about 135 m give about 271 m at the third point, well over 200.
        assertTrue(recorded.get(2).getDistance() > 200);

        // The second tap stops recording and brings up the save form with its title input.
        activity.findViewById(R.id.start_stop_button).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.title_input)).setText("Morning ride");
        activity.findViewById(R.id.save_button).performClick();
        idle();
        // Saving closes the screen.
        assertTrue(activity.isFinishing());

        List<CourseMap> maps = CourseMapHelper.getInstance(app).getAllGpsCourseMaps(user.getId());
        assertEquals(1, maps.size());
        CourseMap saved = maps.get(0);
        assertEquals("Morning ride", saved.getName());
        assertTrue(saved.isGpsRecorded());
        assertEquals(45.6669, saved.getStartLatitude(), 1e-9);
        assertEquals(45.6689, saved.getEndLatitude(), 1e-9);
        // The saved distance is the cumulative distance of the last recorded point.
        assertEquals(recorded.get(2).getDistance(), saved.getDistance(), 1e-6);
        // The fix speeds are in m/s: their mean, 6, times 3.6 is 21.6 km/h.
        assertEquals((5 + 6 + 7) * 3.6 / 3, saved.getAverageSpeed(), 1e-6);   // km/h

        // The profile's list of recorded rides shows it.
        ProfileControllerActivity profile = Robolectric.buildActivity(ProfileControllerActivity.class).setup().get();
        // Asks the profile screen to show the rider's GPS-recorded maps.
        profile.handleEvent(ProfileController.Events.make(ProfileController.Events.GPS_MAPS_REQUESTED));
        idle();
        RecyclerView list = profile.findViewById(R.id.map_recycler);
        // Measuring and laying out the list makes it create row views; without this, getChildAt(0)
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Morning ride", ((TextView) list.getChildAt(0).findViewById(R.id.map_name)).getText().toString());
    }

    /**
     * Counts the map fragments under the recording and save fragments; more than one means a
     * recreation added a second map.
     */
    private static int maps(GpsControllerActivity activity) {
        int maps = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GpsRecordingFragment || f instanceof GpsSaveFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof SupportMapFragment) maps++;
                }
            }
        }
        return maps;
    }

    @Test
    public void rideTurnedWhileRecordingAndSavingKeepsOneMapAndIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<GpsControllerActivity> controller =
                Robolectric.buildActivity(GpsControllerActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.start_stop_button).performClick();
        idle();
        feed(45.6669, 12.2430, 5f);
        feed(45.6679, 12.2440, 6f);
        // Destroys and rebuilds the activity as a rotation does, while the fragment manager
        // restores its fragments.
        controller.recreate();   // the device turned
        idle();
        // The restored recording fragment keeps its map and gets no duplicate.
        assertEquals(1, maps(controller.get()));
        // The stop tap made after recreation still leads to the save form.
        controller.get().findViewById(R.id.start_stop_button).performClick();
        idle();
        controller.recreate();
        idle();
        // The second rotation, during saving, also leaves exactly one map.
        assertEquals(1, maps(controller.get()));
        ((EditText) controller.get().findViewById(R.id.title_input)).setText("Turned");
        controller.get().findViewById(R.id.save_button).performClick();
        idle();
        // The name typed after both rotations reaches the stored map.
        assertEquals("Turned", CourseMapHelper.getInstance(app).getAllGpsCourseMaps(user.getId()).get(0).getName());
    }

    @Test
    public void deniedLocationPermissionClosesTheScreen() {
        // No permission is granted here, so the screen has to ask for it.
        ActivityController<GpsControllerActivity> controller =
                Robolectric.buildActivity(GpsControllerActivity.class).setup();
        GpsControllerActivity activity = controller.get();
        idle();
        // The requested permissions of the screen's last permission request; fine location must be
        // first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The reply marks each of the three results as denied and goes to the activity's own
        // handler.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial finishes the screen rather than leaving it open without a location source.
        assertTrue(activity.isFinishing());
    }
}
