/*
 * Runs a GPS route-recording session. A headless collector fragment delivers location fixes to
 * onLocationReceived, which turns each fix into a point with a running distance and a km/h speed.
 * While recording, it stores the point under the current course map and passes it to the recording
 * screen. Child fragments report back through handleEvent, where a matcher routes start, stop,
 * save, cancel, back and help events to handlers that create, finish, update or delete the course
 * map and swap the content fragment. A ticker fragment supplies the elapsed seconds used for point
 * times and map duration. Session fields survive recreation in a StateFragment bundle, and leaving
 * with an unnamed map goes through a confirm-exit dialog that deletes it.
 */
package com.torritix.myetraining.v2.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Implements the callbacks of the GPS collector, ticker, drawer, exit dialog and challenge
 * notifications, so every child fragment reports back to this one activity instance.
 */
public class GpsControllerActivity extends FragmentActivity implements GpsController, GpsCollectorFragment.GpsCollectorCallbacks,
        TickerFragment.OnTickListener, NavigationDrawerFragment.NavigationDrawerCallbacks, TrainingDialogFactory.ConfirmExitCallbacks,
        ChallengeDialogFactory.ChallengeMessageCallbacks, ChallengeNotificationFragment.Callbacks
{

    /**
     * Builds the fragment tags in Tags and the state keys in Keys from this class, so they are
     * scoped to this screen.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsControllerActivity.class);
    /**
     * Name given to every back-stack entry pushed by changeContent and showHelp.
     */
    private static final String BACKSTACK = GpsControllerActivity.class.getName() + ".backstack";

    /**
     * Request code sent with the location and storage permission request made in onStart.
     */
    private static final int REQUEST_ID_PERMISSIONS = 1001;

    /**
     * Dispatches event bundles from handleEvent to the handlers registered in initalizeMatcher; it
     * has no handlers until onCreate calls that method.
     */
    private final EventController.Matcher matcher = new EventController.Matcher();

    private User user;
    /**
     * Drawer position picked while an unnamed map was pending; -1 means none, and onExitConfirmed
     * navigates only when it is set.
     */
    private int nextNavigationItemId = -1;
    // GPS
    private GpsCollectorFragment gpsCollector;
    /**
     * True from RECORDING_STARTED until a RECORDING_STOPPED that finds at least one sample; only
     * while it is true are fixes counted, averaged and written to the database.
     */
    private boolean isRecording;
    /**
     * Kept in the saved state so the permission request in onStart is made once per session, not
     * again after each recreation.
     */
    private boolean permissionsRequested;
    // UI
    private TickerFragment ticker;
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Latest count from onTick; stamped on each point as its time and stored as the map duration.
     */
    private int secondElapsed;
    // Points
    private CourseMap currentCourseMap;
    /**
     * firstPoint is the first fix taken while recording and shows that a sample exists; lastPoint
     * is the most recent fix of any kind and carries the running distance.
     */
    private CourseMap.Point firstPoint, lastPoint;
    /**
     * Sum of recorded speeds in km/h, paired with recordedSamples below; prepareForSave divides
     * them, so 54.0 over 3 samples gives an average of 18 km/h.
     */
    private double speedSum;
    private int recordedSamples;

    /**
     * Receives the local broadcast for updated enabled functions; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Aggiorno solo le funzionalità
            long userId = user != null ? user.getId() : 0;
            // Reloads the user so changed features take effect; with no user loaded it asks for ID
            // 0.
            user = UserHelper.getInstance(GpsControllerActivity.this).getUser(userId);
            // Looks the drawer up again by ID and refreshes it only if the fragment found really
            // is a NavigationDrawerFragment.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            if(f instanceof NavigationDrawerFragment)
                ((NavigationDrawerFragment)f).refreshItems();
        }
    };

    /**
     * Badge, license-expiry and challenge receivers, built in onCreate and registered or
     * unregistered in onResume and onPause.
     */
    private BadgeNotificationReceiver badgeReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private ChallengeNotificationReceiver challengeNotificationReceiver;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to both the collector and the drawer, which each decide whether the
        // request code belongs to them; both fields are assigned in onCreate.
        gpsCollector.onActivityResult(requestCode, resultCode, data);
        navigationDrawer.handleActivityResult(requestCode, resultCode, data);
    }

    private TransactionLogger logger = new TransactionLogger();

    @Override
    public void onBackPressed()
    {
        // An open help overlay is closed first and consumes the back press.
        if(isShowingHelp())
        {
            hideHelp();
            return;
        }

        try
        {
            FragmentManager fm = getSupportFragmentManager();
            // The first content fragment is added without a back-stack entry, so a count above one
            // means an extra screen can simply be popped. Going from recording to save leaves one
            // entry, which falls through to the unnamed-map check. That check shows the confirm
            // dialog only when a map exists without a name; otherwise the framework handles the
            // back press.
            if( fm.getBackStackEntryCount() > 1)
                fm.popBackStack();
            else
            {
                // Mostro il dialog se:
                //  - sono in fase di salvataggio della mappa
                //  - non ho salvato nessun punto GPS
                if(currentCourseMap != null &&
                    TextUtils.isEmpty(currentCourseMap.getName()))
                    showConfirmExitDialog();
                else
                    super.onBackPressed();
            }
        } catch (Exception e)
        {
        }

    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the app's chosen locale before any resources are read.
        newBase = LocaleHelper.onAttach(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Session fields saved by onSaveInstanceState through StateFragment; null on a fresh
        // start.
        Bundle state = StateFragment.getState(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // ID of the signed-in user from default preferences, or 0 when none is stored.
        long userId = prefs.getLong(Constants.SharedPreferences.USER_ID, 0 );

        Utils.getInstance(this).setOrientation(this);

        // The layout has to be set before the drawer fragment and the drawer layout can be found
        // by ID.
        setContentView(R.layout.v2_activity_gps_controller);

        user = UserHelper.getInstance(this).getUser(userId);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the drawer layout and to the content frame that changeContent fills.
        navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 6);

        // On recreation only the counters and points are restored and no content fragment is
        // added; a fresh start shows the recording screen.
        if(state != null)
        {
            lastPoint = state.getParcelable(Keys.LAST_POINT);
            firstPoint = state.getParcelable(Keys.FIRST_POINT);
            currentCourseMap = state.getParcelable(Keys.CURRENT_COURSE_MAP);
            nextNavigationItemId = state.getInt(Keys.NEXT_NAVIGATION_ITEM_ID);
            secondElapsed = state.getInt(Keys.SECONDS_ELAPSED);
            recordedSamples = state.getInt(Keys.RECORDED_SAMPLES);
            speedSum = state.getDouble(Keys.SPEED_SUM);
            isRecording = state.getBoolean(Keys.IS_RECORDING);
            permissionsRequested = state.getBoolean(Keys.PERMISSIONS_REQUESTED);
        }
        else
        {
            Parameters parameters = ParametersHelper.getInstance(this).getParameters(userId);
            // Falls back to kilometres when the user has no parameters row.
            int distanceUnits = parameters != null ? parameters.getDistanceUnits() : Constants.DistanceUnits.KILOMETERS;
            changeContent(GpsRecordingFragment.newInstance(distanceUnits));
        }

        // Handlers must be registered before any child fragment can send an event through
        // handleEvent.
        initalizeMatcher();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the collector already exists under its tag and is reused instead of
        // being added twice; the ticker below follows the same pattern.
        gpsCollector = (GpsCollectorFragment) fm.findFragmentByTag(Tags.GPS_COLLECTOR);
        if(gpsCollector == null)
        {
            gpsCollector = GpsCollectorFragment.newInstance();
            fm.beginTransaction()
                    .add(gpsCollector, Tags.GPS_COLLECTOR)
                    .commit();
        }

        ticker = (TickerFragment) fm.findFragmentByTag(Tags.TICKER);
        if(ticker == null)
        {
            ticker = TickerFragment.newInstance(1000);
            fm.beginTransaction()
                    .add(ticker, Tags.TICKER)
                    .commit();
        }

        // Built once here, but they only listen between onResume and onPause.
        badgeReceiver = new BadgeNotificationReceiver( this );
        licenseExpirationReceiver = new LicenseExpirationReceiver( this );
        challengeNotificationReceiver = new ChallengeNotificationReceiver( this );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes the activity whenever checkPermissionResults reports that the grants are not
        // sufficient.
        if( !Utils.getInstance( this ).checkPermissionResults( grantResults ) )
            finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The flag is set before asking, so the request happens at most once per session even if
        // the user leaves and returns.
        if(!permissionsRequested)
        {
            permissionsRequested = true;
            String[] permissions = new String[]
                    {
                            Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
                            Constants.Permissions.WRITE_EXTERNAL_STORAGE.qualifiedName(),
                            Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()
                    };

            // Skips the system dialog when all three permissions are already held; otherwise the
            // answer arrives in onRequestPermissionsResult.
            if( !Utils.getInstance( this ).hasPermissions( permissions ) )
                ActivityCompat.requestPermissions( this, permissions, REQUEST_ID_PERMISSIONS );
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the user when coming back from another screen; it is skipped when no user was
        // ever loaded.
        if (user != null) {
            long userID = user.getId();
            user = UserHelper.getInstance(this).getUser(userID);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        badgeReceiver.register();
        licenseExpirationReceiver.register();
        challengeNotificationReceiver.register();

        // Paired with the unregister in onPause, so the receiver only runs while this screen is in
        // front.
        LocalBroadcastManager.getInstance(this).registerReceiver(conconiEnabledReceiver,
                new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
    }

    @Override
    protected void onPause()
    {
        badgeReceiver.unregister();
        licenseExpirationReceiver.unregister();
        challengeNotificationReceiver.unregister();

        try {
            // A failure to unregister is printed, and super.onPause still runs afterwards.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conconiEnabledReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Session fields go into a separate bundle kept by StateFragment rather than into
        // outState; onCreate reads the same keys back.
        Bundle state = new Bundle();
        state.putParcelable(Keys.LAST_POINT, lastPoint);
        state.putParcelable(Keys.FIRST_POINT, firstPoint);
        state.putParcelable(Keys.CURRENT_COURSE_MAP, currentCourseMap);
        state.putInt(Keys.NEXT_NAVIGATION_ITEM_ID, nextNavigationItemId);
        state.putInt(Keys.SECONDS_ELAPSED, secondElapsed);
        state.putInt(Keys.RECORDED_SAMPLES, recordedSamples);
        state.putDouble(Keys.SPEED_SUM, speedSum);
        state.putBoolean(Keys.IS_RECORDING, isRecording);
        state.putBoolean(Keys.PERMISSIONS_REQUESTED, permissionsRequested);

        StateFragment.saveState(state, this);
    }

    /**
     * Puts f into the content frame under the CONTENT tag. The first call adds it without a
     * back-stack entry, and later calls replace and push an entry, so back returns to the previous
     * screen.
     */
    private void changeContent(Fragment f)
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag(Tags.CONTENT);
        FragmentTransaction ft = fm.beginTransaction();

        if(existing == null)
            ft.add(R.id.content_frame, f, Tags.CONTENT);
        else
            ft.replace(R.id.content_frame, f, Tags.CONTENT)
                    .addToBackStack(BACKSTACK);

        ft.commit();
    }

    /**
     * Registers one handler per GpsController event; add returns the matcher, so the registrations
     * chain.
     */
    private void initalizeMatcher()
    {
        // Recording started
        matcher.add(GpsController.Events.RECORDING_STARTED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        // The map row is created before recording starts, so every recorded point
                        // has a map ID to be stored under.
                        createCourseMap();
                        isRecording = true;
                        ticker.start();
                        // Keep screen on
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                })
                // Recording stopped
                .add(GpsController.Events.RECORDING_STOPPED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        // Stopping is acted on only once a recorded sample exists; before that the
                        // event is ignored, and recording and the ticker keep running. Because
                        // firstPoint is set only after recordedSamples is incremented,
                        // prepareForSave always divides by at least one.
                        if(firstPoint != null)
                        {
                            isRecording = false;
                            ticker.pause();
                            // Fills in endpoints, average speed, distance, duration and place
                            // names before the save screen receives the map.
                            prepareForSave();

                            // Fallo solamente se c'è almeno un campione
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Clears the recording screen's data before the save screen replaces
                            // it.
                            GpsRecordingFragment gps = getContent(GpsRecordingFragment.class);
                            if(gps != null)
                                gps.clearData();

                            // Reads the distance units again, so the save screen uses the same
                            // units as the recording screen.
                            Parameters parameters = ParametersHelper.getInstance(GpsControllerActivity.this).getParameters(user.getId());
                            int distanceUnits = parameters != null ? parameters.getDistanceUnits() : Constants.DistanceUnits.KILOMETERS;
                            // Replacing the recording screen pushes one back-stack entry, which
                            // onBackPressed relies on.
                            GpsSaveFragment saveFragment = GpsSaveFragment.newInstance(currentCourseMap, distanceUnits);
                            changeContent(saveFragment);
                        }
                    }
                })
                .add(GpsController.Events.BACK, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        // Goes through onBackPressed, so the help and unnamed-map checks still
                        // apply.
                        onBackPressed();
                    }
                })
                // Discard the current map and leave
                .add(GpsController.Events.SAVE_CANCELED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        deleteCourseMap();
                        // Calls the framework back handling directly, skipping the help and
                        // back-stack checks in this class's onBackPressed.
                        GpsControllerActivity.super.onBackPressed();
                    }
                })
                // Map saved
                .add(GpsController.Events.SAVE_CONFIRMED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        // Recupero la mappa aggiornata
                        currentCourseMap = params.getParcelable(GpsController.Keys.COURSE_MAP);
                        // The map returned by the save fragment replaces the activity's copy, gets
                        // a fresh modify date and overwrites the stored row; the activity then
                        // finishes.
                        CourseMapHelper mapHelper = CourseMapHelper.getInstance(GpsControllerActivity.this);
                        currentCourseMap.setModifyDate(new Date());
                        mapHelper.updateCourseMap(currentCourseMap);

                        // Ritorno in master screen
                        finish();
                    }
                })
                // Show help
                .add(GpsController.Events.HELP_REQUESTED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        // Help is added on top of the content with a back-stack entry, so either
                        // back or HELP_DISMISSED removes it.
                        Fragment fragment = HelpGpsFragment.newInstance();
                        showHelp(fragment);
                    }
                })
                // Hide help
                .add(GpsController.Events.HELP_DISMISSED, new EventController.Handler()
                {
                    @Override
                    public void handle(Bundle params)
                    {
                        hideHelp();
                    }
                });
    }

    private void log(String message)
    {
        Logging.debug(message);
    }

    /**
     * Creates a new map flagged as GPS-recorded and stores it under the current user, or under
     * user ID 0 when no user is loaded. The ID it then reports is the one onLocationReceived
     * attaches points to.
     */
    private void createCourseMap()
    {
        currentCourseMap = new CourseMap();
        currentCourseMap.setGpsRecorded(true);
        currentCourseMap.setCreationDate(new Date());
        long userId = user != null ? user.getId() : 0;
        CourseMapHelper mapHelper = CourseMapHelper.getInstance(this);
        mapHelper.createCourseMap(currentCourseMap, userId);

        log("Created course map with ID: " + currentCourseMap.getId());
    }

    private void prepareForSave()
    {
        // Called only after firstPoint is set, so lastPoint exists too. The distance is the
        // running total carried by lastPoint, in metres as Location.distanceBetween returns them.
        currentCourseMap.setStartLatitude(firstPoint.getLatitude());
        currentCourseMap.setStartLongitude(firstPoint.getLongitude());
        currentCourseMap.setEndLatitude(lastPoint.getLatitude());
        currentCourseMap.setEndLongitude(lastPoint.getLongitude());
        // Averages the recorded speeds in km/h; samples of 15, 18 and 21 sum to 54, and over 3
        // samples that gives 18.
        currentCourseMap.setAverageSpeed(speedSum / (double) recordedSamples);
        currentCourseMap.setDistance(lastPoint.getDistance());

        log("Total distance = " + lastPoint.getDistance());

        // Duration in whole seconds taken from the ticker.
        currentCourseMap.setDuration(secondElapsed);

        // A name stays null when no geocoder exists, when no address is found or when a lookup
        // throws IOException, and it is stored as null.
        String startName = null;
        String endName = null;

        try
        {
            if(!Geocoder.isPresent())
            {
                log("Geocoder is not present");
            }
            else
            {
                Geocoder geocoder = new Geocoder(this);
                List<Address> addresses;

                if(firstPoint != null)
                {
                    // Asks for at most one address per endpoint and keeps only its locality.
                    addresses = geocoder.getFromLocation(firstPoint.getLatitude(), firstPoint.getLongitude(), 1);
                    if(addresses.size() > 0)
                    {
                        Address address = addresses.get(0);
                        startName = address.getLocality();
                    }
                }

                if(lastPoint != null)
                {
                    addresses = geocoder.getFromLocation(lastPoint.getLatitude(), lastPoint.getLongitude(), 1);
                    if(addresses.size() > 0)
                    {
                        Address address = addresses.get(0);
                        endName = address.getLocality();
                    }
                }
            }
        } catch (IOException e)
        {
            // A name found before the failure is kept, because both names are assigned only after
            // the try block.
            log("Network unavailable or I/O exception on reverse geocoding (" + e.getMessage() + ")");
        }
        currentCourseMap.setStartName(startName);
        currentCourseMap.setEndName(endName);

        log("Durata: " + currentCourseMap.getDuration() +
            ", distanza: " + currentCourseMap.getDistance() +
            ", partenza: " + currentCourseMap.getStartName() +
            ", arrivo: " + currentCourseMap.getEndName());
    }

    /**
     * Removes the stored map and clears the field, so later back presses and drawer selections no
     * longer ask for confirmation.
     */
    private void deleteCourseMap()
    {
        if(currentCourseMap != null)
        {
            CourseMapHelper mapHelper = CourseMapHelper.getInstance(this);
            mapHelper.deleteCourseMap(currentCourseMap);

            log("Cancellata mappa con ID: " + currentCourseMap.getId());

            currentCourseMap = null;
        }
    }

    private void showConfirmExitDialog()
    {
        // The user's confirmation comes back through onExitConfirmed.
        DialogFragment dialog = TrainingDialogFactory.getInstance().newConfirmExitDialog();
        getSupportFragmentManager().beginTransaction()
                .add(dialog, Tags.CONFIRM_EXIT_DIALOG)
                .commit();
    }

    @Override
    public void handleEvent(Bundle params)
    {
        // Each event bundle from a child fragment goes to the handler registered for it in
        // initalizeMatcher.
        matcher.process(params);
    }

    @Override
    public StateFragment getState()
    {
        // Returns the same StateFragment that holds the activity's saved bundle.
        return StateFragment.get(this);
    }

    @Override
    public void onTrackingStarted()
    {
        // Forwards to the recording screen only when it is the current content.
        GpsRecordingFragment gpsRecording = getContent(GpsRecordingFragment.class);
        if(gpsRecording != null)
        {
            gpsRecording.onTrackingStarted();
        }
    }

    // TODO Mettere in Utils
    private <T extends Fragment> T getContent(Class<T> cls)
    {
        // Returns the content fragment only when it has the requested type and null otherwise, so
        // every caller must check before use.
        Fragment content = getSupportFragmentManager().findFragmentByTag(Tags.CONTENT);
        return cls.isInstance(content) ? cls.cast(content) : null;
    }

    @Override
    public void onLocationReceived(Location lastLocation)
    {
        log("Location received: " + lastLocation + " at " + lastLocation.getSpeed() + " m/s");
        // A fix at exactly the same coordinates as the previous one is dropped, with the speed
        // display reset, but only while the recording screen is showing. With any other content
        // the duplicate is processed like any other fix.
        if (lastPoint != null && lastPoint.getLatitude() == lastLocation.getLatitude() && lastPoint.getLongitude() == lastLocation.getLongitude())
        {
            GpsRecordingFragment gpsRecording = getContent(GpsRecordingFragment.class);
            if (gpsRecording != null)
            {
                gpsRecording.resetSpeed();
                return;
            }
        }

        // Location speed is in m/s, and multiplying by 3.6 gives km/h; for example, 5 m/s becomes
        // 18 km/h.
        double kmh = lastLocation.getSpeed() * 3.6;

        CourseMap.Point point = new CourseMap.Point();
        point.setElevation(lastLocation.getAltitude());
        point.setLatitude(lastLocation.getLatitude());
        point.setLongitude(lastLocation.getLongitude());
        point.setSpeed(kmh);
        // The point time is the ticker's elapsed seconds, not a clock time.
        point.setTime(secondElapsed);

        // Stays 0 for the very first fix of the session, which has no previous point.
        double distance = 0.0;

        // Calcolo la distanza solo se ho un punto precedente
        if (lastPoint != null)
        {
            // Adds the straight-line step to the previous total, so 120 m plus a 15.5 m step gives
            // 135.5 m. The total continues from lastPoint whether or not that fix was recorded.
            float[] result = new float[1];
            Location.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(),
                    point.getLatitude(), point.getLongitude(), result);
            distance = lastPoint.getDistance() + result[0];
            log("Calculated distance " + distance);
        }
        else
        {
            // L'ultimo punto diventera' il primo punto
            log("Skipping distance calculation");
        }

        point.setDistance(distance);

        // Salvo gli altri valori solo se sto registrando...
        if (isRecording)
        {
            // Only recorded samples count toward the average and are written to the database under
            // the current map ID.
            recordedSamples++;
            speedSum += kmh;

            if (currentCourseMap != null)
            {
                long courseMapId = currentCourseMap.getId();
                CourseMapHelper mapHelper = CourseMapHelper.getInstance(this);
                mapHelper.createCourseMapPoint(point, courseMapId);
            }

            // The first recorded sample becomes the start point and lets RECORDING_STOPPED
            // proceed.
            if (firstPoint == null)
            {
                firstPoint = point;
                log("First point received");
            }

            log("Sample saved, ID=" + point.getId());

            // The recording screen adds this point to its track, while updateCurrentPosition below
            // runs for every fix.
            GpsRecordingFragment gpsRecording = getContent(GpsRecordingFragment.class);
            if (gpsRecording != null)
                gpsRecording.onLocationReceived(point);
        }

        GpsRecordingFragment gpsRecording = getContent(GpsRecordingFragment.class);
        if(gpsRecording != null)
            gpsRecording.updateCurrentPosition(point);

        // Becomes the base for the next distance step and the next duplicate check.
        lastPoint = point;
    }

    @Override
    public List<CourseMap.Point> getCourseMapPoints()
    {
        // Uses map ID 0 when no map has been created yet.
        long id = currentCourseMap != null ? currentCourseMap.getId() : 0;
        return CourseMapHelper.getInstance(this).getAllCourseMapPoints(id);
    }

    @Override
    public boolean isTrackingPosition()
    {
        // Reports whether the collector is receiving location updates, which is separate from
        // isRecording.
        return gpsCollector.isTracking();
    }

    @Override
    public boolean isRecording()
    {
        return isRecording;
    }

    @Override
    public User getCurrentUser()
    {
        return user;
    }

    /**
     * Uses the same unnamed-map test as onBackPressed. A pending map keeps the position and shows
     * the confirm dialog; otherwise the drawer handles the item and this activity closes.
     */
    @Override
    public void onItemSelected(final int position)
    {
        // Se sono in fase di salvataggio della mappa, sono in fase di salvataggio ma se la mappa e' vuota
        // vuol dire che non ho fatto partire il GPS
        if(currentCourseMap != null &&
                TextUtils.isEmpty(currentCourseMap.getName()) )
        {
            nextNavigationItemId = position;
            showConfirmExitDialog();
        }
        else
        {
            navigationDrawer.handleItemSelection(position, this);
            finish();
        }
    }

    @Override
    public void onTick(int seconds)
    {
        // Stores the count for point times and duration, then shows it if the recording screen is
        // the current content.
        this.secondElapsed = seconds;
        GpsRecordingFragment gpsRecording = getContent(GpsRecordingFragment.class);
        if( gpsRecording != null )
            gpsRecording.onSecondsUpdated( seconds );
    }

    // ConfirmExitCallbacks

    @Override
    public void onExitConfirmed()
    {
        // Deleting first clears currentCourseMap, so the onBackPressed call at the end does not
        // show the dialog again.
        deleteCourseMap();

        // Navigates to the drawer item that opened the dialog; after a plain back press the value
        // is still -1 and nothing happens here.
        if(nextNavigationItemId != -1)
            navigationDrawer.handleItemSelection(nextNavigationItemId, this);

        onBackPressed();
    }

    private void showHelp(Fragment fragment)
    {
        // If the transaction throws, the exception is ignored and no help is shown.
        try {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, Tags.HELP)
                    .addToBackStack(BACKSTACK)
                    .commit();
        } catch (Exception e) {

        }

    }

    private void hideHelp()
    {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Pops the top back-stack entry, which is the help fragment when showHelp added one.
            if(fm.getBackStackEntryCount() >= 1)
            {
                fm.popBackStack();
            }
        } catch (Exception e) {

        }

    }

    private boolean isShowingHelp()
    {
        // Help counts as open while a fragment with the HELP tag is present in the manager.
        return getSupportFragmentManager().findFragmentByTag(Tags.HELP) != null;
    }

    @Override
    public void onGoToReceivedChallengesSelected() {

        // Opens the challenge screen on its received-challenges list and closes this activity.
        Intent intent = new Intent(this, ChallengeControllerActivity.class);
        intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
        startActivity(intent);
        finish();
    }


    /**
     * Tags used with findFragmentByTag for the headless fragments, the content, the exit dialog
     * and help.
     */
    private static class Tags
    {
        static final String GPS_COLLECTOR = KEY_CREATOR.tag("GSP_COLLECTOR");
        static final String CONTENT = KEY_CREATOR.tag("CONTENT");
        static final String TICKER = KEY_CREATOR.tag("TICKER");
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String HELP = KEY_CREATOR.tag("HELP");
    }

    /**
     * Keys of the bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static class Keys
    {
        static final String IS_RECORDING = KEY_CREATOR.key("IS_RECORDING");
        static final String LAST_POINT = KEY_CREATOR.key("LAST_POINT");
        static final String FIRST_POINT = KEY_CREATOR.key("FIRST_POINT");
        static final String CURRENT_COURSE_MAP = KEY_CREATOR.key("CURRENT_COURSE_MAP");
        static final String SECONDS_ELAPSED = KEY_CREATOR.key("SECONDS_ELAPSED");
        static final String NEXT_NAVIGATION_ITEM_ID = KEY_CREATOR.key("NEXT_NAVIGATION_ITEM_ID");
        static final String RECORDED_SAMPLES = KEY_CREATOR.key("RECORDED_SAMPLE");
        static final String SPEED_SUM = KEY_CREATOR.key("SPEED_SUM");
        static final String PERMISSIONS_REQUESTED = KEY_CREATOR.key("PERMISSIONS_REQUESTED");
    }

}
