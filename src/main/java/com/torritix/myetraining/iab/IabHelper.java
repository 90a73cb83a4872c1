/*
 * Drives the store's in-app billing service for one-time items. startSetup checks version 3
 * support and unlocks the rest; launchPurchaseFlow and handleActivityResult bracket a purchase
 * screen; queryInventoryAsync pages through owned items on a worker thread; consumeAsync consumes
 * purchases on a worker thread. Only one asynchronous operation may run at a time, guarded by a
 * synchronized flag that each start sets and each finish clears, and a second start throws. Posted
 * results go through a main-looper Handler and are dropped once dispose has run, while the
 * purchase listener is called directly on the thread that calls launchPurchaseFlow or
 * handleActivityResult.
 */
package com.torritix.myetraining.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.InAppBillingService;
import com.torritix.myetraining.utils.Logging;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper per l'in-app billing (versione 3 dell'API del negozio): setup, flusso di acquisto,
 * inventario dei prodotti posseduti e consumo. Le operazioni asincrone sono una alla volta e i
 * listener sono chiamati sul thread principale.
 */
public class IabHelper {

	/**
	 * Response codes returned by the billing service; getResponseDesc turns each into a readable
	 * label.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The helper's own result codes are negative, from -1001 down, so they never clash with the
	 * non-negative service codes above.
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Passed as the API version on every service call this class makes.
	 */
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so every posted listener callback runs on the UI thread, whatever
	 * thread finished the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mSetupDone;
	/**
	 * Volatile because worker threads and posted callbacks read it after dispose sets it from
	 * another thread.
	 */
	private volatile boolean mDisposed;
	/**
	 * Read and written only under the instance lock, through flagStartAsync, flagEndAsync and
	 * isAsyncInProgress.
	 */
	private boolean mAsyncInProgress;
	private String mAsyncOperation = "";
	private InAppBillingService mService;
	/**
	 * These two fields remember the purchase in flight between launchPurchaseFlow and
	 * handleActivityResult; the listener is nulled once the result is handled, or on dispose.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context when one exists, so a passed-in Activity is not retained;
		// falls back to ctx if getApplicationContext returns null.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Collega il servizio di billing del negozio e ne verifica il supporto dell'API v3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// A failed check leaves mSetupDone false, so startSetup may be called again, while a
		// second call after success throws.
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		mService = InAppBillingService.getInstance();
		// The support check runs synchronously on the calling thread; only the listener callback
		// is deferred.
		int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		final IabResult result;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			mSetupDone = true;
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		} else {
			result = new IabResult(response, "Error checking for billing v3 support.");
		}
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Skips the callback if dispose ran between posting and running.
					if (!mDisposed) {
						listener.onIabSetupFinished(result);
					}
				}
			});
		}
	}

	/** Apre la schermata di acquisto del negozio; l'esito arriva a handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// The async flag stays set until handleActivityResult runs, so queries and consumes
		// started meanwhile throw IllegalStateException.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A refused buy intent clears the flag and reports at once on this thread, with a
				// null purchase.
				flagEndAsync();
				if (listener != null) {
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				}
				return;
			}
			Intent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
			// Stored before the screen opens, so handleActivityResult can match the returning
			// request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startActivityForResult(buyIntent, requestCode);
		} catch (RuntimeException e) {
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
			}
		}
	}

	/**
	 * Gestisce il risultato della schermata di acquisto. Ritorna false se il request code non è
	 * quello del flusso di acquisto avviato.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before the disposed and setup checks, so results for other request codes, or
		// results arriving after dispose nulled the listener, return false instead of throwing.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// The flag and the listener are cleared before any callback, so the listener may start a
		// new purchase from inside its callback.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCodeFromBundle(data.getExtras());
		String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);

		// Example outcomes: RESULT_OK with code 0 and both strings parses a Purchase; RESULT_OK
		// with code 7 reports code 7; RESULT_CANCELED reports IABHELPER_USER_CANCELLED whatever
		// the code; any other result code reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			logDebug("Purchase successful: " + purchase.getSku());
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Legge in background i prodotti posseduti. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		// The flag is set on the calling thread, so an overlapping call throws before any worker
		// starts.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					} else {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					}
				} catch (JSONException e) {
					// Malformed purchase JSON maps to IABHELPER_BAD_RESPONSE, and any runtime
					// failure from the service maps to IABHELPER_REMOTE_EXCEPTION.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				} catch (RuntimeException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				// Cleared on the worker before posting, so the listener can start another
				// operation right away.
				flagEndAsync();
				final IabResult finalResult = result;
				if (listener != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mDisposed) {
								// The inventory is passed even on failure, and may then hold
								// purchases from pages read before the error.
								listener.onQueryInventoryFinished(finalResult, inventory);
							}
						}
					});
				}
			}
		}).start();
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		// The single-listener path relies on this list holding exactly one purchase.
		consumeAsyncInternal(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	public boolean isAsyncInProgress() {
		synchronized (this) {
			return mAsyncInProgress;
		}
	}

	/** Libera il collegamento al servizio; dopo questa chiamata il helper non è più usabile. */
	public void dispose() {
		// Does not wait for running workers; they see a null mService on their next service call
		// and check mDisposed before calling back.
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed in list order, and a failure does not stop the rest; each
				// pass adds one result, so results[i] belongs to purchases[i].
				for (Purchase purchase : purchases) {
					try {
						consume(purchase);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
					} catch (IabException e) {
						results.add(e.getResult());
					}
				}
				flagEndAsync();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDisposed) {
							return;
						}
						if (singleListener != null) {
							// Only the one-purchase overload sets singleListener, so index 0 is
							// the only entry.
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	private void consume(Purchase purchase) throws IabException {
		// Reads the field once into a local, so a concurrent dispose cannot null it between the
		// check and the call.
		InAppBillingService service = mService;
		if (service == null) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service disposed while consuming " + purchase.getSku());
		}
		String token = purchase.getToken();
		// A null and an empty token are treated alike, and IABHELPER_MISSING_TOKEN is reported
		// without calling the service.
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		logDebug("Consuming sku: " + purchase.getSku());
		int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error consuming sku " + purchase.getSku());
		}
	}

	private int queryPurchases(Inventory inventory) throws JSONException {
		String continueToken = null;
		// Pages through owned items: each call passes the token from the previous page, and null
		// on the first.
		do {
			InAppBillingService service = mService;
			if (service == null) {
				return IABHELPER_REMOTE_EXCEPTION;
			}
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			List<String> purchaseData = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
			List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
			// Both lists are required; a missing one yields IABHELPER_BAD_RESPONSE, with earlier
			// pages left in the inventory.
			if (purchaseData == null || signatures == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			// Pairs each purchase JSON with the signature at the same index; a parse error throws
			// JSONException to the caller.
			for (int i = 0; i < purchaseData.size(); i++) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
			}
			// A null or empty continuation token ends the loop.
			continueToken = owned.getString(InAppBillingService.INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int getResponseCodeFromBundle(Bundle b) {
		// A null bundle also gives a null o, and so counts as OK.
		Object o = b != null ? b.get(InAppBillingService.RESPONSE_CODE) : null;
		if (o == null) {
			// a missing code means OK
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return (Integer) o;
		} else if (o instanceof Long) {
			// A Long code is narrowed to int, e.g. 6L gives 6.
			return (int) ((Long) o).longValue();
		}
		// Any other type, such as a String, counts as IABHELPER_BAD_RESPONSE.
		return IABHELPER_BAD_RESPONSE;
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized so the test and the set happen as one step, and two threads cannot both start
	 * an operation.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation("
					+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Logging.debug("IabHelper", msg);
		}
	}

	/** Descrizione leggibile di un codice di risposta del negozio o del helper. */
	public static String getResponseDesc(int code) {
		// Codes not listed fall to the default, e.g. 2 gives "2:Unknown" and -1000 gives
		// "-1000:Unknown".
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK: return "0:OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
			case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
			case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
			case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
			case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
			default: return code + ":Unknown";
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
