package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.history.HistoryController;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** History: the list of local and web service trainings, the detail's charts, export and delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    private Context context;
    private User me;

    @Before
    public void setUp() throws Exception {
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        me = MediaRider.signIn(context, "me@example.com");
    }

    @After
    public void tearDown() {
        StubWs.stop();
    }

    private static HistoryRecord ride(String title, long date) {
        HistoryRecord record = new HistoryRecord();
        record.setTitle(title);
        record.setType(1);
        record.setDate(new Date(date));
        record.setDuration(120);
        record.setDistance(1.5);
        return record;
    }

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
        titles.sort(null);
        return titles;
    }

    /** The training rows the list shows. */
    private static int rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += list.getChildAt(i).findViewById(R.id.name_value) != null ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void listShowsLocalAndWebServiceTrainingsAndDeleteRemovesOneFromBoth() throws Exception {
        HistoryHelper.getInstance(context).createHistoryRecord(ride("Local ride", 1700000000000L), me.getId());
        String wsId = WsFacade.getInstance(context).uploadHistory(ride("Remote ride", 1700000600000L), samples(3), null, null, me);

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 2);
        assertEquals(List.of("Local ride", "Remote ride"), titles(activity));
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        assertEquals(2, rows(list));

        HistoryRecord remote = HistoryHelper.getInstance(context).getHistoryRecord(wsId);
        Bundle delete = HistoryController.Events.make(2);
        delete.putParcelable(HistoryController.Keys.RECORD, remote);
        activity.handleEvent(delete);
        StubWs.await(() -> HistoryHelper.getInstance(context).getHistoryRecord(wsId) == null);
        assertEquals(0, WsFacade.getInstance(context).synchronizeHistory(new Date(0), me).size());
        assertEquals(1, rows(list));
    }

    @Test
    public void detailChartsTheSamplesAndTheCsvExportIsSharedAsAFile() throws Exception {
        HistoryHelper helper = HistoryHelper.getInstance(context);
        helper.createHistoryRecord(ride("Local ride", 1700000000000L), me.getId());
        HistoryRecord record = helper.getAllHistoryRecords(me.getId()).get(0);
        helper.createSamplesBatch(samples(10), record.getId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        StubWs.await(() -> activity.getHistory().size() == 1);
        Bundle open = HistoryController.Events.make(1);
        open.putParcelable(HistoryController.Keys.RECORD, record);
        activity.handleEvent(open);
        StubWs.await(() -> activity.findViewById(R.id.stats_button) != null);

        activity.findViewById(R.id.stats_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.power_chart_anchor_point) != null);
        ViewGroup powerChart = activity.findViewById(R.id.power_chart_anchor_point);
        GraphicalView chart = (GraphicalView) powerChart.getChildAt(0);
        // one point every fifth sample
        assertEquals(2, chart.getDataset().getSeriesAt(0).getItemCount());
        assertEquals(156.0, chart.getDataset().getSeriesAt(0).getY(1), 0.0);

        Bundle export = HistoryController.Events.make(7);
        export.putInt(HistoryController.Keys.EXPORT_TYPE, 0);
        activity.handleEvent(export);
        StubWs.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torritix.myetraining.provider", file.getAuthority());
        File csv = new File(Utils.getInstance(context).getStorageDir(Environment.DIRECTORY_DOWNLOADS), file.getLastPathSegment());
        assertEquals(11, Files.readAllLines(csv.toPath()).size());
    }
}
