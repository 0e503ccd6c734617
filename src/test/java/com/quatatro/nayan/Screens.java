package com.quatatro.nayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the signed-in user, what a screen shows, the screen an activity opened, waiting
 * for the network while the main thread runs, and the backend stand-in.
 */
public final class Screens {

    public static final String SERVICE = "https://app.example:8443/VairdoServer/rest/service/";

    public static AppSession signIn(String userId, String userType, String cityMapping) {
        AppSession session = new AppSession(RuntimeEnvironment.getApplication());
        session.setSession(userId, "User " + userId, cityMapping, "1,2,3,5,6", "user" + userId + "@example.com", "98000" + userId, "Road " + userId);
        session.setUserType(userType);
        return session;
    }

    /**
     * The text and hint of every shown TextView below view, one per line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * The shown view below root whose text is text, or null.
     */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The class of the next activity that activity started, or null.
     */
    public static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    public static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity that intent names, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        return (T) Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup().get();
    }

    /**
     * Runs the main looper, its clock keeping pace, until condition holds, for at most 20 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Posts form fields to the backend stand-in and returns its JSON answer.
     */
    public static JSONObject post(String url, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(connection.getInputStream()));
    }

    /**
     * What the server holds of the violations that driver reported today.
     */
    public static JSONArray reportedToday(String driver) throws Exception {
        return post(SERVICE + "getDailyViolations", "userId", driver, "userType", "Police", "date", LocalDate.now().toString()).getJSONArray("responseObject");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Uploads the seeded clip to the backend as a new clip of driverId near lat, lon, as the
     * upload task does, so that a specialist of that city has a video to review.
     */
    public static void uploadClip(String driverId, String lat, String lon) throws Exception {
        String name = "pol-" + driverId + "-lat-" + lat + "lon-" + lon + "dt-12-17-26ti-" + System.nanoTime() + ".mp4";
        byte[] clip = Files.readAllBytes(new File("stubs/backend/data/videos/pol-101-lat-12.9716lon-77.5946dt-12-01-26ti-10-15-00.mp4").toPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + "uploadAppRecordingDump").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=clip");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--clip\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(clip);
            out.write("\r\n--clip--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        read(connection.getInputStream());
    }
}
