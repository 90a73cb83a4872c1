/*
 * Polls the web service for a subscription for the stored user while that user is in trial mode,
 * retrying with growing delays. It stops the service once a subscription arrives, the user is not
 * in trial mode, or the retries run out. The poll runs on its own HandlerThread, and a found
 * subscription is handed to the main thread through mainHandler. There onSubscriptionUpdated
 * copies it into the user record and saves it.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckCouponService extends Service {

	private static final int MAX_RETRIES = 8;

	/**
	 * Delays in ms, indexed by currentTrialIndex: 0, then 1, 2, 4 and so on up to 128 minutes,
	 * nine entries in all.
	 */
	private static final List<Long> INTERVALS = new ArrayList<>();

	static {
		INTERVALS.add(0L);
		for (int i = 0; i < MAX_RETRIES; i++) {
			long mins = (long) Math.pow(2, i);
			long ms = mins * 1000 * 60;
			INTERVALS.add(ms);
		}
	}

	private HandlerThread checkCouponHandlerThread;

	private Handler mainHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate, so it is bound to the main thread's looper.
		mainHandler = new Handler();

		checkCouponHandlerThread = new HandlerThread("checkCouponHandlerThread");
		checkCouponHandlerThread.start();
		CheckCouponHandler handler = new CheckCouponHandler(this, checkCouponHandlerThread.getLooper());
		Message msg = handler.obtainMessage(CheckCouponHandler.WHAT_CHECK_COUPON);
		msg.sendToTarget();

		Logging.info("Avviato servizio di controllo dei coupon");
	}

	@Override
	public void onDestroy() {
		try {
			checkCouponHandlerThread.quit();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	private Subscription getSubscription(User user) {
		Subscription subscription = null;
		try {
			WsFacade wsFacade = WsFacade.getInstance(this);
			// A WsException is swallowed and gives null, which the handler counts as a failed
			// attempt.
			subscription = wsFacade.getSubscription(user);
		} catch (WsException e) {

		}
		return subscription;
	}

	private void onSubscriptionUpdated(User user, Subscription subscription) {
		Logging.info("Ottenuta licenza: " + subscription);

		// Memorizza la data di scadenza delle licenza valida
		Date termDate = subscription.getTermDate();
		if (termDate != null) {
			user.setTermDate(termDate);
		} else {
			// A missing term date is stored as epoch 0, which
			// CheckLicenseService.showLicenseExpiryNotice treats as no expiry to announce.
			user.setTermDate(new Date(0L));
		}

		// Memorizza la licenza ottenuta
		user.setLicence(subscription.getCode());

		// Imposta a true o false se l'utente è abilitato alla funzione conconi
		Date conconiTermDate = Utils.getInstance(this).getConconiTermDate();
		// Conconi is enabled only for subscriptions dated strictly before the conconi term date.
		if (subscription.getDate().before(conconiTermDate)) {
			user.setConconiEnabled(true);
		} else {
			user.setConconiEnabled(false);
		}

		UserHelper.getInstance(this).updateUser(user);
	}

	private static class CheckCouponHandler extends Handler {

		static final int WHAT_CHECK_COUPON = 0;

		private final WeakReference<CheckCouponService> reference;

		/**
		 * Starts at 0; a success or a non-trial user sets it to INTERVALS.size(), which ends the
		 * polling below.
		 */
		private int currentTrialIndex;

		CheckCouponHandler(CheckCouponService service, Looper looper) {
			super(looper);
			reference = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			CheckCouponService service = reference.get();

			switch (msg.what) {
			case WHAT_CHECK_COUPON:
				if (service == null)
					return;
				android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
				long userId = p.getLong(Constants.SharedPreferences.USER_ID, 0L);
				UserHelper userHelper = UserHelper.getInstance(service);
				// When no user is stored, the index is left unchanged and the check is rescheduled
				// with the same delay.
				final User user = userHelper.getUser(userId);
				if (user != null) {
					if (user.isInTrialMode()) {
						final Subscription subscription = service.getSubscription(user);
						if (subscription != null) {
							final CheckCouponService serviceRef = service;
							Handler mainHandler = serviceRef.mainHandler;
							// The user record is updated and saved on the main thread, not on this
							// looper thread.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									serviceRef.onSubscriptionUpdated(user, subscription);
								}

							});
							currentTrialIndex = INTERVALS.size();
						} else {
							// After each failure the index grows by one: the first failure waits
							// INTERVALS[1], one minute, and the eighth waits 128 minutes. The
							// ninth failure brings the index to 9, equal to the list size, so the
							// service stops.
							currentTrialIndex++;
						}
					} else {
						currentTrialIndex = INTERVALS.size();
					}
				}

			}

			if (currentTrialIndex < INTERVALS.size()) {
				long currentInterval = INTERVALS.get(currentTrialIndex);
				sendMessageDelayed(obtainMessage(WHAT_CHECK_COUPON), currentInterval);
				Logging.verbose("Nuovo tenativo di interrogazione coupon tra " + currentInterval + " ms");
			} else {
				Logging.verbose("Tentativi di interrogazione coupon interrotti");
				service.stopSelf();
			}
		}
	}

}
