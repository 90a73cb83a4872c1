/*
 * Runs the app's background services under Robolectric against the StubWs server started before
 * each test. setUp registers and logs in a rider, grants a subscription through the server's admin
 * endpoint, sets up the local database for that user and stores the user id in default shared
 * preferences. Each test stores data locally or on the server, starts services through start, and
 * polls with StubWs.await until local state or the server account shows the work done. start
 * records each controller so tearDown can destroy the service before stopping the server. Results
 * are checked in the account JSON the server keeps for each email.
 */
package com.torritix.myetraining.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.BadgeHelper;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.RescueUploader;
import com.torritix.myetraining.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The background services as SplashActivity starts them, each doing its work against the web
 * service stand-in for a logged-in user with a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class WsServicesTest {

    /**
     * Email of the rider created in setUp, also used as the key for StubWs.account lookups.
     */
    private static final String EMAIL = "rider@example.com";

    private Context context;
    private User user;
    /**
     * Controllers of every service a test starts, destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server has to be running before the first WsFacade call below.
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        WsFacade ws = WsFacade.getInstance(context);
        // As RegisterTaskFragment calls it: name, surname, email, password.
        ws.register("Ann", "Rider", EMAIL, "secret", null);
        // The admin call gives the account a PREMIUM subscription before login; the coupon test
        // relies on the server still holding it.
        StubWs.admin("POST", "/admin/subscriptions?email=" + EMAIL,
                "{\"code\":\"PREMIUM\",\"date\":\"2024-01-01T00:00:00.000Z\",\"termDate\":\"2099-01-01T00:00:00.000Z\"}");
        user = ws.login(EMAIL, "secret");
        Parameters parameters = new Parameters();
        // A modification date gives the local settings a timestamp; the settings test makes the
        // server's copy an hour newer.
        parameters.setModificationDate(new Date());
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
        // commit writes synchronously, so the USER_ID is stored before any test starts a service.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() {
        // Services are destroyed before the server is stopped.
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
        StubWs.stop();
    }

    private <T extends Service> T start(Class<T> service, String action) {
        // Builds the service with an intent that carries only the action (null for none), runs
        // onCreate and one onStartCommand with flags 0 and start id 1, and keeps the controller
        // for tearDown; the returned instance lets tests bind to it or send more commands.
        ServiceController<T> controller = Robolectric.buildService(service, new Intent(action)).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    @Test
    public void uploadServicesSendWhatIsStoredAndUnsentAndMarkItSent() throws Exception {
        // One unsent item of each kind is stored: a history with 3 samples, a program with 1
        // segment, a map with 2 points and an event. The four upload services then start together.
        long userId = user.getId();
        HistoryHelper histories = HistoryHelper.getInstance(context);
        HistoryRecord record = new HistoryRecord();
        record.setTitle("Morning ride");
        record.setType(0);
        record.setDate(new Date());
        record.setDuration(120);
        record.setDistance(1500);
        histories.createHistoryRecord(record, userId);
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(i * 60);
            sample.setPower(150 + i);
            samples.add(sample);
        }
        // Samples are linked by the id that createHistoryRecord assigned, so the record has to be
        // created first.
        histories.createSamplesBatch(samples, record.getId());

        ProgramHelper programs = ProgramHelper.getInstance(context);
        Program program = new Program();
        program.setName("Intervals");
        program.setModifyDate(new Date());
        program.setTotalMinutes(10);
        programs.createProgram(program, userId);
        Program.Segment segment = new Program.Segment();
        segment.setPower(200);
        segment.setDuration(10);
        // The segment is linked to the program id assigned by createProgram just above.
        programs.createSegmentBatch(Collections.singletonList(segment), program.getId());

        CourseMapHelper maps = CourseMapHelper.getInstance(context);
        CourseMap map = newMap("Loop");
        maps.createCourseMap(map, userId);
        maps.createCourseMapPointBatch(points(2), map.getId());

        Event event = new Event();
        event.setType("TRAINING_STARTED");
        event.setDate(System.currentTimeMillis());
        event.setUserId(userId);
        event.setUserWsId(user.getWsId());
        EventHelper.getInstance(context).createEvent(event);

        // All four services run at once and each marks only its own items, so the wait below needs
        // every condition to hold.
        start(HistoryUploadService.class, null);
        start(ProgramUploadService.class, null);
        start(CourseMapUploadService.class, null);
        start(EventUploadService.class, null);

        StubWs.await(() -> histories.getHistoryRecord(record.getId()).isUploaded()
                && programs.getProgram(program.getId()).isUploaded()
                && maps.getCourseMap(map.getId()).isUploaded()
                && EventHelper.getInstance(context).getNextToUpload() == null);

        JSONObject account = StubWs.account(EMAIL);
        JSONObject history = account.getJSONArray("histories").getJSONObject(0);
        // The local wsId must equal the server's _id, which shows the id returned by the upload
        // was stored back locally.
        assertEquals(histories.getHistoryRecord(record.getId()).getWsId(), history.getString("_id"));
        assertEquals("Morning ride", history.getString("title"));
        assertEquals(3, history.getJSONArray("samples").length());
        JSONObject remoteProgram = account.getJSONArray("programs").getJSONObject(0);
        assertEquals(programs.getProgram(program.getId()).getWsId(), remoteProgram.getString("_id"));
        assertEquals(200, remoteProgram.getJSONArray("segments").getJSONObject(0).getInt("power"));
        JSONObject remoteMap = account.getJSONArray("maps").getJSONObject(0);
        assertEquals(maps.getCourseMap(map.getId()).getWsId(), remoteMap.getString("_id"));
        assertEquals(2, remoteMap.getJSONArray("points").length());
        assertEquals("TRAINING_STARTED", account.getJSONArray("events").getJSONObject(0).getString("type"));
    }

    @Test
    public void syncAndCheckServicesDoTheirWork() throws Exception {
        long userId = user.getId();
        WsFacade ws = WsFacade.getInstance(context);

        // Statistics: the global record and a row go out once.
        StatisticsHelper stats = StatisticsHelper.getInstance(context);
        Statistics statistics = new Statistics();
        statistics.setTrainerName("Roller One");
        statistics.setDeviceUuid("device-1");
        statistics.setDeviceType("PHONE");
        statistics.setTotalTime(600);
        stats.createStatistics(statistics, userId);
        Statistics.Row row = new Statistics.Row();
        row.setDate(new Date());
        row.setTime(60);
        row.setType(0);
        stats.createStatisticsRow(row, userId);

        // Settings: the server's are newer, so they replace the local weight.
        Parameters remote = ParametersHelper.getInstance(context).getParameters(userId);
        remote.setWeight(81);
        // 3600000 ms is one hour after now, newer than the local date, so the sync is expected to
        // take the server's values.
        remote.setModificationDate(new Date(System.currentTimeMillis() + 3600000));
        HeartRateZone zone = new HeartRateZone();
        zone.setName("Z1");
        zone.setLowerBound(95);
        zone.setUpperBound(190);
        remote.setHrZones(Collections.singletonList(zone));
        // Written straight to the server; the local weight stays unchanged until
        // SynchronizeSettingsService runs.
        ws.updateParameters(user, remote, null);

        // Licence check: a paid purchase of the pedaling analysis.
        StubWs.admin("POST", "/admin/receipts?receipt=receipt-1", null);
        FailedTransaction purchase = new FailedTransaction();
        purchase.setReceipt("receipt-1");
        purchase.setInAppItemCode("LSANAPED");
        purchase.setItemCode("LSANAPED");
        ws.postPurchase(purchase, user);

        // Challenges: another rider challenges this one.
        ws.register("Bob", "Other", "bob@example.com", "pw", null);
        User bob = ws.login("bob@example.com", "pw");
        Challenge challenge = new Challenge();
        challenge.setUserWsId(user.getWsId());
        challenge.setChallengerWsId(bob.getWsId());
        challenge.setChallengerResult(100);
        challenge.setProgramWsId("p1");
        // Bob launches the challenge against this user; ChallengeUploadService must fetch it into
        // the local table.
        ws.launchChallenge(challenge, bob);

        File picture = new File(context.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 4 by 4 JPEG becomes the profile image on the server.
        ws.updateUserProfileImage(user, picture);
        File image = Utils.getInstance(context).getProfilePictureFile(user.getWsId());
        // File.length() is 0 for a missing file, so the later wait passes only once
        // GetUserImageService has written the image again.
        image.delete();

        // These four services work on separate data, so they can run together.
        start(StatisticsService.class, null);
        start(SynchronizeSettingsService.class, null);
        BadgeService badges = start(BadgeService.class, Constants.Actions.ALIGN_BADGES);
        Intent download = new Intent(GetUserImageService.ACTION_DOWNLOAD_IMAGE);
        download.putExtra(GetUserImageService.EXTRA_USER_ID, user.getWsId());
        // Built directly because the service needs the user's wsId as an extra, which start cannot
        // add.
        started.add(Robolectric.buildService(GetUserImageService.class, download).create().startCommand(0, 1));
        StubWs.await(() -> stats.getStatistics(userId).isSent() && stats.getStatisticRowsToSend(userId).isEmpty());
        StubWs.await(() -> ParametersHelper.getInstance(context).getParameters(userId).getWeight() == 81);
        // and the server's heart rate zones replace the local ones
        StubWs.await(() -> HeartRateZoneHelper.getInstance(context).getHeartRateZones(userId).size() == 1
                && HeartRateZoneHelper.getInstance(context).getHeartRateZones(userId).get(0).getLowerBound() == 95);
        // The two badges held on the server are aligned into the local table.
        StubWs.await(() -> BadgeHelper.getInstance(context).getBadges(userId).size() == 2);
        StubWs.await(() -> image.length() > 0);

        // The services below each save the whole user they read, so they run one after another.
        start(ChallengeUploadService.class, Constants.Actions.ALIGN_CHALLENGES);
        StubWs.await(() -> !ChallengeHelper.getInstance(context).findAll(userId).isEmpty());
        start(CheckLicenseService.class, CheckLicenseService.ACTION_CHECK_PEDALING_ANALYSIS);
        StubWs.await(() -> UserHelper.getInstance(context).getUser(userId).isPedalingAnalysisEnabled());

        // Coupon check: the local user lost the licence, the server still has it.
        User local = UserHelper.getInstance(context).getUser(userId);
        // The licence is cleared only locally; the server keeps the subscription from setUp, and
        // CheckCouponService is expected to restore it.
        local.setLicence(null);
        UserHelper.getInstance(context).updateUser(local);
        start(CheckCouponService.class, null);
        StubWs.await(() -> "PREMIUM".equals(UserHelper.getInstance(context).getUser(userId).getLicence()));

        ((BadgeService.Binder) badges.onBind(new Intent())).checkBadges(0, 1);
        // Called through the binder, checkBadges(0, 1) wins one badge, and the wait polls until
        // the server lists it.
        StubWs.await(() -> {
            try {
                return StubWs.account(EMAIL).getJSONArray("wonBadges").length() == 1;
            } catch (Exception e) {
                // Wraps the checked exception so the lambda can serve as an await condition.
                throw new AssertionError(e);
            }
        });

        JSONObject account = StubWs.account(EMAIL);
        assertEquals("Roller One", account.getJSONArray("statistics").getJSONObject(0).getString("trainerName"));
        assertEquals(1, account.getJSONArray("statisticRows").length());
        // The won badge is the one with id 1.
        assertEquals(1, account.getJSONArray("wonBadges").getInt(0));
        Challenge received = ChallengeHelper.getInstance(context).findAll(userId).get(0);
        assertEquals(bob.getWsId(), received.getChallengerWsId());
    }

    @Test
    public void statisticsRowsOfTwoTrainingsCarryTheirTrainingsDates() throws Exception {
        long userId = user.getId();
        HistoryHelper histories = HistoryHelper.getInstance(context);
        // two level-mode trainings left unevaluated: the upload service evaluates them
        List<String> dates = Arrays.asList("1714550400000", "1714636800000");
        // Each record gets one sample of 600 s and 5000 m but no duration or distance of its own;
        // the strings are epoch milliseconds, compared later with the server's row dates.
        for (String date : dates) {
            HistoryRecord record = new HistoryRecord();
            record.setType(1);
            record.setDate(new Date(Long.parseLong(date)));
            histories.createHistoryRecord(record, userId);
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(600);
            sample.setDistance(5000);
            histories.createSamplesBatch(Collections.singletonList(sample), record.getId());
        }

        start(HistoryUploadService.class, null);
        // The service handles one record, and one is left to upload until the clock moves.
        StubWs.await(() -> histories.fetchAllToUpload(userId).size() == 1);
        // Moving the clock 11 seconds lets the service's next round upload the second record.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        StubWs.await(() -> histories.fetchAllToUpload(userId).isEmpty());
        // StatisticsService starts only after both records are uploaded, so its rows cover both
        // trainings.
        start(StatisticsService.class, null);
        StatisticsHelper stats = StatisticsHelper.getInstance(context);
        StubWs.await(() -> stats.getStatisticRowsToSend(userId).isEmpty());

        JSONArray rows = StubWs.account(EMAIL).getJSONArray("statisticRows");
        assertEquals(2, rows.length());
        // Compared as sets because the order of the server's rows is not fixed.
        assertEquals(new HashSet<>(dates), new HashSet<>(Arrays.asList(
                rows.getJSONObject(0).getString("date"), rows.getJSONObject(1).getString("date"))));
    }

    @Test
    public void badgesAreWonWhenWhatTheirTextNamesIsReached() throws Exception {
        // Aligning loads the server's two badges before any training.
        BadgeService badges = start(BadgeService.class, Constants.Actions.ALIGN_BADGES);
        StubWs.await(() -> BadgeHelper.getInstance(context).getBadges(user.getId()).size() == 2);

        // "First ride" after one training of 60 km, "100 km" once a second one of 40 km adds up
        assertEquals("[1]", trainAndCheckBadges(badges, 60000, 1));
        assertEquals("[1,2]", trainAndCheckBadges(badges, 40000, 2));
    }

    /** A finished training, the totals aligned and the badges checked, as the dashboard does. */
    private String trainAndCheckBadges(BadgeService badges, double distance, int won) throws Exception {
        HistoryRecord record = new HistoryRecord();
        record.setType(1);
        record.setDate(new Date());
        record.setDuration(3600);
        record.setDistance(distance);
        HistoryHelper.getInstance(context).createHistoryRecord(record, user.getId());
        UserHelper users = UserHelper.getInstance(context);
        // The expected total is read before the align, from the stored total plus this training: 0
        // + 60000 on the first call, then 60000 + 40000 = 100000.
        double total = users.getUser(user.getId()).getTotalDistance() + distance;
        // Start id 2 follows the 1 used by start; the intent goes straight to the running service
        // to align the totals from history.
        badges.onStartCommand(new Intent(Constants.Actions.ALIGN_GENERAL_HISTORY_STATS), 0, 2);
        StubWs.await(() -> users.getUser(user.getId()).getTotalDistance() == total);
        ((BadgeService.Binder) badges.onBind(new Intent())).checkTrainingBadges();
        // Waits for the count won so far, then returns the array as JSON text such as [1,2].
        StubWs.await(() -> wonBadges().length() == won);
        return wonBadges().toString();
    }

    private static JSONArray wonBadges() {
        // Reads the ids of the badges won on the server; any exception becomes an AssertionError
        // so lambdas can call this.
        try {
            return StubWs.account(EMAIL).getJSONArray("wonBadges");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rescueUploaderSendsARecordLeftBehindWithItsSamples() throws Exception {
        HistoryHelper histories = HistoryHelper.getInstance(context);
        HistoryRecord record = new HistoryRecord();
        record.setTitle("Interrupted ride");
        record.setType(1);
        record.setDate(new Date());
        record.setDuration(60);
        histories.createHistoryRecord(record, user.getId());
        HistoryRecord.Sample sample = new HistoryRecord.Sample();
        sample.setTime(30);
        sample.setPower(120);
        histories.createSamplesBatch(Collections.singletonList(sample), record.getId());

        // run() executes on the test thread, so the upload has finished when it returns and no
        // waiting is needed.
        new RescueUploader(context, histories.getHistoryRecord(record.getId()), null).run();

        HistoryRecord stored = histories.getHistoryRecord(record.getId());
        assertTrue(stored.isUploaded());
        JSONObject history = StubWs.account(EMAIL).getJSONArray("histories").getJSONObject(0);
        assertEquals(stored.getWsId(), history.getString("_id"));
        assertEquals("Interrupted ride", history.getString("title"));
        assertEquals(120, history.getJSONArray("samples").getJSONObject(0).getInt("power"));
    }

    @Test
    public void uploadServicesFollowWhatTheServerLostOrDeleted() throws Exception {
        long userId = user.getId();
        WsFacade ws = WsFacade.getInstance(context);

        // A map whose id the server does not know (code 10): the id is dropped and the map is
        // created anew on the next round.
        CourseMapHelper maps = CourseMapHelper.getInstance(context);
        CourseMap map = new CourseMap();
        map.setName("Lost loop");
        map.setCreationDate(new Date());
        map.setModifyDate(new Date());
        // A server id for which no map exists on the server.
        map.setWsId("lost");
        maps.createCourseMap(map, userId);
        CourseMap.Point point = new CourseMap.Point();
        point.setLatitude(45);
        point.setLongitude(12);
        maps.createCourseMapPointBatch(Collections.singletonList(point), map.getId());

        // A program deleted on the server: aligning removes the local copy.
        Program program = new Program();
        program.setName("Old intervals");
        // A modify date of epoch 0 makes this the oldest possible version.
        program.setModifyDate(new Date(0));
        Program.Segment segment = new Program.Segment();
        segment.setPower(150);
        segment.setDuration(5);
        // Created and then deleted on the server, so the local copy stored below points at an id
        // the server no longer has.
        String wsId = ws.createProgram(program, Collections.singletonList(segment), user).getProgram().getWsId();
        ws.deleteProgram(wsId, user);
        ProgramHelper programs = ProgramHelper.getInstance(context);
        program.setWsId(wsId);
        // Stored locally as already uploaded, under the deleted id.
        program.setUploaded(true);
        programs.createProgram(program, userId);

        start(CourseMapUploadService.class, null);
        start(ProgramUploadService.class, Constants.Actions.ALIGN_PROGRAMS);
        // First round: the unknown map id is cleared and the deleted program is removed.
        StubWs.await(() -> maps.getCourseMap(map.getId()).getWsId() == null);
        StubWs.await(() -> programs.getProgram(wsId, userId) == null);

        // Advancing 16 seconds lets the next round run, which creates the map again under a new
        // id.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        StubWs.await(() -> maps.getCourseMap(map.getId()).isUploaded());
        String newId = maps.getCourseMap(map.getId()).getWsId();
        assertFalse("lost".equals(newId));
        // The server's only map is the one created in that second round.
        assertEquals(newId, StubWs.account(EMAIL).getJSONArray("maps").getJSONObject(0).getString("_id"));
    }

    @Test
    public void aMapAlignedFromTheServerKeepsItsRoute() throws Exception {
        // a map made on another device
        String wsId = WsFacade.getInstance(context).createMap(newMap("Hill loop"), points(3), new ArrayList<>(), user).getMap().getWsId();

        // The map exists only on the server; ALIGN_MAPS must download it together with its three
        // points.
        start(CourseMapUploadService.class, Constants.Actions.ALIGN_MAPS);
        CourseMapHelper maps = CourseMapHelper.getInstance(context);
        StubWs.await(() -> maps.getCourseMap(wsId, user.getId()) != null);
        // Points are looked up by the local id of the aligned map, so a count of 3 shows the route
        // came along with it.
        assertEquals(3, maps.getAllCourseMapPoints(maps.getCourseMap(wsId, user.getId()).getId()).size());
    }

    private static CourseMap newMap(String name) {
        // A named map with creation and modify dates of now and no points.
        CourseMap map = new CourseMap();
        map.setName(name);
        map.setCreationDate(new Date());
        map.setModifyDate(new Date());
        return map;
    }

    /** A straight route north, a kilometre a point. */
    private static List<CourseMap.Point> points(int count) {
        // Point i lies at latitude 45 + i/100 with distance i*1000 m; for example, point 2 is at
        // 45.02 and 2000 m.
        List<CourseMap.Point> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CourseMap.Point point = new CourseMap.Point();
            point.setLatitude(45 + i / 100.0);
            point.setLongitude(12);
            point.setDistance(i * 1000);
            points.add(point);
        }
        return points;
    }

    private void failed(int type, String receipt, String item) {
        // Stores a consumed purchase whose upload failed, with the given type, receipt and item
        // and an order id of order-<receipt>; NotificationService is expected to pick such rows
        // up.
        FailedTransaction transaction = new FailedTransaction();
        transaction.setType(type);
        transaction.setReceipt(receipt);
        transaction.setOrderId("order-" + receipt);
        transaction.setInAppItemCode(item);
        transaction.setItemCode(item);
        transaction.setUploadFailed(true);
        transaction.setDate(new Date());
        transaction.setState(FailedTransaction.State.CONSUMED);
        FailedTransactionHelper.getInstance(context).createFailedTransaction(transaction, user.getId());
    }

    @Test
    public void notificationServiceResendsPaidPurchasesAndDropsUnpaidOnes() throws Exception {
        // Only the receipt named paid is marked paid on the server.
        StubWs.admin("POST", "/admin/receipts?receipt=paid", null);
        failed(3, "paid", "LSANAPED");
        failed(1, "unpaid", "SUBSCRIPTION_YEAR");

        start(NotificationService.class, null);
        // Advancing the clock 16 seconds lets the service's delayed work run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        FailedTransactionHelper helper = FailedTransactionHelper.getInstance(context);
        // Both transactions leave the resend list: the paid one is sent and the unpaid one is
        // dropped.
        StubWs.await(() -> helper.getFailedTransactionToSend(user.getId()).isEmpty());

        WsFacade ws = WsFacade.getInstance(context);
        // One LSANAPED purchase is recorded, and the subscription is still the PREMIUM one from
        // setUp, so the unpaid yearly purchase changed nothing.
        assertEquals(1, ws.getPurchases(0, 10, "LSANAPED", user).getRecords().size());
        assertEquals("PREMIUM", ws.getSubscription(user).getCode());
    }

    @Test
    public void downloadServiceFetchesTheVideoAndItsElevationProfile() throws Exception {
        // Details of video 1 from the server; the resolution and size choose which file is fetched
        // and how long it must be.
        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, user);
        video.setResolution("low");
        video.setFileSize(1024);
        Intent intent = new Intent();
        intent.putExtra(Constants.Extras.REALVIDEO, video);
        // Built directly because the video goes in as an extra, with no action.
        started.add(Robolectric.buildService(RealVideoDownloadService.class, intent).create().startCommand(0, 1));

        Utils utils = Utils.getInstance(context);
        StubWs.await(() -> utils.isCompletelyDownloaded(video));
        // The elevation profile CSV is written as well as the video.
        assertTrue(utils.getCsvOutputFile(video).length() > 0);
    }

    @Test
    public void downloadResumedFromAPartialFileEndsWithTheWholeVideoOnlyOnce() throws Exception {
        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, user);
        video.setResolution("low");
        video.setFileSize(1024);
        Utils utils = Utils.getInstance(context);
        // The output file the download service writes to, prefilled with 100 bytes as a partial
        // download.
        File partial = utils.getRealVideoOutputFile(video, null);
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[100]);
        }
        Intent intent = new Intent();
        intent.putExtra(Constants.Extras.REALVIDEO, video);
        started.add(Robolectric.buildService(RealVideoDownloadService.class, intent).create().startCommand(0, 1));

        // the stand-in ignores Range and answers 200 with the whole file
        StubWs.await(() -> utils.isCompletelyDownloaded(video));
        // The file holds 1024 bytes, the whole file once rather than 100 + 1024, so the partial
        // bytes were replaced and not appended to.
        assertEquals(1024, partial.length());
    }
}
