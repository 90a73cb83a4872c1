package com.torritix.myetraining.db;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The db helpers are singletons over one open database, while Robolectric gives each test a new
 * application: every test that touches the database calls reset() before and after it.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void reset() throws Exception {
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
    }
}
