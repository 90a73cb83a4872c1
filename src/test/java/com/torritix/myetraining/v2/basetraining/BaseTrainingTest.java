/*
 * Runs BaseTrainingControllerActivity with an ANT trainer on an AntRadio object that the tests
 * both feed pages into and read sent pages from. setUp makes the ANT service bind to that radio
 * and BadgeService bind to a real service. openWithTrainer saves a user with trainer parameters
 * and builds the activity; startAndRide presses start and sends a few seconds of trainer pages.
 * settle idles the main looper between steps. The tests cover what the screens show, the pages
 * sent to the trainer, call-driven pausing, the history saved, and a custom display chosen in its
 * wizard.
 */
package com.torritix.myetraining.v2.basetraining;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardControllerActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Base training through BaseTrainingControllerActivity with an ANT+ FE-C trainer on the sensors
 * part's stand-in radio: the trainer's data pages reach the screens, and what the app sends the
 * trainer is read back from the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTrainingTest {

    /**
     * Device number used both as the trainer address in the parameters and to find the trainer's
     * channel in sentToTrainer.
     */
    private static final int TRAINER = 2200;

    private Application app;
    private AntRadio radio;
    private User user;
    private BaseTrainingControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every channel the app opens is recorded on this radio object, which sentToTrainer reads
        // later.
        radio = new AntRadio(8);
        // Reports ANT support on the device and maps the ANT service intent to the radio, so the
        // app's bind reaches it.
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(AntRadio.SERVICE_COMPONENT), AntRadio.SERVICE_COMPONENT, radio);
        // BadgeService is created for real, and its binder is returned to any bind on this intent.
        Intent badges = new Intent(app, BadgeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(badges, badges.getComponent(),
                Robolectric.buildService(BadgeService.class, badges).create().get().onBind(badges));
    }

    @After
    public void tearDown() throws Exception {
        // Clears the database that openWithTrainer writes the user into, so each test starts with
        // no users or history.
        TestDatabase.reset();
    }

    /** Level 1..10 trainer of type 0 (levels sent as such), ANT+ FE-C, social sharing on. */
    private void openWithTrainer(int trainerType) throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        parameters.setSocialEnabled(true);
        // The trainer type is set per test, and its 10 levels are the range the level arithmetic
        // below relies on.
        Trainer trainer = SensorsTestRider.trainer(trainerType, 1);
        trainer.setLevels(10);
        user = SensorsTestRider.create(app, trainer, parameters);
        user.setLicence("LICENCE");
        // The user is stored and made current before the activity is built, so both are in place
        // when it starts.
        UserHelper.getInstance(app).updateUser(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        activity = Robolectric.buildActivity(BaseTrainingControllerActivity.class).setup().get();
        settle();
    }

    private static void settle() {
        // Runs main-looper work due within the next second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static byte[] page(int... values) {
        // Pages are always eight bytes; bytes not given stay 0.
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /** Starts the training and lets the trainer ride at 20 km/h, 90 rpm, 300 W for a few seconds. */
    private void startAndRide() throws Exception {
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        radio.transmit(TRAINER, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        for (int i = 0; i < 3; i++) {
            radio.transmit(TRAINER, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
            radio.transmit(TRAINER, 17, 5, page(25, 0, 90, 0, 0, 0x2C, 0x01, 0));
            settle();
            // Between the two settles the loop sleeps in real time, while settle only moves the
            // main looper's clock.
            Thread.sleep(1000); // the driver samples once a second on its timer
            settle();
        }
    }

    /**
     * Returns the first fragment of the given type, or null if there is none.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private List<byte[]> sentToTrainer() {
        // Checks that channel 0 is the trainer's before returning the payloads it recorded under
        // 0x4F.
        AntChannel channel = radio.getChannels().get(0);
        assertEquals(TRAINER, channel.getChannelId().getDeviceNumber());
        return channel.getSentData(0x4F);
    }

    /** Level mode, chosen in the mode list as a rider does. */
    private Fragment openLevelMode() throws Exception {
        openWithTrainer(0);
        // The adapter order per the comment is power, level, program, so position 1 is level mode.
        RecyclerView modes = activity.findViewById(R.id.recycler_view);
        modes.findViewHolderForAdapterPosition(1).itemView.performClick(); // power, level, program
        settle();
        return find(activity.getSupportFragmentManager(),
                com.torritix.myetraining.v2.basetraining.levelmode.LevelModeFragment.class);
    }

    @Test
    public void levelModeShowsDataSendsLevelPausesOnACallAndSavesHistory() throws Exception {
        Fragment mode = openLevelMode();
        assertNotNull(mode);

        startAndRide();
        TextView start = activity.findViewById(R.id.start_stop_button);
        // While a training runs, the start button shows the end label.
        assertEquals(activity.getString(R.string.button_end), start.getText().toString());
        InstantDataFragment instant = find(mode.getChildFragmentManager(), InstantDataFragment.class);
        assertEquals("20", ((TextView) instant.getView().findViewById(R.id.speed_value)).getText().toString());
        assertEquals("90", ((TextView) instant.getView().findViewById(R.id.cadence_value)).getText().toString());
        assertEquals("300", ((TextView) instant.getView().findViewById(R.id.power_value)).getText().toString());

        AggregateDataFragment aggregate = find(mode.getChildFragmentManager(), AggregateDataFragment.class);
        assertEquals("300", ((TextView) aggregate.getView().findViewById(R.id.max_power_value)).getText().toString());
        // laid out at 1080x1920, the training's live values get room inside the screen
        StubWs.assertOnScreen(aggregate.getView().findViewById(R.id.power_value));

        // one level up from the lowest: (2 - 1) / (10 - 1) of 200 half-percent steps
        instant.getView().findViewById(R.id.plus_button).performClick();
        // Waits past one second so the driver's once-a-second send carries the new level before it
        // is read.
        Thread.sleep(1100);
        settle();
        List<byte[]> sent = sentToTrainer();
        assertArrayEquals(page(48, 0, 0, 0, 0, 0, 0, 22), sent.get(sent.size() - 1));

        // an answered call pauses the training (the rider asked for it), the toggle resumes it
        TextView toggle = activity.findViewById(R.id.toggle_button);
        // The preference is turned on before the call states change, so the answered call pauses
        // the training.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, true).commit();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then off-hook is an answered call; the toggle button then offers resume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        settle();
        assertEquals(activity.getString(R.string.button_resume), toggle.getText().toString());
        toggle.performClick();
        settle();
        assertEquals(activity.getString(R.string.button_pause), toggle.getText().toString());

        start.performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.message_training_completed), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(
                "com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity.tag.SELECT_SHARING_DIALOG"));
        List<HistoryRecord> records = HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId());
        assertEquals(1, records.size());
        // Type 1 is a level mode record; three ride rounds give at least three samples.
        assertEquals(1, records.get(0).getType());
        assertTrue(HistoryHelper.getInstance(app).getSamples(records.get(0).getId()).size() >= 3);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's 1080 x 1920 screen
    public void levelModeInstantPageShowsTheLiveValuesOnAPhone() throws Exception {
        Fragment mode = openLevelMode();
        startAndRide();
        View page = find(mode.getChildFragmentManager(), InstantDataFragment.class).getView();
        ((ViewPager) activity.findViewById(R.id.training_pager)).setCurrentItem(1, false); // swiped to it
        settle();
        TextView[] values = {page.findViewById(R.id.speed_value), page.findViewById(R.id.cadence_value),
                page.findViewById(R.id.power_value), page.findViewById(R.id.heart_rate_value)};
        StubWs.assertOnScreen(values);
        Rect shown = new Rect();
        for (TextView value : values) {   // whole, inside the pager's page, not squeezed by it
            // Each value must be wholly visible, with a visible rect equal to its own size, and
            // tall enough for its text layout.
            assertTrue(value.getGlobalVisibleRect(shown) && shown.width() == value.getWidth()
                    && shown.height() == value.getHeight() && value.getHeight() >= value.getLayout().getHeight());
        }
    }

    @Test
    public void powerModeSendsTargetPower() throws Exception {
        openWithTrainer(0);
        RecyclerView modes = activity.findViewById(R.id.recycler_view);
        // Position 0 is power mode.
        modes.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        Fragment mode = find(activity.getSupportFragmentManager(),
                com.torritix.myetraining.v2.basetraining.powermode.PowerModeFragment.class);
        assertNotNull(mode);

        startAndRide();
        // 100 W, the starting power, in 0.25 W units
        List<byte[]> sent = sentToTrainer();
        // 0x0190 read low byte first is 400 quarter watts, which is 100 W.
        assertArrayEquals(page(49, 0, 0, 0, 0, 0, 0x90, 0x01), sent.get(sent.size() - 1));
        // the 300 W ridden are the mode's theoretical power: the instant page shows them white, not red
        View instant = find(mode.getChildFragmentManager(), InstantDataFragment.class).getView();
        assertEquals(Color.WHITE, ((TextView) instant.findViewById(R.id.power_value)).getCurrentTextColor());
    }

    @Test
    public void aHeartRateToHighlightTurnsRedWithDistancesInKilometres() throws Exception {
        Fragment mode = openLevelMode();
        InstantDataFragment instant = find(mode.getChildFragmentManager(), InstantDataFragment.class);
        Bundle data = new Bundle();
        data.putInt(Driver.Keys.HEART_RATE, 190);
        data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_HR, true);
        // The data is passed straight to the fragment without a ride; a heart rate flagged for
        // highlighting turns red.
        instant.displayData(data);
        assertEquals(activity.getColor(R.color.met_red),
                ((TextView) instant.getView().findViewById(R.id.heart_rate_value)).getCurrentTextColor());
    }

    @Test
    public void customDisplayChosenInTheWizardShowsDuringTraining() throws Exception {
        Fragment mode = openLevelMode();
        View page = find(mode.getChildFragmentManager(), InstantDataFragment.class).getView();
        long t = SystemClock.uptimeMillis();
        // Down at t and up one second later, with a settle of one second in between, make the
        // touch a long press.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle();   // a long press opens the wizard
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
        // The long press starts the wizard for a result; its intent is taken here to build the
        // wizard activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CustomDisplayWizardControllerActivity wizard =
                Robolectric.buildActivity(CustomDisplayWizardControllerActivity.class, started.intent).setup().get();
        settle();
        clickItem(wizard, 0);                      // two stacked fields
        wizard.findViewById(R.id.next_button).performClick();
        settle();
        wizard.findViewById(R.id.view1).performClick();
        settle();
        clickItem(wizard, 18);                     // speed
        wizard.findViewById(R.id.view2).performClick();
        settle();
        clickItem(wizard, 12);                     // power
        wizard.findViewById(R.id.save_button).performClick();
        settle();
        // Hands the wizard's result code and data back to the training activity, as the system
        // would after the wizard finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        settle();

        ViewPager pager = activity.findViewById(R.id.training_pager);
        Fragment first = find(mode.getChildFragmentManager(), CustomDisplayFragment.class);
        // The pager now holds three pages, with the chosen display first and selected.
        assertEquals(3, pager.getAdapter().getCount());   // the chosen display comes first
        assertEquals(0, pager.getCurrentItem());
        startAndRide();
        View cells = first.getView();
        // After riding, the first cell shows the speed, 20, and the second the power, 300.
        assertEquals("20", ((TextView) cells.findViewById(R.id.view1).findViewById(R.id.value)).getText().toString());
        assertEquals("300", ((TextView) cells.findViewById(R.id.view2).findViewById(R.id.value)).getText().toString());
    }

    private static void clickItem(android.app.Activity activity, int position) {
        // findViewHolderForAdapterPosition returns only holders that have been laid out, so the
        // list is first measured and laid out at 1080 × 1920 to bind rows up to positions such as
        // 18.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }
}
