/*
 * Shows a grid of five fixed tiles for the real-video sections, plus back and help buttons, and
 * forwards every choice to the hosting activity as a Bundle event. The host is captured in
 * onAttach only if it implements RealVideoController; otherwise all clicks are dropped.
 * onCreateView inflates the layout and wires the grid, and onStart attaches the button listeners.
 * A tile click maps its adapter position to a section index from 0 to 4, builds search criteria
 * for that section and sends an OPEN_LIST event carrying them under the CRITERIA key.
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
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.realvideo.RealVideoController;

public class VideoIntroFragment extends Fragment implements View.OnClickListener {

    private View backButton;
    private View helpButton;
    private RecyclerView recyclerView;

    private RealVideoController controller;

    /**
     * Adapter whose only data is the position, so getItemCount, getTitle and handleClick must keep
     * the same order, which is also the section index each goTo method passes.
     */
    private class RealVideoIntroAdapter extends RecyclerView.Adapter<RealVideoIntroHolder> {

        @Override
        public int getItemCount() {
            // Must stay in step with the cases in getTitle and handleClick, and also feeds the
            // tablet row-height math in onCreateViewHolder.
            return 5;
        }

        @Override
        public RealVideoIntroHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.v3_tile_video_intro_tile, parent, false);
            // On tablets each tile is stretched so all rows fill the recycler's current height;
            // phones keep the layout's own height. With 5 items and a column count of 3 from
            // resources, rowCount is ceil(5/3) = 2, so an 800 px recycler gives tiles 400 px tall.
            if (getResources().getBoolean(R.bool.isTablet)) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                int recyclerViewHeight = recyclerView.getHeight();
                double itemCount = (double) getItemCount();
                double columnCount = (double) getResources().getInteger(R.integer.realvideo_intro_column_count);
                // The division is done in double so ceil can round a partial last row up; integer
                // 5/3 would give 1 and make tiles too tall.
                int rowCount = (int) Math.ceil(itemCount / columnCount);
                int height = recyclerViewHeight / rowCount;
                layoutParams.height = height;
                itemView.setLayoutParams(layoutParams);
            }
            return new RealVideoIntroHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RealVideoIntroHolder holder, int position) {
            String title = getTitle(position);
            holder.titleView.setText(title);
            // A new listener is set on each bind and reads the holder's position at click time
            // rather than the bound one, so a recycled or moved holder reports its current slot.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Can be RecyclerView.NO_POSITION (-1) while the adapter is updating; that
                    // value matches no case in handleClick, so the click is ignored.
                    int adapterPosition = holder.getAdapterPosition();
                    handleClick(adapterPosition);
                }
            });
        }

        private String getTitle(int position) {
            // getString needs an attached fragment, so a bind after detach returns null and the
            // tile shows no text.
            if (!isAdded())
                return null;

            switch (position) {
                case 0:
                    return getString(R.string.real_video);

                case 1:
                    return getString(R.string.my_real_video);

                case 2:
                    return getString(R.string.real_video_ready);

                case 3:
                    return getString(R.string.real_video_downloading);

                case 4:
                    return getString(R.string.real_video_download_history);

                default:
                    return "";
            }
        }

        /**
         * Each case opens the list for the section with the same index as the position.
         */
        private void handleClick(int position) {

            switch (position) {
                case 0:
                    goToRealVideo();
                    break;

                case 1:
                    goToMyRealVideo();
                    break;

                case 2:
                    goToReady();
                    break;

                case 3:
                    goToDownloading();
                    break;

                case 4:
                    goToDownloadedHistory();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing RealVideoController receives events; every send in this class
        // is guarded by a null check on this field.
        if (context instanceof RealVideoController) {
            controller = (RealVideoController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_video_intro, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        backButton = view.findViewById(R.id.back_button);
        helpButton = view.findViewById(R.id.help_button);
        // Must run after recyclerView is found, since it sets the layout manager and adapter on
        // it.
        configureRecycler();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached on each start, not in onCreateView.
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_button:
                if (controller != null) {
                    Bundle back = RealVideoController.Events.make(RealVideoController.Events.BACK);
                    controller.handleEvent(back);
                }
                break;

            case R.id.help_button:
                if (controller != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;
        }
    }

    private void configureRecycler() {
        // The same integer resource sets the grid span here and the tablet row height in the
        // adapter, so the two always agree.
        int columnCount = getResources().getInteger(R.integer.realvideo_intro_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        RealVideoIntroAdapter adapter = new RealVideoIntroAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Section 0 matches tile position 0; the other goTo methods differ only in the index and the
     * log text.
     */
    private void goToRealVideo() {
        Logging.verbose("RealVideo clicked");

        // Build the search criteria
        RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(0);
        // The criteria are built even without a controller but are sent only when one is attached,
        // as a Parcelable under the CRITERIA key of the OPEN_LIST event.
        if (controller != null) {
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.OPEN_LIST);
            bundle.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
            controller.handleEvent(bundle);
        }
    }

    private void goToMyRealVideo() {
        Logging.verbose("MyRealVideo clicked");

        // Build the search criteria
        RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(1);
        if (controller != null) {
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.OPEN_LIST);
            bundle.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
            controller.handleEvent(bundle);
        }
    }

    private void goToReady() {
        Logging.verbose("Ready clicked");

        // Build the search criteria
        RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(2);
        if (controller != null) {
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.OPEN_LIST);
            bundle.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
            controller.handleEvent(bundle);
        }
    }

    private void goToDownloading() {
        Logging.verbose("Downloading clicked");

        // Build the search criteria
        RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(3);
        if (controller != null) {
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.OPEN_LIST);
            bundle.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
            controller.handleEvent(bundle);
        }
    }

    private void goToDownloadedHistory() {
        Logging.verbose("DownloadedHistory clicked");

        // Build the search criteria
        RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(4);
        if (controller != null) {
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.OPEN_LIST);
            bundle.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
            controller.handleEvent(bundle);
        }
    }

    private static class RealVideoIntroHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public RealVideoIntroHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
        }
    }

    /**
     * Takes no arguments; the controller comes from the host in onAttach.
     */
    public static VideoIntroFragment newInstance() {
        VideoIntroFragment fragment = new VideoIntroFragment();

        return fragment;
    }
}
