/*
 * Tests the pedaling analysis screen and the purchase gate in front of it, under Robolectric.
 * setUp makes bindService hand back the test's AntRadio for the ANT service component and a real
 * BadgeService binder for that service. It also stores a rider whose trainer address is TRAINER
 * and saves that rider's id as the current user. Tests then send pages with radio.transmit and
 * read the figures page, or call the activity's callbacks directly. Others tap the dashboard tile
 * or drawer row and work the purchase dialog. settle runs after each action so delayed work on the
 * main looper can happen before the next check.
 */
package com.torritix.myetraining.v3.pedaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.dashboard.MainFragment;
import com.torritix.myetraining.v3.settings.SettingsScreens;
import com.torritix.myetraining.v3.settings.SettingsTestRider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Date;

/**
 * Pedaling analysis: its screen shows what the trainer's pedal pages carry (sensors part's ANT
 * stand-in); for a rider who has not bought it, the purchase check in the menu and on the
 * dashboard stops it, until the store stand-in takes the payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PedalingTest {

    /**
     * Used both as the trainer address saved in the parameters and as the device number every page
     * is transmitted from, so the two always match.
     */
    private static final int TRAINER = 3100;

    private Application app;
    private AntRadio radio;
    private User user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One radio object serves both the app, through the bound service, and the test's
        // transmissions.
        radio = new AntRadio(8);
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(AntRadio.SERVICE_COMPONENT), AntRadio.SERVICE_COMPONENT, radio);
        // The service is created and bound by Robolectric here, and its onBind result is returned
        // to any bind on this intent.
        Intent badges = new Intent(app, BadgeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(badges, badges.getComponent(),
                Robolectric.buildService(BadgeService.class, badges).create().get().onBind(badges));
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        parameters.setWeight(70);
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        trainer.setCode(72);   // a trainer with pedaling analysis
        // The rider is created with the trainer and parameters above, then saved again after the
        // licence is set.
        user = SensorsTestRider.create(app, trainer, parameters);
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        // A statistics row is created for this rider's id.
        StatisticsHelper.getInstance(app).createStatistics(new Statistics(), user.getId());
        // commit writes synchronously, so the id is stored before any activity in a test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Moves the main looper clock forward one second and runs whatever falls due, so delayed posts
     * also run, unlike a plain idle.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds an eight-byte payload. Each value keeps only its low byte through the cast, unset
     * bytes stay 0, and more than eight values throw ArrayIndexOutOfBoundsException.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /**
     * One stroke of 24 samples in 8 pages, at the cadence: each sample is the average power but the
     * 2nd (max) and the 22nd (min); the 3rd and the 24th are missing (0xFFF).
     */
    private void stroke(int cadence, int average, int max, int min) {
        // Byte 0 is the page number 1 to 8, and each page holds three samples in byte pairs 2-3,
        // 4-5 and 6-7 with the high byte always 0. So powers must stay below 256. This first page
        // also carries the cadence and holds samples 1 to 3.
        radio.transmit(TRAINER, 0x2C, 0, page(1, cadence, average, 0, max, 0, 0xFF, 0x0F));
        // Pages 2 to 7 hold samples 4 to 21, all at the average.
        for (int p = 2; p <= 7; p++) radio.transmit(TRAINER, 0x2C, 0, page(p, 0, average, 0, average, 0, average, 0));
        // The last page holds samples 22 (the min), 23 (the average) and 24.
        radio.transmit(TRAINER, 0x2C, 0, page(8, 0, min, 0, average, 0, 0xFF, 0x0F));
    }

    /**
     * Looks only at the fragments of the given manager, not their children, and returns the first
     * match or null.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void boughtAnalysisShowsThePedalStrokes() throws Exception {
        // Enabled and saved before the activity is built, so the screen starts with the analysis
        // open.
        user.setPedalingAnalysisEnabled(true);
        UserHelper.getInstance(app).updateUser(user);
        PedalingControllerActivity activity = Robolectric.buildActivity(PedalingControllerActivity.class).setup().get();
        settle();
        PedalingMainFragment main = find(activity.getSupportFragmentManager(), PedalingMainFragment.class);
        androidx.viewpager.widget.ViewPager pager = main.getView().findViewById(R.id.pager);
        pager.setCurrentItem(2);   // the figures page
        settle();
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        radio.transmit(TRAINER, 0x0B, 5, page(0x10, 1, 0xFF, 80, 0, 0, 200, 0));
        settle();
        // 80 rpm, 80..120 W
        stroke(80, 100, 120, 80);
        settle();
        // The figures fragment sits in the main fragment's child manager, so searching the
        // activity's manager would return null.
        View figures = find(main.getChildFragmentManager(), PedalingInstantDataFragment.class).getView();
        assertEquals("80", text(figures, R.id.cadence_value));
        assertEquals("120", text(figures, R.id.max_power_value));
        assertEquals("80", text(figures, R.id.min_power_value));
        // Twenty samples at 100 plus 120 and 80 sum to 2200 over the 22 present samples, which is
        // 100.
        assertEquals("100", text(figures, R.id.average_power_value));
    }

    @Test
    public void aSecondAnalysisFrozenOnItsLastStrokeHasNoNextStroke() throws Exception {
        user.setPedalingAnalysisEnabled(true);
        UserHelper.getInstance(app).updateUser(user);
        PedalingControllerActivity activity = Robolectric.buildActivity(PedalingControllerActivity.class).setup().get();
        settle();
        // the manager reports a first analysis of two strokes, stopped, then a second of one
        activity.onIncomingData(true);
        activity.onSampleCollected(sample(0));
        activity.onSampleCollected(sample(1));
        // Ends the first analysis of two strokes before the second one starts with its own stroke
        // 0.
        activity.onTrainingExitConfirmed();
        settle();
        activity.onIncomingData(true);
        activity.onSampleCollected(sample(0));
        settle();

        // frozen on it, its only stroke is the last
        activity.findViewById(R.id.freeze_button).performClick();
        settle();
        // Only the second analysis's single stroke counts, so the first analysis's second stroke
        // must not enable next.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
    }

    /**
     * A stroke as the manager reports it: index within its analysis, 80 rpm, three powers and the
     * current time.
     */
    private static Bundle sample(int index) {
        Bundle sample = new Bundle();
        sample.putInt(PedalingAnalysisManager.Keys.INDEX, index);
        sample.putInt(PedalingAnalysisManager.Keys.CADENCE, 80);
        sample.putIntArray(PedalingAnalysisManager.Keys.POWERS, new int[]{100, 120, 80});
        sample.putLong(PedalingAnalysisManager.Keys.TIMESTAMP, System.currentTimeMillis());
        return sample;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has the id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The dashboard tile of pedaling analysis: null when the dashboard offers none. */
    private static View pedalingTile(DashboardControllerActivity dashboard) {
        // Matches tiles by their title text among the children attached to the recycler only, so a
        // tile not laid out is not found.
        RecyclerView tiles = find(dashboard.getSupportFragmentManager(), MainFragment.class).getView().findViewById(R.id.main_recycler);
        SettingsScreens.layout(tiles);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (dashboard.getString(R.string.pedaling_analysis).equals(text(tiles.getChildAt(i), R.id.title_view))) {
                return tiles.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void purchaseOnTheStoreOpensTheAnalysisOfTheShippedTrainerOverFec() throws Exception {
        // Replaces setUp's rider with a new one paired over FE-C to trainer code 86 at address
        // TRAINER, with the licence set.
        user = SettingsTestRider.create(app);
        SettingsTestRider.pairFec(app, user, 86, Integer.toString(TRAINER));
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        Parameters profile = ParametersHelper.getInstance(app).getParameters(user.getId());
        profile.setWeight(70);
        // Date(0) is the Unix epoch, giving the profile a birth date.
        profile.setBirthDate(new Date(0));
        ParametersHelper.getInstance(app).updateParameters(profile, user.getId());
        DashboardControllerActivity dashboard = Robolectric.buildActivity(DashboardControllerActivity.class).setup().get();
        settle();

        // not bought: the tile offers the purchase
        pedalingTile(dashboard).performClick();
        settle();
        Fragment tiles = find(dashboard.getSupportFragmentManager(), MainFragment.class);
        // The offer dialog lives in the tiles fragment's child manager under this tag.
        DialogFragment offer = (DialogFragment) tiles.getChildFragmentManager().findFragmentByTag("CONFIRM_PURCHASE_PEDALING_DIALOG");
        assertNotNull(offer);
        // Nothing was started, so the tile offered the purchase instead of opening the analysis.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // the store takes the payment: the analysis is unlocked
        InAppBillingService.getInstance().setPurchase("com.torritix_it.inapppurchase.pedaling", "GPA.3100-0001");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric does not run started activities, so the purchase activity is built from the
        // recorded intent. Its result is then handed back to the dashboard by hand.
        ShadowActivity.IntentForResult buy = shadowOf(dashboard).getNextStartedActivityForResult();
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).create().get();
        shadowOf(dashboard).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // Cleared so the check after the next tile click sees only the activity that click starts.
        shadowOf(dashboard).clearNextStartedActivities();
        // Polls at most 100 times, 20 ms apart (about two seconds), for the stored rider to become
        // enabled. Real sleeps let work outside the main looper progress, and idle runs what it
        // posts back. If the rider never becomes enabled, the loop just ends and the next
        // assertion fails.
        for (int i = 0; i < 100 && !UserHelper.getInstance(app).getUser(user.getId()).isPedalingAnalysisEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the purchase saved, the same tile now starts the analysis.
        pedalingTile(dashboard).performClick();
        settle();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PedalingControllerActivity.class.getName(), opened.getComponent().getClassName());

        // the analysis shows the strokes the trainer sends after its FE-C data
        PedalingControllerActivity activity = Robolectric.buildActivity(PedalingControllerActivity.class, opened).setup().get();
        settle();
        PedalingMainFragment main = find(activity.getSupportFragmentManager(), PedalingMainFragment.class);
        ((androidx.viewpager.widget.ViewPager) main.getView().findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        radio.transmit(TRAINER, 0x11, 5, page(16, 25, 0, 0, 0x5C, 0x1B, 0xFF, 0x30));
        settle();
        // At 90 rpm, sample 2 carries 170 and sample 22 carries 130, which the asserts read back
        // as max and min.
        stroke(90, 150, 170, 130);
        settle();
        View figures = find(main.getChildFragmentManager(), PedalingInstantDataFragment.class).getView();
        assertEquals("90", text(figures, R.id.cadence_value));
        assertEquals("170", text(figures, R.id.max_power_value));
        assertEquals("130", text(figures, R.id.min_power_value));
    }

    @Test
    public void unpaidRiderIsOfferedThePurchaseInsteadOfTheAnalysis() throws Exception {
        // setUp's rider never has setPedalingAnalysisEnabled called, unlike the other tests.
        BaseTrainingControllerActivity activity = Robolectric.buildActivity(BaseTrainingControllerActivity.class).setup().get();
        settle();
        RecyclerView menu = activity.findViewById(R.id.navigation_drawer_recycler_view);
        String title = activity.getString(R.string.pedaling_analysis);
        // Each position is scrolled into view before its holder is read, since only laid-out
        // positions have one. The loop stops at the first matching row, and if none matches
        // nothing is clicked and the assertion fails.
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            settle();
            View row = menu.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(text(row, R.id.navigation_drawer_item_text))) {
                row.performClick();
                break;
            }
        }
        settle();
        // The purchase dialog is hosted by the drawer fragment's child manager, not the
        // activity's.
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertNotNull(drawer.getChildFragmentManager().findFragmentByTag("CONFIRM_PURCHASE_PEDALING_DIALOG"));
        // No activity was started, so the analysis did not open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
