/*
 * Drives the profile main screen. It fills a header with the user's name, total distance and
 * picture, and turns taps on its buttons into event bundles for a ProfileController. Below a
 * horizontal three-item selector it swaps in a child fragment for history, purchases or the group
 * view. The controller comes from the hosting context in onAttach and stays null if that context
 * does not implement ProfileController; every controller-dependent step is then skipped. The
 * chosen section lives in currentSection, is saved through StateFragment and restored in
 * onActivityCreated, where the matching child is shown; the fragment also answers the history and
 * purchases children's data requests by forwarding them to the controller.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v3.profile.ProfileGroupFragment;
import com.torritix.myetraining.v3.profile.ProfileHistoryFragment;
import com.torritix.myetraining.v3.profile.ProfilePurchasesFragment;
import com.torritix.myetraining.v3.tips.TipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProfileMainFragment extends Fragment implements View.OnClickListener,
        ProfileHistoryFragment.DataSource, ProfilePurchasesFragment.DataSource {
    /**
     * One optional fraction digit and no trailing zero, so 12.0 formats as "12" and 12.345 as
     * "12.3".
     */
    private final DecimalFormat _1digitFormat = new DecimalFormat("#.#");
    private RecyclerView selector;
    private ImageView profileImageView;
    private TextView distanceView;
    private TextView usernameView;
    private ProfileController controller;
    private View gpsButton;
    private View badgeButton;
    private View logoutButton;
    private View backButton;
    private View helpButton;
    private View socialButton;
    private View statsButton;
    private View qrCodeButton;
    private View progressOverlay;
    private SelectorAdapter selectorAdapter;

    /**
     * Defaults to history; this is the value onSaveInstanceState stores and the one the selector
     * paints as active.
     */
    private int currentSection = Section.HISTORY;

    /**
     * Factory that puts the parameters in the arguments bundle. refreshTotalDistance and
     * populateTopItem read that bundle without a null check, so instances should be created here.
     */
    public static ProfileMainFragment newInstance(Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, parameters);
        ProfileMainFragment fragment = new ProfileMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the distance label from the controller's total, taken as meters: 12345 becomes
     * 12.345 km and shows as "12.3 km". When the parameters ask for miles, the value goes through
     * Converters and is labeled in miles. distanceView must already be set by onCreateView.
     */
    public void refreshTotalDistance() {
        if (controller != null) {
            double total = controller.getTotalDistance();
            double totalKm = total / 1000.0d;
            String units = getString(R.string.unit_km);

            Bundle arguments = getArguments();
            Parameters parameters = arguments.getParcelable(Arguments.PARAMETERS);
            if (parameters != null) {
                if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    totalKm = Converters.convertKilometersToMiles(totalKm);
                    units = getString(R.string.unit_miles);
                }
            }

            final String finalTXT = _1digitFormat.format(totalKm) + " " + units;
            distanceView.setText(finalTXT);
        }
    }

    /**
     * Asks whichever child sits in the content slot to reload. All three children share one tag,
     * so at most one of these lookups finds a fragment and the others get null.
     */
    public void refresh() {
        {
            ProfileHistoryFragment historyFragment = getContent(ProfileHistoryFragment.class);
            if (historyFragment != null) {
                historyFragment.refresh();
            }
        }

        {
            ProfilePurchasesFragment purchasesFragment = getContent(ProfilePurchasesFragment.class);
            if (purchasesFragment != null) {
                purchasesFragment.refresh();
            }
        }
        {
            ProfileGroupFragment purchasesFragment = getContent(ProfileGroupFragment.class);
            if (purchasesFragment != null) {
                purchasesFragment.refresh();
            }
        }
    }

    /**
     * Exceptions, such as the overlay still being null before onCreateView, are printed and
     * swallowed instead of reaching the caller.
     */
    public void showProgress() {
        try {
            progressOverlay.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same guard as showProgress; GONE also frees the overlay's layout space.
     */
    public void hideProgress() {
        try {
            progressOverlay.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ProfileController leaves controller null, and the
        // handlers below check for that.
        if (context instanceof ProfileController) {
            this.controller = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks views up here; click listeners are attached later by populateTopItem on every
        // onStart.
        View view = inflater.inflate(R.layout.v2_fragment_profile_main, container, false);

        progressOverlay = view.findViewById(R.id.progress_overlay);
        profileImageView = view.findViewById(R.id.profile_image);
        gpsButton = view.findViewById(R.id.gps_button);
        statsButton = view.findViewById(R.id.stats_button);
        badgeButton = view.findViewById(R.id.badge_button);
        socialButton = view.findViewById(R.id.social_button);
        usernameView = view.findViewById(R.id.name_view);
        distanceView = view.findViewById(R.id.distance_view);
        logoutButton = view.findViewById(R.id.logout_button);
        backButton = view.findViewById(R.id.back_button);
        helpButton = view.findViewById(R.id.help_button);
        qrCodeButton = view.findViewById(R.id.qr_code_button);
        selector = view.findViewById(R.id.segmented_control);

        configureSelector();

        // Before the first layout pass the selector's width is 0, so any bind that runs earlier
        // gives each item its own title width. Rebinding once after layout lets
        // calculateOptimalWidth use the real width. The flag stops later layout passes from
        // rebinding, since the listener is never removed.
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean configuredAtLeastOnce = false;
            @Override
            public void onGlobalLayout() {
                if (!configuredAtLeastOnce) {
                    configuredAtLeastOnce = true;
                    if (selectorAdapter != null) {
                        selectorAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is read from StateFragment rather than savedInstanceState, matching
        // onSaveInstanceState. When nothing was stored, currentSection keeps its HISTORY default.
        Bundle state = StateFragment.getState(this);
        if (state != null) {
            currentSection = state.getInt(Keys.CURRENT_SECTION);
        }

        TipManager.getInstance().showTipWithIndex(13, getActivity());

        // Puts a fresh child for the current section into the content slot, replacing any child
        // the fragment manager restored; values outside the three sections fall back to history.
        switch (currentSection) {
            case Section.GRUPPO:
                showGruppo();
                break;

            case Section.HISTORY:
                showHistory();
                break;

            case Section.TRANSACTIONS:
                showTransactions();
                break;

            default:
                showHistory();
                break;
        }
    }

    /**
     * Runs on every start, so the header picks up user or distance changes made while the screen
     * was stopped, and the selector scrolls its active item into view.
     */
    @Override
    public void onStart() {
        super.onStart();
        populateTopItem();
        makeActiveButtonVisible();
    }

    /**
     * The section goes into a separate bundle handed to StateFragment, not into outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        bundle.putInt(Keys.CURRENT_SECTION, currentSection);
        StateFragment.saveState(bundle, this);
    }

    private void configureSelector() {
        selectorAdapter = new SelectorAdapter();
        // A horizontal list lets the three items scroll when their titles do not fit the width.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        selector.setLayoutManager(layoutManager);
        SelectorItemDecoration itemDecoration = new SelectorItemDecoration();
        selector.addItemDecoration(itemDecoration);
        selector.setAdapter(selectorAdapter);
    }

    /**
     * The scroll target is the section's position in the adapter's list, not the section value
     * itself.
     */
    private void makeActiveButtonVisible() {
        int index = selectorAdapter.getIndexForSection(currentSection);
        selector.scrollToPosition(index);
    }

    /**
     * Ignored when the fragment is not added, because the child fragment manager and getString
     * need an attached fragment. Rebinding every item moves the red highlight before the content
     * is replaced. Tapping the active item still replaces its child with a new instance.
     */
    private void changeSection(int newSection) {
        if (!isAdded()) {
            return;
        }
        currentSection = newSection;

        selectorAdapter.notifyDataSetChanged();

        switch (newSection) {
            case Section.GRUPPO:
                showGruppo();
                break;

            case Section.HISTORY:
                showHistory();
                break;

            case Section.TRANSACTIONS:
                showTransactions();
                break;

            default:
                showHistory();
                break;
        }
    }

    /**
     * Each show method builds a new child and hands it to changeContent, so switching sections
     * drops the previous child and its state.
     */
    private void showTransactions() {
        ProfilePurchasesFragment purchasesFragment = ProfilePurchasesFragment.newInstance();
        changeContent(purchasesFragment);
    }

    private void showHistory() {
        ProfileHistoryFragment historyFragment = ProfileHistoryFragment.newInstance();
        changeContent(historyFragment);
    }

    private void showGruppo() {
        ProfileGroupFragment historyFragment = ProfileGroupFragment.newInstance();
        changeContent(historyFragment);
    }

    /**
     * Fills the header from the controller: an empty name when there is no user, the distance by
     * the same rules as refreshTotalDistance, and the picture when a path is stored. Listeners are
     * attached even when controller is null; only statsButton is null-checked.
     */
    private void populateTopItem() {
        if (controller != null) {
            User user = controller.getCurrentUser();
            if (user != null) {
                usernameView.setText(user.getFullName());
            } else {
                usernameView.setText("");
            }
            double total = controller.getTotalDistance();
            double totalKm = total / 1000.0d;
            String units = getString(R.string.unit_km);

            Bundle arguments = getArguments();
            Parameters parameters = arguments.getParcelable(Arguments.PARAMETERS);
            if (parameters != null) {
                if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    totalKm = Converters.convertKilometersToMiles(totalKm);
                    units = getString(R.string.unit_miles);
                }
            }

            final String finalTXT = _1digitFormat.format(totalKm) + " " + units;
            distanceView.setText(finalTXT);
            // The stored path becomes a content URI through FileProvider with this app's
            // authority. A path outside the provider's configured roots makes getUriForFile throw;
            // that or any loader failure is printed and the picture is not loaded.
            if (user != null && !TextUtils.isEmpty(user.getPicturePath())) {
                File file = new File(user.getPicturePath());
                try {
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.torritix.myetraining.provider", file);

                    // The image is cached in memory and on disk, and RoundedBitmapDisplayer draws
                    // it with a 100-pixel corner radius.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(100))
                            .build();

                    ImageLoader.getInstance().displayImage(uri.toString(), profileImageView, options);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        profileImageView.setOnClickListener(this);
        if (statsButton != null) {
            statsButton.setOnClickListener(this);
        }
        gpsButton.setOnClickListener(this);
        badgeButton.setOnClickListener(this);
        socialButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
    }

    /**
     * Returns the content-tagged child only when it has the requested type. A missing child or
     * another section's child yields null, since isInstance is false for null.
     */
    private<T> T getContent(Class<T> classToCheck) {
        T retVal = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(Tags.CONTENT);
        if (classToCheck.isInstance(fragment)) {
            retVal = classToCheck.cast(fragment);
        }
        return retVal;
    }

    /**
     * Replacing under one tag keeps a single content child, which getContent relies on. commit
     * throws IllegalStateException once state has been saved; that is printed and the switch is
     * dropped.
     */
    private void changeContent(Fragment newFragment) {
        FragmentManager fm = getChildFragmentManager();
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, newFragment, Tags.CONTENT);
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps each header control's id to one ProfileController event and sends the bundle built by
     * Events.make. With no controller, or an id not listed here, a tap does nothing.
     */
    @Override
    public void onClick(View v) {
        Bundle e;

        switch (v.getId()) {
            case R.id.back_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.BACK);
                    controller.handleEvent(e);
                }

                break;

            case R.id.badge_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.BADGE_LIST_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.gps_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.GPS_MAPS_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.help_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.HELP_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.logout_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.LOGOUT);
                    controller.handleEvent(e);
                }
                break;

            case R.id.profile_image:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.USER_DATA_CHANGE_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.qr_code_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.OPEN_QR_CODE);
                    controller.handleEvent(e);
                }
                break;

            case R.id.social_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.SOCIAL_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.stats_button:
                if (controller != null) {
                    e = ProfileController.Events.make(ProfileController.Events.STATS_REQUESTED);
                    controller.handleEvent(e);
                }
                break;
        }

    }

    /**
     * Null when the fragment was created without arguments.
     */
    @Override
    public Parameters getParameters() {
        Parameters retVal = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            retVal = arguments.getParcelable(Arguments.PARAMETERS);
        }
        return retVal;
    }

    /**
     * Without a controller the child gets a new empty list instead of null.
     */
    @Override
    public List<HistoryRecord> getHistory() {
        return controller != null ? controller.getHistory() : new ArrayList<>();
    }

    /**
     * Paging is passed on as an event; nothing is loaded here.
     */
    @Override
    public void onNewPageRequested() {
        if (controller != null) {
            Bundle e = ProfileController.Events.make(ProfileController.Events.HISTORY_NEW_PAGE_REQUESTED);
            controller.handleEvent(e);
        }
    }

    @Override
    public List<WsTransaction> getTransactions() {
        return controller != null ? controller.getTransactions() : new ArrayList<>();
    }

    /**
     * Keeps the title view so bind can set its text, size and width without looking it up again.
     */
    public static class SelectorHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        public SelectorHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title_view);
        }
    }

    /**
     * Splits the gap between neighbours as 0.5 dp on each side, with none at the outer edges. The
     * pixel value is truncated to int: at density 2 each side gets 1 px, at density 1 it gets 0
     * and the items touch.
     */
    private class SelectorItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemPosition = selector.getChildAdapterPosition(view);
            // add space between items but not to the edges
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (itemPosition == 0) {
                outRect.left = 0;
            } else {
                outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
            }

            if (itemPosition == selectorAdapter.getItemCount() - 1) {
                outRect.right = 0;
            } else {
                outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
            }
        }
    }

    /**
     * The item order must match the titles array in calculateOptimalWidth, because a section's
     * list index picks its measured title there.
     */
    private class SelectorAdapter extends RecyclerView.Adapter<SelectorHolder> {
        private static final float TEXT_SIZE_SP = 14.0f;
        private final List<Integer> sections;

        public SelectorAdapter() {
            sections = new ArrayList<>();
            sections.add(Section.HISTORY);
            sections.add(Section.TRANSACTIONS);
            sections.add(Section.GRUPPO);
        }

        /**
         * Linear search that stops at the first match and returns -1 when the section is absent.
         * The Integer unboxes for ==, so values are compared by number.
         */
        public int getIndexForSection(int section) {
            int index = -1;

            for (int cnt = 0; cnt < sections.size() && index < 0; ++cnt) {
                if (sections.get(cnt) == section) {
                    index = cnt;
                }
            }

            return index;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SelectorHolder holder, int position) {
            bind(holder, sections.get(position));
        }

        @NonNull
        @Override
        public SelectorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item root's XML layout parameters are not applied;
            // the title width is set explicitly in bind.
            View view = View.inflate(getContext(), R.layout.v3_tile_video_selector_item, null);
            return new SelectorHolder(view);
        }

        /**
         * When the three measured titles together reach or exceed the selector width, each item
         * gets its own title width and the row scrolls; otherwise the width is split in thirds.
         * Example: titles of 300, 320 and 350 px in a 1080 px selector sum to 970, so each item is
         * 360 px; in a 900 px selector each keeps its own width.
         */
        private float calculateOptimalWidth(int selectedIndex) {
            float totalWidth = 0.0f;
            // Titles are measured in upper case, while bind sets the strings as they are.
            String[] titles = new String[3];
            titles[0] = getString(R.string.history).toUpperCase();
            titles[1] = getString(R.string.my_purchases).toUpperCase();
            titles[2] = getString(R.string.elite_gruppo).toUpperCase();

            for (int cnt = 0; cnt < titles.length; ++cnt) {
                totalWidth += getSizeForSectionTitle(titles[cnt]);
            }

            float availableWidth = selector.getWidth();
            if (totalWidth >= availableWidth) {
                return getSizeForSectionTitle(titles[selectedIndex]);
            } else {
                return availableWidth / 3;
            }
        }

        /**
         * The width is the text measured at 14 sp in the cached OpenSans-Regular typeface, plus 8
         * dp on each side; at density 2 the padding adds 32 px. Any throwable while measuring
         * yields a fixed 200 px.
         */
        private float getSizeForSectionTitle(String title) {
            float retVal = 0.0f;

            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float padding = 8.0f;

                float actualPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, metrics);
                float actualFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, metrics);
                Typeface tf = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext());

                Paint paint = new Paint();
                paint.setTextSize(actualFontSize);
                paint.setTypeface(tf);
                retVal = paint.measureText(title, 0, title.length()) + (actualPadding * 2);
            } catch (Throwable error) {
                retVal = 200.0f;
            }

            return retVal;
        }

        /**
         * Sets the title and paints the item red when it is the current section, dark grey
         * otherwise. The width comes from calculateOptimalWidth rounded up, so 359.2 px becomes
         * 360 px. The text size is set to the same 14 sp used for measuring, so the text fits the
         * measured width.
         */
        private void bind(SelectorHolder holder, final int section) {
            String title = null;

            switch (section) {
                case Section.HISTORY:
                    title = getString(R.string.history);
                    break;
                case Section.TRANSACTIONS:
                    title = getString(R.string.my_purchases);
                    break;
                case Section.GRUPPO:
                    title = getString(R.string.elite_gruppo);
                    break;
            }

            holder.titleView.setText(title);
            Resources resources = getResources();
            int unselectedColor = ResourcesCompat.getColor(resources, R.color.met_dark_grey, null);
            int selectedColor = ResourcesCompat.getColor(resources, R.color.met_red, null);
            int selectedBackgroundColor = section == currentSection ? selectedColor : unselectedColor;
            holder.itemView.setBackgroundColor(selectedBackgroundColor);
            int width = (int) Math.ceil(calculateOptimalWidth(getIndexForSection(section)));
            ViewGroup.LayoutParams params = holder.titleView.getLayoutParams();
            params.width = width;
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            holder.titleView.setLayoutParams(params);

            // The section is captured at each bind, so a recycled holder switches to the section
            // it was last bound to.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSection(section);
                }
            });
        }
    }

    /**
     * These values are what the selector and saved state use, and HISTORY is the fallback in every
     * switch.
     */
    private static class Section {
        public static final int NONE = -1;
        public static final int HISTORY = 0;
        public static final int TRANSACTIONS = 1;
        public static final int GRUPPO = 2;
    }

    private static class Tags {
        public static final String CONTENT = KEY_CREATOR.tag("CONTENT");
    }

    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    private static class Keys {
        public static final String CURRENT_SECTION = KEY_CREATOR.key("CURRENT_SECTION");
    }

    /**
     * Declared after the nested classes that read it. Those classes are initialized on first use,
     * and reading this field initializes the outer class first, so it is always set when they need
     * it.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProfileMainFragment.class);
}
