package com.torritix.myetraining.v2.conconi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.v2.trainingtest.TrainingTestControllerActivity;
import com.torritix.myetraining.v3.ftptest.FtpTestControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The Conconi test, the training test and the FTP test start their protocols on an ANT+ FE-C
 * trainer and a heart-rate belt (sensors part's stand-in radio).
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessTestsTest {

    private static final int TRAINER = 2200;
    private static final int BELT = 4321;

    private Application app;
    private AntRadio radio;
    private User user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(AntRadio.SERVICE_COMPONENT), AntRadio.SERVICE_COMPONENT, radio);
        Intent badges = new Intent(app, BadgeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(badges, badges.getComponent(),
                Robolectric.buildService(BadgeService.class, badges).create().get().onBind(badges));
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setBeltAddress(Integer.toString(BELT));
        parameters.setWeight(70);
        parameters.setBirthDate(new java.util.Date(0));
        Trainer trainer = SensorsTestRider.trainer(0, 1);
        trainer.setLevels(10);
        user = SensorsTestRider.create(app, trainer, parameters);
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /** Presses start and rides at 20 km/h, 90 rpm, 300 W with a heart rate of 120. */
    private void startAndRide(Activity activity) throws Exception {
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        radio.transmit(TRAINER, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        for (int i = 0; i < 3; i++) {
            radio.transmit(TRAINER, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
            radio.transmit(TRAINER, 17, 5, page(25, 0, 90, 0, 0, 0x2C, 0x01, 0));
            radio.transmit(BELT, 120, 1, page(4, 0, 0, 0, 0, 0, 0, 120));
            settle();
            Thread.sleep(1000);
            settle();
        }
    }

    /** The test's history record, created when the protocol starts. */
    private void assertRecordOfType(int type) {
        List<HistoryRecord> records = HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId());
        assertEquals(1, records.size());
        assertEquals(type, records.get(0).getType());
    }

    @Test
    public void conconiTestStartsWithItsFirstPhase() throws Exception {
        ConconiControllerActivity activity = Robolectric.buildActivity(ConconiControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.message_conconi_phase_1),
                ((TextView) activity.findViewById(R.id.phase_value)).getText().toString());
        assertRecordOfType(4);
    }

    @Test
    public void trainingTestStarts() throws Exception {
        TrainingTestControllerActivity activity = Robolectric.buildActivity(TrainingTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.button_end),
                ((TextView) activity.findViewById(R.id.start_stop_button)).getText().toString());
        assertRecordOfType(5);
    }

    @Test
    public void ftpTestStartsWithTheWarmUp() throws Exception {
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.ftp_phase_warmup),
                ((TextView) activity.findViewById(R.id.phase_title_label)).getText().toString());
        assertRecordOfType(8);
    }
}
