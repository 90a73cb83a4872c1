/*
 * Runs an in-app billing purchase of a yearly subscription inside a retained fragment and then
 * reports it to the server. onActivityCreated builds the IabHelper and starts its setup.
 * startPurchaseFlow stores a pending FailedTransaction row carrying a fresh developer payload and
 * then launches the store flow. The purchase listener records the order in that row, checks the
 * payload and consumes the item. The consume listener writes the licence and term date to the
 * user, then runs PurchaseSubscriptionTask, which deletes the row if the server accepts the
 * purchase or flags it as failed. The host activity must pass its activity results to
 * handleActivityResult, and the listeners, the task and the lifecycle methods share the user,
 * payload and transaction fields.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.iab.IabHelper;
import com.torritix.myetraining.iab.IabResult;
import com.torritix.myetraining.iab.Purchase;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class IabPurchaseSubscriptionTaskFragment extends Fragment {

	/**
	 * Builds the class-scoped keys used by Keys for the saved-state bundle.
	 */
	private static KeyCreator KEY_CREATOR = KeyCreator.forClass(IabPurchaseSubscriptionTaskFragment.class);
	/**
	 * Request code passed to launchPurchaseFlow, so that handleActivityResult can let the helper
	 * recognise the result of its own purchase screen.
	 */
	private static final int REQUEST_ID_PURCHASE = 1004;

	private Activity activity;
	private Callbacks callbacks;
	private User user;
	/**
	 * Random per-purchase token; it is set by startPurchaseFlow and reset to null on each ending
	 * of the flow, so a non-empty value means a purchase is still under way.
	 */
	private String payload;
	/**
	 * Local record of the purchase: state -1 when created, 0 once the store returns an order, 1
	 * after consumption; it is deleted only after the server accepts the purchase.
	 */
	private FailedTransaction transaction;
	private boolean setupComplete;
	private boolean purchasedSubscription;
	private IabHelper iabHelper;
	private FailedTransactionHelper failedTransactionHelper;
	private UserHelper userHelper;
    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("transaction_");
	
	private final IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
		
		public void onIabSetupFinished(IabResult result) {
			Logging.debug("Setup terminato.");
			// A null helper means the fragment was already destroyed, so a late setup result is
			// ignored.
			if(iabHelper != null){
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Logging.error("Problema nel setup dell'in-app billing: " + result);
				}else{
					// Only a successful setup sets this flag, and the callback fires only in that
					// case.
					setupComplete = true;
					if (callbacks != null) {
                        callbacks.onIabSetupEnded();
                    }
				}
			}
		};
	
	};
	
	private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		log("Purchase completed");
		if(purchase != null){
            // The order and receipt are persisted before the result is checked, so a returned
            // purchase is recorded even when the flow then ends as failed.
            updateTransaction(purchase);
		}
        if(iabHelper != null) {
            if (result.isFailure()) {
                log("Purchase failed: " + result);
                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(null, false);
                }
                payload = null;
                return;
            }
            // A purchase whose payload does not match is not consumed, and the user gets no
            // licence.
            if (!verifyDeveloperPayload(purchase)) {
                log("Developer payload could not be verified!");
                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(null, false);
                }
                payload = null;
                return;
            }
            log("Purchase completed, starting item consumption");
            // The purchased item is consumed before the licence is granted; the grant continues in
            // consumeFinishedListener.
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
        }
	}
};
	
private final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		log("Item consumed");
		if (result.isFailure()) {
			log("Error consuming the item: " + result);
			if (callbacks != null) {
                callbacks.onIabPurchaseFlowEnded(null, false);
            }
			payload = null;
			return;
		}
		markTransactionAsConsumed();
		
		// item successfully consumed
		purchasedSubscription = true;
		log("Subscription purchased successfully");
		// copy temporary data
		String orderId   = purchase.getOrderId();
		
		// A test purchase can lack an order id; the id that updateTransaction stored in the
		// transaction (possibly a random one) is used instead.
		if(TextUtils.isEmpty(orderId)) {
			orderId = transaction.getOrderId();
		}
		long purchaseTime = purchase.getPurchaseTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(purchaseTime);
		// The term date is the end of the purchase day one year later; for example, a purchase at
		// 10:15 gives 23:59:59.999 on the same calendar day of the following year.
		Date termDate = getTermDate(cal);
		String purchaseReceipt = purchase.getToken();

		// change user data
		user.setLicence(orderId);
		user.setLicencePurchaseReceipt(purchaseReceipt);
		user.setTermDate(termDate);
		// A new licence period restarts the usage counter at zero.
		user.setTotalSecondsUsed(0);
		// update the db
		userHelper.updateUser(user);

        log("Saved license code " + orderId);
        log("Expiration date: " + termDate);

        // notify the UI
		if(callbacks != null){
			callbacks.onIabPurchaseFlowEnded(transaction, true);
		}
		// The payload is cleared before the server call, because the store part of the flow is
		// finished.
		payload = null;
		// start operations on the server
		new PurchaseSubscriptionTask(transaction, user).execute();
	}
};

	/**
	 * Becomes true only after a successful consumption in this fragment instance.
	 */
	public boolean hasPurchasedSubscription(){
		return purchasedSubscription;
	}
	
	public boolean isAsyncOperationInProgress(){
		if(iabHelper != null){
			return iabHelper.isAsyncInProgress();
		}else{
			return false;
		}
	}
	
	public boolean isSetupComplete(){
		return setupComplete;
	}
	
	/**
	 * Requires a helper whose setup finished and a user with a non-zero id; with a zero id,
	 * createPurchaselessTransaction throws before the store flow launches. The payload is
	 * generated first so that the stored row carries it.
	 */
	public void startPurchaseFlow(User user, boolean isPlatformSubscription){
		log("Starting purchase flow");
        if(callbacks != null) {
            callbacks.onIabPurchaseFlowStarted();
        }
		this.user = user;
		this.payload = generatePayload();
		log("Generated developer payload");

		String inAppItemCode = isPlatformSubscription ? "platform_subscription" : "mock_subscription";
		createPurchaselessTransaction(inAppItemCode);

		iabHelper.launchPurchaseFlow(activity, inAppItemCode, REQUEST_ID_PURCHASE, 
				purchaseFinishedListener, payload);
	}
	
	/**
	 * Returns false when the helper is missing or does not recognise the request code, so the
	 * caller can handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		boolean result = false;
		// try to handle the result using the IabHelper: if it can't it returns false
		if(iabHelper != null){
			result = iabHelper.handleActivityResult(requestCode, resultCode, data);
            if (result) {
                log("ActivityResult handled by IabHelper");
            }
		}
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The activity is captured here because it is the context for the database helpers, the
		// billing helper and the purchase flow.
		activity = getActivity();
		super.onActivityCreated(savedInstanceState);
		
		failedTransactionHelper = FailedTransactionHelper.getInstance(activity);
		userHelper = UserHelper.getInstance(activity);
		
		// The public key the helper uses to verify purchase signatures.
		String base64EncodedPublicKey = Utils.getInstance(activity).getApiKey();
		// Create the helper, passing it our context and the public key
		// to verify signatures with
		if (iabHelper == null) {
			// If creation or setup throws, the helper is disposed and set to null, so setup never
			// completes and isAsyncOperationInProgress returns false.
			try {
				iabHelper = new IabHelper(activity, base64EncodedPublicKey);
				// enable debug logging (for a production application, you should set this to false).
				iabHelper.enableDebugLogging(true);
				
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				iabHelper.startSetup(setupListener);
			} catch (Exception e) {
				log("Impossibile avviare il setup dell'in-app billing");
				if(iabHelper != null){
					try {
						iabHelper.dispose();
					} catch (Exception e2) {
					} finally {
						iabHelper = null;
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Callbacks){
			callbacks = (Callbacks) context;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof Callbacks){
			callbacks = (Callbacks) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so that the helper and its listeners survive configuration changes; the bundle
		// below restores state after the process is recreated.
		setRetainInstance(true);
        if(transactionLogger != null) {
            transactionLogger.open();
        }
		if(savedInstanceState != null){
			user = savedInstanceState.getParcelable(Keys.USER);
			transaction = savedInstanceState.getParcelable(Keys.TRANSACTION);
            payload = savedInstanceState.getString(Keys.PAYLOAD);
		}
	}
	
	@Override
	public void onDestroy() {
		if(iabHelper != null){
			try {
				// Disposing while a payload is set abandons a purchase in progress; this is logged
				// because the row remains in the database.
				if(!TextUtils.isEmpty(payload)) {
					log("Disposing iabHelper in onDestroy() with an ongoing purchase");
				}
				iabHelper.dispose();
				iabHelper = null;
			} catch (Exception e) {
			}
		}
        if(transactionLogger != null) {
            transactionLogger.close();
        }
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// Cleared so that results arriving while detached are not delivered to a stale activity.
		callbacks = null;
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(Keys.USER, user);
		outState.putParcelable(Keys.TRANSACTION, transaction);
        outState.putString(Keys.PAYLOAD, payload);
	}

    /**
     * Each message goes both to the debug log and to the transaction log file opened in onCreate.
     */
    private void log(final String msg) {
        Logging.debug(msg);
        if(transactionLogger != null) {
            transactionLogger.log(msg);
        }
    }
	
	private Date getTermDate(Calendar cal){
		cal.add(Calendar.YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}
	
	/**
	 * A UUID string has 36 characters including 4 hyphens, so the payload is 32 hex characters.
	 */
	private String generatePayload(){
		String uuid = UUID.randomUUID().toString();
		return uuid.replaceAll("-", "");
	}
	
	/**
	 * When the in-memory payload is empty, for example after recreation without it, the payload
	 * stored for the purchase's order id is used; with neither available the purchase is rejected.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		String devPayload = p.getDeveloperPayload();
		if(!TextUtils.isEmpty(this.payload)) {
            return this.payload.equals(devPayload);
        }
        else{
            String orderId = p.getOrderId();
            String storedPayload = failedTransactionHelper.getDeveloperPayload(orderId);
            if(!TextUtils.isEmpty(storedPayload)){
                return storedPayload.equals(devPayload);
            }else{
                return false;
            }
        }
	}
	
	/**
	 * The row is written before the store flow launches, so a purchase interrupted later still
	 * leaves a record with its payload.
	 */
	private void createPurchaselessTransaction(String inAppItemCode){
        long date = System.currentTimeMillis();
		long userId = user.getId();
		if(userId != 0){
			transaction = new FailedTransaction();
			transaction.setDate(new Date(date));
            transaction.setInAppItemCode(inAppItemCode);
            transaction.setDeveloperPayload(payload);
			transaction.setState(-1);
			transaction.setType(1);
			failedTransactionHelper.createFailedTransaction(transaction, userId);
			log("Transaction created (status: NONE, uploadFailed: false)");
		}else{
			throw new RuntimeException("Identificativo dell'utente non valido!!!");
		}
	}

    private void updateTransaction(Purchase purchase){
        long purchaseTime = purchase.getPurchaseTime();
        String purchaseReceipt = purchase.getToken();
        String orderId = purchase.getOrderId();
        // An empty order id, as in test purchases, is replaced by a random 32-character string.
        if(TextUtils.isEmpty(orderId) && TextUtils.isEmpty(orderId)) {
            log("Generating random orderId for test purchases");
            Utils utils = Utils.getInstance(getActivity());
            orderId = utils.generateRandomString(32);
        }
        if(transaction == null) {
            // If the field was lost, the row is found again by the current payload.
            transaction = failedTransactionHelper.getByPayload(payload);
        }
        if(transaction != null) {
            transaction.setDate(new Date(purchaseTime));
            transaction.setOrderId(orderId);
            transaction.setReceipt(purchaseReceipt);
            transaction.setState(0);
            failedTransactionHelper.updateFailedTransaction(transaction);
            log("Transaction updated (status: CREATED, uploadFailed: false)");
        } else {
            Logging.warning("Unable to find a transaction to update");
        }
    }

    private void markTransactionAsConsumed(){
        if(transaction != null) {
            log("Transaction updated (status: CONSUMED, uploadFailed: false)");
            transaction.setState(1);
            failedTransactionHelper.updateFailedTransaction(transaction);
        }
    }

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
		public static final String TRANSACTION = KEY_CREATOR.key("TRANSACTION");
        public static final String PAYLOAD = KEY_CREATOR.key("PAYLOAD");

        private Keys() {}
    }

    public interface Callbacks{
		public void onIabSetupEnded();
		public void onIabPurchaseFlowStarted();
		public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean purchased);
		public void onLicensePuchaseStarted();
		public void onLicensePurchaseNotified(boolean notified);
	}
	
	/**
	 * Keeps its own references to the transaction and user, so later changes to the fragment's
	 * fields do not affect an upload already started.
	 */
	private class PurchaseSubscriptionTask extends AsyncTask<Void, Void, Subscription> {
		
		private final FailedTransaction transaction;
		private final User user;
        
        
        PurchaseSubscriptionTask(FailedTransaction transaction, User user) {
        	this.user = user;
			this.transaction = transaction;
		}
        
		@Override
		protected Subscription doInBackground(Void... arg0) {
			// A WsException is logged and results in null, which onPostExecute treats as a failed
			// upload.
			Subscription subscription = null;
			try {
				WsFacade facade = WsFacade.getInstance(activity);
				subscription = facade.purchaseSubscription(user, transaction);
			} catch (WsException e) {
				log("Got error message from the server: " + e.getMessage());
			}
			return subscription;
		}
		
		@Override
		protected void onPostExecute(Subscription subscription) {
			boolean result = true;
			if(subscription == null){
				result = false;
				// On failure the row is kept, consumed and flagged as upload-failed, instead of
				// being deleted.
				transaction.setUploadFailed(true);
				failedTransactionHelper.updateFailedTransaction(transaction);
                log("Transaction marked as failed (status: CONSUMED, uploadFailed: true)");
			}else{
				// update the expirationDate
				Date termDate = subscription.getTermDate();
				if(termDate != null){
					user.setTermDate(termDate);
				}else{
					// When the server returns no term date, the user's term date is set to the
					// epoch.
					termDate = new Date(0);
					user.setTermDate(termDate);
				}
				userHelper.updateUser(user);
				failedTransactionHelper.deleteFailedTransaction(transaction);
			}
			
			if(callbacks != null){
				// Reports true only when the server returned a subscription.
				callbacks.onLicensePurchaseNotified(result);
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			if(callbacks != null){
				callbacks.onLicensePuchaseStarted();
			}
		}
    }
	
}
