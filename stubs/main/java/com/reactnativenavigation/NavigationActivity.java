/*
 * Stand-in for react-native-navigation's NavigationActivity, whose npm package ships only
 * Gradle-built Android sources that cannot be built here. It holds only what MainActivity calls:
 * a plain Activity whose onCreate the app extends.
 */
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

public class NavigationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
