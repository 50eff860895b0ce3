/*
 * Groups the error types raised when tracking cannot start, each with a fixed message that reaches
 * JavaScript as the promise rejection text. TrackingModule.start throws the first three before it
 * launches the service.
 */
package com.ixsazo.hybrid.location;

public class LocationExceptions {

  /**
   * A checked exception, so it is caught by the general Exception branch in TrackingModule.start.
   */
  public static class PlayServicesMissingException extends Exception {
    public PlayServicesMissingException() {
      super("Could not find any Play Servies installed on the device");
    }
  }

  public static class LocationServicesMissingException extends Exception {
    public LocationServicesMissingException() {
      super("Location can not be determined due to GPS and Network is both disabled");
    }
  }

  /**
   * Extends the unchecked SecurityException, so TrackingModule.start handles it in its
   * SecurityException branch instead of the general Exception branch.
   */
  public static class LocationAccessNotAllowedException extends SecurityException {
    public LocationAccessNotAllowedException() {
      super("No rights to request location. Please as user to allow access to location servies.");
    }
  }

  public static class LocationNotAvailableException extends Exception {
    public LocationNotAvailableException() {
      super("Could not determine a location due to location services beeing disabled or could not be used.");
    }
  }

  public static class LocationRequestTimedOutException extends Exception {
    public LocationRequestTimedOutException() {
      super("Location request timed out and no location where found.");
    }
  }

}
