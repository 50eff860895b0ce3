/*
 * Helpers for Android process state: finding whether a service class is running, asking a running
 * one to stop, and judging whether this app is in the foreground.
 */
package com.ixsazo.hybrid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

import java.util.List;

public class ServiceHelper {
  public static boolean isRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      // Compares the fully qualified class name with each running service's component class.
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public static void stop(Context context, Class<?> serviceClass) {
    if (context == null || !isRunning(context, serviceClass)) {
      return;
    }

    // Stopping is requested by sending the action stop through startService, so it works only if
    // the service handles that action.
    Intent intent = new Intent(context, serviceClass);
    intent.setAction("stop");
    context.startService(intent);
  }

  public static boolean isAppInForeground(Context context) {
    if (context == null) {
      // A null context is treated as foreground.
      return true;
    }
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }
    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    if (procInfos == null) {
      return false;
    }
    final String packageName = context.getPackageName();
    for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            processInfo.processName.equals(packageName)) {
        if (context instanceof ReactContext) {
          // For a React context, the foreground check also requires its lifecycle state to be
          // RESUMED.
          return ((ReactContext) context).getLifecycleState() == LifecycleState.RESUMED;
        }
        return true;
      }
    }
    return false;
  }
}
