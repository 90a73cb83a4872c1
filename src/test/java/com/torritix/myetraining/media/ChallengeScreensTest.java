/*
 * Drives ChallengeControllerActivity and a history screen under Robolectric against StubWs, with a
 * signed-in rider, me, and a second rider, rival. Challenges are set up directly through WsFacade
 * (launchAtMe has rival challenge me), and then the screens are built. Each check polls with
 * StubWs.await until asynchronous loads reach the activity's getChallenges, getRankings or views.
 * Rows are found by measuring and laying out a RecyclerView by hand so that it creates its
 * children. Answers are checked on the screen and also on the web service or in ChallengeHelper's
 * database.
 */
package com.torritix.myetraining.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.ChallengeSearchCriteria;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.ChallengeUploadService;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeController;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Challenges: the received list, its counts and filter, accepting and refusing, launching, the ranking, the new-challenge banner. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest {

    private Context context;
    /**
     * This is the rider signed in through MediaRider, whose challenges the screens list.
     */
    private User me;
    /**
     * This is the second rider, named Bob, who launches launchAtMe's challenges and is picked in
     * pickRideAndBob.
     */
    private User rival;

    @Before
    public void setUp() throws Exception {
        // The web service starts before the riders are created and stops after each test.
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        me = MediaRider.signIn(context, "me@example.com");
        rival = MediaRider.remote(context, "rival@example.com", "Bob");
    }

    @After
    public void tearDown() {
        StubWs.stop();
    }

    private void launchAtMe() throws Exception {
        Challenge challenge = new Challenge();
        // The challenged rider is me, and rival launches it. The challenger result of 300 is the
        // figure the ranking test sets its result of 250 under.
        challenge.setUserWsId(me.getWsId());
        challenge.setTrainerCode(2);
        challenge.setRealvideoWsId(1);
        challenge.setChallengerResult(300);
        WsFacade.getInstance(context).launchChallenge(challenge, rival);
    }

    /**
     * Lays the list out at 480 x 4000 px so it binds rows, then returns the index-th child that
     * has an Accept button. Children without one are skipped.
     */
    private View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The pre-increment moves found to 0 on the first match, so index 0 is the first such
            // row. Because of the short-circuit, only matching children are counted.
            if (child.findViewById(R.id.accept_button) != null && ++found == index) {
                return child;
            }
        }
        // This is reached when fewer than index + 1 matching rows fit in the laid-out height.
        throw new AssertionError("no row " + index);
    }

    private void confirm(View button) {
        button.performClick();
        // Idling lets the confirmation dialog that the click opens appear before its OK button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void receivedChallengesAreListedThenAcceptedAndRefused() throws Exception {
        // Two challenges from rival, so the list and the answers each have two entries.
        launchAtMe();
        launchAtMe();
        // the start's alignment keeps the received challenges in the app's database too
        ServiceController<ChallengeUploadService> align = Robolectric.buildService(ChallengeUploadService.class,
                new Intent(context, ChallengeUploadService.class).setAction(Constants.Actions.ALIGN_CHALLENGES))
                .create().startCommand(0, 1);
        // Waits until both challenges are in the app's database for me, then destroys the service.
        StubWs.await(() -> ChallengeHelper.getInstance(context).findAll(me.getId()).size() == 2);
        align.destroy();
        // The extra opens the received challenges instead of the default tab.
        Intent intent = new Intent(context, ChallengeControllerActivity.class)
                .putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class, intent).setup().get();
        // The list loads asynchronously, and await polls until both challenges are in.
        StubWs.await(() -> activity.getChallenges().size() == 2);

        RecyclerView list = activity.findViewById(R.id.challenge_recycler);
        View first = row(list, 0);
        assertEquals("Bob Lee", ((TextView) first.findViewById(R.id.user_name_view)).getText().toString());
        // An unanswered row shows both buttons.
        assertTrue(first.findViewById(R.id.accept_button).isShown() && first.findViewById(R.id.reject_button).isShown());

        confirm(first.findViewById(R.id.accept_button));
        WsFacade ws = WsFacade.getInstance(context);
        // This holds once some listed challenge has isRefused FALSE, meaning the activity has
        // taken in the accept.
        StubWs.await(() -> answered(activity, false));
        // Row 1 is the other challenge, which is refused this time.
        confirm(row(list, 1).findViewById(R.id.reject_button));
        StubWs.await(() -> answered(activity, true));

        // answers sorts false before true, so this holds whatever order the web service returns
        // the challenges in.
        assertEquals(Arrays.asList(false, true), answers(ws));

        // opened again, the list shows both answered: no Accept / Reject
        ChallengeControllerActivity again = Robolectric.buildActivity(ChallengeControllerActivity.class, intent).setup().get();
        StubWs.await(() -> again.getChallenges().size() == 2);
        RecyclerView relisted = again.findViewById(R.id.challenge_recycler);
        for (int i = 0; i < 2; i++) {
            assertNoButtons(row(relisted, i));
        }
    }

    @Test
    public void theHeaderCountsTheChallengesAndTheFilterKeepsOneType() throws Exception {
        launchAtMe();
        // A program challenge with id p1 and no video id, alongside launchAtMe's challenge with
        // video id 1.
        Challenge program = new Challenge();
        program.setUserWsId(me.getWsId());
        program.setTrainerCode(2);
        program.setProgramWsId("p1");
        program.setChallengerResult(5000);
        WsFacade.getInstance(context).launchChallenge(program, rival);

        Intent intent = new Intent(context, ChallengeControllerActivity.class)
                .putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class, intent).setup().get();
        StubWs.await(() -> activity.getChallenges().size() == 2);
        RecyclerView list = activity.findViewById(R.id.challenge_recycler);
        // Forces a layout of the list before its counts are awaited.
        row(list, 0);
        StubWs.await(() -> activity.findViewById(R.id.total_view) != null
                && "2".contentEquals(((TextView) activity.findViewById(R.id.total_view)).getText()));
        // Both challenges are still unanswered, so pending equals the total.
        assertEquals("2", ((TextView) activity.findViewById(R.id.pending_view)).getText().toString());

        Bundle filter = ChallengeController.Events.make(ChallengeController.Events.FILTER_REQUESTED);
        // Type 1 leaves one challenge, the one with video id 1 from launchAtMe.
        filter.putParcelable(ChallengeController.Keys.CRITERIA, new ChallengeSearchCriteria.Builder().withType(1).create());
        activity.handleEvent(filter);
        StubWs.await(() -> activity.getChallenges().size() == 1);
        assertEquals(1, activity.getChallenges().get(0).getRealvideoWsId());
    }

    @Test
    public void aRideIsLaunchedAtAPublicUserPickedFromTheList() throws Exception {
        // Built without the extra, the activity opens on its Launched tab.
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class).setup().get();
        // Starting the flow opens the ride picker that pickRideAndBob answers.
        activity.handleEvent(ChallengeController.Events.make(ChallengeController.Events.CHALLENGE_FLOW_STARTED));
        pickRideAndBob(activity);

        WsFacade ws = WsFacade.getInstance(context);
        // received reads rival's received challenges, so this is the one me has just launched.
        StubWs.await(() -> received(ws).size() == 1);
        Challenge launched = received(ws).get(0);
        assertEquals(1, launched.getRealvideoWsId());
        // 300 is the picked ride's duration.
        assertEquals(300, launched.getChallengerResult());
        // back on the Launched tab, the row names the challenged rider
        StubWs.await(() -> activity.getChallenges().size() == 1);
        View row = row(activity.findViewById(R.id.challenge_recycler), 0);
        assertEquals("Bob Lee", ((TextView) row.findViewById(R.id.user_name_view)).getText().toString());
        assertNoButtons(row);
    }

    @Test
    public void theLaunchedTabChosenOverTheReceivedStartStaysAfterALaunch() throws Exception {
        Intent intent = new Intent(context, ChallengeControllerActivity.class)
                .putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class, intent).setup().get();
        // first_button selects the Launched tab, and the next click starts the challenge flow and
        // its ride picker.
        activity.findViewById(R.id.first_button).performClick();
        activity.findViewById(R.id.today_i_want_to_challenge_button).performClick();
        pickRideAndBob(activity);

        // back on the list: Launched is still the highlighted tab, and its row has no Accept / Reject
        StubWs.await(() -> activity.findViewById(R.id.first_button) != null);
        // The highlighted tab's background is met_red.
        assertEquals("Launched highlighted", context.getColor(R.color.met_red), ((ColorDrawable) activity.findViewById(R.id.first_button).getBackground()).getColor());
        StubWs.await(() -> activity.getChallenges().size() == 1);
        assertNoButtons(row(activity.findViewById(R.id.challenge_recycler), 0));
    }

    /** From the ride picker's start: a video ride is picked, then Bob from the public users, and OK launches. */
    private void pickRideAndBob(ChallengeControllerActivity activity) throws Exception {
        // This is the ride picker the flow started; its result is delivered straight to the
        // activity.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        HistoryRecord ride = new HistoryRecord();
        ride.setType(6);
        // The video id 1 and duration 300 become the launched challenge's video id and challenger
        // result.
        ride.setRealVideoWsId(1);
        ride.setDuration(300);
        ride.setTrainerCode(2);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Constants.Extras.HISTORY_RECORD, ride));

        // The public users load asynchronously into user_recycler.
        StubWs.await(() -> activity.findViewById(R.id.user_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.user_recycler)).getAdapter().getItemCount() > 0);
        RecyclerView users = activity.findViewById(R.id.user_recycler);
        users.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 480, 2000);
        // Bob is expected to be the first listed user.
        View bob = users.getChildAt(0);
        assertEquals("Bob Lee", ((TextView) bob.findViewById(R.id.user_name_view)).getText().toString());
        bob.performClick();
        // Idling shows the confirmation dialog, and its OK button launches the challenge.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theRankingChartsEachRidersWinsAndLosses() throws Exception {
        launchAtMe();
        WsFacade ws = WsFacade.getInstance(context);
        // me accepts the first of its received challenges, then uploads a won result.
        Challenge mine = ws.getReceivedChallenges(0, 10, false, me).get(0);
        ws.acceptChallenge(mine, me);
        // a video ride under the challenger's 300 s: the app's rule makes it won
        mine.setResult(250);
        mine.setWon(true);
        ws.uploadChallengeResult(mine, me);

        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class).setup().get();
        // third_button opens the ranking.
        StubWs.await(() -> activity.findViewById(R.id.third_button) != null);
        activity.findViewById(R.id.third_button).performClick();
        RecyclerView list = activity.findViewById(R.id.challenge_recycler);
        List<String> rows = new ArrayList<>();
        StubWs.await(() -> {
            // The list is cleared on each poll so that rows from earlier passes don't pile up.
            rows.clear();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Only ranking rows have a chart view.
                if (row.findViewById(R.id.chart_view) != null) {
                    rows.add(((TextView) row.findViewById(R.id.user_name_view)).getText() + " "
                            + ((TextView) row.findViewById(R.id.won_label)).getText() + " "
                            + ((TextView) row.findViewById(R.id.lost_label)).getText());
                }
            }
            return rows.size() == 2;
        });
        // The rider with one win comes first, ahead of Bob with none.
        assertEquals("Ann Lee Won: 1 Lost: 0", rows.get(0));
        assertEquals("Bob Lee Won: 0 Lost: 0", rows.get(1));
    }

    @Test
    public void theRankingLoadsItsNextPageNearItsEnd() throws Exception {
        WsFacade ws = WsFacade.getInstance(context);
        for (int i = 0; i < 30; i++) {   // 32 riders: three pages of 10 first, the fourth near the end
            ws.register("Rider" + i, "Lee", "rider" + i + "@example.com", MediaRider.PASSWORD, null);
        }
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class).setup().get();
        StubWs.await(() -> activity.findViewById(R.id.third_button) != null);
        activity.findViewById(R.id.third_button).performClick();
        RecyclerView list = activity.findViewById(R.id.challenge_recycler);
        StubWs.await(() -> {
            // Scrolling to the last item on each poll lets the list ask for its next page, and the
            // layout makes the scroll take effect.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return activity.getRankings().size() == 32;
        });
    }

    @Test
    public void aChallengeAcceptedWhileAnotherListShowsIsKeptInTheAppsDatabase() throws Exception {
        launchAtMe();
        Challenge mine = WsFacade.getInstance(context).getReceivedChallenges(0, 10, false, me).get(0);
        ChallengeControllerActivity activity = Robolectric.buildActivity(ChallengeControllerActivity.class).setup().get();  // Launched tab
        Bundle accept = ChallengeController.Events.make(ChallengeController.Events.CHALLENGE_ACCEPTED);
        accept.putParcelable(ChallengeController.Keys.CHALLENGE, mine);
        // The accept arrives as an event while the Launched tab is showing, not from a row of the
        // received list.
        activity.handleEvent(accept);
        ChallengeHelper helper = ChallengeHelper.getInstance(context);
        StubWs.await(() -> helper.findByWsId(mine.getWsId(), me.getId()) != null);
        // The expected value is Boolean.FALSE, so a stored null (no answer) fails too.
        assertEquals(Boolean.FALSE, helper.findByWsId(mine.getWsId(), me.getId()).isRefused());
    }

    @Test
    public void aNewChallengeNotificationShowsOverAnotherScreenAndGoesAway() throws Exception {
        HistoryControllerActivity activity = Robolectric.buildActivity(HistoryControllerActivity.class).setup().get();
        // LocalBroadcastManager delivers through the main looper, hence the idle before the banner
        // is read.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.Actions.CHALLENGE_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        View banner = activity.findViewById(R.id.challenge_notification_main_layout);
        // it says what it is, and a tap opens the received challenges
        ArrayList<View> words = new ArrayList<>();
        banner.findViewsWithText(words, context.getString(R.string.message_checkout_challenges), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        banner.performClick();
        // The tap opens the challenge list on its received tab.
        assertTrue(shadowOf(activity).getNextStartedActivity()
                .getBooleanExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, false));

        // Three seconds on the paused clock let the banner's timed removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.findViewById(R.id.challenge_notification_main_layout));
    }

    private static void assertNoButtons(View row) {
        // Both buttons must exist in the row; the check is that neither is visible.
        assertFalse(row.findViewById(R.id.accept_button).isShown() || row.findViewById(R.id.reject_button).isShown());
    }

    /** The app has taken the web service's answer: a listed challenge is refused, or accepted. */
    private static boolean answered(ChallengeControllerActivity activity, boolean refused) {
        // An unanswered challenge's isRefused of null never equals either value.
        return activity.getChallenges().stream().anyMatch(c -> Boolean.valueOf(refused).equals(c.isRefused()));
    }

    private List<Challenge> received(WsFacade ws) {
        try {
            // Reads rival's received challenges. Checked exceptions are turned into AssertionError
            // so this can run inside await predicates.
            return ws.getReceivedChallenges(0, 10, false, rival);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The received challenges' answers on the web service (null: none yet), accepted first. */
    private List<Boolean> answers(WsFacade ws) {
        try {
            List<Boolean> answers = new ArrayList<>();
            for (Challenge challenge : ws.getReceivedChallenges(0, 10, false, me)) {
                // The value is null where a challenge is not answered yet.
                answers.add(challenge.isRefused());
            }
            // nullsLast with natural order sorts false, then true, then nulls.
            answers.sort(Comparator.nullsLast(Comparator.naturalOrder()));
            return answers;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
