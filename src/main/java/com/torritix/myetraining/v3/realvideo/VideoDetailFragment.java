/*
 * Shows the detail screen of one real video: a vertical list whose first row is a header with
 * route data, slope figures and an elevation chart, followed by one row per comment taken from the
 * controller activity. A single bottom button moves between the downloading, buy, download and
 * play states. Pressing it opens an in-page purchase dialog or a resolution dialog, and choosing a
 * resolution runs downloadVideo, which records the video locally and starts
 * RealVideoDownloadService. The hosting RealVideoControllerActivity owns the task fragments for
 * data, CSV, resolutions, user data, billing and purchase notices, and the public on... methods
 * apply their results to the screen and to realVideo. Local broadcasts from the download flow
 * switch the button to play, or back to download after an error.
 */
package com.torritix.myetraining.v3.realvideo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.IabPurchaseRealVideoTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoCsvTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoDataTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoResolutionTaskFragment;
import com.torritix.myetraining.task.PurchaseVideoTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.profile.ProfileControllerActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v3.gui.ElevationChartView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One click handler serves every button on the page, and the Delegate interface lets the
 * description overlay ask this fragment to close it.
 */
public class VideoDetailFragment extends Fragment implements View.OnClickListener, VideoDescriptionFragment.Delegate {

    /**
     * Builds the bundle keys used by Arguments and Keys below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(VideoDetailFragment.class);

    /**
     * The button state is kept in bottomButtonState and exposed through getBottomButtonState. Each
     * value matches the text the code sets on the button at the same moment.
     */
    public static final int BOTTOM_BUTTON_STATE_DOWNLOADING = 0;
    public static final int BOTTOM_BUTTON_STATE_BUY = 1;
    public static final int BOTTOM_BUTTON_STATE_DOWNLOAD = 2;
    public static final int BOTTOM_BUTTON_STATE_PLAY = 3;

    /**
     * These values are passed to downloadVideo, stored on the video with setResolution, and
     * matched in its switch to pick the file size for that resolution.
     */
    private static final String LOW_RESOLUTION = "low";
    private static final String MEDIUM_RESOLUTION = "medium";
    private static final String HIGH_RESOLUTION = "high";

    /**
     * Keys written by newInstance and read back in onCreate.
     */
    private static class Arguments {
        public static final String VIDEO = KEY_CREATOR.argument("VIDEO");
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    /**
     * Keys for the bundle saved through StateFragment in onSaveInstanceState and read in onCreate.
     * Only the description overlay flag is kept across recreation.
     */
    public static class Keys {
        static final String DESCRIPTION_VISIBLE = KEY_CREATOR.key("DESCRIPTION_VISIBLE");

        private Keys() {
        }
    }

    private View backButton;
    private View purchaseDialog;
    private View cancelButton;
    private View finalizeButton;
    private View thanksDialog;
    private View thanksCancelButton;
    private View resolutionDialog;
    private View lowResolutionButton;
    private View mediumResolutionButton;
    private View highResolutionButton;
    private View resolutionProgress;
    private TextView ratingView;
    /**
     * Set from the arguments in onCreate, and replaced by the database copy after a successful
     * billing purchase. Most methods use it without a null check.
     */
    private RealVideo realVideo;
    /**
     * Taken from the controller on the first attach only, because onAttach fills it just while it
     * is still null.
     */
    private User user;
    /**
     * Assigned only when the host context is a RealVideoControllerActivity. Several paths use it
     * without a null check (showVideoData, startDownload, the receiver registration), so the
     * fragment is expected to live in that activity.
     */
    private RealVideoControllerActivity controller;
    private TextView purchaseMessage;
    private View downloadedButton;
    private View bottomButton;
    private View topProgress;
    private View rateButton;
    private View helpButton;
    private View rootLayout;
    /**
     * Description received through refreshRating. When it is not empty it takes precedence over
     * the video's own description in getDescriptionToShow.
     */
    private String descriptionFromRating;
    /**
     * True while the description overlay is shown. It is saved across recreation, dims the root
     * layout, and stops the info button from opening a second overlay.
     */
    private boolean descriptionVisible;
    private RecyclerView recyclerView;
    private VideoDetailAdapter adapter;
    /**
     * Set by onCsvDataLoaded. The header hides the chart progress indicator once it is true.
     */
    private boolean csvLoaded;
    private RealVideoHelper realVideoHelper;
    private FailedTransactionHelper failedTransactionHelper;
    /**
     * Starts as kilometres and is overridden by the Parameters argument when one is given.
     */
    private int distanceUnits = Constants.DistanceUnits.KILOMETERS;
    private int bottomButtonState;

    public VideoDetailFragment() {
    }

    /**
     * Either parcelable may be null. A null video leaves realVideo null, so onCreateView skips
     * showVideoData, and null parameters keep kilometres.
     */
    public static VideoDetailFragment newInstance(RealVideo video, Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.VIDEO, video);
        args.putParcelable(Arguments.PARAMETERS, parameters);
        VideoDetailFragment fragment = new VideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Swaps the rate and help buttons for the top spinner, and hideProgress reverses this. Both
     * need the view to exist already.
     */
    public void showProgress() {
        rateButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        topProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        topProgress.setVisibility(View.GONE);
        rateButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
    }

    public RealVideo getRealVideo() {
        return realVideo;
    }

    /**
     * Stores the new totals and size, saves the video, and shows the rounded average out of five.
     * For example, rate 17 over count 4 gives 4.25, which rounds to 4 and shows "4/5". A count of
     * 0 shows "0/5" instead of dividing by zero. The adapter is then rebuilt so the info button
     * follows the new description and the comment rows are read again.
     */
    public void refreshRating(int rate, int count, int width, int height, String description) {
        realVideo.setRatesCount(count);
        realVideo.setTotalRate(rate);
        realVideo.setWidth(width);
        realVideo.setHeight(height);
        realVideoHelper.updateVideo(realVideo);
        double media;
        if (realVideo.getRatesCount() == 0) {
            media = 0.0;
        } else {
            media = realVideo.getTotalRate() / (double) realVideo.getRatesCount();
        }
        int rounded = (int) Math.round(media);
        // The scale is fixed at 5, whatever the totals are.
        String text = String.format(Locale.getDefault(), "%d/%d", rounded, 5);
        ratingView.setText(text);
        this.descriptionFromRating = description;
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Marks the CSV as loaded and fills in missing route statistics from the ride points that
     * Utils reads for this video. The slope figures are recomputed when any of them is null or
     * when the average is exactly 0.
     */
    public void onCsvDataLoaded() {
        csvLoaded = true;
        if (this.realVideo.getAverageSlope() == null || this.realVideo.getAverageSlope() == 0f ||
                this.realVideo.getMinSlope() == null || this.realVideo.getMaxSlope() == null) {
            ArrayList<RidePoint> points = Utils.loadRealVideoPoints(getContext(), this.realVideo);
            if (points != null) {
                double average = 0;
                // The extreme starting values make the first point replace both bounds. With no
                // points they stay unchanged, and the guards below leave max and min unset. For
                // example, slopes 2, -1 and 5 give average 2, max 5 and min -1.
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                int size = 0;
                for (RidePoint point : points) {
                    average = average + point.getSlopePercent();
                    max = Math.max(max, point.getSlopePercent());
                    min = Math.min(min, point.getSlopePercent());
                    size++;
                }
                // Skipping the division on an empty list avoids storing a NaN average.
                if (size > 0) {
                    average = average / size;
                    realVideo.setAverageSlope((float) average);
                }
                if (max > -Double.MAX_VALUE)
                    realVideo.setMaxSlope((float) max);
                if (min < Double.MAX_VALUE)
                    realVideo.setMinSlope((float) min);
            }
        }

        // Elevation gain is rebuilt only when it is null or 0, by adding up the positive
        // slopePercent values of the points, which are loaded a second time here. For example,
        // slopes 3, -2 and 4 give 7. A result of 0 is stored and recomputed on the next call.
        if(this.realVideo.getElevationGain() == null || this.realVideo.getElevationGain() == 0f) {
            ArrayList<RidePoint> points = Utils.loadRealVideoPoints(getContext(), this.realVideo);
            if(points != null) {
                double elevationGain = 0;
                for(RidePoint point: points) {
                    if(point.getSlopePercent() > 0) {
                        elevationGain += point.getSlopePercent();
                    }
                }
                realVideo.setElevationGain((float) elevationGain);
            }
        }

        // Only the header row at position 0 is rebound. The values computed above stay on the
        // in-memory realVideo, since this method does not call updateVideo.
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    /**
     * The catch keeps a failure to show the toast, for example with no controller, from leaving
     * this callback. A null exception shows nothing.
     */
    public void onCsvDataLoadFailed(WsException exception) {
        try {
            if (exception != null)
                Toast.makeText(controller, exception.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onIabPurchaseFlowStarted() {
    }

    /**
     * Shows only the resolution buttons the video offers, then hides the spinner. Buttons for
     * resolutions it does not offer keep the visibility given by the layout.
     */
    public void onResolutionLoaded() {
        if (this.realVideo.isLowResolution()) {
            lowResolutionButton.setVisibility(View.VISIBLE);
        }
        if (this.realVideo.isMediumResolution()) {
            mediumResolutionButton.setVisibility(View.VISIBLE);
        }
        if (this.realVideo.isHighResolution()) {
            highResolutionButton.setVisibility(View.VISIBLE);
        }

        resolutionProgress.setVisibility(View.GONE);
    }

    /**
     * Unlike onCsvDataLoadFailed, this reads the message without checking the exception for null.
     */
    public void onResolutionLoadFailed(WsException exception) {
        resolutionProgress.setVisibility(View.GONE);
        Toast.makeText(controller, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Confirming does not buy directly. It first reloads the user's data through
     * GetUserDataTaskFragment, so that onUserDataLoaded can check the billing address before the
     * purchase starts.
     */
    public void onPurchaseConfirmed() {
        if (getActivity() instanceof RealVideoControllerActivity) {
            Bundle extras = new Bundle();
            extras.putParcelable(GetUserDataTaskFragment.Keys.USER, user);

            ((RealVideoControllerActivity) getActivity()).getGetUserDataTaskFragment().execute(extras);
        }
    }

    public void onUserDataLoadStarted() {
    }

    /**
     * The check runs on the freshly loaded data. When that data is incomplete, its fields are
     * copied onto the current user, the user is saved, and the profile screen is opened for a
     * result with request code 1042, without starting a purchase. When it is complete, billing
     * starts only if its setup has finished. Otherwise nothing happens and the user has to press
     * again.
     */
    public void onUserDataLoaded(User data) {
        if (!isUserInfoComplete(data)) {
            // Tax code is copied as well, though isUserInfoComplete does not check it.
            user.setAddress(data.getAddress());
            user.setCity(data.getCity());
            user.setCountryCode(data.getCountryCode());
            user.setProvince(data.getProvince());
            user.setZipCode(data.getZipCode());
            user.setTaxCode(data.getTaxCode());

            UserHelper.getInstance(controller).updateUser(user);

            Activity activity = getActivity();
            if(activity != null) {
                Intent intent = new Intent(controller, ProfileControllerActivity.class);
                intent.putExtra(ProfileControllerActivity.EXTRA_FOR_RESULT, true);
                activity.startActivityForResult(intent, 1042);
            }

            return;
        }

        Logging.verbose("Informazioni sull'utente complete");

        if(controller != null) {
            IabPurchaseRealVideoTaskFragment iabPurchaseRealVideoTaskFragment = controller.getIabPurchaseRealVideoTaskFragment();

            if (iabPurchaseRealVideoTaskFragment.isSetupComplete()) {
                iabPurchaseRealVideoTaskFragment.startPurchase(realVideo, user);
            }
        }
    }

    public void onUserDataLoadFailed(WsException e) {
        e.printStackTrace();
    }

    public void onIabSetupEnded() {
    }

    /**
     * On success the thanks dialog is shown, the button is locked in the downloading state, and
     * realVideo is reloaded from the database by web-service id and user id. A failed flow changes
     * nothing on screen.
     */
    public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success) {
        if (success) {
            thanksDialog.setVisibility(View.VISIBLE);
            bottomButton.setEnabled(false);
            ((TextView) bottomButton).setText(R.string.message_downloading);
            bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOADING;

            // The id is read before realVideo is replaced, so the transaction below is compared
            // with the video that was bought.
            long wsId = realVideo.getWsId();
            long id = realVideoHelper.getRealVideoId(wsId, user.getId());
            realVideo = realVideoHelper.getRealVideo(id);

            if (transaction == null || transaction.getItemWsId() != wsId) {
                // In questo caso l'acquisto è andato a buon fine ma non è stato possibile recuperare
                // l'ID del video acquistato, per questo non è possibile notificare l'acquisto al WS
                return;
            }

            // The download is not started here. It starts in onVideoPurchaseNotified, after
            // PurchaseVideoTaskFragment has sent the notice.
            if (getActivity() instanceof RealVideoControllerActivity) {
                Bundle extras = new Bundle();
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.USER, user);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, realVideo);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, transaction);

                ((RealVideoControllerActivity) getActivity()).getPurchaseVideoTaskFragment().execute(extras);
            }
        }
    }

    /**
     * Starts the download service for the current realVideo once the purchase notice has been
     * sent.
     */
    public void onVideoPurchaseNotified() {
        startDownload();
    }

    /**
     * Applies the chosen resolution and its file size and saves the video before anything else, so
     * the choice is stored even when the method returns early. A value other than the three
     * constants keeps the previous file size, and a null value would make the string switch throw.
     */
    public void downloadVideo(String resolution) {
        if (user == null) {
            return;
        }

        if (realVideo == null) {
            return;
        }

        realVideo.setResolution(resolution);
        switch (resolution) {
            case LOW_RESOLUTION:
                realVideo.setFileSize(realVideo.getLowSize());
                break;

            case MEDIUM_RESOLUTION:
                realVideo.setFileSize(realVideo.getMediumSize());
                break;

            case HIGH_RESOLUTION:
                realVideo.setFileSize(realVideo.getHighSize());
                break;
        }

        realVideoHelper.updateVideo(realVideo);

        // Video già scaricato
        if (Utils.getInstance(controller).isCompletelyDownloaded(realVideo) && realVideoHelper.isExisting(realVideo.getWsId(), user.getId())) {
            return;
        }

        // Video elite
        if (realVideo.isEliteVideo()) {

            // Il video non è stato acquistato
            if (!realVideo.isPurchased()) {
                if (user.isInTrialMode()) {
                    Toast.makeText(controller, R.string.message_purchase_not_subscribed, Toast.LENGTH_LONG).show();
                    return;
                }
                // Builds controller event 7 and hands it over. What follows is up to the
                // controller.
                Bundle event = RealVideoController.Events.make(7);
                if (controller != null) {
                    controller.handleEvent(event);
                }
            } else {
                if (!realVideoHelper.isExisting(realVideo.getWsId(), user.getId())) {
                    realVideoHelper.createVideo(realVideo, user.getId());
                }

                // The isDownloading check keeps the service from being started a second time for a
                // video already in progress.
                if(controller != null && !controller.isDownloading(realVideo)) {
                    startDownload();
                }
            }

            return;
        }

        // MYRV
        if (user == null) {
            return;
        }

        // Non-elite videos need no billing. When there is no local row, the video is marked
        // purchased and saved, a FailedTransaction with an empty receipt and type 0 is stored, and
        // the purchase notice task is run with it. The download then starts whether or not the row
        // already existed.
        if (realVideoHelper.isExisting(realVideo.getWsId(), user.getId())) {
            // Video già presente in locale
            // Nulla da fare

        } else {
            // Video non presente in locale

            // Creo il video
            realVideo.setPurchased(true);
            realVideoHelper.createVideo(realVideo, user.getId());

            // Creo una transazione fallita
            FailedTransaction transaction = new FailedTransaction();
            transaction.setDate(new Date());
            transaction.setInAppItemCode(realVideo.getInAppItemCode());
            transaction.setItemId(realVideo.getId());
            transaction.setItemWsId(realVideo.getWsId());
            transaction.setReceipt("");
            transaction.setType(0);
            failedTransactionHelper.createFailedTransaction(transaction, user.getId());

            // Notifico l'acquisto
            if (getActivity() instanceof RealVideoControllerActivity) {
                Bundle extras = new Bundle();
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.USER, user);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, realVideo);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, transaction);
                ((RealVideoControllerActivity) getActivity()).getPurchaseVideoTaskFragment().execute(extras);
            }
        }

        // Inizio il download
        startDownload();
    }

    /**
     * False before onCreateView, and also while the button is disabled or hidden, for example in
     * the downloading state or in my purchases mode.
     */
    public boolean isBottomButtonVisibleAndEnabled() {
        return bottomButton != null && bottomButton.isEnabled() && bottomButton.getVisibility() == View.VISIBLE;
    }

    public int getBottomButtonState() {
        return bottomButtonState;
    }

    /**
     * Enables the rate button only when the user has not rated yet. Calls made before the view
     * exists are ignored.
     */
    public void setHasAlreadyRated(boolean hasAlreadyRated) {
        if (hasAlreadyRated) {
            if (rateButton != null) {
                rateButton.setEnabled(false);
            }
        } else {
            if (rateButton != null) {
                rateButton.setEnabled(true);
            }
        }
    }

    /**
     * Handles the download finished broadcast. The button switches to play only when the broadcast
     * carries a video equal to realVideo, compared with RealVideo.equals, and the file on disk is
     * complete. Otherwise the button keeps its state.
     */
    private final BroadcastReceiver realVideoDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean refreshData = false;
            RealVideo rv = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
            if (rv.equals(realVideo)) {
                if (Utils.getInstance(controller).isCompletelyDownloaded(realVideo)) {
                    refreshData = true;
                }
            }

            if (refreshData) {
                ((TextView) bottomButton).setText(R.string.button_play);
                bottomButton.setEnabled(true);
                bottomButtonState = BOTTOM_BUTTON_STATE_PLAY;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealVideoControllerActivity) {
            controller = (RealVideoControllerActivity) context;
            // A user already set is kept, so attaching again does not replace it.
            if (this.user == null) {
                this.user = controller.getCurrentUser();
            }
        }
    }

    /**
     * The helpers are obtained with controller as context. This works because onAttach runs before
     * onCreate in the fragment lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the bundle saved by onSaveInstanceState through StateFragment. It is null on a
        // first start.
        Bundle persistentState = StateFragment.getState(this);

        failedTransactionHelper = FailedTransactionHelper.getInstance(controller);
        realVideoHelper = RealVideoHelper.getInstance(controller);

        Bundle arguments = getArguments();
        if (arguments != null) {
            realVideo = arguments.getParcelable(Arguments.VIDEO);
            Parameters parameters = arguments.getParcelable(Arguments.PARAMETERS);

            if (parameters != null) {
                distanceUnits = parameters.getDistanceUnits();
            }
        }

        if (persistentState != null) {
            descriptionVisible = persistentState.getBoolean(Keys.DESCRIPTION_VISIBLE);
        }
    }

    /**
     * Binds the views, builds the list, sets the button state, and restores the dimmed background.
     * The two local receivers are registered here and removed in onDestroyView, so they are active
     * only while the views they change exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_video_detail, container, false);

        backButton = view.findViewById(R.id.back_button);
        topProgress = view.findViewById(R.id.top_progress);
        helpButton = view.findViewById(R.id.help_button);
        bottomButton = view.findViewById(R.id.bottom_button);
        purchaseDialog = view.findViewById(R.id.purchase_dialog);
        cancelButton = view.findViewById(R.id.purchase_cancel_button);
        finalizeButton = view.findViewById(R.id.purchase_finalize_button);
        thanksDialog = view.findViewById(R.id.thanks_dialog);
        thanksCancelButton = view.findViewById(R.id.thanks_cancel_button);
        downloadedButton = view.findViewById(R.id.thanks_download_button);
        resolutionDialog = view.findViewById(R.id.resolution_dialog);
        lowResolutionButton = view.findViewById(R.id.resolution_low_button);
        mediumResolutionButton = view.findViewById(R.id.resolution_medium_button);
        highResolutionButton = view.findViewById(R.id.resolution_high_button);
        resolutionProgress = view.findViewById(R.id.resolution_progress);
        purchaseMessage = (TextView) view.findViewById(R.id.inapp_purchase_message);
        ratingView = (TextView) view.findViewById(R.id.rating);
        rateButton = view.findViewById(R.id.rate_button);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        rootLayout = view.findViewById(R.id.video_detail_root);

        // Runs before showVideoData. The adapter constructor already reads the comments from the
        // controller.
        configureRecycler();

        if (realVideo != null) {
            showVideoData();
        }

        // Restores the dimming that showDescription applies, when the overlay was open before
        // recreation.
        if (descriptionVisible && rootLayout != null) {
            rootLayout.setAlpha(0.75f);
        }

        IntentFilter filter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED);
        LocalBroadcastManager.getInstance(controller).registerReceiver(realVideoDownloadReceiver, filter);

        IntentFilter ef = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
        LocalBroadcastManager.getInstance(controller).registerReceiver(realvideoDownloadExceptionReceiver, ef);

        return view;
    }

    /**
     * Unregisters exactly the two receivers registered in onCreateView, using the same controller
     * context.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(controller).unregisterReceiver(realVideoDownloadReceiver);
        LocalBroadcastManager.getInstance(controller).unregisterReceiver(realvideoDownloadExceptionReceiver);
        super.onDestroyView();
    }

    /**
     * Sets up listeners, and then either uses the CSV already on disk or starts the data and CSV
     * load tasks. The resolution list is requested on every start, except in my purchases mode
     * where showVideoData hides the bottom button.
     */
    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finalizeButton.setOnClickListener(this);
        thanksCancelButton.setOnClickListener(this);
        downloadedButton.setOnClickListener(this);
        lowResolutionButton.setOnClickListener(this);
        mediumResolutionButton.setOnClickListener(this);
        highResolutionButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Handlers blocco interazioni finestra
        View.OnTouchListener touchBlocker = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        purchaseDialog.setOnTouchListener(touchBlocker);
        resolutionDialog.setOnTouchListener(touchBlocker);
        thanksDialog.setOnTouchListener(touchBlocker);

        // A null file is treated the same as a missing one and triggers the load tasks.
        File csv = Utils.getInstance(controller).getCsvOutputFile(realVideo);
        if (csv != null && csv.exists()) {
            onCsvDataLoaded();
        } else {
            if (controller != null) {
                Bundle extras = new Bundle();
                extras.putParcelable(LoadRealVideoDataTaskFragment.Keys.USER, user);
                extras.putParcelable(LoadRealVideoDataTaskFragment.Keys.REALVIDEO, realVideo);

                controller.getLoadRealVideoDataTaskFragment().execute(extras);

                extras = new Bundle();
                extras.putParcelable(LoadRealVideoCsvTaskFragment.Keys.USER, user);
                extras.putParcelable(LoadRealVideoCsvTaskFragment.Keys.REALVIDEO, realVideo);

                controller.getLoadRealVideoCsvTaskFragment().execute(extras);
            }
        }

        if (controller != null) {
            if (!controller.isMyPurchases()) {
                Bundle extras = new Bundle();
                extras.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.USER, user);
                extras.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.REALVIDEO, realVideo);

                controller.getLoadRealVideoResolutionTaskFragment().execute(extras);
            }
        }
    }

    /**
     * The flag goes through StateFragment rather than into outState. onCreate reads it back
     * through StateFragment.getState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();
        state.putBoolean(Keys.DESCRIPTION_VISIBLE, descriptionVisible);

        StateFragment.saveState(state, this);
    }

    /**
     * The purchase path runs bottom button, then purchase dialog, then finalize, then resolution
     * dialog, then a resolution button, then downloadVideo. The other ids raise controller events.
     * Ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                Bundle event = RealVideoController.Events.make(RealVideoController.Events.BACK);
                if (controller != null) {
                    controller.handleEvent(event);
                }
                break;

            case R.id.bottom_button:
                onBottomButtonPressed();
                break;

            case R.id.help_button:
                if (controller != null) {
                    Bundle e = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);
                    controller.handleEvent(e);
                }
                break;

            case R.id.purchase_cancel_button:
                purchaseDialog.setVisibility(View.GONE);
                break;

            // Finalizing only moves on to the resolution dialog. The purchase itself is decided
            // later in downloadVideo.
            case R.id.purchase_finalize_button:
                purchaseDialog.setVisibility(View.GONE);
                resolutionDialog.setVisibility(View.VISIBLE);
                break;

            case R.id.thanks_cancel_button:
                thanksDialog.setVisibility(View.GONE);
                break;

            // Raises the DOWNLOAD event on the controller, then closes the thanks dialog.
            case R.id.thanks_download_button:
                Bundle _event = RealVideoController.Events.make(RealVideoController.Events.DOWNLOAD);
                if(controller != null) {
                    controller.handleEvent(_event);
                }
                thanksDialog.setVisibility(View.GONE);
                break;

            // downloadVideo runs before the dialog is hidden. Its early returns still close the
            // dialog.
            case R.id.resolution_low_button:
                downloadVideo(LOW_RESOLUTION);
                resolutionDialog.setVisibility(View.GONE);
                break;

            case R.id.resolution_medium_button:
                downloadVideo(MEDIUM_RESOLUTION);
                resolutionDialog.setVisibility(View.GONE);
                break;

            case R.id.resolution_high_button:
                downloadVideo(HIGH_RESOLUTION);
                resolutionDialog.setVisibility(View.GONE);
                break;

            // The request is sent only when the controller says the video can be rated.
            case R.id.rate_button:
                if (controller != null && controller.canBeRated()) {
                    Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.RATE_REQUESTED);
                    controller.handleEvent(bundle);
                }
                break;
        }
    }

    @Override
    public void onDescriptionClosePressed() {
        hideDescription();
    }

    private void configureRecycler() {
        adapter = new VideoDetailAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets the purchase message and then picks the button state. Purchased videos show play when
     * the file is complete, downloading when the controller is downloading them, and download
     * otherwise. Unpurchased videos show download in MYRV mode and buy with the price otherwise.
     * In my purchases mode the button is hidden and bottomButtonState keeps its initial 0, the
     * BOTTOM_BUTTON_STATE_DOWNLOADING value.
     */
    private void showVideoData() {
        purchaseMessage.setText(getString(R.string.message_inapp_purchase, realVideo.getPrice()));

        if (controller.isMyPurchases()) {
            bottomButton.setVisibility(View.GONE);

        } else {
            // Se ha già effettuato il pagamento per il video e
            // quindi non può più comprarlo
            if (realVideo.isPurchased()) {
                if (Utils.getInstance(controller).isCompletelyDownloaded(realVideo)) {
                    ((TextView) bottomButton).setText(R.string.button_play);
                    bottomButtonState = BOTTOM_BUTTON_STATE_PLAY;

                } else {
                    // Ancora in corso di download ?
                    if (controller.isDownloading(realVideo)) {
                        bottomButton.setEnabled(false);
                        ((TextView) bottomButton).setText(R.string.message_downloading);
                        bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOADING;

                    } else {
                        ((TextView) bottomButton).setText(R.string.button_download);
                        bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOAD;
                    }
                }

            } else {
                // In MYRV mode no purchase is needed, matching the non-elite path in
                // downloadVideo.
                if (controller.isMyRV()) {
                    ((TextView) bottomButton).setText(R.string.button_download);
                    bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOAD;

                } else {
                    ((TextView) bottomButton).setText(getString(R.string.button_buy_at, realVideo.getPrice()));
                    bottomButtonState = BOTTOM_BUTTON_STATE_BUY;
                }
            }
        }
    }

    /**
     * Decides from the video's current state on disk and in the database, not from
     * bottomButtonState. A purchased, complete video starts training. A purchased but incomplete
     * video asks for a resolution, or restarts the service when a partial file exists. An
     * unpurchased video opens the resolution dialog in MYRV mode and the purchase dialog
     * otherwise.
     */
    private void onBottomButtonPressed() {
        if (realVideo.isPurchased()) {
            if (Utils.getInstance(controller).isCompletelyDownloaded(realVideo)) {
                Bundle event = RealVideoController.Events.make(RealVideoController.Events.REAL_VIDEO_TRAINING_REQUESTED);

                // Value 2 is sent for elite videos and 3 for the others, together with the video
                // itself.
                int idx = realVideo.isEliteVideo() ? 2 : 3;

                event.putInt(RealVideoController.Keys.VALUE, idx);
                event.putParcelable(RealVideoController.Keys.REAL_VIDEO, realVideo);
                if(controller != null) {
                    controller.handleEvent(event);
                }

            } else {
                // Download già iniziato?
                if (!Utils.getInstance(controller).hasBeenPartlyDownloaded(realVideo)) {
                    resolutionDialog.setVisibility(View.VISIBLE);
                } else {
                    startDownload();
                }
            }

        } else {
            if (controller.isMyRV()) {
                resolutionDialog.setVisibility(View.VISIBLE);
            } else {
                purchaseDialog.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All five address fields must be neither null nor empty. Tax code is not checked.
     */
    private boolean isUserInfoComplete(User user) {
        if (TextUtils.isEmpty(user.getAddress())
                || TextUtils.isEmpty(user.getCity())
                || TextUtils.isEmpty(user.getCountryCode())
                || TextUtils.isEmpty(user.getProvince())
                || TextUtils.isEmpty(user.getZipCode())) {
            return false;
        }
        return true;
    }

    /**
     * Locks the button in the downloading state before starting RealVideoDownloadService with the
     * video as an extra. The button is enabled again only by the finished or exception broadcasts,
     * or by a new showVideoData.
     */
    private void startDownload() {
        bottomButton.setEnabled(false);
        ((TextView) bottomButton).setText(R.string.message_downloading);
        bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOADING;

        // Start downloading
        Intent intent = new Intent(controller, RealVideoDownloadService.class);
        intent.putExtra(Constants.Extras.REALVIDEO, realVideo);
        controller.startService(intent);
    }

    /**
     * A non-empty description from refreshRating wins. Otherwise the video's own description is
     * used, and when that is empty the header hides the info button.
     */
    private String getDescriptionToShow() {
        String description = realVideo.getDescription();
        if (!TextUtils.isEmpty(descriptionFromRating)) {
            description = descriptionFromRating;
        }

        return description;
    }

    /**
     * Hides the overlay when the child manager still holds it, passing whether the device is a
     * tablet in landscape. The flag is cleared and the root fades from 0.75 back to 1.0 over 350
     * ms even when no overlay was found.
     */
    private void hideDescription() {
        VideoDescriptionFragment fragment = VideoDescriptionFragment.getInstance(getChildFragmentManager());
        if (fragment != null) {
            Resources resources = getResources();
            boolean isTablet = resources.getBoolean(R.bool.isTablet);
            boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            fragment.hide(isTablet && isLandscape, getChildFragmentManager());
        }

        descriptionVisible = false;
        if (rootLayout != null) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(rootLayout, "alpha", 0.75f, 1.0f);
            animation.setDuration(350);
            animation.start();
        }
    }

    /**
     * Adds a new overlay inside the root layout and dims the root to 0.75 alpha, the same value
     * onCreateView restores after recreation.
     */
    private void showDescription() {
        VideoDescriptionFragment fragment = VideoDescriptionFragment.newInstance(getDescriptionToShow());
        Resources resources = getResources();
        boolean isTablet = resources.getBoolean(R.bool.isTablet);
        boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        fragment.show(R.id.video_detail_root, isTablet && isLandscape, getChildFragmentManager());
        descriptionVisible = true;
        if (rootLayout != null) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(rootLayout, "alpha", 1.0f, 0.75f);
            animation.setDuration(350);
            animation.start();
        }
    }

    /**
     * One holder class serves both row types. Only the fields for its type are looked up, and the
     * others stay null.
     */
    private static class VideoDetailHolder extends RecyclerView.ViewHolder {
        private ImageView frameView;
        private ElevationChartView elevationChart;
        private TextView distanceUnitView;
        private TextView sizeUnitView;
        private ImageView profileView;
        private TextView commentView;
        private TextView titleView;
        private TextView tabletTitleView;
        private TextView fromView;
        private TextView toView;
        private TextView countryView;
        private TextView altitudeView;
        private TextView sizeView;
        private TextView distanceView;
        private View elevationChartProgress;
        private View infoButton;
        private TextView minSlopeView;
        private TextView maxSlopeView;
        private TextView elevationGainView;
        private TextView idView;
        private View idContainer;

        /**
         * Any type other than TYPE_HEADER gets the comment layout. The views are inflated without
         * a parent.
         */
        public static VideoDetailHolder from(int type, Context context) {
            if (type == Item.TYPE_HEADER) {
                View view = View.inflate(context, R.layout.v3_tile_video_detail_header, null);
                VideoDetailHolder holder = new VideoDetailHolder(view);
                holder.initHeader();

                return holder;

            } else {
                View view = View.inflate(context, R.layout.v3_tile_video_comment, null);
                VideoDetailHolder holder = new VideoDetailHolder(view);
                holder.initComment();

                return holder;

            }
        }

        private VideoDetailHolder(View itemView) {
            super(itemView);
        }

        /**
         * bindHeader checks titleView, tabletTitleView and idView for null, so it still works when
         * a header layout lacks those ids.
         */
        private void initHeader() {
            frameView = (ImageView) itemView.findViewById(R.id.frame);
            infoButton = itemView.findViewById(R.id.info_button);
            titleView = (TextView) itemView.findViewById(R.id.title);
            tabletTitleView = (TextView) itemView.findViewById(R.id.rv_title);
            fromView = (TextView) itemView.findViewById(R.id.from);
            toView = (TextView) itemView.findViewById(R.id.to);
            countryView = (TextView) itemView.findViewById(R.id.country);
            idView = (TextView) itemView.findViewById(R.id.video_id);
            idContainer = itemView.findViewById(R.id.video_id_container);
            distanceView = (TextView) itemView.findViewById(R.id.distance);
            distanceUnitView = (TextView) itemView.findViewById(R.id.distance_unit);
            altitudeView = (TextView) itemView.findViewById(R.id.altitude);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            sizeUnitView = (TextView) itemView.findViewById(R.id.size_unit);
            elevationChart = (ElevationChartView) itemView.findViewById(R.id.elevation_chart);
            elevationChartProgress = itemView.findViewById(R.id.elevation_chart_progress);

            minSlopeView = (TextView) itemView.findViewById(R.id.min_slope);
            maxSlopeView = (TextView) itemView.findViewById(R.id.max_slope);
            elevationGainView = (TextView) itemView.findViewById(R.id.elevation_gain);
        }

        private void initComment() {
            profileView = (ImageView) itemView.findViewById(R.id.profile_image);
            commentView = (TextView) itemView.findViewById(R.id.text_view);
        }
    }

    /**
     * Row model for the adapter. The type drives getItemViewType, and comment is null for the
     * header.
     */
    private static class Item {

        public static final int TYPE_HEADER = 0;
        public static final int TYPE_COMMENT = 1;

        private final int type;
        private RealVideo.Comment comment;

        public static Item newHeader() {
            return new Item(TYPE_HEADER);
        }

        public static Item newItem(RealVideo.Comment comment) {
            Item item = new Item(TYPE_COMMENT);
            item.comment = comment;

            return item;
        }

        private Item(int type) {
            this.type = type;
        }
    }

    /**
     * Row 0 is the header and the rest are comments. With no controller the list stays empty and
     * nothing is shown.
     */
    private class VideoDetailAdapter extends RecyclerView.Adapter<VideoDetailHolder> {

        private final List<Item> items;
        private DecimalFormat format;
        private DecimalFormat twoDigitsFormat;
        private final DisplayImageOptions realVideoDisplayOptions;
        private final DisplayImageOptions profileDisplayOptions;

        /**
         * Rows are built in the constructor, so the adapter has to be created after onAttach has
         * set controller. "#.#" keeps at most one decimal (12.34 shows "12.3"), and "#.##" keeps
         * two (3.456 shows "3.46").
         */
        public VideoDetailAdapter() {
            items = new ArrayList<>();
            format = new DecimalFormat("#.#");
            twoDigitsFormat = new DecimalFormat("#.##");

            rebuildItems();

            Resources resources = getResources();

            realVideoDisplayOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            profileDisplayOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer((int) (25f * resources.getDisplayMetrics().density)))
                    .build();
        }

        /**
         * Rebuilds all rows and redraws the whole list, because the comment count may have
         * changed.
         */
        public void refresh() {
            rebuildItems();
            notifyDataSetChanged();
        }

        public void rebuildItems() {
            items.clear();
            if (controller != null) {
                items.add(Item.newHeader());
                ArrayList<RealVideo.Comment> comments = controller.getComments();
                if (comments != null) {
                    for (RealVideo.Comment comment : comments) {
                        items.add(Item.newItem(comment));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(VideoDetailHolder holder, int position) {
            if (holder.getItemViewType() == Item.TYPE_HEADER) {
                bindHeader(holder);

            } else {
                bindComment(holder);
            }
        }

        @Override
        public VideoDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return VideoDetailHolder.from(viewType, getContext());
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        /**
         * Fills the header from realVideo and does nothing while it is null. Missing slope values
         * show the no-value string.
         */
        private void bindHeader(VideoDetailHolder holder) {
            if (realVideo == null) {
                return;
            }

            String frame = realVideo.getFrame();

            ImageLoader.getInstance().displayImage(frame, holder.frameView, realVideoDisplayOptions);

            if (csvLoaded) {
                holder.elevationChartProgress.setVisibility(View.GONE);
            } else {
                holder.elevationChartProgress.setVisibility(View.VISIBLE);
            }

            holder.elevationChart.setDistanceUnits(distanceUnits);
            if (holder.titleView != null) {
                holder.titleView.setText(realVideo.getName());
            }

            if (holder.tabletTitleView != null) {
                holder.tabletTitleView.setText(realVideo.getName());
            }

            if(realVideo.isEliteVideo()) {
                holder.idContainer.setVisibility(View.GONE);
            } else {
                holder.idContainer.setVisibility(View.VISIBLE);
                holder.idView.setText(String.format(Locale.getDefault(), "%d", realVideo.getWsId()));
            }

            holder.fromView.setText(realVideo.getStart());
            holder.toView.setText(realVideo.getEnd());
            holder.countryView.setText(realVideo.getCountry());

            // formatFileSize writes the number into slot 0 and the unit into slot 1.
            String[] sizeAndUnit = { null, null };
            Utils.getInstance(controller).formatFileSize(realVideo.getFileSize(), sizeAndUnit);
            holder.sizeView.setText(sizeAndUnit[0]);
            holder.sizeUnitView.setText(sizeAndUnit[1]);

            // This view shows the average slope, formatted with two decimals.
            Float averageSlope = realVideo.getAverageSlope();
            if (averageSlope == null) {
                holder.altitudeView.setText(R.string.no_value);
            } else {
                holder.altitudeView.setText(twoDigitsFormat.format(averageSlope));
            }

            if (holder.idView != null) {
                if (!realVideo.isEliteVideo()) {
                    holder.idView.setVisibility(View.VISIBLE);
                    holder.idView.setText(String.format(Locale.getDefault(), "%d", realVideo.getWsId()));

                } else {
                    holder.idView.setVisibility(View.GONE);
                    holder.idView.setVisibility(View.GONE);
                }
            }

            // The stored distance is in metres. For example, 12345 m becomes 12.345 km and shows
            // "12.3". The unit label changes only for miles, so the kilometre label comes from the
            // layout.
            double distance = ((double) realVideo.getDistance()) / 1000.0;
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                distance = Converters.convertKilometersToMiles(distance);
                holder.distanceUnitView.setText("ml");
            }

            holder.distanceView.setText(format.format(distance));

            if (TextUtils.isEmpty(getDescriptionToShow())) {
                holder.infoButton.setVisibility(View.GONE);
            } else {
                holder.infoButton.setVisibility(View.VISIBLE);
            }

            Float minSlope = realVideo.getMinSlope();
            if (minSlope != null) {
                holder.minSlopeView.setText(twoDigitsFormat.format(minSlope));

            } else {
                holder.minSlopeView.setText(R.string.no_value);
            }

            Float maxSlope = realVideo.getMaxSlope();
            if (maxSlope != null) {
                holder.maxSlopeView.setText(twoDigitsFormat.format(maxSlope));

            } else {
                holder.maxSlopeView.setText(R.string.no_value);
            }

            Float elevationGain = realVideo.getElevationGain();
            if (elevationGain != null) {
                String sign = "";
                // Positive gains get a "+", so 7.0 shows "+7". Zero and negative values show no
                // sign.
                if (elevationGain > 0) {
                    sign = "+";
                }
                holder.elevationGainView.setText(String.format(Locale.getDefault(), "%s%s", sign, format.format(elevationGain)));

            } else {
                holder.elevationGainView.setText(R.string.no_value);
            }

            // A listener is attached on each bind and reloads the points on every layout pass, so
            // the chart fills in once the CSV exists.
            holder.elevationChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ArrayList<RidePoint> points = Utils.loadRealVideoPoints(controller, realVideo);
                    // Points are not available until the CSV has been loaded
                    if (points == null) {
                        return;
                    }
                    List<ElevationChartView.ChartPoint> chartPoints = new ArrayList<>();

                    double prevKm = 0;
                    for (RidePoint point : points) {
                        double km = point.getDistance() / 1000.0;
                        double altitude = point.getAltitude();

                        // A point is kept only when it lies at least 0.05 km beyond the last kept
                        // one. For distances 0, 30, 60, 100 and 115 m, the kept points are 60 m
                        // and 115 m. prevKm stays in kilometres even when the plotted values are
                        // converted to miles and feet.
                        if (km - prevKm >= 0.05) {
                            prevKm = km;
                            if (distanceUnits == Constants.DistanceUnits.MILES) {
                                km = Converters.convertKilometersToMiles(km);
                                altitude = Converters.convertMetersToFeet(altitude);
                            }

                            chartPoints.add(new ElevationChartView.ChartPoint(km, altitude));
                        }
                    }

                    holder.elevationChart.setPoints(chartPoints);
                }
            });

            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the overlay only when it is not already showing.
                    if (!descriptionVisible) {
                        showDescription();
                    }
                }
            });
        }

        /**
         * Takes the row from holder.getAdapterPosition rather than from the bound position. The
         * avatar URL is built from the comment's user id.
         */
        private void bindComment(VideoDetailHolder holder) {
            int position = holder.getAdapterPosition();
            RealVideo.Comment comment = items.get(position).comment;

            long userId = comment.getUserId();

            String profileUrl = WsFacade.getInstance(getContext()).getProfileImageUrl(userId);

            ImageLoader.getInstance().displayImage(profileUrl, holder.profileView, profileDisplayOptions);
            holder.commentView.setText(comment.getText());
        }
    }

    /**
     * Shows the error message, then sets the button to play when the file is complete and to
     * download otherwise, and enables it again. Unlike the finish receiver, it does not check
     * which video the broadcast refers to, and any exception raised here is swallowed.
     */
    private BroadcastReceiver realvideoDownloadExceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String msg = intent.getStringExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE);
                Toast.makeText(controller, msg, Toast.LENGTH_LONG).show();

                if (Utils.getInstance(controller).isCompletelyDownloaded(realVideo)) {
                    ((TextView) bottomButton).setText(R.string.button_play);
                    bottomButtonState = BOTTOM_BUTTON_STATE_PLAY;

                } else {
                    ((TextView) bottomButton).setText(R.string.button_download);
                    bottomButtonState = BOTTOM_BUTTON_STATE_DOWNLOAD;
                }

                bottomButton.setEnabled(true);

            } catch (Exception e) {

            }
        }
    };

}
