/*
 * First step of the custom display wizard. It shows six template previews in a two-column grid and
 * lets the user highlight one, then reports that choice to the hosting activity. Tapping a tile
 * stores its template id in selectedIndex and rebinds every tile, so only the matching tile gets
 * the border. Next sends TEMPLATE_SELECTED with that id, while Back and Default send BACK and
 * RESTORE_DEFAULT. selectedIndex survives recreation because it is written through StateFragment
 * in onSaveInstanceState and read back in onActivityCreated.
 */
package com.torritix.myetraining.v3.customdisplay.wizard;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomDisplayWizardStep1Fragment extends Fragment implements View.OnClickListener {

    public static CustomDisplayWizardStep1Fragment newInstance() {
        return new CustomDisplayWizardStep1Fragment();
    }
    private View backButton;
    private View nextButton;
    private View defaultButton;
    private RecyclerView recycler;
    private TemplateAdapter adapter;
    /**
     * Set in onAttach only when the activity implements CustomDisplayWizardController; when it
     * stays null, every button handler does nothing.
     */
    private CustomDisplayWizardController container;

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayWizardStep1Fragment.class);

    private static class Keys {

        public static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
    }


    /**
     * Holds a template id, not an adapter position. Ids run 1 to 6, so the int default 0 means
     * nothing is chosen yet. For example, the tile at position 0 has id 1.
     */
    private int selectedIndex;

    public CustomDisplayWizardStep1Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomDisplayWizardController) {
            container = (CustomDisplayWizardController) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State comes from StateFragment, not from savedInstanceState. When nothing was stored,
        // the current value stays, which is 0 on a fresh fragment.
        Bundle state = StateFragment.getState(this);
        if (state != null) {
            selectedIndex = state.getInt(Keys.SELECTED_INDEX);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putInt(Keys.SELECTED_INDEX, selectedIndex);
        // The value is stored only through StateFragment; outState itself never receives the key.
        StateFragment.saveState(state, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_custom_display_wizard_step_1, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        adapter = new TemplateAdapter();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recycler.setLayoutManager(layoutManager);
        // The decoration gets the same span count as the layout manager, so its column calculation
        // matches the real grid columns.
        CustomItemDecoration decoration = new CustomItemDecoration(2);
        recycler.addItemDecoration(decoration);
        recycler.setAdapter(adapter);
        backButton = view.findViewById(R.id.back_button);
        nextButton = view.findViewById(R.id.next_button);
        defaultButton = view.findViewById(R.id.default_button);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Next gets focus first, so hardware or remote navigation starts on it.
        nextButton.requestFocus();
        defaultButton.setOnClickListener(this);
    }

    /* --------- Interactions --------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.next_button:
                // A value of 0 means no tile was tapped. The user gets a toast, and the early
                // return keeps TEMPLATE_SELECTED from being sent.
                if (selectedIndex == 0) {
                    // Any failure while showing the toast is printed and ignored; no event is sent
                    // either way.
                    try {
                        Toast.makeText(getContext(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.TEMPLATE_SELECTED);
                    // VALUE carries the template id (1 to 6), not the grid position.
                    event.putInt(CustomDisplayWizardController.Keys.VALUE, selectedIndex);
                    container.handleEvent(event);
                }
                break;
            case R.id.default_button:
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.RESTORE_DEFAULT);
                    container.handleEvent(event);
                }
                break;
        }
    }

    /* --------- Helper Classes --------- */

    private class CustomItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * These pixel sizes are read once from dimension resources. That works because the
         * decoration is built in onCreateView, while the fragment is attached and getResources is
         * usable.
         */
        private final int defaultVerticalSpacing;
        private final int defaultHorizontalSpacing;
        private final int extraHorizontalSpacing;
        private final int spanCount;

        CustomItemDecoration(final int spanCount) {
            this.spanCount = spanCount;
            defaultVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_vertical_default_offset);
            defaultHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_horozintal_default_offset);
            extraHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.program_cell_horizontal_extra_offset);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Validate position
            int position = parent.getChildAdapterPosition(view);
            // A view being removed has no adapter position (-1), so its offsets are left as the
            // superclass set them.
            if (position < 0) return;
            // Example: with spanCount 2, position 5 gives column 1, which is the right-hand
            // column.
            int column = position % spanCount;

            outRect.bottom = defaultVerticalSpacing;
            outRect.right = defaultHorizontalSpacing;
            outRect.left = defaultHorizontalSpacing;

            // Every cell gets the default spacing on all three set sides. Extra space is added on
            // the left of the first column and on the right of the last, which widens the outer
            // margins but not the gap between cells. A single column gets only the extra left, and
            // middle columns (spanCount above 2) get no extra.
            if (spanCount == 1) {
                outRect.left += extraHorizontalSpacing;
            } else if (column == 0) {
                outRect.left += extraHorizontalSpacing;
            } else if (column == spanCount - 1) {
                outRect.right += extraHorizontalSpacing;
            }
        }
    }

    /**
     * innerView remembers which preview is currently inside container. A recycled holder can then
     * remove that preview before the next one is added.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private ViewGroup root;
        private View innerView;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.item_container);
            root = (ViewGroup) itemView.findViewById(R.id.item_root);
        }
    }

    private static class TemplateItem {
        private int id;

        static TemplateItem from(int id) {
            TemplateItem item = new TemplateItem();
            item.id = id;
            return item;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    private class TemplateAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
        private final List<TemplateItem> items = new ArrayList<>();

        public TemplateAdapter() {
            buildItems();
        }

        /**
         * Position p holds template id p + 1, so positions 0 to 5 map to ids 1 to 6.
         */
        private void buildItems() {
            items.clear();
            items.add(TemplateItem.from(1));
            items.add(TemplateItem.from(2));
            items.add(TemplateItem.from(3));
            items.add(TemplateItem.from(4));
            items.add(TemplateItem.from(5));
            items.add(TemplateItem.from(6));
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.v2_tile_template_item, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            TemplateItem item = items.get(position);
            // The vertical two-field layout is the default, and id 1 keeps it. Ids 2 to 6 replace
            // it in the switch below.
            View innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_2_vertical, null);
            final int id = item.getId();
            switch (id) {
                case 2:
                    innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_2_horizontal, null);
                    break;
                case 3:
                    innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_3_vertical, null);
                    break;
                case 4:
                    innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_3_mixed, null);
                    break;
                case 5:
                    innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_4, null);
                    break;
                case 6:
                    innerView = View.inflate(getContext(), R.layout.v2_fragment_custom_display_type_6, null);
                    break;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Removing the previous preview stops recycled holders from stacking several previews
            // in one container.
            if (holder.innerView != null) holder.container.removeView(holder.innerView);
            holder.innerView = innerView;
            holder.container.addView(innerView, layoutParams);
            // The listener captures this tile's id. notifyDataSetChanged rebinds every tile, so
            // the previously selected one loses its border.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = id;
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
            // Both branches set the background because holders are reused. Without the reset to 0,
            // a recycled tile would keep a stale border.
            if (id == selectedIndex) {
                holder.container.setBackgroundResource(R.drawable.v2_template_border);
            } else {
                holder.container.setBackgroundResource(0);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
