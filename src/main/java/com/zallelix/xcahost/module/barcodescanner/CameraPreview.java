/*
 * A SurfaceView that, once Android reports its surface created, binds the camera to that surface,
 * routes each preview frame to the given preview callback and starts focusing with the given
 * autofocus callback. setCamera only swaps the reference, so a new camera is bound at the next
 * surfaceCreated. Size changes do nothing here.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview; once its surface exists it feeds the preview frames to the scanner's
 * callback and starts the autofocus loop.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
            Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera yet the surface stays empty, and nothing here retries, so a camera set
        // later shows only when the surface is created again.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            // Must follow startPreview, since autoFocus is only valid while a preview is running.
            mCamera.autoFocus(autoFocusCallback);
        } catch (IOException e) {
            Log.w("BarcodeScanner", "camera preview error", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera in onPause.
    }
}
