/*
 * Checks under Robolectric that MainApplication is the Application, that MainActivity shows a
 * full-screen centre-cropped splash, that a Bugsnag client exists and that JsHost finds exactly
 * the seven expected JS modules; a second test checks the settings module opens the app's details
 * screen only once a current activity is set.
 */
package com.ixsazo.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bugsnag.android.Bugsnag;
import com.ixsazo.hybrid.stubs.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsSplashStartsBugsnagAndReachesEveryModule() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        ImageView splash = (ImageView) layout.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.CENTER_CROP, splash.getScaleType());
        // shadowOf reports the resource the drawable was made from, proving it is the splash and
        // not another image.
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // A positive intrinsic width shows the image was decoded rather than left empty.
        assertTrue(splash.getDrawable().getIntrinsicWidth() > 0);

        assertNotNull(Bugsnag.getClient());

        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        // Set equality, so a missing or extra module fails while order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("ImageManipulation", "GeolocationTracking", "Leanplum",
                "LeanplumCustomTemplates", "LeanplumInbox", "LeanplumVariables", "SettingsAndroid")),
                host.modules.keySet());
    }

    @Test
    public void settingsLinkOpensTheAppDetailsFromTheCurrentActivityOnly() throws Exception {
        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        host.call("SettingsAndroid", "open");
        // With no activity resumed on the host context, the call must start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.context.onHostResume(activity);
        host.call("SettingsAndroid", "open");
        // Read from the activity's shadow, proving the intent was started from that activity
        // rather than the application.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The package: URI names this app, so the settings page shown is its own details page.
        assertEquals(Uri.parse("package:com.ixsazo.hybrid"), started.getData());
    }
}
