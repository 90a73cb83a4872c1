/*
 * Turns a user's history record into daily training programs. The constructor fits a straight line
 * from heart rate to power through the record's initial and critical points. It also sets a target
 * heart rate for each rhythm code as a fixed share of the critical heart rate, and a maximum
 * session length from power per unit weight. generateTrainingPrograms walks the weeks and days
 * that TrainingParser reads for the chosen type and scales each day's minutes from that maximum.
 * It splits the minutes into segments, taking heart rate from decodeRhythm and power from the
 * fitted line, and returns each usable day with its segments.
 */
package com.torritix.myetraining.utils;

import android.content.Context;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.parser.json.TrainingParser;

import java.util.ArrayList;
import java.util.List;

public class TrainingGenerator {

    private static final String RHYTHM_LE = "le";
    private static final String RHYTHM_LU = "lu";
    private static final String RHYTHM_M = "m";
    private static final String RHYTHM_SP = "sp";
    private static final String RHYTHM_SS = "ss";
    private static final String RHYTHM_SR = "sr";
    private static final String RHYTHM_SFR = "sfr";

    private final Context context;
    private final double slope;
    private final double offset;
    private final double leHR;
    private final double luHR;
    private final double mHR;
    private final double spHR;
    private final double ssHR;
    private final double srHR;
    private final double sfrHR;
    private final int maxTime;

    /**
     * Rounds a non-negative count up to the next multiple of 5 and leaves exact multiples alone:
     * 57 gives 60, and 60 stays 60.
     */
    private static int excessRound5(int n) {
        int rem = n % 5;
        return rem != 0 ? n + (5 - rem) : n;
    }

    /**
     * Values passed as the type argument of generateTrainingPrograms, which hands them to
     * TrainingParser; the private constructor keeps the holder from being instantiated.
     */
    public static class TrainingType {
        public final static int FITNESS = 0;
        public final static int PLAIN = 1;
        public final static int CLIMB = 2;

        private TrainingType() { }
    }

    public TrainingGenerator(final HistoryRecord record, final Context context) {
        // Keeping the application context instead of the one passed in means a generator that is
        // held for a long time does not keep an Activity alive.
        this.context = context.getApplicationContext();
        final double hrCritico = record.getCriticalHeartRate();
        final double pCritico = record.getCriticalPower();
        final double weight = record.getWeight();
        final double pIniziale = record.getInitialPower();
        final double hrIniziale = record.getInitialHeartRate();
        final double w = pCritico / weight;
        // slope and offset describe the line through (hrIniziale, pIniziale) and (hrCritico,
        // pCritico). For example, points (100, 50) and (160, 200) give slope 150/60 = 2.5 and
        // offset (8000 - 20000)/60 = -200, so heart rate 100 maps back to power 50.
        slope = (pCritico - pIniziale) / (hrCritico - hrIniziale);
        offset = (hrCritico * pIniziale - hrIniziale * pCritico) / (hrCritico - hrIniziale);
        Logging.verbose("Weight: " + weight);
        Logging.verbose("P iniziale: (" + hrIniziale + ", " + pIniziale + ")");
        Logging.verbose("P critico: (" + hrCritico + ", " + pCritico + ")");
        Logging.verbose("slope = " + slope + ", offset =" + offset);
        // Each rhythm target is a fixed percentage of the critical heart rate; ss and sr reuse the
        // sp and m targets.
        leHR = hrCritico * 80 / 100.;
        luHR = hrCritico * 87 / 100.;
        mHR = hrCritico * 100 / 100.;
        spHR = hrCritico * 112 / 100.;
        ssHR = spHR;
        srHR = mHR;
        sfrHR = hrCritico * 93 / 100.;
        // w = 3 gives 27 - 15 + 45 = 57, which excessRound5 turns into a maxTime of 60 minutes.
        final double maxTimeCont = Math.pow(w, 2) * 3 - w * 5 + 45;
        maxTime = excessRound5((int) Math.ceil(maxTimeCont));
        Logging.verbose("Max time: " + maxTime);
    }

    /**
     * An unrecognised code yields 0, which later gives that segment heart rate 0 and a power equal
     * to the truncated offset.
     */
    private double decodeRhythm(String rhythm) {
        if (rhythm.equals(RHYTHM_LE)) {
            return leHR;
        } else if (rhythm.equals(RHYTHM_LU)) {
            return luHR;
        } else if (rhythm.equals(RHYTHM_M)) {
            return mHR;
        } else if (rhythm.equals(RHYTHM_SP)) {
            return spHR;
        } else if (rhythm.equals(RHYTHM_SS)) {
            return ssHR;
        } else if (rhythm.equals(RHYTHM_SR)) {
            return srHR;
        } else if (rhythm.equals(RHYTHM_SFR)) {
            return sfrHR;
        }

        return 0;
    }

    public List<ProgramDataResult> generateTrainingPrograms(final String folderName, final int type) {
        List<ProgramDataResult> programs = new ArrayList<>();
        TrainingParser parser = new TrainingParser(type, context);
        List<TrainingParser.Week> weeks = parser.getWeeks();
        int weekNum = 0;
        for (TrainingParser.Week week : weeks) {
            // dayNum also advances for skipped days, so program names keep each day's position in
            // the week.
            int dayNum = 0;
            ++weekNum;
            List<TrainingParser.DailyProgram> dailyPrograms = week.getDailyPrograms();
            for (TrainingParser.DailyProgram dailyProgram : dailyPrograms) {
                ++dayNum;
                if (dailyProgram.getTimePercentage() == 0.) {
                    continue;
                }
                Logging.verbose("********************************************************************************");
                // Day length is maxTime scaled by the day's and the week's percentages, then
                // rounded up to 5: maxTime 60, day 50 and week 80 give 24, so 25 minutes.
                int pTotalMinutes = excessRound5((int) Math.ceil(
                        maxTime * dailyProgram.getTimePercentage() / 100. * week.getLoadPercentage() / 100.));
                List<Program.Segment> segmentList = new ArrayList<>();
                Program dailyConfiguration = new Program();
                // Names look like "2W3D" for week 2, day 3.
                dailyConfiguration.setName(weekNum + "W" + dayNum + "D");
                dailyConfiguration.setTotalMinutes(pTotalMinutes);
                dailyConfiguration.setFolder(folderName);

                Logging.verbose("Program " + dailyConfiguration.getName() + ", total minutes: " + pTotalMinutes);
                final List<TrainingParser.Segment> segments = dailyProgram.getSegments();
                // Elenco dei segmenti nel giorno corrente
                double accumulatedTime = 0.;
                double totalWork = 0.;
                int i = 0;
                for (TrainingParser.Segment segment : segments) {
                    Program.Segment segmentConfiguration = new Program.Segment();
                    final double segmentTimePercentage = segment.getTimePercentage();
                    final double segmentTime = segment.getTime();
                    // Duration comes from the segment's percentage of the day if set, else from
                    // its fixed time. Otherwise it takes whatever the earlier kept segments left
                    // of the day, so such a segment only makes sense last.
                    if (segmentTimePercentage != 0) {
                        segmentConfiguration.setDuration(pTotalMinutes * segmentTimePercentage / 100.);
                    } else if (segmentTime != 0) {
                        segmentConfiguration.setDuration(segmentTime);
                    } else {
                        segmentConfiguration.setDuration(pTotalMinutes - accumulatedTime);
                    }
                    String segmentRhythm = segment.getRhythm();
                    double segmentHR = decodeRhythm(segmentRhythm);
                    segmentConfiguration.setHeartRate((int) segmentHR);

                    // Power is read off the constructor's line at the segment's heart rate and
                    // truncated to an int.
                    int segmentPower = (int) (slope * segmentHR + offset);
                    segmentConfiguration.setPower(segmentPower);
                    // Only segments with positive duration are numbered and kept, so indexes run
                    // 1, 2, 3 without gaps; a remainder segment that finds the day already full is
                    // dropped here.
                    if (segmentConfiguration.getDuration() > 0) {
                        segmentConfiguration.setIndex(++i);

                        Logging.verbose("Segment " + i);
                        Logging.verbose("    Rhythm: " + segmentRhythm);
                        Logging.verbose("    Min.: " + segmentConfiguration.getDuration());
                        Logging.verbose("    FC: " + segmentHR);
                        accumulatedTime += segmentConfiguration.getDuration();
                        segmentList.add(segmentConfiguration);
                        Logging.verbose("    Pot.: " + segmentConfiguration.getPower());
                        // Adds duration in seconds times power; 5 minutes at 200 adds 60000.
                        totalWork += segmentConfiguration.getDuration() * 60. * segmentConfiguration.getPower();
                    } else {
                        Logging.warning("Generato segmento con durata nulla!");
                    }
                }
                // A day is returned only with positive minutes, positive total work and at least
                // one kept segment.
                if (dailyConfiguration.getTotalMinutes() > 0. && totalWork > 0. &&
                        !segmentList.isEmpty()) {
                    dailyConfiguration.setTotalWork((int)Math.round(totalWork));
                    programs.add(new ProgramDataResult(dailyConfiguration, segmentList));
                } else {
                    Logging.warning("Generato programma giornaliero degenere!");
                }
                Logging.verbose("********************************************************************************\n");
            }
        }

        return programs;
    }

    /**
     * As a non-static inner class, each result also holds a reference to its generator.
     */
    public class ProgramDataResult {
        private final Program program;
        private final List<Program.Segment> segments;

        ProgramDataResult(final Program program, final List<Program.Segment> segments) {
            this.program = program;
            this.segments = segments;
        }

        public Program getProgram() {
            return program;
        }

        public List<Program.Segment> getSegments() { return segments; }
    }
}
