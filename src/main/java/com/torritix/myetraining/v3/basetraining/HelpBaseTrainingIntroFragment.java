/*
 * Shows a help overlay for the base-training start screen. It uses the same grid of tiles as
 * BaseTrainingIntroFragment, with the same tile rule and column cap, but each tile carries an
 * explanatory text. Any tap on the overlay background or on a tile sends HELP_DISMISSED to the
 * host controller. Nothing happens on a tap if the host does not implement BaseTrainingController.
 */
package com.torritix.myetraining.v3.basetraining;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;

import java.util.ArrayList;
import java.util.List;

public class HelpBaseTrainingIntroFragment extends Fragment {

    /**
     * Null unless the host implements the controller interface; taps then do nothing.
     */
    private BaseTrainingController controller;

    private RecyclerView recyclerView;

    public static HelpBaseTrainingIntroFragment newInstance() {
        // The arguments bundle is empty; nothing reads it.
        Bundle args = new Bundle();

        HelpBaseTrainingIntroFragment fragment = new HelpBaseTrainingIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public HelpBaseTrainingIntroFragment() {
    
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.v3_fragment_help_base_training_intro, container, false);

        View layout = view.findViewById(R.id.help_main_layout);
        // A tap anywhere on the overlay background dismisses the help.
        layout.setOnClickListener(dismissClickListener);

        // Built before the column count because that count depends on how many tiles the adapter
        // holds.
        HelpBaseTrainingIntroAdapter adapter = new HelpBaseTrainingIntroAdapter();

        recyclerView = view.findViewById(R.id.recycler);

        final int columnCount = Math.min(adapter.getItemCount(),
                getResources().getInteger(R.integer.base_training_intro_column_count));

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * This listener is shared by the background and every tile. It is assigned when the fragment
     * is constructed, so it already exists when onCreateView attaches it.
     */
    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (controller != null) {
                Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_DISMISSED);
                controller.handleEvent(event);
            }
        }
    };


    private class HelpBaseTrainingIntroAdapter extends  RecyclerView.Adapter<HelpBaseTrainingIntroHolder> {

        private final List<Item> items;

        public HelpBaseTrainingIntroAdapter() {
            super();

            items = new ArrayList<>();

            // Uses the same rule as the intro grid: a power tile first only when the controller's
            // trainer exists and its type is not 1.
            final boolean groupShown =
                    controller != null &&
                    controller.getTrainer() != null &&
                    controller.getTrainer().getType() != 1;
            if (groupShown) {
                items.add(new Item(Item.POWER_MODE));
            }

            items.add(new Item(Item.LEVEL_MODE));
            items.add(new Item(Item.PROGRAM_MODE));
        }

        @Override
        public HelpBaseTrainingIntroHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View root = inflater.inflate(R.layout.v3_tile_video_intro_help, parent, false);

            ViewGroup.LayoutParams params = root.getLayoutParams();

            // Example: a recycler 600 px high with 2 tiles makes each tile 300 px; on a tablet in
            // landscape each tile gets all 600 px.
            final int recyclerHeight = recyclerView.getHeight();
            final int itemCount = getItemCount();

            final boolean isLandscape = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            final boolean needsEmptyOne = getResources().getBoolean(R.bool.isTablet) && isLandscape;

            // Tablets in landscape show all tiles in one row, so each tile takes the full height
            final int desiredItemCount = (!needsEmptyOne) ? itemCount : 1;

            params.height = recyclerHeight / desiredItemCount;

            root.setLayoutParams(params);

            return new HelpBaseTrainingIntroHolder(root);
        }

        @Override
        public void onBindViewHolder(HelpBaseTrainingIntroHolder holder, int position) {

            final int id = items.get(position).id;

            String title = getTitle(id);
            holder.titleView.setText(title);

            // Help tiles do not select a mode; tapping one closes the overlay like the background
            // does.
            holder.itemView.setOnClickListener(dismissClickListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * The power tile gets help text 1, the level tile text 2 and the program tile text 3; the
         * result is null while the fragment is not added.
         */
        private String getTitle(int id) {
            String title = null;

            if (isAdded()) {
                switch (id) {
                    case Item.LEVEL_MODE: {
                        title = getString(R.string.help_base_training_intro_2);
                        break;
                    }

                    case Item.PROGRAM_MODE: {
                        title = getString(R.string.help_base_training_intro_3);
                        break;
                    }

                    case Item.POWER_MODE: {
                        title = getString(R.string.help_base_training_intro_1);
                        break;
                    }

                    default:
                        title = null; // Ignore it...
                }
            }

            return title;
        }

    }



    /**
     * ITEM TYPES
     */

    private static class Item {

        /**
         * Local ids that choose which help text each tile shows.
         */
        public static final int LEVEL_MODE = 0;
        public static final int PROGRAM_MODE = 1;
        public static final int POWER_MODE = 2;

        private final int id;

        public Item(int id) {
            this.id = id;
        }
    }



    /**
     * VIEW HOLDERS
     */

    private static class HelpBaseTrainingIntroHolder extends RecyclerView.ViewHolder {

        /**
         * The help tile has only a text view; there is no background image, unlike the intro tile.
         */
        private TextView titleView;

        public HelpBaseTrainingIntroHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_view);
        }
    }
}
