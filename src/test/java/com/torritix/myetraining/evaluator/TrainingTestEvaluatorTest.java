/*
 * Runs the training-test, Conconi-test and course-map evaluators under Robolectric against the
 * app's database and checks the values they write back into a HistoryRecord. Each test stores a
 * user first (through DatabaseFacade with Parameters, or through UserHelper alone) and builds a
 * sample list. It then hands the list to an evaluator with setSamples, calls evaluate, and reads
 * the results from the record. The database is reset after every test.
 */
package com.torritix.myetraining.evaluator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The training test's results, evaluated from its samples for a stored user. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTestEvaluatorTest {

    @After
    public void tearDown() throws Exception {
        // Every test stores a user under the same username, so the shared database is cleared
        // after each one.
        TestDatabase.reset();
    }

    @Test
    public void maxVo2AddsTheRestingOxygenOfTheRidersWeight() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUsername("rider@example.com");
        Parameters parameters = new Parameters();
        parameters.setAge(30);
        // The age of 30 is stored with the user here, and the max heart rate in the expected
        // value's comment follows from it.
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
        HistoryRecord record = new HistoryRecord();
        record.setDate(new Date());
        // Weight 70 gives the 3.5 * 70 = 245 term of the expected value.
        record.setWeight(70);
        record.setInitialPower(100);
        record.setInitialHeartRate(100);
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        // There are 121 samples, t = 0 to 120, all at 250 W and 160 bpm. With the initial 100 W at
        // 100 bpm they make the two points of the line: slope 150 W / 60 bpm = 2.5 W per beat, so
        // 100 + 2.5 * 90 = 325 W at 190 bpm.
        for (int t = 0; t <= 120; t++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(t);
            sample.setPower(250);
            sample.setHeartRate(160);
            samples.add(sample);
        }
        TrainingTestEvaluator evaluator = new TrainingTestEvaluator(record, user, context);
        // The samples are set before evaluate is called, which works from them.
        evaluator.setSamples(samples);
        evaluator.evaluate();

        // max heart rate 220 - 30 = 190: the line through (100, 100 W) and (160, 250 W) gives 325 W
        assertEquals(325 * 6.118 * 2 + 3.5 * 70, record.getMaxVox(), 1e-6);
    }

    @Test
    public void conconiTestAverageSpeedIsThatOfItsLastBlocks() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUsername("rider@example.com");
        // Only the user is stored here, with no Parameters.
        UserHelper.getInstance(context).createUser(user);
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        // power rises, the heart rate bends at 240 W; the last 15 seconds are ridden at 40 km/h
        for (int i = 0; i < 180; i++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(i);
            // Power climbs one watt a second, from 120 W to 299 W, so the expected 120 + 172 = 292
            // W is the power at i = 172.
            sample.setPower(120 + i);
            // With integer division, 100 + i / 2 reaches 159 at i = 119. After that, 160 + (i -
            // 120) / 7 rises one beat every seven seconds, from 160 at i = 120 to 168 at i = 179.
            sample.setHeartRate(i < 120 ? 100 + i / 2 : 160 + (i - 120) / 7);
            sample.setCadence(i < 170 ? 60 : 70);
            // Speed is 30 up to i = 164 and 40 for the last 15 samples, i = 165 to 179. The
            // expected average of 40 leaves out every 30 km/h sample.
            sample.setSpeed(i < 165 ? 30 : 40);
            samples.add(sample);
        }
        HistoryRecord test = new HistoryRecord();
        test.setDate(new Date());
        ConconiTestEvaluator evaluator = new ConconiTestEvaluator(test, user, context);
        evaluator.setSamples(samples);
        evaluator.evaluate();

        // as its average power: the last block, smoothed over the last three
        assertEquals(120 + 172, test.getAveragePower(), 1e-6);
        assertEquals(40, test.getAverageSpeed(), 1e-6);
    }

    @Test
    public void aRiderWithoutStoredTotalsFinishesACourseMapAndAConconiTest() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUsername("rider@example.com");
        UserHelper.getInstance(context).createUser(user);
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        // Eleven samples at 200 W span time 0 to 10, with no heart rate, cadence or speed set. The
        // expected duration of 10 is that time span, not the sample count.
        for (int t = 0; t <= 10; t++) {
            HistoryRecord.Sample sample = new HistoryRecord.Sample();
            sample.setTime(t);
            sample.setPower(200);
            samples.add(sample);
        }
        HistoryRecord ride = new HistoryRecord();
        ride.setDate(new Date());
        HistoryRecord test = new HistoryRecord();
        test.setDate(new Date());
        // Both evaluators get the same sample list but their own record, and each duration is read
        // back through that evaluator's getRecord.
        for (EvaluatorImpl evaluator : new EvaluatorImpl[] {
                new CourseMapEvaluator(ride, user, context), new ConconiTestEvaluator(test, user, context)}) {
            evaluator.setSamples(samples);
            // the day's row is written and there is no aggregate to add the time to
            evaluator.evaluate();
            assertEquals(10, evaluator.getRecord().getDuration());
        }
    }
}
