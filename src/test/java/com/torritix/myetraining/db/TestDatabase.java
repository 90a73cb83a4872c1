package com.torritix.myetraining.db;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The db helpers are singletons over one open database, while Robolectric gives each test a new
 * application: every test that touches the database calls reset() before and after it. In @After
 * it first destroys the activities the test left open.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void reset() throws Exception {
        if (calledFromAfter()) {
            endActivities();
        }
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        for (Class<?> c : Arrays.asList(DatabaseHelper.class, DatabaseFacade.class, UserHelper.class,
                TrainerHelper.class, ParametersHelper.class, HeartRateZoneHelper.class, PowerZoneHelper.class,
                HistoryHelper.class, ProgramHelper.class, CourseMapHelper.class, RealVideoHelper.class,
                BadgeHelper.class, ChallengeHelper.class, EventHelper.class, FailedTransactionHelper.class,
                StatisticsHelper.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // FileProvider keeps the roots it read first, in an earlier test's own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) roots.get(null);
        synchronized (cache) {
            cache.clear();
        }
    }

    /** True in a test's @After method (directly or through StubWs.stop()), not in a fixture the test calls. */
    private static boolean calledFromAfter() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames.anyMatch(f -> {
            try {
                return f.getDeclaringClass().getDeclaredMethod(f.getMethodName()).isAnnotationPresent(After.class);
            } catch (NoSuchMethodException e) {
                return false;
            }
        }));
    }

    /**
     * Destroys the activities the test built and left open, as the system would: their trainings'
     * timers and threads would otherwise go on into the next tests with this test's application.
     */
    private static void endActivities() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : Arrays.asList(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED,
                Stage.STOPPED, Stage.CREATED)) {
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }
}
