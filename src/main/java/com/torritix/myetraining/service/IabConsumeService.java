package com.torritix.myetraining.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.iab.IabHelper;
import com.torritix.myetraining.iab.IabResult;
import com.torritix.myetraining.iab.Inventory;
import com.torritix.myetraining.iab.Purchase;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Service that consumes all products owned by user through in-app billing that
 * are not yet linked to his account application when service was started.
 */
public class IabConsumeService extends Service {

	/** In-app billing helper. */
	private IabHelper iabHelper;
	
	/** Service helper for table of failed transactions. */
	private FailedTransactionHelper failedTransactionHelper;
	
	/** Service helper for table of users data. */
	private UserHelper userHelper;
	
	/** User currently logged into current application installation. */
	private User user;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logging.info("Servizio di consumo dei prodotti posseduti avviato.");
		// API key handed to IabHelper.
		String key = Utils.getInstance(this).getApiKey();
		// Setup database helpers.
		userHelper = UserHelper.getInstance(this);
		failedTransactionHelper = FailedTransactionHelper.getInstance(this);
		// Setup in-app billing.
		iabHelper = new IabHelper(this, key);
		Logging.info("Avvio del setup dell'in-app billing");
		// Notify activities that the service has been started.
		Intent recoveryIntent = new Intent(Constants.Actions.IAB_RECOVERY_STARTED);
		// Activities are told that recovery has started before billing setup begins.
		LocalBroadcastManager.getInstance(this).sendBroadcast(recoveryIntent);
		iabHelper.startSetup(setupListener);
		long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.SharedPreferences.USER_ID, 0);
		user = userHelper.getUser(userId);
	}
	
	@Override
	public void onDestroy() {
		// Errors from dispose() are ignored. Nulling the helper lets the listeners detect that the
		// service is gone.
		if (iabHelper != null) {
			try {
				iabHelper.dispose();
			} catch (Exception e) {}
			iabHelper = null;
		}
		Logging.info("Servizio di consumo dei prodotti posseduti distrutto");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the service is not recreated if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Notifies local components that the service finished consuming owned
	 * products and stops the service.
	 */
	private void end() {
		// Notify all activities that service finished consuming owned products.
		Intent recoveryIntent = new Intent(Constants.Actions.IAB_RECOVERY_ENDED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(recoveryIntent);
		// stopSelf() leads to onDestroy(), which disposes the billing helper.
		stopSelf();
	}
	
	/** Callback that starts the inventory query once setup went fine. */
	private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(IabResult result) {
			Logging.info("Setup in-app billing terminato");
			// A null helper means the service was already destroyed, so the result is ignored.
			if (iabHelper != null) {
				if (result.isSuccess()) {
					Logging.info("Avvio dell'inventario");
					iabHelper.queryInventoryAsync(inventoryListener);
				}
				else {
					Logging.error("Errore nel setup dell'in-app billing: " + result);
				}
			}
		}
		
	};
	
	/** Callback to consume owned products. */
	private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logging.info("Inventario acquisti terminato");
			if (iabHelper != null) {
				if (result.isFailure()) {
					Logging.warning("Impossibile aggiornare l'inventario: " + result);
				}
				else {
					// Get list of owned products awaiting consumption.
					List<Purchase> owned = new ArrayList<Purchase>();
					for (String sku : inventory.getAllOwnedSkus())
						owned.add(inventory.getPurchase(sku));
					Logging.debug("Trovati " + owned.size() + " prodotti da consumare");
					// With nothing owned, the service ends at once.
					if (owned.size() > 0)
						iabHelper.consumeAsync(owned, consumeListener);
					else
						end();
				}
			}
			else {
				// For failsafe, in case instance of helper was destroyed while
				// inventory was being updated.
				end();
			}
		}
		
	};
	
	/** Callback that notifies the server of successfully consumed products. */
	private IabHelper.OnConsumeMultiFinishedListener consumeListener = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// purchases and results are parallel lists and are matched by index.
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				if (result.isSuccess()) {
					Logging.info("Consumo del prodotto " + purchase.getSku() + " andato a buon fine");
					String orderId = purchase.getOrderId();
					// If the order ID is missing, generate a random one.
					boolean anonymousOrder = false;
					if (TextUtils.isEmpty(orderId)) {
						orderId = Utils.getInstance(IabConsumeService.this).generateRandomString(32);
						anonymousOrder = true;
					}
					// Get the developer-defined payload associated with current
					// purchase.
					String payload = purchase.getDeveloperPayload();
					// Search for this payload within the local database.
					FailedTransaction failedTransaction = failedTransactionHelper.getByPayload(payload);
					// If this was an anonymous purchase, get transaction
					// information based on SKU.
					if (failedTransaction == null && anonymousOrder) {
						// Try to get transaction data by SKU.
						failedTransaction = failedTransactionHelper.getBySku(purchase.getSku(), 0, user.getId());
					}
					if (failedTransaction != null) {
						// Eventually update the order ID appropriately.
						if (TextUtils.isEmpty(failedTransaction.getOrderId())) {
							failedTransaction.setOrderId(orderId);
						}
						if (TextUtils.isEmpty(failedTransaction.getReceipt())) {
							failedTransaction.setReceipt(purchase.getToken());
						}
						// Update in database transaction state to consumed.
						failedTransaction.setState(1);
						failedTransactionHelper.updateFailedTransaction(failedTransaction);
						// Categorize upload operations, according to the nature
						// of the purchased product.
						int type = failedTransaction.getType();
						// Type 0 notifies a video, 1 a subscription, 2 a package, 3 an order.
						// Other types only get the state update.
						switch (type) {
							case 0:
								new NotifyPurchaseRealVideoTask(failedTransaction).execute();
								break;
							case 1:
								Logging.info("Abbonamento acquistato con successo");
								// Use the order ID as licence identifier,
								// generating a random one if missing.
								String licenceId = purchase.getOrderId();
								if (TextUtils.isEmpty(licenceId)) {
									licenceId = Utils.getInstance(IabConsumeService.this).generateRandomString(32);
								}
								// Create an instance of Calendar set on the
								// purchase time.
								long currentTime = purchase.getPurchaseTime();
								// The Calendar uses the default time zone, which decides the day
								// the term ends on.
								Calendar purchaseTime = Calendar.getInstance();
								purchaseTime.setTimeInMillis(currentTime);
								// Calculate subscription term date.
								Date termDate = getSubscriptionTermDate(purchaseTime);
								// Add local subscription data to logged User.
								user.setLicence(licenceId);
								String receipt = purchase.getToken();
								user.setLicencePurchaseReceipt(receipt);
								user.setTermDate(termDate);
								// A new subscription restarts the usage counter.
								user.setTotalSecondsUsed(0);
								userHelper.updateUser(user);
								// Notify verification webservice.
								Logging.info("Memorizzato codice di licenza");
								Logging.info("Data di scadenza: " + termDate);
								// The locally computed term date is saved first. The server's
								// answer may replace it in onPostExecute().
								new NotifyPurchaseSubscriptionTask(failedTransaction).execute();
								break;
							case 2:
								new NotifyPurchasePackageTask(failedTransaction).execute();
								break;
							case 3:
								new NotifyPurchaseOrderTask(failedTransaction).execute();
								break;
						}
					}
				}
				else
					Logging.warning("Consumo del prodotto " + purchase.getSku() + " non andato a buon fine");
			}
			// end() does not wait for the notify tasks started above; they complete on their own.
			end();
		}
		
		/**
		 * Determines correct term date based on subscription purchase date.<br/>
		 * 
		 * @param purchaseTime
		 *            {@link Calendar} containing time of purchase
		 * 
		 * @return term date of subscription purchase
		 */
		private Date getSubscriptionTermDate(Calendar purchaseTime) {
			// Mutates the given Calendar. A purchase at 14:20 ends on the same day one year later
			// at 23:59:59.999. Calendar.add moves 29 February to 28 February.
			purchaseTime.add(Calendar.YEAR, 1);
			purchaseTime.set(Calendar.HOUR_OF_DAY, 23);
			purchaseTime.set(Calendar.MINUTE, 59);
			purchaseTime.set(Calendar.SECOND, 59);
			purchaseTime.set(Calendar.MILLISECOND, 999);
			return purchaseTime.getTime();
		}
		
	};
	
	/**
	 * Asynchronous task used to upload purchase of subscription on server.
	 */
	private class NotifyPurchaseSubscriptionTask extends AsyncTask<Void, Void, Subscription> {

		/** Transaction to be uploaded. */
		private final FailedTransaction transaction;
		
		NotifyPurchaseSubscriptionTask(FailedTransaction transaction) {
			this.transaction = transaction;
		}
		
		@Override
		protected Subscription doInBackground(Void... params) {	
			WsFacade wsFacade = WsFacade.getInstance(IabConsumeService.this);
			Subscription subscription = null;
			try { 
				subscription = wsFacade.purchaseSubscription(user, transaction);
			} catch (WsException wse) {}
			return subscription;
		}
		
		@Override
		protected void onPostExecute(Subscription result) {
			// A null result means the web service call failed.
			if (result == null) {
				transaction.setUploadFailed(true);
				failedTransactionHelper.updateFailedTransaction(transaction);
			}
			else {
				Date termDate = result.getTermDate();
				if (termDate != null) {
					user.setTermDate(result.getTermDate());
				}
				else {
					// When the server gives no term date, the epoch (Date(0)) is stored.
					user.setTermDate(new Date(0));
				}
				userHelper.updateUser(user);
			}
		}
		
	}
	
	/**
	 * Asynchronous task used to upload purchase of order on server.
	 */
	private class NotifyPurchaseOrderTask extends AsyncTask<Void, Void, Boolean> {

		/** Transaction to be uploaded. */
		private final FailedTransaction transaction;
		
		NotifyPurchaseOrderTask(FailedTransaction transaction) {
			this.transaction = transaction;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {	
			WsFacade wsFacade = WsFacade.getInstance(IabConsumeService.this);
			boolean success = false;
			try { 
				wsFacade.postPurchase(transaction, user);
				success = true;
				Logging.debug("Notifica ordine inviata con successo");
			} catch (WsException wse) { wse.printStackTrace(); }
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null || !result) {
				Logging.debug("Notifica ordine fallita");
				transaction.setUploadFailed(true);
				failedTransactionHelper.updateFailedTransaction(transaction);
			}
		}
		
	}
	
	/**
	 * Asynchronous task used to upload purchase of content package on server.
	 */
	private class NotifyPurchasePackageTask extends AsyncTask<Void, Void, Boolean> {

		/** Transaction to be uploaded. */
		private final FailedTransaction transaction;
		
		NotifyPurchasePackageTask(FailedTransaction transaction) {
			this.transaction = transaction;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {	
			WsFacade wsFacade = WsFacade.getInstance(IabConsumeService.this);
			boolean success = false;
			try { 
				wsFacade.purchasePackage(transaction, user);
				success = true;
			} catch (WsException wse) {}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				transaction.setUploadFailed(true);
				failedTransactionHelper.updateFailedTransaction(transaction);
			}
		}
		
	}
	
	/**
	 * Asynchronous task used to upload purchase of real video on server.
	 */
	private class NotifyPurchaseRealVideoTask extends AsyncTask<Void, Void, Boolean> {

		/** Transaction to be uploaded. */
		private FailedTransaction transaction;
		
		NotifyPurchaseRealVideoTask(FailedTransaction transaction) {
			this.transaction = transaction;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {	
			WsFacade wsFacade = WsFacade.getInstance(IabConsumeService.this);
			boolean success = false;
			try { 
				wsFacade.purchaseVideo(transaction, user);
				success = true;
			} catch (WsException wse) {}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				transaction.setUploadFailed(true);
				failedTransactionHelper.updateFailedTransaction(transaction);
			}
		}
		
	}
	
}
