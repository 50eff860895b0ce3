/*
 * Shows a full-screen splash image as the activity's content when it is created, then starts
 * Bugsnag error reporting; the navigation base class handles the rest of the activity.
 */
package com.ixsazo.hybrid;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bugsnag.BugsnagReactNative;
import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash view replaces the content right after the base class has set up the activity.
        setContentView(createSplashLayout());
        BugsnagReactNative.start(this);
    }

    private LinearLayout createSplashLayout() {
        LinearLayout splashLayout = new LinearLayout(this);

        LinearLayout.LayoutParams params = new LinearLayout
                .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        splashLayout.setLayoutParams(params);

        ImageView splashImageView = new ImageView(this);
        splashImageView.setImageResource(R.drawable.splash);
        // CENTER_CROP scales the image evenly until it covers the whole view, cropping whatever
        // overflows instead of distorting it.
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        splashImageView.setLayoutParams(imageParams);

        splashLayout.addView(splashImageView);
        return splashLayout;

    }
}
