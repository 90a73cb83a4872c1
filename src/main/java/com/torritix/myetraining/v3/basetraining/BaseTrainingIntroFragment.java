/*
 * Shows the base-training start screen: a grid of tiles, one per training mode, plus back and help
 * buttons. Clicks are turned into event bundles by BaseTrainingController.Events and handed to the
 * host activity, but only when that activity implements BaseTrainingController; otherwise clicks
 * do nothing. configureRecycler builds the adapter during onCreateView, and the adapter fixes its
 * tile list at that point from the controller's trainer. The column count is capped at the number
 * of tiles. Each mode tile sends MODE_SELECTED with its own TRAINING_TYPE number.
 */
package com.torritix.myetraining.v3.basetraining;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v3.tips.TipManager;

import java.util.ArrayList;
import java.util.List;

public class BaseTrainingIntroFragment extends Fragment implements View.OnClickListener {

    private View backButton;
    private View helpButton;

    private RecyclerView recyclerView;

    /**
     * Null when the host does not implement the controller interface; every use checks for that
     * first.
     */
    private BaseTrainingController controller;



    public static BaseTrainingIntroFragment newInstance() {
        return new BaseTrainingIntroFragment();
    }


    public BaseTrainingIntroFragment() {

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here, before onCreateView, so the adapter built there can already read the trainer.
        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v3_fragment_basetraining_intro, container, false);

        recyclerView = root.findViewById(R.id.recycler_view);
        backButton = root.findViewById(R.id.back_button);
        helpButton = root.findViewById(R.id.help_button);

        // Must run after recyclerView has been assigned.
        configureRecycler();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks TipManager for the tip at index 0 each time the activity is created.
        TipManager.getInstance().showTipWithIndex(0, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners go on views found in onCreateView, so onStart must follow view creation.
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons send only an event; the controller decides what BACK and HELP_REQUESTED do.
        switch (v.getId()) {

            case R.id.back_button: {
                if (controller != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                    controller.handleEvent(event);
                }
                break;
            }

            case R.id.help_button: {
                if (controller != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;
            }

            default: {
                // Ignore...
            }
        }
    }


    /**
     * The tile list is built once in the constructor and does not change afterwards.
     */
    private class BaseTrainingIntroAdapter extends  RecyclerView.Adapter<BaseTrainingIntroHolder> {

        private final List<Item> items;

        public BaseTrainingIntroAdapter() {
            super();
            items = new ArrayList<>();

            // Example: trainer type 1, no trainer or no controller gives two tiles (level,
            // program); any other trainer type gives three, with power first.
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
        public BaseTrainingIntroHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View root = inflater.inflate(R.layout.v3_tile_video_intro_tile, parent, false);

            ViewGroup.LayoutParams params = root.getLayoutParams();

            // Example: a recycler 900 px high with 3 tiles makes each tile 300 px; on a tablet in
            // landscape each tile gets the full 900 px.
            final int recyclerHeight = recyclerView.getHeight();
            final int itemCount = getItemCount();

            final boolean isLandscape = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            final boolean needsEmptyOne = getResources().getBoolean(R.bool.isTablet) && isLandscape;

            // Tablets in landscape show all tiles in one row, so each tile takes the full height
            final int desiredItemCount = (!needsEmptyOne) ? itemCount : 1;

            params.height = recyclerHeight / desiredItemCount;

            root.setLayoutParams(params);

            return new BaseTrainingIntroHolder(root);
        }

        @Override
        public void onBindViewHolder(BaseTrainingIntroHolder holder, int position) {

            // Final so the click listener below sends the id of this position.
            final int id = items.get(position).id;

            String title = getTitle(id);
            holder.titleView.setText(title);

            final int bgImageResId = getBackgroundResource(id);
            holder.imageView.setImageResource(bgImageResId);


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Strings are looked up only while the fragment is added, because getString needs an
         * attached host; otherwise the title is null.
         */
        private String getTitle(int id) {
            String title = null;

            if (isAdded()) {
                switch (id) {
                    case Item.LEVEL_MODE: {
                        title = getString(R.string.level_mode);
                        break;
                    }

                    case Item.PROGRAM_MODE: {
                        title = getString(R.string.program_mode);
                        break;
                    }

                    case Item.POWER_MODE: {
                        title = getString(R.string.power_mode);
                        break;
                    }

                    default:
                        title = null; // Ignore it...
                }
            }

            return title;
        }

        /**
         * Returns 0 when the fragment is not added or the id is unknown.
         */
        private int getBackgroundResource(int id) {
            int resId = 0;

            if (isAdded()) {
                switch (id) {
                    case Item.LEVEL_MODE: {
                        resId = R.drawable.v2_dashboard_training_test_bg;
                        break;
                    }

                    case Item.PROGRAM_MODE: {
                        resId = R.drawable.v2_dashboard_challenges_bg;
                        break;
                    }

                    case Item.POWER_MODE: {
                        resId = R.drawable.v2_dashboard_trainings_bg;
                        break;
                    }

                    default:
                        resId = 0; // Ignore it...
                }
            }

            return resId;
        }

        /**
         * Maps the tile id to the matching goTo method; unknown ids are ignored.
         */
        private void handleClick(int id) {
            switch (id) {
                case Item.LEVEL_MODE: {
                    goToLevelMode();
                    break;
                }

                case Item.PROGRAM_MODE: {
                    goToProgramMode();
                    break;
                }

                case Item.POWER_MODE: {
                    goToPowerMode();
                    break;
                }

                default: {
                    // Ignore it...
                }
            }
        }

    }

    /**
     * Example: 3 tiles with a resource column count of 2 gives 2 columns; 2 tiles with a resource
     * count of 3 gives 2 columns.
     */
    private void configureRecycler() {
        BaseTrainingIntroAdapter adapter = new BaseTrainingIntroAdapter();

        final int columnCount = Math.min(adapter.getItemCount(),
                getResources().getInteger(R.integer.base_training_intro_column_count));

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The TRAINING_TYPE values differ from the Item ids: level sends 1, program sends 2 and power
     * sends 0.
     */
    private void goToLevelMode() {
        if (controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
            event.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 1);
            controller.handleEvent(event);
        }
    }

    private void goToProgramMode() {
        if (controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
            event.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 2);
            controller.handleEvent(event);
        }
    }

    private void goToPowerMode() {
        if (controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.MODE_SELECTED);
            event.putInt(BaseTrainingController.Keys.TRAINING_TYPE, 0);
            controller.handleEvent(event);
        }
    }



    /**
     * ITEM TYPES
     */

    private static class Item {

        /**
         * These ids are local to the adapter and choose the title, background and click target for
         * each tile.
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

    private static class BaseTrainingIntroHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binding does not search the view tree again.
         */
        private TextView titleView;
        private ImageView imageView;

        public BaseTrainingIntroHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_view);
            imageView = itemView.findViewById(R.id.bg_image);
        }
    }
}
