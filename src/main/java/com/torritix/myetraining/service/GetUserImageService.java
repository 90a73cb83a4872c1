/*
 * Downloads a user's profile picture on request. An ACTION_DOWNLOAD_IMAGE start command with a
 * nonzero user id queues an ImageDownloader on a five-thread pool. The downloader writes the
 * picture into the file Utils returns for that user and then sends ACTION_USER_IMAGE_DOWNLOADED
 * locally with the id; a failed download sends nothing. Destroying the service shuts the pool down
 * and interrupts downloads that are still running.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GetUserImageService extends Service {
	/** Key creator for this class */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GetUserImageService.class);
	/** Action request this service to download an image */
    public static final String ACTION_DOWNLOAD_IMAGE = KEY_CREATOR.key("ACTION_DOWNLOAD_IMAGE");
    /** Action fired when a user image is downloaded */
    public static final String ACTION_USER_IMAGE_DOWNLOADED = KEY_CREATOR.key("USER_IMAGE_DOWNLOADED");

    /** Keys for this class */
    public static class Keys {
		public static final String USER_ID = KEY_CREATOR.key("USER_ID");
		
		private Keys() {}
	}

    /** Extra for service usage */
    public static final String EXTRA_USER_ID = KEY_CREATOR.extra("USER_ID");

	private ExecutorService executor;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// At most five downloads run at once; further requests wait in the pool's queue.
		executor  = Executors.newFixedThreadPool(5);
	}
	
	@Override
	public void onDestroy() {
		cancel();
		super.onDestroy();
	}
	
	public void cancel() {
	 	// shutdownNow interrupts running downloads and drops queued ones; the wait happens on a
	 	// separate thread, so onDestroy does not block for up to 30 seconds.
	 	executor.shutdownNow();
	 	Thread t = new Thread() {
	 		public void run() {
	 			try {
	 				// 30000 ms = 30 s; an error is logged if tasks are still running after that.
	 				if (!executor.awaitTermination(30000, TimeUnit.MILLISECONDS))
	 					Logging.error("Executor non terminato!");
	 			} catch (InterruptedException e) {
	 				// On interruption, shutdown is forced again and the thread's interrupt status
	 				// is restored.
	 				executor.shutdownNow();
	 				Thread.currentThread().interrupt();
	 			}
	 		}
	 	};
	 	t.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_DOWNLOAD_IMAGE.equals(action)) {
			long userId = intent.getLongExtra(EXTRA_USER_ID, 0);
			// 0 is the default when the extra is missing, so such requests are ignored.
			if (userId != 0) {
				ImageDownloader downloader = new ImageDownloader(userId, this);
				executor.execute(downloader);
			}
		}
		// START_NOT_STICKY: after the service is killed, the system does not recreate it with a
		// null intent.
		return START_NOT_STICKY;
	}
	
	private class ImageDownloader implements Runnable {
		private final long userId;
		private final Context context;
		
		ImageDownloader(long userId, Context ctx) {
			this.userId = userId;
			this.context = ctx;
		}
		
		@Override
		public void run() {
			final WsFacade wsFacade = WsFacade.getInstance(context);
			final Utils u = Utils.getInstance(context);
			final File imageFile = u.getProfilePictureFile(userId);
			try {
				wsFacade.downloadUserImage(userId, imageFile);

				Intent intent = new Intent(ACTION_USER_IMAGE_DOWNLOADED);
				intent.putExtra(EXTRA_USER_ID, userId);
				// Sent only when downloadUserImage returns without a WsException.
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} catch (WsException e) {
				// Download failed, nothing to notify
			}
			
		}
	}
}
