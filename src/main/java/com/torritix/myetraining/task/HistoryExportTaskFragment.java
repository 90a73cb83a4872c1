package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.HistoryRecord.Sample;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.export.HistoryExporter;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Headless task fragment that exports one history record to a file in the downloads directory. At
 * most one export runs at a time, and results reach the attached activity through Callbacks.
 */
public class HistoryExportTaskFragment extends Fragment implements Task {

    /** Keys for the arguments bundle. */
    public static class Keys {

        public static String HISTORY_RECORD = KEY_CREATOR.key("HISTORY_RECORD");

        public static String EXPORT_TYPE = KEY_CREATOR.key("EXPORT_TYPE");

        public static String PARAMETERS = KEY_CREATOR.key("PARAMETERS");

        private Keys() {
        }
    }

    /** Formatter to build the export file name from a history record date. */
    private static DateFormat FILE_NAME_FORMAT = new SimpleDateFormat(
            "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

    /** Key creator related to this class. */
    private static final KeyCreator KEY_CREATOR = KeyCreator
            .forClass(HistoryExportTaskFragment.class);

    /** Callbacks interface that all activities using this fragment must implement. */
    public interface Callbacks {

        /**
         * Callback method called when the export is completed and the result is a valid file.
         *
         * @param exportTarget
         *            the exported file.
         * @param type
         *            the type of the export.
         */
        void onExportFileCreated(File exportTarget, int type);

        /**
         * Callback method called if the export fails.
         */
        void onExportFailed();

        /**
         * The list of history samples to export.
         *
         * @return the list of history samples to export.
         */
        List<Sample> getSamples();

        List<PedalingPackageData> getPedalingPackageData();
    }

    /**
     * Asynchronous task for exporting a history record.
     */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {

        /** This task's history record. */
        private final HistoryRecord record;

        /** This task's history record samples. */
        private final List<Sample> samples;

        /** This task's type. */
        private final int type;

        private final List<PedalingPackageData> packages;

        /** This task's export parameters. */
        private final Parameters parameters;

        /** This task's target file. */
        private final File targetFile;

        /**
         * ExportTask's constructor.
         *
         * @param record
         *            the history record to export.
         * @param samples
         *            the history record samples to export.
         * @param packages
         *            the pedaling packages to export.
         * @param type
         *            the export type to use to export the history record.
         * @param parameters
         *            the parameters to use to export the history record.
         */
        ExportTask(HistoryRecord record, List<Sample> samples, final List<PedalingPackageData> packages, int type, Parameters parameters) {
            this.record = record;
            this.samples = samples;
            this.packages = packages;
            this.type = type;
            this.parameters = parameters;
            String fileName = getTargetFileName(record, type);
            // Runs on the calling thread while the fragment is attached, because getContext() must
            // be non-null here. The free space is only logged and never compared with the export
            // size.
            File downloadsDir = Utils.getInstance(getContext()).getStorageDir(
                    Environment.DIRECTORY_DOWNLOADS);
            Logging.debug("Free space to export " + downloadsDir.getFreeSpace());
            targetFile = new File(downloadsDir, fileName);
        }

        /**
         * Returns the export file name.
         *
         * @param record
         *            the history record.
         * @param type
         *            the type of export.
         * @return the export file name.
         */
        private String getTargetFileName(HistoryRecord record, int type) {
            String fileName = null;
            // Types 2 and 4 always resolve to the same fixed name, so every export of those types
            // targets the same path in the downloads directory.
            if (type == 2 || type == 4) {
                fileName = "root.tcx";
            }
            if (TextUtils.isEmpty(fileName)) {
                // Without a record, the current time and type -1 are used, which leads to the
                // generic name below.
                int type1 = -1;
                Date date = new Date();
                if (record != null) {
                    date = record.getDate();
                    type1 = record.getType();
                }
                StringBuilder sb = new StringBuilder();
                // Pedaling records: date, number of packages and duration
                if (type1 == 7) {
                    int seconds = 0;
                    if (record != null) {
                        seconds = record.getDuration();
                    }
                    int size = 0;
                    if (packages != null) {
                        size = packages.size();
                    }
                    String datePart = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(date);
                    // The calendar is lenient, so the whole duration set as SECOND rolls over into
                    // minutes and hours. For example, 3725 s formats as 01_02_05. Durations of a
                    // day or more wrap, so 90000 s also formats as 01_00_00.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, seconds);
                    DateFormat timeFormat = new SimpleDateFormat("HH_mm_ss", Locale.getDefault());
                    timeFormat.setTimeZone(calendar.getTimeZone());
                    String timePart = timeFormat.format(calendar.getTime());
                    // Produces names like <yyyy_MM_dd>_12_01_02_05 for a record with 12 packages
                    // lasting 3725 s.
                    sb.append(datePart).append("_").append(size).append("_").append(timePart);
                } else {
                    sb.append("myetraining_history_");
                    sb.append(FILE_NAME_FORMAT.format(date));
                }
                // Types not listed here get no extension. A bundle without EXPORT_TYPE reads as 0,
                // which gives ".csv".
                switch (type) {
                    case 1:
                    case 2:
                        sb.append(".tcx");
                        break;
                    case 0:
                        sb.append(".csv");
                        break;
                    case 5:
                        sb.append(".fit");
                        break;
                }
                fileName = sb.toString();
            }
            return fileName;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Logging.verbose("Scrivo su " + targetFile.getPath());
            HistoryExporter exporter = HistoryExporter.DefaultFactory.getInstance()
                    .createHistoryExporter(type, parameters);
            if (exporter == null) {
                Logging.verbose("Unable to find a suitable exporter");
                return false;
            }
            // Sorts the list handed over by the callbacks in place, in ascending time order. The
            // sort is stable, so samples with equal times keep their relative order.
            Collections.sort(samples != null ? samples : new ArrayList<Sample>(), new Comparator<Sample>() {
                @Override
                public int compare(Sample s1, Sample s2) {
                    int ret = 0;
                    // Compares with < and > instead of subtracting, so large time values cannot
                    // overflow into the wrong sign.
                    if (s1.getTime() < s2.getTime()) {
                        ret = -1;
                    } else if (s1.getTime() > s2.getTime()) {
                        ret = 1;
                    }
                    return ret;
                }
            });
            // Pedaling records (type 7) export the packages; all other records export the sorted
            // samples.
            return record.getType() == 7 ?
                    exporter.exportPedaling(record, packages, targetFile) :
                    exporter.export(record, samples, targetFile);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread and only for tasks that were not cancelled. If the activity
            // has detached, the result is dropped.
            if (callbacks != null) {
                if (success) {
                    callbacks.onExportFileCreated(targetFile, type);
                } else {
                    callbacks.onExportFailed();
                }
            }
            // Clearing the reference makes isPending() return false and lets the next execute()
            // start without cancelling anything.
            exportTask = null;
        }
    }

    /** The {@link Callbacks} listening for export events. */
    private Callbacks callbacks;

    /** The export task. */
    private ExportTask exportTask;

    @Override
    public void execute(Bundle arguments) {
        HistoryRecord record = arguments.getParcelable(Keys.HISTORY_RECORD);

        // These empty defaults apply only when no activity is attached. Otherwise the callbacks'
        // lists, which may be null, replace them.
        List<Sample> samples = new ArrayList<>();

        List<PedalingPackageData> packages = new ArrayList<>();

        if (callbacks != null) {
            samples = callbacks.getSamples();
            packages = callbacks.getPedalingPackageData();
        }

        int type = arguments.getInt(Keys.EXPORT_TYPE);
        Parameters parameters = arguments.getParcelable(Keys.PARAMETERS);

        // A record and parameters are required, and at least one of the two lists must be
        // non-null.
        if (record != null && (samples != null || packages != null) && parameters != null) {
            // Only one export may run, so a new request cancels and replaces the one in progress.
            if (exportTask != null) {
                exportTask.cancel(true);
            }
            exportTask = new ExportTask(record, samples, packages, type, parameters);
            exportTask.execute();
        }
    }

    @Override
    public void cancel() {
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }
    }

    @Override
    public boolean isPending() {
        // True from the start of an export until it finishes or is cancelled.
        return exportTask != null && exportTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance and its running task survive activity recreation. The callbacks
        // are re-bound in onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a running export from reporting to a fragment that no longer
        // exists.
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The task checks for null callbacks, so an export that finishes while no activity is
        // attached is not delivered to anyone.
        callbacks = null;
        super.onDetach();
    }
}
