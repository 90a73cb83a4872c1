/*
 * Derives fitness-test results from a finished session's samples, stores them on its history
 * record, then logs the session into the user's statistics. finalizeAlgorithm averages heart rate
 * and power over the last 60 seconds to get the critical point. It draws a straight line from the
 * record's initial heart-rate/power point through that critical point. Threshold and maximum power
 * are read off that line at 92% and 100% of the maximum heart rate, and then the base finalization
 * runs. updateStatistics adds a row and raises the aggregate totals through the shared
 * StatisticsHelper.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

public class TrainingTestEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public TrainingTestEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }

    /**
     * Averages heart rate and power over every sample whose time is at or after minElapsedTime and
     * returns them as {heartRate, power}; with no matching sample both are 0.0, so no division by
     * a zero count happens here.
     */
    private double[] getCriticalHeartRateAndPower(long minElapsedTime) {
        double processedPower = 0.0;
        double processedHeartRate = 0.0;
        int processedSamples = 0;

        for (HistoryRecord.Sample sample : getSamples()) {
            if (sample.getTime() >= minElapsedTime) {
                processedHeartRate += sample.getHeartRate();
                processedPower += sample.getPower();
                processedSamples++;
            }
        }

        if (processedSamples == 0) {
            return new double[]{0.0, 0.0};
        }

        Logging.verbose("Somma delle potenze: " + processedPower);
        return new double[]{processedHeartRate / processedSamples, processedPower / processedSamples};
    }

    @Override
    protected void finalizeAlgorithm() {
        HistoryRecord record = getRecord();

        long elapsedTime = record.getDuration();
        // Duration minus 60 selects the final minute: for a 600 s session, samples at 540 s and
        // later are averaged.
        double[] criticalHeartRateAndPower = getCriticalHeartRateAndPower(elapsedTime - 60);
        double criticalHeartRate = criticalHeartRateAndPower[0];
        double criticalPower = criticalHeartRateAndPower[1];

        double weight = record.getWeight();
        double weightPower = criticalPower / weight;

        double initialPower = record.getInitialPower();
        double initialHeartRate = record.getInitialHeartRate();
        Parameters parameters = getParameters();
        double maxHeartRate;

        if (parameters != null) {
            maxHeartRate = parameters.getMaxHeartRate();
            // A stored maximum of 0 means none was set, so the age formula is used instead: age 40
            // gives 180, and max(0, …) keeps ages over 220 from producing a negative rate.
            if (maxHeartRate == 0)
                maxHeartRate = Math.max(0, 220 - parameters.getAge());
        } else {
            maxHeartRate = 0.0;
        }

        Logging.debug("FC massima: " + maxHeartRate);
        Logging.debug("Peso: " + weight);
        Logging.debug("P iniziale: (" + initialHeartRate + ", " + initialPower + ")");
        Logging.debug("P critico: (" + criticalHeartRate + ", " + criticalPower + ")");
        double thresholdHeartRate = maxHeartRate * 0.92;
        // Slope and offset describe the line through (initialHeartRate, initialPower) and
        // (criticalHeartRate, criticalPower): with (100, 100) and (160, 250), slope is 150 / 60 =
        // 2.5 and offset is 100 − 100 × 2.5 = −150, so at a threshold of 165.6 bpm (92% of 180)
        // thresholdPower is 264.
        double slope = (criticalPower - initialPower) / (criticalHeartRate - initialHeartRate);
        double offset = initialPower - ((initialHeartRate * (criticalPower - initialPower)) / (criticalHeartRate - initialHeartRate));
        Logging.debug("slope: " + slope + ", offset: " + offset);
        double thresholdPower = (thresholdHeartRate * slope) + offset;
        Logging.debug("P soglia: (" + thresholdHeartRate + ", " + thresholdPower + ")");
        // Extrapolates from the critical point up to the maximum heart rate; continuing the
        // example, 250 + (180 − 160) × 2.5 = 300.
        double maxPower = criticalPower + ((maxHeartRate - criticalHeartRate) * slope);
        double mass = 3.5 * weight;
        double maxVox = ((maxPower * 6.118) * 2.0) + mass;
        // Unlike maxVox, this rounds the threshold power to a whole number first; with weight 70,
        // mass is 245, maxVox is 300 × 6.118 × 2 + 245 = 3915.8 and thresholdVox is 264 × 6.118 ×
        // 2 + 245 ≈ 3475.3.
        double thresholdVox = ((Math.round(criticalPower + ((thresholdHeartRate - criticalHeartRate) * slope )) * 6.118 ) * 2.0) + mass;

        double maxVoxPower = maxVox / weight;
        double thresholdVoxPower = thresholdVox / weight;

        Logging.debug("Potenza massima: " + (int) Math.round(maxPower));
        Logging.debug("Max VOX: " + maxVox);
        Logging.debug("VOX soglia: " + thresholdVox);
        Logging.debug("Max VOX / peso: " + maxVoxPower);
        Logging.debug("VOX soglia / peso: " + thresholdVoxPower);

        record.setCriticalPower(criticalPower);
        record.setCriticalHeartRate(criticalHeartRate);
        record.setBikerCategory(weightPower);
        record.setThresholdHeartRate(thresholdHeartRate);
        record.setThresholdPower(thresholdPower);
        // The cast truncates toward zero, so a maxPower of 300.9 is stored as 300.
        record.setMaxPower((int) maxPower);
        record.setMaxVox(maxVox);
        record.setThresholdVox(thresholdVox);
        record.setMaxVoxWeight(maxVoxPower);
        record.setThresholdVoxWeight(thresholdVoxPower);

        // Called last so the base finalization runs only after every derived field is already set
        // on the record.
        super.finalizeAlgorithm();

    }

    @Override
    protected void updateStatistics() {

        HistoryRecord record = getRecord();
        User u = getUser();

        // Nothing is recorded without both a user and a record; the row is saved before the
        // aggregate is read, so a missing aggregate still leaves the row in place.
        if (u != null && record != null) {

            Statistics.Row row = new Statistics.Row();
            row.setDate(record.getDate());
            row.setTime(record.getDuration());
            // Rows from this evaluator carry type code 4; VideoCourseEvaluator uses 11 for its
            // rows.
            row.setType(4);
            statisticsHelper.createStatisticsRow(row, u.getId());

            Statistics statistics = statisticsHelper.getStatistics(u.getId());
            if (statistics == null)
                return;
            long totalTime = statistics.getTotalTime();
            long totalTimeTrainingTest = statistics.getTotalTimeTrainingTest();
            statistics.setTotalTime(totalTime + record.getDuration());
            statistics.setTotalTimeTrainingTest(totalTimeTrainingTest + record.getDuration());
            // Clears the sent flag because the totals have just changed.
            statistics.setSent(false);
            statisticsHelper.updateStatistics(statistics);
        }
    }
}
