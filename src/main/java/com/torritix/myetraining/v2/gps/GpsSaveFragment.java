/*
 * Shows a finished GPS course so the user can name and annotate it, then reports Save or Cancel to
 * the hosting activity as a controller event. newInstance packs the course and a distance-unit
 * setting into the arguments. onCreate takes the course from the arguments on first creation and
 * from saved state after that, and onStart fills the summary views from it. The embedded map
 * fragment is created once and found again by tag. When its map finishes loading, route points
 * fetched from the controller are drawn as a red polyline and the camera is fitted to them.
 */
package com.torritix.myetraining.v2.gps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GpsSaveFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMapLoadedCallback {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsSaveFragment.class);
    /**
     * Set only when the hosting context implements GpsController; otherwise it stays null, and
     * every event send checks for that.
     */
    private GpsController container;
    private CourseMap courseMap;
    private EditText titleInput;
    private EditText startNameInput;
    private EditText endNameInput;
    private EditText noteInput;
    private View cancelButton;
    private View saveButton;
    private TextView durationValueView;
    private TextView averageSpeedValueView;
    private TextView distanceValueView;
    private SupportMapFragment mapFragment;
    /**
     * Given the calendar's UTC zone in onStart, so a duration laid out as time past midnight
     * formats as elapsed time with no zone offset added.
     */
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * The course travels as a Parcelable argument. onStart compares distanceUnits with
     * Constants.DistanceUnits.MILES, and any other value shows speed and distance unconverted.
     */
    public static GpsSaveFragment newInstance(CourseMap courseMap, int distanceUnits) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.COURSE_MAP, courseMap);
        args.putInt(Arguments.DISTANCE_UNITS, distanceUnits);
        GpsSaveFragment fragment = new GpsSaveFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GpsController) {
            container = (GpsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority on re-creation because onSaveInstanceState stores the course
        // with the user's typed title, endpoints and note already copied in.
        if (savedInstanceState == null) {
            courseMap = getArguments().getParcelable(Arguments.COURSE_MAP);
        } else {
            courseMap = savedInstanceState.getParcelable(Keys.COURSE_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_gps_save, container, false);
        titleInput = v.findViewById(R.id.title_input);
        startNameInput = v.findViewById(R.id.from_input);
        endNameInput = v.findViewById(R.id.to_input);
        noteInput = v.findViewById(R.id.add_note_input);
        cancelButton = v.findViewById(R.id.cancel_button);
        saveButton = v.findViewById(R.id.save_button);
        durationValueView = v.findViewById(R.id.duration_value);
        averageSpeedValueView = v.findViewById(R.id.speed_value);
        distanceValueView = v.findViewById(R.id.distance_value);
        // Looks up the map by tag first, so a re-created view reuses the child fragment restored
        // by the child manager instead of adding a second map to the container.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(Tags.MAP_FRAGMENT);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_view_container, mapFragment, Tags.MAP_FRAGMENT)
                    .commit();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the load callback on every resume; the actual drawing happens in onMapLoaded.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapLoadedCallback(GpsSaveFragment.this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // With no course in the arguments or saved state, the summary views keep their layout
        // text.
        if (courseMap != null) {
            startNameInput.setText(courseMap.getStartName());
            endNameInput.setText(courseMap.getEndName());
            int distanceUnits = getArguments().getInt(Arguments.DISTANCE_UNITS);
            // Seconds above 59 are accepted because Calendar is lenient by default and rolls them
            // into minutes and hours. For example, a duration of 3725 formats as 01:02:05.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, (int) courseMap.getDuration());
            calendar.set(Calendar.MILLISECOND, 0);
            hourMinSecFormat.setTimeZone(calendar.getTimeZone());
            durationValueView.setText(hourMinSecFormat.format(calendar.getTime()));
            double averageSpeed = courseMap.getAverageSpeed();
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                averageSpeed = Converters.convertKilometersToMiles(averageSpeed);
            }
            averageSpeedValueView.setText(String.format(Locale.getDefault(), "%.1f", averageSpeed));
            // The raw distance is divided by 1000 before the optional miles conversion. For
            // example, 5000 shows as 5.0 when no conversion applies.
            double distance = courseMap.getDistance()/1000d;
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                distance = Converters.convertKilometersToMiles(distance);
            }
            distanceValueView.setText(String.format(Locale.getDefault(), "%.1f", distance));
        }
    }

    /**
     * Copies the four text fields into the course so unsaved edits survive re-creation. The course
     * goes both into outState and into a separate bundle handed to StateFragment.saveState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle freezingState = new Bundle();
        final String title = titleInput.getText().toString();
        final String fromName = startNameInput.getText().toString();
        final String toName = endNameInput.getText().toString();
        final String note = noteInput.getText().toString();
        if (courseMap != null) {
            courseMap.setName(title);
            courseMap.setStartName(fromName);
            courseMap.setEndName(toName);
            courseMap.setNotes(note);
            freezingState.putParcelable(Keys.COURSE_MAP, courseMap);
            outState.putParcelable(Keys.COURSE_MAP, courseMap);
        }
        StateFragment.saveState(freezingState, this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons reach this method through the listeners set in onStart.
        switch (view.getId()) {
            case R.id.cancel_button: {
                // A cancel carries no course, and it is dropped when no controller is attached.
                Bundle data = GpsController.Events.make(GpsController.Events.SAVE_CANCELED);
                if (container != null) {
                    container.handleEvent(data);
                }
                break;
            }
            case R.id.save_button: {
                onSaveButtonPressed();
                break;
            }
        }
    }

    /**
     * An empty title shows a toast naming the missing field and sends nothing; the start, end and
     * note fields may be left empty.
     */
    private void onSaveButtonPressed() {
        final String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), getString(R.string.message_missing_field, getString(R.string.title)), Toast.LENGTH_LONG).show();
            return;
        }
        final String fromName = startNameInput.getText().toString();
        final String toName = endNameInput.getText().toString();
        final String note = noteInput.getText().toString();
        courseMap.setName(title);
        courseMap.setStartName(fromName);
        courseMap.setEndName(toName);
        courseMap.setNotes(note);
        Bundle data = GpsController.Events.make(GpsController.Events.SAVE_CONFIRMED);
        // The edited course is returned with SAVE_CONFIRMED under the controller's own key.
        data.putParcelable(GpsController.Keys.COURSE_MAP, courseMap);
        if (container != null) {
            container.handleEvent(data);
        }
    }

    /**
     * isAdded is checked because this callback can arrive after the fragment is detached, and
     * getResources below would then throw.
     */
    @Override
    public void onMapLoaded() {
        if (container != null && isAdded()) {
            // The polyline comes from the controller's point list, not from courseMap.
            final List<CourseMap.Point> list = container.getCourseMapPoints();
            final PolylineOptions options = new PolylineOptions();
            options.color(Color.RED);
            options.width(getResources().getDimension(R.dimen.gps_map_polyline_width));
            // Each bound starts at an integer extreme far outside valid coordinates, so the first
            // point sets all four. A single-point course therefore gives zero-size bounds.
            double maxLatitude = Integer.MIN_VALUE;
            double minLatitude = Integer.MAX_VALUE;
            double maxLongitude = Integer.MIN_VALUE;
            double minLongitude = Integer.MAX_VALUE;
            for (CourseMap.Point p :list) {
                double lat = p.getLatitude();
                double lng = p.getLongitude();
                maxLatitude = Math.max(maxLatitude, lat);
                minLatitude = Math.min(minLatitude, lat);
                maxLongitude = Math.max(maxLongitude, lng);
                minLongitude = Math.min(minLongitude, lng);
                LatLng latLng = new LatLng(lat, lng);
                options.add(latLng);
            }
            // For an empty list no bounds are built, and the polyline is never added either,
            // because the map call sits inside this check.
            if (!list.isEmpty()) {
                LatLng northeast = new LatLng(maxLatitude, maxLongitude);
                LatLng southwest = new LatLng(minLatitude, minLongitude);
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                // Leaves 100 pixels of padding between the route and the map edges.
                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                try {
                    if (mapFragment != null) {
                        // Fetches the GoogleMap again to animate to the bounds and then draw the
                        // route.
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.animateCamera(update);
                                googleMap.addPolyline(options);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the saved-state key; Arguments holds the newInstance bundle keys and Tags holds the
     * child-fragment tag, all built by KEY_CREATOR for this class.
     */
    private static class Keys {
        public static final String COURSE_MAP = KEY_CREATOR.key("COURSE_MAP");
    }

    private static class Arguments {
        public static final String COURSE_MAP = KEY_CREATOR.argument("COURSE_MAP");
        public static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");

    }

    private static class Tags {
        public static final String MAP_FRAGMENT = KEY_CREATOR.tag("MAP_FRAGMENT");
    }
}
