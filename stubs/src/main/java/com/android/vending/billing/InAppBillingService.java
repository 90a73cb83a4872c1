// Stand-in for the app store's in-app billing service: keeps purchases in memory and pays nothing unless setPurchase was called for the item.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	static final String EXTRA_PACKAGE = "com.android.vending.billing.PACKAGE";
	static final String EXTRA_SKU = "com.android.vending.billing.SKU";
	static final String EXTRA_PAYLOAD = "com.android.vending.billing.PAYLOAD";

	private static InAppBillingService instance;

	/** Items whose next purchase flow gets paid, with the order id to give them. */
	private final Map<String, String> paidSkus = new HashMap<String, String>();
	/** Owned purchases by token: the purchase data the store signed off. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

	public static synchronized InAppBillingService getInstance() {
		if (instance == null) {
			instance = new InAppBillingService();
		}
		return instance;
	}

	/** A test's own call: the next purchase flow of this item ends paid with this order id. */
	public synchronized void setPurchase(String sku, String orderId) {
		paidSkus.put(sku, orderId);
	}

	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (findOwned(packageName, sku) != null) {
			result.putInt(RESPONSE_CODE, 7);
			return result;
		}
		Intent intent = new Intent().setClassName(packageName, PurchaseActivity.class.getName());
		intent.putExtra(EXTRA_PACKAGE, packageName);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_PAYLOAD, developerPayload);
		result.putInt(RESPONSE_CODE, 0);
		result.putParcelable(BUY_INTENT, intent);
		return result;
	}

	/** Runs the payment of the purchase screen: null when nothing was paid. */
	synchronized String completePurchase(String packageName, String sku, String developerPayload) {
		String orderId = paidSkus.remove(sku);
		if (orderId == null) {
			return null;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("orderId", orderId);
			data.put("packageName", packageName);
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			data.put("developerPayload", developerPayload != null ? developerPayload : "");
			data.put("purchaseToken", UUID.randomUUID().toString());
			owned.put(data.getString("purchaseToken"), data);
			return data.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The type and continuation token are ignored, and no INAPP_CONTINUATION_TOKEN is ever put in
	 * the result, whereas the Play billing service returns one when more purchases remain.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			if (packageName.equals(purchase.optString("packageName"))) {
				skus.add(purchase.optString("productId"));
				data.add(purchase.toString());
				// Each signature is an empty string in this stub, unlike the Play billing service,
				// which returns a signature for each purchase data string.
				signatures.add("");
			}
		}
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, 0);
		result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
		result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return result;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		JSONObject purchase = owned.get(purchaseToken);
		if (purchase == null || !packageName.equals(purchase.optString("packageName"))) {
			return 8;
		}
		owned.remove(purchaseToken);
		return 0;
	}

	private JSONObject findOwned(String packageName, String sku) {
		for (JSONObject purchase : owned.values()) {
			if (packageName.equals(purchase.optString("packageName")) && sku.equals(purchase.optString("productId"))) {
				return purchase;
			}
		}
		return null;
	}
}
