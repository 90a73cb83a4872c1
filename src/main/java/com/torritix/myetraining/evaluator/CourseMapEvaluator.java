/*
 * Evaluates a course map session with the shared steps of EvaluatorImpl and books it in the
 * statistics under type code 5. A day row with the record's date and duration is written first.
 * The session duration is then added to both the overall and the course map totals, and the sent
 * flag is cleared.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;

public class CourseMapEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public CourseMapEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }

    @Override
    protected void updateStatistics() {
        HistoryRecord record = getRecord();
        User user = getUser();

        if (record == null || user == null) {
            return;
        }

        Statistics.Row dayStatistics = new Statistics.Row();
        dayStatistics.setDate(record.getDate());
        dayStatistics.setTime(record.getDuration());
        dayStatistics.setType(5);

        statisticsHelper.createStatisticsRow(dayStatistics, user.getId());

        Statistics statistics = statisticsHelper.getStatistics(user.getId());
        // Without a totals entry the day row stays written and the totals are left alone.
        if (statistics == null) {
            return;
        }

        long totalTime = statistics.getTotalTime();
        long totalTimeCourseMap = statistics.getTotalTimeCourseMap();

        statistics.setTotalTime(totalTime + record.getDuration());
        statistics.setTotalTimeCourseMap(totalTimeCourseMap + record.getDuration());

        statistics.setSent(false);

        statisticsHelper.updateStatistics(statistics);
    }


}
