/*
 * Records a finished video-course session in the user's statistics. It adds a row of type 11 with
 * the session's date and duration, then adds that duration to both the overall and video-course
 * totals of the stored aggregate and clears its sent flag.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;

public class VideoCourseEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public VideoCourseEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }

    @Override
    protected void updateStatistics() {

        HistoryRecord record = getRecord();
        User u = getUser();

        if (u != null && record != null) {
            Statistics.Row row = new Statistics.Row();
            row.setDate(record.getDate());
            row.setTime(record.getDuration());
            row.setType(11);
            statisticsHelper.createStatisticsRow(row, u.getId());

            Statistics statistics = statisticsHelper.getStatistics(u.getId());
            // The row above is already saved even when no aggregate exists; only the totals update
            // is skipped in that case.
            if(statistics != null) {
                long totalTime = statistics.getTotalTime();
                long totalTimeVideoCourse = statistics.getTotalTimeVideoCourse();
                statistics.setTotalTime(totalTime + record.getDuration());
                statistics.setTotalTimeVideoCourse(totalTimeVideoCourse + record.getDuration());
                statistics.setSent(false);
                statisticsHelper.updateStatistics(statistics);
            }
        }
    }
}
