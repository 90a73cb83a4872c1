/*
 * Shows a "badge won" dialog for each badge announced by a local broadcast, one dialog at a time,
 * inside the given activity. register subscribes to the BADGE_WON action through
 * LocalBroadcastManager. onReceive adds each new badge to a static queue and calls notifyNext,
 * which takes one badge and shows a BadgeWinDialogFragment unless this receiver already has one on
 * screen. When that dialog is dismissed, it calls onDialogDismiss through a weak reference, which
 * clears the busy flag and shows the next queued badge.
 */
package com.torritix.myetraining.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BadgeNotificationReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares this queue, and badges left in it outlast the
     * activity that queued them.
     */
    private static Queue<Badge> BADGE_QUEUE = new ConcurrentLinkedQueue<Badge>();

    private final FragmentActivity activity;
    /**
     * True from just before a dialog is shown until it is dismissed or fails to show. The flag
     * belongs to each instance, so it only blocks this receiver.
     */
    private boolean isNotifying;

    public BadgeNotificationReceiver(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Listens only for the BADGE_WON action, and only on in-process local broadcasts.
     */
    public void register() {
        Context context = this.activity.getBaseContext();
        IntentFilter filter = new IntentFilter(Constants.Actions.BADGE_WON);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Any exception while unregistering is ignored, so callers need no checks during teardown.
     */
    public void unregister() {
        try {
            Context context = this.activity.getBaseContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception ex) {
            // don't care
        }
    }

    /**
     * Shows at most one badge per call. While a dialog is up it returns at once, and the waiting
     * badges stay queued until onDialogDismiss calls it again.
     */
    private void notifyNext() {
        if (this.isNotifying) {
            return;
        }

        Context context = this.activity.getBaseContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        UserHelper userHelper = UserHelper.getInstance(context);
        // The user id comes from the default shared preferences, with 0 as the fallback. The user
        // is looked up even when the queue turns out to be empty.
        User user = userHelper.getUser(sp.getLong(Constants.SharedPreferences.USER_ID, 0L));
        // Takes the head of the queue. If the queue is empty, nothing is shown and the flag stays
        // false.
        Badge badge = BADGE_QUEUE.poll();
        if (badge != null) {
            // Set before show, so that a broadcast arriving while the dialog is being shown cannot
            // start a second dialog.
            this.isNotifying = true;
            try {
                FragmentManager fm = activity.getSupportFragmentManager();
                BadgeWinDialogFragment fragment = BadgeWinDialogFragment.newInstance(user, badge);
                fragment.setDelegate(this);
                // show commits a fragment transaction and can throw, for example once the
                // activity's state is already saved. The tag is derived from the activity's class.
                fragment.show(fm, KeyCreator.forClass(activity.getClass()).tag("BADGE_WIN_DIALOG"));
            } catch (Exception ex) {
                // won't show now; keep the badge for a later attempt
                this.isNotifying = false;
                // The badge goes back to the tail, behind any badges already waiting. Nothing
                // retries at once; the next accepted broadcast triggers the next attempt.
                BADGE_QUEUE.offer(badge);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Constants.Actions.BADGE_WON)) {
            Badge badge = intent.getParcelableExtra(Constants.Extras.BADGE);
            // contains relies on Badge.equals, so a badge that is already waiting is not queued
            // twice. The badge currently on screen has already been polled, though, so it can be
            // queued again.
            if (badge != null && !BADGE_QUEUE.contains(badge)) {
                BADGE_QUEUE.offer(badge);
                this.notifyNext();
            }
        }
    }

    /**
     * Called from the dialog fragment's onDismiss. Clearing the flag first lets notifyNext show
     * the next badge.
     */
    private void onDialogDismiss() {
        this.isNotifying = false;
        this.notifyNext();
    }

    /**
     * Dialog showing one badge's icon, name and description with a single close button. It reports
     * its dismissal back to the receiver that created it.
     */
    public static class BadgeWinDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(BadgeWinDialogFragment.class);

        private ImageView badgeView;
        private TextView titleView;
        private TextView descriptionView;
        /**
         * Weak, so the fragment does not keep the receiver and its activity alive. If the receiver
         * has been collected, or the fragment was recreated without setDelegate, a dismissal
         * notifies nobody.
         */
        private WeakReference<BadgeNotificationReceiver> delegateRef;

        /**
         * The user and badge are stored in the arguments, so they survive fragment recreation.
         * This class only reads the badge back.
         */
        static BadgeWinDialogFragment newInstance(User user, Badge badge) {
            Bundle args = new Bundle();
            args.putParcelable(Arguments.USER, user);
            args.putParcelable(Arguments.BADGE, badge);
            BadgeWinDialogFragment fragment = new BadgeWinDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        void setDelegate(BadgeNotificationReceiver delegate) {
            this.delegateRef = new WeakReference<BadgeNotificationReceiver>(delegate);
        }

        @Override
        public Dialog onCreateDialog(Bundle inState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View content = View.inflate(getActivity(), R.layout.v2_fragment_badge_notification_dialog, null);
            // The views are kept so that onStart can fill them in.
            this.badgeView = (ImageView)content.findViewById(R.id.badge_image);
            this.titleView = (TextView)content.findViewById(R.id.title_view);
            this.descriptionView = (TextView)content.findViewById(R.id.description_view);
            builder.setView(content);
            // With a null listener, the close button just dismisses the dialog, which then runs
            // onDismiss.
            builder.setNeutralButton(R.string.button_close, null);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            BadgeNotificationReceiver delegate = null;
            if (this.delegateRef != null) {
                delegate = this.delegateRef.get();
            }
            if (delegate != null) {
                // Notifies the receiver before the superclass handles the dismissal.
                delegate.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }

        @Override
        public void onStart() {
            super.onStart();
            // super.onStart shows the dialog, so getButton can return the neutral button here. The
            // null check covers the case where it does not.
            Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getActivity());
            AlertDialog ad = (AlertDialog)getDialog();
            Button bt = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (bt != null) {
                bt.setTypeface(typeface);
                bt.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                bt.setBackgroundResource(R.drawable.v2_red_button_bg);
            }

            // The content is refilled from the arguments on every start. The icon is loaded
            // asynchronously by ImageLoader from the badge's URL. Without a badge argument, the
            // views keep the layout's defaults.
            Bundle args = getArguments();
            Badge badge = args.getParcelable(Arguments.BADGE);
            if (badge != null) {
                ImageLoader.getInstance().displayImage(badge.getIconUrl(), this.badgeView);
                this.titleView.setText(badge.getLocalizedName());
                this.descriptionView.setText(badge.getLocalizedDescription());
            }
        }

        /**
         * Argument keys scoped to this fragment class through KEY_CREATOR.
         */
        private static class Arguments {
            static final String USER = BadgeWinDialogFragment.KEY_CREATOR.argument("USER");
            static final String BADGE = BadgeWinDialogFragment.KEY_CREATOR.argument("BADGE");
        }
    }
}
