/*
 * Runs the app's in-app purchase task fragments inside small Robolectric activities that act as
 * their callback hosts. Each test resets the test database, stores a user and saves that user's id
 * in the default shared preferences, where the tasks and services look up the current user. A
 * purchase test attaches a task and idles the main looper until billing setup reports back, then
 * starts the flow. runStorePurchaseScreen then builds the store's purchase activity from the
 * started intent and returns its result to the host, whose onActivityResult passes it to the task.
 * The assertions read the callbacks' flags, the stored user, the failed-transaction rows and the
 * store's remaining purchases.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.IabConsumeService;
import com.torritix.myetraining.task.IabPurchasePackageTaskFragment;
import com.torritix.myetraining.task.IabPurchasePedalingTaskFragment;
import com.torritix.myetraining.task.IabPurchaseRealVideoTaskFragment;
import com.torritix.myetraining.task.IabPurchaseSubscriptionTaskFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Purchases through the app's purchase tasks and its billing helper against the store stand-in,
 * which pays nothing: every flow ends unpaid and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private Context context;
    private User user;

    @Before
    public void setUp() throws Exception {
        // Clearing the database first means rows from an earlier test cannot satisfy or break this
        // test's lookups by user id or sku.
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        user = new User();
        user.setUsername("rider@example.com");
        UserHelper.getInstance(context).createUser(user);
        // The file name is the package name plus "_preferences", which is the default shared
        // preferences file, so code that reads default preferences sees this user id; commit()
        // writes synchronously, so the id is in place before any task runs.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void subscriptionPurchaseEndsUnpaidAndGrantsNothing() {
        SubscriptionHost host = Robolectric.buildActivity(SubscriptionHost.class).setup().get();
        IabPurchaseSubscriptionTaskFragment task = new IabPurchaseSubscriptionTaskFragment();
        // The host's onActivityResult forwards to this field, so the field must be set before the
        // store's result arrives, or that call hits null.
        host.task = task;
        // SubscriptionHost is a plain Activity, so the task goes through the platform fragment
        // manager; commitNow attaches it at once instead of on a later looper pass.
        host.getFragmentManager().beginTransaction().add(task, "iab").commitNow();
        // Setup reports through callbacks queued on the main looper; without this idle, setupEnded
        // would still be false.
        idle();
        assertTrue("billing setup ends", host.setupEnded);

        task.startPurchaseFlow(user, true);
        assertTrue(host.flowStarted);
        runStorePurchaseScreen(host);

        // purchased is a Boolean that stays null until onIabPurchaseFlowEnded runs, so comparing
        // with Boolean.FALSE also proves that the callback fired.
        assertEquals(Boolean.FALSE, host.purchased);
        assertFalse(task.hasPurchasedSubscription());
        assertFalse(task.isAsyncOperationInProgress());
        User stored = UserHelper.getInstance(context).getUser(user.getId());
        assertNull(stored.getLicence());
        assertNull(stored.getTermDate());
        // the transaction saved before the flow stays without an order (state NONE)
        FailedTransaction transaction = FailedTransactionHelper.getInstance(context).getBySku("platform_subscription", -1, user.getId());
        assertNotNull(transaction);
        assertNull(transaction.getOrderId());
    }

    @Test
    public void paidSubscriptionIsConsumedAndRunsToTheEndOfTheDayAYearLater() throws Exception {
        // The purchase registered here for this sku and order id is what the test later expects as
        // the stored licence and as the failed-transaction key.
        InAppBillingService.getInstance().setPurchase("platform_subscription", "GPA.3300-1111");
        SubscriptionHost host = Robolectric.buildActivity(SubscriptionHost.class).setup().get();
        IabPurchaseSubscriptionTaskFragment task = new IabPurchaseSubscriptionTaskFragment();
        host.task = task;
        host.getFragmentManager().beginTransaction().add(task, "iab").commitNow();
        idle();

        task.startPurchaseFlow(user, true);
        runStorePurchaseScreen(host);
        // Polls up to 100 times with 20 ms sleeps, about two seconds in all, idling the main
        // looper each time so that work posted from other threads can deliver its callbacks; the
        // loop stops as soon as onLicensePurchaseNotified has run.
        for (int i = 0; i < 100 && !host.notified; i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(Boolean.TRUE, host.purchased);
        User stored = UserHelper.getInstance(context).getUser(user.getId());
        assertEquals("GPA.3300-1111", stored.getLicence());
        FailedTransaction transaction = FailedTransactionHelper.getInstance(context).getFailedTransaction("GPA.3300-1111");
        // The expected term is the transaction date moved forward one year with the time set to
        // 23:59:59.999; a purchase made at 14:05 therefore expects the last millisecond of the
        // same calendar day a year later.
        Calendar term = Calendar.getInstance();
        term.setTime(transaction.getDate());
        term.add(Calendar.YEAR, 1);
        term.set(Calendar.HOUR_OF_DAY, 23);
        term.set(Calendar.MINUTE, 59);
        term.set(Calendar.SECOND, 59);
        term.set(Calendar.MILLISECOND, 999);
        assertEquals(term.getTime(), stored.getTermDate());
        // the web service could not be told: the consumed transaction is kept to be sent again
        assertEquals(1, transaction.getState());
        assertTrue(transaction.isUploadFailed());
        // An empty item list from getPurchases shows that the paid item was consumed at the store
        // and not left owned.
        assertTrue("the store has nothing left to consume",
                InAppBillingService.getInstance().getPurchases(3, context.getPackageName(), "inapp", null)
                        .getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST).isEmpty());
    }

    @Test
    public void aPaidSubscriptionWhoseResultWasLostReachesTheWebServiceOnTheNextStart() throws Exception {
        StubWs.start();
        try {
            WsFacade ws = WsFacade.getInstance(context);
            // The buyer is registered on StubWs so that the recovered purchase can later be read
            // back from StubWs through getSubscription.
            User buyer = ws.register("Ann", "Rider", "buyer@example.com", "secret1", null);
            buyer.setPassword("secret1");
            UserHelper.getInstance(context).createUser(buyer);
            // This replaces the user id saved in setUp, so the task and the recovery service both
            // work on the buyer.
            context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                    .putLong(Constants.SharedPreferences.USER_ID, buyer.getId()).commit();
            InAppBillingService.getInstance().setPurchase("platform_subscription", "GPA.3300-2222");
            SubscriptionHost host = Robolectric.buildActivity(SubscriptionHost.class).setup().get();
            IabPurchaseSubscriptionTaskFragment task = new IabPurchaseSubscriptionTaskFragment();
            host.task = task;
            host.getFragmentManager().beginTransaction().add(task, "iab").commitNow();
            idle();

            // the store takes the payment, but its answer never reaches the app
            task.startPurchaseFlow(buyer, true);
            // The store activity is only created; its result is never passed to the host, so the
            // task never sees the outcome even though the store holds the purchase.
            Robolectric.buildActivity(PurchaseActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).create();
            // The purchase data is a JSON string, and its purchaseToken is what StubWs is told
            // about through its admin route.
            String purchase = InAppBillingService.getInstance().getPurchases(3, context.getPackageName(), "inapp", null)
                    .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).get(0);
            StubWs.admin("POST", "/admin/receipts?receipt=" + new JSONObject(purchase).getString("purchaseToken"), null);

            // the next start recovers it
            Robolectric.buildService(IabConsumeService.class).create();
            // The poll counts a WsException as not yet done, so a failed read simply waits for the
            // next attempt.
            StubWs.await(() -> {
                try {
                    return ws.getSubscription(buyer) != null;
                } catch (WsException e) {
                    return false;
                }
            });
            assertEquals("platform_subscription", ws.getSubscription(buyer).getCode());
        } finally {
            StubWs.stop();
        }
    }

    @Test
    public void pedalingAnalysisPurchaseEndsUnpaid() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The pedaling task is attached and looked up through its static helpers; Host leaves
        // forward null, so results reach IabPurchasePedalingTaskFragment.handleActivityResult.
        IabPurchasePedalingTaskFragment.attach(host);
        idle();
        IabPurchasePedalingTaskFragment task = IabPurchasePedalingTaskFragment.get(host);
        assertTrue(task.isSetupComplete());

        task.startPurchase(user);
        runStorePurchaseScreen(host);

        assertEquals(Boolean.FALSE, host.purchased);
        assertFalse(UserHelper.getInstance(context).getUser(user.getId()).isPedalingAnalysisEnabled());
        assertFalse(FailedTransactionHelper.getInstance(context).isPurchaseConcernedByTransaction("LSANAPED", user.getId()));
    }

    @Test
    public void videoPackagePurchaseEndsUnpaidAndStoresNoVideo() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RealVideo video = new RealVideo();
        video.setWsId(77);
        video.setTitle("Stelvio");
        Bundle args = new Bundle();
        // The package task takes its user and the videos it would store from its arguments; the
        // assertion checks that none of them reached the database.
        args.putParcelable(IabPurchasePackageTaskFragment.Keys.USER, user);
        args.putParcelableArrayList(IabPurchasePackageTaskFragment.Keys.PACKAGE_CONTENT, new ArrayList<>(Arrays.asList(video)));
        IabPurchasePackageTaskFragment task = new IabPurchasePackageTaskFragment();
        task.setArguments(args);
        // With forward set, Host sends every activity result to this task instead of the pedaling
        // helper; it must be set before the store screen returns.
        host.forward = task::handleActivityResult;
        host.getSupportFragmentManager().beginTransaction().add(task, "iab").commitNow();
        idle();
        assertTrue(host.setupEnded);

        VideoPackage videoPackage = new VideoPackage();
        videoPackage.setInAppItemCode("PACKAGE_ALPS");
        task.startPurchase(videoPackage);
        runStorePurchaseScreen(host);

        assertEquals(Boolean.FALSE, host.purchased);
        assertTrue(RealVideoHelper.getInstance(context).getAllRealVideos(user.getId()).isEmpty());
    }

    @Test
    public void consumeServiceFindsNothingToConsumeAndEnds() throws Exception {
        // A one-element array lets the anonymous receiver change the flag, since a captured local
        // must be effectively final.
        final boolean[] ended = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ended[0] = true;
            }
        }, new IntentFilter(Constants.Actions.IAB_RECOVERY_ENDED));

        // Same polling as the paid test, about two seconds at most, waiting for the
        // IAB_RECOVERY_ENDED broadcast.
        Robolectric.buildService(IabConsumeService.class).create();
        for (int i = 0; i < 100 && !ended[0]; i++) {
            Thread.sleep(20);
            idle();
        }

        assertTrue("the recovery ends", ended[0]);
        assertNull(UserHelper.getInstance(context).getUser(user.getId()).getLicence());
    }

    /** What the store does with the buy intent the helper started: its purchase screen answers. */
    private static void runStorePurchaseScreen(Activity host) {
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so each call
        // takes the next started activity.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        // The store activity finishes during create, so its result code and result intent are
        // already set when they are read below.
        assertTrue(store.isFinishing());
        // receiveResult calls the host's onActivityResult with the request code of the started
        // intent, and that passes the result on to the task.
        shadowOf(host).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fields record which callbacks have run, and the tests poll or assert them.
     */
    public static class SubscriptionHost extends Activity implements IabPurchaseSubscriptionTaskFragment.Callbacks {
        IabPurchaseSubscriptionTaskFragment task;
        boolean setupEnded;
        boolean flowStarted;
        Boolean purchased;
        boolean notified;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            task.handleActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onIabSetupEnded() {
            setupEnded = true;
        }

        @Override
        public void onIabPurchaseFlowStarted() {
            flowStarted = true;
        }

        @Override
        public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean purchased) {
            this.purchased = purchased;
        }

        @Override
        public void onLicensePuchaseStarted() {
        }

        @Override
        public void onLicensePurchaseNotified(boolean notified) {
            // Set to true whatever the argument, so the polling loop waits for the notification
            // attempt, whether it succeeded or not.
            this.notified = true;
        }
    }

    /**
     * Has the same shape as the package task's handleActivityResult, so a method reference fits
     * it.
     */
    interface ResultForward {
        boolean handle(int requestCode, int resultCode, Intent data);
    }

    public static class Host extends FragmentActivity implements IabPurchasePackageTaskFragment.Callbacks,
            IabPurchaseRealVideoTaskFragment.Callbacks, IabPurchasePedalingTaskFragment.Delegate {
        ResultForward forward;
        boolean setupEnded;
        Boolean purchased;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Calling super first keeps the FragmentActivity's own result dispatch before the
            // forwarding.
            super.onActivityResult(requestCode, resultCode, data);
            if (forward != null) {
                forward.handle(requestCode, resultCode, data);
            } else {
                IabPurchasePedalingTaskFragment.handleActivityResult(this, requestCode, resultCode, data);
            }
        }

        @Override
        public void onIabSetupEnded() {
            setupEnded = true;
        }

        @Override
        public void onIabPurchaseFlowStarted() {
        }

        @Override
        public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success) {
            purchased = success;
        }
    }
}
