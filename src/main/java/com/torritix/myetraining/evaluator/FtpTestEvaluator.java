/*
 * Evaluates an FTP test session with the shared steps of EvaluatorImpl, filling duration,
 * distance, averages and maxima from the samples. Its statistics step does nothing, so no day row
 * or totals change, and the callback still fires at the end.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;

public class FtpTestEvaluator extends EvaluatorImpl {

    private final StatisticsHelper statisticsHelper;

    public FtpTestEvaluator(HistoryRecord record, User user, Context context) {
        super(record, user, context);
        statisticsHelper = StatisticsHelper.getInstance(context);
    }

    /*
     * No statistics are counted for this type of session
     */
    @Override
    protected void updateStatistics() {

    }
}
