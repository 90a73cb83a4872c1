/*
 * Feeds the parsers their inputs and checks what comes out: a KML route and its parcel copy,
 * answers from the directions and geocoding services, the trainer data read through the
 * application context, and the changelog and playlist documents. The KML and service answers are
 * inline strings, and the trainer checks rely on the data each parser loads for a given Trainer.
 * The trainer-list parser supplies the Trainer objects that the coefficient, slope and real-map
 * parsers then take, so those checks depend on the codes it resolves.
 */
package com.torritix.myetraining.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.ChangelogParser;
import com.torritix.myetraining.parser.json.DirectionsParser;
import com.torritix.myetraining.parser.json.GeocodingParser;
import com.torritix.myetraining.parser.json.PlaylistParser;
import com.torritix.myetraining.parser.json.ProgramParser;
import com.torritix.myetraining.parser.json.RealMapParser;
import com.torritix.myetraining.parser.json.SlopeParser;
import com.torritix.myetraining.parser.json.TernParser;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.parser.xml.KmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The KML import, the map service answers, and the documents the json parsers read.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The asset-reading parsers and the playlist store are given the Robolectric application as
     * their context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps a literal as the UTF-8 byte stream each parser reads.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void kmlRouteBecomesACourseMapWithItsPoints() throws Exception {
        // Coordinates are longitude, latitude, altitude tuples separated by spaces and line
        // breaks. Each tuple moves 0.001° north, so the route spans 0.002° of latitude, about
        // 222.4 m on a mean-radius Earth.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Start</name><Point><coordinates>9.0,45.0,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Climb</name><LineString><coordinates>\n"
                + "  9.0,45.0,100 9.0,45.001,110\n 9.0,45.002,125\n"
                + "</coordinates></LineString></Placemark>"
                + "</Document></kml>";
        KmlParser parser = new KmlParser();
        parser.parseKml(stream(kml));

        List<KmlParser.CourseMapData> data = parser.getAllCourseMapData();
        assertEquals("the point placemark is not a route", 1, data.size());
        CourseMap map = data.get(0).getCourseMap();
        List<CourseMap.Point> points = data.get(0).getCourseMapPoints();
        assertEquals("Climb", map.getName());
        assertEquals(3, points.size());
        // Each tuple carries a third value, so the route is flagged as having altitude.
        assertTrue(data.get(0).hasAltitude());
        assertEquals(0.0, points.get(0).getDistance(), 0);
        assertEquals(125.0, points.get(2).getElevation(), 0);
        // Distance is cumulative from the first point, which sits at 0, so the last point holds
        // the whole 0.002° span, about 222.4 m, checked to within 1 m.
        assertEquals(222.4, points.get(2).getDistance(), 1.0);
        // The map's total distance is taken from the last point's cumulative distance.
        assertEquals(points.get(2).getDistance(), map.getDistance(), 0);
        assertEquals(45.002, map.getEndLatitude(), 1e-9);

        Parcel parcel = Parcel.obtain();
        data.get(0).writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it is rewound before the
        // CREATOR reads the copy back.
        parcel.setDataPosition(0);
        KmlParser.CourseMapData copy = KmlParser.CourseMapData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Climb", copy.getCourseMap().getName());
        assertEquals(125.0, copy.getCourseMapPoints().get(2).getElevation(), 0);
    }

    @Test
    public void kmlNameWithAnEntityAndTwoLinesMakeOneRoute() throws Exception {
        KmlParser parser = new KmlParser();
        // The name's entity must be decoded, and the two LineStrings inside one MultiGeometry must
        // give a single route.
        parser.parseKml(stream("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>Up &amp; down</name>"
                + "<MultiGeometry><LineString><coordinates>9.0,45.0 9.0,45.001</coordinates></LineString>"
                + "<LineString><coordinates>9.0,45.001 9.0,45.002</coordinates></LineString></MultiGeometry>"
                + "</Placemark></kml>"));
        KmlParser.CourseMapData data = parser.getAllCourseMapData().get(0);
        assertEquals("Up & down", data.getCourseMap().getName());
        // Together the two lines cover the same 0.002° of latitude, so the length is the same
        // 222.4 m as a single line; the shared point adds no distance.
        assertEquals(222.4, data.getCourseMap().getDistance(), 1.0);
    }

    @Test
    public void directionsAndGeocodingAnswersAreRead() throws Exception {
        String directions = "{\"status\":\"OK\",\"routes\":[{\"legs\":["
                + "{\"distance\":{\"value\":1200},\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]},"
                + "{\"distance\":{\"value\":800},\"steps\":[{\"polyline\":{\"points\":\"_flwFn`faV_mqNvxq`@\"}}]}"
                + "]}]}";
        DirectionsParser parser = new DirectionsParser();
        parser.loadDirections(stream(directions));
        List<CourseMap.Point> points = parser.getDirections();
        // Each leg has one step with one polyline, and the points of both are expected in leg
        // order.
        assertEquals(4, points.size());
        assertEquals(38.5, points.get(0).getLatitude(), 1e-9);
        assertEquals(-120.95, points.get(1).getLongitude(), 1e-9);
        assertEquals(43.252, points.get(3).getLatitude(), 1e-9);
        // The total distance is the sum of the legs' values: 1200 + 800 = 2000.
        assertEquals(2000, parser.getDistance());
        // Two legs give one join between them, and that join becomes the single waypoint.
        assertEquals("one waypoint between the two legs", 1, parser.getWaypoints().size());
        assertEquals(40.7, parser.getWaypoints().get(0).getLatitude(), 1e-9);

        String geocoding = "{\"results\":[{\"geometry\":{\"location\":{\"lat\":45.46,\"lng\":9.19}}},"
                + "{\"geometry\":{\"location\":{\"lat\":1.0,\"lng\":2.0}}}],\"status\":\"OK\"}";
        // Only the first of the two results is used.
        LatLng position = new GeocodingParser().getCoordinates(stream(geocoding));
        assertEquals(45.46, position.latitude, 0);
        assertEquals(9.19, position.longitude, 0);
        // A status other than OK gives null even though a result is present.
        assertNull(new GeocodingParser().getCoordinates(stream(
                "{\"results\":[{\"geometry\":{\"location\":{\"lat\":1.0,\"lng\":2.0}}}],\"status\":\"ZERO_RESULTS\"}")));
    }

    @Test
    public void trainerAssetsGiveUnitsCoefficientsSlopesAndMaps() throws Exception {
        // The counts, codes and tables expected below are those of the data these parsers load
        // through the context.
        TrainerListParser trainers = new TrainerListParser(context);
        List<TrainerListParser.TrainerWithUnits> list = trainers.getTrainerList();
        assertEquals(5, list.size());
        // The serial's first letter is lower case here and still matches, giving DIG1.
        assertEquals("DIG1", trainers.determineSerialUnit("Digital Trainer", "a1234"));
        assertEquals("DIG2", trainers.determineSerialUnit("Digital Trainer", "A30006"));
        // A serial the data lists as invalid gives no unit, even though its prefix resembles the
        // DIG2 serial above.
        assertNull("listed as invalid", trainers.determineSerialUnit("Digital Trainer", "A30005"));
        assertNull("no prefix matches no unit", trainers.determineSerialUnit("Digital Trainer", "1234"));
        // A one-element array acts as an out parameter through which determineTrainer hands back
        // the unit it matched.
        TrainerListParser.Unit[] unit = new TrainerListParser.Unit[1];
        assertEquals(2, trainers.determineTrainer(202, unit).getCode());
        assertEquals("DIG2", unit[0].getUnit());
        assertEquals(52, trainers.getTrainer(52).getCode());

        Trainer magnetic = trainers.getTrainer(1);
        TernParser terns = new TernParser(magnetic, context);
        assertTrue(terns.isLoaded());
        assertEquals(8, terns.getMaxLevel());
        assertArrayEquals(new double[] {0.0, 0.02, 2.8, 0.0}, terns.getCoefficientsForLevel(2), 1e-9);
        // Level 20 is above the maximum level of 8, so four zero coefficients come back rather
        // than an exception.
        assertArrayEquals(new double[4], terns.getCoefficientsForLevel(20), 0);
        SlopeParser slopes = new SlopeParser(magnetic, context);
        assertEquals(3, slopes.getLevelForCurrentSlope(2.5));
        // A 12 % slope gives level 8, the maximum level.
        assertEquals(8, slopes.getLevelForCurrentSlope(12));

        Trainer digital = trainers.getTrainer(2);
        digital.setSerialUnit("DIG2");
        assertTrue("a trainer without unit reads its serial unit", new TernParser(digital, context).isLoaded());
        // An empty unit is treated like a missing one, so the serial unit set above is used
        // instead.
        digital.setUnit("");
        assertTrue("so does one with an empty unit", new TernParser(digital, context).isLoaded());

        RealMapParser realMap = new RealMapParser(context);
        double[][] table = realMap.load(trainers.getTrainer(52));
        // The table has six rows; the speeds and resistances it is built from can be read back
        // afterwards.
        assertEquals(6, table.length);
        assertEquals(50.0, table[0][5], 0);
        assertArrayEquals(new double[] {20, 40}, realMap.getSpeeds(), 0);
        assertArrayEquals(new int[] {100, 300}, realMap.getResistances());

        List<ProgramParser.DefaultProgram> programs = new ProgramParser(context).getPrograms();
        assertEquals(3, programs.size());
        assertEquals(5, programs.get(1).getSegments().size());
    }

    @Test
    public void changelogAndPlaylistDocumentsAreRead() {
        List<ChangelogParser.Changelog> changelogs = new ChangelogParser().parse(stream(
                "{\"changelogs\":[{\"version\":\"2.1\",\"messages\":[{\"lang\":\"en\",\"text\":\"Faster maps\"}]},"
                        + "{\"version\":\"2.0\"}]}"));
        assertEquals(2, changelogs.size());
        assertEquals("Faster maps", changelogs.get(0).getMessages().get(0).getText());
        // A changelog without a messages key gets an empty list, not null.
        assertTrue(changelogs.get(1).getMessages().isEmpty());
        // Input that is not JSON gives an empty list rather than an exception.
        assertTrue(new ChangelogParser().parse(stream("not json")).isEmpty());

        User user = new User();
        user.setId(7);
        PlaylistParser playlist = new PlaylistParser(user, context);
        // The playlist is stored per user, under id 7; the third list is left empty on purpose.
        playlist.savePlaylist(new PlaylistParser.PlaylistInfo(Arrays.asList(1L, 2L), Arrays.asList(3L),
                Arrays.<Long>asList()));
        PlaylistParser.PlaylistInfo read = playlist.loadPlaylist();
        assertEquals(Arrays.asList(1L, 2L), read.getAlbumIds());
        assertEquals(Arrays.asList(3L), read.getSongIds());
        assertFalse(read.isEmpty());
    }
}
