package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Stand-in for Play services' task service (not served). Each start runs onRunTask on a worker
 * thread with the tag it was scheduled under. A task that asks to be rescheduled is started again
 * after RESCHEDULE_DELAY_MS; network and charging conditions are not modelled.
 */
public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    private static final long RESCHEDULE_DELAY_MS = 30000;

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = onRunTask(new TaskParams(tag));
                if (result == GcmNetworkManager.RESULT_RESCHEDULE) {
                    final Intent again = new Intent(intent);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startService(again);
                        }
                    }, RESCHEDULE_DELAY_MS);
                }
                stopSelf(startId);
            }
        }, "GcmTaskService-" + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
