/*
 * Keeps a foreground service that receives fused location updates and routes each one either to
 * the live JavaScript module or to a headless task. The start action shows an ongoing notification
 * built from LocationOptions, then asks for updates; onDestroy removes them. Each update is sent
 * as a local broadcast while the app is in the foreground, and otherwise to
 * HeadlessJsTrackingService with a wake lock.
 */
package com.ixsazo.hybrid.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.HeadlessJsTaskService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ixsazo.hybrid.MainActivity;
import com.ixsazo.hybrid.R;
import com.ixsazo.hybrid.utils.ServiceHelper;

import javax.annotation.Nullable;

public class TrackingService extends Service {

  private FusedLocationProviderClient locationClient;
  private int startId;

  /**
   * Notification id passed to startForeground.
   */
  public static final int SERVICE_ID = 1177;
  public static final String CHANNEL_ID = "ixsazo_geolocation_tracking";

  /**
   * Local broadcast action that TrackingModule registers for.
   */
  public static final String LOCATION_RECEIVED_EVENT = "ixsazo_geolocation_received";

  @Override
  public void onCreate() {
    Log.d("[TRACKINGSERVICE]", "onCreate");
    // Created once for each service instance; the same client asks for updates in onStartCommand
    // and removes them in onDestroy.
    locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("[TRACKINGSERVICE]", "onStartCommand");
    this.startId = startId;

    // The action is matched with contains, so an action holding both start and stop would run both
    // branches.
    if (intent.getAction().contains("start")) {
      try {
        Log.d("[TRACKINGSERVICE]", "start");
        LocationOptions locationOptions = intent.getParcelableExtra("options");

        Notification notification = createNotification(locationOptions);
        // Must follow a startForegroundService call within the system time limit, or the app is
        // stopped; so it comes before the request, which a revoked permission makes throw.
        startForeground(SERVICE_ID, notification);

        LocationRequest locationRequest = locationOptions.toRequest();
        // A null looper makes the client deliver callbacks on the calling thread's looper, which
        // for onStartCommand is the main thread.
        locationClient.requestLocationUpdates(locationRequest, onLocation, null);
        // START_REDELIVER_INTENT makes the system restart a killed service with this same start
        // intent, so the parcelled options are available again.
        return START_REDELIVER_INTENT;
      } catch (SecurityException se) {
        Log.e("[TRACKINGSERVICE]", "startFailed", se);
        stopSelf(startId);
      } catch (Exception e) {
        Log.e("[TRACKINGSERVICE]", "startFailed", e);
        stopSelf(startId);
      }
    }

    if (intent.getAction().contains("stop")) {
      Log.d("[TRACKINGSERVICE]", "stop");
      stopSelf(startId);
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Uses only the last location of each batch. A foreground app gets a local broadcast; otherwise
   * the location goes to the headless service.
   */
  private LocationCallback onLocation = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      super.onLocationResult(locationResult);

      Location location = locationResult.getLastLocation();
      if (location == null) return;

      if (ServiceHelper.isAppInForeground(getApplicationContext())) {
        Intent intent = new Intent(LOCATION_RECEIVED_EVENT);
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return;
      }

      // App is in background: hand the location to a headless JS task
      try {
        Intent intent = new Intent(getApplicationContext(), HeadlessJsTrackingService.class);
        intent.putExtra("location", location);
        getApplicationContext().startService(intent);
        // The wake lock keeps the device awake while the headless task starts.
        HeadlessJsTaskService.acquireWakeLockNow(getApplicationContext());
      } catch (IllegalStateException ex) {
        Log.e("GeolocationTracking", "Background messages will only work if the message priority is set to 'high'", ex);
      }

    }
  };

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private Notification createNotification(LocationOptions locationOptions) {
    // Tapping the notification opens MainActivity.
    Intent launchIntent = new Intent(this, MainActivity.class);
    PendingIntent clickIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
    return new NotificationCompat.Builder(this, getNotificationChannelId())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(locationOptions.getNotificationTitle())
            .setContentText(locationOptions.getNotificationText())
            .setSmallIcon(convertToResourceId(locationOptions.getNotificationIcon()))
            .setContentIntent(clickIntent)
            .setShowWhen(false)
            .setOngoing(true)
            .build();
  }

  /**
   * Returns null below Android O, where channels do not exist. Otherwise it reuses the channel if
   * it exists, so the settings below apply only when the channel is first created.
   */
  private String getNotificationChannelId() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;

    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel existingChannel = manager.getNotificationChannel(CHANNEL_ID);
    if (existingChannel != null) return existingChannel.getId();

    NotificationChannel newChannel = new NotificationChannel(
            CHANNEL_ID,
            "Ixsazo Geolocation",
            NotificationManager.IMPORTANCE_LOW);
    newChannel.setDescription("tracking doers geolocation");
    newChannel.setShowBadge(false);
    newChannel.setSound(null, null);
    // Secret visibility hides the notification on a secure lock screen.
    newChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

    manager.createNotificationChannel(newChannel);
    return newChannel.getId();
  }

  /**
   * Looks up a drawable by name in the app package. Both a missing name, which gives 0, and any
   * thrown error fall back to the bundled ic_notification.
   */
  private int convertToResourceId(String value) {
    try {
      int resourceId = getResources().getIdentifier(value, "drawable", getApplicationContext().getPackageName());
      // getIdentifier returns 0 when the drawable does not exist
      if (resourceId == 0) {
        Log.e("GeolocationTracking", "could not find provided icon, will use default notification icon");
        return R.drawable.ic_notification;
      }
      return resourceId;
    } catch (Exception e) {
      Log.e("GeolocationTracking", "could not find provided icon, will use default notification icon", e);
      return R.drawable.ic_notification;
    }
  }

  @Override
  public void onDestroy() {
    Log.d("[TRACKINGSERVICE]", "onDestroy");
    // Removing the callback stops updates, so no locations are broadcast after the service is
    // gone.
    locationClient.removeLocationUpdates(onLocation);
  }
}
