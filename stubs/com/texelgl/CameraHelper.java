/*
 * Stands in for texelgl's camera helper: owns the android.hardware.Camera (Robolectric's shadow
 * camera on the host) and runs its preview on a texture for the renderer.
 */
package com.texelgl;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class CameraHelper {
    private final Activity activity;
    private final CameraRender render;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private Camera camera = null;
    private SurfaceTexture texture = null;
    private int cameraId = 0;

    public CameraHelper(Activity a, CameraRender r) {
        activity = a;
        render = r;
    }

    /** Opens the current camera (no-op when open) and starts its preview. */
    public void openCamera() {
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId);
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
        }
        camera.setDisplayOrientation(displayOrientation());
        try {
            texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(render);
        camera.startPreview();
        render.surfaceReady();
    }

    public void releaseCamera() {
        handler.removeCallbacksAndMessages(null);
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        texture.release();
        texture = null;
    }

    /** Toggles to the next camera (front/back) when there is more than one. */
    public void switchCamera() {
        int n = Camera.getNumberOfCameras();
        if (n < 2) {
            return;
        }
        releaseCamera();
        cameraId = (cameraId + 1) % n;
        openCamera();
    }

    public Camera getCamera() {
        return camera;
    }

    /** Sensor rotation in degrees. */
    public int getCameraOrientation() {
        return info.orientation;
    }

    public boolean isFrontCamera() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Starts the preview again after delayMs (after takePicture stopped it). */
    public void restartPreview(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.startPreview();
                }
            }
        }, delayMs);
    }

    /** Preview rotation for the activity's display rotation, as the Camera documentation gives it. */
    private int displayOrientation() {
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        if (isFrontCamera()) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
