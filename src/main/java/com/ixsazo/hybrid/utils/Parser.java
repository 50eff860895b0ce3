/*
 * Typed readers for a ReadableMap that never throw. Each returns the stored value, or the given
 * default when the map is null, the key is absent or the read throws; only that last case is
 * logged as an error.
 */
package com.ixsazo.hybrid.utils;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

public class Parser {
  private static String TAG = "ixsazo.utils.Parser";

  public static int getInt(ReadableMap obj, String key, int defaultValue) {
    try {
      if(obj != null && obj.hasKey(key)) {
        return obj.getInt(key);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse int value", e);
    }
    return defaultValue;
  }

  public static boolean getBoolean(ReadableMap obj, String key, boolean defaultValue) {
    try {
      if(obj != null && obj.hasKey(key)) {
        return obj.getBoolean(key);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse boolean value", e);
    }
    return defaultValue;
  }

  public static long getLong(ReadableMap obj, String key, long defaultValue) {
    try {
      if(obj != null && obj.hasKey(key)) {
        // The value is read as a double and narrowed, so fractions are truncated toward zero; for
        // example, 3.9 becomes 3 and -3.9 becomes -3.
        return (long) obj.getDouble(key);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse long value", e);
    }
    return defaultValue;
  }

  public static float getFloat(ReadableMap obj, String key, float defaultValue) {
    try {
      if(obj != null && obj.hasKey(key)) {
        // Narrowing to float may lose precision that the double held.
        return (float) obj.getDouble(key);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse float value", e);
    }
    return defaultValue;
  }

  public static String getString(ReadableMap obj, String key, String defaultValue) {
    try {
      if(obj != null && obj.hasKey(key)) {
        return obj.getString(key);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse string value", e);
    }
    return defaultValue;
  }
}
