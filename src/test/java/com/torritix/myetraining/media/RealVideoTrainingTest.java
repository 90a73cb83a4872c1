/*
 * Drives the real-video training screen under Robolectric with an in-process ANT radio, whose
 * trainer pages the tests transmit by hand, and with a stub web service for the online tests.
 * setUp binds the radio and two app services before each test. Each test then stores a rider,
 * copies a video's files into place with downloadedVideo, and opens the training activity. Most
 * steps poll: they transmit pages, sleep real time and advance the main looper until a condition
 * holds or a retry cap runs out, then assert. The challenge and rating tests share subscriber and
 * rideToTheEnd, and read back from the stub through WsFacade what the app sent.
 */
package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.ChallengeUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerTrainingActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoTrainingFragment;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Riding a downloaded video: the trainer's speed sets the video's pace and the ride is recorded; a
 * challenge ridden to the video's end sends its result; the rating given after a ride is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RealVideoTrainingTest {

    /**
     * Robolectric's application, fetched afresh in setUp for each test and used as the context for
     * every helper and intent.
     */
    private Application app;
    /**
     * The radio the app binds instead of the ANT service. Tests push trainer pages into it with
     * transmit and read back what the app sent with getChannels.
     */
    private AntRadio radio;

    /** An ANT+ radio, and the services the training screen binds. */
    @Before
    public void setUp() {
        // Each service must be registered with the shadow application before any activity is
        // built, because bindService is only answered for components registered here.
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        // Binding the ANT service component returns this radio object as the binder.
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        // Declaring the ANT system feature lets the app's support check pass on the emulated
        // device.
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        // Each of the two services is really created and its onBind result registered, so a
        // bindService call with an equal intent receives that binder and not nothing.
        for (Class<? extends Service> service : List.of(RealVideoDownloadService.class, BadgeService.class)) {
            Intent bind = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                    Robolectric.buildService(service, bind).create().get().onBind(bind));
        }
    }

    /**
     * Stops the stub web service after every test, whether or not the test started it through
     * subscriber.
     */
    @After
    public void tearDown() throws Exception {
        StubWs.stop();
    }

    /**
     * Builds an 8-byte ANT payload. The given values fill the first bytes and the rest stay zero,
     * so page(54) is 54 followed by seven zeros. Each value keeps only its low 8 bits, so 0xFF is
     * stored as -1. More than 8 values throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the runtime class
     * itself, so a field inherited from a superclass throws NoSuchFieldException. Primitive fields
     * come back boxed, which is why callers cast to float or boolean.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Video 1 as the download leaves it for the rider: its file and its route data (1.2 km at 20 km/h). */
    private RealVideo downloadedVideo(User user) throws Exception {
        RealVideo video = new RealVideo();
        video.setWsId(1);
        video.setName("Lakeside climb");
        video.setPurchased(true);
        // Stores the video row for this user before the files are copied; Utils then builds the
        // file paths from the video object.
        RealVideoHelper.getInstance(app).createVideo(video, user.getId());
        Utils utils = Utils.getInstance(app);
        // The paths are relative, so they resolve against the test's working directory.
        // REPLACE_EXISTING keeps a second test in the same run from failing on a file that is
        // already there.
        Files.copy(Paths.get("stubs/server-data/files/videos/1_low.mp4"), utils.getRealVideoOutputFile(video, null).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/server-data/files/videos/1.csv"), utils.getCsvOutputFile(video).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return video;
    }

    /** The training screen the intent opens, once its video player is there. */
    private static RealVideoControllerTrainingActivity open(Intent intent) throws Exception {
        // setup() runs create, start and resume. The player is then polled for, up to 50 rounds of
        // a 50 ms real sleep plus 200 ms of looper time. If it never appears, the activity is
        // returned anyway and player() gives null.
        RealVideoControllerTrainingActivity activity = Robolectric.buildActivity(RealVideoControllerTrainingActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && player(activity) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return activity;
    }

    private static RealVideoTrainingFragment trainingFragment(RealVideoControllerTrainingActivity activity) {
        // Throws NoSuchElementException if the activity holds no training fragment.
        return (RealVideoTrainingFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RealVideoTrainingFragment).findFirst().get();
    }

    private static MediaPlayer player(RealVideoControllerTrainingActivity activity) throws Exception {
        // Returns null while the fragment's videoView is still unset, which is what open and the
        // lifecycle test poll on.
        Object videoView = field(trainingFragment(activity), "videoView");
        return videoView == null ? null : (MediaPlayer) field(videoView, "player");
    }

    /**
     * Uses a phone-sized configuration (360x640 dp) so the layout check below measures against a
     * phone screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theVideoPlaysAtTheTrainersSpeedAndTheRideIsRecorded() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        // The rider gets an FE-C trainer at ANT device number 2200, the number every transmit call
        // below uses as its first argument.
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        user.setLicence("subscription"); // a subscriber: trial rides are not recorded
        UserHelper.getInstance(app).updateUser(user);
        // commit writes synchronously, so the current-user id is stored before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();

        RealVideo video = downloadedVideo(user);

        RealVideoControllerTrainingActivity activity = open(
                new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, video));
        RealVideoTrainingFragment fragment = trainingFragment(activity);
        MediaPlayer player = player(activity);

        // start: the trainer answers with 40 km/h (11112 mm/s), twice the route's recorded speed
        activity.handleEvent(RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED));
        // One second of looper time after the start event, before any trainer data arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page 54 is followed by pages 16 and 25 each round. Rounds repeat until playback starts,
        // at most 40 rounds of about 100 ms sleep plus 200 ms looper time.
        for (int i = 0; i < 40 && !player.isPlaying(); i++) {
            radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
            // Bytes 4 and 5 form the little-endian value 0x2B68, which is 11112, the mm/s figure
            // in the comment above.
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            radio.transmit(2200, 17, 5, page(25, 0, 90, 0, 0, 0xF4, 0x01, 0));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(player.isPlaying());
        // currentRate stays 1.0 until the speed has been applied. The 40 km/h sent against the
        // route's 20 km/h should give 40 / 20 = 2.0.
        for (int i = 0; i < 40 && (float) field(fragment, "currentRate") == 1.0f; i++) {
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The 0.1 tolerance accepts any rate from 1.9 to 2.1.
        assertEquals(2.0f, (float) field(fragment, "currentRate"), 0.1f);
        long before = player.getTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At rate 2.0, one second of ride moves about 2000 ms of video; 1800 leaves a 10% margin
        // for timing.
        assertTrue(player.getTime() - before >= 1800);
        assertEquals("40.0", ((TextView) activity.findViewById(R.id.speed_value)).getText().toString());
        // on a phone's screen, the video gets room and the data below it lies inside the screen
        StubWs.assertOnScreen(activity.findViewById(R.id.video_layout), activity.findViewById(R.id.speed_value),
                activity.findViewById(R.id.distance_value), activity.findViewById(R.id.power_value), activity.findViewById(R.id.power_container));
        // time and HR stand in their own cells until the expand button puts them on one line
        View time = activity.findViewById(R.id.duration_value), timeOnOneLine = activity.findViewById(R.id.duration_top_value);
        // isShown needs the view and all its ancestors to be visible, so this checks real
        // visibility, not only the view's own flag.
        assertTrue(time.isShown() && !timeOnOneLine.isShown());
        activity.findViewById(R.id.expand_button).performClick();
        assertTrue(!time.isShown() && timeOnOneLine.isShown());

        // the trainer gets the route's slope: track resistance pages (51) with the climb's grade
        double grade = 0;
        // The loop stops at the first non-zero grade, or after 40 rounds. Page 16 keeps arriving
        // meanwhile, so the ride goes on.
        for (int i = 0; i < 40 && grade == 0; i++) {
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Scans every payload sent on the first channel under 0x4F. If several page-51 frames
            // were sent, the last one in the list sets grade.
            for (byte[] sent : radio.getChannels().get(0).getSentData(0x4F)) {
                if (sent[0] == 51) {
                    // Bytes 5 and 6 are a little-endian count of hundredths, offset by 200. For
                    // example, 4.5 is sent as (4.5 + 200) * 100 = 20450 = 0x4FE2, so sent[5] =
                    // 0xE2 and sent[6] = 0x4F. The & 0xFF is needed because Java bytes are signed;
                    // without it, 0xE2 would be read as -30.
                    grade = ((sent[5] & 0xFF) | (sent[6] & 0xFF) << 8) / 100.0 - 200;
                }
            }
        }
        assertEquals(4.5, grade, 0.01);

        // The test expects exactly one stored record for the rider, of type 6, already present
        // while the ride is in progress.
        List<HistoryRecord> rides = HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId());
        assertEquals(1, rides.size());
        assertEquals(6, rides.get(0).getType());
    }

    @Test
    public void theRideDataShownStaysWhenTheScreenTurns() throws Exception {
        // A rider with default parameters is enough here, because no trainer data is sent; the
        // speed is pushed straight into the fragment.
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), new Parameters());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        ActivityController<RealVideoControllerTrainingActivity> screen = Robolectric.buildActivity(RealVideoControllerTrainingActivity.class,
                new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, downloadedVideo(user))).setup();
        Bundle data = new Bundle();
        data.putDouble(Driver.Keys.SPEED, 40);
        // Sets the shown speed directly, as a Bundle keyed like driver data, with no radio
        // involved.
        trainingFragment(screen.get()).displayData(data);

        // recreate destroys the activity and builds a new one from its saved state, so the new
        // instance must show the 40 km/h again without new data.
        screen.recreate();
        assertEquals("40.0", ((TextView) screen.get().findViewById(R.id.speed_value)).getText().toString());
    }

    @Test
    public void thePlayingVideoStopsWhenTheScreenIsLeft() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        ActivityController<RealVideoControllerTrainingActivity> screen = Robolectric.buildActivity(RealVideoControllerTrainingActivity.class,
                new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, downloadedVideo(user))).setup();
        RealVideoControllerTrainingActivity activity = screen.get();
        // The same wait for the player as in open, repeated because this test keeps the
        // ActivityController so it can drive the lifecycle.
        for (int i = 0; i < 50 && player(activity) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        MediaPlayer player = player(activity);
        activity.handleEvent(RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED));
        // The same start as in the first test, but without page 25, since only playback is needed.
        for (int i = 0; i < 40 && !player.isPlaying(); i++) {
            radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(player.isPlaying());

        // the ride goes on in the background, but the screen's player ends with it
        screen.pause().stop();
        // Waits up to about one second of real time for playback to end. The looper is not
        // advanced, so the stop has to come from the pause and stop callbacks themselves.
        for (int i = 0; i < 20 && player.isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertFalse(player.isPlaying());
    }

    /** A subscriber signed in on the web service, riding an FE-C trainer (code 2) on the radio. */
    private User subscriber() throws Exception {
        // Starts the stub web service that sign-in and every later WsFacade call talk to; tearDown
        // stops it.
        StubWs.start();
        User user = MediaRider.signIn(app, "me@example.com");
        user.setLicence("subscription"); // trial rides are not recorded
        UserHelper.getInstance(app).updateUser(user);
        // The stored parameters are read, changed and written back, so anything sign-in stored in
        // them is kept.
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());
        return user;
    }

    /**
     * Starts the ride; the trainer then counts 50 m a page until the video's 1.2 km are ridden (the
     * ride evaluated: with sharing on, its record stays for the sharing choice).
     */
    private void rideToTheEnd(RealVideoControllerTrainingActivity activity) throws Exception {
        // The start event, one second of looper time, and page 54 are sent once before the
        // counting loop.
        activity.handleEvent(RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        // started is set once training has been seen running, so the loop cannot end before the
        // ride has begun.
        boolean started = false;
        // Because && binds tighter than ||, the loop goes on while the ride has not started, or
        // while it runs and is not yet evaluated. It is capped at 199 rounds. At 50 m per round,
        // 1.2 km needs about 24 rounds.
        for (int i = 1; i < 200 && (!started || activity.isTrainingRunning() && !(boolean) field(activity, "evaluated")); i++) {
            started |= activity.isTrainingRunning();
            // The round counter fills byte 2 and, multiplied by 50, byte 3. Both keep only 8 bits,
            // so round 6 sends 300 & 0xFF = 44 in byte 3.
            radio.transmit(2200, 17, 5, page(16, 25, i & 0xFF, (i * 50) & 0xFF, 0x68, 0x2B, 0xFF, 0x30));
            radio.transmit(2200, 17, 5, page(25, i & 0xFF, 90, 0, 0, 0xF4, 0x01, 0));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Passes if the ride started and then either stopped or was marked evaluated. With sharing
        // on, the record stays for the sharing choice, as noted above.
        assertTrue("the ride ended", started && (!activity.isTrainingRunning() || (boolean) field(activity, "evaluated")));
    }

    @Test
    public void aVideoChallengeRiddenToItsEndIsUploadedWithItsResult() throws Exception {
        // The signed-in subscriber whose received-challenges list is opened below.
        User me = subscriber();
        RealVideo video = downloadedVideo(me);
        User rival = MediaRider.remote(app, "rival@example.com", "Bob");
        Challenge launched = new Challenge();
        launched.setUserWsId(me.getWsId());
        launched.setTrainerCode(2);
        launched.setRealvideoWsId(1);
        launched.setChallengerResult(300);
        WsFacade ws = WsFacade.getInstance(app);
        // The challenge names this rider's web-service id and is launched with the rival as the
        // second argument, so it appears among the rider's received challenges. It carries video 1
        // and a challenger time of 300.
        ws.launchChallenge(launched, rival);
        // Storage permissions are granted before the challenge screen opens.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        // the received challenge is accepted, then run from the list
        ChallengeControllerActivity challenges = Robolectric.buildActivity(ChallengeControllerActivity.class,
                new Intent(app, ChallengeControllerActivity.class)
                        .putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true)).setup().get();
        // The list is filled from the stub asynchronously, so the test waits for exactly one
        // challenge.
        StubWs.await(() -> challenges.getChallenges().size() == 1);
        RecyclerView list = challenges.findViewById(R.id.challenge_recycler);
        challengeRow(list).findViewById(R.id.accept_button).performClick();
        // Idling the looper lets the confirmation dialog from the accept click appear before its
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Acceptance is complete once the challenge is stored locally for the rider.
        StubWs.await(() -> ChallengeHelper.getInstance(app).findAll(me.getId()).size() == 1);
        // The row is laid out again. findViewById also finds hidden views, so the same row is
        // found after acceptance as long as its accept button stays in the layout.
        challengeRow(list).findViewById(R.id.status_layout).performClick();
        // The intent the row's click started is opened directly, since Robolectric records started
        // activities without launching them.
        Intent ride = shadowOf(challenges).getNextStartedActivity();

        RealVideoControllerTrainingActivity activity = open(ride);
        rideToTheEnd(activity);
        // The ride's duration is taken from the first stored record; it is the result the upload
        // must carry.
        int time = HistoryHelper.getInstance(app).getAllHistoryRecords(me.getId()).get(0).getDuration();

        // the app's challenge uploader, as the start runs it, sends the result
        Robolectric.buildService(ChallengeUploadService.class).create();
        // The result counts as uploaded once the stub reports a positive value for the rider's
        // received challenge.
        StubWs.await(() -> received(ws, me).getResult() > 0);
        Challenge result = received(ws, me);
        assertEquals(time, result.getResult());
        // This depends on the ride's duration being below the challenger's 300.
        assertEquals(Boolean.TRUE, result.isWon()); // faster than the challenger's 300 s
        // the ranking, as the challenger sees it
        List<String> ranking = new ArrayList<>();
        for (UserRanking row : ws.getChallengeRanking(0, 10, rival)) {
            // Rows are turned into strings so the whole ranking, and its order, is checked in one
            // assertion.
            ranking.add(row.getFirstName() + " won " + row.getWon() + " lost " + row.getLost());
        }
        // As the rival sees it, the signed-in rider leads with one win and the rival has no
        // results.
        assertEquals(List.of("Ann won 1 lost 0", "Bob won 0 lost 0"), ranking);
    }

    @Test
    public void aRivalPickedAfterAVideoRideGetsTheVideosChallenge() throws Exception {
        User me = subscriber();
        RealVideo video = downloadedVideo(me);
        User rival = MediaRider.remote(app, "rival@example.com", "Bob");
        // with sharing on, the ride's record is kept for the sharing choice and the challenge offer
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(me.getId());
        // Sharing must be on before the screen opens, since the ride's record is kept for the
        // challenge offer only then.
        parameters.setSocialEnabled(true);
        ParametersHelper.getInstance(app).updateParameters(parameters, me.getId());
        RealVideoControllerTrainingActivity activity = open(
                new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, video));
        rideToTheEnd(activity);
        int time = HistoryHelper.getInstance(app).getAllHistoryRecords(me.getId()).get(0).getDuration();

        // the offer to challenge someone is taken, and the rival is picked
        activity.onChallengeAfterTrainingSelected(true);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChallengeControllerActivity.class.getName(), pick.getComponent().getClassName());
        // Handing back RESULT_OK with the rival under the USER extra stands for the pick, and
        // triggers the challenge that the stub should then hold.
        shadowOf(activity).receiveResult(pick, RealVideoControllerTrainingActivity.RESULT_OK, new Intent().putExtra(Constants.Extras.USER, rival));

        WsFacade ws = WsFacade.getInstance(app);
        StubWs.await(() -> receivedChallenges(ws, rival).size() == 1);
        Challenge challenge = received(ws, rival);
        // The challenge is for the ridden video, id 1, and carries the ride's duration as the
        // challenger's result.
        assertEquals(1, challenge.getRealvideoWsId());
        assertEquals(time, challenge.getChallengerResult());
    }

    /** The list's challenge row (the list laid out 480 px wide). */
    private static View challengeRow(RecyclerView list) {
        // RecyclerView creates its rows only when measured and laid out; here that is 480 px wide
        // and 4000 px tall, tall enough for the row to be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row is recognised by holding an accept button. The first child that holds one is
            // returned.
            if (list.getChildAt(i).findViewById(R.id.accept_button) != null) {
                return list.getChildAt(i);
            }
        }
        // Raised when no laid-out child has an accept button, such as when the list is empty.
        throw new AssertionError("no challenge row");
    }

    private static Challenge received(WsFacade ws, User user) {
        // Takes the first received challenge. This throws if there is none, so callers wait for
        // one first.
        return receivedChallenges(ws, user).get(0);
    }

    private static List<Challenge> receivedChallenges(WsFacade ws, User user) {
        try {
            // Reads page 0 of at most 10 received challenges. The false argument is passed as
            // shown.
            return ws.getReceivedChallenges(0, 10, false, user);
        } catch (Exception e) {
            // Checked exceptions are wrapped in AssertionError so this can be called from lambdas
            // and expressions without a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRatingGivenAfterTheRideReachesTheWebService() throws Exception {
        User me = subscriber();
        RealVideo video = downloadedVideo(me);
        RealVideoControllerTrainingActivity activity = open(
                new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, video));
        rideToTheEnd(activity);
        // the ride counts as a video ride in the rider's totals
        assertEquals(1, UserHelper.getInstance(app).getUser(me.getId()).getTotalVideoCourse());

        // the rating dialog after the ride: five stars (the finger slides to the last) and a comment
        StubWs.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.star_rating_bar) != null);
        // The rating dialog shows after the ride on its own; the wait above matches the newest
        // dialog that holds the star bar.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        View stars = rating.findViewById(R.id.star_rating_bar);
        // All three touch events share one down time and advance their event times by 50 ms, as a
        // single gesture needs.
        long down = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The finger moves from x = 1 to the bar's right edge minus one pixel, inside the last
        // star.
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, stars.getWidth() - 1, 1, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, stars.getWidth() - 1, 1, 0));
        ((EditText) rating.findViewById(R.id.comment_input)).setText("Lovely lake");
        // The positive button sends the stars and the comment.
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the comment, listed once with its stars
        WsFacade ws = WsFacade.getInstance(app);
        // Waits until exactly one comment for the video is listed for the rider.
        StubWs.await(() -> comments(ws, video, me).size() == 1);
        List<RealVideo.Comment> sent = comments(ws, video, me);
        assertTrue(sent.stream().allMatch(c -> "Lovely lake".equals(c.getText())));
        // The highest rating among the listed comments must be the five stars from the drag.
        assertEquals(5, sent.stream().mapToInt(RealVideo.Comment::getRate).max().getAsInt());
    }

    private static List<RealVideo.Comment> comments(WsFacade ws, RealVideo video, User user) {
        try {
            // Returns the records of the video's comment download, wrapping any checked exception
            // as receivedChallenges does.
            return ws.downloadVideoComments(video, user).getRecords();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
