package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.DriveFile;
import com.torritix.myetraining.utils.Logging;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;

/**
 * Determina quali file KML presenti sul Drive dell'utente possono essere usati.
 */
public class QueryForKmlFilesTaskFragment extends Fragment implements Task {

    public interface Callbacks {
        /**
         * Inoltra un messaggio di log all'activity.
         * @param msg log.
         */
        void transactionLog(String msg);

        /**
         * Comunica alla core-activity che il processo iniziale di ricerca per reperire tutti i file KML PRONTI ALL'USO
         * eventualmente presenti sul Drive del'utente è iniziato.
         */
        void onKmlQueryStarted();

        /**
         * Comunica all'activity il completamento della ricerca per individuare i file KML PRONTI ALL'USO sul Drive
         * dell'utente.
         * @param kmlFiles lista in cui ogni elemento rappresenta l'astrazione di un file KML presente sul Drive.
         * @param googleMyMapsFound vero se sono state trovate mappe di Google My Maps sul Drive dell'utente ma
         *                          queste ultime non possono essere importate nell'app.
         * @see com.torritix.myetraining.entities.DriveFile
         */
        void onKmlQueryFinished(List<DriveFile> kmlFiles, boolean googleMyMapsFound);

        /**
         * Il processo di ricerca di file KML prodotto utilizzando la libreria Google apposita ha generato una
         * eccezione la quale può essere risolta richiedendo all'utente di concedere l'accesso al proprio Drive.
         * @param exception eccezione generata dal processo di ricerca.
         */
        void onAuthorizationException(UserRecoverableAuthIOException exception);

        /**
         * Restituisce un oggetto attraverso cui accedere al servizio Drive per eseguire la ricerca di file KML.
         * @return oggetto attraverso cui accedere al servizio Drive.
         */
        Drive getDriveService();
    }

    /**
     * Task che cerca sul Drive dell'utente i file KML utilizzabili.
     */
    private class QueryForKmlFilesInDrive extends AsyncTask<Void, Void, ArrayList<DriveFile>> {

        /**
         * Set on the background thread and read in onPostExecute. When it is true, the finished
         * callback is skipped because onAuthorizationException has already been called.
         */
        private boolean wasAuthorizationExceptionRaised;
        private boolean wereGoogleMyMapsFound;

        @Override
        protected ArrayList<DriveFile> doInBackground(Void... params) {
            // Recupera i file KML presenti nel Drive dell'utente; le mappe di Google My Maps vengono solo segnalate.
            ArrayList<DriveFile> googleEarthFiles = new ArrayList<>();
            // If no activity is attached when the task starts, an empty list is returned without
            // querying Drive.
            if (callbacks != null) {
                try {
                    Drive service = callbacks.getDriveService();
                    Drive.Files.List listRequest = service.files().list();
                    // Drive v2 query. It matches KML files, My Maps files, and any non-folder
                    // whose title contains "kml" or "KML", whatever its MIME type.
                    String query =
                            "mimeType = 'application/vnd.google-earth.kml+xml' or mimeType = 'application/vnd.google-apps.map' or " +
                                    "((title contains 'kml' or title contains 'KML') and mimeType != 'application/vnd.google-apps.folder')";
                    listRequest.setQ(query);
                    java.util.List<File> items = new ArrayList<>();
                    do {
                        FileList files = listRequest.execute();
                        items.addAll(files.getItems());
                        listRequest.setPageToken(files.getNextPageToken());
                    } while (listRequest.getPageToken() != null && listRequest.getPageToken().length() > 0);
                    externalLog("La query ha prodotto " + items.size() + " risultati");
                    // Trashed files are skipped. My Maps files only set the flag, and every other
                    // match becomes a DriveFile holding its title and download URL.
                    for (File f : items) {
                        externalLog("file title: " + f.getTitle());
                        File.Labels labels = f.getLabels();
                        externalLog("download url: " + f.getDownloadUrl());
                        externalLog("trashed: " + f.getLabels().getTrashed());
                        String type = f.getMimeType();
                        if (!labels.getTrashed()) {
                            if ("application/vnd.google-apps.map".equals(type)) {
                                // Si notifica che è stato trovato qualche file di My Maps di Google. Questi
                                // file non possono essere usati direttamente.
                                wereGoogleMyMapsFound = true;
                                Logging.debug("Found Google My Map " + f.getOriginalFilename());
                            } else {
                                String title = f.getTitle();
                                DriveFile googleEarthEntry = new DriveFile(title, f.getDownloadUrl());
                                googleEarthFiles.add(googleEarthEntry);
                            }
                        }
                    }
                } catch (UserRecoverableAuthIOException exc) {
                    // Called from the background thread, not the UI thread.
                    Callbacks currentCallbacks = callbacks;
                    if (currentCallbacks != null) {
                        currentCallbacks.onAuthorizationException(exc);
                    }
                    wasAuthorizationExceptionRaised = true;
                    externalLog("Sollevata UserRecoverableAuthIOException: " + exc.getMessage());
                } catch (Exception ex) {
                    Logging.error("Errore nel determinare contenuto del Drive");
                    externalLog("Errore nel determinare contenuto del Drive: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            return googleEarthFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<DriveFile> files) {
            Logging.debug(files.size() + " file KML trovati");
            externalLog(files.size() + " file KML trovati");
            // A cancelled AsyncTask does not run onPostExecute, so cancel() suppresses this
            // callback.
            if (callbacks != null && !wasAuthorizationExceptionRaised) {
                callbacks.onKmlQueryFinished(files, wereGoogleMyMapsFound);
            }
            // Clearing the reference makes isPending() return false.
            queryForKmlFilesInDrive = null;
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onKmlQueryStarted();
            }
        }
    }

    private Callbacks callbacks;
    private QueryForKmlFilesInDrive queryForKmlFilesInDrive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the running query survives configuration changes. The new activity receives
        // the result after onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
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
    public void execute(Bundle arguments) {
        // Only one query runs at a time. A pending one is cancelled first and its result
        // discarded.
        cancel();
        queryForKmlFilesInDrive = new QueryForKmlFilesInDrive();
        queryForKmlFilesInDrive.execute();
    }

    @Override
    public void cancel() {
        if (queryForKmlFilesInDrive != null) {
            queryForKmlFilesInDrive.cancel(true);
            queryForKmlFilesInDrive = null;
        }
    }

    @Override
    public boolean isPending() {
        // Returns false before the first execute() and after the query completes or is cancelled.
        return queryForKmlFilesInDrive != null && queryForKmlFilesInDrive.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void externalLog(String msg) {
        if (callbacks != null) {
            callbacks.transactionLog(msg);
        }
    }
}
