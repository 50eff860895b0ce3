/*
 * Holds the tracking settings chosen from JavaScript, parcelled into the service start intent,
 * from which TrackingService builds both its Play Services request and its foreground
 * notification. Values are read from a ReadableMap with defaults, some normalised, then written to
 * and read back from a Parcel in one fixed field order.
 */
package com.ixsazo.hybrid.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.location.LocationRequest;
import com.ixsazo.hybrid.utils.Parser;
import com.ixsazo.hybrid.utils.Time;

public class LocationOptions implements Parcelable {

  private int priority;
  private long fastestInterval;
  private long interval;
  private float displacement;
  private long timeout;
  private String notificationTitle;
  private String notificationText;
  private String notificationIcon;

  /**
   * Fills every field from the JavaScript map and uses the default wherever a key is absent.
   */
  public LocationOptions(ReadableMap map) {
    priority = parsePriority(map);
    fastestInterval = parseFastestInterval(map);
    interval = parseInterval(map);
    displacement = parseDisplacement(map);
    // The timeout is kept here but is not used by toRequest.
    timeout = Parser.getLong(map, "timeout", Time.secondsToMs(8L));
    notificationTitle = Parser.getString(map, "notificationTitle", "Ongoing pick-up");
    notificationText = Parser.getString(map, "notificationText", "You have requested to pick-up or are assigned to pick-up an ad.");
    notificationIcon = Parser.getString(map, "notificationIcon", "ic_notification");
  }


  /**
   * Must read fields in the same order writeToParcel writes them, icon before title and text; any
   * change to one method needs the same change in the other.
   */
  public LocationOptions(Parcel parcel) {
    priority = parcel.readInt();
    fastestInterval = parcel.readLong();
    interval = parcel.readLong();
    displacement = parcel.readFloat();
    timeout = parcel.readLong();
    notificationIcon = parcel.readString();
    notificationTitle = parcel.readString();
    notificationText = parcel.readString();
  }

  public int getPriority() {
    return priority;
  }

  public long getFastestInterval() {
    return fastestInterval;
  }

  public long getInterval() {
    return interval;
  }

  public float getDisplacement() {
    return displacement;
  }

  public long getTimeout() { return timeout; }

  public String getNotificationTitle() { return notificationTitle; }
  public String getNotificationText() { return notificationText; }
  public String getNotificationIcon() { return notificationIcon; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The write order here is the read order of the Parcel constructor.
    parcel.writeInt(priority);
    parcel.writeLong(fastestInterval);
    parcel.writeLong(interval);
    parcel.writeFloat(displacement);
    parcel.writeLong(timeout);
    parcel.writeString(notificationIcon);
    parcel.writeString(notificationTitle);
    parcel.writeString(notificationText);
  }

  /**
   * Builds a new Play Services request from the interval, fastest interval, priority and
   * displacement; the timeout and notification fields are not part of it.
   */
  public LocationRequest toRequest() {
    LocationRequest request = new LocationRequest();
    request.setInterval(interval);
    request.setFastestInterval(fastestInterval);
    request.setPriority(priority);
    request.setSmallestDisplacement(displacement);
    return request;
  }

  /**
   * Maps a free number onto a request priority in bands. The default 80 gives balanced power, 30
   * gives high accuracy, 1000 through 10000 inclusive give low power, and 10001 or more gives no
   * power.
   */
  private int parsePriority(ReadableMap map) {
    int value = Parser.getInt(map, "priority", 80);
    if (value > 10_000) return LocationRequest.PRIORITY_NO_POWER;
    if (value >= 1_000) return LocationRequest.PRIORITY_LOW_POWER;
    if (value < 50) return LocationRequest.PRIORITY_HIGH_ACCURACY;
    return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
  }

  /**
   * The value is taken as seconds, default 20, and passed through Time.secondsToMs.
   */
  private long parseFastestInterval(ReadableMap map) {
    long seconds = Parser.getLong(map, "fastestInterval", 20L);
    return Time.secondsToMs(seconds);
  }

  private long parseInterval(ReadableMap map) {
    // The default is 300 seconds and is converted the same way as the fastest interval.
    long seconds = Parser.getLong(map, "interval", 300L);
    return Time.secondsToMs(seconds);
  }

  /**
   * The result is used as the smallest displacement in metres. A negative value falls back to 50,
   * while zero is kept.
   */
  private float parseDisplacement(ReadableMap map) {
    float value = Parser.getFloat(map, "displacement", 50.0f);
    if (value < 0) return 50.0f;
    return value;
  }

  /**
   * Needed by Parcelable, so that getParcelableExtra in TrackingService can rebuild the options
   * from the intent.
   */
  public static final Creator<LocationOptions> CREATOR = new Creator<LocationOptions>() {
    @Override
    public LocationOptions createFromParcel(Parcel parcel) {
      return new LocationOptions(parcel);
    }

    @Override
    public LocationOptions[] newArray(int size) {
      return new LocationOptions[size];
    }
  };
}
