/*
 * Tests the splash screen's timed hand-off under Robolectric, moving the main looper's clock
 * forward by set amounts instead of waiting. On a new install the splash opens the login screen;
 * with a stored user it opens the dashboard, starts its background services and deletes an old
 * history file in Downloads. The timings show the next screen is started after more than 1000 ms
 * and by 1600 ms, and a second test checks that leaving and reopening the splash within that delay
 * still starts it just once.
 */
package com.torritix.myetraining.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.torritix.myetraining.activity.SplashActivity;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.login.LoginControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The start of the app: the splash, for a new install and for a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Screens.startServer();
    }

    @After
    public void tearDown() {
        Screens.stopServer();
    }

    /**
     * Idling 1000 ms starts nothing, while 600 ms more starts the login screen and finishes the
     * splash, which places the delay between those two times.
     */
    @Test
    public void splashOpensLoginOnANewInstall() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginControllerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeftAndReopenedBeforeTheDelayOpensTheNextScreenOnce() {
        // The splash is paused, stopped, restarted and resumed 500 ms in, before its delay runs
        // out.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // After one started activity the queue must be empty: the lifecycle round trip must not
        // schedule a second navigation.
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void splashStartsTheServicesAndOpensTheDashboardForAStoredUser() throws Exception {
        // The account exists on the service, while the local user is stored with web service id 1
        // and without parameters or licence.
        Screens.register("stored@example.com", "Anna");
        Screens.storedUser("stored@example.com", 1);
        // An empty history file placed in the public Downloads folder; after the splash it must no
        // longer exist.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File old = new File(downloads, "myetraining_history_1.tcx");
        old.createNewFile();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardControllerActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(old.exists());
        Application app = RuntimeEnvironment.getApplication();
        Set<String> services = new HashSet<>();
        // Drains every service start the app recorded, keyed as class or class#action; a Set keeps
        // each key once, however often it was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(i.getComponent().getClassName() + (i.getAction() != null ? "#" + i.getAction() : ""));
        }
        assertTrue(services.contains(CheckLicenseService.class.getName()));
        assertTrue(services.contains(HistoryUploadService.class.getName()));
        // Because keys are deduplicated, this counts two different BadgeService actions, not two
        // starts.
        assertEquals(2, services.stream().filter(s -> s.startsWith(BadgeService.class.getName() + "#")).count());
    }
}
