/*
 * Shows a grid of the user's real videos in one of two categories and drives each video's
 * download, pause, playback, purchase and deletion. Loading and resolution lookups run in task
 * fragments obtained from the host controller activity, which reports back through
 * onPurchasedVideoLoadStarted, onPurchasedVideosLoaded, onResolutionLoaded and
 * onResolutionLoadFailed. A thumbnail tap goes through onActionButtonPressed, which plays a
 * finished video, pauses a running download, or stores a local record, picks a resolution and
 * hands the video to the download service. Each tile's view holder listens for local download
 * broadcasts and redraws only its own tile. The video list and category are kept across recreation
 * through StateFragment.
 */
package com.torritix.myetraining.v2.realvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.task.LoadPurchasedVideoTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoResolutionTaskFragment;
import com.torritix.myetraining.task.PurchaseVideoTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gps.GpsController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealVideoDownloadListFragment extends Fragment implements View.OnClickListener {

    /**
     * Builds the class-scoped bundle keys used by Keys for saved state.
     */
    private static final KeyCreator creator = KeyCreator.forClass(RealVideoDownloadListFragment.class);

    /**
     * Whole-list spinner, shown while a purchased-video load runs.
     */
    private View progress;

    /**
     * Host activity, set in onAttach only when the context is a RealVideoControllerActivity;
     * otherwise it stays null, which the null checks below guard against in places.
     */
    private RealVideoControllerActivity container;
    /**
     * User captured at attach time; the delete handler falls back to id 0 when it is null.
     */
    private User user;
    private View backButton;

    /**
     * Category tab buttons: the left one selects category 0, the right one category 1, and the
     * active tab is painted red.
     */
    private TextView rvButton;
    private TextView myRvButton;

	/**
	 * Overlay where the user picks a download resolution; its buttons stay hidden until
	 * onResolutionLoaded reveals the ones the video offers.
	 */
	private View resolutionDialog;
    private View lowResolutionButton;
    private View mediumResolutionButton;
    private View highResolutionButton;
    private View resolutionProgress;
    /**
     * Category sent to the load task, 0 or 1; it is restored from saved state.
     */
    private int currentCategory;

	private RealVideoHelper realVideoHelper;
	private FailedTransactionHelper failedTransactionHelper;
	
	/**
	 * Video awaiting a resolution choice or a download start; it is set in onActionButtonPressed
	 * and read by preDownloadPhase, the resolution buttons and onResolutionLoaded.
	 */
	private RealVideo realVideo;

    /**
     * Fragment-side copy of the loaded videos, kept in step with adapter.items. It is what gets
     * saved in state, and when it is empty onResume triggers a reload.
     */
    private final List<RealVideo> videos = new ArrayList<>();

    private RealVideoAdapter adapter;

    /**
     * Shows the download service's error message as a long toast. It is registered in onResume and
     * unregistered in onPause, so errors that arrive while the fragment is paused are not shown.
     * Any exception while showing the toast is swallowed.
     */
    private BroadcastReceiver realvideoDownloadExceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE);
                Toast.makeText(container, message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Starts on category 0; onCreate may replace it from saved state.
     */
    public RealVideoDownloadListFragment() {
        currentCategory = 0;
    }

    /**
     * Sets the tile's icons for the holder's current video. The delete icon shows once any bytes
     * exist. A running download shows the pause icon, the percentage layer and the progress bar.
     * Otherwise the play icon shows only when the file is complete and a local record exists for
     * the current user; in every other case the download icon shows.
     */
    private void configureTileView(final RealVideoViewHolder holder) {

        if (Utils.getInstance(container).hasBeenPartlyDownloaded(holder.rv)) {
            holder.tile_action_delete.setVisibility(View.VISIBLE);
        } else {
            holder.tile_action_delete.setVisibility(View.GONE);
        }

        if (container.isDownloading(holder.rv)) {
            holder.tile_action_icon.setImageResource(R.drawable.v2_pause_button);
            holder.tile_download_layer.setVisibility(View.VISIBLE);
            holder.tile_download_progress.setVisibility(View.VISIBLE);
        } else {
            holder.tile_download_layer.setVisibility(View.GONE);
            holder.tile_download_progress.setVisibility(View.GONE);
            if (Utils.getInstance(container).isCompletelyDownloaded(holder.rv)
                    && realVideoHelper.isExisting(holder.rv.getWsId(), container.getCurrentUser().getId())) {
                holder.tile_action_icon.setImageResource(R.drawable.v2_play_button);
            } else {
                holder.tile_action_icon.setImageResource(R.drawable.v2_download_button);
            }
        }
    }

    /**
     * If any part of the file already exists, the download resumes at once with the resolution
     * already stored on the video. Otherwise it opens the resolution dialog with only its spinner
     * showing and asks the host's resolution task to load the options, which arrive later in
     * onResolutionLoaded or onResolutionLoadFailed.
     */
    private void preDownloadPhase() {
        Utils utils = Utils.getInstance(container);
        if (utils.hasBeenPartlyDownloaded(realVideo) || utils.isCompletelyDownloaded(realVideo)) {
            startDownload(realVideo);
        } else {
            resolutionDialog.setVisibility(View.VISIBLE);
            resolutionProgress.setVisibility(View.VISIBLE);
            lowResolutionButton.setVisibility(View.GONE);
            mediumResolutionButton.setVisibility(View.GONE);
            highResolutionButton.setVisibility(View.GONE);
            // The task is started only when the host is the controller activity; in any other host
            // the dialog stays open on its spinner.
            if (getActivity() instanceof RealVideoControllerActivity) {
                Bundle args = new Bundle();
                args.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.USER, user);
                args.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.REALVIDEO, realVideo);
                ((RealVideoControllerActivity) getActivity()).getLoadRealVideoResolutionTaskFragment().execute(args);
            }
        }
    }

    /**
     * Saves the video record first, so the chosen resolution and file size are stored, then passes
     * the video to RealVideoDownloadService as an intent extra.
     */
    private void startDownload(RealVideo rv) {
        realVideoHelper.updateVideo(rv);

        Intent intent = new Intent(container, RealVideoDownloadService.class);
        intent.putExtra(Constants.Extras.REALVIDEO, rv);
        container.startService(intent);
    }

    /**
     * Chooses the tile's action in this order: play a completely downloaded video that has a local
     * record, pause a running download, or queue a new download. Elite videos only need a local
     * record before the resolution step. Other videos that have no local record are first marked
     * purchased and stored. A pending transaction with an empty receipt and type 0 is saved, and
     * the purchase task is started with it. preDownloadPhase then runs whether or not that
     * purchase call succeeds.
     */
    public void onActionButtonPressed(final RealVideo rv) {
        if (Utils.getInstance(container).isCompletelyDownloaded(rv)
                && realVideoHelper.isExisting(rv.getWsId(), container.getCurrentUser().getId())) {
            // Riproduzione del video
            Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.REAL_VIDEO_TRAINING_REQUESTED);
            bundle.putParcelable(RealVideoController.Keys.REAL_VIDEO, rv);
            // The fixed value 4 is passed to the controller with the training request as it
            // stands.
            bundle.putInt(RealVideoController.Keys.VALUE, 4);
            if (container != null) {
                container.handleEvent(bundle);
            }
        } else {
            if (container.isDownloading(rv)) {
                // Pausa del download per il video selezionato
                container.pause(rv);
            } else {
                // Aggiunta download con selezione risoluzione
                realVideo = rv;
                // This branch is reached only when the video is not downloading, so the
                // isDownloading check below always passes here.
                if (realVideo.isEliteVideo()) {
                    if (!realVideoHelper.isExisting(rv.getWsId(), container.getCurrentUser().getId())) {
                        realVideoHelper.createVideo(rv, container.getCurrentUser().getId());
                    }
                    if (!container.isDownloading(rv)) {
                        preDownloadPhase();
                    }
                } else {
                    if(!realVideoHelper.isExisting(rv.getWsId(), container.getCurrentUser().getId())) {
                        // Acquisto registrato lato client
                        rv.setPurchased(true);
                        realVideoHelper.createVideo(rv, container.getCurrentUser().getId());
                        // Transazione salvata in attesa della chiamata al web service
                        FailedTransaction failedTransaction = new FailedTransaction();
                        // The transaction is built and stored before the purchase task runs, so a
                        // record of the client-side purchase exists even if the web-service call
                        // never completes.
                        failedTransaction.setDate(new Date());
                        failedTransaction.setInAppItemCode(rv.getInAppItemCode());
                        failedTransaction.setItemId(rv.getId());
                        failedTransaction.setItemWsId(rv.getWsId());
                        failedTransaction.setReceipt("");
                        failedTransaction.setType(0);
                        failedTransactionHelper.createFailedTransaction(failedTransaction,
                                container.getCurrentUser().getId());

                        if (getActivity() instanceof RealVideoControllerActivity) {
                            Bundle args = new Bundle();
                            args.putParcelable(PurchaseVideoTaskFragment.Keys.USER, container.getCurrentUser());
                            args.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, rv);
                            args.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, failedTransaction);
                            ((RealVideoControllerActivity) getActivity()).getPurchaseVideoTaskFragment().execute(args);
                        }
                    }
                    preDownloadPhase();
                }
            }
        }
    }
	
    public static RealVideoDownloadListFragment newInstance() {
        return new RealVideoDownloadListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves container and user null.
        if (context instanceof RealVideoControllerActivity) {
            container = (RealVideoControllerActivity) context;
            user = container.getCurrentUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StateFragment holds state saved by onSaveInstanceState. When it is present, both the
        // fragment list and the adapter items are refilled from it, and onResume then skips the
        // reload because videos is no longer empty.
        Bundle state = StateFragment.getState(this);

        adapter = new RealVideoAdapter();
        if (state != null) {
            // A missing list in the saved bundle just leaves both lists empty, which makes
            // onResume load them again.
            ArrayList<RealVideo> currentVideos = state.getParcelableArrayList(Keys.VIDEO_LIST);
            videos.clear();
            if (currentVideos != null) {
                videos.addAll(currentVideos);
            }
            adapter.items.clear();
            if (currentVideos != null) {
                adapter.items.addAll(currentVideos);
            }
            currentCategory = state.getInt(Keys.CURRENT_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.v2_fragment_realvideo_list, parent, false);

        backButton = view.findViewById(R.id.back_button);

        rvButton = (TextView) view.findViewById(R.id.left_button);
        rvButton.setText(R.string.real_video);

        myRvButton = (TextView) view.findViewById(R.id.right_button);
        myRvButton.setAllCaps(true);
        // The label is upper-cased in code as well as with setAllCaps.
        myRvButton.setText(getString(R.string.my_real_video).toUpperCase());

        progress = view.findViewById(R.id.progress);

        resolutionDialog = view.findViewById(R.id.resolution_dialog);
        lowResolutionButton = view.findViewById(R.id.resolution_low_button);
        mediumResolutionButton = view.findViewById(R.id.resolution_medium_button);
        highResolutionButton = view.findViewById(R.id.resolution_high_button);
        resolutionProgress = view.findViewById(R.id.resolution_progress);

        view.findViewById(R.id.filter_button).setVisibility(View.GONE);
        view.findViewById(R.id.help_button).setVisibility(View.GONE);

        TextView fragmentTitle = (TextView) view.findViewById(R.id.fragment_title);
        fragmentTitle.setText(getString(R.string.my_real_video).toUpperCase());

        // Tab colours are set from currentCategory, so a restored category is shown correctly
        // after recreation.
        rvButton.setBackgroundResource(currentCategory == 0 ? R.color.met_red : R.color.met_dark_grey);
        myRvButton.setBackgroundResource(currentCategory == 1 ? R.color.met_red : R.color.met_dark_grey);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        // The column count comes from resources, so it can differ by screen configuration.
        int columns = getResources().getInteger(R.integer.realvideo_column_count);
        list.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        list.setAdapter(adapter);
		
		// The database helpers are obtained from the attached activity; they are first used when a
		// tile is bound or tapped, which happens after this method.
		realVideoHelper = RealVideoHelper.getInstance(container);
		failedTransactionHelper = FailedTransactionHelper.getInstance(container);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fragment is the single click handler, and onClick tells the buttons apart by view
        // id.
        backButton.setOnClickListener(this);

        rvButton.setOnClickListener(this);
        myRvButton.setOnClickListener(this);

        lowResolutionButton.setOnClickListener(this);
        mediumResolutionButton.setOnClickListener(this);
        highResolutionButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when no videos are held, so returning to the fragment or restoring state does
        // not refetch the list. Clearing adapter.items keeps the adapter in step with the empty
        // videos list before onPurchasedVideosLoaded appends to both.
        if (videos.isEmpty() && container != null) {
            adapter.items.clear();

            Bundle args = new Bundle();
            args.putInt(LoadPurchasedVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
            args.putParcelable(LoadPurchasedVideoTaskFragment.Keys.USER, container.getCurrentUser());

            container.getLoadPurchasedVideoTaskFragment().execute(args);
        }

        IntentFilter intentFilter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
        // Registered on every resume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(realvideoDownloadExceptionReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        try {
            // Unregistration errors are swallowed so that super.onPause always runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(realvideoDownloadExceptionReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each holder registered its own receiver in its constructor. All of them are unregistered
        // here and the list is cleared, so a new view hierarchy starts with fresh holders.
        for (RealVideoViewHolder holder : adapter.holders) {
            LocalBroadcastManager.getInstance(container).unregisterReceiver(holder.realVideoDownloadReceiver);
        }
        adapter.holders.clear();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();

        // The cast works because videos is always created as an ArrayList.
        state.putParcelableArrayList(Keys.VIDEO_LIST, (ArrayList<? extends Parcelable>) videos);
        state.putInt(Keys.CURRENT_CATEGORY, currentCategory);

        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button: {
                // The back event is built with GpsController's event factory and passed to the
                // host's handleEvent.
                Bundle bundle = GpsController.Events.make(GpsController.Events.BACK);
                if (container != null) {
                    container.handleEvent(bundle);
                }
            }
            break;

            case R.id.left_button: {
                // Tapping the tab that is already active does nothing. Switching clears both lists
                // before the load, because onPurchasedVideosLoaded appends rather than replaces.
                if (currentCategory != 0) {
                    rvButton.setBackgroundResource(R.color.met_red);
                    myRvButton.setBackgroundResource(R.color.met_dark_grey);

                    currentCategory = 0;
                    videos.clear();
                    adapter.items.clear();

                    if (container != null) {

                        Bundle args = new Bundle();
                        args.putInt(LoadPurchasedVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
                        args.putParcelable(LoadPurchasedVideoTaskFragment.Keys.USER, container.getCurrentUser());

                        container.getLoadPurchasedVideoTaskFragment().execute(args);
                    }
                }
            }
            break;

            case R.id.right_button: {
                if (currentCategory != 1) {
                    rvButton.setBackgroundResource(R.color.met_dark_grey);
                    myRvButton.setBackgroundResource(R.color.met_red);

                    currentCategory = 1;
                    videos.clear();
                    adapter.items.clear();

                    // With no host attached, the lists are cleared but no load is started.
                    if (container != null) {
                        Bundle args = new Bundle();
                        args.putInt(LoadPurchasedVideoTaskFragment.Keys.REAL_VIDEO_CATEGORY, currentCategory);
                        args.putParcelable(LoadPurchasedVideoTaskFragment.Keys.USER, container.getCurrentUser());

                        container.getLoadPurchasedVideoTaskFragment().execute(args);
                    }

                }

            }
            break;
            case R.id.resolution_low_button: {
                // Each resolution button stores its resolution name with the matching file size,
                // so the size used for progress matches the chosen file. It then closes the dialog
                // and starts the download.
                realVideo.setResolution("low");
                realVideo.setFileSize(realVideo.getLowSize());
                resolutionDialog.setVisibility(View.GONE);
                startDownload(realVideo);
            }
            break;
            case R.id.resolution_medium_button: {
                realVideo.setResolution("medium");
                realVideo.setFileSize(realVideo.getMediumSize());
                resolutionDialog.setVisibility(View.GONE);
                startDownload(realVideo);
            }
            break;
            case R.id.resolution_high_button: {
                realVideo.setResolution("high");
                realVideo.setFileSize(realVideo.getHighSize());
                resolutionDialog.setVisibility(View.GONE);
                startDownload(realVideo);
            }
            break;
        }
    }

    public void onPurchasedVideoLoadStarted() {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Appends to both lists rather than replacing them; callers clear them before a load starts.
     * The log line gives the total held and how many were just added, for example 12 and 4 when 8
     * were already loaded.
     */
    public void onPurchasedVideosLoaded(Collection<RealVideo> rvs) {
        progress.setVisibility(View.GONE);

        videos.addAll(rvs);
        int newVideos = rvs.size();

        Logging.info("Inserimento in coda: " + videos.size() + " video (" + newVideos + " nuovi)");

        adapter.items.addAll(rvs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows one button for each resolution the pending video offers and hides the spinner. It
     * reads the shared realVideo field, so it refers to the video from the latest
     * onActionButtonPressed.
     */
    public void onResolutionLoaded() {

        if (realVideo.isLowResolution()) {
            lowResolutionButton.setVisibility(View.VISIBLE);
        } else {
            lowResolutionButton.setVisibility(View.GONE);
        }

        if (realVideo.isMediumResolution()) {
            mediumResolutionButton.setVisibility(View.VISIBLE);
        } else {
            mediumResolutionButton.setVisibility(View.GONE);
        }

        if (realVideo.isHighResolution()) {
            highResolutionButton.setVisibility(View.VISIBLE);
        } else {
            highResolutionButton.setVisibility(View.GONE);
        }
        resolutionProgress.setVisibility(View.GONE);
    }

    /**
     * Hides only the spinner and shows the error text as a long toast.
     */
    public void onResolutionLoadFailed(WsException exception) {
        resolutionProgress.setVisibility(View.GONE);
        Toast.makeText(container, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Binds RealVideo items to tiles. It also records every holder it creates so that
     * onDestroyView can unregister each holder's broadcast receiver.
     */
    private class RealVideoAdapter extends RecyclerView.Adapter<RealVideoViewHolder> {

        private final ArrayList<RealVideo> items = new ArrayList<>();
        private final List<RealVideoViewHolder> holders = new ArrayList<>();
        /**
         * Thumbnails are scaled to the exact view size and cached in memory and on disk.
         */
        private final DisplayImageOptions realVideoDisplayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        @Override
        public RealVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(container).inflate(R.layout.v2_tile_realvideo_list_item, parent, false);
            RealVideoViewHolder holder = new RealVideoViewHolder(view);
            // Recorded here because each holder has a live receiver registration that must be
            // released later.
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RealVideoViewHolder holder, int position) {

            // The video is captured per bind, and the click listeners below are replaced on every
            // bind, so a recycled holder acts on the video it currently shows.
            final RealVideo current = items.get(position);

            holder.title.setText(current.getName());
            holder.from.setText(current.getStart());
            holder.to.setText(current.getEnd());

            // The distance is divided by 1000 before the unit string is appended.
            holder.km.setText((current.getDistance() / 1000) + getString(R.string.unit_km));

            // Must be set before configureTileView and before any broadcast arrives, because both
            // read holder.rv to find and match the video.
            holder.rv = current;

            configureTileView(holder);

            if (Utils.getInstance(container).hasBeenPartlyDownloaded(current)) {
                holder.tile_action_delete.setVisibility(View.VISIBLE);
            }

            String frame = current.getFrame();

            ImageLoader.getInstance().displayImage(frame, holder.thumb, realVideoDisplayOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Clears the old bitmap so a recycled tile does not show another video's frame
                    // while its own image loads.
                    holder.thumb.setImageDrawable(null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.tile_progress.setVisibility(View.GONE);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of using the bound position,
                    // because the item may have moved since binding.
                    int position = holder.getAdapterPosition();
                    Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
                    bundle.putParcelable(RealVideoController.Keys.REAL_VIDEO, items.get(position));
                    if (container != null) {
                        container.handleEvent(bundle);
                    }
                }
            });

            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonPressed(current);
                }
            });

            holder.tile_action_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pauses any running download before deleting, then removes this user's
                    // record, using id 0 when no user was captured.
                    container.pause(current);

                    long userId = (user != null ? user.getId() : 0);
                    realVideoHelper.deleteRealVideo(current, userId);

                    Utils utils = Utils.getInstance(container);

                    // Files are deleted only when the helper reports that no remaining record
                    // needs this video. The video file, the CSV file and the smoothed CSV file are
                    // each removed if present, and a failed delete is only logged.
                    if (realVideoHelper.isEligibleForRemoval(current.getWsId())) {

                        // Cancella tutti i file
                        File outputFile = utils.getRealVideoOutputFile(current, null);
                        if (outputFile != null && outputFile.exists()) {
                            if (!outputFile.delete()) {
                                Logging.debug("Impossibile cancellare file del video");
                            }
                        }

                        outputFile = utils.getCsvOutputFile(current);
                        if (outputFile != null && outputFile.exists()) {
                            if (!outputFile.delete()) {
                                Logging.debug("Impossibile cancellare file CSV");
                            }
                        }

                        outputFile = utils.getSmoothedCsvOutputFile(current);
                        if (outputFile != null && outputFile.exists()) {
                            if (!outputFile.delete()) {
                                Logging.debug("Impossibile cancellare file CSV smussato");
                            }
                        }

                        Logging.info("Eliminate le risorse associate al video");
                    }
                    // Clears the percentage and redraws the tile, so the icons reflect the deleted
                    // or still-present files.
                    holder.tile_download_layer.setText("");
                    configureTileView(holder);
                }
            });
            // Progress is estimated from the bytes already on disk against the expected size. For
            // example, 50,000,000 of 200,000,000 bytes gives 25.0, shown as "25.0 %". Locale.US
            // keeps a dot as the decimal separator.
            File outputFile = Utils.getInstance(getActivity()).getRealVideoOutputFile(current, null);

            double progress;

            long fileSize = current.getFileSize();
            long downloadedSize = (outputFile == null ? 0 : outputFile.length());

            // The computation is done in double, because the 100.0 factor promotes it before the
            // division.
            progress = (100.0 * downloadedSize) / fileSize;

            if (progress > 0) {
                holder.tile_download_layer.setText(String.format(Locale.US, "%.1f %%", progress));
            } else {
                holder.tile_download_layer.setText("");
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All tiles use the same layout, so there is a single view type.
            return 0;
        }
    }

    /**
     * One grid tile. Its fields point to the tile's subviews, and rv is the video currently bound
     * to it.
     */
    private class RealVideoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumb;
        private TextView title;

        private TextView from;
        private TextView to;
        private TextView km;

        private View tile_progress;
        private ImageView tile_action_icon;
        private ImageView tile_action_delete;
        private ProgressBar tile_download_progress;
        private TextView tile_download_layer;

        private RealVideo rv;

        /**
         * Reacts only to broadcasts whose video equals the tile's current rv. Because rv changes
         * when the holder is reused, the receiver follows whichever video is bound. Progress
         * events show the delete icon and the percentage. Start and finish events update the
         * percentage when one is sent and then redraw all the icons. A percent of -1 means the
         * extra was absent.
         */
        private final BroadcastReceiver realVideoDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RealVideo rv = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
                if (rv.equals(RealVideoViewHolder.this.rv)) {

                    String action = intent.getAction();

                    if (action.equals(Constants.Actions.REALVIDEO_DOWNLOAD_PROGRESS)) {
                        double percent = intent.getDoubleExtra(Constants.Extras.REALVIDEO_DOWNLOAD_PERCENT, -1);
                        if (percent >= 0) {
                            tile_action_delete.setVisibility(View.VISIBLE);
                            tile_download_layer.setText(String.format(Locale.US, "%.1f %%", percent));
                        }
                    } else {
                        double percent = intent.getDoubleExtra(Constants.Extras.REALVIDEO_DOWNLOAD_PERCENT, -1);
                        if (percent >= 0) {
                            tile_download_layer.setText(String.format(Locale.US, "%.1f %%", percent));
                        }
                        configureTileView(RealVideoViewHolder.this);
                    }
                }

            }
        };

        /**
         * Registers this tile's receiver for the start, progress and finish actions as soon as it
         * is created. The registration lasts until the fragment's onDestroyView.
         */
        RealVideoViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            from = (TextView) itemView.findViewById(R.id.from);
            to = (TextView) itemView.findViewById(R.id.to);
            km = (TextView) itemView.findViewById(R.id.km);
            tile_download_progress = (ProgressBar) itemView.findViewById(R.id.tile_download_progress);
            tile_progress = itemView.findViewById(R.id.tile_progress);
            tile_action_icon = (ImageView) itemView.findViewById(R.id.tile_action_icon);
            tile_action_delete = (ImageView) itemView.findViewById(R.id.tile_action_delete);
            tile_download_layer = (TextView) itemView.findViewById(R.id.tile_download_layer);

            // Receiver associato a ogni tile (l'aggiornamento riguarderà solo quella specifica
            // istanza...)
            IntentFilter intentFilter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED);
            intentFilter.addAction(Constants.Actions.REALVIDEO_DOWNLOAD_STARTED);
            intentFilter.addAction(Constants.Actions.REALVIDEO_DOWNLOAD_PROGRESS);
            LocalBroadcastManager.getInstance(container).registerReceiver(realVideoDownloadReceiver, intentFilter);
        }
    }

    /**
     * Keys for the saved-state bundle, generated through the class-scoped KeyCreator.
     */
    private static class Keys {
        final static String VIDEO_LIST = creator.key("VIDEO_LIST");
        final static String CURRENT_CATEGORY = creator.key("CURRENT_CATEGORY");
    }

}
