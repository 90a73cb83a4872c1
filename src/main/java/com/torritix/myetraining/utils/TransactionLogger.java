/*
 * Writes timestamped text messages to a per-session log file and bundles recent log files into a
 * zip. Each instance is bound to a name prefix. open picks a file named by that prefix and the
 * current UTC time in the app's Downloads storage directory. log appends one "[timestamp] message"
 * line per call. close deletes the file if it is empty and detaches it, so log does nothing before
 * open or after close. The static methods find the newest files per prefix in that same directory,
 * can add a dump of device details, the mount table and logcat, and write them all into
 * app_log.zip.
 */
package com.torritix.myetraining.utils;

import android.os.Build;
import android.os.Environment;

import com.torritix.myetraining.MyETraining;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransactionLogger {

    /**
     * Name prefixes for log files; getZipLog gathers only the generic, transaction, export and
     * calibration ones.
     */
    public static final String TRANSACTION = "transaction_";
    public static final String EXPORT = "export_";
    public static final String CALIBRATION = "calibration_";
    public static final String GENERIC = "generic_log_";
    public static final String KML_IMPORT = "kml_import_";
    public static final String SENSOR = "sensor_";
    public static final String REALVIDEO_DOWNLOAD = "rv_download_";

    /**
     * Shared by file names and message timestamps; the static block below sets it to UTC so the
     * literal 'Z' suffix matches the time printed.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private final String prefix;
    /**
     * Null until open finds mounted storage and again after close; log checks it before writing.
     */
    private File logFile;

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public TransactionLogger() {
        this(GENERIC);
    }

    public TransactionLogger(String prefix) {
        this.prefix = prefix;
    }

    public static TransactionLogger newInstance(String prefix) {
        return new TransactionLogger(prefix);
    }

    /**
     * Returns only a path and does not create the file, which appears on the first write. Returns
     * null when external storage is not mounted, which leaves the logger silent.
     */
    private File getLogFile() {
        File f = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final String ts = DATE_FORMAT.format(new Date());
            final String fileName = String.format(Locale.US, "%s%s.txt", prefix, ts);
            final File directory = Utils.getInstance(MyETraining.getInstance().getApplicationContext())
                    .getStorageDir(Environment.DIRECTORY_DOWNLOADS);
            Logging.verbose("Scrivo log su file " + directory.getAbsolutePath() + "/" + fileName);
            f = new File(directory, fileName);
        }
        return f;
    }

    private String formatMessage(final String msg) {
        final String ts = DATE_FORMAT.format(new Date());
        return String.format("[%s] %s\n", ts, msg);
    }

    public void open() {
        logFile = getLogFile();
    }

    public void log(final String msg) {
        if (logFile == null) {
            return;
        }
        final String formatted = formatMessage(msg);
        write(formatted);
    }

    /**
     * The file is opened in append mode and closed again for every message, so each line is on
     * disk when log returns; failures are only printed, never thrown to the caller.
     */
    private void write(String formatted) {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append(formatted);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore...
                }
            }
        }
    }

    public void close() {
        if (logFile != null) {
            // If nothing was logged the file was never created, so length reports 0 and delete
            // returns false, which only produces the verbose message.
            if (logFile.length() == 0) {
                if (!logFile.delete()) {
                    Logging.verbose("Unable to delete log file");
                }
            }
        }
        logFile = null;
    }

    /**
     * Returns up to max files whose names start with prefix, newest first. If listFiles returns
     * null because the directory cannot be listed, the list is empty. With 25 matching files and
     * max 20, the 20 most recently modified are kept.
     */
    private static List<File> getLastLogs(int max, final String prefix) {
        final List<File> result = new ArrayList<>();
        final File directory = Utils.getInstance(MyETraining.getInstance().getApplicationContext())
                .getStorageDir(Environment.DIRECTORY_DOWNLOADS);
        final File[] logs = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith(prefix);
            }
        });
        if (logs != null) {
            // Order by modification time: the later ones come first!
            Arrays.sort(logs, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    return Long.compare(t1.lastModified(), file.lastModified());
                }
            });
            // Get only the last 'max' files
            for (int i = 0; i < logs.length; ++i) {
                final File fi = logs[i];
                if (result.size() < max) {
                    result.add(fi);
                }
            }
        }
        return result;
    }

    /**
     * Stores each file under its bare name. Returns false if out cannot be opened or a read fails.
     * An input that cannot be opened is only logged and skipped, and the result stays true.
     */
    private static boolean writeToZip(final File out, final File... files) {
        boolean isOk = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
        } catch (IOException e) {
            Logging.error("Error opening the zip file");
            isOk = false;
        }
        if (isOk) {
            final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            for (final File f : files) {
                InputStream is = null;
                try {
                    is = new FileInputStream(f);
                } catch (IOException e) {
                    Logging.error("Error opening the log file");
                    continue;
                }
                try {
                    final byte[] buffer = new byte[65536];
                    // The entry is added after the first read, so an empty file, whose first read
                    // returns -1, still yields an empty entry.
                    int len = is.read(buffer);
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    while (len > 0) {
                        zos.write(buffer, 0, len);
                        len = is.read(buffer);
                    }
                    zos.closeEntry();
                } catch (IOException e) {
                    isOk = false;
                    Logging.error("Error reading the log file");
                } finally {
                    try {
                        is.close();
                    } catch (Exception e2) {
                        // Ignore
                    }
                }
            }
            try {
                // Closing the zip stream finishes the archive; an error here is swallowed and does
                // not change the result.
                zos.close();
            } catch (Exception e) { }
        }

        return isOk;
    }

    /**
     * Collects up to 10 generic logs and up to 20 each of transaction, export and calibration
     * logs, plus the device dump when includeMore is set. Writes them to app_log.zip, replacing
     * any earlier archive of that name. Returns null when there is nothing to zip or writeToZip
     * reports a failure.
     */
    public static File getZipLog(final boolean includeMore) {
        final List<File> files = getLastLogs(10, GENERIC);
        files.addAll(getLastLogs(20, TRANSACTION));
        files.addAll(getLastLogs(20, EXPORT));
        files.addAll(getLastLogs(20, CALIBRATION));

        if (includeMore) {
            final File moreLog = getMountAndLogcatDump();
            if (moreLog != null) {
                files.add(moreLog);
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        final File directory = Utils.getInstance(MyETraining.getInstance().getApplicationContext())
                .getStorageDir(Environment.DIRECTORY_DOWNLOADS);
        final File out = new File(directory, "app_log.zip");

        boolean res = writeToZip(out, files.toArray(new File[files.size()]));

        return res ? out : null;
    }

    public static String getLogcatOutput() {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // "logcat -d" dumps the current log buffer and exits, so the read loop ends. On an
            // IOException any partial output is discarded and an empty string is returned.
            Process process = Runtime.getRuntime().exec("logcat -d");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            while ((s = reader.readLine()) != null) {
                builder.append(s).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            builder.setLength(0);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return builder.toString();
    }

    /**
     * Writes a new met_log_<timestamp>.txt with device info, the output of mount and a logcat
     * dump. Returns null only when external storage is not mounted. Any exception while writing is
     * printed, and the possibly partial file is still returned.
     */
    private static File getMountAndLogcatDump() {
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final String ts = DATE_FORMAT.format(new Date());
            final String fileName = String.format(Locale.US, "met_log_%s.txt", ts);
            final File directory = Utils.getInstance(MyETraining.getInstance().getApplicationContext())
                    .getStorageDir(Environment.DIRECTORY_DOWNLOADS);
            Logging.verbose("Scrivo log globale su file " + directory.getAbsolutePath() + "/" + fileName);
            file = new File(directory, fileName);
        }
        if (file == null) {
            return null;
        }
        Writer writer = null;
        try {
            writer = new FileWriter(file);
            final StringBuilder builder = new StringBuilder("*** INFO ***\n");
            builder.append("OS version: ").append(System.getProperty("os.version")).append("\n");
            builder.append("API Level: ").append(Build.VERSION.SDK_INT).append("\n");
            builder.append("Device: ").append(Build.DEVICE).append("\n");
            builder.append("Model: ").append(Build.MODEL).append("\n");
            builder.append("Product: ").append(Build.PRODUCT).append("\n");
            builder.append("\n*** MOUNT ***\n");
            // Merging stderr into stdout puts mount's errors into the dump and leaves a single
            // stream to drain.
            final ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            try {
                while ((s = reader.readLine()) != null) {
                    builder.append(s).append("\n");
                }
                process.waitFor();
                // The builder is written and cleared after each section, so the mount text and the
                // logcat text are never held in memory together.
                writer.write(builder.toString());
                builder.setLength(0);
            } finally {
                try {
                    reader.close();
                } catch (Exception e) { }
            }
            builder.append("\n*** LOGCAT ***\n");
            try {
                process = Runtime.getRuntime().exec("logcat -d");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((s = reader.readLine()) != null) {
                    builder.append(s).append("\n");
                }
                writer.write(builder.toString());
                builder.setLength(0);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) { }
            }
        }
        return file;
    }
}
