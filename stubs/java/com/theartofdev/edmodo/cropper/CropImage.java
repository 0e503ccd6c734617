package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import java.io.Serializable;

/**
 * Stand-in for Android-Image-Cropper's entry point (not served). activity(uri) builds a request
 * for CropImageActivity, start opens it for a result, and getActivityResult reads that result.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_RECT = "CROP_IMAGE_EXTRA_RECT";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getSerializableExtra(EXTRA_RESULT);
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri uri) {
            intent.putExtra(EXTRA_SOURCE, uri);
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setInitialCropWindowRectangle(Rect rect) {
            intent.putExtra(EXTRA_RECT, rect);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The cropped image, or the error that kept the image from being cropped.
     */
    public static final class ActivityResult implements Serializable {
        /**
         * The result keeps only the cropped image's uri and the error in this stub, unlike
         * Android-Image-Cropper, whose result also reports the original uri, the crop rectangle,
         * the rotation and the sample size.
         */
        private final String uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri == null ? null : uri.toString();
            this.error = error;
        }

        public Uri getUri() {
            return uri == null ? null : Uri.parse(uri);
        }

        public Exception getError() {
            return error;
        }
    }
}
