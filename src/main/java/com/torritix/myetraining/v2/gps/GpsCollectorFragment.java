/*
 * A retained, view-less fragment connects a Google API client, checks the device location settings
 * and drives a bound GpsCollectorService that makes the actual location requests. The service
 * sends locations back as local broadcasts, and this fragment passes them to the host activity
 * through GpsCollectorCallbacks. onActivityCreated builds the client and request, connects and
 * binds. onConnected runs the settings check, which either starts updates or opens the system
 * dialog whose answer returns through onActivityResult. Binding and connecting finish
 * asynchronously, so hasRequestedLocationUpdates records a start made before the binder arrived
 * and onServiceConnected replays it. Failures are posted to ErrorHandler, which shows a toast
 * while an activity is attached.
 */
package com.torritix.myetraining.v2.gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.service.GpsCollectorService;
import com.torritix.myetraining.utils.Logging;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;

/**
 * A fragment that handles google location services setup and communication.
 * It's a non UI element and doesn't have a view.
 */
public class GpsCollectorFragment extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Receives location updates delivered from the {@link #gpsCollectorService}.
     */
    public interface GpsCollectorCallbacks {

        /**
         * Called once for each location broadcast; the location is null if the broadcast carried
         * no location extra.
         */
        void onLocationReceived (Location location);

        /**
         * Called from startLocationUpdates even while the service is not yet bound; it is skipped
         * only when requesting updates throws a SecurityException.
         */
        void onTrackingStarted ();

    }

    /**
     * The interval [ms] for active location updates.
     */
    private static final int INTERVAL = 1000;

    /**
     * The minimum displacement [m] between location updates.
     */
    private static final int MIN_DISPLACEMENT_FILTER = 1;

    /**
     * The fastest update rate [ms];
     */
    private static final int FASTEST_INTERVAL = 1000;

    /**
     * Request id for enabling the location providers.
     */
    public static final int REQUEST_ID_ENABLE_LOCATION_PROVIDERS = 1001;

    /**
     * Creates a new instance.
     *
     * @return A new instance.
     */
    public static GpsCollectorFragment newInstance () {
        return new GpsCollectorFragment();
    }

    /**
     * Handles google api connection statuses.
     */
    private GoogleApiClient apiClient;

    /**
     * Describes the desired location requirements.
     */
    private LocationRequest locationRequest;

    /**
     * True if {@link #startLocationUpdates()} was called.
     */
    private boolean hasRequestedLocationUpdates;

    /**
     * The binder between this fragment and {@link GpsCollectorService}.
     */
    private GpsCollectorService.Binder gpsCollectorService;

    /**
     * Connection to the {@link GpsCollectorService}. Keeps {@link #gpsCollectorService} up to date.
     */
    private final ServiceConnection gpsCollectorServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {

            // A binder of any other type is ignored, so gpsCollectorService stays null and no
            // request is made.
            if (binder instanceof GpsCollectorService.Binder) {
                gpsCollectorService = (GpsCollectorService.Binder) binder;
                // Updates requested before the binding completed are requested now.
                if (hasRequestedLocationUpdates) {
                    try {
                        // Replays a start that happened before binding completed. The flag stays
                        // true if this throws.
                        gpsCollectorService.requestLocationUpdates(apiClient, locationRequest);
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // hasRequestedLocationUpdates is kept, so a later reconnect through onServiceConnected
            // requests updates again.
            gpsCollectorService = null;
        }
    };

    /**
     * True if the fragment initialized its state, including subscribing to location updates.
     */
    private boolean initialized;

    /**
     * Provides location updates handled via {@link #callbacks}.
     */
    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            Location location = intent.getParcelableExtra(GpsCollectorService.EXTRA_LOCATION);
            // The receiver is registered with LocalBroadcastManager, so this runs on the main
            // thread.
            onLocationChanged(location);
        }
    };

    /**
     * Outside receiver of the location updates.
     */
    private GpsCollectorCallbacks callbacks;

    /**
     * Handles error messages.
     */
    private Handler errorHandler;

    /**
     * Reports that a start was requested, not that fixes are arriving. This class never clears the
     * flag, so it stays true after stopLocationUpdates.
     */
    public boolean isTracking () {
        return hasRequestedLocationUpdates;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        // User was asked to enable the location providers
        if (requestCode == REQUEST_ID_ENABLE_LOCATION_PROVIDERS) {

            // Don't ask again immediately, we need some intermediate time for the provider to update
            if (resultCode == Activity.RESULT_OK) {
                Logging.verbose("User confirmed GPS usage");
                // Calls startLocationUpdates directly instead of running the settings check again.
                // It is posted to the main looper, so it runs on the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        startLocationUpdates();
                    }
                },750);
            }
            // User rejected GPS usage
            else if (resultCode == Activity.RESULT_CANCELED)
                errorHandler.obtainMessage(ErrorHandler.WHAT_USER_CANCELED).sendToTarget();
            // Ignore other result codes
            return;

        }

        // Ignore everything else
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // A host that does not implement GpsCollectorCallbacks leaves callbacks null, and
        // locations and tracking-started notices are then dropped.
        if (context instanceof GpsCollectorCallbacks) callbacks = (GpsCollectorCallbacks) context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes without onCreate or onDestroy, so
        // the receiver, the binding and the initialized flag carry over to the new activity.
        setRetainInstance(true);
        // The no-argument Handler constructor binds to the looper of the calling thread, here the
        // main thread, so toasts are shown on the UI thread.
        errorHandler = new ErrorHandler(this);
        Context context = getContext();
        // With a null context the receiver is not registered; onDestroy likewise only unregisters
        // when a context is present.
        if (context != null)
            LocalBroadcastManager.getInstance(context).registerReceiver(
                locationUpdateReceiver,
                new IntentFilter(GpsCollectorService.ACTION_LOCATION_UPDATE)
            );
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs again for each new host activity, so this guard keeps a retained
        // instance from building a second client or binding twice.
        if (!initialized) {
            initialized = true;

            // The client and the request must exist before connect(), because onConnected reads
            // both through ensureGpsProviders.
            initializeApiClient();
            initializeLocationRequest();
            apiClient.connect();
            Context context = getContext();
            // BIND_AUTO_CREATE creates the service if needed. The separate startService call in
            // startLocationUpdates keeps it running apart from this binding.
            if (context != null)
                context.bindService(
                    new Intent(context, GpsCollectorService.class),
                    gpsCollectorServiceConn,
                    Context.BIND_AUTO_CREATE
                );
        }

    }

    @Override
    public void onDestroy () {
        // Cleared so that a new instance of the same object would initialize again in
        // onActivityCreated.
        initialized = false;

        // Runs while the binder and client are still available, because removeLocationUpdates
        // needs both. Its exceptions are swallowed so the remaining teardown still runs.
        try { stopLocationUpdates(); } catch (Exception e) { }
        if (apiClient != null) apiClient.disconnect();

        Context context = getContext();
        if (context != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection was never
                // bound, for example because the context was null in onActivityCreated.
                context.unbindService(gpsCollectorServiceConn);
            } catch (Throwable t) { t.printStackTrace(); }
            // Stops the service after unbinding; it was started by startLocationUpdates and would
            // otherwise keep running.
            context.stopService(new Intent(context, GpsCollectorService.class));
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationUpdateReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onDetach () {
        callbacks = null;
        super.onDetach();
    }

    /**
     * Starts receiving location updates.
     */
    private void startLocationUpdates () {

        Logging.verbose("Registered for location updates");
        // Set before the binder check so that onServiceConnected can replay the request if the
        // service is not bound yet.
        hasRequestedLocationUpdates = true;

        Context context = getContext();
        // Starting the service, not only binding to it, lets it keep running regardless of the
        // binding.
        if (context != null)
            context.startService(new Intent(context, GpsCollectorService.class));

        try {
            // A null binder defers the request to onServiceConnected.
            if (gpsCollectorService != null) {
                gpsCollectorService.requestLocationUpdates(apiClient, locationRequest);
            }
            if (callbacks != null) {
                callbacks.onTrackingStarted();
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }

    }

    /**
     * Stops reception of the location updates.
     */
    private void stopLocationUpdates () {

        Logging.verbose("Unregistered for location updates");

        // With no binder, nothing is removed here.
        if (gpsCollectorService != null) {
            gpsCollectorService.removeLocationUpdates(apiClient);
        }

    }

    /**
     * Creates the Google API client.
     */
    private void initializeApiClient () {
        // The application context keeps the client from holding the activity. getActivity() must
        // be non-null, which holds when this is called from onActivityCreated.
        apiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
        Logging.verbose("Google API client initialized");
    }

    /**
     * Initializes the location request.
     */
    private void initializeLocationRequest () {
        // With these values updates arrive at most once every 1000 ms and only after the device
        // moves at least 1 m, at high-accuracy priority.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(MIN_DISPLACEMENT_FILTER);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected (Bundle connectionHint) {
        // Each successful connection runs the settings check again before any updates start.
        ensureGpsProviders();
    }

    @Override
    public void onConnectionSuspended (int cause) {
        // Nothing
    }

    /**
     * Checks if the GPS location providers are enabled. GPS providers should be enabled before
     * actually starting listening to location updates. Show a dialog that allows the user to switch
     * on the providers from the app.
     */
    private void ensureGpsProviders () {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest);

        // The check uses the same high-accuracy request that is later passed to the service, so it
        // tests exactly what will be requested.
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
            .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult (@NonNull LocationSettingsResult result) {

                    Status status = result.getStatus();

                    switch (status.getStatusCode()) {

                        // Location providers successfully initialized
                        case LocationSettingsStatusCodes.SUCCESS:
                            Logging.verbose("Location provider successfully initialized");
                            startLocationUpdates();
                            break;

                        // Location providers are not enabled - show system dialog
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                            try {
                                // The answer is delivered to the activity's onActivityResult with
                                // REQUEST_ID_ENABLE_LOCATION_PROVIDERS; this fragment's
                                // onActivityResult only sees it if the activity forwards it. A
                                // null activity or a failed launch lands in the catch.
                                status.startResolutionForResult(
                                    getActivity(),
                                    REQUEST_ID_ENABLE_LOCATION_PROVIDERS
                                );
                            } catch (Exception e) {
                                errorHandler
                                    .obtainMessage(ErrorHandler.WHAT_UNABLE_TO_RESOLVE)
                                    .sendToTarget();
                            }

                            break;

                        // Unexpected result
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Message that this error is not recoverable
                        default:
                            // SETTINGS_CHANGE_UNAVAILABLE falls through to here together with any
                            // other unknown status code.
                            errorHandler
                                .obtainMessage(ErrorHandler.WHAT_UNABLE_TO_RESOLVE)
                                .sendToTarget();
                    }

                }
            });

    }

    @Override
    public void onConnectionFailed (@NonNull ConnectionResult connectionResult) {
        // Only a toast is shown; the client is not reconnected here.
        errorHandler.obtainMessage(ErrorHandler.WHAT_PLAY_SERVICES_UNAVAILABLE)
            .sendToTarget();
    }

    /**
     * Callback for location updates. Handles delivery to the outside receiver.
     *
     * @param location The location.
     */
    private void onLocationChanged (Location location) {
        // A location that arrives while the fragment is detached is dropped.
        if (callbacks != null) callbacks.onLocationReceived(location);
    }

    /**
     * Displays error messages.
     */
    private static class ErrorHandler extends Handler {

        /**
         * These are message "what" codes, each mapped to one toast text in handleMessage.
         */
        static final int WHAT_PLAY_SERVICES_UNAVAILABLE = 0;
        static final int WHAT_USER_CANCELED = 1;
        static final int WHAT_UNABLE_TO_RESOLVE = 2;

        /**
         * The weak reference keeps queued messages from holding the fragment alive after it is
         * destroyed.
         */
        private final WeakReference<GpsCollectorFragment> reference;

        ErrorHandler (GpsCollectorFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage (Message msg) {

            // A message is dropped if the fragment was collected or has no activity at that
            // moment.
            if (reference.get() == null || reference.get().getActivity() == null) return;
            final FragmentActivity activity = reference.get().getActivity();

            // Unknown codes show nothing.
            switch (msg.what) {

                case WHAT_PLAY_SERVICES_UNAVAILABLE:
                    Toast.makeText(
                        activity,
                        R.string.message_play_services_unavailable,
                        Toast.LENGTH_LONG)
                        .show();
                    break;

                case WHAT_USER_CANCELED:
                    Toast.makeText(
                        activity,
                        R.string.message_location_unauthorized,
                        Toast.LENGTH_SHORT)
                        .show();
                    break;

                case WHAT_UNABLE_TO_RESOLVE:
                    Toast.makeText(
                        activity,
                        R.string.message_location_unavailable,
                        Toast.LENGTH_SHORT)
                        .show();
                    break;

            }
        }
    }

}
