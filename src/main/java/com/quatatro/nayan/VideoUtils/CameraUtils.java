package com.quatatro.nayan.VideoUtils;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * Sets the exact preview size when the camera supports it, else the camera's preferred size
     * for video.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                return;
            }
        }
        Camera.Size preferred = parms.getPreferredPreviewSizeForVideo();
        if (preferred != null) parms.setPreviewSize(preferred.width, preferred.height);
    }

    /**
     * Sets a fixed preview rate at desiredThousandFps when the camera has one, else the range whose
     * top is closest to it. Returns the rate set, in thousandths of a frame per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> ranges = parms.getSupportedPreviewFpsRange();
        int[] chosen = null;
        for (int[] range : ranges) {
            int low = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], high = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (low == desiredThousandFps && high == desiredThousandFps) {
                chosen = range;
                break;
            }
            if (chosen == null || Math.abs(high - desiredThousandFps) < Math.abs(chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - desiredThousandFps)) {
                chosen = range;
            }
        }
        parms.setPreviewFpsRange(chosen[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        return chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    }
}
