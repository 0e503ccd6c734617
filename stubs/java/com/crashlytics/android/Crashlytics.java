package com.crashlytics.android;

/**
 * Stand-in for Fabric Crashlytics, a crash-report service that no registry serves. Nothing is
 * reported; it only keeps the user id that reports would be tagged with.
 */
public class Crashlytics {

    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
