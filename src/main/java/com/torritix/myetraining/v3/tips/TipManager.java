package com.torritix.myetraining.v3.tips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.utils.Logging;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Global manager responsible for showing the tip fragments: {@link TipFragment}
 */
public enum TipManager {

    /**
     * The single enum constant makes this a process-wide singleton.
     */
    INSTANCE;

    static private final String SHARED_PREFERENCES_NAME = "tips";
    /**
     * Maximum number of times a tip will be displayed
     */
    static private final int MAX_DISPLAY_COUNT = 10;

    public static class Tips {
        private Tips() {
        }

        /**
         * These values become fragment indices and preference keys. They must stay within 0..15 to
         * have text, and changing one orphans its stored count.
         */
        static public final int TRAININGS = 0;
        static public final int POWER_MODE = 1;
        static public final int LEVEL_MODE = 2;
        static public final int PROGRAM_MODE = 3;
        static public final int PROGRAM_EDITOR = 4;
        static public final int MAPS = 5;
        static public final int REAL_VIDEO = 6;
        static public final int MY_REAL_VIDEO = 7;
        static public final int DOWNLOADED_VIDEO = 8;
        static public final int GPS = 9;
        static public final int HISTORY = 10;
        static public final int TRAINING_TEST = 11;
        static public final int MATCH = 12;
        static public final int PROFILE = 13;
        static public final int PREMIUM = 14;
        static public final int PEDAL_ANALYSIS = 15;
    }

    /**
     * This set lives only in memory: each tip shows at most once per process. An index is added
     * even when the fragment transaction failed silently.
     */
    private final Set<Integer> shownTips = new HashSet<>();
    private final TipBroadcastReceiver receiver = new TipBroadcastReceiver();

    /**
     * @return the instance of this manager
     */
    public static TipManager getInstance() {
        return INSTANCE;
    }

    private TipManager() {

    }

    /**
     * Initializes the manager
     */
    public void init() {
        // This must run before any tip is closed; otherwise hidden broadcasts are lost and counts
        // never grow.
        IntentFilter filter = this.receiver.getFilter();
        LocalBroadcastManager.getInstance(MyETraining.getInstance()).registerReceiver(this.receiver, filter);
    }

    /**
     * @param index    use {@link Tips} to retrieve this value. Indices should start with
     *                 0 value and then increase
     * @param activity the activity inside which the tip will be shown
     */
    public void showTipWithIndex(int index, final FragmentActivity activity) {
        if(activity == null) {
            Logging.error("Unable to show tip with no activity");
            return;
        }

        // skip tips already shown during this session
        if (this.shownTips.contains(index)) {
            return;
        }

        // check display count
        if (getTipDisplayCount(index) >= MAX_DISPLAY_COUNT) {
            return;
        }

        // create a fragment
        TipFragment fragment = TipFragment.newInstance(index);
        fragment.show(activity);

        // remember that the tip for this index was shown
        this.shownTips.add(index);
    }

    /**
     * @param index an index of the tip
     * @return a number of times a tip has been displayed
     */
    private int getTipDisplayCount(int index) {
        try {
            // An unreadable preference counts as 0, so the tip is shown.
            SharedPreferences preferences = MyETraining.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            return preferences != null
                    ? preferences.getInt(getSharedPreferencesKey(index), 0)
                    : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * @param index a tip index
     * @return a {@link SharedPreferences} key associated with a tip index
     */
    private String getSharedPreferencesKey(int index) {
        // Locale.US keeps the digits ASCII, e.g. index 3 gives "tip_display_count_3".
        return String.format(Locale.US, "tip_display_count_%d", index);
    }

    /**
     * Invoked when a tip fragment was hidden
     *
     * @param doNotDisplayAnyMore flag indicating whether the tip should not be displayed any more
     * @param index               an index of the tip associated with a hidden tip fragment
     */
    private void onTipHidden(boolean doNotDisplayAnyMore, int index) {
        try {
            String key = getSharedPreferencesKey(index);
            Context context = MyETraining.getInstance();
            SharedPreferences preferences = context != null ? context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
            if(preferences != null) {
                int displayCount = preferences.getInt(key, 0);
                ++displayCount;

                // disable showing the tip
                int valueToStore = doNotDisplayAnyMore ? MAX_DISPLAY_COUNT : displayCount;

                // apply() writes asynchronously; the new value is visible to later reads at once.
                preferences.edit().putInt(key,valueToStore).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receiver of tip hidden action
     */
    private class TipBroadcastReceiver extends BroadcastReceiver {

        /**
         * @return an intent filter required by this receiver
         */
        IntentFilter getFilter() {
            return new IntentFilter(Constants.Actions.TIP_HIDDEN);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent != null ? intent.getAction() : null;
            if (Constants.Actions.TIP_HIDDEN.equals(action)) {
                boolean doNotDisplayAnyMore = intent.getBooleanExtra(Constants.Extras.TIP_DO_NOT_SHOW_ANY_MORE, false);
                int index = intent.getIntExtra(Constants.Extras.TIP_INDEX, -1);

                // -1 is the default for a missing index, so such broadcasts are dropped.
                if (index >= 0) {
                    onTipHidden(doNotDisplayAnyMore, index);
                }
            }
        }
    }
}
