/*
 * A start-only service. On creation it stamps the driver's leave time in AppSession and adds a
 * floating button through the WindowManager. Tapping the button relaunches RecordingActivity and
 * stops the service. onDestroy then removes the button, using the windowManager and floatingButton
 * fields that onCreate set, so the same view is taken down.
 */
package com.quatatro.nayan.background;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.activities.RecordingActivity;

/**
 * Runs while the driver is away from the recording screen. It notes when the driver left, so the
 * recording screen credits the mana earned meanwhile, and shows a floating button over other
 * apps that reopens the recording screen.
 */
public class RecordingService extends Service {

    private WindowManager windowManager;
    private View floatingButton;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stamped before the overlay is added, so the leave time is recorded even if adding the
        // window fails.
        new AppSession(this).setDriverDestroyTime();
        ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.ic_record);
        button.setContentDescription("Back to recording");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(RecordingService.this, RecordingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Stopping leads to onDestroy, which takes the overlay off the screen.
                stopSelf();
            }
        });
        // From Android O only TYPE_APPLICATION_OVERLAY is accepted for app overlays; older
        // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pins the button to the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(button, params);
        floatingButton = button;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view that onCreate added, using the same WindowManager instance.
        windowManager.removeView(floatingButton);
    }
}
