/*
 * Shows a playback screen for music or video alongside live workout metrics. The host activity
 * owns playback and is reached through MusicDisplayCallbacks. onAttach captures the host and
 * onCreateView binds the views. onStart then wires the clicks and pulls the current track, times
 * and player status, so the screen is in sync at once. After that the player pushes changes
 * through the PlayerFragment.PlayerDelegate methods, and displayData renders a driver Bundle using
 * the distance units from the Parameters that newInstance stored.
 */
package com.torritix.myetraining.v2.music;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.utils.KeyCreator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MusicDisplayFragment extends Fragment implements View.OnClickListener, PlayerFragment.PlayerDelegate {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(MusicDisplayFragment.class);

    /**
     * Used only by displayData; a UTC calendar paired with a UTC formatter lets a seconds count be
     * shown as a clock time without any zone offset being added.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Keeps the default time zone, which matches the default-zone Calendar that onTick builds
     * locally, so midnight-based offsets format as plain durations.
     */
    private final DateFormat minSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());

    private TextView durationView;
    private TextView durationTopView;
    private TextView hrView;
    private TextView hrTopView;
    private TextView distanceView;
    private TextView elapsedTimeView;
    private TextView remainingTimeView;
    private TextView speedView;
    private TextView speedLabel;
    private TextView distanceLabel;
    private TextView cadenceView;
    private TextView powerView;
    private TextView slopeView;
    private TextView titleInfoView;
    private TextView artistInfoView;
    private TextView albumInfoView;

    private SurfaceView surfaceView;
    private View durationContainer;
    private View hrContainer;
    private View backButton;
    private View prevButton;
    private View nextButton;
    private View durationBpmLayout;
    private ImageView expandButton;
    private SeekBar seekBar;

    /**
     * Starts false, so the first press of the expand button switches to the combined
     * duration/heart-rate layout.
     */
    private boolean isExpanded;

    private ImageView playPauseButton;

    private MusicDisplayCallbacks callbacks;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // If the host does not implement the callbacks, the field stays null and every button
        // action and the state sync in onStart become no-ops.
        if (context instanceof MusicDisplayCallbacks) {
            this.callbacks = (MusicDisplayCallbacks) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_music_display, container, false);
        backButton = view.findViewById(R.id.back_button);
        playPauseButton = view.findViewById(R.id.play_pause_button);
        prevButton = view.findViewById(R.id.prev_button);
        nextButton = view.findViewById(R.id.next_button);

        distanceLabel = view.findViewById(R.id.distance_label);
        speedLabel = view.findViewById(R.id.speed_label);

        surfaceView = view.findViewById(R.id.video_surface);
        durationView = view.findViewById(R.id.duration_value);
        hrView = view.findViewById(R.id.hr_value);
        distanceView = view.findViewById(R.id.distance_value);
        cadenceView = view.findViewById(R.id.cadence_value);
        powerView = view.findViewById(R.id.power_value);
        slopeView = view.findViewById(R.id.slope_value);
        speedView = view.findViewById(R.id.speed_value);
        durationTopView = view.findViewById(R.id.duration_top_value);
        hrTopView = view.findViewById(R.id.hr_top_value);
        durationBpmLayout = view.findViewById(R.id.duration_bpm_layout);
        durationContainer = view.findViewById(R.id.duration_container);
        hrContainer = view.findViewById(R.id.hr_container);
        expandButton = view.findViewById(R.id.expand_button);
        seekBar = view.findViewById(R.id.seek_bar);
        // The bar is display-only: its progress is driven by onTick, so user dragging is disabled.
        seekBar.setEnabled(false);

        elapsedTimeView = view.findViewById(R.id.elapsed_time_view);
        remainingTimeView = view.findViewById(R.id.remaining_time_view);
        titleInfoView = view.findViewById(R.id.title_info_view);
        artistInfoView = view.findViewById(R.id.artist_info_view);
        albumInfoView = view.findViewById(R.id.album_info_view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        backButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        expandButton.setOnClickListener(this);

        // Hands the surface to the host and pulls the current track, times and status so the
        // screen shows the live state immediately instead of waiting for the next player callback.
        if (callbacks != null) {
            callbacks.onSurfaceLoaded(surfaceView);
            displayTrackInfo(callbacks.getCurrentTrackInfo());
            int totalTime = callbacks.getTotalTime();
            onTick(callbacks.getElapsedTime(), totalTime);
            onPlayerStateChanged(callbacks.getPlayerStatus());
        }
    }

    @Override
    public void onClick(View v) {
        // Back, play/pause, previous and next are forwarded to the host; only the expand button is
        // handled locally.
        switch (v.getId()) {
            case R.id.back_button:
                if (callbacks != null) {
                    callbacks.onMusicBackPressed();
                }
                break;
            case R.id.play_pause_button:
                if (callbacks != null) {
                    callbacks.onToggleButtonPressed();
                }
                break;
            case R.id.prev_button:
                if (callbacks != null) {
                    callbacks.onPrevButtonPressed();
                }
                break;
            case R.id.next_button:
                if (callbacks != null) {
                    callbacks.onNextButtonPressed();
                }
                break;
            case R.id.expand_button:
                onExpandButtonPressed();
                break;
        }
    }

    /**
     * Swaps between the combined duration/heart-rate layout and the two separate containers, and
     * turns the arrow 180 degrees to match the new state.
     */
    private void onExpandButtonPressed() {
        if (isExpanded) {
            durationBpmLayout.setVisibility(View.GONE);
            durationContainer.setVisibility(View.VISIBLE);
            hrContainer.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(expandButton, "rotation", 180, 0).start();
            isExpanded = false;
        } else {
            durationBpmLayout.setVisibility(View.VISIBLE);
            durationContainer.setVisibility(View.GONE);
            hrContainer.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(expandButton, "rotation", 0, 180).start();
            isExpanded = true;
        }
    }

    /**
     * Fits the surface to the screen with integer math. Landscape video fills the width: on a
     * 1080x1920 screen, 1920x1080 video gets 1080x607. Otherwise the height is filled: 720x1280
     * video gets 1080x1920, and square video also takes this branch.
     */
    @Override
    public void onVideoAspectRatioChanged(int videoWidth, int videoHeight) {
        Point size = new Point();
        FragmentActivity activity = getActivity();

        // With no activity there is no display size to measure, so the layout is left unchanged.
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            int screenWidth = size.x;
            int screenHeight = size.y;

            ViewGroup.LayoutParams surfaceViewParams = surfaceView.getLayoutParams();

            if (videoWidth > videoHeight) {
                surfaceViewParams.width = screenWidth;
                surfaceViewParams.height = screenWidth * videoHeight / videoWidth;
            } else {
                if (videoHeight > 0) {
                    surfaceViewParams.width = screenHeight * videoWidth / videoHeight;
                    surfaceViewParams.height = screenHeight;
                } else {
                    // A zero (or negative) height leaves no ratio to keep, so the surface is
                    // collapsed to 0x0.
                    surfaceViewParams.width = 0;
                    surfaceViewParams.height = 0;
                }
            }

            surfaceView.setLayoutParams(surfaceViewParams);
        }
    }

    @Override
    public void onTrackChanged(TrackInfo trackInfo) {
        displayTrackInfo(trackInfo);
    }

    /**
     * Views are null-checked because the player may report a track before onCreateView has bound
     * them; null or empty tags are shown as blank text.
     */
    private void displayTrackInfo(TrackInfo trackInfo) {
        if (trackInfo == null) {
            // nullify info texts
            if (titleInfoView != null) {
                titleInfoView.setText("");
            }

            if (albumInfoView != null) {
                albumInfoView.setText("");
            }

            if (artistInfoView != null) {
                artistInfoView.setText("");
            }
        } else {
            if (titleInfoView != null) {
                if (!TextUtils.isEmpty(trackInfo.title)) {
                    titleInfoView.setText(trackInfo.title);
                } else {
                    titleInfoView.setText("");
                }

            }

            if (artistInfoView != null) {
                if (!TextUtils.isEmpty(trackInfo.artist)) {
                    artistInfoView.setText(trackInfo.artist);
                } else {
                    artistInfoView.setText("");
                }

            }

            if (albumInfoView != null) {
                if (!TextUtils.isEmpty(trackInfo.album)) {
                    albumInfoView.setText(trackInfo.album);
                } else {
                    albumInfoView.setText("");
                }

            }
        }

    }

    /**
     * Times are milliseconds. The local calendar is reset to midnight and the lenient MILLISECOND
     * field rolls over, so 125000 ms becomes 00:02:05 and shows as "02:05". Only minutes and
     * seconds are formatted, so 3,725,000 ms also shows "02:05".
     */
    @Override
    public void onTick(int elapsedTime, int totalTime) {
        Calendar calendar = Calendar.getInstance();

        if (elapsedTime >= 0 && totalTime >= 0) {
            int remaining = totalTime - elapsedTime;

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, elapsedTime);
            String elapsedStr = minSecFormat.format(calendar.getTime());

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, remaining);

            StringBuilder sb = new StringBuilder();
            // A minus sign marks time still left; zero remaining shows as plain "00:00".
            if (remaining > 0) {
                sb.append("-");
            }
            sb.append(minSecFormat.format(calendar.getTime()));
            String remainingStr = sb.toString();

            // Percent played, e.g. 30000 of 120000 ms gives 25. With totalTime 0 the float
            // division yields NaN or infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE.
            int progress = (int) ((float) elapsedTime / totalTime * 100.0F);

            // Any exception from the view updates is swallowed, such as a NullPointerException
            // when a tick arrives before the views are bound.
            try {
                remainingTimeView.setText(remainingStr);
                elapsedTimeView.setText(elapsedStr);
                seekBar.setProgress(progress);
            } catch (Exception ignored) {
                //suppress
            }

        } else {
            // A negative elapsed or total time resets both labels to "00:00" and the bar to the
            // start.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            String zeroTime = minSecFormat.format(calendar.getTime());

            try {
                remainingTimeView.setText(zeroTime);
                elapsedTimeView.setText(zeroTime);
                seekBar.setProgress(0);
            } catch (Exception ignored) {
                //suppress
            }


        }
    }

    /**
     * Called from onStart with the host's status and later by the player; the null check covers
     * calls made before the views exist.
     */
    @Override
    public void onPlayerStateChanged(int state) {
        if (playPauseButton != null) {
            // status 7 means playing, so the pause icon is shown
            if (state == 7) {
                playPauseButton.setImageResource(R.drawable.v2_playlist_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.v2_playlist_play);
            }
        }

    }

    /**
     * Bundle.getInt yields 0 for absent keys, so missing metrics show as 0. The seconds count
     * rolls over the lenient SECOND field: 3725 shows as 01:02:05, and a full day or more wraps
     * past 24 hours.
     */
    public void displayData(Bundle data) {
        int duration = data.getInt(Driver.Keys.SECONDS);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, duration);
        calendar.set(Calendar.MILLISECOND, 0);
        hourMinSecFormat.setTimeZone(calendar.getTimeZone());
        durationView.setText(hourMinSecFormat.format(calendar.getTime()));
        durationTopView.setText(hourMinSecFormat.format(calendar.getTime()));

        int hr = data.getInt(Driver.Keys.HEART_RATE);
        hrView.setText("" + hr);
        hrTopView.setText("" + hr);

        // Requires the arguments set by newInstance; a fragment created any other way has no
        // arguments here.
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETRERS);
        double distanceMeters = data.getDouble(Driver.Keys.DISTANCE);

        double speedKph = data.getDouble(Driver.Keys.SPEED);
        // Distance arrives in meters and speed in km/h; for miles they are divided by 1609.344 and
        // 1.609344, so 5000 m shows "3.1". String.format uses the default locale, so the decimal
        // separator may be a comma.
        if (parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
            distanceView.setText(String.format("%.1f", distanceMeters / 1000));
            speedView.setText(String.format("%.1f", speedKph));
        } else {
            distanceView.setText(String.format("%.1f", (distanceMeters / 1609.344)));
            speedView.setText(String.format("%.1f", speedKph / 1.609344));
        }


        int cadence = data.getInt(Driver.Keys.CADENCE);
        boolean isCadenceCalculated = data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);
        // When the cadence is flagged as calculated, the no-value text is shown instead of the
        // number.
        if (isCadenceCalculated) {
            cadenceView.setText(R.string.no_value);
        } else {
            cadenceView.setText("" + cadence);
        }

        int power = data.getInt(Driver.Keys.POWER);
        powerView.setText("" + power);

        // -1 is the default for an absent slope; an actual slope of exactly -1 is therefore also
        // shown as no value.
        double slope = data.getDouble(Driver.Keys.SLOPE, -1);
        if (slope != -1) {
            slopeView.setText(String.format("%.1f", slope));
        } else {
            slopeView.setText(R.string.no_value);
        }
    }

    /**
     * Implemented by the host activity to own playback. The getters are read in onStart to restore
     * the display; times are in milliseconds as onTick treats them, and the status value is
     * compared with 7 in onPlayerStateChanged.
     */
    public interface MusicDisplayCallbacks {
        void onMusicBackPressed();

        void onSurfaceLoaded(SurfaceView surfaceView);

        void onToggleButtonPressed();

        void onPrevButtonPressed();

        void onNextButtonPressed();

        TrackInfo getCurrentTrackInfo();

        int getTotalTime();

        int getElapsedTime();

        int getPlayerStatus();
    }

    /**
     * The only way shown to attach the Parameters that displayData reads back from the arguments.
     */
    public static MusicDisplayFragment newInstance(Parameters parameters) {

        Bundle args = new Bundle();

        args.putParcelable(Arguments.PARAMETRERS, parameters);

        MusicDisplayFragment fragment = new MusicDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static class Arguments {
        /**
         * Key under which newInstance stores the Parameters and displayData reads them, built
         * through KEY_CREATOR.
         */
        static final String PARAMETRERS = KEY_CREATOR.argument("PARAMETERS");
    }
}
