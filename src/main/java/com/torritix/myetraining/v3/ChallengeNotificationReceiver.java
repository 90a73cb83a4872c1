/*
 * Shows a short challenge notification on top of one activity whenever a local
 * challenge-notification broadcast arrives. register() and unregister() mark the period during
 * which broadcasts are heard. onReceive adds a ChallengeNotificationFragment under a tag built by
 * the activity's KeyCreator, then schedules dismissNotification, which finds the fragment by that
 * same tag and removes it. unregister also removes any notification still on screen before
 * detaching from the LocalBroadcastManager.
 */
package com.torritix.myetraining.v3;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v3.challenge.ChallengeController;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;

public class ChallengeNotificationReceiver extends BroadcastReceiver {

    /**
     * Base name that keyCreator turns into the fragment tag; adding and removing both depend on
     * getting the same derived tag.
     */
    private static final String TAG_NOTIFICATION_FRAGMENT = "NOTIFICATION_FRAGMENT";

    private final FragmentActivity activity;
    private final KeyCreator keyCreator;

    public ChallengeNotificationReceiver(FragmentActivity activity) {
        this.activity = activity;
        // Keys are scoped to the concrete activity class, so each activity type gets its own
        // notification tag.
        keyCreator = KeyCreator.forClass(activity.getClass());
    }

    public void register() {
        Context context = activity.getBaseContext();
        // Only intents whose action is CHALLENGE_NOTIFICATION get through, and onReceive checks
        // the action again.
        IntentFilter intentFilter = new IntentFilter(Constants.Actions.CHALLENGE_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister() {
        // Removes a notification that is still showing so it does not stay on screen after
        // listening stops.
        dismissNotification();
        try {
            // Any exception from unregistering is swallowed so teardown continues.
            LocalBroadcastManager.getInstance(activity.getBaseContext()).unregisterReceiver(this);
        }
        catch (Exception ignored) { }
    }


    private void dismissNotification() {
        try {
            FragmentManager manager = activity.getFragmentManager();
            // Null when no notification is showing or it has already been removed, so calling this
            // again does nothing.
            Fragment fragment = manager.findFragmentByTag(keyCreator.tag(TAG_NOTIFICATION_FRAGMENT));
            if (fragment != null) {
                manager.beginTransaction().remove(fragment).commit();
            }
        }
        catch (Exception ignored) {
            // Silently ignore...
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.Actions.CHALLENGE_NOTIFICATION.equals(action)) {
            // Skips the banner only when the activity is a ChallengeController that is already
            // showing received challenges; every other activity always gets it.
            if (!(activity instanceof ChallengeController) || !((ChallengeController) activity).isShowingReceivedChallenges()) {
                try {
                    FragmentManager manager = activity.getFragmentManager();
                    String tag = keyCreator.tag(TAG_NOTIFICATION_FRAGMENT);
                    ChallengeNotificationFragment notificationFragment = ChallengeNotificationFragment.newInstance();
                    manager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up)
                        .add(R.id.content_frame, notificationFragment, tag)
                        .commit();
                    // Removes the banner 2500 ms later; new Handler() binds to the looper of the
                    // thread running onReceive.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissNotification();
                        }
                    }, 2500);
                }
                catch (Exception ignored) {
                    // Silently ignore...
                }
            }
        }
    }


}
