/*
 * Shows one real video's details (title, route ends, country, size, distance, rating, frame image
 * and elevation chart) and drives the buy, download and play flow behind a single bottom button.
 * onCreateView reads the video from the arguments, sets the button label from purchase and
 * download state and the host's flags, and registers local broadcast receivers for download
 * results. onStart wires the click and touch listeners and starts the CSV and resolution loads
 * through the host's task fragments, whose results come back through onCsvDataLoaded and
 * onResolutionLoaded. The remaining public callbacks take the purchase steps in turn: user data
 * either opens the profile editor or starts an in-app purchase, a successful purchase reloads the
 * stored video and runs the purchase task, and onVideoPurchaseNotified starts the download
 * service. The realVideo and user fields are shared by all of these, and the host must be attached
 * before onCreateView runs.
 */
package com.torritix.myetraining.v2.realvideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.torritix.myetraining.gui.StarRatingBar;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.task.GetUserDataTaskFragment;
import com.torritix.myetraining.task.IabPurchaseRealVideoTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoCsvTaskFragment;
import com.torritix.myetraining.task.LoadRealVideoResolutionTaskFragment;
import com.torritix.myetraining.task.PurchaseVideoTaskFragment;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.ElevationChartView;
import com.torritix.myetraining.v2.profile.ProfileControllerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealVideoDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code passed when the profile screen is opened for missing billing data. Because the
     * screen is launched through the host activity's startActivityForResult, the result is
     * delivered to that activity's onActivityResult, not to this fragment.
     */
    public static final int REQUEST_ID_UPDATE_USER_INFO = 1042;
    /**
     * Resolution keys stored on the video by downloadVideo and matched in its switch to pick the
     * file size; each resolution button maps to one of them.
     */
    private static final String LOW_RESOLUTION = "low";
    private static final String MEDIUM_RESOLUTION = "medium";
    private static final String HIGH_RESOLUTION = "high";
    //views
    private View backButton;
    private View specsButton;
    private View specsDetail;
    private View profileButton;
    private View profileDetail;
    private StarRatingBar ratingBar;
    private View ratingContainer;
    private View topProgress;
    private TextView bottomButton;
    private View purchaseDialog;
    private View cancelButton;
    private View finalizeButton;
    private View thanksDialog;
    private View closeButton;
    private View downloadedButton;
    private View resolutionDialog;
    private View lowResolutionButton;
    private View mediumResolutionButton;
    private View highResolutionButton;
    private View resolutionProgress;
    private ElevationChartView elevationChart;
    private View elevationChartProgress;
    /**
     * Read from the "VIDEO" argument in onCreateView, changed in place by refreshRating and
     * downloadVideo, and replaced by the stored copy after a successful in-app purchase.
     */
    private RealVideo realVideo;
    /**
     * Taken from the host in onAttach; onUserDataLoaded overwrites its address fields when the
     * loaded profile is incomplete.
     */
    private User user;
    /**
     * Set only when the host is a RealVideoControllerActivity and null otherwise. onCreateView and
     * startDownload call it without a check, so this fragment needs that host.
     */
    private RealVideoControllerActivity container;
    private FailedTransactionHelper failedTransactionHelper;
    private RealVideoHelper realVideoHelper;
    /**
     * Scales the frame image exactly to its view and caches it both in memory and on disk.
     */
    private final DisplayImageOptions realVideoDisplayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    //receiver for real video download
    private final BroadcastReceiver realVideoDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This local variable hides the field, so the field is reached through
            // RealVideoDetailFragment.this.
            RealVideo realVideo = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
            //check if real video corresponds to the one viewed by this fragment
            if (realVideo.equals(RealVideoDetailFragment.this.realVideo)) {
                //check for complete download
                if (Utils.getInstance(container).isCompletelyDownloaded(RealVideoDetailFragment.this.realVideo)) {
                    bottomButton.setText(R.string.button_play);
                    bottomButton.setEnabled(true);
                }
            }
        }
    };
    /**
     * On a download error, shows the error text and sets the button back to Play or Download
     * according to the file on disk, re-enabling it so the user can try again. Any exception
     * thrown inside is caught and ignored.
     */
    private BroadcastReceiver realvideoDownloadExceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE);
                Toast.makeText(container, message, Toast.LENGTH_LONG).show();
                if (Utils.getInstance(container).isCompletelyDownloaded(realVideo)) {
                    bottomButton.setText(R.string.button_play);
                } else
                    bottomButton.setText(R.string.button_download);
                bottomButton.setEnabled(true);
            } catch (Exception e) {
            }
        }
    };


    /**
     * The video and the Parameters are stored under "VIDEO" and "ZMS". onCreateView needs "VIDEO",
     * and the elevation chart reads "ZMS" to choose between miles and kilometers.
     */
    public static RealVideoDetailFragment newInstance(RealVideo realVideo, Parameters zms) {
        Bundle args = new Bundle();
        args.putParcelable("VIDEO", realVideo);
        args.putParcelable("ZMS", zms);
        RealVideoDetailFragment fragment = new RealVideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both methods need the view to exist, because topProgress is bound in onCreateView.
     */
    public void showProgress() {
        topProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        topProgress.setVisibility(View.GONE);
    }

    public RealVideo getRealVideo() {
        return realVideo;
    }

    /**
     * Stores the new counts and size, saves the video, and shows the average, which is total
     * divided by count. For example, a totalRate of 14 over 4 ratings gives 3.5, and zero ratings
     * shows 0 rather than dividing by zero. The description is only updated while the view exists.
     */
    public void refreshRating(int totalRate, int ratesCount, int width, int height, String description) {
        realVideo.setRatesCount(ratesCount);
        realVideo.setTotalRate(totalRate);
        realVideo.setWidth(width);
        realVideo.setHeight(height);
        realVideoHelper.updateVideo(realVideo);
        int rated = realVideo.getRatesCount();
        int ratings = realVideo.getTotalRate();
        double rating = rated == 0 ? 0 : (double) ratings / rated;
        this.ratingBar.setRating(rating);
        View view = getView();
        if (view != null) {
            // A null or empty description falls back to the one already stored on the video.
            if (description == null || description.length() <= 0) {
                description = realVideo.getDescription();
            }
            TextView desc = (TextView) view.findViewById(R.id.description);
            desc.setText(description);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //keep a reference of activity containing this fragment
        if (context instanceof RealVideoControllerActivity) {
            container = (RealVideoControllerActivity) context;
            user = container.getCurrentUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_realvideo_detail, container, false);
        backButton = view.findViewById(R.id.back_button);
        specsButton = view.findViewById(R.id.specs_button);
        specsDetail = view.findViewById(R.id.specs_detail);
        profileButton = view.findViewById(R.id.profile_button);
        profileDetail = view.findViewById(R.id.profile_detail);
        ratingBar = (StarRatingBar) view.findViewById(R.id.star_rating_bar);
        ratingContainer = view.findViewById(R.id.rating_container);
        topProgress = view.findViewById(R.id.top_progress);
        bottomButton = (TextView) view.findViewById(R.id.bottom_button);
        purchaseDialog = view.findViewById(R.id.purchase_dialog);
        cancelButton = view.findViewById(R.id.purchase_cancel_button);
        finalizeButton = view.findViewById(R.id.purchase_finalize_button);
        thanksDialog = view.findViewById(R.id.thanks_dialog);
        closeButton = view.findViewById(R.id.thanks_cancel_button);
        downloadedButton = view.findViewById(R.id.thanks_download_button);
        resolutionDialog = view.findViewById(R.id.resolution_dialog);
        lowResolutionButton = view.findViewById(R.id.resolution_low_button);
        mediumResolutionButton = view.findViewById(R.id.resolution_medium_button);
        highResolutionButton = view.findViewById(R.id.resolution_high_button);
        resolutionProgress = view.findViewById(R.id.resolution_progress);
        // Without arguments realVideo stays unset, and the lines below dereference it.
        if (getArguments() != null) {
            realVideo = getArguments().getParcelable("VIDEO");
        }
        //show real video's data
        ((TextView) view.findViewById(R.id.rv_title)).setText(realVideo.getName());
        ((TextView) view.findViewById(R.id.title)).setText(realVideo.getName());
        ((TextView) view.findViewById(R.id.from)).setText(realVideo.getStart());
        ((TextView) view.findViewById(R.id.to)).setText(realVideo.getEnd());
        ((TextView) view.findViewById(R.id.country)).setText(realVideo.getCountry());
        ((TextView) view.findViewById(R.id.size)).setText(Utils.getInstance(this.container).formatFileSize(realVideo.getFileSize()));
        View videoIdLabel = view.findViewById(R.id.video_id_label);
        TextView videoId = (TextView) view.findViewById(R.id.video_id);
        // Only non-Elite videos show their web-service id; for Elite videos both the label and the
        // value are hidden.
        if (!realVideo.isEliteVideo()) {
            videoIdLabel.setVisibility(View.VISIBLE);
            videoId.setText(String.format(Locale.getDefault(), "%d", realVideo.getWsId()));
        } else {
            videoIdLabel.setVisibility(View.GONE);
            videoId.setVisibility(View.GONE);
        }
        //show video distance in kilometers
        double distance = realVideo.getDistance();
        // "#.#" keeps at most one decimal and drops a zero decimal. For example, 12345 gives
        // 12.345 and displays "12.3", while 12000 displays "12". The decimal separator follows the
        // default locale.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        TextView distanceView = (TextView) view.findViewById(R.id.video_disctance);
        distanceView.setText(decimalFormat.format(distance / 1000d));
        //set inapp purchase price
        ((TextView) view.findViewById(R.id.inapp_purchase_message)).setText(getString(R.string.message_inapp_purchase, realVideo.getPrice()));
        //load frame image
        String frameUrl = realVideo.getFrame();
        ImageLoader.getInstance().displayImage(frameUrl, ((ImageView) view.findViewById(R.id.frame)), realVideoDisplayOptions);
        //check if from MY_PURCHASES screen
        if (this.container.isMyPurchases()) {
            bottomButton.setVisibility(View.GONE);
        } else {
            //if purchased show play or download button respectively depending on video download status
            if (realVideo.isPurchased()) {
                if (Utils.getInstance(this.container).isCompletelyDownloaded(realVideo)) {
                    bottomButton.setText(R.string.button_play);
                } else if (this.container.isDownloading(realVideo)) {
                    bottomButton.setEnabled(false);
                    bottomButton.setText(R.string.message_downloading);
                } else
                    bottomButton.setText(R.string.button_download);
            } else if (this.container.isMyRV()) {
                bottomButton.setText(R.string.button_download);
            } else {
                bottomButton.setText(getString(R.string.button_buy_at, realVideo.getPrice()));
            }
        }
        //find elevation chart view
        elevationChart = (ElevationChartView) view.findViewById(R.id.elevation_chart);
        elevationChartProgress = view.findViewById(R.id.elevation_chart_progress);
        // The helpers are fetched here, so refreshRating and downloadVideo only work after the
        // view has been created.
        failedTransactionHelper = FailedTransactionHelper.getInstance(this.container);
        realVideoHelper = RealVideoHelper.getInstance(this.container);
        //register receivers for realvideo download complete and download errors
        IntentFilter realVideoDownloadFilter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.container);
        manager.registerReceiver(realVideoDownloadReceiver, realVideoDownloadFilter);
        IntentFilter exceptionFilter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);
        manager.registerReceiver(realvideoDownloadExceptionReceiver, exceptionFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.container);
        manager.unregisterReceiver(realVideoDownloadReceiver);
        manager.unregisterReceiver(realvideoDownloadExceptionReceiver);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, so they are set again each time the fragment starts.
        backButton.setOnClickListener(this);
        specsButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finalizeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        downloadedButton.setOnClickListener(this);
        lowResolutionButton.setOnClickListener(this);
        mediumResolutionButton.setOnClickListener(this);
        highResolutionButton.setOnClickListener(this);
        ratingContainer.setOnClickListener(this);
        // Returning true consumes every touch on the overlay dialogs, so taps do not reach the
        // views beneath them.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        purchaseDialog.setOnTouchListener(touchListener);
        resolutionDialog.setOnTouchListener(touchListener);
        thanksDialog.setOnTouchListener(touchListener);
        // If a CSV file for this video is already on disk, the chart is drawn straight away;
        // otherwise the host's CSV task loads it first.
        File outFile = Utils.getInstance(container).getCsvOutputFile(realVideo);
        if (outFile != null && outFile.exists()) {
            onCsvDataLoaded();
        } else {
            if (container != null) {
                Bundle extras = new Bundle();
                extras.putParcelable(LoadRealVideoCsvTaskFragment.Keys.USER, user);
                extras.putParcelable(LoadRealVideoCsvTaskFragment.Keys.REALVIDEO, realVideo);
                container.getLoadRealVideoCsvTaskFragment().execute(extras);
            }
        }
        // Skipped in my-purchases mode, where onCreateView hides the bottom button that leads to
        // the resolution choice.
        if (container != null && !container.isMyPurchases()) {
            Bundle extras = new Bundle();
            extras.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.USER, user);
            extras.putParcelable(LoadRealVideoResolutionTaskFragment.Keys.REALVIDEO, realVideo);
            container.getLoadRealVideoResolutionTaskFragment().execute(extras);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button: {
                // Back is not handled here; a BACK event is passed to the host.
                Bundle event = RealVideoController.Events.make(RealVideoController.Events.BACK);
                if (container != null) {
                    container.handleEvent(event);
                }
                break;
            }
            // The specs and profile buttons act as tabs: the selected tab gets a transparent
            // background, the other gets dark grey, and only the selected detail panel is visible.
            case R.id.specs_button:
                specsButton.setBackgroundResource(android.R.color.transparent);
                specsDetail.setVisibility(View.VISIBLE);
                profileButton.setBackgroundResource(R.color.met_dark_grey);
                profileDetail.setVisibility(View.GONE);
                break;
            case R.id.profile_button:
                profileButton.setBackgroundResource(android.R.color.transparent);
                profileDetail.setVisibility(View.VISIBLE);
                specsButton.setBackgroundResource(R.color.met_dark_grey);
                specsDetail.setVisibility(View.GONE);
                break;
            // For a purchased video that is fully downloaded, a training request is sent to the
            // host carrying the video and a value of 2 for Elite or 3 otherwise. A partial file
            // restarts the download without asking for a resolution again. A purchased video with
            // no file, or any video in isMyRV mode, opens the resolution dialog. Every other case
            // opens the purchase dialog.
            case R.id.bottom_button:
                if (realVideo.isPurchased()) {
                    if (Utils.getInstance(container).isCompletelyDownloaded(realVideo)) {
                        Bundle event = RealVideoController.Events.make(RealVideoController.Events.REAL_VIDEO_TRAINING_REQUESTED);
                        int value = realVideo.isEliteVideo() ? 2 : 3;
                        event.putInt(RealVideoController.Keys.VALUE, value);
                        event.putParcelable(RealVideoController.Keys.REAL_VIDEO, realVideo);
                        if (container != null) {
                            container.handleEvent(event);
                        }
                    } else if (Utils.getInstance(container).hasBeenPartlyDownloaded(realVideo))
                        startDownload();
                    else {
                        resolutionDialog.setVisibility(View.VISIBLE);
                    }
                } else if (container.isMyRV()) {
                    resolutionDialog.setVisibility(View.VISIBLE);
                } else {
                    purchaseDialog.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.purchase_cancel_button:
                purchaseDialog.setVisibility(View.GONE);
                break;
            // Finalize starts no purchase itself; it only moves from the purchase dialog to the
            // resolution dialog, and the chosen resolution is then handled by downloadVideo.
            case R.id.purchase_finalize_button:
                purchaseDialog.setVisibility(View.GONE);
                resolutionDialog.setVisibility(View.VISIBLE);
                break;
            case R.id.thanks_cancel_button:
                thanksDialog.setVisibility(View.GONE);
                break;
            case R.id.thanks_download_button: {
                Bundle event = RealVideoController.Events.make(RealVideoController.Events.DOWNLOAD);
                if (container != null) {
                    container.handleEvent(event);
                }
                thanksDialog.setVisibility(View.GONE);
                break;
            }
            // Each resolution button passes its key to downloadVideo and then closes the dialog.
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
            // A tap on the rating area asks the host to rate, but only when the host reports that
            // rating is allowed.
            case R.id.rating_container:
                if (container != null && container.canBeRated()) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.RATE_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the chart spinner and plots from a global layout callback, which runs after the chart
     * has been laid out. The listener is never removed, so the points are reloaded and set again
     * on every later layout pass.
     */
    public void onCsvDataLoaded() {
        elevationChartProgress.setVisibility(View.GONE);
        elevationChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ArrayList<RidePoint> ridePoints = Utils.loadRealVideoPoints(container, realVideo);
                double lastPlottedPoint = 0;
                List<ElevationChartView.ChartPoint> points = new ArrayList<>();
                for (RidePoint ridePoint : ridePoints) {
                    double distance = ridePoint.getDistance() / 1000d;
                    double altitude = ridePoint.getAltitude();
                    // Thins the chart to one point per 0.05 km. For example, points at 0.00, 0.03,
                    // 0.06, 0.10 and 0.12 km plot only 0.06 and 0.12, and the first point is
                    // skipped because 0 - 0 is below the step.
                    if (distance - lastPlottedPoint >= 0.05) {
                        // lastPlottedPoint is set before any conversion to miles, so spacing is
                        // always measured in kilometers and only the plotted x value changes unit.
                        lastPlottedPoint = distance;
                        Parameters zms = getArguments().getParcelable("ZMS");
                        // A missing "ZMS" parameter, or any unit other than miles, keeps
                        // kilometers.
                        if (zms != null && zms.getDistanceUnits() == Constants.DistanceUnits.MILES)
                            distance = Converters.convertKilometersToMiles(distance);
                        points.add(new ElevationChartView.ChartPoint(distance, altitude));
                    }
                }
                elevationChart.setPoints(points);
            }
        });
    }

    /**
     * A failed CSV load only shows the error message; the chart spinner stays visible and nothing
     * is plotted. A null exception shows nothing.
     */
    public void onCsvDataLoadFailed(WsException e) {
        if (e != null) {
            try {
                Toast.makeText(container, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reveals only the resolution buttons the video reports as available; buttons for other
     * resolutions keep their layout visibility. The spinner is hidden in every case.
     */
    public void onResolutionLoaded() {
        if (realVideo.isLowResolution()) {
            lowResolutionButton.setVisibility(View.VISIBLE);
        }
        if (realVideo.isMediumResolution()) {
            mediumResolutionButton.setVisibility(View.VISIBLE);
        }
        if (realVideo.isHighResolution()) {
            highResolutionButton.setVisibility(View.VISIBLE);
        }
        resolutionProgress.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner and shows the error, but reveals no resolution button.
     */
    public void onResolutionLoadFailed(WsException e) {
        resolutionProgress.setVisibility(View.GONE);
        Toast.makeText(container, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void onUserDataLoadStarted() {
    }

    /**
     * Asks the host's user data task to fetch data for the current user. Nothing happens when the
     * host is not a RealVideoControllerActivity.
     */
    public void onPurchaseConfirmed() {
        if (getActivity() instanceof RealVideoControllerActivity) {
            Bundle extras = new Bundle();
            extras.putParcelable(GetUserDataTaskFragment.Keys.USER, user);
            ((RealVideoControllerActivity) getActivity()).getGetUserDataTaskFragment().execute(extras);
        }
    }

    /**
     * Address, city, country code, province and zip code must all be non-empty. A tax code is also
     * required, but only when the country code is "IT". For example, "IT" with an empty tax code
     * is incomplete, while "FR" with an empty tax code is complete.
     */
    private boolean isUserInfoComplete(User user) {
        return !TextUtils.isEmpty(user.getAddress()) &&
                !TextUtils.isEmpty(user.getCity()) &&
                !TextUtils.isEmpty(user.getCountryCode()) &&
                !TextUtils.isEmpty(user.getProvince()) &&
                !TextUtils.isEmpty(user.getZipCode()) &&
                (!"IT".equals(user.getCountryCode()) || !TextUtils.isEmpty(user.getTaxCode()));
    }

    /**
     * When the profile is incomplete, the loaded fields are copied onto the local user and saved,
     * then the profile screen is opened for result; no purchase starts on this path.
     */
    public void onUserDataLoaded(User user) {
        if (!isUserInfoComplete(user)) {
            this.user.setAddress(user.getAddress());
            this.user.setCity(user.getCity());
            this.user.setCountryCode(user.getCountryCode());
            this.user.setProvince(user.getProvince());
            this.user.setZipCode(user.getZipCode());
            this.user.setTaxCode(user.getTaxCode());
            UserHelper.getInstance(container).updateUser(this.user);
            //show profile view for user info update
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(container, ProfileControllerActivity.class);
                intent.putExtra(ProfileControllerActivity.EXTRA_FOR_RESULT, true);
                activity.startActivityForResult(intent, REQUEST_ID_UPDATE_USER_INFO);
            }
        } else {
            Logging.verbose("Informazioni sull'utente complete");
            // When the profile is complete, the in-app purchase starts only if billing setup has
            // finished; otherwise nothing happens and no message is shown.
            RealVideoControllerActivity activity = container;
            if (activity != null) {
                IabPurchaseRealVideoTaskFragment iabPurchaseRealVideoTaskFragment = activity.getIabPurchaseRealVideoTaskFragment();
                if (iabPurchaseRealVideoTaskFragment.isSetupComplete()) {
                    iabPurchaseRealVideoTaskFragment.startPurchase(realVideo, this.user);
                }
            }
        }
    }

    public void onUserDataLoadFailed(WsException exception) {
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public void onIabPurchaseFlowStarted() {
    }

    public void onIabSetupEnded() {
    }

    /**
     * On failure nothing changes. On success the thanks dialog shows and the button reads
     * "downloading", even though the download only starts later in onVideoPurchaseNotified.
     */
    public void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success) {
        if (success) {
            thanksDialog.setVisibility(View.VISIBLE);
            bottomButton.setEnabled(false);
            bottomButton.setText(R.string.message_downloading);
            long wsId = realVideo.getWsId();
            long userId = user.getId();
            // The video is reloaded from the database by web-service id and user id, so the field
            // holds the stored record rather than the one passed in the arguments.
            long realVideoId = realVideoHelper.getRealVideoId(wsId, userId);
            realVideo = realVideoHelper.getRealVideo(realVideoId);
            // The purchase task runs only when the transaction belongs to this video's web-service
            // id.
            if (transaction != null
                    && transaction.getItemWsId() == wsId
                    && getActivity() instanceof RealVideoControllerActivity) {
                Bundle extras = new Bundle();
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.USER, user);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, realVideo);
                extras.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, transaction);
                ((RealVideoControllerActivity) getActivity()).getPurchaseVideoTaskFragment().execute(extras);
            }
        }
    }

    /**
     * Starts the download service directly, with no check on whether a download is already
     * running.
     */
    public void onVideoPurchaseNotified() {
        startDownload();
    }

    /**
     * Stores the chosen resolution and its matching file size on the video and saves it; an
     * unknown key leaves the size unchanged. Nothing more happens if the file is already complete
     * and a stored record exists. The steps below then depend on whether the video is Elite and
     * whether it is purchased.
     */
    public void downloadVideo(String resolution) {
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
        if (Utils.getInstance(container).isCompletelyDownloaded(realVideo)) {
            if (realVideoHelper.isExisting(realVideo.getWsId(), user.getId())) {
                return;
            }
        }
        // For an unpurchased Elite video, a user in trial mode gets a message, and any other user
        // triggers host event 7.
        if (realVideo.isEliteVideo()) {
            if (!realVideo.isPurchased()) {
                if (user.isInTrialMode()) {
                    Toast.makeText(container, R.string.message_purchase_not_subscribed, Toast.LENGTH_LONG).show();
                } else {
                    Bundle purchaseEvent = RealVideoController.Events.make(7);
                    if (container != null) {
                        container.handleEvent(purchaseEvent);
                    }
                }
            } else {
                // For a purchased Elite video, a missing local record is created, and the download
                // starts unless the host reports one already running for this video.
                long videoWsId = realVideo.getWsId();
                long userId = user.getId();
                if (!realVideoHelper.isExisting(videoWsId, userId)) {
                    realVideoHelper.createVideo(realVideo, userId);
                }
                if (container != null && !container.isDownloading(realVideo)) {
                    startDownload();
                }
            }
        } else {
            //non-Elite video: store it locally if needed and start the download
            if (user == null) {
                return;
            }
            //mark the video as purchased and notify the purchase if not stored yet
            if (!realVideoHelper.isExisting(realVideo.getWsId(), user.getId())) {
                realVideo.setPurchased(true);
                realVideoHelper.createVideo(realVideo, user.getId());
                FailedTransaction transaction = new FailedTransaction();
                transaction.setDate(new Date());
                transaction.setInAppItemCode(realVideo.getInAppItemCode());
                transaction.setItemId(realVideo.getId());
                transaction.setItemWsId(realVideo.getWsId());
                transaction.setReceipt("");
                transaction.setType(0);
                failedTransactionHelper.createFailedTransaction(transaction, user.getId());
                if (getActivity() instanceof RealVideoControllerActivity) {
                    Bundle extras = new Bundle();
                    extras.putParcelable(PurchaseVideoTaskFragment.Keys.USER, user);
                    extras.putParcelable(PurchaseVideoTaskFragment.Keys.REALVIDEO, realVideo);
                    extras.putParcelable(PurchaseVideoTaskFragment.Keys.TRANSACTION, transaction);
                    ((RealVideoControllerActivity) getActivity()).getPurchaseVideoTaskFragment().execute(extras);
                }
            }
            // Runs whether or not a record already existed, and without waiting for the purchase
            // task.
            startDownload();
        }

    }

    /**
     * The button is disabled before the service starts and is re-enabled only by the download
     * receivers. The video travels to the service as a parcelable extra.
     */
    private void startDownload() {
        bottomButton.setEnabled(false);
        bottomButton.setText(R.string.message_downloading);
        Intent downloadIntent = new Intent(container, RealVideoDownloadService.class);
        downloadIntent.putExtra(Constants.Extras.REALVIDEO, realVideo);
        container.startService(downloadIntent);
    }
}
