/*
 * Evaluates a pedaling analysis session from pedaling packages and start and end timestamps
 * instead of the shared sample list, which is why it implements Evaluator directly. evaluate
 * derives duration from the timestamps and averages and maxima of speed, cadence and heart rate
 * from the packages, then books a statistics row with type code 12. It then starts a background
 * thread that reloads the packages stored under the record id and uploads them. Afterwards, on the
 * main thread, the thread saves the record and clears the current upload marker. No callback is
 * ever invoked, and isValid always returns true.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.HistoryUploadService;

import java.util.Iterator;
import java.util.List;

public class PedalingAnalysisEvaluator implements Evaluator {

    private final Context context;
    private final HistoryRecord record;
    private final User user;
    /**
     * Set through setPedalingSamples; setSamples below ignores its argument, so this is the only
     * way to give this evaluator data.
     */
    private List<PedalingPackageData> samples;
    /**
     * Both timestamps default to 0, which gives a duration of 0 if they are never set.
     */
    private long startTs;
    private long endTs;

    public PedalingAnalysisEvaluator(HistoryRecord record, User user, Context context) {
        this.context = context;
        this.record = record;
        this.user = user;
    }

    public void setPedalingSamples(List<PedalingPackageData> samples) {
        this.samples = samples;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    @Override
    public void evaluate() {
        // Without packages nothing happens at all: no record values, no statistics and no upload.
        if (samples == null || samples.isEmpty()) {
            return;
        }

        setOverallData();
        setAverageData();
        setMaxData();

        // Runs before the upload thread starts, so statistics are booked even if the upload later
        // fails.
        updateStatistics();

        //Upload data
        Thread thread = new Thread() {
            @Override
            public void run() {
                HistoryHelper historyHelper = HistoryHelper.getInstance(context);

                try {
                    // The upload uses the packages stored for this record id, not the in-memory
                    // list used for the averages.
                    List<PedalingPackageData> pedalingPackageDataList
                            = historyHelper.getPedalingPackageData(record.getId());
                    if (!pedalingPackageDataList.isEmpty()) {
                        WsFacade wsFacade = WsFacade.getInstance(context);
                        String wsId = wsFacade.uploadPedalingHistory(record,
                                pedalingPackageDataList, user);
                        // The ws id is set on the shared record from this thread and read when the
                        // record is saved on the main thread.
                        record.setWsId(wsId);
                    }

                } catch (Exception e) {
                    // Any exception is only printed, so the record is then saved without a new ws
                    // id.
                    e.printStackTrace();

                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the save when there is no record; the upload marker is cleared
                            // either way.
                            if (record != null) {
                                HistoryHelper.getInstance(context).updateHistoryRecord(record);
                            }
                            HistoryUploadService.removeCurrentHistoryId(context);
                        }
                    });
                }
            }
        };

        thread.start();
    }

    private void setAverageData() {
        double cadence = 0;
        double heartRate = 0;
        double speed = 0;

        for (PedalingPackageData sample : samples) {
            cadence += sample.getCadence();
            heartRate += sample.getHeartRate();
            speed += sample.getSpeed();
        }

        final long n = samples.size();
        // Power is neither averaged nor maximized here, unlike in EvaluatorImpl.
        record.setAverageSpeed(speed / n);
        record.setAverageCadence(cadence / n);
        record.setAverageHeartRate(heartRate / n);
    }

    private void setMaxData() {

        Iterator<PedalingPackageData> sampleIterator = samples.iterator();
        // evaluate has already ensured at least one package, so next has an element to return.
        PedalingPackageData first = sampleIterator.next();

        int cadence = first.getCadence();
        int heartRate = first.getHeartRate();
        double speed = first.getSpeed();

        while (sampleIterator.hasNext()) {
            PedalingPackageData sample = sampleIterator.next();

            cadence = Math.max(cadence, sample.getCadence());
            heartRate = Math.max(heartRate, sample.getHeartRate());
            speed = Math.max(speed, sample.getSpeed());
        }

        record.setMaxSpeed(speed);
        record.setMaxCadence(cadence);
        record.setMaxHeartRate(heartRate);
    }

    private void setOverallData() {
        // The cast applies to the difference before the division: with startTs 1000 and endTs
        // 61000, 60000 / 1000 gives 60.
        int duration = (int) (endTs - startTs) / 1000;
        record.setDuration(duration);
    }


    /**
     * Updates statistics based on finished session of training
     */
    private void updateStatistics() {
        StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(context);
        if (user == null || record == null) {
            return;
        }

        Statistics.Row dayStatistics = new Statistics.Row();
        dayStatistics.setDate(record.getDate());
        dayStatistics.setTime(record.getDuration());
        // Type code 12 sets pedaling sessions apart in the day rows from the codes used by the
        // other evaluators.
        dayStatistics.setType(12);

        statisticsHelper.createStatisticsRow(dayStatistics, user.getId());

        Statistics statistics = statisticsHelper.getStatistics(user.getId());
        if (statistics == null) {
            return;
        }

        long totalTime = statistics.getTotalTime();
        long totalTimePedaling = statistics.getTotalTimePedaling();

        statistics.setTotalTime(totalTime + record.getDuration());
        // Adds the session duration to both the overall and the pedaling totals before the sent
        // flag is cleared.
        statistics.setTotalTimePedaling(totalTimePedaling + record.getDuration());

        statistics.setSent(false);

        statisticsHelper.updateStatistics(statistics);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * The callback is dropped, so evaluate never reports completion through one.
     */
    @Override
    public void setCallback(Callback callback) {

    }

    /**
     * Ignores its argument; this evaluator reads only the packages given to setPedalingSamples.
     */
    @Override
    public void setSamples(List<HistoryRecord.Sample> samples) {

    }
}
