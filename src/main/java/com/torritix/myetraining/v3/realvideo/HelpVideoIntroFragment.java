/*
 * Shows the introduction help overlay for real video: a grid of five fixed tiles, each with its
 * own string. Taps on the background or on any tile share one listener that sends HELP_DISMISSED
 * to a host implementing RealVideoController. The column count comes from a resource, capped at
 * the number of tiles. On tablets each tile's height is set so all rows fill the list's current
 * height.
 */
package com.torritix.myetraining.v3.realvideo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.realvideo.RealVideoController;

import java.util.ArrayList;
import java.util.List;

public class HelpVideoIntroFragment extends Fragment {

    private RealVideoController controller;

    private RecyclerView recyclerView;

    /**
     * Shared by the background and every tile, so any tap on the overlay dismisses it.
     */
    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(controller != null) {
                Bundle args = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                controller.handleEvent(args);
            }
        }
    };

    public static HelpVideoIntroFragment newInstance() {

        Bundle args = new Bundle();

        HelpVideoIntroFragment fragment = new HelpVideoIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealVideoController) {
            controller = (RealVideoController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_help_realvideo_intro, container, false);

        View mainLayout = view.findViewById(R.id.help_main_layout);
        mainLayout.setOnClickListener(dismissClickListener);

        HelpBaseTrainingIntroAdapter adapter = new HelpBaseTrainingIntroAdapter();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        // Columns never exceed the tile count: with five tiles and a resource value of 3 the grid
        // has 3 columns, and with a value of 8 it has 5.
        int count = Math.min(adapter.getItemCount(), getResources().getInteger(R.integer.realvideo_intro_column_count));

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), count);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Inner, not static, because it needs the fragment's context, resources and recyclerView.
     */
    private class HelpBaseTrainingIntroAdapter extends RecyclerView.Adapter<HelpBaseTrainingIntroHolder> {

        private final List<Item> items = new ArrayList<>();

        /**
         * Five fixed items whose ids 0 to 4 pick the title strings in getTitle.
         */
        public HelpBaseTrainingIntroAdapter() {
            this.items.add(new Item(0));
            this.items.add(new Item(1));
            this.items.add(new Item(2));
            this.items.add(new Item(3));
            this.items.add(new Item(4));
        }

        @Override
        public HelpBaseTrainingIntroHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.v3_tile_video_intro_help, parent, false);
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            // Only on tablets are tiles sized to split the list height among the rows.
            if(isTablet)
            {
                ViewGroup.LayoutParams params = view.getLayoutParams();

                int _height = recyclerView.getHeight();
                double r1 = getItemCount();
                // This uses the raw resource value, not the capped count used for the grid.
                double r2 = getResources().getInteger(R.integer.realvideo_intro_column_count);

                // Example: list height 900 px, 5 items, 3 columns: ceil(5/3) = 2 rows, so each
                // tile is 450 px tall.
                double rows = Math.ceil(r1 / r2);
                int rowHeight = _height / (int) rows;

                params.height = rowHeight;
                view.setLayoutParams(params);
            }

            return new HelpBaseTrainingIntroHolder(view);
        }

        @Override
        public void onBindViewHolder(HelpBaseTrainingIntroHolder holder, int position) {

            Item item = this.items.get(position);
            String title = this.getTitle(item.id);
            holder.titleView.setText(title);

            // Tile taps dismiss the overlay the same way as background taps.
            holder.itemView.setOnClickListener(dismissClickListener);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Maps ids 0 to 4 to their strings; when the fragment is not added, or for any other id,
         * it returns null and the label shows empty text.
         */
        private String getTitle(int id) {
            if(isAdded()) {
                if (id == 0) return getString(R.string.help_realvideo_intro_1);
                if (id == 1) return getString(R.string.help_realvideo_intro_2);
                if (id == 2) return getString(R.string.help_realvideo_intro_3);
                if (id == 3) return getString(R.string.help_realvideo_intro_4);
                if (id == 4) return getString(R.string.help_realvideo_intro_5);
            }
            return null;
        }
    }

    private static class Item {

        private final int id;

        public Item(int id) {
            this.id = id;
        }
    }

    private static class HelpBaseTrainingIntroHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HelpBaseTrainingIntroHolder(View itemView) {
            super(itemView);

            this.titleView = (TextView) itemView.findViewById(R.id.title_view);
        }
    }
}
