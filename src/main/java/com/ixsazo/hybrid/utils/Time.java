/*
 * Converts seconds, minutes or hours to milliseconds; for example, hoursToMs(2) is 7,200,000.
 */
package com.ixsazo.hybrid.utils;

public class Time {
  public static long minutesToMs(long minutes) {
    return secondsToMs(minutes * 60);
  }

  public static long hoursToMs(long hours) {
    return minutesToMs(hours * 60);
  }

  public static long secondsToMs(long seconds) {
    return seconds * 1000;
  }
}
