/*
 * Evaluates a level mode session with the shared steps of EvaluatorImpl and books it in the
 * statistics under type code 1. A day row carrying the record's date and duration is written
 * first. The stored totals, if present, then gain the session duration both overall and for level
 * mode, and are marked as not yet sent.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;

public class LevelModeEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public LevelModeEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }


    @Override
    protected void updateStatistics() {
        HistoryRecord record = getRecord();
        User user = getUser();

        // Without a record or user neither the day row nor the totals are touched.
        if (record == null || user == null) {
            return;
        }

        Statistics.Row dayStatistics = new Statistics.Row();
        dayStatistics.setDate(record.getDate());
        dayStatistics.setTime(record.getDuration());
        dayStatistics.setType(1);

        statisticsHelper.createStatisticsRow(dayStatistics, user.getId());

        Statistics statistics = statisticsHelper.getStatistics(user.getId());

        // When no totals entry exists, only the day row is written.
        if (statistics != null) {

            long totalTime = statistics.getTotalTime();
            long totalTimeLevelMode = statistics.getTotalTimeLevelMode();

            statistics.setTotalTime(totalTime + record.getDuration());
            statistics.setTotalTimeLevelMode(totalTimeLevelMode + record.getDuration());

            statistics.setSent(false);

            statisticsHelper.updateStatistics(statistics);
        }
    }


}
