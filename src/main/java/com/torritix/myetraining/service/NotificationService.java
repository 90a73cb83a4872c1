/*
 * Runs a background loop that every 15 seconds retries the purchases stored as failed transactions
 * for the logged-in user, posting each to the web service and deleting it once it is accepted or
 * rejected for good. onCreate reads the user id once, starts a dedicated HandlerThread and queues
 * the first check; NotificationHandler then calls doNotify and re-queues itself on that thread.
 * When the server reports error code 14, doNotify sends a local UNAUTHORIZED broadcast, and
 * unauthorizedReceiver logs the user out, stops the related services, including this one, and
 * opens the login screen.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.login.LoginControllerActivity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Service that periodically sends post requests for the purchases stored in the {@link FailedTransaction} table.
 */

public class NotificationService extends Service {

	/**
	 * Delay between checks, and before the first check: 15 * 1000 = 15,000 ms.
	 */
	private static final long INTERVAL_CHECK_FOR_NOTIFICATIONS = 15 * 1000;
	/**
	 * Read once in onCreate with a default of 0, so every later check and the logout handler use
	 * this snapshot even after preferences change.
	 */
	private long userId;
	private FailedTransactionHelper failedTransactionHelper;
	private UserHelper userHelper;
	/**
	 * Owns the looper the handler runs on; quitting it in onDestroy stops the check loop.
	 */
	private HandlerThread notificationThread;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getLong returns 0 when no user has been stored.
		userId = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.SharedPreferences.USER_ID, 0);
		userHelper = UserHelper.getInstance(this);
		failedTransactionHelper = FailedTransactionHelper.getInstance(this);

		notificationThread = new HandlerThread("NotificationThread");
		notificationThread.start();
		Handler notificationHandler = new NotificationHandler(this, notificationThread.getLooper());
		Logging.info("Servizio di invio delle notifiche avviato");
		IntentFilter filter = new IntentFilter(Constants.Actions.UNAUTHORIZED);
		LocalBroadcastManager.getInstance(this).registerReceiver(unauthorizedReceiver, filter);
		// The first check runs 15 s after creation, not immediately.
		notificationHandler.sendMessageDelayed(
				notificationHandler.obtainMessage(NotificationHandler.WHAT_CHECK_FOR_NOTIFICATIONS),
				INTERVAL_CHECK_FOR_NOTIFICATIONS);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY makes the system recreate the service after it is killed, and onCreate then
		// restarts the loop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate; without this it would keep a reference
		// to a destroyed service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unauthorizedReceiver);
		// Ends the looper, so any queued check message is never delivered and the loop stops.
		notificationThread.quit();
		Logging.info("Servizio di invio periodico delle notifiche distrutto");
		super.onDestroy();
	}

	/**
	 * Calls {@code doNotify} on the notification thread and schedules the next check.
	 */
	private static class NotificationHandler extends Handler {

		static final int WHAT_CHECK_FOR_NOTIFICATIONS = 0;

		/**
		 * Held weakly so the queued messages do not keep the service alive; once it is collected,
		 * handleMessage returns without rescheduling and the loop ends.
		 */
		private final WeakReference<NotificationService> reference;

		NotificationHandler(final NotificationService service, final Looper looper) {
			super(looper);
			reference = new WeakReference<NotificationService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			NotificationService service = reference.get();
			if (service == null)
				return;

			switch (msg.what) {
				case WHAT_CHECK_FOR_NOTIFICATIONS:
					// Drops any other pending check so that only one is queued after this pass,
					// even if extra messages were sent.
					removeMessages(WHAT_CHECK_FOR_NOTIFICATIONS);
					service.doNotify();
					// Rescheduled after doNotify returns, so a slow pass pushes the next check
					// back: a pass taking 5 s gives a 20 s gap between starts.
					sendMessageDelayed(obtainMessage(WHAT_CHECK_FOR_NOTIFICATIONS), INTERVAL_CHECK_FOR_NOTIFICATIONS);
			}
		}
	}

	/**
	 * Runs on the notification thread. Transactions are handled in the order the helper returns
	 * them. Those accepted by the server are deleted. Those rejected with one of the listed codes
	 * are also deleted. Any other failure leaves the transaction in place for the next pass 15 s
	 * later.
	 */
	private void doNotify() {
		List<FailedTransaction> failedPurchases = failedTransactionHelper.getFailedTransactionToSend(userId);
		User user = userHelper.getUser(userId);
		for (final FailedTransaction failedPurchase : failedPurchases) {
			// Each transaction has its own catch-all, so an unexpected exception on one is logged
			// and the loop goes on with the next; that transaction is kept and retried.
			try {
				// Type 1 is a subscription, 0 a video, 2 a package and 3 a function purchase,
				// going by the log messages; other types are skipped and stay stored.
				if (failedPurchase.getType() == 1) {

					try {
						Subscription subscription;
						Logging.debug("Invio notifica di acquisto abbonamento da NotificationService");
						subscription = WsFacade.getInstance(this).purchaseSubscription(user, failedPurchase);

						failedPurchase.setUploadFailed(false);
						failedTransactionHelper.updateFailedTransaction(failedPurchase);

						// The user's term date is replaced by the one returned by the server, or
						// set to the epoch (new Date(0)) when the server returns none.
						Date termDate = subscription.getTermDate();
						if (termDate != null)
							user.setTermDate(termDate);
						else
							user.setTermDate(new Date(0));
						userHelper.updateUser(user);
						failedTransactionHelper.deleteFailedTransaction(failedPurchase);
						Logging.info("Transazione eliminata");

					} catch (WsException e) {
						int error = e.getErrorCode();
						int status = e.getStatusCode();
						// HTTP status 500 is checked before the error code, so such a transaction
						// is deleted whatever its error code is, even 14.
						if (status == 500) {
							failedTransactionHelper.deleteFailedTransaction(failedPurchase);
							Logging.info("Transazione eliminata");
						} else if (error == 14) {
							// Only broadcasts; the transaction is not deleted, and if logout
							// clears the stored data it is not retried under this user id.
							Intent intent = new Intent(Constants.Actions.UNAUTHORIZED);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						} else if (error == 910 || error == 905) {
							failedTransactionHelper.deleteFailedTransaction(failedPurchase);
							Logging.info("Transazione eliminata");
						}
					}

				} else if (failedPurchase.getType() == 0) {
					try {
						Logging.debug("Invio notifica di acquisto videocorsa da NotificationService");
						WsFacade.getInstance(this).purchaseVideo(failedPurchase, user);
						failedPurchase.setUploadFailed(false);
						failedTransactionHelper.updateFailedTransaction(failedPurchase);
						failedTransactionHelper.deleteFailedTransaction(failedPurchase);
						Logging.info("Transazione eliminata");
					} catch (WsException e) {
						int error = e.getErrorCode();
						Logging.warning(e.getMessage());
						if (error == 14) {
							Intent intent = new Intent(Constants.Actions.UNAUTHORIZED);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						} else if (error == 1004 || error == 1000) {
							failedTransactionHelper.deleteFailedTransaction(failedPurchase);
							Logging.info("Transazione eliminata");
						}
					}
				} else if (failedPurchase.getType() == 2) {
					try {
						Logging.debug("Invio notifica di acquisto pacchetto da NotificationService");
						WsFacade.getInstance(this).purchasePackage(failedPurchase, user);
						failedPurchase.setUploadFailed(false);
						failedTransactionHelper.updateFailedTransaction(failedPurchase);
						failedTransactionHelper.deleteFailedTransaction(failedPurchase);
						Logging.info("Transazione eliminata");
					} catch (WsException e) {
						int error = e.getErrorCode();
						if (error == 14) {
							Intent intent = new Intent(Constants.Actions.UNAUTHORIZED);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						}
						else if (error == 1004 || error == 1000) {
							failedTransactionHelper.deleteFailedTransaction(failedPurchase);
							Logging.info("Transazione eliminata");
						}
					}
				} else if (failedPurchase.getType() == 3) {
					try {
						Logging.debug("Invio notifica di acquisto funzione da NotificationService");
						WsFacade.getInstance(this).postPurchase(failedPurchase, user);
						failedPurchase.setUploadFailed(false);
						failedTransactionHelper.updateFailedTransaction(failedPurchase);
						failedTransactionHelper.deleteFailedTransaction(failedPurchase);
						Logging.info("Transazione eliminata");
					} catch (WsException e) {
						int error = e.getErrorCode();
						if (error == 14) {
							Intent intent = new Intent(Constants.Actions.UNAUTHORIZED);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						}
						else if (error == 910 || error == 1700) {
							failedTransactionHelper.deleteFailedTransaction(failedPurchase);
							Logging.info("Transazione eliminata");
						}
					}
				}
			} catch (Throwable ex) {
				Logging.warning("Errore nella gestione della transazione: " + Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * Handles the local UNAUTHORIZED broadcast on the main thread. It marks the user as logged out
	 * and clears all default shared preferences, so later reads of USER_ID return 0. It then stops
	 * the other services and itself, and starts the login activity.
	 */
	private final BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			User user = userHelper.getUser(userId);
			DatabaseFacade.getInstance(NotificationService.this).markAsUnLogged(user);

			PreferenceManager.getDefaultSharedPreferences(NotificationService.this) //
					.edit() //
					.clear() //
					.commit();

			Intent myIntent = new Intent(NotificationService.this, StatisticsService.class);
			stopService(myIntent);

			myIntent = new Intent(NotificationService.this, RealVideoDownloadService.class);
			stopService(myIntent);

			myIntent = new Intent(NotificationService.this, HistoryUploadService.class);
			stopService(myIntent);

			myIntent = new Intent(NotificationService.this, NotificationService.class);
			stopService(myIntent);

			myIntent = new Intent(NotificationService.this, EventUploadService.class);
			stopService(myIntent);

			myIntent = new Intent(NotificationService.this, LoginControllerActivity.class);
			// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes
			// the existing screens so the login screen is the only one left.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);

		}

	};
}
