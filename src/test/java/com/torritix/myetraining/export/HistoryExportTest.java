/*
 * Exports one two-sample session through HistoryExporter.DefaultFactory and checks what was
 * written. CSV and TCX are read back as UTF-8 text; FIT is decoded with the Garmin FIT SDK. Each
 * test calls session to fill the shared record and samples, then writes a fresh temporary file,
 * and a false return from export fails the test. The expected values all trace the same inputs:
 * samples 1 and 2 s after the record date, 36 km/h, and stored distances of 1609.344 m times the
 * sample time.
 */
package com.torritix.myetraining.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A session exported to CSV, TCX and FIT through the factory the history screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryExportTest {

    /**
     * TemporaryFolder makes a new directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These fields start empty for every test, since JUnit creates a new test object per test
     * method.
     */
    private final HistoryRecord record = new HistoryRecord();
    private final List<HistoryRecord.Sample> samples = new ArrayList<>();

    /**
     * Only the distance units are set; the exporter gets no other user settings.
     */
    private Parameters parameters(int distanceUnits) {
        Parameters parameters = new Parameters();
        parameters.setDistanceUnits(distanceUnits);
        return parameters;
    }

    private void session() {
        // The date is in epoch milliseconds, and each sample's time t adds t * 1000 ms. So the
        // first CSV row starts with 1700000001000.
        record.setDate(new Date(1700000000000L));
        record.setTitle("Ride");
        record.setDuration(2);
        for (int t = 1; t <= 2; t++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(t);
            sample.setSpeed(36);
            // 1609.344 m is one mile, so the second sample's stored 3218.688 m prints as 3.218688
            // km or as 2.000000 miles.
            sample.setDistance(1609.344 * t);
            sample.setPower(150 + t);
            sample.setHeartRate(130);
            sample.setCadence(90);
            samples.add(sample);
        }
    }

    private String export(int format, int distanceUnits) throws Exception {
        // Each call gets a new empty file, so two exports in one test don't overwrite each other.
        File file = folder.newFile();
        HistoryExporter exporter = HistoryExporter.DefaultFactory.getInstance()
                .createHistoryExporter(format, parameters(distanceUnits));
        assertTrue(exporter.export(record, samples, file));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void csvWritesOneLinePerSampleInTheUserUnits() throws Exception {
        session();
        // The output is split on any line break. The three lines are one line before the samples
        // plus one per sample.
        String[] km = export(0, Constants.DistanceUnits.KILOMETERS).split("\\R");
        assertEquals(3, km.length);
        assertEquals("1700000001000, 1.609344, 36.000000, 151, 130, 90, 0 ", km[1]);
        String[] miles = export(0, Constants.DistanceUnits.MILES).split("\\R");
        // 36 km/h divided by 1.609344 gives 22.369363 mph, and 3218.688 m is exactly 2 miles.
        assertEquals("1700000002000, 2.000000, 22.369363, 152, 130, 90, 0 ", miles[2]);
    }

    @Test
    public void tcxWritesTrackpointsWithDistanceIntegratedFromSpeed() throws Exception {
        session();
        String tcx = export(1, Constants.DistanceUnits.KILOMETERS);
        // Splitting on the tag gives one more piece than there are tags.
        assertEquals(2, tcx.split("<Trackpoint>").length - 1);
        // The first point's time is the record date plus one second, written in UTC with
        // milliseconds.
        assertTrue(tcx.contains("<Time>2023-11-14T22:13:21.000Z</Time>"));
        // the second point is the first one plus 10 m/s for one second
        assertTrue(tcx.contains("<DistanceMeters>1619.344000</DistanceMeters>"));
        // 36 km/h / 3.6 = 10 m/s.
        assertTrue(tcx.contains("<Speed>10.000000</Speed>"));
        // 152 W is the second sample's power, 150 + 2.
        assertTrue(tcx.contains("<Watts>152</Watts>"));
    }

    @Test
    public void fitFileReadsBackWithTheSdkDecoder() throws Exception {
        session();
        File file = folder.newFile("ride.fit");
        // No Parameters are passed for this format code.
        HistoryExporter exporter = HistoryExporter.DefaultFactory.getInstance().createHistoryExporter(5, null);
        assertTrue(exporter.export(record, samples, file));

        final List<RecordMesg> records = new ArrayList<>();
        final List<SessionMesg> sessions = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((com.garmin.fit.RecordMesgListener) records::add);
        broadcaster.addListener((com.garmin.fit.SessionMesgListener) sessions::add);
        // checkFileIntegrity reads the stream to its end, so decoding opens the file a second
        // time.
        try (InputStream in = new FileInputStream(file)) {
            assertTrue(decode.checkFileIntegrity(in));
        }
        try (InputStream in = new FileInputStream(file)) {
            decode.read(in, broadcaster, broadcaster);
        }
        assertEquals(2, records.size());
        assertEquals(151, (int) records.get(0).getPower());
        // The second record carries the integrated distance, 1609.344 + 10 * 1, not the sample's
        // stored 3218.688 m.
        assertEquals(1619.344f, records.get(1).getDistance(), 0.01f);
        assertEquals(10f, records.get(1).getSpeed(), 0.001f);
        assertEquals(1, sessions.size());
        // The session total equals the last sample's stored distance, 2 * 1609.344 m, not the
        // integrated one.
        assertEquals(3218.688f, sessions.get(0).getTotalDistance(), 0.01f);
    }
}
