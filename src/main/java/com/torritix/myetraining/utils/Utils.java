/*
 * Collects app-wide helpers behind a lazily created singleton that keeps the application context.
 * The helpers cover storage locations for downloaded videos, route CSV files, playlists and
 * pictures, plus trainer-specific cadence and wheel-circumference rules, power calculator
 * selection, default colors, permission and device checks, and URI-to-path resolution. Every
 * storage path flows through getStorageDir, which asks myRvGetSdStoragePath for a root, appends a
 * public folder name and falls back to internal files when the folder cannot be created. The
 * trainer rules read a Trainer's code, type, gear-cadence flag and serial string. The static CSV
 * loaders find their files through the singleton, so they depend on the naming in getCsvOutputFile
 * and getSmoothedCsvOutputFile.
 */
package com.torritix.myetraining.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.driver.calculators.DigitalPowerCalculatorFactory;
import com.torritix.myetraining.driver.calculators.FitnessEquipmentPowerCalculatorFactory;
import com.torritix.myetraining.driver.calculators.MechanicalPowerCalculatorFactory;
import com.torritix.myetraining.driver.calculators.PowerCalculatorFactory;
import com.torritix.myetraining.driver.calculators.RealPowerCalculatorFactory;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {
	/**
	 * Filename patterns filled by String.format: a user id for playlists, a timestamp for profile
	 * pictures, and a long user id for the "user" and QR code images; the last two carry no
	 * extension, e.g. user 42 gives "user42".
	 */
	private static final String PLAYLIST_FORMAT = "playlist_%s.txt";
	private static final String PROFILE_IMAGE_FORMAT = "profile_%s.jpg";
	private static final String OTHER_PROFILE_IMAGE_FORMAT = "user%d";
	private static final String QR_CODE_IMAGE_FORMAT = "qr_code_%d";
	/**
	 * Built with hexStringFromColor during class initialization; every entry is fully opaque, so
	 * each string has eight hex digits in #AARRGGBB form, e.g. "#ffff2929", which Color.parseColor
	 * accepts. getPedalingDefaultColors cycles over these three entries.
	 */
	private static final String[] DEFAULT_PEDALING_COLORS = {
			hexStringFromColor(Color.argb(255, 0xFF, 0x29, 0x29)),
			hexStringFromColor(Color.argb(255, 0xFF, 0x29, 0x29)),
			hexStringFromColor(Color.argb(255, 0xFF, 0x29, 0x29))
	};
	/**
	 * Five heart-rate zone colors in the same eight-digit form; getDefaultHrZoneColors copies a
	 * prefix of this array and rejects longer requests.
	 */
	private static final String[] DEFAULT_HR_ZONE_COLORS = {
			hexStringFromColor(Color.argb(255, 0xFB, 0x00, 0x06)),
			hexStringFromColor(Color.argb(255, 0xF3, 0x83, 0x37)),
			hexStringFromColor(Color.argb(255, 0x64, 0x82, 0x2E)),
			hexStringFromColor(Color.argb(255, 0x44, 0x77, 0xCA)),
			hexStringFromColor(Color.argb(255, 0x95, 0x95, 0x95))
	};
	/**
	 * Seven power zone colors in six-digit #RRGGBB form, which parse as opaque;
	 * getDefaultPowerZoneColors hands out a prefix of at most seven.
	 */
	private static final String[] DEFAULT_POWER_ZONE_COLORS = {
			"#DF3526",
			"#E17328",
			"#E2B02B",
			"#DBE32D",
			"#25A234",
			"#25B536",
			"#24C837",

	};
	/**
	 * Created once by getInstance and reused afterwards; it keeps the application context of
	 * whichever caller came first, so the singleton does not hold on to an Activity.
	 */
	private static Utils instance;
	private final Context context;
	/**
	 * Formats the timestamp in profile picture names, with fields joined by underscores so the
	 * result fits in a file name; digits follow the default locale.
	 */
	private final SimpleDateFormat yearMonthDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

	private Utils(Context context) {
		this.context = context;
	}

	public static Utils getInstance(Context context) {
		// Uses getApplicationContext, so later calls with a different context get the same
		// instance and the same stored context.
		if (instance == null) instance = new Utils(context.getApplicationContext());
		return instance;
	}

	/**
	 * Deletes files in the public Downloads folder whose names begin with the history prefix and
	 * logs how many deletions succeeded; a file that cannot be deleted is simply not counted, and
	 * a folder that cannot be listed yields zero.
	 */
	public void cleanHistoryFiles() {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Get all the files with the prefix "myetraining_history_" and delete them
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				return s.startsWith("myetraining_history_");
			}
		};
		int deletedCount = 0;
		File[] files = folder.listFiles(filter);
		if (files != null) {
			File[] filesToDelete = folder.listFiles(filter);
			if (filesToDelete != null) {
				for (File file : filesToDelete) {
					if (file.delete()) deletedCount++;
				}
			}
		}
		Logging.verbose("History cleanup: " + deletedCount + " deleted");
	}

	/**
	 * Picks the unit from the base-1024 logarithm and prints two decimals in the default locale,
	 * so the separator may be a comma. Example: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06,
	 * truncated to 1, and 1536/1024 = 1.50, so the result is "1.50 KB". Zero or negative sizes
	 * return "0" with no unit.
	 */
	public String formatFileSize(long size) {
		if (size <= 0) return "0";
		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		double v = size / Math.pow(1024, digitGroups);
		return String.format(Locale.getDefault(), "%.2f", v) + " " + units[digitGroups];
	}

	/**
	 * Same computation as the single-argument version, but it also writes the number into
	 * destination[0] and the unit into destination[1], so the caller must pass at least two slots;
	 * for a size of zero or less the array is left untouched.
	 */
	public String formatFileSize(long size, String[] destination) {
		if (size <= 0) {
			return "0";
		}
		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		double v = size / Math.pow(1024, digitGroups);
		String num = String.format(Locale.getDefault(), "%.2f", v);
		String um = units[digitGroups];
		destination[0] = num;
		destination[1] = um;
		return num + " " + um;
	}

	/**
	 * Maps a score to one of four localized labels using half-open bands: below 1.5, below 3.0,
	 * below 4.5, and everything else. Example: 3.2 fails the first two tests and passes the third,
	 * which gives the amateur label.
	 */
	public String getCyclistClass(double value) {
		Resources res = context.getResources();
		return value < 1.5 ? res.getString(R.string.class_sedentary) : value < 3.0 ? res.getString(R.string.class_cyclist) : value < 4.5 ? res.getString(R.string.class_amateur) :
			res.getString(R.string.class_agonist);
	}

	/**
	 * Returns the output directory that can be used to save kml files
	 *
	 * @return the dst output directory
	 */
	public File getKmlOutputDir() {
		// Resolves to the Downloads subfolder of the storage root chosen by getStorageDir, the
		// same folder used for video data and CSV files.
		return getStorageDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Tries to determine the SDCard path
	 *
	 * @param transaction where to log the operation details - might be null
	 * @return the first accessible path on Android, or the external storage directory if nothing better is found
	 */
	private File getSdStoragePath(TransactionLogger transaction) {
		// Every storage lookup goes through the strategy in myRvGetSdStoragePath; the
		// environment-variable lookup in envGetSdStoragePath is a separate public alternative that
		// this path does not call.
		return myRvGetSdStoragePath(transaction);
	}

	/**
	 * Reads the storage location from environment variables, trying SECONDARY_STORAGE first and
	 * EXTERNAL_SDCARD_STORAGE when the first is empty. A value can hold several colon-separated
	 * paths, and the first one that is an existing writable directory wins. When neither variable
	 * yields one, the app's primary external files directory is returned.
	 */
	public File envGetSdStoragePath(TransactionLogger transaction) {
		// Try to get secondary external storage first
		String envStorage = System.getenv("SECONDARY_STORAGE");
		if (envStorage == null) transactionLog("env variable null 1", transaction);
		else transactionLog("env variable value 1: " + envStorage, transaction);
		// Only in some cases the variable name changes
		if (TextUtils.isEmpty(envStorage)) {
			envStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
			if (envStorage == null) transactionLog("env variable null 2", transaction);
			else transactionLog("env variable value 2: " + envStorage, transaction);
		}
		if (!TextUtils.isEmpty(envStorage)) {
			// Find a path within the variable that is writable
			String[] paths = envStorage.split(":");
			for (String path : paths) {
				File f = new File(path);
				transactionLog("file is directory: " + f.isDirectory(), transaction);
				transactionLog("file is writable: " + f.canWrite(), transaction);
				if (f.isDirectory() && f.canWrite()) {
					transactionLog("Trovata cartella scrivibile: " + f.getAbsolutePath(), transaction);
					// An existing directory that is writable
					return f;
				}
			}
		}
		transactionLog("Nessun path scrivibile trovato", transaction);
		// If we are here, the secondary storage is not accessible - return the primary one
		return context.getExternalFilesDir(null);
	}

	private File myRvGetSdStoragePath(TransactionLogger transaction) {
		// Uses one of three strategies by platform. When external storage is not emulated, the
		// primary external directory is used directly. From KitKat on, the second app-specific
		// external directory is preferred, with the first as fallback. Older systems parse the
		// output of the mount command.
		if (!Environment.isExternalStorageEmulated()) {
			transactionLog("!Environment.isExternalStorageEmulated()", transaction);
			return Environment.getExternalStorageDirectory();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			transactionLog("KitKat o superiore", transaction);
			File[] dirs = context.getExternalFilesDirs(null);
			transactionLog("dirs.length" + dirs.length, transaction);
			// getExternalFilesDirs can report a null entry for a volume that is not available,
			// hence the null check on index 1 before it is used.
			if ((dirs.length > 1) && (dirs[1] != null)) {
				transactionLog("dirs[1] != null", transaction);
				return dirs[1];
			} else {
				transactionLog("dirs[1] == null", transaction);
				return dirs[0];
			}
		} else {
			transactionLog("Inizio parte da myRV", transaction);
			// read the mount table to find the external SD cards
			String vold_fstab = "";
			try {
				// redirectErrorStream merges error output into the stream read below, so any error
				// text lands in the same buffer as the mount table.
				ProcessBuilder builder = new ProcessBuilder().command("mount").redirectErrorStream(true);
				Process process = builder.start();
				process.waitFor();

				InputStream in = process.getInputStream();
				byte[] re = new byte[1024];
				int count;
				while ((count = in.read(re)) != -1) vold_fstab += new String(re, 0, count);
				in.close();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			// If running mount failed, vold_fstab is still empty, the scan below finds nothing,
			// and the primary external directory is returned.
			String bestSDPath = null;//first find external SD
			for (String line : vold_fstab.split("\n")) {
				// Looks for the first mount line that is not an asec entry and that mentions vold,
				// one of the listed file systems and rw. It then takes the line's first
				// space-separated token that is an absolute path without "vold". Example:
				// "/dev/block/vold/179:1 /mnt/extSd vfat rw,dirsync 0 0" skips the device token,
				// which contains vold, and yields "/mnt/extSd".
				if (!line.toLowerCase(Locale.US).contains("asec")) {//ignore asec record
					if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {//get the installation path
						for (String item : line.split(" ")) {
							if (item.startsWith("/")
									&& !item.toLowerCase(Locale.US).contains("vold")) {
								bestSDPath = item;
								break;
							}
						}
						// Stops at the first line that gives a path; a matching line with no
						// usable token lets the scan continue.
						if (bestSDPath != null) break;
					}
				}
			}

			if (bestSDPath != null) {
				transactionLog("Trovato file" + bestSDPath, transaction);
				return new File(bestSDPath);
			} else {
				transactionLog("Niente da fare, ritorna Environment.getExternalStorageDirectory()", transaction);
				return Environment.getExternalStorageDirectory();
			}
		}
	}

	/**
	 * Takes the last line of the mount output that contains "vold" and treats its third
	 * space-separated token as the file system type; e.g. "/dev/block/vold/179:1 /mnt/sd vfat rw"
	 * yields "vfat". sdCardExists needs at least one slot. It is set true when any vold line
	 * exists, false when none does, and left as the caller set it if running mount throws. Returns
	 * null when no type can be read.
	 */
	public String getSdFileSystem(final boolean[] sdCardExists, TransactionLogger transaction) {
		String vfatLine = null;
		String fsType = null; // Will be returned if it is impossible to determine the fs type
		try {
			ProcessBuilder builder = new ProcessBuilder().command("mount").redirectErrorStream(true);
			Process process = builder.start();
			process.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("vold")) vfatLine = line; // Get the last vold line
			}
			reader.close();
			transactionLog("vold line: " + (vfatLine != null ? vfatLine : "(null)"), transaction);
			if (vfatLine != null) {
				sdCardExists[0] = true; // The sd card seems to exist
				String[] pieces = vfatLine.split(" ");
				// A vold line with fewer than three tokens still marks the card as present but
				// leaves the type null.
				if (pieces.length >= 3) {
					fsType = pieces[2]; // The third piece is taken as the fs type
					transactionLog("determined fs: " + fsType, transaction);
				}
			} else {
				sdCardExists[0] = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fsType == null) transactionLog("unable to determine fs: " + fsType, transaction);
		return fsType;
	}

	/**
	 * @param publicDirectoryName the directory where to save the file
	 * @return the output directory that can be used to save csv files
	 */
	public File getStorageDir(final String publicDirectoryName) {
		// Same as the two-argument form, with no transaction log.
		return getStorageDir(publicDirectoryName, null);
	}

	/**
	 * @param publicDirectoryName the directory where to save the file
	 * @param transaction         the file transaction log, might be null
	 * @return the output directory that can be used to save csv files
	 */
	private File getStorageDir(final String publicDirectoryName, TransactionLogger transaction) {
		// Builds "<root>/<publicDirectoryName>" under the root from getSdStoragePath, or uses the
		// root itself when the name is null or empty, creating missing folders. If the root is
		// null, or the folder can neither be found nor created, the app's internal files directory
		// is returned, so callers still get a location without external storage.
		File dst = null;
		File sd = getSdStoragePath(transaction);
		if (sd != null) {
			String path = sd.getPath();
			if (!TextUtils.isEmpty(publicDirectoryName)) path += File.separator + publicDirectoryName;
			File folder = new File(path);
			if (folder.exists() || folder.mkdirs()) dst = folder;
			else transactionLog("Failed to create directory", transaction);
		}
		if (dst == null) dst = context.getFilesDir();
		return dst;
	}

	/**
	 * Lets every storage helper log unconditionally; a null logger turns the call into a no-op.
	 */
	private void transactionLog(String message, TransactionLogger transaction) {
		if (transaction != null) transaction.log(message);
	}

	/**
	 * Builds "playlist_<id>.txt" directly in the storage root, with no public subfolder. Any
	 * exception, for example one from a null user, is swallowed and yields null.
	 */
	public File getPlaylistFile(User user) {
		File result = null;
		try {
			String filename = String.format(PLAYLIST_FORMAT, user.getId());
			File dir = getStorageDir(null);
			if (dir != null) result = new File(dir, filename);
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Each call makes a new name from the current time to the second,
	 * "profile_<yyyy_MM_dd_HH_mm_ss>.jpg" in Pictures, so two calls within the same second return
	 * the same file.
	 */
	public File getProfilePictureFile() {
		String date = yearMonthDateFormat.format(new Date());
		String fileName = String.format(Locale.US, PROFILE_IMAGE_FORMAT, date);
		File dir = getStorageDir(Environment.DIRECTORY_PICTURES);
		if (dir != null) return new File(dir, fileName);
		else return null;
	}

	/**
	 * Gives a fixed name per user in the Pictures folder, "user" followed by the id with no
	 * extension, so calling again for the same id returns the same file.
	 */
	public File getProfilePictureFile(long userId) {
		String fileName = String.format(Locale.US, OTHER_PROFILE_IMAGE_FORMAT, userId);
		File dir = getStorageDir(Environment.DIRECTORY_PICTURES);
		if (dir != null) return new File(dir, fileName);
		else return null;
	}

	/**
	 * Same scheme as the per-user picture, with the name "qr_code_<id>" and no extension.
	 */
	public File getQrCodeFile(long userId) {
		String fileName = String.format(Locale.US, QR_CODE_IMAGE_FORMAT, userId);
		File dir = getStorageDir(Environment.DIRECTORY_PICTURES);
		if (dir != null) return new File(dir, fileName);
		else return null;
	}

	/**
	 * Downloaded video data lives in the same Downloads folder as the CSV files and the KML
	 * output.
	 */
	public File getRealVideoOutputDir() {
		return getStorageDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Derives the smoothed file from the raw CSV path by dropping its last four characters, the
	 * ".csv" suffix added by getCsvOutputFile, and appending "_smoothed.csv". Example:
	 * ".../Download/123.csv" becomes ".../Download/123_smoothed.csv". Returns null when there is
	 * no raw CSV path.
	 */
	public File getSmoothedCsvOutputFile(RealVideo realVideo) {
		File baseCsv = getCsvOutputFile(realVideo);
		if (baseCsv == null) {
			return null;
		}
		String baseCsvPath = baseCsv.getAbsolutePath();
		String smoothedPath = baseCsvPath.substring(0, baseCsvPath.length() - 4) + "_smoothed.csv";
		return new File(smoothedPath);
	}

	public File getCsvOutputFile(RealVideo realVideo) {
		File dir = getStorageDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null || realVideo == null) return null;

		// Names the CSV after the video's web id, e.g. id 123 gives "123.csv", next to the video
		// data file "123".
		return new File(dir, realVideo.getWsId() + ".csv");
	}

	/**
	 * True as soon as the video data file holds any bytes; File.length is 0 for a missing file, so
	 * a download that never started reads as false.
	 */
	public boolean hasBeenPartlyDownloaded(RealVideo realVideo) {
		File output = getRealVideoOutputFile(realVideo, null);
		return (output != null && output.length() != 0);
	}

	/**
	 * The video data file is named by the web id alone, with no extension. When a transaction
	 * logger is given, it records how the storage root was chosen.
	 */
	public File getRealVideoOutputFile(RealVideo realVideo, TransactionLogger transaction) {
		File dir = getStorageDir(Environment.DIRECTORY_DOWNLOADS, transaction);
		if (dir != null) {
			long wsId = realVideo.getWsId();
			return new File(dir, Long.toString(wsId));
		} else {
			// Qualcosa non ha funzionato, forse la memoria esterna non e' piu' montata?
			Logging.warning("Memoria esterna non montata!");
			return null;
		}
	}

	/**
	 * Decides in stages whose order matters. A null trainer or any work mode other than 4 gives
	 * false first. A fixed set of trainer codes then gives true, and trainer types 0 and 2 give
	 * false. Codes 19 and 68 give true above serial 30000. Anything left falls back to the
	 * trainer's gear-cadence flag.
	 */
	public boolean isCadenceCalculated(User user, int workMode) {
		long trainerId = user.getTrainerId();
		Trainer currentTrainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
		if (currentTrainer == null) return false;

		int trainerCode = currentTrainer.getCode();
		int trainerType = currentTrainer.getType();
		if (workMode != 4) return false;
		if (trainerCode == 51 ||
				trainerCode == 66 ||
				trainerCode == 9 ||
				trainerCode == 78 ||
				trainerCode == 45 ||
				trainerCode == 56 ||
				trainerCode == 57 ||
				trainerCode == 69 ||
				trainerCode == 85 ||
				trainerCode == 95) {
			return true;
		}
		if ((trainerType == 0) || (trainerType == 2)) return false;
		if ((trainerCode == 19) || (trainerCode == 68)) {
			// The serial may start with "a"; with a serial number above 30000 the cadence is calculated
			String trainerSerialString = currentTrainer.getSerialString();
			String serialString;
			if (trainerSerialString != null) serialString = trainerSerialString.trim();
			else serialString = "";
			int serial = -1;
			// A leading "a" or "A" is stripped before parsing, so "A30500" parses as 30500 and
			// passes the test; an unparsable serial stays -1 and falls through to the gear-cadence
			// flag.
			String serialNumber = (serialString.length() > 0 && serialString.substring(0, 1).toLowerCase().equals("a"))
					? serialString.substring(1) : serialString;
			try {
				serial = Integer.parseInt(serialNumber);
			} catch (final NumberFormatException e) {
				// serial rimane uguale a -1
			}
			if (serial > 30000) return true;
		}
		return currentTrainer.isGearCadence();
	}

	/**
	 * Ritorna vero se la cadenza deve essere nascosta
	 *
	 * @param user     l'utente di cui considerare il trainer
	 * @param workMode la modalita' di lavoro
	 *
	 * @return vero se la cadenza deve essere nascosta
	 */
	public boolean mustHideCadence(User user, int workMode) {
		// Il valore della cadenza deve essere mostrato solo se il trainer lo supporta
		long trainerId = user.getTrainerId();
		// Only codes 19 and 68 with the gear-cadence flag set and a work mode other than 4 can
		// hide cadence, the opposite work-mode condition from isCadenceCalculated. A null trainer
		// gives false.
		Trainer currentTrainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
		if (currentTrainer == null) return false;

		int trainerCode = currentTrainer.getCode();
		boolean result = false;
		if (((trainerCode == 19) || (trainerCode == 68)) && (currentTrainer.isGearCadence()) && (workMode != 4)) {
			// The serial may start with "a"; the cadence is hidden up to serial number 30000
			String trainerSerialString = currentTrainer.getSerialString();
			if (trainerSerialString != null) trainerSerialString = trainerSerialString.trim();
			String serialString;
			if ((trainerSerialString != null) && (trainerSerialString.length() > 0))
				serialString = trainerSerialString.substring(0, 1).toLowerCase();
			else serialString = "";
			// Uses the same serial rule as isCadenceCalculated, but here a missing or unparsable
			// serial keeps -1 and so hides the cadence. Example: "a12000" parses as 12000, which
			// is at most 30000, so the result is true.
			boolean trainer_found = serialString.equals("a");
			int serial = -1;
			try {
				if ((trainer_found) && (trainerSerialString != null))
					serial = Integer.parseInt(trainerSerialString.substring(1));
				else if (trainerSerialString != null) serial = Integer.parseInt(trainerSerialString);
			} catch (final NumberFormatException e) {
				// serial rimane uguale a -1
			}
			result = (serial <= 30000);
		}
		return result;
	}

	/**
	 * Controlla se mostrare la circonferenza della ruota
	 *
	 * @return vero se bisogna mostrare il valore della circonferenza
	 */
	public boolean mustShowCircumference(Trainer currentTrainer, Parameters parameters) {
		// Has three outcomes. Codes in the first list always need a manually entered
		// circumference. Codes outside the exclusion list whose trainer type is neither 0 nor 2
		// need it only without gear cadence. All others never do. parameters is only checked for
		// null and is otherwise unused here.
		if (currentTrainer == null || parameters == null) return false;
		int currentTrainerType = currentTrainer.getType();
		int currentTrainerCode = currentTrainer.getCode();
		boolean result;
		if ((currentTrainerCode == 52) ||
				(currentTrainerCode == 67) ||
				(currentTrainerCode == 70) ||
				(currentTrainerCode == 72) ||
				(currentTrainerCode == 19) ||
				(currentTrainerCode == 69) ||
				(currentTrainerCode == 68) ||
				(currentTrainerCode == 56) ||
				(currentTrainerCode == 57) ||
				(currentTrainerCode == 58) ||
				(currentTrainerCode == 81) ||
				(currentTrainerCode == 85) ||
				(currentTrainerCode == 86) ||
				(currentTrainerCode == 94) ||
				(currentTrainerCode == 96) ||
				(currentTrainerCode == 99) ||
				(currentTrainerCode == 100) ||
				(currentTrainerCode == 102) ||
				(currentTrainerCode == 103) ||
				(currentTrainerCode == 104)) {
			// Questo e' un apparetto che richiede l'inserimento manuale della
			// circonferenza
			result = true;
		} else if ((currentTrainerCode != 11) &&
				(currentTrainerCode != 76) &&
				(currentTrainerCode != 84) &&
				(currentTrainerCode != 87) &&
				(currentTrainerType != 0) &&
				(currentTrainerType != 2)) {
			// Richiede la circonferenza solo se la cadenza non viene dagli ingranaggi
			result = !currentTrainer.isGearCadence();
		} else result = false;
		return result;
	}

	/**
	 * Ritorna la circonferenza della ruota calcolata a seconda del tipo di trainer
	 *
	 * @return la circonferenza divisa per il fattore del trainer
	 */
	public double getCircumference(Trainer currentTrainer, Parameters parameters) {
		// Chooses the base length in this order. Code 52 divides the entered circumference by
		// eventsNumber times 8.89. Gear-cadence trainers outside the listed codes use roll
		// diameter times pi over eventsNumber. Otherwise the manual value is used when
		// mustShowCircumference asks for it, and the roll-based value when it does not. The result
		// is then divided by getCircumferenceFactor.
		if (currentTrainer == null || parameters == null) return 0;
		int currentTrainerCode = currentTrainer.getCode();
		int modifier = currentTrainer.getEventsNumber();
		int rollDiameter = currentTrainer.getRollDiameter();

		// An events number of 0 is treated as 1, so the divisions below never divide by zero.
		// Example: roll diameter 30 with 0 events gives 30 × π / 1 ≈ 94.25.
		if (modifier == 0) modifier = 1;

		double result;

		if (currentTrainerCode == 52) {
			result = ((double) parameters.getCircumference() / (modifier * 8.89));
		} else if (currentTrainer.isGearCadence() &&
				(currentTrainerCode != 19) &&
				(currentTrainerCode != 69) &&
				(currentTrainerCode != 68) &&
				(currentTrainerCode != 56) &&
				(currentTrainerCode != 57) &&
				(currentTrainerCode != 58) &&
				(currentTrainerCode != 81) &&
				(currentTrainerCode != 85)) {
			// Circonferenza ricavata dal diametro del rullo
			result = (rollDiameter * Math.PI) / modifier;
		} else if (mustShowCircumference(currentTrainer, parameters)) {
			// Circonferenza inserita manualmente
			result = parameters.getCircumference();
		} else {
			// Circonferenza ricavata dal diametro del rullo
			result = (rollDiameter * Math.PI) / modifier;
		}
		// Example: code 67 without gear cadence takes the entered circumference, say 2100, and its
		// factor of 8.9 gives 2100 / 8.9 ≈ 235.96.
		return result / getCircumferenceFactor(currentTrainer);
	}

	/**
	 * Selects the same branch as getCircumference but returns before the trainer factor is
	 * applied, so getCircumference equals this value divided by getCircumferenceFactor.
	 */
	public double getRawCircumference(Trainer currentTrainer, Parameters parameters) {
		if (currentTrainer == null || parameters == null) return 0;

		int currentTrainerCode = currentTrainer.getCode();
		int modifier = currentTrainer.getEventsNumber();
		int rollDiameter = currentTrainer.getRollDiameter();

		if (modifier == 0) modifier = 1;

		double result;

		if (currentTrainerCode == 52) {
			result = ((double) parameters.getCircumference() / (modifier * 8.89));
		} else if (currentTrainer.isGearCadence() &&
				(currentTrainerCode != 19) &&
				(currentTrainerCode != 69) &&
				(currentTrainerCode != 68) &&
				(currentTrainerCode != 56) &&
				(currentTrainerCode != 57) &&
				(currentTrainerCode != 58) &&
				(currentTrainerCode != 81) &&
				(currentTrainerCode != 85)) {
			// Circonferenza ricavata dal diametro del rullo
			result = (rollDiameter * Math.PI) / modifier;
		} else if (mustShowCircumference(currentTrainer, parameters))
			// Circonferenza inserita manualmente
			result = parameters.getCircumference();
		else {
			// Circonferenza ricavata dal diametro del rullo
			result = (rollDiameter * Math.PI) / modifier;
		}

		return result;
	}

	/**
	 * Branch order matters: code 19 without gear cadence is caught first with factor 1, so only
	 * gear-cadence 19 and every 68 reach the serial test. Other codes map to fixed divisors, and
	 * unlisted codes use 1, which leaves the circumference unchanged.
	 */
	private double getCircumferenceFactor(Trainer currentTrainer) {
		int currentTrainerCode = currentTrainer.getCode();
		double result;
		if ((currentTrainerCode == 19) && (currentTrainer.isGearCadence() == false))
			result = (1);
		else if (currentTrainerCode == 67) result = (8.9);
		else if (currentTrainerCode == 69) result = (13.2);
		else if (((currentTrainerCode == 19) || (currentTrainerCode == 68))) {
			// Il fattore dipende dal numero di serie, che puo' iniziare con "a"
			String serialString = currentTrainer.getSerialString();
			if (serialString != null) serialString = serialString.trim();
			String serial_test_found;
			if ((serialString != null) && (serialString.length() > 0))
				serial_test_found = serialString.substring(0, 1).toLowerCase();
			else serial_test_found = "";
			boolean trainer_found = serial_test_found.equals("a");
			int serial = -1;
			try {
				if ((trainer_found) && (serialString != null)) serial = Integer.parseInt(serialString.substring(1));
				else if (serialString != null) serial = Integer.parseInt(serialString);
			} catch (final NumberFormatException e) {
				// serial rimane uguale a -1
			}

			// A leading "a" with a number above 30000 gives 17.8, a plain number above 30000 gives
			// 13.2, and anything else gives 1, including unparsable serials left at -1. Examples:
			// "a31000" gives 17.8, "31000" gives 13.2, and "29000" gives 1.
			if ((serial_test_found.equals("a")) && (serial > 30000)) result = (17.8);
			else if (serial > 30000) {
				result = (13.2);
			} else {
				result = (1);
			}
		} else if ((currentTrainerCode == 56) ||
				(currentTrainerCode == 57) ||
				(currentTrainerCode == 58) ||
				(currentTrainerCode == 81)) result = (25.34);
		else if ((currentTrainerCode == 72) ||
				(currentTrainerCode == 73) || (currentTrainerCode == 94) ||
				(currentTrainerCode == 98)) result = (3.43);
		else if (currentTrainerCode == 85) result = (15.34);
		else if ((currentTrainerCode == 86) ||
				(currentTrainerCode == 99) ||
				(currentTrainerCode == 102) ||
				(currentTrainerCode == 104)) result = (12.14);
		else if ((currentTrainerCode == 96) ||
				(currentTrainerCode == 100) ||
				(currentTrainerCode == 103))
			result = (12.48);
		else result = (1);
		return result;
	}

	/**
	 * Ritorna vero se i dati del file sono stati scaricati completamente
	 *
	 * @return vero se il download e' stato completato
	 */
	public boolean isCompletelyDownloaded(RealVideo realVideo) {
		// Complete when the file on disk is at least the expected size from the video record; a
		// missing output file counts as length 0. Both sizes are logged in readable units through
		// formatFileSize.
		File outputFile = getRealVideoOutputFile(realVideo, null);
		long fileLength = (outputFile != null ? outputFile.length() : 0);
		long realVideoSize = (realVideo != null ? realVideo.getFileSize() : 0);
		Logging.debug("File size: " + formatFileSize(fileLength) + ", video size: " + formatFileSize(realVideoSize));
		return (fileLength >= realVideoSize);
	}

	/**
	 * Applies the user's preferred locale to the application resources through a fresh
	 * Configuration that carries only the locale. When no preference is stored nothing changes,
	 * and a failed update is printed and ignored.
	 */
	public void setLanguage(long userId) {
		ParametersHelper parametersHelper = ParametersHelper.getInstance(context);
		Configuration configuration = new Configuration();
		Locale locale = parametersHelper.getPreferredLocale(userId);
		if (locale != null) {
			configuration.locale = locale;
			Resources resources = context.getResources();
			try {
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOrientation(Activity activity) {
		// Phones are locked to portrait; devices flagged as tablets by the isTablet resource keep
		// their current orientation.
		if (!context.getResources().getBoolean(R.bool.isTablet)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Center-crops to a square on the shorter side, then scales it to maxSize through the matrix.
	 * Example: 400×600 with maxSize 200 gives startY = (600 − 400) / 2 = 100, a 400×400 source
	 * square and a scale of 0.5, so the result is 200×200. A maxSize larger than the shorter side
	 * enlarges the image.
	 */
	public Bitmap squareCropBitmap(Bitmap bitmap, int maxSize) {
		int finalSize = maxSize;
		int startX = 0;
		int startY = 0;
		float scaleFactor;
		int sourceSize;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			startY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
			scaleFactor = (float) finalSize / bitmap.getWidth();
			sourceSize = bitmap.getWidth();
		} else {
			startX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
			scaleFactor = (float) finalSize / bitmap.getHeight();
			sourceSize = bitmap.getHeight();
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		return Bitmap.createBitmap(bitmap, startX, startY, sourceSize, sourceSize, matrix, false);
	}

	/**
	 * Picks the calculator family from the trainer type. Type 1 gets the mechanical one. Type 2
	 * gets the fitness-equipment variant when the trainer sensor type is ANT_FE and the real-power
	 * variant otherwise. Every other type, and a missing trainer, gets the digital one.
	 */
	public PowerCalculatorFactory getPowerCalculatorFactory(Trainer trainer, Parameters parameters) {
		if (trainer == null) {
			return new DigitalPowerCalculatorFactory(null, parameters, context);
		}
		PowerCalculatorFactory powerCalculatorFactory;
		switch (trainer.getType()) {
			default:
				powerCalculatorFactory = new DigitalPowerCalculatorFactory(trainer, parameters, context);
				break;
			case 1:
				powerCalculatorFactory = new MechanicalPowerCalculatorFactory(trainer, parameters, context);
				break;
			case 2:
				if (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE) {
					powerCalculatorFactory = new FitnessEquipmentPowerCalculatorFactory(trainer, parameters, context);
				} else {
					powerCalculatorFactory = new RealPowerCalculatorFactory(trainer, parameters, context);
				}
				break;
		}
		return powerCalculatorFactory;
	}

	/**
	 * Tries the store app's market scheme first and falls back to the web store page when no
	 * activity handles it; a failure of the fallback is ignored. FLAG_ACTIVITY_NEW_TASK is
	 * required because the stored context is the application context, not an Activity.
	 */
	public void openPlayStore(String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Uri playStoreUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);

				Intent i = new Intent(Intent.ACTION_VIEW, playStoreUri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * All three must hold: an adapter exists, the platform is at least API 18, and the device
	 * reports the Bluetooth LE feature.
	 */
	public boolean isBluetoothLeAvailable() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		PackageManager pm = context.getPackageManager();
		return btAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Presence check only: a successful package lookup means installed, and NameNotFoundException
	 * means not.
	 */
	public boolean isAntPlusPluginsInstalled() {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.dsi.ant.plugins.antplus", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same lookup as the plugin check, against the radio service package.
	 */
	public boolean isAntRadioServiceInstalled() {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.dsi.ant.service.socket", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns an empty string if the app's own package cannot be looked up.
	 */
	public String getVersionName() {
		String result = "";
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return result;
	}

	/**
	 * Record types 2, 3 and 6 use their own title, and the other known types get a fixed localized
	 * label. A null record or an unlisted type keeps the "unavailable" label.
	 */
	public String getNameForRecord(HistoryRecord record) {
		Resources resources = context.getResources();
		String result = resources.getString(R.string.unavailable);
		if (record == null) return result;
		switch (record.getType()) {
			case 0:
				result = resources.getString(R.string.power_mode);
				break;
			case 1:
				result = resources.getString(R.string.level_mode);
				break;
			case 2:
			case 3:
			case 6:
				result = record.getTitle();
				break;
			case 5:
				result = resources.getString(R.string.training_test);
				break;
			case 8:
				result = resources.getString(R.string.ftp_test);
				break;
			case 4:
				result = resources.getString(R.string.conconi_test);
				break;
			case 7:
				result = resources.getString(R.string.pedaling_analysis);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Null or empty input is rejected before matching, so this form accepts null.
	 */
	public boolean isValidEmail(String email) {
		return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
	}

	/**
	 * Has no null guard, so callers must pass a non-null string; Pattern.matcher does not accept
	 * null.
	 */
	public boolean isStrictlyValidEmailAddress(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Replaces NaN and infinities with 0, e.g. the result of 5.0 / 0 becomes 0; finite values pass
	 * through unchanged.
	 */
	public static double safeValue(double value) {
		return Double.isInfinite(value) || Double.isNaN(value) ? 0 : value;
	}

	/**
	 * Starts from the current moment and overwrites day, month and year, so the returned Date
	 * keeps the current time of day.
	 */
	public Date getConconiTermDate() {
		final int EXPIRATION_DAY = 1;
		final int EXPIRATION_MONTH = 7; // 0 = Jan, 1 = Feb, etc, quindi 7 = Aug
		final int EXPIRATION_YEAR = 2016;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, EXPIRATION_DAY);
		calendar.set(Calendar.MONTH, EXPIRATION_MONTH);
		calendar.set(Calendar.YEAR, EXPIRATION_YEAR);
		return calendar.getTime();
	}

	/**
	 * Checks in a fixed order and stops at the first problem, showing one long toast for it. The
	 * order is: no trainer, weight 0, missing birth date, and a circumference of 0 for trainer
	 * type 1. A toast that cannot be shown is printed, and false is still returned.
	 */
	public boolean isConfigured(User user) {
		if (user == null) return false;

		long trainerId = user.getTrainerId();
		long userId = user.getId();
		Trainer trainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
		Parameters params = ParametersHelper.getInstance(context).getParameters(userId);

		if (trainer == null) {
			// Trainer non valido
			try {
				Toast.makeText(context, R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else if (params.getWeight() == 0) {
			// Peso non valido
			try {
				String message = context.getString(R.string.message_weight_not_set) + " " + context.getString(R.string.message_weight_not_set_2);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else if (params.getBirthDate() == null) {
			// Data compleanno non valida
			try {
				Toast.makeText(context, R.string.message_age_not_set, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		} else if ((trainer.getType() == 1) && (params.getCircumference() == 0)) {
			// Circonferenza non valida
			try {
				Toast.makeText(context, R.string.message_circumference_not_set, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Fills the requested length by cycling through the defaults with a modulo index, e.g. length
	 * 5 uses entries 0, 1, 2, 0, 1.
	 */
	public String[] getPedalingDefaultColors(int length) {
		String[] res = new String[length];
		for (int i = 0; i < length; i++) {
			res[i] = DEFAULT_PEDALING_COLORS[i % DEFAULT_PEDALING_COLORS.length];
		}
		return res;
	}

	/**
	 * Null, empty or unparsable strings give 0, which is transparent black; Color.parseColor
	 * accepts both #RRGGBB and #AARRGGBB.
	 */
	public static int colorFromHexString(String hexString) {
		int result = 0;
		if (!TextUtils.isEmpty(hexString)) {
			try {
				result = Color.parseColor(hexString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Alpha drops by a third of full opacity per index and is clamped at 0: index 0 gives 255, 1
	 * gives 170, 2 gives 85, and 3 or more give 0. Only the alpha byte changes.
	 */
	public static int getPedalingColorWithAlpha(int color, int index) {
		return ColorUtils.setAlphaComponent(color, Math.max(0, (int) Math.round(255 * (1.0 - (index * (1.0 / 3))))));
	}

	/**
	 * Forces alpha to 255 and keeps the RGB bytes.
	 */
	public static int removeAlpha(int color) {
		return ColorUtils.setAlphaComponent(color, 255);
	}

	/**
	 * Integer.toHexString prints the whole ARGB int without leading zeros, so an opaque color
	 * always gives eight digits, e.g. 0xFFFF2929 gives "#ffff2929".
	 */
	public static String hexStringFromColor(int color) {
		return "#" + Integer.toHexString(color);
	}

	/**
	 * Returns the first length default colors as a new array; asking for more than five throws
	 * IllegalArgumentException.
	 */
	public String[] getDefaultHrZoneColors(int length) {
		if (length > DEFAULT_HR_ZONE_COLORS.length) {
			throw new IllegalArgumentException("Unable to have more than " + DEFAULT_HR_ZONE_COLORS.length + " default colors");
		}
		String[] result = new String[length];
		System.arraycopy(DEFAULT_HR_ZONE_COLORS, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Same as the heart-rate version, with a limit of seven.
	 */
	public String[] getDefaultPowerZoneColors(int length) {
		if (length > DEFAULT_POWER_ZONE_COLORS.length) {
			throw new IllegalArgumentException("Unable to have more than " + DEFAULT_POWER_ZONE_COLORS.length + " default colors");
		}
		String[] result = new String[length];
		System.arraycopy(DEFAULT_POWER_ZONE_COLORS, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Draws each character uniformly from a 63-symbol pool of lowercase letters, uppercase
	 * letters, digits and underscore; a length of 0 or less gives an empty string.
	 */
	public String generateRandomString(int randomStringLength) {
		// create a string buffer to store our random string
		StringBuilder buffer = new StringBuilder();

		// you will be only generating alpha-numeric strings here
		String characterPool[] = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p",
				"q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "A", "B", "C", "D", "E", "F", "G", "H", "I",
				"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1",
				"2", "3", "4", "5", "6", "7", "8", "9", "_"};

		// get a new Random object
		Random rand = new Random();

		// iterate as many times as your required random string length
		for (int i = 0; i < randomStringLength; i++) {
			buffer.append(characterPool[rand.nextInt(characterPool.length)]);
		}

		return buffer.toString();
	}

	/**
	 * Hides the keyboard only when the input method is accepting text and the activity has a
	 * focused view whose window token can be passed; any failure is printed and ignored.
	 */
	public void tryAndHideSoftKeyBoard(Activity activity) {
		try {
			InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isAcceptingText()) {
				View focusedView = activity.getCurrentFocus();
				if (focusedView != null) {
					im.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the listed trainer codes support pedaling analysis; a null trainer does not.
	 */
	public boolean supportsPedalingAnalysis(Trainer trainer) {
		if (trainer != null) {
			int trainerCode = trainer.getCode();
			return trainerCode == 72 ||
					trainerCode == 73 ||
					trainerCode == 86 ||
					trainerCode == 94 ||
					trainerCode == 99 ||
					trainerCode == 102 ||
					trainerCode == 104;
		}
		return false;
	}

	/**
	 * True only when every permission is granted; a null or empty list counts as granted, and the
	 * loop stops at the first denial.
	 */
	public boolean hasPermissions(String... permissions) {
		if (permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the same rule to the result array of a permission request; an empty array counts as
	 * all granted.
	 */
	public boolean checkPermissionResults(int[] results) {
		if (results != null) {
			for (int result : results) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Reports only the GPS provider state, not network-based location.
	 */
	public boolean isGpsEnabled() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

	/**
	 * Reads the maps API key from the app manifest's meta-data; a missing meta-data bundle or any
	 * other failure is printed and yields null.
	 */
	public String getGoogleApiKey() {
		String result = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			result = bundle.getString("com.google.android.maps.v2.API_KEY");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Gives a calibration target speed per trainer code. A null trainer is treated as code 0 and,
	 * like any unlisted code, returns -1 for "no target".
	 */
	public double getCalibrationTargetSpeed(Trainer trainer) {
		int trainerCode = (trainer != null ? trainer.getCode() : 0);
		if (trainerCode == 95) return 37;
		else if (trainerCode == 96) return 30;
		else if (trainerCode == 86 ||
				trainerCode == 99 ||
				trainerCode == 102 ||
				trainerCode == 104) return 33;
		else if (trainerCode == 72 ||
				trainerCode == 94) return 23;
		return -1;
	}

	/**
	 * Resolves the file system path of the given uri, if possible
	 *
	 * @return the path, or null if it cannot be determined
	 */
	public static String getActualFilePath(Context context, Uri uri) {
		// Resolves three kinds of document URI from KitKat on. External storage documents on the
		// "primary" volume become a path under the external storage directory. Download documents
		// are looked up by numeric id in the public downloads provider. Media documents query the
		// image, video or audio collection by id. Other content URIs are queried directly, file
		// URIs return their path, and everything else, including non-primary volumes, gives null.
		Uri contentUri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			if (isExternalStorageDocument(uri)) {
				// Document ids look like "volume:relative/path", so "primary:Download/ride.gpx"
				// becomes "<external storage>/Download/ride.gpx".
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				if ("primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if (isDownloadsDocument(uri)) {
				String documentId = DocumentsContract.getDocumentId(uri);
				Uri downloadsUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(documentId));
				return getDataColumn(context, downloadsUri, null, null);
			} else if (isMediaDocument(uri)) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				String type = split[0];
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				// The id after the colon is passed as a selection argument for "_id=?" instead of
				// being concatenated into the query.
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Reads the "_data" column of the first row; no rows or a null cursor give null. The finally
	 * block closes the cursor on every path, including exceptions.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = {"_data"};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each check compares the URI authority with a fixed provider authority; a null authority
	 * simply gives false.
	 */
	private static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	private static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * Column positions in the raw route CSV (at least nine fields, with time in the ninth) and in
	 * the smoothed CSV (five fields: time, distance, speed, altitude, slope).
	 */
	private static class RealVideoConstants {
		public static final int CSV_LONGITUDE_INDEX = 0;
		public static final int CSV_LATITUDE_INDEX = 1;
		public static final int CSV_SPEED_INDEX = 2;
		public static final int CSV_DISTANCE_INDEX = 3;
		public static final int CSV_ALTITUDE_INDEX = 4;
		public static final int CSV_TIME_INDEX = 8;
		public static final int SMOOTHED_CSV_TIME_INDEX = 0;
		public static final int SMOOTHED_CSV_DISTANCE_INDEX = 1;
		public static final int SMOOTHED_CSV_SPEED_INDEX = 2;
		public static final int SMOOTHED_CSV_ALTITUDE_INDEX = 3;
		public static final int SMOOTHED_CSV_SLOPE_PERCENT_INDEX = 4;
	}

	public String getApiKey() {
		return "YOUR_API_KEY";
	}

	// it is definitely not the best place to parse the file
	public static ArrayList<RidePoint> loadRealVideoPoints(Context context, RealVideo realVideo) {
		ArrayList<RidePoint> pointsList = new ArrayList<>();
		// The CSV path comes from getCsvOutputFile; a null video or a missing file throws inside
		// the try and ends with an empty list.
		File outputFile = getInstance(context).getCsvOutputFile(realVideo);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(outputFile));
			double time;
			double speed;
			double distance;
			double altitude;
			double longitude;
			double latitude;
			String[] values;
			RealVideo.Point point;
			double previousDistance = 0;
			double previousAltitude = 0;
			double slope;
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.length() == 0) continue;

				// Only lines that start with a digit or a minus sign count as data, so header
				// lines are skipped; data lines with fewer than nine fields are skipped too.
				if ((line.charAt(0) >= '0' && line.charAt(0) <= '9') || line.charAt(0) == '-') {
					values = line.split(",");
					if (values.length < 9) continue;

					point = new RealVideo.Point();
					distance = Double.parseDouble(values[RealVideoConstants.CSV_DISTANCE_INDEX].trim());
					point.setDistance(distance);

					time = Double.parseDouble(values[RealVideoConstants.CSV_TIME_INDEX].trim());
					point.setTime(time);
					speed = Double.parseDouble(values[RealVideoConstants.CSV_SPEED_INDEX].trim());
					point.setSpeed(speed);

					altitude = Double.parseDouble(values[RealVideoConstants.CSV_ALTITUDE_INDEX].trim());
					point.setAltitude(altitude);

					longitude = Double.parseDouble(values[RealVideoConstants.CSV_LONGITUDE_INDEX].trim());
					point.setLongitude(longitude);

					latitude = Double.parseDouble(values[RealVideoConstants.CSV_LATITUDE_INDEX].trim());
					point.setLatitude(latitude);

					// Slope is the altitude change over the distance change since the previous
					// kept point, in percent, clamped to −30…30; the first point gets none.
					// Example: going from distance 100, altitude 50 to distance 200, altitude 55
					// gives 5 / 100 × 100 = 5 %. Equal distances produce NaN or infinity, which is
					// replaced by 0.
					if (pointsList.size() >= 1) {
						slope = (altitude - previousAltitude) / (distance - previousDistance) * 100;
						if (Double.isNaN(slope) || Double.isInfinite(slope)) {
							slope = 0;
						}
						point.setSlopePercent(Math.max(-30, Math.min(30, slope)));
					}
					// Updated for every kept line, so the next slope uses this point as its base.
					previousDistance = distance;
					previousAltitude = altitude;
					pointsList.add(point);
				}
			}
		} catch (Throwable e) {
			Logging.error("Error loading the RealVideo CSV file");
			e.printStackTrace();
			// Any failure, even one bad number, discards every point read so far, so the caller
			// gets an empty list and never a partial route.
			pointsList.clear();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Throwable e) {
				Logging.error("Error loading the RealVideo CSV file");
				e.printStackTrace();
				pointsList.clear();
			}
		}
		return pointsList;
	}

	/**
	 * Unlike the raw loader, this returns null when the smoothed file is missing or reading fails,
	 * and an empty list only when the file has no data lines. Data lines must start with a digit
	 * and carry at least five fields. The slope is read from the file, not computed.
	 */
	public static ArrayList<RealVideo.Point> loadRealVideoSmoothedPoints(Context context, RealVideo realVideo) {
		ArrayList<RealVideo.Point> pointsList = new ArrayList<>();
		File outputFile = getInstance(context).getSmoothedCsvOutputFile(realVideo);
		if (outputFile != null && outputFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(outputFile));
				double time;
				double speed;
				double distance;
				double altitude;
				double slopePercent;
				String[] values;
				RealVideo.Point point;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.length() == 0) continue;

					// A leading minus sign is not accepted here, so such a line is skipped like a
					// header.
					if ((line.charAt(0) >= '0' && line.charAt(0) <= '9')) {
						values = line.split(",");
						if (values.length < 5) continue;

						point = new RealVideo.Point();
						time = Double.parseDouble(values[RealVideoConstants.SMOOTHED_CSV_TIME_INDEX].trim());
						point.setTime(time);

						distance = Double.parseDouble(values[RealVideoConstants.SMOOTHED_CSV_DISTANCE_INDEX].trim());
						point.setDistance(distance);

						speed = Double.parseDouble(values[RealVideoConstants.SMOOTHED_CSV_SPEED_INDEX].trim());
						point.setSpeed(speed);

						altitude = Double.parseDouble(values[RealVideoConstants.SMOOTHED_CSV_ALTITUDE_INDEX].trim());
						point.setAltitude(altitude);

						slopePercent = Double.parseDouble(values[RealVideoConstants.SMOOTHED_CSV_SLOPE_PERCENT_INDEX].trim());
						point.setSlopePercent(slopePercent);

						pointsList.add(point);
					}
				}
			} catch (Exception e) {
				Logging.error("Error loading the smoothed RealVideo CSV file");
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					Logging.error("Error loading the smoothed RealVideo CSV file");
					e.printStackTrace();
					return null;
				}
			}
		} else {
			return null;
		}
		return pointsList;
	}
}
