/*
 * Shows a license renewal dialog whenever a local broadcast with the LICENSE_RENEWAL_MESSAGE
 * action and a non-empty message arrives. The owning activity calls register and unregister. Each
 * matching broadcast creates a new dialog from TrainingDialogFactory in the activity's fragment
 * manager. The receiver keeps no queue and skips no duplicates.
 */
package com.torritix.myetraining.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;

public class LicenseExpirationReceiver extends BroadcastReceiver {

    private final FragmentActivity activity;

    public LicenseExpirationReceiver(FragmentActivity activity) {
        this.activity = activity;
    }

    public void register() {
        Context context = this.activity.getBaseContext();
        IntentFilter filter = new IntentFilter(Constants.Actions.LICENSE_RENEWAL_MESSAGE);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Exceptions while unregistering are ignored, so teardown needs no checks.
     */
    public void unregister() {
        try {
            Context context = this.activity.getBaseContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception ex) {
            // don't care
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is compared first, so a broadcast with a null action is simply skipped.
        if (Constants.Actions.LICENSE_RENEWAL_MESSAGE.equals(action)) {
            String message = intent.getStringExtra(Constants.Extras.MESSAGE);
            // Null and empty messages are dropped without showing anything.
            if (!TextUtils.isEmpty(message)) {
                try {
                    FragmentManager fm = this.activity.getSupportFragmentManager();
                    // If creating or showing the dialog throws, for example after the activity's
                    // state is saved, the message is dropped and never retried.
                    TrainingDialogFactory.getInstance().newLicenseRenewalDialogFragment(message)
                            .show(fm, KeyCreator.forClass(this.activity.getClass()).tag("LICENSE_RENEWAL"));
                } catch (Exception ex) {
                    // don't care
                }
            }
        } // else wrong action
    }
}
