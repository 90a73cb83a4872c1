/*
 * Shows a grid of real videos and fetches them one page at a time. The page requests go through
 * the hosting activity's LoadVideoTaskFragment. initializeCache asks for the first page when the
 * list is empty. The scroll listener feeds the last fully visible position into updateVideoCache,
 * which requests the next page once the user reaches the last cached one. The activity hands
 * results back through onVideoPageLoadStarted and onVideoPageLoaded. The loaded videos are kept
 * twice, in videos and in the adapter's items. Every reset clears both lists together. The list,
 * filter flag and page counters survive recreation through StateFragment.
 */
package com.torritix.myetraining.v2.realvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.task.LoadVideoTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gps.GpsController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class RealVideoListFragment extends Fragment  implements View.OnClickListener {

    /**
     * Set only in onAttach, when the host is a RealVideoControllerActivity; otherwise it stays
     * null, and the click handlers check for that.
     */
    private RealVideoControllerActivity container;

    private final static int INITIAL_PAGE_NUMBER = 1;
    /**
     * Index of the page holding the last fully visible item; -1 means no position has been seen
     * yet.
     */
    private long currentVideoPageIndex = -1;

    /**
     * Page number reported by the most recent loaded Page, compared against totalVideoPages to
     * decide whether another page exists.
     */
    private long lastCachedVideoPageIndex;
    private long totalVideoPages;

    private RealVideoAdapter adapter;

    /**
     * True when only new videos are requested; the "new" button sets it and it is sent with every
     * load request.
     */
    private boolean onlyNewVideo = false;
    /**
     * Every video received so far, in load order; saved across recreation and checked by
     * initializeCache to decide whether to load.
     */
    private final List<RealVideo> videos =  new ArrayList<RealVideo> ();

    private static final KeyCreator creator = KeyCreator.forClass(RealVideoListFragment.class);

    private TextView allButton, newButton;
    private View backButton;
    private View progress;
    private View filterButton;
    private View helpButton;

    private int currentCategory;

    /**
     * Bundle keys for the state saved through StateFragment, built by KeyCreator for this class.
     */
    private static class Keys {

        static final String VIDEO_LIST = creator.key("VIDEO_LIST");
        static final String ONLY_NEW_VIDEO = creator.key("ONLY_NEW_VIDEO");
        static final String LAST_CACHED_PAGE = creator.key("LAST_CACHED_PAGE");
        static final String TOTAL_PAGES = creator.key("TOTAL_PAGES");

    }
    /**
     * Runs on each scroll step; GridLayoutManager extends LinearLayoutManager, so the cast holds
     * for the layout set in onCreateView.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            updateVideoCache(lastCompletelyVisibleItemPosition);
        }
    };

    public static RealVideoListFragment newInstance() {

        return new RealVideoListFragment();

    }
    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);

        if(context instanceof RealVideoControllerActivity){
            container = (RealVideoControllerActivity) context;
        }

    }

    /**
     * Starts loading from scratch only when nothing is loaded, so a list restored in onCreate is
     * not fetched again; the adapter must already exist.
     */
    void initializeCache(){
        if (videos.isEmpty()) {
            adapter.items.clear();
            // Reset so the next scroll position always counts as a page change in
            // updateVideoCache.
            currentVideoPageIndex = -1;

            if (getActivity() instanceof RealVideoController) {
                RealVideoControllerActivity controller = (RealVideoControllerActivity) getActivity();


                Logging.info("Reinizializza cache dei video");

                Bundle task = new Bundle();
                // The first request asks for page 0 with the current category, filter flag, search
                // criteria and user; currentCategory must already be set by onCreateView.
                task.putLong(LoadVideoTaskFragment.Keys.PAGE_NUMBER, 0);
                task.putInt(LoadVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
                task.putBoolean(LoadVideoTaskFragment.Keys.ONLY_NEW_VIDEO, onlyNewVideo);
                task.putParcelable(LoadVideoTaskFragment.Keys.CRITERIA,container.getCriteria());
                task.putParcelable(LoadVideoTaskFragment.Keys.USER,container.getCurrentUser());

                controller.getLoadVideoTaskFragment().execute(task);
            }

        }


    }
    /**
     * Maps a visible position to a page of ten items, for example position 25 gives page 2, and
     * requests the following page when that is the last cached one.
     */
    private void updateVideoCache(int lastVisiblePosition) {

        // Position 0 and positions past the loaded list are ignored, which also skips
        // RecyclerView.NO_POSITION (-1).
        if (lastVisiblePosition > 0 && lastVisiblePosition < videos.size()) {

            long oldIndex = currentVideoPageIndex;
            currentVideoPageIndex = lastVisiblePosition / 10;

            // Scrolling within the same page sends no request.
            if(oldIndex == currentVideoPageIndex)
                return;

            // For example, with 3 total pages and page 1 cached, reaching page 1 requests page 2;
            // once the last page is cached nothing more is asked for.
            if (currentVideoPageIndex == lastCachedVideoPageIndex &&
                    lastCachedVideoPageIndex < totalVideoPages - 1) {

                // We've seen all (and more) of the last cached page
                // Caching next page

                if (getActivity() instanceof  RealVideoControllerActivity){
                    // A load that is still running blocks a new request, so fast scrolling does
                    // not queue the same page twice.
                    if (!((RealVideoControllerActivity) getActivity()).getLoadVideoTaskFragment().isPending()) {

                        Bundle task = new Bundle ();

                        task.putLong(LoadVideoTaskFragment.Keys.PAGE_NUMBER, lastCachedVideoPageIndex + 1);
                        task.putInt(LoadVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
                        task.putBoolean(LoadVideoTaskFragment.Keys.ONLY_NEW_VIDEO, onlyNewVideo);
                        task.putParcelable(LoadVideoTaskFragment.Keys.CRITERIA,container.getCriteria());
                        task.putParcelable(LoadVideoTaskFragment.Keys.USER,container.getCurrentUser());

                        ((RealVideoControllerActivity)getActivity()).getLoadVideoTaskFragment().execute(task);

                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reads back the bundle that onSaveInstanceState passed to StateFragment.saveState, or
        // null on a fresh start.
        Bundle state = StateFragment.getState(this);

        adapter = new RealVideoAdapter();

        // recover fragment state
        if (state != null) {

            ArrayList<RealVideo> v = state.getParcelableArrayList(Keys.VIDEO_LIST);

            onlyNewVideo = state.getBoolean(Keys.ONLY_NEW_VIDEO);
            lastCachedVideoPageIndex = state.getLong(Keys.LAST_CACHED_PAGE);
            totalVideoPages = state.getLong(Keys.TOTAL_PAGES);

            // Both lists are refilled from the same saved list so positions in the adapter match
            // videos.
            videos.clear();
            if (v != null) {
                videos.addAll(v);
            }
            adapter.items.clear();
            if (v != null) {
                adapter.items.addAll(v);
            }
        }

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_fragment_realvideo_list, parent , false);

        backButton = view.findViewById(R.id.back_button);
        allButton = view.findViewById(R.id.left_button);
        allButton.setText(R.string.all_videos);
        newButton = view.findViewById(R.id.right_button);
        newButton.setText(R.string.new_pf);
        progress = view.findViewById(R.id.progress);
        filterButton = view.findViewById(R.id.filter_button);

        helpButton = view.findViewById(R.id.help_button);

        TextView title = view.findViewById(R.id.fragment_title);

        // The category is set here rather than in onCreate because initializeCache, called below,
        // sends it with the first request.
        if (this.container.isMyRV()){
            title.setText(getString(R.string.my_real_video).toUpperCase());
            currentCategory = 1;
        }else {
            title.setText(getString(R.string.real_video).toUpperCase());
            currentCategory = 0;
        }


        // Only the "new" state needs recoloring here; the default colors come from the layout.
        if (onlyNewVideo) {
            allButton.setBackgroundResource(R.color.met_dark_grey);
            newButton.setBackgroundResource(R.color.met_red);
        }
        initializeCache();
        RecyclerView recyclerView = view.findViewById(R.id.list);

        int columnCount = getResources().getInteger(R.integer.realvideo_column_count);

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * Click listeners are attached here, after onCreateView has looked up the buttons.
     */
    @Override
    public void onStart() {

        super.onStart();
        backButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        Bundle b = new Bundle();

        // The cast holds because videos is always the ArrayList created in its declaration.
        b.putParcelableArrayList(Keys.VIDEO_LIST, (ArrayList<RealVideo>) videos);
        b.putBoolean(Keys.ONLY_NEW_VIDEO, onlyNewVideo);
        b.putLong(Keys.LAST_CACHED_PAGE, lastCachedVideoPageIndex);
        b.putLong(Keys.TOTAL_PAGES, totalVideoPages);

        StateFragment.saveState(b, this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back_button: { // GPS back

                Bundle event = GpsController.Events.make(GpsController.Events.BACK);

                if (container != null) {
                    container.handleEvent(event);
                }
                break;
            }
            // Switching to all videos empties both lists so initializeCache passes its empty check
            // and loads from page 0 again; tapping the active button does nothing.
            case R.id.left_button: { // tutti i video

                if (onlyNewVideo) {
                    onlyNewVideo = false;
                    allButton.setBackgroundResource(R.color.met_red);
                    newButton.setBackgroundResource(R.color.met_dark_grey);

                    videos.clear();
                    adapter.items.clear();

                    initializeCache();
                }

                break;
            }
            // Same reset as the "all" button, but with the filter flag set to true before the
            // request is built.
            case R.id.right_button: { // solo video nuovi

                if (!onlyNewVideo) {
                    onlyNewVideo = true;
                    allButton.setBackgroundResource(R.color.met_dark_grey);
                    newButton.setBackgroundResource(R.color.met_red);

                    videos.clear();
                    adapter.items.clear();

                    initializeCache();
                }
                
                break;
            
            }
            // The lists are emptied before the filter screen opens, so the next initializeCache
            // call loads again under the new criteria.
            case R.id.filter_button:{

                if (container != null) {
                    videos.clear();
                    adapter.items.clear();
                    Bundle ev = RealVideoController.Events.make(RealVideoController.Events.OPEN_FILTER);
                    container.handleEvent(ev);
                }

                break;
            }
            
            case R.id.help_button:{

                if (container != null) {
                    Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);

                    container.handleEvent(bundle);
                }

                break;
            }

            default: {

                break;

            }

        }

    }

    /**
     * Binds the items list to tiles; items is filled only by this fragment, in step with videos.
     */
    private class RealVideoAdapter extends RecyclerView.Adapter<RealVideoViewHolder> {

        private final ArrayList<RealVideo> items = new ArrayList<> ();

        /**
         * Thumbnails are scaled exactly to the view and cached in memory and on disk, so rebinding
         * a tile does not download them again.
         */
        private final DisplayImageOptions realVideoDisplayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        @Override
        public int getItemViewType(int i) {

            return 0;

        }

        @NonNull
        @Override
        public RealVideoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            View itemView = LayoutInflater.from(container).inflate(R.layout.v2_tile_realvideo_list_item, viewGroup, false);

            return new RealVideoViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(@NonNull final RealVideoViewHolder holder, int i) {

            final RealVideo item = items.get(i);

            holder.title.setText(item.getName());
            holder.from.setText(item.getStart());
            holder.to.setText(item.getEnd());
            // The distance is divided by 1000 before the kilometer unit string is appended.
            holder.km.setText(item.getDistance() / 1000 + getString(R.string.unit_km));

            String thumb = item.getFrame();

            ImageLoader.getInstance().displayImage(thumb, holder.thumb, realVideoDisplayOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    // Clears the image so a recycled tile does not show the previous video's
                    // thumbnail while the new one loads.
                    holder.thumb.setImageDrawable(null);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    holder.tile_progress.setVisibility(View.GONE);

                }

            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     if (container != null && container.getCurrentUser() != null) {

                        // The position is read at click time rather than taken from the bind
                        // index, and checked because it can be -1 or stale after the list changes.
                        int pos = holder.getAdapterPosition ();

                        if (pos >= 0 && pos < items.size()) {

                            RealVideo video = items.get(pos);

                            // A video without a resolution that is partly on disk gets its
                            // resolution and file size from the local database record, looked up
                            // by web service id and user id, before the detail screen opens.
                            if (video.getResolution() == null &&
                                    Utils.getInstance(container).hasBeenPartlyDownloaded(video)) {

                                long wsId = video.getWsId();
                                long userId = container.getCurrentUser().getId();

                                long realVideoId = RealVideoHelper.getInstance(container)
                                        .getRealVideoId(wsId, userId);

                                RealVideo tmp = RealVideoHelper.getInstance(container)
                                        .getRealVideo(realVideoId);

                                if (tmp != null) {
                                    video.setResolution(tmp.getResolution());
                                    video.setFileSize(tmp.getFileSize());
                                }

                            }



                            Bundle event = RealVideoController.Events.make(RealVideoController.Events.DETAIL);

                            event.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);

                            if (container != null) {
                                container.handleEvent(event);
                            }

                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {

            return items.size();
        }

    }

    /**
     * Holds the tile's views, looked up once per inflated tile.
     */
    private class RealVideoViewHolder extends  RecyclerView.ViewHolder {

        private ImageView thumb;
        private TextView title;
        private TextView from;
        private TextView to;
        private TextView km;
        private View tile_progress;

        RealVideoViewHolder(@NonNull View itemView) {
            super(itemView);

            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            from = itemView.findViewById(R.id.from);
            to = itemView.findViewById(R.id.to);
            km = itemView.findViewById(R.id.km);

            tile_progress = itemView.findViewById(R.id.tile_progress);

        }


    }

    /**
     * Called with each loaded page; null pages only hide the progress view. The records are
     * appended to both lists and the page counters are updated for updateVideoCache.
     */
    public void onVideoPageLoaded (Page<RealVideo> page) {

        progress.setVisibility(View.GONE);

        if (page != null) {

            List<RealVideo> records = page.getRecords();

            videos.addAll(records);
            int newVideos = records.size();

            Logging.info("Inserimento in coda: " +  videos.size() + " video (" + newVideos + " nuovi)");

            lastCachedVideoPageIndex = page.getCurrentPage();

            totalVideoPages = page.getTotalPages();

            if (lastCachedVideoPageIndex < 0 && lastCachedVideoPageIndex < totalVideoPages - 1
                    && getActivity() instanceof  RealVideoControllerActivity) {

                Bundle task = new Bundle();

                task.putLong(LoadVideoTaskFragment.Keys.PAGE_NUMBER, lastCachedVideoPageIndex + 1);
                task.putInt(LoadVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
                task.putParcelable(LoadVideoTaskFragment.Keys.USER,container.getCurrentUser());

                ((RealVideoControllerActivity)getActivity()).getLoadVideoTaskFragment().execute(task);
            }

            // notifyDataSetChanged rebinds every tile, not only the appended ones.
            adapter.items.addAll(records);

            adapter.notifyDataSetChanged();


        }

    }

    /**
     * Shows the progress view; onVideoPageLoaded hides it again.
     */
    public void onVideoPageLoadStarted () {

        progress.setVisibility(View.VISIBLE);

    }

}
