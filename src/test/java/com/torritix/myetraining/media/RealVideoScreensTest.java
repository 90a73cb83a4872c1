/*
 * Exercises RealVideoControllerActivity against the web service stub: the video list and its
 * filters, the detail with its elevation chart, comments and ratings, the star rating dialog,
 * download through RealVideoDownloadService, and a purchase answered by PurchaseActivity. Tests
 * send Bundles to handleEvent or click views, then poll with StubWs.await, since loading,
 * commenting and downloading finish asynchronously. openDetail only sends the detail event, so
 * each caller waits for the view it needs next. setUp starts the stub before MediaRider.signIn,
 * which registers the rider there.
 */
package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PurchaseActivity;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v3.gui.ElevationChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Real videos: the list and its filter, the detail with its comments, commenting and rating, download, buying. */
@RunWith(RobolectricTestRunner.class)
public class RealVideoScreensTest {

    private Context context;
    private User me;

    @Before
    public void setUp() throws Exception {
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        // The signed-in rider; details, ratings and downloads are requested for this user.
        me = MediaRider.signIn(context, "me@example.com");
    }

    @After
    public void tearDown() {
        // Stopped after each test so each setUp starts a fresh stub.
        StubWs.stop();
    }

    /** The titles the video list shows. */
    private static List<String> titles(RealVideoControllerActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // An empty list is returned while the list view is absent, so await predicates can poll
        // before the screen is built.
        if (list == null) {
            return titles;
        }
        // Measuring and laying out at an exact 480 x 4000 binds every row before the titles are
        // read.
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
    public void listShowsTheServiceVideosFilteredAndTheDetailShowsTheVideoAndTakesCommentsAndRates() throws Exception {
        Intent intent = new Intent(context, RealVideoControllerActivity.class)
                .putExtra(Constants.Extras.FILTER_CRITERIA, RealVideoSearchCriteria.fromVideoSection(1));
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class, intent).setup().get();
        StubWs.await(() -> titles(activity).size() == 2);
        assertEquals(List.of("Lakeside climb", "Coast road"), titles(activity));

        Bundle filter = RealVideoController.Events.make(RealVideoController.Events.FILTER_REQUESTED);
        // Section 0 keeps only "Coast road".
        filter.putParcelable(RealVideoController.Keys.CRITERIA, RealVideoSearchCriteria.fromVideoSection(0));
        activity.handleEvent(filter);
        StubWs.await(() -> titles(activity).equals(List.of("Coast road")));

        // The detail is fetched straight from the stub and sent with the DETAIL event.
        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, me);
        Bundle detail = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
        detail.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);
        activity.handleEvent(detail);
        StubWs.await(() -> activity.findViewById(R.id.info_button) != null);
        assertEquals("Lakeside climb", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // the altitude profile, from the route data the detail loads
        ElevationChartView profile = activity.findViewById(R.id.elevation_chart);
        // Reflection reads the chart's private points list, and the wait holds until the route
        // data has filled it.
        Field points = ElevationChartView.class.getDeclaredField("points");
        points.setAccessible(true);
        StubWs.await(() -> {
            try {
                return !((List<?>) points.get(profile)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // drawn with its distance and altitude icons, which decode as images do on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        profile.draw(new Canvas(Bitmap.createBitmap(profile.getWidth(), profile.getHeight(), Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.info_button).performClick();
        StubWs.await(() -> activity.findViewById(R.id.description) != null);
        assertEquals("A short climb along the lake.", ((TextView) activity.findViewById(R.id.description)).getText().toString());

        // another rider's 2 stars without a comment, then my 4 stars with one
        RealVideo.Comment rating = new RealVideo.Comment();
        rating.setRate(2);
        rating.setText("");
        // Another rider rates 2 with empty text; the later assertions show that this rating is not
        // listed as a comment.
        WsFacade.getInstance(context).uploadRating(rating, video, MediaRider.remote(context, "bo@example.com", "Bo"));
        RealVideo.Comment comment = new RealVideo.Comment();
        comment.setRate(4);
        comment.setText("Nice climb");
        activity.onRatingAdded(comment);
        StubWs.await(() -> activity.getComments().stream().anyMatch(c -> "Nice climb".equals(c.getText())));
        assertEquals(1, activity.getComments().size());
        assertEquals(4, activity.getComments().get(0).getRate());
        // The rating shows (2 + 4) / 2 = 3 out of 5, while the list holds only the comment with
        // text.
        assertEquals("3/5", ((TextView) activity.findViewById(R.id.rating)).getText().toString());
    }

    @Test
    public void anEmptyFilterAfterTheScreenTurnsKeepsTheList() throws Exception {
        Intent intent = new Intent(context, RealVideoControllerActivity.class)
                .putExtra(Constants.Extras.FILTER_CRITERIA, RealVideoSearchCriteria.fromVideoSection(1));
        // recreate() rebuilds the activity as after a screen turn; resetting the filter must still
        // show section 1's two videos.
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class, intent).setup().recreate().get();
        activity.handleEvent(RealVideoController.Events.make(RealVideoController.Events.RESET_FILTER_REQUESTED));
        StubWs.await(() -> titles(activity).size() == 2);
    }

    /** The video screen showing the web service's detail of the video. */
    private RealVideoControllerActivity openDetail(long videoId) throws Exception {
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class).setup().get();
        Bundle detail = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
        // The details come from the stub synchronously, but the detail screen fills in later, so
        // callers must await their views.
        detail.putParcelable(RealVideoController.Keys.REAL_VIDEO, WsFacade.getInstance(context).downloadVideoDetails(videoId, me));
        activity.handleEvent(detail);
        return activity;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTouchOnTheMiddleOfTheNthStarRatesN() throws Exception {
        HistoryRecord ride = new HistoryRecord();
        ride.setType(6);
        ride.setRealVideoWsId(1);
        ride.setDate(new Date());
        // A stored ride of type 6 tied to video 1 is created before the detail opens.
        HistoryHelper.getInstance(context).createHistoryRecord(ride, me.getId());
        RealVideoControllerActivity activity = openDetail(1);
        // Rate (it answers once the comments have loaded)
        StubWs.await(() -> {
            View rate = activity.findViewById(R.id.rate_button);
            // The dialog opens only after the comments load, so the rate button is clicked on each
            // poll until a dialog appears.
            if (ShadowDialog.getLatestDialog() == null && rate != null) {
                rate.performClick();
            }
            return ShadowDialog.getLatestDialog() != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View bar = dialog.findViewById(R.id.star_rating_bar);
        int[] stars = {R.id.star0_clip, R.id.star1_clip, R.id.star2_clip, R.id.star3_clip, R.id.star4_clip};
        // The order 1, 2, 4, 5, 3 checks both raising and lowering the rating; it ends on three
        // stars.
        for (int n : new int[] {1, 2, 4, 5, 3}) {
            View star = bar.findViewById(stars[n - 1]);
            // Each touch lands at the star's horizontal center, in the bar's coordinates, one
            // pixel from its top.
            float x = star.getLeft() + star.getWidth() / 2f;
            long down = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, 1, 0));
            for (int i = 0; i < 5; i++) {
                ImageView shown = bar.findViewById(stars[i]);
                // A star drawn full has level 10000; after touching star n, stars 1 to n are full
                // and the rest are at 0.
                assertEquals("touch on star " + n, i < n ? 10000 : 0, shown.getDrawable().getLevel());
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only this rider's rating of 3 exists, so the rating shows 3/5.
        StubWs.await(() -> "3/5".equals(((TextView) activity.findViewById(R.id.rating)).getText().toString()));
    }

    @Test
    public void aVideoIsDownloadedInTheChosenResolution() throws Exception {
        RealVideoControllerActivity activity = openDetail(1);
        StubWs.await(() -> activity.findViewById(R.id.resolution_medium_button) != null);
        activity.findViewById(R.id.resolution_medium_button).performClick();

        // the detail starts the download service with the video (other starts only resume downloads)
        Intent[] start = new Intent[1];
        StubWs.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Started services without the REALVIDEO extra are skipped, and a match already found
            // is kept.
            start[0] = next != null && next.hasExtra(Constants.Extras.REALVIDEO) ? next : start[0];
            return start[0] != null;
        });
        // The service is built and started with the captured Intent, as Robolectric does not run
        // started services itself.
        Robolectric.buildService(RealVideoDownloadService.class, start[0]).create().startCommand(0, 1);
        StubWs.await(() -> RealVideoHelper.getInstance(context).isExisting(1, me.getId()));
        // The local row is looked up by web service id 1 and the rider, and must record the medium
        // resolution.
        RealVideo stored = RealVideoHelper.getInstance(context).getRealVideo(RealVideoHelper.getInstance(context).getRealVideoId(1, me.getId()));
        assertEquals("medium", stored.getResolution());
        File file = Utils.getInstance(context).getRealVideoOutputFile(stored, null);
        // The wait holds until the downloaded output file reaches 1536 bytes.
        StubWs.await(() -> file.length() == 1536);
    }

    @Test
    public void buyingAVideoGoesThroughTheStoreAndStaysUnpaid() throws Exception {
        // The licence and address fields are set on the rider, then saved both locally and on the
        // stub.
        me.setLicence("subscription");
        me.setAddress("Via Roma 1");
        me.setCity("Rome");
        me.setCountryCode("IT");
        me.setProvince("RM");
        me.setZipCode("00100");
        UserHelper.getInstance(context).updateUser(me);
        WsFacade.getInstance(context).updateUserData(me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        RealVideoControllerActivity activity = openDetail(2);
        StubWs.await(() -> activity.findViewById(R.id.resolution_high_button) != null);
        activity.findViewById(R.id.resolution_high_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the store's purchase screen answers; nothing was paid
        StubWs.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase screen is created with the started Intent, and its result code and Intent
        // are returned to the detail as the store's answer.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The stub must still report video 2 as not purchased.
        assertFalse(WsFacade.getInstance(context).downloadVideoDetails(2, me).isPurchased());
        // Every remaining started service is drained, and none may carry a video to download.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse("no download starts", service.hasExtra(Constants.Extras.REALVIDEO));
        }
    }
}
