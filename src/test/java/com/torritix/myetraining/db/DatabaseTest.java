/*
 * Exercises the app's database code end to end under Robolectric. setUp stores one user through
 * DatabaseFacade.setupDatabaseForUser, and each test then creates, reads, updates and deletes
 * records through the per-table helper singletons, keyed by that user's id. setUp and tearDown
 * both call TestDatabase.reset, so each test sees only the rows that setUp and the test itself
 * wrote. Create calls write the generated id back into the passed object. Child rows such as
 * samples, segments, points and waypoints are therefore stored only after their parent's create
 * call has run.
 */
package com.torritix.myetraining.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The database as the app builds it: DatabaseHelper creates the tables, each helper stores, reads,
 * updates and deletes its records, and DatabaseFacade sets up and updates a user.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Robolectric's application, passed to every helper's getInstance in these tests.
     */
    private Context context;
    /**
     * The user stored by setUp; setupDatabaseForUser fills in its id, and every test uses that id
     * as the owner of the rows it writes.
     */
    private User user;

    /**
     * Closes the database and clears the helper singletons, so the next test's new application
     * does not reuse this test's open database.
     */
    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Before
    public void setUp() throws Exception {
        // The reset also runs before the test, because singletons may still be bound to an earlier
        // application.
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        user = new User();
        user.setUsername("rider@example.com");
        user.setName("Ann");
        Parameters parameters = new Parameters();
        // Age 40 and FTP 200 are the inputs the zone checks depend on: the first test expects a
        // max heart rate of 180 and a power zone bound of 600, three times this FTP.
        parameters.setAge(40);
        parameters.setFtp(200);
        // Trainer code 2 picks the user's active trainer, which the first test expects to be named
        // Digital Trainer.
        parameters.setTrainerCode(2);
        // Stores the user and, for it, trainers, parameters, heart-rate and power zones and
        // statistics; the tests read all of these back by user.getId().
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
    }

    @Test
    public void setupStoresUserTrainersParametersAndZonesAndSplashUpdatesRun() {
        long userId = user.getId();
        // A positive id shows that setup wrote the generated row id back into the passed User
        // object.
        assertTrue(userId > 0);
        User stored = UserHelper.getInstance(context).getUser("rider@example.com");
        assertEquals(userId, stored.getId());

        TrainerHelper trainers = TrainerHelper.getInstance(context);
        // Setup creates five trainers for the user. The same count is checked again after
        // updateTrainerTable below, so that update must not add duplicates.
        assertEquals(5, trainers.getTrainerCount(userId));
        Trainer active = trainers.getTrainer(stored.getTrainerId());
        assertEquals("Digital Trainer", active.getName());
        // The lookup is by trainer code within this user's trainers, not by row id.
        Trainer smart = trainers.findByTrainerCode(52, userId);
        assertTrue("real trainers get their reference powers from the map", smart.getP1() > 0);

        Parameters parameters = ParametersHelper.getInstance(context).getParameters(userId);
        // The parameters passed to setup set no maximum heart rate, so 180 is a value setup
        // derived rather than one read back.
        assertEquals(180, parameters.getMaxHeartRate());
        parameters.setWeight(70);
        // updateParameters also takes the user id, so the row is matched by its owner; reading
        // back through getParameters shows the weight was written.
        ParametersHelper.getInstance(context).updateParameters(parameters, userId);
        assertEquals(70, ParametersHelper.getInstance(context).getParameters(userId).getWeight());

        List<HeartRateZone> hrZones = HeartRateZoneHelper.getInstance(context).getHeartRateZones(userId);
        assertEquals(5, hrZones.size());
        // 170 falls in the zone that starts at 162, which is 90% of the 180 maximum; the enclosing
        // lookup returns the whole zone whose bounds contain the value.
        assertEquals(162, HeartRateZoneHelper.getInstance(context).getHeartRateZoneEnclosingValue(170, userId).getLowerBound());
        List<PowerZone> powerZones = PowerZoneHelper.getInstance(context).getPowerZones(userId);
        assertEquals(7, powerZones.size());
        // 350 W is 175% of the 200 W FTP and falls in the zone whose upper bound is 600, three
        // times the FTP.
        assertEquals(600, PowerZoneHelper.getInstance(context).getPowerZoneEnclosingValue(350, userId).getMax());

        // what SplashActivity runs on a stored user
        FailedTransaction consumed = new FailedTransaction();
        consumed.setDate(new Date());
        consumed.setOrderId("order-1");
        // A CONSUMED transaction is the case the failed-transaction update acts on; afterwards
        // this order reads back as upload failed.
        consumed.setState(FailedTransaction.State.CONSUMED);
        FailedTransactionHelper.getInstance(context).createFailedTransaction(consumed, userId);
        // A played challenge with a result and a won flag; after updateChallengeTable it must be
        // flagged for upload.
        Challenge played = new Challenge();
        played.setResult(1200);
        played.setWon(Boolean.TRUE);
        ChallengeHelper.getInstance(context).createChallenge(played, userId);

        DatabaseFacade facade = DatabaseFacade.getInstance(context);
        // Each update takes the stored User rather than an id and works on the rows written above
        // for that user.
        facade.updateTrainerTable(stored);
        facade.updateFailedTransactionTable(stored);
        facade.updateChallengeTable(stored);

        // Still five: updating the trainer table for a user who is already set up keeps the
        // existing trainers instead of adding a second set.
        assertEquals(5, trainers.getTrainerCount(userId));
        // Failed transactions are looked up by order id, so this reads back the row created from
        // consumed.
        assertTrue(FailedTransactionHelper.getInstance(context).getFailedTransaction("order-1").isUploadFailed());
        // findById uses the id that createChallenge wrote into played.
        assertTrue(ChallengeHelper.getInstance(context).findById(played.getId()).isToUpload());

        stored.setName("Anna");
        // updateUser matches on the stored id. getUser is called here with an id, while earlier it
        // was called with a username.
        UserHelper.getInstance(context).updateUser(stored);
        assertEquals("Anna", UserHelper.getInstance(context).getUser(userId).getName());
        // deleteTrainer takes both the user id and the trainer id; removing the code-52 trainer
        // leaves four.
        trainers.deleteTrainer(userId, smart.getId());
        assertEquals(4, trainers.getTrainerCount(userId));
    }

    @Test
    public void historyKeepsSamplesZonesAndPedalingData() {
        HistoryHelper history = HistoryHelper.getInstance(context);
        HistoryRecord record = new HistoryRecord();
        // A fixed timestamp in milliseconds, so the date compares exactly after a round trip
        // through the database.
        record.setDate(new Date(1700000000000L));
        record.setTitle("Morning ride");
        record.setDuration(120);
        // createHistoryRecord assigns the record's id, and samples, zones and pedaling rows are
        // keyed by that id afterwards.
        history.createHistoryRecord(record, user.getId());
        assertTrue(record.getId() > 0);

        List<HistoryRecord.Sample> samples = new ArrayList<>();
        // Three samples at times 1, 2 and 3, with powers 100, 200 and 300 and heart rates 121, 122
        // and 123.
        for (int t = 1; t <= 3; t++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(t);
            sample.setPower(100 * t);
            sample.setHeartRate(120 + t);
            samples.add(sample);
        }
        history.createSamplesBatch(samples, record.getId());
        List<HistoryRecord.Sample> read = history.getSamples(record.getId());
        assertEquals(3, read.size());
        // The third sample read back is the 300 W one.
        assertEquals(300, read.get(2).getPower());
        // getMaxPower takes the record and gives 300, the highest of its stored powers.
        assertEquals(300, history.getMaxPower(record));

        // The user's zones are copied under the record id; the counts read back match the user's
        // five heart-rate zones and seven power zones.
        history.saveHrZones(HeartRateZoneHelper.getInstance(context).getHeartRateZones(user.getId()), record.getId());
        assertEquals(5, history.getHrZones(record.getId()).size());
        history.savePowerZones(PowerZoneHelper.getInstance(context).getPowerZones(user.getId()), record.getId());
        assertEquals(7, history.getPowerZones(record.getId()).size());

        PedalingPackageData data = new PedalingPackageData();
        // Index 4 with three power values, one of them zero; the string comparison below checks
        // that the array comes back with the same length and order.
        data.setIndex(4);
        data.setCadence(90);
        data.setPowers(new int[] {120, 135, 0});
        data.setDate(new Date(1700000001000L));
        history.createPedalingPackageData(data, record.getId());
        data.setNotes("smooth");
        // Only the notes are updated here; the powers and date read back below are still those
        // from the create call.
        history.updatePedalingPackageDataNotes(data);
        PedalingPackageData readData = history.getPedalingPackageData(record.getId(), 4);
        assertEquals(Arrays.toString(new int[] {120, 135, 0}), Arrays.toString(readData.getPowers()));
        assertEquals("smooth", readData.getNotes());
        // A row created without a date reads back a null date rather than a default, so code that
        // reads pedaling data must handle null.
        PedalingPackageData undated = new PedalingPackageData();
        undated.setIndex(5);
        history.createPedalingPackageData(undated, record.getId());
        assertNull(history.getPedalingPackageData(record.getId(), 5).getDate());
        // readData was read before the undated row was added, and it keeps the full millisecond
        // timestamp.
        assertEquals(new Date(1700000001000L), readData.getDate());
        // The freeze index is 5, the index of the last row created; rows 4 and 5 exist.
        assertEquals(5, history.getPedalingPackageDataFreezeIndex(record.getId()));

        record.setCalories(250);
        // updateHistoryRecord takes only the record, so the row is matched by the id set on
        // create.
        history.updateHistoryRecord(record);
        assertEquals(250, history.getHistoryRecord(record.getId()).getCalories());

        // Samples and pedaling rows are deleted explicitly before the record; the checks after
        // this show that no read by this id returns anything.
        history.deleteAllSamples(record.getId());
        history.deleteAllPedalingSamples(record.getId());
        history.deleteHistoryRecord(record);
        assertNull(history.getHistoryRecord(record.getId()));
        assertTrue(history.getSamples(record.getId()).isEmpty());
        assertTrue(history.getPedalingPackageData(record.getId()).isEmpty());
    }

    @Test
    public void programsAndCourseMapsKeepTheirSegmentsAndPoints() {
        long userId = user.getId();
        ProgramHelper programs = ProgramHelper.getInstance(context);
        Program program = new Program();
        program.setName("Intervals");
        program.setTotalMinutes(15);
        // createProgram sets program.getId(), which the segment batch and all later reads use.
        programs.createProgram(program, userId);
        List<Program.Segment> segments = new ArrayList<>();
        // Three five-minute segments at 150, 200 and 250 W.
        for (int i = 1; i <= 3; i++) {
            Program.Segment segment = new Program.Segment();
            segment.setIndex(i);
            segment.setDuration(5);
            segment.setPower(100 + 50 * i);
            segments.add(segment);
        }
        programs.createSegmentBatch(segments, program.getId());
        assertEquals(3, programs.getAllSegments(program.getId()).size());
        // With equal durations, the average is (150 + 200 + 250) / 3 = 200, worked out on the
        // program as re-read from the database.
        assertEquals(200.0, DatabaseFacade.getInstance(context).getAveragePower(programs.getProgram(program.getId())), 1e-9);

        program.setFolder("Winter");
        // The folder is set after creation, so the folder search below also checks that
        // updateProgram wrote it.
        programs.updateProgram(program);
        ProgramSearchCriteria criteria = new ProgramSearchCriteria();
        criteria.setFolder("Winter");
        // The folder alone matches the one program; adding a minimum average power of 250, above
        // its 200, excludes it.
        assertEquals(1, programs.searchPrograms(userId, criteria, 0).size());
        criteria.setMinAveragePower(250);
        assertEquals(0, programs.searchPrograms(userId, criteria, 0).size());

        // Removes just the first segment, found by the id the batch call gave it, leaving two.
        programs.deleteSegment(segments.get(0));
        assertEquals(2, programs.getAllSegments(program.getId()).size());
        // The segments are removed before the program itself.
        programs.deleteAllSegments(program.getId());
        programs.deleteProgram(program);
        assertNull(programs.getProgram(program.getId()));

        CourseMapHelper maps = CourseMapHelper.getInstance(context);
        CourseMap map = new CourseMap();
        map.setName("Hill loop");
        map.setDistance(200);
        map.setCreationDate(new Date(1700000000000L));
        maps.createCourseMap(map, userId);
        List<CourseMap.Point> points = new ArrayList<>();
        // The points are built in reverse order: distances 200, 100 and 0 with elevations 12, 11
        // and 10.
        for (int i = 2; i >= 0; i--) {
            CourseMap.Point point = new CourseMap.Point();
            point.setDistance(100 * i);
            point.setElevation(10 + i);
            points.add(point);
        }
        maps.createCourseMapPointBatch(points, map.getId());
        CourseMap.Waypoint waypoint = new CourseMap.Waypoint();
        waypoint.setIndex(0);
        waypoint.setLatitude(45.5);
        // A single waypoint goes through the batch call, which sets the id that getWaypoint uses
        // below.
        maps.createWaypointBatch(Arrays.asList(waypoint), map.getId());

        List<CourseMap.Point> readPoints = maps.getAllCourseMapPoints(map.getId());
        // The points read back sorted by ascending distance despite the reverse insert: the first
        // is distance 0, and the third is the 200 point with elevation 12.
        assertEquals(3, readPoints.size());
        assertEquals(0.0, readPoints.get(0).getDistance(), 0);
        assertEquals(12.0, readPoints.get(2).getElevation(), 0);
        assertEquals(45.5, maps.getWaypoint(waypoint.getId()).getLatitude(), 0);

        // Once the remote id is stored, getCourseMap can find the map by that string and the user
        // id, not only by row id.
        map.setWsId("remote-1");
        maps.updateCourseMap(map);
        assertEquals("Hill loop", maps.getCourseMap("remote-1", userId).getName());
        // The creation date is unchanged by the update.
        assertEquals(new Date(1700000000000L), maps.getCourseMap(map.getId()).getCreationDate());

        // Points and waypoints are deleted before the map; afterwards neither the map nor its
        // waypoints can be read.
        maps.deleteAllCourseMapPoints(map.getId());
        maps.deleteAllWayPoints(map.getId());
        maps.deleteCourseMap(map);
        assertNull(maps.getCourseMap(map.getId()));
        assertTrue(maps.getAllWaypoints(map.getId()).isEmpty());
    }

    @Test
    public void videosBadgesChallengesEventsTransactionsAndStatistics() {
        long userId = user.getId();

        RealVideoHelper videos = RealVideoHelper.getInstance(context);
        RealVideo video = new RealVideo();
        video.setWsId(77);
        video.setTitle("Lake");
        // Videos are looked up by their remote id 77 together with the user id.
        videos.createVideo(video, userId);
        assertTrue(videos.isExisting(77, userId));
        video.setTitle("Lake shore");
        // updateVideo matches the row by the id set on create.
        videos.updateVideo(video);
        assertEquals("Lake shore", videos.getRealVideo(video.getId()).getTitle());
        // Deleting also takes the user id; afterwards remote id 77 no longer exists for this user.
        videos.deleteRealVideo(video, userId);
        assertFalse(videos.isExisting(77, userId));

        BadgeHelper badges = BadgeHelper.getInstance(context);
        Badge badge = new Badge();
        badge.setWsId(5);
        badge.setName("First ride");
        // findById below searches badges by the remote id 5 and the user, not by row id.
        badges.createBadge(badge, userId);
        badge.setWon(true);
        badges.updateBadge(badge);
        assertTrue(badges.findById(5, userId).isWon());
        badges.deleteBadge(badge);
        assertTrue(badges.getBadges(userId).isEmpty());

        ChallengeHelper challenges = ChallengeHelper.getInstance(context);
        Challenge challenge = new Challenge();
        challenge.setWsId(9);
        challenges.createChallenge(challenge, userId);
        challenge.setResult(300);
        // The result is changed after creation and read back by remote id 9.
        challenges.updateChallenge(challenge);
        assertEquals(300, challenges.findByWsId(9, userId).getResult());
        assertTrue("a challenge without a video is no video challenge", challenges.findByStatus(0, 1, false, userId).isEmpty());
        challenges.deleteChallenge(challenge);
        assertTrue(challenges.findAll(userId).isEmpty());

        EventHelper events = EventHelper.getInstance(context);
        // The builder carries one attribute and one metric, read back below as the first entry of
        // each list.
        Event event = Event.Builder.builder().withType("POWER_MODE_EVENT").withAttribute("mode", "free")
                .withMetric("seconds", 600).build();
        // The user id is set on the built event before it is stored.
        event.setUserId(userId);
        events.createEvent(event);
        Event next = events.getNextToUpload();
        assertEquals("POWER_MODE_EVENT", next.getType());
        assertEquals("free", next.getAttributes().get(0).getValue());
        assertEquals(600.0, next.getMetrics().get(0).getValue(), 0);
        // Changing the metric on the copy that was read and calling updateEvent writes it back, so
        // 600 becomes 700.
        next.getMetrics().get(0).setValue(700);
        events.updateEvent(next);
        assertEquals(700.0, events.getNextToUpload().getMetrics().get(0).getValue(), 0);
        // With the only event deleted there is nothing left to upload, so the next read returns
        // null.
        events.delete(next);
        assertNull(events.getNextToUpload());

        FailedTransactionHelper transactions = FailedTransactionHelper.getInstance(context);
        FailedTransaction transaction = new FailedTransaction();
        transaction.setDate(new Date());
        transaction.setOrderId("order-2");
        transaction.setDeveloperPayload("payload");
        // Created in the CREATED state with a developer payload, which getDeveloperPayload finds
        // by order id.
        transaction.setState(FailedTransaction.State.CREATED);
        transactions.createFailedTransaction(transaction, userId);
        assertEquals("payload", transactions.getDeveloperPayload("order-2"));
        // After the move to CONSUMED, this transaction is the one listed to send for the user.
        transaction.setState(FailedTransaction.State.CONSUMED);
        transactions.updateFailedTransaction(transaction);
        assertEquals(1, transactions.getFailedTransactionToSend(userId).size());
        transactions.deleteFailedTransaction(transaction);
        assertNull(transactions.getFailedTransaction("order-2"));

        StatisticsHelper statistics = StatisticsHelper.getInstance(context);
        // No statistics row is created here; the one read is the row setup stored.
        Statistics stats = statistics.getStatistics(userId);
        assertNotNull("setup stores the user's statistics", stats);
        stats.setTotalTime(3600);
        stats.setTotalTimeConconiTest(900);
        // Both totals are written by one update and read back separately.
        statistics.updateStatistics(stats);
        assertEquals(3600, statistics.getStatistics(userId).getTotalTime());
        assertEquals(900, statistics.getStatistics(userId).getTotalTimeConconiTest());
        Statistics.Row row = new Statistics.Row();
        row.setDate(new Date());
        row.setTime(60);
        // A dated 60-second row is the only one listed to send, and after it is deleted the list
        // is empty.
        statistics.createStatisticsRow(row, userId);
        assertEquals(1, statistics.getStatisticRowsToSend(userId).size());
        statistics.deleteStatisticsRow(row);
        assertTrue(statistics.getStatisticRowsToSend(userId).isEmpty());
    }
}
