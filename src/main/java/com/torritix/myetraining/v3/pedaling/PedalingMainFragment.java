/*
 * Shows a live pedaling analysis screen: a pager of display pages, three text slots with summaries
 * of the most recent pedaling data, and control buttons. Every button press becomes an event
 * bundle handed to the hosting PedalingController. The controller drives the screen back through
 * onAnalysisStarted/Stopped/Paused/Resumed, freeze/unfreeze and onDataReceived. The lifecycle
 * order matters: onCreateView binds the views, onAttach picks up the controller, onActivityCreated
 * restores state and installs the adapter, and onResume loads the page order from the controller.
 * The started and paused flags, the data cache and per-page display states survive recreation
 * through StateFragment.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PedalingMainFragment extends Fragment implements View.OnClickListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingMainFragment.class);
    /**
     * Number of recent data bundles kept in pedalingCache, which is also the number of summary
     * text views (pedal0 to pedal2) that displayData fills.
     */
    private static final int CACHE_SIZE = 3;

    private static class Keys {
        /**
         * Format pattern taking a page number, so each page's saved display state gets its own key
         * in the saved bundle.
         */
        public static final String NTH_STATE = KEY_CREATOR.key("STATE_%d");
        public static final String STARTED = KEY_CREATOR.key("STARTED");
        public static final String PAUSED = KEY_CREATOR.key("PAUSED");
        public static final String PEDALING_CACHE = KEY_CREATOR.key("PEDALING_CACHE");
    }

    private static class Arguments {
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
    }

    private boolean started;
    private boolean paused;

    private ViewPager pager;
    private PedalingPagerAdapter adapter;
    /**
     * Live display fragments keyed by page number (not pager position), filled both by getItem and
     * by instantiateItem.
     */
    private final Map<Integer, PedalingDataDisplay> displays = new HashMap<>();
    /**
     * Display states waiting to be applied when a page is created; cleared together with displays
     * when the page order changes.
     */
    private final Map<Integer, DataDisplay.State> states = new HashMap<>();
    /**
     * Maps pager position to page number. It starts empty, so the pager shows no pages until
     * onResume takes the order from the controller.
     */
    private int[] pageOrder = new int[0];

    private TextView startButton;
    private TextView pauseButton;
    private View backButton;
    private View helpButton;
    private View settingsButton;
    private View freezeButton;
    private View historyButton;
    private TextView pedal0ValueView;
    private TextView pedal1ValueView;
    private TextView pedal2ValueView;
    private View prevButton;
    private View nextButton;

    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private final ArrayList<Bundle> pedalingCache = new ArrayList<>();

    private PedalingController controller;

    /**
     * The trainer goes into the arguments because getItem reads it back from there each time it
     * builds a page.
     */
    public static PedalingMainFragment newInstance(Trainer trainer) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.TRAINER, trainer);
        PedalingMainFragment fragment = new PedalingMainFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only chart pages receive the log; other displays in the map are skipped.
     */
    public void showLog(String title, String log) {
        for (DataDisplay display: displays.values()) {
            if (display instanceof PedalingChartFragment) {
                PedalingChartFragment chartFragment = (PedalingChartFragment) display;
                chartFragment.showLog(title, log);
            }
        }
    }

    /**
     * Called by the controller, so the started flag follows the controller's state rather than
     * button presses. History, settings and help are hidden while a run is active, and the freeze
     * button takes the history button's slot.
     */
    public void onAnalysisStarted() {
        started = true;
        startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        startButton.setText(R.string.button_end);
        pauseButton.setVisibility(View.VISIBLE);
        setHelpVisible(false);
        setHistoryVisible(false);
        setSettingsVisible(false);
    }

    public void onAnalysisStopped() {
        started = false;
        startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        startButton.setText(R.string.button_start);
        pauseButton.setVisibility(View.GONE);
        setHistoryVisible(true);
        setSettingsVisible(true);
        setHelpVisible(true);
    }

    /**
     * While paused, the history button replaces the freeze button; onAnalysisResumed swaps them
     * back.
     */
    public void onAnalysisPaused() {
        paused = true;
        pauseButton.setText(R.string.button_resume);
        setHistoryVisible(true);
    }

    public void onAnalysisResumed() {
        paused = false;
        pauseButton.setText(R.string.button_pause);
        setHistoryVisible(false);
    }

    /**
     * Clears the cached summaries first, then lets every created page clear its own data.
     */
    public void reset() {
        resetData();
        for (DataDisplay display: displays.values()) {
            if (display != null) {
                display.reset();
            }
        }
    }

    /**
     * Appends the bundle and drops the oldest once more than CACHE_SIZE are held. For example,
     * after bundles A, B, C, D the cache is B, C, D. The full bundle is still passed to every
     * display page, not just the cached ones.
     */
    public void onDataReceived(Bundle data) {
        pedalingCache.add(data);

        if (pedalingCache.size() > CACHE_SIZE) {
            pedalingCache.remove(0);
        }

        displayData();

        for (DataDisplay dataDisplay: displays.values()) {
            if (dataDisplay != null) {
                dataDisplay.displayData(data);
            }
        }
    }

    /**
     * Replaces the summaries with the given bundles. Because each one goes through onDataReceived,
     * only the last three stay in the summary slots, while every bundle is passed to the display
     * pages in order.
     */
    public void showData(Bundle... bundles) {
        resetData();
        for (Bundle b : bundles) {
            onDataReceived(b);
        }
    }

    public void setPrevButtonEnabled(boolean enabled) {
        if (prevButton != null) {
            prevButton.setEnabled(enabled);
        }
    }

    public void setNextButtonEnabled(boolean enabled) {
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
    }

    /**
     * Prev and next buttons only appear in freeze mode. unfreeze makes them INVISIBLE rather than
     * GONE, so the layout keeps their space.
     */
    public void freeze() {
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        ((ImageView) freezeButton).setImageResource(R.drawable.v3_pedaling_freeze_active);
    }

    public void unfreeze() {
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        ((ImageView) freezeButton).setImageResource(R.drawable.v3_pedaling_freeze_inactive);
    }

    public void updateTime() {
        for (PedalingDataDisplay dataDisplay: displays.values()) {
            dataDisplay.updateTime();
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.v3_fragment_pedaling_main,
                container,
                false
        );

        pager = view.findViewById(R.id.pager);

        startButton = view.findViewById(R.id.start_stop_button);
        pauseButton = view.findViewById(R.id.toggle_button);
        backButton = view.findViewById(R.id.back_button);
        helpButton = view.findViewById(R.id.help_button);
        settingsButton = view.findViewById(R.id.settings_button);
        freezeButton = view.findViewById(R.id.freeze_button);
        historyButton = view.findViewById(R.id.history_button);

        pedal0ValueView = view.findViewById(R.id.pedal0_value);
        pedal1ValueView = view.findViewById(R.id.pedal1_value);
        pedal2ValueView = view.findViewById(R.id.pedal2_value);

        prevButton = view.findViewById(R.id.prev_button);
        nextButton = view.findViewById(R.id.next_button);

        return view;
    }

    /**
     * The controller is optional. Any context that does not implement PedalingController leaves it
     * null, and every click handler then does nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PedalingController) {
            controller = (PedalingController) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The state exists only after onSaveInstanceState has run for an earlier instance of this
        // fragment.
        Bundle state = StateFragment.getState(this);
        if (state != null) {
            // ids of the pages whose display state is saved
            int[] pageKeys = new int[] {7, 8, 9};
            for (int pageKey: pageKeys) {
                String stateKey = String.format(Keys.NTH_STATE, pageKey);
                // A page with no saved entry gets a null state here.
                states.put(pageKey, state.getParcelable(stateKey));
            }
            started = state.getBoolean(Keys.STARTED);
            paused = state.getBoolean(Keys.PAUSED);

            // Restored cache entries refill the summary slots on the next displayData call in
            // onResume.
            ArrayList<Bundle> cache = state.getParcelableArrayList(Keys.PEDALING_CACHE);
            if (cache != null) {
                pedalingCache.addAll(cache);
            }
        }

        // The adapter uses the child fragment manager so the page fragments are owned by this
        // fragment.
        adapter = new PedalingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        // The freeze look is taken from the controller, not from local state, so it matches the
        // controller after recreation.
        if (controller != null && controller.isFreezed()) {
            freeze();
        } else {
            unfreeze();
        }

        TipManager.getInstance().showTipWithIndex(15, getActivity());
    }

    /**
     * Listeners are attached here and the button looks are rebuilt from the started and paused
     * flags, which onActivityCreated may have restored.
     */
    @Override
    public void onStart() {
        super.onStart();

        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        freezeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        if (started) {
            Resources resources = getResources();
            startButton.setBackgroundColor(ResourcesCompat.getColor(
                    resources,
                    R.color.met_red,
                    null
            ));
            startButton.setText(resources.getString(R.string.button_end));
            pauseButton.setVisibility(View.VISIBLE);
        }

        if (paused) {
            pauseButton.setText(R.string.button_resume);
        }

        // During a paused run, history is shown and freeze hidden, the same result as
        // onAnalysisPaused.
        if (started) {
            setHelpVisible(false);
            setHistoryVisible(paused);
            setSettingsVisible(false);
        } else {
            setHistoryVisible(true);
            setSettingsVisible(true);
            setHelpVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaints the summary slots from the cache, which may have been restored or filled while
        // the view was not shown.
        displayData();

        if (controller != null) {
            final int[] newPageOrder = controller.getPageOrder();
            // The pages are rebuilt only when the controller's order differs. The rebuild is
            // posted to the main looper so it runs after the current lifecycle callback returns.
            if (!Arrays.equals(newPageOrder, pageOrder)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // Old displays and saved states are dropped because their keys belong
                            // to the previous layout. getItemPosition then returns POSITION_NONE,
                            // which makes notifyDataSetChanged recreate every page.
                            displays.clear();
                            states.clear();
                            pageOrder = newPageOrder;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();
        state.putBoolean(Keys.STARTED, started);
        state.putBoolean(Keys.PAUSED, paused);
        state.putParcelableArrayList(Keys.PEDALING_CACHE, pedalingCache);
        // Each live page stores its extracted state under a key made from its page number, e.g.
        // page 8 under the NTH_STATE key formatted with 8.
        for (Map.Entry<Integer, PedalingDataDisplay> entry: displays.entrySet()) {
            int tabNo = entry.getKey();
            DataDisplay display = entry.getValue();
            DataDisplay.State displayState = display.extractState();
            String stateKey = String.format(Keys.NTH_STATE, tabNo);
            state.putParcelable(stateKey, displayState);
        }
        // The bundle is kept through StateFragment rather than outState, and onActivityCreated
        // reads it back with StateFragment.getState.
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View view) {
        // Start/stop and pause/resume send one of two events depending on the current flags. The
        // flags themselves change only when the controller calls back.
        switch (view.getId()) {
            case R.id.start_stop_button:
                if (controller != null) {
                    Bundle event = started
                            ? PedalingController.Events.make(PedalingController.Events.STOP_PRESSED)
                            : PedalingController.Events.make(PedalingController.Events.START_PRESSED);
                    controller.handleEvent(event);
                }
                break;
            case R.id.toggle_button:
                if (controller != null) {
                    Bundle event = paused
                            ? PedalingController.Events.make(PedalingController.Events.RESUME_PRESSED)
                            : PedalingController.Events.make(PedalingController.Events.PAUSE_PRESSED);
                    controller.handleEvent(event);
                }
                break;
            case R.id.settings_button:
                if (controller != null) {
                    Bundle setupPedalingEvent = PedalingController.Events.make(PedalingController.Events.SETTINGS);
                    controller.handleEvent(setupPedalingEvent);
                }
                break;
            case R.id.help_button:
                if (controller != null) {
                    Bundle helpEvent = PedalingController.Events.make(PedalingController.Events.HELP_REQUESTED);
                    controller.handleEvent(helpEvent);
                }
                break;
            case R.id.freeze_button:
                toggleFreezeMode();
                break;
            case R.id.back_button:
                if (controller != null) {
                    Bundle event = PedalingController.Events.make(PedalingController.Events.BACK);
                    controller.handleEvent(event);
                }
                break;
            case R.id.prev_button:
                if (controller != null) {
                    Bundle event = PedalingController.Events.make(PedalingController.Events.PREV_PRESSED);
                    controller.handleEvent(event);
                }
                break;
            case R.id.next_button:
                if (controller != null) {
                    Bundle event = PedalingController.Events.make(PedalingController.Events.NEXT_PRESSED);
                    controller.handleEvent(event);
                }
                break;
            case R.id.history_button:
                openFilteredHistory();
                break;
            default:
                break;
        }
    }

    /**
     * Pages are addressed by page number through pageOrder, so the same page keeps its display and
     * state wherever it sits in the order.
     */
    private class PedalingPagerAdapter extends FragmentStatePagerAdapter {

        public PedalingPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // getItem runs only when the fragment manager has no saved fragment for this position.
            // The display is created lazily and cached in displays.
            int pageNo = pageOrder[position];
            PedalingDataDisplay display;
            if (displays.get(pageNo) == null) {
                Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
                switch (pageNo) {
                    // Pages 7 and 8 are both chart pages, created with first argument 0 and 1
                    // respectively.
                    case 7:
                        display = PedalingChartFragment.newInstance(
                                0,
                                trainer
                        );
                        displays.put(pageNo, display);
                        break;
                    case 8:
                        display = PedalingChartFragment.newInstance(
                                1,
                                trainer
                        );
                        displays.put(pageNo, display);
                        break;
                    case 9:
                        // Kilometres are the default unless the controller supplies parameters
                        // with its own distance units.
                        int units = Constants.DistanceUnits.KILOMETERS;
                        if (controller != null) {
                            Parameters parameters = controller.getParameters();
                            if (parameters != null) {
                                units = parameters.getDistanceUnits();
                            }
                        }
                        display = PedalingInstantDataFragment.newInstance(trainer, units);
                        displays.put(pageNo, display);
                        break;
                }
            }

            // A state saved before recreation, or before a page-order change, is applied to the
            // new display.
            DataDisplay.State state = states.get(pageNo);
            if (state != null) {
                displays.get(pageNo).restoreState(state);
            }

            return (Fragment) displays.get(pageNo);
        }

        @Override
        public int getCount() {
            return pageOrder.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int pageNo = pageOrder[position];
            // The superclass may return a fragment restored by the fragment manager without
            // calling getItem. Storing it here keeps displays pointing at the fragment actually on
            // screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            displays.put(pageNo, (PedalingDataDisplay) fragment);

            if (states != null) {
                DataDisplay.State state = states.get(pageNo);
                displays.get(pageNo).restoreState(state);
            }

            return fragment;
        }

        /**
         * Always POSITION_NONE, so every notifyDataSetChanged discards and rebuilds all pages; the
         * reorder in onResume depends on this.
         */
        @Override
        public int getItemPosition(Object object) {
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Cache index i goes to summary view i, so pedal0 shows the oldest kept bundle and pedal2 the
     * newest. Slots with no cached bundle keep their current text. The isAdded check avoids using
     * resources when the fragment is not attached.
     */
    private void displayData() {
        if (isAdded()) {
            for (int i = 0; i < CACHE_SIZE; i++) {
                if (i < pedalingCache.size()) {
                    Bundle pedalingData = pedalingCache.get(i);
                    String summary = getSummary(pedalingData);
                    if (i == 0) {
                        pedal0ValueView.setText(summary);
                    } else if (i == 1) {
                        pedal1ValueView.setText(summary);
                    } else {
                        pedal2ValueView.setText(summary);
                    }
                }
            }
        }
    }

    /**
     * Formats as average power, watt unit, newline, cadence, rpm unit. With "#.#", an average
     * power of 182.46 becomes 182.5 and 182.0 becomes 182. A null bundle gives the no-value
     * string.
     */
    private String getSummary(Bundle data) {
        if (data == null) {
            return getString(R.string.no_value);
        } else {
            double avgPower = data.getDouble(PedalingAnalysisManager.Keys.AVG_POWER);
            int cadence = data.getInt(PedalingAnalysisManager.Keys.CADENCE);
            return decimalFormat.format(avgPower) + " "
                    + getString(R.string.unit_watt) + '\n'
                    + cadence + " "
                    + getString(R.string.unit_rpm);
        }
    }

    /**
     * The cache is cleared even when detached, but the text views are reset only when the fragment
     * is added.
     */
    private void resetData() {
        pedalingCache.clear();
        if (isAdded()) {
            pedal0ValueView.setText(R.string.no_value);
            pedal1ValueView.setText(R.string.no_value);
            pedal2ValueView.setText(R.string.no_value);
        }
    }

    /**
     * Decides freeze versus unfreeze from the controller's state instead of the icon. The icon
     * changes only when freeze() or unfreeze() is called.
     */
    private void toggleFreezeMode() {
        if (controller != null) {
            if (controller.isFreezed()) {
                Bundle request = PedalingController.Events.make(PedalingController.Events.UNFREEZE_PRESSED);
                controller.handleEvent(request);
            } else {
                Bundle request = PedalingController.Events.make(PedalingController.Events.FREEZE_PRESSED);
                controller.handleEvent(request);
            }
        }
    }

    private void openFilteredHistory() {
        if (controller != null) {
            Bundle event = PedalingController.Events.make(PedalingController.Events.OPEN_FILTERED_HISTORY);
            controller.handleEvent(event);
        }
    }

    /**
     * History and freeze share one slot: exactly one of them is visible. The other is made
     * INVISIBLE, so the slot keeps its size.
     */
    private void setHistoryVisible(boolean visible) {
        if (visible) {
            freezeButton.setVisibility(View.INVISIBLE);
            historyButton.setVisibility(View.VISIBLE);
        } else {
            historyButton.setVisibility(View.INVISIBLE);
            freezeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings and help use GONE rather than INVISIBLE, so their space is released while a run is
     * active.
     */
    private void setSettingsVisible(boolean visible) {
        if (visible) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }
    }

    private void setHelpVisible(boolean visible) {
        if (visible) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
    }
}
