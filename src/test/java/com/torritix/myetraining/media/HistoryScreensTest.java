/*
 * Exercises the history screens of HistoryControllerActivity against the web service stub: each
 * test stores rides locally or uploads them through WsFacade, builds the activity, drives it by
 * touches, clicks or Bundles passed to handleEvent, and polls with StubWs.await until the
 * asynchronous loads settle. The helpers form one path: ride and samples build the data, loaded
 * waits for the first history query, and row lays out the window before a row is picked. swipeLeft
 * and filter feed input to the list. setUp starts the stub before signing in the rider, because
 * MediaRider.signIn registers the rider on the service.
 */
package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.billing.SocialSharingTest;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.task.GenerateTrainingTaskFragment;
import com.torritix.myetraining.task.LoadHistoryTaskFragment;
import com.torritix.myetraining.stub.server.SportsSitesServer;
import com.torritix.myetraining.task.Task;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.history.HistoryController;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v2.history.HistoryDetailFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.ScatterChart;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/** History: the list of local and web service trainings, its filter, the detail's info, charts and sample analysis, Conconi chart, pedaling analysis, export and delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    private Context context;
    private User me;

    @Before
    public void setUp() throws Exception {
        // Started first: MediaRider.signIn below registers and logs in on the stub, so it must
        // already answer.
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        // The signed-in rider whose id owns every record the tests store and every upload they
        // make.
        me = MediaRider.signIn(context, "me@example.com");
    }

    @After
    public void tearDown() {
        // Stops the stub after each test so the next test's setUp starts it again.
        StubWs.stop();
    }

    /**
     * Every ride built here has type 1, duration 120 and distance 1.5; callers change only what a
     * test needs, for example the type or the duration.
     */
    private static HistoryRecord ride(String title, long date) {
        HistoryRecord record = new HistoryRecord();
        record.setTitle(title);
        record.setType(1);
        record.setDate(new Date(date));
        record.setDuration(120);
        record.setDistance(1.5);
        return record;
    }

    /**
     * Sample t runs from 1 to count with power 150 + t, so samples(10) gives powers 151 to 160;
     * distance grows by 8.3 per second.
     */
    private static List<HistoryRecord.Sample> samples(int count) {
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        for (int t = 1; t <= count; t++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(t);
            sample.setSpeed(30);
            sample.setDistance(8.3 * t);
            sample.setPower(150 + t);
            sample.setHeartRate(120);
            sample.setCadence(85);
            samples.add(sample);
        }
        return samples;
    }

    private List<String> titles(HistoryControllerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (HistoryRecord record : activity.getHistory()) {
            titles.add(record.getTitle());
        }
        // A null comparator sorts by natural String order, so the assertions do not depend on the
        // order the list loads local and web service rides.
        titles.sort(null);
        return titles;
    }

    /** The training rows the list shows. */
    private static int rows(RecyclerView list) {
        // Measuring and laying out at an exact 480 x 4000 gives the RecyclerView room to bind
        // every row of these short lists before its children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children holding a name_value view count, so any child without one is left out
            // of the total.
            rows += list.getChildAt(i).findViewById(R.id.name_value) != null ? 1 : 0;
        }
        return rows;
    }

    /** The list's first row holding the view, where the window lays it out. */
    private static View row(RecyclerView list, int id) {
        return row(list, row -> row.findViewById(id) != null);
    }

    /** The list's first row that the test picks, where the window lays it out. */
    public static View row(RecyclerView list, Predicate<View> picked) {
        View window = list.getRootView();
        // Requesting a layout and then measuring the whole root window at its current size makes
        // the list bind the rows the last change left, such as a swipe that revealed a delete
        // button.
        list.requestLayout();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (picked.test(list.getChildAt(i))) {
                return list.getChildAt(i);
            }
        }
        // An AssertionError fails the test at once when no laid-out child passes the predicate.
        throw new AssertionError("no row");
    }

    /** A finger flicks the row from its right edge to the screen's left edge: down on the row, moves, up. */
    public static void swipeLeft(Activity activity, View row) {
        Rect shown = new Rect();
        row.getGlobalVisibleRect(shown);
        // Starts two pixels inside the row's visible right edge; on the 1080-pixel-wide phone
        // screen that is x = 1078.
        float x = shown.right - 2;
        float y = shown.exactCenterY();
        // Twelve equal steps end exactly at x = 2: with x = 1078 the step is 1076 / 12, about 89.7
        // pixels.
        float step = (x - 2) / 12;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            // Moves are 8 ms apart, so the twelfth lands at down + 96 and the up follows 8 ms
            // later at down + 104.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 8, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 104, MotionEvent.ACTION_UP, 2, y, 0));
        // Idling the main looper lets the swipe's animations and callbacks finish before the
        // caller looks at the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's 1080 x 1920 screen, where the finger swipes
    public void listShowsLocalAndWebServiceTrainingsAndASwipedRowIsDeletedFromBoth() throws Exception {
        // One ride is stored only in the local database; the next line puts a second one only on
        // the web service.
        HistoryHelper.getInstance(context).createHistoryRecord(ride("Local ride", 1700000000000L), me.getId());
        // The id the web service returns is used later to check that the deleted ride is gone from
        // the local database too.
        String wsId = WsFacade.getInstance(context).uploadHistory(ride("Remote ride", 1700000600000L), samples(3), null, null, me);

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        // Both sources must have loaded before the list is checked: one local and one web service
        // ride make two.
        StubWs.await(() -> activity.getHistory().size() == 2);
        assertEquals(List.of("Local ride", "Remote ride"), titles(activity));
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        assertEquals(2, rows(list));

        // once the list is loaded, a finger swipes the newest ride's row (the remote one) to the
        // left: its delete button shows
        loaded(activity);
        // The first row holding a name view is the one swiped; after the swipe, row() is asked for
        // the row that now holds delete_button.
        swipeLeft(activity, row(list, R.id.name_value));
        row(list, R.id.delete_button).findViewById(R.id.delete_button).performClick();
        // The click deletes asynchronously, so the test waits until the local lookup by the web
        // service id returns null.
        StubWs.await(() -> HistoryHelper.getInstance(context).getHistoryRecord(wsId) == null);
        // Synchronizing from the zero Date asks the stub for the whole history, which must now be
        // empty.
        assertEquals(0, WsFacade.getInstance(context).synchronizeHistory(new Date(0), me).size());
        // Only the local ride's row is left.
        assertEquals(1, rows(list));
    }

    @Test
    public void detailShowsInfoChartsSampleAnalysisAndTheCsvExportIsSharedAsAFile() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        helper.createHistoryRecord(ride("Local ride", 1700000000000L), me.getId());
        HistoryRecord record = helper.getAllHistoryRecords(me.getId()).get(0);
        helper.createSamplesBatch(samples(10), record.getId());
        // Storage permissions are granted before the activity starts, because the export at the
        // end writes a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        // Events are Bundles made from a numeric code; this one carries the stored record under
        // Keys.RECORD to open its detail.
        Bundle open = HistoryController.Events.make(1);
        open.putParcelable(HistoryController.Keys.RECORD, record);
        activity.handleEvent(open);
        // The detail fragment comes up asynchronously; its stats button shows that the detail is
        // in place.
        StubWs.await(() -> activity.findViewById(R.id.stats_button) != null);

        activity.findViewById(R.id.stats_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.power_chart_anchor_point) != null);
        ViewGroup powerChart = activity.findViewById(R.id.power_chart_anchor_point);
        GraphicalView chart = (GraphicalView) powerChart.getChildAt(0);
        // one point every fifth sample
        assertEquals(2, chart.getDataset().getSeriesAt(0).getItemCount());
        // The second point is the sixth sample's power, 150 + 6 = 156.
        assertEquals(156.0, chart.getDataset().getSeriesAt(0).getY(1), 0.0);

        activity.findViewById(R.id.sample_analysis_button).performClick();
        // The interval list is waited for until it has more than one item, so its intervals are
        // computed and not just created.
        StubWs.await(() -> activity.findViewById(R.id.interval_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.interval_recycler)).getAdapter().getItemCount() > 1);
        // laid out at 1080x1920, the switch to time intervals gets room on the screen
        StubWs.assertOnScreen(activity.findViewById(R.id.time_container));
        // Back to the info page, whose list must again hold more than one item before the export
        // runs.
        activity.findViewById(R.id.info_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 1);

        // An event of code 7 with export type 0 leads to the share this test checks.
        Bundle export = HistoryController.Events.make(7);
        export.putInt(HistoryController.Keys.EXPORT_TYPE, 0);
        activity.handleEvent(export);
        StubWs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity carries the share Intent wrapped under EXTRA_INTENT; its
        // EXTRA_STREAM holds the exported file's Uri.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torritix.myetraining.provider", file.getAuthority());
        // The file is found by the Uri's last path segment inside the app's Downloads storage
        // folder.
        File csv = new File(Utils.getInstance(context).getStorageDir(Environment.DIRECTORY_DOWNLOADS), file.getLastPathSegment());
        // Ten samples give eleven lines, one more than the samples.
        assertEquals(11, Files.readAllLines(csv.toPath()).size());
    }

    @Test
    public void theFilterKeepsTheTrainingsOfTheTypeAndDates() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        // Three rides: type 1 with the first timestamp, type 0 86,400,000 ms later, and type 0
        // much later.
        helper.createHistoryRecord(ride("Level ride", 1700000000000L), me.getId());
        HistoryRecord power = ride("Power ride", 1700086400000L);
        power.setType(0);
        helper.createHistoryRecord(power, me.getId());
        HistoryRecord later = ride("Later power ride", 1710000000000L);
        later.setType(0);
        helper.createHistoryRecord(later, me.getId());

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 3);
        loaded(activity);
        // Event code 3 carries the criteria: type 0 and an end time 13,600,000 ms after the second
        // ride.
        Bundle filter = HistoryController.Events.make(3);
        filter.putParcelable(HistoryController.Keys.CRITERIA, new HistorySearchCriteria.Builder()
                .withType(0).withEndDate(new Date(1700100000000L)).create());
        activity.handleEvent(filter);
        // The level ride fails the type, and the later power ride falls after the end date, so
        // only "Power ride" stays.
        StubWs.await(() -> titles(activity).equals(List.of("Power ride")));
    }

    @Test
    public void aRideOfTwelveHoursShowsItsWholeDurationInTheList() throws Exception {
        HistoryRecord record = ride("Long ride", 1700000000000L);
        // 12 × 3600 + 300 = 43,500 seconds, which the list must show as 12:05:00 and not wrapped
        // past twelve hours.
        record.setDuration(12 * 3600 + 300);
        HistoryHelper.getInstance(context).createHistoryRecord(record, me.getId());
        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        View row = row(activity.findViewById(R.id.history_recycler), R.id.duration_value);
        assertEquals("12:05:00", ((TextView) row.findViewById(R.id.duration_value)).getText().toString());
    }

    @Test
    public void aListOpenedInChallengeModeOffersNoDeleteOnASwipe() throws Exception {
        HistoryRecord record = ride("Map ride", 1700000000000L);
        // The challenge flag is set on the record and the activity is started with
        // EXTRA_CHALLENGE_MODE set to true.
        record.setType(3);   // a course map ride that a challenge can take
        record.setChallengeEnabled(true);
        HistoryHelper.getInstance(context).createHistoryRecord(record, me.getId());
        Intent intent = new Intent(context, HistoryControllerActivity.class)
                .putExtra(HistoryControllerActivity.EXTRA_CHALLENGE_MODE, true);
        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class, intent).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        // The swipe waits for the first load so that a later refresh cannot rebuild the rows under
        // it.
        loaded(activity);
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        swipeLeft(activity, row(list, R.id.name_value));
        // The swipe leaves the single row in place, and the loop checks that no child shows a
        // delete button.
        assertEquals(1, rows(list));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildAt(i).findViewById(R.id.delete_button) == null);
        }
    }

    /** Waits for the first query (local, then the web service's pages) to be over: a new one is taken then. */
    private static void loaded(HistoryControllerActivity activity) throws Exception {
        // findFirst().get() throws when the activity holds no LoadHistoryTaskFragment, so this
        // must run after the activity is set up.
        Task load = (Task) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoadHistoryTaskFragment).findFirst().get();
        // The list changes only after this task stops being pending; a swipe or filter sent before
        // then could act on rows about to be replaced.
        StubWs.await(() -> !load.isPending());
    }

    /** A ride of the distance in km, titled by it. */
    private static HistoryRecord rideOf(double km) {
        // Adding km × 1000 ms to the time gives each ride its own date; the title is the double's
        // text, such as "3.1 km" or "12.0 km".
        HistoryRecord record = ride(km + " km", 1700000000000L + (long) (km * 1000));
        // The distance is set to km × 1000, so 3.1 becomes 3100, replacing the 1.5 that ride()
        // set.
        record.setDistance(km * 1000);
        return record;
    }

    /** The rider taps Filter, types the duration's From and To (minutes), then the distance's (km), and taps the filter's Filter: the list is back. */
    private static void filter(HistoryControllerActivity activity, int... values) throws Exception {
        // The filter form is opened only after the first load, so its result is not overwritten by
        // that load.
        loaded(activity);
        activity.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filters = activity.findViewById(R.id.filter_recycler);
        // Adapter positions of the four filter rows; values[i] goes to the row rows[i].
        int[] rows = {6, 7, 9, 10};
        for (int i = 0; i < rows.length; i++) {
            // Scrolling alone does not bind the row; row() right after lays out the window so
            // findViewHolderForAdapterPosition finds a holder.
            filters.scrollToPosition(rows[i]);
            row(filters, R.id.label_view);
            filters.findViewHolderForAdapterPosition(rows[i]).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each row click opens a number dialog; the value is typed into number_input and
            // confirmed with the positive button.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.number_input)).setText(String.valueOf(values[i]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second tap on filter_button applies the four values; the assertion checks that the
        // history list is back.
        activity.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the first Filter tap goes back to the list", activity.findViewById(R.id.history_recycler) != null);
    }

    /** The history of rides of 1.5, 3.1, 4.0 and 12 km, filtered 1-5 minutes and 3-10 km: the 3.1 and 4.0 km rides and their total. */
    private void filtersTheRidesInside() throws Exception {
        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        // The four rides are loaded before the filter is set, whether they are stored locally or
        // on the web service.
        StubWs.await(() -> activity.getHistory().size() == 4);
        // Every ride lasts 120 seconds, which is 2 minutes and inside 1 to 5, so only distance
        // decides: 3.1 and 4.0 km lie inside 3 to 10 km, while 1.5 and 12 fall outside.
        filter(activity, 1, 5, 3, 10);
        StubWs.await(() -> titles(activity).equals(List.of("3.1 km", "4.0 km")));
        // The total shows the kept rides' sum, 3.1 + 4.0 = 7.1.
        StubWs.await(() -> "7.1".equals(((TextView) activity.findViewById(R.id.total_distance_view)).getText().toString()));
    }

    @Test
    public void aFilterInMinutesAndKmKeepsTheLocalRidesInsideItAndTheirTotal() throws Exception {
        for (double km : new double[]{1.5, 3.1, 4.0, 12.0}) {
            // The four rides are stored only in the local database.
            HistoryHelper.getInstance(context).createHistoryRecord(rideOf(km), me.getId());
        }
        filtersTheRidesInside();
    }

    @Test
    public void aFilterInMinutesAndKmKeepsTheWebServiceRidesInsideItAndTheirTotal() throws Exception {
        for (double km : new double[]{1.5, 3.1, 4.0, 12.0}) {
            // The four rides go only to the web service, each with three samples.
            WsFacade.getInstance(context).uploadHistory(rideOf(km), samples(3), null, null, me);
        }
        filtersTheRidesInside();
    }

    @Test
    public void aConconiTestShowsItsHeartRateOverPowerChart() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        HistoryRecord test = ride("Conconi", 1700000000000L);
        test.setType(4);
        helper.createHistoryRecord(test, me.getId());
        // Integer division by 60 makes steps: t = 1 to 59 has power 100, t = 60 to 119 has 125, up
        // to 175 for t = 180 to 239, and 200 at t = 240; heart rate goes from 110 to 150 in the
        // same steps.
        List<HistoryRecord.Sample> steps = samples(240);
        for (HistoryRecord.Sample sample : steps) {
            sample.setPower(100 + 25 * (sample.getTime() / 60));
            sample.setHeartRate(110 + 10 * (sample.getTime() / 60));
        }
        helper.createSamplesBatch(steps, test.getId());

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        Bundle open = HistoryController.Events.make(1);
        // The record is read back from the database, so it carries the id the samples were stored
        // under.
        open.putParcelable(HistoryController.Keys.RECORD, helper.getAllHistoryRecords(me.getId()).get(0));
        activity.handleEvent(open);
        StubWs.await(() -> activity.findViewById(R.id.stats_button) != null);
        activity.findViewById(R.id.stats_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.chart_anchor_point) != null);

        GraphicalView chart = (GraphicalView) ((ViewGroup) activity.findViewById(R.id.chart_anchor_point)).getChildAt(0);
        XYSeries data = chart.getDataset().getSeriesAt(0);
        assertTrue(data.getItemCount() > 1);
        // The chart must be a scatter chart whose last point's heart rate is above its first.
        assertEquals(ScatterChart.TYPE, chart.getChartType(0));
        assertTrue("heart rate rises with power", data.getY(data.getItemCount() - 1) > data.getY(0));
    }

    @Test
    public void aPedalingAnalysisListsItsStrokesAndShowsEachWithItsCharts() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        HistoryRecord analysis = ride("Pedaling", 1700000000000L);
        analysis.setType(7);
        helper.createHistoryRecord(analysis, me.getId());
        for (int i = 1; i <= 2; i++) {
            PedalingPackageData stroke = new PedalingPackageData();
            stroke.setIndex(i);
            stroke.setCadence(80 + i);
            stroke.setDate(new Date(1700000000000L + i * 1000));
            int[] powers = new int[36];
            for (int k = 0; k < powers.length; k++) {
                // Each stroke's 36 powers rise by its index: 100 + k for stroke 1 and 100 + 2k for
                // stroke 2; cadences are 81 and 82.
                powers[k] = 100 + k * i;
            }
            stroke.setPowers(powers);
            helper.createPedalingPackageData(stroke, analysis.getId());
        }

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        Bundle open = HistoryController.Events.make(1);
        open.putParcelable(HistoryController.Keys.RECORD, helper.getAllHistoryRecords(me.getId()).get(0));
        activity.handleEvent(open);
        StubWs.await(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);

        // Event code 12 with index 0 opens the first stroke, and the stroke view must exist before
        // stats are asked for.
        Bundle first = HistoryController.Events.make(12);
        first.putInt(HistoryController.Keys.INDEX, 0);
        activity.handleEvent(first);
        StubWs.await(() -> activity.findViewById(R.id.stroke_value) != null);
        activity.findViewById(R.id.stats_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.pager) != null);
        // Next moves from index 0 to 1, which the stroke label shows as "#2", the index plus one.
        activity.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getCurrentPedalStrokeIndex());
        assertEquals("#2", ((TextView) activity.findViewById(R.id.stroke_value)).getText().toString());
    }

    /** Opens the record's detail from the list. */
    private HistoryControllerActivity openDetail(HistoryRecord record) throws Exception {
        // The caller must have stored exactly one record, since the wait below is for a history of
        // size 1.
        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        Bundle open = HistoryController.Events.make(1);
        open.putParcelable(HistoryController.Keys.RECORD, record);
        activity.handleEvent(open);
        // The fragment must be resumed and not only added, so callers can call it or send it
        // further events at once.
        StubWs.await(() -> detail(activity) != null && detail(activity).isResumed());
        return activity;
    }

    private static HistoryDetailFragment detail(HistoryControllerActivity activity) {
        // Returns null while the fragment manager holds no HistoryDetailFragment, which the wait
        // in openDetail relies on.
        return (HistoryDetailFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HistoryDetailFragment).findFirst().orElse(null);
    }

    @Test
    public void aTrainingTestGeneratesItsProgramsFromTheTemplates() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        HistoryRecord test = ride("Training test", 1700000000000L);
        test.setType(5);
        // The weight and the initial and critical power and heart-rate values are set on the
        // record before it is stored and its detail opened.
        test.setWeight(70);
        test.setInitialPower(100);
        test.setInitialHeartRate(100);
        test.setCriticalPower(210);
        test.setCriticalHeartRate(160);
        helper.createHistoryRecord(test, me.getId());
        helper.createSamplesBatch(samples(10), test.getId());
        HistoryControllerActivity activity = openDetail(helper.getAllHistoryRecords(me.getId()).get(0));

        // the rider picks the plan in the detail's generate dialog
        detail(activity).onGeneratedTrainingSelected(0, "MY PLAN");
        // the task writes the programs one by one: its end is awaited
        StubWs.await(() -> !ProgramHelper.getInstance(context).getByFolder(me.getId(), "MY PLAN").isEmpty()
                && activity.getSupportFragmentManager().getFragments().stream()
                        .noneMatch(f -> f instanceof GenerateTrainingTaskFragment && ((GenerateTrainingTaskFragment) f).isPending()));
        // Read again after the wait, so the list holds every program the task wrote.
        List<Program> plan = ProgramHelper.getInstance(context).getByFolder(me.getId(), "MY PLAN");
        // At least one program named "1W1D" must have a positive length.
        assertTrue(plan.stream().anyMatch(p -> p.getName().equals("1W1D") && p.getTotalMinutes() > 0));
        // and the programs list holds them
        assertEquals(plan.size(), ProgramHelper.getInstance(context).getAllPrograms(me.getId()).stream()
                .filter(p -> "MY PLAN".equals(p.getFolder())).count());
    }

    @Test
    public void aTrainingSharedToTrainingPeaksReachesTheSiteAsTcx() throws Exception {
        // The server is closed by try-with-resources, and the finally block removes the property
        // that pointed the app at it.
        try (SportsSitesServer sites = new SportsSitesServer()) {
            sites.addAccount("rider@example.com", "s3cret");
            // The system property sends the app's upload to the local server instead of the public
            // site.
            System.setProperty("myetraining.trainingpeaks.url", sites.url(SportsSitesServer.TRAINING_PEAKS));
            HistoryHelper helper = HistoryHelper.getInstance(context);
            helper.createHistoryRecord(ride("Local ride", 1700000000000L), me.getId());
            HistoryRecord record = helper.getAllHistoryRecords(me.getId()).get(0);
            helper.createSamplesBatch(samples(10), record.getId());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            HistoryControllerActivity activity = openDetail(record);

            Bundle share = HistoryController.Events.make(7);
            // Export type 4 starts the upload; with no token stored, the site's login page is
            // loaded in tw_webview first.
            share.putInt(HistoryController.Keys.EXPORT_TYPE, 4);
            activity.handleEvent(share);
            // not linked yet: the site's login page opens in the screen's browser
            WebView browser = activity.findViewById(R.id.tw_webview);
            StubWs.await(() -> shadowOf(browser).getLastLoadedUrl() != null);
            // The login is completed outside the WebView, and the redirect it returns is passed to
            // the WebView's client as if the browser followed it.
            String redirect = SocialSharingTest.browserLogin(shadowOf(browser).getLastLoadedUrl(), "s3cret");
            shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, redirect);

            StubWs.await(() -> sites.uploads(SportsSitesServer.TRAINING_PEAKS).size() == 1);
            String tcx = new String(sites.uploads(SportsSitesServer.TRAINING_PEAKS).get(0).data, StandardCharsets.UTF_8);
            assertTrue(tcx.contains("TrainingCenterDatabase"));
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one
            // equals the ten trackpoints, one for each sample.
            assertEquals(10, tcx.split("<Trackpoint>", -1).length - 1);
            // After the upload, the access token from the login is saved on the stored user.
            assertTrue(UserHelper.getInstance(context).getUser(me.getId()).getTrainingPeaksAccessToken() != null);
        } finally {
            System.clearProperty("myetraining.trainingpeaks.url");
        }
    }
}
