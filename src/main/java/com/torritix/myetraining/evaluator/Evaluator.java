/*
 * Declares the contract for turning a finished training session into record values: samples are
 * handed in, evaluate fills the record, and isValid and a callback report the outcome. Uploader is
 * a thread that reloads a record's saved samples and zones by its id and uploads them. Afterwards,
 * on the main thread, it saves the record and clears the current upload marker. Callback is the
 * single no-argument hook that evaluators call when they are done.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.utils.Logging;

import java.util.List;

public interface Evaluator {

    void evaluate();

    boolean isValid();

    void setCallback(Callback callback);

    //Not all the evaluators need samples
    void setSamples(List<HistoryRecord.Sample> samples);

    class Uploader extends Thread {

        private final HistoryRecord record;
        private final User user;
        private final Context context;

        public Uploader(final User user, final HistoryRecord record, final Context context) {
            super();
            this.record = record;
            this.user = user;
            this.context = context;
        }

        @Override
        public void run() {
            HistoryHelper historyHelper = HistoryHelper.getInstance(context);

            try {
                long id = record.getId();
                // Samples and zones are reloaded from the database by record id, so only what was
                // saved under this id is uploaded.
                List<HistoryRecord.Sample> samples = historyHelper.getSamples(id);
                List<HistoryRecord.HrZone> hrZones = historyHelper.getHrZones(id);
                List<HistoryRecord.PowerZone> powerZones = historyHelper.getPowerZones(id);

                WsFacade wsFacade = WsFacade.getInstance(context);

                // With no stored samples nothing is sent, but the finally block still saves the
                // record and clears the marker.
                if (!samples.isEmpty()) {
                    String wsId = wsFacade.uploadHistory(record, samples, hrZones, powerZones, user);

                    record.setWsId(wsId);

                    Logging.debug("---> Got history ID " + wsId);
                    record.setUploaded(true);

                    Intent intent = new Intent(Constants.Actions.HISTORY_UPLOAD_AFTER_TRAINING);
                    intent.putExtra(Constants.Extras.HISTORY_RECORD, record);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            } catch (WsException e) {
                // A failed upload sets neither the ws id nor the uploaded flag on this path, yet
                // the record is still saved below.
                e.printStackTrace();
            } finally {
                // Saving and clearing run on the main thread after the upload attempt, whatever
                // its outcome, so the saved record holds any ws id set above.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        HistoryHelper.getInstance(context).updateHistoryRecord(record);
                        HistoryUploadService.removeCurrentHistoryId(context);
                    }
                });
            }
        }
    }

    interface Callback {

        void call();
    }


}
