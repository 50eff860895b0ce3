/*
 * Robolectric tests of AndroidIdProvider and DefaultLocationSource. setUp takes the Robolectric
 * application and a shadow of its LocationManager. Through that shadow the tests plant last known
 * fixes or simulate new ones. Permissions are granted or denied on the application's shadow before
 * a source is built and refreshed, so each test shows which fix a given permission lets the source
 * return.
 */
package com.stripe.android.stripe3ds2.init;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    private Application application;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        locations = shadowOf(application.getSystemService(LocationManager.class));
    }

    @Test
    public void androidIdProviderGivesTheAndroidIdOrEmpty() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1e2d3c");
        assertEquals("4f1e2d3c", new AndroidIdProvider(application).loadAndroidId().getValue());

        // A null ANDROID_ID must come back as an empty string rather than null.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", new AndroidIdProvider(application).loadAndroidId().getValue());
    }

    @Test
    public void withoutALastFixOneUpdateIsRequestedAndKept() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DefaultLocationSource source = new DefaultLocationSource(application);

        // With no last known fix, refresh leaves the location null until a fix is simulated and
        // the main looper is idled, because the update reaches the source only through that
        // looper.
        source.refresh();
        assertNull(source.getLocation());
        Location fix = fix(LocationManager.GPS_PROVIDER, 10.0);
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        assertEquals(10.0, source.getLocation().getLatitude(), 0);
    }

    @Test
    public void refreshTakesTheLastFixThatThePermissionAllows() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each step adds a fix from another provider, and the refreshed source picks GPS over
        // network over passive: passive alone gives passive (latitude 3.0), adding network gives
        // network, and adding GPS gives GPS.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 3.0));
        assertEquals(LocationManager.PASSIVE_PROVIDER, refreshed().getProvider());
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2.0));
        assertEquals(LocationManager.NETWORK_PROVIDER, refreshed().getProvider());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.0));
        assertEquals(LocationManager.GPS_PROVIDER, refreshed().getProvider());

        // With coarse permission only, the GPS fix planted above is passed over and the network
        // fix is returned.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(LocationManager.NETWORK_PROVIDER, refreshed().getProvider());

        // With neither location permission, refresh yields no location at all.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(refreshed());
    }

    private Location refreshed() {
        // A new source on each call, so no location carries over from an earlier refresh.
        DefaultLocationSource source = new DefaultLocationSource(application);
        source.refresh();
        return source.getLocation();
    }

    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        // Only the latitude differs between fixes; the tests use it to tell them apart.
        location.setLatitude(latitude);
        location.setLongitude(8.0);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
