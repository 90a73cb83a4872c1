/*
 * Writes a session to CSV, either one line per sample or one line per pedaling packet; export and
 * exportPedaling each open a writer on the target file, fill it, flush it and close it. Numbers
 * are formatted with Locale.US, so decimals use a dot and never collide with the comma separators.
 * Distance and speed are converted to miles when the parameters select that unit.
 */
package com.torritix.myetraining.export;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.utils.Logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

class CsvHistoryExporter extends HistoryExporterImpl {

    /**
     * Columns are the timestamp in milliseconds, distance and speed to six decimals, then power,
     * heart rate, cadence and target cadence as integers; %n ends each line with the platform line
     * separator.
     */
    private static final String FORMAT = "%d, %.6f, %.6f, %d, %d, %d, %d %n";

    CsvHistoryExporter(Parameters parameters) {
        super(parameters);
    }

    @Override
    public boolean export(HistoryRecord record, List<HistoryRecord.Sample> samples, File file) {

        Writer writer = null;
        try {
            // FileOutputStream replaces any existing content of the file, and the writer uses the
            // platform default charset.
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));
            writeCsv(record, samples, writer);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Logging.debug("------------ ECCEZIONE NELL'ESPORTAZIONE -------------");
            Logging.debug(e.getMessage());
            Logging.debug("------------------------------------------------------");

            // Any I/O failure, including failing to open the file, is reported as false rather
            // than thrown.
            return false;
        } finally {
            // Closing happens on both the success and the failure path; an error while closing is
            // ignored and does not change the returned result.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public boolean exportPedaling(HistoryRecord record, List<PedalingPackageData> pedalingData, File file) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));

            writePedalingCsv(record, pedalingData, writer);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void writeCsv(HistoryRecord record, List<HistoryRecord.Sample> samples, Writer writer) throws IOException {

        writer.append(String.format(Locale.US, "TIME, DISTANCE, SPEED, POWER, HEART RATE, CADENCE, TARGET CADENCE %n"));

        long sessionStart = record.getDate().getTime();
        for (HistoryRecord.Sample sample : samples) {
            // Sample times are seconds from the session start: a start of 1,000,000 ms and a
            // sample at 30 s give 1,030,000.
            long unixTimeMillis = sessionStart + sample.getTime() * 1000;

            double distance = 0;
            double speed = 0;
            // Kilometre mode turns metres into kilometres and keeps speed as stored; otherwise
            // distance is divided by 1609.344 metres per mile and speed by 1.609344, so 5000 m
            // becomes 3.106856.
            if (getParameters().getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
                distance = sample.getDistance() / 1000.0;
                speed = sample.getSpeed();
            } else {
                distance = sample.getDistance() / 1609.344;
                speed = sample.getSpeed() / 1.609344;
            }

            writer.append(String.format(Locale.US, FORMAT,
                unixTimeMillis,
                distance,
                speed,
                sample.getPower(),
                sample.getHeartRate(),
                sample.getCadence(),
                sample.getCadenceTarget()
            ));
        }
    }

    private void writePedalingCsv(HistoryRecord record, List<PedalingPackageData> pedalingData, Writer writer) throws IOException {

        final int trainerCode = record.getTrainerCode();
        // These trainers report 12 values; only the even positions are used
        boolean evenOnly = (trainerCode == 86 ||
            trainerCode == 99);

        // Even-only trainers get 12 power columns and the rest get 24; the header has to match the
        // number of cells appended per line below.
        if (evenOnly) {
            writer.append(String.format(Locale.US, "ID, SPEED, CADENCE, POWER1, POWER2, POWER3, POWER4, POWER5, POWER6, POWER7, POWER8, POWER9, POWER10, POWER11, POWER12, UNIFORMITY %n"));
        } else {
            writer.append(String.format(Locale.US, "ID, SPEED, CADENCE, POWER1, POWER2, POWER3, POWER4, POWER5, POWER6, POWER7, POWER8, POWER9, POWER10, POWER11, POWER12, POWER13, POWER14, POWER15, POWER16, POWER17, POWER18, POWER19, POWER20, POWER21, POWER22, POWER23, POWER24, UNIFORMITY %n"));
        }

        StringBuilder bld = new StringBuilder();
        for (PedalingPackageData data : pedalingData) {
            bld.setLength(0);
            bld.append(data.getIndex()).append(", ");
            double speed = data.getSpeed();
            // Unlike the per-sample export, this branch tests for miles, so any other unit leaves
            // speed unconverted.
            if (getParameters().getDistanceUnits() == Constants.DistanceUnits.MILES) {
                speed /= 1.609344;
            }
            bld.append(String.format(Locale.US, "%.6f", speed)).append(", ");
            bld.append(data.getCadence()).append(", ");

            int min = 0;
            int sum = 0;
            int num = 0;

            int max = 0;
            int[] powers = data.getPowers();
            // Seeds max with the first non-negative power in a used position; if there is none,
            // max stays 0 and uniformity stays 0.
            for (int j = 0; j < powers.length; j++) {
                if (powers[j] >= 0 && (!evenOnly || j % 2 == 0)) {
                    max = powers[j];
                    break;
                }
            }

            for (int i = 0; i < powers.length; i++) {
                if (!evenOnly || i % 2 == 0) {
                    int p = powers[i];
                    // A negative power is written as a blank cell and left out of the sum and
                    // count, but its separator is still appended so the columns stay aligned.
                    if (p < 0) {
                        bld.append(" ");
                    } else {
                        sum += p;
                        max = Math.max(max, p);
                        min = Math.min(min, p);
                        bld.append(p);
                        num++;
                    }
                    bld.append(", ");
                }
            }

            double uniformity = 0.0;
            double average = (num != 0) ? (double) sum / num : 0.0;
            // Uniformity is the average as a percentage of the peak: used powers 100 and 200 plus
            // one negative give an average of 150, a max of 200 and a uniformity of 75.0.
            if (max != 0) uniformity = (average / (double) max) * 100;

            bld.append(String.format(Locale.US, "%.6f", uniformity));
            bld.append(String.format(Locale.getDefault(), "%n"));
            writer.write(bld.toString());
        }
    }
}
