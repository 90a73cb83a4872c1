package com.torritix.myetraining.v2.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.media.HistoryScreensTest;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.stub.server.DriveServer;
import com.torritix.myetraining.stub.server.MapServicesServer;
import com.torritix.myetraining.task.SaveMapTaskFragment;
import com.torritix.myetraining.v2.music.MusicTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The course map screen on the web service, map services and Drive stand-ins: the list shows the
 * stored maps; a map made from directions between two places gets elevation, is saved, uploaded
 * and deleted; a KML file on Drive is imported and renamed; a ride on a map sends the route's
 * slope to an ANT+ trainer on the stand-in radio and is saved to the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.PlacesGeocoder.class)
public class MapScreenTest {
    private static final String EMAIL = "rider@example.com";
    private static MapServicesServer mapServices;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private User user;

    /** The platform geocoder (a device service) answering from the map services stand-in's places. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            double[] p = mapServices.place(name);
            if (p == null) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.ITALY);
            address.setLatitude(p[0]);
            address.setLongitude(p[1]);
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality(mapServices.placeNear(latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        mapServices = null;
        StubWs.start();
        mapServices = new MapServicesServer();
        System.setProperty("myetraining.maps.url", mapServices.url());
        app = RuntimeEnvironment.getApplication();
        WsFacade ws = WsFacade.getInstance(app);
        ws.register("Ann", "Rider", EMAIL, "secret", null);
        // A subscriber: trial users' maps are not uploaded.
        StubWs.admin("POST", "/admin/subscriptions?email=" + EMAIL,
                "{\"code\":\"PREMIUM\",\"date\":\"2024-01-01T00:00:00.000Z\",\"termDate\":\"2099-01-01T00:00:00.000Z\"}");
        user = ws.login(EMAIL, "secret");
        Parameters parameters = new Parameters();
        parameters.setWeight(70);
        DatabaseFacade.getInstance(app).setupDatabaseForUser(user, parameters);
        Trainer trainer = new Trainer();
        trainer.setName("Trainer");
        trainer.setType(1);
        TrainerHelper.getInstance(app).createTrainer(trainer, user.getId());
        user.setTrainerId(trainer.getId());
        UserHelper.getInstance(app).updateUser(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // The screen's and the services' threads would otherwise go on with the next test's database.
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        TestDatabase.reset();
        System.clearProperty("myetraining.maps.url");
        if (mapServices != null) {
            mapServices.close();
        }
        StubWs.stop();
    }

    private MapControllerActivity open() {
        ActivityController<MapControllerActivity> controller = Robolectric.buildActivity(MapControllerActivity.class).setup();
        activities.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap shownMap(MapControllerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapTrainingFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof SupportMapFragment) {
                        return ((SupportMapFragment) child).getMap();
                    }
                }
            }
        }
        return null;
    }

    /** The list's row of the map with the name, or (null) the one showing a delete button, where the window lays it out. */
    private static View row(RecyclerView list, String name) {
        return HistoryScreensTest.row(list, row -> {
            TextView shown = row.findViewById(R.id.map_name);
            return name == null ? row.findViewById(R.id.delete_button) != null
                    : shown != null && name.contentEquals(shown.getText());
        });
    }

    /** + then "new course": name and the two places. */
    private static void newCourse(MapControllerActivity activity, String name, String from, String to) {
        activity.findViewById(R.id.add_button).performClick();
        idle();
        activity.findViewById(R.id.create_map_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.map_name_input)).setText(name);
        ((EditText) dialog.findViewById(R.id.map_from_input)).setText(from);
        ((EditText) dialog.findViewById(R.id.map_to_input)).setText(to);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void mapMadeFromDirectionsIsListedSavedUploadedAndDeleted() throws Exception {
        CourseMap stored = new CourseMap();
        stored.setName("Lake loop");
        stored.setStartName("Verona");
        stored.setEndName("Verona");
        stored.setDistance(12000);
        stored.setCreationDate(new Date());
        stored.setModifyDate(new Date());
        stored.setUploaded(true);
        CourseMapHelper.getInstance(app).createCourseMap(stored, user.getId());

        MapControllerActivity activity = open();
        idle();
        RecyclerView list = activity.findViewById(R.id.map_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Lake loop", ((TextView) list.getChildAt(0).findViewById(R.id.map_name)).getText().toString());
        // The help over the list closes with a tap.
        activity.findViewById(R.id.help_button).performClick();
        idle();
        activity.findViewById(R.id.help_main_layout).performClick();
        idle();
        assertNull(activity.findViewById(R.id.help_main_layout));

        newCourse(activity, "Hills", "Treviso", "Montebelluna");
        // The directions service answers only a request that carries the API key (the manifest's).
        StubWs.await(() -> activity.getPoints().size() > 100);
        // The route is drawn between the two places' markers.
        StubWs.await(() -> shownMap(activity) != null && !shownMap(activity).getPolylines().isEmpty());
        GoogleMap map = shownMap(activity);
        assertEquals(activity.getPoints().size(), map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        assertTrue(activity.isInEditMode());
        // The editing help shows over the map.
        activity.findViewById(R.id.help_button).performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.ghost_edit_map_container));
        activity.findViewById(R.id.help_main_layout).performClick();
        idle();
        assertNull(activity.findViewById(R.id.help_main_layout));
        // A long press at Castelfranco Veneto adds a waypoint the route then passes through.
        map.longClick(new LatLng(45.6716, 11.9272));
        StubWs.await(() -> activity.getMap().getDistance() > 30000);

        // Saving asks for the elevation first.
        activity.findViewById(R.id.save_edit_button).performClick();
        StubWs.await(() -> !CourseMapHelper.getInstance(app).getAllCourseMaps(user.getId()).isEmpty()
                && CourseMapHelper.getInstance(app).getAllCourseMaps(user.getId()).size() == 2);
        // The map is written in the background; its points are all there once the save is over.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SaveMapTaskFragment) {
                StubWs.await(() -> !((SaveMapTaskFragment) f).isPending());
            }
        }
        CourseMap hills = null;
        for (CourseMap m : CourseMapHelper.getInstance(app).getAllCourseMaps(user.getId())) {
            if ("Hills".equals(m.getName())) {
                hills = m;
            }
        }
        assertNotNull(hills);
        List<CourseMap.Point> points = CourseMapHelper.getInstance(app).getAllCourseMapPoints(hills.getId());
        CourseMap.Point first = points.get(0);
        assertEquals(MapServicesServer.elevationAt(first.getLatitude(), first.getLongitude()), first.getElevation(), 1e-6);
        assertTrue(hills.getDistance() > 19000);

        // The upload service the screen started sends the new maps to the web service.
        final long hillsId = hills.getId();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !CourseMapUploadService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        services.add(Robolectric.buildService(CourseMapUploadService.class, started).create().startCommand(0, 1));
        StubWs.await(() -> {
            CourseMap m = CourseMapHelper.getInstance(app).getCourseMap(hillsId);
            return m.getWsId() != null && !m.getWsId().isEmpty();
        });
        JSONArray uploaded = StubWs.account(EMAIL).getJSONArray("maps");
        assertEquals(1, uploaded.length());

        // Back on the list (its tip closed, where it shows), a finger swipes the uploaded map's
        // row to the left: its delete button removes it here and on the web service.
        activity.onBackPressed();
        idle();
        if (activity.findViewById(R.id.close_button) != null) {
            activity.findViewById(R.id.close_button).performClick();
            idle();
        }
        RecyclerView maps = activity.findViewById(R.id.map_recycler);
        HistoryScreensTest.swipeLeft(activity, row(maps, "Hills"));
        View swiped = row(maps, null);
        // Its buttons have room: Cancel is as wide as Delete, not squeezed to a letter a line.
        assertEquals(swiped.findViewById(R.id.delete_button).getWidth(), swiped.findViewById(R.id.cancel_button).getWidth());
        swiped.findViewById(R.id.delete_button).performClick();
        StubWs.await(() -> CourseMapHelper.getInstance(app).getCourseMap(hillsId) == null);
        assertTrue(StubWs.account(EMAIL).getJSONArray("maps").getJSONObject(0).getBoolean("deleted"));
        assertEquals(1, maps.getAdapter().getItemCount());

        // A new course has only its own route (Montebelluna - Asolo: 10.6 km), no waypoint of the last one.
        newCourse(activity, "Asolo climb", "Montebelluna", "Asolo");
        StubWs.await(() -> "Asolo climb".equals(activity.getMap().getName()) && activity.getMap().getDistance() > 0);
        assertEquals(10600, activity.getMap().getDistance(), 1000);
    }

    @Test
    public void kmlFileOnDriveIsImportedAndRenamed() throws Exception {
        File driveFolder = folder.newFolder("drive");
        try (FileWriter w = new FileWriter(new File(driveFolder, "asolo.kml"))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Asolo loop</name>"
                    + "<LineString><coordinates>11.9137,45.8003 11.9200,45.8050 11.9300,45.8100 11.9400,45.8150"
                    + "</coordinates></LineString></Placemark></Document></kml>\n");
        }
        // Beside it, what the app's Drive query keeps out or flags: a text file, a folder named "kml",
        // a My Maps map; and a file that it takes for its title only.
        for (String other : new String[] {"notes.txt", "shared.mymap", "track-kml.txt"}) {
            new File(driveFolder, other).createNewFile();
        }
        new File(driveFolder, "kml").mkdir();
        DriveServer drive = new DriveServer(driveFolder);
        System.setProperty("myetraining.drive.url", drive.url());
        try {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, "android.permission.USE_CREDENTIALS",
                    Manifest.permission.READ_PHONE_STATE);
            MapControllerActivity activity = open();
            idle();
            // One Google account on the device: it is used without asking.
            shadowOf(AccountManager.get(activity)).addAccount(new Account(EMAIL, "com.google"));

            activity.findViewById(R.id.add_button).performClick();
            idle();
            activity.findViewById(R.id.import_map_button).performClick();
            // The Drive list: the files the app's query matched.
            StubWs.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
            AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, select.getListView().getAdapter().getCount());
            assertEquals("asolo.kml", select.getListView().getAdapter().getItem(0));
            assertEquals("track-kml.txt", select.getListView().getAdapter().getItem(1));
            shadowOf(select).clickOnItem(0);
            select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The track is stored, then its names are asked for.
            StubWs.await(() -> ShadowDialog.getLatestDialog() != select && ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().findViewById(R.id.map_name_input) != null);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText name = confirm.findViewById(R.id.map_name_input);
            assertEquals("Asolo loop", name.getText().toString());
            // The start and end names come from the geocoder.
            assertEquals("Asolo", ((EditText) confirm.findViewById(R.id.map_from_input)).getText().toString());
            name.setText("Asolo hills");
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            List<CourseMap> maps = CourseMapHelper.getInstance(app).getAllCourseMaps(user.getId());
            assertEquals(1, maps.size());
            assertEquals("Asolo hills", maps.get(0).getName());
            List<CourseMap.Point> points = CourseMapHelper.getInstance(app).getAllCourseMapPoints(maps.get(0).getId());
            assertEquals(4, points.size());
            // The KML has no altitude: the elevation service filled it.
            assertEquals(MapServicesServer.elevationAt(45.8003, 11.9137), points.get(0).getElevation(), 1e-6);
        } finally {
            System.clearProperty("myetraining.drive.url");
            drive.close();
        }
    }

    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /** A 60 m ramp at 5 %, stored. */
    private CourseMap storeRamp() {
        CourseMap ramp = new CourseMap();
        ramp.setName("Ramp");
        ramp.setDistance(60);
        ramp.setCreationDate(new Date());
        ramp.setModifyDate(new Date());
        ramp.setUploaded(true);
        CourseMapHelper.getInstance(app).createCourseMap(ramp, user.getId());
        List<CourseMap.Point> points = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            CourseMap.Point p = new CourseMap.Point();
            p.setLatitude(45.0 + i * 0.00018);
            p.setLongitude(12.0);
            p.setDistance(i * 20);
            p.setElevation(10 + i);
            points.add(p);
        }
        CourseMapHelper.getInstance(app).createCourseMapPointBatch(points, ramp.getId());
        return ramp;
    }

    /** The screen, with the list's first map opened for a ride. */
    private MapControllerActivity rideFirstMap() {
        MapControllerActivity activity = open();
        idle();
        RecyclerView list = activity.findViewById(R.id.map_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        idle();
        return activity;
    }

    @Test
    public void rideOnAMapSendsTheRouteSlopeAndIsSavedToHistory() throws Exception {
        // An ANT+ FE-C trainer on the stand-in radio.
        AntRadio radio = new AntRadio(8);
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        // Robolectric runs no service on bind: the screen's badge service is made here.
        Intent badge = new Intent(app, BadgeService.class);
        ServiceController<BadgeService> badgeService = Robolectric.buildService(BadgeService.class).create();
        services.add(badgeService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(badge, badge.getComponent(),
                badgeService.get().onBind(badge));
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        parameters.setBirthDate(new Date(0));
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());

        CourseMap ramp = storeRamp();
        MapControllerActivity activity = rideFirstMap();
        assertFalse(activity.isInEditMode());

        activity.findViewById(R.id.play_pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AntChannel channel = radio.getChannels().get(0);
        // The trainer (resistance, power and simulation modes), then each second 40 km/h (11.1 m
        // further), 90 rpm and 150 W.
        radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x07));
        int[] ridden = {0};
        Runnable second = () -> {
            ridden[0]++;
            radio.transmit(2200, 17, 5, page(16, 25, (ridden[0] * 4) & 0xFF, (ridden[0] * 111 / 10) & 0xFF, 0x67, 0x2B, 0xFF, 0x34));
            radio.transmit(2200, 17, 5, page(25, ridden[0] & 0xFF, 90, 0, 0, 0x96, 0x00, 0));
        };
        for (int i = 0; i < 20 && !activity.isTrainingRunning(); i++) {
            second.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(activity.isTrainingRunning());
        // The driver takes a sample each second of real time: one second of riding each.
        double slopeSeen = Double.NaN;
        LatLng bike = null;
        for (int i = 0; i < 30 && activity.isTrainingRunning(); i++) {
            second.run();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (activity.isTrainingRunning() && activity.getCurrentDistance() > 0) {
                slopeSeen = activity.getCurrentSlope();
                bike = activity.getCurrentPosition();
            }
        }
        // On the ramp the slope is 5 %, and the trainer gets it: track resistance page, grade in
        // 0.01 % steps from -200 %.
        assertEquals(5.0, slopeSeen, 0.01);
        assertTrue(bike.latitude > 45.0);
        boolean sent = false;
        for (byte[] page : channel.getSentData(0x4F)) {
            sent |= page[0] == 51 && ((page[5] & 0xFF) | ((page[6] & 0xFF) << 8)) == 20500;
        }
        assertTrue(sent);
        // The bike marker is on the map.
        boolean marker = false;
        for (Marker m : shownMap(activity).getMarkers()) {
            marker |= m.getIcon().getResourceId() == R.drawable.marker_bike;
        }
        assertTrue(marker);

        // At the end of the map the ride ends and is evaluated into the history.
        assertFalse(activity.isTrainingRunning());
        StubWs.await(() -> !HistoryHelper.getInstance(app).getHistoryRecordsForCourseMap(ramp.getId()).isEmpty()
                && HistoryHelper.getInstance(app).getHistoryRecordsForCourseMap(ramp.getId()).get(0).getDuration() > 0);
        HistoryRecord record = HistoryHelper.getInstance(app).getHistoryRecordsForCourseMap(ramp.getId()).get(0);
        assertEquals("Ramp", record.getTitle());
        assertEquals(3, record.getType());
        assertTrue(record.getDistance() >= 60);
    }

    @Test
    public void theRidesMusicDisplayGetsTheSongsLength() throws Exception {
        MusicTest.addDeviceMedia(app);
        storeRamp();
        MapControllerActivity activity = rideFirstMap();
        MusicTest.playTheSecondSong(activity);
        assertEquals("Long climb", activity.getCurrentTrackInfo().title);
        assertEquals(180000, activity.getTotalTime());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void mapTypeAndElevationOpenOnAPhoneScreen() throws Exception {
        // The ride's controls all show on a phone screen; map type and elevation open.
        storeRamp();
        MapControllerActivity activity = rideFirstMap();
        TextView mapType = activity.findViewById(R.id.map_type_button);
        TextView elevation = activity.findViewById(R.id.elevation_button);
        TextView difficulty = activity.findViewById(R.id.difficulty_coefficient_button);
        StubWs.assertOnScreen(mapType, elevation, difficulty);
        assertTrue(difficulty.getLineCount() <= 2);
        int type = shownMap(activity).getMapType();
        mapType.performClick();
        idle();
        assertNotEquals(type, shownMap(activity).getMapType());
        elevation.performClick();
        idle();
        assertTrue(activity.findViewById(R.id.elevation_chart).isShown());
    }
}
