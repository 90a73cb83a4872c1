package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Real videos: the list and its filter, the detail with its comments, commenting and rating. */
@RunWith(RobolectricTestRunner.class)
public class RealVideoScreensTest {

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

    /** The titles the video list shows. */
    private static List<String> titles(RealVideoControllerActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        if (list == null) {
            return titles;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void listShowsTheServiceVideosFilteredAndTheDetailTakesCommentsAndRates() throws Exception {
        Intent intent = new Intent(context, RealVideoControllerActivity.class)
                .putExtra(Constants.Extras.FILTER_CRITERIA, RealVideoSearchCriteria.fromVideoSection(1));
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class, intent).setup().get();
        StubWs.await(() -> titles(activity).size() == 2);
        assertEquals(List.of("Lakeside climb", "Coast road"), titles(activity));

        Bundle filter = RealVideoController.Events.make(RealVideoController.Events.FILTER_REQUESTED);
        filter.putParcelable(RealVideoController.Keys.CRITERIA, RealVideoSearchCriteria.fromVideoSection(0));
        activity.handleEvent(filter);
        StubWs.await(() -> titles(activity).equals(List.of("Coast road")));

        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, me);
        Bundle detail = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
        detail.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);
        activity.handleEvent(detail);
        StubWs.await(() -> activity.findViewById(R.id.rate_button) != null);

        RealVideo.Comment comment = new RealVideo.Comment();
        comment.setRate(3);
        comment.setText("Nice climb");
        activity.onRatingAdded(comment);
        StubWs.await(() -> !activity.getComments().isEmpty());
        List<String> texts = new ArrayList<>();
        int rate = 0;
        for (RealVideo.Comment c : activity.getComments()) {
            texts.add(c.getText());
            rate = Math.max(rate, c.getRate());
        }
        assertTrue(texts.toString(), texts.contains("Nice climb"));
        assertEquals(3, rate);
    }

    @Test
    public void aVideoIsDownloadedInTheChosenResolution() throws Exception {
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class).setup().get();
        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, me);
        Bundle detail = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
        detail.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);
        activity.handleEvent(detail);
        StubWs.await(() -> activity.findViewById(R.id.resolution_medium_button) != null);
        activity.findViewById(R.id.resolution_medium_button).performClick();

        // the detail starts the download service with the video (other starts only resume downloads)
        Intent[] start = new Intent[1];
        StubWs.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            start[0] = next != null && next.hasExtra(Constants.Extras.REALVIDEO) ? next : start[0];
            return start[0] != null;
        });
        Robolectric.buildService(RealVideoDownloadService.class, start[0]).create().startCommand(0, 1);
        StubWs.await(() -> RealVideoHelper.getInstance(context).isExisting(1, me.getId()));
        RealVideo stored = RealVideoHelper.getInstance(context).getRealVideo(RealVideoHelper.getInstance(context).getRealVideoId(1, me.getId()));
        assertEquals("medium", stored.getResolution());
        File file = Utils.getInstance(context).getRealVideoOutputFile(stored, null);
        StubWs.await(() -> file.length() == 1536);
    }
}
