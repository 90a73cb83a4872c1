/*
 * Starts the web service stub and signs in a rider before each test. Each test then builds one
 * screen and checks that what another screen, a dialog, a broadcast or an event hands it makes it
 * act: a detail fragment opens, a help fragment closes, a service or activity is started, a
 * fragment appears, or comments survive a recreation. Results are asserted after StubWs.await,
 * given either a condition on them or one that is already true. StubWs.stop in tearDown ends the
 * stub after every test.
 */
package com.torritix.myetraining.wiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.media.MediaRider;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.RegistrationIntentService;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.maps.MapControllerActivity;
import com.torritix.myetraining.v2.premium.CouponFragment;
import com.torritix.myetraining.v2.premium.CouponHelpFragment;
import com.torritix.myetraining.v2.premium.PremiumController;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.ftptest.FtpTestControllerActivity;
import com.torritix.myetraining.v3.realvideo.VideoDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Parts handed from one screen or service to another: the receiving side acts on what is sent. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {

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

    @Test
    public void theVideoScreenOpensTheDetailAChallengeAsksFor() throws Exception {
        // Video 1 comes from the stub through WsFacade and is the object a challenge would put in
        // the intent.
        RealVideo video = WsFacade.getInstance(context).downloadVideoDetails(1, me);
        // as the challenge screen asks for it
        Intent intent = new Intent(context, RealVideoControllerActivity.class)
                .setAction(RealVideoControllerActivity.ACTION_OPEN_DETAIL)
                .putExtra(Constants.Extras.REALVIDEO, video);
        // The assert message prints the fragment found, so a failure shows what opened instead.
        RealVideoControllerActivity activity = Robolectric.buildActivity(RealVideoControllerActivity.class, intent).setup().get();
        StubWs.await(() -> true);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(content), content instanceof VideoDetailFragment);
    }

    @Test
    public void aTapOnTheCouponHelpDismissesIt() throws Exception {
        // Tags are built from the activity class, so the MAIN and HELP lookups match the tags of
        // the screen's fragments.
        KeyCreator tags = KeyCreator.forClass(PremiumControllerActivity.class);
        PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        // Waits for the coupon button before clicking it, then for a CouponFragment under MAIN.
        StubWs.await(() -> activity.findViewById(R.id.coupon_button) != null);
        activity.findViewById(R.id.coupon_button).performClick();
        StubWs.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tags.tag("MAIN")) instanceof CouponFragment);
        // The help request is handed in as an event instead of a tap, and the help fragment must
        // then be found under HELP.
        activity.handleEvent(PremiumController.Events.make(PremiumController.Events.HELP_REQUESTED));
        StubWs.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tags.tag("HELP")) instanceof CouponHelpFragment);

        activity.findViewById(R.id.help_main_layout).performClick();
        StubWs.await(() -> true);
        // After the tap on the help layout, nothing that is a CouponHelpFragment remains under
        // HELP.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(tags.tag("HELP")) instanceof CouponHelpFragment);
    }

    @Test
    public void theDashboardStartsThePushRegistration() throws Exception {
        Robolectric.buildActivity(DashboardControllerActivity.class).setup().get();
        boolean started = false;
        Intent next;
        // Each getNextStartedService call takes the next started intent off the shadow's queue
        // until null, so the loop sees every service started while the dashboard was set up.
        // started stays true once any of them was the registration service.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started |= RegistrationIntentService.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void thePurchaseAskedOnAnExpiredTrialOpensPremium() throws Exception {
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        // The dialog is shown on the FTP test screen with the text "expired". Its positive button
        // must start PremiumControllerActivity and finish the FTP test screen.
        TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment("expired")
                .show(activity.getSupportFragmentManager(), "renewal");
        StubWs.await(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubWs.await(() -> true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumControllerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMapRiddenToTheEndOffersAChallengeOnceItsHistoryIsUploaded() throws Exception {
        MapControllerActivity activity = Robolectric.buildActivity(MapControllerActivity.class).setup().get();
        // the screen's record at the end of a ride over the whole map
        HistoryRecord record = new HistoryRecord();
        record.setChallengeEnabled(true);
        // The private record field is set by reflection to the very object sent in the broadcast,
        // with challenge enabled, as at the end of a ride over the whole map.
        Field field = MapControllerActivity.class.getDeclaredField("record");
        field.setAccessible(true);
        field.set(activity, record);
        Intent uploaded = new Intent(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING);
        uploaded.putExtra(Constants.Extras.HISTORY_RECORD, record);
        // The upload broadcast goes through LocalBroadcastManager, after which the offer must be a
        // fragment under the CHALLENGE_AFTER_TRAINING tag.
        LocalBroadcastManager.getInstance(context).sendBroadcast(uploaded);
        StubWs.await(() -> true);
        String tag = KeyCreator.forClass(MapControllerActivity.class).tag("CHALLENGE_AFTER_TRAINING");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    @Test
    public void aTapOnTheChallengeNotificationOverAMapOpensTheReceivedChallenges() throws Exception {
        MapControllerActivity activity = Robolectric.buildActivity(MapControllerActivity.class).setup().get();
        // The broadcast shows a notification layout over the map, and tapping it must start
        // ChallengeControllerActivity.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.Actions.CHALLENGE_NOTIFICATION));
        StubWs.await(() -> activity.findViewById(R.id.challenge_notification_main_layout) != null);
        activity.findViewById(R.id.challenge_notification_main_layout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChallengeControllerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theVideoCommentsOutliveARecreation() throws Exception {
        // The ActivityController is kept so recreate() can be called; get() then returns the
        // recreated activity.
        ActivityController<RealVideoControllerActivity> controller = Robolectric.buildActivity(RealVideoControllerActivity.class).setup();
        Bundle detail = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
        detail.putParcelable(RealVideoController.Keys.REAL_VIDEO, WsFacade.getInstance(context).downloadVideoDetails(1, me));
        controller.get().handleEvent(detail);
        StubWs.await(() -> controller.get().findViewById(R.id.rate_button) != null);
        RealVideo.Comment comment = new RealVideo.Comment();
        comment.setRate(3);
        comment.setText("Nice climb");
        // The rating is added as the rate screen would add it. The count shown is taken once the
        // comments list is no longer empty.
        controller.get().onRatingAdded(comment);
        StubWs.await(() -> !controller.get().getComments().isEmpty());
        int shown = controller.get().getComments().size();

        controller.recreate();
        // The same count after recreate means the comments were kept across it.
        assertEquals(shown, controller.get().getComments().size());
    }
}
