/*
 * Tests the heart-rate and power zone screens reached from the training data section. Zones are
 * added, edited and deleted through the on-screen form, overlapping ranges are refused, and an
 * empty rider gets zones built from a newly chosen max heart rate and FTP. Every check compares
 * the screen with HeartRateZoneHelper or PowerZoneHelper for the rider made in setUp. open()
 * builds a new activity and clicks next twice, so a test that changes the database first calls it
 * again to make the screen read the new state; tearDown resets TestDatabase.
 */
package com.torritix.myetraining.v3.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.enterNumber;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.layout;
import static com.torritix.myetraining.v3.settings.SettingsScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v2.settings.HrZoneEditFragment;
import com.torritix.myetraining.v2.settings.HrZoneListFragment;

import com.torritix.myetraining.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Heart rate and power zones of the training section: list, add, edit, delete, overlap refused, made from max heart rate and FTP. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSettingsZonesTest {

    private Application app;
    private User user;
    private UnifiedSettingsControllerActivity activity;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        user = SettingsTestRider.create(app);
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
        // the training data section
        activity.findViewById(R.id.next_button).performClick();
        idle();
        activity.findViewById(R.id.next_button).performClick();
        idle();
    }

    /**
     * layout(form) is needed so view holders exist for positions 0, 1 and 2, taken as name, lower
     * bound and upper bound. The form must be on screen, since findViewHolderForAdapterPosition
     * gives null for a position with no holder.
     */
    private void fill(int recyclerId, String name, String lower, String upper) {
        RecyclerView form = activity.findViewById(recyclerId);
        layout(form);
        ((EditText) form.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input_view)).setText(name);
        ((EditText) form.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.input_view)).setText(lower);
        ((EditText) form.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.input_view)).setText(upper);
        activity.findViewById(R.id.save_button).performClick();
        idle();
    }

    /** Taps the value of the training data row with this title, types the value, OK. */
    private void choose(int title, String value) {
        row(activity.findViewById(R.id.recycler), activity.getString(title)).findViewById(R.id.value_view).performClick();
        enterNumber(value);
    }

    /** A finger swiping the row to the left, as the list's swipe listener sees it. */
    private static void swipe(RecyclerView list, View item) {
        // Feeds events straight to the touch listener registered on the list rather than
        // dispatching them through views, all at the row's vertical middle.
        View.OnTouchListener listener = shadowOf(list).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        float y = item.getTop() + item.getHeight() / 2f;
        listener.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        // The gesture is a down at x 900, then sixteen moves from 850 to 100 in steps of 50, each
        // timed 900 - x ms after the down (50 ms up to 800 ms), then an up at x 100 after 900 ms.
        // That makes 800 pixels to the left in under a second.
        for (int x = 850; x >= 100; x -= 50) {
            listener.onTouch(list, MotionEvent.obtain(t, t + (900 - x), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        listener.onTouch(list, MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, y, 0));
        SettingsScreens.waitForIdle();
    }

    @Test
    public void heartRateZonesAreAddedEditedAndDeletedAndOverlapsRefused() throws Exception {
        row(activity.findViewById(R.id.recycler), activity.getString(R.string.hr_zones)).performClick();
        idle();
        HeartRateZoneHelper helper = HeartRateZoneHelper.getInstance(app);
        // The rider's stored zone count is the baseline, and the list must show exactly that many
        // rows once laid out.
        int zones = helper.getHeartRateZones(user.getId()).size();
        RecyclerView list = activity.findViewById(R.id.hr_zone_recycler);
        layout(list);
        assertEquals(zones, list.getAdapter().getItemCount());

        activity.findViewById(R.id.add_button).performClick();
        idle();
        // 100 to 120 must overlap one of the rider's zones, so the toast names the overlap and the
        // count stays the same. The form stays open, so the next fill types into it again.
        fill(R.id.data_recycler, "Sprint", "100", "120");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This zone overlaps zone"));
        assertEquals(zones, helper.getHeartRateZones(user.getId()).size());

        fill(R.id.data_recycler, "Sprint", "250", "260");
        // Looked up anew because a successful save returns to the list.
        list = activity.findViewById(R.id.hr_zone_recycler);
        assertEquals(zones + 1, helper.getHeartRateZones(user.getId()).size());

        // edit: the new zone opens in the form, its top moves up
        row(list, "Sprint").performClick();
        idle();
        // Editing keeps the lower bound at 250 and raises the top from 260 to 270.
        fill(R.id.data_recycler, "Sprint", "250", "270");
        HeartRateZone sprint = null;
        // The loop keeps the last zone named Sprint; the earlier count check shows only one was
        // added.
        for (HeartRateZone zone : helper.getHeartRateZones(user.getId())) {
            if ("Sprint".equals(zone.getName())) sprint = zone;
        }
        assertEquals(270, sprint.getUpperBound());

        // delete: swipe the row, then its delete button
        list = activity.findViewById(R.id.hr_zone_recycler);
        // The swipe reveals a delete button on the row. The loop takes the first laid-out child
        // that has one, and deleting returns the count to the baseline.
        swipe(list, row(list, "Sprint"));
        layout(list);
        View delete = null;
        for (int i = 0; i < list.getChildCount() && delete == null; i++) {
            delete = list.getChildAt(i).findViewById(R.id.delete_button);
        }
        delete.performClick();
        idle();
        assertEquals(zones, helper.getHeartRateZones(user.getId()).size());
    }

    @Test
    public void zonesAreMadeFromTheMaxHeartRateAndFtpJustChosenOnTrainingData() {
        // a rider with no zones, no max heart rate and no FTP yet
        HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(app);
        PowerZoneHelper powerHelper = PowerZoneHelper.getInstance(app);
        // Zones and the two values are cleared in the database, then open() rebuilds the activity
        // so the screen starts from this empty state.
        hrHelper.deleteAll(user.getId());
        powerHelper.deleteAll(user.getId());
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        parameters.setMaxHeartRate(0);
        parameters.setFtp(0);
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());
        open();

        choose(R.string.max_heart_rate, "180");
        List<HeartRateZone> hrZones = hrHelper.getHeartRateZones(user.getId());
        // With no zones yet, choosing 180 builds five zones at once. The first, Maximum, spans 162
        // to 180, where 162 is 90% of 180.
        assertEquals(5, hrZones.size());
        assertEquals("Maximum", hrZones.get(0).getName());
        assertEquals(162, hrZones.get(0).getLowerBound());
        assertEquals(180, hrZones.get(0).getUpperBound());

        choose(R.string.ftp_long, "200");
        List<PowerZone> powerZones = powerHelper.getPowerZones(user.getId());
        // An FTP of 200 builds seven power zones, and the first zone's max of 600 is three times
        // the FTP.
        assertEquals(7, powerZones.size());
        assertEquals(600, powerZones.get(0).getMax());

        // with zones there, a new max heart rate asks first; OK makes them again from it
        choose(R.string.max_heart_rate, "190");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the zones are rebuilt from 190. The Maximum zone now starts at 171, again 90%
        // of the new value.
        hrZones = hrHelper.getHeartRateZones(user.getId());
        assertEquals(171, hrZones.get(0).getLowerBound());
        assertEquals(190, hrZones.get(0).getUpperBound());
    }

    @Test
    public void powerZoneOverlappingAnotherIsRefusedAndAFreeOneStored() {
        row(activity.findViewById(R.id.recycler), activity.getString(R.string.power_zones)).performClick();
        idle();
        PowerZoneHelper helper = PowerZoneHelper.getInstance(app);
        List<PowerZone> zones = helper.getPowerZones(user.getId());

        activity.findViewById(R.id.add_button).performClick();
        idle();
        // 500 to 700 must overlap a stored power zone of this rider, so nothing is added. 650 to
        // 700 is then accepted in the same open form.
        fill(R.id.data_recycler, "Attack", "500", "700");
        assertEquals(zones.size(), helper.getPowerZones(user.getId()).size());

        fill(R.id.data_recycler, "Attack", "650", "700");
        assertEquals(zones.size() + 1, helper.getPowerZones(user.getId()).size());
        // saved: the form closes onto the list again
        assertNull(activity.findViewById(R.id.data_recycler));
        assertNotNull(activity.findViewById(R.id.hr_zone_recycler));
    }
}
