/*
 * Evaluates a program mode session with the shared steps of EvaluatorImpl and books it in the
 * statistics under type code 2. A day row with the record's date and duration is written first.
 * The stored totals, when present, then gain the session duration overall and for program mode,
 * and are marked as not yet sent.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;

public class ProgramModeEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public ProgramModeEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }


    /**
     * Updates statistics based on finished session of training
     */
    @Override
    protected void updateStatistics() {
        HistoryRecord record = getRecord();
        User user = getUser();
        // Without a user or record neither the day row nor the totals are touched.
        if (user == null || record == null) {
            return;
        }

        Statistics.Row dayStatistics = new Statistics.Row();
        dayStatistics.setDate(record.getDate());
        dayStatistics.setTime(record.getDuration());
        dayStatistics.setType(2);

        statisticsHelper.createStatisticsRow(dayStatistics, user.getId());

        Statistics statistics = statisticsHelper.getStatistics(user.getId());

        // When no totals entry exists, only the day row is written.
        if (statistics != null) {

            long totalTime = statistics.getTotalTime();
            long totalTimeProgramMode = statistics.getTotalTimeProgramMode();

            statistics.setTotalTime(totalTime + record.getDuration());
            statistics.setTotalTimeProgramMode(totalTimeProgramMode + record.getDuration());

            statistics.setSent(false);

            statisticsHelper.updateStatistics(statistics);
        }
    }

}
