/*
 * Writes one cycling workout as a Garmin TCX (Training Center XML) file. export logs what it
 * received, opens a UTF-8 writer on the output file and hands it to writeXml. writeXml first
 * rebuilds every sample's distance from speed and elapsed time, then writes a single activity with
 * one lap holding the record totals and one trackpoint per rebuilt sample. The speedInMs flag
 * decides whether speeds are written in km/h as stored or divided by 3.6 into m/s.
 */
package com.torritix.myetraining.export;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.TransactionLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class TcxHistoryExporter extends HistoryExporterImpl {

    /**
     * Timestamps carry a literal 'Z', which is only correct because the constructor sets this
     * formatter to UTC.
     */
    private final DateFormat tcxFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    /**
     * Package-private and false by default, so speeds stay in km/h unless other code sets this
     * before export.
     */
    boolean speedInMs;

    TcxHistoryExporter(Parameters parameters) {
        super(parameters);
        tcxFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds corrected copies of the samples before writing anything, because the lap's
     * DistanceMeters header needs the last integrated distance.
     */
    private void writeXml(HistoryRecord record, List<HistoryRecord.Sample> samples, Writer writer) throws IOException {
        // Distance is recomputed by integrating speed (km/h) over time, starting from the first sample's distance
        List<HistoryRecord.Sample> correctedSamples = new ArrayList<>();
        // The first sample keeps its stored distance, so these zero starting values only serve the
        // second sample onward.
        int previousTime = 0;
        double previousDistance = 0;
        boolean firstSampleRecorded = true;
        for (HistoryRecord.Sample sample : samples) {
            HistoryRecord.Sample correctedSample = new HistoryRecord.Sample();
            int time = sample.getTime();
            int deltaSeconds = time - previousTime;
            double distance;
            if (firstSampleRecorded) {
                distance = sample.getDistance();
                firstSampleRecorded = false;
            } else {
                double speed = sample.getSpeed() / 3.6;
                // Example: first sample at time 0 with distance 12; the next at time 5 with speed
                // 36 km/h gives 36 / 3.6 = 10 m/s, so 12 + 10 * 5 = 62 m.
                distance = previousDistance + speed * deltaSeconds;
            }
            correctedSample.setDistance(distance);
            correctedSample.setCadence(sample.getCadence());
            correctedSample.setHeartRate(sample.getHeartRate());
            correctedSample.setPower(sample.getPower());
            correctedSample.setSpeed(sample.getSpeed());
            correctedSample.setTime(time);
            correctedSamples.add(correctedSample);

            previousTime = time;
            previousDistance = distance;
        }
        writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.append("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n"
                + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "    xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2"
                + " http://www.garmin.com/xmlschemas/ActivityExtensionv2.xsd"
                + " http://www.garmin.com/xmlschemas/FatCalories/v1"
                + " http://www.garmin.com/xmlschemas/fatcalorieextensionv1.xsd"
                + " http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"
                + " http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n");
        writer.append("    <Activities>\n");
        writer.append("        <Activity Sport=\"Biking\">\n");
        writer.append(String.format(Locale.US, "            <Id>%s</Id>\n", tcxFormat.format(record.getDate())));
        writer.append(String.format(Locale.US, "            <Lap StartTime=\"%s\">\n", tcxFormat.format(record.getDate())));
        writer.append(String.format(Locale.US, "                <TotalTimeSeconds>%d</TotalTimeSeconds>\n", record.getDuration()));
        // previousDistance now holds the last corrected sample's distance, or 0 if the list was
        // empty.
        writer.append(String.format(Locale.US, "                <DistanceMeters>%.0f</DistanceMeters>\n", previousDistance));
        double maximumSpeed = record.getMaxSpeed();
        if (speedInMs) {
            maximumSpeed /= 3.6;
        }
        // %.0f rounds, so a stored 45.6 km/h is written as 46, or as 13 when speedInMs turns it
        // into 12.67 m/s.
        writer.append(String.format(Locale.US, "                <MaximumSpeed>%.0f</MaximumSpeed>\n", maximumSpeed));
        writer.append("                <AverageHeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">\n");
        writer.append(String.format(Locale.US, "                    <Value>%.0f</Value>\n", record.getAverageHeartRate()));
        writer.append("                </AverageHeartRateBpm>\n");
        writer.append("                <MaximumHeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">\n");
        writer.append(String.format(Locale.US, "                    <Value>%d</Value>\n", record.getMaxHeartRate()));
        writer.append("                </MaximumHeartRateBpm>\n");
        writer.append("                <Intensity>Resting</Intensity>\n");
        writer.append("                <TriggerMethod>Distance</TriggerMethod>\n");
        writer.append("                <Track>\n");
        // Each sample time is an offset in seconds from the record's start date, scaled to
        // milliseconds and added to this epoch value.
        long time = record.getDate().getTime();
        for (HistoryRecord.Sample sample : correctedSamples) {
            long sampleTime = sample.getTime() * 1000 + time;
            Date date = new Date(sampleTime);
            writer.append("                    <Trackpoint>\n");
            writer.append(String.format(Locale.US, "                        <Time>%s</Time>\n", tcxFormat.format(date)));
            writer.append(String.format(Locale.US, "                        <DistanceMeters>%f</DistanceMeters>\n", sample.getDistance()));
            writer.append(String.format(Locale.US, "                        <Cadence>%d</Cadence>\n", sample.getCadence()));
            writer.append("                        <Extensions>\n");
            writer.append("                            <TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" CadenceSensor=\"Bike\">\n");
            double speed = sample.getSpeed();
            if (speedInMs) {
                speed /= 3.6;
            }
            writer.append(String.format(Locale.US, "                                <Speed>%f</Speed>\n", speed));
            writer.append(String.format(Locale.US, "                                <Watts>%d</Watts>\n", sample.getPower()));
            writer.append("                            </TPX>\n");
            writer.append("                        </Extensions>\n");
            writer.append("                        <HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">\n");
            writer.append(String.format(Locale.US, "                            <Value>%d</Value>\n", sample.getHeartRate()));
            writer.append("                        </HeartRateBpm>\n");
            writer.append("                    </Trackpoint>\n");
        }
        writer.append("                </Track>\n");
        writer.append("            </Lap>\n");
        writer.append("        </Activity>\n");
        writer.append("    </Activities>\n");
        writer.append("</TrainingCenterDatabase>\n");
    }

    @Override
    public boolean export(HistoryRecord record, List<HistoryRecord.Sample> samples, File output) {
        // The log file uses the "export_" prefix and is closed on both the success and the
        // IOException paths.
        TransactionLogger logger = TransactionLogger.newInstance("export_");
        logger.open();
        logger.log("Inizio esportazione allenamento");
        // Null inputs are only logged here; nothing stops them from reaching the file and XML code
        // below.
        if (record != null) {
            logger.log("Titolo: " + record.getTitle());
            logger.log("Ws identifier: " + record.getWsId());
        } else {
            logger.log("record == null");
        }
        if (samples == null) {
            logger.log("samples == null");
        } else {
            logger.log("L'allenamento contiene " + samples.size() + " campioni");
        }
        if (output == null) {
            logger.log("output == null");
        } else {
            logger.log("Scrivo output su " + output.getAbsolutePath());
        }
        Writer writer = null;
        try {
            // Only IOException is caught below, so an unchecked exception from here or writeXml
            // leaves the method after the finally block closes the writer, without closing the
            // logger.
            writer = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
            writeXml(record, samples, writer);
            writer.flush();
            logger.close();
            // true is returned only after the whole document has been written and flushed; the
            // finally block still closes the writer.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.log("Eccezione!!! " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    // A failure while closing is swallowed, so it cannot turn a successful export
                    // into a failure.
                    writer.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        logger.close();
        return false;
    }
}
