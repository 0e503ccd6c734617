package com.quatatro.nayan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quatatro.nayan.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class AppUtils {

    /**
     * A null message, such as a network error without text, shows nothing.
     */
    public static void showToast(String message, Context context) {
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays res/raw/name once and frees the player when it ends. A name with no raw resource
     * plays nothing.
     */
    public static void playSound(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        MediaPlayer player = id == 0 ? null : MediaPlayer.create(context, id);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    public static void playUnregisteredSound(Context context) {
        playSound("unregistered", context);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openURL(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The external storage in whole megabytes, as text: first available, then total.
     */
    public static Pair<String, String> getStorageDetails() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long megabyte = 1024L * 1024L;
        return new Pair<>(String.valueOf(stat.getAvailableBytes() / megabyte), String.valueOf(stat.getTotalBytes() / megabyte));
    }

    /**
     * Bytes of all files below folder; 0 when it is missing.
     */
    public static long getvideoFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        for (File file : files) size += file.isDirectory() ? getvideoFolderSize(file) : file.length();
        return size;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Sizes the list to all its rows and dividers, so it shows every row inside a scrolling
     * parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        // Before its first layout the list has no width yet, and its rows are measured unbounded.
        int width = listView.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static Point getScreenDimensions(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getLeftDrawerWidth(Context context) {
        return getScreenDimensions(context).x / 3;
    }

    public static int getRightDrawerWidth(Context context) {
        return getScreenDimensions(context).x / 3;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The base milliseconds plus the time since the session started, less the idle pauseTime, as
     * HH:mm:ss.
     */
    public static String getSessionTime(String base, long pauseTime, Context context) {
        long millis = Long.parseLong(base) + System.currentTimeMillis() - App.getInstance().getStartTime() - pauseTime;
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The file's bytes in Base64 without line breaks; empty when it can't be read.
     */
    public static String getBase64FromPath(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A new JPEG file's Uri in the cache folder.
     */
    public static Uri getOutputUri(Context context) {
        return Uri.fromFile(new File(context.getCacheDir(), "plate_" + System.currentTimeMillis() + ".jpg"));
    }
}
