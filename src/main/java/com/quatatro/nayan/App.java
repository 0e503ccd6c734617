package com.quatatro.nayan;

import android.app.Application;

/**
 * The process-wide application object: the specialist session's start time and the number of
 * challans submitted in it.
 */
public class App extends Application {

    private static App instance;
    private long startTime;
    private int challanCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void initializeChallanCount() {
        challanCount = 0;
    }

    public void addToChallanCount(int count) {
        challanCount += count;
    }
}
