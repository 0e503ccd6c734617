/*
 * Runs as a GCM network task. It lists the .mp4 files in DCIM/NAYAN and posts them one at a time
 * with a blocking HTTP client. It reports success only when every clip was both accepted and
 * deleted. Files with any other extension are skipped and never affect the result.
 */
package com.quatatro.nayan.background;

import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.quatatro.nayan.webservice.RequestURL;

import java.io.File;
import java.io.FileNotFoundException;

import cz.msebera.android.httpclient.Header;

/**
 * Uploads each recorded clip in DCIM/NAYAN and deletes it once the server accepts it, which frees
 * the driver's allocated storage. A failed upload keeps the clip and asks to run again.
 */
public class GCMUploadService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        File[] clips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NAYAN").listFiles();
        // Starts true, so an empty or missing folder counts as success. The &= keeps it false
        // after the first failure while every remaining clip is still tried.
        boolean allUploaded = true;
        // listFiles returns null when the folder is missing or can't be listed.
        if (clips != null) {
            for (File clip : clips) {
                if (clip.getName().endsWith(".mp4")) allUploaded &= upload(clip);
            }
        }
        return allUploaded ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
    }

    private boolean upload(final File clip) {
        RequestParams params = new RequestParams();
        try {
            params.put("file", clip);
        } catch (FileNotFoundException e) {
            return false;
        }
        // A one-element array lets the anonymous handler write the outcome that this method
        // returns.
        final boolean[] accepted = {false};
        // SyncHttpClient finishes the request and runs its callback before post returns, so
        // accepted[0] is already set when it is read below.
        new SyncHttpClient().post(RequestURL.UPLOAD_FILE, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A clip counts as done only if the delete also succeeds. A clip the server took
                // but that stays on disk counts as failed and is sent again on the next run.
                accepted[0] = clip.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
        // Stays false on a failure response, because onFailure leaves it untouched.
        return accepted[0];
    }
}
