/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model;

/** UPnP value formats. */
public class ModelUtil {

    /** Seconds as a UPnP duration "H:MM:SS". */
    public static String toTimeString(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A UPnP duration "H:MM:SS[.F]" in whole seconds. */
    public static long fromTimeString(String time) {
        final String[] parts = time.split("\\.")[0].split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a time: " + time);
        }
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }
}
