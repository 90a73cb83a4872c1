package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerTrainingActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoTrainingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/** Riding a downloaded video: the trainer's speed sets the video's pace and the ride is recorded. */
@RunWith(RobolectricTestRunner.class)
public class RealVideoTrainingTest {

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void theVideoPlaysAtTheTrainersSpeedAndTheRideIsRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntRadio radio = new AntRadio(8);
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        for (Class<? extends Service> service : List.of(RealVideoDownloadService.class, BadgeService.class)) {
            Intent bind = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                    Robolectric.buildService(service, bind).create().get().onBind(bind));
        }
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        user.setLicence("subscription"); // a subscriber: trial rides are not recorded
        UserHelper.getInstance(app).updateUser(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();

        // video 1 as the download leaves it: its file and its route data (20 km/h all along)
        RealVideo video = new RealVideo();
        video.setWsId(1);
        video.setName("Lakeside climb");
        video.setPurchased(true);
        RealVideoHelper.getInstance(app).createVideo(video, user.getId());
        Utils utils = Utils.getInstance(app);
        Files.copy(Paths.get("stubs/server-data/files/videos/1_low.mp4"), utils.getRealVideoOutputFile(video, null).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/server-data/files/videos/1.csv"), utils.getCsvOutputFile(video).toPath(), StandardCopyOption.REPLACE_EXISTING);

        Intent intent = new Intent(app, RealVideoControllerTrainingActivity.class).putExtra(Constants.Extras.REALVIDEO, video);
        RealVideoControllerTrainingActivity activity = Robolectric.buildActivity(RealVideoControllerTrainingActivity.class, intent).setup().get();
        RealVideoTrainingFragment fragment = (RealVideoTrainingFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RealVideoTrainingFragment).findFirst().get();
        Object videoView = null;
        for (int i = 0; i < 50 && (videoView == null || field(videoView, "player") == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            videoView = field(fragment, "videoView");
        }
        MediaPlayer player = (MediaPlayer) field(videoView, "player");

        // start: the trainer answers with 40 km/h (11112 mm/s), twice the route's recorded speed
        activity.handleEvent(RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 40 && !player.isPlaying(); i++) {
            radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            radio.transmit(2200, 17, 5, page(25, 0, 90, 0, 0, 0xF4, 0x01, 0));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(player.isPlaying());
        for (int i = 0; i < 40 && (float) field(fragment, "currentRate") == 1.0f; i++) {
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(2.0f, (float) field(fragment, "currentRate"), 0.1f);
        long before = player.getTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.getTime() - before >= 1800);
        assertEquals("40.0", ((TextView) activity.findViewById(R.id.speed_value)).getText().toString());

        // the trainer gets the route's slope: track resistance pages (51) with the climb's grade
        double grade = 0;
        for (int i = 0; i < 40 && grade == 0; i++) {
            radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0x68, 0x2B, 0xFF, 0x30));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (byte[] sent : radio.getChannels().get(0).getSentData(0x4F)) {
                if (sent[0] == 51) {
                    grade = ((sent[5] & 0xFF) | (sent[6] & 0xFF) << 8) / 100.0 - 200;
                }
            }
        }
        assertEquals(4.5, grade, 0.01);

        List<HistoryRecord> rides = HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId());
        assertEquals(1, rides.size());
        assertEquals(6, rides.get(0).getType());
    }
}
