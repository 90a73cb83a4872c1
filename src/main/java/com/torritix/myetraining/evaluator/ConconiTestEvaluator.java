/*
 * Evaluates a Conconi test session by handing the samples to a ConconiAnalysis before the shared
 * steps of EvaluatorImpl run. The record's averages, maxima, vote and target values are then
 * filled from that analysis rather than from the raw samples, while duration and distance still
 * come from the last sample through the base class. Statistics get a day row with type code 3, and
 * the session duration is added to the overall and Conconi totals. The callback fires only after
 * every record field is set.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v2.conconi.ConconiAnalysis;

import java.util.List;

public class ConconiTestEvaluator extends EvaluatorImpl {

    /**
     * Holds the results of analyzeData for the rest of the evaluation; every getter used below
     * reads from it, so preEvaluateHook must have filled it first.
     */
    private final ConconiAnalysis analysis = new ConconiAnalysis();


    public ConconiTestEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
    }


    @Override
    protected void preEvaluateHook() {
        // Runs as the first step of evaluate, before the base class checks for samples, so the
        // analysis sees the list exactly as it was given to setSamples.
        analysis.analyzeData(getSamples());
    }

    @Override
    public boolean isValid() {
        // The answer depends on the analysis having run, which happens at the start of evaluate,
        // so evaluate must be called before this.
        return analysis.isAccelerationFound();
    }

    @Override
    protected void finalizeAlgorithm() {
        HistoryRecord record = getRecord();
        record.setVote(analysis.getVote());
        // The casts truncate toward zero, so a target heart rate of 152.7 is stored as 152.
        record.setTargetHeartRate((int) analysis.getTargetHeartRate());
        record.setPower((int) analysis.getPower());
        record.setHeartRate((int) analysis.getHeartRate());
        record.setSpeed(analysis.getSpeed());
        record.setCadence((int) analysis.getCadence());
        // Called last so that the callback sees the record with all analysis values already in
        // place.
        super.finalizeAlgorithm();
    }

    @Override
    protected void setAverageData() {
        HistoryRecord record = getRecord();
        record.setAverageCadence(analysis.getAverageCadence());
        record.setAverageHeartRate(analysis.getAverageHeartRate());
        record.setAveragePower(analysis.getAveragePower());
        // The speed of the last smoothed block, as the analysis gives the other averages.
        List<ConconiAnalysis.AverageData> averageData = analysis.getAverageDataList();
        // With three blocks the speed of index 2 is used; with no blocks the average speed is 0.0.
        record.setAverageSpeed(averageData.isEmpty() ? 0.0 : averageData.get(averageData.size() - 1).getSpeed());
    }

    @Override
    protected void setMaxData() {
        HistoryRecord record = getRecord();
        // Maxima come from the analysis rather than the raw samples, replacing the base class's
        // scan over the samples.
        record.setMaxAnaerobicPower((int) analysis.getAnaerobicPower());
        record.setMaxCadence(analysis.findMaxCadence());
        record.setMaxHeartRate(analysis.findMaxHeartRate());
        record.setMaxSpeed(analysis.findMaxSpeed());
        record.setMaxPower(analysis.findMaxPower());
    }


    /*
      Updates statistics based on record of finished session of training
     */
    @Override
    protected void updateStatistics() {
        HistoryRecord record = getRecord();
        User user = getUser();

        if (user == null || record == null) {
            return;
        }

        Statistics.Row dayStatistics = new Statistics.Row();
        dayStatistics.setDate(record.getDate());
        dayStatistics.setTime(record.getDuration());
        dayStatistics.setType(3);

        StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(getContext());

        statisticsHelper.createStatisticsRow(dayStatistics, user.getId());

        Statistics statistics = statisticsHelper.getStatistics(user.getId());
        // The day row has already been written above, so a missing totals entry leaves that row in
        // place and only skips the totals.
        if (statistics == null) {
            return;
        }

        long totalTime = statistics.getTotalTime();
        long totalTimeConconiTest = statistics.getTotalTimeConconiTest();

        statistics.setTotalTime(totalTime + record.getDuration());
        statistics.setTotalTimeConconiTest(totalTimeConconiTest + record.getDuration());
        // Clears the sent flag so the changed totals read as not yet sent.
        statistics.setSent(false);

        statisticsHelper.updateStatistics(statistics);
    }
}
