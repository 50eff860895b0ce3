/*
 * Launches the app under Robolectric and prints what comes up: the Application class, the resumed
 * MainActivity, its screen's views with sizes, the splash image, whether a Bugsnag client exists
 * and the JS names of the modules JsHost created.
 */
package com.ixsazo.hybrid;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bugsnag.android.Bugsnag;
import com.ixsazo.hybrid.stubs.JsHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would: MainApplication, then MainActivity; creates
 * the native modules from MainApplication's package list as the React bridge does, and prints
 * what the screen shows and each module's JS name. Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore lets the Robolectric runner build the simulated Android
        // environment, which a plain main method would lack.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, so a script can tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // setup() drives the activity through create, start and resume, so its content view is in
        // place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Application: " + application.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " (resumed)");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the root view MainActivity set.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        System.out.println("Screen: " + describe(layout));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            System.out.println("  holds " + describe(child));
            if (child instanceof ImageView) {
                ImageView image = (ImageView) child;
                BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                // The resource name comes from R.drawable.splash, not from the image, so this line
                // takes the splash to be what the ImageView holds.
                System.out.println("  image: " + activity.getResources().getResourceName(R.drawable.splash)
                        + ", " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight()
                        + " px, scale type " + image.getScaleType());
            }
        }
        System.out.println("Bugsnag client started: " + (Bugsnag.getClient() != null));

        JsHost host = new JsHost(application);
        // Resuming the host with the activity gives modules a current activity, which
        // AppStartTest's settings test shows is needed.
        host.context.onHostResume(activity);
        System.out.println("Native modules reachable from JS: " + String.join(", ", host.modules.keySet()));
    }

    private static String describe(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return view.getClass().getSimpleName() + " " + size(params.width) + " x " + size(params.height);
    }

    private static String size(int dimension) {
        // Only MATCH_PARENT gets a name; other constants such as WRAP_CONTENT print as their
        // negative number.
        return dimension == ViewGroup.LayoutParams.MATCH_PARENT ? "MATCH_PARENT" : Integer.toString(dimension);
    }
}
