/*
 * Shows a course map during an indoor ride and lets the user edit the route. When the host
 * activity implements MapController, it supplies the route data (course map, ride points,
 * waypoints, trainer, current distance and position) and receives the user's requests as event
 * bundles, while this fragment renders and forwards. Live readings arrive through displayData and
 * onDistanceChanged, which move the bike marker and the chart cursor. Every GoogleMap is obtained
 * through getMapAsync on a child SupportMapFragment, and isLoading holds back position updates
 * until shortly after the map has loaded. Edit or training mode, map type, auto-centre and the
 * debug power line survive recreation through StateFragment.
 */
package com.torritix.myetraining.v2.maps;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Property;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.MapDialogFactory;
import com.torritix.myetraining.v2.gui.ElevationChartView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Listens to its own buttons, to the map's load, long-click, marker click and drag callbacks, and
 * to the result of the delete-waypoint dialog.
 */
public class MapTrainingFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, MapDialogFactory.WaypointDeletedCallbacks {

    /**
     * Tapping the power area twelve times reveals the debug power line, as long as each tap comes
     * within 1000 ms of the previous one. From the ninth tap on, a toast counts the taps that
     * remain.
     */
    private static final int EASTER_EGG_THRESHOLD = 12;
    private static final int EASTER_EGG_WARN_THRESHOLD = 9;
    private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000;
    /**
     * UTC calendar used only to turn a count of seconds into a time of day. Using UTC keeps any
     * daylight or zone offset out of the formatted value.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Order of the map styles cycled by the map type button. mapTypeIndex points into this array
     * and is saved with the state, so reordering the array changes what a restored fragment shows.
     */
    private final static int [] MAP_TYPES = {
        GoogleMap.MAP_TYPE_NORMAL,
        GoogleMap.MAP_TYPE_TERRAIN,
        GoogleMap.MAP_TYPE_SATELLITE,
    };

    /**
     * Nested key holders are initialised on first use, and by then the outer class has already set
     * KEY_CREATOR, so their position above it does no harm.
     */
    private static class Tags {
        static final String MAP_FRAGMENT = KEY_CREATOR.tag("MAP_FRAGMENT");
        static final String DELETE_WAYPOINT_DIALOG = KEY_CREATOR.tag("DELETE_WAYPOINT_DIALOG");
    }

    private static class Arguments {
        static final String PARAMETRERS = KEY_CREATOR.argument("PARAMETERS");
    }

    /**
     * Keys for the bundle kept by StateFragment across recreation. They are written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static class Keys {
        static final String IS_IN_EDIT_MODE = KEY_CREATOR.key("IS_IN_EDIT_MODE");
        static final String MAP_TYPE_INDEX = KEY_CREATOR.key("MAP_TYPE_INDEX");
        static final String IS_AUTOCENTER_ENABLED = KEY_CREATOR.key("IS_AUTOCENTER_ENABLED");
        public static final String POWER_SENT_VISIBLE = KEY_CREATOR.key("POWER_SENT_VISIBLE");
    }

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(MapTrainingFragment.class);

    private View cover;
    private TextView coverMessageView;
    private View progressOverlay;
    private ImageView saveEditButton;
    private ImageView playPauseIcon;
    private ImageView expandButton;
    private View hrContainer;
    private View durationContainer;
    private View musicButton;
    private View backButton;
    private TextView distanceView;
    private TextView cadenceView;
    private TextView speedView;
    private TextView powerView;
    private TextView slopeView;
    private TextView distanceLabel;
    private TextView speedLabel;
    private ElevationChartView elevationChart;

    private View mapTypeButton;
    private TextView powerSentView;

    /**
     * Host activity, cast in onAttach. It stays null when the activity does not implement
     * MapController, so every call through it first checks for null.
     */
    private MapController container;
    private SupportMapFragment mapFragment;
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Waypoint markers keyed by each waypoint's own index, not by drawing order. drawMarkers
     * rebuilds them after every map clear.
     */
    private final SparseArray<Marker> waypointMarkers = new SparseArray<>();
    private TextView durationView;
    private TextView durationTopView;
    private TextView hrView;
    private TextView hrTopView;
    private View durationBpmLayout;
    private View trainingDataLayout;
    /**
     * Position in MAP_TYPES of the current map style, from 0 to MAP_TYPES.length - 1.
     */
    private int mapTypeIndex;

    private boolean isInEditMode;
    private View autocenterButton;
    private View difficultyCoefficientButton;
    private boolean isAutoCenterEnabled;
    private Marker currentPositionMarker;
    private View levelNotice;
    private TextView levelNumberView;
    private TextView titleView;
    private View playPauseButton;
    private View stopButton;
    private View helpButton;
    private View elevationButton;
    private View elevationContainer;
    private View elevationProgress;

    private boolean isExpanded;
    /**
     * True from view creation until 500 ms after the map loads, and again for one second after
     * each map type change. While it is set, bike marker updates are dropped and auto-centring is
     * skipped.
     */
    private boolean isLoading = true;
    /**
     * Plain linear interpolation of latitude and longitude, used to slide the bike marker. For
     * example, fraction 0.5 from (10, 20) to (12, 24) gives (11, 22).
     */
    private final TypeEvaluator<LatLng> latLngTypeEvaluator = new TypeEvaluator<LatLng>() {

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            double lat = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
            double lng = startValue.longitude + (endValue.longitude - startValue.longitude) * fraction;
            return new LatLng(lat, lng);
        }
    };
    /**
     * Whether the debug power line has been revealed. Once true, taps on the power area are
     * ignored, and the flag is saved with the state.
     */
    private boolean powerSentVisible = false;
    private Handler easterEggHandler;
    private int easterEggCount;

    /**
     * The Parameters parcelable is the only argument. displayData and updateElevation read its
     * distance units from it on every call.
     */
    public static MapTrainingFragment newInstance(Parameters p) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETRERS, p);
        MapTrainingFragment fragment = new MapTrainingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Handler is built with no Looper argument, so it is bound to the thread that constructs
     * the fragment, and the easter egg reset task runs on that thread.
     */
    public MapTrainingFragment() {
        easterEggHandler = new Handler();
    }

    /**
     * Puts every reading back to its placeholder and moves the chart cursor to zero. When
     * auto-centre is on and loading is over, it also moves the camera to startPoint. The bike
     * marker is removed at once and re-created at startPoint once the map is ready, so it jumps
     * there instead of animating. The view fields must already be inflated, because every setText
     * call dereferences them.
     */
    public void reset(LatLng startPoint) {
        durationView.setText(R.string.no_value_time);
        durationTopView.setText(R.string.no_value_time);
        hrView.setText(R.string.no_value);
        hrTopView.setText(R.string.no_value);
        distanceView.setText(R.string.no_value);
        speedView.setText(R.string.no_value);
        cadenceView.setText(R.string.no_value);
        powerView.setText(R.string.no_value);
        slopeView.setText(R.string.no_value);
        elevationChart.highlightDistance(0);
        centerCurrentPosition(startPoint);
        if(currentPositionMarker != null) {
            currentPositionMarker.remove();
            currentPositionMarker = null;
        }
        //aggiungi nuovamente marker corrente
        final MarkerOptions options = new MarkerOptions()
            .position(startPoint)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_bike));

        if(mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The map callback can arrive after the fragment is detached; in that case the
                    // marker is not added.
                    if (isAdded()) {
                        currentPositionMarker = googleMap.addMarker(options);
                        Logging.debug("reset(): riaggiunto marker bici");
                    }
                }
            });
        }
    }

    /**
     * Any exception, such as the overlay field still being null before onCreateView, is swallowed,
     * so the call then does nothing.
     */
    public void showProgress() {
        try {
            progressOverlay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    public void hideProgress() {
        try {
            progressOverlay.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Only records the flag; the views change later, in onResume or through switchToEditMode.
     * Setting it before the view exists decides which mode onResume enters.
     */
    public void setEditMode(boolean b) {
        isInEditMode = b;
    }

    /**
     * Shows the chart spinner; updateElevation hides it again when the points arrive.
     */
    public void updateElevaionStarted() {
        elevationProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each ride point to a chart point. x is the point's distance in kilometres, or in miles
     * when the arguments say so: 2500 m gives 2.5, or about 1.55 miles. y is the altitude as
     * stored. Missing parameters keep kilometres. The null checks on the views allow this to run
     * before or after the view exists.
     */
    public void updateElevation(List<RidePoint> points) {
        if(elevationProgress != null) {
            elevationProgress.setVisibility(View.GONE);
        }
        final List<ElevationChartView.ChartPoint> chartPoints = new ArrayList<>();
        for(RidePoint point : points) {
            double x = point.getDistance() / 1000.0;
            Parameters parameters = getArguments().getParcelable(Arguments.PARAMETRERS);
            if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                x = Converters.convertKilometersToMiles(x);
            }
            double y = point.getAltitude();
            chartPoints.add(new ElevationChartView.ChartPoint(x, y));
        }
        if(elevationChart != null) {
            elevationChart.setPoints(chartPoints);
        }
    }


    /**
     * The level badge appears only when the controller's trainer has type 1 and more than one
     * level. In every other case, including a null controller or trainer, it is made invisible.
     */
    public void showLevel(int level) {
        if(container != null) {
            Trainer trainer = container.getTrainer();
            if (trainer != null && trainer.getType() == 1 && trainer.getLevels() > 1) {
                levelNumberView.setText(String.format(Locale.getDefault(), "%d", level));
                levelNotice.setVisibility(View.VISIBLE);
                return;
            }
        }

        levelNotice.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the ride controls, bike marker, elevation chart and live data, and makes the route
     * markers draggable. The save/edit button becomes a save button that shows progress and asks
     * the controller to save the route. The keep-screen-on flag is cleared. An attached activity
     * is required, because getActivity() is dereferenced.
     */
    public void switchToEditMode() {
        isInEditMode = true;
        autocenterButton.setVisibility(View.INVISIBLE);
        difficultyCoefficientButton.setVisibility(View.INVISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        setCurrentPositionMarkerVisible(false);
        setMarkersDraggable(true);
        setElevationVisible(false);
        setTrainingDataVisible(false);

        saveEditButton.setImageResource(android.R.drawable.ic_menu_save);
        saveEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(container != null) {
                    showProgress();
                    Bundle e = MapController.Events.make(MapController.Events.MAP_SAVE_REQUESTED);
                    container.handleEvent(e);
                }
            }
        });

        levelNotice.setVisibility(View.INVISIBLE);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Undoes switchToEditMode. The edit button enters edit mode only while no ride is running. The
     * play button gets the red pause look only for a ride that is running and not paused;
     * otherwise it keeps its current background and icon. The screen is kept on while this mode is
     * shown.
     */
    public void switchToTrainingMode() {
        isInEditMode = false;
        setTrainingDataVisible(true);
        setCurrentPositionMarkerVisible(true);
        setMarkersDraggable(false);
        autocenterButton.setVisibility(View.VISIBLE);
        difficultyCoefficientButton.setVisibility(View.VISIBLE);
        saveEditButton.setImageResource(R.drawable.icon_edit);
        saveEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(container != null && !container.isTrainingRunning()) {
                    switchToEditMode();
                }
            }
        });
        playPauseButton.setVisibility(View.VISIBLE);
        if(container != null && container.isTrainingRunning()) {
            stopButton.setVisibility(View.VISIBLE);
            if(!container.isPaused()) {
                playPauseButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
                playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
        else {
            stopButton.setVisibility(View.INVISIBLE);
        }

        if(container != null) {
            showLevel(container.getCurrentLevel());
        }

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    /**
     * The chart container's visibility is the only record of whether the chart is shown; no
     * separate flag is stored or saved.
     */
    private boolean isElevationVisible() {
        return elevationContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * A red background on the elevation button marks the chart as shown.
     */
    private void setElevationVisible(boolean visible) {
        if(visible) {
            elevationContainer.setVisibility(View.VISIBLE);
            elevationButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
        }
        else {
            elevationContainer.setVisibility(View.GONE);
            elevationButton.setBackgroundResource(R.drawable.v2_round_button_bg);
        }
    }

    private void setTrainingDataVisible(boolean visible) {
        trainingDataLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders one bundle of live readings. Seconds become HH:mm:ss by setting them on a UTC
     * calendar at midnight and letting Calendar roll the excess into minutes and hours: 3725
     * seconds gives 01:02:05. Both duration views get the same text, and both heart rate views get
     * the same value.
     */
    public void displayData(Bundle bundle) {

        int seconds = bundle.getInt(Driver.Keys.SECONDS);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        // The formatter and the calendar must use the same zone, or the local offset would be
        // added to the displayed time.
        hourMinSecFormat.setTimeZone(calendar.getTimeZone());
        durationView.setText(hourMinSecFormat.format(calendar.getTime()));
        durationTopView.setText(hourMinSecFormat.format(calendar.getTime()));
        int heartRate = bundle.getInt(Driver.Keys.HEART_RATE);
        hrView.setText(String.format(Locale.getDefault(), "%d", heartRate));
        hrTopView.setText(String.format(Locale.getDefault(), "%d", heartRate));
        // Distance is in metres. Speed is shown as received in kilometre mode and divided by
        // 1.609344 otherwise.
        double distance = bundle.getDouble(Driver.Keys.DISTANCE);
        double speed = bundle.getDouble(Driver.Keys.SPEED);

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETRERS);
        // Only an explicit kilometre setting shows kilometres; any other unit, or missing
        // parameters, shows miles. For example, 5000 m shows 5.0 in kilometres and 3.1 in miles.
        if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
            distanceView.setText(String.format(Locale.getDefault(), "%.1f", distance / 1000.0));
            speedView.setText(String.format(Locale.getDefault(), "%.1f", speed));
        }
        else {
            distanceView.setText(String.format(Locale.getDefault(), "%.1f", distance / 1609.344));
            speedView.setText(String.format(Locale.getDefault(), "%.1f", speed / 1.609344));
        }

        int cadence = bundle.getInt(Driver.Keys.CADENCE);
        // When the cadence is calculated rather than measured, the placeholder is shown instead of
        // the number.
        if(bundle.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED)) {
            cadenceView.setText(R.string.no_value);
        }
        else {
            cadenceView.setText(String.format(Locale.getDefault(), "%d", cadence));
        }

        int power = bundle.getInt(Driver.Keys.POWER);
        powerView.setText(String.format(Locale.getDefault(), "%d", power));

        // A missing key reads as -1, which shows the placeholder; any other value is shown to one
        // decimal.
        double slope = bundle.getDouble(Driver.Keys.SLOPE, -1);
        if(slope != -1) {
            slopeView.setText(String.format(Locale.getDefault(), "%.1f", slope));
        }
        else {
            slopeView.setText(R.string.no_value);
        }

        // The debug line combines the power value sent with the printed raw packet. The view stays
        // hidden until the easter egg reveals it.
        String printed = Logging.printByteArray(bundle.getByteArray(Driver.Keys.POWER_SENT_PACKET));
        powerSentView.setText(String.format(Locale.getDefault(), "Power sent: %d %s", bundle.getInt(Driver.Keys.POWER_SENT), printed));
    }

    /**
     * A host that does not implement MapController leaves container null; the fragment still
     * renders but sends no events.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof MapController) {
            container = (MapController) context;
        }
    }

    /**
     * Click listeners are attached here, after onCreateView has filled the fields. The buttons
     * listed route through onClick. The power area and the slope view get their own listeners
     * below, and the mode switches set the save/edit button's listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        elevationButton.setOnClickListener(this);
        autocenterButton.setOnClickListener(this);
        difficultyCoefficientButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // The title comes from the controller's course map; without one, the layout's text stays.
        if(container != null && container.getMap() != null) {
            titleView.setText(container.getMap().getName());
        }

        expandButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);

        // Taps on the power area count towards the debug reveal in easterEggClick.
        View easterEggView = getView() == null ? null : getView().findViewById(R.id.power_container);
        if(easterEggView != null) {
            easterEggView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapTrainingFragment.this.easterEggClick();
                }
            });
        }

        // Brings back the revealed debug line after recreation; powerSentVisible was read back in
        // onCreateView.
        if(powerSentVisible) {
            powerSentView.setVisibility(View.VISIBLE);
        }

        slopeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(container != null) {
                    Bundle e = MapController.Events.make(MapController.Events.SETTINGS_DIALOG_REQUESTED);
                    container.handleEvent(e);
                }
            }
        });
    }

    /**
     * Runs 1000 ms after the last counted tap and zeroes the count, so a pause of a second
     * restarts the sequence.
     */
    private Runnable easterEggTask =  new Runnable() {
        @Override
        public void run() {
            easterEggCount = 0;
        }
    };

    /**
     * Taps add up only while each one comes within a second of the previous one, because every tap
     * below the threshold reschedules easterEggTask. Taps nine, ten and eleven show toasts for 3,
     * 2 and 1 taps left. The twelfth tap shows the debug line, and later taps are ignored.
     */
    private void easterEggClick() {
        if(powerSentVisible) {
            return;
        }
        easterEggCount++;
        if(easterEggCount >= EASTER_EGG_THRESHOLD) {
            easterEggCount = 0;
            powerSentVisible = true;
            powerSentView.setVisibility(View.VISIBLE);
        }
        else {
            if (easterEggCount >= EASTER_EGG_WARN_THRESHOLD) {
                Toast.makeText(getActivity(), "Ti mancano altri " + (EASTER_EGG_THRESHOLD - easterEggCount) + " click per avviare la modalità di debug", Toast.LENGTH_SHORT).show();
            }
            easterEggHandler.removeCallbacks(easterEggTask);
            easterEggHandler.postDelayed(easterEggTask, INTERVAL_EASTER_EGG_TRIGGER);
        }
    }

    /**
     * On every resume, once Play services report success and the map is available, the saved map
     * type is applied. The fragment then registers itself for load, long-click, marker click and
     * drag callbacks, and the saved edit flag picks which mode switch runs. With SERVICE_MISSING
     * the map is never configured and the cover message is shown. Any other status leaves the
     * screen unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
        switch(status) {
            case ConnectionResult.SUCCESS:
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if(isAdded()) {
                            googleMap.setMapType(MAP_TYPES[mapTypeIndex]);
                            googleMap.setOnMapLoadedCallback(MapTrainingFragment.this);
                            googleMap.setOnMapLongClickListener(MapTrainingFragment.this);
                            googleMap.setOnMarkerClickListener(MapTrainingFragment.this);
                            googleMap.setOnMarkerDragListener(MapTrainingFragment.this);

                            if (isInEditMode) {
                                switchToEditMode();
                            } else {
                                switchToTrainingMode();
                            }
                        }
                    }
                });
                break;
            case ConnectionResult.SERVICE_MISSING:
                coverMessageView.setText(R.string.message_gps_unavailable_or_outdated);
                coverMessageView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * View state comes from StateFragment, not from savedInstanceState. The parameter named
     * container is the parent ViewGroup and hides the field, which is why the controller is
     * reached through this.container below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle savedState = StateFragment.getState(this);

        View view = inflater.inflate(R.layout.v2_fragment_map_training, container, false);

        backButton = view.findViewById(R.id.back_button);
        cover = view.findViewById(R.id.grey_cover);
        coverMessageView = view.findViewById(R.id.cover_message);
        progressOverlay = view.findViewById(R.id.progress_overlay);
        saveEditButton = view.findViewById(R.id.save_edit_button);
        playPauseButton = view.findViewById(R.id.play_pause_button);
        playPauseIcon = view.findViewById(R.id.play_pause_icon);
        musicButton = view.findViewById(R.id.music_button);
        stopButton = view.findViewById(R.id.stop_button);
        autocenterButton = view.findViewById(R.id.autocenter_button);
        difficultyCoefficientButton = view.findViewById(R.id.difficulty_coefficient_button);
        mapTypeButton = view.findViewById(R.id.map_type_button);
        levelNotice = view.findViewById(R.id.level_notice);
        levelNumberView = view.findViewById(R.id.level_number);
        distanceLabel = view.findViewById(R.id.distance_label);
        speedLabel = view.findViewById(R.id.speed_label);
        helpButton = view.findViewById(R.id.help_button);
        elevationChart = view.findViewById(R.id.elevation_chart);
        elevationButton = view.findViewById(R.id.elevation_button);
        elevationContainer = view.findViewById(R.id.elevation_container);
        elevationProgress = view.findViewById(R.id.elevation_progress);
        trainingDataLayout = view.findViewById(R.id.training_data_layout);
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
        // Loading restarts with every new view and holds back position updates until the next
        // onMapLoaded.
        isLoading = true;

        // A restored map fragment is reused; otherwise a new one is created and added as a child.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(Tags.MAP_FRAGMENT);
        if(mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
            getChildFragmentManager().beginTransaction().add(R.id.map_view_container, mapFragment, Tags.MAP_FRAGMENT).commit();
        }

        titleView = view.findViewById(R.id.map_title_view);

        // Saved values are only restored into fields here: onResume applies the edit mode and map
        // type, and onStart applies the debug line. The autocentre button does get its red
        // on-state background here.
        if(savedState != null) {
            isInEditMode = savedState.getBoolean(Keys.IS_IN_EDIT_MODE);
            mapTypeIndex = savedState.getInt(Keys.MAP_TYPE_INDEX);
            isAutoCenterEnabled = savedState.getBoolean(Keys.IS_AUTOCENTER_ENABLED);
            if(isAutoCenterEnabled) {
                autocenterButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
            }
            powerSentVisible = savedState.getBoolean(Keys.POWER_SENT_VISIBLE);
        }

        // un percorso registrato via GPS non si puo' modificare
        if(this.container != null && this.container.getMap() != null && this.container.getMap().isGpsRecorded()) {
            saveEditButton.setVisibility(View.INVISIBLE);
        }

        powerSentView = (TextView) view.findViewById(R.id.current_power_text_view);

        return view;
    }

    /**
     * Only in training mode, shows a warning when location is off and the current user's stored
     * parameters use a Bluetooth belt or a Bluetooth or BTLE trainer. The user id defaults to 0
     * when missing. No warning appears when no parameters are stored for that id.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!isInEditMode) {
            // legge l'utente corrente dalle preferenze
            Context context = getContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            long currentUserId = 0L;
            if(sharedPreferences != null) {
                currentUserId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            }
            ParametersHelper helper = ParametersHelper.getInstance(getActivity());
            Parameters parametersRecord = helper.getParameters(currentUserId);

            if(parametersRecord != null &&
                    (parametersRecord.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                    parametersRecord.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                    parametersRecord.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                    !Utils.getInstance(getContext()).isGpsEnabled())  {

                String messageString = getString(R.string.message_location_may_be_needed);
                DialogFragment f = HistoryDialogFactory.getInstance().newMessageDialogFragment(messageString);
                // Shown as a child fragment, tagged with its class name.
                f.show(getChildFragmentManager(), f.getClass().getName());
            }
        }
    }

    /**
     * State goes to StateFragment instead of outState; onCreateView reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle bundle = new Bundle();
        bundle.putBoolean(Keys.IS_IN_EDIT_MODE, isInEditMode);
        bundle.putInt(Keys.MAP_TYPE_INDEX, mapTypeIndex);
        bundle.putBoolean(Keys.IS_AUTOCENTER_ENABLED, isAutoCenterEnabled);
        bundle.putBoolean(Keys.POWER_SENT_VISIBLE, powerSentVisible);
        StateFragment.saveState(bundle, this);
    }

    /**
     * Runs once the map has loaded. It frames the camera on the route's bounding box with 100 px
     * of padding. If the controller has points, it redraws the route and elevation chart and hides
     * the cover. After 500 ms it ends loading and replays the controller's latest distance and
     * position, so the bike marker and chart cursor catch up.
     */
    @Override
    public void onMapLoaded() {
        //calcola bounds
        final LatLng[] bounds = determineBoundingRectangle();
        if(bounds != null) {
            final LatLngBounds boundingRect = new LatLngBounds.Builder()
                    .include(bounds[0]).include(bounds[1]).build();
            if(mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (isAdded()) {
                            CameraUpdate camUpd = CameraUpdateFactory.newLatLngBounds(boundingRect, 100);
                            googleMap.moveCamera(camUpd);
                            Logging.debug("onMapLoaded(): posizione iniziale");
                        }
                    }
                });
            }
        }

        // Without points, the cover and the progress overlay stay until a later updateMap call.
        List<RidePoint> points = null;
        if(container != null) {
            points = container.getPoints();
        }
        if(points != null && !points.isEmpty()) {
            updateMap(points);
            updateElevation(points);
            if(cover != null) {
                cover.setVisibility(View.GONE);
            }
            hideProgress();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                if(container != null) {
                    double lastDistance = container.getCurrentDistance();
                    LatLng lastPoint = container.getCurrentPosition();
                    onDistanceChanged(lastDistance, lastPoint);
                }
            }
        }, 500);
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Writes the dropped position back into the model. The start and end markers set the course
     * map's start or end coordinates. A waypoint marker updates the waypoint whose list position
     * equals its key. Each accepted change sends ROUTE_CHANGED. A marker that matches none of
     * these, or a key out of range, changes nothing.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if(container != null) {
            CourseMap courseMap = container.getMap();
            LatLng position = marker.getPosition();
            if(marker.equals(startMarker)) {
                courseMap.setStartLatitude(position.latitude);
                courseMap.setStartLongitude(position.longitude);
                Bundle e = MapController.Events.make(MapController.Events.ROUTE_CHANGED);
                container.handleEvent(e);
            }
            else if(marker.equals(endMarker)) {
                courseMap.setEndLatitude(position.latitude);
                courseMap.setEndLongitude(position.longitude);
                Bundle e = MapController.Events.make(MapController.Events.ROUTE_CHANGED);
                container.handleEvent(e);
            }
            else {
                //controlla se il marker e' un waypoint
                int index = getWaypointIndex(marker);
                if(index >= 0 && index < container.getWaypoints().size()) {
                    CourseMap.Waypoint waypoint = container.getWaypoints().get(index);
                    waypoint.setLatitude(position.latitude);
                    waypoint.setLongitude(position.longitude);
                    Bundle e = MapController.Events.make(MapController.Events.ROUTE_CHANGED);
                    container.handleEvent(e);
                }
            }
        }
    }

    /**
     * Vibrates for 250 ms when a drag begins.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);
    }

    /**
     * Outside edit mode, clicks fall through to the default behaviour. In edit mode, a waypoint
     * marker opens the delete dialog with its key, and the dialog reports back through
     * onWaypointDeleted. If the dialog fails to show, the error is printed and otherwise ignored.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if(!isInEditMode) {
            return false;
        }

        //controlla se è un waypoint
        final int waypointIndex = getWaypointIndex(marker);
        if(waypointIndex >= 0) {
            //mostra il dialog di cancellazione
            try {
                DialogFragment dialogFragment = MapDialogFactory.getInstance().newDeleteWaypointDialog(waypointIndex);
                dialogFragment.show(getChildFragmentManager(), Tags.DELETE_WAYPOINT_DIALOG);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        //Return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }

    /**
     * In edit mode, a long press appends a waypoint whose index equals the list size before
     * adding; for example, the fourth waypoint gets index 3, so index and list position agree. The
     * controller's list is changed in place and ROUTE_CHANGED is sent. This method draws no marker
     * itself.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if(!isInEditMode) {
            return;
        }

        if(container != null) {
            //aggiungi waypoint
            List<CourseMap.Waypoint> waypoints = container.getWaypoints();

            CourseMap.Waypoint waypoint = new CourseMap.Waypoint();
            waypoint.setLatitude(latLng.latitude);
            waypoint.setLongitude(latLng.longitude);
            waypoint.setIndex(waypoints.size());
            waypoints.add(waypoint);

            Bundle e = MapController.Events.make(MapController.Events.ROUTE_CHANGED);
            container.handleEvent(e);
        }
    }

    /**
     * Returns {north-east, south-west}, or null when there is no controller or course map. The box
     * starts from the course's start and end coordinates and grows to cover every ride point. For
     * example, start (45.0, 9.0), end (45.2, 9.1) and a point at (45.3, 8.9) give (45.3, 9.1) and
     * (45.0, 8.9). Longitudes are compared as plain numbers.
     */
    private LatLng[] determineBoundingRectangle() {

        if(container == null) {
            return null;
        }

        CourseMap map = container.getMap();
        if(map == null) {
            return null;
        }

        double minLat = Math.min(map.getStartLatitude(), map.getEndLatitude());
        double maxLat = Math.max(map.getStartLatitude(), map.getEndLatitude());
        double minLng = Math.min(map.getStartLongitude(), map.getEndLongitude());
        double maxLng = Math.max(map.getStartLongitude(), map.getEndLongitude());

        for(RidePoint point : container.getPoints()) {
            double lat = point.getLatitude();
            double lng = point.getLongitude();
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }

        LatLng [] result = new LatLng[2];
        result[0] = new LatLng(maxLat, maxLng);
        result[1] = new LatLng(minLat, minLng);

        return result;
    }

    /**
     * Draws the start, finish and waypoint markers onto the map that updateMap has just cleared.
     * Start and finish sit at the first and last ride points, not at the course map's stored start
     * and end. Each marker is added in its own try block, so if one fails the error is printed and
     * the rest are still drawn.
     */
    private void drawMarkers(GoogleMap googleMap) {
        if(container == null || container.getMap() == null) {
            return;
        }
        Logging.debug("drawMarkers(): disegno i marker");

        CourseMap courseMap = container.getMap();

        if(!isAdded())
            return;

        List<RidePoint> points = container.getPoints();
        LatLng startLatLng = null;
        LatLng endLatLng = null;
        if(points != null) {
            RidePoint first = points.isEmpty() ? null : points.get(0);
            if(first != null) {
                startLatLng = new LatLng(first.getLatitude(), first.getLongitude());
            }

            if(!points.isEmpty()) {
                RidePoint last = points.get(points.size() - 1);
                endLatLng = new LatLng(last.getLatitude(), last.getLongitude());
            }
        }

        try {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_a);
            MarkerOptions markerOptions = new MarkerOptions().position(startLatLng).icon(descriptor);
            if(googleMap != null) {
                startMarker = googleMap.addMarker(markerOptions);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_finish);
            MarkerOptions markerOptions = new MarkerOptions().position(endLatLng).icon(descriptor);
            if(googleMap != null) {
                endMarker = googleMap.addMarker(markerOptions);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Cleared first because the map clear has already removed the old markers. The keys come
        // from waypoint.getIndex().
        waypointMarkers.clear();
        for(final CourseMap.Waypoint waypoint : container.getWaypoints()) {
            try {
                LatLng position = new LatLng(waypoint.getLatitude(), waypoint.getLongitude());
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker);
                MarkerOptions markerOptions = new MarkerOptions().position(position).icon(descriptor);
                if(googleMap != null) {
                    Marker waypointMarker = googleMap.addMarker(markerOptions);
                    waypointMarkers.put(waypoint.getIndex(), waypointMarker);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Markers are created non-draggable by default, so this must be applied again after every
     * redraw while editing.
     */
    private void setMarkersDraggable(boolean draggable) {
        if(startMarker != null) {
            startMarker.setDraggable(draggable);
        }
        if(endMarker != null) {
            endMarker.setDraggable(draggable);
        }
        for(int i = 0; i < waypointMarkers.size(); ++i) {
            Marker waypointMarker = waypointMarkers.valueAt(i);
            if(waypointMarker != null) {
                waypointMarker.setDraggable(draggable);
            }
        }
    }

    /**
     * Draws the ride points as one red line in list order. Nothing is drawn once the fragment is
     * detached.
     */
    private void drawPolyline(List<RidePoint> points, GoogleMap googleMap) {
        PolylineOptions options = new PolylineOptions();
        options.color(Color.RED);
        for(RidePoint p : points) {
            LatLng c = new LatLng(p.getLatitude(), p.getLongitude());
            options.add(c);
        }
        if(isAdded()) {
            Logging.debug("drawPolyline(): disegno polyline");
            googleMap.addPolyline(options);
        }
    }

    /**
     * Searches the waypoint markers in order and stops at the first match. It returns that
     * marker's waypoint index, or -1 for the start, finish, bike or any other marker.
     */
    private int getWaypointIndex(Marker marker) {
        int result = -1;

        for(int i = 0; i < waypointMarkers.size() && result < 0; ++i) {
            int index = waypointMarkers.keyAt(i);
            Marker waypointMarker = waypointMarkers.get(index);
            if(waypointMarker.equals(marker)) {
                result = index;
            }
        }

        return result;
    }

    /**
     * Redraws the whole route from points while keeping the current view. It saves the camera
     * position, clears the map, redraws the markers and the line, then animates the camera back.
     * The clear also removes the bike marker, so its field is dropped and
     * updateCurrentPositionMarker creates a new one on the next position. If the cover is still
     * showing, it is hidden 100 ms later.
     */
    public void updateMap(final List<RidePoint> points) {
        if(cover != null && cover.getVisibility() != View.GONE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //se non l'ho ancora fatto lo faccio qui
                    if(cover != null) {
                        cover.setVisibility(View.GONE);
                    }
                    hideProgress();
                }
            }, 100);

        }

        Logging.debug("updateMap(): pulizia della mappa");
        if(mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (isAdded()) {
                        CameraPosition cameraPosition = googleMap.getCameraPosition();

                        googleMap.clear();

                        if (currentPositionMarker != null) {
                            currentPositionMarker.remove();
                            currentPositionMarker = null;
                        }

                        drawMarkers(googleMap);

                        //se MapTrainingFragment è in edit mode devo riabilitare il diritto di trascinare i marker
                        if (isInEditMode()) {
                            setMarkersDraggable(true);
                        }

                        drawPolyline(points, googleMap);

                        if (cameraPosition != null) {
                            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            googleMap.animateCamera(update);
                        }
                    }
                }
            });
        }
    }

    private void setCurrentPositionMarkerVisible(boolean b) {
        if(currentPositionMarker != null) {
            currentPositionMarker.setVisible(b);
        }
    }

    /**
     * Moves the camera only when auto-centre is on and no load is in progress; a null position
     * does nothing. newLatLng keeps the current zoom.
     */
    private void centerCurrentPosition(LatLng position) {
        if(position == null)
            return;

        if(isAutoCenterEnabled && !isLoading) {
            // Centra sulla posizione corrente
            final CameraUpdate update = CameraUpdateFactory.newLatLng(position);
            if(mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (isAdded()) {
                            Logging.debug("centerCurrentPosition(): centratura posizione corrente");
                            googleMap.animateCamera(update);
                        }
                    }
                });
            }
        }
    }

    /**
     * Slides the marker to destination over one second. Property.of finds getPosition and
     * setPosition on Marker by name, and latLngTypeEvaluator supplies the intermediate points.
     */
    private void animateMarker(Marker marker, LatLng destination) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(marker,
                Property.of(Marker.class, LatLng.class, "position"),
                latLngTypeEvaluator,
                destination);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
    }

    /**
     * Ignored while loading or when no position is known. An existing marker is animated to the
     * new position. Otherwise a marker is created at the position once the map is ready, so the
     * first fix appears without animation.
     */
    private void updateCurrentPositionMarker(final LatLng position) {
        if(isLoading)
            return;

        if(position == null)
            return;

        if(currentPositionMarker != null) {
            animateMarker(currentPositionMarker, position);
        }
        else {
            if(mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (isAdded()) {
                            MarkerOptions options = new MarkerOptions()
                                    .position(position)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.marker_bike));
                            currentPositionMarker = googleMap.addMarker(options);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignored in edit mode. currentDistance is in metres, and the chart cursor is placed at that
     * value divided by 1000, so 12500 m lands at 12.5.
     */
    public void onDistanceChanged(double currentDistance, LatLng currentPosition) {
        if(!isInEditMode) {
            updateCurrentPositionMarker(currentPosition);
            centerCurrentPosition(currentPosition);
            elevationChart.highlightDistance(currentDistance / 1000.0);
        }
    }

    /**
     * The save/edit button is removed from the layout while riding, so editing is unavailable.
     */
    public void onTrainingStarted() {
        saveEditButton.setVisibility(View.GONE);
        playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
        playPauseButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
        stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Brings back the edit button and the green play look, and hides the stop button.
     */
    public void onTrainingStopped() {
        saveEditButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        playPauseButton.setBackgroundResource(R.drawable.v2_round_button_green_bg);
        playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Only the play/pause look changes; the stop button stays visible, so a paused ride can still
     * be ended.
     */
    public void onTrainingPaused() {
        playPauseButton.setBackgroundResource(R.drawable.v2_round_button_green_bg);
        playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Dispatches taps by view id. Most buttons just forward an event to the controller when one is
     * attached. The same START_BUTTON_PRESSED event is sent whether the button shows play or
     * pause.
     */
    @Override
    public void onClick(View v) {
        Bundle msg;
        switch(v.getId()) {
            case R.id.back_button:
                if(container != null) {
                    msg = MapController.Events.make(MapController.Events.BACK);
                    container.handleEvent(msg);
                }
                break;
            case R.id.elevation_button:
                // Toggles the chart. The controller is told only when the chart becomes visible,
                // not when it is hidden.
                setElevationVisible(!isElevationVisible());
                if(isElevationVisible() && container != null) {
                    msg = MapController.Events.make(MapController.Events.ELEVATION_HAS_BEEN_SHOWN);
                    container.handleEvent(msg);
                }
                break;
            case R.id.autocenter_button:
                // Turning auto-centre on jumps straight to the bike marker when one exists.
                // Turning it off leaves the camera where it is.
                if(!isAutoCenterEnabled) {
                    isAutoCenterEnabled = true;
                    if(currentPositionMarker != null) {
                        LatLng currentPosition = currentPositionMarker.getPosition();
                        centerCurrentPosition(currentPosition);
                    }
                    autocenterButton.setBackgroundResource(R.drawable.v2_round_button_red_bg);
                }
                else {
                    isAutoCenterEnabled = false;
                    autocenterButton.setBackgroundResource(R.drawable.v2_round_button_bg);
                }
                break;
            case R.id.difficulty_coefficient_button:
                if(container != null) {
                    msg = MapController.Events.make(MapController.Events.SETTINGS_DIALOG_REQUESTED);
                    container.handleEvent(msg);
                }
                break;
            case R.id.map_type_button:
                if(mapFragment != null) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            if (isAdded()) {
                                // Cycles 0, 1, 2, 0 through MAP_TYPES. Loading is flagged for one
                                // second, which holds back marker and camera updates while the new
                                // style loads.
                                mapTypeIndex = (mapTypeIndex + 1) % MAP_TYPES.length;
                                isLoading = true;
                                googleMap.setMapType(MAP_TYPES[mapTypeIndex]);
                                Logging.debug("onClick(): cambiato tipo di mappa");

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isLoading = false;
                                    }
                                }, 1000);
                            }
                        }
                    });
                }
                break;
            case R.id.music_button:
                if(container != null) {
                    Bundle e = MapController.Events.make(MapController.Events.MUSIC_BUTTON_PRESSED);
                    container.handleEvent(e);
                }
                break;
            case R.id.play_pause_button:
                if(container != null) {
                    msg = MapController.Events.make(MapController.Events.START_BUTTON_PRESSED);
                    container.handleEvent(msg);
                }
                break;
            case R.id.stop_button:
                if(container != null) {
                    msg = MapController.Events.make(MapController.Events.STOP_BUTTON_PRESSED);
                    container.handleEvent(msg);
                }
                break;
            case R.id.help_button:
                if(container != null) {
                    msg = MapController.Events.make(MapController.Events.HELP_REQUESTED);
                    container.handleEvent(msg);
                }
                break;
            case R.id.expand_button:
                onExpandButtonPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Switches between the separate duration and heart-rate boxes and the combined duration/bpm
     * row, rotating the arrow by 180 degrees each way. isExpanded is not saved with the state.
     */
    private void onExpandButtonPressed() {
        if(isExpanded) {
            durationBpmLayout.setVisibility(View.GONE);
            durationContainer.setVisibility(View.VISIBLE);
            hrContainer.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(expandButton, "rotation", 180f, 0f).start();
            isExpanded = false;
        }
        else {
            durationBpmLayout.setVisibility(View.VISIBLE);
            durationContainer.setVisibility(View.GONE);
            hrContainer.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(expandButton, "rotation", 0f, 180f).start();
            isExpanded = true;
        }
    }

    /**
     * Called by the delete dialog with the waypoint key. When the key is in range, the waypoint at
     * that list position is removed. ROUTE_CHANGED is sent even when nothing was removed.
     */
    @Override
    public void onWaypointDeleted(final int index) {
        if(container != null) {
            if(index >= 0 && index < container.getWaypoints().size()) {
                container.getWaypoints().remove(index);
            }
            Bundle e = MapController.Events.make(MapController.Events.ROUTE_CHANGED);
            container.handleEvent(e);
        }
    }
}
