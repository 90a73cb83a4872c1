// Stand-in for the app store's purchase screen: asks the billing stand-in whether the item is paid and returns its answer.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String purchaseData = InAppBillingService.getInstance().completePurchase(
				request.getStringExtra(InAppBillingService.EXTRA_PACKAGE),
				request.getStringExtra(InAppBillingService.EXTRA_SKU),
				request.getStringExtra(InAppBillingService.EXTRA_PAYLOAD));
		Intent data = new Intent();
		if (purchaseData == null) {
			// not paid: the user left the payment screen
			data.putExtra(InAppBillingService.RESPONSE_CODE, 1);
			setResult(RESULT_CANCELED, data);
		} else {
			data.putExtra(InAppBillingService.RESPONSE_CODE, 0);
			data.putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchaseData);
			data.putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, "");
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
