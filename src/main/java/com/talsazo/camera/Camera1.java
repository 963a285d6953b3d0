/*
 * Drives a device camera through the older android.hardware.Camera API. start picks a camera, a
 * preview size and a focus mode, attaches the TextureView's surface and streams every preview
 * frame to the callback; stop tears all of this down. mCamera doubles as the opened flag, so start
 * does nothing while a camera is held and stop does nothing when none is. mCameraParameters is
 * read back after configuration, and onPreviewFrame later uses it to label each frame with its
 * size.
 */
package com.talsazo.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import java.util.List;

class Camera1 extends CameraInterface implements Camera.PreviewCallback {
    private Camera mCamera;
    private final Camera.CameraInfo mCameraInfo;
    private int mCameraId;

    private Camera.Parameters mCameraParameters;

    private Handler mHandler = new Handler();

    Camera1(Callback callback, TextureView preview, Context context) {
        super(callback, preview);

        mCameraInfo = new Camera.CameraInfo();
    }

    /**
     * Initializes the camera and starts the camera preview.
     */
    @Override
    void start() {
        if (mCamera != null) {
            return;
        }
        if (!chooseCamera()) {
            return;
        }

        try {
            mCamera = Camera.open(mCameraId);
            mCameraParameters = mCamera.getParameters();

        } catch (RuntimeException e) {
            // If open itself threw, mCamera is still null; the NullPointerException from release
            // is caught below.
            try {
                mCamera.release();
                mCamera = null;
            } catch (RuntimeException ignored) {
            }
            mCallback.onError(e.toString());
            return;
        }

        // Picks the largest-area size no bigger than 1920x1080. From 1280x720, 1920x1080 and
        // 3840x2160, the 4K size is skipped and 1920x1080 wins with 2,073,600 pixels.
        Size previewSize = null;
        int maxPreviewArea = 0;

        List<Size> previewSizes = mCameraParameters.getSupportedPreviewSizes();
        for (Size size : previewSizes) {
            if (size.width > 1920 || size.height > 1080) {
                continue;
            }
            int area = size.width * size.height;
            if (previewSize == null || area > maxPreviewArea) {
                previewSize = size;
                maxPreviewArea = area;
            }
        }

        // When every supported size exceeds the limit, the first listed size is used as is.
        if (previewSize == null) {
            previewSize = previewSizes.get(0);
        }

        Log.i("SMX", "Camera resolution: " + previewSize.width + "x" + previewSize.height);
        mCamera.setDisplayOrientation(mCameraInfo.orientation);

        mTextureWidth = previewSize.width;
        mTextureHeight = previewSize.height;
        // For a sensor mounted at 90 or 270 degrees the reported texture size is swapped, so a
        // 1920x1080 preview is reported as 1080x1920.
        if (mCameraInfo.orientation == 90 || mCameraInfo.orientation == 270) {
            mTextureWidth = mTextureHeight;
            mTextureHeight = previewSize.width;
        }

        mCameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        mCameraParameters.setPictureSize(previewSize.width, previewSize.height);

        // Focus preference is continuous picture, then macro, and otherwise whatever mode the
        // camera lists first.
        List<String> supportedFocusModes = mCameraParameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else {
            mCameraParameters.setFocusMode(supportedFocusModes.get(0));
        }

        // A rejected parameter set is only logged; start carries on with whatever settings the
        // camera kept.
        try {
            mCamera.setParameters(mCameraParameters);
        } catch (RuntimeException e) {
            Log.e("SMX", "setParameters failed", e);
        }

        Size requestedPreviewSize = mCameraParameters.getPreviewSize();
        Log.i("SMX", "previewSize: " + requestedPreviewSize.width + "x" + requestedPreviewSize.height);

        // Reads the parameters back, so the preview size used to label frames is the one the
        // camera actually holds rather than the one requested.
        mCameraParameters = mCamera.getParameters();

        try {
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
        } catch (Exception e) {
            Log.e("SMX", "setPreviewTexture failed", e);
        }
        try {
            mCamera.startPreview();
            // Registering this object as the preview callback routes each frame to onPreviewFrame.
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            Log.e("SMX", "startCameraPreview failed", e);
        }
    }

    @Override
    void stop() {
        synchronized (this) {
            if (mCamera == null) {
                return;
            }
            // Preview and callback are shut off before release. A failure there is only logged,
            // and release still runs.
            try {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                Log.e("SMX", "stop preview cleanup failed", e);
            }

            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    boolean isCameraOpened() {
        return mCamera != null;
    }

    /**
     * On success mCameraId and mCameraInfo describe the first back-facing camera, or camera 0 when
     * no camera faces back. If there are no cameras or any exception occurs, it sets mCameraId to
     * -1, reports through onError and returns false.
     */
    private boolean chooseCamera() {
        // Select camera by facing
        try {
            final int cameraCount = Camera.getNumberOfCameras();
            if (cameraCount == 0) {
                mCameraId = -1;
                Log.w("SMX", "getNumberOfCameras returned 0. No camera available.");
                mCallback.onError("No camera is available");
                return false;
            }

            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, mCameraInfo);
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraId = i;
                    return true;
                }
            }

            // Use the first available
            mCameraId = 0;
            Camera.getCameraInfo(0, mCameraInfo);
        } catch (Exception e) {
            Log.e("SMX", "chooseCamera failed.", e);
            mCameraId = -1;
            mCallback.onError(e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame is passed on with the preview size taken from the read-back parameters, not
        // the texture size, which may be swapped.
        Size previewSize = mCameraParameters.getPreviewSize();
        mCallback.onFramePreview(data, previewSize.width, previewSize.height);
    }
}
