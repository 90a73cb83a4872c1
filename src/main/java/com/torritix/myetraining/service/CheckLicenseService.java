/*
 * Keeps the stored user's licence state and purchased functions in step with the web service, and
 * reports changes through local broadcasts. On creation it schedules several messages on a
 * LicenseHandler bound to the main looper: a reset of a trial user's used seconds at the next
 * midnight, notices seven and two days before the licence term date, and the expiry handling at
 * that date. Start actions, sent by the static check methods, run the conconi and
 * pedaling-analysis checks on new threads. saveAndNotify then saves the results and broadcasts
 * them back on the main thread.
 */
package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.PurchaseOrder;
import com.torritix.myetraining.entities.PurchaseOrderRow;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CheckLicenseService extends Service {

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CheckLicenseService.class);
	
	public static final String ACTION_CHECK_CONCONI = KEY_CREATOR.action("CHECK_CONCONI");
	
	/**
	 * Action of the local broadcast that saveAndNotify sends after any check.
	 */
	public static final String ACTION_ENABLED_FUNCTIONS_UPDATED = KEY_CREATOR.action("ENABLED_FUNCTIONS_UPDATED");

	public static final String ACTION_CHECK_PEDALING_ANALYSIS = KEY_CREATOR.action("CHECK_PEDALING_ANALYSIS");

	public static final String ACTION_CHECK_PURCHASED_FUNCTIONS = KEY_CREATOR.action("CHECK_FUNCTIONS");
	
	private Handler licenseHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every scheduled licence message is handled on the main thread.
		licenseHandler = new LicenseHandler(this, getMainLooper());
		
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		long userId = p.getLong(Constants.SharedPreferences.USER_ID, 0L);
		UserHelper uh = UserHelper.getInstance(this);
		User user = uh.getUser(userId);
		
		// Nothing is scheduled when no user is stored; a later start command still runs its check.
		if (user != null) {
			scheduleMidnightTotalSecondsUsedReset(user);
			showLicenseExpiryNotice(user);

			Logging.verbose("Avviato servizio di controllo della licenza");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent from a START_STICKY restart runs no check.
		if (intent != null) {
			if (ACTION_CHECK_CONCONI.equals(intent.getAction())) {
				checkConconiInternal();
			}
			else if (ACTION_CHECK_PEDALING_ANALYSIS.equals(intent.getAction())) {
				checkPedalingAnalysisInternal();
			}
			else if (ACTION_CHECK_PURCHASED_FUNCTIONS.equals(intent.getAction())) {
				checkFunctionsInternal();
			}
		}
		return START_STICKY;
	}

	/**
	 * Posts a WHAT_MIDNIGHT message for the next local midnight, e.g. at 22:30 the delay is
	 * 5,400,000 ms; non-trial users get nothing.
	 */
	private void scheduleMidnightTotalSecondsUsedReset(User user) {
		if (user.isInTrialMode()) {
			long currentDate = System.currentTimeMillis();
			
			Calendar cal = Calendar.getInstance();
			// Calendar is lenient by default, so adding one to the day of year on the last day of
			// a year rolls over into the next year.
			cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			Date scheduleDate = cal.getTime();
			
			long triggerDate = scheduleDate.getTime() - currentDate;
			
			// The User instance travels in msg.obj and is the object that the handler later zeroes
			// and saves.
			Message msg = licenseHandler.obtainMessage(LicenseHandler.WHAT_MIDNIGHT, user);
			licenseHandler.sendMessageDelayed(msg, triggerDate);
		}
	}

	private void showLicenseExpiryNotice(User user) {
		// Trial users, a null term date and the epoch-0 term date that CheckCouponService stores
		// for a subscription without one get no notices.
		if (!user.isInTrialMode() && user.getTermDate() != null) {
			
			if (!user.getTermDate().equals(new Date(0L))) {
				
				Calendar sevenDaysBeforeExpiry = Calendar.getInstance();
				sevenDaysBeforeExpiry.setTime(user.getTermDate());
				sevenDaysBeforeExpiry.add(Calendar.DAY_OF_YEAR, -7);
				
				Date sevenDaysBeforeExpiryDate = sevenDaysBeforeExpiry.getTime();
				
				Calendar current = Calendar.getInstance();
				Date currentAsDate = current.getTime();
				
				// Each notice point is handled one of three ways: a point in the future is delayed
				// until then, one earlier today is sent at once, and one on an earlier day is
				// skipped. For example, at five days and one hour before the term date, the
				// seven-day point fell two days ago and is skipped. The two-day point is three
				// days and one hour ahead and is delayed by that much.
				boolean sevenDaysDateHappenedInFuture = 
						currentAsDate.before(sevenDaysBeforeExpiryDate);
				
				if (sevenDaysDateHappenedInFuture) {
					long diff = sevenDaysBeforeExpiryDate.getTime() - currentAsDate.getTime();
					// arg1 carries the number of days, which the handler formats into the notice
					// text.
					Message msg = licenseHandler.obtainMessage(LicenseHandler.WHAT_EXPIRY_NOTICE, 7, 0);
					licenseHandler.sendMessageDelayed(msg, diff);
				}
				else {

					if (current.get(Calendar.YEAR) == sevenDaysBeforeExpiry.get(Calendar.YEAR) &&
							current.get(Calendar.DAY_OF_YEAR) == sevenDaysBeforeExpiry.get(Calendar.DAY_OF_YEAR))
					{
						
						licenseHandler.obtainMessage(LicenseHandler.WHAT_EXPIRY_NOTICE, 7, 0).sendToTarget();	
					}
				}

				// The same calendar is reused for the two-day point, reset to the term date first.
				sevenDaysBeforeExpiry.setTime(user.getTermDate());
				sevenDaysBeforeExpiry.add(Calendar.DAY_OF_YEAR, -2);
				
				sevenDaysBeforeExpiryDate = sevenDaysBeforeExpiry.getTime();
				
				sevenDaysDateHappenedInFuture = 
						currentAsDate.before(sevenDaysBeforeExpiryDate);
				
				if (sevenDaysDateHappenedInFuture) {
					long diff = sevenDaysBeforeExpiryDate.getTime() - currentAsDate.getTime();
					Message msg = licenseHandler.obtainMessage(LicenseHandler.WHAT_EXPIRY_NOTICE, 2, 0);
					licenseHandler.sendMessageDelayed(msg, diff);
				}
				else {

					if (sevenDaysBeforeExpiry.get(Calendar.YEAR) == current.get(Calendar.YEAR) &&
							sevenDaysBeforeExpiry.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR))
					{
						
						licenseHandler.obtainMessage(LicenseHandler.WHAT_EXPIRY_NOTICE, 2, 0).sendToTarget();	
						
					}
				}

				// Reset once more to the term date itself; a term already past gives a negative
				// difference, which is clamped to 0 so the expiry handling runs at once.
				sevenDaysBeforeExpiry.setTime(user.getTermDate());
				long trigger = sevenDaysBeforeExpiry.getTimeInMillis() - currentAsDate.getTime();
				
				Message msg = licenseHandler.obtainMessage(LicenseHandler.WHAT_EXPIRED, user);
				licenseHandler.sendMessageDelayed(msg, trigger >= 0 ? trigger : 0);
			}
			
		}
	}

	private User getCurrentUser() {
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		long userId = p.getLong(Constants.SharedPreferences.USER_ID, 0L);
		UserHelper uh = UserHelper.getInstance(this);
		User user = uh.getUser(userId);
		return user;
	}

	/**
	 * Any failure to start the service, such as the platform refusing a start from the background,
	 * is printed and ignored.
	 */
	public static void checkConconi(Context context) {
		try {
			Intent intent = new Intent(context, CheckLicenseService.class);
			intent.setAction(ACTION_CHECK_CONCONI);
			context.startService(intent);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void checkPedalingAnalysis(Context context) {
		try {
			Intent intent = new Intent(context, CheckLicenseService.class);
			intent.setAction(ACTION_CHECK_PEDALING_ANALYSIS);
			context.startService(intent);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void checkPurchasedFunctions(Context context) {
		try {
			Intent intent = new Intent(context, CheckLicenseService.class);
			intent.setAction(ACTION_CHECK_PURCHASED_FUNCTIONS);
			context.startService(intent);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Callers run on worker threads; posting to the main looper makes the database write and the
	 * broadcast happen there, in posting order.
	 */
	private void saveAndNotify(final User user, final String optionalMessage) {
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				UserHelper uh = UserHelper.getInstance(CheckLicenseService.this);
				uh.updateUser(user);
				Intent intent = new Intent(ACTION_ENABLED_FUNCTIONS_UPDATED);
				// The message extra is null unless conconi was lost.
				intent.putExtra(Constants.Extras.MESSAGE, optionalMessage);
				LocalBroadcastManager.getInstance(CheckLicenseService.this).sendBroadcast(intent);
			}
		});
	}

	/**
	 * Starts from the stored flag and replaces it with the web-service result; any exception is
	 * printed and the value set so far is returned.
	 */
	private boolean hasConconiEnabled(User user) {
		boolean conconiEnabled = user != null ? user.isConconiEnabled() : false;
		try {
			// The one-element array lets getSubscriptions hand back a second result; element 0 is
			// read after the call and stays null if it is never set.
			Date[] lastPurchaseDate = new Date[] { null };
			WsFacade wsFacade = WsFacade.getInstance(this);
			List<Subscription> subscriptions = wsFacade.getSubscriptions(user, lastPurchaseDate);
			Date conconiTermDate = Utils.getInstance(this).getConconiTermDate();
			Date lastConconiPurchaseDate = lastPurchaseDate[0];
			Date currentDate = new Date();
			// This branch applies while the term date is now or later.
			if (user.getTermDate() != null && !user.getTermDate().before(currentDate)) {
				if (subscriptions != null && !subscriptions.isEmpty()) {
					// Sorting with the reversed comparator puts the newest subscription first, so
					// get(0) is the latest, and conconi follows whether it is dated before the
					// conconi term date.
					Collections.sort(subscriptions, Collections.reverseOrder(new Comparator<Subscription>() {

						@Override
						public int compare(Subscription s1, Subscription s2) {
							return s1.getDate().compareTo(s2.getDate());
						}

					}));
					Subscription lastSubscription = subscriptions.get(0);
					Date lastSubscriptionDate = lastSubscription.getDate();
					if (lastSubscriptionDate.before(conconiTermDate))
						conconiEnabled = true;
					else
						conconiEnabled = false;
				} else
					conconiEnabled = false;
			} else {
				// With an expired or missing term date, conconi stays on only if there are
				// subscriptions and the conconi term date is after the last purchase date.
				conconiEnabled = false;
				if (subscriptions != null && !subscriptions.isEmpty() && conconiTermDate.after(lastConconiPurchaseDate))
					conconiEnabled = true;
				else
					conconiEnabled = false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return conconiEnabled;
	}

	/**
	 * Starts from the stored flag, so a true value stays true: both loops test the flag and never
	 * run.
	 */
	private boolean hasPurchasedPedalingAnalysis(User user) {
		boolean pedalingAnalysisEnabled = false;
		long userId = 0;
		if (user != null) {
			pedalingAnalysisEnabled = user.isPedalingAnalysisEnabled();
			userId = user.getId();
		}

		try {
			WsFacade wsFacade = WsFacade.getInstance(this);
			// Only purchases returned for the item code LSANAPED are searched, and the loops stop
			// at the first matching row.
			List<PurchaseOrder> records = wsFacade.getPurchases(0, 10, "LSANAPED", user).getRecords();
			if (records != null) {
				if (!records.isEmpty()) {
					for (Iterator<PurchaseOrder> i = records.iterator(); i.hasNext() && !pedalingAnalysisEnabled;) {
						PurchaseOrder order = i.next();
						List<PurchaseOrderRow> rows = order.getRows();
						if (rows != null) {
							for (Iterator<PurchaseOrderRow> j = rows.iterator(); j.hasNext() && !pedalingAnalysisEnabled;) {
								PurchaseOrderRow row = j.next();
								if ("LSANAPED".equals(row.getItemCode())) {
									pedalingAnalysisEnabled = true;
								}
							}
						}
					}
				}
			}
		} catch (WsException e) {
			// A web-service failure falls through to the failed-transaction check, keeping the
			// result found so far.
			e.printStackTrace();
		}

		FailedTransactionHelper h = FailedTransactionHelper.getInstance(this);

		// A failed transaction concerning the item still counts as a purchase
		if (!pedalingAnalysisEnabled && h.isPurchaseConcernedByTransaction("LSANAPED", userId)) {
			pedalingAnalysisEnabled = true;
		}

		return pedalingAnalysisEnabled;
	}

	private void checkConconiInternal() {
		new Thread() {
			@Override
			public void run() {
				// Everything is inside the try, so any exception is printed and nothing is saved
				// or broadcast.
				try {
					User user = CheckLicenseService.this.getCurrentUser();
					boolean conconiEnabled = CheckLicenseService.this.hasConconiEnabled(user);
					// conconiLost is true only when the stored flag goes from true to false, and
					// only then is a message attached.
					boolean conconiLost = user.isConconiEnabled() && !conconiEnabled;
					Logging.debug("L'utente ha il conconi: " + conconiEnabled);
					user.setConconiEnabled(conconiEnabled);
					String message = conconiLost
							? CheckLicenseService.this.getString(R.string.message_conconi_no_more_available)
							: null;
					CheckLicenseService.this.saveAndNotify(user, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void checkPedalingAnalysisInternal() {
		new Thread() {
			@Override
			public void run() {
				User user = CheckLicenseService.this.getCurrentUser();
				if (user == null) {
					return;
				}
				boolean pedalingAnalysisEnabled = CheckLicenseService.this.hasPurchasedPedalingAnalysis(user);
				Logging.debug("L'utente ha acquistato la pedalata: " + pedalingAnalysisEnabled);
				user.setPedalingAnalysisEnabled(pedalingAnalysisEnabled);
				CheckLicenseService.this.saveAndNotify(user, null);
			}
		}.start();
	}

	private void checkFunctionsInternal() {
		new Thread() {
			@Override
			public void run() {
				User user = CheckLicenseService.this.getCurrentUser();
				if (user == null) {
					return;
				}
				// Both checks run in sequence on this one thread, followed by a single save and
				// broadcast.
				boolean conconiEnabled = CheckLicenseService.this.hasConconiEnabled(user);
				boolean conconiLost = user.isConconiEnabled() && !conconiEnabled;
				Logging.debug("L'utente ha il conconi: " + conconiEnabled);
				user.setConconiEnabled(conconiEnabled);
				boolean pedalingAnalysisEnabled = CheckLicenseService.this.hasPurchasedPedalingAnalysis(user);
				Logging.debug("L'utente ha acquistato la pedalata: " + pedalingAnalysisEnabled);
				user.setPedalingAnalysisEnabled(pedalingAnalysisEnabled);
				String message = conconiLost
						? CheckLicenseService.this.getString(R.string.message_conconi_no_more_available)
						: null;
				CheckLicenseService.this.saveAndNotify(user, message);
			}
		}.start();
	}

	private static class LicenseHandler extends Handler {
		static final int WHAT_EXPIRED = 0;

		static final int WHAT_EXPIRY_NOTICE = 1;
		
		static final int WHAT_MIDNIGHT = 2;
		
		/**
		 * Weak, so pending delayed messages, which can wait for days, don't keep the service
		 * alive.
		 */
		private final WeakReference<CheckLicenseService> reference;

		LicenseHandler(CheckLicenseService service, Looper looper) {
			super(looper);
			reference = new WeakReference<CheckLicenseService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			CheckLicenseService service = reference.get();

			if (service == null)
				return;
			
			switch (msg.what) {
			case WHAT_EXPIRY_NOTICE: {
				int remainingDays = msg.arg1;
				Resources resources = service.getResources();
				// The remaining days from arg1 fill in the notice text.
				String message = resources.getString(R.string.message_license_expiry_notice, remainingDays);
				Intent localIntent = new Intent(Constants.Actions.LICENSE_RENEWAL_MESSAGE);
				localIntent.putExtra(Constants.Extras.MESSAGE, message);
				LocalBroadcastManager.getInstance(service).sendBroadcast(localIntent);
				break;
			}
			case WHAT_EXPIRED: {
				Resources resources = service.getResources();
				String message = resources.getString(R.string.message_license_expired);
				Intent localIntent = new Intent(Constants.Actions.LICENSE_RENEWAL_MESSAGE);
				localIntent.putExtra(Constants.Extras.MESSAGE, message);
				LocalBroadcastManager.getInstance(service).sendBroadcast(localIntent);
				
				User user = (User)msg.obj;
				UserHelper userHelper = UserHelper.getInstance(service);
				
				// Clearing the licence and saving comes before the midnight scheduling, which
				// posts a reset only if the user now reports trial mode.
				user.setLicence(null);
				userHelper.updateUser(user);
				
				Logging.debug("Reimpostata la modalità trial");
				
				service.scheduleMidnightTotalSecondsUsedReset(user);
				
				break;
			}
			case WHAT_MIDNIGHT: {
				Logging.info("Resetta i secondi di utilizzo dell'utente");
				User user = (User)msg.obj;
				UserHelper userHelper = UserHelper.getInstance(service);
				
				// Handling does not reschedule, so each scheduling call gives exactly one reset.
				user.setTotalSecondsUsed(0);
				userHelper.updateUser(user);
				break;
			}
			}
		}

	}

}
