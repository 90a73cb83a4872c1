/*
 * Writes a flattened map of short values as a tab-separated text file in the Downloads storage
 * directory, on a background AsyncTask. execute reads the values and column count from the bundle,
 * cancels any earlier export and starts a RealMapExportTask. The task's constructor picks a
 * time-stamped target file, and RealMap.convertToTsv produces the text. The activity hears about
 * the start and the result through Callbacks while it is attached.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RealMapExportTaskFragment extends Fragment implements Task {

    public static class Keys {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(RealMapExportTaskFragment.class);
        private Keys() {
        }
        public static final String VALUES = KEY_CREATOR.key("VALUES");
        public static final String COLUMN_COUNT = KEY_CREATOR.key("COLUMN_COUNT");
    }

    public interface Callbacks {
        void onRealMapExportStarted();
        void onRealMapExportEnded(boolean success, File targetFile);
    }

    private RealMapExportTask task;
    private Callbacks callbacks;
    /**
     * The name has second resolution and no extension, so two exports started within the same
     * second use the same name, and the later one overwrites the file.
     */
    private static DateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void execute(Bundle arguments) {
        cancel();
        // A missing VALUES key gives null and a missing COLUMN_COUNT gives 0; both are passed to
        // the task as they are.
        short[] values = arguments.getShortArray(Keys.VALUES);
        int columnCount = arguments.getInt(Keys.COLUMN_COUNT);
        task = new RealMapExportTask(values, columnCount);
        task.execute();
    }

    @Override
    public void cancel() {
        if (task != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no end callback
            // is sent and the field is cleared here.
            task.cancel(true);
            task = null;
        }
    }

    private class RealMapExportTask extends AsyncTask<Void, Void, Boolean> {

        private final short[] flattenedMap;
        private final int columnCount;
        private final File targetFile;
        /**
         * Scratch buffer, reset before each use.
         */
        private StringBuilder sb = new StringBuilder();
        public RealMapExportTask(short[] flattenedMap, int columnCount) {
            this.columnCount = columnCount;
            this.flattenedMap = flattenedMap;
            // The target file is fixed when the task is built, on the calling thread, so the name
            // carries the time of execute rather than the time of the write.
            String fileName = getTargetFileName(new Date());
            File outputDir = Utils.getInstance(getContext()).getStorageDir(Environment.DIRECTORY_DOWNLOADS);
            targetFile = new File(outputDir, fileName);
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onRealMapExportStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logging.verbose("Map export path: " + targetFile.getPath());
            boolean success = true;
            // Any exception, including I/O errors and failures inside convertToTsv, becomes false
            // instead of reaching the main thread.
            try {
                export();
            } catch (Exception ex){
                ex.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // null or false counts as failure and is reported without a file; otherwise the file
            // written in doInBackground is passed on. Without callbacks the result is dropped.
            if ((success == null || !success) && callbacks != null){
                callbacks.onRealMapExportEnded(false, null);
            } else if (callbacks != null) {
                callbacks.onRealMapExportEnded(true, targetFile);
            }
            // Clearing the field makes isPending return false.
            task = null;
        }


        private String getTargetFileName(Date date) {
            sb.setLength(0);
            sb.append("real_map_");
            sb.append(FILE_NAME_FORMAT.format(date));
            return sb.toString();
        }

        private void export() throws Exception {
            sb.setLength(0);
            Writer writer = null;
            try {
                // FileOutputStream creates or truncates the file; this OutputStreamWriter uses the
                // platform default charset.
                writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(targetFile)));
                String tsv = RealMap.convertToTsv(flattenedMap, columnCount);
                writer.write(tsv);
                // flush runs inside the try, so a write error propagates and fails the export;
                // errors from close below are ignored and do not change the result.
                writer.flush();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignore) {
                        // ignora.
                    }
                }
            }
        }
    }

    @Override
    public boolean isPending() {
        // True from execute until the task delivers its result or is cancelled.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }
}
