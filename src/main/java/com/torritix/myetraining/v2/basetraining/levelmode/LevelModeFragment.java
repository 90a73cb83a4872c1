/*
 * Runs the level-mode training screen. It shows a ViewPager of data-display fragments along with
 * start/stop, pause/resume, back, music and help buttons. When the attaching context implements
 * BaseTrainingController, that controller supplies the parameters, trainer, template and page
 * order, and every button press is sent to it as an event Bundle. The controller calls back
 * through the BaseTrainingMode methods, which set the started and paused flags and restyle the
 * buttons. A map of displays keyed by page type is shared by the adapter, the page listener and
 * the data, reset and save paths, and the flags and per-page states are saved through
 * StateFragment.
 */
package com.torritix.myetraining.v2.basetraining.levelmode;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.AggregateDataFragment;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.BaseTrainingMode;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.basetraining.InstantDataFragment;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.tips.TipManager;

import java.util.HashMap;
import java.util.Map;

public class LevelModeFragment extends Fragment
		implements BaseTrainingMode, View.OnClickListener {
    
    /**
     * Both the argument key and the state keys below are built by a creator bound to
     * AggregateDataFragment's class rather than this one.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AggregateDataFragment.class);
    
    private static class Arguments {
        
        public static final String USER_ID = KEY_CREATOR.argument("USER_ID");
        
    }
    
    private static class Keys {
        
        public static final String DISPLAY_STATES = KEY_CREATOR.key("DISPLAY_STATES");
        
        public static final String STARTED = KEY_CREATOR.key("STARTED");
        
        public static final String PAUSED = KEY_CREATOR.key("PAUSED");
        
    }
    
    /**
     * Stays null unless the attaching context implements BaseTrainingController; onClick and the
     * adapter setup in onActivityCreated check it before use.
     */
    private BaseTrainingController container;
    /**
     * Set only by the controller callbacks and by restored state; onClick reads both flags to
     * decide which event to send.
     */
    private boolean started;
    private boolean paused;
    
    private ViewPager pager;
    private TextView startButton;
    private TextView toggleButton;
    private View backButton;
    private View musicButton;
    private View helpButton;
    
    private PagerAdapter adapter;
    
    /**
     * Restored display states indexed by pager position, waiting to be applied as each page is
     * instantiated.
     */
    private Parcelable[] states;
    
    /**
     * Keyed by page type, not by position, so two positions with the same type in pageOrder would
     * share one entry; getItem creates entries and instantiateItem overwrites them with the live
     * fragment.
     */
    private final Map<Integer, BaseTrainingDataDisplay> displays = new HashMap<>();
    
    private Parameters parameters;
    
    /**
     * Maps pager position to page type; for example {1, 2, 0} puts the aggregate display at
     * position 0, the instant display at 1 and the custom display at 2, following getItem. It
     * starts empty so getCount is zero until onActivityCreated loads it.
     */
    private int[] pageOrder = new int[0];
    
    /**
     * Tells the display of the newly selected page that it is about to appear at that position.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int position) {
            int pageType = pageOrder[position];
            DataDisplay display = displays.get(pageType);
            if (display instanceof BaseTrainingDataDisplay) {
                ((BaseTrainingDataDisplay)display).willAppearAtPosition(position);
            }
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
    };
    
    /**
     * The user id is stored in the arguments, but nothing in this class reads it back.
     */
    public static LevelModeFragment newInstance(long userId) {
        Bundle arguments = new Bundle();
        arguments.putLong(Arguments.USER_ID, userId);
        LevelModeFragment fragment = new LevelModeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public void onTrainingDataReceived(Bundle data) {
        // Data that arrives before start or while paused is dropped, not buffered; null entries
        // left by a cleared cache are skipped.
        if (started && !paused) {
            for (DataDisplay display : displays.values()) {
                if (display != null) {
                    display.displayData(data);
                }
            }
        }
    }
    
    @Override
    public void onTrainingStarted() {
        // onStart repeats this restyling after recreation, based on the restored flag.
        started = true;
        
        startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
        startButton.setText(R.string.button_end);
        toggleButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrainingStopped() {
        started = false;
        
        startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
        startButton.setText(R.string.button_start);
        // Hiding the toggle also hides pause/resume once training has ended; the paused flag
        // itself is left as it was.
        toggleButton.setVisibility(View.GONE);
    }

    @Override
    public void onTrainingPaused() {
        // Only the label changes here; the toggle's visibility follows start and stop.
        paused = true;
        toggleButton.setText(R.string.button_resume);
    }

    @Override
    public void onTrainingResumed() {
        paused = false;
        toggleButton.setText(R.string.button_pause);
    }
    
    @Override
    public void reset() {
        for (DataDisplay display : displays.values()) {
            if (display != null) {
                display.reset();
            }
        }
    }
    
    
    /**
     * Drops the cached displays, reloads the page order and notifies the pager adapter so that
     * it destroys and re-adds the fragments based on the new configuration.
     */
    @Override
    public void onCustomDisplayConfigurationChanged() {
        // With no controller, both the cache and the page order are left unchanged.
        if (container != null) {
            displays.clear();
            pageOrder = container.getPageOrder();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshTrainerAdjustmentBar() {
        // The pager is null until onCreateView runs. Calling willAppearAtPosition again for the
        // current page reuses the page-selection hook so the visible display can redraw its
        // adjustment bar.
        if (pager != null) {
            int position = pager.getCurrentItem();
            int pageType = pageOrder[position];
            DataDisplay display = displays.get(pageType);
            if (display instanceof BaseTrainingDataDisplay) {
                ((BaseTrainingDataDisplay)display).willAppearAtPosition(position);
            }
        }
    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        // HashMap iteration order is unspecified, so any cached display may supply the margin; the
        // result is 0 when nothing has been created yet.
        if (!displays.isEmpty()) {
            return displays.values().iterator().next().getTrainerSettingsButtonTabletRightMargin();
        }
        return 0;
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    
        if (activity instanceof BaseTrainingController) {
            container = (BaseTrainingController) activity;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        // Holds the bundle written by onSaveInstanceState; it is null on a first launch.
        Bundle state = StateFragment.getState(this);
        if (container != null) {
            parameters = container.getParameters();
            pageOrder = container.getPageOrder();
            // The pager comes from onCreateView, which runs before onActivityCreated, so the
            // adapter can be attached here.
            adapter = new PagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
            
            // The flags are restored before onStart runs, so onStart can restyle the buttons to
            // match.
            if (state != null) {
                started = state.getBoolean(Keys.STARTED);
                paused = state.getBoolean(Keys.PAUSED);
                
                // instantiateItem applies each saved display state once, to the page at its position.
                states = state.getParcelableArray(Keys.DISPLAY_STATES);
            }
        }
    
        TipManager.getInstance().showTipWithIndex(2, getActivity());

        // Shows a message when a Bluetooth belt, or a Bluetooth or BTLE trainer, is configured
        // while Utils reports GPS as disabled. The dialog goes on the child fragment manager and
        // is tagged with its class name.
        if (parameters != null &&
                (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
                        || parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                        || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
                && !Utils.getInstance(getContext()).isGpsEnabled()) {
            String message = getString(R.string.message_location_may_be_needed);
            DialogFragment dialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
            dialog.show(getChildFragmentManager(), dialog.getClass().getName());
        }
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view itself.
        View view = inflater.inflate(R.layout.v2_fragment_base_training, container, false);
        
        pager = (ViewPager) view.findViewById(R.id.training_pager);
        startButton = (TextView) view.findViewById(R.id.start_stop_button);
        toggleButton = (TextView) view.findViewById(R.id.toggle_button);
        backButton = view.findViewById(R.id.back_button);
        musicButton = view.findViewById(R.id.music_button);
        helpButton = view.findViewById(R.id.help_button);
        
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Listeners are attached on each start; only the page listener is removed in onStop.
        startButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        pager.addOnPageChangeListener(pageChangeListener);
        
        // These checks only switch to the started or paused look; otherwise the layout's default
        // look stays.
        if (started) {
            Resources r = getResources();
            startButton.setBackgroundColor(r.getColor(R.color.met_red));
            startButton.setText(r.getString(R.string.button_end));
            toggleButton.setVisibility(View.VISIBLE);
        }
        if (paused) {
            toggleButton.setText(R.string.button_resume);
        }
    }
    
    @Override
    public void onStop() {
        pager.removeOnPageChangeListener(pageChangeListener);
        
        super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State goes to StateFragment rather than into outState, and onActivityCreated reads it
        // back from there.
        super.onSaveInstanceState(outState);
        
        Bundle bundle = new Bundle();
        
        bundle.putBoolean(Keys.STARTED, started);
        bundle.putBoolean(Keys.PAUSED, paused);
        
        // There is one slot per page position, and a slot stays null when its display is null.
        Parcelable[] states = new Parcelable[pageOrder.length];
        // For example, with pageOrder {1, 2} and only type 2 cached, the result is {null, state of
        // type 2}.
        for (int i = 0; i < pageOrder.length; i++) {
            DataDisplay display = displays.get(pageOrder[i]);
            if (display != null) {
                states[i] = display.extractState();
            }
        }
        
        bundle.putParcelableArray(Keys.DISPLAY_STATES, states);
        
        StateFragment.saveState(bundle, this);
    }
    
    @Override
    public void onClick(View v) {
        // Every button becomes a controller event; when there is no controller, the click is
        // ignored.
        switch (v.getId()) {
            case R.id.back_button: {
                if (container != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            }
            case R.id.help_button: {
                if (container != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            }
            case R.id.music_button: {
                if (container != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.MUSIC_BUTTON_PRESSED);
                    container.handleEvent(event);
                }
                break;
            }
            case R.id.start_stop_button: {
                if (container != null) {
                    Bundle event;
                    // The event is chosen from the current flag, and the flag changes only when
                    // the controller later calls onTrainingStarted or onTrainingStopped.
                    if (!started) {
                        event = BaseTrainingController.Events.make(BaseTrainingController.Events.START_BUTTON_PRESSED);
                    } else {
                        event = BaseTrainingController.Events.make(BaseTrainingController.Events.STOP_BUTTON_PRESSED);
                    }
                    container.handleEvent(event);
                }
                break;
            }
            case R.id.toggle_button: {
                if (container != null) {
                    // Like start/stop, this only requests the change; the label updates when
                    // onTrainingPaused or onTrainingResumed is called.
                    if (paused) {
                        Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_RESUMED);
                        container.handleEvent(event);
                    } else {
                        Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_PAUSED);
                        container.handleEvent(event);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Builds and tracks the page fragments, keeping the shared displays map pointing at the live
     * instances.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }
    
        @Override
        public Fragment getItem(int position) {
            // A cached display for this page type is reused. Otherwise type 1 creates an aggregate
            // display, type 2 an instant display and type 0 a custom display; other types create
            // nothing.
            int pageType = pageOrder[position];
            if (displays.get(pageType) == null) {
                Trainer trainer = null;
                if (container != null) {
                    trainer = container.getTrainer();
                }
                Logging.verbose("Type of display: " + pageType);
                switch (pageType) {
                    case 1: {
                        displays.put(pageType, AggregateDataFragment.newInstance(
                                parameters, trainer, 1, -1));
                        break;
                    }
                    case 2: {
                        displays.put(pageType, InstantDataFragment.newInstance(
                                parameters, trainer, 1, -1));
                        break;
                    }
                    case 0: {
                        // The custom page reads the template and fresh parameters directly from
                        // the controller, using the template index and field types to configure
                        // the display.
                        TrainingTemplate template = container.getTrainingTemplate();
                        Parameters parameters = container.getParameters();
                        
                        int customDisplayIdentifier = template.getTemplateIndex();
                        int[] columns = template.getFieldTypes();
                        displays.put(pageType, CustomDisplayFragment.Factory.INSTANCE
                                .newInstance(customDisplayIdentifier, columns, parameters));
                        break;
                    }
                }
            }
            
            return (Fragment)(displays.get(pageType));
        }
    
        @Override
        public int getCount() {
            return pageOrder.length;
        }
    
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int pageType = pageOrder[position];
            // The superclass may hand back a fragment it restored itself instead of calling
            // getItem. Storing it here keeps the map pointing at the fragment that is actually
            // shown, and the cast requires every page fragment to implement
            // BaseTrainingDataDisplay.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            displays.put(pageType, (BaseTrainingDataDisplay) fragment);
            // Guards against a saved array shorter than the current page order. Clearing the slot
            // after use stops a later re-instantiation from applying an old state again.
            if (states != null && position < states.length && states[position] != null) {
                displays.get(pageType).restoreState((DataDisplay.State) states[position]);
                states[position] = null;
            }
            return fragment;
        }
    
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // rebuild all pages, which onCustomDisplayConfigurationChanged relies on after it
            // reloads the page order.
            return POSITION_NONE;
        }
    }
    
}
