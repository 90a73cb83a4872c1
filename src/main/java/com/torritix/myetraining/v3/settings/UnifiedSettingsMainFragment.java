/*
 * Runs a four-step settings wizard: a horizontal selector of section tiles, prev/next buttons, and
 * a child frame whose fragment is replaced for the chosen section. Tile taps, prev/next clicks,
 * goToSection and moveToSection all go through changeSection. It first asks the hosting
 * SettingsController whether profile data is dirty and, if so, passes the requested section to it
 * for confirmation instead of switching. currentSection drives the tile highlight, button
 * visibility and which child is shown, and it is saved with firstDisplay across recreation.
 */
package com.torritix.myetraining.v3.settings;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.settings.SettingsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnifiedSettingsMainFragment
        extends Fragment
implements View.OnClickListener {

    //region Static OBJECTS
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsMainFragment.class);
    //endregion

    //region CLASSES
    private static class Tags {
        /**
         * Tag under which each section's child fragment is added, so getContent can find it again.
         */
        static final String CONTENT = KEY_CREATOR.tag("CONTENT");
    }

    private static class Keys {
        /**
         * Saved-state key for firstDisplay, which keeps a recreated fragment from jumping back to
         * the first section.
         */
        static final String FIRST_DISPLAY = KEY_CREATOR.key("FIRST_DISPLAY");
        static final String CURRENT_SECTION = KEY_CREATOR.key("CURRENT_SECTION");
    }
    //endregion

    //region OBJECTS
    private View progressOverlay;
    private RecyclerView selector;
    /**
     * Built in configureSelector during onViewCreated; refreshSelector and makeActiveButtonVisible
     * dereference it without a null check, so they need the view to exist.
     */
    private SelectorAdapter selectorAdapter;
    private View backButton;
    private View prevButton;
    private View nextButton;
    /**
     * Set in onActivityCreated only when the activity implements SettingsController; otherwise it
     * stays null, and each use checks for that.
     */
    private SettingsController controller;

    /**
     * Holds a Sections value, which is also the tile's list position because the adapter lists
     * sections in the same order. Starts at 0, TRAINER.
     */
    private int currentSection;
    /**
     * True until the first section has been shown; persisted so a restored fragment does not
     * commit the first section again.
     */
    private boolean firstDisplay = true;
    //endregion

    //region STATIC METHODS
    public static UnifiedSettingsMainFragment newInstance() {
        Bundle arguments = new Bundle();
        UnifiedSettingsMainFragment fragment = new UnifiedSettingsMainFragment();
        fragment.setArguments(arguments);

        return fragment;
    }
    //endregion

    //region PUBLIC METHODS
    public <T> T getContent(Class<T> c) {
        // Returns null both when the frame holds no child and when the child is not a c, e.g.
        // asking for the general fragment while the trainer one is shown.
        Fragment f = getChildFragmentManager().findFragmentByTag(Tags.CONTENT);
        if (c.isInstance(f)) {
            return c.cast(f);
        } else {
            return null;
        }
    }

    public void showProgress() {
        // The overlay is null before onCreateView, so calls made then are ignored.
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    public void goToSection(int section) {
        // Unlike moveToSection, this runs even for the section already shown, which replaces its
        // child with a fresh instance.
        changeSection(section);
    }

    public void refreshSelector() {
        // Rebinds every tile, re-reading the highlight and the missing-fields subtitles from the
        // controller.
        selectorAdapter.notifyDataSetChanged();
    }

    public void moveToSection(int section) {
        // Skips negative values and the section already shown; any other value, including one
        // outside Sections, reaches changeSection.
        if (section >= 0 && section != currentSection) {
            changeSection(section);
        }
    }
    //endregion

    //region LIFECYCLE OVERRIDES
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks views up here; the selector gets its adapter in onViewCreated.
        View root = inflater.inflate(R.layout.v3_fragment_unified_settings_main, container, false);

        backButton = root.findViewById(R.id.back_button);
        selector = (RecyclerView) root.findViewById(R.id.selector_recycler);
        progressOverlay = root.findViewById(R.id.progress_overlay);
        prevButton = root.findViewById(R.id.prev_button);
        nextButton = root.findViewById(R.id.next_button);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        configureSelector();
        // On recreation the child FragmentManager restores the shown child itself, so nothing new
        // is committed once firstDisplay is false.
        if (savedInstanceState != null) {
            firstDisplay = savedInstanceState.getBoolean(Keys.FIRST_DISPLAY);
            currentSection = savedInstanceState.getInt(Keys.CURRENT_SECTION, currentSection);
        }
        if (firstDisplay) {
            firstDisplay = false;
            // This runs before onActivityCreated sets controller, so the first switch skips the
            // dirty-profile check.
            changeSection(Sections.TRAINER);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // With any other host, back events, dirty checks and missing-field subtitles do nothing.
        if (activity instanceof SettingsController) {
            controller = (SettingsController) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        // Scrolls the selector so the tile for the current or restored section is on screen.
        makeActiveButtonVisible();
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(Keys.FIRST_DISPLAY, firstDisplay);
        outState.putInt(Keys.CURRENT_SECTION, currentSection);
    }
    //endregion

    //region INTERFACE View.OnClickListener
    @Override
    public void onClick(View source) {
        int id = source.getId();
        if (id == R.id.back_button) {
            if (controller != null) {
                // Back is left to the controller as a BACK event; without a controller the click
                // does nothing.
                Bundle backEvent = SettingsController.Events.make(SettingsController.Events.BACK);
                controller.handleEvent(backEvent);
            }
        } else if (id == R.id.prev_button) {
            // Steps one section back; TRAINER has no case, so a click there changes nothing.
            switch(currentSection) {
                case Sections.PERSONAL_DATA:
                    goToSection(Sections.TRAINER);
                    break;
                case Sections.TRAINING_DATA:
                    goToSection(Sections.PERSONAL_DATA);
                    break;
                case Sections.GENERAL:
                    goToSection(Sections.TRAINING_DATA);
                    break;
            }
            // Posted to the UI thread's queue so the scroll runs after this handler returns. If
            // the switch was deferred for confirmation, currentSection is unchanged and the same
            // tile stays in view.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    makeActiveButtonVisible();
                }
            });
        } else if (id == R.id.next_button) {
            // Steps one section forward; GENERAL, the last one, has no case.
            switch (currentSection) {
                case Sections.TRAINER:
                    goToSection(Sections.PERSONAL_DATA);
                    break;
                case Sections.PERSONAL_DATA:
                    goToSection(Sections.TRAINING_DATA);
                    break;
                case Sections.TRAINING_DATA:
                    goToSection(Sections.GENERAL);
                    break;
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    makeActiveButtonVisible();
                }
            });
        }
    }
    //endregion

    //region PRIVATE METHODS
    private void makeActiveButtonVisible() {
        // The tile index equals the section value here because the adapter lists sections in
        // Sections order.
        int index = selectorAdapter.getIndexForSection(currentSection);
        selector.scrollToPosition(index);
    }

    private void changeContent(Fragment newFragment) {
        FragmentManager fm = this.getChildFragmentManager();
        try {
            FragmentTransaction ft = fm.beginTransaction();
            // replace removes the previous child in content_frame and adds the new one under the
            // CONTENT tag that getContent searches for.
            ft.replace(R.id.content_frame, newFragment, Tags.CONTENT)
                    .commit();
        } catch (Exception e) {
            // A failed commit, such as one made after state was saved, is printed and dropped, and
            // the previous child stays shown.
            e.printStackTrace();
        }
    }

    private void configureSelector() {
        selectorAdapter = new SelectorAdapter();
        // Horizontal and not reversed, so position 0, TRAINER, is the leftmost tile.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL,
                false);
        selector.setLayoutManager(llm);
        selector.addItemDecoration(new SelectorItemDecoration());
        selector.setAdapter(selectorAdapter);
    }

    private void changeSection(int section) {
        // With unsaved profile data nothing changes here: a PROFILE_DIRTY_ASK_CONFIRM event
        // carrying the target section under VALUE goes to the controller, and the current section,
        // buttons and child stay as they are.
        if (controller != null && controller.isProfileDataDirty()) {
            Bundle focusEvent = SettingsController.Events.make(SettingsController.Events.PROFILE_DIRTY_ASK_CONFIRM);
            focusEvent.putInt(SettingsController.Keys.VALUE, section);
            controller.handleEvent(focusEvent);
            return;
        }
        // Set before notifying so the rebind paints the new tile red.
        currentSection = section;
        // Guards calls made before configureSelector has run.
        if (selectorAdapter != null) {
            selectorAdapter.notifyDataSetChanged();
        }
        Fragment newFragment;
        // Each known section gets a fresh fragment. prev is hidden on the first section and next
        // on the last, and both show in between. The null checks cover calls made before
        // onCreateView.
        switch (currentSection) {
            case Sections.TRAINER:
                newFragment = UnifiedSettingsTrainerFragment.newInstance();
                if (prevButton != null) {
                    prevButton.setVisibility(View.INVISIBLE);
                }
                if (nextButton != null) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                break;
            case Sections.PERSONAL_DATA:
                newFragment = UnifiedSettingsProfileFragment.newInstance();
                if (prevButton != null) {
                    prevButton.setVisibility(View.VISIBLE);
                }
                if (nextButton != null) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                break;
            case Sections.TRAINING_DATA:
                newFragment = UnifiedSettingsTrainingFragment.newInstance();
                if (prevButton != null) {
                    prevButton.setVisibility(View.VISIBLE);
                }
                if (nextButton != null) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                break;
            case Sections.GENERAL:
                newFragment = UnifiedSettingsGeneralFragment.newInstance();
                if (prevButton != null) {
                    prevButton.setVisibility(View.VISIBLE);
                }
                if (nextButton != null) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // An unknown section number shows an empty Fragment and leaves both buttons as
                // they were.
                newFragment = new Fragment();
        }
        changeContent(newFragment);
    }
    //endregion

    //region CLASSES
    private static class Sections {
        /**
         * These values must match the adapter's list order and titles; onBindViewHolder compares
         * raw positions with them.
         */
        static final int TRAINER = 0;
        static final int PERSONAL_DATA = 1;
        static final int TRAINING_DATA = 2;
        static final int GENERAL = 3;
    }

    static class SelectorHolder
            extends RecyclerView.ViewHolder {
        /**
         * Tile title and the optional missing-fields message below it.
         */
        private TextView titleView, subtitleView;

        SelectorHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            subtitleView = itemView.findViewById(R.id.subtitle_view);
        }
    }

    /**
     * Non-static because it reads currentSection and controller and calls getString and
     * changeSection, so it can only be built once the fragment is attached.
     */
    private class SelectorAdapter
            extends RecyclerView.Adapter<SelectorHolder> {

        /**
         * titles[i] labels sections.get(i); both are filled with four entries in the same order.
         */
        private final String[] titles;
        private final List<Integer> sections;

        SelectorAdapter() {
            sections = new ArrayList<>();
            titles = new String[]{
                    getString(R.string.settings_trainer_title).toUpperCase(),
                    getString(R.string.settings_profile_title).toUpperCase(),
                    getString(R.string.settings_training_title).toUpperCase(),
                    getString(R.string.settings_general_title).toUpperCase()
            };
            sections.add(Sections.TRAINER);
            sections.add(Sections.PERSONAL_DATA);
            sections.add(Sections.TRAINING_DATA);
            sections.add(Sections.GENERAL);
        }

        int getIndexForSection(int section) {
            // Linear search stopping at the first match; returns -1 when the section is not
            // listed. E.g. TRAINING_DATA, 2, yields index 2.
            int o = -1;
            for (int i = 0; i < sections.size() && o < 0; i++) {
                int currentSection = sections.get(i);
                if (currentSection == section) {
                    o = i;
                }
            }
            return o;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public void onBindViewHolder(SelectorHolder holder, int position) {
            bind(holder, position);

            Map<String, Boolean> firstAccess = null;
            if (controller != null) {
                firstAccess = controller.isFirstAccessComplete();
            }
            // With no controller or no map, the subtitle keeps whatever state the recycled view
            // already had.
            if (firstAccess != null) {
                boolean weight = firstAccess.get("weight");
                boolean country = firstAccess.get("country");
                boolean dateOfBirth = firstAccess.get("birthDate");
                // The message marks PERSONAL_DATA when birth date or country is incomplete and
                // TRAINING_DATA when weight is incomplete, and every other tile hides it. E.g.
                // with weight false and country and birthDate true, only position 2 shows it.
                if (!dateOfBirth || !country) {
                    if (position != Sections.PERSONAL_DATA) {
                        if (!weight && position == Sections.TRAINING_DATA) {
                            holder.subtitleView.setText(R.string.message_missing_fields);
                            holder.subtitleView.setVisibility(View.VISIBLE);
                        } else {
                            holder.subtitleView.setText(null);
                            holder.subtitleView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.subtitleView.setText(R.string.message_missing_fields);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!weight && position == Sections.TRAINING_DATA) {
                        holder.subtitleView.setText(R.string.message_missing_fields);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        holder.subtitleView.setText(null);
                        holder.subtitleView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public SelectorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so bind sets the title width itself.
            View v = View.inflate(getContext(), R.layout.v3_tile_video_selector_item, null);
            return new SelectorHolder(v);
        }

        private float calculateOptimalWidth(int position) {
            float currentTotal = 0.0f;
            for (String title : titles) {
                currentTotal += getSizeForSectionTitle(title);
            }
            // If the natural widths do not fit, each tile keeps its measured width and the list
            // scrolls; otherwise the width is shared evenly, e.g. 1080 px over four titles gives
            // 270 px each. Before layout the width is 0, so natural widths are used.
            if (currentTotal >= selector.getWidth()) {
                return getSizeForSectionTitle(titles[position]);
            } else {
                return selector.getWidth() * 1.0f / titles.length;
            }
        }

        private float getSizeForSectionTitle(String sectionTitle) {
            float result;
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // 25 dp of padding goes on each side of the measured text.
                float padding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        25,
                        metrics
                );
                // Text is measured at 16 sp in the cached OpenSans-Regular face. E.g. at density 2
                // the padding is 50 px, so a 120 px title gives 220 px.
                float textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        16,
                        metrics
                );
                Typeface tf = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext());
                Paint textPaint = new Paint();
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(tf);
                result = padding + textPaint.measureText(sectionTitle, 0, sectionTitle.length());
                result += padding;
            } catch (Throwable th) {
                // Any failure while measuring falls back to a fixed 200 px.
                result = 200.0f;
                th.printStackTrace();
            }
            return result;
        }

        private void bind(SelectorHolder holder, int position) {
            final int section = sections.get(position);
            String title = titles[position];
            holder.titleView.setText(title);
            Resources r = getResources();
            int background = ResourcesCompat.getColor(r, R.color.met_dark_grey, null);
            // The current section's tile is red and the others dark grey.
            if (section == currentSection) {
                background = ResourcesCompat.getColor(r, R.color.met_red, null);
            }
            holder.itemView.setBackgroundColor(background);
            int currentIndex = getIndexForSection(section);
            float optimalWidth = calculateOptimalWidth(currentIndex);
            // The width goes to the title view, rounded, e.g. 269.6 becomes 270 px.
            int actualWidth = Math.round(optimalWidth);
            ViewGroup.LayoutParams llp = holder.titleView.getLayoutParams();
            llp.width = actualWidth;
            holder.titleView.setLayoutParams(llp);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes through changeSection, so a dirty profile sends the confirmation event
                    // instead of switching.
                    changeSection(section);
                }
            });
        }
    }

    private class SelectorItemDecoration
            extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Adds a 0.5 dp gap on each inner edge, and none on the outer edges of the first and
            // last tiles.
            int position = selector.getChildAdapterPosition(view);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (position == 0) {
                outRect.left = 0;
            } else {
                // The int cast truncates: 0.5 dp is 0 px at density 1 and 1 px at density 2, so
                // neighbouring tiles sit twice that apart.
                outRect.left = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        0.5f,
                        metrics
                );
            }
            if (position == selectorAdapter.getItemCount() - 1) {
                outRect.right = 0;
            } else {
                outRect.right = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        0.5f,
                        metrics
                );
            }
        }
    }
    //endregion
}
