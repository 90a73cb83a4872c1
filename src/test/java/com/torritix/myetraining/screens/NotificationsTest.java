/*
 * Shows tips, the rating prompt and badge notifications over a bare FragmentActivity with a
 * content_frame. It checks what each leaves in the fragment manager and in shared preferences.
 * Before each test the LocalBroadcastManager singleton is cleared by reflection and TipManager is
 * initialised again. Tests that rely on process-wide collections (the tips shown this session and
 * the waiting badge queue) clear those by reflection as well. Each action is followed by idling
 * the main looper, so fragment transactions and posted messages run before the checks.
 */
package com.torritix.myetraining.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v3.apprating.AppRateHelper;
import com.torritix.myetraining.v3.tips.TipFragment;
import com.torritix.myetraining.v3.tips.TipManager;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tips, the app-rating prompt and the badge notification, shown over a plain activity with the
 * content frame the app's screens have.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * A new process: the local broadcasts start with no receiver left by earlier activities, and
     * the app registers its own again (as MyETraining does at start).
     */
    @Before
    public void freshBroadcasts() throws Exception {
        // Setting the static mInstance to null makes the next getInstance build a new manager with
        // no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Called after the reset, so anything it registers goes to the new LocalBroadcastManager
        // and not the discarded one.
        TipManager.getInstance().init();
    }

    /**
     * The frame gets the content_frame id so fragments added to that container have somewhere to
     * go.
     */
    private FragmentActivity startHost() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
        return activity;
    }

    /**
     * The first TipFragment in the fragment manager, or null if none is attached.
     */
    private Fragment tip(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TipFragment) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tipShowsOncePerSessionAndIsNotShownAgainWhenDismissedForGood() throws Exception {
        // a new session: the manager keeps the tips shown so far for the life of the process
        Field session = TipManager.class.getDeclaredField("shownTips");
        // Without clearing this set, a tip shown by an earlier test would count as already shown.
        session.setAccessible(true);
        ((Set<?>) session.get(TipManager.getInstance())).clear();
        FragmentActivity activity = startHost();
        TipManager.getInstance().showTipWithIndex(TipManager.Tips.PROFILE, activity);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = tip(activity);
        assertNotNull(shown);
        // The shown text is the PROFILE tip's message.
        assertEquals(activity.getString(R.string.message_tips_14),
                ((TextView) shown.getView().findViewById(R.id.text_view)).getText().toString());

        // "do not show again", then close: the tip goes and its count is set to the maximum
        shown.getView().findViewById(R.id.checkbox_container).performClick();
        // Close comes after the checkbox, so the "do not show again" choice is what gets saved.
        shown.getView().findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tip(activity));
        // The count is read from the "tips" preferences under the key the test uses for PROFILE;
        // 10 is the value the closed-for-good tip gets.
        int count = activity.getSharedPreferences("tips", Context.MODE_PRIVATE).getInt("tip_display_count_13", 0);
        assertEquals(10, count);

        // the same session does not show it twice; a tip closed ten times is not shown any more
        TipManager.getInstance().showTipWithIndex(TipManager.Tips.PROFILE, activity);
        // Sets the count under the key the test uses for MAPS to 10 before asking for it. This way
        // MAPS is refused by its count, while PROFILE is refused as already shown this session.
        activity.getSharedPreferences("tips", Context.MODE_PRIVATE).edit().putInt("tip_display_count_5", 10).commit();
        TipManager.getInstance().showTipWithIndex(TipManager.Tips.MAPS, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither of the two calls added a tip.
        assertNull(tip(activity));
    }

    @Test
    public void ratingPromptComesAtTheFifthTrainingAndNotAgainSoon() {
        FragmentActivity activity = startHost();
        // Four successful trainings add no fragment.
        for (int i = 0; i < 4; i++) {
            AppRateHelper.getInstance().addSuccessfulTraining(activity, activity.getSupportFragmentManager());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        AppRateHelper.getInstance().addSuccessfulTraining(activity, activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        // The fifth adds the rating dialog as the first fragment.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof AppRateHelper.AppRateDialogFragment);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // asked today: the next trainings do not ask again
        for (int i = 0; i < 6; i++) {
            // Six more trainings after the prompt, bringing the total to eleven.
            AppRateHelper.getInstance().addSuccessfulTraining(activity, activity.getSupportFragmentManager());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void badgeWonShowsItsNotification() throws Exception {
        // a new process: no badge waiting from an earlier one
        Field queue = BadgeNotificationReceiver.class.getDeclaredField("BADGE_QUEUE");
        // The static queue is cleared through reflection because it outlives any one activity.
        queue.setAccessible(true);
        ((Collection<?>) queue.get(null)).clear();
        FragmentActivity activity = startHost();
        BadgeNotificationReceiver receiver = new BadgeNotificationReceiver(activity);
        // Registered before the broadcast is sent, so the receiver gets it.
        receiver.register();
        Badge badge = new Badge();
        badge.setWsId(7);
        // The name and description are JSON maps from language to text; the title shows the "en"
        // entry.
        badge.setName("{\"en\":\"Climber\"}");
        badge.setDescription("{\"en\":\"Ride 1000 m up\"}");
        Intent intent = new Intent(Constants.Actions.BADGE_WON);
        intent.putExtra(Constants.Extras.BADGE, badge);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        TextView title = dialog.getDialog().findViewById(R.id.title_view);
        assertEquals("Climber", title.getText().toString());
        // Unregisters so the receiver does not stay on the broadcast manager after the test.
        receiver.unregister();
    }

    @Test
    public void rateNowWithoutAStoreAppLeavesTheAppRunning() {
        // With checkActivities on, Robolectric throws when startActivity finds no matching
        // activity, which stands for a device without a store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FragmentActivity activity = startHost();
        for (int i = 0; i < 5; i++) {
            AppRateHelper.getInstance().addSuccessfulTraining(activity, activity.getSupportFragmentManager());
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        // Rate now tries to open the store, and no activity can handle that here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is closed and no exception reached the test.
        assertFalse(dialog.isShowing());
    }
}
