package com.google.android.gms.gcm;

/**
 * Stand-in for Play services' task parameters (not served): the tag of the task being run.
 */
public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
