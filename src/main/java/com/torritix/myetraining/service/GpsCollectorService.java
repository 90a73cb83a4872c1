/*
 * A foreground service that relays fused-location updates as local broadcasts. A bound client
 * passes its own GoogleApiClient and LocationRequest through the Binder, and the service registers
 * itself as the listener. Each onLocationChanged is re-sent as ACTION_LOCATION_UPDATE with the
 * Location in EXTRA_LOCATION. A start command puts the service in the foreground with an ongoing
 * notification that opens GpsControllerActivity. On destroy, the service unregisters from the last
 * client given to requestLocationUpdates.
 */
package com.torritix.myetraining.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.gps.GpsControllerActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GpsCollectorService extends Service implements LocationListener {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsCollectorService.class);
    public static final String ACTION_LOCATION_UPDATE = KEY_CREATOR.action("LOCATION_UPDATE");

    /**
     * The last client passed to requestLocationUpdates, kept so onDestroy can unregister;
     * removeLocationUpdates does not clear it.
     */
    private GoogleApiClient apiClient;

    /**
     * Returned from onBind; clients call it to start and stop updates, and they must supply an
     * already usable client.
     */
    public class Binder extends android.os.Binder {
        public void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request) {
            GpsCollectorService.this.apiClient = apiClient;
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request,
                    GpsCollectorService.this);
        }

        public void removeLocationUpdates(GoogleApiClient apiClient) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, GpsCollectorService.this);
        }

    }

    public static final String EXTRA_LOCATION = KEY_CREATOR.extra("LOCATION");
    private final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        Logging.debug("GPS collector service created");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        // Leaves the foreground state and removes the ongoing notification.
        stopForeground(true);
        stopSelf();
        Logging.debug("GPS collector service destroyed");
    }
    
	@Override
	public IBinder onBind(Intent intent) {		
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls startForeground with the fixed id 42, so repeated starts keep
        // a single notification.
        startForeground(42, getForegroundNotification());
	    return START_STICKY;
	}

    @Override
    public void onLocationChanged(Location location) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent(ACTION_LOCATION_UPDATE);
        i.putExtra(EXTRA_LOCATION, location);
        // Only local-broadcast receivers inside this app see the location.
        lbm.sendBroadcast(i);
    }

    private Notification getForegroundNotification() {
        // prepare intent which is triggered if the
        // notification is selected
        String channelId ="";
        // Notification channels exist only from Android O; on older versions the channel id stays
        // empty, and NotificationCompat does not use it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel("gps_collector_service", "GPS Collector Service");
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId);
        Intent notificationIntent = new Intent(this, GpsControllerActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing GpsControllerActivity instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1042 by this
        // one.
        PendingIntent intent = PendingIntent.getActivity(this, 1042,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        b.setSmallIcon(R.drawable.ic_launcher)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentTitle(getText(R.string.app_name))
        .setWhen(System.currentTimeMillis())
        .setContentIntent(intent)
        .setOngoing(true)
        .setContentText(getString(R.string.records_gps));
        return b.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return chan.getId();
    }
}
