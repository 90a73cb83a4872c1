/*
 * Shows the welcome screen of the real-map calibration wizard: the host's trainer name and remote
 * photo, a start button and a back button, with a spinner in place of the help button while the
 * host reports setup as incomplete. The host activity, when it implements
 * RealMapCalibrationController, is captured in onAttach and then used by onCreateView, onStart and
 * every click. Button taps become controller events. Twelve quick taps on the trainer image send a
 * debug-enable event and show a toast; from the ninth tap a toast counts the remaining taps.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.network.ws.WsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

public class RealMapCalibrationWelcomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Image address template; the %d slot takes the trainer's numeric code.
     */
    private static final String REMOTE_FORMAT = "https://repository.example/assets/trainers/%d.jpg";
    /**
     * Milliseconds without a tap on the trainer image before the tap count goes back to zero.
     */
    private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000;
    /**
     * Tap count at which debug mode is switched on.
     */
    private static final int EASTER_EGG_THRESHOLD = 12;
    /**
     * Tap count from which each tap shows a toast with the taps still needed.
     */
    private static final int EASTER_EGG_WARN_THRESHOLD = 9;

    private RealMapCalibrationController controller;

    private View helpButton, progress, startButton;
    private ImageView trainerImageView;

    private View backButton;

    /**
     * Taps in the current burst; easterEggTask zeroes it once a gap of INTERVAL_EASTER_EGG_TRIGGER
     * passes with no tap.
     */
    private int easterEggCount;
    private Handler easterEggHandler = new Handler();

    /**
     * When true, taps on the trainer image are ignored; onStart seeds it from the controller and
     * easterEggClick sets it on reaching the threshold.
     */
    private boolean debugEnabled = false;

    public static RealMapCalibrationWelcomeFragment newInstance() {

        Bundle args = new Bundle();

        RealMapCalibrationWelcomeFragment fragment = new RealMapCalibrationWelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the help button with the setup spinner; INVISIBLE keeps the button's layout space
     * so nothing shifts. It does nothing while the fragment is not added.
     */
    public void showProgress() {
        if (isAdded()) {
            helpButton.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of showProgress: it removes the spinner from layout and brings the help button
     * back.
     */
    public void hideProgress() {
        if (isAdded()) {
            progress.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The controller is kept only when the host implements it; otherwise it stays null and
        // every controller-dependent step below is skipped.
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_real_map_calibration_welcome, container, false);

        helpButton = view.findViewById(R.id.help_button);
        progress = view.findViewById(R.id.progress);
        startButton = view.findViewById(R.id.start_stop_button);
        backButton = view.findViewById(R.id.back_button);
        trainerImageView = (ImageView) view.findViewById(R.id.fec_view);

        TextView labelView = (TextView) view.findViewById(R.id.trainer_name_label);
        // This local shadows the field of the same name: it is the spinner for the trainer photo,
        // not the setup spinner.
        final View progress = view.findViewById(R.id.trainer_image_progress);

        if (controller != null) {
            Trainer trainer = controller.getTrainer();
            if (trainer != null) {
                int code = trainer.getCode();
                labelView.setText(trainer.getName());
                // Locale.US keeps the code in ASCII digits whatever the device locale; the
                // formatted address then passes through WsUtils before loading.
                String url = WsUtils.getInstance().external(String.format(Locale.US, REMOTE_FORMAT, code));

                ImageLoader.getInstance().displayImage(url, trainerImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progress.setVisibility(View.GONE);
                        // On a failed download the bundled trainer image is shown instead.
                        trainerImageView.setImageResource(R.drawable.v3_fec);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set in onStart rather than onCreateView, so they are set again on each
        // start.
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        if (this.controller != null) {
            this.debugEnabled = this.controller.isDebugMode();
            // The setup spinner is shown only while the controller says setup is not complete.
            if (!this.controller.isSetupComplete()) {
                showProgress();
            }
        }

        if (this.trainerImageView != null) {
            this.trainerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View e) {
                    RealMapCalibrationWelcomeFragment.this.easterEggClick();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons share this listener and are told apart by view id; any other id is ignored.
        switch (v.getId()) {
            case R.id.start_stop_button:
                if (controller != null) {
                    Bundle args = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.TEXT_0);
                    controller.handleEvent(args);
                }
                break;

            case R.id.back_button:
                if (controller != null) {
                    controller.handleEvent(RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK));
                }
                break;

        }
    }

    /**
     * Fires INTERVAL_EASTER_EGG_TRIGGER ms after the last tap and zeroes the count, so slow taps
     * never reach the threshold.
     */
    private Runnable easterEggTask = new Runnable() {
        @Override
        public void run() {
            RealMapCalibrationWelcomeFragment.this.easterEggCount = 0;
        }
    };

    private void easterEggClick() {

        // Once debug mode is on, from the controller or from earlier taps, no counting happens.
        if(this.debugEnabled) {
            return;
        }

        this.easterEggCount += 1;
        // Example: taps 1 to 8 stay silent, taps 9, 10 and 11 warn of 3, 2 and 1 taps left, and
        // tap 12 enables debug.
        if(this.easterEggCount >= EASTER_EGG_THRESHOLD) {

            this.easterEggCount = 0;
            // The flag is set even without a controller, so later taps are ignored although no
            // event was sent.
            this.debugEnabled = true;

            if(this.controller != null) {

                Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.ENABLE_DEBUG);
                // VALUE0 carries true so the controller receives the new debug state with the
                // event.
                bundle.putBoolean(RealMapCalibrationController.Keys.VALUE0, true);
                this.controller.handleEvent(bundle);

                try {
                    Toast.makeText(this.getContext(), "Modalit\u00e0 di debug avviata", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning here skips rescheduling the reset task; the count is already zero.
            return;
        }

        if(this.easterEggCount >= EASTER_EGG_WARN_THRESHOLD) {

            try {
                Toast.makeText(
                        this.getContext(),
                        "Ti mancano altri " + (EASTER_EGG_THRESHOLD - this.easterEggCount) + " " +
                                "click per avviare la modalit\u00e0 di debug",
                        Toast.LENGTH_SHORT
                ).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Removing before posting keeps one pending reset at most, so each tap restarts the
        // one-second window.
        this.easterEggHandler.removeCallbacks(this.easterEggTask);
        this.easterEggHandler.postDelayed(this.easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
    }
}
