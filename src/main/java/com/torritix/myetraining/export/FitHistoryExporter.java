/*
 * Encodes a session as a FIT activity file with the FIT SDK FileEncoder. export opens the encoder,
 * then writes a file-id message, an activity message, one session message and one record message
 * per sample, in that order, and finally closes the encoder. Speeds are divided by 3.6, turning
 * km/h into metres per second. Timestamps are the session start plus each sample's seconds.
 * Pedaling data is not supported and yields false.
 */
package com.torritix.myetraining.export;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FitHistoryExporter implements HistoryExporter {

    /**
     * Manufacturer ID written into the file-id message.
     */
    private static final int FIT_MANUFACTURER_ELITE = 86;

    @Override
    public boolean export(HistoryRecord record, List<HistoryRecord.Sample> samples, File file) {

        FileEncoder encode;
        try {
            // If the encoder cannot be created on the file, the method returns false before
            // anything is written.
            encode = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        writeFileIdMesg(record, encode);
        writeActivityMesg(record, encode);
        writeSessionMesg(record, samples, encode);
        writeRecords(record, samples, encode);

        try {
            // A failure while closing also returns false, even though every message has already
            // been passed to the encoder.
            encode.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean exportPedaling(HistoryRecord record, List<PedalingPackageData> pedalingData, File file) {
        // This format has no pedaling export, so callers get false.
        return false;
    }

    private DateTime getTimeStamp(Date date) {
        return new DateTime(date);
    }

    private void writeFileIdMesg(HistoryRecord record, FileEncoder encode) {

        // The trainer code is written as the serial number, and the creation time is the moment of
        // export rather than the session start.
        long serialNumber = record.getTrainerCode();
        Date timeCreated = new Date();

        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        fileIdMesg.setManufacturer(FIT_MANUFACTURER_ELITE);
        fileIdMesg.setProduct(1);
        fileIdMesg.setSerialNumber(serialNumber);
        fileIdMesg.setTimeCreated(getTimeStamp(timeCreated));

        encode.write(fileIdMesg);
    }

    private void writeActivityMesg(HistoryRecord record, FileEncoder encode) {

        Date sessionStart = record.getDate();

        ActivityMesg activityMesg = new ActivityMesg();
        activityMesg.setTimestamp(getTimeStamp(sessionStart));
        activityMesg.setNumSessions(1);
        activityMesg.setType(Activity.MANUAL);
        activityMesg.setEvent(Event.ACTIVITY);
        activityMesg.setEventType(EventType.START);

        encode.write(activityMesg);
    }

    private void writeSessionMesg(HistoryRecord record, List<HistoryRecord.Sample> samples, FileEncoder encode) {

        Date sessionStart = record.getDate();

        SessionMesg sessionMesg = new SessionMesg();
        float totalElapsedTime = 0f;
        float totalDistance = 0f;

        if (samples != null && !samples.isEmpty()) {
            HistoryRecord.Sample last = samples.get(samples.size() - 1);
            // Elapsed time is the last sample's time multiplied by 1000, and distance is that
            // sample's cumulative distance; with null or empty samples both stay 0.
            totalElapsedTime = last.getTime() * 1000;
            totalDistance = (float) last.getDistance();
        }

        // Dividing by 3.6 turns km/h into m/s: 36 km/h becomes 10 m/s.
        float avgSpeed = (float) record.getAverageSpeed() / 3.6f;
        float maxSpeed = (float) record.getMaxSpeed() / 3.6f;

        int avgPower = (int) record.getAveragePower();
        int maxPower = record.getMaxPower();

        // The casts drop fractional parts, so an average of 142.7 is written as 142.
        short avgHeartRate = (short) record.getAverageHeartRate();
        short maxHeartRate = (short) record.getMaxHeartRate();

        short avgCadence = (short) record.getAverageCadence();
        short maxCadence = (short) record.getMaxCadence();

        DateTime tsStart = getTimeStamp(sessionStart);

        // Both the timestamp and the start time are set to the session start.
        sessionMesg.setTimestamp(tsStart);
        sessionMesg.setStartTime(tsStart);
        sessionMesg.setSport(Sport.CYCLING);
        sessionMesg.setSubSport(SubSport.INDOOR_CYCLING);
        sessionMesg.setEvent(Event.ACTIVITY);
        sessionMesg.setEventType(EventType.START);

        sessionMesg.setTotalElapsedTime(totalElapsedTime);
        sessionMesg.setTotalTimerTime(totalElapsedTime);
        sessionMesg.setTotalDistance(totalDistance);

        sessionMesg.setAvgSpeed(avgSpeed);
        sessionMesg.setMaxSpeed(maxSpeed);

        sessionMesg.setAvgPower(avgPower);
        sessionMesg.setMaxPower(maxPower);

        sessionMesg.setAvgHeartRate(avgHeartRate);
        sessionMesg.setMaxHeartRate(maxHeartRate);

        sessionMesg.setAvgCadence(avgCadence);
        sessionMesg.setMaxCadence(maxCadence);

        encode.write(sessionMesg);
    }

    private void writeRecords(HistoryRecord record, List<HistoryRecord.Sample> samples, FileEncoder encode) {

        // Null samples produce no record messages; the session message has already treated null as
        // zero totals.
        if (samples == null) return;

        Date sessionStart = record.getDate();

        float distance = 0f;
        int prevSec = 0;
        boolean first = true;

        for (HistoryRecord.Sample sample : samples) {

            int currentSec = sample.getTime();
            // prevSec starts at 0, but the first sample's delta goes unused because that sample
            // takes its stored distance instead.
            int deltaSec = currentSec - prevSec;

            //Calcolo della distanza percorsa (integro la velocità)
            if (first) {
                // The first sample's own distance seeds the running total; after that, distance
                // grows by speed in m/s times the seconds since the previous sample, so 36 km/h
                // over 2 s adds 20 m.
                distance = (float) sample.getDistance();
                first = false;
            } else {
                distance += (sample.getSpeed() / 3.6f) * deltaSec;
            }

            RecordMesg recordMesg = new RecordMesg();
            // Each record is timestamped at the session start plus the sample's seconds; a sample
            // 45 s in adds 45,000 ms.
            Date curDate = new Date(sessionStart.getTime() + sample.getTime() * 1000);
            short cadence = (short) sample.getCadence();
            short heartRate = (short) sample.getHeartRate();
            int power = sample.getPower();
            float speed = (float) sample.getSpeed() / 3.6f;

            recordMesg.setTimestamp(getTimeStamp(curDate));
            recordMesg.setCadence(cadence);
            recordMesg.setDistance(distance);
            recordMesg.setHeartRate(heartRate);
            recordMesg.setPower(power);
            recordMesg.setSpeed(speed);
            encode.write(recordMesg);

            //salva valori correnti per l'invio del prossimo messaggio
            prevSec = currentSec;
        }
    }
}
