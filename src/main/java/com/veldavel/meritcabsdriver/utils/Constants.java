/*
 * Holds shared, non-final static settings: permission request codes, text size and padding, a
 * message length cap, speed bounds and a refresh interval in milliseconds.
 */
package com.veldavel.meritcabsdriver.utils;

public class Constants {
    public static int smsPermissionCode = 11;
    public static float defaultTextSize = 20.0f;
    public static int maxMessageLength = 140;
    public static int defaultPadding = 20;
    public static int permissionRequestCode = 10;

    public static double maxSpeed = 60;

    public static double minSpeed = 35;

    public static int refreshIntervalMs = 2000;
}
