/*
 * Retries the server side of one saved history record on its own thread. run() reads the user id
 * from the default preferences and looks up the user, then takes one path. A record that already
 * has a web-service id only has its references sent again. Otherwise a record with duration 0 is
 * evaluated first, then deleted if it has neither samples nor pedaling data, or else uploaded.
 * Outcomes are written to the record through HistoryHelper, and the completion callback is called
 * from a finally block, so it fires even when a step throws.
 */
package com.torritix.myetraining.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.ConconiTestEvaluator;
import com.torritix.myetraining.evaluator.CourseMapEvaluator;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.LevelModeEvaluator;
import com.torritix.myetraining.evaluator.PowerModeEvaluator;
import com.torritix.myetraining.evaluator.ProgramModeEvaluator;
import com.torritix.myetraining.evaluator.TrainingTestEvaluator;
import com.torritix.myetraining.evaluator.VideoCourseEvaluator;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

import java.util.Date;
import java.util.List;

public class RescueUploader extends Thread {
    public interface Completion {
        void onCompleted();
    }

    private final Context ctx;

    private final Completion completion;

    private final HistoryRecord record;

    public RescueUploader(Context context, HistoryRecord item, Completion completion) {
        this.ctx = context;
        this.record = item;
        this.completion = completion;
    }

    public void run() {
        try {
            HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);

            long userId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(Constants.SharedPreferences.USER_ID, 0);
            User athlete = UserHelper.getInstance(ctx).getUser(userId);

            // uploadRecord() stores this id after a successful upload, so a record that reaches
            // this branch has already been uploaded and later runs come here.
            if (!TextUtils.isEmpty(record.getWsId())) {
                updateReferences(record);
            } else {
                // record senza durata: la valutazione va rifatta prima del caricamento
                if (record.getDuration() == 0) {
                    // Evaluation runs before the data check and the upload, so the upload sends
                    // whatever the evaluator stored on the record.
                    lateEvaluation(record, athlete);
                }

                //successivamente si effettua il salvataggio e l'upload
                int sampleCount = historyHelper.getSamples(record.getId()).size();
                int pedalingSampleCount = historyHelper.getPedalingPackageData(record.getId()).size();
                // One kind of data is enough to upload, e.g. 0 samples with 12 pedaling packages;
                // only both counts at 0 delete the record.
                if (sampleCount == 0 && pedalingSampleCount == 0) {
                    //this record is useless
                    historyHelper.deleteHistoryRecord(record);
                } else {
                    uploadRecord(record, athlete);
                }
            }
        } catch (Exception e) {
            // Exceptions other than WsException, e.g. from a database call, are only printed; no
            // failure date is stored for them.
            e.printStackTrace();
        } finally {
            if (completion != null) {
                completion.onCompleted();
            }
        }
    }

    /**
     * On success the record is marked uploaded; a WsException stores the failure date instead, and
     * both outcomes are saved. Any other exception reaches run().
     */
    private void updateReferences(HistoryRecord record) {
        WsFacade wsFacade = WsFacade.getInstance(ctx);
        Long userId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(Constants.SharedPreferences.USER_ID, 0);
        User athlete = UserHelper.getInstance(ctx).getUser(userId);
        HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);
        // referenze mancanti
        try {
            wsFacade.updateHistoryReferences(record, athlete);
            record.setUploaded(true);
            historyHelper.updateHistoryRecord(record);
        } catch (WsException e) {
            e.printStackTrace();
            record.setUploadFailureDate(new Date());
            historyHelper.updateHistoryRecord(record);
        }
    }

    /**
     * Evaluators exist for types 0 to 6; any other type, such as 7 which uploadRecord() sends as
     * pedaling data, is left unevaluated.
     */
    private void lateEvaluation(HistoryRecord record, User athlete) {
        Evaluator evaluator = null;

        switch (record.getType()) {
            case 0:
                evaluator = new PowerModeEvaluator(record, athlete, ctx);
                break;
            case 1:
                evaluator = new LevelModeEvaluator(record, athlete, ctx);
                break;
            case 2:
                evaluator = new ProgramModeEvaluator(record, athlete, ctx);
                break;
            case 3:
                evaluator = new CourseMapEvaluator(record, athlete, ctx);
                break;
            case 4:
                evaluator = new ConconiTestEvaluator(record, athlete, ctx);
                break;
            case 5:
                evaluator = new TrainingTestEvaluator(record, athlete, ctx);
                break;
            case 6:
                evaluator = new VideoCourseEvaluator(record, athlete, ctx);
                break;
        }

        if (evaluator != null) {
            try {
                HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);
                // The evaluator was built with this record, so the update below saves what
                // evaluate() set on it. A failure here is printed and swallowed, and run() still
                // goes on to the upload.
                evaluator.setSamples(historyHelper.getSamples(record.getId()));
                evaluator.evaluate();
                historyHelper.updateHistoryRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success the web-service id and uploaded flag are saved, which sends later runs down the
     * reference path. A WsException saves only the failure date, so the id stays empty and the
     * next run uploads in full again.
     */
    private void uploadRecord(HistoryRecord record, User athlete) {
        HistoryHelper historyHelper = HistoryHelper.getInstance(ctx);
        // devo caricare
        try {
            WsFacade wsFacade = WsFacade.getInstance(ctx);

            //carico prima sul server web services
            long historyRecordId = record.getId();
            List<HistoryRecord.Sample> listSamples = historyHelper.getSamples(historyRecordId);
            List<HistoryRecord.HrZone> listHrZones = historyHelper.getHrZones(historyRecordId);
            List<HistoryRecord.PowerZone> listPowerZones = historyHelper.getPowerZones(historyRecordId);
            String wsHistoryRecordId;

            // tipo 7: storico di pedalata
            if (record.getType() == 7) {
                // Type 7 sends only the pedaling packages; every other type sends the samples with
                // the heart-rate and power zones read above.
                wsHistoryRecordId = wsFacade.uploadPedalingHistory(record, historyHelper.getPedalingPackageData(historyRecordId), athlete);
            } else {
                wsHistoryRecordId = wsFacade.uploadHistory(record, listSamples, listHrZones, listPowerZones, athlete);
            }

            // caricato con successo, salvo l'id del ws
            record.setWsId(wsHistoryRecordId);
            record.setUploaded(true);
            historyHelper.updateHistoryRecord(record);

            Logging.info("Caricata voce di storico, ottenuto ID: " + wsHistoryRecordId);
        } catch (WsException e) {
            e.printStackTrace();

            //Salvo il fallimento del caricamento ai web services
            record.setUploadFailureDate(new Date());
            historyHelper.updateHistoryRecord(record);
        }
    }
}
