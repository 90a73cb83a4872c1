package com.torritix.myetraining.v2.gps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v3.tips.TipManager;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UI for recording the course map.
 */
public class GpsRecordingFragment extends Fragment
    implements View.OnClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsRecordingFragment.class);

    /**
     * Fragment arguments.
     */
    private static class Arguments {

        static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");

    }

    private static class Tags {

        static final String MAP_FRAGMENT = KEY_CREATOR.tag("MAP_FRAGMENT");

    }

    /**
     * Keys used to store the {@link #lastPoint}, {@link #lastSpeed} and {@link #lastZoom} data.
     */
    private static class Keys {

        static final String LAST_SPEED = KEY_CREATOR.key("LAST_SPEED");
        static final String LAST_POINT = KEY_CREATOR.key("LAST_POINT");
        static final String LAST_ZOOM = KEY_CREATOR.key("LAST_ZOOM");

    }

    /**
     * The initial zoom used on Google map.
     */
    public static final int INITIAL_ZOOM = 15;

    /**
     * Creates a new instance.
     *
     * @param distanceUnit The preferred distance unit.
     *
     * @return A new instance.
     */
    public static GpsRecordingFragment newInstance (int distanceUnit) {

        Bundle arguments = new Bundle();
        arguments.putInt(Arguments.DISTANCE_UNITS, distanceUnit);

        GpsRecordingFragment fragment = new GpsRecordingFragment();
        fragment.setArguments(arguments);

        return fragment;

    }

    /**
     * Customizes the timer. It's always showing exactly {@link #calendar}'s time.
     */
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * The calendar used to provide time values to {@link #timeValueView}.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Indicates whether the location is currently being tracked.
     */
    private TextView trackingIndicator;

    /**
     * Recording duration.
     */
    private TextView timeValueView;

    /**
     * Speed value.
     */
    private TextView speedValueView;

    /**
     * Distance value.
     */
    private TextView distanceValueView;

    /**
     * Speed unit label.
     */
    private TextView speedUnitLabel;

    /**
     * Distance unit label.
     */
    private TextView distanceUnitLabel;

    /**
     * Starts or stops the recording.
     */
    private TextView startButton;

    /**
     * Navigates to the previous screen.
     */
    private View backButton;

    /**
     * Displays recorded path on Google map.
     */
    private SupportMapFragment mapFragment;

    /**
     * Hides the maps and handles map loading errors.
     */
    private View cover;

    /**
     * Shown on the cover while the map is loading.
     */
    private View coverProgress;

    /**
     * Displays error messages.
     */
    private TextView coverMessageView;

    /**
     * Shows help.
     */
    private View helpButton;

    /**
     * Renders one of the outputs of the gps recording process.
     */
    private Polyline polyline;

    /**
     * True if the map loading was completed successfully. We must handle camera updates only after
     * loading is done.
     */
    private boolean mapLoaded;

    /**
     * GPS point last received from the {@link #container}. If the container has no data it provides
     * null hence this field may be null as well.
     */
    private CourseMap.Point lastPoint;

    /**
     * The last received speed.
     */
    private double lastSpeed;

    /**
     * Google map's camera zoom set immediately after the user has fully zoomed in or out.
     * New position marker is centered with that zoom.
     */
    private float lastZoom = INITIAL_ZOOM;

    /**
     * Set only when the activity implements GpsController; every use checks it for null.
     */
    private GpsController container;

    private Marker currentPositionMarker;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // State is restored from StateFragment, not from savedInstanceState. onSaveInstanceState
        // writes the same three keys.
        Bundle state = StateFragment.getState(this);

        if (state != null) {
            lastPoint = state.getParcelable(Keys.LAST_POINT);
            lastSpeed = state.getDouble(Keys.LAST_SPEED);
            // Bundle returns 0 for a missing float key, which would replace INITIAL_ZOOM with zoom
            // 0.
            lastZoom = state.getFloat(Keys.LAST_ZOOM);
        }

        View view = inflater.inflate(R.layout.v2_fragment_gps_recording, container, false);

        trackingIndicator = view.findViewById(R.id.gps_tracking_label);
        timeValueView = view.findViewById(R.id.duration_value);
        speedValueView = view.findViewById(R.id.speed_value);
        distanceValueView = view.findViewById(R.id.distance_value);
        speedUnitLabel = view.findViewById(R.id.speed_unit);
        distanceUnitLabel = view.findViewById(R.id.distance_unit);
        backButton = view.findViewById(R.id.back_button);
        startButton = view.findViewById(R.id.start_stop_button);
        cover = view.findViewById(R.id.grey_cover);
        coverProgress = view.findViewById(R.id.cover_progress);
        coverMessageView = view.findViewById(R.id.cover_message);
        helpButton = view.findViewById(R.id.help_button);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(Tags.MAP_FRAGMENT);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
            getChildFragmentManager()
                .beginTransaction()
                .add(R.id.map_view_container, mapFragment, Tags.MAP_FRAGMENT)
                .commit();
        }

        return view;

    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        if (context instanceof GpsController) this.container = (GpsController) context;
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show tips
        TipManager.getInstance().showTipWithIndex(9, getActivity());

    }

    @Override
    public void onStart () {
        super.onStart();

        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Restores the "End" look when recording already runs, for example after the view is
        // re-created.
        if (container != null && container.isRecording()) {
            startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            startButton.setText(R.string.button_end);
        }

        // Set distance units
        //noinspection ResourceType
        if (getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES) {
            speedUnitLabel.setText(getString(R.string.unit_miles_h));
            distanceUnitLabel.setText(getString(R.string.unit_miles));
        }

        // Restores the last speed and distance. Nothing is shown while no point has been received.
        if (lastPoint != null) {
            updateSpeed(lastSpeed);
            updateDistance(lastPoint.getDistance());
        }

    }

    @Override
    public void onResume () {
        super.onResume();

        // Show an error message if Google Maps aren't available
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Only SUCCESS and SERVICE_MISSING are handled. Other codes leave the cover with its
        // progress indicator visible.
        int availability = api.isGooglePlayServicesAvailable(getContext());

        switch (availability) {

            case ConnectionResult.SUCCESS:

                // Listeners are set again on every resume; each call replaces the previous one.
                mapFragment.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady (GoogleMap googleMap) {
                        googleMap.setOnMapLoadedCallback(GpsRecordingFragment.this);
                        googleMap.setOnCameraChangeListener(GpsRecordingFragment.this);

                        // If tracking position show the tracking indicator
                        if (container != null && container.isTrackingPosition()) {
                            highlightTrackingIndicator();
                        }

                    }
                });

                break;

            case ConnectionResult.SERVICE_MISSING:

                coverMessageView.setText(R.string.message_gps_unavailable_or_outdated);
                coverProgress.setVisibility(View.GONE);
                coverMessageView.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();
        state.putDouble(Keys.LAST_SPEED, lastSpeed);
        state.putParcelable(Keys.LAST_POINT, lastPoint);
        state.putFloat(Keys.LAST_ZOOM, lastZoom);

        StateFragment.saveState(state, this);

    }

    @Override
    public void onClick (View v) {

        switch (v.getId()) {

            case R.id.start_stop_button: onStartStopButtonPressed(); break;

            case R.id.back_button:

                Bundle input = GpsController.Events.make(GpsController.Events.BACK);
                if (container != null) container.handleEvent(input);

                break;

            case R.id.help_button:

                if (container != null) {
                    Bundle data = GpsController.Events.make(GpsController.Events.HELP_REQUESTED);
                    container.handleEvent(data);
                }
                break;

        }

    }

    @Override
    public void onMapLoaded () {
        Logging.debug("Map loaded");
        // Gates updateCurrentPosition; positions sent earlier are ignored.
        mapLoaded = true;
        cover.setVisibility(View.GONE);
        // The polyline and position depend on the container's points, so nothing is drawn without
        // it.
        if (container != null) {
            initializePolyline();
            updateCurrentPosition(lastPoint);
        }
    }

    @Override
    public void onCameraChange (CameraPosition cameraPosition) {
        // Records every camera change, including the user's own zooming, so the next first marker
        // reuses that zoom.
        lastZoom = cameraPosition.zoom;
    }

    /**
     * Make the gps tracking indicator green.
     */
    private void highlightTrackingIndicator () {

        // getResources() throws when the fragment is not attached, and this can be reached from
        // map callbacks.
        if (isAdded()) {
            // Highlight the tracking indicator
            trackingIndicator.setTextColor(ResourcesCompat.getColor(
                getResources(),
                R.color.gps_tracking_enabled_green,
                null
            ));
        }

    }

    /**
     * Called every time new data arrives.
     *
     * @param secondsElapsed Number of seconds elapsed since the data collection has started.
     */
    public void onSecondsUpdated (int secondsElapsed) {
        // Calendar is lenient, so seconds overflow into minutes and hours. For example, 3725 shows
        // "01:02:05". Values of 86400 and above wrap past midnight, so 90000 shows "01:00:00".
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, secondsElapsed);
        calendar.set(Calendar.MILLISECOND, 0);

        hourMinSecFormat.setTimeZone(calendar.getTimeZone());
        timeValueView.setText(hourMinSecFormat.format(calendar.getTime()));
    }

    public void onTrackingStarted () {
        highlightTrackingIndicator();
    }

    /**
     * Clears all data.
     */
    public void clearData () {

        // Clear displayed data
        distanceValueView.setText(R.string.no_value);
        timeValueView.setText(R.string.no_value_time);
        speedValueView.setText(R.string.no_value);

    }

    /**
     * Updates the distance and speed displayed.
     * Adds a new point to the polyline drawn on the {@link #mapFragment}.
     *
     * @param point The course map point.
     */
    public void onLocationReceived (final CourseMap.Point point) {

        // Points arriving before the polyline exists are dropped, and lastPoint and lastSpeed are
        // not updated for them.
        if (polyline == null) {
            Logging.warning("Polyline uninitialized");
            return;
        }

        // Add new location's point to the previous ones
        List<LatLng> points = polyline.getPoints();
        points.add(new LatLng(point.getLatitude(), point.getLongitude()));
        polyline.setPoints(points);
        updateSpeed(point.getSpeed());
        updateDistance(point.getDistance());

        // Kept for saving state and for centring the map after reload.
        lastSpeed = point.getSpeed();
        lastPoint = point;
    }

    public void updateCurrentPosition (final CourseMap.Point currentPoint) {
        // Null points and calls before onMapLoaded are ignored, so an early position is shown only
        // through lastPoint in onMapLoaded.
        if (currentPoint == null || !mapLoaded) return;

        // Hide the cover with delay.
        if (cover.getVisibility() != View.GONE)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run () {
                    // Runs 100 ms later on the thread calling updateCurrentPosition.
                    cover.setVisibility(View.GONE);
                }
            }, 100);

        if (mapFragment != null) {

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady (GoogleMap googleMap) {

                    // The map callback can arrive after the fragment has been removed, when view
                    // fields and resources are no longer usable.
                    if (!isAdded()) return;
                    LatLng nextPoint = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());

                    // Mark the current point; only the first marker also sets the zoom
                    boolean animate = true;
                    // Only the first marker animates to lastZoom. Later positions just pan, so the
                    // user's current zoom is kept.
                    if (currentPositionMarker != null) {
                        currentPositionMarker.remove();
                        animate = false;
                    }
                    try {
                        BitmapDescriptor icon =
                            BitmapDescriptorFactory.fromResource(R.drawable.v2_gps_start_marker);
                        MarkerOptions options = new MarkerOptions()
                            .draggable(false)
                            .icon(icon)
                            .position(nextPoint);
                        currentPositionMarker = googleMap.addMarker(options);
                    } catch (Exception e) { e.printStackTrace(); }

                    // Move the map to the new location's position
                    CameraUpdate update;
                    if (animate) {
                        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                        cameraBuilder.target(nextPoint);
                        cameraBuilder.zoom(lastZoom);

                        update = CameraUpdateFactory.newCameraPosition(cameraBuilder.build());
                    }
                    else
                        update = CameraUpdateFactory.newLatLng(nextPoint);

                    // animateCamera is used for both cases; only the target zoom differs.
                    googleMap.animateCamera(update);

                }
            });

        }

    }

    /**
     * Reset the speed before the recording starts.
     */
    public void resetSpeed () {
        updateSpeed(0.0);
    }

    /**
     * Updates and renders the speed value.
     */
    private void updateSpeed (double speed) {
        //noinspection ResourceType
        if (getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES)
            speed = Converters.convertKilometersToMiles(speed);

        // Speed is treated as km/h, since MILES converts it with convertKilometersToMiles. Shown
        // with one decimal and locale separators, so 12.34 becomes "12.3" or "12,3".
        speedValueView.setText(String.format(Locale.getDefault(), "%.1f", speed));
    }

    /**
     * Updates and renders the distance value.
     */
    private void updateDistance (double distance) {

        // Distance arrives in metres and is shown in kilometres or miles with one decimal. For
        // example, 2500 shows "2.5" km.
        distance /= 1000;

        //noinspection ResourceType
        if (getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES)
            distance = Converters.convertKilometersToMiles(distance);

        distanceValueView.setText(String.format(Locale.getDefault(), "%.1f", distance));
    }

    /**
     * Draws a red polyline that represents course map path.
     */
    private void initializePolyline () {

        if (!isAdded()) return;

        // container is non-null here because onMapLoaded, the only caller, checks it first.
        List<CourseMap.Point> list = container.getCourseMapPoints();
        final PolylineOptions options = new PolylineOptions();
        options.color(Color.RED).width(getResources().getDimension(R.dimen.gps_map_polyline_width));
        for (CourseMap.Point point : list) options.add(new LatLng(point.getLatitude(), point.getLongitude()));

        // The polyline is assigned asynchronously. Until then, onLocationReceived discards points.
        if (mapFragment != null) mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady (GoogleMap googleMap) {
                polyline = googleMap.addPolyline(options);
            }
        });

    }

    /**
     * Called every time the User pressed the Start/Stop recording button.
     */
    private void onStartStopButtonPressed () {

        // Ignore button pushes when there is no container
        if (container == null) return;

        // Start color
        if (!container.isRecording()) {

            startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
            startButton.setText(R.string.button_end);

            // Notify about the click
            Bundle input = GpsController.Events.make(GpsController.Events.RECORDING_STARTED);
            container.handleEvent(input);

            // Clears the previous run so that view re-creation does not restore its speed or
            // point.
            updateSpeed(0);
            lastSpeed = 0.0;
            lastPoint = null;

        }
        // Stop color
        else {

            // Notify about the click
            Bundle input = GpsController.Events.make(GpsController.Events.RECORDING_STOPPED);
            container.handleEvent(input);

        }

    }

}
