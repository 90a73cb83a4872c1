/*
 * Shows the user's training programs and program folders as a grid, with a horizontal strip of six
 * program-type tabs above it, and turns every tap and swipe into an event bundle sent to the
 * hosting BaseTrainingController. The controller is taken from the host context in onAttach and
 * supplies the program list, segments, parameters and current filter type. The program grid is fed
 * by ProgramAdapter and the tab strip by SelectorAdapter. A swipe marks a cell's position as an
 * edit or delete cell, which swaps its layout until it is cancelled or the list is refreshed.
 * Deleting a folder goes through a confirm dialog whose result comes back in
 * onConfirmDialogClosed. The fragment can run at top level or in folder-content mode, which hides
 * the tabs, search, help and add buttons and shows the folder name instead.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.gui.ProgramView;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the single click listener for the header buttons and as the receiver of confirm-dialog
 * results, so all header and dialog input passes through this class before reaching the
 * controller.
 */
public class ProgramListFragment extends Fragment implements View.OnClickListener, SettingsDialogFactory.ConfirmDialogCallbacks {
    /**
     * Builds the keys used by the nested Arguments and Tags holders, so the argument key and
     * dialog tag come from this class's KeyCreator rather than being literal strings.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProgramListFragment.class);

    /**
     * Set only when the host context implements BaseTrainingController; it stays null otherwise,
     * and most event paths check for null before using it.
     */
    private BaseTrainingController controller;
    private View addButton, backButton, progress, helpButton;
    private RecyclerView recycler, selector;
    private ProgramAdapter adapter;
    private SelectorAdapter selectorAdapter;
    private TextView titleView;
    private ImageView searchButton;

    /**
     * Creates the top-level variant, which shows the type selector and the search, help and add
     * buttons.
     */
    public static ProgramListFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag is stored in the arguments bundle and read back in onCreateView and hideProgress,
     * so the mode survives fragment re-creation. Passing true gives the folder-content variant.
     */
    public static ProgramListFragment newInstance(boolean showingFolderContent) {

        Bundle args = new Bundle();
        args.putBoolean(Arguments.SHOWING_FOLDER_CONTENT, showingFolderContent);
        ProgramListFragment fragment = new ProgramListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the first item whose id equals programId with a linear scan that stops once a match is
     * found; null entries are skipped. If nothing matches, the position stays -1, and itemRemoved
     * ignores it because it only accepts indexes inside the list.
     */
    public void onProgramDeleted(long programId) {
        if (adapter != null) {
            int itemPosition = -1;
            for (int index = 0; index < adapter.items.size() && itemPosition < 0; index++) {
                Program candidateToDelete = adapter.items.get(index);
                if (candidateToDelete != null) {
                    if (candidateToDelete.getId() == programId) {
                        itemPosition = index;
                    }
                }
            }
            adapter.itemRemoved(itemPosition);
        }
    }

    /**
     * Reloads the programs from the controller through the adapter, which also clears every edit
     * and delete mark. It then rebinds the tabs so the highlighted tab follows the controller's
     * current program type.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
        if (selectorAdapter != null) {
            selectorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as refresh(), but the caller supplies the list instead of the adapter asking the
     * controller for it.
     */
    public void refresh(List<Program> programs) {
        if (adapter != null) {
            adapter.refresh(programs);
        }
        if (selectorAdapter != null) {
            selectorAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The views are fields that stay null until onCreateView has run, so a call before that throws
     * and the exception is swallowed, leaving the screen unchanged.
     */
    public void showProgress() {
        try {
            searchButton.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Restores the header buttons only in top-level mode. In folder-content mode they go back to
     * GONE, which matches what onCreateView set, so hiding the spinner never brings back buttons
     * that mode hides.
     */
    public void hideProgress() {
        try {
            progress.setVisibility(View.INVISIBLE);
            Bundle bundle = getArguments();
            if (bundle == null || !bundle.getBoolean(Arguments.SHOWING_FOLDER_CONTENT)) {
                searchButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves controller null, and the fragment
        // then shows an empty list because refresh() does nothing without it.
        if (context instanceof BaseTrainingController) {
            controller = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.v2_fragment_program_list, container, false);
        // The adapters are created before configureRecycler and configureSelector run, because
        // both methods attach them to their RecyclerViews.
        adapter = new ProgramAdapter();
        recycler = result.findViewById(R.id.program_recycler);
        selectorAdapter = new SelectorAdapter();
        selector = result.findViewById(R.id.selector);
        addButton = result.findViewById(R.id.add_button);
        searchButton = result.findViewById(R.id.search_button);
        backButton = result.findViewById(R.id.back_button);
        progress = result.findViewById(R.id.progress);
        titleView = result.findViewById(R.id.title_view);
        helpButton = result.findViewById(R.id.help_button);

        configureRecycler();
        configureSelector();
        Bundle bundle = getArguments();
        // Folder-content mode removes all type filtering and creation controls and titles the
        // screen with the controller's current folder name. If there is no controller, the
        // layout's default title stays.
        if (bundle != null && bundle.getBoolean(Arguments.SHOWING_FOLDER_CONTENT)) {
            selector.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            if (controller != null) {
                String folderName = controller.getCurrentFolderName();
                titleView.setText(folderName);
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set on every start. Setting them again replaces the previous listener
        // rather than adding a second one.
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        // If the controller reports it is aligning when the view comes back, the spinner is shown
        // again so the header reflects work still in progress.
        if (controller != null && controller.isAligning()) {
            showProgress();
        }
        // Runs after the listeners are set so the tab for the controller's current program type is
        // scrolled into view each time the fragment starts.
        makeActiveButtonVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from the controller, which also resets any cells left in
        // edit or delete state.
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener that configureRecycler added from the swipe touch listener,
        // so it is not left attached to the discarded view.
        recycler.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onConfirmDialogClosed(boolean ok, String tag, Bundle extra) {
        if (ok) {
            String folderName = extra.getString("folder");
            if ("folder_confirm_warning".equals(tag)) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_DELETE_FOLDER_REQUESTED);
                bundle.putString(BaseTrainingController.Keys.VALUE, folderName);
                controller.handleEvent(bundle);
            }
        }
    }

    private void configureRecycler() {
        // The column count comes from an integer resource, so it can differ between screen
        // configurations. The same value is passed to the decoration so its column maths matches
        // the grid.
        int spanCount = getResources().getInteger(R.integer.programs_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recycler.setLayoutManager(layoutManager);
        CustomItemDecoration itemDecoration = new CustomItemDecoration(spanCount);
        recycler.addItemDecoration(itemDecoration);
        recycler.setAdapter(adapter);
        // The swipe listener asks these callbacks whether a cell may be swiped or collapsed and
        // reports finished swipes back through onDismiss.
        SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(
                recycler, new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                if (adapter == null) {
                    return false;
                }
                // Plain program and folder cells can be swiped; a cell already showing edit or
                // delete buttons cannot be swiped again. Positions outside the list are refused.
                if (position >= 0 && position < adapter.getItemCount()) {
                    return !adapter.isActionPosition(position);
                }
                return false;
            }

            @Override
            public boolean canCollapse(int position) {
                if (adapter == null) {
                    return false;
                }
                // Only cells that are already marked for edit or delete report that they can
                // collapse, which is the reverse of canDismiss.
                if (position >= 0 && position < adapter.getItemCount()) {
                    return adapter.isActionPosition(position);
                }
                return false;
            }

            @Override
            public void onDismiss(RecyclerView view, int[] reverseSortedPositions, int action) {
                if (adapter == null) {
                    return;
                }
                // Action 0 marks the position for delete and action 1 marks it for edit. Folder
                // items are skipped for the edit action, so folders can only be turned into delete
                // cells. Any other action value is ignored.
                for (int position : reverseSortedPositions) {
                    if (action == 0) {
                        adapter.showDeletePosition(position);
                    } else if (action == 1) {
                        if (adapter.items.get(position).getFolderModel() != null) {
                            continue;
                        }
                        adapter.showEditPosition(position);
                    }
                }
            }
        });

        // The same listener handles touches and, through its scroll listener, scroll state.
        recycler.setOnTouchListener(touchListener);
        recycler.addOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    public void onClick(View v) {
        // Each header button maps to one controller event; if there is no controller the click is
        // ignored.
        if (v.getId() == R.id.add_button) {
            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_ADD_REQUESTED);
            if (controller != null) {
                controller.handleEvent(bundle);
            }

        } else if (v.getId() == R.id.back_button) {
            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
            if (controller != null) {
                controller.handleEvent(bundle);
            }
        }
        if (v.getId() == R.id.search_button) {
            if (controller != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.SEARCH_REQUESTED);
                controller.handleEvent(bundle);
            }
        }
        if (v.getId() == R.id.help_button) {
            if (controller != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                controller.handleEvent(bundle);
            }
        }
    }

    private void configureSelector() {
        // The tabs scroll horizontally when their titles do not fit, which is the case
        // calculateOptimalWidth handles by sizing each tab to its own title.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        selector.setLayoutManager(llm);
        selector.addItemDecoration(new SelectorItemDecoration());
        selector.setAdapter(selectorAdapter);
    }

    /**
     * Only reports the new filter to the controller. The red highlight comes from
     * controller.getCurrentProgramType at bind time, so it moves only when the tabs are rebound,
     * for example through refresh.
     */
    private void changeSection(int section) {
        if (controller != null) {
            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_TYPE_FILTER_CHANGED);
            bundle.putInt(BaseTrainingController.Keys.VALUE, section);
            controller.handleEvent(bundle);
        }
    }

    /**
     * Without a controller, type 0 is assumed. The returned index is the tab's adapter position
     * because the tab list holds the types 0 to 5 in order.
     */
    private void makeActiveButtonVisible() {
        int programMode = controller != null ? controller.getCurrentProgramType() : 0;
        int position = selectorAdapter.getIndexForProgramType(programMode);
        selector.scrollToPosition(position);
    }

    public static class SelectorHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public SelectorHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
        }
    }

    /**
     * Leaves a half-dp gap on each inner side of every tab and none on the outer ends of the
     * strip. At density 2, each 0.5 dp side becomes 1 px, so two neighbouring tabs are 2 px apart.
     */
    private class SelectorItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = selector.getChildAdapterPosition(view);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (position == 0) {
                outRect.left = 0;
            } else {
                outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5F, dm);
            }
            if (position == selectorAdapter.getItemCount() - 1) {
                outRect.right = 0;
            } else {
                outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5F, dm);
            }
        }
    }

    /**
     * Holds the six program-type codes in display order. Their order must stay in step with the
     * title array in calculateOptimalWidth and the switch in bind.
     */
    private class SelectorAdapter extends RecyclerView.Adapter<SelectorHolder> {
        private final List<Integer> sections;

        public SelectorAdapter() {
            this.sections = new ArrayList<>();
            this.sections.add(0);
            this.sections.add(1);
            this.sections.add(2);
            this.sections.add(3);
            this.sections.add(4);
            this.sections.add(5);
        }

        /**
         * Returns the list index of the section, or -1 when it is absent. The boxed Integer is
         * unboxed for the comparison, so values are compared rather than references.
         */
        public int getIndexForSection(int section) {
            int index = -1;
            for (int i = 0; i < sections.size() && index < 0; i++) {
                if (sections.get(i) == section) {
                    index = i;
                }
            }
            return index;
        }

        /**
         * Gives the same answer as getIndexForSection, found through List.indexOf with an
         * autoboxed value.
         */
        public int getIndexForProgramType(int type) {
            return sections.indexOf(type);
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public void onBindViewHolder(SelectorHolder holder, int position) {
            int section = sections.get(position);
            bind(holder, section);
        }

        @Override
        public SelectorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.v2_tile_program_selector_item, null);
            return new SelectorHolder(view);
        }

        /**
         * Sums the measured widths of all six titles. If the sum is at least the strip's width,
         * each tab gets the width of its own title and the strip scrolls. Otherwise the strip
         * width is shared equally. Example: with a 900 px strip and titles summing to 700 px, each
         * tab is 900 / 6 = 150 px (integer division). Before layout the strip width is 0, so every
         * tab takes its own title width.
         */
        private float calculateOptimalWidth(int currentSection) {
            float width = 0;
            String powTimeTitle = (getString(R.string.power) + "/" + getString(R.string.time)).toUpperCase();
            String powDistTitle = (getString(R.string.power) + "/" + getString(R.string.distance)).toUpperCase();
            String slopeTimeTitle = (getString(R.string.slope) + "/" + getString(R.string.time)).toUpperCase();
            String slopeDistTitle = (getString(R.string.slope) + "/" + getString(R.string.distance)).toUpperCase();
            String elevationTitle = (getString(R.string.altimetry) + "/" + getString(R.string.distance)).toUpperCase();
            String ftpTitle = (getString(R.string.ftp) + "/" + getString(R.string.time)).toUpperCase();
            // The order here must match the section codes, because the result is indexed with the
            // list index of the section being bound.
            String[] sections = new String[]{
                    powTimeTitle,
                    powDistTitle,
                    slopeTimeTitle,
                    slopeDistTitle,
                    elevationTitle,
                    ftpTitle
            };
            for (String section : sections) {
                width += getSizeForSectionTitle(section);
            }
            if (width >= selector.getWidth()) {
                width = getSizeForSectionTitle(sections[currentSection]);
            } else {
                width = selector.getWidth() / sections.length;
            }
            return width;
        }

        /**
         * Measures the upper-cased title at 12 sp in the OpenSans typeface and adds 8 dp of
         * padding on each side. At density 2 a 100 px title becomes 100 + 16 + 16 = 132 px. Any
         * failure while loading the font or measuring is logged and gives a fixed 200 px.
         */
        private float getSizeForSectionTitle(String title) {
            float result;
            float fontSize;
            float padding;
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
                fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
                Typeface font = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext());
                Paint paint = new Paint();
                paint.setTextSize(fontSize);
                paint.setTypeface(font);
                result = paint.measureText(title, 0, title.length());
                result += padding * 2;
            } catch (Throwable error) {
                error.printStackTrace();
                result = 200;
            }
            return result;
        }

        /**
         * Sets the title for the section code, colours the tab red when it is the controller's
         * current program type and grey otherwise, sizes the title view, and routes a click to
         * changeSection. A code outside 0 to 5 leaves the title null.
         */
        private void bind(SelectorHolder holder, final int section) {
            String title = null;
            switch (section) {
                case 4:
                    title = (getString(R.string.altimetry) + "/" + getString(R.string.distance)).toUpperCase();
                    break;
                case 3:
                    title = (getString(R.string.slope) + "/" + getString(R.string.distance)).toUpperCase();
                    break;
                case 2:
                    title = (getString(R.string.slope) + "/" + getString(R.string.time)).toUpperCase();
                    break;
                case 0:
                    title = (getString(R.string.power) + "/" + getString(R.string.time)).toUpperCase();
                    break;
                case 1:
                    title = (getString(R.string.power) + "/" + getString(R.string.distance)).toUpperCase();
                    break;
                case 5:
                    title = (getString(R.string.ftp) + "/" + getString(R.string.time)).toUpperCase();
                    break;
            }
            holder.titleView.setText(title);
            Resources resources = getResources();
            int currentProgramType = controller != null ? controller.getCurrentProgramType() : 0;
            int defaultColor = ResourcesCompat.getColor(resources, R.color.met_dark_grey, null);
            int selectedColor = ResourcesCompat.getColor(resources, R.color.met_red, null);
            int color = currentProgramType == section ? selectedColor : defaultColor;
            holder.itemView.setBackgroundColor(color);
            // The width is recalculated on every bind from the strip's current width, so tabs
            // bound after layout can get a different width than tabs bound before it.
            int width = Math.round(calculateOptimalWidth(getIndexForSection(section)));
            ViewGroup.LayoutParams params = holder.titleView.getLayoutParams();
            params.width = width;
            holder.titleView.setLayoutParams(params);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSection(section);
                }
            });
        }
    }

    /**
     * Holds the list of programs and folders plus two lists of positions marked for edit or
     * delete. getItemViewType reads those marks to switch a cell's layout. The formatters and
     * builder are shared by all binds and are reused rather than created per cell.
     */
    private class ProgramAdapter extends RecyclerView.Adapter<ProgramViewHolder> {
        static final int CELL_TYPE_EDIT = 0;
        static final int CELL_TYPE_DELETE = 1;
        static final int CELL_TYPE_ITEM = 2;
        static final int CELL_TYPE_FOLDER = 3;
        /**
         * These lists store adapter positions, not program ids, so they must be shifted when an
         * item is removed and are cleared on every refresh.
         */
        private final ArrayList<Integer> editPositions, deletePositions;
        private final ArrayList<Program> items;
        private final DateFormat hhmmssFormat;
        /**
         * A single builder is reused by the value formatters. Each of them resets it with
         * setLength(0) and returns toString() before the next one runs.
         */
        private final StringBuilder sb;
        private final DecimalFormat oneDigitFormat, zeroDigitFormat;
        private final Calendar calendar;

        public ProgramAdapter() {
            this.editPositions = new ArrayList<>();
            this.deletePositions = new ArrayList<>();
            this.items = new ArrayList<>();
            // The calendar is in UTC, and bindItem gives the formatter the same zone. This way a
            // duration built from hour 0 is not shifted by the device's UTC offset.
            this.hhmmssFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            this.sb = new StringBuilder();
            // "#.#" keeps at most one decimal and drops a trailing zero: 87.26 prints as 87.3 and
            // 90.0 as 90. "#" prints whole numbers only.
            this.oneDigitFormat = new DecimalFormat("#.#");
            this.zeroDigitFormat = new DecimalFormat("#");
        }

        /**
         * Does nothing without a controller, so the list keeps its previous content in that case.
         */
        void refresh() {
            if (controller != null) {
                List<Program> programs = controller.getPrograms();
                refresh(programs);
            }
        }

        /**
         * Replaces the content with the given list and drops every edit and delete mark, because
         * the stored positions would no longer point at the same programs.
         */
        void refresh(List<Program> programs) {
            editPositions.clear();
            deletePositions.clear();
            items.clear();
            items.addAll(programs);
            notifyDataSetChanged();
        }

        boolean isActionPosition(int position) {
            return deletePositions.contains(position) || editPositions.contains(position);
        }

        /**
         * Position lists can hold duplicates, but contains() and remove() treat one entry as
         * enough, and the full rebind redraws the cell with its new layout.
         */
        void showEditPosition(int position) {
            editPositions.add(position);
            adapter.notifyDataSetChanged();
        }

        void showDeletePosition(int position) {
            deletePositions.add(position);
            adapter.notifyDataSetChanged();
        }

        /**
         * Removes the item and any marks at its index, then moves later marks down by one so they
         * still point at the same programs. Indexes outside the list, including the -1 from
         * onProgramDeleted, are ignored.
         */
        void itemRemoved(int index) {
            if (index >= 0 && index < items.size()) {
                items.remove(index);
                // The cast to Integer picks List.remove(Object), which removes the value. Without
                // it, remove(int) would delete the entry at that list slot.
                editPositions.remove((Integer) index);
                deletePositions.remove((Integer) index);
                shiftPositionsAfter(editPositions, index);
                shiftPositionsAfter(deletePositions, index);
                notifyDataSetChanged();
            }
        }

        /**
         * Example: marks [2, 5] with index 3 removed become [2, 4]. Marks before the index stay
         * unchanged.
         */
        private void shiftPositionsAfter(ArrayList<Integer> positions, int index) {
            for (int i = 0; i < positions.size(); i++) {
                int value = positions.get(i);
                if (value > index) {
                    positions.set(i, value - 1);
                }
            }
        }

        /**
         * Delete, edit and folder cells each have their own layout. Any other type, in practice
         * CELL_TYPE_ITEM, gets the full program tile.
         */
        @Override
        public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater;
            if (viewType == CELL_TYPE_DELETE) {
                inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.v2_tile_program_delete_item, parent, false);
                return new ProgramViewHolder(view, viewType);
            } else if (viewType == CELL_TYPE_EDIT) {
                inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.v2_tile_program_edit_item, parent, false);
                return new ProgramViewHolder(view, viewType);
            }
            View view;
            if (viewType == CELL_TYPE_FOLDER) {
                inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.v3_tile_program_folder_item, parent, false);
                return new ProgramViewHolder(view, viewType);
            }
            inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.v2_tile_program_item, parent, false);
            return new ProgramViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ProgramViewHolder holder, final int position) {
            final Program current = items.get(position);
            if (holder.viewType == CELL_TYPE_ITEM) {
                bindItem(holder, current);
            } else if (holder.viewType == CELL_TYPE_FOLDER) {
                bindFolder(holder, current);
            } else if (holder.viewType == CELL_TYPE_DELETE) {
                bindDelete(holder, position, current);
            } else if (holder.viewType == CELL_TYPE_EDIT) {
                bindEdit(holder, position, current);
            }
        }

        /**
         * Fills the program tile: the duration or distance, the work, average and maximum values
         * with titles that fit the mode, a click that sends PROGRAM_SELECTED with the program, and
         * the profile chart drawn from the controller's segments.
         */
        private void bindItem(ProgramViewHolder holder, final Program current) {
            holder.nameView.setText(current.getName());
            holder.dataView.setVisibility(View.VISIBLE);
            holder.programProfileView.setVisibility(View.VISIBLE);
            if (current.isTimeMode()) {
                // The calendar is lenient, so minutes above 59 roll over into hours. For 75.5
                // total minutes, MINUTE is 75 and SECOND is (0.5 × 60) = 30, which formats as
                // 01:15:30.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, (int) current.getTotalMinutes());
                calendar.set(Calendar.SECOND, (int) ((current.getTotalMinutes() % 1.0) * 60.0));
                hhmmssFormat.setTimeZone(calendar.getTimeZone());
                holder.durationView.setText(hhmmssFormat.format(calendar.getTime()));
            }
            // Distance is the sum of the segment distances read from the database on each bind,
            // divided by 1000 and shown with one decimal in the device locale. Example: 5000 +
            // 7500 gives 12.5 with the km unit. Miles are used only when the controller's
            // parameters say so.
            if (current.isDistanceMode()) {
                long programId = current.getId();
                ProgramHelper helper = ProgramHelper.getInstance(getContext());
                List<Program.Segment> segments = helper.getAllSegments(programId);
                int distance = 0;
                for (Program.Segment segment : segments) {
                    distance += segment.getDistance();
                }
                double distanceKm = distance / 1000.0;
                int distanceUnits = Constants.DistanceUnits.KILOMETERS;
                if (controller != null) {
                    Parameters params = controller.getParameters();
                    if (params != null) {
                        distanceUnits = params.getDistanceUnits();
                    }
                }
                StringBuilder distanceBuilder = new StringBuilder();
                if (distanceUnits == Constants.DistanceUnits.MILES) {
                    distanceBuilder.append(String.format(Locale.getDefault(), "%1$.1f", Converters.convertKilometersToMiles(distanceKm)));
                    distanceBuilder.append(getString(R.string.unit_miles));
                } else {
                    distanceBuilder.append(String.format(Locale.getDefault(), "%1$.1f", distanceKm));
                    distanceBuilder.append(getString(R.string.unit_km));
                }
                holder.durationView.setText(distanceBuilder.toString());
            }
            // The work text is always computed, but it is only left visible for programs that are
            // both time-based and power-based.
            String totalWorkText = getWorkValue(current);
            holder.totalWorkView.setText(totalWorkText);
            if (current.isFtpMode()) {
                holder.maxPowerTitleView.setText(R.string.max_percentage_short);
                holder.avgPowerTitleView.setText(R.string.average_percentage_short);
            } else if (current.isSlopeMode()) {
                holder.maxPowerTitleView.setText(R.string.max_slope);
                holder.avgPowerTitleView.setText(R.string.average_slope);
            } else {
                holder.maxPowerTitleView.setText(R.string.max_power);
                holder.avgPowerTitleView.setText(R.string.average_power);
            }
            // INVISIBLE rather than GONE keeps the work row's space, so tiles keep the same layout
            // whether or not work is shown.
            if ((current.isTimeMode()) && current.isPowerMode()) {
                holder.totalWorkTitleView.setVisibility(View.VISIBLE);
                holder.totalWorkView.setVisibility(View.VISIBLE);
            } else {
                holder.totalWorkTitleView.setVisibility(View.INVISIBLE);
                holder.totalWorkView.setVisibility(View.INVISIBLE);
            }
            if (current.isTimeMode()) {
                holder.durationTitleView.setText(R.string.time);
            } else {
                holder.durationTitleView.setText(R.string.distance);
            }
            // Power and FTP programs show power figures; FTP ones get a "%" suffix in the
            // formatters. Slope programs show slope figures. A program in none of these modes
            // leaves both value views untouched.
            if (current.isPowerMode() || current.isFtpMode()) {
                String avgPowerText = getAvgPowerValue(current);
                holder.avgPowerView.setText(avgPowerText);
            } else if (current.isSlopeMode()) {
                String avgSlopeText = getAverageSlopeValue(current);
                holder.avgPowerView.setText(avgSlopeText);
            }
            if (current.isPowerMode() || current.isFtpMode()) {
                String maxPowerText = getMaxPowerValue(current);
                holder.maxPowerView.setText(maxPowerText);
            } else if (current.isSlopeMode()) {
                String maxSlopeText = getMaxSlopeValue(current);
                holder.maxPowerView.setText(maxSlopeText);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_SELECTED);
                        bundle.putParcelable(BaseTrainingController.Keys.PROGRAM, current);
                        controller.handleEvent(bundle);
                    }
                }
            });
            // Without a controller the chart gets an empty list. Its segments come from the
            // controller, while the figures above query ProgramHelper and DatabaseFacade directly.
            List<Program.Segment> segments = new ArrayList<>();
            if (controller != null) {
                segments.addAll(controller.getSegments(current));
            }
            holder.programProfileView.setProgramType(current.getType());
            holder.programProfileView.displayProgram(segments);
        }

        /**
         * A folder cell shows only the folder's name, and a tap sends FOLDER_SELECTED with that
         * name as the value.
         */
        private void bindFolder(ProgramViewHolder holder, final Program program) {
            String folderName = program.getFolderModel().getName();
            holder.nameView.setText(folderName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.FOLDER_SELECTED);
                        bundle.putString(BaseTrainingController.Keys.VALUE, folderName);
                        controller.handleEvent(bundle);
                    }
                }
            });

        }

        /**
         * Formats the program's total work as a whole number followed by the joule unit. A null
         * program shows 0.
         */
        private String getWorkValue(Program program) {
            sb.setLength(0);
            int work = 0;
            if (program != null) {
                work = program.getTotalWork();
            }
            sb.append(zeroDigitFormat.format(work));
            sb.append(" ").append(getString(R.string.unit_joule));
            return sb.toString();
        }

        /**
         * Takes the largest segment power, starting from 0, so an empty or all-negative list shows
         * 0. Example: 150 and 220.6 give 221 after rounding, followed by " " and the watt unit, or
         * "%" for FTP programs. A null program queries id 0 and gets no suffix.
         */
        private String getMaxPowerValue(Program program) {
            long programId = 0;
            if (program != null) {
                programId = program.getId();
            }
            ProgramHelper helper = ProgramHelper.getInstance(getContext());
            List<Program.Segment> segments = helper.getAllSegments(programId);
            double maxPower = 0;
            for (int i = 0; i < segments.size(); i++) {
                Program.Segment segment = segments.get(i);
                maxPower = Math.max(maxPower, segment.getPower());
            }
            sb.setLength(0);
            sb.append(zeroDigitFormat.format(Math.round(maxPower)));
            if (program != null) {
                if (program.isFtpMode()) {
                    sb.append("%");
                } else {
                    sb.append(" ").append(getString(R.string.unit_watt));
                }
            }
            return sb.toString();
        }

        /**
         * Uses the database's average for the program, formatted with at most one decimal and a
         * "%" suffix for FTP or the watt unit otherwise.
         */
        private String getAvgPowerValue(Program program) {
            DatabaseFacade db = DatabaseFacade.getInstance(getContext());
            double avgPower = db.getAveragePower(program);
            sb.setLength(0);
            sb.append(oneDigitFormat.format(avgPower));
            if (program != null) {
                if (program.isFtpMode()) {
                    sb.append("%");
                } else {
                    sb.append(" ").append(getString(R.string.unit_watt));
                }
            }
            return sb.toString();
        }

        /**
         * Works like getMaxPowerValue but on slope, always with "%". Because it starts at 0, a
         * program with slopes of -2 and 4.4 shows 4%, and one with only downhill segments shows
         * 0%.
         */
        private String getMaxSlopeValue(Program program) {
            long programId = 0;
            if (program != null) {
                programId = program.getId();
            }
            ProgramHelper helper = ProgramHelper.getInstance(getContext());
            List<Program.Segment> segments = helper.getAllSegments(programId);
            double maxSlope = 0;
            for (int i = 0; i < segments.size(); i++) {
                Program.Segment segment = segments.get(i);
                maxSlope = Math.max(maxSlope, segment.getSlope());
            }
            sb.setLength(0);
            sb.append(zeroDigitFormat.format(Math.round(maxSlope)));
            sb.append("%");
            return sb.toString();
        }

        /**
         * Shows the database's average slope with at most one decimal and a "%" suffix.
         */
        private String getAverageSlopeValue(Program program) {
            DatabaseFacade db = DatabaseFacade.getInstance(getContext());
            double avgSlope = db.getAverageSlope(program);
            sb.setLength(0);
            sb.append(oneDigitFormat.format(avgSlope));
            sb.append("%");
            return sb.toString();
        }

        /**
         * Cancel drops the delete mark for the bound position and rebinds it as a normal cell.
         * Delete either asks the controller to delete a plain program or, for a folder, opens a
         * confirm dialog.
         */
        private void bindDelete(final ProgramViewHolder holder, final int position, final Program current) {
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rebind runs only if a mark was actually removed, so a repeated tap does
                    // nothing.
                    if (deletePositions.remove((Integer) position)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        Program.FolderModel folderModel = current.getFolderModel();
                        // A plain program is sent straight to the controller. A folder needs
                        // confirmation because the message reports how many programs it holds.
                        if (folderModel == null) {
                            Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_DELETE_REQUESTED);
                            bundle.putParcelable(BaseTrainingController.Keys.PROGRAM, current);
                            controller.handleEvent(bundle);
                        } else {
                            String question;
                            String title = getString(R.string.warning);
                            long userId = 0;
                            if (controller != null) {
                                User user = controller.getCurrentUser();
                                if (user != null) {
                                    userId = user.getId();
                                }
                            }
                            // Counts the folder's programs for the current user, or for user id 0
                            // when there is no user. The count is placed into the confirmation
                            // message.
                            int countOfProgramsForFolder = (int) ProgramHelper.getInstance(getContext()).countPrograms(folderModel.getName(), userId);
                            question = getString(R.string.message_program_folder_delete_confirm, countOfProgramsForFolder);
                            // The folder name travels in the dialog's extras under "folder",
                            // together with the "folder_confirm_warning" tag.
                            // onConfirmDialogClosed reads both.
                            Bundle extra = new Bundle();
                            extra.putString("folder", folderModel.getName());
                            SettingsDialogFactory.getInstance()
                                    .newConfirmDialogFragment(title,
                                            question,
                                            "folder_confirm_warning",
                                            extra).show(getChildFragmentManager(), Tags.CONFIRM_DIALOG);
                        }
                    }
                }
            });
        }

        /**
         * Mirrors bindDelete for edit cells: cancel clears the edit mark, and edit sends
         * PROGRAM_EDIT_REQUESTED with the program.
         */
        private void bindEdit(final ProgramViewHolder holder, final int position, final Program current) {
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editPositions.remove((Integer) position)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_EDIT_REQUESTED);
                        bundle.putParcelable(BaseTrainingController.Keys.PROGRAM, current);
                        controller.handleEvent(bundle);
                    }
                }
            });
        }

        /**
         * A delete mark wins over an edit mark at the same position, and either mark wins over the
         * folder layout. Only unmarked folder items get CELL_TYPE_FOLDER.
         */
        @Override
        public int getItemViewType(int position) {
            if (deletePositions.contains(position)) {
                return CELL_TYPE_DELETE;
            } else if (editPositions.contains(position)) {
                return CELL_TYPE_EDIT;
            }
            if (position >= 0 && position < items.size()) {
                if (items.get(position).getFolderModel() != null) {
                    return CELL_TYPE_FOLDER;
                }
            }
            return CELL_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Gives grid cells spacing from dimension resources, with extra outer spacing on the first and
     * last columns.
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount, defaultVerticalSpacing, defaultHorizontalSpacing, extraHorizontalSpacing;

        /**
         * The three offsets are read once, in pixels, when the decoration is created in
         * configureRecycler.
         */
        CustomItemDecoration(int spanCount) {
            this.spanCount = spanCount;
            defaultVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_vertical_default_offset);
            defaultHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_horizontal_default_offset);
            extraHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_horizontal_extra_offset);
        }

        /**
         * Every cell gets the default bottom and side spacing, and outer columns get extra outside
         * spacing. With spanCount 3, position 4 falls in column 1 and keeps only the defaults,
         * while position 5 is in column 2 and gets extra on the right. With one column, the extra
         * goes on both sides.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position < 0) {
                // View has no adapter position
                return;
            }
            // Deriving the column from the position assumes every item takes one span, which holds
            // here because no span size lookup is set on the grid.
            int column = position % spanCount;
            outRect.bottom = defaultVerticalSpacing;
            outRect.right = defaultHorizontalSpacing;
            outRect.left = defaultHorizontalSpacing;
            if (spanCount == 1) {
                outRect.left += extraHorizontalSpacing;
                outRect.right += extraHorizontalSpacing;
            } else if (column == 0) {
                outRect.left += extraHorizontalSpacing;
            } else if (column == spanCount - 1) {
                outRect.right += extraHorizontalSpacing;
            }
        }
    }

    /**
     * Fragment argument keys, built by KEY_CREATOR.
     */
    private static class Arguments {
        static final String SHOWING_FOLDER_CONTENT = KEY_CREATOR.argument("SHOWING_FOLDER_CONTENT");
    }

    /**
     * Tag under which the folder confirm dialog is shown in the child fragment manager.
     */
    private static class Tags {
        static final String CONFIRM_DIALOG = KEY_CREATOR.argument("CONFIRM_DIALOG");
    }

    /**
     * Holds only the views of the layout chosen for its view type; the others stay null. Each bind
     * method must therefore be used with the matching type.
     */
    private class ProgramViewHolder extends RecyclerView.ViewHolder {
        final int viewType;
        private TextView nameView, durationView, durationTitleView, totalWorkView, totalWorkTitleView, avgPowerTitleView, avgPowerView, maxPowerView, maxPowerTitleView;
        private ProgramView programProfileView;
        private Button editButton, deleteButton, cancelButton;
        private View dataView;

        ProgramViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == ProgramAdapter.CELL_TYPE_DELETE) {
                deleteButton = itemView.findViewById(R.id.delete_button);
                cancelButton = itemView.findViewById(R.id.cancel_button);
            } else if (viewType == ProgramAdapter.CELL_TYPE_EDIT) {
                editButton = itemView.findViewById(R.id.edit_button);
                cancelButton = itemView.findViewById(R.id.cancel_button);
            } else {
                nameView = itemView.findViewById(R.id.name_view);
                dataView = itemView.findViewById(R.id.data_view);
                durationTitleView = itemView.findViewById(R.id.time_title);
                durationView = itemView.findViewById(R.id.time_view);
                totalWorkView = itemView.findViewById(R.id.work_view);
                totalWorkTitleView = itemView.findViewById(R.id.work_title_view);
                avgPowerView = itemView.findViewById(R.id.average_power_value);
                avgPowerTitleView = itemView.findViewById(R.id.average_power_title);
                maxPowerView = itemView.findViewById(R.id.max_power_value);
                maxPowerTitleView = itemView.findViewById(R.id.max_power_title);
                programProfileView = itemView.findViewById(R.id.program_profile);
            }
        }
    }
}
