package com.quatatro.nayan.VideoUtils;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on an Android Surface, such as the SurfaceView's or the encoder's input.
 */
public class WindowSurface {

    private final EglCore eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /**
     * The time stamp, in nanoseconds, that the next swapped frame carries into the encoder.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = null;
        if (releaseSurface) surface.release();
    }
}
