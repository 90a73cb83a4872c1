/*
 * Runs video downloads in the background as an Android service. A start request names one video,
 * or comes with no video after a restart, in which case every partial file is resumed. Each
 * download runs as a DownloadVideoTask on a five-thread pool and is tracked by the video's wsId in
 * pending, guarded by pendingLock. A task fetches the elevation CSV, asks the web service for a
 * URL, reserves disk space, then streams the file with an HTTP Range header so partial files
 * resume, retrying on I/O errors until complete or interrupted. Progress, completion and errors go
 * out as local broadcasts, and bound clients query or pause tasks through Binder. Each task ends
 * in endDownload, and the last one to end stops the service.
 */
package com.torritix.myetraining.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.EventHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.Connectivity;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RealVideoDownloadService extends Service {

    /**
     * Contract handed to bound clients by onBind; videos are matched by their wsId, so two
     * RealVideo objects with the same wsId count as the same download.
     */
    public interface Binder {
        boolean isDownloading(RealVideo realVideo);
        boolean isPending();
        void pause(RealVideo realVideo);
    }

    /**
     * With five threads, at most five downloads stream at once; further tasks wait in the pool's
     * queue until a thread is free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    /** Ogni chiave è il wsId del video e il valore è il task in esecuzione. */
    private final LongSparseArray<Future<Void>> pending = new LongSparseArray<>();
    /**
     * Guards every read and write of pending, which is touched from the main thread, from binder
     * calls and from the pool threads.
     */
    private final Object pendingLock = new Object();

    private RealVideoHelper realVideoHelper;
    /**
     * Bound to the main looper in onCreate so pool threads can post Toast messages, which need a
     * looper thread to be shown.
     */
    private Handler realVideoDownloadHandler;
    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("rv_download_");

    /** Banale meccanismo per tener conto dello spazio occupato dai file parziali. */
    private long reservedSpace;

    /**
     * Loaded once in onCreate and may be null; CSV download is skipped when it is null, and the
     * web service calls receive it as given.
     */
    private User user;


    private static final int THREAD_POOL_SIZE = 5;
    private static final int BUFFER_LENGTH = 4096;
    /**
     * Upper bound on how long onDestroy's helper thread waits for running tasks before closing the
     * logger.
     */
    private static final int SHUTDOWN_TIMEOUT = 30000; // millisecondi.
    /**
     * 300 * 60 * 1000 = 18,000,000 ms, so both connect and read may block for up to five hours
     * before timing out.
     */
    private static final int CONNECTION_TIMEOUT = 300 * 60 * 1000; // millisecondi.

    /**
     * Uses user id 0 when no user was loaded. A video is kept only if it has some local data and
     * is not yet complete, so untouched and finished videos are both skipped.
     */
    private List<RealVideo> getUnfinishedDownloads() {
        final long userId = user != null ? user.getId() : 0;
        List<RealVideo> allVideos = realVideoHelper.getAllRealVideos(userId);
        List<RealVideo> unfinishedDownloads = new ArrayList<>();
        Utils utils = Utils.getInstance(this);
        if( allVideos != null) {
            for (RealVideo video : allVideos) {
                if ( utils.hasBeenPartlyDownloaded(video) && !utils.isCompletelyDownloaded(video)) {
                    unfinishedDownloads.add(video);
                }
            }
        }
        return unfinishedDownloads;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object, but all of them read and change the same pending map
        // of this service.
        return new RealVideoDownloadServiceBinderImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        realVideoHelper = RealVideoHelper.getInstance(this);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default 0 is passed on when no user id was saved; whether that finds a user depends on
        // UserHelper.
        long userId = pref.getLong(Constants.SharedPreferences.USER_ID, 0);
        user = UserHelper.getInstance(this).getUser(userId);
        realVideoDownloadHandler = new RealVideoDownloadHandler(this, getMainLooper());
        transactionLog("Servizio di download delle videocorse avviato");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RealVideo realVideo = null;
        if( intent != null) {
            realVideo = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
        }
        // A null intent is what START_STICKY delivers when the system recreates the service, so
        // that case, like an intent without a video, resumes every partial download.
        if (realVideo == null) {
        	/* Vengono ripresi tutti i video non caricati completamente. */
            if (Connectivity.getInstance(this).isConnectedWifi()) {
                transactionLog("Riavvio dei download di tutti i video");
                resumeDownloads();
                // Both branches use the same notification id, so a second start updates the one
                // foreground notification instead of adding another.
                startForeground( 42, getDowloadingNotification());
            } else {
                transactionLog("Download non riavviati perché non connesso in WIFI");
            }
        } else {
            transactionLog("(Ri)avvio del download di " + realVideo.getName());
            // A non-Wi-Fi connection only shows a Toast here; unlike the resume path, the
            // requested download still starts.
            if (!Connectivity.getInstance(this).isConnectedWifi()) {
                String msg = getResources().getString(R.string.message_download_not_wifi);
                realVideoDownloadHandler.obtainMessage(RealVideoDownloadHandler.WHAT_DISPLAY_MESSAGE,
                                                       msg)
                                        .sendToTarget();
            }
            startDownload(realVideo);
            startForeground( 42, getDowloadingNotification());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which then
        // lands in the null-intent branch above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker threads; the download loops check the interrupt flag
        // and stop, and queued tasks are dropped without running.
        executor.shutdownNow();
        transactionLog("Servizio di download delle videocorse distrutto");
        // When tasks were still registered, waiting and closing the logger happen on a separate
        // thread so onDestroy does not block its caller for up to 30 s, and the stopping tasks can
        // still write their last log lines.
        if (isPending()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (!executor.awaitTermination(SHUTDOWN_TIMEOUT,
                                                       TimeUnit.MILLISECONDS)) {
                            transactionLog("Executor non terminato!");
                        }
                    } catch (InterruptedException e) {
                        /* (Re-)Cancel if current thread also interrupted. */
                        executor.shutdownNow();
                        /* Preserve interrupt status. */
                        Thread.currentThread().interrupt();
                    } finally {
                        if (transactionLogger != null) {
                            transactionLogger.close();
                        }
                    }
                };
            }.start();
        } else if (transactionLogger != null) {
            transactionLogger.close();
        }
        super.onDestroy();
    }

    /**
     * Synchronized on the service, so concurrent tasks see one consistent reservedSpace. Free
     * space minus what other tasks still expect to write must exceed size strictly: with 1000 MB
     * free, 600 MB reserved and a 400 MB request, 400 > 400 fails and StorageException is thrown.
     * With no output directory, free space counts as 0 and any request of 0 or more fails.
     */
    private synchronized void reserveSpace(long size) throws StorageException {
        final Utils utils = Utils.getInstance(this);
        File outputDir = utils.getRealVideoOutputDir();
        long freeSpace = outputDir == null ? 0 : outputDir.getFreeSpace();
        if (freeSpace - reservedSpace > size) {
            reservedSpace += size;
        } else {
            throw new StorageException();
        }
    }

    private synchronized void releaseSpace(long size) {
        // The clamp at zero keeps the counter from going negative.
        reservedSpace = Math.max(0, reservedSpace - size);
    }

    /**
     * Riprende tutti i download di riprese che non sono stati ancora completati, quelli cioè di cui
     * esiste un file parziale.
     */
    private void resumeDownloads() {
        // Each partial video goes through startDownload, so any already in pending is skipped
        // there.
        List<RealVideo> unfinishedDownloads = getUnfinishedDownloads();
        for (RealVideo realVideo : unfinishedDownloads) {
            startDownload( realVideo);
        }
        synchronized (pendingLock) {
            final int size = pending.size();
            transactionLog("Trovati " + size + " download da riavviare");
            // Nothing to resume means the service has no work, so it stops itself right away.
            if (size == 0) {
                stopSelf();
            }
        }
    }

    private void startDownload( RealVideo realVideo) {
        // The task is built, and its output file looked up, before the duplicate check below; a
        // duplicate is simply discarded.
        DownloadVideoTask request = new DownloadVideoTask( realVideo);
        // Wrapping in a FutureTask gives pause a Future to cancel and isDownloading a done flag;
        // the result is always null.
        FutureTask<Void> future = new FutureTask<>( request, null);
        long videoId = realVideo.getWsId();
        synchronized (pendingLock) {
            // A second request for a video already in pending is ignored, so one video never has
            // two tasks writing to the same file.
            if (pending.indexOfKey( videoId) >= 0) {
                transactionLog("Compito già schedulato!");
                return;
            }
            pending.put( videoId, future);
        }
        // Executed outside the lock, after the entry is stored, so a task that ends at once still
        // finds its entry to remove.
        executor.execute( future);
    }

    private boolean isPending() {
        synchronized (pendingLock) {
            return pending.size() != 0;
        }
    }

    /**
     * Tells listeners that the download of video ended and removes its pending entry. A null video
     * falls back to key 0, which is returned for the event.
     */
    private long endDownload(RealVideo video) {
        // Sent for every ending, successful or not; listeners must read completion from the
        // video's state, not from this action.
        Intent progressIntent = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED);
        progressIntent.putExtra(Constants.Extras.REALVIDEO, video);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance( RealVideoDownloadService.this);
        localBroadcastManager.sendBroadcast( progressIntent);
        // Returns the removed key so finish can tag its event with the same id.
        long videoId = video != null ? video.getWsId() : 0;
        final int size2;
        synchronized (pendingLock) {
            pending.remove( videoId);
            size2 = pending.size();
        }
        // Only the last download to end stops the service and removes the foreground
        // notification.
        if (size2 == 0) {
            localBroadcastManager.sendBroadcast(new Intent(Constants.Actions.REALVIDEO_ALL_DOWNLOADS_FINISHED
            ));
            transactionLog("Tutti i download sono terminati");
            stopSelf();
            stopForeground(true);
        }
        return videoId;
    }

    /**
     * One download of one video. Space reserved in reserveSpace is held in reserved and handed
     * back chunk by chunk as bytes are written, and whatever is left is released when run ends, so
     * the shared counter only tracks bytes still to come.
     */
    private class DownloadVideoTask implements Runnable {

        private final File outputFile;
        private final File csvOutputFile;
        private final RealVideo video;
        /**
         * Starts as the length of the partial file and grows with every chunk; it sets the Range
         * offset for each new connection and is compared with the expected size to decide
         * completion.
         */
        private long downloadedSize;
        private final long initiallyNeededSpace;
        /** Part of the reservation that this task still holds. */
        private long reserved;


        /**
         * Runs on the caller's thread when the task is created, not on the pool thread.
         */
        DownloadVideoTask(RealVideo realVideo) {
            this.video = realVideo;
            final Utils utils = Utils.getInstance(RealVideoDownloadService.this);
            this.outputFile = utils.getRealVideoOutputFile( realVideo, transactionLogger);
            this.csvOutputFile = utils.getCsvOutputFile( realVideo);
            this.downloadedSize = outputFile == null ? 0 : outputFile.length();
            if (this.outputFile != null) {
                transactionLog("Scrivo sul file " + outputFile.getAbsolutePath());
            }
            // Bytes still missing: a 500 MB video with 200 MB already on disk needs 300 MB
            // reserved.
            this.initiallyNeededSpace = realVideo.getFileSize() - downloadedSize;
        }

        private void downloadVideoData() throws WsException {
            // The CSV is fetched only once; an existing file is kept, and without a user or video
            // the step is skipped. A WsException here ends the task before the video itself is
            // requested.
            if (!csvOutputFile.exists() && user != null && video != null) {
            	WsFacade.getInstance( RealVideoDownloadService.this)
    	            	.downloadElevationCsv( video, csvOutputFile, user);
    	        transactionLog("Scaricato profilo altimetrico");
            }
        }

        /**
         * Every IOException, including the InterruptedIOException thrown for a short file, leads
         * to a new attempt that resumes from downloadedSize. Only an interrupted thread turns the
         * failure into an InterruptedIOException that reaches run.
         */
        private void downloadVideoAtAnyCost(final String urlString,
                                            int retries) throws IOException {
            try {
                downloadVideo( urlString);
            } catch (IOException e) {
                // The interrupt flag is the only way out of the retry chain, so pause and
                // shutdownNow depend on it.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Thread interrupted");
                }
                downloadVideoAtAnyCost(urlString, retries + 1);
            }
        }

        private void downloadVideo(final String urlString) throws IOException {
        	// Opened in append mode so new bytes follow the partial data already on disk.
        	OutputStream output =
        			new BufferedOutputStream(new FileOutputStream(outputFile, true));
        	/* Apertura della connessione REST. */
        	URL url = new URL( urlString);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Asks the server for everything from the current offset on: with 1,048,576 bytes on
            // disk the header is "bytes=1048576-".
            String rangeValue = String.format(Locale.US, "bytes=%d-", downloadedSize);
            connection.addRequestProperty("Range", rangeValue);
            transactionLog("Download URL: " + urlString);
            transactionLog("Range header: " + rangeValue);
            connection.setConnectTimeout( CONNECTION_TIMEOUT); // ms
            connection.setReadTimeout( CONNECTION_TIMEOUT); // ms
            connection.setDoInput( true);
            InputStream input = null;
            try {
	            int responseCode = connection.getResponseCode();
	            transactionLog("Codice di stato (download video): "+responseCode);
	            // A 200 reply to a range request means the server sent the whole file from the
	            // start, so the file is reopened in overwrite mode and the counter reset;
	            // appending would put the full file after the old partial data.
	            if (responseCode == HttpURLConnection.HTTP_OK && downloadedSize > 0) {
	                output.close();
	                output = new BufferedOutputStream(new FileOutputStream(outputFile, false));
	                downloadedSize = 0;
	            }
	        	input = connection.getInputStream();
	        	byte buffer[] = new byte[BUFFER_LENGTH];
	        	int count = 0;
	        	long size = video.getFileSize();
	        	/* 416: il range richiesto non è soddisfacibile. */
	        	boolean proceed = responseCode != 416;
	        	double lastDownloadPercentage = 0F;
	        	Intent progressIntent;
	        	while( !Thread.currentThread().isInterrupted() && proceed &&
                        (count = input.read(buffer, 0, BUFFER_LENGTH)) >= 0) {
	        		downloadedSize += count;
	        		output.write( buffer, 0, count);
                    // Gives back at most the chunk size and never more than this task still holds:
                    // with 5000 reserved, a 4096-byte chunk releases 4096, the next releases the
                    // remaining 904, and later chunks release 0.
                    long released = Math.max(0, Math.min(count, reserved));
                    reserved -= released;
                    releaseSpace(released);
                    double downloadPercentage = 100.0 * downloadedSize / size;
	        		// A progress broadcast goes out only when the percentage has risen by at least
	        		// 0.1 points: for a 100 MB file that is about 104,858 bytes, roughly 26 full
	        		// 4096-byte reads.
	        		if (downloadPercentage > lastDownloadPercentage &&
                            Math.abs(downloadPercentage - lastDownloadPercentage) >= 0.1) {
	    	        	progressIntent = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_PROGRESS);
	    	        	progressIntent.putExtra(Constants.Extras.REALVIDEO, video);
	    	        	progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_PERCENT,
                                                downloadPercentage);
	    	        	progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_SIZE,
	    	        							downloadedSize);
	    	        	progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_TOTAL_SIZE, size);
	    	            LocalBroadcastManager.getInstance( RealVideoDownloadService.this)
	    	            					 .sendBroadcast( progressIntent);
	    	            lastDownloadPercentage = downloadPercentage;
	    	        }
                    Utils utils = Utils.getInstance(RealVideoDownloadService.this.getApplicationContext());
                    transactionLog((utils.formatFileSize(downloadedSize) + " --> " +
                                   lastDownloadPercentage + " %"));
                }
                transactionLog("Uscita dal while, isInterrupted = " +
                               Thread.currentThread().isInterrupted() + ", count = " + count);
                // count < 0 means the server closed the stream normally, not an interrupt; only
                // then is protectVideo called, and its failure is just printed.
                if (count < 0) {
                	try {
                		WsFacade.getInstance( RealVideoDownloadService.this)
                			.protectVideo( video, user);
                    } catch( WsException e) {
						e.printStackTrace();
					}
                }
	        	if (Thread.currentThread().isInterrupted()) {
					transactionLog("Il thread è stato interrotto!");
	            } else {
                    transactionLog("Conteggio dei byte: " + count);
	            }
            } finally {
            	// Every cleanup step swallows its own errors, so a failing close cannot hide the
            	// result of the transfer or skip the disconnect.
            	if (input != null) {
                    try {
                        input.reset();
                        input.close();
                    } catch (Throwable ignored) {}
                }
                try {
                    output.flush();
                    output.close();
                } catch (Throwable ignored) {}
            	try {
            		connection.disconnect();
            	} catch (Throwable ignored) {}
            }
            // A stream that ended early, a 416 reply or an interrupt all leave the file short; the
            // exception sends the caller back into a retry unless the thread was interrupted.
            if (downloadedSize < video.getFileSize()) {
                throw new InterruptedIOException("Unable to get the whole file!");
            }
        }

        @Override
        public void run() {
            // Any missing file or video skips the whole download but still calls finish, so the
            // pending entry is always removed.
            if (outputFile != null && csvOutputFile != null && video != null) {
        		if (downloadedSize == 0L) {
        			transactionLog( "Avviato il download di " + video.getName());
        		} else {
        			final Utils utils = Utils.getInstance(RealVideoDownloadService.this);
        			String formattedSize = utils.formatFileSize(downloadedSize);
            		transactionLog("Riavviato il download di " + video.getName() +
                                   ", scaricato in precedenza: "+formattedSize);
        		}
        		long size = video.getFileSize();
        		// Starting percentage of a resumed file: 200 MB of 500 MB gives 40.0 in the
        		// STARTED broadcast.
        		double downloadPercentage = 100.0 * downloadedSize / size;
        		Intent progressIntent = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_STARTED);
        		progressIntent.putExtra(Constants.Extras.REALVIDEO, video);
                progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_PERCENT,
                                        downloadPercentage);
                progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_SIZE, downloadedSize);
                progressIntent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_TOTAL_SIZE, size);
	            LocalBroadcastManager.getInstance( RealVideoDownloadService.this)
	            					 .sendBroadcast( progressIntent);
            	// Only posts a warning; the download goes on even on a file system that cannot
            	// hold the file.
            	checkSdFileSystem();
            	try {
                    /* Vengono scaricati prima i dati del profilo altimetrico relativo. */
                    downloadVideoData();
                	WsFacade ws = WsFacade.getInstance(RealVideoDownloadService.this);
                    String downloadUrl = ws.getRealVideoDownloadUrl(video, user);
                    // reserved is set only after reserveSpace succeeds, so a StorageException
                    // leaves it at 0 and the finally block releases nothing.
                    reserveSpace(initiallyNeededSpace);
                    reserved = initiallyNeededSpace;
                    downloadVideoAtAnyCost(downloadUrl, 0);
        		} catch( IOException e) {
                    e.printStackTrace();
                    transactionLog("ECCEZIONE 0: " + e.getMessage());
                    // The interruption message is sent only when the file on disk is still shorter
                    // than expected; a complete file needs no warning.
                    if (outputFile.length() < video.getFileSize()) {
                        String msg = getResources().getString(R.string.message_download_interrupted);
                        Intent i = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
                        i.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE, msg);
                        LocalBroadcastManager.getInstance(RealVideoDownloadService.this).sendBroadcast(i);
                    }
                } catch (StorageException e) {
                    transactionLog("ECCEZIONE 1: " + e.getMessage());
                    Intent intent = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
                    String errorMsg = getResources().getString(R.string.message_insufficient_disk_space_for_all);
                    intent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE,
                                    errorMsg);
                    LocalBroadcastManager.getInstance(RealVideoDownloadService.this)
                                         .sendBroadcast(intent);
                } catch (WsException e) {
                    transactionLog("ECCEZIONE 2: " + e.getMessage());
                    String errorMsg = e.getMessage();
                    Intent intent = new Intent(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
                    intent.putExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE,
                                    errorMsg);
                    LocalBroadcastManager.getInstance(RealVideoDownloadService.this)
                                         .sendBroadcast(intent);
                    e.printStackTrace();
                } catch( Exception e) {
                    transactionLog("ECCEZIONE 3: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Hands back the part of the reservation not yet consumed by written bytes,
                    // whatever way the task ended, then reports the end.
                    releaseSpace(reserved);
                    finish();
                }
        	} else {
        		transactionLog("Impossibile effettuare il download");
        		finish();
        	}
        }

        /**
         * Implementa l'invio degli eventuali messaggi di avviso relativi al tipo di file system
         * della scheda SD. In caso di errore non lo segnala.
         */
        private void checkSdFileSystem() {
        	// One-element array used as an out parameter: getSdFileSystem sets it to say whether
        	// the type it returns can be relied on.
        	final boolean[] methodSucceeds = { false };
        	final Utils utils = Utils.getInstance( RealVideoDownloadService.this);
        	final String fsType = utils.getSdFileSystem( methodSucceeds, transactionLogger);
        	// Only FAT file systems and files of at least 4 GiB (4,294,967,296 bytes) trigger the
        	// warning, since FAT32 cannot store a single file that large.
        	if (methodSucceeds[0] &&
                fsType != null &&
                ("vfat".equals( fsType) ||
                 "fat32".equals( fsType)) &&
                 video.getFileSize() >= (1024L * 1024L * 1024L * 4L) ) {
	            try {
		    		// A missing handler means the warning is silently skipped.
		    		if( realVideoDownloadHandler != null ) {
                        final String errorMsg = getString(R.string.message_sd_filesystem_fat32);
		                realVideoDownloadHandler
			            	.obtainMessage(RealVideoDownloadHandler.WHAT_DISPLAY_MESSAGE,
			                			   errorMsg)
			                .sendToTarget();
                    }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
            }
        }

        /**
         * Called exactly once per run, from the finally block or the skip branch. Completion is
         * judged by bytes counted, not by file length, and the entry is removed before the event
         * is stored.
         */
        private void finish() {
            final Utils utils = Utils.getInstance(RealVideoDownloadService.this);
            long size = outputFile != null ? outputFile.length() : 0;
            String formattedSize = utils.formatFileSize(size);
            transactionLog("Download" +
                           (video == null ? "" : " di " + video.getName()) +
                           " interrotto, scaricato:  " + formattedSize);
            final long videoSize = video != null ? video.getFileSize() : 0;
            final boolean completed = downloadedSize >= videoSize;
            long videoId = endDownload(video);

            Event event = Event.Builder.builder()
                                       .withType("VIDEO_DOWNLOAD")
                                       .withAttribute("videoId", Long.toString(videoId))
                                       .withAttribute("completed", completed ? "true" : "false")
                                       .withMetric("bytes", downloadedSize)
                                       .build();
            EventHelper.getInstance( RealVideoDownloadService.this).createEvent( event);
        }
        
    }

    /**
     * Builds the notification shown while the service runs in the foreground; on Android O and
     * later the channel must exist before the notification is posted, and creating an existing
     * channel again is allowed.
     */
    public Notification getDowloadingNotification() {
        String NOTIFICATION_CHANNEL_ID = "real_video_download_service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = "RealVideo Download Service";
            // IMPORTANCE_NONE keeps the channel silent and out of the shade on devices that honour
            // it.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Intent downloadsIntent = new Intent(this, RealVideoControllerActivity.class);
        RealVideoSearchCriteria.Builder realVideoCriteriaBuilder = new RealVideoSearchCriteria.Builder();
        realVideoCriteriaBuilder.withPurchased(true);
        realVideoCriteriaBuilder.withDownloading(true);
        // The tapped notification opens the controller filtered to purchased videos that are
        // downloading.
        RealVideoSearchCriteria realVideoSearchCriteria = realVideoCriteriaBuilder.createAtAnyCost();
        downloadsIntent.putExtra(Constants.Extras.FILTER_CRITERIA, realVideoSearchCriteria);
        // CLEAR_TOP with SINGLE_TOP reuses an existing controller instance instead of stacking a
        // new one.
        downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // newest criteria extra is the one used.
        PendingIntent pit = PendingIntent.getActivity(this, 1042, downloadsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_launcher)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pit)
                .setOngoing(true)
                .setContentText(getString(R.string.message_downloading));
        return notificationBuilder.build();
    }

    private class RealVideoDownloadServiceBinderImpl extends android.os.Binder
            implements RealVideoDownloadService.Binder {

        @Override
        public boolean isDownloading( RealVideo realVideo) {
            synchronized (pendingLock) {
                long videoId = realVideo.getWsId();
                final int index = pending.indexOfKey( videoId);
                if (index < 0) {
                    return false;
                } else {
                    Future<Void> future = pending.get( videoId);
                    // Returns false once the task has ended or been cancelled, even before its
                    // entry is removed.
                    return !future.isDone();
                }
            }
        }

        @Override
        public boolean isPending() {
            return RealVideoDownloadService.this.isPending();
        }

        @Override
        public void pause( RealVideo realVideo) {
            // Looks up only the running or queued task for this wsId; a video with no entry is
            // just logged.
            long videoId = realVideo.getWsId();
            Future<Void> future;
            synchronized (pendingLock) {
                int index = pending.indexOfKey( videoId);
                if (index < 0) {
                    transactionLog("Compito non interrotto!");
                    return;
                }
                future = pending.get( videoId);
            }
            // A task still waiting in the queue is taken out of it, so it never runs and its entry
            // is removed here. Otherwise cancel(true) interrupts the worker thread outside the
            // lock, and the entry is removed later, by the task's own finish().
            final boolean dequeued = executor instanceof ThreadPoolExecutor
                    && ((ThreadPoolExecutor) executor).remove((Runnable) future);
            // Cancelling a FutureTask that never started only marks it cancelled; cancelling a
            // running one interrupts its thread, which the download loop and retry chain then
            // notice.
            future.cancel( true);
            transactionLog("Richiesta interruzione di " + realVideo.getName());
            if (dequeued) {
                endDownload(realVideo);
            }
        }
    }

    /**
     * Static, with a weak reference to the service, so queued messages do not keep a destroyed
     * service alive; a message that arrives after the service is gone is dropped.
     */
    private static class RealVideoDownloadHandler extends Handler {

        /**
         * The only message kind handled; its obj must be the String to show.
         */
        final static int WHAT_DISPLAY_MESSAGE = 0;

        private final WeakReference<RealVideoDownloadService> reference;

        RealVideoDownloadHandler( RealVideoDownloadService realVideoDownloadService,
                                  Looper looper) {
            super( looper);
            reference = new WeakReference<>( realVideoDownloadService);
        }

        @Override
        public void handleMessage( Message inputMessage) {
            final RealVideoDownloadService realVideoDownloadService = reference.get();
            if( realVideoDownloadService == null ) {
                return;
            }
            switch( inputMessage.what ) {
                case WHAT_DISPLAY_MESSAGE:
                    String msg = (String) inputMessage.obj;
                    try {
                        // Shown on the main looper, since Toast needs a thread with a looper; any
                        // failure is only printed.
                        Toast.makeText( realVideoDownloadService, msg, Toast.LENGTH_LONG).show();
                    } catch( Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    /**
     * Thrown only by reserveSpace when free space cannot cover a new reservation; run turns it
     * into an insufficient-space broadcast.
     */
    private class StorageException extends Exception {
        private static final long serialVersionUID = -4841553984370891137L;
    }
    /**
     * Sends each message to the debug log and, when present, to the download transaction log that
     * onDestroy closes.
     */
    private void transactionLog( String msg)
    {
        Logging.debug(msg);
        if( transactionLogger != null ) {
            transactionLogger.log( msg);
        }
    }
}
