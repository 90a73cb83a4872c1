/*
 * Runs each premium task fragment against StubWs and reads the arguments that its callback passed
 * to a shared host activity. setUp starts StubWs and builds one Host for the test, and tearDown
 * stops StubWs. run attaches a task under a result key, starts it through its execute(Bundle)
 * method and waits until the host has stored a result under that key, so each task's callback must
 * write the key that the test passes to run. Accounts, coupons and subscriptions are seeded with
 * register and StubWs admin calls before the tasks run.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.RegistrationIntentService;
import com.torritix.myetraining.task.ConsumeCouponTaskFragment;
import com.torritix.myetraining.task.ConvertSlaveSubscriptionTaskFragment;
import com.torritix.myetraining.task.GetLastExpiredSubscriptionTaskFragment;
import com.torritix.myetraining.task.GetSubscriptionTaskFragment;
import com.torritix.myetraining.task.PurchaseVideoTaskFragment;
import com.torritix.myetraining.task.SubscriptionLinkTaskFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The premium jobs that go through the web service stand-in: coupon redeem, reading the
 * subscription and the last expired one, linking, unlinking and converting a shared subscription,
 * notifying a purchase, and registering the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumWebServiceTest {

    private static final String MASTER = "master@example.com";
    private static final String RIDER = "rider@example.com";

    private Context context;
    private Host host;

    @Before
    public void setUp() throws Exception {
        StubWs.start();
        context = RuntimeEnvironment.getApplication();
        // One host is built per test and serves every task that the test adds.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        StubWs.stop();
    }

    /**
     * Registers on StubWs, then stores the returned user locally with the password set, so a task
     * gets a user that exists in both places.
     */
    private User register(String email) throws Exception {
        User user = WsFacade.getInstance(context).register("Ann", "Rider", email, "secret1", null);
        user.setPassword("secret1");
        UserHelper.getInstance(context).createUser(user);
        return user;
    }

    /**
     * Returns the callback's arguments in the order that Host stores them; for example, a coupon
     * result is {coupon, exception}.
     */
    private Object[] run(String result, Fragment task, Bundle args) throws Exception {
        // A fragment that is already attached, such as a task reused for a second call, is not
        // added again.
        if (task.getActivity() == null) {
            host.getSupportFragmentManager().beginTransaction().add(task, result).commitNow();
        }
        // Removing the old entry first means the await cannot be satisfied by a result from an
        // earlier call with the same key.
        host.results.remove(result);
        // execute(Bundle) is found by reflection, so one helper serves every task class; the call
        // fails if a task has no such public method.
        task.getClass().getMethod("execute", Bundle.class).invoke(task, args);
        StubWs.await(() -> host.results.containsKey(result));
        return host.results.get(result);
    }

    private static Bundle args(String userKey, User user) {
        Bundle args = new Bundle();
        args.putParcelable(userKey, user);
        return args;
    }

    @Test
    public void couponRedeemGivesTheSubscriptionAndAWrongCouponIsRefused() throws Exception {
        User user = register(RIDER);
        StubWs.admin("POST", "/admin/coupons", "{\"code\":\"MET-2024\",\"type\":0,\"itemName\":\"LSABBMET\","
                + "\"termDate\":\"2031-05-01T00:00:00.000Z\"}");
        ConsumeCouponTaskFragment consume = new ConsumeCouponTaskFragment();

        Bundle args = args(ConsumeCouponTaskFragment.Keys.USER, user);
        args.putString(ConsumeCouponTaskFragment.Keys.CODE, "MET-2024");
        // The exception slot is null when the redeem succeeds.
        Object[] redeemed = run("coupon", consume, args);
        WsFacade.CouponActivated coupon = (WsFacade.CouponActivated) redeemed[0];
        assertNull(redeemed[1]);
        assertEquals(WsFacade.CouponActivated.COUPON_TYPE_SUBSCRIPTION, coupon.getType());
        assertTrue(coupon.getTermDate().after(new Date()));

        // a used or unknown code is refused with the server's error
        Object[] refused = run("coupon", consume, args);
        assertNull(refused[0]);
        WsException error = (WsException) refused[1];
        assertNotNull(error);
        // The second redeem of the same code is expected to fail with status 404.
        assertEquals(404, error.getStatusCode());
    }

    @Test
    public void subscriptionIsReadLinkedConvertedAndUnlinked() throws Exception {
        User master = register(MASTER);
        User rider = register(RIDER);
        StubWs.admin("POST", "/admin/subscriptions?email=" + MASTER, "{\"code\":\"GPA.1\",\"email\":\"" + MASTER + "\","
                + "\"date\":\"2024-05-01T00:00:00.000Z\",\"termDate\":\"2031-05-01T00:00:00.000Z\"}");
        // The expired=true flag seeds a past subscription for the rider, which only the
        // last-expired task should return.
        StubWs.admin("POST", "/admin/subscriptions?email=" + RIDER + "&expired=true", "{\"code\":\"GPA.0\",\"email\":\"" + RIDER
                + "\",\"date\":\"2022-05-01T00:00:00.000Z\",\"termDate\":\"2023-05-01T00:00:00.000Z\"}");

        Object[] expired = run("lastExpired", new GetLastExpiredSubscriptionTaskFragment(), args(GetLastExpiredSubscriptionTaskFragment.Keys.USER, rider));
        assertEquals("GPA.0", ((Subscription) expired[1]).getCode());

        Object[] none = run("subscription", new GetSubscriptionTaskFragment(), args(GetSubscriptionTaskFragment.Keys.USER, rider));
        // Index 1 is the subscription, and it is null because the rider has none of their own yet.
        assertNull(none[1]);

        SubscriptionLinkTaskFragment link = new SubscriptionLinkTaskFragment();
        Bundle linkArgs = args(SubscriptionLinkTaskFragment.Keys.USER, rider);
        // With action 0 the task reports through onLinkSuccessful, which Host stores under
        // "linked".
        linkArgs.putInt(SubscriptionLinkTaskFragment.Keys.ACTION, 0);
        linkArgs.putString(SubscriptionLinkTaskFragment.Keys.LINKED_EMAIL, MASTER);
        assertEquals(MASTER, run("linked", link, linkArgs)[0]);

        Object[] shared = run("subscription", new GetSubscriptionTaskFragment(), args(GetSubscriptionTaskFragment.Keys.USER, rider));
        assertEquals("GPA.1", ((Subscription) shared[1]).getCode());
        // Index 2 is the exception, and it stays null because the read succeeded.
        assertNull(shared[2]);

        Object[] converted = run("converted", new ConvertSlaveSubscriptionTaskFragment(), args(ConvertSlaveSubscriptionTaskFragment.Keys.USER, rider));
        assertEquals(RIDER, ((Subscription) converted[1]).getEmail());
        Object[] owner = run("subscription", new GetSubscriptionTaskFragment(), args(GetSubscriptionTaskFragment.Keys.USER, master));
        // Converting is expected to move the rider out of the master's linked emails.
        assertFalse("the converted email leaves the owner's list", ((Subscription) owner[1]).getLinkedEmails().contains(RIDER));

        Bundle unlinkArgs = args(SubscriptionLinkTaskFragment.Keys.USER, master);
        unlinkArgs.putInt(SubscriptionLinkTaskFragment.Keys.ACTION, 1);
        unlinkArgs.putString(SubscriptionLinkTaskFragment.Keys.LINKED_EMAIL, "nobody@example.com");
        // Action 1 with an email that was never linked is expected to call onUnlinkFailed, which
        // Host stores under "unlinkFailed".
        assertTrue("unlinking an email that is not linked fails", run("unlinkFailed", link, unlinkArgs)[0] instanceof WsException);
    }

    @Test
    public void videoPurchaseWithAnUnpaidReceiptIsRefusedAndKeptForRetry() throws Exception {
        User user = register(RIDER);
        FailedTransaction transaction = new FailedTransaction();
        transaction.setDate(new Date());
        transaction.setOrderId("GPA.unpaid");
        transaction.setReceipt("receipt-nobody-paid");
        transaction.setInAppItemCode("video_stelvio");
        transaction.setState(1);
        transaction.setType(0);
        // The row is stored under the user, so the test can read it back by order id after the
        // task runs.
        FailedTransactionHelper.getInstance(context).createFailedTransaction(transaction, user.getId());
        RealVideo video = new RealVideo();
        video.setWsId(1);

        Bundle args = args(PurchaseVideoTaskFragment.Keys.USER, user);
        args.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, transaction);
        args.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, video);
        Object[] notified = run("videoNotified", new PurchaseVideoTaskFragment(), args);

        // Index 1 is the success flag passed to onVideoPurchaseNotified.
        assertEquals(Boolean.FALSE, notified[1]);
        FailedTransaction kept = FailedTransactionHelper.getInstance(context).getFailedTransaction("GPA.unpaid");
        assertTrue(kept.isUploadFailed());
        // The account JSON that StubWs holds must not mention the video's item code.
        assertFalse(StubWs.account(RIDER).toString().contains("video_stelvio"));
    }

    @Test
    public void pushTokenIsRegisteredWithTheWebService() throws Exception {
        User user = register(RIDER);
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();

        // handleIntent runs the intent service's work at once on the test thread, instead of on a
        // worker thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(context, RegistrationIntentService.class))
                .create().handleIntent();
        // The service is expected to set the SENT_TOKEN_TO_SERVER flag once the token has been
        // sent, and the test waits for that flag.
        StubWs.await(() -> context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(Constants.SharedPreferences.SENT_TOKEN_TO_SERVER, false));

        JSONArray tokens = StubWs.account(RIDER).getJSONArray("pushTokens");
        // Exactly one token, and a non-empty one, is expected on the rider's account.
        assertEquals(1, tokens.length());
        assertFalse(tokens.getString(0).isEmpty());
    }

    /**
     * Each callback stores its arguments under a fixed key that tests pass to run; the started
     * callbacks record nothing.
     */
    public static class Host extends FragmentActivity implements ConsumeCouponTaskFragment.Callbacks,
            SubscriptionLinkTaskFragment.Callbacks, ConvertSlaveSubscriptionTaskFragment.ConvertSlaveSubscriptionCallbacks,
            GetSubscriptionTaskFragment.GetSubscriptionCallbacks,
            GetLastExpiredSubscriptionTaskFragment.GetLastExpiredSubscriptionCallbacks, PurchaseVideoTaskFragment.Callbacks {
        /**
         * Maps a result key to the arguments of the latest callback with that key, and a later
         * callback overwrites the earlier entry.
         */
        final Map<String, Object[]> results = new HashMap<>();

        @Override public void onCouponConsumeStarted() { }
        @Override public void onCouponConsumed(WsFacade.CouponActivated coupon, WsException exc) { results.put("coupon", new Object[]{coupon, exc}); }
        @Override public void onLinkFailed(WsException exception) { results.put("linkFailed", new Object[]{exception}); }
        @Override public void onLinkSuccessful(String linkedEmail) { results.put("linked", new Object[]{linkedEmail}); }
        @Override public void onUnlinkFailed(WsException exception) { results.put("unlinkFailed", new Object[]{exception}); }
        @Override public void onUnlinkSuccessful(String email) { results.put("unlinked", new Object[]{email}); }
        @Override public void onSlaveSubscriptionConvertStarted() { }
        @Override public void onSlaveSubscriptionConverted(User user, Subscription s, WsException e) { results.put("converted", new Object[]{user, s, e}); }
        @Override public void onSubscriptionLoadStarted() { }
        @Override public void onSubscriptionUpdated(User user, Subscription s, WsException e) { results.put("subscription", new Object[]{user, s, e}); }
        @Override public void onLastExpiredSubscriptionLoadStarted() { }
        @Override public void onLastExpiredSubscriptionLoaded(User user, Subscription s, WsException e) { results.put("lastExpired", new Object[]{user, s, e}); }
        @Override public void onVideoPurchaseNotified(RealVideo video, boolean successful) { results.put("videoNotified", new Object[]{video, successful}); }
    }
}
