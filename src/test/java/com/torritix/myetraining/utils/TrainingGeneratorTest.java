package com.torritix.myetraining.utils;

import static org.junit.Assert.assertEquals;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The programs a training test proposes, built from the training templates.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingGeneratorTest {

    private TrainingGenerator generator() {
        HistoryRecord test = new HistoryRecord();
        test.setCriticalHeartRate(160);
        test.setCriticalPower(250);
        test.setInitialHeartRate(100);
        test.setInitialPower(100);
        test.setWeight(70);
        return new TrainingGenerator(test, RuntimeEnvironment.getApplication());
    }

    @Test
    public void fitnessTemplateGivesDailyProgramsFromTheTestResult() {
        List<TrainingGenerator.ProgramDataResult> programs =
                generator().generateTrainingPrograms("Plan", TrainingGenerator.TrainingType.FITNESS);

        // two weeks of three days, the rest days left out
        assertEquals(4, programs.size());
        assertEquals("2W3D", programs.get(3).getProgram().getName());

        // maximum 70 minutes, 60% of the day at 80% load: 33.6 rounded up to 35
        Program first = programs.get(0).getProgram();
        assertEquals("1W1D", first.getName());
        assertEquals("Plan", first.getFolder());
        assertEquals(35.0, first.getTotalMinutes(), 0);
        List<Program.Segment> segments = programs.get(0).getSegments();
        assertEquals(3, segments.size());
        assertEquals(5.0, segments.get(0).getDuration(), 1e-9);
        assertEquals(21.0, segments.get(1).getDuration(), 1e-9);
        assertEquals(9.0, segments.get(2).getDuration(), 1e-9);
        assertEquals(3, segments.get(2).getIndex());
        // power on the line through (100 bpm, 100 W) and (160 bpm, 250 W)
        assertEquals(128, segments.get(0).getHeartRate());
        assertEquals(170, segments.get(0).getPower());
        assertEquals(198, segments.get(1).getPower());
        assertEquals(392280, first.getTotalWork());
    }
}
