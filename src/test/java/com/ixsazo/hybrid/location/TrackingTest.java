/*
 * Tests the GeolocationTracking module and the foreground TrackingService it starts, from the
 * JavaScript call through Android location fixes to the events or headless task they lead to.
 * start is called through the test host, Robolectric builds the service from the intent the module
 * sent, and fixes are simulated on the shadow LocationManager. A fix normally reaches JavaScript
 * as a geolocation_received event, but once the process list is emptied it starts the headless
 * task instead. isRunning follows the running-service list. setUp installs a Play Services package
 * and grants fine location so that start can succeed, and later tests take these away to check how
 * start and the service fail.
 */
package com.ixsazo.hybrid.location;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.android.gms.location.LocationRequest;
import com.ixsazo.hybrid.R;
import com.ixsazo.hybrid.stubs.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application application;
    private JsHost host;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        host = new JsHost(application);
        locationManager = application.getSystemService(LocationManager.class);
        // Removing this package later makes start reject with PlayServicesMissing, so a bare
        // PackageInfo under this name is what lets start pass that check.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(application.getPackageManager()).installPackage(playServices);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startRunsTheServiceWhoseFixesReachJs() throws Exception {
        // The intervals and displacement are zero, and the expected small icon below is
        // ic_notification, not the icon named here.
        JavaOnlyMap options = JavaOnlyMap.of("priority", 20.0, "interval", 0.0, "fastestInterval", 0.0,
                "displacement", 0.0, "notificationTitle", "Pick-up", "notificationText", "On the way",
                "notificationIcon", "no_such_icon");
        assertTrue(host.call("GeolocationTracking", "start", options).await().resolved);

        // Robolectric only records the started service intent, so the test builds TrackingService
        // from it and starts it by hand.
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(TrackingService.class.getName(), start.getComponent().getClassName());
        TrackingService service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1).get();
        // The foreground notification carries the JavaScript title and text, ic_notification as
        // its small icon and the service's own channel, and is flagged ongoing.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pick-up", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On the way", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(TrackingService.CHANNEL_ID, notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The first fix sets every optional field and the second sets none, which shows which keys
        // the coords map includes.
        Location first = fix(52.52, 13.40, 1_000L);
        first.setAccuracy(5f);
        first.setSpeed(1.5f);
        first.setAltitude(34.0);
        first.setBearing(90f);
        shadowOf(locationManager).simulateLocation(first);
        shadowOf(locationManager).simulateLocation(fix(52.53, 13.41, 2_000L));
        ShadowLooper.idleMainLooper();

        List<Object> events = host.emitted("geolocation_received");
        assertEquals(2, events.size());
        ReadableMap coords = ((ReadableMap) events.get(0)).getMap("coords");
        assertEquals(52.52, coords.getDouble("latitude"), 1e-9);
        assertEquals(13.40, coords.getDouble("longitude"), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, coords.getString("provider"));
        // The fix time 1_000L reaches JavaScript as 1000.0, and the bearing is reported under
        // heading.
        assertEquals(1_000.0, coords.getDouble("timestamp"), 0);
        assertEquals(5.0, coords.getDouble("accuracy"), 1e-6);
        assertEquals(1.5, coords.getDouble("speed"), 1e-6);
        assertEquals(34.0, coords.getDouble("altitude"), 1e-6);
        assertEquals(90.0, coords.getDouble("heading"), 1e-6);
        ReadableMap bare = ((ReadableMap) events.get(1)).getMap("coords");
        assertEquals(52.53, bare.getDouble("latitude"), 1e-9);
        // A fix without accuracy, speed, altitude or bearing leaves those keys out of coords
        // altogether rather than sending zeros.
        for (String missing : new String[]{"accuracy", "speed", "altitude", "heading"}) {
            assertFalse(missing, bare.hasKey(missing));
        }
    }

    @Test
    public void inTheBackgroundAFixStartsTheHeadlessTask() throws Exception {
        assertTrue(host.call("GeolocationTracking", "start", JavaOnlyMap.of("priority", 20.0, "interval", 0.0)).await().resolved);
        Robolectric.buildService(TrackingService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        // With no running app processes, a fix is expected to start HeadlessJsTrackingService
        // instead of emitting to JavaScript.
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());

        shadowOf(locationManager).simulateLocation(fix(48.1, 11.5, 3_000L));
        ShadowLooper.idleMainLooper();

        assertTrue(host.emitted("geolocation_received").isEmpty());
        Intent headless = shadowOf(application).getNextStartedService();
        assertEquals(HeadlessJsTrackingService.class.getName(), headless.getComponent().getClassName());
        HeadlessJsTrackingService task = Robolectric.buildService(HeadlessJsTrackingService.class, headless).get();
        // getTaskConfig reads the fix back from the intent: the task key, and a data map whose
        // coords hold the latitude 48.1.
        HeadlessJsTaskConfig config = task.getTaskConfig(headless);
        assertEquals("GeolocationTrackingHeadlessTask", ReflectionHelpers.callInstanceMethod(config, "getTaskKey"));
        assertEquals(48.1, ((ReadableMap) ReflectionHelpers.callInstanceMethod(config, "getData")).getMap("coords").getDouble("latitude"), 1e-9);
        // An intent that carries no fix yields no task config.
        assertNull(task.getTaskConfig(new Intent(application, HeadlessJsTrackingService.class)));
    }

    @Test
    public void isRunningFollowsTheServiceAndStopEndsIt() throws Exception {
        assertTrue(host.call("GeolocationTracking", "start", JavaOnlyMap.of("priority", 20.0, "interval", 0.0)).await().resolved);
        TrackingService service = Robolectric.buildService(TrackingService.class, shadowOf(application).getNextStartedService())
                .create().startCommand(0, 1).get();
        // isRunning is expected to follow ActivityManager's running-service list, which
        // reportRunning fills by hand.
        reportRunning(true);
        assertTrue(((ReadableMap) host.call("GeolocationTracking", "isRunning").await().value).getBoolean("running"));

        // A second start while it runs sends the service "stop", then "start" with the new options.
        assertTrue(host.call("GeolocationTracking", "start", JavaOnlyMap.of("priority", 20.0, "interval", 1.0)).await().resolved);
        // The two recorded intents are delivered in the order the module sent them, stop then
        // start, with start ids 2 and 3.
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 2);
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 3);
        shadowOf(locationManager).simulateLocation(fix(3.0, 4.0, 3_000L));
        ShadowLooper.idleMainLooper();
        // One fix after the restart yields exactly one event, not one per start.
        assertEquals(1, host.emitted("geolocation_received").size());

        assertTrue(host.call("GeolocationTracking", "stop").await().resolved);
        Intent stop = shadowOf(application).getNextStartedService();
        // stop also reaches the service as an intent, with the action stop.
        assertEquals("stop", stop.getAction());
        service.onStartCommand(stop, 0, 4);
        // Handling that intent stops the service with the stop intent's start id, 4.
        assertEquals(4, shadowOf(service).getStopSelfId());
        service.onDestroy();
        reportRunning(false);
        assertFalse(((ReadableMap) host.call("GeolocationTracking", "isRunning").await().value).getBoolean("running"));

        // After onDestroy, further fixes no longer reach JavaScript.
        shadowOf(locationManager).simulateLocation(fix(1.0, 2.0, 4_000L));
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.emitted("geolocation_received").size());
    }

    @Test
    public void aStartThatFailsInTheServiceGoesForegroundBeforeItStops() throws Exception {
        // Fine location is still granted when start is called, so start resolves; it is denied
        // only before the service runs.
        assertTrue(host.call("GeolocationTracking", "start", new JavaOnlyMap()).await().resolved);
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService service = Robolectric.buildService(TrackingService.class, shadowOf(application).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Even though it fails, the service is expected to post its foreground notification and
        // then stop itself with start id 1.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    @Test
    public void startRejectsWithoutProviderPlayServicesOrFineLocation() throws Exception {
        // Each step keeps the earlier failures in place, so the message shows which check start
        // makes first. Coarse location alone rejects on access, Play Services also missing reports
        // Play Services, and both providers also off reports location services. The checks
        // therefore run providers first, then Play Services, then fine location.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(new LocationExceptions.LocationAccessNotAllowedException().getMessage(), startError());

        shadowOf(application.getPackageManager()).removePackage("com.google.android.gms");
        assertEquals(new LocationExceptions.PlayServicesMissingException().getMessage(), startError());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(new LocationExceptions.LocationServicesMissingException().getMessage(), startError());
        // None of the rejected starts launches the service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void optionsFollowTheirRules() {
        // A null map gives the defaults: balanced priority, interval 300_000, fastest interval
        // 20_000, displacement 50, timeout 8_000 and the ic_notification icon.
        LocationOptions defaults = new LocationOptions((ReadableMap) null);
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, defaults.getPriority());
        assertEquals(300_000L, defaults.getInterval());
        assertEquals(20_000L, defaults.getFastestInterval());
        assertEquals(50f, defaults.getDisplacement(), 0);
        assertEquals(8_000L, defaults.getTimeout());
        assertEquals("ic_notification", defaults.getNotificationIcon());

        // Numeric priorities fall into bands: 49 gives high accuracy, 1000, 5000 and 10000 give
        // low power, and 10001 gives no power.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, new LocationOptions(JavaOnlyMap.of("priority", 49.0)).getPriority());
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, new LocationOptions(JavaOnlyMap.of("priority", 1000.0)).getPriority());
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, new LocationOptions(JavaOnlyMap.of("priority", 10_000.0)).getPriority());
        assertEquals(LocationRequest.PRIORITY_NO_POWER, new LocationOptions(JavaOnlyMap.of("priority", 10_001.0)).getPriority());
        // A negative displacement falls back to the default 50, while 0 is kept.
        assertEquals(50f, new LocationOptions(JavaOnlyMap.of("displacement", -3.0)).getDisplacement(), 0);
        assertEquals(0f, new LocationOptions(JavaOnlyMap.of("displacement", 0.0)).getDisplacement(), 0);

        // Interval values are multiplied by 1000, so 60.0 becomes 60_000 and 2.0 becomes 2_000, as
        // the parcel copy shows.
        LocationOptions given = new LocationOptions(JavaOnlyMap.of("priority", 5000.0, "interval", 60.0, "fastestInterval", 2.0,
                "displacement", 10.0, "notificationTitle", "T", "notificationText", "X", "notificationIcon", "icon"));
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before CREATOR
        // reads every option back.
        Parcel parcel = Parcel.obtain();
        given.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LocationOptions copy = LocationOptions.CREATOR.createFromParcel(parcel);
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, copy.getPriority());
        assertEquals(60_000L, copy.getInterval());
        assertEquals(2_000L, copy.getFastestInterval());
        assertEquals(10f, copy.getDisplacement(), 0);
        assertEquals("T", copy.getNotificationTitle());
        assertEquals("X", copy.getNotificationText());
        assertEquals("icon", copy.getNotificationIcon());
    }

    /**
     * Returns the message with which start rejects empty options.
     */
    private String startError() throws Exception {
        return host.call("GeolocationTracking", "start", new JavaOnlyMap()).await().error().getString("message");
    }

    /**
     * Replaces the shadow ActivityManager's running services with TrackingService alone, or with
     * none.
     */
    private void reportRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(application, TrackingService.class);
        shadowOf(application.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * A GPS fix with only position and time set, leaving accuracy, speed, altitude and bearing
     * unset.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }
}
