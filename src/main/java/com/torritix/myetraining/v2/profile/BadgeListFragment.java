/*
 * Shows the hosting ProfileController's badges in a grid and sends that controller BACK and
 * HELP_REQUESTED events from two buttons. The controller is captured in onAttach and is null when
 * the activity does not implement ProfileController, in which case the grid stays empty and the
 * buttons do nothing. onCreateView builds the grid and its adapter, and onStart fills the adapter.
 * Won badges load their icon from a URL through Universal Image Loader, and the rest show a
 * bundled placeholder.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Badge;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class BadgeListFragment extends Fragment implements View.OnClickListener {

    private View backButton;
    private View helpButton;
    private ProfileController container;
    private BadgeAdapter adapter;

    public static BadgeListFragment newInstance() {
        return new BadgeListFragment();
    }

    /**
     * Can be called before onCreateView; until the adapter exists it does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the activity does not implement ProfileController, container stays null.
        if(context instanceof ProfileController) {
            container = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_badge_list, container, false);
        backButton = v.findViewById(R.id.back_button);
        helpButton = v.findViewById(R.id.help_button);

        RecyclerView recycler = v.findViewById(R.id.badge_recycler);

        // Columns are the screen width in dp divided by 180, using integer division: 400 dp gives
        // 2 columns and 540 dp gives 3.
        final int widthDpi = getResources().getConfiguration().screenWidthDp;
        final int spanCount = widthDpi / 180;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recycler.setLayoutManager(layoutManager);

        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The leftover dp width is split evenly into spanCount + 1 gaps and then converted
                // to pixels. For example, 400 dp with 2 columns gives (400 - 360) / 3 = 13 dp per
                // gap. Outer edges get the full gap and inner sides get half each, so two
                // neighbouring half-gaps add up to one gap.
                float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDpi - (spanCount * 180)) / (spanCount + 1), getResources().getDisplayMetrics());
                // If the position is RecyclerView.NO_POSITION (-1), Java's remainder gives -1, so
                // the view gets half margins on both sides.
                int itemPosition = recycler.getChildAdapterPosition(view);
                int spanIndex = itemPosition % spanCount;
                if(spanIndex == 0) {
                    outRect.left = (int) margin;
                } else {
                    outRect.left = (int) (0.5 * margin);
                }
                if(spanIndex == (spanCount - 1)) {
                    outRect.right = (int) margin;
                } else {
                    outRect.right = (int) (0.5 * margin);
                }
            }
        });

        adapter = new BadgeAdapter();
        recycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads badges every time the fragment becomes visible, so changes made while it was
        // stopped show up. Listeners are attached here because the buttons only exist after
        // onCreateView.
        adapter.refresh();
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.BACK);
                    container.handleEvent(e);
                }
                break;
            case R.id.help_button:
                if(container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.HELP_REQUESTED);
                    container.handleEvent(e);
                }
                break;
        }
    }

    /**
     * Caches the title and image views of one tile so they are not looked up again on each bind.
     */
    private static class BadgeHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView imageView;

        public BadgeHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }

    /**
     * Inner, non-static class so it can read the fragment's container field when it reloads.
     */
    private class BadgeAdapter extends RecyclerView.Adapter<BadgeHolder> {

        private final List<Badge> items;
        private final DisplayImageOptions options;

        public BadgeAdapter() {
            items = new ArrayList<>();

            // Images are scaled to exactly fit the view, cached in memory and on disk, and drawn
            // with a 70-pixel corner radius.
            options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(70))
                    .build();
        }

        void refresh() {
            // Clearing first means that without a controller the grid shows nothing rather than
            // stale badges.
            items.clear();
            if (container != null)
                items.addAll(container.getBadges());
            // Reloads the whole list, so every visible tile is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BadgeHolder holder, int position) {
            Badge item = items.get(position);
            holder.titleView.setText(item.getLocalizedName());
            // Each bind sets both the text and the image, so a recycled tile never keeps a
            // previous badge's picture.
            if (item.isWon()) {
                ImageLoader.getInstance().displayImage(item.getIconUrl(), holder.imageView, options);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.v2_badge_placeholder, holder.imageView, options);
            }
        }

        @Override
        public BadgeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_badge_item, parent, false);
            return new BadgeHolder(v);
        }
    }
}
