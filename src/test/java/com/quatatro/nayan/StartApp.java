/*
 * Starts the app as a fresh install would, under Robolectric on a 411 by 860 dp portrait screen.
 * It then saves a picture and the texts of the first activity that does not finish itself at once.
 */
package com.quatatro.nayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: Robolectric launches the manifest's launcher activity on a fresh
 * install, follows the screens it opens, and writes what the first one that stays shows into
 * target/start (screen.png and screen.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-port")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(intent);
        // An activity that finishes during setup is passed over by launching the intent it
        // started. The loop ends at an activity that stays, or at one that started nothing.
        while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(intent);
        }
        // Runs posted main-thread work so the screen is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes this draw produce real pixels at the decor view's laid-out
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The folder is relative to the working directory in which the tests run.
        File folder = new File("target/start");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // screen.txt starts with the activity's class name, followed by every visible text or
        // hint.
        String texts = activity.getClass().getSimpleName() + "\n" + Screens.texts(screen);
        Files.write(new File(folder, "screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        System.out.println(texts + "\nScreen written to " + folder.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
