/*
 * Stands in for texelgl's camera preview renderer. There is no GL drawing here: it keeps the
 * filter and the mirror flag it is given and passes the camera's preview frames to its listener.
 * Its "surface" is the preview texture CameraHelper hands the camera; the listener hears
 * onSurfaceReady once the preview runs on it.
 */
package com.texelgl;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRender implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    /** Current filter, null = none. */
    GlFilter filter = null;
    /** While true the preview shows the original, unfiltered picture. */
    boolean mirror = false;
    PreviewListener listener = null;

    public interface PreviewListener {
        void onSurfaceReady();

        void onPreviewData(byte[] data, Camera cam);
    }

    public void setPreviewListener(PreviewListener l) {
        listener = l;
    }

    public void setFilter(GlFilter f) {
        filter = f;
    }

    public void setMirror(boolean on) {
        mirror = on;
    }

    public void release() {
        filter = null;
    }

    /** Called by CameraHelper once the camera previews on this renderer's texture. */
    void surfaceReady() {
        if (listener != null) {
            listener.onSurfaceReady();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (listener != null) {
            listener.onPreviewData(data, cam);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
