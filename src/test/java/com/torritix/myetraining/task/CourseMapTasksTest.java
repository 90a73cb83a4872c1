/*
 * Drives three map task fragments and a track import through a small host activity under
 * Robolectric, against a map services server started fresh for each test. A shadow replaces the
 * platform geocoder, so place lookups come from that server's place table and reverse lookups find
 * nothing. Each test adds a fragment, starts it, then polls the main looper until one of the
 * host's callback fields changes, and asserts on what was recorded.
 */
package com.torritix.myetraining.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.parser.xml.KmlParser;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.stub.server.MapServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Map task fragments the map screen tests do not reach: a place the geocoder does not know, and
 * the export of the trainer's real map to a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CourseMapTasksTest.PlacesGeocoder.class)
public class CourseMapTasksTest {

    /**
     * Static because Robolectric creates the shadow instance itself, so a static field is the only
     * way the shadow can reach the server; it is replaced in each setUp.
     */
    private static MapServicesServer mapServices;
    private Host host;

    /** The platform geocoder (a device service) answering from the map services stand-in's places. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The server answers with latitude then longitude, or null for a name it has no place
            // for.
            double[] p = mapServices.place(name);
            // An unknown name yields an empty list; maxResults is ignored because at most one
            // address is ever built.
            if (p == null) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.ITALY);
            address.setLatitude(p[0]);
            address.setLongitude(p[1]);
            return Collections.singletonList(address);
        }

        /** No locality is known for a point, so imported tracks keep the fallback names. */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.emptyList();
        }
    }

    /** The host of the task fragments, as the map and settings screens are. */
    public static class Host extends FragmentActivity implements GetMapBoundariesTaskFragment.Callbacks,
            RealMapExportTaskFragment.Callbacks, UpdateElevationTaskFragment.Callbacks {
        /**
         * Written by the callbacks and read by the tests' await conditions; each stays null or
         * false until its callback fires.
         */
        CourseMap map;
        List<CourseMap.Point> elevated;
        boolean boundariesFailed;
        /**
         * A Boolean rather than a boolean, so null can mean the export has not ended yet, which is
         * what the export test waits on.
         */
        Boolean exported;
        File exportFile;

        @Override public void onBoundariesDetermined(CourseMap courseMap) { map = courseMap; }
        @Override public void onFailedToDetermineBoundaries() { boundariesFailed = true; }
        @Override public void onRealMapExportStarted() { }
        @Override public void onRealMapExportEnded(boolean success, File targetFile) {
            exported = success;
            exportFile = targetFile;
        }
        @Override public void onElevationUpdateStarted() { }
        @Override public void onElevationUpdated(List<CourseMap.Point> points) { elevated = points; }
        @Override public void onElevationUpdateFailed() { }
    }

    @Before
    public void setUp() throws Exception {
        mapServices = new MapServicesServer();
        // The server's url is published as a system property before the activity is built;
        // tearDown clears it so it does not outlive the closed server.
        System.setProperty("myetraining.maps.url", mapServices.url());
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        mapServices.close();
        System.clearProperty("myetraining.maps.url");
    }

    private <T extends Fragment> T add(T fragment) {
        // commitNow attaches the fragment synchronously, so execute can be called on the returned
        // instance at once; the tag is the class name.
        host.getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commitNow();
        return fragment;
    }

    /** Runs the main looper until the condition holds: the tasks work on background threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, about five seconds plus looper work; each round
        // idles the main looper so results posted back from background threads get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a condition that became true during the final
        // sleep is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void unknownPlaceFailsTheBoundaries() throws Exception {
        // The test expects a name without a place to fail the whole task: the failure callback
        // fires and no map is delivered.
        add(new GetMapBoundariesTaskFragment()).execute("Nowhere", "Treviso", "Atlantis");
        await(() -> host.boundariesFailed);
        assertNull(host.map);
    }

    @Test
    public void elevationUpdateGivesTheLastPointItsDistance() throws Exception {
        List<CourseMap.Point> points = new ArrayList<>();
        for (double latitude : new double[] {45.66, 45.67, 45.68}) {
            CourseMap.Point point = new CourseMap.Point();
            point.setLatitude(latitude);
            point.setLongitude(12.24);
            points.add(point);
        }
        add(new UpdateElevationTaskFragment()).execute(points);
        await(() -> host.elevated != null);
        // Expected as a cumulative distance from the first point: 0.02 degrees of latitude along
        // one meridian is about 2224 m on a sphere of radius 6371 km, and the assertion allows 10
        // m either way.
        assertEquals(2223, host.elevated.get(2).getDistance(), 10);
    }

    @Test
    public void realMapExportWritesTheTableFile() throws Exception {
        short[] values = {1, 2, 3, 4, 5, 6};
        Bundle args = new Bundle();
        // Six values with a column count of 3 form two rows of three.
        args.putShortArray(RealMapExportTaskFragment.Keys.VALUES, values);
        args.putInt(RealMapExportTaskFragment.Keys.COLUMN_COUNT, 3);
        add(new RealMapExportTaskFragment()).execute(args);
        await(() -> host.exported != null);
        assertTrue(host.exported);
        assertTrue(host.exportFile.getName().startsWith("real_map_"));
        // The file, decoded as UTF-8, must equal RealMap.convertToTsv on the same values and
        // column count, so the test follows whatever format that method produces.
        assertEquals(RealMap.convertToTsv(values, 3),
                new String(Files.readAllBytes(host.exportFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void closingTheImportMidwayFreesTheBackgroundTasks() throws Exception {
        StringBuilder kml = new StringBuilder("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
        for (int i = 0; i < 3; i++) {
            // Each placemark is a two-point line in KML's longitude,latitude,altitude order;
            // appending i makes the first latitudes 45.00, 45.01 and 45.02, so the three tracks
            // differ.
            kml.append("<Placemark><LineString><coordinates>9.0,45.0").append(i).append(",10 9.0,45.1,20</coordinates></LineString></Placemark>");
        }
        KmlParser parser = new KmlParser();
        parser.parseKml(new ByteArrayInputStream(kml.append("</kml>").toString().getBytes(StandardCharsets.UTF_8)));
        // The test keeps this list to watch the first map's name being filled in by the worker.
        ArrayList<KmlParser.CourseMapData> maps = new ArrayList<>(parser.getAllCourseMapData());
        Bundle args = new Bundle();
        args.putParcelableArrayList(FillMapInformationTaskFragment.Keys.MAP_DATA_LIST, maps);
        // This host takes no imported tracks, so the worker holds the first map, named, until it is closed.
        FillMapInformationTaskFragment fill = add(new FillMapInformationTaskFragment());
        fill.execute(args);
        // A name on the first map shows the worker has reached it before the fragment is removed.
        await(() -> maps.get(0).getCourseMap().getName() != null);
        host.getSupportFragmentManager().beginTransaction().remove(fill).commitNow();

        // The next task on the shared background executor still runs.
        CourseMap.Point point = new CourseMap.Point();
        point.setLatitude(45.66);
        point.setLongitude(12.24);
        // The test only needs this callback to arrive, showing the executor was not left blocked
        // by the removed import.
        add(new UpdateElevationTaskFragment()).execute(new ArrayList<>(Collections.singletonList(point)));
        await(() -> host.elevated != null);
    }
}
