/*
 * Plays a route video with LibVLC and keeps it in step with the rider's sensor data, while showing
 * an elevation profile, training values and control buttons. The hosting activity, used as a
 * RealVideoController, feeds distances and speeds in through onDistanceChanged and
 * adjustVideoRate, and receives button presses as event bundles. A player is rebuilt in stages.
 * releasePlayer stops and releases the old player and LibVLC on a background HandlerThread, a
 * message back to the main-looper VideoHandler then runs restartPlayer, and the first Playing
 * event applies the pending seek time. Position, rate, offsets and flags are saved to a
 * StateFragment and restored in onActivityCreated, which also creates both handlers that later
 * player rebuilds rely on.
 */
package com.torritix.myetraining.v2.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.ElevationChartView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Fragment for the video training screen. It handles its own button clicks, receives the starting
 * kilometre chosen in the dialog, and acts as delegate of the training data display for taps on
 * power and slope.
 */
public class RealVideoTrainingFragment extends Fragment implements View.OnClickListener,
        TrainingDialogFactory.SelectStartingKilometerCallbacks,
        TrainingDataDisplayFragment.TraininDataDiplayDelegate {

    /**
     * Milliseconds the elevation profile stays visible when training starts while it was hidden;
     * see animateElevationOnStartup.
     */
    public static final int DURATION_SHOW_ELEVATION_ON_TRAINING_STARTED = 5000;
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealVideoTrainingFragment.class);
    /**
     * Metres of divergence between video and sensor distance above which adjustVideoRate scales
     * the rate. At or below it the plain speed ratio is used.
     */
    private static final double THRESHOLD_DISTANCE_RATE = 5.0d;
    /**
     * Lower bound for the playback rate, so a rider at a standstill (speed ratio 0) still gets a
     * rate of 0.1 rather than 0.
     */
    private static final float MIN_RATE = 0.1f;
    /**
     * Delay in milliseconds before VideoHandler rebuilds the player after LibVLC is released. The
     * same value also travels as the message's time argument.
     */
    private static final long INTERVAL_RESTART_PLAYER = 950L;
    private static final long INTERVAL_SET_PLAYER_TIME = 950L;
    /**
     * Differenza massima in metri tra distanza sensore e distanza video prima di riposizionare
     * il video.
     */
    public static final int THRESHOLD_SEEK_DELTA = 250;

    //region EasterEgg
    private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000L;
    //endregion

    /**
     * Inizio di ogni video.
     */
    private double startDistanceOffset;
    /**
     * Il punto riferito al momento attuale della simulazione.
     */
    private RealVideo.Point currentVideoPoint;
    /**
     * Velocità di riproduzione corrente, applicata al player ogni volta che viene ricreato.
     */
    private float currentRate = 1.0f;
    /**
     * Barra di progresso mostrata all'utente durante determinate operazioni più lunghe, in genere
     * lo si nasconde quando il video comincia a riprodursi.
     */
    private View progressOverlay;
    /**
     * Pulsante 'indietro' per uscire dalla modalità video.
     */
    private View backButton;
    /**
     * Pulsante per mostrare o nascondere il profilo altimetrico del percorso.
     */
    private View elevationButton;

    /**
     * Badge with the current trainer level, made visible only by showLevel when the trainer
     * qualifies.
     */
    private View levelNotice;
    private TextView levelNumberView;

    /**
     * Pulsante play/pausa usato per mettere in pausa o riprendere l'allenamento.
     */
    private View playPauseButton;
    /**
     * Icona grafica che indica se l'allenamento è in play o in pausa.
     */
    private ImageView playPauseIcon;
    /**
     * Pulsante per la selezione della musica
     */
    private View musicButton;
    /**
     * Pulsante help
     */
    private View helpButton;
    /**
     * Opens the settings dialog through the controller.
     */
    private View difficultyCoefficientButton;
    /**
     * Questo pulsante permette di interrompere l'allenamento.
     */
    private View stopButton;
    /**
     * Utilizzato solo per visualizzare il nome del percorso simulato.
     */
    private TextView titleView;
    /**
     * Layout in cui verrà aggiunto dinamicamente il videoView
     */
    private FrameLayout videoLayout;
    /**
     * Holds the elevation chart; its visibility is the state isElevationVisible reports.
     */
    private View elevationContainer;
    /**
     * View del profilo altimetrico.
     */
    private ElevationChartView elevationChart;

    /**
     * Hosting activity, set in onAttach only if it implements RealVideoController. Every method
     * checks it for null before use.
     */
    private RealVideoController container;
    /**
     * Indica se l'allenamento è stato avviato almeno una volta. Il valore è falso alla prima
     * esecuzione, viene settato a vero quando il metodo {@link #onTrainingStarted()} viene eseguito.
     * Utilizzato essenzialmente per calcolare l'offset del punto di inizio di ogni video.
     */
    private boolean trainingStartedOnce;
    /**
     * Indica se il video è in riproduzione.
     */
    private boolean isPlaying;
    /**
     * Applicheremo questo time al player ogni volta che verrà inizializzato, questo consentirà
     * di mantenere la posizione di avanzamento del player anche a seguito di rotazione o di ripresa
     * del player in background.
     */
    private long videoTime;
    /**
     * Istanza di LibVLC utilizzata per la riproduzione del video.
     */
    private LibVLC libvlc;
    /**
     * Current surface and player. removeVideoView sets it to null; it is recreated in onResume, on
     * configuration change, on reset and when a starting kilometre is chosen.
     */
    private VideoSurfaceView videoView;
    /**
     * Handler specifico per la gestione della riproduzione del video, in particolare per
     * ridimensionare la view, riavviare il player e impostarne il tempo.
     */
    private Handler videoHandler;
    /**
     * Questa flag è ad uso esclusivo dell'handler dedicato a gestire la riproduzione del video.
     * Indica se si sta riavviando la riproduzione dopo l'inizio di una pausa.
     */
    private boolean isResettingPlayer;
    /**
     * Time in milliseconds still to be applied to the player once it reports Playing; -1 means
     * nothing is pending.
     */
    private long mVideoTimeToSet = -1;
    /**
     * Indica se ho già chiesto all'utente il kilometro di inizio della simulazione.
     */
    private boolean hasAskedStartingKm;
    /**
     * Thread utilizzato per eseguire in modo asincrono lo stop e il rilascio del player video.
     */
    private HandlerThread libVlcHandlerThread;
    /**
     * Handler on libVlcHandlerThread that stops and releases players and LibVLC off the main
     * thread. Its messages run one at a time, in the order they were sent.
     */
    private Handler libVlcHandler;

    /**
     * Se vero è in corso un cambio della configurazione: al successivo allineamento il video viene
     * riposizionato invece di regolarne la velocità.
     */
    private boolean isChangingConfiguration;
    /**
     * Percorso del file sul disco contenente il video da riprodurre.
     */
    private String mediaPath;
    /**
     * Shows video distance, sensor distance and rate as written by adjustVideoRate.
     */
    private TextView videoDebugView;

    //region EasterEgg
    /**
     * Quando questo valore raggiunge la soglia viene mostrata la potenza inviata.
     */
    private int easterEggCount;
    /**
     * Soglia di chiamate da superare per abilitare l'easter egg.
     */
    private static final int EASTER_EGG_THRESHOLD = 12;
    /**
     * Tap count from which a toast tells the user how many taps are left.
     */
    private static final int EASTER_EGG_WARN_THRESHOLD = 9;
    /**
     * Handler utilizzato per posticipare il reset del contatore eastern-egg.
     */
    private Handler easterEggHandler = new Handler();
    /**
     * Once true, taps on the power value are no longer counted. It is saved and restored with the
     * fragment state.
     */
    private boolean powerSentVisible = false;
    //endregion

    private TransactionLogger logger = new TransactionLogger();
    /**
     * Child fragment for training values. It is looked up by Tags.DISPLAY and replaced on every
     * configuration change.
     */
    private TrainingDataDisplayFragment display;

    //region Fragment
    @Override
    public void onStartingKilometerSelected(double kilometer) {
        // Moves the start to the chosen kilometre. The controller is told first, the current
        // player is torn down, the matching start time is searched, then a new player is built and
        // the start event sent. It returns at once when there are no points.
        if (container == null || container.getPoints() == null) {
            return;
        }
        container.onStartingKilometerSelected(kilometer);
        if (videoView != null) {
            videoView.releasePlayer(false);
            removeVideoView();
        }
        //Trovo il valore di tempo relativo al punto di partenza che ho selezionato
        //come kilometro di partenza.
        List<RealVideo.Point> points = container.getPoints();
        long time = 0L;
        // Scans from the last point backwards for the first one whose distance in metres is within
        // the chosen kilometre, and converts its time from seconds to milliseconds. Example:
        // kilometre 2.5 is 2500 m; with points at 2400 m/300 s and 2600 m/320 s the match is 2400
        // m, so time becomes 300000. A match whose time rounds to 0 does not end the loop. With no
        // match, time stays 0 and the video starts from its beginning.
        int i = points.size() - 1;
        while (i >= 0 && time == 0) {
            RealVideo.Point point = points.get(i);
            if (point.getDistance() <= kilometer * 1000.0d) {
                time = Math.round(point.getTime() * 1000d);
            }
            --i;
        }
        log("Found point where to start");
        // The new player built below picks up videoTime and applies it once it reports Playing.
        videoTime = time;
        if (isAdded()) {
            try {
                videoView = new VideoSurfaceView(getActivity());
                videoView.createPlayer();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Sent right after the player rebuild is queued, so the controller starts training while
        // the new player is still being created.
        Bundle event = RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED);
        container.handleEvent(event);
    }

    //endregion

    public void reset() {
        // Returns the screen to a fresh run. It drops the player, clears position, rate and the
        // starting-kilometre flag, resets the display and builds a new player from time 0.
        if (videoView != null) {
            videoView.releasePlayer(false);
            removeVideoView();
        }
        videoTime = 0L;
        hasAskedStartingKm = false;
        isPlaying = false;
        currentRate = 1.0f;
        // videoView is already null here, so this only re-highlights the last known point on the
        // chart.
        onDistanceChanged(0.0d);
        display.reset();
        if (isAdded()) {
            try {
                videoView = new VideoSurfaceView(getActivity());
                videoView.createPlayer();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the fragment with the user's Parameters as its only argument. updateElevation,
     * onCreateView and onConfigurationChanged read them back.
     */
    public static RealVideoTrainingFragment newInstance(Parameters parameters) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.PARAMETRERS, parameters);
        RealVideoTrainingFragment fragment = new RealVideoTrainingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    //region Metodi pubblici
    public void showProgress() {
        // Shown while the player is being rebuilt. adjustVideoRate hides it again once the video
        // distance is above 0.
        progressOverlay.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
    }

    /**
     * Last point matched to the player time by onDistanceChanged, or restored from saved state. It
     * can be null before playback starts.
     */
    public RealVideo.Point getRealVideoPoint() {
        return currentVideoPoint;
    }

    /**
     * Fills the chart only after layout, converting each point's distance from metres to
     * kilometres, and to miles when the parameters ask for it. The listener stays registered, so
     * the full list is rebuilt on every global layout pass of the chart.
     */
    public void updateElevation() {
        // Per evitare che mi risponda con bounds sballati (che io rileverò come altezza nulla),
        // aggiungo un listener globale e imposto i punti a layout completato.
        elevationChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container == null) {
                    return;
                }
                List<ElevationChartView.ChartPoint> chartPoints = new ArrayList<>();
                List<RealVideo.Point> videoPoints = container.getPoints();
                for (RealVideo.Point videoPoint : videoPoints) {
                    // Example: a point at 12500 m becomes 12.5 km, or about 7.77 when the user's
                    // units are miles.
                    double distance = videoPoint.getDistance() / 1000.0d;
                    Bundle arguments = getArguments();
                    if (arguments != null) {
                        Parameters parameters = arguments.getParcelable(Arguments.PARAMETRERS);
                        if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                            distance = Converters.convertKilometersToMiles(distance);
                        }
                    }
                    double altitude = videoPoint.getAltitude();
                    ElevationChartView.ChartPoint chartPoint = new ElevationChartView.ChartPoint(distance, altitude);
                    chartPoints.add(chartPoint);
                }
                elevationChart.setPoints(chartPoints);
            }
        });
    }
    
    /**
     * Shows the level badge only when the controller's trainer has type 1 and more than one level.
     * Otherwise the badge is INVISIBLE, so it keeps its space in the layout.
     */
    public void showLevel(int level) {
        boolean showLevel = false;
        if (container != null) {
            Trainer trainer = container.getTrainer();
            if (trainer != null && trainer.getType() == 1 && trainer.getLevels() > 1) {
                showLevel = true;
            }
        }
        if (showLevel) {
            // Locale.US keeps the number in ASCII digits whatever the device locale.
            levelNumberView.setText(String.format(Locale.US, "%d", level));
            levelNotice.setVisibility(View.VISIBLE);
        } else {
            levelNotice.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region Interfaccia TrainingController
    public void onDistanceChanged(double totalDistance) {
        // Refreshes the current point from the player time in milliseconds; the long argument
        // selects the time-based overload of getCurrentVideoPoint. A time of 0 or less keeps the
        // previous point, so a player that has not started yet does not move the highlight back.
        if (videoView != null && videoView.player != null) {
            long currentTime = videoView.player.getTime();
            if (currentTime > 0) {
                currentVideoPoint = getCurrentVideoPoint(currentTime);
            }
        }
        if (currentVideoPoint != null) {
            // The chart works in kilometres, so metres are divided by 1000 here.
            double distance = currentVideoPoint.getDistance() / 1000.0d;
            elevationChart.highlightDistance(distance);
        }
    }

    /**
     * Gives the controls their running look, briefly reveals the elevation chart and resumes the
     * player if it is attached. On the first start since the last stop, startDistanceOffset is set
     * to -1; adjustVideoRate adds it to the video distance.
     */
    public void onTrainingStarted() {
        animateElevationOnStartup();
        playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
        playPauseButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
        stopButton.setVisibility(View.VISIBLE);
        if (!trainingStartedOnce) {
            trainingStartedOnce = true;
            startDistanceOffset = -1;
        }
        log("startDistanceOffset (onTrainingStarted): " + startDistanceOffset);
        // isPlaying follows whether play was actually issued. When the view is not attached, or no
        // player exists yet, it is set to false.
        if (videoView != null && videoView.getParent() != null && videoView.player != null) {
            Logging.debug("RealVideoTrainingFragment", "Riavvio della riproduzione (onTrainingStarted)");
            log("Riavvio della riproduzione (onTrainingStarted)");
            videoView.player.play();
            isPlaying = true;
        } else {
            isPlaying = false;
        }
    }

    /**
     * Sends the stop to libVlcHandler. Clearing trainingStartedOnce makes the next
     * onTrainingStarted reset startDistanceOffset, and the transaction logger is closed for this
     * run.
     */
    public void onTrainingStopped() {
        stopButton.setVisibility(View.INVISIBLE);
        playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setBackgroundResource(R.drawable.v2_round_button_green_bg);
        // Fermo il player in modo asincrono così evito di bloccare il main thread.
        libVlcHandler.obtainMessage(LibVlcHandler.WHAT_STOP).sendToTarget();
        trainingStartedOnce = false;
        logger.close();
    }

    public void onTrainingPaused() {
        // Can be called after the fragment is detached, so it returns early rather than touching
        // views or the player.
        if (!isAdded()) return;
        if (playPauseIcon != null) {
            playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
        }
        if (playPauseButton != null) {
            playPauseButton.setBackgroundResource(R.drawable.v2_round_button_green_bg);
        }
        isPlaying = false;
        if (videoView != null && videoView.player != null) {
            videoView.player.pause();
        }
    }
    //endregion

    public void displayData(Bundle data) {
        // Forwarded only when the display child exists. It is created in onCreateView and replaced
        // on configuration change.
        if (display != null) {
            display.displayData(data);
        }
    }

    /**
     * Each message goes both to the debug log and to the transaction logger, which
     * onTrainingStopped closes.
     */
    private void log(String message) {
        Logging.debug(message);
        logger.log(message);
    }

    /**
     * Restituisce la distanza corrente in metri in base all'istante corrente del video, utilizzato
     * esclusivamente per confrontarla con quella che ci comunicano i sensori.
     */
    private double getCurrentVideoDistance() {
        // Reads videoView.player without a null check, so callers must check for a player first,
        // as adjustVideoRate does. With no points the distance is 0.
        if (container == null || container.getPoints() == null || container.getPoints().size() == 0) {
            return 0;
        }
        List<RealVideo.Point> points = container.getPoints();
        RealVideo.Point firstPoint = points.get(0);
        // Player time is in milliseconds and point times are in seconds, so the position is
        // converted to seconds before comparing.
        double position = videoView.player.getTime() / 1000.0d;
        log("Position in getCurrentVideoDistance: " + position);
        // At or before the first point's time the distance is 0.
        if (firstPoint.getTime() >= position) {
            return 0;
        }
        // Looks from the end for the last point whose time is at or before the position. The first
        // point's time is already known to be below the position, so the loop stops at index 0 or
        // later.
        int i = points.size() - 1;
        for (; i >= 0; --i) {
            RealVideo.Point currentPoint = points.get(i);
            if (currentPoint.getTime() <= position) {
                break;
            }
        }
        double distance;
        // Past the last point the distance is held at the last point's distance.
        if (i == points.size() - 1) {
            RealVideo.Point lastPoint = points.get(points.size() - 1);
            distance = lastPoint.getDistance();
        } else {
            // Linear interpolation between the two points around the position. Example: points at
            // 10 s/100 m and 20 s/200 m with position 15 s give ratio 0.5 and distance 150 m.
            RealVideo.Point container = points.get(i);
            RealVideo.Point containerNext = points.get(i + 1);
            double containerDistanceDelta = containerNext.getDistance() - container.getDistance();
            double containerTimeDelta = containerNext.getTime() - container.getTime();
            double currentDistanceDelta = position - container.getTime();
            double intraDistanceRatio = currentDistanceDelta / containerTimeDelta;
            distance = container.getDistance() + containerDistanceDelta * intraDistanceRatio;
        }
        log("Current video distance result: " + distance);
        return distance;
    }

    /**
     * Adegua la velocità di riproduzione del video a quella dell'utente; se la distanza del video
     * e quella dei sensori divergono troppo, riposiziona il video.
     */
    public void adjustVideoRate(double speed, int power, double distance, double distanceOffset) {
        // Does nothing until LibVLC, the controller, a player and a current point all exist, or
        // while a seek recovery is running. Calls that arrive during a rebuild are ignored.
        if (libvlc == null || container == null) {
            return;
        }
        if (videoView == null || videoView.player == null) {
            return;
        }
        if (currentVideoPoint == null || isResettingPlayer) {
            return;
        }
        float rate = 1.0f;
        // The base rate is rider speed over the speed recorded at the current point; for example,
        // 30 over 25 gives 1.2. A point with speed 0 keeps rate 1.
        if (currentVideoPoint.getSpeed() > 0.0d) {
            rate = (float) (speed / currentVideoPoint.getSpeed());
        }
        log("tmpRate: " + rate);
        // distanceOffset is subtracted from both values, so difference equals distance minus video
        // distance minus startDistanceOffset. A positive value means the rider is ahead of the
        // video.
        double videoDistance = getCurrentVideoDistance() + startDistanceOffset - distanceOffset;
        double sensorDistance = distance - distanceOffset;
        double difference = sensorDistance - videoDistance;
        double delta = Math.abs(difference);
        log("delta: " + delta);
        log("Time got in adjustVideoRate" + videoView.player.getTime());
        // Three cases. Within 5 m the speed ratio alone sets the rate. Between 5 and 250 m the
        // ratio is scaled to close the gap. Beyond 250 m, or on the first call after a rebuild
        // flagged by isChangingConfiguration, the video is paused and seeked again.
        if (!(delta > THRESHOLD_SEEK_DELTA) && !isChangingConfiguration) {
            if (delta > THRESHOLD_DISTANCE_RATE) {
                // Correggo la velocità in proporzione al disallineamento fra le due distanze.
                double scaleFactor;
                // Both branches give 1 + difference / 500. Example: sensor 1020 m and video 1000 m
                // give 1.04, speeding the video up; a video 20 m ahead gives 0.96.
                if (videoDistance < sensorDistance) {
                    scaleFactor = 1.0d - (videoDistance - sensorDistance) / 500.0d;
                } else {
                    scaleFactor = 1.0d + difference / 500.0d;
                }
                log("scaleFactor: " + scaleFactor);
                rate = (float) (rate * scaleFactor);
            }
            // The clamped rate is kept in currentRate, so a rebuilt player starts with it and it
            // is saved with the state.
            currentRate = Math.max(MIN_RATE, rate);
            videoView.player.setRate(currentRate);
        } else {
            // Clearing the flag here means only the first call after a rebuild takes this path.
            // isResettingPlayer keeps later calls out until the recovery finishes.
            isChangingConfiguration = false;
            isResettingPlayer = true;
            log("Distances have diverged too much, trying to seek video in a desperate attempt to get them aligned again");
            // Adding distanceOffset back gives the raw sensor distance in metres, which is where
            // the video should resume.
            final double virtualDistance = sensorDistance + distanceOffset;
            videoView.player.pause();
            log("Video paused");
            // The recovery runs 100 ms after the pause on videoHandler, which uses the main
            // looper.
            videoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoView == null || videoView.player == null) {
                        return;
                    }
                    log("Starting recovery after pause");
                    // The double argument selects the distance-based overload of
                    // getCurrentVideoPoint.
                    RealVideo.Point point = getCurrentVideoPoint(virtualDistance);
                    if (point != null) {
                        currentRate = 1.0f;
                        log("Found point where to restart, time: " + point.getTime());
                        // Converts seconds to milliseconds for setTime. The rate restarts at 1,
                        // and the next adjustVideoRate call refines it.
                        long time = Math.round(point.getTime() * 1000.0d);
                        videoView.player.setTime(time);
                        log("Set player time again");
                        videoView.player.play();
                        log("Playing restarted");
                        videoView.player.setRate(currentRate);
                    }
                    // Clearing the flag in a separate post lets messages already queued on
                    // videoHandler run first while adjustments are still blocked. This happens
                    // even when no point was found.
                    if (videoHandler != null) {
                        videoHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isResettingPlayer = false;
                            }
                        });
                    }
                }
            }, 100L);
        }
        DecimalFormat format = new DecimalFormat("#.##");
        StringBuilder builder = new StringBuilder();
        // A positive video distance means the video is advancing again, so the loading overlay
        // started by a rebuild is removed.
        if (videoDistance > 0.0d) {
            hideProgress();
        }
        // Example text: d. video: 1000 d. sensori: 1020 rate: 1.04, with [paused] appended while
        // not playing.
        builder.append("d. video: ").append(format.format(videoDistance)).append(" d. sensori: ").append(format.format(sensorDistance));
        builder.append(" rate: ").append(format.format(currentRate));
        if (!isPlaying) {
            builder.append(" [paused]");
        }
        String text = builder.toString();
        videoDebugView.setText(text);
        log(text);
    }

    //region Video
    /**
     * Restituisce l'istanza del punto del video per la distanza specificata.
     * Verrà restituito il punto più vicino senza andare oltre, in pratica le coordinate del punto
     * restituito determina la posizione del video in quel preciso istante.
     *
     * @param distance In metri.
     */
    private RealVideo.Point getCurrentVideoPoint(double distance) {
        // Expects points in ascending distance. A distance at or below the first point returns the
        // first point; otherwise the scan from the end returns the last point not beyond the
        // distance. Example: with points at 0, 100 and 200 m, a distance of 150 m returns the 100
        // m point.
        if (container == null || container.getPoints() == null || container.getPoints().isEmpty()) {
            return null;
        }
        log("Distance in getCurrentVideoPoint: " + distance);
        List<RealVideo.Point> points = container.getPoints();
        int lastIndex = points.size() - 1;
        RealVideo.Point firstPoint = points.get(0);
        if (firstPoint.getDistance() >= distance) {
            return firstPoint;
        }
        int i = lastIndex;
        for (; i >= 0; --i) {
            RealVideo.Point point = points.get(i);
            if (point.getDistance() <= distance) {
                return point;
            }
        }
        return points.get(lastIndex);
    }

    /**
     * Restituisco il punto corrente del video in base all'istante della riproduzione.
     * Utilizzando il player conosco l'istante corrente del video, da cui posso ricavare il
     * punto corrente dell'allenamento a cui questo coincide.
     *
     * @param time In millisecondi.
     */
    private RealVideo.Point getCurrentVideoPoint(long time) {
        // Same search as the distance overload, but on time. Point times in seconds are scaled to
        // milliseconds before comparing. Example: with times 0, 10 and 20 s, 15000 ms returns the
        // 10 s point.
        if (container == null || container.getPoints() == null || container.getPoints().isEmpty()) {
            return null;
        }
        log("Time in getCurrentVideoPoint: " + time);
        List<RealVideo.Point> points = container.getPoints();
        int lastIndex = points.size() - 1;
        RealVideo.Point firstPoint = points.get(0);
        if (firstPoint.getTime() * 1000.0d >= time) {
            return firstPoint;
        }
        int i = lastIndex;
        for (; i >= 0; --i) {
            RealVideo.Point point = points.get(i);
            if (point.getTime() * 1000.0d <= time) {
                return point;
            }
        }
        return points.get(lastIndex);
    }
    //endregion

    //region Elevation
    private boolean isElevationVisible() {
        // Container visibility is the only toggle state; no separate flag is kept.
        return elevationContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Also recolours the elevation button, with a red background while the chart is shown.
     */
    private void setElevationVisible(boolean visible) {
        if (visible) {
            elevationContainer.setVisibility(View.VISIBLE);
            elevationButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
        } else {
            elevationContainer.setVisibility(View.GONE);
            elevationButton.setBackgroundResource(R.drawable.v2_round_button_bg);
        }
    }

    /**
     * Acts only when the chart is hidden. A chart the user has opened stays open, while a hidden
     * one is shown for 5 seconds and then hidden again by videoHandler.
     */
    private void animateElevationOnStartup() {
        if (elevationContainer.getVisibility() != View.VISIBLE) {
            elevationContainer.setVisibility(View.VISIBLE);
            videoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    elevationContainer.setVisibility(View.GONE);
                }
            }, DURATION_SHOW_ELEVATION_ON_TRAINING_STARTED);
        }
    }
    //endregion

    //region Metodi per la gestione del VideoPlayer
    private void addVideoView() {
        // Se è già stato aggiunto non ripeto l'aggiunta.
        if (videoView.getParent() == null) {
            // Adds the surface full size and centred. setSize then replaces these parameters with
            // the aspect-fitted size and margins once the video size is known.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            videoLayout.addView(videoView, lp);
            videoView.setSize(videoView.videoWidth, videoView.videoHeight);
        }
    }

    /**
     * Rimuove la videoView dalla gerarchia del layout (non è quindi visibile all'utente) e ne
     * azzera il riferimento.
     */
    private void removeVideoView() {
        // removeAllViews clears every child of the video layout, not only this surface.
        if (videoView != null) {
            ViewGroup videoParent = (ViewGroup) videoView.getParent();
            if (videoParent != null) {
                videoParent.removeAllViews();
            }
        }
        // The field is cleared even when the view had no parent, so callers must create a new
        // VideoSurfaceView afterwards.
        videoView = null;
    }
    //endregion

    //region Override
    @Override
    public void onAttach(Context context) {
        // Other activities are accepted but leave container null, which turns off every
        // controller-driven action.
        super.onAttach(context);
        if (context instanceof RealVideoController) {
            container = (RealVideoController) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores saved state, resolves the video file, creates both handlers, and warns about
        // location when a Bluetooth sensor is configured. It must run before onResume, because
        // createPlayer uses videoHandler and libVlcHandler.
        super.onActivityCreated(savedInstanceState);
        Bundle state = StateFragment.getState(this);
        Activity activity = getActivity();
        if (activity != null) {
            // Lets the screen follow the device orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (container != null && container.getRealVideo() != null) {
            RealVideo realVideo = container.getRealVideo();
            // mediaPath stays null if no file is returned; restartPlayer then logs a warning and
            // builds no player.
            File file = Utils.getInstance(getActivity()).getRealVideoOutputFile(realVideo, null);
            if (file != null) {
                mediaPath = file.getAbsolutePath();
            }
            log("Media path: " + mediaPath);
        } else {
            // Without a video the controller is asked to go back.
            log("Video non trovato, questo non dovrebbe mai succedere!");
            Bundle event = RealVideoController.Events.make(RealVideoController.Events.BACK);
            if (container != null) {
                container.handleEvent(event);
            }
        }
        // Values come from the StateFragment filled by onSaveInstanceState, not from
        // savedInstanceState.
        if (state != null) {
            videoTime = state.getLong(Keys.VIDEO_TIME);
            isPlaying = state.getBoolean(Keys.IS_PLAYING);
            currentRate = state.getFloat(Keys.CURRENT_RATE);
            currentVideoPoint = state.getParcelable(Keys.CURRENT_POINT);
            startDistanceOffset = state.getDouble(Keys.START_DISTANCE_OFFSET);
            log("startDistanceOffset (onActivityCreated): " + startDistanceOffset);
            hasAskedStartingKm = state.getBoolean(Keys.HAS_ASKED_STARTING_KM);
            powerSentVisible = state.getBoolean(Keys.POWER_SENT_VISIBLE);
            trainingStartedOnce = state.getBoolean(Keys.TRAINING_STARTED_ONCE);
        }
        // videoHandler runs on the main looper for view work. libVlcHandler gets its own thread,
        // which onDestroy quits.
        videoHandler = new VideoHandler(this, getActivity().getMainLooper());
        libVlcHandlerThread = new HandlerThread("LibVlcHandlerThread");
        libVlcHandlerThread.start();
        libVlcHandler = new LibVlcHandler(this, libVlcHandlerThread.getLooper());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // User id 0 is used when no preference is stored.
        long userId = preferences != null ? preferences.getLong(Constants.SharedPreferences.USER_ID, 0) : 0;
        Parameters parameters = ParametersHelper.getInstance(getActivity()).getParameters(userId);
        if (parameters != null) {
            // A Bluetooth belt or trainer sensor, or a BLE trainer, with GPS off brings up a
            // message dialog about location.
            if ((parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
                    || parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                    || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
                    && !Utils.getInstance(getContext()).isGpsEnabled()) {
                String message = getString(R.string.message_location_may_be_needed);
                DialogFragment dialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                dialog.show(getChildFragmentManager(), dialog.getClass().getName());
            }
        }
    }

    private static class Arguments {

        /**
         * Bundle key for the Parameters argument, built by KEY_CREATOR for this class.
         */
        static final String PARAMETRERS = KEY_CREATOR.argument("PARAMETERS");
    }

    private static class Keys {

        /**
         * Keys of the state bundle written in onSaveInstanceState and read in onActivityCreated.
         * Each field that is saved needs one here.
         */
        static final String CURRENT_POINT = KEY_CREATOR.key("CURRENT_POINT");
        static final String VIDEO_TIME = KEY_CREATOR.key("VIDEO_TIME");
        static final String IS_PLAYING = KEY_CREATOR.key("IS_PLAYING");
        static final String CURRENT_RATE = KEY_CREATOR.key("CURRENT_RATE");
        static final String START_DISTANCE_OFFSET = KEY_CREATOR.key("START_DISTANCE_OFFSET");
        static final String HAS_ASKED_STARTING_KM = KEY_CREATOR.key("HAS_ASKED_STARTING_KM");
        public static final String POWER_SENT_VISIBLE = KEY_CREATOR.key("POWER_SENT_VISIBLE");
        public static final String TRAINING_STARTED_ONCE = KEY_CREATOR.key("TRAINING_STARTED_ONCE");
    }

    private static class Tags {

        /**
         * Tags for the starting-kilometre dialog and the training data display child.
         */
        static final String SELECT_STARTING_KILOMETER_DIALOG = KEY_CREATOR.tag("SELECT_STARTING_KILOMETER_DIALOG");
        static final String DISPLAY = KEY_CREATOR.key("DISPLAY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views. The data display is created only if no child fragment with tag DISPLAY
        // exists yet, so a recreated fragment reuses the one already in the child fragment
        // manager.
        View layout = inflater.inflate(R.layout.v2_fragment_realvideo_training, container, false);
        backButton = layout.findViewById(R.id.back_button);
        titleView = (TextView) layout.findViewById(R.id.map_title_view);
        progressOverlay = layout.findViewById(R.id.progress_overlay);
        playPauseButton = layout.findViewById(R.id.play_pause_button);
        musicButton = layout.findViewById(R.id.music_button);
        playPauseIcon = (ImageView) layout.findViewById(R.id.play_pause_icon);
        stopButton = layout.findViewById(R.id.stop_button);
        levelNotice = layout.findViewById(R.id.level_notice);
        levelNumberView = (TextView) layout.findViewById(R.id.level_number);
        helpButton = layout.findViewById(R.id.help_button);
        difficultyCoefficientButton = layout.findViewById(R.id.difficulty_coefficient_button);
        videoLayout = (FrameLayout) layout.findViewById(R.id.video_layout);
        elevationChart = (ElevationChartView) layout.findViewById(R.id.elevation_chart);
        elevationButton = layout.findViewById(R.id.elevation_button);
        elevationContainer = layout.findViewById(R.id.elevation_container);
        videoDebugView = (TextView) layout.findViewById(R.id.video_debug_view);

        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Parameters parameters = arguments.getParcelable(Arguments.PARAMETRERS);
            display = (TrainingDataDisplayFragment) fragmentManager.findFragmentByTag(Tags.DISPLAY);
            if (display == null) {
                display = TrainingDataDisplayFragment.newInstance(parameters, null);
                display.setDelegate(this);
                fragmentManager.beginTransaction().add(R.id.training_data_layout, display, Tags.DISPLAY).commit();
            }
        }
        return layout;
    }

    @Override
    public void onStart() {
        // Click listeners are attached here, after onCreateView, and all route to onClick. The
        // title shows the video name when the controller has one.
        super.onStart();
        backButton.setOnClickListener(this);
        elevationButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        difficultyCoefficientButton.setOnClickListener(this);
        if (container != null && container.getRealVideo() != null) {
            RealVideo realVideo = container.getRealVideo();
            titleView.setText(realVideo.getName());
        }
    }

    @Override
    public void onResume() {
        // Rebuilds the player when onStop has removed it. If playback was running, the overlay is
        // shown and isChangingConfiguration makes the next adjustVideoRate seek to the sensor
        // distance instead of scaling the rate.
        super.onResume();
        if (videoView == null) {
            // Ricreo il player; se il video era in riproduzione mostro il caricamento finché
            // non viene riallineato.
            log("Creating video view and player");
            if (isAdded()) {
                try {
                    videoView = new VideoSurfaceView(getContext());
                    videoView.createPlayer();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (isPlaying) {
                showProgress();
                isChangingConfiguration = true;
            }
        }
        // Button looks follow the controller: stop is visible only while training runs, and the
        // pause look only when training is not paused.
        if (container != null) {
            if (container.isTrainingRunning()) {
                stopButton.setVisibility(View.VISIBLE);
                if (!container.isPaused()) {
                    playPauseButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
                    playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
                }
            } else {
                stopButton.setVisibility(View.INVISIBLE);
            }
            // Asks the controller to make sure the smoothed data is loaded, then refreshes the
            // level badge.
            Bundle event = RealVideoController.Events.make(RealVideoController.Events.ENSURE_SMOOTHED_CSV_LOADED);
            container.handleEvent(event);
            showLevel(container.getCurrentLevel());
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Keeps the screen on while this fragment is shown.
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State goes to StateFragment rather than outState. The second VIDEO_TIME put replaces the
        // first with the player's current time when a player exists.
        Bundle state = new Bundle();
        state.putParcelable(Keys.CURRENT_POINT, currentVideoPoint);
        state.putBoolean(Keys.IS_PLAYING, isPlaying);
        state.putFloat(Keys.CURRENT_RATE, currentRate);
        state.putLong(Keys.VIDEO_TIME, videoTime);
        if (videoView != null && videoView.player != null) {
            videoTime = videoView.player.getTime();
            log("onSaveInstanceState(Bundle) - got time: " + videoTime);
        }
        state.putLong(Keys.VIDEO_TIME, videoTime);
        state.putDouble(Keys.START_DISTANCE_OFFSET, startDistanceOffset);
        state.putBoolean(Keys.HAS_ASKED_STARTING_KM, hasAskedStartingKm);
        state.putBoolean(Keys.POWER_SENT_VISIBLE, powerSentVisible);
        state.putBoolean(Keys.TRAINING_STARTED_ONCE, trainingStartedOnce);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onPause() {
        // Keeps the last position for the next rebuild. A time of 0 or less is ignored, so a
        // player that has not started does not erase it.
        if (videoView != null && videoView.player != null) {
            long time = videoView.player.getTime();
            if (time > 0) {
                videoTime = time;
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Drops the player without restarting it; onResume creates a new one.
        if (videoView != null) {
            videoView.releasePlayer(false);
            removeVideoView();
        }
        removeVideoView();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // quit() discards any messages still queued on the LibVLC thread.
        libVlcHandlerThread.quit();
        super.onDestroy();
    }
    //endregion

    //region Listener
    @Override
    public void onClick(View v) {
        // For play/pause, the first press outside challenge mode opens the starting-kilometre
        // dialog instead of starting. The choice arrives in onStartingKilometerSelected, which
        // sends the start event. Later presses, and every press in challenge mode, send
        // START_BUTTON_PRESSED.
        switch (v.getId()) {
            case R.id.elevation_button:
                setElevationVisible(!isElevationVisible());
                break;
            case R.id.play_pause_button:
                if (container != null) {
                    if (!hasAskedStartingKm && !container.isInChallengeMode()) {
                        hasAskedStartingKm = true;
                        // Mostro la dialog per scegliere il kilometro di partenza.
                        List<RealVideo.Point> points = container.getPoints();
                        // Upper bound of the dialog in kilometres, taken from the last point's
                        // distance; 0 when there are no points.
                        double maxKilometer = points != null && points.size() > 0 ? points.get(points.size() - 1).getDistance() / 1000.0d : 0.0d;
                        try {
                            // hasAskedStartingKm is already true, so if show throws, the dialog is
                            // not offered again.
                            TrainingDialogFactory.getInstance().newSelectStaringKilometerDialogFragment(0.0d, maxKilometer).show(getChildFragmentManager(), Tags.SELECT_STARTING_KILOMETER_DIALOG);
                        } catch (Exception e) {
                            //Fragment non aggiunto.
                        }
                    } else {
                        Bundle event = RealVideoController.Events.make(RealVideoController.Events.START_BUTTON_PRESSED);
                        container.handleEvent(event);
                    }
                }
                break;
            case R.id.back_button:
                if (container != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.difficulty_coefficient_button:
                if (container != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.SETTINGS_DIALOG_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            case R.id.music_button:
                if (container != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.MUSIC_BUTTON_PRESSED);
                    container.handleEvent(event);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            case R.id.stop_button:
                if (container != null) {
                    Bundle event = RealVideoController.Events.make(RealVideoController.Events.STOP_BUTTON_PRESSED);
                    container.handleEvent(event);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds both the player and the data display for the new configuration. The player is
        // created again 250 ms later, with the overlay shown and isChangingConfiguration set so
        // the next adjustVideoRate seeks again.
        super.onConfigurationChanged(newConfig);
        if (videoView != null) {
            videoView.releasePlayer(false);
            removeVideoView();
            isChangingConfiguration = true;
            showProgress();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        try {
                            videoView = new VideoSurfaceView(RealVideoTrainingFragment.this.getActivity());
                            videoView.createPlayer();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 250L);
        }
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The old display's state is extracted and handed to the new instance so the shown values
        // survive. replace is used when a display existed, add otherwise.
        DataDisplay.State state = null;
        boolean add = true;
        if (display != null) {
            state = display.extractState();
            transaction.remove(display);
            add = false;
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            Parameters parameters = arguments.getParcelable(Arguments.PARAMETRERS);
            display = TrainingDataDisplayFragment.newInstance(parameters, state);
            display.setDelegate(this);
            if (add) {
                transaction.add(R.id.training_data_layout, display, Tags.DISPLAY);
            } else {
                transaction.replace(R.id.training_data_layout, display, Tags.DISPLAY);
            }
            try {
                // The commit is allowed after the state is saved; onCreateView finds the display by tag.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isPowerSentVisible() {
        // Delegate answer for the display. It is true once the tap counter has reached its
        // threshold, or when restored that way from saved state.
        return powerSentVisible;
    }

    @Override
    public void onPowerClick() {
        // Each tap on the power value counts towards unlocking the power-sent display.
        easterEggClick();
    }

    @Override
    public void onSlopeClick() {
        // A tap on the slope opens the same settings dialog as the difficulty button.
        if (container != null) {
            Bundle event = RealVideoController.Events.make(RealVideoController.Events.SETTINGS_DIALOG_REQUESTED);
            container.handleEvent(event);
        }
    }

    //endregion

    //region Easter Egg
    private Runnable easterEggTask = new Runnable() {
        // Resets the tap count. It runs one second after the latest tap, so only taps less than a
        // second apart add up.
        @Override
        public void run() {
            easterEggCount = 0;
        }
    };

    /**
     * Counts taps until 12 unlock the power-sent display. From the 9th tap a toast shows how many
     * are left (3 on the 9th). Each tap below the threshold restarts the one-second reset timer.
     */
    private void easterEggClick() {
        if (powerSentVisible) {
            return;
        }
        ++easterEggCount;
        if (easterEggCount >= EASTER_EGG_THRESHOLD) {
            // Reaching the threshold resets the count and sets powerSentVisible, which stops
            // further counting.
            easterEggCount = 0;
            powerSentVisible = true;
            if (display != null) {
                display.showPowerSent();
            }
        } else {
            if (easterEggCount >= EASTER_EGG_WARN_THRESHOLD) {
                Toast toast = Toast.makeText(getActivity(), "Ti mancano altri " + (EASTER_EGG_THRESHOLD - easterEggCount) + " click per avviare la modalità di debug", Toast.LENGTH_SHORT);
                toast.show();
            }
            easterEggHandler.removeCallbacks(easterEggTask);
            easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
        }
    }
    //endregion

    //region Gestione video
    private static class VideoHandler extends Handler {

        /**
         * Message codes. Restart and set-time carry a long time in obj; video-changed carries
         * width and height in arg1 and arg2.
         */
        static final int WHAT_RESTART_PLAYER = 1;
        static final int WHAT_SET_PLAYER_TIME = 2;
        static final int WHAT_VIDEO_CHANGED = 3;
        /**
         * A weak reference, so messages waiting in the queue do not keep a destroyed fragment
         * alive. If the fragment has been collected, handleMessage returns.
         */
        private final WeakReference<RealVideoTrainingFragment> reference;

        VideoHandler(RealVideoTrainingFragment fragment, Looper looper) {
            super(looper);
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RealVideoTrainingFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            // Every message is ignored while videoView is null, for example between
            // removeVideoView and the next rebuild.
            if (msg.what == WHAT_VIDEO_CHANGED && fragment.videoView != null) {
                fragment.videoView.setSize(msg.arg1, msg.arg2);
            } else if (msg.what == WHAT_RESTART_PLAYER && fragment.videoView != null) {
                long time = (long) msg.obj;
                fragment.videoView.restartPlayer(time);
            } else if (msg.what == WHAT_SET_PLAYER_TIME && fragment.videoView != null) {
                long time = (long) msg.obj;
                fragment.videoView.setPlayerTime(time);
            }
        }
    }

    private static class LibVlcHandler extends Handler {

        /**
         * WHAT_STOP stops the current player. WHAT_RELEASE releases LibVLC and, when obj is true,
         * schedules a player restart.
         */
        public static final int WHAT_STOP = 1;
        public static final int WHAT_RELEASE = 5;
        private final WeakReference<RealVideoTrainingFragment> ref;

        public LibVlcHandler(RealVideoTrainingFragment fragment, Looper looper) {
            super(looper);
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RealVideoTrainingFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_STOP:
                    if (fragment.videoView != null && fragment.videoView.player != null) {
                        fragment.videoView.player.stop();
                    }
                    break;
                case WHAT_RELEASE:
                    fragment.log("Rilascio del player VLC");
                    // Runs after any stop and release of an old player queued earlier by
                    // releasePlayer, since both go through this same looper in order.
                    if (fragment.libvlc != null) {
                        fragment.libvlc.release();
                    }
                    fragment.libvlc = null;
                    // A missing obj counts as false, so no restart follows.
                    Boolean flag = msg.obj != null ? (Boolean) msg.obj : false;
                    if (flag && fragment.videoView != null) {
                        // The restart goes back to videoHandler on the main looper, 950 ms later,
                        // because building the surface and player touches views.
                        fragment.videoHandler.sendMessageDelayed(fragment.videoHandler.obtainMessage(VideoHandler.WHAT_RESTART_PLAYER, INTERVAL_RESTART_PLAYER), INTERVAL_RESTART_PLAYER);
                    }
                    break;
            }
        }
    }

    /**
     * Surface that hosts a LibVLC player for the route video and sizes itself to the video's
     * aspect ratio. As an inner class it reads and writes the fragment's libvlc, handlers,
     * mediaPath and time fields.
     */
    private class VideoSurfaceView extends SurfaceView implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

        private MediaPlayer player;
        /**
         * Last video size reported by VLC, or 0 after a release. setSize skips layout while their
         * product is at most 1.
         */
        private int videoWidth;
        private int videoHeight;
        private SurfaceHolder holder;

        VideoSurfaceView(Context context) {
            super(context);
            holder = getHolder();
        }

        /**
         * Building a player is a release with restart. The new player appears only after LibVLC is
         * released on the worker thread and VideoHandler then runs restartPlayer.
         */
        void createPlayer() {
            releasePlayer(true);
        }

        void releasePlayer(boolean restart) {
            // Cancels pending set-time and restart messages and detaches the current player's
            // output on the main thread. It then queues the player's stop and release, followed by
            // the LibVLC release carrying the restart flag, on the worker thread. It acts on the
            // fragment's videoView field, which can be a newer view than this one.
            videoHandler.removeMessages(VideoHandler.WHAT_SET_PLAYER_TIME);
            videoHandler.removeMessages(VideoHandler.WHAT_RESTART_PLAYER);
            videoWidth = 0;
            videoHeight = 0;
            //Ultima istanza del player
            if (videoView != null && videoView.player != null) {
                IVLCVout vlcVout = videoView.player.getVLCVout();
                if (vlcVout != null) {
                    vlcVout.removeCallback(videoView);
                    vlcVout.detachViews();
                }
                // The player reference is captured so the worker stops and releases that instance
                // even if the field changes first.
                final MediaPlayer oldPlayer = videoView.player;
                libVlcHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        oldPlayer.stop();
                        oldPlayer.release();
                    }
                });
                videoView.holder = null;
            }
            // Rilascio LibVLC sul thread dedicato; se richiesto il player verrà poi riavviato.
            libVlcHandler.obtainMessage(LibVlcHandler.WHAT_RELEASE, restart).sendToTarget();
        }

        void restartPlayer(long time) {
            setSize(videoWidth, videoHeight);
            // Without a media path no LibVLC or player is created.
            if (TextUtils.isEmpty(mediaPath)) {
                Logging.warning("Impossibile trovare percorso del file video");
                return;
            }
            ArrayList<String> options = new ArrayList<>();
            // Options: OpenSL ES audio output, time-stretched audio so pitch holds when the rate
            // changes, and verbose logging.
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            Context context = getContext();
            if (context != null) {
                libvlc = new LibVLC(context, options);
            }
            holder.setKeepScreenOn(true);
            // create media player
            player = new MediaPlayer(libvlc);
            player.setEventListener(playerListener);
            IVLCVout vout = player.getVLCVout();
            // The output window is sized to the video layout, then the surface is attached and
            // added to that layout if it is not there already.
            vout.setWindowSize(videoLayout.getWidth(), videoLayout.getHeight());
            vout.setVideoView(this);
            vout.addCallback(this);
            vout.attachViews(this);
            addVideoView();
            // create media
            Media media = new Media(libvlc, mediaPath);
            player.setMedia(media);
            media.release();
            // The rate is restored from currentRate, and the player stays paused until
            // onTrainingStarted calls play.
            player.setRate(currentRate);
            player.pause();
            //Applico l'ultimo time che avevo sul Fragment
            mVideoTimeToSet = videoTime;
        }

        void setPlayerTime(long time) {
            // Seeks only while the player is playing; otherwise the time stays pending so the
            // Playing event applies it. In both cases the view is added if missing.
            log("Setting video time: " + time);
            if (player == null) {
                return;
            }
            if (player.isPlaying()) {
                player.setTime(time);
                mVideoTimeToSet = -1;
            } else {
                mVideoTimeToSet = time;
            }
            addVideoView();
        }

        void setSize(int width, int height) {
            // Fits the video inside the window minus two bar heights, keeping its aspect ratio,
            // and centres it with equal margins. The early return also avoids dividing by a zero
            // height.
            videoWidth = width;
            videoHeight = height;
            if (videoWidth * videoHeight <= 1) {
                return;
            }

            // get screen size
            int w = 0;
            int h = 0;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                View decorView = activity.getWindow().getDecorView();
                w = decorView.getWidth();
                h = decorView.getHeight();
            }
            float statusBarHeight = getResources().getDimension(R.dimen.std_bar);
            float extendedStatusBarHeight = getResources().getDimension(R.dimen.status_bar);
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // If the decor size does not yet match the orientation, width and height are swapped
            // so w is the long side in landscape.
            if ((w > h && isPortrait) || (w < h && !isPortrait)) {
                int i = w;
                w = h;
                h = i;
            }

            // Example: a 1920 by 1080 window with bars totalling 80 leaves 1000 in height, so
            // screenAR is 1.92. A 1280 by 720 video has AR about 1.78, so it fills the height at
            // 1000 with width 1777, left margin 71 and top margin 0.
            float videoAR = (float) videoWidth / (float) videoHeight;
            float screenAR = (float) w / (float) ((int) (h - (statusBarHeight + extendedStatusBarHeight)));

            // force surface buffer size
            float vw, vh;
            // A screen narrower than the video is fitted by width, leaving bands above and below;
            // otherwise it is fitted by height, with bands at the sides.
            if (screenAR < videoAR) {
                vw = w;
                vh = (int) (w / videoAR);
            } else {
                vh = (int) (h - (statusBarHeight + extendedStatusBarHeight));
                vw = (int) (vh * videoAR);
            }
            float left = (w - vw) / 2;
            float top = ((int) (h - (statusBarHeight + extendedStatusBarHeight)) - vh) / 2;
            // The surface buffer keeps the video's own pixel size, while the layout params scale
            // the size on screen.
            holder.setFixedSize(videoWidth, videoHeight);
            // set display size
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // Layout params exist only once addVideoView has put the surface in the layout; before
            // that only the buffer size is set.
            if (lp != null) {
                lp.width = (int) vw;
                lp.height = (int) vh;
                lp.setMargins((int) left, (int) top, (int) left, (int) top);
                setLayoutParams(lp);
            }
            invalidate();
        }

        @Override
        public void onSurfacesCreated(IVLCVout vout) {

        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vout) {

        }

        @Override
        public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
                                     int sarDen) {
            // Forwarded through videoHandler so the resize runs on the main looper.
            videoHandler.obtainMessage(VideoHandler.WHAT_VIDEO_CHANGED, width, height).sendToTarget();
        }
    }
    //endregion

    //region Listener player (VLC)
    private MediaPlayer.EventListener playerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            // On Playing, a pending time is applied. Because the player is playing, setPlayerTime
            // seeks and clears the pending value, so it is used only once.
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    if (mVideoTimeToSet != -1 && videoView != null) {
                        videoView.setPlayerTime(mVideoTimeToSet);
                    }
                default:
            }
        }
    };
    //endregion
}
