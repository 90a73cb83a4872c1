/*
 * Checks that the licence check started by the splash screen takes back a lapsing subscription and
 * shows the renewal message on the open premium screen. The test stores a licensed user, runs
 * SplashActivity, collects the CheckLicenseService intent it started, opens
 * PremiumControllerActivity and then runs the service with that intent. It then looks up the
 * renewal dialog by tag and reads the stored user back.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.activity.SplashActivity;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

/**
 * The licence check started with the app: a subscription that lapses is taken back and the open
 * screen shows the renewal message.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void lapsedLicenceIsTakenBackAndShowsRenewalMessage() {
        User user = new User();
        user.setUsername("rider@example.com");
        user.setLicence("GPA.1234");
        // The term lies one minute ahead; the check then runs while the main looper is advanced
        // two minutes.
        user.setTermDate(new Date(System.currentTimeMillis() + 60_000L));
        UserHelper.getInstance(context).createUser(user);
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();

        // the app starts: the splash starts the licence check among its services
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing two seconds lets the splash run any delayed work that starts its services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent check = null;
        // Drains the whole started-services queue and keeps the last CheckLicenseService intent,
        // ignoring other services the splash starts.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (CheckLicenseService.class.getName().equals(started.getComponent().getClassName())) {
                check = started;
            }
        }
        assertNotNull("the licence check is started", check);

        // The screen is opened before the check runs, so there is a screen on which the renewal
        // dialog can appear.
        PremiumControllerActivity screen = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
        Robolectric.buildService(CheckLicenseService.class, check).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(KeyCreator.forClass(PremiumControllerActivity.class).tag("LICENSE_RENEWAL"));
        assertNotNull("the renewal message is shown", dialog);
        // Only the arguments' string form is searched, so the test checks that the expired-licence
        // text is there without depending on the argument key.
        assertTrue(dialog.getArguments().toString().contains(context.getString(R.string.message_license_expired)));
        User stored = UserHelper.getInstance(context).getUser(user.getId());
        assertNull("the licence is taken back", stored.getLicence());
        assertTrue(stored.isInTrialMode());
    }
}
