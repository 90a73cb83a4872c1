/*
 * Drives PremiumControllerActivity against StubWs and checks which screen ends up under the MAIN
 * tag. setUp registers a user on StubWs, stores that user locally and makes it the current user,
 * and tearDown stops StubWs. Each test seeds StubWs through its admin routes, builds the activity,
 * and waits with StubWs.await for the screen or dialog it expects before it clicks or asserts. The
 * coupon and purchase paths show their outcome in a dialog tagged COUPON_CONSUME_MESSAGE_DIALOG,
 * which the tests read through its arguments.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PurchaseActivity;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.premium.CouponFragment;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v2.premium.PurchaseSubscriptionFragment;
import com.torritix.myetraining.v2.premium.SubscriptionManagementFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The premium screens as the app opens them: without a subscription the purchase screen shows,
 * buying ends unpaid at the store stand-in and grants nothing, and a wrong coupon is refused with
 * the message the screen builds from the server's error while a typed coupon gives the subscription
 * it names; a subscriber gets the management screen
 * and links another account there.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest {

    /**
     * Tags are built with the same KeyCreator keyed on PremiumControllerActivity, so
     * findFragmentByTag matches the screen's own tags.
     */
    private static final KeyCreator TAGS = KeyCreator.forClass(PremiumControllerActivity.class);

    private Context context;
    private User user;

    @Before
    public void setUp() throws Exception {
        // StubWs must be running before register, which goes through WsFacade.
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        user = WsFacade.getInstance(context).register("Ann", "Rider", "rider@example.com", "secret1", null);
        user.setPassword("secret1");
        UserHelper.getInstance(context).createUser(user);
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() {
        StubWs.stop();
    }

    /**
     * Returns whichever premium screen is currently tagged MAIN, so the tests can wait for it to
     * switch.
     */
    private static Fragment main(PremiumControllerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(TAGS.tag("MAIN"));
    }

    @Test
    public void purchaseEndsUnpaidAndAWrongCouponIsRefused() throws Exception {
        PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        // Clicking earlier would do nothing, so the test waits for the purchase screen to show and
        // for its button to become enabled.
        StubWs.await(() -> main(activity) instanceof PurchaseSubscriptionFragment
                && activity.findViewById(R.id.purchase_button).isEnabled());

        activity.findViewById(R.id.purchase_button).performClick();
        // peek does not remove the intent, so the await can check for it without losing it for the
        // get call below.
        StubWs.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).create().get();
        shadowOf(activity).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // The button becomes enabled again once the flow is over, and only then are the licence
        // and the screen checked.
        StubWs.await(() -> activity.findViewById(R.id.purchase_button).isEnabled());

        assertNull(UserHelper.getInstance(context).getUser(user.getId()).getLicence());
        assertTrue(main(activity) instanceof PurchaseSubscriptionFragment);

        activity.findViewById(R.id.coupon_button).performClick();
        // Waits for the coupon screen and for its input view, which may appear after the fragment
        // itself.
        StubWs.await(() -> main(activity) instanceof CouponFragment && activity.findViewById(R.id.coupon_input) != null);
        ((EditText) activity.findViewById(R.id.coupon_input)).setText("NOT-A-COUPON");
        activity.findViewById(R.id.submit_button).performClick();
        String tag = TAGS.tag("COUPON_CONSUME_MESSAGE_DIALOG");
        StubWs.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);

        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The test does not assert a given error text; it only checks that the success text is
        // absent.
        assertFalse(message.getArguments().toString().contains(context.getString(R.string.message_coupon_consumed)));
        assertNull(UserHelper.getInstance(context).getUser(user.getId()).getLicence());
    }

    @Test
    public void aTypedCouponGivesTheSubscriptionItNamesAndUnlocksThePaidScreens() throws Exception {
        // Seeds a coupon whose itemName is the licence the user is expected to get once the coupon
        // is used.
        StubWs.admin("POST", "/admin/coupons", "{\"code\":\"MET-2031\",\"type\":0,\"itemName\":\"LSABBMET\","
                + "\"termDate\":\"2031-05-01T00:00:00.000Z\"}");
        PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        StubWs.await(() -> main(activity) instanceof PurchaseSubscriptionFragment);
        activity.findViewById(R.id.coupon_button).performClick();
        StubWs.await(() -> main(activity) instanceof CouponFragment && activity.findViewById(R.id.coupon_input) != null);
        ((EditText) activity.findViewById(R.id.coupon_input)).setText("MET-2031");
        activity.findViewById(R.id.submit_button).performClick();

        StubWs.await(() -> main(activity) instanceof SubscriptionManagementFragment);
        User stored = UserHelper.getInstance(context).getUser(user.getId());
        assertEquals("LSABBMET", stored.getLicence());
        // the paid screens open for a user out of trial
        assertFalse(stored.isInTrialMode());
        // The expected date uses the activity's short date format, so the test follows the device
        // locale just as the screen does.
        String until = android.text.format.DateFormat.getDateFormat(activity).format(stored.getTermDate());
        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAGS.tag("COUPON_CONSUME_MESSAGE_DIALOG"));
        assertTrue(message.getArguments().toString().contains(context.getString(R.string.message_coupon_consumed_subscription, until)));
        assertEquals(until, ((TextView) activity.findViewById(R.id.renewal_date)).getText().toString());
    }

    @Test
    public void aSubscriberSeesTheRenewalDateAndMayShareTheSubscription() throws Exception {
        // The subscription is created for this user's email, so the user owns it, and the
        // controller opens the management screen.
        StubWs.admin("POST", "/admin/subscriptions?email=rider@example.com", "{\"code\":\"GPA.1\",\"email\":\"rider@example.com\","
                + "\"date\":\"2024-05-01T00:00:00.000Z\",\"termDate\":\"2031-05-01T00:00:00.000Z\"}");
        PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        StubWs.await(() -> main(activity) instanceof SubscriptionManagementFragment);

        User stored = UserHelper.getInstance(context).getUser(user.getId());
        assertEquals("GPA.1", stored.getLicence());
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(stored.getTermDate()),
                ((TextView) activity.findViewById(R.id.renewal_date)).getText().toString());
        RecyclerView emails = activity.findViewById(R.id.email_recycler);
        // The RecyclerView has no child views until it is measured and laid out, and getChildAt(0)
        // would be null without these calls.
        emails.measure(0, 0);
        emails.layout(0, 0, 1000, 1000);
        // the owner of the subscription may share it: the list offers to add an email
        assertEquals(context.getString(R.string.button_add_email_address),
                ((TextView) emails.getChildAt(0).findViewById(R.id.text_view)).getText().toString());
    }

    @Test
    public void addEmailAddressLinksTheOtherAccountToTheSubscription() throws Exception {
        WsFacade ws = WsFacade.getInstance(context);
        User friend = ws.register("Bob", "Other", "friend@example.com", "secret2", null);
        friend.setPassword("secret2");
        StubWs.admin("POST", "/admin/subscriptions?email=rider@example.com", "{\"code\":\"GPA.1\",\"email\":\"rider@example.com\","
                + "\"date\":\"2024-05-01T00:00:00.000Z\",\"termDate\":\"2031-05-01T00:00:00.000Z\"}");
        PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        StubWs.await(() -> main(activity) instanceof SubscriptionManagementFragment);
        RecyclerView emails = activity.findViewById(R.id.email_recycler);
        emails.measure(0, 0);
        emails.layout(0, 0, 1000, 1000);

        // The first row is the add-email row checked in the previous test, and clicking it opens
        // the email dialog.
        emails.getChildAt(0).performClick();
        StubWs.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_input)).setText("friend@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the list to grow to two items after linking before the server side is checked.
        StubWs.await(() -> emails.getAdapter().getItemCount() == 2);

        assertEquals(Arrays.asList("friend@example.com"), ws.getSubscription(user).getLinkedEmails());
        // The friend's own subscription read now carries the owner's code, so the link is seen
        // from both accounts.
        assertEquals("GPA.1", ws.getSubscription(friend).getCode());
    }
}
