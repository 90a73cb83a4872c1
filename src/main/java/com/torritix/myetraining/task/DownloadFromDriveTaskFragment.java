/*
 * Downloads a DriveFile's content with the host's Drive service, copies it into the KML output
 * directory, parses it with KmlParser and hands the found course maps to the host. execute starts
 * a DownloadFromDriveTask: doInBackground fetches and saves the stream, then onPostExecute parses
 * the saved file on the UI thread, deletes it and calls onImportFinished with the list, or with
 * null on any failure. Progress and error messages go to the host through transactionLog. The
 * fragment is retained across recreation, and callbacks is set only between onAttach and onDetach.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.DriveFile;
import com.torritix.myetraining.parser.xml.KmlParser;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.xml.sax.SAXException;

public class DownloadFromDriveTaskFragment extends Fragment implements Task {

	public static class Keys {
		/**
		 * Bundle key under which execute reads the DriveFile parcelable.
		 */
		public static final String DRIVE_FILE = create("DRIVE_FILE");

		private static String create(String key) {
			// Namespaced by class, e.g.
			// "com.torritix.myetraining.task.DownloadFromDriveTaskFragment.key.DRIVE_FILE".
			return String.format("%s.key.%s", DownloadFromDriveTaskFragment.class.getName(), key);
		}

		private Keys() {
		}

	}
	public interface Callbacks {
		void onImportFinished(List<KmlParser.CourseMapData> loaded);
		void onImportStarted();
		/**
		 * Supplies the Drive client whose request factory builds the download request; a null
		 * return makes downloadFile give up.
		 */
		Drive getDriveService();
		void transactionLog(String s);
	}

	private class DownloadFromDriveTask extends AsyncTask<Void, Void, Boolean> {
		private final DriveFile file;
		/**
		 * Local copy written by doInBackground, then parsed and deleted by onPostExecute.
		 */
		private File downloadedFile;

		DownloadFromDriveTask(DriveFile file) {
			super();
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			if(callbacks != null) {
				callbacks.onImportStarted();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Scaricare il file
			InputStream is = downloadFile();
			// Stops when nothing was fetched or no host that is also a Context is attached;
			// callbacks is read on the worker thread, so a detach mid-run ends the task here.
			if(is == null || callbacks == null || !(callbacks instanceof Context)) {
				externalLog("Impossibile proseguire senza file");
				closeQuietly(is);
				return false;
			}

			// Ottenere la cartella di output
			File outputDir = Utils.getInstance(MyETraining.getInstance()).getKmlOutputDir();

			// Gestire la copia del file nella memoria interna del telefono
			if((outputDir  == null) || (file == null)) {
				externalLog("Impossibile proseguire in maniera sensata");
				closeQuietly(is);
				return false;
			}
			// The Drive file name becomes the local name, so isInsideOutputDir must accept it
			// before anything is written.
			downloadedFile = new File(outputDir, file.getName());
			OutputStream outputStream = null;
			int read;
			try {

				if(!isInsideOutputDir(outputDir, downloadedFile)) {
					externalLog("Nome del file non valido: " + file.getName());
					// Returning inside try still runs finally, which closes the input stream.
					return false;
				}

				outputStream = new FileOutputStream(downloadedFile);
				byte[] buffer = new byte[4096];

				while((read = is.read(buffer)) != -1) {
					outputStream.write(buffer, 0, read);
				}
				return true;

			} catch (IOException e) {
				e.printStackTrace();
				externalLog("Errore nella creazione del file locale: " + e.getMessage());
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
				closeQuietly(is);
			}

			// Reached only after an IOException while checking the path or copying.
			return false;
		}

		/**
		 * Accepts only a direct child of outputDir after canonicalizing both paths. With base
		 * /data/kml, name a.kml gives /data/kml/a.kml and passes; ../x.kml resolves to /data/x.kml
		 * and fails the prefix test; sub/a.kml gives /data/kml/sub/a.kml and fails because a
		 * separator follows the base; an empty name resolves to the base itself and fails the
		 * prefix test.
		 */
		private boolean isInsideOutputDir(File outputDir, File target) throws IOException {
			String base = outputDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base + File.separator)
					&& (path.length() > base.length() + 1)
					&& (path.indexOf(File.separatorChar, base.length() + 1) < 0);
		}

		private void closeQuietly(InputStream in) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Returns the open response body, or null when there is no Drive client, no download URL
		 * or the request throws; the caller must close a non-null stream.
		 */
		private InputStream downloadFile() {
			InputStream inputStream = null;
			if((callbacks != null) && (callbacks.getDriveService() != null)) {
				if ((file.getDownloadUrl() == null || file.getDownloadUrl().length() <= 0)) {
					externalLog("Nessun contenuto su Drive per il file");
				} else {
					try {
						GenericUrl url = new GenericUrl(file.getDownloadUrl());
						HttpResponse response = callbacks.getDriveService().getRequestFactory()
								.buildGetRequest(url).execute();
						inputStream = response.getContent();
					} catch (IOException e) {
						e.printStackTrace();
						externalLog("Errore nella gestione della richiesta di download: " + e.getMessage());
					}
				}
			}
			return inputStream;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {

			// Stays null unless parsing succeeds, so the host receives null for every failure and
			// a list, possibly empty, otherwise.
			List<KmlParser.CourseMapData> loadedMaps = null;

			// Controllare che il download sia andato a buon fine
			if(aBoolean && (downloadedFile != null)) {

				// Parsare il KML ottenuto per recuperare informazioni
				KmlParser parser = new KmlParser();
				InputStream kmlStream = null;
				try {
					kmlStream = new FileInputStream(downloadedFile);
					parser.parseKml(kmlStream);
					loadedMaps = parser.getAllCourseMapData();
					Logging.verbose("Trovati " + loadedMaps.size() + " itinerari") ;
					externalLog("Trovati " + loadedMaps.size() + " itinerari");
				} catch (SAXException | IOException e) {
					e.printStackTrace();
					externalLog("Eccezione nella lettura del file: " + e.getMessage());
					loadedMaps = null;
				} finally {
					closeQuietly(kmlStream);
				}

				// Rimuovere il file ottenuto dallo storage del telefono
				downloadedFile.delete();
				downloadedFile = null;
			}

			// Notificare il fragment chiamante
			if(callbacks != null) {
				callbacks.onImportFinished(loadedMaps);
			}
			// Clears the reference so isPending reports false.
			downloadFromDriveTask = null;
		}
	}

	////////// MEMBERS //////////
	private DownloadFromDriveTask downloadFromDriveTask;
	private Callbacks callbacks;

	////////// UTILITY METHODS //////////
	private void externalLog(String message) {
		if(callbacks != null) {
			callbacks.transactionLog(message);
		}
	}

	////////// THREAD-MANAGEMENT OVERRIDE //////////
	@Override
	public void cancel() {
		if(downloadFromDriveTask != null) {
			downloadFromDriveTask.cancel(true);
			downloadFromDriveTask = null;
		}
	}

	@Override
	public boolean isPending() {
		return (downloadFromDriveTask != null) && (downloadFromDriveTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	////////// EXTERNAL INTERFACE //////////
	@Override
	public void execute(Bundle extras) {
		DriveFile file = extras.getParcelable(Keys.DRIVE_FILE);
		if(file != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older
			// download never reports to the host.
			cancel();
			downloadFromDriveTask = new DownloadFromDriveTask(file);
			downloadFromDriveTask.execute();
		}
	}

	////////// LIFECYCLE OVERRIDE //////////
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Callbacks) {
			callbacks = (Callbacks) context;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		cancel();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// From here on, worker-thread checks and onPostExecute find no host and skip their
		// notifications until the next onAttach.
		callbacks = null;
		super.onDetach();
	}
}
